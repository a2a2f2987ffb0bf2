/*
 * Filters by a case-insensitive ".txt" suffix on the name, so "B.TXT" passes and "a.txt.png" or
 * "dir/" do not.
 */
package com.gardenor.textviewer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the text files the viewer opens. It decides from the name alone, since
 * FileNameComparator calls it with a null directory.
 */
class PathFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".txt");
	}
}
