package com.lorlalia.waynote;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlalia.db.ExitCell;
import com.lorlalia.db.KnownPOIDataSource;
import com.lorlalia.db.OffreCell;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.PoiCell;
import com.lorlalia.db.RoadCell;
import com.lorlalia.db.RoadsDataSource;
import com.lorlalia.db.WaynoteDataSource;
import com.lorlalia.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Glues road lookup, the exit controller and the POI controller together. Navigation stays active
 * only while a road cell lies within MIN_HIGHWAY_DISTANCE of the position.
 */
public class NavigationController 
{
	private Location mLastLocation = null;
	private int mLastDirection;
	private double mLastUpdateTime;
	private RoadCell mCurrentRoad = null;
	private boolean mNavigate = false;
	private boolean mStartTracking = false;
	private WaynoteDataSource mWnDb = null;
	private RoadsDataSource mRoadDb;
	
	//Exit and POI controller : cannot be null.
	public ExitController mExitController;
	public POIController mPOIController;
	
	private ExitCell mAnnouncedExit = null;
	private double accumulationDuration = 10; // seconds
	private double updateExitPeriod = 15; // seconds
	private double mAverageLatMove = 0;
	private double mAverageLonMove = 0;

	// difference minimum in latitude/longitude to consider that we moved.
	public static float ROUND_MIN_VALUE = 0.02f;
	// maximum distance from road to consider that we are on it, in km
	private static final double MIN_HIGHWAY_DISTANCE = 0.4f; 
	private static final String TAG = "NavigationController";
		
	public static final int DIRECTION_UNKNOWN = 3;
	public static final int DIRECTION_BOTH = 0;
	public static final int DIRECTION_EXIT_NUMBER = 1;
	public static final int DIRECTION_INVERSE_EXIT_NUMBER = 2;
	
	// Listener for update to the activity		
	public interface NavigationDataReceiver
	{	
		/***
		 * Called each time the navigation data is refreshed
		 * @param nextPoiDistance : the distance to the next audio note, in km
		 * @param nextPoiTitle : the title of the current audio note
		 * @param nextExitDistance : the distance to the next exit, in km
		 * @param nextExitName : the next exit number
		 */
		public void updateNavigationData(int nextPoiDistance, 
				String nextPoiTitle, int nextExitDistance, String nextExitName);
	}

	public NavigationController(RoadsDataSource roadDb, WaynoteDataSource wndb, KnownPOIDataSource knownDb, POIController.PoiEventListener listener)
	{
		mExitController = new ExitController(wndb);
		mPOIController = new POIController(wndb, knownDb, listener, new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				String exitmsg = msg.getData().getString("MSG");
				// Runs when the POI controller reaches an exit POI, with the exit number under
				// "MSG". The matching exit is kept so getPauseList also offers that exit's pauses.
				if(exitmsg != "" && mCurrentRoad != null) {
					mAnnouncedExit = mWnDb.GetExitFromRoadAndNumber(exitmsg, mCurrentRoad.road);
				}
			}		
		});
		mRoadDb = roadDb;
		mWnDb = wndb;
	}

	/**
	 * Reselects exits, and the next updateLocation call restarts POI tracking. If no road is near,
	 * this leaves navigation off.
	 */
	public void startNavigation(Location location)
	{		
		mStartTracking = false;
				
		// update the highway name
		if (checkHighwayChanged(location.getLatitude(), location.getLongitude()))
		{				
			// checkHighwayChanged returns true only after setting mCurrentRoad, so it is non-null
			// here.
			mExitController.updateExitsList(mCurrentRoad.road);
		}
		
		mNavigate = (mCurrentRoad != null);
		Log.i(TAG, " starting navigation, was highway found ? " + mNavigate);
			
		// Look for exits ahead
		if (mNavigate)
		{
			mExitController.selectExits(location, System.currentTimeMillis() / 1000.0);
				
					
			// Start usual navigation start
			mLastLocation = location;
			mLastUpdateTime = System.currentTimeMillis() / 1000.0;
			mExitController.setLastExitUpdateTime(mLastUpdateTime);
			// POI tracking starts on the next updateLocation call, even when the user has not
			// moved.
			mStartTracking = true;
		}
	}

	public boolean isNavigating() 
	{
		return mNavigate;
	}

	public void stopNavigation() 
	{
		mNavigate = false;
		mAnnouncedExit = null;
		mExitController.stopTracking();
		mPOIController.stopTracking();
	}

	public void updateLocation(Location location)
	{
		if (mNavigate)
		{
			// Make sure user has moved more than one specific distance before updating exits.
			double dist = 0;
			if (mLastLocation != null)
				dist = Tools.distanceInKilometer(location.getLatitude(), location.getLongitude(), mLastLocation.getLatitude(), mLastLocation.getLongitude());

			// Moves of 2 m or less change nothing. With no previous location, dist stays 0 and
			// nothing is updated.
			if (dist > 0.002) // 2 meters
			{
				double current = System.currentTimeMillis() / 1000.0;

				// delta depuis derniere update
				double delta = current - mLastUpdateTime;

				// must indique si on a change de route
				boolean mustUpdate = false;

				// update exits only every N seconds
				if (current - mExitController.getLastExitUpdateTime() > updateExitPeriod)
				{

					// Check if highway name changed
					boolean updateHighway = checkHighwayChanged(location.getLatitude(), location.getLongitude());
					if (updateHighway)
					{
						// recompute next exits
						mustUpdate = true;
						mExitController.updateExitsList(mCurrentRoad.road);
					}
					else if (mCurrentRoad == null) // stop if no road found
					{
						stopNavigation();
						return;
					}

					// Look for exits ahead
					mExitController.selectExits(location, current);
					Log.v(TAG, "SELECT NEW EXITS !");
				}


				// Must run before mLastLocation is overwritten, since it uses the previous fix.
				// Must also run before computeDrivingDirection, which reads the averaged move.
				updateDriving(location, delta); // update direction
				int direction = computeDrivingDirection(location, current);

				// check driving direction changed or not
				if (direction != mLastDirection)
				{
					mExitController.updateExitsList(mCurrentRoad.road);
					Log.e(TAG, "Driving direction changed, request new poi");
					startNavigation(location);
				}
				else if (mustUpdate)
				{
					Log.e(TAG, "Road changed, request new poi");
					startNavigation(location);
				}

				mLastDirection = direction;

				// update the data
				mLastLocation = location;
				mLastUpdateTime = current;

				
				// compute distance to exit/next pause to update activity
				mExitController.updatePosition(location);
				mPOIController.updatePosition(location);

			}
			
			// start tracking new poi without moving
			if(mStartTracking)
			{
				mStartTracking = false;
				mPOIController.startPOITracking(mLastLocation, mCurrentRoad.road, mLastDirection);
			}

		}
	}
	
	public boolean isPOIReached()
	{
		return mPOIController.isPOIReached();
	}
	
	public float getNextPOIDistance()
	{
		return mPOIController.getNextPOIDistance();
	}
	
	public int getNextPOIDistanceInKilometer()
	{
		// Rounds up, e.g. 0.3 km gives 1. With no POI, -1 stays -1.
		return (int)Math.ceil(mPOIController.getNextPOIDistance());
	}
	
	public void SetExitPassedListener(Handler callback)
	{
		mExitController.SetExitPassedListener(callback);
	}
		
	public void SetPoiSkipped(Handler callback)
	{
		mPOIController.SetPoiSkipped(callback);
	}
	
	public float getPOISize()
	{
		return mPOIController.getPOISize();
	}
	
	public PoiCell getCurrentPOI()
	{
		return mPOIController.getCurrentPOI();
	}
	
	public boolean isExitReached()
	{
		return mExitController.isExitReached();
	}
		
	public float getNextExitDistance()
	{
		return mExitController.getNextExitDistance();
	}
	
	public String getNextExitName()
	{
		return mExitController.getNextExitName();
	}
	
	/**
	 * Weighted running average of the move per update. Example with accumulationDuration 10,
	 * deltaTime 2, previous average 0.001 and current move 0.0005: (0.01 + 0.0005) / 12 =
	 * 0.000875.
	 */
	private void updateDriving(Location location, double deltaTime) 
	{
		double lastLat = mAverageLatMove;
		double lastLon = mAverageLonMove;

		double currLat = location.getLatitude() - mLastLocation.getLatitude();
		double currLon = location.getLongitude() - mLastLocation.getLongitude();

		mAverageLatMove = (lastLat * accumulationDuration + currLat) / (accumulationDuration + deltaTime);
		mAverageLonMove = (lastLon * accumulationDuration + currLon) / (accumulationDuration + deltaTime);
	}
	
	
	/**
	 * Places the earlier point one averaged move behind, so direction follows the smoothed heading
	 * rather than the last single jump.
	 */
	private int computeDrivingDirection(Location current, double nowTime) 
	{
		// estimated previous position from the averaged move
		double lastLat = current.getLatitude() - mAverageLatMove;
		double lastLon = current.getLongitude() - mAverageLonMove;

		return mExitController.getDirection(lastLat, lastLon, current, nowTime);
	}
	
		
	/**
	 * Returns true only when a near road differs by name from the current one, or none was set.
	 * Staying on the same road keeps the old cell and returns false.
	 */
	private boolean checkHighwayChanged(double lat, double lon)
	{
		boolean res = false;
		// convert from double to float for database request
		float lat0 = (float) lat;
		float lon0 = (float) lon;

		RoadCell roadCell = mRoadDb.GetNearestRoadFromDB(lat0, lon0);

		// check if we are on the highway
		double distInKm = 999;
		if (roadCell != null) distInKm = Tools.distanceInKilometer(lat,lon,roadCell.lat, roadCell.lon);
		// A distance of exactly 0.4 km still counts as on the road.
		if (roadCell != null && !(distInKm > MIN_HIGHWAY_DISTANCE))
		{
			if (((mCurrentRoad == null) && (roadCell != null)) ||
			    !mCurrentRoad.road.equals(roadCell.road))
			{
					mCurrentRoad = roadCell;
					Log.v(TAG, "Autoroute = " + roadCell.road);

					res = true;
			}
		}
		else 
		{
			Log.e(TAG, "Pas sur une autoroute ! Dist : " + distInKm);
			mCurrentRoad = null;

			res = false;
		}

		return res;
	}

	public boolean isOnHighway()
	{
		return (mCurrentRoad != null);
	}

	/**
	 * Queries the database only when no road is known. Once a road is set, this never rechecks it.
	 */
	public boolean checkIsOnHighway(Location location)
	{
		boolean changed = false;
		if (mCurrentRoad == null)
			changed = checkHighwayChanged(location.getLatitude(), location.getLongitude());

		if (changed)
		{
			mExitController.setLastLocation(location);
			mExitController.updateExitsList(mCurrentRoad.road);
		}

		return (mCurrentRoad != null);	
	}
	
	public void updateAnnouncedExit()
	{
		// check we didn't pass the announced exit
		Log.i(TAG, "Checking if we passed announced exit");
		// Compares references: the announced exit is cleared only when that same object is the
		// current or last seen exit.
		if (mAnnouncedExit != null && 
			(mAnnouncedExit == mExitController.getCurrentExit() ||
			 mAnnouncedExit == mExitController.getLastExitSeen())
		)
		{
			mAnnouncedExit = null;
		}	
	}
	
	public ArrayList<PauseCell> getPauseList()
	{
		ExitCell currentExit = mExitController.getCurrentExit();
		ExitCell lastExit = mExitController.getLastExitSeen();

		// List that will be returned
		ArrayList<PauseCell> res = new ArrayList<PauseCell>();

		// list of exit we are interested in
		ArrayList<ExitCell> listExit = new ArrayList<ExitCell>();
		
		// we are interested in the current exit		
		listExit.add(currentExit);
		
		// we saw the last exit, so it must be between current and next exit
		if (lastExit != null && lastExit != currentExit)
		{
			listExit.add(lastExit);
		}
		
		// an exit was announced so it must be interesting
		if(mAnnouncedExit!= null && mAnnouncedExit != lastExit && mAnnouncedExit != currentExit)
		{
			Log.i(TAG, "Announced exit will be used in pause list, exit :" + mAnnouncedExit.num);

			listExit.add(mAnnouncedExit);
		}
		
		// Sort the exit by number 		
		Collections.sort(listExit);
		// Sorted ascending by exit number, then reversed to descending for DIRECTION_EXIT_NUMBER.
		// The first exit's pauses lead the result.
		if (mLastDirection == NavigationController.DIRECTION_EXIT_NUMBER)
		{
			Collections.reverse(listExit);
		}
				

		for (int i = 0; i < listExit.size(); i++)		
		{		
			// get the pause list for the selected exit
			List<PauseCell> resToSort = mWnDb.GetPauseListForExit(listExit.get(i));

			Collections.sort(resToSort);
			// prevent for adding duplicate pause
			for(PauseCell cell : resToSort) {
				// contains relies on PauseCell equality, so a pause shared by two exits appears
				// once, at its first position.
				if(!res.contains(cell))	res.add(cell);
			}
			
		}
		return res;
	}
	

	public ArrayList<OffreCell> getOfferList(PauseCell pCell)
	{
		// Retrieve offer list for this pause
		return mWnDb.GetOfferListForPause(pCell);
	}
	
}
