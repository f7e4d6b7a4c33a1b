package com.lorlalia.waynote;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlalia.db.KnownPOIDataSource;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.PoiCell;
import com.lorlalia.db.WaynoteDataSource;
import com.lorlalia.tools.Tools;
import com.lorlalia.tts.SpeechDoneListener;
import com.lorlalia.tts.TextToSpeechManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks the nearest unheard POI on the road. It prepares speech within mPreparePOIRadius km,
 * announces within the POI's radius, and marks the POI known once speech ends.
 */
public class POIController implements SpeechDoneListener{
    private static final String TAG = "POIController";
	private static final String SORTIE_KEY_WORD = "SORTIE";
	private float mMaxNextPOIDistance = -1; // reference distance to next poi in kilometer, used to compute the poi size.
	private float mLastDistance = -1; // last distance to poi, used for detecting that we pass a poi
	private Location  mLastLocation;
	private float mPOIRadius = 1;
	private int mPreparePOIRadius = 3;
	private int mLaunchPOIIfGettingFar = 1;
	private float mPOISize = 0;
	private boolean mIsAnnouncingPoi = false;
	/**
	 * True while no reached POI awaits the end of its speech. OnSpeechDone ignores callbacks until
	 * PoiReachedEvent clears it.
	 */
	private boolean mIsWaitingForEndOfSpeech = true;
	private Handler mOnExitAnnounced;
	private String mCurrentHighway;
	private PoiCell mCurrentPOI;
	private PoiCell mLastPOI;
	private int mCurrentDirection;
    private boolean mIsTrackingPOI;
    private PoiEventListener mListener;
    private ArrayList<PoiCell> mPoisToDiscard;
	private WaynoteDataSource mDb;
	private KnownPOIDataSource mKnownPois;
	private Handler mPoiSkippedEvent;
	
	
	public POIController(WaynoteDataSource db, KnownPOIDataSource knownDb, PoiEventListener listener, Handler onExitAnnounced)
	{
		mDb = db;
		mKnownPois = knownDb;
		mListener = listener;
		mIsTrackingPOI = false;
		mPoisToDiscard = new ArrayList<PoiCell>();
		mOnExitAnnounced = onExitAnnounced;
	}
	
	
	public interface PoiEventListener
	{
		void OnPoiReached(PoiCell cell);
		
		void OnPoiViewingDone(PoiCell cell);		
	}
	
	/**
	 * Set the real distance from next, then, the controller computes some useful data for the view.
	 * @param distFromNextPOI : the real distance to next poi (ex previous was 42 and is now 41, input =41)
	 */
	private void setNextPOIDistance(float distFromNextPOI)	
	{
		// If we are near a poi, we want to prepare the audio so it starts quickly
		if (distFromNextPOI <= mPreparePOIRadius)
			PoiAlmostReachedEvent();
		
		if (distFromNextPOI <= mPOIRadius )
		{
			PoiReachedEvent();
			Log.i(TAG, "POI reached");			
		}
		else 
		{
			// We set mPOISize, which a value between 0 and 1
			// the poi is small if far from max distance, then big when we approach
			// the distance from view point of view is computed in view.
			float tmp = (mMaxNextPOIDistance -distFromNextPOI) / (mMaxNextPOIDistance);
			tmp = Math.min(1, tmp);
			tmp = Math.max(0, tmp);
			
			if (tmp > 0.9f) tmp = 1;
			else if (tmp > 0) tmp = 0.5f;
			
			mPOISize = tmp; 
			
		}
	}
	
	public void changeHighway()
	{
		mPoisToDiscard.clear();
	}
	
	public void startPOITracking(Location location, String highway, int direction)
	{								
		Log.v(TAG, "Start POI TRACKING (delete poi to discard....)");
		
		mKnownPois.dumpPoiListToDb();

		mCurrentDirection = direction;
		mCurrentHighway = highway;
		mLastLocation = location;
		
		mPoisToDiscard.clear();

		trackNewPOI();	
	}
	
	public void stopTracking()
	{
		mCurrentPOI = null;
		mLastDistance = -1;
		mPoisToDiscard.clear();
	}
	
	
	public PoiCell getCurrentPOI()
	{
		return mCurrentPOI;
	}
	
	private void trackNewPOI()
	{		
		mIsWaitingForEndOfSpeech = true;
		mIsTrackingPOI = true;
		PoiCell newPOI = getNearestPOI(mDb, mCurrentHighway, mCurrentDirection);		
		
		if (newPOI != null)
		{			
			Log.v(TAG, "----------------------------------");
			Log.v(TAG, "next poi id is "+newPOI.id+" ");
			Log.v(TAG, "----------------------------------");
			setupPOITracking(newPOI);
		}
		else
		{
			mIsTrackingPOI = false;
		}
	}

	private void setupPOITracking(PoiCell nextPOI)
	{
		float dist = (float)Tools.distanceInKilometer(mLastLocation.getLatitude(),
				mLastLocation.getLongitude(),
				nextPOI.lat, nextPOI.lon);
		
		// A fixed 10 km reference, whatever the starting distance.
		mMaxNextPOIDistance = 10;				
		mLastDistance = dist;
		mCurrentPOI = nextPOI;					

		// The cell radius is in metres, e.g. 500 gives 0.5 km.
		mPOIRadius = nextPOI.radius / 1000.f;

		setNextPOIDistance(dist);

		Log.i(TAG, "new poi radius : " + mPOIRadius);
	}
	
	
	private boolean IsExit(PoiCell poi)
	{
		// Exits are recognised only by the title prefix SORTIE_KEY_WORD followed by a space.
		return poi.title.startsWith(SORTIE_KEY_WORD + " ");
	}
	
	private String getExitAsPoiNumber(PoiCell cell)
	{
		// Text after the first space, e.g. "SORTIE 12" gives "12". Returns "" when there is no
		// space or nothing follows it.
		int posFirstSpace = cell.title.indexOf(" ");
		if(posFirstSpace != -1 && posFirstSpace+1 < cell.title.length()) 
			return cell.title.substring(posFirstSpace+1);
		else return "";
	}
	
	private String GenerateExitDesc(PoiCell poi)
	{
		String desc = poi.title + ".";
		String exitMsg = getExitAsPoiNumber(poi);
		if (exitMsg != "")
		{
			List<PauseCell> listPause = mDb.GetPauseListForExit(exitMsg,poi.road);					
			Collections.sort(listPause);

			for(int i = 0; i < listPause.size();i++) 
			{				
				String pauseDesc = listPause.get(i).title + " à " + listPause.get(i).distFromCurrentExit + " km . ";
				// At most four pauses are listed (i 0 to 3), followed by "..." when a fifth
				// exists.
				if (i > 3) 
				{
					desc += "\n...";
					break;
				}
				else desc += "\n" + pauseDesc; 
			}
		}
		Log.v(TAG, "DESC="+desc);
		
		return desc;
	}
	
	/**
	 * The poi is near, so we launch the preparation of the poi desc speech.
	 * For an exit, the desc is generated from the pauses of the exit.
	 */
	
	private void PoiAlmostReachedEvent() {
		if (IsExit(mCurrentPOI))
		{
			Log.v(TAG, "POI EXIT DETECTED");

			String desc = GenerateExitDesc(mCurrentPOI);			

			mCurrentPOI.desc = desc;
		}
		
		// The key id_title matches the one passed to sayText, so the prepared text is the one
		// spoken.
		TextToSpeechManager.getInstance().prepareText(mCurrentPOI.id+"_" + mCurrentPOI.title, mCurrentPOI.desc);

	}

	
	private void PoiReachedEvent()
	{			
		if(IsExit(mCurrentPOI))
		{	
			String exitNumber = getExitAsPoiNumber(mCurrentPOI);
			if(mOnExitAnnounced!=null) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("MSG", exitNumber);
				msg.setData(bundle);
				mOnExitAnnounced.sendMessage(msg);
			}
		}
		
		// POI reached, pause the tracking until speech is done
		mIsTrackingPOI = false;

		mLastPOI = mCurrentPOI;
		mIsWaitingForEndOfSpeech = false;

		// When speech is busy or initializing, the POI is skipped without being marked known or
		// discarded, so a later fix reaches it again.
		if (!TextToSpeechManager.getInstance().isSpeaking() && !TextToSpeechManager.getInstance().isInitializing())
		{
			mListener.OnPoiReached(mCurrentPOI);

			TextToSpeechManager.getInstance().sayText(mCurrentPOI.id + "_" + mCurrentPOI.title, mCurrentPOI.desc, this);
			mIsAnnouncingPoi = true;
		}
		else 
		{
			if(TextToSpeechManager.getInstance().isSpeaking()) Log.v(TAG,"Is already speaking, can't say text...");
			else Log.v(TAG, "Still initializing, can't say text...");
			// reactive tracking of this poi for the next fix
			mIsWaitingForEndOfSpeech = true;
			mIsTrackingPOI = true;
		}
	}
	
	public void updatePosition(Location location)
	{
		mLastLocation = location;
		
		if (mIsTrackingPOI && mCurrentPOI != null)
		{			
			float newDistance = (float)Tools.distanceInKilometer(location.getLatitude(), location.getLongitude(), 
					mCurrentPOI.lat,mCurrentPOI.lon);
			 processNewDistance(newDistance);
		}
	}


	private void processNewDistance(float newDistance) {
		// Moving more than 0.02 km (20 m) farther away since the last reading counts as having
		// passed the POI.
		if(mLastDistance < newDistance && newDistance-mLastDistance > 0.02f)
		{
			Log.e(TAG, "The current POI is getting far, requesting new one");
			Log.e(TAG, "Old distance : " + mLastDistance + " new distance : " + newDistance);
  			// new POI to discard
  			mPoisToDiscard.add(mCurrentPOI);
	
			// Passed within 1 km: forcing distance 0 fires the reached event. Farther away: the
			// next POI is searched instead.
			if (newDistance < mLaunchPOIIfGettingFar)
			{
				// still close to the poi: keep the new distance and
				// trigger the poi reached event
				mLastDistance = newDistance;
				setNextPOIDistance(0);
			}
			else trackNewPOI();
		}
		else 
		{
			Log.e(TAG, "The current POI distance : " + newDistance);
			setNextPOIDistance(newDistance);
			// The nearest distance stays the reference, so small steps away add up.
			mLastDistance = Math.min(mLastDistance, newDistance);
		}
	}
	
	
	/**
	 * 
	 * @param db : the database containing all waypoint. 
	 * @param road : the road information, (A13, ...)
	 * @param direction : the direction, maybe unknow.
	 * @return the nearest poi not known nor discarded, null if none
	 */
	private PoiCell getNearestPOI(WaynoteDataSource db, String road, int direction)
	{
		// nearest poi found so far
		PoiCell poi = null;
		// fetch every poi cell of the road
		List<PoiCell> listPoi = db.getRoadCells(road);

		// Meaningful only once poi is set; the first candidate always initializes it.
		double distMin = 0;

		for (int i = 0; i < listPoi.size(); i++)
		{
			PoiCell cell = listPoi.get(i);
			
			// skip bad direction 
			if (cell.direction != NavigationController.DIRECTION_BOTH &&
					cell.direction != NavigationController.DIRECTION_UNKNOWN &&
					cell.direction != direction) continue;
			
			// discard known poi and the one that have to be discarded
			if (mKnownPois.getRoadCells(mCurrentHighway).contains(cell) ||
					mPoisToDiscard.contains(cell))
				continue;
			else
			{

				if (poi == null)
				{
					poi = listPoi.get(i);				
					distMin = Tools.squaredDistance(mLastLocation.getLatitude(),mLastLocation.getLongitude(),
							cell.lat, cell.lon);
				}
				else
				{
					double dist = Tools.squaredDistance(mLastLocation.getLatitude(),mLastLocation.getLongitude(),
							cell.lat, cell.lon);

					if (dist < distMin)
					{
						poi = cell;
						distMin = dist;
					}
				}
			}
		}
		if (poi == null)
			Log.e(TAG, "ERROR : No POI could be found");
		else Log.i(TAG, "//////////Found nearest POI id:"+poi.id+" "+poi.title+" direction : "+poi.direction+" description : "+poi.desc+ " radius : "+poi.radius);

		return poi;
	}
		
	public boolean isTrackingPOI()
	{
		return mIsTrackingPOI;
	}

	@Override
	public void OnSpeechDone(String id) {
		// new POI can be read
		mIsAnnouncingPoi = false;
	
		// Speech completions not started by PoiReachedEvent leave tracking untouched.
		if (!mIsWaitingForEndOfSpeech)
		{
			Log.i(TAG, "OnSpeechDone");

			// mark the poi as known
			mKnownPois.addPoiToList(mLastPOI);
			// save to db so we don't read it again
			mKnownPois.dumpPoiListToDb();
			if(!IsExit(mLastPOI))
				mListener.OnPoiViewingDone(mLastPOI);
			// continue to search for poi		
			trackNewPOI();	
			// Requires SetPoiSkipped to have been called; dispatchMessage runs the handler on the
			// calling thread.
			mPoiSkippedEvent.dispatchMessage(new Message());
		}
	}	

	public void SetPoiSkipped(Handler callback)
	{
		mPoiSkippedEvent = callback;
	}
	
	/**
	 * getNextpoiDistance will always return the current distance to poi. 
	 * That way we can infer whether the distance is decreasing.
	 * @return the distance to the poi in killometer, -1 if not tracking a poi
	 */
	public float getNextPOIDistance()
	{		
		if (mCurrentPOI != null)
		{
			return mLastDistance;
		}
		
		return -1;
	}
	
	/**
	 * Not side-effect free: recomputing can fire the prepare and reached events.
	 */
	public float getPOISize()
	{
		// Skipped when the distance is -1 (no POI set yet, or tracking stopped) or 0.
		if (mLastDistance > 0)
			setNextPOIDistance(mLastDistance);
		return mPOISize;
	}
	
	/**
	 * The poi is reached when it is read, so we only need to know if we are reading poi desc at
	 * moment t.
	 * @return true if a poi desc is being announced
	 */
	public boolean isPOIReached()
	{
		return mIsAnnouncingPoi;
	}
			
}
