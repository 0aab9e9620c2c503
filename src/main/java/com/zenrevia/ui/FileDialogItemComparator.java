/*
 * Orders dialog entries with directories before files, and by path string within each group.
 */
package com.zenrevia.ui;

import java.util.Comparator;

public class FileDialogItemComparator implements Comparator<FileDialogItem> 
{
	@Override
	public int compare(FileDialogItem me, FileDialogItem him) 
	{
		Boolean meIsDir = me.getFile().isDirectory();
		Boolean himIsDir = him.getFile().isDirectory();
		int result; 
		// Boxed Booleans compare by reference here, which works because autoboxing returns the
		// cached TRUE and FALSE objects.
		if (meIsDir == himIsDir) {
			String myPath = me.getFile().getPath(); 
			String hisPath = him.getFile().getPath(); 
			// String.compareTo is case-sensitive, so "/sdcard/B" sorts before "/sdcard/a".
			result = myPath.compareTo(hisPath);
		} else {
			// For a directory against a file, true.compareTo(false) is 1; negated to -1, the
			// directory sorts first.
			result = -meIsDir.compareTo(himIsDir);
		}
		return result;
	}
}
