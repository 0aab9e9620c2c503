/*
 * A synchronized list of sectors that skips null adds. appendActive names a sector and appends it
 * when it has at least two data points and is not the same object as the current last entry. sort
 * orders the list with Sector.compareTo.
 */
package com.zenrevia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SectorList {
	private List<Sector> list;
	
	public SectorList() {
		list = Collections.synchronizedList(new ArrayList<Sector>());
	}
	
	public Sector[] toArray() {
		Sector[] array = null;	
		
		int n = list.size();
		// An empty list gives null rather than an empty array.
		if(n > 0) {
			array = new Sector[n];
			array = list.toArray(array);
		}
		return array;
	}
	
	public void add(Sector sector) {
		if(sector != null) {
			list.add(sector);
		}
	}

	public int size() {
		return list.size();
	}
	
	public Sector last() {
		int n = list.size();
		return n != 0 ? list.get(n - 1) : null;
	}

	public boolean appendActive(Sector sector) {
		if(sector != null && sector.getDataSize() >= 2) {
			Sector last = last();
			if(last != sector) {				
				sector.createName();
				list.add(sector);
			}			
		}
		// Returns false on every path, whether or not the sector was added.
		return false;
	}
	
	public void sort() {
		Collections.sort(list);
	}
}
