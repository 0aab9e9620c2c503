/*
 * A custom view that can keep an offscreen bitmap the size of the display, with a canvas over it
 * for subclasses to draw into. The bitmap is made only when the app enables bitmap buffering and
 * the view's context is an Activity. Every constructor runs the same setup. Each draw fills the
 * view with the background color, then copies the offscreen bitmap if one exists, or else calls
 * onDrawBackground straight on the view's canvas. destroy frees the bitmap, so later draws take
 * the onDrawBackground path.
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

public class SingleBitmapView extends View {

    private static final String TAG = "SingleBitmapView";

    /**
     * Offscreen bitmap background image used for drawing. 
     */
    private Bitmap backgroundBitmap;
    
    /**
     * Canvas on the background bitmap used for offscreen drawing.
     */
    protected Canvas backgroundCanvas; 

    /**
     * Paint attributes in this view.
     */
    protected final Paint paint = new Paint();
    
    /**
     * Background color, default: black.
     */
    protected int background = Color.BLACK; 
    
    /**
     * Buffering operations to the background bitmap.
     */
    protected boolean isBuffered;
    
    /**
     * Filled by getDisplaySize and reused on each call instead of being allocated again.
     */
    protected DisplayMetrics metrics = new DisplayMetrics();
    
    public SingleBitmapView(Context context) {
        super(context);
        initializeSingleBitmapView();
    }

    public SingleBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeSingleBitmapView();
    }

    public SingleBitmapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeSingleBitmapView();
    }
    
    /**
     * With no Activity context the display size is null, so no bitmap is made and isBuffered stays
     * false.
     */
    void initializeSingleBitmapView() {
 
        if (App.isDebug()) Log.d(TAG, "initializeSingleBitmapView");
        
        Point display = getDisplaySize();
        
        if(App.isBitmapBufferEnabled() &&
                (display != null)) {
            // Asks for a collection just before the large allocation below.
            System.gc();
             
            int size_x = display.x;
            int size_y = display.y;
            if (App.isDebug()) Log.d(TAG, "background: " + size_x + "x" + size_y);
            
            // Memory is width × height × 4 bytes. For example, 1080 × 1920 comes to 8,294,400
            // bytes, about 8.3 MB. An OutOfMemoryError is swallowed, leaving the view unbuffered.
            try {
                backgroundBitmap = Bitmap.createBitmap(
                        size_x, 
                        size_y, 
                        Bitmap.Config.ARGB_8888);
                
                backgroundCanvas = new Canvas(backgroundBitmap);

            } catch (OutOfMemoryError e) {
                // Not enough memory for the offscreen buffer.
            }
            
            // True only when createBitmap returned a bitmap.
            isBuffered = (backgroundBitmap != null);
        }
    }
    
    Point getDisplaySize() {

        Point display = null;

        Context context = getContext();

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Reads the full display metrics, not the view's own size.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            display = new Point(metrics.widthPixels, metrics.heightPixels);
        }

        return display;
    }    
    
    public void destroy() {
        
        if (App.isDebug()) Log.d(TAG, "destroy");
        
        backgroundCanvas = null;
        
        if(backgroundBitmap != null) {
        
            // recycle releases the pixel memory. Nulling the field afterwards keeps onDraw from
            // drawing the recycled bitmap and sends it to onDrawBackground.
            backgroundBitmap.recycle();
        
            backgroundBitmap = null;
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawColor(background);
        
        // Subclasses are expected to have drawn into backgroundCanvas already. Without a buffer
        // they get the live canvas through onDrawBackground.
        if (backgroundBitmap != null)
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        else
            onDrawBackground(canvas);
    }
    
    /**
     * Callback method to draw background.
     * @param canvas background canvas.
     */
    public void onDrawBackground(Canvas canvas) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
    }

}
