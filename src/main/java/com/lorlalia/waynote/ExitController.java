package com.lorlalia.waynote;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlalia.db.ExitCell;
import com.lorlalia.db.WaynoteDataSource;
import com.lorlalia.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the nearest exit ahead on the current highway. Exits that are passed, or that lie behind
 * in the travel direction, are discarded.
 */
public class ExitController
{

	// Private fields
	private static final String TAG = "ExitController";
	
	/**
	 * Loaded per road by updateExitsList. It must be loaded before selectExits, getDirection or
	 * tracking.
	 */
	private List<ExitCell> mExitCells;

	// This array is used to optimize the selection of the next exit by removing
	// some of them in the list
	private ArrayList<ExitCell> mExitsToDiscard;

	/**
	 * -1 until an exit is first tracked.
	 */
	private float mLastDistance = -1;
	private ExitCell mCurrentExit = null;
	private ExitCell mLastExitSeen = null;
	/**
	 * Compared with distanceInKilometer results, so this is 1 km.
	 */
	private int mExitRadius = 1;
	/**
	 * -1 until getDirection runs. After that it is 1 or 2, and no exit is selected before then.
	 */
	private int mCurrentDirection = -1;
	private String mCurrentHighway = null;
	private double mLastExitUpdateTime;
	private boolean mReachedOnce = false;

	// Tracking specific fields
	private Handler mExitPassedEvent = null;
	private WaynoteDataSource mDb;

	// Getting closer fields
	private boolean mIsTrackingExit;
	private Location mLastLocation;
	private ExitCell mPrevExit;
	private ExitCell mNextExit;



	// Public methods
	public ExitController(WaynoteDataSource exitDb)
	{
		mDb = exitDb;
		mIsTrackingExit = false;
		mExitsToDiscard = new ArrayList<ExitCell>();
	}

	// Event to trigger each time an exit is passed by
	public void SetExitPassedListener(Handler callback)
	{
		mExitPassedEvent = callback;
	}

	public void setLastExitUpdateTime(double uTime)
	{
		mLastExitUpdateTime = uTime;
	}

	public double getLastExitUpdateTime()
	{
		return mLastExitUpdateTime;
	}

	private void setNextExitDistance(float distance)
	{
		// Fires on every update while within the radius, not just on entry.
		if (distance <= mExitRadius)
		{
			mReachedOnce = true;
			ExitReachedEvent();
			Log.i(TAG, "Exit reached");
		}
	}
	
	
	public void updateExitsList(String road)
	{
		Log.v(TAG, "Update list OK !");
		// Reset state
		mReachedOnce = false;
		mCurrentHighway = road;
		mExitCells = mDb.getExitCells(mCurrentHighway);
		mExitsToDiscard.clear();
		// Now start exit tracking again
		startTracking(road);
	}
	
	
	/**
	 * Find next exits in the list and start listening to user location
	 */
	public void startTracking(final String highway)
	{
		// Set the current highway
		mCurrentHighway = highway;
		// Now update exit tracking info
		trackNextExit();
	}


	/**
	 * Stop trying to track exits (mostly useful for tests)
	 */
	public void stopTracking()
	{
		mIsTrackingExit = false;
		mCurrentExit = null;
		mExitsToDiscard.clear();
	}
	
	
	public ExitCell getCurrentExit()
	{
		return mCurrentExit;
	}

	public ExitCell getLastExitSeen()
	{
		return mLastExitSeen;
	}
	
	private void trackNextExit()
	{
		mIsTrackingExit = true;
		// The outgoing exit becomes the last one seen before the next is chosen.
		mLastExitSeen = mCurrentExit;

		// Next exit can be either the next one or the previous one 
		ExitCell nextExit = getNearestExit();

		// In case we did not find any exit, then stop here
		if(nextExit != null)
		{
			setupExitTracking(nextExit);
			if (mExitPassedEvent != null)
			{
				// dispatchMessage runs the handler synchronously on this thread.
				mExitPassedEvent.dispatchMessage(new Message());
			}
		}
		else
		{
			mIsTrackingExit = false;
		}
	}

	public void setLastLocation(Location location)
	{
		mLastLocation = location;
	}
	
	
	/**
	 * Starts tracking the given exit from the last known location.
	 * 
	 * @param nextExit
	 */
	private void setupExitTracking(ExitCell nextExit)
	{
		// Requires mLastLocation to be set through setLastLocation or updatePosition beforehand.
		float distance = (float) Tools.distanceInKilometer(mLastLocation.getLatitude(), mLastLocation.getLongitude(), nextExit.lat, nextExit.lon);
		mLastDistance = distance;
		mCurrentExit = nextExit;

		setNextExitDistance(distance); 
	}

	
	public boolean isExitReached()
	{
		return mReachedOnce;
	}

	private void ExitReachedEvent()
	{
	}
	
	
	private ExitCell getNearestExit()
	{
		// First check if Current direction is defined (after that, we can select exits)
		ExitCell nearestExit = null;
		int nearestExitIndex = -1;

		if(mCurrentDirection != -1)
		{
			boolean removeExistingExits = false;
			// With no current exit, for example after a reset or a direction change, everything
			// behind the nearest exit is discarded at once.
			if(mCurrentExit == null)
			{				
				removeExistingExits = true;
			}
			
			double nearestDistance = 0.0;
			for(int i = 0; i < mExitCells.size(); i++)
			{
				ExitCell exit = mExitCells.get(i);

				// For each exit we want to make sure it is on the current direction and it is not discarded
				if((exit.direction == NavigationController.DIRECTION_BOTH || exit.direction == NavigationController.DIRECTION_UNKNOWN || exit.direction == mCurrentDirection) && !mExitsToDiscard.contains(exit))
				{				
					// At the moment that exit is candidate
					if(nearestExit == null)
					{
						nearestExitIndex = i;
						nearestExit = mExitCells.get(i);
						nearestDistance = Tools.distanceInKilometer(mLastLocation.getLatitude(), mLastLocation.getLongitude(), exit.lat, exit.lon);
					}
					else  // We have already a nearest exit candidate. Check if the last is closer
					{
						double distance = Tools.distanceInKilometer(mLastLocation.getLatitude(), mLastLocation.getLongitude(), exit.lat, exit.lon);
						if(distance < nearestDistance)
						{
							nearestExitIndex = i;
							nearestExit = exit;
							nearestDistance = distance;
						}
					}
				}
			}

			// If something wrong has happened in the chain and that we have not found any exit, don't update internal fields
			if(nearestExitIndex != -1)
			{
				if(removeExistingExits)
				{
					int len = mExitCells.size();
					// DIRECTION_EXIT_NUMBER treats list order as travel order. For example, with 10
					// exits and the nearest at index 4, it discards 0..4 and
					// DIRECTION_INVERSE_EXIT_NUMBER discards 9 down to 4.
					if(mCurrentDirection == NavigationController.DIRECTION_EXIT_NUMBER)
					{
						for(int i = 0; i <= nearestExitIndex; i++)
						{
							Log.v(TAG, "Removing exit "+mExitCells.get(i).num);
							mExitsToDiscard.add(mExitCells.get(i));
						}
					}
					else
					{
						for(int i = len - 1; i >= nearestExitIndex; i--)
						{
							Log.v(TAG, "Removing exit "+mExitCells.get(i).num);
							mExitsToDiscard.add(mExitCells.get(i));
						}
					}
				}
				else
				{
					Log.v(TAG, "Removing exit "+mExitCells.get(nearestExitIndex).num);
					// Later selections discard only the chosen exit so it cannot be picked again.
					mExitsToDiscard.add(mExitCells.get(nearestExitIndex));
				}				
			}

			if(nearestExit == null)
			{
				Log.e(TAG, "ERROR : No Exit could be found");
			}
			else
			{
				Log.i(TAG, "/////// DIRECTION="+nearestExit.direction+" Found nearest Exist :" + nearestExit.name+" num="+nearestExit.num);
			}
		}
		
		return nearestExit;
	}
	
	
	public boolean isTrackingExit()
	{
		return mIsTrackingExit;
	}
	
	
	public float getNextExitDistance()
	{
		return (mCurrentExit != null ? mLastDistance : -1.0f);
	}
	

	public void updatePosition(Location location)
	{
		mLastLocation = location;
		
		// mCurrentExit is non-null whenever tracking is on.
		if (mIsTrackingExit)
		{
			float distance = (float) Tools.distanceInKilometer(location.getLatitude(), location.getLongitude(), mCurrentExit.lat,
					mCurrentExit.lon);

			processNewDistance(distance);
		}
	}

	/**
	 * Handles a new distance to the tracked exit. When the distance
	 * increases by more than ROUND_MIN_VALUE, the exit is considered passed
	 * 
	 * @param distance
	 */
	private void processNewDistance(float distance)
	{
		// Getting farther from the exit
		if (mLastDistance < distance)
		{
			// If we're going farther from the exit, but the distance change is not big
			// enough to signal an Exit passing. The nearest distance stays the reference, so
			// small steps away add up.
			if ((distance - mLastDistance) <= NavigationController.ROUND_MIN_VALUE)
			{
				setNextExitDistance(distance);
			}
			else
			{
				// Exit has been reached, so pick up the next one !
				mReachedOnce = false;
				trackNextExit();
			}
		}
		// Getting nearer from the exit
		else
		{
			setNextExitDistance(distance);
			mLastDistance = distance;
		}
	}

	public String getNextExitName()
	{
		return (mCurrentExit != null ? mCurrentExit.num : "--");
	}

	/**
	 * Compares how much closer the position got to the previous and next exits since the averaged
	 * point. Approaching the previous exit faster gives
	 * DIRECTION_INVERSE_EXIT_NUMBER, otherwise DIRECTION_EXIT_NUMBER. selectExits must have run
	 * first.
	 */
	public int getDirection(final double avgLat, final double avgLon, Location location, double timestamp)
	{
		int direction;
		double lastdist1 = Tools.squaredDistance(mPrevExit.lat, mPrevExit.lon, avgLat, avgLon);
		double lastdist2 = Tools.squaredDistance(mNextExit.lat, mNextExit.lon, avgLat, avgLon);
		double newdist1 = Tools.squaredDistance(mPrevExit.lat, mPrevExit.lon, location.getLatitude(), location.getLongitude());
		double newdist2 = Tools.squaredDistance(mNextExit.lat, mNextExit.lon, location.getLatitude(), location.getLongitude());
		double delta_before, delta_after;
		delta_before = lastdist1 - newdist1;
		delta_after = lastdist2 - newdist2;
		
		// Ties give DIRECTION_EXIT_NUMBER.
		if(delta_before > delta_after)
		{
			direction = NavigationController.DIRECTION_INVERSE_EXIT_NUMBER;
			if(mCurrentDirection != direction)
			{
				// Reset current tracking
				mCurrentExit = null;
				mIsTrackingExit = false;			
				Log.v(TAG," ##################################################### Direction is DIRECTION_INVERSE_EXIT_NUMBER");
			}
		}
		else
		{
			direction = NavigationController.DIRECTION_EXIT_NUMBER;
			if(mCurrentDirection != direction)
			{
				// Reset current tracking
				mCurrentExit = null;
				mIsTrackingExit = false;			
				Log.v(TAG," ##################################################### Direction is DIRECTION_EXIT_NUMBER");
			}
		}

		// Store the current direction
		mCurrentDirection = direction;

		return direction;
	}
	
	
	public void selectExits(Location location, double timestamp)
	{
		// Selects the exits one index on either side of the nearest.
		int minDistIndex = 0, selectRange = 1;
		double mindist = -1, dist;

		// Compute squared distance from point to all exits
		for(int i = 0; i < mExitCells.size(); i++)
		{
			ExitCell nextExit = mExitCells.get(i);
			dist = Tools.squaredDistance(nextExit.lat, nextExit.lon, location.getLatitude(), location.getLongitude());
			
			// -1 marks "none yet". Squared distances are never negative.
			if(mindist == -1)
			{
				minDistIndex = i;
				mindist = dist;
			}
			else if(dist < mindist)
			{
				minDistIndex = i;
				mindist = dist;
			}
		}

		mLastExitUpdateTime = timestamp;
		// Clamped at the list ends. With the nearest at index 0, the previous exit is the nearest
		// itself. An empty list throws here.
		mPrevExit = mExitCells.get(Math.max(0,  minDistIndex - selectRange));				
		mNextExit = mExitCells.get(Math.min(mExitCells.size() - 1, minDistIndex + selectRange));		
	}
}
