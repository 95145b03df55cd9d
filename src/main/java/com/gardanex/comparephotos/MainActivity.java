/*
 * Hosts the photo comparison screen and registers itself with the shared ActivityManager on
 * creation. The face core is initialised with the static PhotoCompareFragment.pHandle and
 * HWFaceClient.bpKeyCode before the fragment is placed in the container, and onDestroy releases
 * that same handle and the client.
 */
package com.gardanex.comparephotos;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.faceRec.HWFaceClient;

import zz.cn.appimb.R;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Util;

/**
 * 
 * 类名称：MainActivity
 * 
 */
public class MainActivity extends FragmentActivity {
    private FragmentManager fragManger;
    private PhotoCompareFragment photoCmpFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpactivity_main);
        
        ActivityManager.getActivityManager().pushActivity(this);
        
        fragManger = getSupportFragmentManager();

        comparePhoto();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    // 照片比对
    public void comparePhoto() {

        // check network
        if (!Util.isNetAvailable(this)) {
            // Without network the activity just closes, with no message.
            finish();
        } else {
            FragmentTransaction transAction = fragManger.beginTransaction();

            // 核心初始化
            if (HWFaceClient.GetKeyCode() == 0 && HWFaceClient.bpKeyCode != null) {
                int wf = FaceCoreHelper.HwInitFace(PhotoCompareFragment.pHandle,
                        HWFaceClient.bpKeyCode, this);
                if (wf == 0) {
                    if (photoCmpFrag == null) {
                        photoCmpFrag = new PhotoCompareFragment();
                    }
                    transAction.replace(R.id.container, photoCmpFrag);
                    // Commits even if the activity state was already saved, so this change may be
                    // lost on restore.
                    transAction.commitAllowingStateLoss();
                } else {
                    Toast.makeText(this, "核心初始化失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
     // 核心销毁
        FaceCoreHelper.HwReleaseFace(PhotoCompareFragment.pHandle);
        
        // 释放资源
        HWFaceClient.ReleaseFaceClient();
    }

}
