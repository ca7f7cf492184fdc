/*
 * Keeps the signed-in user's account as an ORMLite row keyed by phone, with eager foreign
 * collections of PaymentCard and Car rows that point back to it. Static methods take a raw server
 * reply, read its "response" object and write to the database inside one callBatchTasks call, then
 * call the optional listener from inside that batch. Sign-up runs in two calls:
 * createUnregisteredAccount stores phone, token and password with registrationCompleted false, and
 * finishRegistration later rewrites that row. importAccountInfo stores a full profile with its
 * cards and cars. getAccountInfo returns the first stored row, and the clears run before a
 * different user is stored leave only that user in the table.
 */
package com.qualeren.qualeren.model.account;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.qualeren.qualeren.App;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "AccountInfo")
public class AccountInfo {
    /**
     * Callback given to the static store methods; it runs inside the batch, after that call's
     * writes, and is skipped when null.
     */
    public interface OnDataStoredListener {
        void onDataStored();
    }


    //user data

    @DatabaseField
    private int accountID;

    @DatabaseField
    private String addressIndex;

    @DatabaseField
    private String addressLocality;

    @DatabaseField
    private String addressState;

    @DatabaseField
    private String addressStreet;

    @DatabaseField
    private String contactEmail;

    @DatabaseField
    private String contactPhone;

    //represents a credit card
    @ForeignCollectionField(eager = true)
    private ForeignCollection<PaymentCard> paymentSourcesList;

    @DatabaseField
    private String creditFundsText;

    @DatabaseField
    private String defaultCarNo;

    //user's name
    @DatabaseField
    private String name;

    //user's second name
    @DatabaseField
    private String surname;

    //user's phone number
    @DatabaseField(id = true)
    private String phone;


    //car's plates
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Car> carsList;

    /**
     * Kept as the server sent it, without the "null"-to-empty mapping the other strings get;
     * hasService3_0 reads it.
     */
    @DatabaseField
    private String classID;

    /**
     * Replaced by finishRegistration and updateAccountToken; importAccountInfo keeps the stored
     * value when a reply lacks one.
     */
    @DatabaseField
    private String authToken;

    //flag that represents the state of registration
    @DatabaseField
    private boolean registrationCompleted;

    //user's password - present when registration has not been finished
    @DatabaseField
    private String password;

    //constructor is required by ORMLite Framework
    public AccountInfo() {}

    //constructor which is used in server response form fields fetching
    public AccountInfo(JSONObject data) {
        // optString turns a JSON null into the text "null", so each string below except classID
        // maps that text to "", and a missing key also gives "". bindingDeviceID becomes phone,
        // the primary key, so it decides which stored row createOrUpdate replaces.
        phone = data.optString("bindingDeviceID").equals("null") ? "" : data.optString("bindingDeviceID");
        contactPhone = data.optString("contactPhone").equals("null") ? "" : data.optString("contactPhone");
        // optInt yields 0 when the key is missing or not a number.
        accountID = data.optInt("accountID");
        name = data.optString("name").equals("null") ? "" : data.optString("name");
        surname = data.optString("surname").equals("null") ? "" : data.optString("surname");
        addressStreet = data.optString("addressStreet").equals("null") ? "" : data.optString("addressStreet");
        addressState = data.optString("addressState").equals("null") ? "" : data.optString("addressState");
        addressLocality = data.optString("addressLocality").equals("null") ? "" : data.optString("addressLocality");
        contactEmail = data.optString("contactEmail").equals("null") ? "" : data.optString("contactEmail");
        defaultCarNo = data.optString("defaultCarNo").equals("null") ? "" : data.optString("defaultCarNo");
        addressIndex = data.optString("addressIndex").equals("null") ? "" : data.optString("addressIndex");
        authToken = data.optString("authToken").equals("null") ? "" : data.optString("authToken");
        // Unmapped: a JSON null stays the text "null" and a missing key gives "", and either
        // passes hasService3_0 since neither ends with "_DIS".
        classID = data.optString("classID");

        // A server-sent profile always counts as a finished sign-up, with no password kept.
        registrationCompleted = true;

        password = null;
    }

    //constructor which is used in registration step 1: phone & password input
    public AccountInfo(JSONObject data, String password) {
        // The first sign-up step reads the phone from "phoneNo", not "bindingDeviceID"; only
        // phone, token, flag and password are set, and every other column is stored as null until
        // importAccountInfo replaces the row.
        phone = data.optString("phoneNo");
        authToken = data.optString("authToken");
        registrationCompleted = false;

        this.password = password;
    }

    //getters
    public String getPhone() {
        return phone;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public String getAddressState() {
        return addressState;
    }
    public String getAddressLocality() {
        return addressLocality;
    }

    public String getCreditFundsText() {
        return creditFundsText;
    }

    public String getAddressIndex() {
        return addressIndex;
    }

    public boolean isRegistrationCompleted() {
        return registrationCompleted;
    }

    /**
     * Copies the eager collection into a new list and sorts it with PaymentCard.compareTo, lowest
     * priority value first; edits to the returned list don't reach the database. ORMLite fills the
     * collection only on rows read through the DAO, so instances from the JSON constructors can't
     * use this.
     */
    public List<PaymentCard> getPaymentSourcesList() {
        List<PaymentCard> paymentCards = new ArrayList<>();
        for (PaymentCard p : paymentSourcesList) paymentCards.add(p);

        Collections.sort(paymentCards);

        return paymentCards;
    }

    /**
     * Unlike getPaymentSourcesList, hands back the live ORMLite collection, unsorted.
     */
    public ForeignCollection<Car> getCarsList() {
        return carsList;
    }

    public String getPassword() {
        return password;
    }

    public String getDefaultCarNo() {
        return defaultCarNo;
    }

    //setters
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getClassID() {
        return classID;
    }


    //checking if the account class is not a "_DIS" class
    public boolean hasService3_0() {
        // Only the server-response constructor sets classID: an account stored by sign-up's first
        // step has none, and so no service yet.
        return classID != null && !classID.endsWith("_DIS");
    }

    //creates account with incomplete registration (only phone number and password)
    public static void createUnregisteredAccount(String data, final String password, final OnDataStoredListener listener) throws Exception {
        // Parsing happens before the batch, so a reply without a "response" object throws and the
        // stored account is left as it was.
        final JSONObject response = new JSONObject(data).getJSONObject("response");
        final Dao<AccountInfo, String> accountDao = App.getHelper().getAccountInfoDao();
        final AccountInfo accountInfo = new AccountInfo(response, password);

        accountDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Removing the previous account first leaves this new one as the only row, which
                // getAccountInfo relies on by taking the first.
                App.getHelper().clearAccountInfo();

                accountDao.create(accountInfo);

                if(listener != null) listener.onDataStored();

                return null;
            }
        });
    }

    //updates account from incomplete form to complete form
    public static void finishRegistration(final String authToken, final OnDataStoredListener listener) throws Exception {
        final Dao<AccountInfo, String> accountDao = App.getHelper().getAccountInfoDao();

        accountDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // The stored account supplies the phone for the WHERE clause; if none is stored
                // this is null and the update throws NullPointerException, so
                // createUnregisteredAccount must have run first.
                AccountInfo accountInfo = getAccountInfo();

                UpdateBuilder<AccountInfo, String> updateBuilder = accountDao.updateBuilder();
                updateBuilder.updateColumnValue("authToken", authToken);
                // The kept password is blanked to an empty string, not null, once sign-up ends.
                updateBuilder.updateColumnValue("password", "");
                updateBuilder.updateColumnValue("registrationCompleted", true);
                updateBuilder.where().eq("phone", accountInfo.getPhone());
                updateBuilder.update();

                if(listener != null) listener.onDataStored();

                return null;
            }
        });
    }

    //imports user data to application
    public static void importAccountInfo(String data, final OnDataStoredListener listener) throws Exception {
        final JSONObject response = new JSONObject(data).getJSONObject("response");
        final Dao<AccountInfo, String> accountDao = App.getHelper().getAccountInfoDao();
        final AccountInfo accountInfo = new AccountInfo(response);

        // Looks up a stored row with the incoming phone to choose between replacing the account
        // and merging into it.
        QueryBuilder<AccountInfo, String> qb = accountDao.queryBuilder();
        Where<AccountInfo, String> where = qb.where();

        where.eq("phone", accountInfo.getPhone());

        PreparedQuery<AccountInfo> preparedQuery = qb.prepare();

        List<AccountInfo> existingAccount = accountDao.query(preparedQuery);

        // No match means a different or first user, so older accounts are wiped. With a match and
        // an empty reply token, the stored token is carried over: stored "abc" plus reply token ""
        // stores "abc".
        if (existingAccount.size() == 0) {
            App.getHelper().clearAccountInfo();
        } else if (accountInfo.getAuthToken() == null || accountInfo.getAuthToken().isEmpty()) { //not always authToken is included in response from server
            accountInfo.setAuthToken(existingAccount.get(0).getAuthToken());
        }

        accountDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Creates or replaces the row keyed by phone before cards and cars are stored,
                // since their foreign column refers to it.
                accountDao.createOrUpdate(accountInfo);

                // Cards come from the nested "parking" object and cars from the top-level
                // "carsList"; both are only created or updated by id, so stored entries missing
                // from this reply stay.
                if (response.has("parking")) storePaymentCards(accountInfo, response.getJSONObject("parking"));

                if (response.has("carsList")) storeCars(accountInfo, response);

                if(listener != null) listener.onDataStored();

                return null;
            }

            private void storePaymentCards(AccountInfo accountInfo, JSONObject parking) throws JSONException, SQLException {
                if (parking.has("paymentSourcesList")) {
                    Dao<PaymentCard, String> paymentCardDao = App.getHelper().getPaymentCardDao();
                    JSONArray jsonPaymentCards = parking.getJSONArray("paymentSourcesList");

                    for (int i = 0; i < jsonPaymentCards.length(); i++) {
                        // false selects the key names of this list form rather than those of the
                        // add-card reply.
                        paymentCardDao.createOrUpdate(new PaymentCard(accountInfo, jsonPaymentCards.getJSONObject(i), false));
                    }
                }
            }

            private void storeCars(AccountInfo accountInfo, JSONObject response) throws JSONException, SQLException {
                Dao<Car, String> carDao = App.getHelper().getCarDao();
                JSONArray jsonCars = response.getJSONArray("carsList");

                for (int i = 0; i < jsonCars.length(); i++)
                    carDao.createOrUpdate(new Car(accountInfo, jsonCars.getJSONObject(i)));
            }
        });
    }

    //updates authToken in current user data
    public static void updateAccountToken(final String phone, final String authToken, final OnDataStoredListener listener) throws Exception {

        final Dao<AccountInfo, String> accountDao = App.getHelper().getAccountInfoDao();

        accountDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Updates whatever row has this phone; if none matches nothing changes, yet the
                // listener is still called.
                UpdateBuilder<AccountInfo, String> updateBuilder = accountDao.updateBuilder();
                updateBuilder.updateColumnValue("authToken", authToken);
                updateBuilder.where().eq("phone", phone);
                updateBuilder.update();

                if(listener != null) listener.onDataStored();

                return null;
            }
        });
    }

    //gets current user data
    public static AccountInfo getAccountInfo() {
        AccountInfo info;
        try {
            Dao<AccountInfo, String> accountDao = App.getHelper().getAccountInfoDao();

            List<AccountInfo> accounts = accountDao.queryForAll();

            // Returns the first stored row, or null when the table is empty or the query fails,
            // the failure only being printed.
            info = (accounts.size() == 0) ? null : accountDao.queryForAll().get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            info = null;
        }

        return info;
    }

    //clears stored account info
    public static void deleteAccount() throws Exception  {
        // Delegates to the helper's clearAccountInfo, the same call used before storing a new
        // user.
        App.getHelper().clearAccountInfo();
    }
}
