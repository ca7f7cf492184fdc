package com.qualeren.qualeren.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text fields of one parking for one locale. The ten duration and ten price fields are read
 * through a 1-based index.
 */
@DatabaseTable(tableName = "parking_translations")
public class ParkingTranslation implements Serializable {

  /**
   * Fixed so serialized instances match across builds. Change it when the field layout changes
   * incompatibly.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Package-private constructor.
   */
  ParkingTranslation() {
    // Required by ORMLite.
  }

  /**
   * Only optString is used, so no key is required. A missing key becomes an empty string, never
   * null, and nothing here throws despite the declared JSONException.
   */
  public ParkingTranslation(Parking parking, JSONObject translation) throws JSONException {
    // Stored as a foreign key, so only the parking's id is written in this table.
    this.parking = parking;

    // The locale is not checked, so it may be empty or repeat another row's locale for the same
    // parking.
    locale = translation.optString("locale");
    name = translation.optString("name");
    street_address = translation.optString("street_address");
    city = translation.optString("city");
    zip_code = translation.optString("zip_code");
    phone = translation.optString("phone");
    brand = translation.optString("brand");
    open_hours_day = translation.optString("open_hours_day");
    open_hours_evening = translation.optString("open_hours_evening");
    open_hours_weekend = translation.optString("open_hours_weekend");
    // Durations and prices come as numbered keys 1 to 10. Any key numbered above 10 is ignored.
    paiement_duration_1 = translation.optString("paiement_duration_1");
    paiement_duration_2 = translation.optString("paiement_duration_2");
    paiement_duration_3 = translation.optString("paiement_duration_3");
    paiement_duration_4 = translation.optString("paiement_duration_4");
    paiement_duration_5 = translation.optString("paiement_duration_5");
    paiement_duration_6 = translation.optString("paiement_duration_6");
    paiement_duration_7 = translation.optString("paiement_duration_7");
    paiement_duration_8 = translation.optString("paiement_duration_8");
    paiement_duration_9 = translation.optString("paiement_duration_9");
    paiement_duration_10 = translation.optString("paiement_duration_10");
    paiement_price_1 = translation.optString("paiement_price_1");
    paiement_price_2 = translation.optString("paiement_price_2");
    paiement_price_3 = translation.optString("paiement_price_3");
    paiement_price_4 = translation.optString("paiement_price_4");
    paiement_price_5 = translation.optString("paiement_price_5");
    paiement_price_6 = translation.optString("paiement_price_6");
    paiement_price_7 = translation.optString("paiement_price_7");
    paiement_price_8 = translation.optString("paiement_price_8");
    paiement_price_9 = translation.optString("paiement_price_9");
    paiement_price_10 = translation.optString("paiement_price_10");
    paiement_other = translation.optString("paiement_other");
    access_handicapped = translation.optString("access_handicapped");
    stay_restrictions = translation.optString("stay_restrictions");
    // This is kept as text even when the JSON holds a number, because optString converts it.
    travel_science_id = translation.optString("travel_science_id");
  }


  /**
   * The TravelScience id of this translation.
   */
  @DatabaseField
  private String travel_science_id;

  /**
   * The parking this translation belongs to.
   */
  @DatabaseField(foreign = true)
  private Parking parking;

  /**
   * The locale this translation is for.
   */
  @DatabaseField
  private String locale;

  /**
   * The name.
   */
  @DatabaseField
  private String name;

  /**
   * The street address.
   */
  @DatabaseField
  private String street_address;

  /**
   * The city.
   */
  @DatabaseField
  private String city;

  /**
   * The zip code.
   */
  @DatabaseField
  private String zip_code;

  /**
   * The phone number.
   */
  @DatabaseField
  private String phone;

  /**
   * The brand, if any.
   */
  @DatabaseField
  private String brand;

  /**
   * The open hours for during the week.
   */
  @DatabaseField
  private String open_hours_day;

  /**
   * The open hours for during the evening.
   */
  @DatabaseField
  private String open_hours_evening;

  /**
   * The open hours for during the week-end.
   */
  @DatabaseField
  private String open_hours_weekend;

  /**
   * First payement duration.
   */
  @DatabaseField
  private String paiement_duration_1;

  /**
   * Second payement duration.
   */
  @DatabaseField
  private String paiement_duration_2;

  /**
   * Third payement duration.
   */
  @DatabaseField
  private String paiement_duration_3;

  /**
   * Fourth payement duration.
   */
  @DatabaseField
  private String paiement_duration_4;

  /**
   * Fifth payement duration.
   */
  @DatabaseField
  private String paiement_duration_5;

  /**
   * Sixth payement duration.
   */
  @DatabaseField
  private String paiement_duration_6;

  /**
   * Seventh payement duration.
   */
  @DatabaseField
  private String paiement_duration_7;

  /**
   * Eighth payement duration.
   */
  @DatabaseField
  private String paiement_duration_8;

  /**
   * Nineth payement duration.
   */
  @DatabaseField
  private String paiement_duration_9;

  /**
   * Tenth payement duration.
   */
  @DatabaseField
  private String paiement_duration_10;

  /**
   * First payement price.
   */
  @DatabaseField
  private String paiement_price_1;

  /**
   * Second payement price.
   */
  @DatabaseField
  private String paiement_price_2;

  /**
   * Third payement price.
   */
  @DatabaseField
  private String paiement_price_3;

  /**
   * Fourth payement price.
   */
  @DatabaseField
  private String paiement_price_4;

  /**
   * Fifth payement price.
   */
  @DatabaseField
  private String paiement_price_5;

  /**
   * Sixth payement price.
   */
  @DatabaseField
  private String paiement_price_6;

  /**
   * Seventh payement price.
   */
  @DatabaseField
  private String paiement_price_7;

  /**
   * Eighth payement price.
   */
  @DatabaseField
  private String paiement_price_8;

  /**
   * Nineth payement price.
   */
  @DatabaseField
  private String paiement_price_9;

  /**
   * Tenth payement price.
   */
  @DatabaseField
  private String paiement_price_10;

  /**
   * Other payement instruction.
   */
  @DatabaseField
  private String paiement_other;

  /**
   * the handicapped access instruction.
   */
  @DatabaseField
  private String access_handicapped;

  /**
   * Stay restriction information.
   */
  @DatabaseField
  private String stay_restrictions;

  /**
   * Retrieves the travel science id.
   * 
   * @return The travel science id.
   */
  public String getTravelScienceId() {
    return travel_science_id;
  }

  /**
   * Retrieves the parking the translation belongs to.
   * 
   * @return The parking.
   */
  public Parking getParking() {
    // There is no foreignAutoRefresh, so a translation read from the database carries a Parking
    // with only its id filled in.
    return parking;
  }

  /**
   * Retrieves the locale.
   * 
   * @return The locale as a string.
   */
  public String getLocale() {
    return locale;
  }

  /**
   * Retrieves the name.
   * 
   * @return The name.
   */
  public String getName() {
    return name;
  }

  /**
   * Retrieves the street address.
   * 
   * @return The street address.
   */
  public String getStreetAddress() {
    return street_address;
  }

  /**
   * Retrieves the city.
   * 
   * @return The city.
   */
  public String getCity() {
    return city;
  }

  /**
   * Retrieves the zip code.
   * 
   * @return The zip code.
   */
  public String getZipCode() {
    return zip_code;
  }

  /**
   * Retrieves the phone number.
   * 
   * @return The phone number.
   */
  public String getPhone() {
    return phone;
  }

  /**
   * Retrieves the brand, if any.
   * 
   * @return The brand.
   */
  public String getBrand() {
    return brand;
  }

  /**
   * Retrieves the open hours during the week.
   * 
   * @return The open hours during the week.
   */
  public String getOpenHoursDay() {
    return open_hours_day;
  }

  /**
   * Retrieves the open hours during the evening.
   * 
   * @return The open hours during the evening.
   */
  public String getOpenHoursEvening() {
    return open_hours_evening;
  }

  /**
   * Retrieves the open hours during the week-end.
   * 
   * @return The open hours during the week-end.
   */
  public String getOpenHoursWeekend() {
    return open_hours_weekend;
  }

  /**
   * Retrieves the payement duration at a specific index.
   * 
   * @param index The index of the info to retrieve.
   * @return The value or null if the index is invalid.
   */
  public String getPayementDurationAtIndex(int index) {
    // Indexes are 1-based, 1 to 10. Zero, negatives and values above 10 match no case and return
    // null. A valid index still returns an empty string when the JSON lacked that key.
    String result = null;

    switch (index) {
      case 1:
        result = paiement_duration_1;
        break;
      case 2:
        result = paiement_duration_2;
        break;
      case 3:
        result = paiement_duration_3;
        break;
      case 4:
        result = paiement_duration_4;
        break;
      case 5:
        result = paiement_duration_5;
        break;
      case 6:
        result = paiement_duration_6;
        break;
      case 7:
        result = paiement_duration_7;
        break;
      case 8:
        result = paiement_duration_8;
        break;
      case 9:
        result = paiement_duration_9;
        break;
      case 10:
        result = paiement_duration_10;
        break;
    }

    return result;
  }

  /**
   * Retrieves the paiement price at a specific index.
   * 
   * @param index The index of the info to retrieve.
   * @return The value or null if the index is invalid.
   */
  public String getPaiementPriceAtIndex(int index) {
    // Same 1-to-10 numbering as getPayementDurationAtIndex, so one counter from 1 to 10 walks
    // both. Any index outside that range returns null.
    String result = null;

    switch (index) {
      case 1:
        result = paiement_price_1;
        break;
      case 2:
        result = paiement_price_2;
        break;
      case 3:
        result = paiement_price_3;
        break;
      case 4:
        result = paiement_price_4;
        break;
      case 5:
        result = paiement_price_5;
        break;
      case 6:
        result = paiement_price_6;
        break;
      case 7:
        result = paiement_price_7;
        break;
      case 8:
        result = paiement_price_8;
        break;
      case 9:
        result = paiement_price_9;
        break;
      case 10:
        result = paiement_price_10;
        break;
    }

    return result;
  }

  /**
   * Retrieves the other payement instruction, if any.
   * 
   * @return The other payement instruction.
   */
  public String getPaiementOther() {
    // Like every text field here, this is an empty string rather than null when built from JSON
    // without the key.
    return paiement_other;
  }

  /**
   * Retrieves the handicapped access instruction.
   * 
   * @return The handicapped access instruction.
   */
  public String getAccessHandicapped() {
    return access_handicapped;
  }

  /**
   * Retrieves the stay restriction info.
   * 
   * @return The stay restriction instruction.
   */
  public String getStayRestrictions() {
    return stay_restrictions;
  }
}
