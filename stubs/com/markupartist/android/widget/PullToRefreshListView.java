/*
 * A plain TextView header that only swaps two labels and ignores taps, unlike the library's header
 * with its arrow, progress indicator and tap-to-refresh.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh list widget (not served by any registry): a ListView whose
 * first row is a header; pulling the list down from its top asks the listener to refresh until
 * onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {
    private static final int PULL_DISTANCE = 80;
    private final TextView header;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY = -1;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setPadding(0, 10, 0, 10);
        header.setText("Pull to refresh");
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText("Pull to refresh");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && event.getY() - downY > PULL_DISTANCE && !refreshing
                        && onRefreshListener != null) {
                    refreshing = true;
                    header.setText("Loading...");
                    onRefreshListener.onRefresh();
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
