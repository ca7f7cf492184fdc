/*
 * Shows one itinerary search result as a summary header, a list of segments and a map outline, for
 * either the outbound leg (mResult.getRoute()) or the return leg (mResult.getReturnRoute()). Two
 * flags, mAllerSelected and mMapSelected, pick the leg and whether the map or the list is visible.
 * refreshData re-reads the current route into the header, the list adapter, the map and the
 * options menu, so each change of leg ends in that call. When the return leg has no route yet, the
 * activity asks the search server for a return search and polls it, collecting candidate routes
 * into mReturnRoutes and showing them in a picker dialog whose choice becomes the return route.
 * Map outlines are fetched per route when not cached, then decoded from the encoded polyline
 * format.
 */
package com.qualeren.qualeren.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.adapter.RouteAdapter;
import com.qualeren.qualeren.fragment.ItineraryMapFragment;
import com.qualeren.qualeren.model.itinerary.Drawing;
import com.qualeren.qualeren.model.itinerary.ItineraryRoute;
import com.qualeren.qualeren.model.itinerary.ItinerarySearchResult;
import com.qualeren.qualeren.model.itinerary.ItinerarySegment;
import com.qualeren.qualeren.model.itinerary.ItinerarySegmentStep;
import com.qualeren.qualeren.model.itinerary.SearchRod;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.StateToolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every view refresh goes through getCurrentRoute, so the list, header, map and menu always
 * reflect the same leg.
 */
public class ItineraryDetailActivity extends VinciActivity {
    /**
     * The search result passed in the launching intent. It is mutated here: the return search id
     * and the chosen return route are stored on it.
     */
    private ItinerarySearchResult mResult;
    /**
     * Every return candidate received across poll responses, appended in arrival order. Dialogs
     * and adapters get copies of it, not this list itself.
     */
    private ArrayList<ItineraryRoute> mReturnRoutes = new ArrayList<>();
    /**
     * True selects the outbound route and search id, false the return ones.
     */
    private boolean mAllerSelected = true;
    /**
     * True shows the map fragment and hides the list; false does the reverse.
     */
    private boolean mMapSelected = true;
    private SegmentAdapter mAdapter = new SegmentAdapter();
    /**
     * One picker instance is reused for the whole screen. It is shown with the tag
     * "return_selection", which nextCallback uses to tell whether it is already on screen.
     */
    private ReturnSelectionDialogFragment mReturnSelectionFragment = new ReturnSelectionDialogFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_detail);

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        toolbar.showTitle();
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.itineraire);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read before the list and refreshData use it; every later method assumes it is non-null.
        mResult = getIntent().getParcelableExtra("result");

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        // Positions match the adapter's rows because both index the current route's segment list.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItinerarySegment segment = getCurrentRoute().getSegments().get(position);
                // Segments without steps open nothing; SegmentAdapter hides the chevron for
                // exactly this case.
                if (segment.getSteps() != null && segment.getSteps().size() > 0) {
                    SegmentDetailDialogFragment detailFragment =
                            SegmentDetailDialogFragment.newInstance(segment.getSteps(),
                                    mResult.getDepartGeoloc(), mResult.getArrivalGeoloc());
                    detailFragment.show(getSupportFragmentManager(), "steps_fragment");
                }
            }
        });
        // Fills the screen for the outbound leg, since mAllerSelected starts true.
        refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.itinerary_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called again after each supportInvalidateOptionsMenu, so visibility here follows the two
     * flags. Only the leg not shown can be picked. The return item also needs
     * mResult.getCanReturn(). Only the view not shown is offered as a toggle.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mapItem = menu.findItem(R.id.map_item);
        MenuItem listItem = menu.findItem(R.id.list_item);
        MenuItem allerItem = menu.findItem(R.id.aller_item);
        MenuItem retourItem = menu.findItem(R.id.retour_item);

        allerItem.setVisible(!mAllerSelected);
        retourItem.setVisible(mAllerSelected && mResult.getCanReturn());
        mapItem.setVisible(!mMapSelected);
        listItem.setVisible(mMapSelected);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list and map items only swap views. The leg items change mAllerSelected and then reload
     * every view with refreshData. Unhandled ids are passed to the superclass, and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.list_item:
                mMapSelected = false;
                updateVisibleViews();
                break;
            case R.id.map_item:
                mMapSelected = true;
                updateVisibleViews();
                break;
            case R.id.aller_item:
                mAllerSelected = true;
                refreshData();
                break;
            case R.id.retour_item:
                mAllerSelected = false;
                refreshData();
                break;
            case R.id.export_item:
                exportRoute();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Returns null while the selected leg has no route, for example before a return route has been
     * chosen.
     */
    public LatLngBounds getCurrentBounds() {
        ItineraryRoute route = getCurrentRoute();
        return route != null ? route.getMapBoundaries() : null;
    }

    private ItineraryRoute getCurrentRoute() {
        return mAllerSelected ? mResult.getRoute() : mResult.getReturnRoute();
    }

    private String getCurrentRodID() {
        return mAllerSelected ? mResult.getRodID() : mResult.getReturnRodID();
    }

    /**
     * The map is a fragment, so it is shown or hidden with a transaction, while the list is a
     * plain view toggled to the opposite state. The menu is then rebuilt so the toggle item flips.
     */
    private void updateVisibleViews() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment map = fm.findFragmentById(R.id.map);
        if (mMapSelected) {
            fm.beginTransaction().show(map).commit();
            findViewById(R.id.list).setVisibility(View.GONE);
        } else {
            fm.beginTransaction().hide(map).commit();
            findViewById(R.id.list).setVisibility(View.VISIBLE);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Order: header, list rows, map, then menu. The map step may also open the return picker or
     * start the return search when the return route is missing.
     */
    private void refreshData() {
        refreshResume();
        mAdapter.notifyDataSetChanged();
        refreshMapOutline();
        supportInvalidateOptionsMenu();
    }

    /**
     * When the current route is null the header keeps its previous text.
     */
    private void refreshResume() {
        ItineraryRoute route = getCurrentRoute();
        if (route != null) {
            TextView departureLabel = (TextView) findViewById(R.id.departure_text);
            departureLabel.setText(route.getDepartureAddress());
            TextView arrivalLabel = (TextView) findViewById(R.id.arrival_text);
            arrivalLabel.setText(route.getArrivalAddress());
            TextView distanceAndTimeLabel = (TextView) findViewById(R.id.distance_and_time_text);
            distanceAndTimeLabel.setText(String.format(Locale.US, "%s - %s", route.getDisplayDistance(),
                    route.getDisplayDuration()));
            TextView routeResumeDirection = (TextView) findViewById(R.id.route_resume_direction_text);
            TextView routeResumeTitle = (TextView) findViewById(R.id.route_resume_title_text);

            // 12/24 hour time setting of the device
            String timeS = android.provider.Settings.System.getString(getContentResolver(),
                    Settings.System.TIME_12_24);
            // Only a null value or "12" selects the 12-hour clock. For example, "24" gives is24h =
            // true and the time pattern "HH:mm".
            boolean is24h = timeS == null || timeS.equals("12") ? false : true;

            // date and time format
            String dateFormatString = String.format(getResources().getString(R.string.toborrow_confirm_date_format),
                    "dd/MM/yyyy", is24h ? "HH:mm" : "hh:mm a");

            // The resource string takes two %s, the date pattern and then the time pattern. The
            // result is a SimpleDateFormat pattern, so other letters in it count as pattern
            // letters unless they are single-quoted. "hh" gives hours 01-12 with an AM/PM marker.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat(dateFormatString, Locale.getDefault());
            // The title names the searched moment as either a departure or an arrival time, taken
            // from the outbound or the return search settings to match the leg.
            if (mAllerSelected) {
                routeResumeDirection.setText(getResources().getString(R.string.aller));
                routeResumeTitle.setText(String.format("%s - %s",
                        getResources().getString(mResult.getRouteSearchTypeDeparture() ?
                                R.string.depart_time : R.string.arrive_time),
                        dateFormat.format(mResult.getRouteSearchTime())));
            } else {
                routeResumeDirection.setText(getResources().getString(R.string.retour));
                routeResumeTitle.setText(String.format("%s - %s",
                        getResources().getString(mResult.getReturnSearchTypeDeparture() ?
                                R.string.depart_time : R.string.arrive_time),
                        dateFormat.format(mResult.getReturnSearchTime())));
            }

            // The direction label is shown only when the trip can have a return leg.
            routeResumeDirection.setVisibility(mResult.getCanReturn() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With a route, the map is cleared and redrawn. The second setPoint argument is true for the
     * end at which the selected leg starts: departure on the outbound leg, arrival on the return
     * leg.
     */
    private void refreshMapOutline() {
        ItineraryRoute route = getCurrentRoute();
        if (route != null) {
            ItineraryMapFragment mapFragment =
                    (ItineraryMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.clearMap();
            mapFragment.setPoint(mResult.getDepartGeoloc(), mAllerSelected);
            mapFragment.setPoint(mResult.getArrivalGeoloc(), !mAllerSelected);

            // Cached encoded polylines are drawn at once; otherwise they are requested for this
            // route's GUID under the current search id, and drawingCallback stores and draws them
            // later.
            if (route.getEncodedPolylines() != null && route.getEncodedPolylines().size() > 0) {
                setPolylines();
            } else {
                ApiManager.getSearchApiManager().drawings(getCurrentRodID(), route.getGUID(), "gpolyline",
                        drawingCallback(route));
            }
        } else {
            // No route means the return leg has not been chosen yet. If candidates were already
            // collected, the picker is reopened with a copy of them instead of searching again. On
            // the outbound leg with no candidates nothing happens.
            if (mReturnRoutes.size() > 0) {
                mReturnSelectionFragment.routes = new ArrayList<>(mReturnRoutes);
                mReturnSelectionFragment.show(getSupportFragmentManager(), "return_selection");
            } else if (!mAllerSelected) {
                initReturnFetch();
            }
        }
    }

    /**
     * Shows the goroll view while the return search runs. The init request passes the outbound
     * search id.
     */
    private void initReturnFetch() {
        findViewById(R.id.goroll).setVisibility(View.VISIBLE);
        ApiManager.getSearchApiManager().init("ROD_INIT", mResult.getRodID(), initCallback);
    }

    /**
     * Requires mResult.getReturnRodID() to be set, which initCallback does before the first call.
     */
    private void fetchNextReturn() {
        ApiManager.getSearchApiManager().next("ROD_NEXT", mResult.getReturnRodID(), nextCallback);
    }

    /**
     * A "ROD_INIT" reply with a non-null id stores that id as the return search id and starts
     * polling. Any other reply ends the flow here with no further request.
     */
    private retrofit.Callback<SearchRod> initCallback = new retrofit.Callback<SearchRod>() {
        @Override
        public void success(SearchRod searchRod, Response response) {
            if (searchRod.getResult().equals("ROD_INIT")) {
                String rodIdentifier = searchRod.getRodId();
                if (rodIdentifier != null) {
                    mResult.setReturnRodID(rodIdentifier);
                    fetchNextReturn();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed init hides goroll, and no polling starts.
            findViewById(R.id.goroll).setVisibility(View.GONE);
        }
    };

    /**
     * Handles each poll reply: it appends any new return routes, updates or opens the picker, then
     * decides from the result value whether to poll again.
     */
    private retrofit.Callback<SearchRod> nextCallback = new retrofit.Callback<SearchRod>() {
        @Override
        public void success(SearchRod searchRod, Response response) {
            // A screen that was left polls no more and shows no picker.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            String result = searchRod.getResult();
            String rodid = searchRod.getRodId();

            JSONObject routesDictionary = searchRod.getRoutes();
            int previousCount = mReturnRoutes.size();

            if (routesDictionary != null) {
                // The "route" key can hold either one object or an array. optJSONObject returns
                // null for an array, which falls through to the array branch. Both paths tag the
                // routes with this reply's search id.
                JSONObject route = routesDictionary.optJSONObject("route");
                if (route != null) {
                    try {
                        mReturnRoutes.add(new ItineraryRoute(route, rodid));
                    } catch (JSONException e) {
                        // A single route that fails to parse is skipped, and the poll goes on.
                        e.printStackTrace();
                    }
                } else {
                    JSONArray routeArray = routesDictionary.optJSONArray("route");
                    if (routeArray != null) {
                        mReturnRoutes.addAll(ItineraryRoute.createRouteList(routeArray, rodid));
                    }
                }
            }

            // The picker is touched only when this reply added routes. If no fragment has the tag,
            // goroll is hidden and the picker is shown. If the picker's view exists, its adapter
            // gets a fresh copy. Otherwise the copy is stored on the tagged fragment so its view
            // starts with it.
            if (mReturnRoutes.size() != previousCount) {
                ReturnSelectionDialogFragment fragment = (ReturnSelectionDialogFragment)
                        getSupportFragmentManager().findFragmentByTag("return_selection");
                if (fragment == null) {
                    findViewById(R.id.goroll).setVisibility(View.GONE);
                    mReturnSelectionFragment.routes = new ArrayList<>(mReturnRoutes);
                    mReturnSelectionFragment.show(getSupportFragmentManager(), "return_selection");
                }
                else if (mReturnSelectionFragment.adapter != null) {
                    mReturnSelectionFragment.adapter.routes = new ArrayList<>(mReturnRoutes);
                    mReturnSelectionFragment.adapter.notifyDataSetChanged();
                } else {
                    fragment.routes = new ArrayList<>(mReturnRoutes);
                }
            }

            // ROD_WAIT and ROD_NEXT poll again every 500 ms. Polling ends when the server returns
            // another result value, a request fails or the screen is left.
            if (result.equals("ROD_WAIT") || result.equals("ROD_NEXT")) {
                // Retries are scheduled on a Handler rather than made at once, which spaces the
                // requests 500 ms apart.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchNextReturn();
                    }
                }, 500);
            } else if (result.equals("ROD_IDLE")) {
                // The flag is set both on the fragment, read when its view is created, and on a
                // live adapter, which is redrawn at once. In this branch goroll is left as it is.
                mReturnSelectionFragment.hasAllResults = true;
                if (mReturnSelectionFragment.adapter != null) {
                    mReturnSelectionFragment.adapter.hasAllResults = true;
                    mReturnSelectionFragment.adapter.notifyDataSetChanged();
                }
            } else {
                // Any other result value ends polling, and goroll is hidden as well.
                findViewById(R.id.goroll).setVisibility(View.GONE);
                mReturnSelectionFragment.hasAllResults = true;
                if (mReturnSelectionFragment.adapter != null) {
                    mReturnSelectionFragment.adapter.hasAllResults = true;
                    mReturnSelectionFragment.adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed poll hides goroll. The routes collected so far stay in mReturnRoutes and in
            // the picker.
            findViewById(R.id.goroll).setVisibility(View.GONE);
        }
    };

    /**
     * The drawings of the given route. They are cached on it, and drawn only if it is still the
     * route shown when they arrive.
     */
    private retrofit.Callback<Drawing> drawingCallback(final ItineraryRoute route) {
        // Each direction's points string becomes one encoded polyline, kept in order. The route is
        // compared by identity, so a reply that arrives after the leg changed is cached but not
        // drawn.
        return new retrofit.Callback<Drawing>() {
            @Override
            public void success(Drawing drawing, Response response) {
                ArrayList<String> lines = new ArrayList<>(drawing.getDirections().size());
                for (Drawing.Direction direction : drawing.getDirections()) {
                    lines.add(direction.getPoints());
                }
                route.setEncodedPolylines(lines);
                if (route == getCurrentRoute()) {
                    setPolylines();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                findViewById(R.id.goroll).setVisibility(View.GONE);
            }
        };
    }

    /**
     * Decodes the encoded polyline format into a route-colored PolylineOptions. Each coordinate is
     * a run of characters, each worth its code minus 63 (0x3f). The low 5 bits of each character's
     * value carry data, least significant group first, and a value of 0x20 or more means another
     * character follows. The low bit of the assembled number is the sign: the value is result >>
     * 1, or its complement ~(result >> 1) when the bit is set. Values are deltas added to the
     * running lat and lng, in units of 1e-5 degrees.
     */
    private PolylineOptions decodePoly(String encoded) {
        // Unescape doubled backslashes before decoding
        encoded = encoded.replace("\\\\", "\\");

        PolylineOptions options = new PolylineOptions();
        options.color(getResources().getColor(R.color.map_route_color));

        int len = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;

        // Each loop pass reads one latitude then one longitude and adds one point. For example,
        // "A" (65) gives b = 2, so one character, result 2, even, delta +1. "@" (64) gives b = 1,
        // odd, delta ~0 = -1. So "A@" moves the point by +0.00001 latitude and -0.00001 longitude.
        while (index < len) {
            int shift = 0;
            int result = 0;
            while (true) {
                int b = encoded.charAt(index++) - 0x3f;
                result |= (b & 0x1f) << shift;
                shift += 5;
                // A value under 0x20 has its continuation bit clear, so this character ends the
                // current number.
                if (b < 0x20)
                    break;
            }
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            shift = 0;
            result = 0;
            while (true) {
                int b = encoded.charAt(index++) - 0x3f;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20)
                    break;
            }
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            // The running sums are absolute positions, so every point is placed from the start of
            // the line, not from the previous point.
            LatLng position = new LatLng((double) lat / 100000., (double) lng / 100000.);
            options.add(position);
        }

        return options;
    }

    /**
     * Adds one map polyline per encoded string of the current route. It expects that route and its
     * list to be non-null, which both callers check first.
     */
    private void setPolylines() {
        ItineraryMapFragment mapFragment =
                (ItineraryMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            List<String> encodedLines = getCurrentRoute().getEncodedPolylines();
            for (String line : encodedLines) {
                PolylineOptions options = decodePoly(line);
                mapFragment.setPolyline(options);
            }
        }
    }

    /**
     * The "message/rfc822" type asks the chooser for mail apps. The subject is the route's
     * formatted title and the body is its export string rendered from HTML. The recipient list is
     * empty, so the user fills it in.
     */
    private void exportRoute() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        i.putExtra(Intent.EXTRA_SUBJECT, getCurrentRoute().getFormattedTitle());
        try {
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getCurrentRoute().getExportString()));
            startActivity(Intent.createChooser(i, getResources().getString(R.string.itinerary_sender)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(App.getContext(), getResources().getString(R.string.itinerary_export_last), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads getCurrentRoute on every call, so notifyDataSetChanged after a change of leg shows the
     * other leg's segments. With no route or no segments the count is 0 and the list is empty.
     */
    private class SegmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getCurrentRoute() != null && getCurrentRoute().getSegments() != null ?
                    getCurrentRoute().getSegments().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCurrentRoute().getSegments().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated rows are reused through convertView, so every view below is set on each
                // call, including the visibility of parts that one segment type hides.
                convertView = getLayoutInflater().inflate(R.layout.item_itinerary_segment, null);
            }

            ItinerarySegment segment = (ItinerarySegment)getItem(position);
            ImageView picto = (ImageView)convertView.findViewById(R.id.map_picto);
            TextView tcName = (TextView)convertView.findViewById(R.id.tc_name_label);
            TextView tcDirection = (TextView)convertView.findViewById(R.id.tc_direction_label);
            TextView segmentDeparture = (TextView)convertView.findViewById(R.id.segment_departure_text);
            TextView segmentArrival = (TextView)convertView.findViewById(R.id.segment_arrival_text);
            TextView segmentDistance = (TextView)convertView.findViewById(R.id.segment_distance_text);
            View chevron = convertView.findViewById(R.id.chevron);

            chevron.setVisibility(segment.getSteps() != null && segment.getSteps().size() > 0 ? View.VISIBLE :
                    View.GONE);

            // Transit segments show a name line and a direction line. Other segments hide both,
            // and their icon is chosen from the type: "PEDESTRIAN", "DRIVING", or any other value,
            // including null.
            if (segment.isTC()) {
                picto.setImageResource(R.drawable.mod_biker);
                tcName.setVisibility(View.VISIBLE);
                tcDirection.setVisibility(View.VISIBLE);

                Spannable nameSpan = new SpannableString(segment.getFormattedTCSegmentTitle());
                nameSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.itinerary_label_color)),
                        0, nameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The second span covers the first getTCName().length() characters, so the title
                // is expected to begin with the line name, which is drawn in the primary color
                // over the label color.
                nameSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)),
                        0, segment.getTCName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tcName.setText(nameSpan);
                tcDirection.setText(segment.getFormattedTCSegmentDirection());
            } else {
                if (segment.getType() != null && segment.getType().equals("PEDESTRIAN")) {
                    picto.setImageResource(R.drawable.mod_man);
                } else if (segment.getType() != null && segment.getType().equals("DRIVING")) {
                    picto.setImageResource(R.drawable.mod_car);
                } else {
                    picto.setImageResource(R.drawable.mod_bus);
                }
                tcName.setVisibility(View.GONE);
                tcDirection.setVisibility(View.GONE);
            }

            Spannable departureSpan = new SpannableString(segment.getFormattedDepartName());
            departureSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)),
                    0, departureSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The formatted name begins with the R.string.from text. This span is set after the
            // full-length one so that it recolors that prefix.
            departureSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.itinerary_label_color)),
                    0, getResources().getString(R.string.from).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            segmentDeparture.setText(departureSpan);

            Spannable arrivalSpan = new SpannableString(segment.getFormattedArrivalName());
            arrivalSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)),
                    0, arrivalSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Same rule as departure: the arrival name starts with the R.string.to text.
            arrivalSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.itinerary_label_color)),
                    0, getResources().getString(R.string.to).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            segmentArrival.setText(arrivalSpan);

            segmentDistance.setText(segment.getFormattedDistanceAndTime());

            return convertView;
        }
    }

    /**
     * Lists the steps of one segment. It can also open an external map between the trip's two
     * ends. Everything it needs is passed in the arguments bundle rather than held by the
     * activity.
     */
    public static class SegmentDetailDialogFragment extends DialogFragment {
        private ArrayList<ItinerarySegmentStep> mSteps;
        public LatLng mDepartGeoloc;
        public LatLng mArrivalGeoloc;

        /**
         * The trip's two ends join the steps in the arguments, so a recreated dialog has them too.
         * They are read only when the map button is pressed.
         */
        static SegmentDetailDialogFragment newInstance(ArrayList<ItinerarySegmentStep> steps,
                                                       LatLng departGeoloc, LatLng arrivalGeoloc) {
            SegmentDetailDialogFragment fragment = new SegmentDetailDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("steps", steps);
            bundle.putParcelable("depart_geoloc", departGeoloc);
            bundle.putParcelable("arrival_geoloc", arrivalGeoloc);
            fragment.setArguments(bundle);

            return fragment;
        }

        /**
         * State is restored from the arguments on every creation, so a recreated dialog shows the
         * same steps.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mSteps = getArguments().getParcelableArrayList("steps");
            mDepartGeoloc = getArguments().getParcelable("depart_geoloc");
            mArrivalGeoloc = getArguments().getParcelable("arrival_geoloc");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog, null);
            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.segment_details));

            ListView list = (ListView) v.findViewById(R.id.dialog_list);
            list.setAdapter(new StepAdapter());
            list.setDivider(new ColorDrawable(getResources().getColor(R.color.border_color)));
            list.setDividerHeight(1);

            builder.setView(v);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });

            // Opens a maps URL with the departure as saddr and the arrival as daddr. The
            // coordinates are Doubles formatted with %s, so they are written by Double.toString,
            // for example "48.85,2.35", with a dot whatever the device locale.
            builder.setNegativeButton(App.getContext().getResources().getString(R.string.map_embedded),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s&t=m",
                                    mDepartGeoloc.latitude, mDepartGeoloc.longitude,
                                    mArrivalGeoloc.latitude, mArrivalGeoloc.longitude)));
                            startActivity(intent);
                        }
                    });

            return builder.create();
        }

        /**
         * Its rows come from mSteps, which onCreateDialog fills before the list gets this adapter.
         */
        private class StepAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return mSteps.size();
            }

            @Override
            public Object getItem(int position) {
                return mSteps.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused through convertView, and all three texts are set on each call.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_itinerary_step, null);
                }

                ItinerarySegmentStep step = (ItinerarySegmentStep)getItem(position);

                TextView address = (TextView)convertView.findViewById(R.id.adress_text);
                address.setText(step.getAddress());

                TextView manoeuvre = (TextView)convertView.findViewById(R.id.manoeuvre_text);
                manoeuvre.setText(step.getOrder());

                TextView distanceAndTime = (TextView)convertView.findViewById(R.id.step_distance_and_time_text);
                distanceAndTime.setText(step.getFormattedDistanceAndTime());

                return convertView;
            }
        }
    }

    /**
     * Lists the return route candidates. The activity sets routes and hasAllResults on it before
     * showing it or while its view does not exist yet, and reaches adapter directly once the view
     * is built.
     */
    public static class ReturnSelectionDialogFragment extends DialogFragment {
        public RouteAdapter adapter;
        public List<ItineraryRoute> routes = Collections.emptyList();
        public boolean hasAllResults = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title feature is removed before the dialog gets its content, because the layout
            // carries its own title view.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_dialog, container, false);
            // Only cancel is kept. A route is picked by tapping a row.
            v.findViewById(R.id.positive).setVisibility(View.GONE);
            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.itinerary_return_selection));

            ListView list = (ListView) v.findViewById(R.id.dialog_list);
            // The adapter starts from whatever routes and completion flag were set on the fragment
            // before the view was created.
            adapter = new RouteAdapter(routes, inflater);
            adapter.hasAllResults = hasAllResults;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItineraryDetailActivity activity = (ItineraryDetailActivity)getActivity();
                    // A row within adapter.routes sets that route as the return route. On the
                    // return leg, refreshData then shows it and draws its map. A click at or past
                    // that count picks nothing and reloads the adapter with a copy of every route
                    // fetched so far.
                    if (position < adapter.routes.size()) {
                        activity.mResult.setReturnRoute(adapter.routes.get(position));
                        activity.refreshData();
                        dismiss();
                    } else {
                        adapter.routes = new ArrayList<>(activity.mReturnRoutes);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            list.setAdapter(adapter);

            View cancel = v.findViewById(R.id.cancel);
            // Cancelling falls back to the outbound leg. Without it the return leg would have no
            // route, and refreshData would reopen this picker.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItineraryDetailActivity activity = (ItineraryDetailActivity)getActivity();
                    activity.mAllerSelected = true;
                    activity.refreshData();
                    dismiss();
                }
            });

            return v;
        }
    }
}
