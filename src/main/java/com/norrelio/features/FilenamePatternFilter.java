/*
 * Accepts names in a directory listing that fully match a regular expression, limited to files
 * only or directories only if asked.
 */
package com.norrelio.features;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class FilenamePatternFilter implements FilenameFilter {
	public static final int TYPE_ANY       = 0;
	public static final int TYPE_FILE      = 1;
	public static final int TYPE_DIRECTORY = 2;
	
	private Pattern mPattern;
	private int     mType;
	
	public FilenamePatternFilter (String regex_str, int type)
	{
		mPattern = Pattern.compile (regex_str);
		mType = type;
	}
	
	/**
	 * The type check comes first, using a File built from dir and name; TYPE_ANY or an unknown
	 * value skips it. matches() needs the whole name to match, not a substring.
	 */
	public boolean accept (File dir, String name)
	{
		switch (mType) {
		case TYPE_FILE:
			if (!new File (dir, name).isFile ()) {
				return false;
			}
			break;
		case TYPE_DIRECTORY:
			if (!new File (dir, name).isDirectory ()) {
				return false;
			}
			break;
		default:
			break;
		}
		
		return mPattern.matcher (name).matches ();
	}

}
