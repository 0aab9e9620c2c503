/*
 * Builds its screen in code: a padded TextView inside a ScrollView, with the title and text taken
 * from string resources that a subclass picks by overriding the two package-private getters.
 */
package com.zenrevia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrevia.R;

/**
 * Shows the help text in a scrollable view.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getTitleId());

		TextView text = new TextView(this);
		text.setText(getTextId());
		text.setPadding(16, 16, 16, 16);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	int getTitleId() {
		return R.string.help;
	}

	int getTextId() {
		return R.string.helpDesc;
	}
}
