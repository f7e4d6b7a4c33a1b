/*
 * Places a Google map fragment under a sliding-up panel that lists pauses. The host supplies the
 * list through SetPauseList, which appends an empty PauseCell as a final mail row, and supplies
 * click Handlers that receive row clicks synchronously. Panel state lives in isPanelOpen and the
 * chevron image, and both are updated by showPanel and hidePanel as well as by the slide-listener
 * callbacks. The same callbacks and SetView also drive the child TopFragment's visibility and
 * button layout.
 */
package com.lorlalia.waynote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.ThemeCell;
import com.lorlalia.tools.AndroidTypefaceUtility;
import com.lorlalia.tools.BreakList;
import com.lorlalia.tts.TextToSpeechManager;
import com.lorlalia.waynote.exit.BreakListAdapter;
import com.slideruppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class WaynoteMapFragment extends Fragment implements SlidingUpPanelLayout.PanelSlideListener{
	private static final String TAG = "WaynoteMapFragment";
	private View mFragmentView = null;
	private TopFragment mTopFragment = null;
	private SupportMapFragment mMapFragment = null;
	/**
	 * Rows shown by the adapter, including the trailing mail row once SetPauseList has run.
	 */
	private ArrayList<PauseCell> mBreakList = null;
	private HashMap<String, MarkerOptions> mMarkerListWithLetter=null;
	private BreakListAdapter mBreakListAdapter = null;
	private Handler mClickBreakHandler = null;
	private Handler mClickMailHandler = null;
	private ListView mBreakListView = null;

	private SlidingUpPanelLayout mSlidingUpPanelLayout;
	public static final int chevron_bas = R.drawable.chevron_bas;
	public static final int chevron_haut = R.drawable.chevron_haut;
	private ImageView mImageChevron;
	private Boolean isPanelOpen = false;
	
	private ArrayList<ThemeCell> themes;
	
	/**
	 * The map fragment is created here so that GetMapFragment returns the same instance before and
	 * after onCreateView places it in the container.
	 */
	public WaynoteMapFragment() {
		super();
		mMapFragment = new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_map,
					container, false);
			mTopFragment = (TopFragment) getChildFragmentManager()
					.findFragmentById(R.id.toolbar_fragment);
			// SetPauseList may have set mBreakList before the view existed; that list is kept and
			// handed to the new adapter.
			if(mBreakList == null) {
				mBreakList = new ArrayList<PauseCell>();
			}
			if(themes ==null){
				themes= new ArrayList<ThemeCell>();
			}
			
			mBreakListView = (ListView)mFragmentView.findViewById(R.id.map_pause_list);
			mBreakListAdapter = new BreakListAdapter(getActivity(), themes, mBreakList, true);
			mBreakListView.setAdapter(mBreakListAdapter);
			
			mBreakListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.e(TAG, "Break list size" + mBreakList.size());
					// the last row is the mail entry
					if(position==BreakList.getInstance().getBreakList().size()-1){
						if(mClickMailHandler != null) {
							// dispatchMessage runs the handler immediately on this thread rather
							// than queuing the message.
							Message msg = new Message();
							mClickMailHandler.dispatchMessage(msg);
						}
					}else{
						if(mClickBreakHandler != null) {
							Log.e(TAG,"size of call breaklist "+BreakList.getInstance().getBreakList().size());
							// The chosen pause is stored in the singleton before dispatch so the
							// handler can read it, and msg.arg1 carries the row index.
							PauseCell pause = BreakList.getInstance().getBreakList().get(position);
							BreakList.getInstance().setPause(pause);
							Message msg = new Message();
							msg.arg1 = position;
							mClickBreakHandler.dispatchMessage(msg);
						}
					}
				}
			});
			mSlidingUpPanelLayout = (SlidingUpPanelLayout) mFragmentView
					.findViewById(R.id.slidingLayout);
			mSlidingUpPanelLayout.setEnableDragViewTouchEvents(true);
			// One dimension serves both as the collapsed panel height and as the offset passed
			// with the scrollable list.
			int mapHeight = getResources().getDimensionPixelSize(R.dimen.map_height);
			mSlidingUpPanelLayout.setPanelHeight(mapHeight);
			mSlidingUpPanelLayout.setScrollableView(mBreakListView, mapHeight);
			mSlidingUpPanelLayout.setPanelSlideListener(this);
			
			AndroidTypefaceUtility.setGenericFont(getActivity(), mFragmentView);
			
			mImageChevron = (ImageView)mFragmentView.findViewById(R.id.chevron);
			
			/*
			 * Auto close
			 */
			Handler handler = new Handler();
			// The Handler is created on the thread running onCreateView, so the collapse runs
			// there one second later.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSlidingUpPanelLayout.collapsePane();
				}
			}, 1000);
			
			mSlidingUpPanelLayout.getViewTreeObserver().addOnGlobalLayoutListener(
		            new ViewTreeObserver.OnGlobalLayoutListener() {
		                @Override
		                public void onGlobalLayout() {
		                	// Removing the listener first makes this a one-shot call to
		                	// onPanelDragged(0) after the first layout pass.
		                	mSlidingUpPanelLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                	mSlidingUpPanelLayout.onPanelDragged(0);
		                }
		            });

		}
		
		// These steps run on every onCreateView, not only the first, so the toolbar setup, the map
		// placement and the hidden panel state are re-applied each time the view is returned.
		SetView();

		getChildFragmentManager().beginTransaction()
				.replace(R.id.mapFragmentContainer, mMapFragment).commit();
		
		hidePanel();
		
		return mFragmentView;
	}
	
	/**
	 * Opening uses expandPane(0.5f) and closing uses expandPane(1.0f), the same 1.0 offset that
	 * onPanelSlide treats as closed.
	 */
	public void showPanel(){
		
		mImageChevron.setImageResource(chevron_bas);
		mSlidingUpPanelLayout.expandPane(0.5f);
		isPanelOpen = true;
	}
	
	public void hidePanel(){
		mSlidingUpPanelLayout.expandPane(1.0f);
		mImageChevron.setImageResource(chevron_haut);
		isPanelOpen = false;
		mBreakListView.setSelection(0);

	}
	
	public boolean isPanelOpen(){
		return isPanelOpen;
	}
	
	public SupportMapFragment GetMapFragment() {
		return mMapFragment;
	}

	/**
	 * Requires the toolbar_fragment child to be present in the layout; it shows the menu and
	 * forward buttons, a white bar with its title, and the sound button at top center.
	 */
	private void SetView() {
		
		mTopFragment.SetBackBtnVisible(false);
		mTopFragment.SetMenuBtnVisible(true);
		mTopFragment.SetForwardBtnVisible(true);
		mTopFragment.SetBackgroundTopBar(true);
		mTopFragment.SetSndBtnPosition(TopFragment.SOUND_TOP_CENTER);
		mTopFragment.UpdateSoundStatus(TextToSpeechManager.getInstance().isMute());
	}
	
	public void SetClickBreakHandler(Handler clickHandler) {
		mClickBreakHandler = clickHandler;
	}
	
	public void SetClickMailHandler(Handler clickHandler) {
		mClickMailHandler = clickHandler;
	}

	/**
	 * Each call appends the mail row to the caller's own list, and only when that list is
	 * non-empty. Before the view exists, only the fields are stored.
	 */
	public void SetPauseList(ArrayList<PauseCell> breakList, HashMap<String, MarkerOptions> _markersLetter) {
		mBreakList = breakList;
		mMarkerListWithLetter = _markersLetter;

		if (mBreakList.size() > 0) {
			PauseCell mail = new PauseCell();
			mBreakList.add(mail);
		}
		
		if (mBreakListAdapter != null) {
			
			mBreakListAdapter.SetData(mBreakList, HomeActivity.getInstance().getThemes(), mMarkerListWithLetter);
			mBreakListAdapter.notifyDataSetChanged();
		}
		
	}
	
	public ArrayList<PauseCell> getSortPauses(){
		return mBreakList;
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
		// An exact offset of 1.0 is treated as closed, which also asks HomeActivity to refresh the
		// map markers.
		if(slideOffset == 1.0){
			isPanelOpen = false;
			mImageChevron.setImageResource(chevron_haut);
			HomeActivity.getInstance().refreshMarkers();
		}
	}

	@Override
	public void onPanelCollapsed(View panel) {
		
		mImageChevron.setImageResource(chevron_haut);
		// The toolbar is shown while the panel is collapsed and hidden while it is expanded.
		mTopFragment.SetVisibility(true);
		isPanelOpen = false;
	}

	@Override
	public void onPanelExpanded(View panel) {
		mImageChevron.setImageResource(chevron_bas);
		mTopFragment.SetVisibility(false);
		isPanelOpen = true;
		mBreakListView.setSelection(0);
	}

	@Override
	public void onPanelAnchored(View panel) {
	}
	
	/**
	 * The null check allows calls made before onCreateView has found the toolbar.
	 */
	public void setTopBarTitle(String name){
		if(mTopFragment != null) mTopFragment.setTopText(name);
	}

}
