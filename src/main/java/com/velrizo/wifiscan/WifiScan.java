/*
 * Scans nearby Wi-Fi access points every three seconds while the activity is in the foreground,
 * keeping for each one its strongest signal and the GPS position where that signal was heard. It
 * then saves them as a tab-separated table and a KML map. onResume loads the saved table into the
 * BSSID-keyed hash and starts WTimer. Each time the timer finishes it restarts itself, requests a
 * scan and runs processScan, which merges the results into hash using the position
 * onLocationChanged last stored, then rebuilds the list. onStop cancels the timer, restores the
 * Wi-Fi state and rewrites both files, so the table carries over between sessions.
 */
package com.velrizo.wifiscan;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class WifiScan extends ListActivity implements LocationListener {
	
	WifiManager wifimgr;
	LocationManager locator;
	LocationProvider locPro;
	PowerManager powermgr;
	PowerManager.WakeLock wakelock;
	InfoBox infoBox;
	/**
	 * Output stream shared by saveCSV and saveKML; each closes whatever it holds before reopening
	 * it on its own file.
	 */
	BufferedOutputStream fout;
	WTimer timer;
	/**
	 * Every access point seen since the last load or Start New, keyed by BSSID; processScan adds
	 * and updates entries, preloadHash refills it from the saved table, and both save methods
	 * write all of it.
	 */
	Hashtable<String, WifiScanResult> hash;
	
	private final String TAG="wifi";
	private boolean paused=false;
	boolean origWifi;  // keep state of wifi and gps so we dont screw up users net
	boolean origGPS;
	boolean gpsOn=true;  // location updates requested, toggled from the menu
	static final String SECURED=".*(WEP|WPA|RSN|PSK|EAP|SAE|OWE|WAPI).*";  // capabilities of a network that needs a key
	
	// location info
	boolean locationGood=false;
	/**
	 * Latest GPS fix rounded to five decimals; both stay 0 until the first fix, and preloadHash
	 * reads a saved latitude of 0 as no fix.
	 */
	double lastLat=0;
	double lastLon=0;
	/**
	 * Speed in miles per hour and bearing in degrees from the latest fix.
	 */
	double lastSpeed;
	double lastBearing;

	//Connect to the open network with the given BSSID
	void wifiConnect(String BSSID, boolean connect){
		// Only networks already recorded in hash can be joined; an unknown BSSID does nothing.
		if (hash.containsKey(BSSID)){
			WifiScanResult e=hash.get(BSSID);
			WifiConfiguration c = new WifiConfiguration();
			if (e.encrypted){
				Toast.makeText(this, "You can only connect to open networks", Toast.LENGTH_LONG).show(); 	
			}else{
				// WifiConfiguration expects the network's own SSID wrapped in double quotes; e.SSID
				// has its punctuation dropped, so the name is taken from the scan when it is there.
				String ssid=e.SSID;
				for (ScanResult s : wifimgr.getScanResults()) if (s.BSSID.equals(BSSID)) ssid=s.SSID;
				c.SSID = "\""+ssid+"\"";    
				c.BSSID = e.BSSID;
				// addNetwork returns the new network id, and enableNetwork with true also disables
				// the other configured networks so the device tries this one.
				int netid = wifimgr.addNetwork(c);
				if (wifimgr.enableNetwork(netid,true)){
					Toast.makeText(this, "Connected to "+e.SSID, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Could not connected to "+e.SSID, Toast.LENGTH_LONG).show();					
				}
			}	
		}	
	}
	
	//process wifi scan results
	void processScan(){
		
		// The rows are sized from this scan alone, so the screen shows only networks in the latest
		// results while hash keeps every one seen.
		List <ScanResult> scan = wifimgr.getScanResults();
		ScanResult s;
		WifiScanResult e;

		//set the title 
		String[] mStrings=new String[scan.size()+1];
		// The title reports gps on whenever any last known GPS location exists, not only a current
		// fix.
		Location loc = locator.getLastKnownLocation("gps");
		if (loc!=null)
			setTitle("Wifi Scanner (gps on)  "+hash.size()+" networks");
		else
			setTitle("Wifi Scanner (no gps)"+hash.size()+" networks");
		
		//first item in gui list is debugging info
		mStrings[0]=String.format("SPD: %2.0fmph DIR: %3.0fdeg",lastSpeed,lastBearing)+String.format("\nLOC: %2.4f, %2.4f",lastLat,lastLon);
		
		// Scan result x fills row x+1, because row 0 holds speed and location.
		for (int x=0;x<scan.size(); x++){
			s=scan.get(x);
			if (hash.containsKey(s.BSSID)){
				e=hash.get(s.BSSID);
				// Levels are in dBm, so a larger value is stronger: a reading of -60 replaces a
				// stored -75 and moves the entry's position to where the device is now, leaving
				// the stored point at the strongest sighting.
				if (s.level>e.level){
					e.level=s.level;
					e.lat=this.lastLat;
					e.lon=this.lastLon;
					e.bearing=this.lastBearing;
					e.speed=this.lastSpeed;
					// locGood is only ever set here, never cleared, so one good reading keeps the
					// entry in the KML export.
					if (locationGood) // only set reference GPS point if we have good GPS
						e.locGood=true;
				}
			}else{
				// create new wifiScanResult and add to the hash table
				e=new WifiScanResult();
				e.BSSID=s.BSSID;
				e.capabilities=s.capabilities;
				e.SSID=s.SSID;
				// The stored SSID keeps only ASCII letters and digits, so "Cafe_Net-2" becomes
				// "CafeNet2"; this cleaned name is what the saved files and the info dialog show.
				e.SSID=e.SSID.replaceAll("[^a-zA-Z0-9]","");
				e.level=s.level;
				e.frequency=s.frequency;
				// For example 2437 MHz gives channel 6; anything outside the 2.4 GHz table gives
				// 0.
				e.channel=freqToChannel(s.frequency);  //some phones return the wrong channel number
				e.lat=lastLat;
				e.lon=lastLon;
				e.bearing=lastBearing;
				e.speed=lastSpeed;
				if (locationGood) // only set reference GPS point if we have good GPS
					e.locGood=true;
				hash.put(s.BSSID, e);
				// Capabilities naming a security scheme mark it encrypted; flags such as [ESS] alone
				// leave it open.
				if (e.capabilities.matches(SECURED)) e.encrypted=true;
			}
			// either way we saw a signal so update the timestamp
			e.lastseen=System.currentTimeMillis();

			// add to display list
			mStrings[x+1]=s.SSID;
			if (e.encrypted) mStrings[x+1]+="\nEncrypted";
			else mStrings[x+1]+="\nOpen";
			// The BSSID goes last on each row; onListItemClick takes the text after the final
			// newline as the key into hash.
			mStrings[x+1]+="\n" + s.BSSID;
		}
		// A new adapter on every scan replaces the whole list.
		this.setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,mStrings));
	}
	
	/**
	 * Replaces hash with the rows saveCSV wrote, tab-separated in the header's field order. A
	 * missing or unreadable file leaves hash empty and the title shows 0. A row with too few
	 * fields or an unparsable number is skipped by the inner catch, and reading continues.
	 */
	public void preloadHash(){
		String buf=null;
		try {
			hash.clear();
			BufferedReader r=new BufferedReader(new FileReader("/sdcard/wifiScan/wifiScan.csv"));
			r.readLine();  // read off the header
			do{
				buf=r.readLine();  // read the line
				if (buf==null) break;
				String ar[];
				ar=buf.split("\t");  //parse it
				if (ar[0]=="BSSID") continue;  // its the header 
				try{
					//create a new  WifiScanResult
					WifiScanResult e;
					e=new WifiScanResult();
					e.BSSID=ar[0];
					e.SSID=ar[1];
					e.capabilities=ar[2];
					e.level=Integer.parseInt(ar[3]);
					// The file holds the stored frequency divided by 1000 (see saveCSV), so
					// multiplying by 1000 restores it; for example, "2.437" becomes 2437.0.
					e.frequency=1000*Float.parseFloat(ar[4]);
					e.channel=Integer.parseInt(ar[5]);
					e.lat=Double.parseDouble(ar[6]);
					e.lon=Double.parseDouble(ar[7]);
					e.lastseen=Long.parseLong(ar[8]);
					e.speed=Double.parseDouble(ar[9]);
					e.bearing=Double.parseDouble(ar[10]);
					// No fix flag is saved, so a nonzero latitude is taken to mean the entry had a
					// fix, matching the 0 that entries hold before the first GPS fix.
					e.locGood=false;
					if (e.lat!=0) e.locGood=true;
				
					e.encrypted=false;
					// Encryption is not saved either, so it is worked out again from the
					// capabilities string.
					if (e.capabilities.matches(SECURED)) e.encrypted=true;
					hash.put(e.BSSID, e);
				} catch (Exception e){
				}
			}  while (buf!=null);
			r.close();
		} catch (Exception e){}
		setTitle(String.format("%d Networks Loaded",hash.size()));
	}
		
	/**
	 * Maps 2.4 GHz channel centre frequencies in MHz to channel numbers: 2412 is 1, each 5 MHz
	 * step adds one up to 2472 for 13, and 2484 is 14; any other value, including 5 GHz
	 * frequencies, gives 0.
	 */
	public int freqToChannel(int freq){
		if (freq==2412) return 1;if (freq==2417) return 2;if (freq==2422) return 3;if (freq==2427) return 4;if (freq==2432) return 5;if (freq==2437) return 6;if (freq==2442) return 7;
		if (freq==2447) return 8;if (freq==2452) return 9;if (freq==2457) return 10;if (freq==2462) return 11;if (freq==2467) return 12;if (freq==2472) return 13;if (freq==2484) return 14;
		return 0;
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each row is the SSID, the security word and the BSSID on separate lines. For the first
		// row the last line is the LOC text, which is no key, so get returns null and the
		// resulting exception is swallowed with no dialog shown.
		String s=this.getListView().getItemAtPosition(position).toString();	
		try {
			WifiScanResult e=hash.get(s.substring(s.lastIndexOf("\n")+1).trim());
			infoBox.setTitle(e.SSID);
			infoBox.BSSID.setText("BSSID: "+e.BSSID);
			infoBox.capabilities.setText("CAPS: "+e.capabilities);
			infoBox.signal.setText(String.format("SIGNAL: %d db", e.level));
			infoBox.location.setText(String.format("LOCATION: %3.4f, %3.4f ",e.lon,e.lat));
			// frequency is in MHz, so 2437.0 shows as 2.437GHz.
			infoBox.frequency.setText("FREQ: "+Double.toString(e.frequency/1000.0)+"GHz");
			infoBox.bearing.setText("BEARING: "+Double.toString(e.bearing)+" deg");
			infoBox.speed.setText("SPEED: "+Double.toString(e.speed)+" mph");
			infoBox.channel.setText(String.format("CHANNEL: %d", e.channel));
			Date d=new Date(e.lastseen);
			infoBox.time.setText("SEEN: "+d.toLocaleString());
			// The connect button is offered only for open networks, since wifiConnect refuses
			// encrypted ones.
			if (e.encrypted)  infoBox.findViewById(R.id.butconnect).setVisibility(View.INVISIBLE);
			else infoBox.findViewById(R.id.butconnect).setVisibility(View.VISIBLE);
			infoBox.show();
		}
		catch (Exception e){}
	}
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    Location loc;
	    String[] mStrings;

	    super.onCreate(savedInstanceState);
	    wifimgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    locator = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    powermgr= (PowerManager)getSystemService(Context.POWER_SERVICE);
	    try{
	        File dir=new File("/sdcard/wifiScan/");
	        dir.mkdirs();
	    } catch (Exception e){}
	   	        
 	    origWifi=wifimgr.isWifiEnabled(); // get orig wifi state
	    // origGPS records whether any last known GPS location existed at creation.
	    loc=locator.getLastKnownLocation("gps");
	    if (loc!=null) { 
	    	setTitle("Wifi Scanner (gps enabled)");
		    origGPS=true;
	    }else{
	    	setTitle("Wifi Scanner (no gps)");
	        origGPS=false;
	    }
	    
 	    // Counts down 3000 ms; WTimer.onFinish restarts it, which makes the repeating cycle.
 	    // onResume starts it, not this method.
 	    timer= new WTimer(3000,1000); //scan every 3 seconds
	    
	    mStrings=new String[1];	   
	    mStrings[0]="Scanning...";
	    // hash must exist before onResume calls preloadHash.
	    hash=new Hashtable<String, WifiScanResult>();
	    this.setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,mStrings));
	    // One dialog is built here and refilled on each tap.
	    infoBox=new  InfoBox(this);
	}
    
	@Override
	public void onResume(){
		super.onResume();
	    // Zero minimum time and distance ask for every GPS update.
	    locator.requestLocationUpdates("gps", 0, 0, this); 
	   	wifimgr.setWifiEnabled(true);   //turn on wifi

		//set wakelock so we dont miss frames when phone goes to sleep
		if (wakelock!=null && wakelock.isHeld()) wakelock.release();  // resumed without a stop
       	// SCREEN_DIM_WAKE_LOCK keeps the screen on dimmed and the CPU running, so timer scans
       	// continue.
       	wakelock=powermgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"WifiScan");
    	wakelock.acquire();
    	
    	// Reloading the saved table merges earlier sessions' networks with new ones, and onStop
    	// rewrites them all.
    	preloadHash();  //populate the hashtable with existing frames
	   	timer.start();  //start periodic scan timer
	    wifimgr.startScan();  //do an initial scan
	}
	
	@SuppressWarnings("unchecked")
	private Hashtable<String, WifiScanResult> extracted(Object o) {
		return (Hashtable<String, WifiScanResult>)o;
	}
	
	@Override
	public void onStop(){
		// The timer is cancelled first so no further scan cycles run after the activity stops.
		timer.cancel();  //kill scan timer
		wakelock.release(); // release power lock
	    wifimgr.setWifiEnabled(origWifi);  // return to old config
	    locator.removeUpdates(this);
	    try{
		    // saveCSV overwrites wifiScan.csv with all of hash for the next onResume to read back;
		    // an IOException from either save shows a toast.
		    saveCSV();  //save path data
		    saveKML();	
	    } catch (Exception e){
	    	Toast.makeText(this, "Wifi: Could Not Save File", Toast.LENGTH_LONG).show();
	    }
	    super.onStop();
	}
	
	/**
	 * Overwrites wifiScan.csv with a header line and one tab-separated line per entry in hash.
	 */
	public void saveCSV() throws IOException{
		try {fout.close();} catch (Exception e){};  //make sure file is closed
		String fname="/sdcard/wifiScan/wifiScan.csv";
		boolean createHeader=true;
		
		try{
			 //open the file
			fout=new BufferedOutputStream(new FileOutputStream(fname));
		    Toast.makeText(this, "Wifi: Saving CSV File", Toast.LENGTH_SHORT).show();
			
		    //write a header record
		    if (createHeader){
		    	// The field order here must match the indexes 0 to 10 that preloadHash parses.
		    	String rec="BSSID\tSSID\tCAPS\tSIGNAL\tFREQ\tCHANNEL\tLAT\tLON\tTIME\tSPEED\tBEARING\n";
		    	fout.write(rec.getBytes());
		    }
    	}catch (Exception e){
         	 setTitle(e.getMessage());
        }
	
	    //write records to file
	    String delim="\t";
	    WifiScanResult e;
	    for (Enumeration<WifiScanResult> en = hash.elements();en.hasMoreElements();) {
	    	e=en.nextElement();
	    	// Frequency is written in GHz, so 2437.0 becomes 2.437 and preloadHash multiplies it
	    	// back; locGood and encrypted are not written but rebuilt on load.
	    	String rec=e.BSSID+delim+e.SSID+delim+e.capabilities+delim+e.level+delim+e.frequency/1000+delim+e.channel
	    		+delim+e.lat+delim+e.lon+delim+e.lastseen+delim+e.speed+delim+e.bearing+"\n";
	    	fout.write(rec.getBytes());	
	    }	
		try{	
			fout.flush();
			fout.close();
		} catch (Exception e1){};
	}
	
    /**
     * Writes a KML document with one placemark per entry that has had a good fix, pinned with the
     * encrypted or open style defined in the header.
     */
    public void saveKML() throws IOException {
    	try {fout.close();} catch (Exception e){};  //make sure file is closed
		String fname="/sdcard/wifiScan/wifiScan.kml";
		setTitle(fname);
	     
		try{
			 //open the file
			fout=new BufferedOutputStream(new FileOutputStream(fname));
		    Toast.makeText(this, "Wifi: Saving KML File", Toast.LENGTH_SHORT).show();
			
			//write the header
        	String rec="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n";
	    	fout.write(rec.getBytes());
	    	fout.write("<Document>\n".getBytes());
	    	fout.write("<Style id=\"encrypted\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/red-pushpin.png</href></Icon></IconStyle></Style>\n".getBytes());
	    	fout.write("<Style id=\"open\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/grn-pushpin.png</href></Icon></IconStyle></Style>\n".getBytes());
	    	fout.write("<Folder>\n".getBytes());
    	}catch (Exception e){
         	 setTitle(e.getMessage());
        }
	
    	// One Date is reused, reset for each entry with setTime.
    	Date dte=new Date(0);
	    //write records with a good location to file
	    WifiScanResult e;
	    for (Enumeration<WifiScanResult> en = hash.elements();en.hasMoreElements();) {
	    	e=en.nextElement();	    	
			// Entries without a good fix would sit at 0,0, so they are left off the map.
			if (!e.locGood) continue;
			fout.write("<Placemark>\n".getBytes());
			fout.write(String.format(" <name>%s</name>\n",e.SSID).getBytes());
			if (e.encrypted)
				fout.write("<styleUrl>#encrypted</styleUrl>\n".getBytes());
			else
				fout.write("<styleUrl>#open</styleUrl>\n".getBytes());
			fout.write("<description>\n".getBytes());
			// The details go in a CDATA section so their HTML tags are not parsed as KML.
			fout.write("<![CDATA[\n".getBytes());
			fout.write(String.format("<p><b>BSSID:</b> %s\n",e.BSSID).getBytes());
			fout.write(String.format("<p><b>Caps:</b> %s\n",e.capabilities).getBytes());
			fout.write(String.format("<p><b>Channel:</b> %d\n",e.channel).getBytes());
			fout.write(String.format("<p><b>Freq:</b> %f\n",e.frequency/1000.0).getBytes());
			fout.write(String.format("<p><b>Signal:</b> %ddb\n",e.level).getBytes());
			dte.setTime(e.lastseen);
			fout.write(String.format("<p><b>Speed (mph):</b> %f\n",e.speed).getBytes());
			fout.write(String.format("<p><b>Bearing:</b> %f\n",e.bearing).getBytes());
    		fout.write(String.format("<p><b>Last Seen:</b> %s\n",dte.toLocaleString()).getBytes());
			fout.write("]]>\n".getBytes());
			fout.write("</description>\n".getBytes());
			// KML lists longitude before latitude; Locale.US keeps the decimal point a period
			// where the device locale might use a comma.
			fout.write(String.format(Locale.US," <Point>\n  <coordinates>%f,%f</coordinates>\n </Point>\n",e.lon,e.lat).getBytes());
			fout.write("</Placemark>\n".getBytes());
		}
	    	
		//wrap it up
		try{	
			fout.write("</Folder></Document></kml>\n".getBytes());
			fout.flush();
			fout.close();
		} catch (Exception e2){};
    }
	
	//**************************************
	// build the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 to 5 are the cases handled in onOptionsItemSelected.
        menu.add(0, 1,0,"Start New").setIcon(R.drawable.mnu_save);
        menu.add(0, 2,0, "Disable GPS (not yet)").setIcon(R.drawable.mnu_gps);
        menu.add(0, 3,0, "Disable WiFi").setIcon(R.drawable.mnu_wifi);
        menu.add(0, 4,0, "Pause Scan").setIcon(R.drawable.mnu_pause);
        menu.add(0, 5,0, "Homepage").setIcon(R.drawable.mnu_map);
        return true;
    } 
	
    // Handle menu events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		Intent myIntent;
		
		switch (item.getItemId()) {
        case 1: //start new  
        	// The timer stops during the backup and restarts afterwards with an immediate scan,
        	// whether or not the backup succeeded.
        	timer.cancel();  //stop the timer
        	try{
        		// backup existing files
	        	Calendar d=Calendar.getInstance();
	        	// Calendar.MONTH counts from 0, hence the +1; the zero-padded fields keep the
	        	// backup names sorting in time order.
	        	String fname=String.format("wifiScan-%d-%02d-%02d-%02d-%02d-%02d",d.get(Calendar.YEAR),d.get(Calendar.MONTH)+1,d.get(Calendar.DAY_OF_MONTH),d.get(Calendar.HOUR_OF_DAY),d.get(Calendar.MINUTE),d.get(Calendar.SECOND));
		    	Toast.makeText(this, "Backing up existing files to "+fname, Toast.LENGTH_LONG).show();
	        	// The table is saved and the files renamed to timestamped backups before the table
	        	// is cleared, so the next save in onStop holds only networks found after this point.
	        	saveCSV();
	        	saveKML();
	        	new File("/sdcard/wifiScan/wifiScan.kml").renameTo(new File(String.format("/sdcard/wifiScan/%s.kml",fname)));
	        	new File("/sdcard/wifiScan/wifiScan.csv").renameTo(new File(String.format("/sdcard/wifiScan/%s.csv",fname)));
		    	new File("/sdcard/wifiScan/wifiScan.kml").delete();
		    	new File("/sdcard/wifiScan/wifiScan.csv").delete();
		    	hash.clear();
        	} catch (Exception e){};
	    	wifimgr.startScan();  //do an initial scan
	        timer.start();  //restart the timer
        	handled=true;
         	break;
         case 2: //toggle gps 
        	// gpsOn tracks whether updates are requested; the item title names what the next tap
        	// will do.
        	if (gpsOn){
        		item.setTitle("Enable GPS"); 
        		locator.removeUpdates(this);
        	}else{
    			item.setTitle("Disable GPS");
        	    locator.requestLocationUpdates("gps", 0, 0, this); 
    		}
        	gpsOn=!gpsOn;
        	handled=true;
        	break;
         case 3: // toggle wifi
     		// The title is chosen from the state before the toggle, so it names what the next tap
     		// will do.
     		if (wifimgr.isWifiEnabled()) item.setTitle("Enable WiFi");
     		else item.setTitle("Disable WiFi");
     		wifimgr.setWifiEnabled(!wifimgr.isWifiEnabled());
     		handled=true;
        	break;
         case 4:
        	// pause scan but dont zero them
        	if (paused){
        		// Resuming scans at once rather than waiting three seconds for the timer.
        		wifimgr.startScan();
        		item.setTitle("Pause Scan");
        		item.setIcon(R.drawable.mnu_pause);
        	   	timer.start();
        	    paused=false;
        	}else{
        		timer.cancel();
        		item.setTitle("Resume Scan");
        		item.setIcon(R.drawable.mnu_play);
        		paused=true;
        		setTitle("Wifi Scanner (paused)");			
    	    	Toast.makeText(this, "Wifi: Scanner Paused", Toast.LENGTH_SHORT).show();
        	}
            handled=true;  
	        break;
         case 5:
             // Opens the homepage in whatever app handles web links.
             myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
             Uri.parse("http://www.appmaker.example/android.php#WifiScan")); 
             startActivity(myIntent);
             handled=true;
	         break;
         // Any other id is still reported as handled.
         default: handled=true;
       }
       return handled;
    }

    //OnLocation Changed handler, store the lat, long, speed and bearing
	@Override
	public void onLocationChanged(Location loc) {
		lastLat= loc.getLatitude();
		lastLon = loc.getLongitude();
		// getSpeed is in metres per second; multiplying by 2.237 gives miles per hour, so 10 m/s
		// becomes 22.37.
		lastSpeed=loc.getSpeed()*2.237;
		lastBearing=loc.getBearing();
		// Rounds to five decimal places, so 37.4219983 becomes 37.42200.
		lastLat=Math.round(lastLat*100000)/100000.0;
		lastLon=Math.round(lastLon*100000)/100000.0;
		// Nothing in this class clears locationGood, so it stays true from the first fix on.
		locationGood=true;
	}

	/**
	 * Provider and status changes are ignored; only position updates are used.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	//stored info for one access point
	class WifiScanResult
    {
    	/**
    	 * MAC address of the access point, also its key in hash.
    	 */
    	String BSSID;
    	/**
    	 * In MHz from the scan, for example 2437.0.
    	 */
    	double frequency;
    	int channel=0;
    	String SSID;
    	boolean locGood=false;
    	/**
    	 * Strongest signal seen, in dBm.
    	 */
    	int level = 0;
    	/**
    	 * Where the strongest signal was heard; both start at 0.
    	 */
    	double lon,lat=0;
    	double speed,bearing;
    	/**
    	 * Milliseconds since the epoch of the most recent sighting.
    	 */
    	long lastseen=0;
    	boolean encrypted=false;
    	String capabilities;
    	public WifiScanResult() {
			super();
		}
    }
   
	/**
	 * Dialog with a field for a network key; its close button hides it without reading the field.
	 */
	class KeyBox extends Dialog implements android.view.View.OnClickListener {
		TextView key;

		public KeyBox(Context context) {
			super(context);
			setContentView(R.layout.keybox);
			setTitle("Enter Network Key");
			key=(TextView)findViewById(R.id.key);
			Button b=(Button)findViewById(R.id.keybutClose);
			b.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			hide();
		}
	}

	/**
	 * Detail dialog that onListItemClick fills for the tapped network; its views are looked up
	 * once here.
	 */
	class InfoBox extends Dialog implements android.view.View.OnClickListener {
		TextView BSSID;
		TextView capabilities;
		TextView time;
		TextView signal;
		TextView frequency;
		TextView location;
		TextView speed;
		TextView bearing;
		TextView channel;
		
		public InfoBox(Context context) {
			super(context);
			setContentView(R.layout.infobox);
			BSSID=(TextView)findViewById(R.id.bssid);
			capabilities=(TextView)findViewById(R.id.capabilities);
			time=(TextView)findViewById(R.id.time);
			signal=(TextView)findViewById(R.id.signal);
			frequency=(TextView)findViewById(R.id.frequency);
			location=(TextView)findViewById(R.id.location);
			speed=(TextView)findViewById(R.id.speed);
			bearing=(TextView)findViewById(R.id.bearing);
			channel=(TextView)findViewById(R.id.channel);
			Button b=(Button)findViewById(R.id.butClose);
			b.setOnClickListener(this);
			// The connect button sends the displayed BSSID to wifiConnect.
			Button b1=(Button)findViewById(R.id.butconnect);
			b1.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Both buttons hide the dialog; only the connect button, which is visible just for
			// open networks, goes on to connect.
			hide();
			// strip the "BSSID: " prefix from the label
			if (v.getId()==R.id.butconnect)
				wifiConnect(BSSID.getText().toString().substring(7),true);
		}
	}

    //periodic timer
    class WTimer extends CountDownTimer
	{
		int count=0;

		public WTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			timer.start();
	        wifimgr.startScan();  //start a new scan
        	try{processScan();}
        	catch (Exception e){}
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	
}
