package com.velrizo.wifiscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: launches the app as Android does, from its launcher entry, with Robolectric
 * standing in for the phone, lets a few scan cycles run and stops it so that it saves its files.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Context context=RuntimeEnvironment.getApplication();
		Intent launch=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main=Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller=Robolectric.buildActivity(main, launch).create().start().resume();
		Activity app=controller.get();
		System.out.println(app.getTitle());

		// the phone's radio, as Robolectric stands in for it, hears two access points
		shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(WifiScanTest.CAFE, WifiScanTest.HOME));

		for (int cycle=1; cycle<=3; cycle++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("cycle "+cycle+": "+app.getTitle());
			ListAdapter rows=((ListActivity)app).getListAdapter();
			for (int row=0; row<rows.getCount(); row++)
				System.out.println("  "+rows.getItem(row).toString().replace("\n", " | "));
		}
		controller.pause().stop();
		System.out.println("saved /sdcard/wifiScan/wifiScan.csv and /sdcard/wifiScan/wifiScan.kml");
	}
}
