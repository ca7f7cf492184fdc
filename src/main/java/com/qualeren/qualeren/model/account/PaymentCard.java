/*
 * Stores one payment card of the account as an ORMLite row in PaymentCards, keyed by its server id
 * and pointing to the owning AccountInfo. A card is built either from an entry of the account's
 * card list or from the reply after adding a card, and these name three fields differently. The
 * static methods each parse a reply first and then write in one callBatchTasks call, calling the
 * optional listener inside it: addPaymentCard stores one card, removePaymentCard deletes by id and
 * updatePaymentCard stores a list. compareTo sets the order that AccountInfo.getPaymentSourcesList
 * returns.
 */
package com.qualeren.qualeren.model.account;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualeren.qualeren.App;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "PaymentCards")
public class PaymentCard implements Comparable<PaymentCard> {
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AccountInfo accountInfo;

    //unique ID of the card
    @DatabaseField(id = true)
    private String id;

    //name of the payment method
    @DatabaseField
    private String name;

    //description of the card
    @DatabaseField
    private String source;

    //priority of the card
    @DatabaseField
    private String priority;

    //status of the card
    @DatabaseField
    private String status;

    //default constructor needed for ORMLite
    public PaymentCard() {}

    //constructor to fetch data from JSON array in server response
    public PaymentCard(AccountInfo accountInfo, JSONObject data, boolean afterAddingCard) {
        this.accountInfo = accountInfo;

        //the response after adding a card uses different key names
        id = data.optString(afterAddingCard ? "paymentSourceID" : "id");
        name = data.optString(afterAddingCard ? "paymentMethodName" : "name");
        source = data.optString(afterAddingCard ? "description" : "source");
        // priority and status use the same keys in both reply forms.
        priority = data.optString("priority");
        status = data.optString("status");
    }

    public String getPriority() {
        return priority;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    //add the payment card
    public static void addPaymentCard(AccountInfo accountInfo, String data, final AccountInfo.OnDataStoredListener listener) throws Exception {
        // The card fields sit directly in the "response" object here, hence the add-card key
        // names.
        JSONObject response = new JSONObject(data).getJSONObject("response");
        final Dao<PaymentCard, String> paymentCardDao = App.getHelper().getPaymentCardDao();
        final PaymentCard paymentCard = new PaymentCard(accountInfo, response, true);

        paymentCardDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                paymentCardDao.createOrUpdate(paymentCard);

                if (listener != null) listener.onDataStored();

                return null;
            }
        });
    }

    //remove payment card
    public static void removePaymentCard(String data, final AccountInfo.OnDataStoredListener listener) throws Exception {
        final JSONObject response = new JSONObject(data).getJSONObject("response");
        final Dao<PaymentCard, String> paymentCardDao = App.getHelper().getPaymentCardDao();

        paymentCardDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Deletes the row whose id is the reply's paymentSourceID; other cards stay.
                paymentCardDao.deleteById(response.optString("paymentSourceID"));

                if (listener != null) listener.onDataStored();

                return null;
            }
        });
    }

    //stores payment cards from the server response
    public static void updatePaymentCard(final AccountInfo accountInfo, String data, final AccountInfo.OnDataStoredListener listener) throws Exception {
        final JSONArray paymentSourcesList = new JSONObject(data).getJSONObject("response").getJSONArray("paymentSourcesList");

        final Dao<PaymentCard, String> paymentCardDao = App.getHelper().getPaymentCardDao();

        paymentCardDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Only creates or overwrites by id, so stored cards missing from this list are
                // kept.
                for (int i = 0; i < paymentSourcesList.length(); ++i)
                    paymentCardDao.createOrUpdate(new PaymentCard(accountInfo, paymentSourcesList.getJSONObject(i), false));

                if (listener != null) listener.onDataStored();

                return null;
            }
        });
    }

    //orders by priority, then by id descending
    @Override
    public int compareTo(PaymentCard another) {
        // Both priority and id must be numeric text, or parseInt throws NumberFormatException.
        // Example: priorities "1" and "2" give 1 - 2 = -1, so the priority-1 card sorts first;
        // with equal priorities and ids "5" and "7", the id-5 card gets 7 - 5 = 2, so id 7 comes
        // first.
        int res = Integer.parseInt(getPriority()) - Integer.parseInt(another.getPriority());

        if (res == 0) res = Integer.parseInt(another.getId()) - Integer.parseInt(getId());

        return res;
    }
}
