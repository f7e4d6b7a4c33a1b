/*
 * Drives the main POI screen, which shows either a status message or a POI panel whose background
 * and text grow with the value given to setPOISize. The screen also shows the next exit and a list
 * of viewed POIs. POIController and NavigationController push events in through the listener
 * methods; each setter stores its input in fields first and touches views only if the view exists.
 * refresh replays that stored state after onCreateView, choosing between the last distance and
 * size pair and the last shown POI by whether poiCache is set. Sizing depends on Init, which only
 * succeeds once the background has been laid out.
 */
package com.lorlalia.waynote.poi;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorlalia.db.PoiCell;
import com.lorlalia.tools.AndroidTypefaceUtility;
import com.lorlalia.tts.TextToSpeechManager;
import com.lorlalia.waynote.NavigationController;
import com.lorlalia.waynote.POIController;
import com.lorlalia.waynote.R;
import com.lorlalia.waynote.TopFragment;

public class POIFragment extends Fragment implements POIController.PoiEventListener, NavigationController.NavigationDataReceiver {

	private final static String TAG = "POIFragment";
	
	/**
	 * These values index mTypeMessages; TYPE_MAX is the array length, not a message.
	 */
	public static final int TYPE_NO_GPS_MESSAGE = 0;
	public static final int TYPE_LOAD_GPS = 1;
	public static final int TYPE_NOT_HIGHWAY = 2;
	public static final int TYPE_DL_DB = 3;
	public static final int TYPE_DB_UP_TO_DATE = 4;
	public static final int TYPE_MAX = 5;
	
	private int mMessageType     = -1;
	
	private TextView mNextExitDistBox;
	private TextView mMessageBox;
	
	private View mMessageLayout;
	
    private FrameLayout mExitFrameLayout;
    private Button mPropBtn;
	
	private View mFragmentView;
	private View mBackground;
	private View mPoiTextLayout;
	private TextView mCurrentPoiTextBox;
	private TextView mViewedPoiTextBox;
	private TextView mCurrentPoiTitleBox; 
	private TextView mNextExitTextBox;
	
	private TopFragment mTopFragment;
	
	private String[] mTypeMessages;
	
	/**
	 * Full background size and text size captured by Init; setPOISize and setMessageMode scale
	 * from them.
	 */
	private int maxHeight;
	private int maxWidth;
	private float mTextSize;
	/**
	 * The smallest panel is 1/minDimensionRatio of full size, so with 5 it shrinks to a fifth.
	 */
	private float minDimensionRatio = 5;	
	private int mNextPoiDist = 0;
	private int mNextExitDist = 0;
	
	/**
	 * Set by setMessageMode when a POI is shown at full size; setDistance checks it to switch back
	 * to the distance layout once.
	 */
	private boolean mIsPoiReachedMode = true;
	/**
	 * Whether the status message box replaces the POI panel and exit frame; kept so refresh can
	 * reapply it.
	 */
	private boolean mIsStartMessageMode = true;
	private String mNextPoiTitle = "";
	private String mNextExitName = "";
	
	private String mNextPoiText = "";	
	
	private boolean mInit = false;
	private boolean mViewedPoiShown = false;
	
	private String mDistUnit = "km";
	
	FragmentActivity currentActivity = null;
	
	/**
	 * Last inputs of setDistance, setPOISize and showPoiData; setDistance and setPOISize clear
	 * poiCache, so refresh replays whichever kind came last.
	 */
	private float distCache = 0;
	private float sizeCache = 0;
	private PoiCell poiCache = null;
	
	//Titles and descriptions of the viewed POIs, newest first
	CharSequence spanText = "";
	
	public POIFragment() {
		Log.i(TAG, "create POI fragment");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read on every call, unlike the view setup below, which runs only once because the
		// inflated view is kept.
		mDistUnit = getString(R.string.distance_unit);
		if(mFragmentView == null){
		
			//Prepare the messages to be displayed in the message box
			mTypeMessages = new String[TYPE_MAX];
			for (int type = 0; type < mTypeMessages.length; type++) {
				String message;
				
				if(type == TYPE_LOAD_GPS) {
					message = getString(R.string.wait_for_gps);
				}
				else if(type == TYPE_NOT_HIGHWAY) {
					message = getString(R.string.not_on_highway);
				}
				else if(type == TYPE_DL_DB) {
					message = getString(R.string.downloading_db);
				}
				else if(type == TYPE_DB_UP_TO_DATE) {
					message = getString(R.string.db_downloaded);
				}
				else{
					message = getString(R.string.no_gps_message);
				}
				mTypeMessages[type] = message;
			}
			
			mFragmentView = inflater.inflate(R.layout.fragment_poi, container, false);
			
			mExitFrameLayout = (FrameLayout) mFragmentView.findViewById(R.id.exitFrameLayout);
			mMessageBox = (TextView) mFragmentView.findViewById(R.id.start_frag_msg_box);
			SetMessageType(mMessageType);
			
			mMessageLayout  = mFragmentView.findViewById(R.id.message_layout);
			mBackground = mFragmentView.findViewById(R.id.poiBg);
			mPoiTextLayout =  mFragmentView.findViewById(R.id.poiTextLayout);
			
			mCurrentPoiTextBox = (TextView) mFragmentView.findViewById(R.id.poiText);
			mCurrentPoiTitleBox = (TextView) mFragmentView.findViewById(R.id.poiTitle);
			mViewedPoiTextBox = (TextView) mFragmentView.findViewById(R.id.viewedPoiText);
			
			mViewedPoiTextBox.setText("");
			mCurrentPoiTitleBox.setText("");
			mCurrentPoiTextBox.setText("");
			
			mNextExitTextBox = (TextView)  mFragmentView.findViewById(R.id.exitNum);
			mNextExitDistBox = (TextView)  mFragmentView.findViewById(R.id.kmExitValue);
			
			mPropBtn = (Button) mFragmentView.findViewById(R.id.proposal_bt);
			mBackground.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			if(TextToSpeechManager.getInstance() != null) {
	    				TextToSpeechManager.getInstance().stopSpeaking();
	    			}
		    	}
	    	});
	    	
	    	  	
			SetStartMessageMode(mIsStartMessageMode);
			
			// The view is not attached yet, so isShown fails and this call only re-stores the
			// values; refresh later fills the exit fields from them.
			updateNavigationData(mNextPoiDist, mNextPoiTitle, mNextExitDist, mNextExitName);
	        
			currentActivity = getActivity();
			Point size = new Point();
			currentActivity.getWindowManager().getDefaultDisplay().getSize(size);
			int screenHeight = size.y;
			FrameLayout mainPoiLayout = (FrameLayout) mFragmentView.findViewById(R.id.poiMainLayout);
			ViewGroup.LayoutParams params = mainPoiLayout.getLayoutParams();
			// Pins the main layout to the screen height minus the status bar, e.g. 1920 - 72 =
			// 1848 px.
			params.height = screenHeight - getStatusBarHeight();
			mainPoiLayout.setLayoutParams(params);
	        // topfragment
			mTopFragment = (TopFragment) getChildFragmentManager().findFragmentById(R.id.toolbar_fragment);
		}
		SetView();
		AndroidTypefaceUtility.setGenericFont(currentActivity, mFragmentView);
		// Runs after the views are bound, to reapply state that setters stored while no view
		// existed.
		refresh();
		return mFragmentView;
	}
	
	public boolean Init(){
		if(mInit == false 
				&& mBackground != null) {
			// Before layout the width is 0, so Init stays false and every sizing call is skipped
			// until a later call finds a measured background.
			maxWidth = mBackground.getWidth();
			if(maxWidth > 0) {
				maxHeight =mBackground.getHeight();
				mInit = true;
				// The text size at this moment is taken as the full size; later scaling is
				// relative to it.
				mTextSize = mCurrentPoiTextBox.getTextSize();
			}
		}
		return mInit;
	}
	
	public void SetStartMessageMode(boolean isMessageMode){
		mIsStartMessageMode = isMessageMode;
		
		if(mFragmentView != null) {		
			// The message layout and the POI panel are complementary: exactly one of them is
			// visible.
			mMessageLayout.setVisibility(mIsStartMessageMode? View.VISIBLE : View.INVISIBLE);
			mPoiTextLayout.setVisibility(mIsStartMessageMode? View.INVISIBLE : View.VISIBLE);
			mExitFrameLayout.setVisibility(mIsStartMessageMode? View.INVISIBLE : View.VISIBLE);	
			// Entering message mode also restores the full panel size through setMessageMode.
			if(mIsStartMessageMode) {setMessageMode();}
			
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (SetStartMessageMode)");
		}
	}
	
	/**
	 * msgType must be a TYPE_ constant below TYPE_MAX; the type is stored even when the text view
	 * does not exist yet.
	 */
	public void SetMessageType(int msgType) {
		mMessageType = msgType;
		if(mMessageBox != null) {
			mMessageBox.setText(mTypeMessages[msgType]);
		}	
	}
	
	private void SetView() {
		mTopFragment.SetBackBtnVisible(true);
		mTopFragment.SetMenuBtnVisible(false);
		mTopFragment.SetForwardBtnVisible(false);
		mTopFragment.SetBackgroundTopBar(false);
		mTopFragment.SetSndBtnPosition(TopFragment.SOUND_BOTTOM_LEFT);
		mTopFragment.UpdateSoundStatus(TextToSpeechManager.getInstance().isMute());
	}
	
	public int getStatusBarHeight() { 
	      int result = 0;
	      // Looks up the platform's status_bar_height dimension; 0 is returned when the resource
	      // is absent.
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}  
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "OnDestroy");
	}
	
	public void setDistance(float distance) {
		// A distance update replaces any shown POI as the state that refresh will replay.
		poiCache = null;
		distCache = distance;
		if(mFragmentView != null) {
			Log.i(TAG, "set poi text : " + Float.toString(distance));
			// The first distance after a POI was shown switches the panel back from the message
			// layout to the distance layout.
			if(mIsPoiReachedMode) {setDistanceMode();}
			
			// A negative distance keeps the previous text; otherwise the value is truncated, e.g.
			// 12.7 gives 12 followed by the unit.
			mNextPoiText = distance >= 0 ? (int)distance + " " + mDistUnit: mNextPoiText;
			
         	mCurrentPoiTextBox.setText(mNextPoiText);
         	
         	mPropBtn.setVisibility(View.VISIBLE);
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (setDistance)");
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	}

	public void setPOISize(float val) {
		poiCache = null;
		sizeCache = val;
		// Does nothing until Init has captured the full size; sizeCache still lets refresh retry
		// later.
		if(Init()) {
			if(mFragmentView != null) {
				 // val moves the size from a fifth at 0 to full size at 1 and is not clamped; e.g.
				 // maxWidth 1000 gives a minimum of 1000/5 = 200 and a difference of 800, so val
				 // 0.5 yields 200 + 400 = 600.
				 float widthDif = maxWidth - (maxWidth / (int)minDimensionRatio);  
		         widthDif *= val;
		         int width = (maxWidth / ((int)minDimensionRatio)) + (int)(widthDif);
		         
		         float heightDiff = maxHeight - (maxHeight / (int)minDimensionRatio);
		         heightDiff *= val;
		         int height = (maxHeight / ((int)minDimensionRatio)) + (int)(heightDiff);
		         
		         if(width <= 100) { Log.e(TAG,"we have a problem");}
		         
		         // Text uses the same interpolation on the float size, e.g. mTextSize 40 and val
		         // 0.5 give 8 + 16 = 24, which is then set as 96 px by the factor of four.
		         float sizeDiff = mTextSize - (mTextSize / minDimensionRatio);
		         float size = (mTextSize / minDimensionRatio) + ((sizeDiff) * val);
		         
		         ViewGroup.LayoutParams params = mBackground.getLayoutParams();
				 params.height = height;
		         params.width = width;				         
				 mBackground.setLayoutParams(params);
				 mCurrentPoiTextBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*4);
				 mPropBtn.setVisibility(View.VISIBLE);
			} else {
				Log.e(TAG,"mFragmentView is null or is not visible (setPOISize)");
			}	
		}
	}
	
	public void addViewedPoi(PoiCell poi) {
		// The title is bolded over its own length and the block is prepended, so the newest viewed
		// POI stays on top.
		String newTxt = poi.title + "\n\n" + poi.desc + "\n\n\n";
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder(newTxt);
		StyleSpan boldStyleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		spanBuilder.setSpan(boldStyleSpan, 0, poi.title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spanText = TextUtils.concat(spanBuilder, spanText);
		if(mFragmentView != null) {	
			// The history area and its arrow are revealed once, on the first entry; later entries
			// only replace the text.
			if(!mViewedPoiShown) {
				View viewedPoiLayout = mFragmentView.findViewById(R.id.viewedPoiLayout);
				viewedPoiLayout.setVisibility(View.VISIBLE);
				View downArrow = mFragmentView.findViewById(R.id.poiDownArrow);
				downArrow.setVisibility(View.VISIBLE);
				mViewedPoiTextBox.setText("",TextView.BufferType.SPANNABLE);
				mViewedPoiShown = true;
			}
			mViewedPoiTextBox.setText(spanText);
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (addViewedPoi)");
		}
	}
	
	public void updatePoiList() {
		// Called from refresh to redisplay the history kept in spanText; an empty history leaves
		// the area hidden.
		if(spanText.length() > 0) {		
			if(mFragmentView != null) {
				if(!mViewedPoiShown) {
					View viewedPoiLayout = mFragmentView.findViewById(R.id.viewedPoiLayout);
					viewedPoiLayout.setVisibility(View.VISIBLE);
					View downArrow = mFragmentView.findViewById(R.id.poiDownArrow);
					downArrow.setVisibility(View.VISIBLE);
					mViewedPoiTextBox.setText("",TextView.BufferType.SPANNABLE);
					mViewedPoiShown = true;
				}
				mViewedPoiTextBox.setText(spanText);
	      
			}else {
				Log.e(TAG,"mFragmentView is null or is not visible (updatePoiList)");
			}
		}
	}
	
	public void displayPOIInfo(final String title, final String description) {
		// The fields are stored first. The runnable shows the values of this call, even when the
		// fields change before it runs.
		mNextPoiTitle = title;
		mNextPoiText = description;
		
		if(mFragmentView!=null) {
			if(currentActivity != null) {
				// runOnUiThread runs the block at once when called on the UI thread and otherwise
				// queues it, so the text views are only touched from the UI thread.
				currentActivity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	if(mFragmentView != null) {
				        	// Restores the full panel size and marks POI-reached mode, so the next
				        	// setDistance switches the layout again.
				        	setMessageMode();
					        mCurrentPoiTitleBox.setText(title);
					   	 	mCurrentPoiTextBox.setText(description);
					   	 	// The proposal button is shown again by setDistance and setPOISize, so
					   	 	// it only appears in the distance layout.
					   	 	mPropBtn.setVisibility(View.INVISIBLE);
					   	 	Log.i(TAG,"update mCurrentPoiTextBox" + description);
			        	}
			        }
			    });
			}
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (displayPOIInfo)");
		}
		
	}
	
	private void setMessageMode() {
		if(Init()) {
			Log.i(TAG,"Set Message mode");
			mIsPoiReachedMode = true;
			// MATCH_PARENT height and the captured full width undo any shrinking done by
			// setPOISize.
			ViewGroup.LayoutParams params = mBackground.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        params.width = maxWidth;
			mBackground.setLayoutParams(params);		 
			mCurrentPoiTextBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		}
	}
	
	private void setDistanceMode() {
		Log.i(TAG,"Set Distance mode");
		mIsPoiReachedMode = false;
		// Also hides the status message box, so a distance always shows the POI panel.
		SetStartMessageMode(false);
		
		
		// A distance has no title, so the previous POI title is cleared.
		mCurrentPoiTitleBox.setText("");	
	}
	
	//POI REACHED EVENTS LISTENER
	
	@Override
	public void OnPoiReached(PoiCell poi) {
		displayPOIInfo(poi.title, poi.desc);
	}

	@Override
	public void OnPoiViewingDone(PoiCell poi) {
		addViewedPoi(poi);
	}
	
	//Navigation DATA RECEIVER
	
	@Override
	public void updateNavigationData(int nextPoi, String nextPoiTitle, int nextExit, String nextExitName) {
		if (mFragmentView!=null && mFragmentView.isShown()) {
			TextView poiText = (TextView) mFragmentView.findViewById(R.id.kmPoiValue);
			poiText.setText(Integer.toString(nextPoi));
			
				// Negative exit distances show as "--".
				mNextExitDistBox.setText(nextExit >= 0 ? Integer.toString(nextExit) : "--");
				mNextExitTextBox.setText(nextExitName);
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (updateNavigationData)");
		}
		
		// Stored even when the view is hidden, so refresh can show them later.
		mNextExitDist = nextExit;
		mNextPoiDist = nextPoi;
		mNextPoiTitle = nextPoiTitle;
		mNextExitName = nextExitName;
	}
	
	public void showPoiData(PoiCell poi) {
		// A null poi is cached too, which makes refresh fall back to the distance path.
		poiCache = poi;
		if(mFragmentView != null) {	
			if(poi != null){
				displayPOIInfo(poi.title, poi.desc);
				// Applied here directly because the runnable posted by displayPOIInfo may run
				// later.
				setMessageMode();
			}
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (showPoiData)");
		}
	}

	public void refresh() {
		Log.d(TAG, "refresh data request (" + mFragmentView + ")" );
		if(mFragmentView != null) {
			Log.d(TAG, "refreshing data");
			mNextExitDistBox.setText(mNextExitDist >= 0 ? Integer.toString(mNextExitDist) : "--");
			mNextExitTextBox.setText(mNextExitName);		
		
			// Reapplied first so the message box or the POI panel is visible before distance or
			// POI content is restored.
			SetStartMessageMode(mIsStartMessageMode);
			
			if(!mIsStartMessageMode) {
				if(poiCache == null) {
					Log.d(TAG, "refreshing dist");
					setDistance(distCache);
					// Both setDistance and setPOISize leave poiCache null, which matches the
					// branch chosen here.
					setPOISize(sizeCache);
				}else{
					Log.d(TAG, "refreshing poi");
					showPoiData(poiCache);
				}
			}
			
			updatePoiList();
		
		}else {
			Log.e(TAG,"mFragmentView is null or is not visible (refresh)");
		}
	}
}
