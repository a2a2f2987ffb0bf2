/*
 * Connects the dictionary screen to the remote dictionary service. On connection it stores the
 * service interface on the dictionary and at once searches for the word already held there.
 */
package com.gardenor.textviewer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixsavo.dictionary.DictServiceStub;

class DictionaryServiceConnection implements ServiceConnection {
	
	final CWTextViewerDictionary dictionary;
	
	DictionaryServiceConnection(CWTextViewerDictionary dict) {
		dictionary = dict;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		dictionary.dictService = DictServiceStub.asInterface(service);
		dictionary.search(dictionary.word);		
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {}

}
