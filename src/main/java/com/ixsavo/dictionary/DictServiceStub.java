/*
 * Service side of the dictionary binder interface, extended by a service implementation.
 * onTransact checks the interface token, reads the arguments, calls the matching abstract method,
 * and writes no-exception followed by any result. asInterface gives local callers the object
 * itself and remote callers a DictServiceProxy.
 */
package com.ixsavo.dictionary;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class DictServiceStub extends Binder implements DictService {
	private static final String DESCRIPTOR = "com.diotek.diodict.d3.service.IDioDictService";

	public DictServiceStub( ) {
		attachInterface( this, DESCRIPTOR );
	}

	public static DictService asInterface( IBinder obj ) {
		if ( obj == null ) {
			return null;
		}
		// queryLocalInterface finds the object only in the process that created it, where calls
		// skip parcelling.
		IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
		if ( ( iin != null ) && ( iin instanceof DictService ) ) {
			return ( DictService ) iin;
		}
		return new DictServiceProxy( obj );
	}

	@Override
	public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
			throws RemoteException {
		switch ( code ) {
			case INTERFACE_TRANSACTION: {
				reply.writeString( DESCRIPTOR );
				return true;
			}
			case REGISTER_CALLBACK_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				// The callback binder becomes a DictCallback: a proxy when it comes from another
				// process, or null when none was sent.
				registerCallback( DictCallbackStub.asInterface( data
						.readStrongBinder( ) ) );
				reply.writeNoException( );
				return true;
			}
			case UNREGISTER_CALLBACK_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				unregisterCallback( DictCallbackStub.asInterface( data
						.readStrongBinder( ) ) );
				reply.writeNoException( );
				return true;
			}
			case DRAW_PAGE_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				// Java evaluates arguments left to right, so these reads follow the proxy's write
				// order: word, index, dictId, width, height, text size, colours.
				int result = renderPage( data.readString( ), data.readInt( ),
						data.readInt( ), data.readInt( ), data.readInt( ),
						data.readInt( ), data.createIntArray( ) );
				reply.writeNoException( );
				reply.writeInt( result );
				return true;
			}
			case GET_PAGE_BITMAP_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				Bitmap b = getPageBitmap( );
				reply.writeNoException( );
				// The 1 or 0 marker lets the proxy tell a bitmap from null.
				if ( b != null ) {
					reply.writeInt( 1 );
					b.writeToParcel( reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
				} else {
					reply.writeInt( 0 );
				}
				return true;
			}
			case LOAD_WORD_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				loadWord( data.readString( ), data.readInt( ) );
				reply.writeNoException( );
				return true;
			}
			case GET_WORD_LIST_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				String[] result = getWordList( );
				reply.writeNoException( );
				reply.writeStringArray( result );
				return true;
			}
			case GET_WORD_INDEXES_TRANSACTION: {
				data.enforceInterface( DESCRIPTOR );
				int[] result = getWordIndexes( );
				reply.writeNoException( );
				reply.writeIntArray( result );
				return true;
			}
		}
		// Unknown codes fall back to Binder's default handling.
		return super.onTransact( code, data, reply, flags );
	}

	/**
	 * These values must match DictServiceProxy's constants one for one.
	 */
	private static final int REGISTER_CALLBACK_TRANSACTION = FIRST_CALL_TRANSACTION;
	private static final int UNREGISTER_CALLBACK_TRANSACTION = FIRST_CALL_TRANSACTION + 1;
	private static final int DRAW_PAGE_TRANSACTION = FIRST_CALL_TRANSACTION + 2;
	private static final int GET_PAGE_BITMAP_TRANSACTION = FIRST_CALL_TRANSACTION + 3;
	private static final int LOAD_WORD_TRANSACTION = FIRST_CALL_TRANSACTION + 4;
	private static final int GET_WORD_LIST_TRANSACTION = FIRST_CALL_TRANSACTION + 5;
	private static final int GET_WORD_INDEXES_TRANSACTION = FIRST_CALL_TRANSACTION + 6;

}
