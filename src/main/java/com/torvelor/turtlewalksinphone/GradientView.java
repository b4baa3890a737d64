/*
 * Fills the view with a radial gradient between two colors taken from styled XML attributes.
 * onMeasure builds the shader from the measured size and the center and radius ratios, and
 * rebuilds it only when that size changes. onDraw then paints a full-size rectangle with the
 * shared paint.
 */
package com.torvelor.turtlewalksinphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {

    private int startColor;
    private int endColor;
    private final float radiusRatio;
    private final float centerXRatio;
    private final float centerYRatio;
    private Paint paint;
    /**
     * Size the current shader was built for; MIN_VALUE makes the first positive measurement always
     * differ, so a shader gets built.
     */
    int lastWidth = Integer.MIN_VALUE;
    int lastHeight = Integer.MIN_VALUE;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indices 0 to 4 below are positions in the RadialGradientView styleable array, and
        // recycle must come after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                AttrResources.Styleable.RadialGradientView, 0, 0);
        startColor = a.getColor(4, Color.RED);
        endColor = a.getColor(2, Color.BLACK);
        radiusRatio = a.getFloat(3, 1);
        centerXRatio = a.getFloat(0, 0.5f);
        centerYRatio = a.getFloat(1, 0.5f);
        a.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // trying to save on shader creation but always a new one on Orientation change
        if (width > 0 && height > 0 && (lastWidth != width || lastHeight != height)) {
            lastWidth = width;
            lastHeight = height;
            try {
                // Example: width 400 and height 800 with the default ratios 0.5, 0.5 and 1 give
                // center (200, 400) and radius 400; CLAMP extends endColor past the radius.
                Shader shader = new RadialGradient(lastWidth * centerXRatio,
                        lastHeight * centerYRatio, lastWidth * radiusRatio,
                        new int[] { startColor, endColor }, null,
                        Shader.TileMode.CLAMP);

                paint.setShader(shader);
            }
            catch(IllegalArgumentException ex) {
                paint.setColor(startColor);
            }
        }
        else {
            paint.setColor(startColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    /**
     * Only stored; the new color reaches the shader the next time onMeasure rebuilds it after a
     * size change.
     */
    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }
}
