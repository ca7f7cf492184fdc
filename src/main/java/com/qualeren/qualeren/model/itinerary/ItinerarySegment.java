package com.qualeren.qualeren.model.itinerary;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Représente un segment de l'itinéraire (étape).
 *
 * Il se compose d'un point de départ, d'un point d'arrivée, d'une durée, et d'une
 * distance à parcourir.
 */
public class ItinerarySegment implements Parcelable {
    // Nom de point de départ du segment
    private String mDepartureName;

    // Coordonnées du point de départ du segment
    private LatLng mDepartureCoordinates;

    // Nom de point d'arrivée du segment
    private String mArrivalName;

    // Coordonnées du point d'arrivée du segment
    private LatLng mArrivalCoordinates;

    // Durée du segment
    private Long mDuration;

    // Distance à parcourir
    private Long mDistance;

    // Type (texte)
    private String mType;

    // Nom du mode de transport
    private String mTCName;

    // Nom du réseau (ex: RATP)
    private String mTCNetwork;

    // Nom de la ligne (si applicable)
    private String mTCLineName;

    // La direction de la ligne (si transport en commun)
    private String mTCLineDirection;

    // Les étapes du segment (pour voiture / parcours à pied)
    private ArrayList<ItinerarySegmentStep> mSteps;

    /**
     * Parses one segment from the route JSON. A missing required key (attributes, departure,
     * arrival, stage, coordinates, duration or distance) throws inside the try. The exception is
     * logged and thrown on, so no half-built segment is returned.
     */
    public ItinerarySegment(JSONObject dictionary) throws JSONException {
        JSONObject temp;

        try {
            JSONObject attributeDictionary = dictionary.getJSONObject("@attributes");
            // The type picks the branch below. Only "TC" reads line details; every other type
            // reads the step list.
            mType = attributeDictionary.getString("type");

            // Départ
            temp = dictionary.getJSONObject("departure");
            // optString gives "" when "location" is absent, which triggers the fallback to the
            // stop name. With no stop either, the name stays "".
            mDepartureName = temp.optString("location");
            if (mDepartureName.equals("")) {
                if (temp.optJSONObject("stop") != null) {
                    mDepartureName = temp.getJSONObject("stop").optString("name");
                }
            }

            attributeDictionary = temp.getJSONObject("@attributes");
            // Coordinates come from the "lat" and "long" attributes of the point itself.
            mDepartureCoordinates = new LatLng(attributeDictionary.getDouble("lat"),
                                                attributeDictionary.getDouble("long"));

            // Arrivée
            temp = dictionary.getJSONObject("arrival");
            mArrivalName = temp.optString("location");
            if (mArrivalName.equals("")) {
                if (temp.optJSONObject("stop") != null) {
                    mArrivalName = temp.getJSONObject("stop").optString("name");
                }
            }

            attributeDictionary = temp.getJSONObject("@attributes");
            mArrivalCoordinates = new LatLng(attributeDictionary.getDouble("lat"),
                    attributeDictionary.getDouble("long"));


            // Stage
            JSONObject stageDictionary = dictionary.getJSONObject("stage");
            attributeDictionary = stageDictionary.getJSONObject("@attributes");
            String duration = attributeDictionary.getString("duration");
            // The duration arrives as an ISO 8601 string, for example "PT5M", and ItineraryRoute
            // converts it.
            mDuration = ItineraryRoute.parseISO8601Duration(duration);

            mDistance = attributeDictionary.getLong("distance");

            // TC
            if (isTC()) {
                // The direction is read from the stage attributes, while the mode, network and
                // line names come from child objects of the stage.
                mTCLineDirection = attributeDictionary.optString("direction");
                temp = stageDictionary.optJSONObject("mode");
                mTCName = (temp != null) ? temp.optString("name") : "";

                temp = stageDictionary.optJSONObject("network");
                mTCNetwork = (temp != null) ? temp.optString("name") : "";

                temp = stageDictionary.optJSONObject("line");
                mTCLineName = (temp != null) ? temp.optString("name") : "";
            } else {
                // Steps are optional. A missing itinerary or steps object leaves mSteps null, but
                // a steps object without a "step" array throws and ends parsing here.
                JSONObject stepDictionary = stageDictionary.optJSONObject("itinerary");
                if (stepDictionary != null) {
                    stepDictionary = stepDictionary.optJSONObject("steps");
                    if (stepDictionary != null) {
                        JSONArray stepsArray = stepDictionary.getJSONArray("step");
                        mSteps = ItinerarySegmentStep.createStepsArray(stepsArray);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds one segment per array element, in order. An element that is not an object or not a
     * whole segment is logged and skipped, so the list can be shorter than the array. An empty
     * array gives an empty list.
     */
    public static List<ItinerarySegment> createSegmentList(JSONArray array) {
        List<ItinerarySegment> result = new LinkedList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject dictionary = array.getJSONObject(i);
                ItinerarySegment seg = new ItinerarySegment(dictionary);
                result.add(seg);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly. mDuration and mDistance are written
     * as values, so one left null by the parse stays null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDepartureCoordinates, 0);
        dest.writeString(mDepartureName);
        dest.writeParcelable(mArrivalCoordinates, 0);
        dest.writeString(mArrivalName);
        dest.writeValue(mDuration);
        dest.writeValue(mDistance);
        dest.writeString(mType);
        dest.writeString(mTCName);
        dest.writeString(mTCNetwork);
        dest.writeString(mTCLineName);
        dest.writeString(mTCLineDirection);
        dest.writeTypedList(mSteps);
    }

    public static final Creator<ItinerarySegment> CREATOR = new Creator<ItinerarySegment>() {
        @Override
        public ItinerarySegment createFromParcel(Parcel in) {
            return new ItinerarySegment(in);
        }

        @Override
        public ItinerarySegment[] newArray(int size) {
            return new ItinerarySegment[size];
        }
    };

    /**
     * Reads in writeToParcel order. After this constructor mSteps is always a new list, whereas
     * after JSON parsing it can stay null.
     */
    public ItinerarySegment(Parcel in) {
        mDepartureCoordinates = in.readParcelable(LatLng.class.getClassLoader());
        mDepartureName = in.readString();
        mArrivalCoordinates = in.readParcelable(LatLng.class.getClassLoader());
        mArrivalName = in.readString();
        mDuration = (Long) in.readValue(Long.class.getClassLoader());
        mDistance = (Long) in.readValue(Long.class.getClassLoader());
        mType = in.readString();
        mTCName = in.readString();
        mTCNetwork = in.readString();
        mTCLineName = in.readString();
        mTCLineDirection = in.readString();
        mSteps = new ArrayList<>();
        in.readTypedList(mSteps, ItinerarySegmentStep.CREATOR);
    }

    /**
     * A segment whose type was never parsed counts as not TC.
     */
    public boolean isTC() {
        return mType != null && mType.equals("TC");
    }

    public String getDepartureName() {
        return mDepartureName;
    }

    public String getArrivalName() {
        return mArrivalName;
    }

    // Retourne une chaine de caractères représentant la distance
    public String getDisplayDistance() {
        return ItineraryRoute.displayDistance(mDistance);
    }

    // Retourne une chaine de caractères représentant la durée
    public String getDisplayDuration() {
        return ItineraryRoute.displayDuration(mDuration);
    }

    // Retourne le nom du mode de transport
    public String getTCName() {
        return mTCName;
    }

    public String getType() {
        return mType;
    }

    public ArrayList<ItinerarySegmentStep> getSteps() {
        return mSteps;
    }

    // Retourne une chaîne de caractère représentant le mode de transport (avec le réseau)
    public String getFormattedTCSegmentTitle() {
        return String.format("%s - %s", mTCName, mTCNetwork);
    }

    // Retourne une chaîne de caractère représentant le nom de la ligne + direction
    public String getFormattedTCSegmentDirection() {
        return String.format("%s, %s", mTCLineName, mTCLineDirection);
    }

    // Retourne une chaîne de caractères représentant le nom du lieu de départ
    public String getFormattedDepartName() {
        // The prefix comes from string resources, so App's context must be available.
        return String.format("%s %s", App.getContext().getResources().getString(R.string.from), getDepartureName());
    }

    // Retourne une chaîne de caractères représentant le nom du lieu d'arrivée
    public String getFormattedArrivalName() {
        return String.format("%s %s", App.getContext().getResources().getString(R.string.to), getArrivalName());
    }

    // Retourne une chaîne de caractères représentant la distance et le temps en traversant ce segment
    public String getFormattedDistanceAndTime() {
        return String.format("%s - %s", getDisplayDistance(), getDisplayDuration());
    }

    // Retourne le texte HTML d'export du segment
    public String getExportString() {
        StringBuilder builder = new StringBuilder();
        if (isTC()) {
            builder.append("<h2>")
                    .append(getFormattedTCSegmentTitle())
                    .append("<br/>")
                    .append(getFormattedTCSegmentDirection())
                    .append("</h2>");
        }

        builder.append("<p>")
                .append(getFormattedDepartName())
                .append("<br/>")
                .append(getFormattedArrivalName())
                .append("<br/>")
                .append("<i>")
                .append(getFormattedDistanceAndTime())
                .append("</i></p>");

        // Steps are exported only for non-TC segments, which are the only ones the JSON parse
        // fills them for.
        if (!isTC() && mSteps != null && mSteps.size() > 0) {
            for (ItinerarySegmentStep step : mSteps) {
                builder.append(step.getExportString());
            }
        }

        return builder.toString();
    }
}
