package com.ixsavo.dictionary;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface through which the dictionary service reports back.
 */
public interface DictCallback extends IInterface {
	/**
	 * This is a blocking binder call, so the caller waits until the receiver returns.
	 */
	void onResult( int result ) throws RemoteException;
}
