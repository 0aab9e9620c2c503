/*
 * Draws a green analog speedometer in two layers. The ticks and numbers of a 250-degree dial are
 * painted onto the background canvas when the size or units change, while each onDraw repaints the
 * foreground with the status label, the formatted speed, time and distance, and a red needle.
 * Setters store raw values, drop the matching cached text and raise a change flag, and endUpdate
 * invalidates the view at most once per batch. All geometry scales from a radius fitted to the
 * view by getCenter.
 */
package com.zenrevia.ui.speedo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrevia.App;
import com.zenrevia.logic.common.Status;
import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.model.Units;
import com.zenrevia.ui.DoubleBitmapView;

public class SpeedoGreenPower extends DoubleBitmapView implements ISpeedo {
    private static final String TAG = "SpeedoGreenPower";

    private double speed;
    private double distance;
    private double time;
    private double acceleration;

    private int statusColor = Color.YELLOW;
    private String statusLabel = "waiting";
    private Status status = Status.Waiting;

    /**
     * Raised by any setter or setStatus that really changes a value; endUpdate reads it to decide
     * whether to invalidate.
     */
    private boolean changed = false;
    /**
     * Milliseconds spent in the last onDraw; reads 1000 until the first frame is drawn.
     */
    private int drawTime = 1000;

    /**
     * Cached formatted readings; null means the next dynamic pass rebuilds the text from the raw
     * value and the current unit factor.
     */
    private String speedString;
    private String distanceString;
    private String timeString;
    private String accelerationString;

    /**
     * Picks which half of drawTheme runs: the scale on the background canvas, or the readings and
     * needle on the foreground canvas.
     */
    enum Target {
        STATIC,
        DYNAMIC
    }

    public SpeedoGreenPower(Context context) {
        super(context);
    }

    public SpeedoGreenPower(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedoGreenPower(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (App.isDebug()) {
            Log.d(TAG, "onSizeChanged / drawStatic");
        }
        // Center and radius come from getWidth and getHeight, so the static scale must be
        // repainted for new dimensions.
        drawStatic();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        long startTime = System.currentTimeMillis();
        drawDynamic();
        super.onDraw(canvas);
        drawTime = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Zeroes the readings and drops their text, then invalidates directly without the change flag;
     * status, label and color stay as they are.
     */
    @Override
    public void clear() {

        speed = 0;
        distance = 0;
        time  = 0;
        acceleration = 0;

        speedString = null;
        distanceString = null;
        timeString = null;
        accelerationString = null;

        invalidate();
    }

    @Override
    public int getDrawTime() {
        return drawTime;
    }

    void drawStatic()
    {
        drawTheme(backgroundCanvas, Target.STATIC);
    }

    void drawDynamic() {
        drawTheme(foregroundCanvas, Target.DYNAMIC);
    }

    void drawTheme(Canvas canvas, Target target) {
        // Clearing to transparent first keeps old needle positions and text from remaining on the
        // layer.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        PointF size = new PointF(getWidth(), getHeight());
        PointF center = getCenter(size, 255);

        float radius = Math.min(center.x, center.y) * 0.95f;
        float borderSize = 0.08f * radius;
        float textSizeSpeed = 0.15f * radius;
        float textSize = 0.12f * radius;
        float textSizeLegend = 0.08f * radius;

        // The scale top is in display units: 200 for metric, 160 otherwise. It sets how many ticks
        // and labels share the 250-degree sweep.
        final double maxSpeed = (Units.current == Units.metric) ? 200 : 160;

        paint.setAntiAlias(true);

        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));


        paint.setColor(0xff33ff00);
        paint.setStrokeWidth(0);

        if (target == Target.DYNAMIC) {

            // Text is built lazily with two decimals, so a frame formats only the values whose
            // setters ran since the last draw.
            if (speedString == null) {
                speedString = StringUtils.toString(speed * Units.current.speed.factor, 2);
            }

            if (timeString == null) {
                timeString = StringUtils.toString(time * Units.current.time.factor, 2);
            }

            if (distanceString == null) {
                distanceString = StringUtils.toString(distance * Units.current.distance.factor, 2);
            }

            if (accelerationString == null) {
                accelerationString = StringUtils.toString(acceleration * Units.current.acceleration.factor, 2);
            }

            paint.setColor(statusColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSizeLegend);
            canvas.drawText(statusLabel, center.x, center.y - 0.40f * radius, paint);

            paint.setColor(0xff33ff00);
            // Unit names are left-aligned at center.x + 1.2·textSize and values right-aligned at
            // center.x + textSize, leaving a 0.2·textSize gap; the rows sit -0.20, +0.40 and +0.60
            // radius from center.
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(textSizeLegend);
            canvas.drawText(Units.current.speed.unit, center.x + 1.2f * textSize, center.y - 0.20f * radius, paint);
            canvas.drawText(Units.current.time.unit, center.x + 1.2f * textSize, center.y + 0.40f * radius, paint);
            canvas.drawText(Units.current.distance.unit, center.x + 1.2f * textSize, center.y + 0.60f * radius, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(textSize);
            canvas.drawText(speedString, center.x + textSize, center.y - 0.20f * radius, paint);
            canvas.drawText(timeString, center.x + textSize, center.y + 0.40f * radius, paint);
            canvas.drawText(distanceString, center.x + textSize, center.y + 0.60f * radius, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);

        final boolean enableCross = false;

        paint.setStyle(Paint.Style.STROKE);
        float r1 = 0.95f * radius;
        float r2 = 0.90f * radius;
        float r3 = 0.73f * radius;
        float r4 = 0.73f * radius;

        final float shiftTextY = 0.5f * textSize;

        // Minor ticks every 5 display units run from 0.95 radius to the rim; with 200 that is 41
        // ticks, 6.25 degrees apart.
        if (target == Target.STATIC) {
            paint.setColor(0xff33ff00);
            paint.setStrokeWidth(borderSize / 5.0f);
            int i;
            for (i = 0; i <= (int)maxSpeed / 5; i++) {
                // x uses -sin and y uses cos with y growing downward, so 0 degrees points down, 55
                // lies lower left and 305 lower right, and the scale sweeps clockwise over the
                // top.
                float a1 = (float)((55 + i * 250.0f / ((int)maxSpeed / 5)) * Math.PI / 180.0);
                float ax = -(float)Math.sin(a1);
                float ay = (float)Math.cos(a1);
                float sxi = center.x + ax * r1;
                float syi = center.y + ay * r1;
                float sxe = center.x + ax * radius;
                float sye = center.y + ay * radius;
                canvas.drawLine(sxi, syi, sxe, sye, paint);
            }

            // Major ticks every 10 units are thicker and start at 0.90 radius: 21 for metric, 17
            // for 160.
            paint.setColor(0xff33ff00);
            paint.setStrokeWidth(borderSize / 3.0f);
            for (i = 0; i <= (int)maxSpeed / 10; i++) {
                float a1 = (float)((55 + i * 250.0f / ((int)maxSpeed / 10)) * Math.PI / 180.0);
                float ax = -(float)Math.sin(a1);
                float ay = (float)Math.cos(a1);
                float sxi = center.x + ax * r2;
                float syi = center.y + ay * r2;
                float sxe = center.x + ax * radius;
                float sye = center.y + ay * radius;
                canvas.drawLine(sxi, syi, sxe, sye, paint);
            }

            // Labels every 20 units sit on 0.73 radius, moved down half a text height: 11 labels
            // for 200, 9 for 160.
            paint.setTextSize(textSizeSpeed);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setColor(0xff33ff00);
            paint.setStrokeWidth(0);
            for (i = 0; i <= (int)maxSpeed / 20; i++) {
                float a1 = (float)((55 + i * 250.0f / ((int)maxSpeed / 20)) * Math.PI / 180.0);
                float ax = -(float)Math.sin(a1);
                float ay = (float)Math.cos(a1);
                float x = center.x + ax * r3;
                float y = center.y + ay * r4 + shiftTextY;
                canvas.drawText(Integer.toString(i * 20), x, y, paint);
            }
        }

        if (target == Target.DYNAMIC) {
            paint.setColor(0xffff3300);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            float tipRadius = 0.95f * radius;
            float tailRadius = 0.20f * radius;

            // The needle uses speed in display units, clamped to 0..maxSpeed so it stays on the
            // scale.
            double clampedSpeed = speed * Units.current.speed.factor;
            if (clampedSpeed < 0) {
                clampedSpeed = 0;
            } else if (clampedSpeed > maxSpeed) {
                clampedSpeed = maxSpeed;
            }

            // Same mapping as the ticks: metric 100 gives 55 + 125 = 180 degrees, where -sin is 0
            // and cos is -1, so the needle points straight up.
            float needleAngle = (float)((55 + clampedSpeed / maxSpeed * 250.0) * Math.PI / 180.0);

            // The needle is a quadrilateral: two tip points 0.5 degrees either side of the angle
            // at 0.95 radius, and two tail points 10 degrees either side of the opposite direction
            // at 0.20 radius.
            double e = Math.toRadians(0.5);
            float ax1 = -(float)Math.sin(needleAngle - e);
            float ay1 = (float)Math.cos(needleAngle - e);
            float ax2 = -(float)Math.sin(needleAngle + e);
            float ay2 = (float)Math.cos(needleAngle + e);
            float ax3 = -(float)Math.sin(needleAngle + Math.PI - e * 20);
            float ay3 = (float)Math.cos(needleAngle + Math.PI - e * 20);
            float ax4 = -(float)Math.sin(needleAngle + Math.PI + e * 20);
            float ay4 = (float)Math.cos(needleAngle + Math.PI + e * 20);

            float x1 = center.x + ax1 * tipRadius;
            float y1 = center.y + ay1 * tipRadius;
            float x2 = center.x + ax2 * tipRadius;
            float y2 = center.y + ay2 * tipRadius;
            float x3 = center.x + ax3 * tailRadius;
            float y3 = center.y + ay3 * tailRadius;
            float x4 = center.x + ax4 * tailRadius;
            float y4 = center.y + ay4 * tailRadius;

            Path arrow = new Path();
            arrow.moveTo(x1, y1);
            arrow.lineTo(x1, y1);
            arrow.lineTo(x2, y2);
            arrow.lineTo(x3, y3);
            arrow.lineTo(x4, y4);
            canvas.drawPath(arrow, paint);
        }
    }

    /**
     * Finds the center for a dial spanning angle degrees. The bottom gap is 360 - angle wide, and
     * its ends lie cos(half gap)·r below center, so the dial is r·(1 + cos) tall; for 255 the half
     * gap is 52.5 degrees and cos ≈ 0.609.
     */
    PointF getCenter(PointF size, float angle) {
        PointF point = new PointF();

        angle = (360 - angle) / 2;

        point.x = size.x / 2.0f;

        final double cosAngle = Math.cos(Math.toRadians(angle));

        // When the view is narrower than it is tall, the radius is half the width and the spare
        // height is split evenly: 400 by 600 gives a dial height of about 321.8 and a center y
        // near 339.1.
        if (size.x < size.y) {
            final double x = point.x;
            final double y = x * (1.0f + cosAngle);
            point.y = (float)(x + (size.y - y) / 2.0f);
        }
        else {
            // Otherwise the height limits the dial: height 400 puts center y at about 248.6, and
            // the caller takes the smaller of this and half the width as the radius.
            final double y = size.y / (1.0f + cosAngle);
            point.y = (float)y;
        }

        return point;
    }

    @Override
    public void setStatus(Status status, String text, int color) {

        if (this.status != status) {
            this.status = status;
            changed = true;
        }

        if (StringUtils.compare(statusLabel, text) != 0) {
            statusLabel = text;
            changed = true;
        }

        if (statusColor != color) {
            statusColor = color;
            changed = true;
        }
    }


    @Override
    public double getSpeed() {
        return speed;
    }

    @Override
    public void setSpeed(double value) {
        if (speed != value) {
            speed = value;
            speedString = null;
            changed = true;
        }
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public void setDistance(double value) {
        if (distance != value) {
            distance = value;

            distanceString = null;
            changed = true;
        }
    }

    @Override
    public double getAcceleration() {
        return acceleration;
    }

    @Override
    public void setAcceleration(double value) {
        if (acceleration != value) {
            acceleration = value;

            accelerationString = null;
            changed = true;
        }
    }

    @Override
    public double getTime() {
        return time;
    }

    @Override
    public void setTime(double value) {
        if (time != value) {
            time = value;

            timeString = null;
            changed = true;
        }
    }

    @Override
    public Status getCurrentStatus() {
        return status;
    }

    @Override
    public void updateUnits() {
        timeString = null;
        speedString = null;
        distanceString = null;
        accelerationString = null;

        drawStatic();
        invalidate();
    }

    @Override
    public void setCalibrationString(String value) {
    }

    @Override
    public void beginUpdate() {
        changed = false;
    }

    @Override
    public void endUpdate() {
        if (changed) {
            invalidate();
        }
        changed = false;
    }

}
