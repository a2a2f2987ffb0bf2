/*
 * Prepares a looper on a thread named child, stores a new MessageRelayHandler in
 * viewer.workerHandler, then runs the loop.
 */
package com.gardenor.textviewer;

import android.os.Looper;

class LooperThread extends Thread {
	final CWTextViewer viewer;

	LooperThread(CWTextViewer caller) {
		viewer = caller;
	}

	@Override
	public void run() {
		setName("child");
		Looper.prepare();
		viewer.workerHandler = new MessageRelayHandler(this);
		Looper.loop();
	}
}
