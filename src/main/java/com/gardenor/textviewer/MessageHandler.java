package com.gardenor.textviewer;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler
{
    final FavoritesDatabase database;
  
    MessageHandler(FavoritesDatabase mdatabase)
    {
        super();
        database = mdatabase;
    }    
    
    @Override
    public void handleMessage(Message message)
    {
        database.pruneAll();
    }
}
