/*
 * Shows a single drawable, named by the first styled attribute, scaled by a zoom percentage and
 * centred in the view. setCurrentZoom derives the scale from the shorter screen edge and also
 * fixes the view's height for the largest zoom. It then rebuilds the matrix, onLayout rebuilds it
 * again once real dimensions exist, and onDraw paints with it. Because onMeasure uses
 * measuredHeight, the view measures zero height until setCurrentZoom has been called.
 */
package com.torvelor.turtlewalksinphone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.torvelor.turtlewalksinphone.moreapps.DisplayHelper;

public class AnimalZoomPreview extends View
{
	float scale = 1;
	Bitmap bitmap;
	Matrix matrix;
	int bitmapWidth;
	int bitmapHeight;

	Resources resources;
	int viewSize;
	int measuredHeight;

	public AnimalZoomPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		resources = getResources();
		TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.AnimalZoomPreview, 0, 0);
		// Resource id comes from the first styleable attribute; with none set, -1 is passed to
		// decodeResource, bitmap is null and the view draws nothing.
		int resource = attributesArray.getResourceId(0, -1);

		bitmap = BitmapFactory.decodeResource(resources, resource);
		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}

		attributesArray.recycle();

		int[] size = DisplayHelper.getScreenSize(context);
		// Using the shorter screen edge keeps the preview the same size in either orientation.
		viewSize = size[0] < size[1] ? size[0] : size[1];
		matrix = new Matrix();
	}

	public void setCurrentZoom(float zoom) {
		float minimum = viewSize * 0.27037037037037f;
		float maxLength = viewSize - minimum;
		// Example: viewSize 1080 gives minimum 292 and maxLength 788; zoom 50 gives desiredWidth
		// 292 + 394 = 686.
		float desiredWidth = (minimum + (maxLength * zoom) / 100f);
		// The height uses the maximum zoom from resources, not the current zoom, so the view stays
		// tall enough for every setting.
		measuredHeight = (int)(minimum + (maxLength * getMaxHeight() / 100f));
		DebugLog.log("Desire H=" + desiredWidth/bitmapHeight + " max=" + measuredHeight);
		// The target length is matched against the bitmap's height, so it sets the drawn height.
		scale = desiredWidth/bitmapHeight;

		updateMatrix();
		invalidate();
	}

	private int getMaxHeight() {
		return resources.getInteger(R.integer.settings_zoom_max);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(width, measuredHeight);
	}


	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// getWidth and getHeight are only meaningful after layout, so centring is recomputed here.
		refresh();
	}

	public void refresh() {
		updateMatrix();
	}

	private void updateMatrix()
	{
		int parentWidth = this.getWidth();
		int parentHeight = this.getHeight();

		float scaledWidth = bitmapWidth * scale;
		float scaledHeight = bitmapHeight * scale;

		//scale the bitmap and center it in the view
		matrix.setScale(scale, scale);
		// Half the leftover space on each side centres the image; the value is negative when the
		// scaled bitmap is larger than the view.
		float translateX = (parentWidth - scaledWidth) / 2;
		float translateY = (parentHeight - scaledHeight) / 2;


		matrix.postTranslate(translateX, translateY);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}
}
