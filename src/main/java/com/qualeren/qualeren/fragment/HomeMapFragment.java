/*
 * Shows a map of parkings and points of interest with a sliding parking detail panel, a search
 * dialog, a filter menu and a pay-by-phone button, and keeps parking availabilities refreshed
 * while the fragment is started. onCreate checks map services, and the map handler, data manager
 * and broadcast receiver are built only when they are present; onStart, onStop and onDestroy check
 * the same flag. Once the map is ready, a task fills the data manager and handler with map items.
 * Between onStart and onStop a repeating alarm broadcasts an update action, the inner receiver
 * turns it into a DatabaseUpdateService start, and a completion status from the service rebuilds
 * the map items. The detail panel is hidden, small (peeking at the bottom) or wide (slid up over
 * the map), tracked by two flags that back presses and the toolbar read.
 */
package com.qualeren.qualeren.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.ConfigHandler;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.PayByPhoneActivity;
import com.qualeren.qualeren.activity.PoiDetailActivity;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.activity.WebViewActivity;
import com.qualeren.qualeren.adapter.DetailParkingAdapter;
import com.qualeren.qualeren.map.MapDataManager;
import com.qualeren.qualeren.map.MapHandler;
import com.qualeren.qualeren.model.PBPPoi;
import com.qualeren.qualeren.model.POI;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.configuration.map.VPMenuParkingConfiguration;
import com.qualeren.qualeren.model.map.ParkingMapItem;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.service.DatabaseUpdateService;
import com.qualeren.qualeren.task.UpdateMapItemsTask;
import com.qualeren.qualeren.view.CustomScrollView;
import com.qualeren.qualeren.view.StateToolbar;
import com.qualeren.qualeren.view.VinciFabMenu;

import java.lang.reflect.Field;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registered with the host activity as its back-press interceptor, with the detail adapter for its
 * buttons, with MapHandler for selection and map clicks, and with the fab menu for filter changes.
 */
public class HomeMapFragment extends Fragment implements HomeActivity.BackPressedInterceptor,
        DetailParkingAdapter.OnDetailParkingButtonListener,
        MapHandler.MapHandlerListener,
        VinciFabMenu.onFilterClickListener {

    private static final String LOG_TAG = HomeMapFragment.class.getSimpleName();
    FrameLayout mRootView;
    MapView mHomeMapView;
    CustomScrollView mDetailView;
    VinciFabMenu mVinciFabMenu;
    ImageButton mPaymentButton;
    ImageButton mLocationButton;
    ProgressBarIndeterminate mProgressBarIndeterminate;

    private final String GOOGLE_MAP_BASE_URI = "http://maps.google.com/maps?daddr=";
    private MapHandler mMapHandler;
    private MapDataManager mMapDataManager;
    private DetailParkingAdapter mDetailParkingAdapter;
    VPMenuParkingConfiguration mConfig;
    /**
     * True only between openWideDetailView and closeWideDetailView; a wide panel is always entered
     * from the small state, so the small flag is still true while this one is.
     */
    private boolean mDetailWideExpanded = false;
    private boolean mDetailSmallExpanded = false;
    private AlarmManager mAlarmManager; //for launching service every 2 minutes (service purpose is to update parkings availabilities)
    private HomeMapReceiver mHomeMapBroadcastReceiver; //for filtering action broadcasted by IntentService
    /**
     * Set to false when MapHandler.checkServices fails; setUp then never runs, so the handler,
     * data manager and receiver stay null and the lifecycle hooks that check this flag skip them.
     */
    private boolean hasServices = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MapHandler.checkServices(getActivity())) {
            hasServices = false;
        } else {
            setUp();
        }
    }

    private void setUp() {
        // MapHandler.initialize is called before any MapHandler instance is created.
        MapHandler.initialize(getActivity());
        mHomeMapBroadcastReceiver = new HomeMapReceiver();
        setUpMapHandler();
        mMapDataManager = new MapDataManager();
        // The search menu is enabled only on this path, so without services no search action is
        // shown.
        setHasOptionsMenu(true);
    }

    private void setUpMapHandler() {
        mMapHandler = new MapHandler();
        mMapHandler.setListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home_map_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Only the search action is consumed here; any other item falls through to the superclass
        // and its result is returned.
        switch (item.getItemId()) {
            case R.id.home_search_action:
                showSearchDialog();
                isHandled = true;
                break;
        }
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    private void showSearchDialog() {
        // Uses the map's current location fix, which can be null when none is known; it is passed
        // to the dialog unchanged.
        Location myLocation = mHomeMapView.getMap().getMyLocation();
        SearchDialog dialog = new SearchDialog(getActivity(), myLocation);
        dialog.setOnDismissListener(getOnDialogDismissListener(dialog));
        dialog.show();
    }

    private DialogInterface.OnDismissListener getOnDialogDismissListener(final SearchDialog dialog) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing the dialog without a result location leaves the camera and the
                // selection untouched.
                if (dialog.getResultLocation() != null) {
                    goToLocation(dialog.getResultLocation(), dialog.getResultParking());
                }
            }
        };
    }

    private void goToLocation(Location location, Parking resultParking) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        // Centers at zoom 13 before the panel is updated.
        mMapHandler.centerLocation(position, 13f);
        openSmallParkingDetailIfPossible(resultParking);
    }

    private void openSmallParkingDetailIfPossible(Parking resultParking) {
        // Both panel states are closed first so that a panel from a previous selection never stays
        // open; a null parking then clears the marker selection instead of opening a panel.
        closeParkingDetail();
        if (resultParking != null) {
            selectParking(resultParking);
        } else {
            mMapHandler.selectItem(null);
        }
    }

    private void closeParkingDetail() {
        // Runs the wide-close animation and restores the toolbar even when the panel is not wide.
        closeWideDetailView();
        closeSmallDetailView();
    }

    private void closeSmallDetailView() {
        mDetailView.setVisibility(View.INVISIBLE);
        mDetailSmallExpanded = false;
    }

    private void selectParking(Parking resultParking) {
        ParkingMapItem item = mMapDataManager.getItem(resultParking);
        try {
            mMapHandler.selectItem(item);
        } catch (NullPointerException e) {
            //do nothing
        }
        // The small panel is opened for the parking whether or not selecting its marker succeeded.
        onParkingItemSelected(resultParking);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_map, container, false);
        // Views must be bound before the next steps, which all read the fields set here.
        holdViews(rootView);
        setUpMap(savedInstanceState);
        setUpConfig();
        setUpParkingAdapter();
        hideProgressBar();
        return rootView;
    }

    private void holdViews(View rootView) {
        mRootView = (FrameLayout) rootView;
        mHomeMapView = (MapView) rootView.findViewById(R.id.home_map_map_view);
        mDetailView = (CustomScrollView) rootView.findViewById(R.id.home_map_detail_view);
        mVinciFabMenu = (VinciFabMenu) rootView.findViewById(R.id.home_map_fab_menu);
        mPaymentButton = (ImageButton) rootView.findViewById(R.id.home_map_payment_button);
        mLocationButton = (ImageButton) rootView.findViewById(R.id.home_map_location_button);
        mProgressBarIndeterminate = (ProgressBarIndeterminate) rootView.findViewById(R.id.map_panel_progress_indeterminate);
    }

    private void setUpMap(Bundle savedInstanceState) {
        // A MapView needs its onCreate forwarded with the saved state before the map is requested;
        // the other lifecycle calls are forwarded in onResume, onPause, onDestroy and onLowMemory.
        mHomeMapView.onCreate(savedInstanceState);
        mHomeMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                handleOnMapReady(googleMap);
            }
        });
    }

    private void handleOnMapReady(GoogleMap googleMap) {
        // The handler gets the map, clustering and final setup before the filter listener is
        // attached and the item task is started, so filter clicks and loaded items reach a
        // configured handler.
        mMapHandler.setMap(mHomeMapView.getMap());
        mMapHandler.setUpClustering(getActivity());
        mMapHandler.finishSetup();
        mVinciFabMenu.setOnFilterClickListener(this);
        launchTaskToCreateMapItems(getActivity());
        setAllListeners(googleMap);
    }

    private void setAllListeners(GoogleMap googleMap) {
        googleMap.setOnMyLocationChangeListener(getOnMyLocationChangedListener());
        mPaymentButton.setOnClickListener(getPaymentButtonClickListener());
        mLocationButton.setOnClickListener(getOnMyLocationButtonClickListener());
    }


    private GoogleMap.OnMyLocationChangeListener getOnMyLocationChangedListener() {
        return new GoogleMap.OnMyLocationChangeListener() {

            // Kept per listener instance: the last location for which a pay-by-phone check was
            // run, not the last location received.
            Location lastLocation = null;

            @Override
            public void onMyLocationChange(Location location) {
                if (hasChanged(lastLocation, location)) {
                    lastLocation = location;
                    checkPayByPhone(location);
                }
            }
        };
    }

    private boolean hasChanged(Location lastLocation, Location newLocation) {
        // distanceTo returns meters: the first fix always passes because lastLocation is null; a
        // later fix 250 m from the reference is ignored and one 450 m away passes and becomes the
        // new reference, so slow drift is measured from the last checked point.
        return lastLocation == null || lastLocation.distanceTo(newLocation) > 400;
    }

    private View.OnClickListener getPaymentButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToPayByPhone();
            }
        };
    }

    private void navigateToPayByPhone() {
        Intent intent = new Intent(getActivity(), PayByPhoneActivity.class);
        getActivity().startActivity(intent);
    }

    private View.OnClickListener getOnMyLocationButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapHandler.centerOnPosition();
            }
        };
    }


    private void setUpConfig() {
        // The configuration file is chosen for the app's last known location.
        mConfig = ConfigHandler.load(App.getLastLocation(), "VPMenuParking.json", VPMenuParkingConfiguration.class);
    }


    private void setUpParkingAdapter() {
        mDetailParkingAdapter = new DetailParkingAdapter(getActivity(), mDetailView);
        mDetailParkingAdapter.setOnDetailParkingButtonClickListener(this);
    }

    private void hideProgressBar() {
        // Hidden when the view is created; only a loading status from the update service shows it
        // again.
        mProgressBarIndeterminate.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolbar();
    }

    private void setUpToolbar() {
        // The host must be a VinciActivity whose toolbar is a StateToolbar, or these casts throw.
        StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
        tb.showLogo();
        tb.setWhite();
        tb.showIcon();
    }

    private void launchTaskToCreateMapItems(Context context) {
        new UpdateMapItemsTask(context, mMapDataManager, mMapHandler).execute();
    }


    /**
     * The host must be a HomeActivity; the registration is cleared again in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HomeActivity) getActivity()).setBackPressedInterceptor(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (hasServices) {
            // The alarm is scheduled and the receiver registered before the status broadcast is
            // requested, so that broadcast can reach this receiver.
            startPeriodicalUpdates();
            getActivity().registerReceiver(mHomeMapBroadcastReceiver, mHomeMapBroadcastReceiver.getIntentFilter());
            DatabaseUpdateService.broadcastUpdateStatus(getActivity());
        }
    }

    private void startPeriodicalUpdates() {
        mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent("com.qualeren.qualeren.PERIODICAL_AVAILABILITIES_UPDATE");
        // Action and request code 0 identify this PendingIntent; FLAG_UPDATE_CURRENT reuses an
        // existing one instead of creating a second alarm target.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A trigger time of 0 lies in the past, so the first broadcast fires at once, then every
        // 120000 ms (two minutes), waking the device if needed.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0L, 120000L, pendingIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHomeMapView != null) {
            mHomeMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHomeMapView != null) {
            mHomeMapView.onPause();
        }
    }


    @Override
    public void onStop() {
        // Mirrors onStart: the alarm and the receiver exist only when services are available, and
        // unregistering keeps the receiver from outliving the started state.
        if (hasServices) {
            cancelPeriodicalUpdates();
            getActivity().unregisterReceiver(mHomeMapBroadcastReceiver);
        }
        super.onStop();
    }


    private void cancelPeriodicalUpdates() {
        // must match the intent used in startPeriodicalUpdates so the alarm is found
        final Intent intent = new Intent("com.qualeren.qualeren.PERIODICAL_AVAILABILITIES_UPDATE");
        final PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        final AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


    @Override
    public void onDetach() {
        ((HomeActivity) getActivity()).setBackPressedInterceptor(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (hasServices) {
            if (mHomeMapView != null) {
                mHomeMapView.onDestroy();
            }
            // The handler exists only when services were available, hence the guard.
            mMapHandler.clearMap();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mHomeMapView != null) {
            mHomeMapView.onLowMemory();
        }
    }

    private void changeToolBar() {
        HomeActivity activity = (HomeActivity) getActivity();
        activity.changeToolbarForParkingDetail(getDetailParkingToolbarClickListener());
    }

    private View.OnClickListener getDetailParkingToolbarClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDetailWideExpanded) {
                    closeWideDetailView();
                }
            }
        };
    }

    private void closeWideDetailView() {
        // Example: root 1600 px high and visible height 400 px give a translation of 1200 px,
        // leaving the top 400 px of the panel showing at the bottom.
        int visibleHeight = getVisibleHeight();
        final float finalHeight = mRootView.getHeight() - visibleHeight;
        // Scrolls back to the top and locks scrolling so the collapsed panel shows its header
        // rather than the position the user scrolled to.
        mDetailView.fullScroll(View.FOCUS_UP);
        mDetailView.setEnableScrolling(false);
        mDetailView.animate().translationY(finalHeight).setDuration(300);
        mDetailWideExpanded = false;
        mDetailParkingAdapter.reducePriceList();
        // Re-enables the cell container's click so tapping it opens the wide panel again.
        mDetailView.findViewById(R.id.parking_detail_cell_container).setClickable(true);
        restoreToolBar();
    }


    private int getVisibleHeight() {
        // Returns the distance from the top of mDetailView to the bottom of the availabilities
        // view, by adding that view's height to each top offset up the parent chain; the view must
        // lie inside mDetailView for the loop to stop.
        View ref = mDetailView.findViewById(R.id.detail_parking_wide_detail_availabilities);
        int value = ref.getMeasuredHeight();

        while (ref != mDetailView) {
            // Example: a view 80 px high, 120 px below the top of a container that sits 200 px
            // below the panel top, gives 80 + 120 + 200 = 400.
            value += ref.getTop();
            ref = (View) ref.getParent();
        }

        return value;
    }

    private void restoreToolBar() {
        ((HomeActivity) getActivity()).removeToolbarForParkingDetail();
    }


    @Override
    public void onItineraryButtonClick(Parking parking) {
        double latitude = parking.getLatitude();
        double longitude = parking.getLongitude();
        startGoogleMapActivity(latitude, longitude);
    }

    private void startGoogleMapActivity(double latitude, double longitude) {
        // Coordinates are appended as "latitude,longitude" in Java's double format, e.g. latitude
        // 48.5 and longitude 2.25 append "48.5,2.25".
        String uri = GOOGLE_MAP_BASE_URI + latitude + "," + longitude;
        Uri mapUri = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
        startActivity(intent);
    }

    @Override
    public void onShopItineraryButtonClick(Parking parking) {
        double latitude = parking.getShop_latitude();
        double longitude = parking.getShop_longitude();
        startGoogleMapActivity(latitude, longitude);
    }

    @Override
    public void onOpNGo(String opNGoUrl) {
        // Opens the Op'n Go page in the web view with an empty title.
        getActivity().startActivity(WebViewActivity.makeIntent(getActivity(), "", opNGoUrl));
    }

    @Override
    public void onSpotBookingButtonClick(Parking parking) {
        int urlResId = R.string.grs_booking_default_url;
        String key = "grs_booking_url_" + App.getLastLocation(); // location-specific booking url, if one is defined
        // getIdentifier returns 0 when no string resource has that name, in which case the default
        // booking URL is kept.
        int resId = getResources().getIdentifier(key, "string", getActivity().getPackageName());
        if (resId != 0) {
            urlResId = resId;
        }
        // A missing travel science id becomes an empty string, which is then formatted into the
        // chosen URL string as its argument.
        String id = null == parking.getTravelScienceId() ? "" : parking.getTravelScienceId();
        startActivity(WebViewActivity.makeIntent(getActivity(), getString(R.string.booking_title), getString(urlResId, id)));

    }

    private void checkPayByPhone(final Location location) {
        ApiManager.getBaseApiManager().getPBPPoi(new Callback<List<PBPPoi>>() {
            @Override
            public void success(List<PBPPoi> pbpPois, Response response) {
                // The button is hidden first and shown only if a POI is close to the location; the
                // return stops at the first match, and a null location or a failed request leaves
                // it hidden.
                mPaymentButton.setVisibility(View.GONE);
                if (location != null) {
                    for (PBPPoi pt : pbpPois) {
                        if (pt.isClose(location)) {
                            mPaymentButton.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mPaymentButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onParkingItemSelected(Parking parking) {
        // The adapter is reset and the panel closed before repopulating, so content from the
        // previous parking does not carry over.
        mDetailParkingAdapter.reset();
        closeSmallDetailView();
        openSmallDetailView(parking);
    }

    private void openSmallDetailView(Parking parking) {
        mVinciFabMenu.collapseFab();
        // The panel is populated before its height is measured, since the visible height depends
        // on the filled layout.
        mDetailParkingAdapter.populateDetailView(parking);
        int visibleHeight = getVisibleHeight();

        // Places the panel so that only its top visibleHeight pixels show above the bottom of the
        // root view.
        mDetailView.setY(mRootView.getHeight() - visibleHeight);
        mDetailView.setVisibility(View.VISIBLE);
        View cellsContainer = mDetailView.findViewById(R.id.parking_detail_cell_container);
        mDetailView.setEnableScrolling(false);
        // Tapping the cells is the only way to widen the panel; scrolling stays locked until then.
        cellsContainer.setOnClickListener(getSmallDetailViewClickListener());
        mDetailSmallExpanded = true;
    }

    private View.OnClickListener getSmallDetailViewClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWideDetailView();
                changeToolBar();
            }
        };
    }

    private void openWideDetailView() {
        mDetailView.setEnableScrolling(true);
        mDetailView.findViewById(R.id.parking_detail_cell_container).setClickable(false);
        // Slides the panel up to the root view's Y position over 300 ms and unlocks scrolling so
        // the full detail can be read.
        mDetailView.animate().translationY(mRootView.getY()).setDuration(300);
        mDetailWideExpanded = true;
    }

    @Override
    public void onPoiItemWindowInfoSelected(POI item) {
        startActivity(PoiDetailActivity.makeIntent(getActivity(), item.getCode()));
    }

    @Override
    public void onMapClicked() {
        closeSmallDetailView();
    }

    @Override
    public void onPoiItemSelected() {
        closeSmallDetailView();
    }


    @Override
    public void onFilterClick(int filterIndex, Field fieldToFilter, boolean isSelected) {
        // The filter state lives in the data manager; the handler then re-applies it to the map.
        mMapDataManager.setFilter(filterIndex, fieldToFilter, isSelected);
        mMapHandler.refreshFilters();
    }


    @Override
    public boolean interceptOnBackPressed() {
        // Closes one level per press: wide goes back to small, small goes to hidden, and only with
        // neither open does it return false so the activity handles the press.
        boolean isHandled = true;
        if (mDetailWideExpanded) {
            closeWideDetailView();
        } else if (mDetailSmallExpanded) {
            closeSmallDetailView();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    /**
     * This Receiver is used to filter intents coming from the AlarmManager OR sent by the Intent Service
     */
    public class HomeMapReceiver extends BroadcastReceiver {

        /**
         * Covers both the alarm's update action and the service's status action; registered in
         * onStart and unregistered in onStop.
         */
        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qualeren.qualeren.PERIODICAL_AVAILABILITIES_UPDATE");
            filter.addAction("com.qualeren.qualeren.SERVICE_STATUS_ACTION");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Alarm broadcasts start an availabilities update in DatabaseUpdateService; status
            // broadcasts without the status extra are ignored.
            if (shouldLaunchServiceForAvailabilitiesUpdate(intent)) {
                Intent updateIntent = DatabaseUpdateService.makeAvailabilitiesUpdateIntent(context);
                context.startService(updateIntent);
            } else if (hasServiceStatusChanged(intent)) {
                handleStatusChange(intent);
            }
        }

        private boolean shouldLaunchServiceForAvailabilitiesUpdate(Intent intent) {
            return intent.getAction().equals("com.qualeren.qualeren.PERIODICAL_AVAILABILITIES_UPDATE");
        }

        private boolean hasServiceStatusChanged(Intent intent) {
            return intent.getAction().equals("com.qualeren.qualeren.SERVICE_STATUS_ACTION")
                    && intent.hasExtra("SERVICE_STATUS_KEY");
        }

        private void handleStatusChange(Intent intent) {
            // A loading status shows the progress bar; a complete status hides it and rebuilds the
            // map items from the refreshed data; any other value is ignored.
            String extra = intent.getStringExtra("SERVICE_STATUS_KEY");
            if (isServiceLoading(extra)) {
                mProgressBarIndeterminate.setVisibility(View.VISIBLE);
            } else if (serviceHasFinishedUpdate(extra)) {
                hideProgressBar();
                launchTaskToCreateMapItems(getActivity());
            }
        }

        private boolean isServiceLoading(String extra) {
            return extra.equals("SERVICE_STATUS_LOADING_EXTRA");
        }

        private boolean serviceHasFinishedUpdate(String extra) {
            return extra.equals("SERVICE_STATUS_COMPLETE_EXTRA");
        }
    }
}
