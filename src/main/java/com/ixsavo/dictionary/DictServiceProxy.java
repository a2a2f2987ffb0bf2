/*
 * Client side of the dictionary service binder interface. Each method packs its arguments into a
 * parcel after the interface token, sends it synchronously under its own code, and rethrows any
 * exception the service wrote before it reads the return value. Both parcels are recycled in
 * finally, even when transact or readException throws. The codes and the argument order must match
 * DictServiceStub exactly, or the service would run the wrong method or read the wrong values.
 */
package com.ixsavo.dictionary;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class DictServiceProxy implements DictService {
	private static final String DESCRIPTOR = "com.diotek.diodict.d3.service.IDioDictService";

	/**
	 * Codes run from FIRST_CALL_TRANSACTION plus 0 to plus 6, in the same order as in
	 * DictServiceStub; renumbering only one side would route calls to the wrong method.
	 */
	private static final int REGISTER_CALLBACK_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;
	private static final int UNREGISTER_CALLBACK_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1;
	private static final int DRAW_PAGE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 2;
	private static final int GET_PAGE_BITMAP_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 3;
	private static final int LOAD_WORD_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 4;
	private static final int GET_WORD_LIST_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 5;
	private static final int GET_WORD_INDEXES_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 6;

	private IBinder remote;

	DictServiceProxy( IBinder remote ) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder( ) {
		return remote;
	}

	@Override
	public void registerCallback( DictCallback cb ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			// A null callback is sent as a null binder, which the stub turns back into null.
			data.writeStrongBinder( ( ( null != cb ) ? cb.asBinder( )
					: null ) );
			remote.transact( REGISTER_CALLBACK_TRANSACTION, data, reply, 0 );
			reply.readException( );
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}

	@Override
	public void unregisterCallback( DictCallback cb ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			data.writeStrongBinder( ( ( null != cb ) ? cb.asBinder( )
					: null ) );
			remote.transact( UNREGISTER_CALLBACK_TRANSACTION, data, reply, 0 );
			reply.readException( );
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}

	@Override
	public int renderPage( String word, int index, int dictId, int width,
			int height, int textSize, int[] bgColors ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			int result = 0;
			data.writeInterfaceToken( DESCRIPTOR );
			// Arguments are written in the order the stub reads them: word, index, dictId, width,
			// height, text size, then the colour array.
			data.writeString( word );
			data.writeInt( index );
			data.writeInt( dictId );
			data.writeInt( width );
			data.writeInt( height );
			data.writeInt( textSize );
			data.writeIntArray( bgColors );
			remote.transact( DRAW_PAGE_TRANSACTION, data, reply, 0 );
			reply.readException( );
			// The int result follows readException; if the service threw, readException throws
			// first and nothing is read.
			result = reply.readInt( );
			return result;
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}

	@Override
	public Bitmap getPageBitmap( ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			remote.transact( GET_PAGE_BITMAP_TRANSACTION, data, reply, 0 );
			reply.readException( );
			Bitmap result = null;
			// A leading 0 means no bitmap; 1 means a parcelled bitmap follows, as the stub writes
			// it.
			if ( reply.readInt( ) != 0 ) {
				result = Bitmap.CREATOR.createFromParcel( reply );
			}
			return result;
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}

	@Override
	public void loadWord( String word, int dictId ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			data.writeString( word );
			data.writeInt( dictId );
			remote.transact( LOAD_WORD_TRANSACTION, data, reply, 0 );
			reply.readException( );
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}

	@Override
	public String[] getWordList( ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			remote.transact( GET_WORD_LIST_TRANSACTION, data, reply, 0 );
			reply.readException( );
			// A null array on the service side arrives as a -1 length and comes back here as null.
			String[] result = reply.createStringArray( );
			return result;
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}
	
	@Override
	public int[] getWordIndexes( ) throws RemoteException {
		Parcel data = Parcel.obtain( );
		Parcel reply = Parcel.obtain( );
		try {
			data.writeInterfaceToken( DESCRIPTOR );
			remote.transact( GET_WORD_INDEXES_TRANSACTION, data, reply, 0 );
			reply.readException( );
			// As with the word list, a null array on the service side gives null here.
			int[] result = reply.createIntArray( );
			return result;
		} finally {
			reply.recycle( );
			data.recycle( );
		}
	}
}
