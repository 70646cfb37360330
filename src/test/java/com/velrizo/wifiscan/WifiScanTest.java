package com.velrizo.wifiscan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
	@Test
	public void launchShowsScanning() {
		WifiScan app=Robolectric.buildActivity(WifiScan.class).create().start().resume().get();
		assertEquals("Scanning...", app.getListAdapter().getItem(0));
	}
}
