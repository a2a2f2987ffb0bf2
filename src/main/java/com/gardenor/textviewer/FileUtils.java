package com.gardenor.textviewer;

import android.content.Intent;
import com.gardenor.device.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers that fill and expose one process-wide set of collected paths.
 */
public class FileUtils
{
    public static final FilenameFilter fileFilter = new PathFilter();
    public static Comparator fileComparator = new FileNameComparator();
    private static Set pathSet = new HashSet();
    
    /**
     * Adds one directory's entries to the shared set without recursing. Directories get a trailing
     * "/" to tell them from files. A missing directory scans /mnt/sdcard first, if that exists,
     * then lists as null and adds nothing itself.
     */
    public static void collectFiles(File directory)
    {
        if (!directory.exists() && new File("/mnt/sdcard").exists()) {
            collectFiles(new File("/mnt/sdcard"));
        }
        
        File[] files = directory.listFiles();
        
        if (files == null) {
        	return;
		}
        
        for (int i = 0; i < files.length; i++) 
        {
            if (files[i].isDirectory()) 
            {
                pathSet.add(files[i].getPath() + "/");
            } 
            else if (fileFilter.accept(null, files[i].getPath())) 
            {
                pathSet.add(files[i].getPath());
            }
        }
    }      
    
    /**
     * Returns the path up to its last "/". "/mnt/sdcard/a.txt" gives "/mnt/sdcard". Null, or a
     * path whose only slash leads, such as "/mnt", gives "/mnt/sdcard". The path must contain a
     * "/".
     */
    public static final String getParentDirectory(String path) 
    {
        if (path == null) 
        {
            path = "/mnt/sdcard";
        } 
        else 
        {
            int fence = path.lastIndexOf("/");
            
            if (fence == 0) 
            {
                path = "/mnt/sdcard";
            } 
            else 
            {
                path = path.substring(0, fence);
            }
        }
        
        return path;
    }        
       
    /**
     * Returns the live shared set; callers see later additions and clears.
     */
    public static final Set getPathSet()
    {
        return pathSet;
    }    
    
    public static void clearPathSet()
    {
        pathSet.clear();
    }
    
	public static String getMediaStateAction() 
	{
	    String sdcardStorage = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
	    String nandStorage = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
	    
	    // Mounted if either the SD card or the internal storage is mounted.
	    boolean isMounted = sdcardStorage.equals(Environment.MEDIA_MOUNTED) 
	    	|| nandStorage.equals(Environment.MEDIA_MOUNTED);
	    
	    return isMounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED;
	}
}
