/*
 * Shows the splash icon as the view background and sizes the view to the full offered width, with
 * a height that keeps the icon's aspect ratio.
 */
package com.torvelor.turtlewalksinphone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewCustom extends View {
    private final Drawable splashDrawable;

    public ImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);

        splashDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
        setBackgroundDrawable(splashDrawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math: width 1080 with a 200 by 100 icon gives 1080*100/200 = 540; the height
        // spec is ignored.
        int height = width * splashDrawable.getIntrinsicHeight()
                / splashDrawable.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
