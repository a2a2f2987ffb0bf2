/*
 * Receiving side of the callback binder interface, which a callback implementation extends to get
 * onResult calls from another process.
 */
package com.ixsavo.dictionary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DictCallbackStub extends Binder implements DictCallback {
	private static final String DESCRIPTOR = "com.diotek.diodict.d3.service.IDioDictCallback";

	public DictCallbackStub( ) {
		attachInterface( this, DESCRIPTOR );
	}

	/**
	 * Cast an IBinder object into a DictCallback interface, generating a
	 * proxy if needed.
	 */
	public static DictCallback asInterface( IBinder obj ) {
		// A null binder gives null. A binder in this process that holds a local DictCallback is
		// returned as it is, and any other binder is wrapped in a DictCallbackProxy.
		if ( ( obj == null ) ) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
		if ( ( ( iin != null ) && ( iin instanceof DictCallback ) ) ) {
			return ( ( DictCallback ) iin );
		}
		return new DictCallbackProxy( obj );
	}

	@Override
	public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
			throws RemoteException {
		// Codes other than the descriptor query and onResult go to Binder's default handling.
		switch ( code ) {
			case INTERFACE_TRANSACTION: {
				reply.writeString( DESCRIPTOR );
				return true;
			}
			case ON_RESULT_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				onResult( data.readInt( ) );
				reply.writeNoException( );
				return true;
			}
		}
		return super.onTransact( code, data, reply, flags );
	}

	private static final int ON_RESULT_TRANSACTION = FIRST_CALL_TRANSACTION;
}
