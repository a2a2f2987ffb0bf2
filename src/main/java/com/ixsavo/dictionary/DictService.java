package com.ixsavo.dictionary;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface to the dictionary service. The transaction codes, descriptor and argument order
 * live in DictServiceProxy and DictServiceStub, so both must change together.
 */
public interface DictService extends IInterface {
	/**
	 * Returns the word list held by the dictionary service.
	 */
	String[] getWordList( ) throws RemoteException;

	/**
	 * Returns the indexes belonging to the word list.
	 */
	int[] getWordIndexes( ) throws RemoteException;

	/**
	 * Registers a callback with the dictionary service.
	 */
	void registerCallback( DictCallback cb ) throws RemoteException;

	/**
	 * Removes a previously registered callback.
	 */
	void unregisterCallback( DictCallback cb ) throws RemoteException;

	/*
	 * Asks the service to render a page of the given size.
	 */
	int renderPage( String word, int index, int dictId, int width, int height,
			int textSize, int[] bgColors ) throws RemoteException;

	/*
	 * Returns the rendered page image.
	 */
	Bitmap getPageBitmap( ) throws RemoteException;

	/*
	 * Load the word
	 */
	void loadWord( String word, int dictId ) throws RemoteException;
}
