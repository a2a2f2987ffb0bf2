/*
 * Handles every message the same way: whatever its what or contents, pruneAll runs on the
 * favorites database on the thread whose looper the handler was built on.
 */
package com.gardenor.textviewer;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler
{
    final FavoritesDatabase database;
  
    RefreshHandler(FavoritesDatabase favoritesDatabase)
    {
        super();
        database = favoritesDatabase;
    }    
    
    @Override
    public void handleMessage(Message message)
    {
        database.pruneAll();
    }
}
