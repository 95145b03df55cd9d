/*
 * Declares a Fragment subclass that adds no behaviour to the support-library Fragment.
 */
package zz.cn.appimb.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
