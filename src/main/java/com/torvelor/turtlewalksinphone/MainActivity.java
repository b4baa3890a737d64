/*
 * Shows the turtle's settings, starts the turtle and offers ad removal and other apps. In onCreate
 * each control is first set from Preferences and then given a listener that writes every change
 * straight back, so Preferences is the only state the controls share with the rest of the app.
 * onClickStart reads those stored values into extras for TurtleService, marks Start as pressed and
 * closes the screen. The billing connection is started at the end of onCreate with this activity
 * as its listener, and its callbacks only change the remove-ads button or show a toast.
 */
package com.torvelor.turtlewalksinphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torvelor.turtlewalksinphone.billing.BillingListener;
import com.torvelor.turtlewalksinphone.billing.BillingManager;
import com.torvelor.turtlewalksinphone.moreapps.AppInfo;
import com.torvelor.turtlewalksinphone.moreapps.DisplayHelper;
import com.torvelor.turtlewalksinphone.moreapps.MoreAppsHelper;

/**
 * Main screen: the settings of the walking turtle, its start button, ad removal and more apps.
 */
public class MainActivity extends Activity implements BillingListener {

    /** Buttons by delay index, which is FieldSurfaceView's start mode: at once, 10 s, custom. */
    private static final int[] DELAY_BUTTONS = { R.id.rb_delay_now, R.id.rb_delay_10s, R.id.rb_delay_custom };
    /** Buttons by edge index, 0 to 3. */
    private static final int[] EDGE_BUTTONS = { R.id.rb_edge_0, R.id.rb_edge_1, R.id.rb_edge_2, R.id.rb_edge_3 };
    /**
     * Image views of the more apps row, handed to MoreAppsHelper in onCreate.
     */
    private static final int[] MORE_APPS_VIEWS = { R.id.iv_more_app_0, R.id.iv_more_app_1, R.id.iv_more_app_2 };

    /**
     * Obtained in onCreate with this activity as its listener; the callbacks at the end of the
     * class report back through it.
     */
    private BillingManager billingManager;
    /**
     * Assigned in onCreate before the billing connection starts, so every billing callback that
     * hides, shows or relabels it finds it set.
     */
    private Button removeAdsButton;
    /**
     * Kept as a field because the seek bar listener redraws it on every change.
     */
    private AnimalZoomPreview zoomPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RadioGroup delayGroup = findViewById(R.id.rg_delay);
        // The stored delay is used as a position in DELAY_BUTTONS, so it must be 0, 1 or 2; the
        // listener is attached only after this, so restoring the stored button writes nothing
        // back.
        delayGroup.check(DELAY_BUTTONS[Preferences.getDelay(this)]);
        delayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the position of the checked button, for example 2 when rb_delay_custom is
                // checked.
                Preferences.setDelay(MainActivity.this, indexOf(DELAY_BUTTONS, checkedId));
            }
        });

        EditText customDelay = findViewById(R.id.et_custom_delay);
        // Shows the stored custom delay as text before the watcher is attached, so this setText is
        // not written back.
        customDelay.setText(String.valueOf(Preferences.getCustomDelay(this)));
        customDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // the field takes up to four digits
                if (s.length() > 0) {
                    // An emptied field stores nothing and the last value stays; otherwise the
                    // digits are parsed as they stand, so "0042" is stored as 42.
                    Preferences.setCustomDelay(MainActivity.this, Integer.parseInt(s.toString()));
                }
            }
        });

        RadioGroup edgeGroup = findViewById(R.id.rg_edge);
        // Same scheme as the delay group: the stored edge must be 0 to 3 to index EDGE_BUTTONS.
        edgeGroup.check(EDGE_BUTTONS[Preferences.getEdge(this)]);
        edgeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Preferences.setEdge(MainActivity.this, indexOf(EDGE_BUTTONS, checkedId));
            }
        });

        zoomPreview = findViewById(R.id.zoom_preview);
        SeekBar sizeBar = findViewById(R.id.sb_size);
        // The maximum is set before the progress because a seek bar clamps its progress to the
        // maximum in force at the time.
        sizeBar.setMax(getResources().getInteger(R.integer.settings_zoom_max));
        sizeBar.setProgress(Preferences.getTurtleSize(this));
        // Read back from the bar, so the preview gets the size as the bar holds it; no listener is
        // attached yet, so this step is what syncs the preview on opening.
        zoomPreview.setCurrentZoom(sizeBar.getProgress());
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move of the bar, by the user or not, stores the size and redraws the
                // preview at once.
                Preferences.setTurtleSize(MainActivity.this, progress);
                zoomPreview.setCurrentZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox transparentIcon = findViewById(R.id.cb_transparent_icon);
        transparentIcon.setChecked(Preferences.isTransparentIcon(this));
        transparentIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setTransparentIcon(MainActivity.this, isChecked);
            }
        });

        // LoadingActivity puts this extra when it has removed the turtle, so the toast tells the
        // user why it is gone.
        if (getIntent().getBooleanExtra("com.torvelor.main.animalWasRemoved", false)) {
            Toast.makeText(this, R.string.animal_removed, Toast.LENGTH_LONG).show();
        }

        removeAdsButton = findViewById(R.id.btn_remove_ads);
        // Hidden at once from the locally saved purchase, before the store answers;
        // onRemoveAdsNotOwned can show it again.
        if (BillingManager.hasBoughtAds(this)) {
            removeAdsButton.setVisibility(View.GONE);
        }
        billingManager = BillingManager.getInstance(this, this);
        billingManager.startConnection();

        // Fills the more apps row; onResume refreshes it each time the screen comes back.
        MoreAppsHelper.init(this, MORE_APPS_VIEWS);
    }

    /**
     * Linear search that maps a radio button id to its position. An id not in the array, such as
     * the -1 a radio group passes when its check is cleared, gives 0, so the first option is
     * stored.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which is where the row can move on to the next apps once enough
        // time has passed.
        MoreAppsHelper.showMoreApps(this);
    }

    public void onClickStart(View v) {
        // Drawing over other apps needs a runtime grant from API 23 on.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            // Opens the overlay settings page for this package and returns without starting the
            // service, so the user presses Start again after granting.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }

        // The settings reach the service as extras holding the values stored at the moment of the
        // press.
        Intent intent = new Intent(this, TurtleService.class);
        intent.putExtra("bundle.delay.index", Preferences.getDelay(this));
        intent.putExtra("bundle.delay.time", Preferences.getCustomDelay(this));
        intent.putExtra("bundle.transparent.icon", Preferences.isTransparentIcon(this));
        intent.putExtra("bundle.turtle_edge", Preferences.getEdge(this));
        intent.putExtra("bundle.turtle_size", Preferences.getTurtleSize(this));
        startService(intent);

        // LoadingActivity reads this flag and removes the turtle on the next launch.
        Preferences.setPressedStart(this, true);
        // the turtle walks over whatever is behind this screen
        finish();
    }

    public void onClickRemoveAds(View v) {
        // The outcome arrives through the callbacks below: success hides the button, failure shows
        // a toast.
        billingManager.launchPurchase("com.torvelor.purchase.turtleinphone.removeads");
    }

    public void onClickMoreApps(View v) {
        // Kept final so the click handler indexes the same array the adapter shows: which is a row
        // position in infos.
        final AppInfo[] infos = MoreAppsHelper.getAppInfos(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.more_apps)
                .setAdapter(new ItemAdapter(this, R.layout.rowlay, infos), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the maker's entry has no package
                        if (infos[which].packageName != null) {
                            // DisplayHelper.openApp builds a store link from packageName, or from
                            // altPackageName when the device manufacturer matches its check.
                            DisplayHelper.getInstance(MainActivity.this).openApp(MainActivity.this,
                                    infos[which].packageName, infos[which].altPackageName);
                        }
                    }
                })
                .show();
    }

    /**
     * Nothing to do on connecting; the button keeps the visibility set in onCreate.
     */
    @Override
    public void onBillingConnected() {
    }

    /**
     * On a failed setup the button stays as onCreate left it, hidden only if a purchase is saved
     * locally.
     */
    @Override
    public void onBillingSetupFailed() {
    }

    @Override
    public void onPriceLoaded(String price) {
        // The store's price string goes into the remove_ads_price text as it comes, for example
        // "1.99 EUR".
        removeAdsButton.setText(getString(R.string.remove_ads_price, price));
    }

    @Override
    public void onPurchaseSuccess() {
        removeAdsButton.setVisibility(View.GONE);
    }

    @Override
    public void onPurchaseFailed() {
        Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRemoveAdsOwned() {
        // Ownership reported by the store hides the button even when no purchase was saved
        // locally.
        removeAdsButton.setVisibility(View.GONE);
    }

    @Override
    public void onRemoveAdsNotOwned() {
        // Shows the button again even if onCreate hid it from the local record.
        removeAdsButton.setVisibility(View.VISIBLE);
    }
}
