/*
 * Builds paths in a zenrevia folder on external storage, creating the folder first. Generated file
 * names are a prefix plus the current local time, with colons and spaces turned into underscores.
 */
package com.zenrevia.logic.common;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;

public class FileUtils
{
    
    public static String getCurrentFileName(String prefix)
    {
    	String dirPath = Environment.getExternalStorageDirectory() + "/zenrevia";
        File directory = new File(dirPath);
    	// mkdir creates only this last level, and its result is ignored.
    	if (!directory.exists())
    		directory.mkdir();
    	
    	// The text from toLocaleString depends on the device locale, and only colons and spaces
    	// are replaced.
    	String filePath = prefix + Calendar.getInstance().getTime().toLocaleString()
    		.replace(':','_')
    		.replace(' ', '_');
    		
    	filePath = dirPath + "/"+ filePath;
    	return filePath;
    }
    
    public static File getStorageFolder()
    {
    	File file = new File(Environment.getExternalStorageDirectory() + "/zenrevia");

    	// create storage folder if needed
    	if (!file.exists())
    		file.mkdir();
    	
    	return file;
    }
    
    /**
     * Works like getCurrentFileName but uses the results subfolder.
     */
    public static String getResultFileName(String prefix)
    {
    	// mkdirs also creates the zenrevia folder when it is missing.
    	String dirPath = Environment.getExternalStorageDirectory() + "/zenrevia/results";
        File directory = new File(dirPath);
    	if (!directory.exists())
    		directory.mkdirs();
    	
    	String filePath = prefix + Calendar.getInstance().getTime().toLocaleString()
    		.replace(':','_')
    		.replace(' ', '_');
    		
    	filePath = dirPath + "/"+ filePath;
    	return filePath;
    }
    
    public static File getResultStorageFolder()
    {
    	File file = new File(Environment.getExternalStorageDirectory() + "/zenrevia/results");

    	// create storage folder if needed
    	if (!file.exists())
    		file.mkdirs();
    	
    	return file;
    }
    
}
