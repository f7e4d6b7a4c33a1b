package com.lorlalia.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorlalia.tools.Tools;
import com.lorlalia.waynote.R;

public class GPSController implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
		LocationListener,
		Tools.MPActivityResultCallback
{
	private final static String TAG = "GPS-controller";
    private static GPSController s_instance = null;
    private final static int REQUEST_CODE_RESOLVE_ERROR = 1002;
    private final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    private Tools.MPActivityResultReceiver mActivityResultReceiver = null;
    
    private boolean mResolvingError = false;

    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000L;
    // A fast frequency ceiling in milliseconds
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    public final static String MAP_POINTS_LAT = "gpsController.mapPointsLat"; 
	public final static String MAP_POINTS_LON = "gpsController.mapPointsLon";
	public final static String MAP_POINTS_HUE = "gpsController.mapPointsHue";
	public final static String MAP_POINTS_LABEL = "gpsController.mapPointsLabel";
    
	private GoogleApiClient       mGoogleApiClient;
    private LocationRequest       mLocationRequest;
    private Location              mCurrentLocation = null;
    private LocationUpdateReceiver mCallbackObject;
    
    private Activity mParentActivity;
    
    /**
     * Returns the most recently constructed controller, or null before any has been built.
     */
    public static GPSController getInstance()
    {
    	return s_instance;
    }
    
    public GPSController(LocationUpdateReceiver callback_object, Activity parent, Tools.MPActivityResultReceiver activityResultReceiver)
    {
        super();
        // Each new controller replaces the static instance.
        s_instance = this;
		mCallbackObject = callback_object;
        mParentActivity = parent;
        mActivityResultReceiver = activityResultReceiver;
        buildGoogleApiClient();
	}
	
	// Build google play services api client
	synchronized private void buildGoogleApiClient()
    {
    	Log.i(TAG, "Building GoogleApiClient");
        
        // check if phone is equipped with google play services
        if(checkPlayServices())
        {
        	mGoogleApiClient = new GoogleApiClient.Builder(mParentActivity)
        			.addConnectionCallbacks(this)
        			.addOnConnectionFailedListener(this)
        			.addApi(LocationServices.API)
        			.build();
        	// Update location settings
			createLocationRequest();
    	}    	
    }
	
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mParentActivity);
	    if (resultCode != ConnectionResult.SUCCESS)
	    {
	        if ( GooglePlayServicesUtil.isUserRecoverableError(resultCode) )
	        {
	        	// Register before showing the dialog. On RESULT_OK, processActivityResult builds
	        	// the client that was skipped here.
	        	mActivityResultReceiver.registerActivityResultCallback(this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
	            GooglePlayServicesUtil.getErrorDialog(resultCode, mParentActivity,
	                    REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	                    
	        }
	        else
	        {
	            Toast.makeText(mParentActivity, mParentActivity.getString(R.string.no_google_play), Toast.LENGTH_LONG).show();
	            mParentActivity.finish();
	        }
	        // Both failure paths return false, leaving mGoogleApiClient null until recovery
	        // succeeds or ConnectGPS tries again.
	        return false;
	    }
	    return true;
	}    
	
	// Set location request
    private void createLocationRequest()
    {
        mLocationRequest = new LocationRequest();
        // Updates are requested every 2000 ms but may arrive as often as every 1000 ms when other
        // requests run faster.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    
    public boolean isLocationEnabled()
    {
    	LocationManager lm = (LocationManager)mParentActivity.getSystemService(Context.LOCATION_SERVICE);
	    boolean gps_enabled = false;
	    boolean network_enabled = false;
	    
	    try{
	        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    }catch(Exception ex){}
	    try{
	        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    }catch(Exception ex){}
	 
	    // True if either provider is on. An exception from isProviderEnabled counts as disabled.
	    if(gps_enabled || network_enabled)
	        return true;
	    return false;
    }    
    
    public Location getLastLocation()
    {
    	return mCurrentLocation ;
    }
    
	// Start receiving location updates
    public void StartLocationUpdates()
    {
    	Log.i(TAG, "Starting location updates");
    	// Does nothing without a client or while disconnected. onConnected calls this again once
    	// the connection is up.
    	if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
    		LocationServices.FusedLocationApi.requestLocationUpdates(
    			mGoogleApiClient, mLocationRequest, this);
    }
    
    // Stop receiving location updates
    public void StopLocationUpdates()
    {
    	Log.i(TAG, "Stopping location updates");
    	if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
    		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }
    
    // Connect to GPS services
    public void ConnectGPS()
    {
    	if(mGoogleApiClient!=null)
    	{
    		if(!mGoogleApiClient.isConnected())
    		{
		    	Log.i(TAG, "Attempting to connect to google api client");
		    	mGoogleApiClient.connect();  	
    		} else
    			Log.i(TAG, "The google api client is already connected ");
    	}
    	else
    	{
    		// Rebuilding runs the Play Services check again, which may show the error dialog or
    		// finish the activity.
    		Log.e(TAG, "The google api client doesn't exist");
    		// Try to build the client again, and connect it when it could be built
    		buildGoogleApiClient();
    		if(mGoogleApiClient!=null)
    			mGoogleApiClient.connect();
    	}
    }
    
    // Disconnect from GPS services
    public void DisconnectGPS()
    {
    	if(mGoogleApiClient!=null)
    	{
    		if(mGoogleApiClient.isConnected())
    		{
    			Log.i(TAG, "Attempting to disconnect to google api client");
    			mGoogleApiClient.disconnect();
    		}
    		else Log.i(TAG, "The google api client is already disconnected ");
    	}
    	else Log.e(TAG, "The google api client doesn't exist ");

    }
    
    // A callback to receive the result of recovering from a connection error
	@Override
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		// Both recovery paths share one outcome: clear the flag and, on success, connect if not
		// already connecting or connected.
		if (requestCode == REQUEST_CODE_RESOLVE_ERROR || requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
	        mResolvingError = false;
	        if (resultCode == Activity.RESULT_OK) {
	            // The client was never built if play services were missing at start
	            if (mGoogleApiClient == null)
	                buildGoogleApiClient();
	            // Make sure the app is not already connected or attempting to connect
	            if (mGoogleApiClient != null
	                    && !mGoogleApiClient.isConnecting()
	                    && !mGoogleApiClient.isConnected()) {
	                mGoogleApiClient.connect();
	            }
	        }
	    }
		
	}
	
	// Connected to google play services callback
	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.i(TAG, "Connected to GoogleApiClient");
		// The last known location is fetched only once, when nothing is stored yet. It can still
		// be null, and then the receiver is not called until the first update.
		if (mCurrentLocation == null)
		{
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if(mCurrentLocation != null)
				mCallbackObject.HandleLocationUpdate(new Location(mCurrentLocation));
		}
		// Start receiving location updates from now on
		StartLocationUpdates();
		
	}
	
	// Callback when location changes
	@Override
	public void onLocationChanged(Location location) {
		// Store location
		mCurrentLocation = location; 
		// Pass a copy so the receiver can change its Location without touching the stored
		// mCurrentLocation.
		mCallbackObject.HandleLocationUpdate(new Location(mCurrentLocation));
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	    // The connection to Google Play services was lost for some reason. We call connect() to
	    // attempt to re-establish the connection.
	    Log.e(TAG, "Connection suspended");
	    mGoogleApiClient.connect();		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
	    // onConnectionFailed.
	    Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " +
	    		result.getErrorCode());

	    // Only one resolution may run at a time. The flag stays set until processActivityResult
	    // sees either request code, so failures reported meanwhile are only logged.
	    if (!mResolvingError) {
	        if (result.hasResolution()) {
	            try {
	                mResolvingError = true;
	    			// Register before starting the resolution so the activity result for this
	    			// request code is routed back to processActivityResult.
	    			mActivityResultReceiver.registerActivityResultCallback(this, REQUEST_CODE_RESOLVE_ERROR);
	                result.startResolutionForResult(mParentActivity, REQUEST_CODE_RESOLVE_ERROR);	                				
	            } catch (IntentSender.SendIntentException e) {
	                // There was an error with the resolution intent. Try again.
	                mResolvingError = false;
	                mGoogleApiClient.connect();
	            }
	        } else {
	            Toast.makeText(mParentActivity, mParentActivity.getString(R.string.no_google_play), Toast.LENGTH_LONG).show();
	            mParentActivity.finish();
	            // Keeps the flag set after finishing, so later failures do not show the toast
	            // again.
	            mResolvingError = true;
	        }
	    }
	}

	/**
	 * Receives a copy of each new location, including the initial last known one.
	 */
	public interface LocationUpdateReceiver{

        void HandleLocationUpdate(Location locn);
       
	}

}
