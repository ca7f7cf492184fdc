/*
 * Shows a bill in two steps. First, the fields the Bill already carries fill their text views in
 * onCreate. Then a request built from the bill's end point, parameters and transaction id fetches
 * the receipt. The JSON answer becomes a DetailedBill and is flattened into one text block of
 * "title: value" lines; any network or parsing failure shows the same error text instead. The
 * progress view is visible only while that request runs.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.account.Bill;
import com.qualeren.qualeren.model.account.DetailedBill;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.StateToolbar;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receipt of one parking session. The Bill's own fields are shown at once, then the receipt is
 * fetched from the session host the bill came from and its lines are shown below.
 */
public class BillDetailActivity extends VinciActivity {

    private static final String EXTRA_BILL = "bill";

    /**
     * Receipt request added to the bill's session parameters: the receipt page for one
     * transaction, in the same ajax format as the history request of BillFetcher. The answer is
     * {"receiptInfo": {...}, "titles": {...}, "data": {...}}.
     */
    private static final String RECEIPT_QUERY = "&page=receipt&txID=%s&fmt=ajax";

    private View mProgress;
    private TextView mReceiptTextView;

    /**
     * The bill travels as a Serializable extra and is read back with getSerializableExtra in
     * onCreate.
     */
    public static Intent makeIntent(Context context, Bill bill) {
        return new Intent(context, BillDetailActivity.class).putExtra(EXTRA_BILL, bill);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setWhite();
        toolbar.showTitle();
        toolbar.showIcon();
        setTitle(R.string.bill_detail_title);

        mProgress = findViewById(R.id.bill_detail_progress);
        mReceiptTextView = (TextView) findViewById(R.id.bill_detail_receipt_textview);

        // showBill runs before fetchReceipt, so the known fields are on screen while the receipt
        // loads.
        Bill bill = (Bill) getIntent().getSerializableExtra(EXTRA_BILL);
        showBill(bill);
        fetchReceipt(bill);
    }

    private void showBill(Bill bill) {
        ((TextView) findViewById(R.id.bill_detail_location_textview)).setText(bill.getLocationName());
        ((TextView) findViewById(R.id.bill_detail_start_textview)).setText(getString(R.string.bill_detail_start, bill.getStartTimeText()));
        ((TextView) findViewById(R.id.bill_detail_stop_textview)).setText(getString(R.string.bill_detail_stop, bill.getStopTimeText()));
        ((TextView) findViewById(R.id.bill_detail_duration_textview)).setText(getString(R.string.bill_detail_duration, bill.getDuration()));
        ((TextView) findViewById(R.id.bill_detail_amount_textview)).setText(getString(R.string.bill_detail_amount, bill.getAmountText()));
    }

    /**
     * Same session pattern as BillFetcher.
     */
    private void fetchReceipt(Bill bill) {
        // Shown here and hidden in both callback paths, so it never stays visible after an answer
        // or a failure.
        mProgress.setVisibility(View.VISIBLE);
        // The base URL is https plus the bill's end point, so the receipt comes from the host that
        // served the bill. The second argument is the full parameter string for the session
        // request.
        ApiManager
                .getSessionApiManager(
                        "https://" + bill.getEndPoint(),
                        bill.getParam() + String.format(RECEIPT_QUERY, bill.getTxID())
                )
                .getSessionInfo(mReceiptCallback);
    }

    /**
     * Created with the activity, before onCreate runs. It reads mProgress and mReceiptTextView,
     * which onCreate sets before fetchReceipt can start the request.
     */
    private Callback<Response> mReceiptCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            mProgress.setVisibility(View.GONE);
            try {
                // The raw body is read as UTF-8 text and parsed. A missing receiptInfo, titles or
                // data object throws a JSONException, which the catch turns into the error text
                // just like a network failure.
                JSONObject jsonObject = new JSONObject(App.convertStreamToString(response.getBody().in()));
                DetailedBill detailedBill = new DetailedBill(
                        jsonObject.getJSONObject("receiptInfo"),
                        jsonObject.getJSONObject("titles"),
                        jsonObject.getJSONObject("data"));
                showDetailedBill(detailedBill);
            } catch (Exception e) {
                e.printStackTrace();
                mReceiptTextView.setText(R.string.bill_detail_error);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            mProgress.setVisibility(View.GONE);
            mReceiptTextView.setText(R.string.bill_detail_error);
        }
    };

    /**
     * Lines come in a fixed order: description, address, stop date and time, then amount, rate
     * without VAT, rate, VAT percentage, VAT and total, each with its title from the answer.
     */
    private void showDetailedBill(DetailedBill detailedBill) {
        StringBuilder lines = new StringBuilder();
        appendLine(lines, null, detailedBill.getDesc());
        appendLine(lines, null, detailedBill.getAddress());
        // trim removes the joining space when one part is empty. Empty date and time give "",
        // which appendLine skips; date "D" with an empty time gives "D" with no trailing space.
        appendLine(lines, null, (detailedBill.getStopDate() + " " + detailedBill.getStopTime()).trim());
        appendLine(lines, detailedBill.getAmountTitle(), detailedBill.getAmount());
        appendLine(lines, detailedBill.getRateExlVatTitle(), detailedBill.getRateExlVat());
        appendLine(lines, detailedBill.getRateTitle(), detailedBill.getRate());
        appendLine(lines, detailedBill.getVatPctTitle(), detailedBill.getVatPct());
        appendLine(lines, detailedBill.getVatTitle(), detailedBill.getVat());
        appendLine(lines, detailedBill.getTotalTitle(), detailedBill.getTotal());
        mReceiptTextView.setText(lines.toString());
    }

    /**
     * Adds "title: value" (or the value alone) on its own line; an empty value adds nothing.
     */
    private void appendLine(StringBuilder lines, String title, String value) {
        if (value.isEmpty())
            return;
        // The newline goes only between lines, so the text has no leading or trailing blank line.
        if (lines.length() > 0)
            lines.append('\n');
        // A null or empty title gives the bare value, as for the first three lines.
        if (title != null && !title.isEmpty())
            lines.append(title).append(": ");
        lines.append(value);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
