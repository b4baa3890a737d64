/*
 * Animates a walking turtle along one edge of a transparent surface that sits on top of its
 * window, using numbered drawable frames. surfaceCreated starts a DrawThread that repeatedly locks
 * the canvas, calls draw and posts the result until it is stopped. draw picks a frame from elapsed
 * time, loads it by name and sizes it from turtleSize and the shorter surface edge. It then flips,
 * rotates and places the frame according to turtleEdge and orientation. Distance walked
 * accumulates from frameSteps, and once the turtle is fully past the far side, resetCycle turns it
 * around. surfaceChanged sets orientation and frame resolution; setStartMode must run before
 * surfaceCreated to delay the start.
 */
package com.torvelor.turtlewalksinphone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class FieldSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /** Per-frame movement steps, relative to a 1920 px screen edge */
    private final static int[] frameSteps = { 12, 9, 6, 6, 4, 5, 3, 4,
            4, 4, 5, 5, 6, 7, 8, 8,
            9, 10, 12, 12, 14, 13, 11, 10,
            10, 10, 6, 1, 1, 4, 4, 5,
            5, 6, 7, 9, 9, 8, 8, 10,
            9, 9, 13};
    /** Index of the last frame of a loop */
    private static int loopLength = 42;

    /** Cumulative scaled movement up to each frame */
    private static float[] walkedDistances = null;

    /** Milliseconds per animation frame */
    public static int frameIntervalMs = 45;

    Context context;
    SurfaceHolder holder;

    private DrawThread drawThread;
    /**
     * The last decoded frame; it is redrawn on every pass, not only when the frame changes.
     */
    Bitmap currentBitmap;
    Matrix matrix;
    /**
     * Chooses the edge by case 0 to 3, whose meaning depends on landscape; any other value puts
     * the turtle at the origin unrotated.
     */
    private int turtleEdge = 0;
    /**
     * Percentage between the minimum size and the full shorter edge, as used in draw.
     */
    private float turtleSize = 0;
    private String turtlePrefix = "turtle_";
    private String lowTurtlePrefix = "low_turtle_";
    /**
     * Frame n is loaded as the drawable named framePrefix followed by n; updateSurfaceSize picks
     * the prefix.
     */
    private String framePrefix = turtlePrefix;
    Resources resources;
    private Random random = new Random();
    SoundPool soundPool = null;
    /**
     * Set by setTurtleSize and consumed at the next frame load, so the scale is recomputed only
     * once per size change.
     */
    boolean sizeChanged = false;
    boolean landscape;

    public FieldSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        this.context = context;
        //access holder in order for SurfaceView to trigger surfaceCreated and surfaceDestroyed events
        holder = getHolder();
        //set callback to listen to events regarding surface life cycle
        holder.addCallback(this);
        resources = context.getResources();

        // Drawing on top with a translucent format lets the cleared areas show what lies beneath.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);

        matrix = new Matrix();
    }

    public void setTurtleEdge(int edge) {
        turtleEdge = edge;
    }
    public void setTurtleSize(int size) {

        turtleSize = size;
        sizeChanged = true;
    }

    /**
     * -1 means the walk has not started; the first draw after startTime sets it.
     */
    private long frameStartTime = -1;
    private long startTime;
    int currentFrame = -1;
    /**
     * Pixels walked along the edge in the current trip.
     */
    public float offset = 0;
    /**
     * Full frame loops completed since the last resetCycle; each one adds a whole loop's distance
     * to offset.
     */
    private int cycleCount = 0;
    private float bitmapScale = 1;
    /**
     * desiredWidth over minimum: 1 at turtleSize 0 and larger for bigger turtles, so steps
     * lengthen in proportion to size.
     */
    private float scaleRatio = 1;
    /**
     * Toggled by resetCycle each time the turtle leaves the screen.
     */
    private boolean reversed = false;

    @Override
    public void draw(Canvas canvas) {
        // The clear runs before the start-time check, so during a delayed start the surface stays
        // fully transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        long currentTime = System.currentTimeMillis();
        if (currentTime < startTime) {
            return;
        }

        float parentWidth = this.getWidth();
        float parentHeight = this.getHeight();

        if (frameStartTime == -1) {
            frameStartTime = System.currentTimeMillis();
        }
        // Example: 500 ms after frameStartTime gives 500 / 45 = frame 11.
        int nextFrame = (int)(System.currentTimeMillis() - frameStartTime) / frameIntervalMs;
        // Elapsed 1935 ms gives frame 43, past the last index 42, so the timer restarts at frame 0
        // and one more loop is counted.
        if (nextFrame > loopLength) {
            //reset timer
            frameStartTime = System.currentTimeMillis();
            nextFrame = 0;
            cycleCount++;
        }
        // A clock that moves backwards would give a negative frame, which is clamped to 0.
        if (nextFrame < 0) {
            nextFrame = 0;
        }

        // Decoding and placement happen only when the frame index changes; otherwise the previous
        // bitmap and matrix are drawn again.
        if (nextFrame != currentFrame) {
            currentFrame = nextFrame;
            if (currentFrame >= 0 && currentFrame < 317) {


                // getIdentifier returns 0 when no drawable has that name; a null decode then
                // leaves currentBitmap null and nothing is drawn.
                int resource = resources.getIdentifier(framePrefix + currentFrame,"drawable", context.getPackageName());

                currentBitmap = BitmapFactory.decodeResource(resources, resource);
                if (currentBitmap != null) {

                    float width = currentBitmap.getWidth();
                    float height = currentBitmap.getHeight();

                    // Every transform is reapplied from identity each frame, so nothing
                    // accumulates across frames.
                    matrix.reset();

                    // The scale comes from the height of the frame loaded right after
                    // setTurtleSize; later frames reuse bitmapScale as it is.
                    if (sizeChanged) {
                        sizeChanged = false;

                        // Same size rule as AnimalZoomPreview, using the shorter surface edge:
                        // turtleSize 0 gives minimum, 100 gives the full edge.
                        float minimum = (landscape ? parentHeight : parentWidth) * 0.27037037037037f;
                        float maxLength = (landscape ? parentHeight : parentWidth) - minimum;
                        float desiredWidth = (minimum + (maxLength * turtleSize) / 100f);

                        bitmapScale = desiredWidth / height;
                        // Example: shorter edge 1080 at turtleSize 100 gives 1080 / 292, about
                        // 3.7.
                        scaleRatio = desiredWidth / minimum;
                        // Clearing the table forces it to be rebuilt below with the new
                        // scaleRatio.
                        walkedDistances = null;
                    }
                    int scaledWidth = (int) (width * bitmapScale);
                    int scaledHeight = (int) (height * bitmapScale);

                    if (walkedDistances == null) {
                        // Steps are tuned for a 1920 px long edge. On a 1280 px edge at turtleSize
                        // 0 the first step is 12 * 0.667 = 8 px.
                        float stepScale = landscape ? getWidth()/1920f : getHeight()/1920f;
                        stepScale *= scaleRatio;

                        walkedDistances = new float[frameSteps.length];
                        DebugLog.log("Scale=" + stepScale);
                        float distance = 0;
                        // Running sum: at stepScale 1 the first entries are 12, 21 and 27, and the
                        // last is 321.
                        for (int i = 0; i < frameSteps.length; i++) {

                            distance += (frameSteps[i] * stepScale);
                            walkedDistances[i] = distance;

                            DebugLog.log(frameSteps[i] * stepScale + "=" + walkedDistances[i]);
                        }
                    }

                    // Example at stepScale 1: cycleCount 2 at frame 2 gives 2 × 321 + 27 = 669 px.
                    // Frame 0 already includes its own step.
                    offset = cycleCount * walkedDistances[walkedDistances.length - 1] + walkedDistances[currentFrame];

                    if (landscape) {
                        int desiredX;
                        int desiredY;
                        int maxOnScreenOffset;

                        float flipVertical;
                        float flipHorizontal = reversed ? -1 : 1;
                        int edgeY = 0;

                        float widthFactor = 0;
                        // With widthFactor 0, edgeY is 0 and the turtle sits flush against its
                        // edge.
                        edgeY = (int) (scaledHeight * widthFactor);

                        // In landscape, cases 0 and 1 walk horizontally along the bottom and top,
                        // and cases 2 and 3 walk vertically along the sides with a 90° rotation.
                        switch (turtleEdge) {
                            //bottom edge
                            case 0:
                                // Walking forward starts at the right side and moves left;
                                // reversed starts one bitmap width off the left side and moves
                                // right.
                                desiredX = reversed ? (int) (-scaledWidth + offset) : (int) (parentWidth - offset);
                                // The trip ends once offset passes the edge length plus the bitmap
                                // width plus 20%. Example: 1920 + 300 + 60 = 2280 for a 300 px
                                // bitmap.
                                maxOnScreenOffset = (int) (parentWidth + scaledWidth + scaledWidth * 0.2f);
                                desiredY = (int) (parentHeight - scaledHeight + edgeY);
                                flipVertical = 1;
                                break;

                            case 1:
                                desiredX = reversed ? (int) (-scaledWidth + offset) : (int) (parentWidth - offset);
                                maxOnScreenOffset = (int) (parentWidth + scaledWidth + scaledWidth * 0.2f);
                                desiredY = -edgeY;
                                flipVertical = -1;
                                break;

                            case 2:
                                // After postRotate(90) the image spans from x − scaledHeight to x,
                                // so parentWidth keeps it flush with the right side.
                                desiredX = (int) (parentWidth + edgeY);
                                desiredY = reversed ? (int) (parentHeight - offset) : (int) (-scaledWidth + offset);
                                maxOnScreenOffset = (int) (parentHeight + scaledWidth + scaledWidth * 0.2f);
                                flipHorizontal = reversed ? 1 : -1;
                                flipVertical = -1;
                                break;
                            case 3:
                                // Here the rotated image spans 0 to scaledHeight, flush with the
                                // left side.
                                desiredX = (int) (scaledHeight - edgeY);
                                desiredY = reversed ? (int) (parentHeight - offset) : (int) (-scaledWidth + offset);
                                maxOnScreenOffset = (int) (parentHeight + scaledWidth + scaledWidth * 0.2f);
                                flipHorizontal = reversed ? 1 : -1;
                                flipVertical = 1;
                                break;

                            default:
                                desiredX = 0;
                                desiredY = 0;
                                maxOnScreenOffset = 0;
                                flipVertical = 1;
                                break;
                        }

                        //flip bitmap if face left
                        if (flipHorizontal != 1 || flipVertical != 1)
                            matrix.preScale(flipHorizontal, flipVertical, width/2, height/2);

                        // The order matters: flip, then scale, then rotate about the origin, then
                        // translate. The translation values above compensate for rotating around
                        // the origin.
                        matrix.postScale(bitmapScale, bitmapScale);
                        if (turtleEdge == 2 || turtleEdge == 3) {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(desiredX, desiredY);

                        // Once the turtle is fully off screen, resetCycle reverses it; offset is
                        // recomputed from zero at the next frame change.
                        if (offset > maxOnScreenOffset) {
                            resetCycle();
                        }
                    } else {
                        int desiredX;
                        int desiredY;
                        int maxOnScreenOffset;

                        float flipVertical;
                        float flipHorizontal = reversed ? -1 : 1;
                        int edgeY = 0;

                        float widthFactor = 0;
                        edgeY = (int) (scaledHeight * widthFactor);

                        // In portrait, cases 0 and 1 walk vertically along the left and right
                        // sides with rotation, and cases 2 and 3 walk horizontally along the
                        // bottom and top.
                        switch (turtleEdge) {
                            //left edge
                            case 0:
                                // The rotated image spans 0 to scaledHeight, flush with the left
                                // side.
                                desiredX = scaledHeight - edgeY;
                                desiredY = reversed ? (int) (-scaledWidth + offset) : (int) (parentHeight - offset);
                                maxOnScreenOffset = (int) (parentHeight + scaledWidth + scaledWidth * 0.2f);
                                flipVertical = 1;
                                break;

                            //right edge
                            case 1:
                                desiredX = (int) parentWidth + edgeY;
                                desiredY = reversed ? (int) (-scaledWidth + offset) : (int) (parentHeight - offset);
                                maxOnScreenOffset = (int) (parentHeight + scaledWidth + scaledWidth * 0.2f);
                                flipVertical = -1;
                                break;

                            //bottom
                            case 2:
                                desiredX = reversed ? (int) (-scaledWidth + offset) : (int) (parentWidth - offset);
                                maxOnScreenOffset = (int) (parentWidth + scaledWidth + scaledWidth * 0.2f);
                                desiredY = (int) parentHeight - scaledHeight + edgeY;
                                flipVertical = 1;
                                break;


                            //top
                            case 3:
                                desiredX = reversed ? (int) (-scaledWidth + offset) : (int) (parentWidth - offset);
                                maxOnScreenOffset = (int) (parentWidth + scaledWidth + scaledWidth * 0.2f);
                                desiredY = -edgeY;
                                flipVertical = -1;
                                break;

                            default:
                                desiredX = 0;
                                desiredY = 0;
                                maxOnScreenOffset = 0;
                                flipVertical = 1;
                                break;
                        }

                        //flip bitmap if face left
                        if (flipHorizontal != 1 || flipVertical != 1)
                            matrix.preScale(flipHorizontal, flipVertical, width / 2, height / 2);


                        matrix.postScale(bitmapScale, bitmapScale);
                        // The rotation is the reverse of the landscape choice: here the vertical
                        // walks are cases 0 and 1.
                        if (turtleEdge == 0 || turtleEdge == 1) {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(desiredX, desiredY);

                        if (offset > maxOnScreenOffset) {
                            resetCycle();
                        }
                    }
                } else {
                    DebugLog.log("not found!");
                }
            }
        }

        // The canvas was cleared above, so the current frame must be drawn on every pass to stay
        // visible.
        if (currentBitmap != null) {
            //call canvas methods
            canvas.save();
            canvas.drawBitmap(currentBitmap, matrix, null);
            canvas.restore();
        }
    }

    private void resetCycle() {
        offset = 0;

        reversed = !reversed;

        cycleCount = 0;
        // Restarting the timer makes the next draw start again at frame 0, now in the opposite
        // direction.
        frameStartTime = System.currentTimeMillis();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop is stopped and joined so the thread no longer touches the holder after the
        // surface is gone.
        drawThread.setRunning(false);
        try {
            drawThread.join();
        } catch (InterruptedException e) {
            // ignored
        }
        drawThread = null;

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        System.gc();
    }

    /**
     * MIN_VALUE guarantees that the first surfaceChanged call is applied.
     */
    int surfaceWidth = Integer.MIN_VALUE;
    int surfaceHeight = Integer.MIN_VALUE;


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A repeat call with the same size is skipped, keeping the cached step table.
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            updateSurfaceSize(surfaceWidth, surfaceHeight);
        }
    }

    private void updateSurfaceSize(int width, int height) {
        landscape = width > height;
        // small surfaces use the low resolution frames
        if (width * height <= 563200) {
            framePrefix = lowTurtlePrefix;
        } else {
            framePrefix = turtlePrefix;
        }
        // Orientation and edge lengths feed the step table, so it is rebuilt at the next frame
        // load.
        walkedDistances = null;
    }

    int startMode;
    int startDelaySeconds;

    /**
     * surfaceCreated reads these values, so this must be called before the surface is created to
     * take effect.
     */
    public void setStartMode(int startMode, int delaySeconds) {
        this.startMode = startMode;
        this.startDelaySeconds = delaySeconds;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        startTime = System.currentTimeMillis();
        // Mode 1 delays the start by 10 s, mode 2 by delaySeconds, and any other mode starts at
        // once.
        switch (startMode) {
            case 1:
                startTime += 10000;
                break;

            case 2:
                startTime += startDelaySeconds * 1000;
                break;

            default:
                //do nothing!
                break;
        }

        // A new thread is created each time, because a finished Thread cannot be restarted.
        drawThread = new DrawThread();

        drawThread.setRunning(true);

        drawThread.start();
    }

    public void stopDrawing() {
        DebugLog.log("FieldSurfaceView: stopDrawing() thread == null " + (drawThread == null));
        // Only the flag is cleared; the loop finishes its current pass and ends without being
        // joined here.
        if (drawThread != null)
            drawThread.setRunning(false);
    }

    public class DrawThread extends Thread {
        /**
         * Written from other threads, so it is volatile for the loop to see a stop at once.
         */
        private volatile boolean running = false;

        public void setRunning(boolean running) {
            this.running = running;
            DebugLog.log("FieldSurfaceView: DrawThread.setRunning() running is set to " + this.running);
        }

        @Override
        public void run() {
            //method runs in a thread
            Canvas canvas;
            // There is no sleep: pacing comes from the elapsed-time frame choice in draw, and the
            // loop runs as fast as lockCanvas allows.
            while (running) {
                canvas = null;
                try {
                    //get a hold of canvas from the holder and lock canvas for drawing
                    canvas = holder.lockCanvas(null);
                    if (canvas != null) {
                        //synchronize at holder level in order to prevent different conflicting threads from
                        //writing to it at the same time
                        synchronized (holder) {
                            //draw
                            draw(canvas);
                        }
                    }
                } finally
                {
                    // Posting from finally means the canvas is unlocked even if draw throws.
                    if (canvas != null) {
                        try {
                            //unlock and push content to the screen
                            holder.unlockCanvasAndPost(canvas);
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }
                    }
                }
            }
        }
    }
}
