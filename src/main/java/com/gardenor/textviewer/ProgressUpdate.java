/*
 * Runnable carrying one dial value to the PaletteView's creating thread: run applies it through
 * doSetProgress, then stores itself in pendingUpdate so it can be refilled with setup and posted
 * again.
 */
package com.gardenor.textviewer;

class ProgressUpdate implements Runnable 
{
	ProgressUpdate(PaletteView paletteView, int id, int progress, boolean fromUser) {
		this.paletteView = paletteView;
		
		this.id = id;
		this.progress = progress;
		this.fromUser = fromUser;
	}

	@Override
	public void run() {
		paletteView.doSetProgress(id, progress, fromUser);
		paletteView.pendingUpdate = this;
	}

	public void setup(int id, int progress, boolean fromUser) {
		this.id = id;
		this.progress = progress;
		this.fromUser = fromUser;
	}

	private int id;
	private int progress;
	private boolean fromUser;
	
	final PaletteView paletteView;    
}
