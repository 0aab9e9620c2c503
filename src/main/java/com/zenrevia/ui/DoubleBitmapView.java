/*
 * Base view that can draw through two offscreen square bitmaps, one for background and one for
 * foreground, each as wide as the display's longer edge. onDraw fills the background color, then
 * copies each existing bitmap at the origin. When a bitmap is missing, onDraw calls
 * onDrawBackground or onDrawForeground on the screen canvas for that layer instead. Subclasses
 * draw into backgroundCanvas and foregroundCanvas when those exist. destroy releases both bitmaps.
 */
package com.zenrevia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.zenrevia.App;

public class DoubleBitmapView extends View {
		
	private static final String TAG = "DoubleBitmapView";
		
	protected final Paint paint = new Paint();
	protected int background = Color.BLACK;
	/**
	 * True only when both bitmaps were created; onDraw checks each bitmap on its own, so one layer
	 * can be buffered while this stays false.
	 */
	protected boolean isBuffered;
	protected DisplayMetrics metrics = new DisplayMetrics();
	
	private Bitmap backgroundBitmap;
	protected Canvas backgroundCanvas;
	
	private Bitmap foregroundBitmap;
	protected Canvas foregroundCanvas;
	
	public DoubleBitmapView(Context context) {
		super(context);
		initializeDoubleBitmapView();
	}
	
	public DoubleBitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeDoubleBitmapView();		
	}
	
	public DoubleBitmapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeDoubleBitmapView();
	}
	
	/**
	 * Buffering needs the App setting and an Activity context. A square edge of the longer side
	 * covers either orientation. Example: a 720x1280 display gives two 1280x1280 ARGB_8888 bitmaps
	 * of 4 bytes per pixel, 6,553,600 bytes each.
	 */
	void initializeDoubleBitmapView() {
		if (App.isDebug()) {
			Log.d(TAG, "initializeDoubleBitmapView");
		}

		Point display = getDisplaySize();
		if (App.isBitmapBufferEnabled() && display != null) {
			// Requests a garbage collection before the two large allocations.
			System.gc();
			int edge = Math.max(display.x, display.y);

			if (App.isDebug()) {
				Log.d(TAG, "background: " + edge + "x" + edge);
			}
			// On OutOfMemoryError the bitmap stays null and that layer falls back to direct
			// drawing in onDraw.
			try {
				backgroundBitmap = Bitmap.createBitmap(edge, edge,
						Bitmap.Config.ARGB_8888);
				backgroundCanvas = new Canvas(backgroundBitmap);
			} catch (OutOfMemoryError e) {
				// do not use bitmap buffering
			}

			if (App.isDebug()) {
				Log.d(TAG, "foreground: " + edge + "x" + edge);
			}
			try {
				foregroundBitmap = Bitmap.createBitmap(edge, edge,
						Bitmap.Config.ARGB_8888);
				foregroundCanvas = new Canvas(foregroundBitmap);
			} catch (OutOfMemoryError e) {
				// do not use bitmap buffering
			}

			isBuffered = backgroundBitmap != null && foregroundBitmap != null;
		}
		
	}
	
	/**
	 * Returns null for a non-Activity context, which turns buffering off; it also fills the shared
	 * metrics field as a side effect.
	 */
	Point getDisplaySize() {
		Point display = null;
		
		Context c = getContext();
		if (c instanceof Activity) {
			Activity a = (Activity) c;
			a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			display = new Point(metrics.widthPixels, metrics.heightPixels);
		}
		
		return display;
	}
	
	/**
	 * Fields are set to null after recycle so onDraw falls back to direct drawing instead of
	 * drawing a recycled bitmap. Subclasses must check the canvases for null afterward.
	 */
	public void destroy() {
		if (App.isDebug()) {
			Log.d(TAG, "destroy");
		}
		
		backgroundCanvas = null;
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		
		foregroundCanvas = null;
		if (foregroundBitmap != null) {
			foregroundBitmap.recycle();
			foregroundBitmap = null;
		}
	}
	
	@Override 
	public void onDraw(Canvas canvas) {
		canvas.drawColor(background);
		
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		} else {
			onDrawBackground(canvas);
		}
		
		if (foregroundBitmap != null) {
			canvas.drawBitmap(foregroundBitmap, 0, 0, null);
		} else {
			onDrawForeground(canvas);
		}
	}
	
	public void onDrawBackground(Canvas canvas) {
	}
	
	/**
	 * Empty by default; onDraw calls it only when there is no foreground bitmap. It has the same
	 * signature as the framework View method, so framework calls also reach it.
	 */
	@Override
	public void onDrawForeground(Canvas canvas) {
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
