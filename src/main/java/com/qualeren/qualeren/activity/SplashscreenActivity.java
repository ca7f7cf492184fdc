/*
 * Shows a splash layout, starts a full database update through DatabaseUpdateService, and after a
 * two-second delay opens the tutorial on first use or the home screen otherwise, then finishes
 * itself.
 */
package com.qualeren.qualeren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.service.DatabaseUpdateService;
import com.qualeren.qualeren.utils.Utils;

public class SplashscreenActivity extends Activity {
    private static final String LOG_TAG = SplashscreenActivity.class.getSimpleName();
    /**
     * Created during activity construction on the main thread, so its runnable runs there;
     * onDestroy clears it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        fetchUpdates();

        // Delay is 2000 ms; the first-use check happens when the runnable fires, not at creation.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (Utils.isApplicationFirstUse())
                    launchTutoActivity();
                else
                    launchHomeActivity();
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // A splash closed before the delay opens no screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void fetchUpdates() {
        startService(DatabaseUpdateService.makeFullUpdateIntent(this));
    }

    private void launchHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void launchTutoActivity() {
        startActivity(new Intent(this, TutoActivity.class));
        finish();
    }
}
