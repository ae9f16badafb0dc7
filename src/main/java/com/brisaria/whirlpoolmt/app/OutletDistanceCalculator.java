/*
 * For each table listed in the "AUTOMATIC_DISTANCE_CALCULATOR_IN" property, computes how far every
 * row with coordinates lies from the last position in SingletonGtrStr and writes it back into a
 * "distance" column, in kilometres as text with at most two decimals. runSorting first calls
 * findPK, which also records whether that column exists, then adds the column if needed, reads the
 * rows and hands them to findDistance, which updates them one by one. Tables without a primary key
 * are left untouched.
 */
package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutletDistanceCalculator {

    private LatLng currentLocation;
    private static DecimalFormat df2 = new DecimalFormat(".##");
    private boolean distanceColumnExist;

    /**
     * Table names come from a comma-separated property and are used untrimmed; returns true
     * whenever the property is present, even if some tables fail.
     */
    public boolean isEligibleToRun() {
        String tables =	ReadPropertyFile.getAllProperty().optString("AUTOMATIC_DISTANCE_CALCULATOR_IN", null);
        if(tables != null) {
            String tblArr[] = tables.split(",");
            for(String tbl : tblArr) {
                runSorting(tbl);
            }
            return true;
        }
        return false;
    }

    public void runSorting(String table) {
        // findPK must run before checkOrAddDistanceColumn, since it sets distanceColumnExist for
        // this table.
        List<String> primaryKey = findPK(table);
        if(primaryKey.size() > 0) {
            checkOrAddDistanceColumn(table);
            // Skips rows whose latitude or longitude is null or empty.
            Object outletsData = Database.executeRawQuery("SELECT * FROM "+table+" WHERE latitude IS NOT NULL AND latitude !='' AND longitude IS NOT NULL AND longitude !=''");
            try {
                JsonParser parser = new JsonParser();
                // The Gson parse only checks for a non-empty array; the org.json copy is the one
                // findDistance edits.
                JsonArray arr = parser.parse(outletsData.toString()).getAsJsonArray();
                JSONArray jArray = new JSONArray(outletsData.toString());
                if(arr.size() > 0) {
                    findDistance(jArray, primaryKey, table);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    public JSONObject getCurrentLocation() throws JSONException {
        SingletonGtrStr singleton = SingletonGtrStr.getInstance();
        JSONObject currentLocation = new JSONObject();
        currentLocation.put("latitude", "" + singleton.getLatitude());
        currentLocation.put("longitude", "" + singleton.getLongitude());
        return currentLocation;
    }
    private void findDistance(JSONArray outlets, List<String> primaryKeys, String table) throws JSONException, ParseException {
        double latitude1, longitude1, latitude2, longitude2, distance;
        // The current position is read once per table; while its latitude is 0, taken as no fix
        // yet, no row is updated.
        latitude1 = Double.parseDouble(getCurrentLocation().getString("latitude"));
        longitude1 = Double.parseDouble(getCurrentLocation().getString("longitude"));
        for (int i = 0; i < outlets.length(); i++) {
            if (latitude1 != 0) {
                JSONObject outlet = outlets.getJSONObject(i);
                latitude2 = Double.parseDouble(outlet.getString("latitude"));
                longitude2 = Double.parseDouble(outlet.getString("longitude"));
                Double distanceBetween = distance(latitude1, longitude1, latitude2, longitude2);
                // Metres become kilometres under the ".##" pattern: 111189.6 m gives "111.19", and
                // 500 m gives ".5" with no leading zero.
                outlet.put("distance", ""+ df2.format(distanceBetween / 1000));
                JSONArray outletUpdate = new JSONArray();
                outletUpdate.put(outlet);
                // Each row is written back alone as a one-element array.
                long inserted = Database.insertOrUpdate(table, outletUpdate);
                if(inserted != -1) {
                    System.out.println("Outlet Successfully Updated");
                }

            }
        }
    }
    private List findPK(String tableName) {
        Object tableInfo = Database.executeRawQuery("pragma table_info(" + tableName + ");");
        List primaryKey = new ArrayList();
        distanceColumnExist = false;
        try {
            JSONArray jArray = new JSONArray(tableInfo.toString());
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject tableStructure = jArray.getJSONObject(i);
                    // SQLite's table_info numbers key columns from 1 by position, so for a
                    // composite key only the first column is collected.
                    if (tableStructure.getString("pk").equalsIgnoreCase("1")) {
                        primaryKey.add(tableStructure.getString("name"));
                    }
                    if(tableStructure.getString("name").equalsIgnoreCase("distance")) {
                        distanceColumnExist = true;
                    }
                }
            }
        } catch (JSONException e) {

            System.out.println(e.getMessage());
        }
        return primaryKey;
    }
    private void checkOrAddDistanceColumn(String table) {
        if(!distanceColumnExist) {
            String query = "ALTER TABLE "+table+" ADD COLUMN distance REAL DEFAULT 'NA';";
            Database.executeRawQuery(query);
        }
    }

    /**
     * Spherical law of cosines: the central angle in degrees times 60 × 1.1515 gives statute
     * miles, then × 1.609344 × 1000 gives metres. One degree of arc yields 69.09 miles, 111.19 km,
     * about 111190 m.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine of a zero distance just above 1, where acos gives NaN.
        dist = Math.acos(Math.min(dist, 1.0));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344 *1000;
        return (dist);
    }
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
