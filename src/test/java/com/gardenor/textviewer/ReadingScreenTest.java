package com.gardenor.textviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 1, 2, 3 and 8: the reading screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreenTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void mount() {
		TextViewerHost.mountStorage();
	}

	@Test
	public void startsOnAFileAndShowsItsFirstChunkAndName() throws Exception {
		File file = Viewers.write(new File(folder.getRoot(), "book.txt"), Viewers.lines(20));
		CWTextViewer viewer = Viewers.open(file).get();

		assertEquals("book.txt", Viewers.label(viewer, R.id.textview_filenamelabel));
		assertEquals(4, viewer.lineOffsets.size());
		assertEquals("Line 1\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6", Viewers.row(viewer, 0));
	}
}
