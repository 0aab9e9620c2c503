/*
 * Saves one sector's samples to a binary file and reads every file in the result storage folder
 * back into a sorted array of sectors. storeSector writes a header and then fixed-size sample
 * rows: a negative version marker, rpm, a length-prefixed description, the data source and a
 * length-prefixed car name. readSector checks the first int to tell older header layouts apart. It
 * then reads rows until fewer bytes remain than one row holds, counting down from the file length.
 * loadAllSectors runs readSector on each file in the folder and sorts what it collects.
 */
package com.zenrevia.storage;

import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.FileUtils;
import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.Sector;
import com.zenrevia.model.SectorList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StoredResults {
	
	/**
	 * Markers are negative so a reader can tell them from a leading non-negative description
	 * length, which marks the oldest layout; each newer layout has a lower number and adds fields
	 * to the header.
	 */
	public static final int VERSION_1 = -1;
	public static final int VERSION_2 = -2;
	public static final int VERSION_3 = -3;
	
	public static boolean storeSector(final Sector sector) {
		return storeSector(sector, FileUtils.getResultFileName(""));
	}
	
	/**
	 * Strings are written as an int char count followed by writeChars, two bytes per char. The
	 * method returns true only after every write and the close succeed; on an exception it prints
	 * the trace, closes the stream and returns false.
	 */
	public static boolean storeSector(final Sector sector, String fileName) {
		boolean savedOk = false;
		
		DataOutputStream dos = null;	
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			dos.writeInt(VERSION_3);
			dos.writeInt(sector.rpmForMaxSpeed);
			dos.writeInt(sector.description.length());
			dos.writeChars(sector.description);
			dos.writeInt(sector.dataSource);
			dos.writeInt(sector.carName.length());
			dos.writeChars(sector.carName);
			
			// Each row takes 36 bytes (long 8, int 4, three doubles 24), matching dataRowLen in
			// readSector.
			for (CarAccelerationSample s : sector.rawSample) {			
				dos.writeLong(s.beginTimeStamp);
				dos.writeInt(s.sampleTimeSpan);
				dos.writeDouble(s.beginDistance);
				dos.writeDouble(s.beginSpeed);
				dos.writeDouble(s.endSpeed);
			}
			dos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after an exception, so the stream may still be open here.
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return savedOk;		
	}
	
	/**
	 * If listFiles returns null because the folder is missing or unreadable, the resulting
	 * exception ends the loop and an empty sorted list is returned. Files without a single full
	 * sample row make readSector return null, and that null is still passed to list.add.
	 */
	public static Sector[] loadAllSectors() {
		SectorList list = new SectorList();
		 
		try {		
			File folder = FileUtils.getResultStorageFolder();
			for (File fileEntry : folder.listFiles()) {
				Sector s = readSector(fileEntry.getAbsolutePath());
				list.add(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		list.sort();
		return list.toArray(); 
	}
	
	/**
	 * len holds the bytes not yet read, so the row loop knows how many whole rows remain.
	 * rpmForMaxSpeed defaults to the preferred maximum rpm for layouts that do not store it. A
	 * version -2 file, for example, yields rpm, description and data source but an empty car name.
	 */
	private static Sector readSector(String fileName) {
		Sector s = null;
		DataInputStream dis = null;		
		String sectorDescription = "";		
		String carName = "";		
		ArrayList<CarAccelerationSample> list = new ArrayList<CarAccelerationSample>();
		int rpmForMaxSpeed = PreferenceReader.instance.getMaxCarRpm();
		int dataSource = 0;
		
		try {
			final File file = new File(fileName);
			long len = file.length();
			
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			int descriptionLen = 0;
			int version = dis.readInt();
			len -= 4;
			// A non-negative first int is the description length itself, the oldest layout with no
			// rpm field.
			if(version >= 0)
				descriptionLen = version;
			
			// Because markers decrease, "<= VERSION_1" holds for -1, -2 and -3, so each newer
			// layout also reads the fields of older ones.
			if(version <= VERSION_1) {
				rpmForMaxSpeed = dis.readInt();
				descriptionLen = dis.readInt();
				len -= 8;
			}

			char[] sequence = new char[descriptionLen];
			int readIndex = 0;			
			// Each char takes two bytes, hence len -= 2 per step.
			while (descriptionLen > 0) {
				sequence[readIndex] = dis.readChar();
				descriptionLen--;
				readIndex++;
				len -= 2;
			}
			sectorDescription = new String(sequence);
			
			if(version <= VERSION_2) {
				dataSource = dis.readInt();	
				len -= 4;
			}			
			
			if(version <= VERSION_3) {
				descriptionLen = dis.readInt();
				sequence = new char[descriptionLen];
				readIndex = 0;			
				while (descriptionLen > 0) {
					sequence[readIndex] = dis.readChar();
					descriptionLen--;
					readIndex++;
					len -= 2;
				}
				carName = new String(sequence);
			}
			
			final int dataRowLen = 8 + 4 + 8 + 8 + 8;
			
			// The loop is driven by the remaining byte count, not end of stream. Example: 80 bytes
			// left after the header gives two rows (72 bytes) and leaves the last 8 bytes unread.
			while(len >= dataRowLen) {				
				long beginTimestamp = dis.readLong();
				int sampleTimeSpan = dis.readInt();
				double beginDistance = dis.readDouble();
				double beginSpeed = dis.readDouble();
				double endSpeed = dis.readDouble();
				len -= dataRowLen;
				list.add(new CarAccelerationSample(beginTimestamp, sampleTimeSpan, beginDistance, beginSpeed, endSpeed));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs on both success and failure, since the try block never closes the stream itself.
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		
		// Samples read before an IOException still produce a sector; a file with no complete row
		// gives null.
		if (list.size() > 0) {
			s = new Sector("");
			s.path = fileName;
			s.description = sectorDescription;		
			s.carName = carName;
			s.rpmForMaxSpeed = rpmForMaxSpeed;
			s.setData("Loaded", list.toArray(new CarAccelerationSample[list.size()]), list.size(), dataSource);
			s.createName();
		}
		return s;
	}
}
