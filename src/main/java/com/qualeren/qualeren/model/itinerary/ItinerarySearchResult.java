/*
 * Holds one itinerary search, outbound and optional return: the start and end coordinates, a
 * search identifier, a route, a flag for departure or arrival time, and a search time for each
 * leg. It also carries a flag saying whether the return can be viewed. Callers fill it through the
 * setters and pass it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must read and write the fields in the same order, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.qualeren.qualeren.model.itinerary;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Représente un résultat de recherche d'itinéraire (aller + consultation du retour)
 */
public class ItinerarySearchResult implements Parcelable {
    // Coordonnées du point de départ
    private LatLng mDepartGeoloc;

    // Coordonnées du point d'arrivée
    private LatLng mArrivalGeoloc;

    // Identifiant de la recherche d'itinéraire (allé)
    private String mRodID;

    // L'itinéraire proprement dit
    private ItineraryRoute mRoute;

    // Se base sur les horaires de départ plutôt que ceux d'arrivée pour effectuer la recherche ?
    private Boolean mRouteSearchTypeDeparture;

    // Date de départ/d'arrivée de l'itinéraire
    private Date mRouteSearchTime;

    // Identifiant de la recherche d'itinéraire (retour)
    private String mReturnRodID;

    // L'itinéraire de retour proprement dit
    private ItineraryRoute mReturnRoute;

    // Se base sur les horaires de départ plutôt que ceux d'arrivée pour effectuer la recherche de retour ?
    private Boolean mReturnSearchTypeDeparture;

    // Date de départ/d'arrivée du retour
    private Date mReturnSearchTime;

    // L'itinéraire peut être consulté au retour ou non
    private boolean mCanReturn;

    /**
     * Used when the object is built through the setters; until they are called, the references
     * stay null and mCanReturn stays false.
     */
    public ItinerarySearchResult() {

    }

    public LatLng getDepartGeoloc() { return mDepartGeoloc; }

    public void setDepartGeoloc(LatLng geoloc) {
        mDepartGeoloc = geoloc;
    }

    public LatLng getArrivalGeoloc() {
        return mArrivalGeoloc;
    }

    public void setArrivalGeoloc(LatLng geoloc) {
        mArrivalGeoloc = geoloc;
    }

    public String getRodID() {
        return mRodID;
    }

    public void setRodID(String rodID) {
        mRodID = rodID;
    }

    public ItineraryRoute getRoute() {
        return mRoute;
    }

    public void setRoute(ItineraryRoute route) {
        mRoute = route;
    }

    public Boolean getRouteSearchTypeDeparture() {
        return mRouteSearchTypeDeparture;
    }

    public void setRouteSearchTypeDeparture(Boolean routeSearchTypeDeparture) {
        mRouteSearchTypeDeparture = routeSearchTypeDeparture;
    }

    public Date getRouteSearchTime() {
        return mRouteSearchTime;
    }

    public void setRouteSearchTime(Date routeSearchTime) {
        mRouteSearchTime = routeSearchTime;
    }

    public String getReturnRodID() {
        return mReturnRodID;
    }

    public void setReturnRodID(String returnRodID) {
        mReturnRodID = returnRodID;
    }

    public ItineraryRoute getReturnRoute() {
        return mReturnRoute;
    }

    public void setReturnRoute(ItineraryRoute returnRoute) {
        mReturnRoute = returnRoute;
    }

    public Boolean getReturnSearchTypeDeparture() {
        return mReturnSearchTypeDeparture;
    }

    public void setReturnSearchTypeDeparture(Boolean returnSearchTypeDeparture) {
        mReturnSearchTypeDeparture = returnSearchTypeDeparture;
    }

    public Date getReturnSearchTime() {
        return mReturnSearchTime;
    }

    public void setReturnSearchTime(Date returnSearchTime) {
        mReturnSearchTime = returnSearchTime;
    }

    public boolean getCanReturn() {
        return mCanReturn;
    }

    public void setCanReturn(boolean canReturn) {
        mCanReturn = canReturn;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both Boolean flags and both dates must be set before this is called, since the flags are
        // unboxed and the dates are dereferenced below. mCanReturn is written after the outbound
        // time and not in field order, and the Parcel constructor follows that same sequence.
        dest.writeParcelable(mDepartGeoloc, 0);
        dest.writeParcelable(mArrivalGeoloc, 0);
        dest.writeString(mRodID);
        dest.writeParcelable(mRoute, 0);
        // A flag becomes the int 1 or 0, and the reader restores true only for 1.
        dest.writeInt(mRouteSearchTypeDeparture ? 1 : 0);
        // Each date travels as epoch milliseconds, and new Date(long) on the reading side restores
        // the same instant.
        dest.writeLong(mRouteSearchTime.getTime());
        dest.writeInt(mCanReturn ? 1 : 0);
        dest.writeString(mReturnRodID);
        dest.writeParcelable(mReturnRoute, 0);
        dest.writeInt(mReturnSearchTypeDeparture ? 1 : 0);
        dest.writeLong(mReturnSearchTime.getTime());
    }

    public static final Creator<ItinerarySearchResult> CREATOR = new Creator<ItinerarySearchResult>() {
        @Override
        public ItinerarySearchResult createFromParcel(Parcel in) {
            return new ItinerarySearchResult(in);
        }

        @Override
        public ItinerarySearchResult[] newArray(int size) {
            return new ItinerarySearchResult[size];
        }
    };

    public ItinerarySearchResult(Parcel in) {
        // Each nested Parcelable is read with its own class's loader so that its CREATOR can be
        // found.
        mDepartGeoloc = in.readParcelable(LatLng.class.getClassLoader());
        mArrivalGeoloc = in.readParcelable(LatLng.class.getClassLoader());
        mRodID = in.readString();
        mRoute = in.readParcelable(ItineraryRoute.class.getClassLoader());
        mRouteSearchTypeDeparture = in.readInt() == 1;
        mRouteSearchTime = new Date(in.readLong());
        mCanReturn = in.readInt() == 1;
        mReturnRodID = in.readString();
        mReturnRoute = in.readParcelable(ItineraryRoute.class.getClassLoader());
        mReturnSearchTypeDeparture = in.readInt() == 1;
        mReturnSearchTime = new Date(in.readLong());
    }
}
