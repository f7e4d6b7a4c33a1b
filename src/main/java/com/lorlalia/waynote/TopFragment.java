/*
 * A top toolbar fragment that inflates its layout once, caches the view, and exposes setters that
 * a hosting fragment calls to show or hide buttons, set the title and background, and move the
 * sound button among three placeholder containers. The sound button's icon follows the
 * text-to-speech mute flag: it is read when the view is built and re-applied through
 * UpdateSoundStatus. Every setter except UpdateSoundStatus dereferences cached views, so
 * onCreateView must have run first.
 */
package com.lorlalia.waynote;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlalia.tts.TextToSpeechManager;

public class TopFragment extends Fragment{

	private View mFragmentView;
	private ImageView soundBtn;
	private View soundLayout;
	private TextView mTopText;
	/**
	 * Slots indexed by the SOUND_* constants; each slot is a container that SetSndBtnPosition can
	 * move the sound button into.
	 */
	private View[] mSoundPositions;
	
	public static final int SOUND_ID = R.id.soundBtn;
	public static final int RES_SOUND_OFF = R.drawable.son_off_button;
	public static final int RES_SOUND_ON = R.drawable.son_button;
	
	public static final int SOUND_TOP_RIGHT = 0;
	public static final int SOUND_TOP_CENTER = 1;
	public static final int SOUND_BOTTOM_LEFT = 2;
	
	/**
	 * Sizes mSoundPositions, so it must stay larger than the highest SOUND_* value (2).
	 */
	private final static int MAX_SOUND_POS = 3;

	public static String TAG ="TopFragment";
	
	public TopFragment() {

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated only on the first call; later calls return the same view with
		// whatever state the setters left on it.
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_top, container, false);
			soundBtn = (ImageView) mFragmentView.findViewById(R.id.soundBtn);
			// UpdateSoundStatus does nothing while soundBtn is null, so this call must come after
			// the button is found.
			UpdateSoundStatus(TextToSpeechManager.getInstance().isMute());
			mTopText = (TextView) mFragmentView.findViewById(R.id.topText);
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Muli_Light.ttf");
		    mTopText.setTypeface(font);
			
			soundLayout = mFragmentView.findViewById(R.id.soundLayout);
			// Slots are filled by constant rather than in order, so index 1 (SOUND_TOP_CENTER)
			// holds soundLayoutTopCenter, index 0 the top-right container and index 2 the
			// bottom-left one.
			mSoundPositions = new View[MAX_SOUND_POS];
			mSoundPositions[SOUND_TOP_CENTER] = mFragmentView.findViewById(R.id.soundLayoutTopCenter);
			mSoundPositions[SOUND_TOP_RIGHT] = mFragmentView.findViewById(R.id.soundLayoutTopRight);
			mSoundPositions[SOUND_BOTTOM_LEFT] = mFragmentView.findViewById(R.id.soundLayoutBottomLeft);
		}
		
		return mFragmentView;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	

	/**
	 * GONE removes the whole bar from layout space, unlike the button setters, which use INVISIBLE
	 * and keep the button's space.
	 */
	public void SetVisibility(boolean visible) {
		int v = View.GONE;
		if (visible) {
			v = View.VISIBLE;
		} else {
			v = View.GONE;
		}
		
		mFragmentView.setVisibility(v);
	}
	
	public void SetTextTopBar(String str) {
		TextView t = (TextView)mFragmentView.findViewById(R.id.topText);
		t.setText(str);
	}
	
	/**
	 * A missing menu view is only logged, so the call has no effect instead of throwing.
	 */
	public void SetMenuBtnVisible(boolean bIsVisible) {
		
		ImageView img = (ImageView)mFragmentView.findViewById(R.id.menu);	
		if (img == null) {
			Log.e(TAG, "img is null ...");
		} else {
			if (bIsVisible) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void SetBackBtnVisible(boolean bIsVisible) {
		ImageView img = (ImageView)mFragmentView.findViewById(R.id.back);	
		if (img == null) {
			Log.e(TAG, "img is null ...");
		} else {
			if (bIsVisible) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.INVISIBLE);
			}			
		}
	}
	
	/**
	 * true gives a white background with the title visible; false gives a transparent background
	 * and hides the title text while keeping its space.
	 */
	public void SetBackgroundTopBar(boolean bBack) {
		RelativeLayout layout = (RelativeLayout)mFragmentView.findViewById(R.id.fragment_top);
		if (layout != null) {
			layout.setBackgroundColor(bBack ? getResources().getColor(R.color.white) : Color.TRANSPARENT);
			mTopText.setVisibility(bBack?View.VISIBLE:View.INVISIBLE);
		}
	}
	
	/**
	 * Acts on the title's surrounding frame, separately from SetBackgroundTopBar, which toggles
	 * the TextView itself.
	 */
	public void SetTextVisible(boolean bIsVisible) {
		FrameLayout layout = (FrameLayout)mFragmentView.findViewById(R.id.layoutTopText);
		if (layout != null) {
			layout.setVisibility(bIsVisible?View.VISIBLE:View.INVISIBLE);
		}
	}
	
	public void SetForwardBtnVisible(boolean bIsVisible) {
		ImageView img = (ImageView)mFragmentView.findViewById(R.id.forward);	
		if (img == null) {
			Log.e(TAG, "img is null ...");
		} else {
			if (bIsVisible) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Detaches the button from whichever container holds it, then appends it to the chosen slot;
	 * sndPos must be 0 to 2 or the array lookup throws. Moving to the slot it already occupies
	 * re-adds it at the end of that container.
	 */
	public void SetSndBtnPosition(int sndPos) {
	
		ViewGroup currParent =  (ViewGroup) soundBtn.getParent();
		int childIndex =  currParent.indexOfChild(soundBtn);
		
		currParent.removeViewAt(childIndex);
		ViewGroup newParent = (ViewGroup) mSoundPositions[sndPos];
		newParent.addView(soundBtn);
	}

	/**
	 * mute selects the off icon; the call is skipped before the view is built.
	 */
	public  void UpdateSoundStatus(boolean mute) {
		int res = mute ? RES_SOUND_OFF : RES_SOUND_ON;
		if(soundBtn!=null)
			soundBtn.setImageResource(res);
	}
	
	/**
	 * Same effect as SetTextTopBar, but through the cached mTopText instead of a fresh lookup.
	 */
	public void setTopText(String txt){
		mTopText.setText(txt);
	}
}
