/*
 * Shows one PauseCell and its offers in a single ListView: the header carries the pause's title,
 * description, subtitle, distance, exit number and up to four pictures, each row is an OffreCell,
 * and the footer holds five contact buttons. Callers pass data in through SetPauseData and
 * SetOfferList, which may come before or after the view exists. onCreateView builds the view once,
 * then reapplies the stored pause data to the header, footer and shared toolbar on every call.
 * SetPauseData must have been called before the view is created, because the header and footer
 * code reads mPauseCell without a null check.
 */
package com.lorlalia.waynote.exit.offer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlalia.db.OffreCell;
import com.lorlalia.db.PauseCell;
import com.lorlalia.tools.AndroidTypefaceUtility;
import com.lorlalia.tools.Tools;
import com.lorlalia.tts.TextToSpeechManager;
import com.lorlalia.waynote.NavigationController;
import com.lorlalia.waynote.R;
import com.lorlalia.waynote.TopFragment;

import java.util.ArrayList;

@SuppressLint("ValidFragment") public class OfferFragment extends Fragment implements NavigationController.NavigationDataReceiver {
	public static String TAG = "OfferFragment";

	private FrameLayout frameImg = null;
	/**
	 * Count of non-empty pictures found by the last SetHeaderViewData, from 0 to 4; it picks both
	 * the visible picture layout and the group height.
	 */
	private int mNbImg = 0;
	
	@SuppressLint("ValidFragment")
	public OfferFragment(Context context) {
		super();
		mContext = context;
	}

	
	/**
	 * Cached across onCreateView calls so the header and footer are added to the list only once.
	 */
	private View mFragmentView;
	private TopFragment mTopFragment;
	
	private PauseCell mPauseCell = null;
	private ArrayList<OffreCell> mOfferList = null;
	
	OfferListAdapter mOfferListAdapter;
	ListView mOfferListView;
	private View mHeaderView;
	/**
	 * Last next-exit distance received; it is only stored here and never drawn by this class.
	 */
	private int mNextExitDist = 0;
	
	private Context mContext;
	
	private RelativeLayout mFooterView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_offer, container, false);
			// The new view is not attached yet, so isShown() is false and this call only reassigns
			// mNextExitDist.
			updateNavigationData(0, "", mNextExitDist, "");

			// A list handed over earlier through SetOfferList is kept; only a missing one becomes
			// an empty list.
			if(mOfferList == null) {
				mOfferList = new ArrayList<OffreCell>();
			}

			mOfferListView = (ListView) mFragmentView.findViewById(R.id.offer_list_view);
			mOfferListAdapter = new OfferListAdapter(getActivity(), mOfferList);
			mOfferListView.setAdapter(mOfferListAdapter);
			mHeaderView = createHeaderView(inflater);
			mOfferListView.addHeaderView(mHeaderView);
			
			mFooterView = (RelativeLayout) createFooterView(inflater);
			
			mOfferListView.addFooterView(mFooterView);
			
			// The toolbar is a child fragment declared in the layout, so it can only be looked up
			// once the layout is inflated.
			mTopFragment = ((TopFragment) getChildFragmentManager().findFragmentById(R.id.toolbar_fragment));
		}

		if (mFooterView != null) {
			updateButtons();
		}
		// The header, footer and toolbar are refreshed on every call, so data set while the
		// fragment was off screen shows up when it returns.
		SetHeaderViewData(mHeaderView);
				
		SetView();
		
		AndroidTypefaceUtility.setGenericFont(getActivity(), mFragmentView);

		return mFragmentView;
	}
	
	/**
	 * Sets up the shared toolbar for this screen: back button only, sound button at the top centre,
	 * and the sound icon matching the current mute state.
	 */
	private void SetView() {
		mTopFragment.SetBackBtnVisible(true);
		mTopFragment.SetMenuBtnVisible(false);
		mTopFragment.SetForwardBtnVisible(false);
		mTopFragment.SetTextVisible(false);		
		mTopFragment.SetSndBtnPosition(TopFragment.SOUND_TOP_CENTER);
		mTopFragment.UpdateSoundStatus(TextToSpeechManager.getInstance().isMute());
	}
	
	private void debugFillOffers() {
		final int nbOffers = 10;
		final int textReps = 5;
		for(int offerCount = 0; offerCount < nbOffers; offerCount++) {
			String text = "";
			for(int rep = 0; rep < textReps; rep++) {
				text = text + "offer" + offerCount;
			}
			OffreCell cell = new OffreCell();
			cell.description = text;
			mOfferList.add(cell);
		}
	}
	
	private View createHeaderView(LayoutInflater inflater) {
		View header = inflater.inflate(R.layout.offer_header_view, null);

		ViewTreeObserver observer = header.getViewTreeObserver(); 
		// The listener stays registered for the life of the header, so the picture group is
		// resized after every layout pass, for example when the width changes.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				SetImgGrpHeight();
			}
		});
		return header;
	}

	private void SetHeaderViewData(View header) {
				
		final TextView breakName = (TextView) header.findViewById(R.id.break_title_break_list);
		final TextView breakDescription = (TextView) header.findViewById(R.id.break_desc_break_list);
		final TextView breakHours = (TextView) header.findViewById(R.id.break_hours_break_list);
		final TextView breakSubtitle = (TextView) header.findViewById(R.id.break_subtitle);
		final TextView exitNumber = (TextView) header.findViewById(R.id.exit_number_break_list);
		
		breakName.setText(mPauseCell.title);
		breakDescription.setText(mPauseCell.desc);
		
		ImageView breakImages[] = new ImageView[4];
		// Indexed by picture count: slot n is the layout for n pictures, so slot 0 is the empty
		// layout.
		FrameLayout[] layoutImgs = new FrameLayout[5];
		frameImg = (FrameLayout) header.findViewById(R.id.offer_header_images_layout);
		layoutImgs[0] = (FrameLayout) header.findViewById(R.id.offer_header_0_images_layout);
		layoutImgs[1] = (FrameLayout) header.findViewById(R.id.offer_header_1_images_layout);
		layoutImgs[2] = (FrameLayout) header.findViewById(R.id.offer_header_2_images_layout);
		layoutImgs[3] = (FrameLayout) header.findViewById(R.id.offer_header_3_images_layout);
		layoutImgs[4] = (FrameLayout) header.findViewById(R.id.offer_header_4_images_layout);
		// All five layouts are hidden first, so only the one chosen below stays visible.
		for (int i = 0; i < layoutImgs.length; i++) {
			layoutImgs[i].setVisibility(View.GONE);
		}
		for (int i = 0; i < breakImages.length; i++) {
			breakImages[i] = null;
		}

		if (mPauseCell.subtitle != null && mPauseCell.subtitle.length() > 0) {
			breakSubtitle.setVisibility(View.VISIBLE);
			breakSubtitle.setText(mPauseCell.subtitle);
		} else {
			breakSubtitle.setVisibility(View.GONE);
		}

		// A negative distance means no distance is known and shows a "--" placeholder.
		if(mPauseCell.distFromCurrentExit >= 0) {
			breakHours.setText("à " + mPauseCell.distFromCurrentExit + " " + mContext.getString(R.string.distance_unit) + " de la sortie " + mPauseCell.currentExit.num);
		} else {
			breakHours.setText("à -- " + mContext.getString(R.string.distance_unit));
		}
		
		if(mPauseCell.currentExit != null) {
			Log.v(TAG, "EXIT IS NOT NULL :)");
			exitNumber.setText(mPauseCell.currentExit.num);
		}
		else {
			Log.v(TAG, "EXIT IS NULL :(");
			exitNumber.setText("--");
		}

		// Non-empty pictures are packed to the front: with only picture_1 and picture_3 set,
		// imgName becomes {picture_1, picture_3} and mNbImg is 2.
		mNbImg = 0;
		String[] imgName = new String[4];
		if (!Tools.CheckIsStringEmpty(mPauseCell.picture_1)) {
			imgName[mNbImg] = mPauseCell.picture_1;
			mNbImg++;
		}
		if (!Tools.CheckIsStringEmpty(mPauseCell.picture_2)) {
			imgName[mNbImg] = mPauseCell.picture_2;
			mNbImg++;
		}
		if (!Tools.CheckIsStringEmpty(mPauseCell.picture_3)) {
			imgName[mNbImg] = mPauseCell.picture_3;
			mNbImg++;
		}
		if (!Tools.CheckIsStringEmpty(mPauseCell.picture_4)) {
			imgName[mNbImg] = mPauseCell.picture_4;
			mNbImg++;
		}

		// The ImageViews are taken from the layout that matches the count; default covers 4, the
		// most the four fields allow.
		switch (mNbImg) {
		case 0:
			// Nothing
			break;
		case 1:
			breakImages[0] = (ImageView) header.findViewById(R.id.offer_header_1_images_layout_img1);
			break;
		case 2:
			breakImages[0] = (ImageView) header.findViewById(R.id.offer_header_2_images_layout_img1);
			breakImages[1] = (ImageView) header.findViewById(R.id.offer_header_2_images_layout_img2);
			break;
		case 3:
			breakImages[0] = (ImageView) header.findViewById(R.id.offer_header_3_images_layout_img1);
			breakImages[1] = (ImageView) header.findViewById(R.id.offer_header_3_images_layout_img2);
			breakImages[2] = (ImageView) header.findViewById(R.id.offer_header_3_images_layout_img3);
			break;
		default:
			breakImages[0] = (ImageView) header.findViewById(R.id.offer_header_4_images_layout_img1);
			breakImages[1] = (ImageView) header.findViewById(R.id.offer_header_4_images_layout_img2);
			breakImages[2] = (ImageView) header.findViewById(R.id.offer_header_4_images_layout_img3);
			breakImages[3] = (ImageView) header.findViewById(R.id.offer_header_4_images_layout_img4);
			break;
		}
		
		// For 0 pictures this shows the empty layout, and SetImgGrpHeight then collapses the group
		// to height 0.
		layoutImgs[mNbImg].setVisibility(View.VISIBLE);
		for(int i = 0; i < mNbImg; i++) {
			breakImages[i].setImageResource(R.drawable.waynot_background);
			if(breakImages[i] != null) {
				Tools.SetImageView(imgName[i], breakImages[i]);
			} else {
				Log.e(TAG, "Error: breakImage[" + i + "] is null...");
			}
		}
	}
	
	private void SetImgGrpHeight() {
		int w = frameImg.getWidth();
		ViewGroup.LayoutParams params = frameImg.getLayoutParams();
		int height = params.height;
		// Two pictures get half the width as height (600 px wide gives 300); one, three or four
		// pictures get a square group.
		if (mNbImg == 0) params.height = 0;
		else if (mNbImg == 2) params.height = w / 2;
		else params.height = w;
		
		// Setting the same height again would request a layout after every layout, endlessly
		if (params.height != height) frameImg.setLayoutParams(params);

	}
	
	private View createFooterView(LayoutInflater inflater) {
		View footer = inflater.inflate(R.layout.offer_footer_view, null);

		return footer;
	}
	
	/**
	 * The footer is refreshed whenever it exists, but the header only while it is on screen;
	 * otherwise the next onCreateView fills it.
	 */
	public void SetPauseData(PauseCell pCell) {
		mPauseCell = pCell;
		if (mFooterView != null) {
			updateButtons();
		}
		if (mHeaderView != null && mHeaderView.isShown()) SetHeaderViewData(mHeaderView);
	}
	
	/**
	 * Each of the five footer buttons is disabled and its overlay made visible when its field is
	 * empty, and enabled with the overlay hidden otherwise; INVISIBLE keeps the overlay's space in
	 * the layout.
	 */
	public void updateButtons() {
		if (Tools.CheckIsStringEmpty(mPauseCell.facebook)) {
			// Facebook
			mFooterView.findViewById(R.id.footer_facebook_layout).setClickable(false);
			mFooterView.findViewById(R.id.footer_facebook_layout_alpha).setVisibility(View.VISIBLE);
		} else {
			// Facebook
			mFooterView.findViewById(R.id.footer_facebook_layout).setClickable(true);
			mFooterView.findViewById(R.id.footer_facebook_layout_alpha).setVisibility(View.INVISIBLE);
		}
		
		if (Tools.CheckIsStringEmpty(mPauseCell.twitter)) {
			// Twitter
			mFooterView.findViewById(R.id.footer_twitter_layout).setClickable(false);
			mFooterView.findViewById(R.id.footer_twitter_layout_alpha).setVisibility(View.VISIBLE);
		} else {
			// Twitter
			mFooterView.findViewById(R.id.footer_twitter_layout).setClickable(true);
			mFooterView.findViewById(R.id.footer_twitter_layout_alpha).setVisibility(View.INVISIBLE);
		}
		
		if (Tools.CheckIsStringEmpty(mPauseCell.website)) {
			// Web
			mFooterView.findViewById(R.id.footer_web_layout).setClickable(false);
			mFooterView.findViewById(R.id.footer_web_layout_alpha).setVisibility(View.VISIBLE);
		} else {
			// Web
			mFooterView.findViewById(R.id.footer_web_layout).setClickable(true);
			mFooterView.findViewById(R.id.footer_web_layout_alpha).setVisibility(View.INVISIBLE);
		}
		
		if (Tools.CheckIsStringEmpty(mPauseCell.phone)) {
			// Appel
			mFooterView.findViewById(R.id.footer_call_layout).setClickable(false);
			mFooterView.findViewById(R.id.footer_call_layout_alpha).setVisibility(View.VISIBLE);
		} else {
			// Appel
			mFooterView.findViewById(R.id.footer_call_layout).setClickable(true);
			mFooterView.findViewById(R.id.footer_call_layout_alpha).setVisibility(View.INVISIBLE);
		}
		
		if (Tools.CheckIsStringEmpty(mPauseCell.address)) {
			// Goto
			mFooterView.findViewById(R.id.footer_goto_layout).setClickable(false);
			mFooterView.findViewById(R.id.footer_goto_layout_alpha).setVisibility(View.VISIBLE);
		} else {
			// Goto
			mFooterView.findViewById(R.id.footer_goto_layout).setClickable(true);
			mFooterView.findViewById(R.id.footer_goto_layout_alpha).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Before the view exists, the list is only stored and becomes the adapter's data in
	 * onCreateView; afterwards the adapter is repointed and redrawn.
	 */
	public void SetOfferList(ArrayList<OffreCell> oList) {
		mOfferList = oList;
		if (mOfferListAdapter != null) {
			mOfferListAdapter.SetData(mOfferList);
			mOfferListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void updateNavigationData(int nextPoi, String nextPoiTitle, int nextExit, String nextExitName) {
		if(mFragmentView != null && mFragmentView.isShown()) {
			TextView poiText = (TextView) mFragmentView.findViewById(R.id.kmPoiValue);
			poiText.setText(Integer.toString(nextPoi));
		}
		mNextExitDist = nextExit;
	}
	
	/**
	 * These getters read the current mPauseCell, so they need SetPauseData to have been called
	 * first.
	 */
	public String GetPhoneNumber() {
		return mPauseCell.phone;
	}
	
	public String GetFacebook() {
		return mPauseCell.facebook;
	}
	
	public String GetWebSite() {
		return mPauseCell.website;
	}
	
	public String GetEmail() {
		return mPauseCell.email;
	}
	
	public String GetTwitter() {
		return mPauseCell.twitter;
	}
	
	public String GetAddress() {
		return mPauseCell.address;
	}
	
	public double GetLat() {
		return mPauseCell.lat;
	}
	
	public double GetLon() {
		return mPauseCell.lon;
	}
}
