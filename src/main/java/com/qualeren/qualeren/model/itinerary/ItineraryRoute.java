/*
 * Builds one itinerary route from a JSON object of a route-planning response and carries it
 * between Android components as a Parcelable. The JSON constructor reads endpoints, summary
 * attributes, map bounds, segments and connexion mode names, and createRouteList applies it to
 * each element of an array. The Parcel constructor and writeToParcel must keep the same field
 * order, and encoded polylines enter only through setEncodedPolylines or a parcel. Static helpers
 * parse ISO 8601 durations and dates and format distances and durations for the display and export
 * getters.
 */
package com.qualeren.qualeren.model.itinerary;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryRoute implements Parcelable {

    private String mDepartureAddress;
    private String mArrivalAddress;
    /**
     * Names of the transport modes from the connexions block, in document order; null when that
     * block is absent.
     */
    private List<String> mConnexions;
    private Date mDepartureDate;
    private Date mArrivalDate;
    private String mGUID;
    private Long mTotalDistance;
    private Long mWalkDistance;
    private Float mCost;
    private Integer mCO2;
    /**
     * Total duration in milliseconds from parseISO8601Duration, or null when the duration text is
     * malformed.
     */
    private Long mTotalDuration;
    private LatLngBounds mMapBoundaries;
    /**
     * Not filled by the JSON constructor; it is set through setEncodedPolylines or restored from a
     * parcel.
     */
    private List<String> mEncodedPolylines;
    /**
     * Null when the detail object has no segment entry.
     */
    private List<ItinerarySegment> mSegments;

    public ItineraryRoute(JSONObject dictionary, String rodID) throws JSONException {
        JSONObject departureDictionary = dictionary.optJSONObject("departure");
        if (departureDictionary != null) {
            mDepartureAddress = departureDictionary.optString("location");
            mDepartureDate = parseISO8601Date(departureDictionary.optString("time"));
        } else {
            mDepartureAddress = "";
            // A missing departure gets the epoch, the same value parseISO8601Date returns for
            // empty or unparseable times.
            mDepartureDate = new Date(0);
        }

        JSONObject arrivalDictionary = dictionary.optJSONObject("arrival");
        if (arrivalDictionary != null) {
            mArrivalAddress = arrivalDictionary.optString("location");
            mArrivalDate = parseISO8601Date(arrivalDictionary.optString("time"));
        } else {
            mArrivalAddress = "";
            mArrivalDate = new Date(0);
        }

        JSONObject attributesDictionary = dictionary.getJSONObject("@attributes");
        // optLong and optInt yield 0 for absent keys, so a missing distance or CO2 value reads as
        // zero.
        mTotalDistance = attributesDictionary.optLong("distance");
        mWalkDistance = attributesDictionary.optLong("distanceWALK");
        mCost = Float.valueOf(attributesDictionary.optString("cost"));
        mGUID = attributesDictionary.optString("guid");
        mCO2 = attributesDictionary.optInt("CO2");

        // A missing duration key reads as an empty string, which parseISO8601Duration turns into 0
        // ms.
        String duration = attributesDictionary.optString("duration");
        if (duration != null)
            mTotalDuration = parseISO8601Duration(duration);

        JSONObject boundaryDictionary = dictionary.getJSONObject("boundary");
        // The corners go from minimum to maximum latitude and longitude, the
        // southwest-then-northeast order LatLngBounds expects.
        mMapBoundaries = new LatLngBounds(new LatLng(boundaryDictionary.getDouble("latmin"), boundaryDictionary.getDouble("longmin")),
                new LatLng(boundaryDictionary.getDouble("latmax"), boundaryDictionary.getDouble("longmax")));
        // The segment entry is either an array or, for a one-segment route, a single object; both
        // cases end up as a list.
        JSONArray segmentsArray = dictionary.getJSONObject("detail").optJSONArray("segment");
        if (segmentsArray != null) {
            mSegments = ItinerarySegment.createSegmentList(segmentsArray);
        } else {
            JSONObject segmentDictionary = dictionary.getJSONObject("detail").optJSONObject("segment");
            if (segmentDictionary != null) {
                mSegments = new ArrayList<>();
                mSegments.add(new ItinerarySegment(segmentDictionary));
            }
        }

        JSONObject connexionDictionary = dictionary.optJSONObject("connexions");
        if (connexionDictionary != null) {
            // changes counts transfers, so a route has changes + 1 modes. With 0 changes 'mode' is
            // one object; otherwise it is an array and each element's name is read.
            int changes = connexionDictionary.getJSONObject("@attributes").getInt("changes");
            mConnexions = new ArrayList<>(changes + 1);
            if (changes == 0) {
                mConnexions.add(connexionDictionary.getJSONObject("mode").getString("name"));
            } else {
                JSONArray changesArray = connexionDictionary.getJSONArray("mode");
                for (int i = 0; i < changesArray.length(); i++) {
                    mConnexions.add(changesArray.getJSONObject(i).getString("name"));
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later read.
     */
    public ItineraryRoute(Parcel in) {
        mDepartureAddress = in.readString();
        mArrivalAddress = in.readString();
        mDepartureDate = new Date(in.readLong());
        mArrivalDate = new Date(in.readLong());
        mTotalDistance = in.readLong();
        mWalkDistance = in.readLong();
        mCO2 = in.readInt();
        mCost = in.readFloat();
        // readValue pairs with writeValue, so a null duration survives the round trip.
        mTotalDuration = (Long) in.readValue(Long.class.getClassLoader());
        mMapBoundaries = in.readParcelable(LatLngBounds.class.getClassLoader());
        mConnexions = new ArrayList<>();
        in.readStringList(mConnexions);

        mSegments = new ArrayList<>();
        in.readTypedList(mSegments, ItinerarySegment.CREATOR);

        mGUID = in.readString();

        mEncodedPolylines = new ArrayList<>();
        in.readStringList(mEncodedPolylines);
    }

    /**
     * A route whose JSON throws JSONException is logged and left out, so the list can be shorter
     * than the array while keeping its order.
     */
    public static List<ItineraryRoute> createRouteList(JSONArray array, String rodID) {
        List<ItineraryRoute> list = new LinkedList<>();
        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject routeDictionary = array.getJSONObject(i);
                list.add(new ItineraryRoute(routeDictionary, rodID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Adds each number-and-letter pair to a Calendar set to the epoch and returns the elapsed
     * milliseconds. Before T, M means months; after T it means minutes. An unknown letter, a
     * second T or a letter without digits returns null, and strings of two characters or fewer
     * give 0. For example, 'PT1H30M' adds 1 hour and 30 minutes, giving 5,400,000 ms.
     */
    public static Long parseISO8601Duration(String duration) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);

        if (duration.length() > 2) {
            // A leading 'PT' starts parsing directly in time units; otherwise index 0 is skipped
            // as the 'P', and a later T switches to time units.
            boolean hasMetT = (duration.charAt(0) == 'P' && duration.charAt(1) == 'T');
            String previous = "";
            boolean expectLetter = false;
            for (int i=hasMetT?2:1; i<duration.length(); i++) {
                char c = duration.charAt(i);
                if (Character.isDigit(c)) {
                    if (previous.equals("") && expectLetter) {
                        return null;
                    }
                    previous += c;
                    expectLetter = true;
                } else {
                    if (expectLetter) {
                        int value = Integer.valueOf(previous);
                        if (c == 'Y') {
                            cal.add(Calendar.YEAR, value);
                        } else if (c == 'M') {
                            // 'P1M' adds one calendar month from the epoch, which is 31 days.
                            cal.add(hasMetT ? Calendar.MINUTE : Calendar.MONTH, value);
                        } else if (c == 'W') {
                            cal.add(Calendar.WEEK_OF_YEAR, value);
                        } else if (c == 'D') {
                            cal.add(Calendar.DAY_OF_YEAR, value);
                        } else if (c == 'H') {
                            cal.add(Calendar.HOUR_OF_DAY, value);
                        } else if (c == 'S') {
                            cal.add(Calendar.SECOND, value);
                        } else return null;
                        previous = "";
                        expectLetter = false;
                        continue;
                    } else if (c == 'T') {
                        if (hasMetT) return null;
                        hasMetT = true;
                        continue;
                    }
                    return null;
                }
            }
        }

        return cal.getTimeInMillis();
    }

    /**
     * Parses times with minute precision and a numeric zone offset such as '+0100'. Null, empty or
     * unparseable input gives the epoch, and a parse failure is logged first.
     */
    public static Date parseISO8601Date(String date) {
        if (date != null && !date.equals("")) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.getDefault());
            try {
                return df.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date(0);
    }
    public static String displayDistance(Long distance) {
        // Below 1000 the value prints as whole metres, so 850 gives '850m'. From 1000 up it prints
        // kilometres with two decimals, so 1234 gives '1.23km'. Null gives an empty string.
        return distance != null ? (distance < 1000 ? String.format(Locale.US, "%dm", distance) : String.format(Locale.US, "%.2fkm", distance / 1000.0f)) : "";
    }

    /**
     * Reads the millisecond count as a UTC time since the epoch, so the day of year minus one
     * gives the whole days and the hour and minute give the remainder; seconds are dropped, and
     * null gives an empty string.
     */
    public static String displayDuration(Long duration) {
        String s = "";
        if (duration == null) return s;
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(duration);
        SimpleDateFormat dateFormat;
        // Day of year starts at 1, so any value above it means at least one full day, and the day
        // count is placed in the pattern as quoted text. For example, 93,600,000 ms gives
        // '1d2h0min', 5,400,000 ms gives '1h30min' and 300,000 ms gives '5min'.
        if (c.get(Calendar.DAY_OF_YEAR) > c.getMinimum(Calendar.DAY_OF_YEAR)) {
            dateFormat = new SimpleDateFormat("'" + (c.get(Calendar.DAY_OF_YEAR) - 1) + "d'H'h'm'min'", Locale.US);
        } else if (c.get(Calendar.HOUR_OF_DAY) > c.getMinimum(Calendar.HOUR_OF_DAY)) {
            dateFormat = new SimpleDateFormat("H'h'm'min'", Locale.US);
        } else {
            dateFormat = new SimpleDateFormat("m'min'", Locale.US);
        }
        dateFormat.setTimeZone(TimeZone.getDefault());
        // The UTC zone set last replaces the default one, matching the Calendar above so the
        // formatted hour is the one that was tested.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        s = dateFormat.format(new Date(duration));
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Boxed fields are unboxed here, so distances, CO2 and cost must be non-null; the duration, null
     * when malformed, is written as a value. The order mirrors the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDepartureAddress);
        dest.writeString(mArrivalAddress);
        dest.writeLong(mDepartureDate.getTime());
        dest.writeLong(mArrivalDate.getTime());
        dest.writeLong(mTotalDistance);
        dest.writeLong(mWalkDistance);
        dest.writeInt(mCO2);
        dest.writeFloat(mCost);
        dest.writeValue(mTotalDuration);
        dest.writeParcelable(mMapBoundaries, 0);
        dest.writeStringList(mConnexions);
        dest.writeTypedList(mSegments);
        dest.writeString(mGUID);
        dest.writeStringList(mEncodedPolylines);
    }

    /**
     * Rebuilds routes through the Parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Creator<ItineraryRoute> CREATOR = new Creator<ItineraryRoute>() {
        public ItineraryRoute createFromParcel(Parcel in) {
            return new ItineraryRoute(in);
        }

        public ItineraryRoute[] newArray(int size) {
            return new ItineraryRoute[size];
        }
    };

    public String getDepartureAddress() {
        return mDepartureAddress;
    }

    public String getArrivalAddress() {
        return mArrivalAddress;
    }

    public String getDisplayDistance() {
        return displayDistance(mTotalDistance);
    }

    public String getDisplayDuration() {
        return displayDuration(mTotalDuration);
    }

    public LatLngBounds getMapBoundaries() {
        return mMapBoundaries;
    }

    public String getGUID() {
        return mGUID;
    }

    public List<String> getEncodedPolylines() {
        return mEncodedPolylines;
    }

    public void setEncodedPolylines(List<String> polylines) {
        mEncodedPolylines = polylines;
    }

    public List<ItinerarySegment> getSegments() {
        return mSegments;
    }

    public String getFormattedTitle() {
        return String.format("%s - %s", mDepartureAddress, mArrivalAddress);
    }

    /**
     * Produces an HTML fragment: a legal-information paragraph from app resources, a bold heading
     * with the formatted title, then each segment's own export string in route order.
     */
    public String getExportString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<p>").append(App.getContext().getResources().getString(R.string.vp_legalinfo_itineraryrod)).append("</p>");
        builder.append("<h1><b>").append(this.getFormattedTitle()).append("</b></h1><br/>");
        for (ItinerarySegment segment : mSegments) {
            builder.append(segment.getExportString());
        }
        return builder.toString();
    }

    /**
     * Joins the non-pedestrian segments with ' - ', using the localized driving label for DRIVING
     * and the segment's TC name otherwise; if none remain, the localized pedestrian label is used.
     * For example, segments PEDESTRIAN, a transit segment, PEDESTRIAN and DRIVING give the transit
     * segment's TC name, then ' - ', then the driving label.
     */
    public String getFormattedTransportModes() {
        StringBuilder builder = new StringBuilder();
        for (ItinerarySegment segment : mSegments) {
            if (!segment.getType().equals("PEDESTRIAN")) {
                if (builder.length() > 0) {
                    builder.append(" - ");
                }
                if (segment.getType().equals("DRIVING")) {
                    builder.append(App.getContext().getResources().getString(R.string.vp_carcddetailview_itinerary_driving));
                } else {
                    builder.append(segment.getTCName());
                }
            }
        }
        if (builder.length() == 0) {
            builder.append(App.getContext().getResources().getString(R.string.vp_carcddetailview_itinerary_pedestrian));
        }
        return builder.toString();
    }

    public String getFormattedTotalDuration() {
        return displayDuration(mTotalDuration);
    }

    public String getFormattedTotalDistance() {
        return displayDistance(mTotalDistance);
    }

    public String getFormattedWalkingDistance() {
        return displayDistance(mWalkDistance);
    }
}
