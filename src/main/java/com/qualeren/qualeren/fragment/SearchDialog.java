/*
 * Full-screen dialog where the user types a query and sees one list: parkings from
 * Parking.getMatchingParkings, followed by addresses from a remote places search. Each text change
 * refills the parking list and, from five characters on, requests addresses. A request counter
 * lets only the newest address response into the list. Tapping a parking dismisses at once with
 * its coordinates, while tapping an address first fetches its details and dismisses from that
 * callback. After dismissal, the caller reads getResultLocation and getResultParking.
 */
package com.qualeren.qualeren.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.place.Detail;
import com.qualeren.qualeren.model.place.Place;
import com.qualeren.qualeren.model.place.Places;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.StateToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class is the search form {@linkplain android.app.Dialog Dialog} for the user to search parkings
 * around or somewhere else.
 */
public class SearchDialog extends Dialog {

    /**
     * The list of parkings matching the current search query
     */
    private List<Parking> mParkings = new ArrayList<>();
    /**
     * The list of addresses matching the current search query
     */
    private List<Place> mPlaces = new ArrayList<>();
    /**
     * The result parking, set if the user selects a parking from the list, null if an address was selected
     */
    private Parking mResultParking;
    /**
     * The result location selected by the user, updated on address or parking click
     */
    private Location mResultLocation;
    /**
     * A location to search the addresses around, null if we search addresses only by query
     */
    private Location mLocation;

    // Adapter
    private ResultAdapter adapter;

    private StateToolbar mToolbar;

    /**
     * Counts the clearings of the address list; a places response is kept only if no clearing
     * came after its request.
     */
    private int mPlacesRequest;

    /**
     * location may be null; address searches are then sent without a position.
     */
    public SearchDialog(Context context, Location location) {
        super(context, R.style.Dialog_FullScreen);
        mLocation = location;
    }

    /**
     * @return The current result location, updated on address or parking selection
     */
    public Location getResultLocation() {
        return mResultLocation;
    }

    /**
     * @return The parking selected from the list, or null if an address was selected
     */
    public Parking getResultParking() {
        return mResultParking;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search);

        // The adapter holds these same list objects, so the listeners and callbacks change the
        // lists in place and only need notifyDataSetChanged to refresh the rows.
        adapter = new ResultAdapter(getContext(), mParkings, mPlaces);

        mToolbar = (StateToolbar) findViewById(R.id.search_toolbar);

        ListView listView = (ListView) findViewById(R.id.search_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, which puts parkings first, and its type decides
                // the path.
                Object o = parent.getAdapter().getItem(position);

                if (o instanceof Place) {
                    Place place = (Place) o;

                    // An address row has no coordinates here, so its details are requested, and
                    // the dialog closes only when mDismissCallback succeeds.
                    ApiManager.getPlacesApiManager().getDetail(place.getId(), mDismissCallback);
                } else if (o instanceof Parking) {
                    Parking parking = (Parking) o;

                    // A parking already holds coordinates, so the result is set and the dialog
                    // closes without a request.
                    mResultLocation = new Location("");
                    mResultLocation.setLongitude(parking.getLongitude());
                    mResultLocation.setLatitude(parking.getLatitude());
                    mResultParking = parking;
                    dismiss();
                }
            }
        });

        mToolbar.inflateMenu(R.menu.activity_search);
        mToolbar.setBlue();
        mToolbar.showTitle();

        SearchView searchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(App.getContext().getString(R.string.search_hint_text));
        // Opens the search field expanded rather than as an icon.
        searchView.setIconified(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getContext().getResources().getColor(R.color.primary_dark_blue));
        }
        // Closing the search field acts as Back on the dialog; returning true tells the SearchView
        // that the close was handled.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                SearchDialog.this.onBackPressed();
                return true;
            }
        });
        searchView.setOnQueryTextListener(mQueryTextListener);
    }

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        // Unlike text changes, a submit searches addresses whatever the query length. If
        // getMatchingParkings throws, the parking list stays cleared and the adapter is not
        // notified.
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Get new places with given query
            getPlaces(query);

            // Update new parkings
            try {
                mParkings.clear();
                mParkings.addAll(Parking.getMatchingParkings(query));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false leaves the SearchView's own submit handling in place.
            return false;
        }

        // Every change clears the addresses and bumps mPlacesRequest, even when no request
        // follows, so the response to an older query is dropped. A request is sent only from five
        // characters on: "Paris" sends one, "Pari" does not.
        @Override
        public boolean onQueryTextChange(String newText) {
            mPlaces.clear();
            mPlacesRequest++;

            if (newText.length() >= 5)
                getPlaces(newText);

            try {
                mParkings.clear();
                mParkings.addAll(Parking.getMatchingParkings(newText));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Get the matching places with a given query,
     * add them to the actual place list
     *
     * @param query The query to find the matching places
     */
    private void getPlaces(String query) {
        // Cleared when the request is sent; results are added if no later request or clearing
        // came before the callback.
        mPlaces.clear();
        // The callback keeps this request's number. If a keystroke has since moved the counter
        // from 3 to 4, the success for request 3 is dropped. Failures are passed on whatever their
        // number.
        final int request = ++mPlacesRequest;
        Callback<Places> callback = new Callback<Places>() {
            @Override
            public void success(Places places, Response response) {
                if (request == mPlacesRequest) mCallback.success(places, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mCallback.failure(retrofitError);
            }
        };

        // Without a location, only the query, the display name of the default locale's language
        // and the address type are sent. With one, its coordinates also go as "lat,lng" text,
        // along with "2000".
        if (mLocation == null)
            ApiManager.getPlacesApiManager().getPlaces(query, Locale.getDefault().getDisplayLanguage(), "address", callback);
        else
            ApiManager.getPlacesApiManager().getPlaces(query, Locale.getDefault().getDisplayLanguage(), "address", mLocation.getLatitude() + "," + mLocation.getLongitude(), "2000", callback);
    }

    /**
     * Callback for the places search
     */
    private Callback<Places> mCallback = new Callback<Places>() {

        // Appends rather than replaces, relying on getPlaces having cleared the list when it sent
        // the request.
        @Override
        public void success(Places places, Response response) {
            // Update list
            SearchDialog.this.mPlaces.addAll(places.getPlaces());
            adapter.notifyDataSetChanged();
        }

        // The list is refreshed even on failure, so the clearing done before the request becomes
        // visible.
        @Override
        public void failure(RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Callback for the details of a clicked {@linkplain Place address} of the list.
     * It dismisses the dialog and updates the {@linkplain #mResultLocation result location}.
     */
    private Callback<Detail> mDismissCallback = new Callback<Detail>() {
        // mResultParking is reset so the caller can tell an address result from a parking result.
        @Override
        public void success(Detail detail, Response response) {
            mResultParking = null;
            mResultLocation = new Location("");
            mResultLocation.setLatitude(detail.getLatitude());
            mResultLocation.setLongitude(detail.getLongitude());
            dismiss();
        }

        // A failed detail request leaves the dialog open and the results unchanged.
        @Override
        public void failure(RetrofitError retrofitError) {
        }
    };

    /**
     * This adapter displays both types of result,
     * parkings first, then places.
     */
    private static class ResultAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        private List<Parking> mParkings;
        private List<Place> mPlaces;

        public ResultAdapter(Context context, List<Parking> parkings, List<Place> places) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mParkings = parkings;
            mPlaces = places;
        }

        /**
         * Type 0 is a parking row and type 1 an address row. With getViewTypeCount returning 2, a
         * recycled row comes from the same layout, so the cached ViewHolder matches it.
         */
        @Override
        public int getItemViewType(int position) {
            return position < mParkings.size() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return mParkings.size() + mPlaces.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions below the parking count map to parkings, and the rest to addresses offset
            // by that count. With 2 parkings and 3 addresses, getCount is 5 and position 3 is
            // address 1.
            return position < mParkings.size() ? mParkings.get(position) : mPlaces.get(position - mParkings.size());
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler goes by getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // The layout follows the row type, and the ViewHolder is kept in the view's tag so the
            // id lookups are skipped when the view is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(getItemViewType(position) == 0 ? R.layout.item_search_result_parking : R.layout.item_search_result_place, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == 0) {
                Parking parking = mParkings.get(position);

                vh.typeView.setText(parking.getType(mContext));
                Drawable bgColor;
                Drawable levelIcon;
                int color;
                // There are three styles. A costationnement parking gets red with the off pin. A
                // version 3.0 parking gets darker blue with the level 0 icon when the account
                // feature is present. Any other parking gets green or its custom color, and
                // Color.parseColor throws IllegalArgumentException on text it cannot parse.
                if (parking.isCostationnement()) {
                    bgColor = mContext.getResources().getDrawable(R.drawable.ic_pin_off_32dp);
                    levelIcon = mContext.getResources().getDrawable(R.drawable.ic_pin_mask);
                    color = mContext.getResources().getColor(R.color.red_circle);
                    vh.typeView.setTextColor(mContext.getResources().getColor(R.color.red_circle));
                } else if (parking.isParkingVersion3Point0() && App.containsAccountFeature()) {
                    color = mContext.getResources().getColor(R.color.darker_blue);
                    bgColor = mContext.getResources().getDrawable(R.drawable.ic_pin_off_white_32dp);
                    levelIcon = mContext.getResources().getDrawable(R.drawable.ic_level0);
                    vh.typeView.setTextColor(color);
                } else {
                    color = mContext.getResources().getColor(R.color.parking_green);
                    if (!TextUtils.isEmpty(parking.getCustomColor())) {
                        color = Color.parseColor(parking.getCustomColor());
                    }
                    bgColor = mContext.getResources().getDrawable(R.drawable.ic_pin_off_white_32dp);
                    levelIcon = mContext.getResources().getDrawable(R.drawable.ic_pin_mask);
                    vh.typeView.setTextColor(color);
                }
                // mutate gives this drawable its own state, so the color filter does not tint
                // other uses of the same resource; SRC_ATOP paints only over the icon's opaque
                // pixels.
                Drawable wrappedDrawable = levelIcon.mutate();
                wrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                // LayerDrawable draws in array order, so the tinted icon lies under the pin image.
                Drawable[] layers = new Drawable[2];
                layers[0] = wrappedDrawable;
                layers[1] = bgColor;
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                vh.imageView.setImageDrawable(layerDrawable);

                vh.nameView.setText(parking.getName());
                vh.addressView.setText(parking.getStreetAddress());
                vh.zipcodeView.setText(parking.getZipCode() + " " + parking.getCity());
            } else {
                // Address rows fill only the address and city texts.
                Place place = mPlaces.get(position - mParkings.size());

                vh.addressView.setText(place.getAddress());
                vh.zipcodeView.setText(place.getCity());
            }

            return convertView;
        }

        private static class ViewHolder {

            public ImageView imageView;
            public TextView nameView;
            public TextView typeView;
            public TextView addressView;
            public TextView zipcodeView;

            public ViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(com.mikepenz.materialdrawer.R.id.image);
                typeView = (TextView) convertView.findViewById(R.id.item_parking_type);
                nameView = (TextView) convertView.findViewById(R.id.infobox_name);
                addressView = (TextView) convertView.findViewById(R.id.item_address);
                zipcodeView = (TextView) convertView.findViewById(R.id.item_zipcode);
            }
        }

    }

}
