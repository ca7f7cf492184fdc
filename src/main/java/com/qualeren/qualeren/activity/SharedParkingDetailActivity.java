/*
 * Shows one shared parking, passed in through the launching Intent, together with a Parking row
 * looked up in the local database by the same code. onCreate reads the extra and runs the database
 * query first, then inflates the layout, titles the toolbar with the shared parking's name,
 * creates the manager and fills the text views. The shared parking supplies the name, slot, level,
 * spot and digicode text. The database Parking supplies the address and the coordinates, phone and
 * distance that the DetailActivity hooks use. The open button hands the shared parking to
 * SharedParkingManager.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.sharedparking.SharedParking;
import com.qualeren.qualeren.sharedparking.SharedParkingManager;
import com.qualeren.qualeren.view.StateToolbar;

import java.sql.SQLException;
import java.util.List;

public class SharedParkingDetailActivity extends DetailActivity {

    private static final String LOG_TAG = SharedParkingDetailActivity.class.getSimpleName();

    private SharedParking mSharedParking;
    private Parking mParking;

    private SharedParkingManager mSharedParkingManager;

    /**
     * Stores the parking under the "parking" key, which getParking reads back with
     * getSerializableExtra, so the two keys must stay the same.
     */
    public static Intent makeIntent(Context context, SharedParking parking) {

        Intent intent = new Intent(context, SharedParkingDetailActivity.class);
        intent.putExtra("parking", parking);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before setContentView and setUpToolbar because the toolbar title comes from
        // mSharedParking. If no Parking row is found, finish() only schedules closing, so the rest
        // of onCreate still runs with mParking null.
        getParking();

        setContentView(R.layout.activity_shared_parking_detail);

        setUpToolbar(mSharedParking.getName());

        // open relies on this field, so it is only usable after onCreate has reached this line.
        mSharedParkingManager = new SharedParkingManager(this);

        Log.d(LOG_TAG, "Display parking : " + mSharedParking.getName() + " (" + mSharedParking.getCode() + ")");

        setView();

        setParkingInfo();
    }

    /**
     * Reads the extra, then asks the Parking table for rows whose "code" column equals the shared
     * parking's code and keeps the first match. When App.getLastLocation() equals "fr", "00" is
     * appended first, so a code "1234" is looked up as "123400". On SQLException only the stack
     * trace is printed and mParking stays null.
     */
    private void getParking() {

        mSharedParking = (SharedParking) getIntent().getSerializableExtra("parking");
        try {

            String code = mSharedParking.getCode();

            if (App.getLastLocation().equals("fr"))
                code += "00";

            // An equality query on the code column can return several rows; any after the first
            // are ignored.
            List<Parking> parkings = App.getHelper().getParkingDao().queryForEq("code", code);

            if (parkings.size() > 0) {

                mParking = parkings.get(0);
                Log.d(LOG_TAG, "Found info for " + mParking.getName());

            } else {
                Log.d(LOG_TAG, "Could not find a parking with requested id");
                finish();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * getSupportActionBar() returns the toolbar only after setSupportActionBar, so the title and
     * up-arrow calls must follow it.
     */
    private void setUpToolbar(String title) {

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.state_toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * With no Parking row the call is skipped and no distance is computed.
     */
    @Override
    protected void computeDistance(Location userLocation) {
        if (mParking != null)
            mParking.computeDistanceToUser(userLocation);
    }

    /**
     * Falls back to 0 when no Parking row was found, so callers get a coordinate of 0 instead of
     * null; longitude below works the same way.
     */
    @Override
    protected Double getItemLatitude() {
        return mParking != null ? mParking.getLatitude() : 0;
    }

    @Override
    protected Double getItemLongitude() {
        return mParking != null ? mParking.getLongitude() : 0;
    }

    @Override
    protected String getItemPhone() {
        // An empty string stands for "no phone" when no Parking row was found.
        return mParking != null ? mParking.getPhone() : "";
    }

    public void displayContact(View view) {

        // Starts the contact screen without any extras, so nothing about this parking is passed
        // on.
        Intent intent = new Intent(this, SharedParkingContactActivity.class);
        startActivity(intent);
    }

    /**
     * Has two independent halves, one filled from the shared parking and one from the database
     * Parking, each with its own null check, so either one can be shown without the other.
     */
    private void setParkingInfo() {

        if (mSharedParking != null) {

            TextView nameTextView = (TextView) findViewById(R.id.shared_parking_detail_name_textview);
            nameTextView.setText(mSharedParking.getName());

            TextView spotInfo1Textview = (TextView) findViewById(R.id.shared_parking_detail_spot_info1_textview);
            TextView spotInfo2Textview = (TextView) findViewById(R.id.shared_parking_detail_spot_info2_textview);
            TextView digicodeTextview = (TextView) findViewById(R.id.shared_parking_detail_digicode_textview);

            //Show spot info
            if (mSharedParking.isFreeSlot()) {

                // A free-slot parking has no fixed spot, so the second line is hidden and the
                // first holds a single message coloured entirely in primary.
                spotInfo2Textview.setVisibility(View.GONE);
                SpannableStringBuilder str = new SpannableStringBuilder();
                str.append(getResources().getString(R.string.shared_parking_free_slots));
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spotInfo1Textview.setText(str);

            } else {

                // Otherwise both lines are shown: the level on the first and the spot range on the
                // second.
                spotInfo2Textview.setVisibility(View.VISIBLE);

                SpannableStringBuilder str = new SpannableStringBuilder();
                String levelHeader = getResources().getString(R.string.shared_parking_area_level) + " ";
                str.append(levelHeader);
                // Each line is a header in primary followed by a value in black_text; the spans
                // cover [0, header length) and [header length, end). A 6-character header with the
                // value "2" gets the spans 0–6 and 6–7.
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), 0, levelHeader.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.append(String.valueOf(mSharedParking.getAreaLevel()));
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_text)), levelHeader.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spotInfo1Textview.setText(str);

                SpannableStringBuilder str2 = new SpannableStringBuilder();
                String spotsHeader = getResources().getString(R.string.shared_parking_spot) + " ";
                str2.append(spotsHeader);
                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), 0, spotsHeader.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The shared_parking_area format string receives areaMin and areaMax as strings,
                // in that order.
                str2.append(String.format(getResources().getString(R.string.shared_parking_area), String.valueOf(mSharedParking.getAreaMin()), String.valueOf(mSharedParking.getAreaMax())));
                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_text)), spotsHeader.length(), str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spotInfo2Textview.setText(str2);
            }

            //Show digicode
            SpannableStringBuilder str = new SpannableStringBuilder();
            String digicodeHeader = getResources().getString(R.string.shared_parking_digicode) + " ";
            str.append(digicodeHeader);
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), 0, digicodeHeader.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.append(mSharedParking.getDigicode());
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_text)), digicodeHeader.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            digicodeTextview.setText(str);
        }

        if (mParking != null) {

            TextView addressTextView = (TextView) findViewById(R.id.shared_parking_detail_address_textview);
            // The address and the city come only from the database row, so they stay unset when no
            // match was found.
            addressTextView.setText(mParking.getStreetAddress());

            TextView zipCodeCity = (TextView) findViewById(R.id.shared_parking_detail_zipcode_city_textview);
            zipCodeCity.setText(mParking.getZipCode() + " " + mParking.getCity());
        }
    }

    public void open(View view) {

        // The click is ignored when there is no shared parking.
        if (mSharedParking != null)
            mSharedParkingManager.open(mSharedParking);
    }
}
