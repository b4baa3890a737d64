/*
 * Creates the app's system-facing entry points as the platform would (home-screen widgets, the
 * live wallpaper service and engine, and the watch message listener) and checks what each one
 * starts, loads or draws. Private state that has no getter, such as the engine's loaded bitmap and
 * the platform's drawing flag, is reached by reflection. The watch tests share the same
 * Preferences and overlay-permission switch as the main screen, and read the started service
 * intent back from the shadow application.
 */
package com.torvelor.turtlewalksinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The widget, the live wallpaper and the watch trigger, created as the system creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEntriesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyWidgetOpensTheSplashScreenWhenTapped() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets make sure every instance gets its own click handler, not only the first one.
        int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.appwidget, 2);
        for (int id : ids) {
            widgets.getViewFor(id).findViewById(R.id.iv_widget).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(LoadingActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    /**
     * Reads a private field declared on exactly the given class, so the engine's own class is
     * passed, not a superclass.
     */
    private static Object get(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void theWallpaperLoadsTheWallImageAtTheSurfaceSizeAndDrawsItWhenVisible() throws Exception {
        TurtleWallpaperService service = Robolectric.setupService(TurtleWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // A surface of 120 x 200 must yield a wallpaper bitmap of exactly that size, read from the
        // engine's private wallpaper field.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 120, 200);
        Bitmap wallpaper = (Bitmap) get(engine, engine.getClass(), "wallpaper");
        assertEquals(120, wallpaper.getWidth());
        assertEquals(200, wallpaper.getHeight());

        // the system allows drawing once the wallpaper's window is attached
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        // Without this flag the engine's drawing on visibility would have no surface canvas to
        // draw on.
        drawingAllowed.setAccessible(true);
        drawingAllowed.set(engine, true);
        engine.onVisibilityChanged(true);
        // the surface hands out the same canvas again, with what was drawn on it
        Canvas canvas = engine.getSurfaceHolder().getSurface().lockCanvas(null);
        // The shadow canvas keeps a description of the drawing calls; it must show the wall
        // drawable was drawn.
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/wall"));

        // a new surface of the old size reloads the image released with the old surface, and a
        // turned surface gets it at its own size
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 120, 200);
        // After the surface is destroyed, the same 120 x 200 size must load the image again rather
        // than reuse the released one; swapping to 200 x 120 must give a bitmap 200 wide.
        assertEquals(120, ((Bitmap) get(engine, engine.getClass(), "wallpaper")).getWidth());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 200, 120);
        assertEquals(200, ((Bitmap) get(engine, engine.getClass(), "wallpaper")).getWidth());
    }

    @Test
    public void loadScaledBitmapReturnsExactlyTheRequestedSizeFromASubsampledDecode() {
        // wall is 180 x 320: the shorter side's ratio, rounded, is the sample size; 1 decodes it whole
        int[][] cases = { { 45, 80, 4 }, { 100, 90, 2 }, { 400, 400, 1 } };
        // Traced for the 180 x 320 image: 180 / 45 = 4 gives sample size 4; 180 / 100 = 1.8 rounds
        // to 2; for 400 x 400 the image is smaller, so it is decoded whole. In each case the
        // result is still scaled to exactly the requested width and height.
        for (int[] size : cases) {
            Bitmap bitmap = TurtleWallpaperService.loadScaledBitmap(app.getResources(), R.drawable.wall, size[0], size[1]);
            assertEquals(size[0], bitmap.getWidth());
            assertEquals(size[1], bitmap.getHeight());
            // The decode description carries the inSampleSize only when subsampling happened, so
            // for size 1 the string must be absent.
            assertEquals(size[2] > 1, shadowOf(bitmap).getDescription().contains("inSampleSize=" + size[2]));
        }
    }

    @Test
    public void aButtonPressOnTheWatchStartsTheTurtleAtOnceWithTheStoredChoices() {
        ShadowSettings.setCanDrawOverlays(true);
        Preferences.setDelay(app, 1);
        Preferences.setEdge(app, 2);
        Preferences.setTurtleSize(app, 70);
        Preferences.setTransparentIcon(app, true);
        // Stored delay index 1 is set on purpose: the watch start must ignore it and start at
        // once.
        WearMessageListenerService listener = Robolectric.setupService(WearMessageListenerService.class);

        listener.onMessageReceived(message("/Button_Pressed"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TurtleService.class.getName(), started.getComponent().getClassName());
        // Delay index and time both arrive as 0, while edge, size and transparent icon come from
        // the stored preferences.
        assertEquals(0, started.getIntExtra("bundle.delay.index", -1));
        assertEquals(0, started.getIntExtra("bundle.delay.time", -1));
        assertEquals(2, started.getIntExtra("bundle.turtle_edge", -1));
        assertEquals(70, started.getIntExtra("bundle.turtle_size", -1));
        assertTrue(started.getBooleanExtra("bundle.transparent.icon", false));
        assertTrue(Preferences.isPressedStart(app));
    }

    @Test
    public void withoutTheOverlayPermissionOrOnAnotherPathTheWatchStartsNothing() {
        WearMessageListenerService listener = Robolectric.setupService(WearMessageListenerService.class);
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, a path other than the button's starts nothing.
        listener.onMessageReceived(message("/other_path"));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(false);
        // The lower-case path still reaches the permission check, since the toast appears; without
        // the permission no service starts and no start is recorded.
        listener.onMessageReceived(message("/button_pressed"));
        // The toast is posted to the main looper, so it shows only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.wearable_run_info), ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.isPressedStart(app));
    }

    /** A message as Play services hands it to the listener service. */
    private static MessageEvent message(final String path) {
        // Request id, source node and empty data are fixed; only the path matters to the listener.
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        };
    }
}
