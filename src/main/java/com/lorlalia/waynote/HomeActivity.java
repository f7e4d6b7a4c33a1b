/*
 * Acts as the app's single main screen, holding the map, POI, break and offer fragments in one
 * container and moving between them. Each GPS fix is handed to a background task that runs the
 * navigation controller, then on completion sets the driving state and refreshes the POI, exit and
 * top-bar displays. At startup it sets up the image loader, preferences, text-to-speech, fragments
 * and databases in a set order. It also checks the database version, downloads a newer database
 * over Wi-Fi and relaunches itself once the download finishes. Fragment swaps wait until the
 * activity is resumed.
 */
package com.lorlalia.waynote;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlalia.CustomLayout.PoiScrollView;
import com.lorlalia.db.DataBaseVersionManager;
import com.lorlalia.db.KnownPOIDataSource;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.PoiCell;
import com.lorlalia.db.RoadsDataSource;
import com.lorlalia.db.ThemeCell;
import com.lorlalia.db.WaynoteDataSource;
import com.lorlalia.gps.GPSController;
import com.lorlalia.gps.MapManager;
import com.lorlalia.tools.AndroidTypefaceUtility;
import com.lorlalia.tools.AsyncTaskEx;
import com.lorlalia.tools.BreakList;
import com.lorlalia.tools.Tools;
import com.lorlalia.tts.TextToSpeechManager;
import com.lorlalia.waynote.exit.BreakListAdapter;
import com.lorlalia.waynote.exit.offer.OfferFragment;
import com.lorlalia.waynote.exit.pause.PauseFragment;
import com.lorlalia.waynote.poi.POIFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Besides being the activity, it receives location updates from GPSController, dispatches activity
 * results for Tools helpers and hears map events from MapManager.
 */
public class HomeActivity extends FragmentActivity implements GPSController.LocationUpdateReceiver,
        Tools.MPActivityResultReceiver, MapManager.MapEventListener {

    /**
     * When true, setDebugBarVisibility shows the debug GPS layout; otherwise that layout is made
     * invisible.
     */
    public final static boolean DEBUG_MODE = false;

    /**
     * Set in onCreate, so getInstance returns the most recently created activity, or null before
     * any onCreate has run.
     */
    private static HomeActivity s_instance = null;

    private static final String TAG = "HomeActivity";

    /**
     * Static, so the preferences and their editor are created once by checkUserPref and then
     * shared by every later instance of the activity.
     */
    private static SharedPreferences mUserPref                    = null;
    private static SharedPreferences.Editor mUserPrefEditor       = null;

    private static final int    MENU_ITEM_UPDATE =  0;
    private static final int    MENU_ITEM_MAP    =  1;

    /**
     * Backs the drawer list; setMenuContent fills it and updateMenuItems chooses which entries are
     * visible.
     */
    private MenuListAdapter mMenuListAdapter  = null;

    /* Waynote database */
    private WaynoteDataSource		mWnDB					 = null;
    /**
     * Created in onCreate after initDatabase, because it is set up with the version of the
     * database that mWnDB reports.
     */
    private DataBaseVersionManager  mDbVerManager      = null;

    /**
     * Built in initGPS; receives the async map callback and reports visible pauses back through
     * the handler given there.
     */
    private MapManager              mMapManager       = null;

    private TextToSpeechManager mTTSManager = null;

    /* Road database */
    private RoadsDataSource        mRoadDB            = null;

    /* Dynamic fragments */
    private POIFragment             mPOIFragment       = null;
    /**
     * Created once in createFragments and kept, so its handlers and pause list survive view
     * switches.
     */
    private PauseFragment            mBreakFragment     = null;
    private OfferFragment           mOfferFragment     = null;
    /**
     * A fragment waiting to be placed. switchView sets it, and placeNextFragment consumes it and
     * resets it to null.
     */
    private Fragment                mNextFragmentToPlace = null;

    /**
     * Also created in createFragments. The map, panel and top bar are reached through it.
     */
    private  WaynoteMapFragment     mMapFragment       = null;

    /* Currently seen fragment */
    private Fragment                mCurrentFragment    = null;

    /**
     * Created in initGPS. Still null until initNavigationController has run, which is why
     * onDestroy checks it.
     */
    private GPSController           mGPS				 = null;

    /* Known Points of interest database */
    private KnownPOIDataSource     mKnownDb            = null;

    /* Controller for the whole navigation */
    private NavigationController   mNavController      = null;

    /**
     * The drawer holding the side menu. Many click paths close it toward Gravity.LEFT.
     */
    private DrawerLayout mMenuDrawer = null;

    /**
     * True between onResume and onPause. switchView commits a fragment only while this is true, so
     * no transaction is committed while the activity is paused.
     */
    private boolean mIsActive = false;

    /**
     * Records whether the pending fragment swap should be added to the back stack.
     * placeNextFragment resets it to false after use.
     */
    private boolean mAddFragmentToStack = false;

    /**
     * Maps request codes to callbacks for onActivityResult. initTTS creates it, so it exists
     * before anything can register.
     */
    private HashMap<Integer,Tools.MPActivityResultCallback>     mActivityResultCallbacks = null;

    /**
     * Preference key under which OnDBDownloaded stores the download date, formatted as "dd MMM
     * yyyy".
     */
    private static final String DATE_ID = "DATE_ID";
    /**
     * Preference key for the WAYNOTE_VERSION recorded the last time voice data was set up.
     */
    private static final String VOICE_INSTALL_VERSION = "VOICE_INSTALL_VERSION";

    /**
     * The view that receives distance and name updates in updateFragmentNavigationData. When it is
     * null, those updates are skipped.
     */
    private NavigationController.NavigationDataReceiver mCurrentDataReceiver = null;


    /**
     * Returns the static reference set in onCreate. It gives no guarantee that this activity is
     * still alive or resumed.
     */
    public static HomeActivity getInstance(){
        return s_instance;
    }

    /**
     * Deliberately empty and without a call to super, so neither the activity nor its views save
     * any instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is saved
    }

    /**
     * Lets only one NavigationUpdateAsync run at a time. It is cleared when a task starts and set
     * again in afterNavUpdate, in onResume, or by the stall reset in HandleLocationUpdate.
     */
    private boolean mHasReturnedFromTask = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order that later steps rely on. Preferences come before
        // initTTS and initBar because both read them. initTTS comes before initBar, which mutes
        // through mTTSManager. createFragments comes before switchState, which writes to
        // mPOIFragment. initDatabase comes before mDbVerManager reads mWnDB.
        super.onCreate(savedInstanceState);


        // Images are cached in memory and on disk, so the pictures fetched up front by
        // downloadAllImages can be shown again without a new download.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Timeouts are in milliseconds: 5 seconds to connect and 20 seconds to read.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 20 * 1000))
                .build();
        // Must be set up before any image loading. Tools.LoadImage and the fragments use this
        // singleton.
        ImageLoader.getInstance().init(config);


        //TODO : Getting the size of the screen and set it to the database manager
        Point screenSize = new Point();
        // The picture width is half the screen width in pixels. For example, a screen 1080 px wide
        // gives 540.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        Log.i(TAG, "Setting picture width  to : "+( screenSize.x/2 ));
        DataBaseVersionManager.SetPictureWidth(screenSize.x / 2 );

        s_instance = this;

        checkUserPref();

        initTTS();

        setContentView(R.layout.activity_home);

        Log.i(TAG,"OnCreate");

        initBar();





        // Debug bar, hidden unless in debug mode
        initDebug();

        createFragments();

        AndroidTypefaceUtility.setGenericFont(this, findViewById(android.R.id.content).getRootView());

        //Setting initial view

        switchState(STATE_WAIT_GPS);



        initDatabase();

        mDbVerManager  = new DataBaseVersionManager(this);

        // Passes the local database version to the version manager, so the version check it sends
        // can include it.
        mDbVerManager.SetCurrentVersionToUrl(mWnDB.getDatabaseVersion());

        // This first handler reads the version from the static DataBaseVersionManager.dbVersion.
        // CheckForUpdates later swaps in a handler that reads msg.what instead.
        mDbVerManager.SetVersionHandler(new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                OnGotVersion(DataBaseVersionManager.dbVersion);
            }
        });

        // Looks for a downloaded file named "waynote.db". mWnDB.getDatabaseVersion is read again
        // only after this, so it reflects whatever file is now in place.
        mDbVerManager.CheckForDownloadedDb("waynote.db");

        // A version of -1 is taken to mean the installed database cannot be read, so the copy
        // shipped in the app assets replaces it.
        if ( mWnDB.getDatabaseVersion() == -1 )
        {
            // The downloaded db was corrupted
            // Using the backup database.
            try{
                Log.v(TAG, "### THE DOWLOADED DB WAS CORRUPTED, COPYING DB FROM ASSETS FOLDER... ###");
                mWnDB.copyDataBaseFromAssets();
            }
            catch(IOException e){
                // A failed copy leaves no usable database, so the activity stops here with an
                // Error instead of going on.
                throw new Error("Error copying database");
            }
        }

        mMenuListAdapter = new MenuListAdapter(this);

        setMenuContent();


        mMenuDrawer = ( DrawerLayout ) findViewById(R.id.drawer_layout);

        ListView drawerList = (ListView) findViewById(R.id.drawer);

        // The drawer has a header
        View headerView = LayoutInflater.from(this).inflate(R.layout.menu_header_view, null);
        // Because of this header, the list positions passed to onItemClick count the header as
        // position 0.
        drawerList.addHeaderView(headerView);

        drawerList.setAdapter(mMenuListAdapter);

        drawerList.setOnItemClickListener(
                new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Passes the raw ListView position, header included, on to the adapter.
                        mMenuListAdapter.ClickItem(position);
                    }
                }
        );


        //Setting the width of the menu
        int menuWidth=(int)getResources().getDimension(R.dimen.drawerWidth);

        // The drawer width comes from the drawerWidth dimension, converted to pixels by
        // getDimension.
        DrawerLayout.LayoutParams params=(DrawerLayout.LayoutParams)drawerList.getLayoutParams();
        params.width=menuWidth;
        drawerList.setLayoutParams(params);


        // Launch position will be fetched after this line
        initNavigationController();
        // Asks for the map asynchronously, so mMapManager gets its map callback later. This has to
        // follow initNavigationController, which builds mMapManager inside initGPS.
        mMapFragment.GetMapFragment().getMapAsync(mMapManager);

        // Called while mIsActive is still false, so the map fragment is only stored here and gets
        // placed by the following onResume.
        switchView(mMapFragment, mMapManager, true);
    }


    // TODO to be externalized from HomeActivity
    private boolean shouldDownloadAllImages(){
        // True until FIRST_IMG_DOWNLOAD_DONE is stored as true. The default of false makes the
        // first launch download every image.
        return mUserPref.getBoolean(FIRST_IMG_DOWNLOAD_DONE,false) == false;
    }

    private static final String FIRST_IMG_DOWNLOAD_DONE = "FIRST_IMG_DOWNLOAD_DONE";

    private void askDownloadImages(){
        startDownloadingImages();
    }

    /**
     * The two tasks run separately. Only the all-images task reports completion, and its
     * onImagesAllDownloaded then starts the database update check.
     */
    private void startDownloadingImages(){
        DownloadThemesAsync taskThemes = new DownloadThemesAsync();
        taskThemes.execute();
        DownloadAllImagesAsync task = new DownloadAllImagesAsync();
        task.execute();
    }

    private void downloadOneImage(String image){
        //TODO: check if file already exists
        Log.i(TAG,"Downloading image : "+image);
        Tools.LoadImage(image);
    }

    private void downloadAllImages(){
        // Fetches up to four pictures per pause, skipping any picture string that
        // Tools.CheckIsStringEmpty reports as empty.
        ArrayList<PauseCell> pauses = mWnDB.GetAllPauses();
        for (PauseCell pCell : pauses) {
            if (Tools.CheckIsStringEmpty(pCell.picture_1) == false)
                downloadOneImage(pCell.picture_1);

            if (Tools.CheckIsStringEmpty(pCell.picture_2) == false)
                downloadOneImage(pCell.picture_2);

            if (Tools.CheckIsStringEmpty(pCell.picture_3) == false)
                downloadOneImage(pCell.picture_3);

            if (Tools.CheckIsStringEmpty(pCell.picture_4) == false)
                downloadOneImage(pCell.picture_4);
            // Waits 400 ms after each pause, so the time spent waiting grows with the pause count:
            // 50 pauses add about 20 seconds. This runs on the task's background thread, not the
            // UI thread.
            try {
                //TODO: THIS IS UGLY
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one picture per theme, skipping empty ones. Runs on DownloadThemesAsync's background
     * thread.
     */
    private void downloadThemes(){
        ArrayList<ThemeCell> themes = mWnDB.GetThemes();
        for(ThemeCell theme : themes){
            if ( Tools.CheckIsStringEmpty(theme.picture) == false )
                downloadOneImage(theme.picture);
        }
    }

    private class DownloadThemesAsync
            extends AsyncTaskEx<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            downloadThemes();
            return null;
        }
    }



    private class DownloadAllImagesAsync
            extends AsyncTaskEx<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            downloadAllImages();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
        }

        @Override
        protected void onPostExecute(Void resultIgnored){
            // Runs once every pause picture has been requested, as reported by the task's
            // onPostExecute.
            onImagesAllDownloaded();
        }
    }

    private void onImagesAllDownloaded()
    {
        Log.i(TAG,"All image have been downloaded");
        // Marks the first full download as done so that shouldDownloadAllImages turns false, then
        // chains the version check that the map-load handler would otherwise have started.
        mUserPrefEditor.putBoolean(FIRST_IMG_DOWNLOAD_DONE, true);
        Toast.makeText(getApplicationContext(), getString(R.string.images_uptodate), Toast.LENGTH_LONG).show();
        mDbVerManager.CheckForUpdates();
    }

    private void setMenuContent(){

        // titles, icons and handlers are parallel arrays passed in the same order. Entry 0 is
        // check_for_updates with handleCheckUpd, and entry 1 is the break_map title with
        // handlerSendHomeMail.
        String[] menuTitles = {getString(R.string.check_for_updates), getString(R.string.break_map) };

        int[] icons = { R.drawable.maj, R.drawable.icon_mail};


        // Each menu action is a Handler whose handleMessage runs the action. Both actions passed
        // to the adapter also close the drawer.
        Handler handlerBreakMap = new Handler(){
            @Override
            public void handleMessage(Message msg){
                ClickMapBtn(null);
            }
        };

        Handler handlerSendHomeMail = new Handler(){
            @Override
            public void handleMessage(Message msg){
                sendMailIntent(getString(R.string.break_map), null);
                mMenuDrawer.closeDrawer(Gravity.LEFT);
            }
        };

        Handler handleCheckUpd = new Handler(){
            @Override
            public void handleMessage(Message msg){
                CheckForUpdates(null);

                mMenuDrawer.closeDrawer(Gravity.LEFT);
            }
        };


        Handler[] handlers = {handleCheckUpd, handlerSendHomeMail};

        mMenuListAdapter.SetContent(menuTitles, icons, handlers);

        //set menu items visible on home page when loaded
        int[] notSelectedIds = { MENU_ITEM_UPDATE, MENU_ITEM_MAP};
        // Selects which menu entries are shown using the MENU_ITEM_ indices, here both of them.
        mMenuListAdapter.SetMenuSubset(notSelectedIds);

    }


    /**
     * Opens a mail chooser to send a mail to the contact address
     * @param subject The subject of the mail
     */
    public void sendMailIntent(String subject, String text) {

        try
        {
            // TODO Externalize hard coded String...
            String mailBody = getString(R.string.ameliore_mail_body);

            // The extra text is formatted into the ugc_message string and appended to the body.
            // When text is null, the body is just ameliore_mail_body.
            if ( text != null ){
                mailBody += getString(R.string.ugc_message,text);
            }

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@feedback.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
            // The message/rfc822 type limits the chooser to apps that handle mail. When no
            // activity can take the intent, the catch below shows showMessage instead.
            emailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(emailIntent, "Send email..."));

        }catch(ActivityNotFoundException ex)
        {
            showMessage();
        }

    }

    /**
     * A simple alert whose single button only dismisses it.
     */
    public void showMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("You don't have any email app.");
        builder.setNegativeButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }


    private void updateMenuItems(){
        // Every branch shows the same menu subset. The branches differ only in that the map page
        // keeps MapManager refreshing pauses, while every other page stops it.
        if ( mCurrentFragment == mMapFragment ){

            // set menu items visible on map page
            int[] notSelectedIds = { MENU_ITEM_UPDATE, MENU_ITEM_MAP};
            mMenuListAdapter.SetMenuSubset(notSelectedIds);

            mMapManager.StartRefreshingPauses();
        } else if ( mCurrentFragment == mPOIFragment ){


            // set menu items visible on POI page
            int[] notSelectedIds = { MENU_ITEM_UPDATE, MENU_ITEM_MAP};
            mMenuListAdapter.SetMenuSubset(notSelectedIds);

            mMapManager.StopRefreshingPauses();
        }
        else
        {
            // set menu items visible on other pages
            int[] notSelectedIds = { MENU_ITEM_UPDATE, MENU_ITEM_MAP};
            mMenuListAdapter.SetMenuSubset(notSelectedIds);

            mMapManager.StopRefreshingPauses();
        }
    }


    private void checkUserPref()
    {
        if ( mUserPref == null )
        {
            // Opens the private preferences file named "HomeActivity", only if no earlier instance
            // has already opened it.
            mUserPref = getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);

        }
        if ( mUserPrefEditor == null )
        {
            mUserPrefEditor = mUserPref.edit();
        }
    }

    /**
     * Restores the saved mute setting into the TTS manager, then refreshes the sound icon through
     * updateMute.
     */
    private void initBar(){
        Log.v(TAG,"InitBar...");

        // Mute state initialization

        boolean isMute = mUserPref.getBoolean(SND_MUTED_STRING_ID, false);

        mTTSManager.mute(isMute);

        updateMute();
    }

    /**
     * Shown or hidden according to the compile-time DEBUG_MODE flag.
     */
    private void setDebugBarVisibility(){
        if (DEBUG_MODE) {
            debugLayout.setVisibility(View.VISIBLE);
        }
        else {
            debugLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void initDebug(){
        // debugLayout is static, so it keeps the view found by the latest initDebug call.
        debugLayout = findViewById(R.id.debugGPS);

        setDebugBarVisibility();
    }

    private static int mHadLoc = 0;
    private static long mLastTime = -1;
    private static float mAvgTime = 0;

    private static TextView mUpdTxt = null,mSpdTxt = null,mAvgTxt = null,mLatTxt = null,mLonTxt = null;

    private static long mAllTime = 0;

    private void updateDebugBar( Location loc ){
        // The debug overlay is not updated
    }

    private static View debugLayout = null;

    /// @brief Initialize the gps
    /*
     *  Link the UI with the GPS internal presentation
     **/
    private void initGPS(){

        // To get our GPS controller
        mGPS = new GPSController(this,this,this);
        // Connects before initGPSStatus runs, which then checks isLocationEnabled and
        // getLastLocation.
        mGPS.ConnectGPS();

        // TODO : Checking if the GPS is not already working !
        // Check if the GPS is on and get first localization
        initGPSStatus();

        //init Map
        mMapManager = new MapManager(this, mMapFragment, mWnDB,this,new Handler()
        {
            @Override
            public void handleMessage (Message msg){

                // firstLoad flips to false here, so the image-or-update decision below runs at
                // most once per activity instance.
                if ( firstLoad ) {

                    mMapFragment.hidePanel();

                    firstLoad = false;
                    Log.i(TAG, "Map Loaded, synch images if needed...");

                    // Download all images on first load, otherwise check for database updates
                    if (shouldDownloadAllImages()) {
                        askDownloadImages();
                    } else {
                        mDbVerManager.CheckForUpdates();
                    }
                }

                // Stores the sorted list in the BreakList singleton, which OnClickBreakMap later
                // reads to find the selected pause.
                ArrayList<PauseCell> list= sortPauses(mMapManager.GetVisiblePauses(), mMapManager.GetMarkersWithLetters());

                BreakList.getInstance().setBreakList(list);

                mMapFragment.SetPauseList(list, mMapManager.GetMarkersWithLetters());
            }

        });

    }

    /**
     * Orders pauses by the key order of markersWithLetters (a TreeMap in letter order, "AA" after "Z")
     * and matches marker titles to pause titles case-insensitively. Unmatched pauses are appended
     * in their original order. Example: keys "A"→"Rest1", "B"→"Rest2" with listSrc [Rest3, Rest2,
     * Rest1] gives [Rest1, Rest2, Rest3]. A null markersWithLetters returns an empty list; a null
     * listSrc returns null.
     */
    public  ArrayList<PauseCell> sortPauses(ArrayList<PauseCell> listSrc, HashMap<String,MarkerOptions> markersWithLetters){

        // Starts empty, so when markersWithLetters is null an empty list is returned.
        ArrayList<PauseCell> listDetails = new ArrayList<PauseCell>();

        if ( markersWithLetters != null) {

            // Copying into a TreeMap ordered by BreakListAdapter.LETTER_ORDER makes the loop go
            // through markers in letter order and not in HashMap order.
            Map<String, MarkerOptions> map = new TreeMap<String, MarkerOptions>(BreakListAdapter.LETTER_ORDER);
            map.putAll(markersWithLetters);

            if (map != null && listSrc != null) {
                for (Map.Entry<String, MarkerOptions> pairs : map.entrySet()) {
                    MarkerOptions marker = pairs.getValue();

                    // A matched pause is removed from listSrc, so the caller's list changes and
                    // each pause can be picked at most once. The break right after the remove
                    // stops the for-each loop before its iterator moves on, which avoids a
                    // ConcurrentModificationException.
                    for (PauseCell pause : listSrc) {
                        if (marker.getTitle() != null && marker.getTitle().equalsIgnoreCase(pause.title)) {
                            listDetails.add(pause);
                            listSrc.remove(pause);
                            break;
                        }
                    }
                }
                // Whatever is left in listSrc matched no marker title and is added at the end in
                // its existing order.
                listDetails.addAll(listSrc);
            }else{
                // Reached when listSrc is null, so the method returns null in that case.
                listDetails=listSrc;
            }
        }
        return listDetails;
    }


    public ArrayList<ThemeCell> getThemes(){
        return mWnDB.GetThemes();
    }

    private void initTTS()
    {
        // On first run the stored value is missing and its 0 default differs from WAYNOTE_VERSION,
        // so the voice data is flagged for cleaning.
        boolean isNewVersion = false;
        mActivityResultCallbacks = new HashMap<Integer, Tools.MPActivityResultCallback>();
        // Voice data needs cleaning when the installed version differs
        if ( mUserPref.getFloat(VOICE_INSTALL_VERSION,0.f) != WAYNOTE_VERSION ){
            isNewVersion = true;
        }

        Log.i(TAG,"[VERSION CHECK] Waynote version : "+WAYNOTE_VERSION+" voice version : " + mUserPref.getFloat(VOICE_INSTALL_VERSION,0.f) +
            " need voice clean : "+isNewVersion);
        mTTSManager = new TextToSpeechManager(this, this,isNewVersion);
        // Stores the current version and commits it, so the next launch of the same version passes
        // false to TextToSpeechManager.
        mUserPrefEditor.putFloat(VOICE_INSTALL_VERSION, WAYNOTE_VERSION);
        mUserPrefEditor.commit();
    }




    private void initDatabase()
    {
    	// Retrieve the database
    	mRoadDB = new RoadsDataSource(this);
        // TODO, remove this, created twice
        mRoadDB = new RoadsDataSource(this);

       	// Opened for the navigation controller. DebugBD is called on it right after creation.
       	mKnownDb = new KnownPOIDataSource(this);

        mKnownDb.DebugBD();

    	// The main database that onCreate checks for a version of -1 and that
    	// initNavigationController opens.
    	mWnDB = new WaynoteDataSource(this);
    }


    /*
     * This will be called at the end of each check of a database version
     */
    private void OnGotVersion(int dbversion)
    {

    	//TODO : check version and if okay, download database and proceed to first step
    	if ( mDbVerManager != null && mDbVerManager.isWIFINetwork() && !mWnDB.isUpToDate(dbversion) )
    	{
    		// TODO, checking if we are already downloading the database (menu), in this case to a toaster,
    		// Else downloading database
    		mDbVerManager.downloadNewVersion(new Handler(){

    	  			@Override
    	  			public void handleMessage (Message msg) {

    	  				// Only arg2 equal to 1 is taken as a finished download. Any other message
    	  				// from the downloader is ignored.
    	  				if (msg.arg2 == 1){
    		  				OnDBDownloaded();
    	  				}
    			}
    		});
    	}
    }

    public void OnDBDownloaded(){

        // Relaunches the app through its own launch intent so the new database is loaded from the
        // start. Pause refreshing is stopped first, so the map manager no longer updates the old
        // map.
        Toast.makeText(getApplicationContext(), getString(R.string.db_downloaded),Toast.LENGTH_LONG).show();

    	Log.v(TAG, "Download finished !");

    	//To get the right format

    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    	mUserPrefEditor.putString(DATE_ID, dateFormat.format(new Date()));

    	Log.v(TAG, "Force reboot...");

        mMapManager.StopRefreshingPauses();

    	Intent restartIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );

        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing copy of the launch activity
        // in the task.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(restartIntent);
    }

    private void initNavigationController()
    {

    	/* Openning Waynote database */
        try
        {
        	// A failed open is only logged. Setup goes on, and the GPS, map manager and controller
        	// below are still created.
        	mWnDB.openDataBase();
        }
        catch(SQLException sqle)
        {
        	Log.e(TAG,"Error bad database ! ! !");
        }

        // TODO : Process all synchronously
        initGPS();

        // The controller uses the road, waynote and known-POI databases and feeds POI data into
        // mPOIFragment.
        mNavController = new NavigationController(mRoadDB, mWnDB, mKnownDb, mPOIFragment);

        mNavController.SetExitPassedListener(new Handler()
        {
            @Override
            public void handleMessage (Message msg)
            {
                // Runs when the controller reports an exit has been passed, refreshing the break
                // list for the next exit.
                updateExitView();
            }
        });

        mNavController.SetPoiSkipped(new Handler(){
        	@Override
        	public void handleMessage (Message msg) {
        		// Runs when the controller skips a POI, refreshing every navigation view.
        		updateNavigationData();
        	}
        });
    }




    /**
     * Will be called when the home activity is visible
     */
    @Override
    protected void onResume() {
        // A swap requested while paused is carried out here, since switchView only stores it when
        // mIsActive is false.
        super.onResume();
        Log.i(TAG,"OnResume");
        mIsActive = true;
        if ( mNextFragmentToPlace != null )
        {
            placeNextFragment();
        }

        // Lets the next location fix start a new task even if one started before the pause never
        // reported back.
        mHasReturnedFromTask = true;
    }


    public ArrayList<PauseCell> getAllPauses(){
    	return mWnDB.GetAllPauses();
    }

    public void refreshMarkers(){
        // Resets the marker letters before the map manager rebuilds its marker set.
        mMapManager.resetAlphabetCounter();
        mMapManager.getNotClusteredMarkers();
    }


    public void showPanel(View v) {
        if ( mMapFragment != null ){

            // Acts as a toggle. An open panel is closed, and a closed one is opened with a freshly
            // sorted break list before the markers are rebuilded.
            if ( mMapFragment.isPanelOpen() ){
                mMapFragment.hidePanel();
            }
            else{
                mMapFragment.showPanel();


                ArrayList<PauseCell> list = sortPauses(mMapManager.GetVisiblePauses(), mMapManager.GetMarkersWithLetters());

                Log.e(TAG,"start list breaks after sorting " + list.size() );

                BreakList.getInstance().setBreakList(list);

                mMapFragment.SetPauseList(list,mMapManager.GetMarkersWithLetters());

                refreshMarkers();

            }
        }

    }

    public void SendMail(View v){
    	  // Opens the mail chooser with the pause_proposal subject and the ugc_poi text added to
    	  // the body.
    	  sendMailIntent(getString(R.string.pause_proposal), getString(R.string.ugc_poi));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG,"OnPause");

        mIsActive = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i(TAG,"OnDestroy");

        // The TTS engine is shut down here, so it is not used after the activity is destroyed.
        mTTSManager.stopSpeaking();
        mTTSManager.shutdownTTS();

        if ( mGPS != null ){
            mGPS.DisconnectGPS();
        }
        // A database download still running at this point is treated as incomplete, so the partial
        // "waynote.db" is deleted and not picked up by the next CheckForDownloadedDb.
        if (mDbVerManager.isGettingDatabase())
        {
        	Log.e(TAG, "Database has not been fully downloaded ! ! ! deletion.");
        	mDbVerManager.DeleteDownloadedDB("waynote.db");
        }
    }

    /**
     * Compared with the stored VOICE_INSTALL_VERSION in initTTS to decide whether voice data is
     * cleaned.
     */
    public final static float WAYNOTE_VERSION = 0.914f;


    private void updateFragmentNavigationData(){
        Log.i(TAG," updateFragNavData");
        // Sends the POI distance in km, the current POI title (or "" when there is none), the next
        // exit distance narrowed to int, and the next exit name to whichever view is current.
        if ( mCurrentDataReceiver != null && mNavController != null) {
            mCurrentDataReceiver.updateNavigationData(
                    mNavController.getNextPOIDistanceInKilometer(),
                    (mNavController.getCurrentPOI() != null) ? mNavController.getCurrentPOI().title : "",
                    (int) mNavController.getNextExitDistance(),
                    mNavController.getNextExitName()
            );
        }
    }

    /**
     *  @brief Handles the refreshing of navigation information
     *  Should be called when new GPS info has been processed
     */
    public void updateNavigationData()
    {

    	// Drops from driving to not-on-highway once the controller says the vehicle has left the
    	// highway. Other states are left as they are.
    	if ( mCurrentState == STATE_DRIVING && mNavController.isOnHighway() == false ){
            switchState(STATE_NOT_HIGHWAY);
    	}

        updateFragmentNavigationData();

        updatePoiView();
        updateExitView();
        // Runs after updatePoiView and updateExitView have fed it new data.
        mPOIFragment.refresh();
    }

    /**
     *  @brief Handles the refreshing of poi information
     */
    private void updatePoiView()
    {
        // In the driving state, either the distance to the next POI or the reached POI's content
        // is shown. In any other state the start message and the "not on highway" title are shown.
        if ( mCurrentState == STATE_DRIVING ) {
            mPOIFragment.SetStartMessageMode(false);

            // TODO add the name of the poi in top bar
            if (!mNavController.isPOIReached()) {
                int dist = mNavController.getNextPOIDistanceInKilometer();
                float s = mNavController.getPOISize();

                // The distance and size are shown only when both are positive. With a zero
                // distance or size, the POI view and top bar keep their previous values.
                if (s > 0 && dist > 0) {
                    Log.i(TAG, "UPDATE POI Dist : " + s + " d " + dist);
                    mPOIFragment.setDistance(dist);
                    mPOIFragment.setPOISize(s);
                    mMapFragment.setTopBarTitle(getString(R.string.next_audionote, dist));
                }

            } else {

                PoiCell cell = mNavController.getCurrentPOI();

                Log.i(TAG, "UPDATE POI Content : " + cell.desc);

                mPOIFragment.showPoiData(cell);
                // Shorten long descriptions for the top bar
                if (cell.desc.length() > 60) {
                    mMapFragment.setTopBarTitle(cell.desc.substring(0, 60) + "...");
                } else {
                    mMapFragment.setTopBarTitle(cell.desc);
                }

            }
        }
        else{
            mPOIFragment.SetStartMessageMode(true);
            mMapFragment.setTopBarTitle(getString(R.string.not_on_highway));
            // Set POI message "You are not on the highway"
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateExitView()
    {
    	if ( mNavController != null )
    	{

    		// runOnUiThread runs the block at once when already on the UI thread and posts it
    		// otherwise, so the break fragment is changed only on the UI thread. The state is
    		// checked when the block runs, not when it is posted.
    		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if ( mCurrentState == STATE_DRIVING ) {
		                mNavController.updateAnnouncedExit();
		                mBreakFragment.SetPauseList(mNavController.getPauseList());
					}
				}
			});

    	}

    }

    /**
     * The screen states that switchState records in mCurrentState. The values are 0, 1, 2 and 5.
     */
    public final static int STATE_WAIT_GPS = 0;

    public final static int STATE_NO_GPS   = 1;

    public final static int STATE_NOT_HIGHWAY = 2;

    public final static int STATE_DRIVING = 5;

    /**
     * -1 until the first switchState call, which onCreate makes with STATE_WAIT_GPS.
     */
    private int mCurrentState  = -1;

    /**
     * Create all the fragments so that they can be switched
     * smoothly
     */
    private void createFragments(){
        // Each fragment is created only when missing, so a second call keeps the existing
        // fragments and their handlers.
        if ( mPOIFragment == null )
        {
            mPOIFragment = new POIFragment();

        }
        if ( mBreakFragment == null )
        {

            mBreakFragment = new PauseFragment();
            // Both the break fragment and the map fragment send break clicks to OnClickBreakMap
            // and mail clicks to a pause-proposal mail.
            mBreakFragment.SetClickBreakHandler(new Handler()
            {
                @Override
                public void handleMessage(Message message){
                    OnClickBreakMap(message);
                }
            });
            mBreakFragment.SetClickMailHandler(new Handler()
            {
               @Override
               public void handleMessage(Message msg){
                   sendMailIntent(getString(R.string.pause_proposal), getString(R.string.ugc_pause));
               }
            });
        }

        if ( mOfferFragment == null ){
            mOfferFragment = new OfferFragment(this);
        }

        if ( mMapFragment == null )
        {
            mMapFragment = new WaynoteMapFragment();

            mMapFragment.SetClickBreakHandler(new Handler()
           {
              @Override
              public void handleMessage(Message message){
                  OnClickBreakMap(message);
              }
           });


            mMapFragment.SetClickMailHandler(new Handler()
           {
              @Override
              public void handleMessage(Message msg){
                  sendMailIntent(getString(R.string.pause_proposal), getString(R.string.ugc_pause));
              }
           });

        }
    }



    /**
     * Checked by the map-load handler in initGPS so that its first-load steps run once.
     */
    private boolean firstLoad = true;

    @Override
    public void HandleLocationUpdate(Location location) {
        Log.i(TAG,"Handle Location");

        // Runs on each GPS fix. At most one navigation task runs at a time, and fixes that arrive
        // while one is busy are dropped.
        updateDebugBar(location);

        /* Handling in a thread pool... */
        if( mHasReturnedFromTask )
        {
            mHasReturnedFromTask = false;
            updateTask = new NavigationUpdateAsync();
            updateTask.execute(location);
        }
        else
        {
            // fails counts every fix dropped since the last reset, not only dropped fixes in a
            // row. The sixth such drop cancels the busy task and frees the slot, and the fix that
            // triggered the reset is itself discarded.
            fails++;

            if ( fails > 5)
            {
                Log.i(TAG,"Reset NavigationUpdateAsync");
                updateTask.cancel(true);

                fails = 0;
                mHasReturnedFromTask = true;
            }
            else
            {
                Log.e(TAG, "Cannot run location update because last update hasn't returned yet");
            }
        }
    }

    private int fails = 0;

    private NavigationUpdateAsync updateTask = null;

    private class NavigationUpdateAsync
            extends AsyncTaskEx<Location, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Location... params) {

            // The navigation work runs on this background thread at the highest thread priority.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            return UpdateLocation(params[0]);
        }

        @Override
        protected void onProgressUpdate(Void... params) {
        }

        @Override
        protected void onPostExecute(Boolean result){
            // If the result is null, afterNavUpdate is skipped and mHasReturnedFromTask stays
            // false, so new fixes are dropped until the fails counter passes 5.
            if ( result != null )
            {
                afterNavUpdate(result);
            }
        }
    }

    // Try to update the navigation in a thread
    private boolean UpdateLocation(Location location)
    {
        Log.i(TAG,"Updating Location");

        boolean  updated = false;

        // Returns true only when the controller puts this fix on a highway. The first such fix
        // starts navigation, and later ones update it.
        if (mNavController.checkIsOnHighway(location))
        {
            if (!mNavController.isNavigating())
            {
                Log.v(TAG, "Not navigating");

                mNavController.startNavigation(location);
            }
            else
            {
                mNavController.updateLocation(location);
            }

            updated = true;
        }

        return updated;
    }

    /**
     * Runs after the task completes. It sets the state from the result, refreshes all navigation
     * views and then frees the slot for the next fix.
     */
    private void afterNavUpdate(boolean updated)
    {
        if ( updated )
        {
            switchState(STATE_DRIVING);
        }
        else
        {
            // Should switch to info
            switchState(STATE_NOT_HIGHWAY);
        }
        Log.i(TAG,"Update " + updated);
        updateNavigationData();
        mHasReturnedFromTask = true;
    }

    /**
     * This function will update the poi message and the voice messages
     * if the gps service is available or not
     */
    private void initGPSStatus()
    {
        // Chooses a start state from the GPS status. Enabled with a fix changes nothing. Enabled
        // without a fix waits for GPS. Disabled shows the no-GPS message and a dialog that opens
        // the location settings.
        if ( mGPS.isLocationEnabled() )
        {
            Log.i(TAG,"GPS enabled");
            if ( mGPS.getLastLocation() != null )
            {
                Log.i(TAG,"GPS fully operational, proceed to next step");
            }
            else
            {
                Log.i(TAG,"GPS enabled but no location yet");
                switchState(STATE_WAIT_GPS);
                updateDebugBar(null);
            }
        }
        else
        {
            Log.i(TAG,"GPS not enabled");

            switchState(STATE_NO_GPS);

            updateDebugBar(null);


            new AlertDialog.Builder(this).setTitle(R.string.activation_gps)
                    .setMessage(R.string.no_gps_message).setPositiveButton(R.string.activate_action , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton(R.string.ignore_action, null).show();
        }
    }

    /**
     * Preference key for the mute flag that initBar reads and updateMute writes.
     */
    private static final String        SND_MUTED_STRING_ID                = "SND_MUTED_STRING_ID";

    /**
     * One of POIFragment's TYPE_ message types.
     */
    private void SetStartMessageType(int startMessageType)
    {
        // Sets the message type before turning message mode on, so the POI fragment switches
        // straight to the new message.
        mPOIFragment.SetMessageType(startMessageType);

        mPOIFragment.SetStartMessageMode(true);
    }

    /**
     * Does nothing until mTTSManager exists. Otherwise it saves the current mute flag and commits
     * it at once, and updates the sound icon if the current layout has one.
     */
    public void updateMute()
    {

        if ( mTTSManager != null )
        {
            checkUserPref();
            ImageView sndIco = (ImageView) findViewById(R.id.soundBtn);
            int poiIco;
            if (mTTSManager.isMute())
            {
                mUserPrefEditor.putBoolean(SND_MUTED_STRING_ID, true);
                poiIco = R.drawable.son_off_button;
            }
            else
            {
                mUserPrefEditor.putBoolean(SND_MUTED_STRING_ID, false);
                poiIco = R.drawable.son_button;
            }

            if ( sndIco != null )
            {
                sndIco.setImageResource(poiIco);

            }
            mUserPrefEditor.commit();
        }
    }

    /**
     * STATE_DRIVING only leaves message mode. Every other known state shows its own start message.
     * An unknown state is logged, but mCurrentState is still set to it.
     */
    public void switchState(int state){

        // TODO decide whether we want the information panel to be updated
        // based on its curent content, another content, or leaving its
        // content freeze

        switch( state )
        {

            case STATE_WAIT_GPS:
                Log.e(TAG," State : STATE_WAIT_GPS");

                SetStartMessageType(POIFragment.TYPE_LOAD_GPS);

                break;
            case STATE_NO_GPS:
                Log.i(TAG," State : TYPE_NO_GPS_MESSAGE");
                SetStartMessageType(POIFragment.TYPE_NO_GPS_MESSAGE);
                break;
            case STATE_NOT_HIGHWAY:
                Log.i(TAG," State : STATE_NOT_HIGHWAY");
                SetStartMessageType(POIFragment.TYPE_NOT_HIGHWAY);
                break;
            case STATE_DRIVING:
                Log.i(TAG," State : STATE_DRIVING");
                mPOIFragment.SetStartMessageMode(false);
                break;

            default:
                Log.e(TAG," ERROR !!!!! UNKNOWN STATE REQUESTED");
                break;
        }

        mCurrentState = state;
    }

    /**
     * dest is the fragment to show, cur the receiver of navigation data, and backBtnHistory
     * whether back should return to the current view. Placement happens at once only while the
     * activity is resumed.
     */
    public void switchView(Fragment dest, NavigationController.NavigationDataReceiver cur, boolean backBtnHistory)
    {
        mNextFragmentToPlace = dest;
        mCurrentDataReceiver = cur;
        mAddFragmentToStack = backBtnHistory;
        if (mIsActive) {
            placeNextFragment();
        }
    }

    private static final String HOME_IDENTIFIER = "HomeActivity";

    /**
     * Requires mNextFragmentToPlace to be non-null, which both callers ensure. After the swap it
     * refreshes the mute icon, menu and navigation data for the new view.
     */
    private void placeNextFragment()
    {
        FragmentManager fManager = getSupportFragmentManager();

        if (mAddFragmentToStack)
        {
            // Adding to the back stack under HOME_IDENTIFIER lets onBackPressed pop back to the
            // view that was replaced.
            fManager.beginTransaction()
                    .replace(R.id.container, mNextFragmentToPlace)
                    .addToBackStack(HOME_IDENTIFIER)
                    .commit();

        } else{

            fManager.beginTransaction()
                    .replace(R.id.container, mNextFragmentToPlace)
                    .commit();
        }

        // The pending fields are cleared only after the swap, so a later onResume does not place
        // the same fragment twice.
        mCurrentFragment = mNextFragmentToPlace;

        mAddFragmentToStack = false;
        mNextFragmentToPlace = null;

        updateMute();

        updateMenuItems();

        updateFragmentNavigationData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    	Log.i(TAG,"activityResult received : "+requestCode);
        // Results are sent by request code. A code with no registered callback is ignored.
        if (mActivityResultCallbacks.containsKey(requestCode))
        {
            Tools.MPActivityResultCallback resultCallback = mActivityResultCallbacks.get(requestCode);
            resultCallback.processActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerActivityResultCallback(Tools.MPActivityResultCallback receiver, int requestCode)
    {
        // A second registration with the same request code replaces the first callback.
        mActivityResultCallbacks.put(requestCode, receiver);
    }

    @Override
    public void runActivityForResult(Intent intent, int requestCode)
    {
        startActivityForResult(intent, requestCode);
    }



    /*    *********************
         Handle POI all button clicks
         below
          ******************* */

    public void OnClickArrowDown(View v)
    {
        // Looks up the POI scroll view in the current layout on each click and scrolls it to the
        // POIs already seen.
        PoiScrollView curScroll = (PoiScrollView) findViewById(R.id.poiScrollView);
        curScroll.ScrollToViewedPois();
    }

    public void OnClickArrowUp(View v)
    {
        PoiScrollView curScroll = (PoiScrollView) findViewById(R.id.poiScrollView);
        curScroll.ScrollToCurrentPoi();
    }

    /**
     *  @brief Opens the side menu
     *
     **/
    public void ClickMenuIco(View v)
    {
        mMenuDrawer.openDrawer(Gravity.LEFT);
    }

    public void ClickOfferCall(View v) {

        String num = mOfferFragment.GetPhoneNumber();

        // A "+" is added when the number starts with "33" and no "+" is present, e.g.
        // "33123456789" becomes "+33123456789".
        if ( num.startsWith("33") && !num.contains("+") ){
            num = "+"+num;
        }

        // Whitespace is trimmed from the number after the "+" check. ACTION_DIAL only pre-fills
        // the dialer and does not place the call.
        String scheme = "tel:" + num.trim();
        Intent phoneIntent = new Intent("android.intent.action.DIAL");

        Log.v(TAG,"Try calling "+scheme);

        phoneIntent.setData(Uri.parse(scheme));

        // The dial intent is started only when Tools.isAppExists finds an app for it.
        if ( Tools.isAppExists(this, phoneIntent) )
            startActivity(phoneIntent);

    }

    public void ClickOfferWeb(View v) {

        Intent intent = null;
        try {

            String url = mOfferFragment.GetWebSite();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Opening a web site", "Open failed", e);
        }

    }

    public void ClickOfferTwitter(View v) {
        String twitter = mOfferFragment.GetTwitter();

        // Every "@" is removed, so "@name" and "name" both open the profile URL for "name".
        twitter = twitter.replace("@", "");

        Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/" + twitter));
        // FLAG_ACTIVITY_NEW_TASK opens the profile in its own task.
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if ( Tools.isAppExists(this, webIntent) )
            startActivity(webIntent);

    }

    public void ClickOfferFacebook(View v) {
        Log.v(TAG, "click facebook");

        Intent intent = null;
        try {

            String url = mOfferFragment.GetFacebook();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Opening a web site", "Open failed", e);
        }
    }

    public void ClickOfferItinerary(View v) {

        if (mGPS.getLastLocation() != null) {

            Log.v(TAG, "click itineraire");

            double longitude = mOfferFragment.GetLon();

            double latitude = mOfferFragment.GetLat();

            // Builds a geo URI from the current position and the offer's coordinates, shaped like
            // "geo:<lat>,<lon>?q=<destLat>,<destLon>".
            String itineraire = "geo:" + mGPS.getLastLocation().getLatitude() + "," + mGPS.getLastLocation().getLongitude() + "?q=" + latitude + "," + longitude;

            Intent geoIntent = new Intent("android.intent.action.VIEW", Uri.parse(itineraire));

            if ( Tools.isAppExists(this, geoIntent) )
                startActivity(geoIntent);

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        }
    }

    public void ClickBackIco(View v)
    {
        Log.v(TAG,"click back ! ! ! ! ! !");
        // The on-screen back icon calls onBackPressed directly, since onKeyDown takes the hardware
        // back key and sends the task to the background.
        onBackPressed();

        // About 100 ms after going back, showPanel is called again on the UI thread if the map
        // panel is open, so it is re-applied after the swap.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // One run only: the timer's thread ends with it.
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ( mMapFragment.isPanelOpen() ){
                            mMapFragment.showPanel();
                        }
                    }
                });
            }
        };

        // Runs once after 100 ms. The task cancels its own timer so the timer thread ends.
        timer.schedule(task, 100);

    }

    public void ClickForwardIco(View v)
    {
        // Shows the POI fragment with a back-stack entry and refreshes navigation data right away.
        switchView(mPOIFragment, mPOIFragment,  true);
        updateNavigationData();
    }

    public void ClickSoundIco(View v)
    {
        // Toggles the TTS mute, then saves the new flag and swaps the icon through updateMute.
        if ( mTTSManager.isMute() )
        {
            mTTSManager.unMute();
        }
        else
        {
            mTTSManager.mute();
        }
        updateMute();
    }

    public void ClickExitIco(View v)
    {
        Log.v(TAG,"TODO: Passer sur la vue Sortie/Exit");
        // The break view opens only when the controller has at least one pause. An empty list
        // shows a toast.
        if ( mNavController.getPauseList().size() > 0 )
        {
            switchView(mBreakFragment, mBreakFragment, true);
        }
        else{
            Toast.makeText(getApplicationContext(), getString(R.string.no_breaks_available), Toast.LENGTH_SHORT).show();

        }
    }

    public void OnClickBreakMap(Message message)
    {
        // The selected pause comes from the BreakList singleton, and its offers come from the
        // navigation controller.
        PauseCell cell = BreakList.getInstance().getPause();
        mOfferFragment.SetPauseData(cell);
        mOfferFragment.SetOfferList(mNavController.getOfferList(cell));
        switchView(mOfferFragment, mOfferFragment, true);
    }

    public void ClickMapBtn(View v)
    {
        Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.container);

        // Compares against the fragment actually in the container. When the map is already shown,
        // nothing is reloaded.
        if ( curFrag != mMapFragment )
        {
        	mMapFragment.GetMapFragment().getMapAsync(mMapManager);
        	switchView(mMapFragment, mMapManager, true);
        }
    }

    /**
     *
     * @param v The view on which the user clicked
     */
    public void CheckForUpdates(View v)
    {
        // A new check starts only when no version or database fetch is running. The drawer is
        // closed in both cases.
        if ( mDbVerManager.isGettingVersion() == false && mDbVerManager.isGettingDatabase() == false){
            mDbVerManager.SetVersionHandler(new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // OnGotVersion starts the Wi-Fi download when needed. The toast then says
                    // whether the version in msg.what is already installed.
                    OnGotVersion(msg.what);

                    if ( mWnDB.isUpToDate(msg.what) )
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.db_uptodate1) + mWnDB.getDatabaseVersion() + getString(R.string.db_uptodate3),Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.db_uptodating),Toast.LENGTH_LONG).show();
                    }
                }
            });

            mDbVerManager.CheckForUpdates();
        }else{

            Log.v(TAG, "Currently updating...");

            // The database is getting its updates
        }
        mMenuDrawer.closeDrawer(Gravity.LEFT);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key sends the task to the background and is consumed, so the activity keeps
        // running.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Make call when the back button is pressed
     */
    @Override
    public void onBackPressed(){
        // After the fragment back stack is popped, the container is read again so that
        // mCurrentFragment, the menu and the data receiver match what is now shown.
        super.onBackPressed();

        mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

        mMenuDrawer.closeDrawer(Gravity.LEFT);

        updateMenuItems();


        try {
            // The fragment now shown gets navigation updates only if it implements
            // NavigationDataReceiver. Otherwise the receiver is cleared.
            mCurrentDataReceiver = (NavigationController.NavigationDataReceiver)mCurrentFragment;
        }
        catch ( ClassCastException ex ){
            mCurrentDataReceiver = null;
        }
    }

	@Override
	public void OnMapLoadedEvent() {
		// Closes the side drawer when MapManager reports that the map has loaded.
		mMenuDrawer.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void OnPauseClickedEvent(PauseCell cell) {
        mOfferFragment.SetPauseData(cell);
        mOfferFragment.SetOfferList(mWnDB.GetOfferListForPause(cell));
        switchView(mOfferFragment, mOfferFragment, true);

	}

}
