/*
 * Times six ways of filling 100000 Fibonacci numbers off the UI thread, then lists the
 * milliseconds in a dialog. Each time field first holds a start time and is then overwritten with
 * the elapsed time. The runs differ only in container type and starting capacity: int array,
 * ArrayList, ArrayList with capacity, LinkedList, FastArray, and FastArray with capacity.
 */
package com.zenrevia.logic.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FibonacciBenchmark extends AsyncTask<Void, Void, Void> {

	int n = 100000;
	/**
	 * 50000 is half of n, so the pre-sized lists must still grow past their starting capacity
	 * during the run.
	 */
	int startCapacity = n/2;
	/**
	 * Each field stores the start time from System.currentTimeMillis until its run ends, then the
	 * elapsed milliseconds.
	 */
	long timeArray,timeArrayList,timeArrayList2,timeLinkedList,timeFastArray,timeFastArray2;

	Context context;
	
	public FibonacciBenchmark(Context c)
	{
		super();
		context = c;
	}

	/**
	 * Runs on the AsyncTask background thread and fills only the time fields, which onPostExecute
	 * reads afterwards.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {

		// short pause before measuring
		try { Thread.sleep(500); } catch (InterruptedException e) { }
		
		// measure time opt1 : Array
		timeArray = System.currentTimeMillis();
		int[] arr = new int[n];
		arr[0] = 1;
		arr[1] = 1;
		for (int i=2;i<n;i++)
			arr[i] = arr[i-2] + arr[i-1];
		timeArray = System.currentTimeMillis() - timeArray;

		// measure time opt2: ArrayList
		timeArrayList = System.currentTimeMillis();
		List<Integer> arrlist = new ArrayList<Integer>();
		arrlist.add(1); arrlist.add(1);
		for (int i=2;i<n;i++)
			arrlist.add(arrlist.get(i-2)+arrlist.get(i-1));
		timeArrayList = System.currentTimeMillis() - timeArrayList;

		// measure time opt3: ArrayList with capacity equal to n/2
		timeArrayList2 = System.currentTimeMillis();
		arrlist = new ArrayList<Integer>(startCapacity);
		arrlist.add(1); arrlist.add(1);
		for (int i=2;i<n;i++)
			arrlist.add(arrlist.get(i-2)+arrlist.get(i-1));
		timeArrayList2 = System.currentTimeMillis() - timeArrayList2;

		
		// measure time opt4: LinkedList
		timeLinkedList = System.currentTimeMillis();
		// LinkedList.get walks the nodes from an end, so each step costs time proportional to the
		// index, unlike the array-backed options.
		List<Integer> linkedlist = new LinkedList<Integer>();
		linkedlist.add(1); linkedlist.add(1);
		for (int i=2;i<n;i++)
			linkedlist.add(linkedlist.get(i-2)+linkedlist.get(i-1));
		timeLinkedList = System.currentTimeMillis() - timeLinkedList;

		// measure time opt5: FastArray
		timeFastArray = System.currentTimeMillis();
		FastArray<Integer> fastarray = new FastArray<Integer>();
		fastarray.add(1);
		fastarray.add(1);
		for (int i=2;i<n;i++)
			fastarray.add(fastarray.get(i-2)+fastarray.get(i-1));
		timeFastArray = System.currentTimeMillis() - timeFastArray;

		// measure time opt6: FastArray with n/2 capacity
		timeFastArray2 = System.currentTimeMillis();
		fastarray = new FastArray<Integer>(startCapacity);
		fastarray.add(1);
		fastarray.add(1);
		for (int i=2;i<n;i++)
			fastarray.add(fastarray.get(i-2)+fastarray.get(i-1));
		timeFastArray2 = System.currentTimeMillis() - timeFastArray2;
		
		return null;
	}
	
    /**
     * Runs on the UI thread after doInBackground, so it can build and show the dialog with the
     * stored context.
     */
    protected void onPostExecute(Void result) {
    	
    	String message = String.format("Generated %d fibonacci numbers:", n);
    	message += String.format("\n- Array: %d ms", timeArray);
    	message += String.format("\n- ArrayList: %d ms", timeArrayList);
    	message += String.format("\n- LinkedList: %d ms", timeLinkedList);
    	message += String.format("\n- FastArray: %d ms", timeFastArray);
    	// The two pre-sized results come last here, although they ran third and sixth.
    	message += String.format("\n- ArrayList2: %d ms", timeArrayList2);
    	message += String.format("\n- FastArray2: %d ms", timeFastArray2);
    	
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        
        dialog.setTitle("Benchmark");
        dialog.setMessage(message);
        dialog.setButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	dialog.dismiss();
            }
        });
        dialog.show();
    }

};
