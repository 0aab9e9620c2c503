/*
 * Shows one sector's measured results in an activity's text views and an HTML view, converting
 * them through the current units. Each setter keeps the raw value in a matching Double field and
 * rewrites its view only when the value changed or a reset is in progress. updateUnits uses that
 * flag to reformat every stored value after the units change. setValues takes a Sector and fills
 * in the description, car name, maximum rpm, numeric fields and HTML report, then remembers the
 * sector for later refreshes. The constructor looks up every view by id, so it must run after the
 * owner's layout is set.
 */
package com.zenrevia.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrevia.R;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.model.Sector;
import com.zenrevia.model.SectorResults;
import com.zenrevia.model.Units;

public class PerformanceValues {
	private final TextView Value0100kmphTime;
	private final TextView Value060kmphTime;
	private final TextView Value060mphTime;
	private final TextView Value14mSpeed;
	private final TextView Value14mTime;
	private final TextView Value18mSpeed;
	private final TextView Value18mTime;
	private final TextView Value60ftSpeed;
	private final TextView Value60ftTime;
	private final TextView Value330ftSpeed;
	private final TextView Value330ftTime;
	private final TextView ValueVmin;
	private final TextView ValueVmax;
	private final TextView ValueTime;
	private final TextView ValueDistance;
	private final TextView ValuePmax;
	
	private final TextView textSectorDescription;
	private final TextView textCarName;
	private final TextView textMaxRpm;
	
	/**
	 * Renders the HTML report built from the sector's results.
	 */
	private final WebView Html;

	/**
	 * Passed as the precision argument to every StringUtils.toString call.
	 */
	private final int precision = 2; 
	
	/**
	 * NaN never compares equal, so the first call to each setter always writes its view, even with
	 * 0.
	 */
	private double Double0100kmphTime = Double.NaN;
	private double Double060kmphTime = Double.NaN;
	private double Double060mphTime = Double.NaN;
	private double Double14mSpeed = Double.NaN;
	private double Double14mTime = Double.NaN;
	private double Double18mSpeed = Double.NaN;
	private double Double18mTime = Double.NaN;
	private double Double60ftSpeed = Double.NaN;
	private double Double60ftTime = Double.NaN;
	private double Double330ftSpeed = Double.NaN;
	private double Double330ftTime = Double.NaN;
	private double DoubleVmin = Double.NaN;
	private double DoubleVmax = Double.NaN;
	private double DoubleTime = Double.NaN;
	private double DoubleDistance = Double.NaN;
	private double DoublePmax = Double.NaN;

	/**
	 * Kept so updateUnits can rebuild the HTML; becomes null whenever setValues receives null.
	 */
	private Sector currentSector;
	
	/**
	 * True only while updateUnits runs, forcing every setter to redraw even unchanged values.
	 */
	private boolean reset = false;

	public PerformanceValues(Activity owner) {
		Value0100kmphTime = (TextView)owner.findViewById(R.id.Value0100kmphTime);
		Value060kmphTime = (TextView)owner.findViewById(R.id.Value060kmphTime);
		Value060mphTime = (TextView)owner.findViewById(R.id.Value060mphTime);
		Value14mSpeed = (TextView)owner.findViewById(R.id.Value14mSpeed);
		Value14mTime = (TextView)owner.findViewById(R.id.Value14mTime);
		Value18mSpeed = (TextView)owner.findViewById(R.id.Value18mSpeed);
		Value18mTime = (TextView)owner.findViewById(R.id.Value18mTime);
		Value60ftSpeed = (TextView)owner.findViewById(R.id.Value60ftSpeed);
		Value60ftTime = (TextView)owner.findViewById(R.id.Value60ftTime);
		Value330ftSpeed = (TextView)owner.findViewById(R.id.Value330ftSpeed);
		Value330ftTime = (TextView)owner.findViewById(R.id.Value330ftTime);
		ValueVmin = (TextView)owner.findViewById(R.id.ValueVmin);
		ValueVmax = (TextView)owner.findViewById(R.id.ValueVmax);
		ValueTime = (TextView)owner.findViewById(R.id.ValueTime);
		ValueDistance = (TextView)owner.findViewById(R.id.ValueDistance);
		ValuePmax = (TextView)owner.findViewById(R.id.ValuePmax);
		
		textSectorDescription = (TextView)owner.findViewById(R.id.textSectorDescription);
		textCarName = (TextView)owner.findViewById(R.id.textCarName);
		textMaxRpm = (TextView)owner.findViewById(R.id.textMaxRpmInSector);
		
		Html = (WebView)owner.findViewById(R.id.HtmlTest);
		// Keeps scroll bars inside the web view's content area.
		Html.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	public void set0100kmphTime(double x) {
		// The setText is skipped when the value is unchanged, which avoids redundant redraws on
		// repeated updates.
		if (reset || x != Double0100kmphTime) {
			Double0100kmphTime = x;
			Value0100kmphTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void set060kmphTime(double x) {
		if (reset || x != Double060kmphTime) {
			Double060kmphTime = x;
			Value060kmphTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void set060mphTime(double x) {
		if (reset || x != Double060mphTime) {
			Double060mphTime = x;
			Value060mphTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void set14mSpeed(double x) {
		if (reset || x != Double14mSpeed) {
			Double14mSpeed = x;
			// Speeds are stored unconverted and multiplied by the current speed factor only for
			// display, so a unit change needs no new data.
			Value14mSpeed.setText(StringUtils.toString(Units.current.speed.factor * x, precision, " ", Units.current.speed.unit));
		}
	}

	public void set14mTime(double x) {
		if (reset || x != Double14mTime) {
			Double14mTime = x;
			Value14mTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void set18mSpeed(double x) {
		if (reset || x != Double18mSpeed) {
			Double18mSpeed = x;
			Value18mSpeed.setText(StringUtils.toString(Units.current.speed.factor * x, precision, " ", Units.current.speed.unit));
		}
	}

	public void set18mTime(double x) {
		if (reset || x != Double18mTime) {
			Double18mTime = x;
			Value18mTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void set60ftSpeed(double x) {
		if (reset || x != Double60ftSpeed) {
			Double60ftSpeed = x;
			Value60ftSpeed.setText(StringUtils.toString(Units.current.speed.factor * x, precision, " ", Units.current.speed.unit));
		}
	}

	public void set60ftTime(double x) {
		if (reset || x != Double60ftTime) {
			Double60ftTime = x;
			Value60ftTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void set330ftSpeed(double x) {
		if (reset || x != Double330ftSpeed) {
			Double330ftSpeed = x;
			Value330ftSpeed.setText(StringUtils.toString(Units.current.speed.factor * x, precision, " ", Units.current.speed.unit));
		}
	}

	public void set330ftTime(double x) {
		if (reset || x != Double330ftTime) {
			Double330ftTime = x;
			Value330ftTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void setVmin(double x) {
		if (reset || x != DoubleVmin) {
			DoubleVmin = x;
			ValueVmin.setText(StringUtils.toString(Units.current.speed.factor * x, precision, " ", Units.current.speed.unit));
		}
	}

	public void setVmax(double x) {
		if (reset || x != DoubleVmax) {
			DoubleVmax = x;
			ValueVmax.setText(StringUtils.toString(Units.current.speed.factor * x, precision, " ", Units.current.speed.unit));
		}
	}

	public void setTime(double x) {
		if (reset || x != DoubleTime) {
			DoubleTime = x;
			ValueTime.setText(StringUtils.toString(x, precision, " ", Units.current.time.unit));
		}
	}

	public void setDistance(double x) {
		if (reset || x != DoubleDistance) {
			DoubleDistance = x;
			// Distance here and power below are converted the same way, each with its own factor
			// and unit from Units.current.
			ValueDistance.setText(StringUtils.toString(Units.current.distance.factor * x, precision, " ", Units.current.distance.unit));
		}
	}

	public void setPmax(double x) {
		if (reset || x != DoublePmax) {
			DoublePmax = x;
			ValuePmax.setText(StringUtils.toString(Units.current.power.factor * x, precision, " ", Units.current.power.unit));
		}
	}

	/**
	 * A field already at 0 is not redrawn, because reset is false here.
	 */
	public void clear() {
		set0100kmphTime(0);
		set060kmphTime(0);
		set060mphTime(0);
		set14mSpeed(0);
		set14mTime(0);
		set18mSpeed(0);
		set18mTime(0);
		set60ftSpeed(0);
		set60ftTime(0);
		set330ftSpeed(0);
		set330ftTime(0);
		setVmin(0);
		setVmax(0);
		setTime(0);
		setDistance(0);
		setPmax(0);
	}

	
	public void setValues(Sector sector) {
		// With a null sector nothing on screen changes, but currentSector is still cleared below.
		if (sector != null) {
			setSectorDescription(sector.description);
			setCarName(sector.carName);
			setMaxRpm(sector.rpmForMaxSpeed);

			// Resolves to the private overload taking SectorResults, which clears every field when
			// results are null.
			setValues(sector.results);

			setHtmlResults(sector);
		}
		
		currentSector = sector; 
	}

	private void setValues(SectorResults results) {
		if (results != null) {
			set0100kmphTime(results.time100kmph);
			set060kmphTime(results.time60kmph);
			set060mphTime(results.time60mph);
			// A missing checkpoint shows 0 for both its speed and its time.
			if (results.time14m != null) {
				set14mSpeed(results.time14m.speed);
				// The raw time is scaled by 0.001 before display; e.g. 1850 becomes 1.85 in the
				// current time unit.
				set14mTime(results.time14m.time * 0.001);
			} else {
				set14mSpeed(0);
				set14mTime(0);
			}
			if (results.time18m != null) {
				set18mSpeed(results.time18m.speed);
				set18mTime(results.time18m.time * 0.001);
			} else {
				set18mSpeed(0);
				set18mTime(0);
			}
			if (results.time60ft != null) {
				set60ftSpeed(results.time60ft.speed);
				set60ftTime(results.time60ft.time * 0.001);
			} else {
				set60ftSpeed(0);
				set60ftTime(0);
			}
			if (results.time330ft != null) {
				set330ftSpeed(results.time330ft.speed);
				set330ftTime(results.time330ft.time * 0.001);
			} else {
				set330ftSpeed(0);
				set330ftTime(0);
			}
			setVmin(results.speedMin);
			setVmax(results.speedMax);
			setTime(results.time);
			setDistance(results.distance);
			setPmax(results.powerMax);
		} else {
			clear();
		}		
	}
	
	private void setSectorDescription(String description) {
		textSectorDescription.setText(description);
	}
	
	private void setCarName(String carName) {
		textCarName.setText(carName);
	}

	/**
	 * Reads back what is on screen, so it reflects the last sector shown or the layout's initial
	 * text.
	 */
	public String getSectorDescription() {
		return textSectorDescription.getText().toString();
	}
	
	public String getCarName() {
		return textCarName.getText().toString();
	}
	
	private void setMaxRpm(int maxRpm) {
		textMaxRpm.setText(Integer.toString(maxRpm));
	}
	
	public Integer getMaxRpm() {
		Integer result;
		try {
			// Parsing the view text recovers the rpm set by setMaxRpm; when the text is not an
			// integer, e.g. empty before any sector is shown, the preference value is returned.
			result = Integer.parseInt(textMaxRpm.getText().toString());  
		} catch (NumberFormatException ex) {
			result = PreferenceReader.instance.getMaxCarRpm();
		}
		return result; 
	}
	
	private void setHtmlResults(Sector sector) {
		// Without results the method does nothing, so the previous page stays visible.
		if (sector != null && sector.results != null) {
			String data = sector.results.getHtml(sector);
			
			// The page is handed over as a string with an explicit MIME type and UTF-8 encoding
			// rather than fetched.
			Html.loadDataWithBaseURL("http://empty", data, "text/html", "UTF-8", "http://error");
		}		
	}	
	
	public void updateUnits() {
		// Passing each stored value back to its own setter would normally change nothing; reset
		// forces a rewrite with the new factor and unit from Units.current.
		reset = true;
			set0100kmphTime(Double0100kmphTime);
			set060kmphTime(Double060kmphTime);
			set060mphTime(Double060mphTime);
			set14mSpeed(Double14mSpeed);
			set14mTime(Double14mTime);
			set18mSpeed(Double18mSpeed);
			set18mTime(Double18mTime);
			set60ftSpeed(Double60ftSpeed);
			set60ftTime(Double60ftTime);
			set330ftSpeed(Double330ftSpeed);
			set330ftTime(Double330ftTime);
			setVmin(DoubleVmin);
			setVmax(DoubleVmax);
			setTime(DoubleTime);
			setDistance(DoubleDistance);
			setPmax(DoublePmax);
			
			// Rebuilt from the remembered sector; nothing happens when currentSector is null or
			// has no results.
			setHtmlResults(currentSector);
		// Cleared afterwards so ordinary updates again skip unchanged values.
		reset = false;
	}
}
