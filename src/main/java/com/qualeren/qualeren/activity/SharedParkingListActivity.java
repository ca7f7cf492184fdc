/*
 * Lists the shared parkings passed in an Intent, with one row per subscription instead of one per
 * parking. A parking with n subscriptions fills n consecutive rows. The adapter and the click
 * listener map a row position back to its parking by running totals of subscription counts, and to
 * the subscription by walking the subscriptions in order. A row shows the parking name and either
 * the parking's current event causes or that row's subscription name. Tapping a row opens
 * SharedParkingDetailActivity for its parking.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.sharedparking.SharedParking;
import com.qualeren.qualeren.model.sharedparking.SharedParkingEvent;
import com.qualeren.qualeren.view.StateToolbar;

import java.util.ArrayList;

public class SharedParkingListActivity extends VinciActivity {

    private static final String LOG_TAG = SharedParkingListActivity.class.getSimpleName();

    private ListView mSharedParkingListView;
    private ArrayList<SharedParking> mSharedParkings;
    private ParkingAdapter mAdapter;

    public static Intent makeIntent(Context context, ArrayList<SharedParking> sharedParkings) {

        Intent intent = new Intent(context, SharedParkingListActivity.class);
        // onCreate reads the list back under this same key as a Serializable extra.
        intent.putExtra("SHARED_PARKING_LIST_EXTRA", sharedParkings);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shared_parking_list);

        setUpToolbar();

        mSharedParkings = (ArrayList<SharedParking>) getIntent().getSerializableExtra("SHARED_PARKING_LIST_EXTRA");

        Log.d(LOG_TAG, "Number of parkings : " + mSharedParkings.size());

        mSharedParkingListView = (ListView) findViewById(R.id.shared_parking_list_listview);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.divider_color));
        mSharedParkingListView.setDivider(divider);
        // Draws 1-pixel dividers between rows.
        mSharedParkingListView.setDividerHeight(1);

        mSharedParkingListView.setBackgroundColor(getResources().getColor(R.color.background_color));


        mSharedParkingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Finds the parking that owns the tapped row, using the same running-total rule as
                // getItem. With subscription counts 2, 0 and 3, the totals are 2, 2 and 5, so
                // position 1 maps to the first parking and position 3 to the third. A parking with
                // no subscriptions is never chosen. If no total exceeds position, parking stays
                // null and null is passed to makeIntent.
                int nextSum = 0;
                SharedParking parking = null;
                for (int i = 0; i < mSharedParkings.size(); i++) {
                    nextSum += mSharedParkings.get(i).getSubscriptions().size();
                    if (nextSum > position){
                        parking = mSharedParkings.get(i);
                        break;
                    }
                }

                startActivity(SharedParkingDetailActivity.makeIntent(SharedParkingListActivity.this, parking));
            }
        });

        mAdapter = new ParkingAdapter();
        mSharedParkingListView.setAdapter(mAdapter);
    }

    private void setUpToolbar() {

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.state_toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();
        getSupportActionBar().setTitle(getString(R.string.top_menu_shared_parkings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads mSharedParkings live on every call, so the row count and the mapping follow the list
     * as it is at that moment.
     */
    class ParkingAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // The row count is the total number of subscriptions; counts 2, 0 and 3 give 5 rows.
            int count = 0;
            for (SharedParking parking : mSharedParkings) {
                count += parking.getSubscriptions().size();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {

           int nextSum = 0;
            for (int i = 0; i < mSharedParkings.size(); i++) {
                nextSum += mSharedParkings.get(i).getSubscriptions().size();
                if (nextSum > position)
                    return mSharedParkings.get(i);
            }

            return null;
        }

        /**
         * Not an Adapter override; it returns the subscription shown on a row by counting a flat
         * index across all subscriptions. With counts 2, 0 and 3, indexes 0 and 1 belong to the
         * first parking, and index 3 is the third parking's subscription at j = 1. Past the end it
         * returns null.
         */
        public Object getSecondaryItem(int position) {

            int index = 0;
            for (int i = 0; i < mSharedParkings.size(); i++) {
                for (int j = 0; j < mSharedParkings.get(i).getSubscriptions().size(); j++) {
                    if (index == position)
                        return mSharedParkings.get(i).getSubscriptions().get(j);
                    index++;
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            if (convertView == null) {
                // Reuses a recycled row when one is given. A new row is inflated with no parent,
                // so the layout params of the item layout's root are not applied.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_shared_parking, null);
            }

            SharedParking parking = (SharedParking) getItem(position);
            // The subscription entries are cast to String here.
            String subName = (String) getSecondaryItem(position);

            TextView nameTextView = (TextView) convertView.findViewById(R.id.shared_parking_name);
            nameTextView.setText(parking.getName());

            // If the parking has current events, each of its rows shows every event cause, one per
            // line, in place of the subscription name. Otherwise the row shows its own
            // subscription name. Every line ends with a newline.
            StringBuilder eventCauses = new StringBuilder();
            ArrayList<SharedParkingEvent> events = parking.getCurrentEvents();
            if (events.size() > 0){
                for (SharedParkingEvent event: events) {
                    eventCauses.append(event.getCause() + "\n");
                }
            } else {
                eventCauses.append(subName + "\n");
            }
            TextView infoTextView = (TextView) convertView.findViewById(R.id.shared_parking_info);
            infoTextView.setText(eventCauses.toString());

            return convertView;
        }
    }
}
