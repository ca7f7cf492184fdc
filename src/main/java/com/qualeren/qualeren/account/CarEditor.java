/*
 * Shows the add-car and delete-car dialogs and sends the matching car_store or car_remove request.
 * One instance acts as the network callback for both operations. It also acts as the storage
 * listener, so the add and delete flows share mAccountInfo and mOnDataEditedListener, which each
 * dialog overwrites. A reply without an error code is handed to Car.updateCar. onCarEdited(true)
 * is sent only when storage calls back through onDataStored; network and parse failures send
 * onCarEdited(false).
 */
package com.qualeren.qualeren.account;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Car;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.VinciDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CarEditor implements AccountInfo.OnDataStoredListener, Callback<Response> {
    private Context mContext;
    private MaterialDialog mMaterialDialog;
    private VinciDialog mCustomView;
    private AccountHandler.OnDataEditedListener mOnDataEditedListener;

    private AccountInfo mAccountInfo;

    public CarEditor(Context context) {
        mContext = context;
    }

    /**
     * The view is built before the fields are set, and the fields are read only when the positive
     * button is pressed, so they always hold this dialog's account and listener.
     */
    public void showAddDialog(AccountInfo accountInfo, AccountHandler.OnDataEditedListener onDataEditedListener) {
        constructViewForAddCarDialog();

        mAccountInfo = accountInfo;
        mOnDataEditedListener = onDataEditedListener;

        // autoDismiss(false) keeps the dialog open when the plate check fails, so both buttons
        // must dismiss it themselves.
        mMaterialDialog = new MaterialDialog.Builder(mContext)
                .autoDismiss(false)
                .customView(mCustomView, false)
                .positiveText(R.string.valide)
                .negativeText(R.string.annuler)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if(verifyPlateSyntax()) {
                            // The custom view has to be read before dismiss, since addCarOnline
                            // pulls the plate text from it.
                            addCarOnline(dialog.getCustomView(), mAccountInfo.getAuthToken(), mAccountInfo.getPhone());
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    private boolean verifyPlateSyntax() {
        // Every plate is accepted for now.
        return true;
    }
    private void constructViewForAddCarDialog() {
        mCustomView = new VinciDialog(mContext, false);
        mCustomView.addContent(R.layout.dialog_add_car);
        mCustomView.setToolbarTitle(R.string.plaque_immatriculation);
    }
    /**
     * The plate is sent exactly as typed, with no trimming. The layout dialog_add_car must contain
     * edit_text_1 as a MaterialEditText or the cast fails.
     */
    private void addCarOnline(View view, String authToken, String phone) {
        Map<String, String> editionFields = new HashMap<>();

        MaterialEditText textInputEditText = (MaterialEditText) view.findViewById(R.id.edit_text_1);
        String plate = textInputEditText.getText().toString();

        editionFields.put("operation", "car_store");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("data", plate);
        editionFields.put("format", "json");
        mOnDataEditedListener.onCarBeginEdition();

        ApiManager.getAccountApiManager()
                .postAccountInfo(
                        editionFields,
                        this
                );
    }

    /**
     * The plate from car.getCar() is both the dialog title and the value sent for removal. The
     * dialog has no confirm button; removal is started by the delete view inside the layout.
     */
    public void showDeleteDialog(AccountInfo accountInfo, AccountHandler.OnDataEditedListener onDataEditedListener, Car car) {
        constructViewForDeleteCarDialog(car.getCar());

        mAccountInfo = accountInfo;
        setDeleteListener(accountInfo, car.getCar());
        mOnDataEditedListener = onDataEditedListener;

        mMaterialDialog = new MaterialDialog.Builder(mContext)
                .customView(mCustomView, false)
                .negativeText(R.string.annuler)
                .show();
    }
    private void constructViewForDeleteCarDialog(String plate) {
        mCustomView = new VinciDialog(mContext, false);
        mCustomView.addContent(R.layout.dialog_car_remove);
        mCustomView.setToolbarTitle(plate);
    }
    /**
     * mMaterialDialog is read only when the button is clicked. By then showDeleteDialog has
     * already assigned it, even though this listener is attached first.
     */
    private void setDeleteListener(final AccountInfo accountInfo, final String plate) {
        mCustomView
                .findViewById(R.id.delete)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteCarOnline(accountInfo.getPhone(), accountInfo.getAuthToken(), plate);
                        mMaterialDialog.dismiss();
                    }
                });
    }
    private void deleteCarOnline(String phone, String authToken, String plate) {
        Map<String, String> editionFields = new HashMap<>();

        editionFields.put("operation", "car_remove");
        editionFields.put("authToken", authToken);
        editionFields.put("phoneNo", phone);
        editionFields.put("data", plate);
        editionFields.put("format", "json");
        mOnDataEditedListener.onCarBeginEdition();

        ApiManager.getAccountApiManager()
                .postAccountInfo(
                        editionFields,
                        this
                );
    }

    /**
     * Handles replies to both car_store and car_remove. The listener is null-checked here because
     * it may never have been set.
     */
    @Override
    public void success(Response response, Response response2) {
        try {
            String json = App.convertStreamToString(response.getBody().in());
            JSONObject jsonObject = new JSONObject(json).getJSONObject("response");
            // service_denied deletes the stored account and reports it before the failed edit is
            // reported.
            if(jsonObject.has("errorCode")) {
                if(jsonObject.getString("errorCode").equals("service_denied"))
                    AccountHandler.handleExpiredToken(mOnDataEditedListener);
                if(mOnDataEditedListener!=null)
                    mOnDataEditedListener.onCarEdited(false);
            } else
                Car.updateCar(mAccountInfo, json, this);
        } catch (Exception e) {
            // A parse error is reported as a failed edit.
            e.printStackTrace();
            failure(null);
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        if(mOnDataEditedListener!=null)
            mOnDataEditedListener.onCarEdited(false);
    }

    /**
     * Called by the storage side after Car.updateCar stores the new data. This is the only path
     * that reports a successful car edit.
     */
    @Override
    public void onDataStored() {
        if(mOnDataEditedListener!=null)
            mOnDataEditedListener.onCarEdited(true);
    }
}
