/*
 * Draws a round speedometer as an Android View: a unit-specific dial bitmap, chosen by screen
 * size, is centred on a background fill, then a status light row, text readouts and a needle are
 * drawn over it. Callers push values through the setters, which only flag a change when a value
 * differs, and endUpdate invalidates the view when something changed. Formatted strings are cached
 * and rebuilt lazily in drawStats after a setter or updateUnits clears them. When an offscreen
 * foreground buffer exists, stats and needle are redrawn into it only on changed frames and the
 * buffer is reused otherwise.
 */
package com.zenrevia.ui.speedo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenrevia.App;
import com.zenrevia.R;
import com.zenrevia.logic.common.Status;
import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.model.Units;

public class SpeedoTypeR extends View implements ISpeedo
{
  private static final String TAG = "SpeedoTypeR";
  private DisplayMetrics metrics;
  Bitmap kmph;
  Bitmap mph;
  /**
   * Scale maxima per unit system; a speed equal to the maximum puts the needle at 270 degrees.
   */
  double kmph_max = 180;
  double mph_max = 120;
  /**
   * Shared by drawStats and drawPointer, so each of them resets the paint properties it relies on
   * before drawing.
   */
  protected final Paint paint = new Paint();
  protected int background = 0xff404040;
  private boolean isForegroundEnabled = false;
  private Bitmap foregroundBitmap;
  private Canvas foregroundCanvas;
  private double speed = 2.77;
  private String speedString;
  private double distance;
  private String distanceString;
  private double time;
  private String timeString;
  private double acceleration;
  private String accelerationString;
  private String statusLabel = "waiting";
  private int statusColor = Color.YELLOW;
  private String calibrationString;
  private Status status = Status.Waiting;
  private Typeface font;
  private Typeface bold;
  /**
   * Starts true so the first onDraw renders the foreground; cleared at the start of each onDraw.
   */
  private boolean changed = true;
  /**
   * Milliseconds spent in the last onDraw.
   */
  private int drawTime = 1000;

  public SpeedoTypeR(Context context) {
    super(context);
    initializeSpeedoTypeR();
  }

  public SpeedoTypeR(Context context, AttributeSet attrs) {
    super(context, attrs);
    initializeSpeedoTypeR();
  }

  public SpeedoTypeR(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initializeSpeedoTypeR();
  }

  void initializeSpeedoTypeR() {
    if (App.isDebug()) Log.d(TAG, "initializeSpeedoTypeR");
    // With no Activity display, metrics stay null and no dial bitmaps load, so onDraw only paints
    // the background colour.
    Display display = getActivityDisplay();
    if (display != null) {
      metrics = new DisplayMetrics();
      display.getMetrics(metrics);

      // The buffer is a square of the larger screen side, so it covers the view in either
      // orientation.
      int size = Math.max(metrics.widthPixels, metrics.heightPixels);
      if (App.isBitmapBufferEnabled() && isForegroundEnabled) {
        if (App.isDebug()) Log.d(TAG, "foreground: " + size + "x" + size);
        // If allocation fails, both buffer fields stay null and onDraw falls back to drawing stats
        // and needle straight onto the view canvas.
        try {
          foregroundBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
          foregroundCanvas = new Canvas(foregroundBitmap);
        }
        catch (java.lang.OutOfMemoryError err) {}
      }
      loadResources(metrics);
    }
  }

  public int getDrawTime() {
    return this.drawTime;
  }

  Display getActivityDisplay() {
    Display result = null;
    Context context = this.getContext();
    if (context instanceof Activity) {
      Activity activity = (Activity)context;
      WindowManager window = activity.getWindowManager();
      result = window.getDefaultDisplay();
    }
    return result;
  }

  void loadResources(DisplayMetrics metrics) {
    Context context = this.getContext();
    Resources res = context.getResources();

    font = Typeface.SANS_SERIF;
    bold = Typeface.create(font, Typeface.BOLD);

    // Dial size is picked from the smaller screen side: 480x800 gives 480 and the 450 bitmap,
    // 320x480 gives the 300 one, and 240x320 gives 240 with height 320, so the 190 one. Below 220
    // no bitmap loads.
    int size = Math.min(metrics.widthPixels, metrics.heightPixels);
    // Null checks keep already decoded bitmaps; after destroy nulls them, nothing here runs again
    // unless this method is called again.
    if (kmph == null) {
      if (size >= 440) {
        kmph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_kmph_450);
      }
      else if (size >= 300) {
        kmph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_kmph_300);
      }
      else if (size >= 220) {
        if (metrics.heightPixels <= 320) {
          kmph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_kmph_190);
        }
        else {
          kmph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_kmph_230);
        }
      }
    }
    if (mph == null) {
      if (size >= 440) {
        mph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_mph_450);
      }
      else if (size >= 300) {
        mph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_mph_300);
      }
      else if (size >= 220) {
        if (metrics.heightPixels <= 320) {
          mph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_mph_190);
        }
        else {
          mph = BitmapFactory.decodeResource(res, R.drawable.speedo_type_r_mph_230);
        }
      }
    }
  }

  public void destroy() {
    if (App.isDebug()) Log.d(TAG, "destroy");
    if (kmph != null) {
      kmph.recycle();
      kmph = null;
    }
    if (mph != null) {
      mph.recycle();
      mph = null;
    }
    // The canvas reference is dropped with its bitmap so onDraw's foregroundCanvas check skips the
    // recycled buffer.
    foregroundCanvas = null;
    if (foregroundBitmap != null) {
      foregroundBitmap.recycle();
      foregroundBitmap = null;
    }
  }

  public void onDraw(Canvas canvas) {
    long start = System.currentTimeMillis();
    // The flag is captured and cleared first, so setters called during or after this draw mark the
    // next frame.
    boolean was_changed = changed;
    changed = false;

    canvas.drawColor(this.background);

    int w = this.getWidth();
    int h = this.getHeight();

    Bitmap back = null;
    if (Units.current == Units.metric) {
      back = kmph;
    }
    else {
      back = mph;
    }
    if (back != null) {
      int sx = back.getWidth();
      int sy = back.getHeight();
      // Centres the dial: with width 480 and a 450 bitmap, the left edge is 240 - 225 = 15.
      canvas.drawBitmap(back, w/2 - sx/2, h/2 - sy/2, null);

      // The buffer is cleared and repainted only on changed frames; unchanged frames just blit the
      // previous contents.
      if (was_changed && foregroundCanvas != null) {
        foregroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.drawStats(foregroundCanvas, w/2, h/2, sx, sy);
        this.drawPointer(foregroundCanvas, w, h, sx/2);
      }
      if (foregroundBitmap != null) {
        canvas.drawBitmap(foregroundBitmap, 0, 0, null);
      }
      else {
        this.drawStats(canvas, w/2, h/2, sx, sy);
        this.drawPointer(canvas, w, h, sx/2);
      }
    }

    this.drawTime = (int)(System.currentTimeMillis() - start);
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  void drawPointer(Canvas canvas, int w, int h, int r) {
    float cx = w / 2;
    float cy = h / 2;

    float tip_radius = r * 0.83f;
    float mid_radius = r * 0.15f;
    float end_radius = r * 0.03f;
    float tip_angle = 0.8f;
    float mid_angle = 8f;
    float end_angle = 30;
    float start = 0;

    // Speed is converted to display units before clamping, e.g. metric 90 with max 180 gives 90 /
    // 180 * 270 = 135 degrees; negative speeds pin at 0 and overspeed at max.
    double s = speed * Units.current.speed.factor;
    double max = Units.current == Units.metric ? kmph_max : mph_max;
    if (s < 0)
      s = 0;
    else if (s > max)
      s = max;
    double angle = start + s / max * 270;

    // Two quadrilaterals form the needle: a narrow tip spread of plus or minus 0.8 degrees out to
    // 83% of the radius, a mid point at plus or minus 8 degrees, and a tail pointing the opposite
    // way (angle plus 180) at plus or minus 30 degrees.
    float tip1_x = getX(angle - tip_angle, tip_radius, cx);
    float tip1_y = getY(angle - tip_angle, tip_radius, cy);
    float tip2_x = getX(angle + tip_angle, tip_radius, cx);
    float tip2_y = getY(angle + tip_angle, tip_radius, cy);
    float mid1_x = getX(angle + mid_angle, mid_radius, cx);
    float mid1_y = getY(angle + mid_angle, mid_radius, cy);
    float mid2_x = getX(angle - mid_angle, mid_radius, cx);
    float mid2_y = getY(angle - mid_angle, mid_radius, cy);
    float end1_x = getX(angle - end_angle + 180, end_radius, cx);
    float end1_y = getY(angle - end_angle + 180, end_radius, cy);
    float end2_x = getX(angle + end_angle + 180, end_radius, cx);
    float end2_y = getY(angle + end_angle + 180, end_radius, cy);
    Path path1 = new Path();
    path1.moveTo(tip1_x, tip1_y);
    path1.lineTo(tip1_x, tip1_y);
    path1.lineTo(tip2_x, tip2_y);
    path1.lineTo(mid1_x, mid1_y);
    path1.lineTo(mid2_x, mid2_y);
    Path path2 = new Path();
    path2.moveTo(mid2_x, mid2_y);
    path2.lineTo(mid2_x, mid2_y);
    path2.lineTo(mid1_x, mid1_y);
    path2.lineTo(end1_x, end1_y);
    path2.lineTo(end2_x, end2_y);

    Paint paint = this.paint;
    paint.setAntiAlias(true);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setStrokeWidth(0);

    int shadow_color = 0xff404040;
    int edge_color = 0xff000000;
    int fill_color = 0xffcc0f0f;
    // The tail is filled black, the tip part red, then both get an outer blur in dark grey; the
    // mask filter is reset afterwards so later drawing with the shared paint is not blurred.
    paint.setMaskFilter(null);
    paint.setColor(edge_color);
    canvas.drawPath(path2, paint);
    paint.setColor(fill_color);
    canvas.drawPath(path1, paint);
    paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.OUTER));
    paint.setColor(shadow_color);
    canvas.drawPath(path2, paint);
    canvas.drawPath(path1, paint);
    paint.setMaskFilter(null);

    boolean drawPoint = false;
    if (drawPoint) {
      paint.setStrokeWidth(4);
      paint.setColor(Color.YELLOW);
      canvas.drawPoint(tip1_x, tip1_y, paint);
      paint.setColor(Color.GREEN);
      canvas.drawPoint(tip2_x, tip2_y, paint);
      paint.setStrokeWidth(8);
      paint.setColor(Color.YELLOW);
      canvas.drawPoint(mid1_x, mid1_y, paint);
      paint.setColor(Color.GREEN);
      canvas.drawPoint(mid2_x, mid2_y, paint);
      paint.setStrokeWidth(12);
      paint.setColor(Color.YELLOW);
      canvas.drawPoint(end1_x, end1_y, paint);
      paint.setColor(Color.GREEN);
      canvas.drawPoint(end2_x, end2_y, paint);
    }
  }

  /**
   * Values below the threshold show as "0", e.g. a speed of 0.6 with threshold 1 prints "0";
   * otherwise StringUtils.toString is given the places count.
   */
  String getValueString(double value, double significant, int places)
  {
    return value >= significant ? StringUtils.toString(value, places) : "0";
  }

  void drawStats(Canvas canvas, int cx, int cy, int sx, int sy) {

    // All text and light sizes scale from the dial width: for a 450 wide dial R is 202.5, value
    // text 24.3 and unit text 18.225.
    float R = 0.45f * sx;
    float text_height = R * 0.12f;
    float small_text_height = R * 0.09f;

    Paint paint = this.paint;
    paint.setAntiAlias(true);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setStrokeWidth(0);
    paint.setTypeface(bold);

    // A null string means its value or the units changed since the last format; each is rebuilt
    // here with the current unit factor.
    if (speedString == null) { speedString = getValueString(speed * Units.current.speed.factor, 1, 0); }
    if (timeString == null) { timeString = getValueString(time * Units.current.time.factor, .01, 2); }
    if (distanceString == null) { distanceString = getValueString(distance * Units.current.distance.factor, .01, 2); }
    if (accelerationString == null) { accelerationString = getValueString(acceleration * Units.current.acceleration.factor, .01, 2); }

    float x = cx;
    // The light row sits above centre by 45% of R, with lights spaced 2.4 diameters apart.
    float y = cy - R * 0.45f;
    float d = R * 0.07f;
    float off = d * 2.4f;

    // status lights: yellow (waiting done), green (started/stopped), red (stopped)
    paint.setMaskFilter(new BlurMaskFilter(d/5, BlurMaskFilter.Blur.SOLID));
    // Background-coloured discs first, then smaller coloured discs on top, so each light has a
    // dark rim.
    paint.setColor(background);
    canvas.drawCircle(x - off, y, d, paint);
    canvas.drawCircle(x, y, d, paint);
    canvas.drawCircle(x + off, y, d, paint);
    d *= 0.75;
    paint.setMaskFilter(new BlurMaskFilter(d/6, BlurMaskFilter.Blur.SOLID));
    // Masking white (0xffffffff) with 0xffffff00 gives opaque yellow, while the dim 0x1fffffff
    // gives 0x1fffff00, a faint yellow; the green and red lights use the same masking with their
    // own channel.
    paint.setColor((status != Status.Waiting ? Color.WHITE : 0x1fffffff) & 0xffffff00);
    canvas.drawCircle(x - off, y, d, paint);
    paint.setColor(((status == Status.Started || status == Status.Stopped) ? Color.WHITE : 0x1fffffff) & 0xff00ff00);
    canvas.drawCircle(x, y, d, paint);
    paint.setColor(((status == Status.Stopped) ? Color.WHITE : 0x1fffffff) & 0xffff0000);
    canvas.drawCircle(x + off, y, d, paint);

    paint.setMaskFilter(null);

    // Unit labels are left aligned just right of x and values are right aligned at the same x, so
    // the two columns meet at one edge; rows step by 1.1 text heights.
    x = cx + R * 0.55f;
    y = cy + R * 0.35f;
    float unit_off = small_text_height / 4;
    float space = 1.1f;
    paint.setColor(0xff404040);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(small_text_height);

    canvas.drawText(Units.current.speed.unit, x + unit_off, y, paint);
    y += text_height * space;
    canvas.drawText(Units.current.time.unit, x + unit_off, y, paint);
    y += text_height * space;
    canvas.drawText(Units.current.distance.unit, x + unit_off, y, paint);

    paint.setColor(0xff404040);
    paint.setTextAlign(Paint.Align.RIGHT);
    paint.setTextSize(text_height);
    x = cx + R * 0.55f;
    y = cy + R * 0.35f;
    canvas.drawText(speedString, x, y, paint);
    y += text_height * space;
    canvas.drawText(timeString, x, y, paint);
    y += text_height * space;
    canvas.drawText(distanceString, x, y, paint);

    // The calibration text takes a fourth row below distance when it is non-empty.
    if (calibrationString != null && ! calibrationString.equals("")) {
      canvas.drawText(calibrationString, x, y + text_height * space, paint);
    }
  }

  /**
   * Angle 0 points straight down from the centre (y grows downward) and increasing angles turn
   * through left, top and right, so the 270 degree scale runs clockwise from the bottom.
   */
  float getX(double angle, double radius, double offset) {
    return (float)(- Math.sin(Math.PI * angle / 180) * radius + offset);
  }

  float getY(double angle, double radius, double offset) {
    return (float)(Math.cos(Math.PI * angle / 180) * radius + offset);
  }

  /**
   * Unit factors change every displayed number, so all cached strings are cleared and a redraw is
   * requested at once.
   */
  public void updateUnits() {
    timeString = null;
    speedString = null;
    distanceString = null;
    accelerationString = null;
    this.changed = true;
    this.invalidate();
  }

  /**
   * Zeroes values and strings and invalidates directly instead of setting changed.
   */
  public void clear() {
    this.speed = 0;
    this.distance = 0;
    this.time = 0;
    this.acceleration = 0;
    this.speedString = null;
    this.distanceString = null;
    this.timeString = null;
    this.accelerationString = null;
    this.invalidate();
  }

  public void beginUpdate() {
  }

  /**
   * Lets a batch of setter calls result in at most one invalidate, and none if no value actually
   * differed.
   */
  public void endUpdate() {
    if (this.changed) {
      this.invalidate();
    }
  }

  /**
   * Each part flags a redraw only when it differs; the label is compared through
   * StringUtils.compare rather than by reference.
   */
  public void setStatus(Status status, String statusLabel, int statusColor) {
    if (this.status != status) {
      this.status = status;
      this.changed = true;
    }
    if (StringUtils.compare(this.statusLabel, statusLabel) != 0) {
      this.statusLabel = statusLabel;
      this.changed = true;
    }
    if (this.statusColor != statusColor) {
      this.statusColor = statusColor;
      this.changed = true;
    }
  }

  public double getSpeed() {
    return this.speed;
  }

  /**
   * Always flags a change, even if the same text is set again.
   */
  public void setCalibrationString(String value) {
    this.calibrationString = value;
    this.changed = true;
  }

  /**
   * Exact equality decides change; any different value, however small, clears the cached string
   * and flags a redraw.
   */
  public void setSpeed(double value) {
    if (this.speed != value) {
      this.speed = value;
      this.speedString = null;
      this.changed = true;
    }
  }

  public double getDistance() {
    return this.distance;
  }

  public void setDistance(double value) {
    if (this.distance != value) {
      this.distance = value;
      this.distanceString = null;
      this.changed = true;
    }
  }

  public double getAcceleration() {
    return this.acceleration;
  }

  public void setAcceleration(double value) {
    if (this.acceleration != value) {
      this.acceleration = value;
      this.accelerationString = null;
      this.changed = true;
    }
  }

  public double getTime() {
    return this.time;
  }

  public void setTime(double value) {
    if (this.time != value) {
      this.time = value;
      this.timeString = null;
      this.changed = true;
    }
  }

  public Status getCurrentStatus() {
    return this.status;
  }

}
