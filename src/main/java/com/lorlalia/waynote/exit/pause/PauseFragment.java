/*
 * Shows a list of break cards followed by one mail card, and turns taps on them into messages for
 * handlers that the host supplies. SetPauseList copies the caller's list and appends one empty
 * cell for the mail card. Item clicks tell the last position apart from the others. The inflated
 * view is kept across onCreateView calls, so later calls only rebuild the adapter and reapply the
 * toolbar setup. The pause list and both handlers may be set before the view exists.
 */
package com.lorlalia.waynote.exit.pause;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.db.PauseCell;
import com.lorlalia.tools.AndroidTypefaceUtility;
import com.lorlalia.tools.BreakList;
import com.lorlalia.tts.TextToSpeechManager;
import com.lorlalia.waynote.HomeActivity;
import com.lorlalia.waynote.NavigationController;
import com.lorlalia.waynote.R;
import com.lorlalia.waynote.TopFragment;
import com.lorlalia.waynote.exit.BreakListAdapter;

import java.util.ArrayList;

public class PauseFragment extends Fragment implements NavigationController.NavigationDataReceiver{
	public static String TAG = "PauseFragment";
	private TopFragment mTopFragment;
	private View mFragmentView;
	private ListView mBreakListView;
	
	private BreakListAdapter mBreakListAdapter = null;	

	private Handler mClickBreakHandler = null;
	private Handler mClickMailHandler = null;
	
	/**
	 * Last next-exit distance received; it is only fed back into updateNavigationData during the
	 * first inflation.
	 */
	private int mNextExitDist = 0;
	ArrayList<PauseCell> mPauseList = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(mFragmentView == null) {		
				mFragmentView = inflater.inflate(R.layout.fragment_pause, container, false);
				// The new view is not attached yet, so isShown is false here and this call only
				// re-stores mNextExitDist.
				updateNavigationData(0,"",mNextExitDist,"");
				
				if(mPauseList == null){
					mPauseList = new ArrayList<PauseCell>();
				}
				
				mBreakListView = (ListView) mFragmentView.findViewById(R.id.break_list_view);	
				// The null check above gives the adapter a non-null list even if SetPauseList was
				// never called.
				mBreakListAdapter = new BreakListAdapter(getActivity(),HomeActivity.getInstance().getThemes(), mPauseList, false);/// pass data
				mBreakListView.setAdapter(mBreakListAdapter);
				mBreakListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						if(mPauseList != null) {
							if(position == mPauseList.size() - 1) { //Last cell is the mail notification card
								if(mClickMailHandler != null) {
									// dispatchMessage handles the message on the calling thread
									// instead of queuing it, so the handler runs before
									// onItemClick returns.
									Message msg = new Message();
									mClickMailHandler.dispatchMessage(msg);
								}							
							} else {  //Other cells are simple break cards
								if(mClickBreakHandler != null) { //If User presses on a break card we need to modify the global pause
									PauseCell pause = mPauseList.get(position);
									BreakList.getInstance().setPause(pause);
									Message msg = new Message();
									// arg1 carries the tapped position, for example 2 for the
									// third card, so the handler can find the same cell in
									// GetPauseList.
									msg.arg1 = position;
									mClickBreakHandler.dispatchMessage(msg);
								}
								
							}
						}
					}
					
				});
				
				// topfragment
				mTopFragment = (TopFragment) getChildFragmentManager().findFragmentById(R.id.toolbar_fragment);
			} else {
				// On re-entry the kept view is reused, and only a new adapter is bound to the
				// current mPauseList, which SetPauseList may have replaced meanwhile.
				mBreakListAdapter = new BreakListAdapter(getActivity(),HomeActivity.getInstance().getThemes(), mPauseList, false);/// pass data
				mBreakListView.setAdapter(mBreakListAdapter);
			}
			
			// Needs mTopFragment, which is only looked up in the first branch, so the first call
			// must go through inflation.
			SetView();
			
			AndroidTypefaceUtility.setGenericFont(getActivity(), mFragmentView);
		
		return mFragmentView;
	}
	
	private void SetView() {
		mTopFragment.SetBackBtnVisible(true);
		mTopFragment.SetForwardBtnVisible(false);
		mTopFragment.SetTextVisible(false);
		mTopFragment.SetMenuBtnVisible(false);
		mTopFragment.SetSndBtnPosition(TopFragment.SOUND_TOP_CENTER);
		mTopFragment.UpdateSoundStatus(TextToSpeechManager.getInstance().isMute());
	}
	
	public void SetPauseList(ArrayList<PauseCell> listSrc){
 
		mPauseList = new ArrayList<PauseCell>(listSrc); //clone
		//We add an empty pause cell who will hold the mail notification card
		if(listSrc.size() > 0) { 
			PauseCell pause = new PauseCell();
			// The empty cell goes into both the caller's list and the copy, so both keep the same
			// length; with an empty source nothing is added and no mail card appears.
			listSrc.add(pause);
			mPauseList.add(pause);
		}
		
		if(mBreakListAdapter != null){
			// The adapter receives the caller's list, not the copy, while click handling reads
			// mPauseList; both end with the same mail cell.
			mBreakListAdapter.SetData(listSrc,HomeActivity.getInstance().getThemes(), null);
			mBreakListAdapter.notifyDataSetChanged();
		}
		
	}
	
	public void SetClickBreakHandler(Handler h){
		mClickBreakHandler = h;
	}
	
	public void SetClickMailHandler(Handler h){
		mClickMailHandler = h;
	}
	
	public ArrayList<PauseCell> GetPauseList(){
		return mPauseList;
	}

	@Override
	public void updateNavigationData(int nextPoi, String nextPoiTitle, int nextExit, String nextExitName) {
		// Only nextPoi is displayed, and only while the view is on screen; nextExit is always
		// stored and both titles are ignored.
		if (mFragmentView!=null && mFragmentView.isShown()) {
			TextView poiText = (TextView) mFragmentView.findViewById(R.id.kmPoiValue);
			poiText.setText(Integer.toString(nextPoi));
		}
		mNextExitDist = nextExit;
	}

}
