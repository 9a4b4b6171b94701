/*
 * Copies any device properties given with -D into Robolectric's SystemProperties, launches
 * FeaturesInstaller, then runs the main looper one task at a time. It prints each new dialog
 * message and each new log line as they appear. It stops when the activity finishes or the time
 * runs out, then pauses the activity so its worker stops. launch is also what
 * FeaturesInstallerTest uses to start the activity.
 */
package com.norrelio.features;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The start: does the launcher's part for FeaturesInstaller in Robolectric, its host here. Run by
 * `mvn test -Dtest=StartFeaturesInstaller`, with -Dro.adapi.family, -Dro.adapi.playerId,
 * -Dro.adapi.serialNumber as the device would have them, -Durl=... and -Dseconds=N (default 5).
 */
@RunWith(RobolectricTestRunner.class)
public class StartFeaturesInstaller {

	@Test
	public void start () throws InterruptedException {
		// Only the properties given on the command line are overridden; the rest keep
		// Robolectric's values.
		for (String name : new String[] {"ro.adapi.family", "ro.adapi.playerId", "ro.adapi.serialNumber"}) {
			if (System.getProperty (name) != null) {
				ShadowSystemProperties.override (name, System.getProperty (name));
			}
		}
		ActivityController<FeaturesInstaller> controller = launch (System.getProperty ("url"));
		ShadowAlertDialog dialog = shadowOf ((ProgressDialog) ShadowDialog.getLatestDialog ());
		System.out.println ("title: " + dialog.getTitle ());

		ShadowLooper looper = shadowOf (Looper.getMainLooper ());
		// With no -Dseconds, Long.getLong gives 5, so the loop ends about 5000 ms after this
		// point.
		long end = System.currentTimeMillis () + 1000 * Long.getLong ("seconds", 5);
		String shown = null;
		// Index of the first log line not yet printed, so each line is printed exactly once across
		// loops.
		int logs = 0;
		while (true) {
			String message = String.valueOf (dialog.getMessage ());
			if (!message.equals (shown)) {
				System.out.println ("message: " + message);
				shown = message;
			}
			List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag ("FeaturesInstaller");
			for (; logs < items.size (); logs++) {
				System.out.println ("log: " + items.get (logs).msg);
			}
			// The check comes after printing, so the last message and log lines are shown before
			// the loop breaks.
			if (controller.get ().isFinishing () || System.currentTimeMillis () > end) {
				break;
			}
			// An idle looper may still get tasks posted by the worker thread, so it waits 10 ms
			// rather than ending.
			if (looper.isIdle ()) {
				Thread.sleep (10);
			} else {
				looper.runOneTask ();
			}
		}
		System.out.println (controller.get ().isFinishing () ? "the activity finished" : "time is up");
		controller.pause ();
	}

	/**
	 * Launches FeaturesInstaller with the launcher's intent and takes it to resumed. visible() is left
	 * out: it runs the main looper's tasks, and so would hide messages that the worker posts.
	 */
	static ActivityController<FeaturesInstaller> launch (String url) {
		// MAIN with the LAUNCHER category is the intent a launcher sends.
		Intent intent = new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_LAUNCHER);
		if (url != null) {
			intent.putExtra ("url", url);
		}
		// postCreate gets null because there is no saved state to restore.
		return Robolectric.buildActivity (FeaturesInstaller.class, intent).create ().start ().postCreate (null).resume ();
	}
}
