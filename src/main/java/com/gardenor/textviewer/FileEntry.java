/*
 * Holds one path with a directory flag and the path's last "/"-separated segment as its file name.
 */
package com.gardenor.textviewer;

class FileEntry 
{
    private boolean directory;
    private String filename;
    private String path;

    public FileEntry(String filePath, boolean isDir) 
    {
        directory = false;
        filename = null;
        path = null;
        
		if (filePath != null) 
		{
			directory = isDir;
			// split drops trailing empty strings, so "/a/b.txt" gives "b.txt" and "/a/dir/" gives
			// "dir".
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
