/*
 * Reads system memory figures through ActivityManager. The first reading taken by any instance is
 * kept as the baseline, and estimated usage is that baseline's free memory minus the current free
 * memory.
 */
package com.zenrevia.logic.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemStats
{
	// memory info
	private ActivityManager.MemoryInfo info;
	private ActivityManager manager;
	/**
	 * Shared by all instances and set only by the first constructor call, so later instances use
	 * the same baseline.
	 */
	private static ActivityManager.MemoryInfo startup;
	
	public static MemStats current;
	
	public MemStats(Activity activity)
	{
		manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE); 
		info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		
		if (startup == null)
			startup = info;
	}
	
	public ActivityManager.MemoryInfo getInfo()
	{
		info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);

		return info;
	}
	
	public long getEstimatedUsage(ActivityManager.MemoryInfo info)
	{
		// With 200 MB free at startup and 150 MB now, the result is 50 MB, and it is negative if
		// more memory is free now.
		return startup.availMem - info.availMem; 
	}
	
	public Map<Integer, String> getProcesses()
	{
		List<ActivityManager.RunningAppProcessInfo> procs = manager.getRunningAppProcesses();
		Map<Integer, String> map = new TreeMap<Integer, String>();
		
		for (ActivityManager.RunningAppProcessInfo proc : procs)
			map.put(proc.pid, proc.processName);
		
		return map;
	}
	
	public int getPid()
	{
		List<ActivityManager.RunningAppProcessInfo> procs = manager.getRunningAppProcesses();
		int pid = -1;
		
		// Needs an exact match on the name "com.zenrevia", and if no process matches, pid stays
		// -1.
		for (ActivityManager.RunningAppProcessInfo proc : procs)
			if (proc.processName.equals("com.zenrevia"))
			{
				pid = proc.pid;
				break;
			}
		
		return pid;
	}
	
	public void getUsage(StringBuilder labels, StringBuilder values)
	{
		ActivityManager.MemoryInfo info = getInfo();
		
		labels.append("Available Memory\n");
		// Shifting right by 10 divides by 1024, turning bytes into kB, so 2048 becomes 2.
		values.append(info.availMem >> 10).append(" kB\n");
		labels.append("Threshold\n");
		values.append(info.threshold >> 10).append(" kB\n");
		labels.append("Low Memory\n");
		values.append(info.lowMemory ? "Yes" : "No").append("\n");
		labels.append("Estimated Usage\n");
		values.append(getEstimatedUsage(info) >> 10).append(" kB\n");
	}
	
	public void getUsageDetails(StringBuilder labels, StringBuilder values)
	{
	}
}
