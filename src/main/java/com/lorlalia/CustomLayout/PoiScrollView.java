/*
 * Extends ScrollView so that, while the view sits at its top, pulls are held back until they add
 * up past a third of the main POI layout's height, and a down-arrow icon grows as the pull builds.
 * Child views are looked up lazily on the first onOverScrolled call or scroll request. A touch
 * listener puts the arrow back to its base size when a finger lifts. Away from the top, scrolling
 * passes straight through and a background image in the parent is shifted with the scroll offset.
 */
package com.lorlalia.CustomLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lorlalia.waynote.R;

public class PoiScrollView extends ScrollView {

	private final static String TAG = "CustomScrollView";
	
	private boolean mIsInit = false;
	/**
	 * Sum of scroll deltas received while at the top. It is cleared when it passes mMinScrollDist,
	 * on upward movement, on finger lift, and whenever the view is away from the top.
	 */
	private int	mAccumulatedScroll = 0;
	/**
	 * Stays -1 until init derives it from the main layout's height.
	 */
	private int mMinScrollDist = -1;
	private int mDownArrowSize = 50;
	
	private ImageView mPoiDownArrow;
	
	private View mViewedPoiLayout;
	private View mCurrentPoiLayout;
	private ImageView mBgImg;
	private float mParallaxScale = 0.5f;
	
	public PoiScrollView(Context context) {
		super(context);
	}

	public PoiScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Needs the layout inflated. The arrow's current width becomes the base size, and the
	 * background image is searched in the parent rather than in this view.
	 */
	private void init() {
		
		mPoiDownArrow = (ImageView) findViewById(R.id.poiDownArrow);
		ViewGroup.LayoutParams params = mPoiDownArrow.getLayoutParams();
		mDownArrowSize = params.width;
		
		mViewedPoiLayout = findViewById(R.id.viewedPoiLayout);
		mCurrentPoiLayout = findViewById(R.id.poiMainLayout);
		mBgImg = (ImageView) ((ViewGroup) getParent()).findViewById(R.id.parallaxBG);
		
		ViewGroup.LayoutParams params2 = mCurrentPoiLayout.getLayoutParams();
		mMinScrollDist = params2.height / 3;
		
		mIsInit = true;
		
		computeParallaxScale();
		
		// Returning false leaves each touch to ScrollView's own handling, so the listener only
		// resets the pull and the arrow.
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
					resetAccumulation();
					setDownArrowSize(mDownArrowSize);
				}
					
				return false;
			}
		});
	}
	
	private void resetAccumulation() {
		mAccumulatedScroll = 0;
	}
	
	private void setDownArrowSize(int size) {
		ViewGroup.LayoutParams params = mPoiDownArrow.getLayoutParams();
		params.height = size;
		params.width = size;
		mPoiDownArrow.setLayoutParams(params);
	}
	
	private void computeParallaxScale() {
		float sHeight = getHeight();
		float iHeight = mBgImg.getHeight();
		
		mParallaxScale = 0;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mIsInit) {
			Log.i(TAG, "Size changed !!!");
			computeParallaxScale();
		}
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		
		if (!mIsInit)
			init();
		
		int yPos = getScrollY();
		
		if (yPos == 0) {
			// At the top, only scroll once the accumulated pull exceeds the minimum distance
			int diffY = scrollY - yPos;
			mAccumulatedScroll += diffY;
			
			if (mAccumulatedScroll > mMinScrollDist) {
				super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
				resetAccumulation();
			}
			else if (diffY < 0) {
				// An upward move at the top throws away a partial pull.
				resetAccumulation();
			}
		}
		else {
			resetAccumulation();
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			
			// The background follows the scroll offset multiplied by mParallaxScale.
			mBgImg.setTranslationY(yPos * mParallaxScale);
		}
		
		// Example: with mMinScrollDist 300 and 150 accumulated, percent is 1 + 0.5 / 2 = 1.25, so
		// a 50 px arrow becomes 62 px. Once the gate opens the sum resets and the arrow returns to
		// 50.
		float percent = (1 + (float) mAccumulatedScroll / (float) mMinScrollDist / 2);
		
		setDownArrowSize((int)(mDownArrowSize * percent));
	}
	
	public void ScrollToViewedPois() {

		if (!mIsInit)
			init();
		
		// Moves one pixel down through the base class first so getScrollY is no longer 0, and the
		// top-of-view gate in onOverScrolled does not absorb the smooth scroll's steps.
		super.onOverScrolled(0, getScrollY() + 1, false, false);
		smoothScrollTo(0, mViewedPoiLayout.getTop());
	}
	
	public void ScrollToCurrentPoi() {
		
		if (!mIsInit)
			init();
		
		smoothScrollTo(0, mCurrentPoiLayout.getTop());
	}
}
