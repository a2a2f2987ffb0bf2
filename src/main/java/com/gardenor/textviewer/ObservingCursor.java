/*
 * Cursor wrapper that keeps a CursorObserver registered with FavoritesDatabase.observers[index]
 * from construction until close, and keeps its row position across requery.
 */
package com.gardenor.textviewer;

import android.database.Cursor;
import android.database.CursorWrapper;

class ObservingCursor extends CursorWrapper
{

  private int observerIndex;
  private CursorObserver observer;
  
  public ObservingCursor(Cursor cursor, int index)
  {
      super(cursor);
      observerIndex = index;
      observer = new CursorObserver(cursor);
      FavoritesDatabase.observers[observerIndex].registerObserver(observer);
  }
    
  public void close()
  {
      // Nulling the observer makes later close calls skip unregistering.
      if(observer != null)
      {
          FavoritesDatabase.observers[observerIndex].unregisterObserver(observer);
          observer = null;
      }
      super.close();
  }    
    
  // Requeries while keeping the current position.
  public boolean requery()
  {
      int position = super.getPosition();
      boolean result = super.requery();
      // If fewer rows come back, moving past the end leaves the cursor after the last row.
      super.moveToPosition(position);
      return result;
  }    
}
