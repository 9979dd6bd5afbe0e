/*
 * Builds and fills the app's local SQLite database of stations, station ids and per-route station
 * sequences from a bundled JSON asset. The SQLiteOpenHelper framework calls onCreate on a device
 * with no database file and onUpgrade when DATABASE_VERSION exceeds the stored version. Both read
 * the asset through ReadJsonFile, using the Context kept at construction. After a full load,
 * onCreate records in default shared preferences that the data is present.
 */
package com.ralnerel.metrominder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMDBOpenHelper extends SQLiteOpenHelper{
    /**
     * Raising this number makes the framework run onUpgrade, not onCreate, on devices that already
     * have the database.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "mminderDB2002";
    /**
     * Kept because onCreate and onUpgrade receive only the database, yet they need a Context to
     * open assets and shared preferences.
     */
    private Context saveContext;
    private static final String MMTABLE_CREATE =
        "CREATE TABLE stations(stationCode TEXT NOT NULL PRIMARY KEY, " + 
        "stationName TEXT, " +
        "longitude FLOAT, " +
        "lattitude FLOAT, " +
        "LineCode1 TEXT, " +
        "LineCode2 TEXT, " +
        "LineCode3 TEXT, " +
        "LineCode4 TEXT, " +
        "stationTogether1 TEXT, " +
        "stationTogether2 TEXT, " + 
        "zipCode TEXT);" +
        "CREATE TABLE station_ids(stationCode TEXT NOT NULL PRIMARY KEY, " + 
        "stationName TEXT, " +
        "station_id TEXT);" + 
        "CREATE TABLE stationSequences(route_short_name TEXT NOT NULL, " + 
        "stationCode TEXT NOT NULL, " + 
        "stationSequence INTEGER, " + 
        "stationName TEXT, " + 
        "timeToNextStation INTEGER, " +
        "timeToPreviousStation INTEGER, " +
        "PRIMARY KEY(route_short_name, stationCode)";
    /**
     * Construction does not open the database; onCreate or onUpgrade run only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    MMDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        saveContext = context;
    }
    public void onCreate(SQLiteDatabase db) {
        // The three tables are created before the JSON is read, so they exist even if parsing
        // later fails.
        db.execSQL("CREATE TABLE stations(stationCode TEXT NOT NULL PRIMARY KEY, stationName TEXT, longitude FLOAT, lattitude FLOAT, LineCode1 TEXT, LineCode2 TEXT, LineCode3 TEXT, LineCode4 TEXT, stationTogether1 TEXT, stationTogether2 TEXT, zipCode TEXT);");
        db.execSQL("CREATE TABLE station_ids(stationCode TEXT NOT NULL PRIMARY KEY, stationName TEXT, station_id TEXT);");
        db.execSQL("CREATE TABLE stationSequences(route_short_name TEXT NOT NULL, stationCode TEXT NOT NULL, stationSequence INTEGER, stationName TEXT, timeToNextStation INTEGER, timeToPreviousStation INTEGER, PRIMARY KEY(route_short_name, stationCode));");
        String JsonString = ReadJsonFile("www/mmStationData.json", saveContext);
		JSONObject json_data;
	    try {
	    	json_data = new JSONObject(JsonString);
	        JSONArray stationSeqs = json_data.getJSONArray("stationSequences");
	        // One ContentValues per table is reused across rows; every key is put again on each
	        // pass, so each insert sees only the current row's values.
	        ContentValues sequenceValues = new ContentValues();
	        for(int i=0; i<stationSeqs.length(); i++) {
	        	JSONObject stationSeq = stationSeqs.getJSONObject(i);
	        	sequenceValues.put("route_short_name", stationSeq.getString("route_short_name"));
	    		sequenceValues.put("stationCode", stationSeq.getString("stationCode"));
	    		// Numbers arrive as strings from getString; SQLite's column affinity converts
	    		// numeric text to INTEGER here and to REAL for the FLOAT columns.
	    		sequenceValues.put("stationSequence", stationSeq.getString("stationSequence"));
	    		sequenceValues.put("stationName", stationSeq.getString("stationName"));
	    		sequenceValues.put("timeToNextStation", stationSeq.getString("timeToNextStation"));
	    		sequenceValues.put("timeToPreviousStation", stationSeq.getString("timeToPreviousStation"));
	    		// insert returns -1 rather than throwing when a row breaks the primary key, so for
	    		// a duplicate (route_short_name, stationCode) pair the first row stays and the
	    		// loop continues.
	    		db.insert("stationSequences", null, sequenceValues);    
	        }
	        JSONArray stations = json_data.getJSONArray("stations");
	        ContentValues stationValues = new ContentValues();
	        for(int j=0; j<stations.length(); j++) {
	            JSONObject station = stations.getJSONObject(j);
	    		stationValues.put("stationCode", station.getString("stationCode"));
	    		stationValues.put("stationName", station.getString("stationName"));
	    		stationValues.put("longitude", station.getString("longitude"));
	    		stationValues.put("lattitude", station.getString("lattitude"));
	    		stationValues.put("LineCode1", station.getString("LineCode1"));
	    		stationValues.put("LineCode2", station.getString("LineCode2"));
	    		stationValues.put("LineCode3", station.getString("LineCode3"));
	    		stationValues.put("LineCode4", station.getString("LineCode4"));
	    		stationValues.put("stationTogether1", station.getString("stationTogether1"));
	    		stationValues.put("stationTogether2", station.getString("stationTogether2"));
	    		stationValues.put("zipCode", station.getString("zipCode"));
	    		db.insert("stations", null, stationValues);
	        }
	        JSONArray stationIds = json_data.getJSONArray("stationIds");
	        ContentValues stationIdValues = new ContentValues();
	        for(int k=0; k<stationIds.length(); k++) {
	        	JSONObject stationId = stationIds.getJSONObject(k);
	    		stationIdValues.put("stationCode", stationId.getString("stationCode"));
	    		stationIdValues.put("stationName", stationId.getString("stationName"));
	    		// The JSON key is stationId, while the column is station_id.
	    		stationIdValues.put("station_id", stationId.getString("stationId"));
	    		db.insert("station_ids", null, stationIdValues);    
		    }
	        // These flags are written only after all three arrays load; a JSONException at any
	        // point skips them and leaves whatever rows were already inserted.
	        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.saveContext).edit();
	        editor.putString("mmLocalDatabaseLoaded", "1");
	        editor.putString("mmLocalDatabaseVersion", "3");
	        editor.commit();
	    } catch (JSONException e1) {
		}	        
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
        int newVersion) {
    	// Re-reads and parses the station asset without running any statement against db, so the
    	// existing tables and rows stay as they were; a parse failure only shows a short toast.
    	String JsonString = ReadJsonFile("www/mmStationData.json", saveContext);
		JSONObject json_data;
	    try {
	    	json_data = new JSONObject(JsonString);

	        JSONArray name_array = json_data.names();
	        JSONArray values_array = json_data.toJSONArray(name_array);
	        for (int i = 0; i < values_array.length(); i++) {
	        }
	    } catch (JSONException e1) {
	        Toast.makeText(saveContext, "fail", Toast.LENGTH_SHORT).show();
		}	     
    }
    /**
     * Returns the asset text with line breaks dropped, since readLine strips them; JSON stays
     * valid because newlines are only whitespace there. Any read error is swallowed, so the caller
     * gets whatever was read before it, which then fails JSON parsing if incomplete.
     */
    public String ReadJsonFile(String file, Context saveContext) {
  	  InputStream AssetInputStream = null;
  	  InputStreamReader AssetInputStreamReader = null;
  	  BufferedReader AssetBufferedReader = null;
  	  StringBuilder ReturnString = new StringBuilder();
  	  try {
  	         AssetInputStream = saveContext.getResources().getAssets().open("www/mmStationData.json");
  	         AssetInputStreamReader = new InputStreamReader(AssetInputStream);
  	         AssetBufferedReader = new BufferedReader(AssetInputStreamReader);
  	         String line;
  	         while ((line = AssetBufferedReader.readLine()) != null) 
  	             ReturnString.append(line);
  	  }catch(Exception e){
  	    e.getMessage();
  	  }finally {
  	             try {
  	                     // Any exception while closing is ignored, so the collected text is still
  	                     // returned.
  	                     if (AssetInputStreamReader != null)
  	                     AssetInputStreamReader.close();
  	                     if (AssetInputStream != null)
  	                     AssetInputStream.close();
  	                     if (AssetBufferedReader != null)
  	                     AssetBufferedReader.close();
  	             } catch (Exception e) {
  	             e.getMessage();
  	     }
  	  }
  	  return ReturnString.toString();
  	} 

}
