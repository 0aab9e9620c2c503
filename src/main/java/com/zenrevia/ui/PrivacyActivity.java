package com.zenrevia.ui;

import com.zenrevia.R;

/**
 * Shows what the app stores, in the same scrollable view as the help.
 */
public class PrivacyActivity extends HelpActivity {

	@Override
	int getTitleId() {
		return R.string.privacy;
	}

	@Override
	int getTextId() {
		return R.string.privacyText;
	}
}
