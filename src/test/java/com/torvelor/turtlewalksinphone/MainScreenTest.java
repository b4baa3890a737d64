/*
 * Exercises the main screen the way a user and the rest of the app reach it: each test opens
 * MainActivity with the flags LoadingActivity uses, sets preferences or taps controls, and checks
 * what was started or stored. Preferences is the shared state: the tests write it before opening
 * the screen, or read it back after touching the controls. The Start button's result depends on
 * the overlay permission, which ShadowSettings switches per test. The last test builds
 * AnimalZoomPreview directly, outside any layout.
 */
package com.torvelor.turtlewalksinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * The main screen's Start button and settings, with MainActivity opened as LoadingActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds, creates, starts and resumes MainActivity through Robolectric, with NEW_TASK and
     * CLEAR_TASK set as when LoadingActivity hands over to it; calling it twice in one test gives
     * two separate activities over the same preferences.
     */
    private MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup().get();
    }

    @Test
    public void startWithTheOverlayPermissionStartsTheTurtleWithTheChosenSettingsAndCloses() {
        // With the permission granted, the button should go straight to the service; each stored
        // value below is distinct so that a swapped extra would fail its own assertion.
        ShadowSettings.setCanDrawOverlays(true);
        Preferences.setDelay(app, 2);
        Preferences.setCustomDelay(app, 7);
        Preferences.setTransparentIcon(app, true);
        Preferences.setEdge(app, 3);
        Preferences.setTurtleSize(app, 40);
        MainActivity main = openMain();

        main.findViewById(R.id.btn_start).performClick();
        // The extras must carry exactly the stored preferences, e.g. delay index 2 and custom
        // delay 7, under the bundle.* keys TurtleService reads.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TurtleService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, service.getIntExtra("bundle.delay.index", -1));
        assertEquals(7, service.getIntExtra("bundle.delay.time", -1));
        assertTrue(service.getBooleanExtra("bundle.transparent.icon", false));
        assertEquals(3, service.getIntExtra("bundle.turtle_edge", -1));
        assertEquals(40, service.getIntExtra("bundle.turtle_size", -1));
        // A successful start records itself in preferences and closes the screen.
        assertTrue(Preferences.isPressedStart(app));
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithoutTheOverlayPermissionOpensThePermissionScreenAndStartsNothing() {
        // Without the permission nothing is started; instead the system overlay-permission screen
        // opens for this package, addressed by a package: URI.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = openMain();

        main.findViewById(R.id.btn_start).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsAreStoredAndShownAgainAndTheSizeBarResizesThePreview() {
        // No save button is pressed: each control change must be written to Preferences at once,
        // as the assertions further down read them straight after.
        MainActivity main = openMain();
        ((RadioGroup) main.findViewById(R.id.rg_delay)).check(R.id.rb_delay_custom);
        ((EditText) main.findViewById(R.id.et_custom_delay)).setText("25");
        ((RadioGroup) main.findViewById(R.id.rg_edge)).check(R.id.rb_edge_2);
        ((CheckBox) main.findViewById(R.id.cb_transparent_icon)).setChecked(true);
        AnimalZoomPreview preview = (AnimalZoomPreview) main.findViewById(R.id.zoom_preview);
        SeekBar size = (SeekBar) main.findViewById(R.id.sb_size);
        // The size bar runs 0..100, and a larger progress must give the preview a larger scale; 20
        // then 60 checks only that it grows.
        assertEquals(100, size.getMax());
        size.setProgress(20);
        float smaller = preview.scale;
        size.setProgress(60);
        assertTrue(preview.scale > smaller);

        // Checking rb_delay_custom stores delay index 2, and rb_edge_2 stores edge 2.
        assertEquals(2, Preferences.getDelay(app));
        assertEquals(25, Preferences.getCustomDelay(app));
        assertEquals(2, Preferences.getEdge(app));
        assertTrue(Preferences.isTransparentIcon(app));
        assertEquals(60, Preferences.getTurtleSize(app));

        // A fresh activity must restore each control and the preview scale from the stored values,
        // matching the first preview within 0.0001.
        MainActivity reopened = openMain();
        assertEquals(R.id.rb_delay_custom, ((RadioGroup) reopened.findViewById(R.id.rg_delay)).getCheckedRadioButtonId());
        assertEquals("25", ((EditText) reopened.findViewById(R.id.et_custom_delay)).getText().toString());
        assertEquals(R.id.rb_edge_2, ((RadioGroup) reopened.findViewById(R.id.rg_edge)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb_transparent_icon)).isChecked());
        assertEquals(60, ((SeekBar) reopened.findViewById(R.id.sb_size)).getProgress());
        assertEquals(preview.scale, ((AnimalZoomPreview) reopened.findViewById(R.id.zoom_preview)).scale, 0.0001f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no image gives null
    public void aPreviewGivenNoImageDrawsNothingRatherThanFailingToInflate() {
        // With a null attribute set the preview has no image to decode, and under native graphics
        // that decode gives null; the test passes as long as construction, zoom and draw throw
        // nothing.
        AnimalZoomPreview blank = new AnimalZoomPreview(openMain(), null);
        blank.setCurrentZoom(50);
        blank.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }
}
