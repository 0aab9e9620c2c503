/*
 * Lets the user browse the file system and pick a file, returning its path to the caller as the
 * "path" extra with RESULT_OK. The entry list, the path box and the current root directory are
 * kept in step by setRoot. Every way of moving around goes through it: tapping a list entry via
 * goTo, the up button, and the go button with a typed path. Tapping a non-directory opens a yes/no
 * confirmation, and only "Yes" finishes the activity with a result.
 */
package com.zenrevia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrevia.R;

import java.io.File;

public class FileDialog extends Activity {
	
	public static final int ID = 0xDEAD; 
	
	/**
	 * Backs the list view; ArrayAdapter shows each item's toString, so entries read as names with
	 * directories bracketed.
	 */
	private ArrayAdapter<FileDialogItem> files;
	/**
	 * Directory currently listed; it is replaced only after setRoot lists a directory
	 * successfully, so up() climbs from the last listing that worked.
	 */
	private FileDialogItem root;
	/**
	 * File awaiting confirmation, read by the "Yes" handler once the dialog is answered.
	 */
	private File result;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        
        files = new ArrayAdapter<FileDialogItem>(this, R.layout.file_dialog_item);

        // With no extras the browser starts at the file-system root; a caller can pass a start
        // directory as the "path" extra.
        String path = "/";

        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
        	path = extras.getString("path");
        }
        // Runs after setContentView because setRoot looks up the list and path views. If listing
        // fails, an "Access denied." message is shown and the list stays empty; root is set
        // first, so "up" still leads out of it.
        root = new FileDialogItem(path);
        setRoot(root);
        
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(files);
        // Typing while the list has focus filters entries against their displayed text.
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent,
    				View view, int position, long id) 
    		{
    			goTo(position);
    		}
        });
        
        // One listener serves both buttons, dispatching on the clicked view's id.
        View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId())
				{
				case R.id.go:
					go();
					break;
				case R.id.up:
					up();
					break;
				default:
					break;
				}
			}
		};
        
        findViewById(R.id.go).setOnClickListener(handler);
        findViewById(R.id.up).setOnClickListener(handler);
    }

    void up() 
    {
    	// getParentFile returns null at the top, e.g. for "/", so up does nothing there; an
    	// unlistable parent leaves the current listing in place through setRoot's error path.
    	File parent = root.getFile().getParentFile();
    	if (parent != null)
    		setRoot(new FileDialogItem(parent));
    }
    
    void showMessage(String title, String message) {
		new AlertDialog.Builder(this)
        	.setTitle(title)
        	.setMessage(message)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
	}
    
    void showException(Exception exception) {
		showMessage("Exception", exception.toString());
	}
    
    void go() 
    {
    	EditText path = (EditText) findViewById(R.id.path); 
    	// The typed text is used as it stands, relative or absolute.
    	String pathString = path.getText().toString();
    	try
    	{
    		File file = new File(pathString);
    		// An existing plain file also reaches setRoot, where listFiles returns null and the
    		// "Access denied." message appears instead of a listing.
    		if (file.exists()) {
    			setRoot(new FileDialogItem(file));
    		} else {
    			showMessage("Error", "Path " + pathString + " does not exist.");
    		}
    	}
    	catch(Exception ex)
    	{
    		showException(ex);
    	}
    }
    
    void goTo(int position)
	{
		// position indexes the adapter, which holds the sorted children of the current root.
		FileDialogItem item = files.getItem(position);
		File file = item.getFile();
		if (file.isDirectory())
		{
			setRoot(item);
		} else {
			confirmFile(file);
		}
	}

	void confirmFile(File file) 
	{
		// Kept in a field so the Yes handler, running later, knows which file was confirmed;
		// choosing No leaves it set but unused.
		result = file;
	    new AlertDialog.Builder(this)
	        .setTitle("This file?")
	        .setMessage(file.getPath())
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent data = new Intent();
	            	// The caller reads the chosen file back from the "path" extra.
	            	data.putExtra("path", result.getPath());
	            	setResult(RESULT_OK, data);
	            	finish();
	            }
	        })
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .show();	
	}
    
	void setRoot(FileDialogItem newRoot)
    {
		// Stays null when listFiles returns null (the path is not a directory or cannot be read)
		// or throws; either way the method stops below without touching the views, so a thrown
		// exception produces two dialogs.
		File[] children = null;
		String pathString = newRoot.getFile().getPath();
		try
		{
			children = newRoot.getFile().listFiles();
		}
		catch(Exception ex)
		{
			showException(ex);
		}
		if (children == null) {  
			showMessage(pathString, "Access denied.");
		    return; // failed to list
		}
		
		ListView list = (ListView) findViewById(R.id.list);
		// Back to the top so a new listing doesn't open at the old scroll offset.
		list.scrollTo(0, 0);
		
		EditText path = (EditText) findViewById(R.id.path); 
		path.setText(pathString);
		// Puts the cursor after the last character so the user can keep typing the path.
		path.setSelection(pathString.length());
		
		this.root = newRoot;
    	// Old entries are dropped only now, after listing succeeded.
    	files.clear();
		for (File child : children)
		{
			files.add(new FileDialogItem(child));
		}
		
		// Directories come first, then entries in path order, as FileDialogItemComparator defines.
		files.sort(new FileDialogItemComparator());
    }
}
