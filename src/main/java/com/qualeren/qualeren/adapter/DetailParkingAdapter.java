/*
 * Fills a parking detail screen from a Parking object. The constructor binds the views once from
 * the given root view and sets their typefaces; each populateDetailView call then loads a
 * configuration keyed by the last known location and fills a fixed sequence of cells: type and
 * name, availability, prices, opening hours, payment and amenity icons, access, address, phone,
 * mark, shop and a link cell. Taps on itinerary, booking, shop itinerary and link buttons go to an
 * optional OnDetailParkingButtonListener, while phone taps open the dialer directly. Icon and
 * price rows are added to containers rather than replacing what is there, so reset must run
 * between two populate calls. Shop opening times arrive as JSON and become one text line per day.
 */
package com.qualeren.qualeren.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.ConfigHandler;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.configuration.map.VPMenuParkingConfiguration;
import com.qualeren.qualeren.utils.AvailabilitiesFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Keeps references to the views of one detail layout and rewrites them for each parking; an
 * instance stays tied to the root view given at construction.
 */
public class DetailParkingAdapter
{
    /**
     * Optional; each click handler checks it for null when tapped, so it may be set before or
     * after populateDetailView.
     */
    private OnDetailParkingButtonListener mOnDetailParkingButtonListener;
    /**
     * Used for resources, font assets, inflation and starting the dialer activity.
     */
    private Context mContext;
    /**
     * Every id looked up in holdViews is searched for under this view.
     */
    private ViewGroup mRootView;

    private TextView mParkingTypeTextView;
    private TextView mParkingPriceTitleTextView;
    private TextView mParkingOpeningTitleTextView;
    private TextView mParkingPaymentMeansTitleTextview;
    private TextView mParkingAccessTitleTextView;
    private TextView mParkingIncludesTitleTextview;
    private TextView mParkingContactTitleTextView;
    private TextView mParkingAddressTitleTextView;
    private ImageView mParkingPhoneImageView;
    private ImageView mParkingItineraryImageView;

    private TextView mParkingNameTextView;
    private TextView mParkingAddressTextView;
    private TextView mParkingAddress2TextView;
    private TextView mParkingOpeningDayTextView;
    private TextView mParkingOpeningWeekTextView;
    private TextView mParkingStayRestrictionsTextView;
    /**
     * Receives one ImageView per accepted payment method; its parent is hidden when nothing was
     * added.
     */
    private LinearLayout mPaymentContainer;
    /**
     * Wrapping row of amenity icons, filled by addIncludeImageView and emptied by reset.
     */
    private FlowLayout mIncludesContainer;
    private TextView mParkingElevatorTextView;
    private TextView mParkingHeightRestrictionTextView;
    private TextView mParkingNumberTextView;

    private TextView mParkingIndicationPriceTextView;
    private TextView mParkingGplTextView;

    private ImageView mParkingLogoImageView;

    private TextView mParkingAvailabilitiesTitleTextView;
    private TextView mParkingAvailabilitiesTextView;
    private ImageView mAlertImageView;
    private ImageView mParkingBookingImageView;
    /**
     * addBasePrices inserts extra price rows at its front; reset removes every child except the
     * last.
     */
    private LinearLayout mPricesContainer;
    private TextView mParkingFifteenMinutesTitleTextView;
    private TextView mParkingFifteenMinutesPriceTextView;
    /**
     * populateCell4 always hides it; its end-side arrow drawable is switched between white and
     * black by addBasePrices, reducePriceList and reset.
     */
    private TextView mParkingSeeMorePriceTextView;

    /** CELL 11 : SHOP **/
    private TextView mShopTitleTextView;
    private TextView mShopInfoTextView;
    private ImageView mShopPhoneImageView;
    private ImageView mShopItineraryImageView;

    /** CELL 12 : OpN'Go **/
    private TextView mOpNGoTitleTextView;
    private TextView mOpNGoTextView;
    private ImageView mOpNGoImageView;

    /**
     * Hidden when the parking has no phone; the whole container is the tap target that opens the
     * dialer.
     */
    private View mCell9Container;//Phone
    /**
     * Access cell, hidden only when there is neither an elevator nor a height limit.
     */
    private View mCell8Container;
    private View mCell10Container; //Parkmark
    private View mCell11Container; //Shop
    private View mCell12Container; // OpNGo

    /**
     * Looked up with the same id as mParkingIndicationPriceTextView, so both fields address one
     * view: displayMainPrice sets its text, while populateCell4 and displayPriceNotAvailable set
     * its visibility.
     */
    private TextView mPriceIndicationTextView;

    /**
     * holdViews must fill the fields before setUpCustomFont applies typefaces to them; nothing is
     * shown until populateDetailView is called.
     */
    public DetailParkingAdapter(Context context, ViewGroup rootView)
    {
        mContext = context;
        mRootView = rootView;
        holdViews();
        setUpCustomFont();
    }

    /**
     * Handlers already attached read this field when clicked instead of capturing a listener, so
     * replacing it takes effect on the next tap.
     */
    public void setOnDetailParkingButtonClickListener(OnDetailParkingButtonListener listener)
    {
        mOnDetailParkingButtonListener = listener;
    }

    /**
     * findViewById returns null for an id that is not under mRootView, so the layout needs each of
     * these ids or later setText and setVisibility calls throw NullPointerException.
     */
    private void holdViews()
    {
        mParkingTypeTextView = (TextView) mRootView.findViewById(R.id.parking_detail_type_textview);
        mParkingNameTextView = (TextView) mRootView.findViewById(R.id.parking_detail_name_textview);
        mParkingAvailabilitiesTextView = (TextView) mRootView.findViewById(R.id.parking_detail_counts_textview);
        mParkingAddressTextView = (TextView) mRootView.findViewById(R.id.parking_detail_address_textview);
        mParkingAddress2TextView = (TextView) mRootView.findViewById(R.id.parking_detail_address_textview2);
        mParkingPriceTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_tarif_title_textview);
        mParkingFifteenMinutesTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_fifteen_minutes_title_textview);
        mParkingFifteenMinutesPriceTextView = (TextView) mRootView.findViewById(R.id.parking_detail_fifteen_minutes_price_textview);
        mParkingSeeMorePriceTextView = (TextView) mRootView.findViewById(R.id.parking_detail_see_more_price_textview);
        mParkingOpeningTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_open_title_textview);
        mParkingOpeningDayTextView = (TextView) mRootView.findViewById(R.id.parking_detail_open_week_textview);
        mParkingOpeningWeekTextView = (TextView) mRootView.findViewById(R.id.parking_detail_open_week_textview2);
        mParkingStayRestrictionsTextView = (TextView) mRootView.findViewById(R.id.parking_detail_stay_restrictions_textview);
        mParkingPaymentMeansTitleTextview = (TextView) mRootView.findViewById(R.id.parking_detail_paiement_title_textview);
        mParkingIncludesTitleTextview = (TextView) mRootView.findViewById(R.id.parking_detail_includes_title_textview);
        mParkingAccessTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_access_title_textview);
        mParkingElevatorTextView = (TextView) mRootView.findViewById(R.id.parking_detail_access_elevator_textview);
        mParkingHeightRestrictionTextView = (TextView) mRootView.findViewById(R.id.parking_detail_height_restrictions_textview);
        mParkingContactTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_contact_title_textview);
        mParkingNumberTextView = (TextView) mRootView.findViewById(R.id.parking_detail_phone_textview);
        mParkingAvailabilitiesTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_availabilities_title_textview);
        mParkingAddressTitleTextView = (TextView) mRootView.findViewById(R.id.parking_detail_address_title_textview);
        mParkingIndicationPriceTextView = (TextView) mRootView.findViewById(R.id.parking_detail_indication_price_textview);
        mParkingGplTextView = (TextView) mRootView.findViewById(R.id.parking_detail_gpl_textview);
        mPriceIndicationTextView = (TextView) mRootView.findViewById(R.id.parking_detail_indication_price_textview);
        mShopTitleTextView = (TextView) mRootView.findViewById(R.id.cell_11_title_textview);
        mShopInfoTextView = (TextView) mRootView.findViewById(R.id.cell_11_info_textview);
        mOpNGoTextView = (TextView) mRootView.findViewById(R.id.cell_12_info_textview);
        mOpNGoTitleTextView = (TextView) mRootView.findViewById(R.id.cell_12_title_textview);

        mAlertImageView = (ImageView) mRootView.findViewById(R.id.parking_detail_alert_imageview);
        mParkingItineraryImageView = (ImageView) mRootView.findViewById(R.id.parking_detail_itinerary_imageview);
        mParkingPhoneImageView = (ImageView) mRootView.findViewById(R.id.parking_detail_parking_phone_imageview);
        mParkingBookingImageView = (ImageView) mRootView.findViewById(R.id.parking_detail_booking_imageview);
        mParkingLogoImageView = (ImageView) mRootView.findViewById(R.id.parking_detail_logo_imageview);
        mShopItineraryImageView = (ImageView) mRootView.findViewById(R.id.cell_11_itinerary_imageview);
        mShopPhoneImageView = (ImageView) mRootView.findViewById(R.id.cell_11_phone_imageview);
        mOpNGoImageView = (ImageView) mRootView.findViewById(R.id.cell_12_itinerary_imageview);

        mPricesContainer = (LinearLayout) mRootView.findViewById(R.id.parking_detail_indication_prices_container);
        mPaymentContainer = (LinearLayout) mRootView.findViewById(R.id.parking_detail_paiement_container);
        mIncludesContainer = (FlowLayout) mRootView.findViewById(R.id.parking_detail_includes_container);

        mCell9Container = mRootView.findViewById(R.id.cell_9_parking_detail_phone_container);
        mCell8Container = mRootView.findViewById(R.id.parking_detail_access_container) ;
        mCell10Container = mRootView.findViewById(R.id.cell_10_parkmark_container);
        mCell11Container = mRootView.findViewById(R.id.cell_11_shop_container);
        mCell12Container = mRootView.findViewById(R.id.cell_12_opngo_container);
        mParkingParkMarkImageView = (ImageView) mRootView.findViewById(R.id.cell_10_parkmark_imageview);
    }


    /**
     * Section titles get the bold face and values the regular face; each call creates new Typeface
     * objects from font files in the app assets.
     */
    private void setUpCustomFont()
    {
        Typeface fontBold = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/IndigoSansBold.otf");
        Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/IndigoSansRegular.otf");

        Typeface fontLight = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/IndigoSansLight.otf");

        Typeface fontThin = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/IndigoSansLight.otf");

        mParkingTypeTextView.setTypeface(fontBold);
        mParkingPriceTitleTextView.setTypeface(fontBold);
        mParkingOpeningTitleTextView.setTypeface(fontBold);
        mParkingPaymentMeansTitleTextview.setTypeface(fontBold);
        mParkingAccessTitleTextView.setTypeface(fontBold);
        mParkingIncludesTitleTextview.setTypeface(fontBold);
        mParkingContactTitleTextView.setTypeface(fontBold);
        mParkingAvailabilitiesTitleTextView.setTypeface(fontBold);
        mParkingAddressTitleTextView.setTypeface(fontBold);
        mShopTitleTextView.setTypeface(fontBold);
        mOpNGoTitleTextView.setTypeface(fontBold);

        mParkingNameTextView.setTypeface(fontRegular);
        mParkingAddressTextView.setTypeface(fontRegular);
        mParkingAddress2TextView.setTypeface(fontRegular);
        mParkingOpeningDayTextView.setTypeface(fontRegular);
        mParkingOpeningWeekTextView.setTypeface(fontRegular);
        mParkingElevatorTextView.setTypeface(fontRegular);
        mParkingHeightRestrictionTextView.setTypeface(fontRegular);
        mParkingNumberTextView.setTypeface(fontRegular);
        mParkingSeeMorePriceTextView.setTypeface(fontRegular);
        mParkingGplTextView.setTypeface(fontRegular);

        mShopInfoTextView.setTypeface(fontRegular);
        mOpNGoTextView.setTypeface(fontRegular);

        mParkingAvailabilitiesTextView.setTypeface(fontRegular);
        mParkingFifteenMinutesPriceTextView.setTypeface(fontRegular);
        mParkingFifteenMinutesTitleTextView.setTypeface(fontRegular);
        mParkingIndicationPriceTextView.setTypeface(fontRegular);
    }
    /**
     * Prefix of the per-location string resource name built in getPriceIndicationResourceId.
     */
    private String BASE_PRICE_INDICATION = "price_indication_";
    /**
     * Set on each populateDetailView; populateCell2 reads it for the booking icon, so no cell may
     * be filled before it is loaded.
     */
    private VPMenuParkingConfiguration configuration;

    /**
     * Fills the cells in a fixed order for one parking. Payment, amenity and price rows are added,
     * not replaced, so call reset before populating again or rows from the previous parking stay
     * beside the new ones.
     */
    public void populateDetailView(Parking parking)
    {
        // Keyed by App.getLastLocation, so the configuration follows whichever location is current
        // at populate time.
        configuration =  ConfigHandler.load(App.getLastLocation(), "VPMenuParking.json", VPMenuParkingConfiguration.class);
        populateCell1(parking);
        populateCell2(parking);
        populateCell3(parking);
        populateCell4(parking);
        populateCell5(parking);
        populateCell6(parking);
        populateCell7(parking);
        populateCell8(parking);
        populateCell8bis(parking);
        populateCell9(parking);
        populateCell10(parking);
        populateCell11(parking);
        populateOpNGoCell(parking);
    }

    /**
     * Picks the type label colour by priority: costationnement first, then a non-empty custom
     * colour string, then the version 3.0 colour when the app has the account feature, else the
     * default colour. Example: a costationnement parking that also has a custom colour still gets
     * the costationnement colour.
     */
    private void populateCell1(Parking parking)
    {
        if (parking.isCostationnement())
        {
            mParkingTypeTextView.setTextColor(mContext.getResources().getColor(R.color.parking_type_color_costationnement));
        }
        else if (!TextUtils.isEmpty(parking.getCustomColor()))
        {
            // Color.parseColor accepts strings such as "#RRGGBB" and throws
            // IllegalArgumentException for text it cannot parse.
            mParkingTypeTextView.setTextColor(Color.parseColor(parking.getCustomColor()));
        }
        else if (parking.isParkingVersion3Point0() && App.containsAccountFeature())
        {
            mParkingTypeTextView.setTextColor(mContext.getResources().getColor(R.color.parking_type_color_version_3_point_0));
        }
        else
        {
            mParkingTypeTextView.setTextColor(mContext.getResources().getColor(R.color.parking_type_color_oti));
        }

        mParkingTypeTextView.setText(parking.getType(mContext));

        mParkingNameTextView.setText(parking.getName());

        if (!TextUtils.isEmpty(parking.getLogoFilename()))
        {
            // Lowercased because Android resource names are lowercase; getIdentifier returns 0
            // when the package has no drawable by that name.
            int drawableResourceId = mContext.getResources().getIdentifier(parking.getLogoFilename().toLowerCase(), "drawable", mContext.getPackageName());
            mParkingLogoImageView.setImageDrawable(mContext.getResources().getDrawable(drawableResourceId));
        }
        else
        {
            // Default logo, used when the parking has no logo name.
            mParkingLogoImageView.setImageResource(R.drawable.vinci_assurancetourix_logo);
        }
    }

    /**
     * An available-places value of -1 means unknown, and data last updated more than 300000 ms
     * (five minutes) ago counts as stale; either case shows the unknown title and only the total
     * capacity.
     */
    private void populateCell2(Parking parking)
    {
        int number = parking.getAvailablePlaces();
        // The timestamp is subtracted from currentTimeMillis, so it is read as epoch milliseconds.
        boolean isDateOutdated = (System.currentTimeMillis() - parking.getPlacesLastUpdatedAt()) > 300000;
        if (number == -1 || isDateOutdated)
        {
            mParkingAvailabilitiesTitleTextView.setText(R.string.parking_detail_availabilities_title_unknown);
        }
        else
        {
            mParkingAvailabilitiesTitleTextView.setText(R.string.parking_detail_availabilities_title);
        }

        if (parking.isCostationnement())
        {
            mParkingAvailabilitiesTextView.setText(R.string.adapter_parking_capacity_costationnement);
        }
        else
        {
            // The shown count is the approximation returned by AvailabilitiesFormatter, not the
            // raw value. Example: fresh data with a total of 200 shows "<approximation> / 200",
            // while unknown or stale data shows just "200".
            number = AvailabilitiesFormatter.getAvailabilitiesApproximation(number);
            mParkingAvailabilitiesTextView.setText((number == -1 || isDateOutdated ? "" : number + " / ") + parking.getNumberOfSpots());
        }

        // Uses the raw count again, not the approximation. The alert icon is hidden for
        // costationnement, unknown or stale data; otherwise 3 places gives the very-few icon and 5
        // or more gives the other icon.
        if (parking.isCostationnement() || parking.getAvailablePlaces() == -1 || isDateOutdated)
        {
            mAlertImageView.setVisibility(View.GONE);
        }
        else
        {
            mAlertImageView.setVisibility(View.VISIBLE);
            mAlertImageView.setImageResource(parking.getAvailablePlaces() < 5 ? R.drawable.very_few_icon : R.drawable.not_that_much_icon);
        }

        Resources resources = mContext.getResources();
        setIcon(resources, mParkingItineraryImageView, R.drawable.place, R.color.vp_icons);
        // The booking icon resource comes from the location configuration loaded in
        // populateDetailView.
        setIcon(resources, mParkingBookingImageView, configuration.getGarageBookingIconResId(mContext), R.color.vp_icons);
        setButtonCell2Listeners(parking);

        // The booking listener is attached even while the button is hidden.
        mParkingBookingImageView.setVisibility(!parking.hasSpotBooking() ? View.GONE : View.VISIBLE);
    }

    /**
     * The handlers capture the parking passed in, and each populate call replaces the earlier
     * listeners, so taps always refer to the latest parking.
     */
    private void setButtonCell2Listeners(final Parking parking)
    {
        mParkingItineraryImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != mOnDetailParkingButtonListener)
                {
                    mOnDetailParkingButtonListener.onItineraryButtonClick(parking);
                }
            }
        });

        mParkingBookingImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != mOnDetailParkingButtonListener)
                {
                    mOnDetailParkingButtonListener.onSpotBookingButtonClick(parking);
                }
            }
        });
    }

    /**
     * Tints the icon with the colour resource in MULTIPLY mode, where each channel is multiplied
     * by the colour: white parts take the colour and transparent parts stay transparent. Also sets
     * the common cell2_icon_background behind it.
     */
    private void setIcon(Resources resources, ImageView imageView, int idIcon, int idColor)
    {
        Drawable iconDrawable = resources.getDrawable(idIcon);
        ColorFilter filter = new PorterDuffColorFilter(resources.getColor(idColor), PorterDuff.Mode.MULTIPLY);
        iconDrawable.setColorFilter(filter);
        imageView.setBackgroundDrawable(resources.getDrawable(R.drawable.cell2_icon_background));
        imageView.setImageDrawable(iconDrawable);
    }

    /**
     * Main price: price_1 with duration_1 when price_1 is positive, else the 24-hour price, else
     * the not-available text. Example: duration_1 = 15 and price_1 = 2.5 gives duration_param_min
     * with 15 and the euro-formatted 2.5.
     */
    private void populateCell3(Parking parking)
    {
        String duration = null;
        double price = 0;
        if (parking.getPrice_1() > 0)
        {
            duration = formatDuration(parking.getDuration_1());
            price = parking.getPrice_1();
            displayMainPrice(duration, price);
        }
        else if (parking.getPrice_24_hours() > 0)
        {
            duration = mContext.getString(R.string.duration_param_hours, 24);
            price = parking.getPrice_24_hours();
            displayMainPrice(duration, price);
        }
        else
        {
            displayPriceNotAvailable();
        }
    }

    /**
     * Whichever duration was chosen is written into the fifteen-minutes title and price views.
     */
    private void displayMainPrice(String duration, double price)
    {
        mParkingFifteenMinutesTitleTextView.setText(duration);
        mParkingFifteenMinutesPriceTextView.setText(getFormattedPrice(price));
        mPriceIndicationTextView.setText(getCorrectPriceIndication());
    }

    /**
     * Falls back to price_indication_0 when the current location has no string of its own.
     */
    private String getCorrectPriceIndication()
    {
        int resourceId = getPriceIndicationResourceId();
        return resourceId == 0 ? mContext.getString(R.string.price_indication_0) : mContext.getString(resourceId);
    }

    /**
     * Builds the name from the prefix plus the lowercased location; for example, location "ABC"
     * gives price_indication_abc. getIdentifier returns 0 when no such string exists. A null
     * location is replaced first, so toLowerCase never runs on null.
     */
    private int getPriceIndicationResourceId()
    {
        String locationHandle = App.getLastLocation();
        locationHandle = locationHandle == null ? "" : locationHandle.toLowerCase();
        String localizedPriceIndicationStringKey = BASE_PRICE_INDICATION + locationHandle;
        return mContext.getResources().getIdentifier(localizedPriceIndicationStringKey, "string", mContext.getPackageName());
    }

    /**
     * Same lookup pattern as the price indication, but the location is joined with an underscore,
     * and a null location uses the bare key.
     */
    private void displayPriceNotAvailable()
    {
        String localizedPricesNotAvailableStringKey = "prices_not_available";
        if (null != App.getLastLocation())
        {
            localizedPricesNotAvailableStringKey += "_" + App.getLastLocation().toLowerCase();
        }
        int id = mContext.getResources().getIdentifier(localizedPricesNotAvailableStringKey, "string", mContext.getPackageName());
        // If no string key found (in case of missing translation as example) set default text
        if (id == 0)
        {
            id = R.string.prices_not_available_0;
        }
        // Clears the price text and hides the indication line, so the cell shows only the
        // not-available message.
        mParkingFifteenMinutesTitleTextView.setText(id);
        mParkingFifteenMinutesPriceTextView.setText("");
        mPriceIndicationTextView.setVisibility(View.GONE);
    }

    /**
     * Formats a duration given in minutes. Below 60 it uses minutes, an exact multiple of 60 uses
     * hours, and anything else uses hours and minutes. Examples: 45 gives min(45), 120 gives
     * hours(2), 90 gives hours_min(1, 30).
     */
    private String formatDuration(int duration)
    {
        String description;

        if (duration < 60)
        {
            description = mContext.getString(R.string.duration_param_min, duration);
        }
        else
        {
            int minute = duration%60;
            if ( minute == 0)
            {
                description = mContext.getString(R.string.duration_param_hours, duration/60);
            }
            else
            {
                // duration minus the remainder is an exact multiple of 60, so this equals duration
                // / 60.
                int hour = (duration - minute) / 60;
                description = mContext.getString(R.string.duration_param_hours_min, hour, minute);
            }
        }
        return description;
    }

    /**
     * Indication visibility follows the same three cases as populateCell3, and only the price_1
     * case adds extra rows; the see-more line is hidden in every case.
     */
    private void populateCell4(final Parking parking)
    {
        if (parking.getPrice_1() > 0)
        {
            addBasePrices(parking);
            mParkingIndicationPriceTextView.setVisibility(View.VISIBLE);
        }
        else if (parking.getPrice_24_hours() > 0)
        {
            mParkingIndicationPriceTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mParkingIndicationPriceTextView.setVisibility(View.GONE);
        }

        mParkingSeeMorePriceTextView.setVisibility(View.GONE);
    }

    /**
     * Adds a row for each additional duration/price pair and the 24 hours price.
     *
     * @param parking
     */
    private void addBasePrices(final Parking parking)
    {
        // Rows 2 to 5 need both a positive duration and a positive price, while the 24-hour row
        // needs only a positive price. Each row is inserted at priceCounter, so the rows appear in
        // source order at the top, before children already in the container. Example: only price_3
        // and the 24-hour price give rows at index 0 (duration_3) and index 1 (24 h).
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        int priceCounter = 0;
        boolean userCanExpand = false;
        if (parking.getDuration_2() > 0 && parking.getPrice_2() > 0)
        {
            mPricesContainer.addView(getPriceItem(inflater, parking.getDuration_2(), getFormattedPrice(parking.getPrice_2())), priceCounter++);
            userCanExpand = true;
        }

        if (parking.getDuration_3() > 0 && parking.getPrice_3() > 0)
        {
            mPricesContainer.addView(getPriceItem(inflater, parking.getDuration_3(), getFormattedPrice(parking.getPrice_3())), priceCounter++);
            userCanExpand = true;
        }

        if (parking.getDuration_4() > 0 && parking.getPrice_4() > 0)
        {
            mPricesContainer.addView(getPriceItem(inflater, parking.getDuration_4(), getFormattedPrice(parking.getPrice_4())), priceCounter++);
            userCanExpand = true;
        }

        if (parking.getDuration_5() > 0 && parking.getPrice_5() > 0)
        {
            mPricesContainer.addView(getPriceItem(inflater, parking.getDuration_5(), getFormattedPrice(parking.getPrice_5())), priceCounter++);
            userCanExpand = true;
        }

        if (parking.getPrice_24_hours() > 0)
        {
            mPricesContainer.addView(getPriceItemFor24Hours(getFormattedPrice(parking.getPrice_24_hours()), inflater), priceCounter++);
            userCanExpand = true;
        }

        // The arrow turns white only if at least one row was added; reset turns it back to black.
        if (userCanExpand)
        {
            mParkingSeeMorePriceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_arrow_white, 0);
        }
    }

    /**
     * The format specifier inside double_param_euro decides how many decimals appear.
     */
    private String getFormattedPrice(double price)
    {
        return mContext.getString(R.string.double_param_euro, price);
    }

    private View getPriceItem(LayoutInflater inflater, int duration, String price)
    {
        // Inflated without a parent, so the row takes its layout params from the container when it
        // is added.
        View priceItem = inflater.inflate(R.layout.items_detail_price_indication, null);
        ((TextView) priceItem.findViewById(R.id.items_detail_price_indication_duration_textview)).setText(formatDuration(duration));
        ((TextView) priceItem.findViewById(R.id.items_detail_price_indication_price_textview)).setText(price);
        return priceItem;
    }

    private View getPriceItemFor24Hours(String price, LayoutInflater inflater)
    {
        View priceItem = inflater.inflate(R.layout.items_detail_price_indication, null);
        ((TextView) priceItem.findViewById(R.id.items_detail_price_indication_duration_textview)).setText(mContext.getString(R.string.duration_param_hours, 24));
        ((TextView) priceItem.findViewById(R.id.items_detail_price_indication_price_textview)).setText(price);

        return priceItem;
    }

    /**
     * Shows the title and its parent, then takes one of three paths depending on which helper
     * returns true. Each helper fills its views and reports whether it had data, so the order of
     * the else-if chain decides what appears.
     */
    private void populateCell5(final Parking parking)
    {
        mParkingOpeningTitleTextView.setText(mContext.getString(R.string.parking_detail_open_title));

        ((View)mParkingOpeningTitleTextView.getParent()).setVisibility(View.VISIBLE);

        // Open round the clock every day: the two fixed lines plus any stay restrictions; the
        // day's opening hours are not shown.
        if (setIfOpenAllWeek(parking))
        {
            setIfHasRestrictions(parking);
        }
        else if (setIfHasRestrictions(parking))
        {
            setIfHasOpenHours(parking);
        }
        else if (!setIfHasOpenHours(parking))
        {
            ((View)mParkingOpeningTitleTextView.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Needs both isOpen2424 and isOpen77; otherwise both lines are hidden, so the later helpers
     * start from a hidden state.
     */
    private boolean setIfOpenAllWeek(Parking parking)
    {
        boolean isOpenAllTheWeek = parking.isOpen2424() && parking.isOpen77();

        if (isOpenAllTheWeek)
        {
            mParkingOpeningDayTextView.setText(mContext.getString(R.string.parking_detail_opennd));
            mParkingOpeningWeekTextView.setText(mContext.getString(R.string.parking_detail_openndnd));

            mParkingOpeningDayTextView.setVisibility(View.VISIBLE);
            mParkingOpeningWeekTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mParkingOpeningDayTextView.setVisibility(View.GONE);
            mParkingOpeningWeekTextView.setVisibility(View.GONE);
        }

        return isOpenAllTheWeek;
    }

    /**
     * Only the day line carries the hours text; the week line is hidden in both branches.
     */
    private boolean setIfHasOpenHours(Parking parking)
    {
        boolean hasOpenHours = !TextUtils.isEmpty(parking.getOpenHoursDay());
        if (hasOpenHours)
        {
            mParkingOpeningDayTextView.setText(parking.getOpenHoursDay());
            mParkingOpeningDayTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mParkingOpeningDayTextView.setVisibility(View.GONE);
        }

        mParkingOpeningWeekTextView.setVisibility(View.GONE);

        return hasOpenHours;
    }

    /**
     * Returns whether restriction text was shown; null or empty hides the view.
     */
    private boolean setIfHasRestrictions(Parking parking)
    {
        boolean hasStayRestrictions = !TextUtils.isEmpty(parking.getStayRestrictions());

        if (hasStayRestrictions)
        {
            mParkingStayRestrictionsTextView.setVisibility(View.VISIBLE);
            mParkingStayRestrictionsTextView.setText(parking.getStayRestrictions());
        }
        else
        {
            mParkingStayRestrictionsTextView.setVisibility(View.GONE);
        }

        return hasStayRestrictions;
    }

    /**
     * Icons are added in the order of the checks below. The parent section is hidden when none
     * were added, which relies on reset having emptied the container before.
     */
    private void populateCell6(Parking parking)
    {
        if (parking.hasPaiementMastercard())
        {
            addPaymentImageView(R.drawable.payment_mc);
        }

        if (parking.hasPaiementVisa())
        {
            addPaymentImageView(R.drawable.payment_visa);
        }

        if (parking.hasPaiementTotal())
        {
            addPaymentImageView(R.drawable.payment_total_card);
        }

        if (parking.hasTelepeage())
        {
            // This icon comes from the app configuration instead of a fixed drawable.
            addPaymentImageView(App.getVPConfiguration().getTelepeageRes());
        }

        if (parking.hasPaiementAmex())
        {
            addPaymentImageView(R.drawable.payment_amex);
        }

        if (parking.hasPaiementDebit())
        {
            addPaymentImageView(R.drawable.vp_terminal);
        }

        ((View)mPaymentContainer.getParent()).setVisibility(mPaymentContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the icon at the end of the row with wrap_content size and 9 dp top and right margins.
     */
    private void addPaymentImageView(int resource)
    {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(resource);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int dpValue = 9;
        int marginInPx = convertDpToPx(dpValue);

        // setMargins takes left, top, right, bottom.
        lp.setMargins(0, marginInPx, marginInPx, 0);
        imageView.setLayoutParams(lp);

        mPaymentContainer.addView(imageView);
    }

    /**
     * Amenity icons are added in the order of the checks; a version 3.0 parking with the account
     * feature gets an extra icon before the handicapped one. The section is hidden when no icon
     * was added.
     */
    private void populateCell7(Parking parking)
    {
        mParkingIncludesTitleTextview.setText(mContext.getString(R.string.parking_detail_includes));

        if (parking.hasRechargeElectrique())
        {
            addIncludeImageView(R.drawable.car);
        }

        if (parking.has2Roues())
        {
            addIncludeImageView(R.drawable.motor_bike_icon);
        }

        if (parking.hasToilettes())
        {
            addIncludeImageView(R.drawable.toilet);
        }

        if (parking.hasStationService())
        {
            addIncludeImageView(R.drawable.service_station);
        }

        if (parking.hasGonflage())
        {
            addIncludeImageView(R.drawable.pump);
        }

        if (parking.isParkingVersion3Point0() && App.containsAccountFeature())
        {
            addIncludeImageView(R.drawable.car_wash_to_delete);
        }
        if (parking.hasAccessHandicapped())
        {
            addIncludeImageView(R.drawable.handicapped);
        }

        if (parking.hasLavage())
        {
            addIncludeImageView(R.drawable.car_wash);
        }

        ((View)mIncludesContainer.getParent()).setVisibility(mIncludesContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);

    }

    private void addIncludeImageView(int resource)
    {
        ImageView includeImageView = new ImageView(mContext);
        includeImageView.setImageResource(resource);

        // FlowLayout.LayoutParams so the FlowLayout parent accepts them; the wrap_content constant
        // is the same value whichever LayoutParams class it is read from.
        final FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int dpValue = 9;
        int marginInPx = convertDpToPx(dpValue);

        lp.setMargins(0, marginInPx, marginInPx, 0);
        includeImageView.setLayoutParams(lp);

        mIncludesContainer.addView(includeImageView);
    }

    /**
     * Multiplies by the screen density and adds 0.5 so the cast rounds to nearest. Example: 9 dp
     * at density 1.5 gives 13.5 + 0.5 = 14 px, and at density 2.0 gives 18.5, which truncates to
     * 18 px.
     */
    private int convertDpToPx(int dp)
    {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int)(dp*scale + 0.5f);
    }

    /**
     * A height of -1 means no limit. Otherwise the height goes through double_param_meter and is
     * embedded in the height_restrictions text.
     */
    private void populateCell8(Parking parking)
    {
        if (parking.hasAscenseur())
        {
            mParkingElevatorTextView.setVisibility(View.VISIBLE);
            mParkingElevatorTextView.setText(R.string.parking_detail_access_elevator);
        }
        else
        {
            mParkingElevatorTextView.setVisibility(View.GONE);
        }

        mParkingGplTextView.setVisibility(parking.hasGPL() ? View.VISIBLE : View.GONE);
        if (parking.getHauteurMax() == -1)
        {
            mParkingHeightRestrictionTextView.setVisibility(View.GONE);
        }
        else
        {
            mParkingHeightRestrictionTextView.setText(mContext.getString(R.string.parking_detail_height_restrictions,
                    mContext.getString(R.string.double_param_meter, parking.getHauteurMax())));
            mParkingHeightRestrictionTextView.setVisibility(View.VISIBLE);
        }

        // The GPL line alone does not keep the access container visible; only an elevator or a
        // height limit does.
        mCell8Container.setVisibility(!parking.hasAscenseur() && parking.getHauteurMax() == -1 ? View.GONE : View.VISIBLE);
    }

    private void populateCell8bis(Parking parking)
    {
        mParkingAddressTextView.setText(parking.getStreetAddress());

        // Joined with one space; Java string concatenation turns a null part into the text "null".
        String zipCodeCity = parking.getZipCode() + " " + parking.getCity();
        mParkingAddress2TextView.setText(zipCodeCity);
    }

    /**
     * Hidden for a null or empty phone. A tap starts ACTION_DIAL, which opens the dialer with the
     * number filled in rather than placing the call.
     */
    private void populateCell9(final Parking parking)
    {
        if (TextUtils.isEmpty(parking.getPhone()))
        {
            mCell9Container.setVisibility(View.GONE);
        }
        else
        {
            mCell9Container.setVisibility(View.VISIBLE);
            mParkingNumberTextView.setText(parking.getPhone());

            Resources resources = mContext.getResources();
            setIcon(resources, mParkingPhoneImageView, R.drawable.phone_icon, R.color.vp_icons);

            mCell9Container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + parking.getPhone()));
                    mContext.startActivity(callIntent);
                }
            });
        }

    }

    private void populateCell10(Parking parking)
    {
        mCell10Container.setVisibility(parking.hasParkMark() ? View.VISIBLE : View.GONE);
    }

    private void populateCell11(final Parking parking)
    {
        // Cell visibility depends only on isShopEmpty; the itinerary and phone buttons are each
        // shown or hidden on their own, and their listeners are attached in every case.
        mCell11Container.setVisibility(parking.isShopEmpty() ? View.GONE : View.VISIBLE);

        mShopInfoTextView.setText(shopInfo(parking));

        Resources resources = mContext.getResources();
        setIcon(resources, mShopItineraryImageView, R.drawable.place, R.color.vp_icons);
        mShopItineraryImageView.setVisibility(parking.hasShopLocation() ? View.VISIBLE : View.GONE);

        mShopItineraryImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != mOnDetailParkingButtonListener)
                {
                    mOnDetailParkingButtonListener.onShopItineraryButtonClick(parking);
                }
            }
        });

        setIcon(resources, mShopPhoneImageView, R.drawable.phone_icon, R.color.vp_icons);
        // Shown only for a non-empty shop phone; the handler dials the shop number, not the
        // parking number.
        mShopPhoneImageView.setVisibility(TextUtils.isEmpty(parking.getShop_phone()) ? View.GONE : View.VISIBLE);

        mShopPhoneImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + parking.getShop_phone()));
                mContext.startActivity(callIntent);
            }
        });
    }

    /**
     * Puts each non-empty field on its own line in this order, then a blank line and one line per
     * day of the timetable; trim drops the leading newline. Example: only address "1 Main St" and
     * city "Town" give "1 Main St\nTown".
     */
    private String shopInfo(Parking parking)
    {
        String shopInfo = "";
        shopInfo += nonNullStringPrefixedByNewLine(parking.getShop_address());
        shopInfo += nonNullStringPrefixedByNewLine(parking.getShop_address_2());
        shopInfo += nonNullStringPrefixedByNewLine(parking.getShop_zipcode());
        shopInfo += nonNullStringPrefixedByNewLine(parking.getShop_city());
        shopInfo += nonNullStringPrefixedByNewLine(parking.getShop_phone());
        if (!TextUtils.isEmpty(parking.getShop_opening_times()))
        {
            // This newline plus the newline in front of each day line leaves an empty line between
            // the contact details and the timetable.
            shopInfo += "\n";
            List<String> shopTimetableLiterals = timetableFromString(parking.getShop_opening_times());
            for (String todayHours : shopTimetableLiterals)
            {
                shopInfo += nonNullStringPrefixedByNewLine(todayHours);
            }
        }
        return shopInfo.trim();
    }

    /**
     * Expects a JSON object that maps day index strings to lists. Any exception, such as malformed
     * JSON, a non-numeric key, an index outside 0 to 6 or a short pair, is printed and gives an
     * empty list, so partial results are dropped and no day lines appear.
     */
    private List<String> timetableFromString(String shopOpeningTimes)
    {
        List<String> shopTimetableArray = Collections.emptyList();
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, List<JsonNode>> shopTimetableMap;

        try
        {
            shopTimetableMap = objectMapper.readValue(shopOpeningTimes, new TypeReference<Map<String, List<JsonNode>>>()
            {
            });
            shopTimetableArray = timetableFromShopMap(shopTimetableMap);
            return shopTimetableArray;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return shopTimetableArray;
    }

    /**
     * Keys are sorted as strings, so for the single-digit keys "0" to "6" the order matches
     * numeric order. Example: key "1" with [[540,720]] gives "<Monday text> : 09:00 - 12:00".
     */
    private List<String> timetableFromShopMap(Map<String, List<JsonNode>> shopTimetableMap)
            throws IOException
    {
        List<String> shopTimetableList = new ArrayList<String>();
        List<String> defaultDaysOfWeek = defaultDaysOfWeek();
        List<String> daysInOrder = sortedList(shopTimetableMap.keySet());
        for (String dayIndexString : daysInOrder)
        {
            String todayTimetable = "";
            // Integer.valueOf throws NumberFormatException for a non-numeric key, and get throws
            // IndexOutOfBoundsException outside 0 to 6; timetableFromString catches both.
            String weekDay = defaultDaysOfWeek.get(Integer.valueOf(dayIndexString));
            todayTimetable += weekDay + " : ";
            List<JsonNode> hoursOrOnAppointment = shopTimetableMap.get(dayIndexString);
            todayTimetable += hoursOrOnAppointmentFormatted(hoursOrOnAppointment);
            shopTimetableList.add(todayTimetable);
        }
        return shopTimetableList;
    }

    /**
     * Array entries are opening ranges, and any other entry is shown as the on-appointment text.
     * Entries are joined with ", ": [[540,720],[840,1080]] gives "09:00 - 12:00, 14:00 - 18:00".
     * An empty list leaves nothing after "day : ".
     */
    private String hoursOrOnAppointmentFormatted(List<JsonNode> hoursOrOnAppointmentList)
            throws IOException
    {
        String hoursOrAppointmentInfo = "";
        boolean appendComma = false;
        for (JsonNode hoursOrOnAppointment : hoursOrOnAppointmentList)
        {
            if (appendComma)
            {
                hoursOrAppointmentInfo += ", ";
            }
            if (hoursOrOnAppointment.isArray())
            {
                ObjectMapper mapper = new ObjectMapper();
                // Reads the array node's tokens as integers; a non-integer element makes it throw,
                // which ends the whole timetable parse.
                List<Integer> pair = mapper.readValue(hoursOrOnAppointment.traverse(), new TypeReference<List<Integer>>() {});
                hoursOrAppointmentInfo += hoursForPair(pair);
            }
            else
            {
                hoursOrAppointmentInfo += mContext.getString(R.string.on_appointment);
            }
            appendComma = true;
        }
        return hoursOrAppointmentInfo;
    }

    /**
     * Each value is minutes since midnight, and only the first two are read. Example: 540 gives
     * 09:00 and 1080 gives 18:00; there is no wrap, so 1470 gives 24:30.
     */
    private String hoursForPair(List<Integer> hoursPair)
    {
        String hoursString;
        Integer openingTimeMinutes = hoursPair.get(0);
        Integer closingTimeMinutes = hoursPair.get(1);
        Integer openingHours = openingTimeMinutes / 60;
        Integer openingMinutes = openingTimeMinutes % 60;
        Integer closingHours = closingTimeMinutes / 60;
        Integer closingMinutes = closingTimeMinutes % 60;
        // String.format uses the default locale.
        hoursString = String.format("%02d:%02d - %02d:%02d", openingHours, openingMinutes, closingHours, closingMinutes);
        return hoursString;
    }

    /**
     * Position matters: index 0 is Sunday through index 6 Saturday, matching the day keys in the
     * timetable JSON.
     */
    private List<String> defaultDaysOfWeek()
    {
        List<String> weekDays = new ArrayList<String>();
        weekDays.add(mContext.getString(R.string.shop_opening_times_sunday));
        weekDays.add(mContext.getString(R.string.shop_opening_times_monday));
        weekDays.add(mContext.getString(R.string.shop_opening_times_tuesday));
        weekDays.add(mContext.getString(R.string.shop_opening_times_wednesday));
        weekDays.add(mContext.getString(R.string.shop_opening_times_thursday));
        weekDays.add(mContext.getString(R.string.shop_opening_times_friday));
        weekDays.add(mContext.getString(R.string.shop_opening_times_saturday));
        return weekDays;
    }

    /**
     * Sorts a new list in natural order and leaves the input collection unchanged.
     */
    public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> c)
    {
        List<T> list = new ArrayList<T>(c);
        java.util.Collections.sort(list);
        return list;
    }

    private String nonNullStringPrefixedByNewLine(String valueToAppend)
    {
        // Null or empty gives an empty string; anything else gets a leading newline.
        return !TextUtils.isEmpty(valueToAppend) ? "\n" + valueToAppend : "";
    }

    /**
     * Clears the icons in both containers and the price rows, and sets the arrow back to black.
     * Call it before populating with another parking.
     */
    public void reset()
    {
        mPaymentContainer.removeAllViews();
        mIncludesContainer.removeAllViews();

        // Keeps only the last child of the prices container, which sits after the rows
        // addBasePrices inserted at the front.
        mPricesContainer.removeViews(0, mPricesContainer.getChildCount() - 1);
        mParkingSeeMorePriceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_arrow_black, 0);
    }

    /**
     * Acts only while priceListExpanded is true and clears it. Removes children at index 9 down to
     * 3, highest first, so the lower indices do not shift during removal; indices 0 to 2 and any
     * above 9 stay.
     */
    public void reducePriceList()
    {
        if (priceListExpanded)
        {
            priceListExpanded = !priceListExpanded;

            for (int i = 9; i > 2; i--)
            {
                mPricesContainer.removeViewAt(i);
            }
            mParkingSeeMorePriceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_arrow_white, 0);
        }
    }

    /**
     * Package-private flag; reducePriceList acts only while it is true and sets it false.
     */
    boolean priceListExpanded;

    /**
     * Implemented by the host to handle taps that leave this view; dial taps are handled in this
     * class instead.
     */
    public interface OnDetailParkingButtonListener
    {
        void onItineraryButtonClick(Parking parking);

        void onSpotBookingButtonClick(Parking parking);

        void onShopItineraryButtonClick(Parking parking);

        /**
         * Receives the parking's getOpNGoUrl value unchanged.
         */
        void onOpNGo(String url);
    }

    /**
     * Cell 12 is shown only when hasOpNGo is true; its button gets the place icon and passes the
     * URL to the listener.
     */
    private void populateOpNGoCell(final Parking parking)
    {
        if (!parking.hasOpNGo())
        {
            mCell12Container.setVisibility(View.GONE);
        }
        else
        {
            mCell12Container.setVisibility(View.VISIBLE);
            Resources resources = mContext.getResources();
            setIcon(resources, mOpNGoImageView, R.drawable.place, R.color.vp_icons);

            mOpNGoImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null != mOnDetailParkingButtonListener)
                    {
                        mOnDetailParkingButtonListener.onOpNGo(parking.getOpNGoUrl());
                    }
                }
            });
        }
    }

    /**
     * Set in holdViews; no other method in this class reads it.
     */
    private ImageView mParkingParkMarkImageView;
}
