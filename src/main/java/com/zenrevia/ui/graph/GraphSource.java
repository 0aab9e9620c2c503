/*
 * Holds one plotted series: its points, axis bound, legend unit, line style, built Path and the
 * point picked by a touch. getBounds turns the points into an axis max. setPath maps points to
 * screen coordinates and stores them on each GraphPoint. getNearestByTime searches those stored x
 * values, so touches match correctly only after setPath has run. Point arrays may end in null
 * slots, and each loop stops at the first one.
 */
package com.zenrevia.ui.graph;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.model.Unit;
import com.zenrevia.model.Units;

public class GraphSource {

    public GraphPoint[] points;
    public PointF max;

    public int index;

    public Unit legend;

    // Touchdown point.
    public GraphPoint touch;

    // Set path color
    public int color;

    public float line;
    public float blur;

    public Path path;
    public Matrix matrix;

    /**
     * Decimal places for the touched Y value in the label, 2 unless given to the constructor.
     */
    private int precision = 2;

    public GraphSource() {
    }

    public GraphSource(int precision) {
        this.precision = precision;
    }

    public void clear() {
        points = null;
        touch = null;
    }

    /**
     * Without a touch the label reads "name [unit]". With one it reads "name: y unit @ x", with x
     * given to 2 places plus the time unit, or to 0 places plus " rpm". legend must already be
     * set.
     */
    public String toString(int graphType) {

        StringBuffer s = new StringBuffer();

        String legendName = this.legend.name;

        s.append(legendName);

        if (touch == null) {
            s.append(" [");
            s.append(this.legend.unit);
            s.append("]");
        } else {

            s.append(": ");
            StringUtils.append(s, touch.y, precision);
            s.append(' ');
            s.append(this.legend.unit);
            s.append(" @ ");

            // 1 - time on X axis, 2 - rpm on X axis.
            if (graphType == GraphView.GRAPH_TYPE_SPEED_VS_TIME) {
                StringUtils.append(s, touch.x, 2);
                s.append(' ');
                s.append(Units.current.time.unit);
            } else if (graphType == GraphView.GRAPH_TYPE_POWER_VS_RPM) {
                StringUtils.append(s, touch.x, 0);
                s.append(" rpm");
            }
        }

        return s.toString();
    }

    /**
     * Grows each bound in steps of the unit's min until it covers every point, then caps it at the
     * unit's max. Example: min 20 with a peak of 75 steps 20, 40, 60, 80 to give 80, or 70 if max
     * is 70.
     */
    public PointF getBounds(Unit x, Unit y) {

        // Set initial bounds.
        final PointF min = new PointF((float) x.min, (float) y.min);

        // A step of zero or less would make the while loops below run forever, so it becomes 1.
        if (min.x <= 0.0) {
            min.x = 1.0f;
        }

        if (min.y <= 0.0) {
            min.y = 1.0f;
        }

        final PointF max = new PointF(min.x, min.y);

        if (points != null) {

            // Find clear points in array.
            for (GraphPoint p : points) {

                if (p == null) {
                    break;
                }

                while (p.x > max.x) {
                    max.x += min.x;
                }

                while (p.y > max.y) {
                    max.y += min.y;
                }
            }
        }

        if (max.x > x.max) {
            max.x = (float) x.max;
        }

        if (max.y > y.max) {
            max.y = (float) y.max;
        }

        return max;
    }

    public void setPath(float x0, float y0, float kx, float ky) {

        if (points == null) {
            path = null;

            return;
        }

        path = new Path();

        int index = 0;

        for (GraphPoint p : points) {

            if (p == null) {
                break;
            }

            // The screen position is kept on the point for touch lookup.
            p.transformed_x = p.x * kx + x0;
            p.transformed_y = p.y * ky + y0;

            // The first point gets a moveTo and also a zero-length lineTo.
            if (index == 0) {
                path.moveTo(p.transformed_x, p.transformed_y);
            }

            path.lineTo(p.transformed_x, p.transformed_y);

            index++;
        }
    }

    /**
     * Compares screen X only and keeps the first point on ties. Returns null if there are no
     * points or the first slot is null.
     */
    public GraphPoint getNearestByTime(PointF p) {

        if (points == null || p == null) {
            return null;
        }

        // Find nearest point.
        GraphPoint nearest = null;
        float minimum = Float.MAX_VALUE;

        // Find clear points in array.
        for (GraphPoint item : points) {

            if (item == null) {
                break;
            }

            float delta = Math.abs(item.transformed_x - p.x);

            if (delta < minimum) {
                minimum = delta;
                nearest = item;
            }
        }

        return nearest;
    }

    // Touchdown.
    public void touchdown(PointF point) {
        touch = getNearestByTime(point);
    }
}
