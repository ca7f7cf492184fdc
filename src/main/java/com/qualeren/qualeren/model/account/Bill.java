/*
 * Holds one bill row from a server reply as plain strings, together with an endpoint and a
 * parameter that the caller passes in beside the JSON. Nothing here parses or computes values:
 * amounts, times and durations stay in the text the server sent. The class is Serializable and
 * every field is a String, so a whole Bill can go through Java serialization.
 */
package com.qualeren.qualeren.model.account;

import java.io.Serializable;

import org.json.JSONObject;

public class Bill implements Serializable {
    private String rowType;
    private String startTime;
    private String startTimeText;
    private String stopTime;
    private String stopTimeText;
    private String timeZone;
    private String info;
    private String locationName;
    private String assetLocationName;
    private String uniqueID;
    private String carNo;
    private String bindingDeviceType;
    private String bindingDevice;
    private String duration;
    private String totalCharge;
    private String totalChargeText;
    private String convenienceFee;
    private String convenienceFeeText;
    private String amount;
    private String amountText;
    private String txID;
    /**
     * Not read from the JSON: these keep the caller's endpoint and parameter, returned by
     * getEndPoint and getParam.
     */
    private String mEndPoint, mParam;

    /**
     * jsonBill must not be null; each optString gives "" for a missing key and the text "null" for
     * a JSON null, so none of these fields ends up null.
     */
    public Bill(JSONObject jsonBill, String endPoint, String param) {
        rowType = jsonBill.optString("rowType");
        startTime = jsonBill.optString("startTime");
        startTimeText = jsonBill.optString("startTimeText");
        stopTime = jsonBill.optString("stopTime");
        stopTimeText = jsonBill.optString("stopTimeText");
        timeZone = jsonBill.optString("timeZone");
        info = jsonBill.optString("info");
        locationName = jsonBill.optString("locationName");
        assetLocationName = jsonBill.optString("assetLocationName");
        uniqueID = jsonBill.optString("uniqueID");
        carNo = jsonBill.optString("carNo");
        bindingDeviceType = jsonBill.optString("bindingDeviceType");
        bindingDevice = jsonBill.optString("bindingDevice");
        duration = jsonBill.optString("duration");
        totalCharge = jsonBill.optString("totalCharge");
        totalChargeText = jsonBill.optString("totalChargeText");
        convenienceFee = jsonBill.optString("convenienceFee");
        convenienceFeeText = jsonBill.optString("convenienceFeeText");
        amount = jsonBill.optString("amount");
        amountText = jsonBill.optString("amountText");
        txID = jsonBill.optString("txID");

        mEndPoint = endPoint;
        mParam = param;
    }

    public String getLocationName() {
        return locationName;
    }
    public String getStartTime() {
        return startTime;
    }

    public String getStopTimeText() {
        return stopTimeText;
    }

    public String getStopTime() {
        return stopTime;
    }

    public String getAmountText() {
        return amountText;
    }

    public String getTxID() {
        return txID;
    }

    public String getEndPoint() {
        return mEndPoint;
    }

    public String getParam() {
        return mParam;
    }

    public String getStartTimeText() {
        return startTimeText;
    }

    public String getDuration() {
        return duration;
    }

    public String getUniqueID() {
        return uniqueID;
    }
}
