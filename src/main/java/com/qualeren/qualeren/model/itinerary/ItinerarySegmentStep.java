/*
 * Builds one step of a segment from JSON (accumulated distance, accumulated time in seconds,
 * street, manoeuvre), either singly or through createStepsArray. It formats the step for display
 * and for HTML export through the ItineraryRoute helpers. It parcels its four fields in one fixed
 * order that the Parcel constructor reads back.
 */
package com.qualeren.qualeren.model.itinerary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Représente une étape d'itinéraire.
 *
 * Ex: Prendre la rue X
 */
public class ItinerarySegmentStep implements Parcelable {
    // La distance à partir du point de départ
    private Integer mDistance;

    // La durée du trajet jusqu'à ce point (en secondes)
    private Integer mDuration;

    // L'adresse de l'étape
    private String mAddress;

    // Instructions à suivre
    private String mOrder;

    public ItinerarySegmentStep(JSONObject dictionary) throws JSONException {
        JSONObject attrs = dictionary.optJSONObject("@attributes");
        if (attrs != null) {
            mDistance = attrs.getInt("accdist");
            mDuration = attrs.getInt("acctime");
        } else {
            mDistance = 0;
            mDuration = 0;
        }
        mAddress = dictionary.optString("street");
        // A street value that is an empty JSON object comes back from optString as the text {},
        // which is cleared to an empty string.
        if ("{}".equals(mAddress)) {
            mAddress = "";
        }
        mOrder = dictionary.optString("manoeuvre");
    }

    /**
     * Keeps array order. An element that is not an object or fails to parse is logged and skipped,
     * so the list can be shorter than the array, and an empty array gives an empty list.
     */
    public static ArrayList<ItinerarySegmentStep> createStepsArray(JSONArray array) {
        ArrayList<ItinerarySegmentStep> result = new ArrayList<>(array.length());

        for (int i = 0; i < array.length(); i++) {
            try {
                result.add(new ItinerarySegmentStep(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String getAddress() { return mAddress; }

    public String getOrder() {
        return mOrder;
    }

    // Retourne une chaine de caractères décrivant la distance et le temps pour arriver au point donné
    public String getFormattedDistanceAndTime() {
        // The cast applies before the multiplication, so seconds become milliseconds in long
        // arithmetic. For example, acctime 90 is passed as 90000. Distance is passed unscaled.
        return String.format("%s - %s", ItineraryRoute.displayDistance((long)mDistance.intValue()), ItineraryRoute.displayDuration((long)mDuration.intValue() * 1000));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both Integers are set by either constructor, so the unboxing here has a value. The write
        // order must match the Parcel constructor.
        dest.writeInt(mDistance);
        dest.writeInt(mDuration);
        dest.writeString(mAddress);
        dest.writeString(mOrder);
    }

    public static final Creator<ItinerarySegmentStep> CREATOR = new Creator<ItinerarySegmentStep>() {
        @Override
        public ItinerarySegmentStep createFromParcel(Parcel in) {
            return new ItinerarySegmentStep(in);
        }

        @Override
        public ItinerarySegmentStep[] newArray(int size) {
            return new ItinerarySegmentStep[size];
        }
    };

    public ItinerarySegmentStep(Parcel in) {
        mDistance = in.readInt();
        mDuration = in.readInt();
        mAddress = in.readString();
        mOrder = in.readString();
    }

    // Retourne le texte HTML d'export de l'étape
    public String getExportString() {
        StringBuilder builder = new StringBuilder();

        // An empty address still leaves its following line break, so the block always has three
        // lines.
        builder.append("<p><small>")
                .append(mAddress)
                .append("<br/>")
                .append(mOrder)
                .append("<br/>")
                .append("<i>")
                .append(getFormattedDistanceAndTime())
                .append("</i></small></p>");

        return builder.toString();
    }
}
