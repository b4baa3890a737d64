/*
 * Starts TurtleService with the same intent extras the main screen sends and checks its foreground
 * notification and its full-screen overlay window, through to the stop request and destruction.
 * The service does its work on a looper thread, so each start is followed by runServiceThread
 * before asserting. FieldSurfaceView is tested apart from the service: a helper lays it out and
 * runs its surface callbacks, and the test then draws frames on its own bitmap and measures the
 * box of drawn pixels. The walking test shortens the static frame interval to speed the walk and
 * restores it afterwards, since the field is shared by every view and test.
 */
package com.torvelor.turtlewalksinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.List;

/**
 * TurtleService started with the intent the main screen sends, and FieldSurfaceView's walk drawn on
 * a canvas of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TurtleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains the queue of any live thread named ServiceStartArguments, where the service handles
     * start requests, so their effects are visible before the assertions.
     */
    private static void runServiceThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ServiceStartArguments") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<View> overlays() {
        // The shadow window manager records every view added to it, so the overlay list is read
        // from there.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Reads a private field declared on FieldSurfaceView; values come back boxed, so turtleSize
     * compares as a Float 40f and turtleEdge as an Integer 3.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = FieldSurfaceView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void aStartRequestShowsTheNotificationAndTheOverlayAndAStopRequestRemovesThem() throws Exception {
        Intent start = new Intent(app, TurtleService.class)
                .putExtra("bundle.delay.index", 2).putExtra("bundle.delay.time", 7)
                .putExtra("bundle.transparent.icon", true)
                .putExtra("bundle.turtle_edge", 3).putExtra("bundle.turtle_size", 40);
        // Creation and the start command are separate so the shadow service is obtained before the
        // first start.
        ServiceController<TurtleService> controller = Robolectric.buildService(TurtleService.class, start).create();
        ShadowService service = shadowOf(controller.get());
        controller.startCommand(0, 1);
        runServiceThread();

        Notification notification = service.getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_msg), notification.extras.getString(Notification.EXTRA_TEXT));
        // Transparent icon was requested, so the small icon is transparent_icon; without it the
        // other test sees icon_notification.
        assertEquals(R.drawable.transparent_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens LoadingActivity with the removeAnimal flag set.
        assertTrue(tap.getBooleanExtra("com.torvelor.loading.removeAnimal", false));

        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // The overlay covers the whole screen yet takes no touches, so the apps under it keep
        // working.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        FieldSurfaceView field = (FieldSurfaceView) overlay.findViewById(R.id.view_Scan);
        assertEquals(2, field.startMode);
        assertEquals(7, field.startDelaySeconds);
        assertEquals(3, field(field, "turtleEdge"));
        assertEquals(40f, field(field, "turtleSize"));

        // A second start while running must not add a second overlay.
        controller.startCommand(0, 2);
        runServiceThread();
        assertEquals(1, overlays().size());

        // An intent carrying the stop flag removes the overlay and leaves the foreground state.
        controller.withIntent(new Intent(app, TurtleService.class).putExtra("bundle.stop_service", true)).startCommand(0, 3);
        runServiceThread();
        assertTrue(overlays().isEmpty());
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void destroyingTheServiceRemovesTheOverlayAndShowsTheNormalIcon() {
        // The bare intent carries no extras, so the icon falls back to the normal one.
        ServiceController<TurtleService> controller = Robolectric.buildService(TurtleService.class,
                new Intent(app, TurtleService.class)).create().startCommand(0, 1);
        runServiceThread();
        assertEquals(R.drawable.icon_notification,
                shadowOf(controller.get()).getLastForegroundNotification().getSmallIcon().getResId());
        assertEquals(1, overlays().size());

        controller.destroy();
        runServiceThread();
        assertTrue(overlays().isEmpty());
    }

    /** A laid-out field of the given size whose surface was created and destroyed again. */
    private FieldSurfaceView field(int width, int height, int mode, int seconds, int edge) {
        // The surface callbacks give the view its size and settings; setTurtleSize(0) leaves the
        // frames at their default size, which the walking test checks as 48 and 96 pixels wide.
        FieldSurfaceView view = new FieldSurfaceView(app, null);
        view.layout(0, 0, width, height);
        view.setStartMode(mode, seconds);
        view.setTurtleEdge(edge);
        view.setTurtleSize(0);
        view.surfaceChanged(view.getHolder(), PixelFormat.TRANSLUCENT, width, height);
        view.surfaceCreated(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        return view;
    }

    /** Draws one frame and returns the box of the pixels drawn, or null when nothing is. */
    private static Rect drawn(FieldSurfaceView view) {
        // Draws onto a fresh transparent bitmap, so any pixel with non-zero alpha was drawn by
        // this frame.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        bitmap.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        Rect box = null;
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps only the alpha byte, so fully transparent pixels are
            // ignored.
            if (pixels[i] >>> 24 != 0) {
                int x = i % view.getWidth();
                int y = i / view.getWidth();
                if (box == null) {
                    box = new Rect(x, y, x + 1, y + 1);
                }
                // The first hit starts a 1 x 1 box; every later hit widens it to include that
                // pixel.
                box.union(x, y, x + 1, y + 1);
            }
        }
        return box;
    }

    /** Draws frame after frame for the given time, as the drawing thread does. */
    private static void walk(FieldSurfaceView view, long ms) throws InterruptedException {
        // Each pass draws one frame; with the 1 ms sleep this stands in for the drawing thread for
        // the given time.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            drawn(view);
            Thread.sleep(1);
        }
    }

    @Test
    public void theTurtleWaitsOutTheStartDelay() throws Exception {
        // Mode 1 shows nothing at first; mode 2 with 1 second draws nothing until a sleep of 1.1 s
        // has passed; mode 0 draws at once.
        assertNull(drawn(field(200, 400, 1, 0, 0)));
        FieldSurfaceView custom = field(200, 400, 2, 1, 0);
        assertNull(drawn(custom));
        Thread.sleep(1100);
        assertNotNull(drawn(custom));
        assertNotNull(drawn(field(200, 400, 0, 0, 0)));
    }

    @Test
    public void theTurtleWalksAlongTheChosenEdgeAndTurnsBackOnceItHasLeft() throws Exception {
        // frameIntervalMs is static, so the old value is kept and restored in the finally block
        // for every other view and test.
        int interval = FieldSurfaceView.frameIntervalMs;
        // frames every 5 ms instead of 45, so that a walk across the screen takes under a second
        FieldSurfaceView.frameIntervalMs = 5;
        try {
            // portrait, edge 0: along the left edge, walking up from the bottom, turned on its side
            FieldSurfaceView left = field(200, 400, 0, 0, 0);
            walk(left, 300);
            Rect box = drawn(left);
            assertEquals(48, left.currentBitmap.getWidth());
            // Traced for a 200 x 400 surface: breadth = round(200 * 0.27037037) = 54 pixels and
            // length = round(48 * 54.07 / 32) = 81 pixels, the size of the drawn turtle on its
            // side.
            int length = Math.round(48 * 200 * 0.27037037f / 32);
            int breadth = Math.round(200 * 0.27037037f);
            assertEquals(0, box.left);
            assertEquals(breadth, box.right, 2);
            // Walking up from the bottom, the box starts 'offset' pixels above the bottom edge and
            // ends 81 pixels lower, cut at 400; each bound may be off by up to 2 pixels.
            assertEquals(400 - left.offset, box.top, 2);
            assertEquals(Math.min(400, box.top + length), box.bottom, 2);

            float lastOffset = left.offset;
            // Samples until offset first decreases, i.e. the turtle turned, or 10 seconds pass;
            // while it still rises, the top must follow max(0, 400 - offset).
            long deadline = System.currentTimeMillis() + 10000;
            while (left.offset >= lastOffset && System.currentTimeMillis() < deadline) {
                lastOffset = left.offset;
                Thread.sleep(1);
                box = drawn(left);
                if (left.offset >= lastOffset && box != null) {
                    assertEquals(Math.max(0, 400 - left.offset), box.top, 2);
                }
            }
            // it turned only once it had walked off the top, and comes back down from there
            assertTrue(left.offset < lastOffset && lastOffset > 400);
            // After the turn the turtle comes down from the top, so its box runs from offset - 81
            // to offset, both clamped to the screen.
            walk(left, 100);
            box = drawn(left);
            assertEquals(Math.max(0, left.offset - length), box.top, 2);
            assertEquals(Math.min(400, left.offset), box.bottom, 2);

            // portrait, edge 2: along the bottom, walking left from the right side, upright
            FieldSurfaceView bottom = field(200, 400, 0, 0, 2);
            walk(bottom, 300);
            box = drawn(bottom);
            // On edge 2 the upright turtle fills the bottom 54 pixels, from 346 to 400, and its
            // left edge is 'offset' pixels in from the right side.
            assertEquals(400 - breadth, box.top, 2);
            assertEquals(400, box.bottom);
            assertEquals(200 - bottom.offset, box.left, 2);

            // a bigger surface takes the full-size frames
            FieldSurfaceView big = field(800, 1280, 0, 0, 2);
            drawn(big);
            // The 800 x 1280 surface makes the view choose frames 96 pixels wide instead of 48.
            assertEquals(96, big.currentBitmap.getWidth());
        } finally {
            FieldSurfaceView.frameIntervalMs = interval;
        }
    }
}
