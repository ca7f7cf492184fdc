package com.qualeren.qualeren.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

/**
 * The class that represents a point of interest.
 * 
 */
@JsonIgnoreProperties(value = {"application_id", "created_at", "updated_at"})
public class PBPPoi {

  // Jackson fields.
  private int id;
  private String city;
  private double latitude;
  private double longitude;
  private int radius;
  private int poiType;

  /**
   * Checks whether the coordinate intersects the radius of the point of
   * interest or not.
   * 
   * @param coordinate
   * @return True if the coordinate is close by the point of interest or false
   *         otherwise.
   */
  public boolean isClose(Location coordinate) {
    // Location.distanceTo gives meters, so radius is read as meters. The test is strict, so a
    // coordinate exactly on the radius is not close.
    Location pointOfInterest = new Location("");
    pointOfInterest.setLatitude(latitude);
    pointOfInterest.setLongitude(longitude);

    return pointOfInterest.distanceTo(coordinate) < radius;
  }

  /**
   * Returns the latitude of the point of interest.
   */
  public double getLatitude() {
    return latitude;
  }

  /**
   * Returns the longitude of the point of interest.
   */
  public double getLongitude() {
    return longitude;
  }

  /**
   * Returns the radius of the point of interest.
   */
  public int getRadius() {
    return radius;
  }

  /**
   * Retrieves the fill color.
   */
  public int getFillColor() {
    // The top byte 0x60 is the alpha, 96 of 255 or about 38% opaque. Only poiType 1 gets the first
    // color; every other value gets the second.
    return poiType == 1 ? 0x60004489 : 0x60000000;
  }
  
  /**
   * Retrieves the drawable resource matching the type of the POI.
   * 
   * @return The drawable resource id.
   */
  public int getResourceId()
  {
    return poiType == 1 ? 2130837770 : 2130837769;
  }

  /*
   * Retrieves the point of interest geo-coordinates
   */
  public LatLng getLatLng() {
    return new LatLng(latitude, longitude);
  }

  public String getCity() {
    return city;
  }
}
