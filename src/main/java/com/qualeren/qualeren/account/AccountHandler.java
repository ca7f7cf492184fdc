/*
 * Central entry point for account edits: the constructor builds one editor per area (profile, car,
 * payment card, log-out, bill history), all sharing the same Context, and the public methods only
 * route each request to the matching editor. Results come back through OnDataEditedListener, which
 * callers pass on every call rather than registering once. The static handleExpiredToken is shared
 * by the editors so that a denied session is handled the same way everywhere.
 */
package com.qualeren.qualeren.account;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Bill;
import com.qualeren.qualeren.model.account.Car;
import com.qualeren.qualeren.model.account.PaymentCard;

import java.util.List;

public class AccountHandler {
    /**
     * Callbacks from the editors. In CarEditor each Begin call fires just before its network
     * request and the matching Edited call reports the outcome; onAccountDeleted gets true from
     * the expired-token path and false from a user-confirmed log-out.
     */
    public interface OnDataEditedListener {
        public void onUserInfoBeginEdition();
        public void onUserInfoEdited(boolean editSuccessfully);

        public void onCarBeginEdition();
        public void onCarEdited(boolean editSuccessfully);

        public void onPaymentCardBeginEdition();
        public void onPaymentCardEdited(boolean editSuccessfully);

        public void onAccountDeleted(boolean showToast);

        public void onHistoricBillFetched(List<Bill> bills, boolean fetchSuccessfully);
    }
    private Context mContext;

    private BillFetcher mBillFetcher;
    private ProfileEditor mProfileEditor;
    private CarEditor mCarEditor;
    private LogOutEditor mLogOutEditor;
    private PaymentCardEditor mPaymentCardEditor;

    /**
     * Editors are created eagerly here and reused for the lifetime of this handler, so each one
     * keeps the listener and account from its most recent call.
     */
    public AccountHandler(Context context) {
        mContext = context;
        mProfileEditor = new ProfileEditor(mContext);
        mCarEditor = new CarEditor(mContext);
        mPaymentCardEditor = new PaymentCardEditor(mContext);
        mLogOutEditor = new LogOutEditor(mContext);
        mBillFetcher = new BillFetcher(mContext);
    }

    public void showProfileEditionDialog(AccountInfo accountInfo, Fragment fragment, OnDataEditedListener onDataEditedListener) {
        mProfileEditor.showDialog(accountInfo, fragment, onDataEditedListener);
    }
    /**
     * When addMode is true the car argument is ignored; when it is false a null car makes the call
     * do nothing, with no dialog and no callback.
     */
    public void showCarDialog(AccountInfo accountInfo, boolean addMode, OnDataEditedListener onDataEditedListener, Car car) {
        if(addMode)
            mCarEditor.showAddDialog(accountInfo, onDataEditedListener);
        else if(car!=null)
            mCarEditor.showDeleteDialog(accountInfo, onDataEditedListener, car);
    }
    public void showPaymentCardDialog(AccountInfo accountInfo, boolean addMode, OnDataEditedListener onDataEditedListener, PaymentCard paymentCard) {
        if(addMode)
            mPaymentCardEditor.showAddPaymentCardDialog(accountInfo, onDataEditedListener);
        else if(paymentCard!=null)
            mPaymentCardEditor.showRemoveOrChangePaymentCardDialog(accountInfo, paymentCard, onDataEditedListener);
    }

    public void showLogOutDialog(OnDataEditedListener onDataEditedListener) {
        mLogOutEditor.showLogOutDialog(onDataEditedListener);
    }

    /**
     * accountInfo must be non-null, because its phone and token are read before any request
     * starts.
     */
    public void fetchBillHistoricOnline(AccountInfo accountInfo, OnDataEditedListener onDataEditedListener) {
        mBillFetcher.fetchBillHistoricOnline(accountInfo.getPhone(), accountInfo.getAuthToken(), onDataEditedListener);
    }

    /**
     * If deleteAccount throws, the exception is only printed and the listener is not told. The
     * listener may be null; the account is still deleted.
     */
    public static void handleExpiredToken(OnDataEditedListener onDataEditedListener) {
        try {
            AccountInfo.deleteAccount();
            if(onDataEditedListener!=null)
                onDataEditedListener.onAccountDeleted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
