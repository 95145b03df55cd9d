/*
 * Extends ListView with a pull-to-refresh header and an optional footer that loads more when
 * tapped. The header's full content height is measured once and becomes the threshold for a
 * refresh, and the header then starts collapsed. Touch moves grow the header while the list is at
 * its top. A release past the threshold calls onRefresh and holds the header open until
 * stopRefresh. setPullLoadEnable builds the footer on demand, a tap on it calls onLoadMore, and
 * stopLoadMore restores its hint.
 */
package zz.cn.appimb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import zz.cn.appimb.R;

/**
 * 下拉刷新的ListView：一个header行（位置0），可选的“查看更多”footer
 */
public class XListView extends ListView {
    /**
     * A 90 px finger move grows the header by 90 / 1.8 = 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f; // 下拉阻尼

    private IXListViewListener mListener;
    private View mHeaderContent;
    private TextView mHintView;
    private TextView mTimeView;
    /**
     * A pull must pass this height to arm a refresh, and a refresh holds the header at it.
     */
    private int mHeaderHeight;
    private View mFooterView;
    private TextView mFooterHint;
    /**
     * Raw Y of the previous touch event, or -1 when no reference point is held.
     */
    private float mLastY = -1;
    private boolean mEnablePullRefresh = true;
    /**
     * Set from a release past the threshold until stopRefresh, and new pulls are ignored while it
     * is set.
     */
    private boolean mPullRefreshing = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHintView = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        mTimeView = (TextView) header.findViewById(R.id.xlistview_header_time);
        // The height is taken before the collapse below, so it is the content's full size and not
        // zero.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeaderContent.getMeasuredHeight();
        setVisibleHeight(0);
        addHeaderView(header);
    }

    /**
     * This value only works as a pixel count because the constructor's setVisibleHeight(0) sets it
     * before any pull.
     */
    private int getVisibleHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        // A pull moved back up past zero gives a negative height, which is clamped to 0.
        lp.height = Math.max(height, 0);
        mHeaderContent.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds the reference point when this gesture's down event was not seen here.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Only moves made with the top row showing change the header, and an open header
                // can also shrink as the finger moves up.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                    mHintView.setText(getVisibleHeight() > mHeaderHeight ? "松开刷新" : "下拉刷新");
                    // Keeps the list scrolled to the header while it grows.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0) {
                    // Past the threshold the view locks into refreshing, snaps to full height and
                    // notifies the listener; any shorter pull folds the header away.
                    if (getVisibleHeight() > mHeaderHeight) {
                        mPullRefreshing = true;
                        mHintView.setText("正在刷新...");
                        setVisibleHeight(mHeaderHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setVisibleHeight(0);
                    }
                }
                break;
        }
        // The event always reaches ListView as well, so normal scrolling and item clicks keep
        // working.
        return super.onTouchEvent(ev);
    }

    /**
     * Callers run this when their onRefresh work ends, and it also lets pulls start again.
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        mHintView.setText("下拉刷新");
        setVisibleHeight(0);
    }

    public void stopLoadMore() {
        if (mFooterHint != null) {
            mFooterHint.setText("查看更多");
        }
    }

    public void setRefreshTime(String time) {
        mTimeView.setText(time);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE hides the header content but keeps its layout space.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        // The footer is inflated only once, so enabling it again does nothing, and disabling it
        // drops the footer so a later enable builds a new one.
        if (enable && mFooterView == null) {
            mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.xlistview_footer, null);
            mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
            mFooterHint.setText("查看更多");
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set a tap changes nothing; with one, the loading hint stays
                    // until stopLoadMore.
                    if (mListener != null) {
                        mFooterHint.setText("正在加载...");
                        mListener.onLoadMore();
                    }
                }
            });
            addFooterView(mFooterView);
        } else if (!enable && mFooterView != null) {
            removeFooterView(mFooterView);
            mFooterView = null;
            mFooterHint = null;
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
