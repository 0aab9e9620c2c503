/*
 * Draws a chart of one recorded sector, with the grid, axis labels and data curves rendered into
 * backgroundCanvas by onDrawBackground, and touch feedback layered on in onDraw. updateLayout
 * clears and repaints that background, and it runs again whenever the size, the values or the
 * units change. onDraw calls the superclass and then adds a dotted cursor, optional horizontal
 * guide lines and a legend for the current touch. The graph type from PreferenceReader picks the
 * sources shown: acceleration, distance, power and speed against time, or power and torque against
 * rpm. Touches inside the plot area go to GraphData.touchdown before each redraw.
 */
package com.zenrevia.ui.graph;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenrevia.App;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.model.Sector;
import com.zenrevia.ui.SingleBitmapView;

public class GraphView extends SingleBitmapView implements View.OnTouchListener {
	private static final String TAG = "GraphView";

	public static final int GRAPH_TYPE_SPEED_VS_TIME = 1;
	public static final int GRAPH_TYPE_POWER_VS_RPM = 2;

	/**
	 * Smallest horizontal movement, in pixels, that makes onTouch refresh the touch data; for
	 * example, a move from x=100.0 to 100.2 is ignored, but a move to 100.3 is passed on.
	 */
	private final float MINIMUM_TOUCH_CHANGE = 0.25f;

	private final int BACK_COLOR = 0xFF000000;
	private final int MAIN_COLOR = 0xFFFFFFFF;
	private final int GRID_COLOR = 0xFF333333;

	private final float TEXT_SIZE = 12f;

	/**
	 * Holds inset widths for the left, top, right and bottom sides, not rectangle corners, in
	 * density-independent units; at density 2 each side becomes 50px.
	 */
	private final RectF MARGIN = new RectF(25, 25, 25, 25);

	private Point size;
	/**
	 * Number of divisions per axis, so each axis draws grid+1 lines; setValues sets 10x10 for
	 * speed-vs-time and 5x10 for power-vs-rpm.
	 */
	private Point grid = new Point(10, 10);
	private RectF margin;
	private float normalText, smallText;
	private GraphData graphData;
	private final DashPathEffect dotted = new DashPathEffect(new float[] { 5, 5 }, 0);

	/**
	 * Is null when there is no touch or the touch lies outside the plot area; previousTouch is the
	 * last position handed to graphData.touchdown.
	 */
	private PointF touch;
	private PointF previousTouch;
	private boolean horizontalGuideLines;

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeGraphView();
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeGraphView();
	}

	public GraphView(Context context) {
		super(context);
		initializeGraphView();
	}

	void initializeGraphView() {
		if (App.isDebug()) {
			Log.d(TAG, "initializeGraphView");
		}

		// Scaling by density keeps the labels the same physical size on every screen.
		normalText = TEXT_SIZE * metrics.density;
		smallText = 11f * metrics.density;

		// Works on a copy so that the scaling below leaves the shared MARGIN constant unchanged.
		margin = new RectF(MARGIN);
		margin.left *= metrics.density;
		margin.top *= metrics.density;
		margin.right *= metrics.density;
		margin.bottom *= metrics.density;

		graphData = new GraphData();

		setOnTouchListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (App.isDebug()) {
			Log.d(TAG, "onSizeChanged");
		}
		// size must be set before updateLayout, because onDrawBackground draws nothing while size
		// is null.
		size = new Point(w, h);
		updateLayout();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	void updateLayout() {
		if (App.isDebug()) {
			Log.d(TAG, "updateLayout");
		}
		// Clearing to transparent with CLEAR mode wipes the old grid and curves, so repeated
		// redraws do not stack on top of each other.
		if (backgroundCanvas != null) {
			backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			onDrawBackground(backgroundCanvas);
		}
	}

	@Override
	public void onDrawBackground(Canvas canvas) {
		if (size != null) {
			drawGrid(canvas, size, graphData);

			canvas.save();
			// The clip lies one pixel inside the frame on the left and top, which keeps curves
			// from painting over the border lines that drawGrid has just drawn.
			canvas.clipRect(margin.left + 1, margin.top + 1, size.x - margin.right, size.y - margin.bottom);
			// Paths are rebuilt for the current size and margin before drawing, so curves follow
			// any layout change.
			graphData.setPath(size, margin);
			// Draw order sets stacking: later sources paint over earlier ones, so speed (or
			// torque) ends up on top.
			if (PreferenceReader.instance.getCurrentGraphType() == GRAPH_TYPE_SPEED_VS_TIME) {
				drawSource(canvas, graphData, graphData.acceleration);
				drawSource(canvas, graphData, graphData.distance);
				drawSource(canvas, graphData, graphData.power);
				drawSource(canvas, graphData, graphData.speed);
			}
			else if (PreferenceReader.instance.getCurrentGraphType() == GRAPH_TYPE_POWER_VS_RPM) {
				drawSource(canvas, graphData, graphData.power);
				drawSource(canvas, graphData, graphData.torque);
			}
			canvas.restore();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (touch != null && size != null) {
			if (horizontalGuideLines) {
				if (PreferenceReader.instance.getCurrentGraphType() == GRAPH_TYPE_SPEED_VS_TIME) {
					drawTouchSource(canvas, size, graphData.acceleration);
					drawTouchSource(canvas, size, graphData.distance);
					drawTouchSource(canvas, size, graphData.power);
					drawTouchSource(canvas, size, graphData.speed);
				}
				else if (PreferenceReader.instance.getCurrentGraphType() == GRAPH_TYPE_POWER_VS_RPM) {
					drawTouchSource(canvas, size, graphData.power);
					drawTouchSource(canvas, size, graphData.torque);
				}
			}
			drawTouchPoint(canvas, size, touch);
		}

		if (touch != null && size != null) {
			// The bounds here are inclusive, while onTouch accepts only points strictly inside;
			// the legend is drawn only while the touch is within the plot frame.
			if (!(touch.x < margin.left || touch.x > size.x - margin.right || touch.y > size.y - margin.bottom || touch.y < margin.top)) {
				if (PreferenceReader.instance.getCurrentGraphType() == GRAPH_TYPE_SPEED_VS_TIME) {
					drawLegend(canvas, graphData, graphData.acceleration);
					drawLegend(canvas, graphData, graphData.distance);
					drawLegend(canvas, graphData, graphData.power);
					drawLegend(canvas, graphData, graphData.speed);
				}
				else if (PreferenceReader.instance.getCurrentGraphType() == GRAPH_TYPE_POWER_VS_RPM) {
					drawLegend(canvas, graphData, graphData.power);
					drawLegend(canvas, graphData, graphData.torque);
				}
			}
		}
	}

	/**
	 * The path effect is reset afterwards because paint is shared with every other drawing method
	 * here.
	 */
	void drawTouchPoint(Canvas canvas, Point size, PointF point) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		paint.setColor(MAIN_COLOR);
		paint.setPathEffect(dotted);
		canvas.drawLine(point.x, margin.top, point.x, size.y - margin.bottom, paint);
		paint.setPathEffect(null);
	}

	/**
	 * Draws a dotted horizontal line across the plot at the source's transformed touch value, in
	 * the source's colour; sources with no touch value are skipped.
	 */
	void drawTouchSource(Canvas canvas, Point size, GraphSource source) {
		if (source.touch != null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(false);
			paint.setStrokeWidth(0);
			paint.setColor(source.color);
			paint.setPathEffect(dotted);
			canvas.drawLine(margin.left, source.touch.transformed_y, size.x - margin.right, source.touch.transformed_y, paint);
			paint.setPathEffect(null);
		}
	}

	void drawGrid(Canvas canvas, Point window, GraphData graphData) {
		int currentGraphType = PreferenceReader.instance.getCurrentGraphType();
		float textSize = smallText;

		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		paint.setColor(MAIN_COLOR);
		paint.setTextSize(textSize);

		float x_min = margin.left;
		float x_max = window.x - margin.right;
		float y_min = margin.top;
		float y_max = window.y - margin.bottom;
		// Gives the pixel spacing between grid lines; for example, a 400px width with 50px margins
		// gives 300/10 = 30px.
		float x_delta = (x_max - x_min) / grid.x;
		float y_delta = (y_max - y_min) / grid.y;

		int i = 0;
		// X
		float x = x_min;
		paint.setTextAlign(Paint.Align.CENTER);
		float value = graphData.minX;
		// X labels step evenly from minX to maxX; for example, 0 to 20 s over 10 divisions labels
		// 0, 2, …, 20 s.
		float value_delta = (graphData.maxX - graphData.minX) / grid.x;

		while (i <= grid.x) {
			paint.setAntiAlias(false);
			if (i == 0 || i == grid.x) {
				paint.setColor(MAIN_COLOR);
			}
			else {
				paint.setColor(GRID_COLOR);
			}

			// Line
			canvas.drawLine(x, y_min, x, y_max, paint);
			paint.setColor(MAIN_COLOR);
			// Short outward ticks are drawn at the top and bottom edges, with the bottom tick one
			// pixel longer.
			canvas.drawLine(x, y_min - 3, x, y_min, paint);
			canvas.drawLine(x, y_max, x, y_max + 3 + 1, paint);

			// Text
			paint.setAntiAlias(true);
			String text = "";
			if (currentGraphType == GRAPH_TYPE_SPEED_VS_TIME) {
				text = StringUtils.toString(value, 1, "s");
			}
			else if (currentGraphType == GRAPH_TYPE_POWER_VS_RPM) {
				text = StringUtils.toString(value, 0, "rpm");
			}
			// Each X label is drawn twice, once above the top edge and once below the bottom edge.
			canvas.drawText(text, x, y_min - (textSize * 0.5f) - 1, paint);
			canvas.drawText(text, x, y_max + (textSize * 1.5f), paint);

			x += x_delta;
			value += value_delta;
			i++;
		}

		float y = y_max;
		i = 0;
		float velocity = 0;
		float velocity_delta = 0;
		float power = 0;
		float power_delta = 0;
		int velocity_precision = 0;
		int power_precision = 0;

		if (currentGraphType == GRAPH_TYPE_SPEED_VS_TIME) {
			// Y labels start at 0 and step by max.y/grid.y, so the top line shows the maximum; for
			// example, a power max of 200 over 10 steps gives 0, 20, …, 200. The left column shows
			// speed or torque and the right column shows power, both with precision 0.
			velocity_delta = graphData.speed.max.y / grid.y;
			power_delta = graphData.power.max.y / grid.y;
		}
		else if (currentGraphType == GRAPH_TYPE_POWER_VS_RPM) {
			velocity_delta = graphData.torque.max.y / grid.y;
			power_delta = graphData.power.max.y / grid.y;
		}

		while (i <= grid.y) {
			paint.setAntiAlias(false);
			if (i == 0 || i == grid.y) {
				paint.setColor(MAIN_COLOR);
			}
			else {
				paint.setColor(GRID_COLOR);
			}

			// Line
			canvas.drawLine(x_min, y, x_max, y, paint);
			paint.setColor(MAIN_COLOR);
			canvas.drawLine(x_min - 3, y, x_min, y, paint);
			canvas.drawLine(x_max, y, x_max + 3, y, paint);

			// Text
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(StringUtils.toString(velocity, velocity_precision), x_min - (0.4f * textSize), y + (0.5f * textSize), paint);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(StringUtils.toString(power, power_precision), x_max + (0.4f * textSize), y + (0.5f * textSize), paint);

			// y decreases because screen y grows downward, so the values climb from the bottom
			// edge.
			y -= y_delta;
			velocity += velocity_delta;
			power += power_delta;
			i++;
		}
	}

	void drawSource(Canvas canvas, GraphData graphData, GraphSource source) {
		if (source != null) {
			paint.setAntiAlias(true);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			if (source.path != null) {
				paint.setColor(source.color);

				// When buffered, a wide blurred stroke of width blur is drawn first as a glow, and
				// the sharp line of width line goes over it. The mask filter is then cleared so
				// that later drawing is not blurred.
				if (isBuffered) {
					paint.setStrokeWidth(source.blur);
					paint.setMaskFilter(new BlurMaskFilter(source.blur, BlurMaskFilter.Blur.NORMAL));
					canvas.drawPath(source.path, paint);
				}

				paint.setStrokeWidth(source.line);
				paint.setMaskFilter(null);
				canvas.drawPath(source.path, paint);
			}
		}
	}

	void drawLegend(Canvas canvas, GraphData graphData, GraphSource source) {
		if (source != null) {
			paint.setAntiAlias(true);
			float textSize = normalText;
			// Legend rows are stacked by source.index, 1.3 text heights apart; for example, with
			// normalText 24px, index 2 and margin.top 50, the row sits at 50+62.4+24 = 136.4.
			float text_y = margin.top + (source.index * textSize * 1.3f) + textSize;
			float text_x = margin.left + textSize;
			float end_x = text_x + (1.5f * textSize);
			// A thicker black pass goes under the coloured swatch, and a black pass goes under the
			// white text, so that both stay readable over the curves.
			paint.setColor(BACK_COLOR);
			paint.setStrokeWidth(4);
			canvas.drawLine(text_x, text_y, end_x, text_y, paint);
			paint.setColor(source.color);
			paint.setStrokeWidth(2);
			canvas.drawLine(text_x, text_y, end_x, text_y, paint);
			text_y += (textSize / 2.0f) - 1;
			text_x = end_x + textSize;
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setColor(BACK_COLOR);
			paint.setStrokeWidth(2);
			canvas.drawText(source.toString(PreferenceReader.instance.getCurrentGraphType()), text_x, text_y, paint);
			paint.setColor(MAIN_COLOR);
			paint.setStrokeWidth(0);
			canvas.drawText(source.toString(PreferenceReader.instance.getCurrentGraphType()), text_x, text_y, paint);
		}
	}

	/**
	 * Passes a null sector with the current graph type, which resets the grid, the data and the
	 * touch, then redraws.
	 */
	public void clear() {
		setValues(null, PreferenceReader.instance.getCurrentGraphType());
	}

	/**
	 * The grid is chosen first because drawGrid reads it; any other type keeps the previous grid.
	 * The touch is dropped because its position no longer matches the new data.
	 */
	public void setValues(Sector values, int currentGraphType) {
		if (currentGraphType == GRAPH_TYPE_SPEED_VS_TIME) {
			grid = new Point(10, 10);
		}
		else if (currentGraphType == GRAPH_TYPE_POWER_VS_RPM) {
			grid = new Point(5, 10);
		}

		graphData.rebuildSector(values, currentGraphType);
		touch = null;
		updateLayout();
		invalidate();
	}

	/**
	 * Rebuilds from the data already loaded and keeps the current touch, then repaints both the
	 * background and the overlay.
	 */
	public void updateUnits() {
		graphData.rebuild(PreferenceReader.instance.getCurrentGraphType());
		updateLayout();
		invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;

		if (App.isDebug()) {
			dumpEvent(event);
		}

		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		// A touch is kept only when a sector is loaded, the size is known and the point lies
		// strictly inside the plot area.
		if (graphData.hasSector() && size != null && x > margin.left && x < (size.x - margin.right) && y > margin.top && y < (size.y - margin.bottom)) {
			touch = new PointF(x, y);
		}
		else {
			touch = null;
		}

		boolean doUpdate = false;
		// An update happens when there was no previous touch, when the touch has gone, or when x
		// moved past the threshold; y changes alone do not count. previousTouch changes only on an
		// update, so small moves add up: two 0.2px steps give 0.4 and trigger it.
		doUpdate |= previousTouch == null;
		doUpdate |= touch == null;
		if (!doUpdate && previousTouch != null && touch != null && (Math.abs(previousTouch.x - touch.x) > MINIMUM_TOUCH_CHANGE)) {
			doUpdate = true;
		}

		if (doUpdate) {
			graphData.touchdown(touch);
			invalidate();
			previousTouch = touch;
		}

		// Returning true for down, move and up consumes the gesture, so later events keep
		// arriving; other actions return false.
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Logs the action code and the coordinates of each event; onTouch calls this only in debug
	 * builds.
	 */
	void dumpEvent(MotionEvent event) {
		StringBuffer x = new StringBuffer();
		x.append("Action:");
		x.append(event.getAction());
		x.append(" X:");
		x.append(event.getX());
		x.append(" Y:");
		x.append(event.getY());
		Log.d(TAG, x.toString());
	}
}
