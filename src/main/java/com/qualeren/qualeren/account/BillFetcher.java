/*
 * Loads the user's parking bill history in two network steps. The first posts an
 * account_web_access request and gets back a pendingServiceURL. The host and query of that URL are
 * kept in fields and used for the second, session request, and again for every Bill built from its
 * rows. Each outcome, including parse errors, ends in exactly one onHistoricBillFetched call. A
 * service_denied error first passes through AccountHandler.handleExpiredToken.
 */
package com.qualeren.qualeren.account;

import android.content.Context;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.account.Bill;
import com.qualeren.qualeren.network.ApiManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BillFetcher {
    /**
     * Replaced on every fetch, so a fetch started before an earlier one returns makes both
     * responses report to the newer listener.
     */
    private AccountHandler.OnDataEditedListener mOnDataEditedListener;
    private Context mContext;
    private String mEndPoint;
    private String mParam;

    public BillFetcher(Context context) {
        mContext = context;
    }

    /**
     * This only starts the first request. The result arrives later on sessionOpeningCallback.
     */
    public void fetchBillHistoricOnline(String phone, String authToken, AccountHandler.OnDataEditedListener onDataEditedListener) {
        mOnDataEditedListener = onDataEditedListener;
        Map<String, String> editionFields = new HashMap<>();

        editionFields.put("operation", "account_web_access");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("data", "history");
        editionFields.put("format", "json");
        ApiManager.getAccountApiManager()
                .postAccountInfo(
                        editionFields,
                        sessionOpeningCallback
                );
    }
    /**
     * The second parameter of success is unused; only the raw body is parsed, and it must hold a
     * "response" object or the catch turns it into a failure.
     */
    private Callback<Response> sessionOpeningCallback =  new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                String json = App.convertStreamToString(response.getBody().in());

                JSONObject jsonObject = new JSONObject(json).getJSONObject("response");
                // When the code is service_denied the listener first gets onAccountDeleted(true)
                // and then the failed fetch; any other error code only reports failure.
                if(jsonObject.has("errorCode")) {
                    if(jsonObject.getString("errorCode").equals("service_denied"))
                        AccountHandler.handleExpiredToken(mOnDataEditedListener);
                    mOnDataEditedListener.onHistoricBillFetched(null, false);
                } else {
                    String url = jsonObject.getString("pendingServiceURL");

                    URL networkUrl = new URL(url);
                    mEndPoint = networkUrl.getAuthority();
                    mParam = networkUrl.getQuery();

                    // The report parameters, including a fixed date window, are hardcoded. Only
                    // mParam varies between sessions.
                    ApiManager
                            .getSessionApiManager(
                                    "https://" + mEndPoint,
                                    mParam +
                                            "&page=history&report=parking&start=01/01/2014&stop=31/12/2035&phoneNo=&carNo=&fmt=ajax&dateType=7"
                            )
                            .getSessionInfo(billHistoricFetchCallback);
                }
            } catch (Exception e) {
                // A parse error is reported as a failed fetch.
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            mOnDataEditedListener.onHistoricBillFetched(null, false);
        }
    };
    private Callback<Response> billHistoricFetchCallback =  new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                String json = App.convertStreamToString(response.getBody().in());

                JSONObject jsonObject = new JSONObject(json);
                // A body with neither key is treated as an empty history: a successful fetch with
                // an empty list, not null.
                if(!jsonObject.has("data") && !jsonObject.has("response")) {
                    mOnDataEditedListener.onHistoricBillFetched(
                            new ArrayList<Bill>(),
                            true
                    );
                } else {
                    JSONArray jsonArray = jsonObject.optJSONArray("data");

                    // A "response" key here means an error reply, even if "data" is also present,
                    // and "data" that is not an array also fails.
                    if(jsonArray == null || jsonObject.has("response")) {
                        mOnDataEditedListener.onHistoricBillFetched(null, false);
                    } else {
                        List<Bill> billList = getListOfBills(jsonArray);

                        mOnDataEditedListener.onHistoricBillFetched(
                                billList,
                                true
                        );
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            mOnDataEditedListener.onHistoricBillFetched(null, false);
        }
    };
    /**
     * A non-object element makes getJSONObject throw, which the callback turns into a failed fetch
     * rather than a partial list.
     */
    private List<Bill> getListOfBills(JSONArray jsonArray) throws Exception{
        List<Bill> billList = new ArrayList<>();
        for(int i=0; i<jsonArray.length(); i++) {
            if(billValid(jsonArray.getJSONObject(i)))
                billList.add(new Bill(jsonArray.getJSONObject(i), mEndPoint, mParam));
        }
        return billList;
    }
    /**
     * optString returns "" for missing keys, so a row with no rowType, or with rowType
     * "sessionRow" but no or an empty txID, is skipped.
     */
    private boolean billValid(JSONObject billJson) {
        return billJson.optString("rowType").equals("sessionRow") && !billJson.optString("txID").isEmpty();
    }
}
