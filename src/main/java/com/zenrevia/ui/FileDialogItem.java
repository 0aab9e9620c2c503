/*
 * Wraps a File for the dialog list, labelling directories as "[ name ]" and files by bare name.
 */
package com.zenrevia.ui;

import java.io.File;

public class FileDialogItem  
{
	private final File file;
	private String text;
	
	public FileDialogItem(String path) {
		file = new File(path);
	}

	public FileDialogItem(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
	
	public String getText() {
		if (file != null) {
            return file.isDirectory() ? "[ " + file.getName() + " ]" : file.getName(); 
		} else {
			return "NULL";
		}
	}
	
	@Override
    public String toString() {
		// The label is computed on the first toString call and reused afterwards.
		if (text == null) {
			text = this.getText();
		}
        return text;
    }
	
}
