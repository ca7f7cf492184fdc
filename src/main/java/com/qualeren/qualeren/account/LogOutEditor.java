/*
 * Shows a confirmation dialog for logging out. On confirm it deletes the stored account and tells
 * the caller with onAccountDeleted(false), unlike the expired-token path.
 */
package com.qualeren.qualeren.account;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.view.VinciDialog;

public class LogOutEditor {
    private Context mContext;
    private MaterialDialog mMaterialDialog;
    private VinciDialog mCustomView;
    private AccountHandler.OnDataEditedListener mOnDataEditedListener;

    public LogOutEditor(Context context) {
        mContext = context;
    }

    public void showLogOutDialog(final AccountHandler.OnDataEditedListener onDataEditedListener) {
        constructViewForLogOutDialog();
        mOnDataEditedListener = onDataEditedListener;

        // The negative button has no callback of its own; unlike the add-car dialog,
        // autoDismiss(false) is not set here.
        mMaterialDialog = new MaterialDialog.Builder(mContext)
                .customView(mCustomView, false)
                .negativeText(R.string.annuler)
                .positiveText(R.string.valide)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The listener captured from the parameter is used directly without a null
                        // check, and a failing delete skips the notification.
                        try {
                            AccountInfo.deleteAccount();
                            onDataEditedListener.onAccountDeleted(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }
    private void constructViewForLogOutDialog() {
        mCustomView = new VinciDialog(mContext, false);
        mCustomView.setToolbarTitle(R.string.quitter_lapplication);
    }
}
