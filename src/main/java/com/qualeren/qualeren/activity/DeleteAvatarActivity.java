package com.qualeren.qualeren.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.account.AccountInfo;

import java.io.File;

/**
 * "Delete photo" entry of the avatar chooser. Shows nothing: deletes the avatar shown for the
 * account and the camera file of ProfileEditor, then returns RESULT_OK.
 */
public class DeleteAvatarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountInfo info = AccountInfo.getAccountInfo();
        if (info != null) App.getAvatarFile(this, info.getPhone()).delete();
        new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar.png").delete();

        setResult(RESULT_OK);
        finish();
    }
}
