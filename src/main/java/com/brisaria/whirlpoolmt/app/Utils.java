/*
 * Small static helpers: millisecond-to-date formatting, a log-retention cutoff, a JSON key filter
 * and a closer that swallows errors. The date helpers print any exception and return null instead
 * of throwing.
 */
package com.brisaria.whirlpoolmt.app;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Formats a millisecond string as dd-MM-yyyy in the device's default time zone; for example,
     * "0" gives "01-01-1970" when that zone is UTC. A null or non-numeric input returns null.
     */
    public static String milliSecToDate(String milliSeconds) {

        String date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(Long.valueOf(milliSeconds));
            date = formatter.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String currentTimeInReadFormat(){
        String date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        try {
            date = formatter.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Changes the calendar passed in and returns that same object.
     */
    private static Calendar clearTimes(Calendar c) {

        //keeping only year, month and day
        c.set(Calendar.HOUR_OF_DAY, 0);      // set hour to midnight
        c.set(Calendar.MINUTE, 0);           // set minute to zero
        c.set(Calendar.SECOND, 0);           // set second to zero
        c.set(Calendar.MILLISECOND, 0);      // set millisecond to zero
        return c;
    }


    /**
     * Steps back LOGS_KEEPING_DURATION days, then truncates to local midnight. For example, with a
     * duration of 7, an input on the 10th at 15:30 gives the milliseconds for the 3rd at 00:00, as
     * a string.
     */
    public static String getTimeInMilliToDelete(String milliSeconds) {
        Calendar calendar = Calendar.getInstance();

        String date = null;
        try {
            calendar.setTimeInMillis(Long.valueOf(milliSeconds));
            calendar.add(Calendar.DAY_OF_YEAR, -Constants.LOGS_KEEPING_DURATION);
            calendar = clearTimes(calendar);
            date = calendar.getTimeInMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Changes the object in place so that only allowedKeyName remains. Taking names() before the
     * loop allows keys to be removed while iterating. A null object is returned as null.
     */
    public static JSONObject removeOtherKeys(JSONObject jsonObject, String allowedKeyName) throws JSONException {

        if (jsonObject != null) {
            JSONArray names = jsonObject.names();
            // names() is null for an object without keys
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    if (!allowedKeyName.equals(names.getString(i))) {
                        jsonObject.remove(names.getString(i));
                    }
                }
            }
        }
        return jsonObject;
    }

    /**
     * Each stream is closed on its own: null entries are skipped, and one failing close does not
     * stop the rest.
     */
    public static  void closeTheResorceStream(Closeable... closeables) {

        if(closeables!=null){
            for(int i=0;i<closeables.length;i++){
                try {

                    if(closeables[i]!=null){
                        closeables[i].close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
}
