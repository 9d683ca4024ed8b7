/*
 * Paints the bitmap through a clamped BitmapShader into a rounded rectangle instead of drawing it
 * directly; the shader's matrix is worked out again on each draw, so it follows the current
 * bounds.
 */
package com.telvaria.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws a bitmap scaled to the drawable's bounds with rounded corners. A null bitmap draws
 * nothing.
 */
public class RoundedCornersDrawable extends BitmapDrawable {
	private static final float CORNER_RADIUS_DP = 8f;
	private final float cornerRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private BitmapShader shader;

	public RoundedCornersDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		// Radius in pixels; 8 dp at density 3 is 24 px.
		cornerRadius = CORNER_RADIUS_DP * res.getDisplayMetrics().density;
		if (bitmap != null) {
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			return;
		}
		bounds.set(getBounds());
		Matrix matrix = new Matrix();
		// FILL scales each axis on its own, so a 100x50 bitmap in 200x200 bounds is stretched
		// twice as wide and four times as high.
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds,
				Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(matrix);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
	}
}
