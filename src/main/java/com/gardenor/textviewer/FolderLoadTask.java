/*
 * Collects the files under one folder on a background thread while a progress dialog is shown,
 * then has the folder browser reload its directory on the main thread. The work goes through
 * FileUtils' shared path set. That set is cleared first, so paths from an earlier run are not
 * mixed in. Only the first folder argument is read. The dialog is built in the constructor, so the
 * task must be created on a thread that can make dialogs for that context.
 */
package com.gardenor.textviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class FolderLoadTask extends AsyncTask<String, Integer, Void>{
	
	final CWTextViewerFolderBrowser browser;
	private ProgressDialog progressDialog = null;
	
	public FolderLoadTask(CWTextViewerFolderBrowser folderBrowser, Context context) 
	{
		super();
		browser = folderBrowser;
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.delete);
		progressDialog.setMessage(browser.getResources().getString(R.string.delete_progress));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
	}
	
	@Override
	protected Void doInBackground(String... folders) {
		FileUtils.clearPathSet();
		FileUtils.collectFiles(new File(folders[0]));
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		browser.loadDirectory(false);
		// The directory is reloaded before the dialog closes. An exception from dismiss is printed
		// instead of propagating.
		if(progressDialog != null && progressDialog.isShowing())
		{
			try{
				progressDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog cannot be cancelled and has no progress value, so it stays up until
		// onPostExecute.
		progressDialog.show();
		super.onPreExecute();
	}
	
}
