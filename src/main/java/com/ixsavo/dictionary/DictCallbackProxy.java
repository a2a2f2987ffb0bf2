/*
 * Client side of the callback binder interface. onResult writes the interface token and the int
 * into a parcel, sends them synchronously under the first call code, and rethrows any exception
 * written into the reply.
 */
package com.ixsavo.dictionary;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class DictCallbackProxy implements DictCallback {
	private static final String DESCRIPTOR = "com.diotek.diodict.d3.service.IDioDictCallback";
	/**
	 * Must equal the code on which DictCallbackStub dispatches onResult.
	 */
	private static final int ON_RESULT_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

	private IBinder remote;

	DictCallbackProxy( IBinder remote ) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder( ) {
		return remote;
	}

	@Override
	public void onResult( int result ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			data.writeInt( result );
			remote.transact( ON_RESULT_TRANSACTION, data, reply, 0 );
			reply.readException( );
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}
}
