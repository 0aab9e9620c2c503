/*
 * Caches the device's default notification ringtone so it can be played on demand. Initialize must
 * run before PlayNotification.
 */
package com.zenrevia.logic.common;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundUtils
{

	private static Ringtone ringtone;

	/**
	 * Only the global context is used to look up the ringtone.
	 */
	public static void Initialize(Context context, Context global)
	{
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringtone = RingtoneManager.getRingtone(global, notification);
	}

	public static void PlayNotification()
	{
		try
		{
			// If Initialize has not run, ringtone is null, and the resulting exception is caught
			// and printed.
			ringtone.play();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
