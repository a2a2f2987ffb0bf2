package com.gardenor.textviewer;

import java.util.Comparator;

final class FileNameComparator implements Comparator<String> {
	@Override
	public int compare(String fName1, String fName2) {
		// accept is called with a null directory, so the filter must decide from the name alone.
		boolean fName1Supported = FileUtils.fileFilter.accept(null, fName1);
		boolean fName2Supported = FileUtils.fileFilter.accept(null, fName2);
		// If both names are accepted by the filter, or neither is,
		// return alphabetical ordering. Otherwise, accepted
		// names sort after the others
		return ((fName1Supported == fName2Supported) ?
				fName1.compareTo(fName2)
				: (fName1Supported ? 1 : -1));
	}
}
