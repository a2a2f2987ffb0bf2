package com.gardenor.textviewer;

class FileEntry 
{
    private boolean directory;
    private String filename;
    private String path;

	final CWTextViewerFolderBrowser browser;

    /**
     * A null path leaves every field unset and ignores isDir. The name is the last segment: split
     * drops trailing empty strings, so "/mnt/sdcard/dir/" gives "dir".
     */
    public FileEntry(CWTextViewerFolderBrowser mBrowser, String filePath, boolean isDir) 
    {
		browser = mBrowser;
        directory = false;
        filename = null;
        path = null;
        
		if (filePath != null) 
		{
			directory = isDir;
			String parts[] = filePath.split("/");
			filename = parts[parts.length - 1];
			path = filePath;        	
		}
    }
    
    public String getFileName() 
    {
        return filename;
    }

    public String getPath() 
    {
        return path;
    }

    public boolean isDirectory() 
    {
        return directory;
    }
}
