/*
 * Checks on a temporary folder that FilenamePatternFilter accepts a name only when the regex
 * matches the whole name and the entry is of the requested type: a directory, a file, or any kind.
 */
package com.norrelio.features;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilenamePatternFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	@Test
	public void wholeNameMatchesOfTheGivenType () throws Exception {
		File root = tmp.getRoot ();
		tmp.newFolder ("usb_storage");
		tmp.newFolder ("usb_storage1");
		tmp.newFile ("file");

		FilenamePatternFilter dirs = new FilenamePatternFilter ("usb_storage", FilenamePatternFilter.TYPE_DIRECTORY);
		assertTrue (dirs.accept (root, "usb_storage"));
		// usb_storage1 starts with the pattern but is refused, because only a match of the whole
		// name counts.
		assertFalse (dirs.accept (root, "usb_storage1"));

		FilenamePatternFilter files = new FilenamePatternFilter ("[a-z_]+", FilenamePatternFilter.TYPE_FILE);
		assertTrue (files.accept (root, "file"));
		// The regex matches usb_storage, but it is a folder, so TYPE_FILE refuses it.
		assertFalse (files.accept (root, "usb_storage"));
		assertFalse (new FilenamePatternFilter ("[a-z]+", FilenamePatternFilter.TYPE_DIRECTORY).accept (root, "file"));

		FilenamePatternFilter any = new FilenamePatternFilter ("[a-z_]+", FilenamePatternFilter.TYPE_ANY);
		assertTrue (any.accept (root, "file"));
		assertTrue (any.accept (root, "usb_storage"));
		// "missing" does not exist, yet TYPE_ANY accepts it, since that type only needs the name
		// to match.
		assertTrue (any.accept (root, "missing"));
	}
}
