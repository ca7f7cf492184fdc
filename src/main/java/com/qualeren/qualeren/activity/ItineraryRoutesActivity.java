/*
 * Searches for routes between two places in two stages and lists the routes as they arrive.
 * onCreate reads the trip from intent extras into fields and an ItinerarySearchResult. While no
 * session id is stored, onResume shows the loader and calls initFetchRequest, whose answer goes to
 * initRequest. initRequest stores the returned id and both coordinates, then fetchNextResults
 * polls; each answer goes to nextRequest, which appends routes, refreshes the RouteAdapter and
 * polls again 500 ms later while the server answers ROD_WAIT or ROD_NEXT. Error text, a non-2xx
 * status, a failure or any other end state goes to handleNoRoute, and tapping a route opens
 * ItineraryDetailActivity.
 */
package com.qualeren.qualeren.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.adapter.RouteAdapter;
import com.qualeren.qualeren.model.itinerary.ItineraryRoute;
import com.qualeren.qualeren.model.itinerary.ItinerarySearchResult;
import com.qualeren.qualeren.model.itinerary.ItineraryTransportMode;
import com.qualeren.qualeren.model.itinerary.SearchRod;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.StateToolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ItineraryRoutesActivity extends VinciActivity {

    private Date mLeaveDate;
    /**
     * Read from "leave_type_depart", true by default; initFetchRequest sends true as typedate "a"
     * and false as "d".
     */
    private boolean mLeaveType;
    private boolean mCanReturn;
    private Date mReturnDate;
    private boolean mReturnType;
    /**
     * One flag per ItineraryTransportMode, indexed by ordinal(); an advanced search reads every
     * entry, so the array must be at least as long as values().
     */
    private boolean[] mTransportPreferences;
    private boolean mIsAdvancedSearch;
    private String mDepartAddress;
    private LatLng mDepartCoordinates;
    private String mArrivalAddress;
    private LatLng mArrivalCoordinates;
    /**
     * Error text from the last answer that carried one; while it is null, the error dialog shows
     * the no_itinerary_route_error string.
     */
    private String mLastErrorMessage;

    /**
     * Every route gathered across the polls of the current search, cleared by initFetchRequest;
     * the adapter only ever receives copies of this list.
     */
    private List<ItineraryRoute> mRoutesResult = new ArrayList<>();

    RouteAdapter mAdapter;
    /**
     * Carries the search times, the session id, both coordinates and, once one is tapped, the
     * chosen route to ItineraryDetailActivity.
     */
    ItinerarySearchResult mSearchResult;

    /**
     * Handles the answer to the ROD_INIT request: a 2xx answer with no error text, result ROD_INIT
     * and a non-null id stores the id and coordinates and starts polling. An answer whose result
     * is not ROD_INIT, or that has a null id, ends here without touching the loader.
     */
    private Callback<SearchRod> initRequest = new Callback<SearchRod>() {
        @Override
        public void success(SearchRod searchRod, Response response) {

            if (!TextUtils.isEmpty(searchRod.getError())) {
                mLastErrorMessage = searchRod.getError();
                handleNoRoute();
            } else {
                if (response.getStatus() >= 200 && response.getStatus() < 300) {
                    if (searchRod.getResult().equals("ROD_INIT")) {
                        String rodid = searchRod.getRodId();
                        if (rodid != null) {
                            mSearchResult.setRodID(rodid);
                            mSearchResult.setDepartGeoloc(mDepartCoordinates);
                            mSearchResult.setArrivalGeoloc(mArrivalCoordinates);
                            //start next request for more results
                            fetchNextResults(rodid);
                        }
                    }
                } else {
                    handleNoRoute();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            findViewById(R.id.route_loading).setVisibility(View.GONE);
            handleNoRoute();
        }
    };

    /**
     * Handles each ROD_NEXT answer: appends any routes it carries, redraws only when the count
     * changed, then either schedules another poll or marks the list complete.
     */
    private Callback<SearchRod> nextRequest = new Callback<SearchRod>() {
        @Override
        public void success(SearchRod searchRod, Response response) {
            if (!TextUtils.isEmpty(searchRod.getError())) {
                mLastErrorMessage = searchRod.getError();
                handleNoRoute();
            } else {
                if (response.getStatus() >= 200 && response.getStatus() < 300) {
                    final String rodid = searchRod.getRodId();
                    // Size before this answer's routes, compared afterward so that an answer with
                    // no routes causes no redraw.
                    int countBeforeAdding = mRoutesResult.size();
                    //populate route result
                    final String result = searchRod.getResult();
                    JSONObject routes = searchRod.getRoutes();
                    if (routes != null) {
                        // The "route" member is either one object or an array; optJSONObject
                        // returns null for an array, so the else branch takes the multi-route
                        // case. A single route that fails to parse is skipped.
                        JSONObject route = routes.optJSONObject("route");
                        if (route != null) {
                            try {
                                mRoutesResult.add(new ItineraryRoute(route, rodid));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            JSONArray routeArray = routes.optJSONArray("route");
                            if (routeArray != null) {
                                mRoutesResult.addAll(ItineraryRoute.createRouteList(routeArray, rodid));
                            }
                        }
                    }
                    if (mRoutesResult.size() != countBeforeAdding) {
                        // The adapter gets a fresh copy, so later appends to mRoutesResult do not
                        // show until the next refresh.
                        mAdapter.routes = new ArrayList<>(mRoutesResult);
                        mAdapter.notifyDataSetChanged();
                    }

                    // ROD_WAIT and ROD_NEXT mean more results may come, so the same session id is
                    // polled again after 500 ms through a Handler on the calling thread.
                    if (result.equals("ROD_WAIT") || result.equals("ROD_NEXT")) {
                        //wait 500ms before making new request
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                fetchNextResults(rodid);
                            }
                        }, 500);
                    } else if (result.equals("ROD_IDLE")) {
                        mAdapter.hasAllResults = true;
                        mAdapter.notifyDataSetChanged();
                        handleNoRoute();
                    } else {
                        mAdapter.hasAllResults = true;
                        mAdapter.notifyDataSetChanged();
                        handleNoRoute();
                    }

                } else {
                    handleNoRoute();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            findViewById(R.id.route_loading).setVisibility(View.GONE);
            handleNoRoute();
        }
    };

    /**
     * Reads the trip from intent extras; a missing "leave_date" or "return_date" leaves that date
     * null because the -1 default fails the >= 0 test. No request starts here; onResume starts it
     * once the adapter exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_route);
        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        toolbar.showTitle();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.itinerary_item_label);

        mDepartAddress = getIntent().getStringExtra("depart_address");
        mDepartCoordinates = getIntent().getParcelableExtra("depart_geoloc");
        mArrivalAddress = getIntent().getStringExtra("arrival_address");
        mArrivalCoordinates = getIntent().getParcelableExtra("arrival_geoloc");

        mIsAdvancedSearch = getIntent().getBooleanExtra("is_advanced", false);
        long savedDateValue = getIntent().getLongExtra("leave_date", -1);
        if (savedDateValue >= 0) {
            mLeaveDate = new Date(savedDateValue);
        }
        mLeaveType = getIntent().getBooleanExtra("leave_type_depart", true);
        mCanReturn = getIntent().getBooleanExtra("can_return", false);
        savedDateValue = getIntent().getLongExtra("return_date", -1);
        if (savedDateValue >= 0) {
            mReturnDate = new Date(savedDateValue);
        }
        mReturnType = getIntent().getBooleanExtra("return_type_depart", true);

        mTransportPreferences = getIntent().getBooleanArrayExtra("transports");

        mSearchResult = new ItinerarySearchResult();
        mSearchResult.setRouteSearchTime(mLeaveDate);
        mSearchResult.setRouteSearchTypeDeparture(mLeaveType);
        mSearchResult.setCanReturn(mCanReturn);
        mSearchResult.setReturnSearchTime(mReturnDate);
        mSearchResult.setReturnSearchTypeDeparture(mReturnType);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentDetail = new Intent(ItineraryRoutesActivity.this, ItineraryDetailActivity.class);
                // Positions below the adapter's list size are routes. Any other position, for
                // example position 3 when the list holds 3 routes, copies in routes gathered since
                // the last refresh and redraws.
                if (position < mAdapter.routes.size()) {

                    mSearchResult.setRoute(mAdapter.routes.get(position));
                    intentDetail.putExtra("result", mSearchResult);
                    startActivity(intentDetail);
                } else {
                    //just recreate view to show end of list
                    if (mAdapter.routes.size() < mRoutesResult.size()) {
                        mAdapter.routes = new ArrayList<>(mRoutesResult);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // Created after the listener is set; the listener reads mAdapter only when an item is
        // clicked, and by then the adapter exists.
        mAdapter = new RouteAdapter(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The session id stays null until an init answer stores one, so each resume before that starts
     * a new search. Returning from the detail screen after a successful init keeps the current
     * list and polling state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //wait loader is showed only for first fetch
        if (mSearchResult.getRodID() == null) {
            findViewById(R.id.route_loading).setVisibility(View.VISIBLE);
            initFetchRequest();
        }
    }

    /**
     * Hides the loader. When at least one route exists, the partial list stays on screen and no
     * dialog is shown; nor is one on a screen already left.
     */
    private void handleNoRoute() {
        findViewById(R.id.route_loading).setVisibility(View.GONE);
        if ((mRoutesResult == null || mRoutesResult.size() == 0) && !getSupportFragmentManager().isDestroyed()) {
            //show error message only when no route has been found
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setMessage(mLastErrorMessage);
            errorDialogFragment.show(getSupportFragmentManager(), "error");
        }
    }

    /**
     * Dialog whose OK button finishes the hosting activity, so a search with no routes closes the
     * screen. A message set before show is displayed; a null message falls back to the
     * no_itinerary_route_error string.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private String message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            if (message == null) {
                builder.setMessage(R.string.no_itinerary_route_error);
            } else {
                builder.setMessage(message);
            }
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            getActivity().finish();
                        }
                    });


            return builder.create();
        }

        public void setMessage(String message1) {
            message = message1;
        }
    }

    //construct an ISO date time
    private String apiDateFormated(Date date) {
        // The pattern has no zone, so the date is written in the device's default time zone;
        // Locale.US keeps the digits in Western form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return sdf.format(date);
    }

    /**
     * Maps each transport mode to the parameter name the search request uses; a mode with no case
     * gives null.
     */
    private String apiTransportModeName(ItineraryTransportMode value) {
        String result = null;
        switch (value) {
            case TRAIN:
                result = "train";
                break;
            case RER:
                result = "rer";
                break;
            case METRO:
                result = "metro";
                break;
            case TRAMWAY:
                result = "tramway";
                break;
            case BUS:
                result = "bus";
                break;
            case VOITURE:
                result = "car";
                break;
            default:
        }
        return result;
    }

    /**
     * Builds the option map and sends the ROD_INIT request. For an advanced search it adds the
     * leave date and type, the return pair when a return is allowed, and one yes/no entry per
     * transport mode; mLeaveDate, and mReturnDate when a return is allowed, must be non-null here.
     */
    private void initFetchRequest() {
        HashMap<String, String> optionArgument = new HashMap<>();
        //advanced search
        if (mIsAdvancedSearch) {
            optionArgument.put("date", apiDateFormated(mLeaveDate));
            optionArgument.put("typedate", mLeaveType ? "a" : "d");
            if (mCanReturn) {
                optionArgument.put("dateretour", apiDateFormated(mReturnDate));
                optionArgument.put("typedateretour", mReturnType ? "a" : "d");
            }
            for (ItineraryTransportMode transport : ItineraryTransportMode.values()) {
                String transportName = apiTransportModeName(transport);
                optionArgument.put(transportName, mTransportPreferences[transport.ordinal()] ? "yes" : "no");
            }
        }

        //taxi, rental and bike are always excluded
        optionArgument.put("taxi", "no");
        optionArgument.put("rental", "no");
        optionArgument.put("bike", "no");

        //empty results in case we refetch
        mRoutesResult.clear();

        // Coordinates are written with %f under Locale.US, which gives six decimals and a '.'
        // separator: for example, latitude 48.8566 becomes "48.856600".
        ApiManager.getSearchApiManager().init(
                "ROD_INIT",
                getString(R.string.vinci_language_code),
                String.format(Locale.US, "%f", mDepartCoordinates.latitude),
                String.format(Locale.US, "%f", mDepartCoordinates.longitude),
                String.format(Locale.US, "%f", mArrivalCoordinates.latitude),
                String.format(Locale.US, "%f", mArrivalCoordinates.longitude),
                mDepartAddress,
                mArrivalAddress,
                optionArgument,
                initRequest
        );

    }

    /**
     * Each follow-up request names the session id, and its answer goes to nextRequest. A screen
     * already left polls no more.
     */
    private void fetchNextResults(String rodID) {
        if (!getSupportFragmentManager().isDestroyed()) {
            ApiManager.getSearchApiManager().next("ROD_NEXT", rodID, nextRequest);
        }
    }
}
