/*
 * Robolectric tests that drive the WifiScan activity the way a phone would. Each test calls
 * launch(), then feeds it fake access points through the WifiManager shadow and GPS fixes through
 * the LocationManager shadow. It advances the main looper three seconds per scan cycle, then
 * checks list rows, dialogs, menu titles, toasts and the files under /sdcard/wifiScan. emptyFolder
 * runs before every test so saved files from one test never reach the next launch. The CAFE and
 * HOME sightings are shared with Start.
 */
package com.velrizo.wifiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
	/**
	 * Folder the app saves wifiScan.csv and wifiScan.kml to and reloads wifiScan.csv from.
	 */
	static final File DIR=new File("/sdcard/wifiScan");
	/**
	 * Tab-separated with eleven columns, the same count the stop test expects for every saved row.
	 */
	static final String HEADER="BSSID\tSSID\tCAPS\tSIGNAL\tFREQ\tCHANNEL\tLAT\tLON\tTIME\tSPEED\tBEARING\n";
	/**
	 * "[ESS]" carries no encryption, so the app lists this network as Open; 2437 MHz is expected
	 * to map to channel 6.
	 */
	static final ScanResult CAFE=ap("Cafe Guest", "02:00:00:00:00:01", "[ESS]", -48, 2437);
	/**
	 * The WPA2 capability makes this network Encrypted; at 5180 MHz, freqToChannel is expected to
	 * return 0.
	 */
	static final ScanResult HOME=ap("Home-5G", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -67, 5180);

	WifiManager wifi;
	LocationManager gps;
	ActivityController<WifiScan> controller;
	WifiScan app;

	/**
	 * mkdirs comes first so listFiles has a folder to list on the first run. Clearing it matters
	 * because launch loads any wifiScan.csv it finds. The managers come from the application, and
	 * the tests rely on their shadows being what the activity sees.
	 */
	@Before
	public void emptyFolder() {
		DIR.mkdirs();
		for (File f : DIR.listFiles()) f.delete();
		wifi=(WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		gps=(LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Every test calls this before any helper below, since those helpers all read app or
	 * controller.
	 */
	void launch() {
		controller=Robolectric.buildActivity(WifiScan.class).create().start().resume().visible();
		app=controller.get();
	}

	/**
	 * Fills the public fields directly; the scan shadow hands back these objects unchanged for the
	 * app to read.
	 */
	static ScanResult ap(String ssid, String bssid, String caps, int level, int frequency) {
		ScanResult s=new ScanResult();
		s.SSID=ssid; s.BSSID=bssid; s.capabilities=caps; s.level=level; s.frequency=frequency;
		return s;
	}

	/**
	 * Results are set before idling so they are in place when the app's scan runs. Three seconds
	 * of looper time counts as one scan cycle: the pause test expects one cycle to add exactly one
	 * network.
	 */
	void cycle(ScanResult... heard) {
		shadowOf(wifi).setScanResults(Arrays.asList(heard));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * Reaches the app because it registers itself as a gps listener at launch. For example, 10 m/s
	 * is expected to show as 22 mph (10 × 2.237 ≈ 22.4).
	 */
	void fix(double lat, double lon, float metresPerSecond, float bearing) {
		Location l=new Location("gps");
		l.setLatitude(lat); l.setLongitude(lon); l.setSpeed(metresPerSecond); l.setBearing(bearing);
		shadowOf(gps).simulateLocation(l);
	}

	/**
	 * After a cycle, row 0 is the position row and networks follow in the order heard, so the
	 * first network is at index 1.
	 */
	List<String> rows() {
		List<String> rows=new ArrayList<String>();
		for (int i=0; i<app.getListAdapter().getCount(); i++) rows.add((String)app.getListAdapter().getItem(i));
		return rows;
	}

	/**
	 * Taps by list position, so tap(1) opens the first network's details.
	 */
	Dialog tap(int row) {
		shadowOf(app.getListView()).performItemClick(row);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh menu each time, so titles start from what onCreateOptionsMenu sets. Returns
	 * the item so tests can check how its title changes. Ids 1 to 5 are start new, GPS, WiFi,
	 * pause and homepage.
	 */
	MenuItem menu(int id) {
		RoboMenu menu=new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		MenuItem item=menu.findItem(id);
		app.onOptionsItemSelected(item);
		return item;
	}

	/**
	 * Reads with the platform default charset, the same one write uses.
	 */
	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, name).toPath()));
	}

	static void write(String name, String text) throws Exception {
		Files.write(new File(DIR, name).toPath(), text.getBytes());
	}

	// jobs

	@Test
	public void launchTurnsWifiOnHoldsWakeLockFollowsGpsAndLoadsSavedNetworks() throws Exception {
		// A saved row whose SSID is already stripped of its space, as the app writes it.
		write("wifiScan.csv", HEADER+"02:00:00:00:00:01\tCafeGuest\t\t-48\t2.437\t6\t51.5\t-0.12\t1\t0.0\t0.0\n");
		// Off before launch, so the later check proves the app turned it on.
		wifi.setWifiEnabled(false);
		launch();
		assertEquals(Arrays.asList("Scanning..."), rows());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(gps).getLocationUpdateListeners("gps").contains(app));
		assertEquals("1 Networks Loaded", app.getTitle());
		// Keeps the first lock: pausing must release it, and resuming takes a new one.
		PowerManager.WakeLock first=app.wakelock;
		controller.pause().resume();
		assertFalse(first.isHeld());
	}

	@Test
	public void eachCycleListsThePositionAndEveryNetworkHeard() {
		launch();
		cycle(CAFE, HOME);
		// With no fix, the position row shows zero speed, zero bearing and 0,0.
		assertEquals(Arrays.asList("SPD:  0mph DIR:   0deg\nLOC: 0.0000, 0.0000",
			"Cafe Guest\nOpen\n02:00:00:00:00:01", "Home-5G\nEncrypted\n02:00:00:00:00:02"), rows());
		assertEquals(2, app.hash.size());
	}

	@Test
	public void gpsFixShowsInThePositionRowAndTagsNetworksSeenAfter() {
		launch();
		// 51.5007345 shows to four places as 51.5007 but is stored to five as 51.50073, which the
		// exact asserts below expect.
		fix(51.5007345, -0.1246345, 10, 90);
		cycle(CAFE);
		assertEquals("SPD: 22mph DIR:  90deg\nLOC: 51.5007, -0.1246", rows().get(0));
		WifiScan.WifiScanResult e=app.hash.get(CAFE.BSSID);
		assertEquals(51.50073, e.lat, 0);
		assertEquals(-0.12463, e.lon, 0);
		assertTrue(e.locGood);
	}

	@Test
	public void tappingANetworkShowsItsDetailsAndConnectOnlyWhenOpen() {
		launch();
		cycle(CAFE, HOME);
		// Row 2 is HOME, which is encrypted, so no connect button.
		assertEquals(View.INVISIBLE, tap(2).findViewById(R.id.butconnect).getVisibility());
		Dialog info=tap(1);
		assertTrue(info.isShowing());
		assertEquals("BSSID: 02:00:00:00:00:01", text(info, R.id.bssid));
		assertEquals("CAPS: [ESS]", text(info, R.id.capabilities));
		assertEquals("SIGNAL: -48 db", text(info, R.id.signal));
		assertEquals("CHANNEL: 6", text(info, R.id.channel));
		// The frequency is shown in GHz, 2437 / 1000.
		assertEquals("FREQ: 2.437GHz", text(info, R.id.frequency));
		assertEquals(View.VISIBLE, info.findViewById(R.id.butconnect).getVisibility());
		info.findViewById(R.id.butClose).performClick();
		assertFalse(info.isShowing());
	}

	@Test
	public void connectAddsAndEnablesTheOpenNetworkAndRefusesAnEncryptedOne() {
		launch();
		cycle(CAFE, HOME);
		tap(1).findViewById(R.id.butconnect).performClick();
		// The toast uses the stripped SSID, while the added configuration keeps the space inside
		// quotes.
		assertEquals("Connected to CafeGuest", ShadowToast.getTextOfLatestToast());
		WifiConfiguration added=wifi.getConfiguredNetworks().get(0);
		assertEquals("\"Cafe Guest\"", added.SSID);
		assertEquals(added.networkId, (int)shadowOf(wifi).getLastEnabledNetwork().first);
		// Called directly for the encrypted network; the refusal leaves the configured count at
		// one.
		app.wifiConnect(HOME.BSSID, true);
		assertEquals("You can only connect to open networks", ShadowToast.getTextOfLatestToast());
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void stopSavesCsvAndKmlAndPutsThePhoneBack() throws Exception {
		wifi.setWifiEnabled(false);
		launch();
		// Heard before any fix, so it is saved in the CSV (header plus three rows) but gets no
		// placemark. Splitting on <Placemark> gives one more part than there are marks, so 3 parts
		// means two.
		cycle(ap("NoFix", "02:00:00:00:00:03", "", -70, 2412));
		fix(51.5, -0.12, 0, 0);
		cycle(CAFE, HOME);
		// German formats decimals with commas; the dotted coordinates checked below show the KML
		// ignores the default locale.
		Locale.setDefault(Locale.GERMANY);
		controller.pause().stop();
		String[] csv=read("wifiScan.csv").split("\n");
		assertEquals(HEADER.trim(), csv[0]);
		assertEquals(4, csv.length);
		assertEquals(11, csv[1].split("\t", -1).length);
		String kml=read("wifiScan.kml");
		assertEquals(3, kml.split("<Placemark>").length);
		assertTrue(kml.contains("<name>CafeGuest</name>\n<styleUrl>#open</styleUrl>"));
		assertTrue(kml.contains("<name>Home5G</name>\n<styleUrl>#encrypted</styleUrl>"));
		// Longitude comes first, then latitude, each to six decimals.
		assertTrue(kml.contains("<coordinates>-0.120000,51.500000</coordinates>"));
		// WiFi was off before launch, so stopping turns it back off.
		assertFalse(wifi.isWifiEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void startNewBacksTheFilesUpAndEmptiesTheTable() throws Exception {
		launch();
		cycle(CAFE);
		// Stopping saves CAFE and restarting reloads it, so the table holds both before start new.
		controller.pause().stop().restart().resume();
		cycle(HOME);
		menu(1);
		assertTrue(app.hash.isEmpty());
		assertFalse(new File(DIR, "wifiScan.csv").exists());
		String[] backups=DIR.list();
		Arrays.sort(backups);
		assertEquals(2, backups.length);
		// The backup name is the year followed by five two-digit fields.
		assertTrue(backups[0].matches("wifiScan-\\d{4}(-\\d\\d){5}\\.csv"));
		assertTrue(backups[1].matches("wifiScan-\\d{4}(-\\d\\d){5}\\.kml"));
		assertTrue(read(backups[0]).contains(HOME.BSSID));
		cycle(HOME);
		controller.pause().stop();
		String[] csv=read("wifiScan.csv").split("\n");
		// Only HOME was heard after start new: header plus one row.
		assertEquals(2, csv.length);
		assertTrue(csv[1].startsWith(HOME.BSSID));
	}

	@Test
	public void gpsMenuStopsLocationUpdates() {
		launch();
		menu(2);
		assertFalse(shadowOf(gps).getLocationUpdateListeners("gps").contains(app));
	}

	@Test
	public void wifiMenuTurnsWifiOff() {
		launch();
		assertEquals("Enable WiFi", menu(3).getTitle());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void pauseMenuStopsAndResumesScanning() {
		launch();
		MenuItem pause=menu(4);
		assertEquals("Wifi Scanner (paused)", app.getTitle());
		assertEquals("Resume Scan", pause.getTitle());
		cycle(CAFE);
		// A cycle while paused records nothing.
		assertTrue(app.hash.isEmpty());
		app.onOptionsItemSelected(pause);
		assertEquals("Pause Scan", pause.getTitle());
		cycle(CAFE);
		assertEquals(1, app.hash.size());
	}

	@Test
	public void homepageMenuOpensTheBrowser() {
		launch();
		menu(5);
		Intent started=shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://www.appmaker.example/android.php#WifiScan", started.getDataString());
	}

	// rules the jobs rest on

	@Test
	public void frequencyMapsToChannel() {
		launch();
		assertEquals(6, app.freqToChannel(2437));
		assertEquals(14, app.freqToChannel(2484));
		// 2484 MHz is channel 14, above the linear 2.4 GHz steps; 5 GHz gives 0.
		assertEquals(0, app.freqToChannel(5180));
	}

	@Test
	public void sightingRules() {
		launch();
		// The same BSSID is heard three times: first with no fix at -55, then with a London fix at
		// -40, then with a Paris fix at -50. The stored SSID loses its space and dash, the London
		// position stays, and the signal keeps -40.
		cycle(ap("My Net-5G", CAFE.BSSID, "", -55, 2437));
		fix(51.50073, -0.12463, 0, 0);
		cycle(ap("My Net-5G", CAFE.BSSID, "", -40, 2437));
		fix(48.85837, 2.29448, 0, 0);
		cycle(ap("My Net-5G", CAFE.BSSID, "", -50, 2437));
		WifiScan.WifiScanResult e=app.hash.get(CAFE.BSSID);
		assertEquals("MyNet5G", e.SSID);
		assertEquals(51.50073, e.lat, 0);
		assertEquals("SIGNAL: -40 db", text(tap(1), R.id.signal));
	}

	@Test
	public void reloadRestoresFrequencyAndPositionAndSkipsBadLines() throws Exception {
		launch();
		// Frequency is saved in GHz and expected back in MHz. A 0.0,0.0 position is expected to
		// load as no fix. The two-field line is skipped.
		write("wifiScan.csv", HEADER+"02:00:00:00:00:01\tCafeGuest\t[ESS]\t-48\t2.437\t6\t0.0\t0.0\t1\t0.0\t0.0\n"
			+"broken\tline\n"
			+"02:00:00:00:00:02\tHome5G\t[WPA2]\t-67\t5.18\t0\t51.5\t-0.12\t1\t0.0\t0.0\n");
		app.preloadHash();
		assertEquals(2, app.hash.size());
		assertEquals(2437.0, app.hash.get(CAFE.BSSID).frequency, 0.01);
		assertFalse(app.hash.get(CAFE.BSSID).locGood);
		assertTrue(app.hash.get(HOME.BSSID).locGood);
		assertTrue(app.hash.get(HOME.BSSID).encrypted);
		assertFalse(app.hash.get(CAFE.BSSID).encrypted);
	}
}
