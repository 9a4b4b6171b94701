/*
 * Robolectric tests that run FeaturesInstaller against real files and folders made under USB, then
 * watch what its ProgressDialog and its log lines show. Each test builds its package archives and
 * folders first, then starts the activity with StartFeaturesInstaller.launch, so the worker finds
 * them on its first scan. runUntil then steps the main looper one task at a time, so the dialog
 * messages that the worker posts can be seen in order. The made and controllers lists are shared
 * with stopAndClean, which pauses every activity still running and deletes everything the test
 * created.
 */
package com.norrelio.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/** Each job of FeaturesInstaller, run as the launcher starts it, on real files under /mnt/usb_storage. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesInstallerTest {

	private static final String USB = "/mnt/usb_storage";

	/**
	 * Paths in creation order; dir makes a parent before its child, so a parent always comes
	 * earlier than what is inside it.
	 */
	private final List<File> made = new ArrayList<>();
	/**
	 * Activities not yet paused. pauseAndIdle removes the one it pauses, so stopAndClean never
	 * pauses an activity twice.
	 */
	private final List<ActivityController<FeaturesInstaller>> controllers = new ArrayList<>();
	private FeaturesInstaller activity;

	@After
	public void stopAndClean () {
		// Pausing first stops the workers before their files disappear from under them.
		for (ActivityController<FeaturesInstaller> c : controllers) {
			c.pause ();
		}
		// Reversed, children are deleted before their parents, because File.delete cannot remove a
		// folder that is not empty.
		Collections.reverse (made);
		for (File f : made) {
			// The result is ignored, so a file a test already deleted itself just gives false
			// here.
			f.delete ();
		}
	}

	@Test
	public void startShowsTheScanningDialog () {
		// A null url puts no extra in the intent, which is the scanning start.
		start (null);
		ProgressDialog d = dialog ();
		assertTrue (d.isShowing ());
		assertEquals (text (R.string.app_name), shadowOf (d).getTitle ().toString ());
		assertEquals (text (R.string.scan_usb), message ());
		assertEquals (text (R.string.btn_cancel), d.getButton (DialogInterface.BUTTON_NEGATIVE).getText ().toString ());
		// Only the FLAG_FULLSCREEN bit is checked; other window flags may be set as well.
		assertTrue ((activity.getWindow ().getAttributes ().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void onePackageIsFoundBesideNamesTheRuleRefuses () throws Exception {
		// Of these four names, the worker is expected to count exactly one: two or more would
		// bring up many_package before verifying.
		pkg (USB + "/ab.PKG");
		pkg (USB + "/a.pkg");
		pkg (USB + "/.x.pkg");
		dir (USB + "/x.pkg");
		start (null);
		// The dialog is expected to show just two messages, scan_usb and then the verifying title
		// joined to its description by a newline.
		List<String> seen = runUntil (() -> message ().startsWith (text (R.string.verifying_package)));
		assertEquals (Arrays.asList (text (R.string.scan_usb),
				text (R.string.verifying_package) + "\n" + text (R.string.verifying_package_desc)), seen);
		// While a package is being verified, the Cancel button is expected to be disabled.
		assertFalse (dialog ().getButton (DialogInterface.BUTTON_NEGATIVE).isEnabled ());
		runUntil (() -> message ().equals (text (R.string.verifying_package_failed)));
	}

	@Test
	public void adapiFamilyScansItsUsbDisks () throws Exception {
		// With this family value the package is searched for under USB_DISK0, and reaching the
		// failed message shows that it was found there.
		ShadowSystemProperties.override ("ro.adapi.family", "RK3288-ADAPI");
		pkg (USB + "/USB_DISK0/ab.pkg");
		start (null);
		runUntil (() -> message ().equals (text (R.string.verifying_package_failed)));
	}

	@Test
	public void severalPackagesAreRefusedAndTheScanGoesOn () throws Exception {
		pkg (USB + "/ab.pkg");
		File second = pkg (USB + "/cd.pkg");
		start (null);
		runUntil (() -> message ().equals (text (R.string.many_package)));
		// Deleting the second package only after many_package has appeared lets the next scan see
		// one package, which shows that the scan went on.
		second.delete ();
		runUntil (() -> message ().startsWith (text (R.string.verifying_package)));
		runUntil (() -> message ().equals (text (R.string.verifying_package_failed)));
	}

	@Test
	public void withoutAPackageTheScanGoesOn () throws Exception {
		start (null);
		// About 1.5 s of wall time, spent running tasks, with no package present; the message must
		// still be scan_usb.
		long end = System.currentTimeMillis () + 1500;
		runUntil (() -> System.currentTimeMillis () > end);
		assertEquals (text (R.string.scan_usb), message ());
		assertFalse (activity.isFinishing ());
	}

	@Test
	public void cancelFinishesAndPauseStopsTheWorker () throws Exception {
		start (null);
		dialog ().getButton (DialogInterface.BUTTON_NEGATIVE).performClick ();
		// The click is handled by tasks on the main looper, so the looper is idled before
		// isFinishing is checked.
		shadowOf (Looper.getMainLooper ()).idle ();
		assertTrue (activity.isFinishing ());
		pauseAndIdle ();
		// The log is cleared and USB is created after the pause, so any "USB dir: " line during
		// the sleep could only come from a worker that was still running.
		ShadowLog.clear ();
		dir (USB);
		Thread.sleep (1500);
		assertEquals (Collections.emptyList (), logs ("USB dir: "));

		start (null);
		// Cancelling the dialog itself, not through its button, is expected to finish the activity
		// too.
		dialog ().cancel ();
		shadowOf (Looper.getMainLooper ()).idle ();
		assertTrue (activity.isFinishing ());
	}

	@Test
	public void pausingWithTheWorkersMessagesQueuedDoesNotCrash () throws Exception {
		File second = pkg (USB + "/cd.pkg");
		pkg (USB + "/ab.pkg");
		start (null);
		// Several packages: the next many_package update is queued when the activity pauses.
		runUntil (() -> message ().equals (text (R.string.many_package)));
		shadowOf (Looper.getMainLooper ()).idle ();
		// Waits until the worker has posted a new task, so that the pause happens while a message
		// is still queued.
		runUntil (() -> !shadowOf (Looper.getMainLooper ()).isIdle ());
		pauseAndIdle ();
		second.delete ();
		start (null);
		// One package: the activity pauses once verifying has begun, before its updates have run.
		runUntil (() -> !logs ("found pkg file").isEmpty ());
		pauseAndIdle ();
	}

	@Test
	public void licensesAreOpenedInOrderAndTheStandInRefusesThem () throws Exception {
		ShadowSystemProperties.override ("ro.adapi.playerId", "P1");
		ShadowSystemProperties.override ("ro.adapi.serialNumber", "S1");
		// The entry names are in mixed case, and the default license is written first.
		pkg (USB + "/ab.pkg", "license/default", "License/By-Mac/S1", "LICENSE/BY-UUID/P1");
		start (null);
		runUntil (() -> message ().equals (text (R.string.verifying_package_failed)));
		List<String> opened = new ArrayList<> ();
		for (String msg : logs ("get entry: ")) {
			// Each line looks like "get entry: <name>, ...": substring(11) skips the 11-character
			// prefix and stops at the comma.
			opened.add (msg.substring (11, msg.indexOf (',')));
		}
		// Expected order is by-uuid with the playerId, then by-mac with the serialNumber, then
		// default, each in lower case even though the archive stores them in mixed case.
		assertEquals (Arrays.asList ("license/by-uuid/P1", "license/by-mac/S1", "license/default"), opened);
		assertTrue (dialog ().getButton (DialogInterface.BUTTON_NEGATIVE).isEnabled ());
		// After the refusal, nothing is left in the cache folder and neither system property has
		// been set.
		assertEquals (0, activity.getCacheDir ().list ().length);
		assertEquals ("", SystemProperties.get ("sys.cer.path"));
		assertEquals ("", SystemProperties.get ("ctl.start"));
	}

	@Test
	public void aUrlExtraFinishesWithoutScanning () throws Exception {
		pkg (USB + "/ab.pkg");
		start ("http://example.invalid/x.pkg");
		// A package is present, yet no "USB dir: " line is logged: the url start never scans.
		runUntil (() -> activity.isFinishing ());
		assertTrue (logs ("USB dir: ").isEmpty ());
	}

	private void start (String url) {
		ActivityController<FeaturesInstaller> c = StartFeaturesInstaller.launch (url);
		controllers.add (c);
		activity = c.get ();
	}

	/** Pauses the newest activity, then runs what its worker has posted. */
	private void pauseAndIdle () {
		// Taken out of controllers so that stopAndClean does not pause it again.
		controllers.remove (controllers.size () - 1).pause ();
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	/** Runs the main looper's tasks one at a time until done, and gives each message the dialog showed. */
	private List<String> runUntil (BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf (Looper.getMainLooper ());
		// The list starts with the message already showing; after that, only changes are added, so
		// scan, scan, verify gives [scan, verify].
		List<String> seen = new ArrayList<> (Collections.singletonList (message ()));
		long end = System.currentTimeMillis () + 5000;
		while (!done.getAsBoolean ()) {
			if (System.currentTimeMillis () > end) {
				fail ("timed out; messages seen: " + seen);
			}
			// An idle looper may still get tasks from the worker thread, so it sleeps for 10 ms
			// and checks again rather than stopping.
			if (looper.isIdle ()) {
				Thread.sleep (10);
			} else {
				looper.runOneTask ();
			}
			if (!message ().equals (seen.get (seen.size () - 1))) {
				seen.add (message ());
			}
		}
		return seen;
	}

	/** The activity's log lines that start with the prefix. */
	private List<String> logs (String prefix) {
		List<String> found = new ArrayList<> ();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag ("FeaturesInstaller")) {
			if (item.msg.startsWith (prefix)) {
				found.add (item.msg);
			}
		}
		return found;
	}

	private ProgressDialog dialog () {
		// After a second start, this is the dialog of the newest activity.
		return (ProgressDialog) ShadowDialog.getLatestDialog ();
	}

	private String message () {
		// String.valueOf turns a null message into "null" instead of throwing.
		return String.valueOf (shadowOf (dialog ()).getMessage ());
	}

	private String text (int id) {
		return activity.getString (id);
	}

	private File dir (String path) {
		File d = new File (path);
		if (!d.exists ()) {
			dir (d.getParent ());
			// Fails the test if a folder cannot be created, for example when /mnt is not writable.
			assertTrue (d.mkdir ());
			made.add (d);
		}
		return d;
	}

	/** A package file holding the given entries, each a few bytes that stand for a license. */
	private File pkg (String path, String... entries) throws Exception {
		File f = new File (path);
		dir (f.getParent ());
		// Closing the stream writes the zip directory. With no entries, the result is an empty but
		// valid archive.
		try (ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (f))) {
			for (String entry : entries) {
				zip.putNextEntry (new ZipEntry (entry));
				zip.write (("license for " + entry).getBytes ("UTF-8"));
			}
		}
		made.add (f);
		return f;
	}
}
