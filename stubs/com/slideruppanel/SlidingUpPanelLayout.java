// Stand-in for the com.slideruppanel sliding panel library, which no registry serves: a small
// working panel. Its first child fills it; its second child, the panel, slides over it and shows
// only setPanelHeight of itself when collapsed. The offset is 1 collapsed, 0 fully open; the panel
// is moved by expandPane and collapsePane (no touch dragging).
package com.slideruppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private int mPanelHeight = 0;
    private float mSlideOffset = 1.0f;
    private PanelSlideListener mListener;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    public void setEnableDragViewTouchEvents(boolean enabled) {
    }

    public void setScrollableView(View scrollableView, int offset) {
    }

    /** Moves the panel to that offset and tells the listener; a panel already there stays still. */
    public boolean expandPane(float slideOffset) {
        if (slideOffset == mSlideOffset) {
            return false;
        }
        mSlideOffset = slideOffset;
        requestLayout();
        if (mListener != null) {
            View panel = getChildAt(1);
            mListener.onPanelSlide(panel, slideOffset);
            if (slideOffset == 1.0f) {
                mListener.onPanelCollapsed(panel);
            } else if (slideOffset == 0.0f) {
                mListener.onPanelExpanded(panel);
            } else {
                mListener.onPanelAnchored(panel);
            }
        }
        return true;
    }

    public boolean collapsePane() {
        return expandPane(1.0f);
    }

    /** Reports the offset of a panel whose top is at newTop. */
    public void onPanelDragged(int newTop) {
        int range = getHeight() - mPanelHeight;
        if (mListener != null && range > 0) {
            mListener.onPanelSlide(getChildAt(1), (float) newTop / range);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        getChildAt(0).measure(childWidth, MeasureSpec.makeMeasureSpec(height - mPanelHeight, MeasureSpec.EXACTLY));
        getChildAt(1).measure(childWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        int top = (int) (mSlideOffset * (getHeight() - mPanelHeight));
        View panel = getChildAt(1);
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }
}
