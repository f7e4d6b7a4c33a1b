/*
 * Shows the database's pauses as clustered, lettered or theme-icon markers on a Google Map, and
 * keeps a list of the pauses inside the visible region. onMapReady installs the map, the cluster
 * manager and its renderer, and getNotClusteredMarkers is the refresh path: it resets the letter
 * maps, refills the cluster manager with visible pauses sorted by distance, and re-clusters. Zoom
 * changes and large jumps refresh at once, while small camera moves are debounced by a 250 ms
 * handler poll that refreshes once the camera has been still for over 500 ms. A Timer started by
 * StartRefreshingPauses recomputes the visible list every second on the UI thread and notifies the
 * handler given to the constructor. The renderer reads LettersForSortPauses and writes
 * noClusterPauses and countAlphabet, which each refresh recreates or resets.
 */
package com.lorlalia.gps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.ThemeCell;
import com.lorlalia.db.WaynoteDataSource;
import com.lorlalia.tools.Tools;
import com.lorlalia.waynote.NavigationController;
import com.lorlalia.waynote.R;
import com.lorlalia.waynote.WaynoteMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MapManager implements OnMapReadyCallback, NavigationController.NavigationDataReceiver {
	public interface MapEventListener {
		public void OnMapLoadedEvent();
		public void OnPauseClickedEvent(PauseCell arg);
	}
	
	private static final String TAG = "MapManager";
	private MapEventListener mEventListener;
	WaynoteMapFragment mMapFragment;
	private Activity mParentActivity;
	private ClusterManager mClusterManager;
	private Algorithm mClusterManagerAlgorithm;
	private float mCurrentZoom;
	private GoogleMap mMap;
	private Marker mGPSMarker = null;
	private TimerTask mTimerTask = null;
	private Timer mTimer = null;
	/**
	 * Replaced by a new sorted list in addMapItems, but cleared and refilled in place by
	 * refreshVisiblePauses.
	 */
	private ArrayList<PauseCell> mVisiblePauses; //displayed pauses
	private ArrayList<PauseCell> mAllPauses;
    /**
     * Invoked synchronously from refreshVisiblePauses through dispatchMessage, so its
     * handleMessage runs on the caller's thread.
     */
    private Handler mOnVisiblePausesChanged;
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object.
     */
    private Handler mUpdatePauseHandler = new Handler();
    private Runnable mUpdatePauseRunnable = null;

    /**
     * Zero means no pending small move; otherwise the time in milliseconds of the last small
     * camera move, which the poll waits on.
     */
    private long mLastMove = 0;
    private PauseClusterRenderer renderer;
    
    private WaynoteDataSource mWnDB;

	/**
	 * Letter to pause, filled in distance order by addMapItems; null until the first
	 * getNotClusteredMarkers.
	 */
	public HashMap<String, PauseCell> LettersForSortPauses;
	/**
	 * Letter to marker options, written by the renderer only while the fragment's panel is open.
	 */
	public HashMap<String, MarkerOptions> noClusterPauses;
	/**
	 * Counts lettered markers rendered since the last refresh.
	 */
	public int countAlphabet = 0;
	
	/**
	 * Reference point for measuring camera moves; it stays fixed during a burst of small moves, so
	 * their distances accumulate.
	 */
	private CameraPosition lastCameraPosition;
	
	public MapManager(Activity activity, WaynoteMapFragment mapFragment, WaynoteDataSource WnDb, MapEventListener eventListener, Handler onPausesChanged) {
		
		mOnVisiblePausesChanged = onPausesChanged;
		mParentActivity = activity;
		mWnDB = WnDb;
		mMapFragment = mapFragment;
		mEventListener = eventListener;
		mVisiblePauses = new ArrayList<PauseCell>();
		// The pause list is read once here; later database changes are not picked up.
		mAllPauses = WnDb.GetAllPauses();

		mUpdatePauseRunnable = new Runnable() {
			public void run() {
				// Example: last small move at t=1000; polls at 1250 and 1500 see 250 and 500 ms,
				// neither over 500, and the poll at 1750 refreshes.
				if (mLastMove > 0 && System.currentTimeMillis() - mLastMove > 500) {
					Log.i(TAG, "UPDATE BY Timer");
					mLastMove = 0L;
					getNotClusteredMarkers();
				}

		        //now we need to relaunch the timer
				mUpdatePauseHandler.postDelayed(mUpdatePauseRunnable, 250);
			}
		};

		//we initiate the timer for the first time
		mUpdatePauseHandler.postDelayed(mUpdatePauseRunnable, 250);
		
	}
	
	public ArrayList<ThemeCell> GetThemes() {
		return mWnDB.GetThemes(); 
	}
	
	/**
	 * Returns the live list, so a caller sees later in-place refreshes but not the new list
	 * addMapItems assigns.
	 */
	public ArrayList<PauseCell> GetVisiblePauses() {
		Log.i("Visible Pauses",String.valueOf(mVisiblePauses.size()));
		return mVisiblePauses;
	}

    public HashMap<String,MarkerOptions> GetMarkersWithLetters(){
        return noClusterPauses;
    }
	
	private class PauseClusterItem implements ClusterItem {
		private PauseCell mCell;
		PauseClusterItem (PauseCell cell) {
			mCell = cell;
		}
		@Override
		public LatLng getPosition() {
			return new LatLng(mCell.lat, mCell.lon);
		}
		
		public PauseCell GetCell() {
			return this.mCell;
		}
	}
	
	/**
	 * Init must run before any marker is drawn, because the cluster and letter bitmaps use the
	 * Paint it builds.
	 */
	private class PauseClusterRenderer extends DefaultClusterRenderer<PauseClusterItem> {

		private Activity mParentActivity;
		private Paint mPaintCluster;
		private int clusterTextSize = 40;
		
		public PauseClusterRenderer(Context context, GoogleMap map,ClusterManager<PauseClusterItem> clusterManager) {
			super(context, map, clusterManager);
		}
		
		public void Init(Activity activity) {
			mParentActivity = activity;

			mPaintCluster = new Paint();
			mPaintCluster.setStyle(Paint.Style.FILL);
			mPaintCluster.setColor(mParentActivity.getResources().getColor(R.color.font_color)); 
			Typeface typefaceCluster = Typeface.create(Typeface.DEFAULT,Typeface.BOLD);
			mPaintCluster.setTypeface(typefaceCluster);
			mPaintCluster.setTextAlign(Paint.Align.CENTER);
			mPaintCluster.setTextSize(clusterTextSize);
		}
		
		@Override
		protected void onBeforeClusterItemRendered(PauseClusterItem item, MarkerOptions markerOptions) {
			super.onBeforeClusterItemRendered(item, markerOptions);
			markerOptions.title(item.GetCell().title);

			// With the panel open each single pause shows its letter, and its options are recorded
			// under that letter; otherwise it shows its theme icon.
			if (mMapFragment.isPanelOpen()) {
				String letter = getLetter(item);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(addCharToMarker(letter)));
				noClusterPauses.put(letter, markerOptions);
				countAlphabet++;
			}
			else
			{
				Bitmap bitmap;
				if(item.GetCell() != null) {
					// The theme is the first space-separated word of tdp; if no icon bitmap loads,
					// the default marker icon stays.
					bitmap = Tools.LoadThemeIcon(getPictureName(item.GetCell().tdp.split(" ")[0]));
					if(bitmap != null)
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(addIconToMarker(bitmap)));
				}
			}
		}

		Bitmap addIconToMarker(Bitmap icon) {
			// The decoded resource is copied to a mutable ARGB_8888 bitmap because a Canvas can
			// only draw into a mutable one.
			Bitmap bitmap = Bitmap.createBitmap((BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.goutte_vertical))).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmap);
			// The icon is scaled to a square using the drop's width on both sides; for a 100 px
			// wide drop it becomes 60 by 60, drawn from x = 20 and 10 px above centre.
			Bitmap resizeicon = Bitmap.createScaledBitmap(icon, bitmap.getWidth()-40, bitmap.getWidth()-40, false);
			canvas.drawBitmap(
					resizeicon,
					bitmap.getWidth()/2 - resizeicon.getWidth()/2,
					bitmap.getHeight()/2 - resizeicon.getHeight()/2 - 10, null);
			return bitmap;
		}
		
		Bitmap addCharToMarker(String charText) {
			Bitmap bitmap = Bitmap.createBitmap((BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.goutte_vertical))).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmap);
			int xPos = (canvas.getWidth() / 2);
			// Ascent is negative, so subtracting half of descent plus ascent puts the baseline
			// where the text is centred vertically; the draw then lifts it a further 5 px.
			int yPos = (int) ((canvas.getHeight() / 2) - ((mPaintCluster.descent() + mPaintCluster.ascent()) / 2.0f));
			canvas.drawText(charText, xPos, yPos-5, mPaintCluster);
			return bitmap;
		}
			
		/**
		 * Matches by title ignoring case; with duplicate titles it returns whichever entry the
		 * HashMap iteration meets first, and an empty string when none matches.
		 */
		String getLetter(PauseClusterItem item){
			for (Map.Entry<String, PauseCell> entry : LettersForSortPauses.entrySet()) {
				PauseCell value = entry.getValue();
				if(value.title != null)
					if(value.title.equalsIgnoreCase(item.GetCell().title)){
						return entry.getKey();
					}
			}
			return "";
		}
		
		/**
		 * The loop does not stop at a match, so the last theme matching the type wins; with no
		 * match the nature picture is used.
		 */
		String getPictureName(String type) {
			String imageName = "picto_nature.png";
			ArrayList<ThemeCell> themes = mWnDB.GetThemes();
			if(themes.size() > 0)
				for (ThemeCell d : themes) {
					if(d.theme.equalsIgnoreCase(type))
						imageName = d.picture;
				}
			return imageName;
		}

		@Override
		protected void onClusterItemRendered(PauseClusterItem clusterItem,
				Marker marker) {
			super.onClusterItemRendered(clusterItem, marker);
		}
	
		@Override
		protected void onBeforeClusterRendered(Cluster<PauseClusterItem> cluster, MarkerOptions markerOptions) {
			// Draws the number of items in the cluster, centred, on a mutable copy of the circle
			// drawable.
			Bitmap icon = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.circle);
			Bitmap mutableIcon = icon.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(mutableIcon);
			int xPos = (canvas.getWidth() / 2);
			int yPos = (int) ((canvas.getHeight() / 2) - ((mPaintCluster.descent() + mPaintCluster.ascent()) / 2.0f));
			canvas.drawText(Integer.toString(cluster.getItems().size()), xPos, yPos, mPaintCluster);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mutableIcon));
			// Each cluster render also recomputes the visible list and notifies the handler.
			refreshVisiblePauses();

		}

        @Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Groups of up to four pauses are drawn as separate markers; only five or more merge
			// into a count bubble.
			return cluster.getSize() > 4;
		}
	}
	
	

	private void setUpClusterer() {
		// The map forwards camera, marker and info window events to the cluster manager so it can
		// re-cluster and dispatch clicks.
		mClusterManager = new ClusterManager<PauseClusterItem>(mParentActivity,mMap);
		mClusterManagerAlgorithm = new NonHierarchicalDistanceBasedAlgorithm();

		mClusterManager.setAlgorithm(mClusterManagerAlgorithm);
		renderer = new PauseClusterRenderer(mParentActivity, mMap, mClusterManager);
		renderer.Init(mParentActivity);
		
		mClusterManager.setRenderer(renderer);

		mMap.setOnCameraChangeListener(mClusterManager);
		mMap.setOnMarkerClickListener(mClusterManager);
		mMap.setOnInfoWindowClickListener(mClusterManager);

		setClickListeners();
	}
	
	private void setClickListeners() {
		mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PauseClusterItem>() {
			@Override
			public boolean onClusterItemClick(PauseClusterItem pauseClusterItem) {
				Log.e(TAG, "cluster item clicked");
				// Returning false leaves the map's default handling in place, which opens the info
				// window.
				return false;  //display infoWindow
			}
		});

		mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PauseClusterItem>() {
			@Override
			public boolean onClusterClick(Cluster<PauseClusterItem> pauseClusterItemCluster) {
				LatLngBounds.Builder builder = LatLngBounds.builder();

				for(PauseClusterItem item : pauseClusterItemCluster.getItems()){
					builder.include(item.getPosition());
				}
				// Zooms to fit every item of the clicked cluster with 50 px padding; returning
				// true consumes the click.
				final LatLngBounds bounds = builder.build();
				int padding = 50;
				CameraUpdate animation = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				mMap.animateCamera(animation);
				Log.e(TAG, "Click on Cluster Item");
                getNotClusteredMarkers();
				return true;
			}
		});

		mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<PauseClusterItem>() {
			@Override
			public void onClusterItemInfoWindowClick(
					PauseClusterItem pauseClusterItem) {
				// Tapping a pause's info window hands its cell to the listener.
				mEventListener.OnPauseClickedEvent(pauseClusterItem.GetCell());
			}
		});
	}
			
	private void addMapItems() {
		Log.i(TAG, "gettgin all pauses, size: " + mAllPauses.size());
		LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		ArrayList<PauseCell> visiblePauses = new ArrayList<PauseCell>();
		for (PauseCell cell : mAllPauses) {
			LatLng pos = new LatLng(cell.lat, cell.lon);
			if (bounds.contains(pos))
				visiblePauses.add(cell);
		}
        Log.i(TAG, "gettgin visible pauses, size: " + visiblePauses.size());
        mVisiblePauses = visiblePauses;

        // Ascending distFromCurrentExit, so the nearest pause gets A.
        Collections.sort(mVisiblePauses, new DistanceComparator());

        int count = 0;

        // Until getNotClusteredMarkers has created LettersForSortPauses, this loop is skipped and
        // no items reach the cluster manager.
        if (mVisiblePauses != null && LettersForSortPauses != null)
        {
            for(PauseCell pause : mVisiblePauses)
            {
                LettersForSortPauses.put(getLetter(count++), pause);
                PauseClusterItem item = new PauseClusterItem(pause);
                mClusterManager.addItem(item);
            }
        }
	}

    /**
     * Gives A to Z for 0 to 25, then two letters: 26 is AA, 27 is AB; it covers positions 0 to 701
     * (ZZ).
     */
    public String getLetter(int position){
        String[] alphabet = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
        if(position >= alphabet.length){
            int countOfFirstChar = position / alphabet.length;
            return alphabet[countOfFirstChar-1]+alphabet[position-alphabet.length * countOfFirstChar];
        } else {
            return alphabet[position];
        }
    }

    private void onMapLoadedEvent() {
        Log.i(TAG, "Map loaded");
        mEventListener.OnMapLoadedEvent();

        Location location = GPSController.getInstance().getLastLocation();
        if (location != null) {
		    centerMapOnLocation(location.getLatitude(), location.getLongitude(), 7.0f, false);
        }

        // Replaces the cluster manager as camera listener set in setUpClusterer; re-clustering
        // happens through getNotClusteredMarkers instead.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Starts at -1, so the first camera change counts as a zoom change and refreshes.
            private float currentZoom = -1;

            @Override
            public void onCameraChange(CameraPosition pos) {
                if(lastCameraPosition == null)
                    lastCameraPosition = pos;

                // Manhattan distance in degrees: from 45.0, 5.0 to 45.3, 5.2 gives 0.5, above 0.4,
                // so it refreshes at once.
                double dist = Math.abs(lastCameraPosition.target.latitude - pos.target.latitude)
                        + Math.abs(lastCameraPosition.target.longitude - pos.target.longitude);

                if (pos.zoom > currentZoom || pos.zoom < currentZoom) {
                    getNotClusteredMarkers();
                } else {
                    if (dist > 0.4) {
                        Log.i(TAG, "UPDATE BY Distance... " + dist);
                        getNotClusteredMarkers();
                        mLastMove = 0L;
                    }
                    else if(dist > 0)
                        mLastMove = System.currentTimeMillis();
                }
                currentZoom = pos.zoom;
                // Outside a burst the reference follows the camera, so the next move is measured
                // from here.
                if(mLastMove == 0)
                    lastCameraPosition = pos;
            }
        });

       mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
           @Override
           public void onMapClick(LatLng pos) {
               Log.e(TAG,"on map click event");
           }
       });

        // Clearing the callback keeps this setup from running again on a later load.
        mMap.setOnMapLoadedCallback(null);
    }
    

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.i(TAG,"Received google map");
        // On the first call there is no previous map; on later calls the old map's listeners,
        // items and markers are dropped before the new one is adopted.
        if(mMap == null)
            Log.e(TAG,"MAP IS NULL");
        else {
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                        Log.e(TAG,"camera changed");
                        getNotClusteredMarkers();
                }
            });

            mMap.setOnMarkerClickListener(null);
            mMap.setOnInfoWindowClickListener(null);
            mClusterManager.clearItems();
            mClusterManager = null;
            mMap.clear();
            mMap = null;
        }

		mMap = googleMap;

		if(mMap != null){
			mMap.getUiSettings().setMapToolbarEnabled(false);
			mMap.setMyLocationEnabled(true);
			setUpClusterer();
            addMapItems();
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {

                    onMapLoadedEvent();
                }
            });
		}
	}


    public void getNotClusteredMarkers(){
        // The maps and counter are reset before addMapItems so letters restart at A; the cluster
        // call then triggers the renderer that reads them.
        noClusterPauses = new HashMap<String,MarkerOptions>();
        LettersForSortPauses = new HashMap<String,PauseCell>();
        countAlphabet = 0;

        mClusterManager.clearItems();
        addMapItems();
        mClusterManager.cluster();
        mLastMove = 0;
    }

    public void resetAlphabetCounter(){
        countAlphabet = 0;
    }
    /**
     * Does not sort or relabel; the list keeps the order of the full pause list.
     */
    public void refreshVisiblePauses() {
		if(mMap != null) {
			mVisiblePauses.clear();
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			for (PauseCell cell : mAllPauses) {
				LatLng pos = new LatLng(cell.lat, cell.lon);
				if (bounds.contains(pos))
					mVisiblePauses.add(cell);
			}
			if(mOnVisiblePausesChanged!=null)
				mOnVisiblePausesChanged.dispatchMessage(new Message());
		}
	}
	
	/**
	 * Moves the camera instantly whatever the animate argument holds.
	 */
	private void centerMapOnLocation(double lat, double lon, float zoom, boolean animate) {
		LatLng latlon = new LatLng(lat,lon);
		Log.i(TAG,"Center camera !!");
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, zoom));
	}

	@Override
	public void updateNavigationData(int nextPoi, String nextPoiTitle,
			int nextExit, String nextExitName) {
		
	}

	/**
	 * Stops both the one-second visible-list timer and the debounce poll.
	 */
	public void StopRefreshingPauses() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mUpdatePauseHandler.removeCallbacks(mUpdatePauseRunnable);
	}
	
	public void StartRefreshingPauses() {
		// The camera poll starts again, once.
		mUpdatePauseHandler.removeCallbacks(mUpdatePauseRunnable);
		mUpdatePauseHandler.postDelayed(mUpdatePauseRunnable, 250);
		// The guard keeps a second call from starting a second timer.
		if (mTimer == null) {
			mTimer = new Timer("MapTimer");
			
			mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshVisiblePauses();
						}
					});
				}
			};

			// First run after 2 s, then every second; the work is posted to the UI thread because
			// the timer thread cannot read the map's projection.
			mTimer.scheduleAtFixedRate(mTimerTask, 2000, 1000);
		}
	}
	
	/**
	 * Orders pauses by distFromCurrentExit, nearest first; Float.compare gives a total order even
	 * with NaN values.
	 */
	public class DistanceComparator implements Comparator<PauseCell>{

		@Override
		public int compare(PauseCell p1, PauseCell p2) {

			return Float.compare(p1.distFromCurrentExit, p2.distFromCurrentExit);
		}
	}
}
