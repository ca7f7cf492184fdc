/*
 * Holds one receipt line for display, built from three JSON objects of a server reply: receipt
 * info (customer, place, start and stop), column titles, and the values of one row. Titles and
 * values use the same keys, so each title getter labels the value getter of the same name; for
 * example, getVatTitle names the column holding getVat. Every value stays a string as sent, and no
 * sums or VAT are computed here.
 */
package com.qualeren.qualeren.model.account;

import org.json.JSONObject;

public class DetailedBill {
    private String receiptSessionID;
    private String date;
    private String customer;
    private String address;
    private String phone;
    private String startDate;
    private String startTime;
    private String stopDate;
    private String stopTime;
    private String placeUniqueID;
    private String placeOwner;

    /**
     * Column labels sent by the server, one for each value field below.
     */
    private String descTitle;
    private String amountTitle;
    private String rateExlVatTitle;
    private String rateTitle;
    private String vatPctTitle;
    private String vatTitle;
    private String totalTitle;

    private String desc;
    private String amount;
    private String rateExlVat;
    private String rate;
    private String vatPct;
    private String vat;
    private String total;

    /**
     * All three objects must be non-null; each optString gives "" for a missing key and the text
     * "null" for a JSON null, so the fields are never null.
     */
    public DetailedBill(JSONObject jsonReceiptInfo, JSONObject jsonTitles, JSONObject jsonData) {
        receiptSessionID = jsonReceiptInfo.optString("receiptSessionID");
        date = jsonReceiptInfo.optString("date");
        customer = jsonReceiptInfo.optString("customer");
        address = jsonReceiptInfo.optString("address");
        phone = jsonReceiptInfo.optString("phone");
        startDate = jsonReceiptInfo.optString("startDate");
        startTime = jsonReceiptInfo.optString("startTime");
        stopDate = jsonReceiptInfo.optString("stopDate");
        stopTime = jsonReceiptInfo.optString("stopTime");
        placeUniqueID = jsonReceiptInfo.optString("placeUniqueID");
        placeOwner = jsonReceiptInfo.optString("placeOwner");

        // Titles are read with the same keys as the data below, which keeps each label paired with
        // its value.
        descTitle = jsonTitles.optString("desc");
        amountTitle = jsonTitles.optString("amount");
        rateExlVatTitle = jsonTitles.optString("rateExlVat");
        rateTitle = jsonTitles.optString("rate");
        vatPctTitle = jsonTitles.optString("vatPct");
        vatTitle = jsonTitles.optString("vat");
        totalTitle = jsonTitles.optString("total");

        // Amounts, rates and VAT are kept as text; nothing here parses them.
        desc = jsonData.optString("desc");
        amount = jsonData.optString("amount");
        rateExlVat = jsonData.optString("rateExlVat");
        rate = jsonData.optString("rate");
        vatPct = jsonData.optString("vatPct");
        vat = jsonData.optString("vat");
        total = jsonData.optString("total");
    }

    public String getAddress() {
        return address;
    }

    public String getStopDate() {
        return stopDate;
    }

    public String getStopTime() {
        return stopTime;
    }

    public String getVat() {
        return vat;
    }

    public String getVatPct() {
        return vatPct;
    }

    public String getRate() {
        return rate;
    }

    public String getRateExlVat() {
        return rateExlVat;
    }

    public String getAmount() {
        return amount;
    }

    public String getDesc() {
        return desc;
    }

    public String getTotalTitle() {
        return totalTitle;
    }

    public String getVatTitle() {
        return vatTitle;
    }

    public String getVatPctTitle() {
        return vatPctTitle;
    }

    public String getRateTitle() {
        return rateTitle;
    }

    public String getRateExlVatTitle() {
        return rateExlVatTitle;
    }

    public String getAmountTitle() {
        return amountTitle;
    }

    public String getTotal() {
        return total;
    }
}
