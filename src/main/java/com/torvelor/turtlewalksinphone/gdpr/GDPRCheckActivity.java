package com.torvelor.turtlewalksinphone.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvelor.turtlewalksinphone.LoadingActivity;
import com.torvelor.turtlewalksinphone.R;

/**
 * Launcher screen. On the first launch it asks whether ads may use personal data; once answered it
 * goes straight on to LoadingActivity.
 */
public class GDPRCheckActivity extends Activity {

    /**
     * 0 not asked yet, 1 personal data refused, 2 personal data allowed.
     */
    public static int getConsentState(Context context) {
        // Same file and key that saveConsent writes; a missing key reads 0, so the first launch
        // asks.
        return context.getSharedPreferences("turtlewalksinphone.gdpr", Context.MODE_PRIVATE)
                .getInt("turtlewalksinphone.gdpr.consent", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Answered before: no layout is set and this screen finishes at once.
        if (getConsentState(this) != 0) {
            openLoading();
            return;
        }
        setContentView(R.layout.activity_gdpr);
    }

    public void onClickConsentNo(View v) {
        saveConsent(1);
    }

    public void onClickConsentYes(View v) {
        saveConsent(2);
    }

    private void saveConsent(int state) {
        getSharedPreferences("turtlewalksinphone.gdpr", Context.MODE_PRIVATE).edit()
                .putInt("turtlewalksinphone.gdpr.consent", state).commit();
        openLoading();
    }

    private void openLoading() {
        startActivity(new Intent(this, LoadingActivity.class));
        finish();
    }
}
