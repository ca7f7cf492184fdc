/*
 * Deletes the avatar file of the current account and closes at once with RESULT_OK, showing no
 * screen of its own.
 */
package com.qualeren.qualeren.activity;

import android.app.Activity;
import android.os.Bundle;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.account.AccountInfo;

/**
 * "Delete photo" entry of the avatar chooser. Shows nothing: deletes the avatar shown for the
 * account, then returns RESULT_OK.
 */
public class DeleteAvatarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountInfo info = AccountInfo.getAccountInfo();
        // Without account info nothing is deleted. The result of delete is not checked, so
        // RESULT_OK is returned in every case, including when no file existed.
        if (info != null) App.getAvatarFile(this, info.getPhone()).delete();

        setResult(RESULT_OK);
        finish();
    }
}
