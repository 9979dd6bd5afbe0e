/*
 * Tests the station queries the page makes through the `mminder` bridge. Each test launches
 * MainActivity and calls mmDBOpen first, which also fills the database on its first run. Queries
 * return JSON arrays of row objects, and column() flattens one field of those rows into a
 * comma-joined string so order and content are checked in a single assertion.
 */
package com.ralnerel.metrominder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The page's station data calls through `mminder`. */
@RunWith(RobolectricTestRunner.class)
public class StationDataTest {
	private MainActivity activity;
	private WebAppInterface mminder;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mminder = (WebAppInterface) shadowOf(activity.homeWebView).getJavascriptInterface("mminder");
		mminder.mmDBOpen();
	}

	/**
	 * Values are read with getString, so numbers compare as text such as "10"; an empty array
	 * gives "".
	 */
	private static String column(String json, String name) throws Exception {
		JSONArray rows = new JSONArray(json);
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			values.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(name));
		}
		return values.toString();
	}

	@Test
	public void databaseIsFilledOnceAndReopens() throws Exception {
		// The preference "mmLocalDatabaseLoaded" set to "1" marks the database as filled, and
		// there are 10 rows in each table.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("mmLocalDatabaseLoaded", null));
		assertEquals("10", column(mminder.runQuery("SELECT count(*) AS n FROM stations"), "n"));
		assertEquals("10", column(mminder.runQuery("SELECT count(*) AS n FROM stationSequences"), "n"));
		assertEquals("1001", column(mminder.runQuery("SELECT station_id FROM station_ids WHERE stationCode = 'A03'"), "station_id"));
		// getStationList still answers after mmDBClose. A second close and reopen leaves
		// station_ids at 10 rows, so reopening does not add the data again.
		mminder.mmDBClose();
		assertEquals("A03,A02,A01,B01,B02", column(mminder.getStationList("Red"), "stationCode"));
		mminder.mmDBClose();
		mminder.mmDBOpen();
		assertEquals("10", column(mminder.runQuery("SELECT count(*) AS n FROM station_ids"), "n"));
	}

	@Test
	public void stationListsFollowTheLineOrAllByName() throws Exception {
		// A line's stations come in their sequence order, while "All stations" is sorted by name
		// and keeps both Metro Center rows.
		assertEquals("A03,A02,A01,B01,B02", column(mminder.getStationList("Red"), "stationCode"));
		assertEquals("Dupont Circle,Farragut North,Farragut West,Federal Triangle,Foggy Bottom,Gallery Place,"
				+ "Judiciary Square,McPherson Square,Metro Center,Metro Center",
				column(mminder.getStationList("All stations"), "stationName"));
	}

	@Test
	public void lineDetailsAndTripsJoinStationsInSequence() throws Exception {
		// Line details join stations with their sequence. The fourth row, C01, carries its
		// transfer station A01, that station's line code and the minutes to the previous stop.
		String details = mminder.getLineDetails("Orange");
		assertEquals("C04,C03,C02,C01,D01", column(details, "stationCode"));
		assertEquals("1,2,3,4,5", column(details, "stationSequence"));
		JSONObject transfer = new JSONArray(details).getJSONObject(3);
		assertEquals("A01", transfer.getString("stationTogether1"));
		assertEquals("OR", transfer.getString("LineCode1"));
		assertEquals("2", transfer.getString("timeToPreviousStation"));
		// A trip from the first to the last station of the Orange line returns the same JSON as
		// the line details. A query with no match returns "[]".
		assertEquals(details, mminder.getTripSummaryData("", "Orange", "C04", "D01"));
		assertEquals("[]", mminder.runQuery("SELECT * FROM stations WHERE stationCode = 'Z99'"));
	}

	@Test
	public void storedItemsAndToasts() {
		// Stored items read back as written, and a missing key gives null. The toast appears only
		// after the main looper runs.
		mminder.setItem("alertSound", "rapidbeeps.mp3");
		assertEquals("rapidbeeps.mp3", mminder.getItem("alertSound"));
		assertNull(mminder.getItem("neverStored"));
		mminder.showToast("Trip cancelled");
		ShadowLooper.idleMainLooper();
		assertEquals("Trip cancelled", ShadowToast.getTextOfLatestToast());
	}
}
