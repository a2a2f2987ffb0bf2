/*
 * Shows a word, passed in the launching intent, as a page image drawn by a separate dictionary app
 * through a bound service. The service is bound in onResume and unbound in onPause. dictService
 * stays null until it is set elsewhere, so every remote call here checks it first. Loads run
 * through PageLoadTask with a word, an index and the dictionary id. search starts at index 50, and
 * the zoom buttons step that index within 0 to 98. The open button hands the word at the current
 * index to the dictionary app and closes this screen.
 */
package com.gardenor.textviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.ixsavo.dictionary.DictService;

public class CWTextViewerDictionary extends Activity
{
	String word;
	int wordIndex;
	/**
	 * Dictionary id sent with every load and with the open intent.
	 */
	int dictType = 1536;
	
	private TextView statusView;
	ProgressBar progressBar;
	ImageView pageImage;
	private ViewGroup controls;
	PageLoadTask loadTask;
	
	DictService dictService;
	
	/**
	 * Filled by loadWords from the service; openInDictionary picks words[wordIndex] from it.
	 */
	String[] words;
	int[] wordIndexes;
	
	private void startLoad(String word, int wordIndex, int dictId)
	{
		loadTask = new PageLoadTask(this, word, wordIndex);
		
		// The task receives its parameters as strings in a fixed order: word, wordIndex, dictId.
		loadTask.execute(word, String.valueOf(wordIndex), String.valueOf(dictId));
	}

	final void setTitleText(String text) {
		setTitle(text);

	}
	
	private ServiceConnection serviceConnection = new DictionaryServiceConnection( this );
	private boolean serviceBound;

	/**
	 * Requests the binding from dictionary service.
	 * 
	 * @return <code>true</code> if successfully bound. <code>false</code> if
	 *         fails.
	 */
	private boolean bindDictService( ) {
		boolean bound = false;
		PackageInfo pi = null;
		try {
			// Throws NameNotFoundException when the dictionary app is not installed; the catch
			// below then leaves the result false.
			pi = getPackageManager( ).getPackageInfo(
					"com.diotek.diodict.d3",
					PackageManager.GET_SERVICES );
			Drawable iconDrawable = getPackageManager( ).getApplicationIcon(
					"com.diotek.diodict.d3" );
			// The window's left icon takes the app's icon as soon as the package is found, even if
			// the service check below then fails.
			setFeatureDrawable( Window.FEATURE_LEFT_ICON, iconDrawable );
			boolean found = false;
			// Binding is tried only if the package declares this exact service class; otherwise
			// false is returned without binding.
			for ( ServiceInfo si : pi.services ) {
				if ( si.name.equals(
						"com.diotek.diodict.d3.service.DioDictService" ) ) {
					found = true;
					break;
				}
			}
			if ( !found ) {
				return false;
			}
			Intent intent = new Intent( );
			intent.setClassName( "com.diotek.diodict.d3",
					"com.diotek.diodict.d3.service.DioDictService" );
			bound = bindService( intent, serviceConnection,
					Context.BIND_AUTO_CREATE );
		} catch ( NameNotFoundException e1 ) {
		}
		return bound;
	}

	/**
	 * Unbinds the dictionary service.
	 */
	private void unbindDictService( ) {
		// Unbinds only what the last bindDictService bound, connected yet or not.
		if ( ( serviceConnection != null ) && serviceBound ) {
			unbindService( serviceConnection );
		}
	}
	
	
	protected void requestRender(String word, int index, int dictId)
	{

		// Eleven background colours, sent with each render along with text size 17 and the image's
		// current size. Before layout, getWidth and getHeight return 0.
		int bgColors[] =
		{
				Color.rgb(0xff, 0xff, 0xff),
				Color.rgb(0xf0, 0xa0, 0xa9),
				Color.rgb(0xed, 0xe8, 0xa9),
				Color.rgb(0xc0, 0xcc, 0xcf),
				Color.rgb(0xc0, 0xcc, 0xcf),
				Color.rgb(0xc0, 0xcc, 0xcf),
				Color.rgb(0xca, 0xbd, 0x83),
				Color.rgb(0xff, 0xf2, 0x00),
				Color.rgb(0xff, 0xf2, 0x00),
				Color.rgb(0xed, 0xe8, 0xa9),
				Color.rgb(0x00, 0x00, 0x00)
		};
		if( dictService != null )
		{
			try
			{
				dictService.renderPage( word, index, dictId, pageImage.getWidth(), pageImage.getHeight(), 17, bgColors );
			}
			catch( RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected void loadWords(String word, int dictId)
	{
		if( dictService != null )
		{
			try
			{
				// The list and the indexes are read after loadWord, so they belong to the word
				// just loaded.
				dictService.loadWord( word, dictId );
				words = dictService.getWordList();
				wordIndexes = dictService.getWordIndexes();
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public void clickHandler(View target)
	{
		switch( target.getId() )
		{
		case R.id.zoom_in:
			zoomIn();
			break;
		case R.id.zoom_out:
			zoomOut();
			break;
		case R.id.open_in_dictionary:
			openInDictionary();
			break;
		}
		
	}
	
	protected void search(String word)
	{
		// A new search starts at index 50, inside the range 0 to 98 that zoomIn and zoomOut keep.
		wordIndex = 50;
		startLoad(word, wordIndex, dictType);
	}
	
	protected Bitmap fetchPageBitmap()
	{
		Bitmap bitmap = null;
		// Returns null when no service is connected or the remote call fails.
		if( dictService != null )
		{
			try
			{
				bitmap = dictService.getPageBitmap();
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	protected void zoomOut()
	{
		// wordIndex never goes below 0. At 0 the load is still requested with the same value.
		if(wordIndex > 0)
		{
			wordIndex --;
		}
		startLoad(null, wordIndex, dictType);
	}
	
	protected void zoomIn()
	{
		// At 98 the index stays and the page is reloaded; from 50 it becomes 51.
		if(wordIndex < 98)
		{
			wordIndex ++;
		}
		startLoad(null, wordIndex, dictType);
	}
	
	protected void openInDictionary()
	{
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.diotek.diodict.d3", "com.diotek.diodict.d3.InitActivity");
		
		try
		{
			intent.putExtra( "display_mode", "display_mode_view" );
			// When words is null, the NullPointerException is caught below and no activity is
			// started.
			intent.putExtra( "search_word", words[wordIndex] );
			intent.putExtra( "dic_type", dictType );
			startActivity(intent);
		}
		catch (NullPointerException e)
		{
			
		}

		// The screen closes whether or not the dictionary activity was started.
		finish();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the request throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.results);
		
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);
		
		Intent intent = getIntent();
		// The launching intent must carry extras; a missing word gives a null title.
		word = intent.getExtras().getString("word");
		setTitleText(word);

		statusView = (TextView) findViewById(R.id.status);
		pageImage = (ImageView) findViewById(R.id.page_image);
		progressBar = (ProgressBar) findViewById(R.id.loading_spinner);
		controls = (ViewGroup) findViewById(R.id.buttons);
	}
	
	protected void onPause() {
		unbindDictService();
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume( );
		// The result is kept so that unbindDictService only undoes a bind that succeeded. On
		// failure the spinner and the controls are hidden and the status text is shown.
		serviceBound = bindDictService( );
		if ( !serviceBound ) {
			progressBar.setVisibility( View.INVISIBLE );
			statusView.setVisibility( View.VISIBLE );
			controls.setVisibility( View.GONE );	
		}
	}
}
