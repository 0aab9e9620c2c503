/*
 * Drives the main screen of a tabbed Android activity. It builds the speed, results, graph and
 * optional settings tabs, then keeps the speedometer, the performance values and the graph in step
 * with the data analyzer held by Logic. A self-reposting Runnable polls the analyzer's status and
 * live readings, shows them on the speedometer and appends them to the active sector. A second
 * Runnable reloads the sector list when the analyzer reports new sectors. Two spinners choose a
 * sector and filter by car name; currentSectors keeps the unfiltered list for that filter, and
 * selectedSource (1 live, 2 stored) decides which buttons are enabled and whether sector updates
 * apply.
 */
package com.zenrevia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenrevia.App;
import com.zenrevia.R;
import com.zenrevia.data.BusinessCore;
import com.zenrevia.logic.Logic;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.MemStats;
import com.zenrevia.logic.common.SoundUtils;
import com.zenrevia.logic.common.Status;
import com.zenrevia.logic.common.StatusUtils;
import com.zenrevia.logic.log.LoadedResults;
import com.zenrevia.logic.log.LogReader;
import com.zenrevia.model.Sector;
import com.zenrevia.model.Units;
import com.zenrevia.storage.StoredResults;
import com.zenrevia.ui.graph.GraphView;
import com.zenrevia.ui.speedo.ISpeedo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class UI 
{	
	/**
	 * Smallest delay in milliseconds between polling runs; it is also the delay before the first
	 * run.
	 */
	private final int maxUIRefreshTime = 40;
	/**
	 * The next polling delay is the speedometer draw time divided by this: a 30 ms draw gives 60
	 * ms, while a 15 ms draw gives 30 ms, which is raised to the 40 ms floor.
	 */
	private final double fpsFactor = 0.5;
	
	/**
	 * Starts true, so the polling loop only reposts itself and reads nothing from the analyzer
	 * until resume is called.
	 */
	private boolean paused = true;
	
	private final ZenreVia activity;
	private final Logic logic;
	private final TabHost tabHost;
	private final Resources resources;
	private final LayoutInflater layoutInflater;
	
	private final StatusUtils statusUtils;
	private final PerformanceValues performance;
	private final GraphView graph;
	private final ISpeedo speedometer;
	
	/**
	 * Specs of the tabs added so far, kept so hideSettings can rebuild the TabHost without the
	 * fourth one.
	 */
	private ArrayList<TabHost.TabSpec> tabs = new ArrayList<>();

	private Button btnDeleteSector;
	private Button btnStoreSector;
	private RadioButton rbNewSector;
	private RadioButton rbStoredSectors;
	private final Handler updateUIHandler;
	private final UpdateUIClass updateUIClass;
	private final Handler updateSectorsHandler;
	private final UpdateSectorsClass updateSectorsClass;
	private ArrayAdapter<Sector> sectorAdapter;
	private Spinner sectorSpinner;
    private ArrayAdapter<String> carNameAdapter;
    private Spinner carNameSpinner;
	/**
	 * Full sector list from the last rebindData; the car filter always selects from this, never
	 * from the filtered spinner contents.
	 */
	private ArrayList<Sector> currentSectors = new ArrayList<Sector>();
	
	public UI(ZenreVia activity, Logic logic) 
	{
		this.activity = activity;
		this.logic = logic;
		
		tabHost = activity.getTabHost();
		resources = activity.getResources();
		layoutInflater = LayoutInflater.from(activity);
		// Tabs are added before any findViewById below, because the views looked up afterwards
		// live in the layouts that addTab inflates into the frames.
		Units.initialize(resources);
		
		// setup tabs
		addTab(R.layout.tab_speed, R.id.tab_speed, R.string.tab_speed, R.drawable.tab_speed);
		addTab(R.layout.tab_results, R.id.tab_results, R.string.tab_results, R.drawable.tab_results);
		addTab(R.layout.tab_graph, R.id.tab_graph, R.string.tab_graph, R.drawable.tab_graph);
		// When the settings tab is off, its frame is detached from the layout so its content
		// cannot show under another tab.
		if (App.isSettingsTabEnabled()) {
			addTab(R.layout.tab_settings, R.id.tab_settings, R.string.tab_settings, R.drawable.tab_settings);
		}		
		else
		{
			removeTab(R.id.tab_settings);
		}
		
		tabHost.setCurrentTab(0);		
		tabHost.setOnTabChangedListener(activity);
		
		// objects
		statusUtils = new StatusUtils(resources);
		performance = new PerformanceValues(activity);
		performance.clear();
		
		graph = (GraphView)activity.findViewById(R.id.graph);
		speedometer = (ISpeedo)activity.findViewById(R.id.Speedometer);
		btnDeleteSector = (Button)activity.findViewById(R.id.buttonDeleteStoredSector);
		btnStoreSector = (Button)activity.findViewById(R.id.buttonStoreNewSector);
		rbNewSector = (RadioButton)activity.findViewById(R.id.radioButtonNewSectors);
		rbStoredSectors = (RadioButton)activity.findViewById(R.id.radioButtonStoredSectors);
		
		// setup message handler for updating speedometer and graph
		updateUIHandler = new Handler();
		
		// start periodic UI updates (every 40 milliseconds at most)
		updateUIClass = new UpdateUIClass();
		// Only the first run is posted here; each run posts the next one itself.
		updateUIHandler.postDelayed(updateUIClass, maxUIRefreshTime);
		
		// listen for new sectors
		updateSectorsHandler = new Handler();
		updateSectorsClass = new UpdateSectorsClass();
		// The analyzer is given both the handler and the runnable, so the sector reload runs
		// through this handler.
		logic.dataAnalyzer.setSectorsChangedListener(updateSectorsHandler, updateSectorsClass);
				
		// The buttons bound by setEvents are in the settings layout, which is only inflated when
		// that tab is enabled.
		if (App.isSettingsTabEnabled()) {
			setEvents();
		}
		
		// spinner event
		sectorAdapter = new ArrayAdapter<Sector>(activity, R.layout.custom_spinner_dropdown_item);
		// Placeholder item shown until the first rebind replaces the adapter contents.
		sectorAdapter.add(new Sector(activity.getString(R.string.none)));
		sectorAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
		
		sectorSpinner = (Spinner)activity.findViewById(R.id.Sectors);
		sectorSpinner.setAdapter(sectorAdapter);
		sectorSpinner.setEnabled(true);
		sectorSpinner.setOnItemSelectedListener(new SectorSelectedListener());
		sectorSpinner.setSelection(0);
		
		// spinner event
		carNameAdapter = new ArrayAdapter<String>(activity, R.layout.custom_spinner_dropdown_item);
		carNameAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
		
		carNameSpinner = (Spinner)activity.findViewById(R.id.Cars);
		carNameSpinner.setAdapter(carNameAdapter);
		carNameSpinner.setEnabled(true);
		carNameSpinner.setOnItemSelectedListener(new CarSelectedListener());
		carNameSpinner.setSelection(0);
		
		// Fills both spinners from the live sectors and selects the first item.
		showNewSectors(true);
	}
	
	void testBusinessCore()
	{
		BusinessCore bc = logic.getBusinessCore();
		String log = bc.getSomeRecords();
		showMessage("Database Test", log);	
	}
	
	public void resume() 
	{	
		paused = false;
		sectorSpinner.setSelection(sectorSpinner.getSelectedItemPosition());
	}
	
	public void pause() 
	{
		paused = true;
	}
	
	public void destroy()
	{
		// Removes the pending poll; without this the loop keeps reposting itself after the
		// activity is gone.
		updateUIHandler.removeCallbacks(updateUIClass);
		graph.destroy();
		speedometer.destroy();
	}
	
	public void start()
	{
		showNewSectors(false);
	}
	
	void removeTab(int frameLayoutId)
	{
        // Assumes the frame's parent is a FrameLayout; the frame is taken out of the view tree,
        // not just hidden.
        FrameLayout frame = (FrameLayout)activity.findViewById(frameLayoutId);
        FrameLayout parent = (FrameLayout)frame.getParent();
        parent.removeView(frame);
	}
	
	void addTab(int contentId, int frameLayoutId, int stringId, int iconId) 
	{
        // Content is inflated without a parent and then added to the frame that already exists in
        // the activity layout; the frame id doubles as the tab's content id.
        View view = layoutInflater.inflate(contentId, null);
        FrameLayout frame = (FrameLayout)activity.findViewById(frameLayoutId);
        frame.addView(view);
        
        String title = activity.getString(stringId);
        // The localized title is used both as the tab tag and as the indicator text.
        TabHost.TabSpec tab = tabHost.newTabSpec(title);
        tab.setIndicator(title, resources.getDrawable(iconId));
        tab.setContent(frameLayoutId);
        tabHost.addTab(tab);
        
        tabs.add(tab);
	}
	
	/**
	 * The OK listener is empty, so pressing OK only closes the dialog.
	 */
	void showMessage(String title, String message)
	{		
        new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {	           
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            }
        })
        .show();	
	}
	
	/**
	 * Same dialog as above, but runs the caller's listener when OK is pressed.
	 */
	void showMessage(String title, String message, DialogInterface.OnClickListener closed)
	{		
        new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", closed)
        .show();	
	}
		
	void pickFile()
	{
		Intent intent = new Intent(activity, FileDialog.class);
		// The picker opens in the zenrevia folder on external storage; the chosen path comes back
		// through onActivityResult under FileDialog.ID.
		String logFilesPath = Environment.getExternalStorageDirectory() + "/zenrevia";
		intent.putExtra("path", logFilesPath);
		activity.startActivityForResult(intent, FileDialog.ID);		
	}
	
	/**
	 * Log loaded from a file, cached so that Analyze or Simulate pressed again reruns it without
	 * reading the file.
	 */
	private LoadedResults offlineResults;
	
	void pickFileDone(String text)
	{
		TextView view = (TextView)activity.findViewById(R.id.filePath);
		view.setText(text);
		
		// A new path clears the cache, so the next load reads the new file.
		offlineResults = null;
	}
	
	void loadFile(final boolean simulate)
	{	
		// First press: read the file, confirm with a dialog, and only start the run when OK is
		// pressed; later presses run the cached log at once.
		if (offlineResults == null)
		{
			TextView view = (TextView)activity.findViewById(R.id.filePath);
			String path = view.getText().toString();
			
			File file = new File(path);
			
			if (file.exists() == false)
			{
				showMessage("Log", "File not found.");
			}
			else
			{
				LoadedResults records = LogReader.ReadLog(path);
				
				// Treated as empty when the reader returns null or when both the sensor and
				// location arrays have no entries.
				if ((records == null) || ((records.sensorReadings.length == 0) && (records.locationReadings.length == 0)))
					showMessage("Log", "No records found.");
				else
				{					
					offlineResults = records;
					DialogInterface.OnClickListener proceed =
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							runFile(simulate);
						}
					};
					showMessage("Log", "Log file loaded", proceed);
				}
			}	
		}
		else
			runFile(simulate);
			
	}

	void runFile(boolean wait)
	{
		// Switches to the speed tab so the replay is visible while it runs.
		tabHost.setCurrentTab(0);
		logic.load(offlineResults, wait);	
		// Registered again after loading, on whatever analyzer logic holds at that point, so its
		// sector updates still reach this UI.
		logic.dataAnalyzer.setSectorsChangedListener(updateSectorsHandler, updateSectorsClass);
		// Rebinds in live mode, so the active-sector placeholder heads the list.
		rebindData(logic.dataAnalyzer.getSectors().toArray(), true);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if (requestCode == FileDialog.ID) 
	    {
	        // Only a result that is not cancelled and carries data updates the path field.
	        if (resultCode != Activity.RESULT_CANCELED && data != null) 
	        {
	        	pickFileDone(data.getStringExtra("path"));
	        }
	    }
	}
	
	public class HideSettingsDelegate implements Runnable
	{
		public void run()
		{
			hideSettings();
		}
	}
	
	public void hideSettingsDelayed()
	{
		// Posts hideSettings one second later on a handler created by the calling thread.
		Handler h = new Handler();
		h.postDelayed(new HideSettingsDelegate(), 1000);			
	}
	
	public void hideSettings()
	{
		// Runs only while four tabs exist, so a second call finds three and does nothing. The
		// current tab is set to the first before clearing, and the three remaining specs are added
		// back in their original order.
		if (tabs.size() == 4)
		{
			tabs.remove(3);
			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();
			for (TabHost.TabSpec tab : tabs)
			{
				tabHost.addTab(tab);
			}
		}
	}	
	
	public void clear()
	{
		speedometer.clear();
	}
	
	void rebindData(Sector[] sectors, boolean createActiveSector)
	{
		// A null array leaves currentSectors empty; the car spinner is rebuilt first and returns
		// its input unchanged for the sector spinner.
		this.currentSectors.clear();
		if (sectors != null)
		{
			for (int i = 0; i < sectors.length; i++)
			{
				this.currentSectors.add(sectors[i]);
			}
		}
		rebindSectors(rebindCars(sectors, createActiveSector), createActiveSector);
	}
	
	Sector[] rebindCars(Sector[] sectors, boolean createActiveSector)
	{
		// In live mode the car list holds only "All cars" and is disabled. Otherwise the distinct
		// car names are sorted and appended after it: sectors for cars B, A, B give All cars, A,
		// B.
		if (createActiveSector)
		{
			this.carNameAdapter.clear();
			this.carNameAdapter.add("All cars");
			carNameSpinner.setEnabled(false);
			carNameSpinner.setSelection(0);
		}
		else
		{			
			this.carNameAdapter.clear();
			this.carNameAdapter.add("All cars");
			carNameSpinner.setEnabled(true);
			
			ArrayList<String> carNames = new ArrayList<String>();			
			if (sectors != null)
			{
				for (int i = 0; i < sectors.length; i++)
				{
					if (!carNames.contains(sectors[i].carName))
					{
						carNames.add(sectors[i].carName);				
					}
				}
			}

			Collections.sort(carNames);
			for (int i = 0; i < carNames.size(); i++)
			{
				this.carNameAdapter.add(carNames.get(i));	
			}			
			
			carNameSpinner.setSelection(0);
		}
		return sectors;
	}
	
	void rebindSectors(Sector[] sectors, boolean createActiveSector)
	{
		// Read before the adapter is cleared, so the user's position can be restored after the
		// rebuild.
		int position = sectorSpinner.getSelectedItemPosition();

		sectorAdapter.clear();
		// In live mode the first item is an active, dummy placeholder that carries the raw sample
		// of the last sector when one exists, so it is never a stored sector.
		if (createActiveSector)
		{	
			Sector activeSect = new Sector(activity.getString(R.string.selectActiveSector));
			activeSect.emptyDateDescription = activity.getString(R.string.active);
			activeSect.description = "";
			activeSect.carName = "";
			activeSect.isActive = true;
			activeSect.isDummy = true;

			if (sectors != null && sectors.length > 0)
				activeSect.setData(activeSect.name, sectors[sectors.length - 1].rawSample, sectors[sectors.length - 1].rawSample.length, sectors[sectors.length - 1].dataSource);
			sectorAdapter.add(activeSect);
		}
		else
		{
			// In stored mode, an empty or null list yields one dummy item saying there are no
			// stored results, so the spinner is never empty.
			if (sectors == null || sectors.length == 0)
			{
				Sector dummySect = new Sector("");
				dummySect.emptyDateDescription = "No stored results";
				dummySect.description = "";		
				dummySect.isDummy = true;
				sectorAdapter.add(dummySect);				
			}
		}

		if (sectors != null)
		{
			for (Sector s : sectors)
			{
				sectorAdapter.add(s);
			}
			
			// The old position is kept if it still points into the list just rebuilt.
			if (position >= sectorAdapter.getCount())
				position = 0;
		}

		// The spinner reports -1 when nothing is selected, which is mapped to the first item.
		if (position < 0)
			position = 0;

		sectorSpinner.setEnabled(true);
		sectorSpinner.setSelection(position);
	}	
	
	public class SectorSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			Sector sector = (Sector)parent.getItemAtPosition(position);
			if (sector != null)
			{
				refreshSectorData();
				
				// Delete is allowed only for a real sector from storage; Store is allowed for any
				// non-dummy sector, live or stored.
				btnDeleteSector.setEnabled((selectedSource == 2) && (!sector.isDummy));
				btnStoreSector.setEnabled(!sector.isDummy);
			}
			else
			{
				performance.clear();
				graph.clear();				

				btnDeleteSector.setEnabled(false);
				btnStoreSector.setEnabled(false);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{
			btnDeleteSector.setEnabled(false);
			btnStoreSector.setEnabled(false);
			performance.clear();
			graph.clear();
		}
	}	
	
	public class CarSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			// Position 0 is "All cars", so every sector from currentSectors is shown; any other
			// position keeps only sectors whose car name equals the selected text. The live radio
			// button decides whether the active placeholder is added in front.
			if (position == 0)
			{
				Sector[] sectors = new Sector[currentSectors.size()];
				currentSectors.toArray(sectors);
				rebindSectors(sectors, rbNewSector.isChecked());
				sectorSpinner.setSelection(0);
				refreshSectorData();
			}
			else
			{
				ArrayList<Sector> sectorList = new ArrayList<Sector>();
				String selectedCarName = carNameSpinner.getSelectedItem().toString();
				for (int i = 0; i < currentSectors.size(); i++)
				{
					if (currentSectors.get(i).carName.equals(selectedCarName))
					{
						sectorList.add(currentSectors.get(i));
					}
				}

				Sector[] sectors = new Sector[sectorList.size()];
				sectorList.toArray(sectors);
				rebindSectors(sectors, rbNewSector.isChecked());
				sectorSpinner.setSelection(0);
				refreshSectorData();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	}		

	/**
	 * 0 until showNewSectors first runs, then 1 for live sectors and 2 for stored sectors.
	 */
	private int selectedSource = 0;

	public void onTabChanged(String tabId) 
	{
		if (this.tabHost != null)
		{
			// Tab 0 redraws the speedometer; tabs 1 and 2 push the active sector into the results
			// or the graph.
			int tab = tabHost.getCurrentTab();
			if (tab == 0)
				this.speedometer.invalidate();	
			if (tab == 1)
				this.updateActiveSector(tab);	
			if (tab == 2)
				this.updateActiveSector(tab);	
		}
	}

	void updateActiveSector(int tab)
	{
		Spinner spinner = (Spinner)activity.findViewById(R.id.Sectors);
		if (spinner != null)
		{
			int pos = spinner.getSelectedItemPosition();
			// Only acts when the first item is the active placeholder and is selected, and the
			// analyzer has started; tab 1 fills the performance values, tab 2 the graph in the
			// current graph type.
			if (pos == 0 && sectorAdapter.getItem(pos) != null && sectorAdapter.getItem(pos).isActive)
			{			
				if (logic.dataAnalyzer.getStatus() == Status.Started)
				{
					if (logic.dataAnalyzer != null && performance != null)
					{
						Sector active = logic.dataAnalyzer.getActiveSector();
						if (active != null)
						{
							if (tab == 1)
								performance.setValues(active);
							if (tab == 2)
								graph.setValues(active, PreferenceReader.instance.getCurrentGraphType());
						}
					}
				}
			}
		}
	}

	public void displayHelp()
	{
		this.showMessage(activity.getString(R.string.help), activity.getString(R.string.helpDesc));
	}

	private void refreshSectorData()
	{						
		// Speedometer units are refreshed even when no sector is selected; with no selection the
		// performance values and graph are left as they were.
		speedometer.updateUnits();
		Sector s = getCurrentSector();
		if (s != null)
		{
			s.updateResults();
			performance.setValues(s);
			performance.updateUnits();
			graph.setValues(s, PreferenceReader.instance.getCurrentGraphType());
		}
	}

	public void onUnitsChanged()
	{
		refreshSectorData();
	}	

	void setEvents()
	{
		// Binds the settings-tab buttons: pick a log, analyze or simulate it, show memory with or
		// without a garbage collection, hide the settings tab, and list processes.
		activity.findViewById(R.id.filePick).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         pickFile();	
		     }
		 });		

		activity.findViewById(R.id.fileAnalyze).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         loadFile(false);	
		     }
		 });
		
		activity.findViewById(R.id.fileSimulate).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         loadFile(true);
		     }
		 });
		
		activity.findViewById(R.id.retrieveMemory).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         retrieveMemory(false);	
		     }
		 });
	
		activity.findViewById(R.id.collectGarbage).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         retrieveMemory(true);
		     }
		 });
		
		activity.findViewById(R.id.hideSettings).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         hideSettings();
		     }
		 });		
		
		activity.findViewById(R.id.retrieveProcesses).setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		         retrieveProcesses();	
		     }
		 });				
	}
	
	void retrieveProcesses()
	{
		// Names and ids go into two parallel TextViews, one per line, so row n of each belongs to
		// the same process; the order is the map's key order.
		Map<Integer, String> map = MemStats.current.getProcesses();
		
		StringBuilder labels = new StringBuilder();
		StringBuilder values = new StringBuilder();
		
		for (int pid : map.keySet())
		{
			labels.append(map.get(pid));
			labels.append('\n');
			values.append(pid);
			values.append('\n');
		}
	
		TextView lab = (TextView)activity.findViewById(R.id.procLabels);        
        lab.setText(labels);
        
        TextView val = (TextView)activity.findViewById(R.id.procValues);        
        val.setText(values);			
	}
	
	void retrieveMemory(boolean gc)
	{
		// The optional garbage collection runs before reading, so the figures show the state after
		// it.
		if (gc)
			System.gc();
		
		StringBuilder labels = new StringBuilder();
		StringBuilder values = new StringBuilder();
		
		// Both calls append to the same two builders, so the basic usage lines come first and the
		// details follow.
		MemStats.current.getUsage(labels, values);	
		MemStats.current.getUsageDetails(labels, values);
	
		TextView lab = (TextView)activity.findViewById(R.id.memLabels);        
        lab.setText(labels);
        
        TextView val = (TextView)activity.findViewById(R.id.memValues);        
        val.setText(values);
	}
	
	public void showCalibrateMessage()
	{
		// Acts only when the data-source preference is 3: it switches to the speed tab, shows the
		// instructions and starts calibration on the analyzer.
		if (PreferenceReader.instance.getDataSource().intValue() == 3)
		{
			this.tabHost.setCurrentTab(0);
			showMessage("Calibration", activity.getString(R.string.calibrationInstruction));
			logic.dataAnalyzer.calibrate();
		}
	}
	
	public void onRadioButtonClicked(View view) 
	{	    
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();	    
	    // Check which radio button was clicked
	    switch(view.getId()) 
	    {
	        case R.id.radioButtonNewSectors:
	            // Reacts only to the button that became checked; live mode also resets the
	            // selection to the first item.
	            if (checked)
	            	showNewSectors(true);
	            break;
	            
	        case R.id.radioButtonStoredSectors:
	            if (checked)
	            	showStoredSectors();
	            break;
	    }
	}
	
    public void onButtonClicked(View view) 
    {
        switch(view.getId()) 
        {
            case R.id.buttonDeleteStoredSector:
	            	deleteCurrentSector();
	                break;
	            
	        case R.id.buttonStoreNewSector:
	            	storeCurrentSector();
	                break;
	    }    	
    }
	
	private void storeCurrentSector()
	{
		try
		{
			Sector s = (Sector)sectorSpinner.getSelectedItem();
	    	
			// Description, car name and rpm are copied from the performance form into the selected
			// sector. A sector with a path is written back there; any other sector goes to a new
			// location. Exceptions are only printed.
			if (!s.isDummy)
			{
	    		s.description = performance.getSectorDescription();
	    		s.carName = performance.getCarName();
	    		s.rpmForMaxSpeed = performance.getMaxRpm();
	    		boolean stored;
	    		if (s.path != null)
	    			stored = StoredResults.storeSector(s, s.path);
	    		else
	    			stored = StoredResults.storeSector(s);
	    		
	    		s.updateResults();
	    		onUnitsChanged();
	    		// A failed write is told, not reported as stored.
	    		String message = stored ? "Sector stored" : "Sector not stored";
	    		showMessage(message, message);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
	private void deleteCurrentSector()
	{		
		// Deletion happens only after the user confirms. A sector without a path, or a file that
		// fails to delete, gives no message and leaves the list unchanged.
		new AlertDialog.Builder(activity)
	    .setTitle("Delete stored sector?")
	    .setMessage("Are you sure?")      
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {	      
	        	try
	    		{
	    			Sector s = (Sector)sectorSpinner.getSelectedItem();	        		
	        		if (s.path != null)
	        		{
	        			boolean success = new File(s.path).delete();
	        			if (success)
	        			{
	        				showMessage("Sector deleted", "Sector deleted");
	        				// Reloads the stored list so the deleted sector disappears from the
	        				// spinner.
	        				showStoredSectors();	        				
	        			}
	        		}
	        	}
	        	catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}        	
	        }
	    })
	    .setNegativeButton("No", null)
	    .show();	    
	}	
	
	private void showNewSectors(boolean resetSelection)
	{
		if (!rbNewSector.isChecked())
			rbNewSector.setChecked(true);
		// Marks the live source and disables both buttons until a selection event enables them
		// again. With resetSelection false, rebindSectors keeps the current position, so the
		// periodic reload does not move the user's choice.
		selectedSource = 1;
		btnStoreSector.setEnabled(false);	            		
		btnDeleteSector.setEnabled(false);
		rebindData(logic.dataAnalyzer.getSectors().toArray(), true);
		if (resetSelection)
			sectorSpinner.setSelection(0);
		refreshSectorData();
	}	
	
	private void showStoredSectors()
	{
		if (!rbStoredSectors.isChecked())
			rbStoredSectors.setChecked(true);
		// Loads every stored sector and selects the first, then sets the buttons from that sector,
		// because a dummy "no stored results" item must leave both disabled.
		selectedSource = 2;
		btnStoreSector.setEnabled(false);            		
		btnDeleteSector.setEnabled(false);
		rebindData(StoredResults.loadAllSectors(), false);
		sectorSpinner.setSelection(0);
		refreshSectorData();
		
		Sector sector = getCurrentSector();
		if (sector != null)
		{
	    	refreshSectorData();

			btnDeleteSector.setEnabled((selectedSource == 2) && (!sector.isDummy));
			btnStoreSector.setEnabled(!sector.isDummy);	    	
		}	      		        	        		
	}
	
    private Sector getCurrentSector()
    {
		// Null when the spinner has no items.
		return (Sector)sectorSpinner.getSelectedItem();
    }
	
	public class UpdateUIClass implements Runnable
	{	    
	    public void run() 
	    {	   
	    	// While paused, only the 40 ms repost at the end runs and nothing is read.
	    	long nextDelay = maxUIRefreshTime;
	    	
	    	if (!paused)
	    	{
			    int tab = tabHost.getCurrentTab();
			    
			    // Returning here skips the repost at the end, so the loop stops.
			    if (logic.dataAnalyzer == null)
			    	return;
			    
			    Status status = logic.dataAnalyzer.getStatus();
			    
			    double time = logic.dataAnalyzer.getSectorTime();
			    double distance = logic.dataAnalyzer.getSectorDistance();
			    double speed = logic.dataAnalyzer.getCurrentSpeed(); 
			    double acceleration = logic.dataAnalyzer.getCurrentAcceleration();
			    
			    // The notification plays once each time the status enters Calibrated. The flag
			    // clears when the status leaves Calibrated, so the next calibration plays again;
			    // with the preference off, the flag stays false.
			    if ((status == Status.Calibrated) && (calibrationSoundPlayed == false) && PreferenceReader.instance.getPlayCalibrationNotification())
			    {
			    	SoundUtils.PlayNotification();		    	
			    	calibrationSoundPlayed = true;
			    } 
			    else if (status != Status.Calibrated)
			    {
			    	calibrationSoundPlayed = false;	
		    	}
				
			    Status previousStatus;
			    // Read before setStatus below, so it holds the status the speedometer showed last;
			    // that status changes only on ticks where tab 0 is showing.
			    previousStatus = speedometer.getCurrentStatus();
			    
			    if (tab == 0)
				{
		    		speedometer.beginUpdate();
		    		speedometer.setStatus(status, statusUtils.toString(status).toLowerCase(), statusUtils.toColor(status));
		    		speedometer.setSpeed(speed);
		    		speedometer.setTime(time);
		    		speedometer.setDistance(distance);
		    		speedometer.setAcceleration(acceleration);
		    		
				    if (logic.dataAnalyzer.isCalibrating())
				    	speedometer.setCalibrationString(logic.dataAnalyzer.getCalibrationString());
					
		    		speedometer.endUpdate();
				}	
					
				// Every tick while started or stopped appends the current reading to the active
				// sector.
				if (status == Status.Started || status == Status.Stopped)
				{
					Sector active = logic.dataAnalyzer.getActiveSector();
					active.add(time, distance, speed, acceleration);
				}
				
				if (status == Status.Stopped)
				{
					// Results are recomputed when the stopped status differs from the one the
					// speedometer last showed.
					if (status != previousStatus)
						logic.dataAnalyzer.getActiveSector().updateResults();
					
					if (tab == 1)
						updateActiveSector(tab);
					if (tab == 2)
						updateActiveSector(tab);
				}
				
				if (status == Status.Started && tab == 2)
				{
					updateActiveSector(tab);
				}				

			    // The delay follows the speedometer's draw time, so slow drawing lowers the poll
			    // rate instead of queueing work.
			    nextDelay = (long)Math.max(speedometer.getDrawTime() / fpsFactor, maxUIRefreshTime);
	    	}
	    	
	    	updateUIHandler.postDelayed(updateUIClass, nextDelay);
	    }
	}
	
	public class UpdateSectorsClass implements Runnable
	{	    
	    public void run() 
	    {	   	    	
			// Reloads only in live mode; in stored mode the analyzer's updates are ignored so the
			// stored list is not replaced.
			if (logic.dataAnalyzer != null && selectedSource == 1)
			{
		    	showNewSectors(false);
			}
		}
	}
	
	/**
	 * True after the calibration notification has played for the current Calibrated period.
	 */
	private boolean calibrationSoundPlayed = false;	
}
