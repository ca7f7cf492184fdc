/*
 * Runs two payment-card dialogs and the server calls behind them, reporting each outcome through
 * an AccountHandler.OnDataEditedListener. In the add flow, the account API opens a session whose
 * pendingServiceURL gives a host and query, and the session API then lists payment methods into
 * the dialog; the user picks a method and fills its fields, and the values are posted to that same
 * session host. In the remove or reorder flow, a smaller dialog posts a delete or an order change
 * to the account API. Each request first calls onPaymentCardBeginEdition, errors report
 * onPaymentCardEdited(false), and success arrives through onDataStored once PaymentCard has stored
 * the result.
 */
package com.qualeren.qualeren.account;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.applidium.library.AutoResizingTextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.PaymentCard;
import com.qualeren.qualeren.model.account.PaymentMethod;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.VinciDialog;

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

/**
 * Controls the editing of payment cards
 */
public class PaymentCardEditor implements AccountInfo.OnDataStoredListener {

    /**
     * Used to inflate every view, build both dialogs and read string resources.
     */
    private Context mContext;
    /**
     * Authority of the pendingServiceURL from the session-opening response; addPaymentCardOnline
     * needs it, so a card can only be added after sessionOpeningCallback has succeeded.
     */
    private String mEndPoint;
    /**
     * Query part of that same URL, passed along with mEndPoint to every session API call.
     */
    private String mParam;
    private AccountInfo mAccountInfo;
    /**
     * Receives begin and end notifications; it may be null, so every callback checks it before
     * calling.
     */
    private AccountHandler.OnDataEditedListener mOnDataEditedListener;
    /**
     * A plain Dialog in the add flow and a MaterialDialog in the remove or reorder flow; the click
     * listeners dismiss whichever one was shown last.
     */
    private Dialog mDialog;
    /**
     * Replaced by each show call, so the listeners and callbacks work on the most recently built
     * view.
     */
    private VinciDialog mCustomView;
    /**
     * Backed by the mPaymentMethods list instance, so getPaymentMethodCallback can change that
     * list and then call notifyDataSetChanged.
     */
    private PaymentMethodAdapter mPaymentMethodAdapter;
    private List<PaymentMethod> mPaymentMethods;

    public PaymentCardEditor(Context context) {
        mContext = context;
    }

    //add payment card
    public void showAddPaymentCardDialog(AccountInfo accountInfo, AccountHandler.OnDataEditedListener onDataEditedListener) {
        // The view must be built before setAndShowDialog uses it, and the dialog is already
        // showing when the request goes out, so the list fills in once the second callback
        // arrives.
        holdInfoForAddDialog(accountInfo, onDataEditedListener);
        setAndShowDialog();
        getPaymentMethodOnline(accountInfo.getPhone(), accountInfo.getAuthToken());
    }

    /**
     * Holds the accountInfo and the onDataEditedListener of the dialog
     * @param accountInfo
     * @param onDataEditedListener
     */
    private void holdInfoForAddDialog(AccountInfo accountInfo, AccountHandler.OnDataEditedListener onDataEditedListener) {
        mAccountInfo = accountInfo;
        // A new list and adapter are made on every add dialog, so methods from an earlier dialog
        // do not carry over.
        mPaymentMethods = new ArrayList<PaymentMethod>();
        mPaymentMethodAdapter = new PaymentMethodAdapter(mContext, R.layout.layout_payment_method_element, mPaymentMethods);
        mOnDataEditedListener = onDataEditedListener;
        buildAddPaymentCardView();
    }

    /**
     * Build the dialog for displaying the first view, with the list of payments
     */
    private void buildAddPaymentCardView() {
        //building the view
        mCustomView = new VinciDialog(mContext, true);
        // The toolbar starts with the generic title; handleOnItemClick replaces it with the chosen
        // method's name and the back button puts it back.
        mCustomView.setToolbarTitle(R.string.add_payment_card_title);
        mCustomView.addContent(R.layout.dialog_add_payment_card);
        ListView paymentListView = (ListView) mCustomView.findViewById(R.id.list_payment_methods);
        paymentListView.setAdapter(mPaymentMethodAdapter);
        //listeners
        mCustomView.setToolbarOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                handleOnItemClick((PaymentMethod) adapterView.getItemAtPosition(position));
            }
        });
    }

    /**
     * Manage the click on an item of the list
     */
    private void handleOnItemClick(final PaymentMethod paymentMethod) {
        // These same Field objects receive the typed values and are then sent, which is why the
        // list is captured by the menu listener below.
        final List<PaymentMethod.Field> fields = paymentMethod.getFields();
        final LinearLayout fieldsContainer = (LinearLayout) mCustomView.findViewById(R.id.linear_layout_fields);
        populateLinearLayoutWithFields(fieldsContainer, fields);
        changeDialogPage(false, paymentMethod.getName());
        // The menu listener is set again on each item click, so the valid button always submits
        // the method picked most recently.
        mCustomView.setMenuButtonClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = false;
                if(menuItem.getItemId() == R.id.action_valid) {
                    // When a field is empty the dialog stays open with an error on that field, and
                    // the click still counts as handled.
                    if(dataCompleted(fieldsContainer)) {
                        //get the value from the fields
                        getValuesFromFields(fields, fieldsContainer);
                        //close the dialog
                        mDialog.dismiss();
                        //ask online for adding the card
                        addPaymentCardOnline(mAccountInfo.getPhone(), mAccountInfo.getAuthToken(), fields);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        //add the listener for the back button
        mCustomView.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDialogPage(true, mContext.getString(R.string.add_payment_card_title));
            }
        });
    }

    /**
     * Populate the given LinearLayout with the displayable fields of the payment method
     * @param fieldsContainer
     * @param fields
     */
    private void populateLinearLayoutWithFields(ViewGroup fieldsContainer, List<PaymentMethod.Field> fields) {
        // Clears the views of any method chosen before. Only displayable fields become children,
        // so child i is the i-th displayable field, and getValuesFromFields relies on that order.
        fieldsContainer.removeAllViews();
        for(PaymentMethod.Field f : fields) {
            if(f.canBeDisplayed()) {
                View fieldView = createField(f);
                fieldsContainer.addView(fieldView);
            }
        }
    }

    /**
     * Create an inflatedView and fill it with the data of the field given as an argument
     * @param field
     */
    private View createField(PaymentMethod.Field field) {
        // Each field row holds a MaterialEditText, with the field name as its floating label and
        // the field format as its hint.
        View fieldView = LayoutInflater.from(mContext).inflate(R.layout.generic_editext, null);
        MaterialEditText fieldEditText = (MaterialEditText) fieldView.findViewById(R.id.field_name);
        TextView fieldDescriptionTextView = (TextView) fieldView.findViewById(R.id.text_description);
        fieldEditText.setFloatingLabelText(field.getName());
        fieldEditText.setHint(field.getFormat());
        // The description text is set only when the field has one; otherwise the layout's own text
        // is left as it is.
        if(field.hasDescription()) {
            fieldDescriptionTextView.setText(field.getDescription());
        }
        return fieldView;
    }

    /**
     * Switch the page of the dialog
     * @param firstPage
     */
    private void changeDialogPage(boolean firstPage, String title) {
        // true shows the method list and disables the valid and back buttons; false shows the
        // field form and enables both buttons.
        mCustomView.findViewById(R.id.list_payment_methods).setVisibility(firstPage ? View.VISIBLE : View.GONE);
        mCustomView.findViewById(R.id.scroll_view_fields).setVisibility(!firstPage ? View.VISIBLE : View.GONE);
        mCustomView.enableValidButton(!firstPage);
        mCustomView.enableBackButton(!firstPage);
        mCustomView.setToolbarTitle(title);
    }

    /**
     * Check if all the fields have been completed
     * @param fieldsContainer
     */
    private boolean dataCompleted(LinearLayout fieldsContainer) {
        // Stops at the first empty child and marks only that one. Example: with three fields where
        // the second is empty, the second gets the error, the third is not checked, and false is
        // returned.
        boolean completed = true;
        for(int i = 0; i < fieldsContainer.getChildCount(); i++) {
            MaterialEditText editText = (MaterialEditText) fieldsContainer.getChildAt(i).findViewById(R.id.field_name);
            if(editText.getText() == null || editText.getText().toString().isEmpty()) {
                editText.setError("Can't be empty");
                completed = false;
                break;
            }
        }
        return completed;
    }

    /**
     * Get the values from the different fields
     * @param fields
     * @param fieldsContainer
     */
    private void getValuesFromFields(List<PaymentMethod.Field> fields, LinearLayout fieldsContainer) {
        // The child index advances only for displayable fields, matching
        // populateLinearLayoutWithFields. Example: with fields A (shown), B (hidden) and C
        // (shown), A reads child 0, C reads child 1, and B keeps whatever value it already had.
        int indexFieldInLinearLayout = 0;
        for(PaymentMethod.Field f : fields) {
            if(f.canBeDisplayed()) {
                MaterialEditText editText = (MaterialEditText) fieldsContainer.getChildAt(indexFieldInLinearLayout).findViewById(R.id.field_name);
                f.setValue(editText.getText().toString());
                indexFieldInLinearLayout++;
            }
        }
    }

    /**
     * Set and show the dialog for adding a payment card
     */
    private void setAndShowDialog() {
        // The current mCustomView becomes the whole content of a dialog that uses the style
        // without a title.
        mDialog = new Dialog(mContext, R.style.Vinci_Dialog_NoTitle);
        mDialog.setContentView(mCustomView);
        mDialog.show();
    }

    /**
     * Request the available payment methods online, starting by opening a session
     * @param phone
     * @param authToken
     */
    public void getPaymentMethodOnline(String phone, String authToken) {
        // The public entry point only opens the session; the payment methods are requested from
        // sessionOpeningCallback once the session host is known.
        openSessionOnline(phone, authToken);
    }

    /**
     * Initiate the exchange with the online API
     * @param phone
     * @param authToken
     */
    private void openSessionOnline(String phone, String authToken) {
        // Posts the account_fund operation to the account API, and sessionOpeningCallback handles
        // the reply.
        Map<String, String> editionFields = new HashMap<String, String>();
        editionFields.put("operation", "account_fund");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("data", ",3");
        editionFields.put("format", "json");
        ApiManager.getAccountApiManager().postAccountInfo(editionFields, sessionOpeningCallback);
    }

    /**
     * This callback is called after the opening of the session. Retrieve the URL asked for after the open session operation
     * and build a new ApiManager
     */
    private Callback<Response> sessionOpeningCallback = new Callback<Response>() {
        // Reads the response object. An errorCode means failure, and service_denied also triggers
        // AccountHandler.handleExpiredToken before the failure is reported. Otherwise it moves on
        // to the session host.
        @Override
        public void success(Response response, Response response2) {
            // Any exception here, such as bad JSON, a missing key or a malformed URL, is reported
            // to the listener as a failed edit.
            try {
                //get the JSON object from the server
                String responseOutput = App.convertStreamToString(response.getBody().in());
                JSONObject jsonObject = new JSONObject(responseOutput).getJSONObject("response");
                if(jsonObject.has("errorCode")) {
                    String errorCode = jsonObject.getString("errorCode");
                    if(errorCode.equals("service_denied")) {
                        AccountHandler.handleExpiredToken(mOnDataEditedListener);
                    }
                    if (mOnDataEditedListener != null) {
                        mOnDataEditedListener.onPaymentCardEdited(false);
                    }
                } else {
                    // Only the URL's authority and query are kept: its scheme and path are
                    // dropped, and the session API is always called over https with that host and
                    // query.
                    String pendingServiceUrl = jsonObject.getString("pendingServiceURL");
                    URL url = new URL(pendingServiceUrl);
                    mEndPoint = url.getAuthority();
                    mParam = url.getQuery();
                    ApiManager.getSessionApiManager("https://" + mEndPoint, mParam).getSessionInfo(getPaymentMethodCallback);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Sends the exception path through failure, so the listener gets
                // onPaymentCardEdited(false) just as it would for a network error.
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(mOnDataEditedListener != null) {
                mOnDataEditedListener.onPaymentCardEdited(false);
            }
        }
    };

    /**
     * This callback is called after the request of the payment methods. Retrieve the payment methods
     * and display them in the list.
     */
    private Callback<Response> getPaymentMethodCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            // On an errorCode the listener is told of failure, but the list is not cleared, so the
            // adapter refresh and visibility changes below still run on whatever list it already
            // holds.
            try {
                //get the JSON object from the server
                String responseOutput = App.convertStreamToString(response.getBody().in());
                JSONObject jsonObject = new JSONObject(responseOutput).getJSONObject("response");
                if(jsonObject == null || jsonObject.has("errorCode")) {
                    if(mOnDataEditedListener != null) {
                        mOnDataEditedListener.onPaymentCardEdited(false);
                    }
                } else {
                    // Clears the list and rebuilds it from response.paymentMethodsList.method, one
                    // PaymentMethod per array entry, in array order.
                    mPaymentMethods.clear();
                    JSONArray list = jsonObject.getJSONObject("paymentMethodsList").getJSONArray("method");
                    for(int i = 0; i < list.length(); i++) {
                        JSONObject paymentMethodObject = list.getJSONObject(i);
                        PaymentMethod paymentMethod = new PaymentMethod(paymentMethodObject);
                        mPaymentMethods.add(paymentMethod);
                    }
                }
                // Runs on both branches so the dialog always ends on the list page once the answer
                // arrives.
                mPaymentMethodAdapter.notifyDataSetChanged();
                //handle the visibility for each screen
                mCustomView.findViewById(R.id.list_payment_methods).setVisibility(View.VISIBLE);
                mCustomView.findViewById(R.id.scroll_view_fields).setVisibility(View.GONE);
            } catch(Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(mOnDataEditedListener != null) {
                mOnDataEditedListener.onPaymentCardEdited(false);
            }
        }
    };

    /**
     * Ask online for adding a new card
     * @param phone
     * @param authToken
     */
    private void addPaymentCardOnline(String phone, String authToken, List<PaymentMethod.Field> fields) {
        // Sends the addSP operation with one entry per field, keyed by the field's ref. That
        // includes hidden fields with their current values. Fields are put after the fixed keys,
        // so a ref equal to one of those keys replaces its value.
        Map<String, String> editionFields = new HashMap<String, String>();
        editionFields.put("operation", "addSP");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("format", "json");
        for(PaymentMethod.Field f : fields) {
            editionFields.put(f.getRef(), f.getValue());
        }
        // Begin is reported before the request so the listener can show progress until
        // onPaymentCardEdited arrives.
        if(mOnDataEditedListener != null) {
            mOnDataEditedListener.onPaymentCardBeginEdition();
        }
        // Goes to the same session host and query that sessionOpeningCallback stored.
        ApiManager.getSessionApiManager("https://" + mEndPoint, mParam).postSessionInfo(editionFields, addPaymentCardCallback);
    }

    /**
     * Call this callback after adding a card
     */
    private Callback<Response> addPaymentCardCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                //get the JSON object from the server
                String responseOutput = App.convertStreamToString(response.getBody().in());
                JSONObject jsonObject = new JSONObject(responseOutput).getJSONObject("response");
                if(jsonObject == null || jsonObject.has("errorCode")) {
                    if(mOnDataEditedListener != null) {
                        mOnDataEditedListener.onPaymentCardEdited(false);
                    }
                } else {
                    // Passes this editor as the OnDataStoredListener, so success reaches the
                    // listener only through onDataStored after PaymentCard has stored the data.
                    PaymentCard.addPaymentCard(mAccountInfo, responseOutput, PaymentCardEditor.this);
                }
            } catch(Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(mOnDataEditedListener != null) {
                mOnDataEditedListener.onPaymentCardEdited(false);
            }
        }
    };

    /**
     * Show the dialog for removing or changing the priority of a payment card
     * @param accountInfo
     * @param paymentCard
     */
    public void showRemoveOrChangePaymentCardDialog(final AccountInfo accountInfo, final PaymentCard paymentCard, AccountHandler.OnDataEditedListener onDataEditedListener) {
        // No session is opened in this flow; both of its actions go through the account API.
        holdInfoForRemoveOrChangeDialog(accountInfo, onDataEditedListener);
        constructRemoveOrChangePaymentCardView(accountInfo, paymentCard.getId(), paymentCard.getName());

    }

    /**
     * Holds the accountInfo and the onDataEditedListener of the dialog
     * @param accountInfo
     * @param onDataEditedListener
     */
    private void holdInfoForRemoveOrChangeDialog(AccountInfo accountInfo, AccountHandler.OnDataEditedListener onDataEditedListener) {
        // Unlike the add flow, this keeps the method list and adapter, which this dialog does not
        // use.
        mAccountInfo = accountInfo;
        mOnDataEditedListener = onDataEditedListener;
    }

    private void constructRemoveOrChangePaymentCardView(final AccountInfo accountInfo, final String paymentId, String paymentName) {
        mCustomView = new VinciDialog(mContext, false);
        mCustomView.setToolbarTitle(paymentName);
        mCustomView.addContent(R.layout.dialog_change_delete_payment);
        setRemoveOrChangeListeners(accountInfo, paymentId);
        // show() both displays the MaterialDialog and returns it, so mDialog holds it for the
        // action listeners to dismiss; the cancel button only closes it.
        mDialog = new MaterialDialog.Builder(mContext)
                .customView(mCustomView, false)
                .negativeText(R.string.button_cancel)
                .show();
    }


    /**
     * Set the listeners for the different elements
     * @param accountInfo
     * @param paymentId
     */
    private void setRemoveOrChangeListeners(final AccountInfo accountInfo, final String paymentId) {
        View deleteView = mCustomView.findViewById(R.id.action_delete);
        //only one card --> can't delete this card
        if(accountInfo.getPaymentSourcesList().size() > 1) {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //ask online for removing the card
                    deletePaymentOnline(accountInfo.getPhone(), accountInfo.getAuthToken(), paymentId);
                    mDialog.dismiss();
                }
            });
        } else {
            deleteView.setVisibility(View.GONE);
        }
        mCustomView.findViewById(R.id.action_priority_bank_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ask online for moving the card
                String data = constructDataForPriority(accountInfo.getPaymentSourcesList(), paymentId);
                setPaymentPriorityOnline(accountInfo.getPhone(), accountInfo.getAuthToken(), data);
                mDialog.dismiss();
            }
        });
    }

    /**
     * Try to delete the payment online
     * @param phone
     * @param authToken
     * @param paymentId
     */
    private void deletePaymentOnline(String phone, String authToken, String paymentId) {
        // Posts account_fund_cancel with the card id as data to the account API.
        Map<String, String> editionFields = new HashMap<String, String>();
        editionFields.put("operation", "account_fund_cancel");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("data", paymentId);
        editionFields.put("format", "json");
        if(mOnDataEditedListener != null) {
            mOnDataEditedListener.onPaymentCardBeginEdition();
        }
        ApiManager.getAccountApiManager().postAccountInfo(editionFields, removePaymentCallback);
    }

    /**
     * Unlike the session and priority callbacks, this one has no special handling for
     * service_denied; any errorCode just reports failure.
     */
    private Callback<Response> removePaymentCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                String responseOutput = App.convertStreamToString(response.getBody().in());
                JSONObject jsonObject = new JSONObject(responseOutput).getJSONObject("response");
                if(jsonObject == null || jsonObject.has("errorCode")) {
                    if(mOnDataEditedListener != null) {
                        mOnDataEditedListener.onPaymentCardEdited(false);
                    }
                } else {
                    // On success PaymentCard removes the card and calls back onDataStored on this
                    // editor.
                    PaymentCard.removePaymentCard(responseOutput, PaymentCardEditor.this);
                }
            } catch(Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(mOnDataEditedListener != null) {
                mOnDataEditedListener.onPaymentCardEdited(false);
            }
        }
    };


    /**
     * Construct a string in order to change the priority of the cards order
     * @param paymentCards
     * @param paymentId
     */
    private String constructDataForPriority(List<PaymentCard> paymentCards, String paymentId) {
        // The chosen id comes first, then every other id in list order. Example: ids a, b, c with
        // b chosen give "b,a,c". An id that is not in the list is still put first, followed by all
        // the ids in the list.
        String data = paymentId;
        for(PaymentCard p : paymentCards) {
            if(!p.getId().equals(paymentId)) {
                data += "," + p.getId();
            }
        }
        return data;
    }

    /**
     * try to change the order
     * @param phone
     * @param authToken
     * @param data
     */
    private void setPaymentPriorityOnline(String phone, String authToken, String data) {
        // Posts account_fund_order with the comma-separated id order built by
        // constructDataForPriority.
        Map<String, String> editionFields = new HashMap<String, String>();
        editionFields.put("operation", "account_fund_order");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("format", "json");
        editionFields.put("data", data);
        if(mOnDataEditedListener != null) {
            mOnDataEditedListener.onPaymentCardBeginEdition();
        }
        ApiManager.getAccountApiManager().postAccountInfo(editionFields, setPriorityPaymentCallback);
    }

    /**
     * Callback called after changing the priority of the cards
     */
    private Callback<Response> setPriorityPaymentCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                String responseOutput = App.convertStreamToString(response.getBody().in());
                JSONObject jsonObject = new JSONObject(responseOutput).getJSONObject("response");
                // As in sessionOpeningCallback, service_denied also triggers expired-token
                // handling before the failure is reported.
                if(jsonObject.has("errorCode")) {
                    String errorCode = jsonObject.getString("errorCode");
                    if(errorCode.equals("service_denied")) {
                        AccountHandler.handleExpiredToken(mOnDataEditedListener);
                    }
                    if (mOnDataEditedListener != null) {
                        mOnDataEditedListener.onPaymentCardEdited(false);
                    }
                } else {
                    // Stores the new order through PaymentCard, which reports back through
                    // onDataStored.
                    PaymentCard.updatePaymentCard(mAccountInfo, responseOutput, PaymentCardEditor.this);
                }
            } catch(Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(mOnDataEditedListener != null) {
                mOnDataEditedListener.onPaymentCardEdited(false);
            }
        }
    };

    /**
     * Call this method once the account info has been stored
     */
    @Override
    public void onDataStored() {
        // This is the only place that reports success, for adding, removing and reordering alike.
        if(mOnDataEditedListener != null) {
            mOnDataEditedListener.onPaymentCardEdited(true);
        }
    }

    /**
     * Custom adapter that will help to display the different payment methods
     */
    private class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

        public PaymentMethodAdapter(Context context, int resource, List<PaymentMethod> paymentMethods) {
            super(context, resource, paymentMethods);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row, sets the method name, and has Picasso load the method
            // image into the icon view.
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_payment_method_element, null);
            PaymentMethod paymentMethod = getItem(position);
            AutoResizingTextView nameTextView = (AutoResizingTextView) view.findViewById(R.id.text_name);
            nameTextView.setText(paymentMethod.getName());
            ImageView cardIconImageView = (ImageView) view.findViewById(R.id.image_view_card_icon);
            Picasso.with(mContext).load(paymentMethod.getImage()).into(cardIconImageView);
            return view;
        }
    }

}
