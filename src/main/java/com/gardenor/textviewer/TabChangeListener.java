/*
 * Tab-change callback that makes the owning tab host save the current tab whenever the selection
 * changes.
 */
package com.gardenor.textviewer;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener
{
    final CWTextViewerBrowserTabHost host;
  
    TabChangeListener(CWTextViewerBrowserTabHost mHost)
    {
        host = mHost;
    }    
       
    @Override
    public void onTabChanged(String tabId)
    {
        host.saveCurrentTab();
    }    
}
