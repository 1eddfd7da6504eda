package com.renvato.app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops a bitmap to the largest centred circle, transparent outside it. Load the result as PNG so
 * the transparency is kept.
 */
public class RoundBitmapProcessor implements BitmapProcessor {

	@Override
	public Bitmap process(Bitmap b) {
		int size = Math.min(b.getWidth(), b.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Moves the centre of the source onto the centre of the circle.
		Matrix matrix = new Matrix();
		matrix.setTranslate((size - b.getWidth()) / 2f, (size - b.getHeight()) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return round;
	}

	@Override
	public String getCacheKey() {
		return "round";
	}
}
