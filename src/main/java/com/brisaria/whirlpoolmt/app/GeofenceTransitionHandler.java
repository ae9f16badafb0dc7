/*
 * Tracks a user's presence at an outlet from geofence enter and exit events, each given as a
 * string "user@@outletCode@@outletName". An enter event stores its arrival time as a row in
 * geofenceTable. The matching exit event reads that row and measures the stay in seconds. It then
 * queues a JSON upload job through JobsQueue: "Pending" if the stay meets
 * Constants.MIN_TIME_IN_OUTLET, "Discarded" otherwise. Either way it deletes the row, so the next
 * enter starts a new visit. The minimum stay comes from constantTable, which HttpAsyncTask fills
 * from the server.
 */
package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Handles the logic for geofencing outlets and syncing of data
public class GeofenceTransitionHandler
{

    /**
     * Runs once, when the class is first initialized: it ensures the visit table exists and loads
     * the minimum stay. Later changes to constantTable are not reread here.
     */
    static
    {
        Database.createNewTables("CREATE TABLE IF NOT EXISTS geofenceTable(Id TEXT PRIMARY KEY, userName TEXT,outletCode TEXT,outletName Text,enteredTime TEXT)", true,
                "ID", "geofenceTable", "Id");

        // Only the first constantTable row is checked. If that row holds another identifier,
        // MIN_TIME_IN_OUTLET keeps whatever value it already had.
        JSONArray minTimeArray = Database.readRecords("constantTable","");

        if (minTimeArray != null && minTimeArray.length() > 0)
        {
            try
            {
                JSONObject jsonObject = minTimeArray.getJSONObject(0);

                if (jsonObject.has("Identifier"))
                {
                    String identifier = jsonObject.getString("Identifier");

                    if (identifier.equals("MIN_TIME_IN_OUTLET"))
                    {
                        // The stored value is text, so a non-numeric value throws here. The empty
                        // catch below then leaves the existing constant in place.
                        Constants.MIN_TIME_IN_OUTLET = Integer.parseInt(jsonObject.getString("value"));
                    }
                }

            }
            catch (Exception e)
            {
            }

        }
    }

    // Escapes single quotes so a value can be placed inside an SQL string literal
    private static String escapeSql(String value)
    {
        // Doubles each single quote, so "O'Neil" becomes "O''Neil" inside the quoted literals
        // built below. The value must be non-null.
        return value.replace("'", "''");
    }

    //-------------------------------------------------------------------------------//
    //								Handle when user enters store                    //
    //-------------------------------------------------------------------------------//
    public synchronized String handleEnterTransition(String transition )
    {
        // A null transition skips every database step and falls through to "EMPTY".
        if (transition != null)
        {
            //check if proximal area exists or not.

            JSONArray retrieveArray = Database.readRecords("geofenceTable", "WHERE " +
                    "userName = '" + escapeSql(transition.split("@@")[0]) + "' and " +
                    "outletCode = '" + escapeSql(transition.split("@@")[1]) + "'");

            // if retrieve array is null, if means user didn't enter in this proximal area before, Therefore entering...!!!!
            // or if it is not null but has old time, then too enter
            // else do nothing, as user has to stay in store longer, to sync his data,

            try
            {
                // There is no earlier visit for this user and outlet, so it records one. The Id is
                // the whole transition string, and the entry time is stored as epoch milliseconds
                // in text form.
                if (retrieveArray == null || retrieveArray.length() == 0)
                {
                    //enter
                    Database.execSQL("INSERT OR REPLACE INTO geofenceTable (Id, " +
                            "userName, " +
                            "outletCode, " +
                            "outletName, " +
                            "enteredTime) VALUES ('" + escapeSql(transition) + "', '"
                            + escapeSql(transition.split("@@")[0]) + "','"
                            + escapeSql(transition.split("@@")[1]) + "','"
                            + escapeSql(transition.split("@@")[2]) + "','"
                            + String.valueOf(System.currentTimeMillis()) + "')");

                    // Returning the transition itself tells the caller a visit was recorded.
                    // "EMPTY" means none was.
                    return transition;
                }
                else if (retrieveArray.length() > 0)
                {
                    // Only the first matching row is used; (userName, outletCode) is expected to
                    // match at most one visit.
                    String enteredTime = retrieveArray.getJSONObject(0).getString("enteredTime");

                    long enteredTimeMillis = Long.valueOf(enteredTime);

                    // The elapsed time is in milliseconds, so Constants.maxTime is compared in
                    // milliseconds. A visit older than that is treated as stale and overwritten
                    // with a fresh entry time. A newer visit is left as is, so repeated enter
                    // events do not reset the clock.
                    if (System.currentTimeMillis() - enteredTimeMillis >= Constants.maxTime)
                    {
                        Database.execSQL("INSERT OR REPLACE INTO geofenceTable (Id, " +
                                "userName, " +
                                "outletCode, " +
                                "outletName, " +
                                "enteredTime) VALUES ('" + escapeSql(transition) + "', '"
                                + escapeSql(transition.split("@@")[0]) + "','"
                                + escapeSql(transition.split("@@")[1]) + "','"
                                + escapeSql(transition.split("@@")[2]) + "','"
                                + String.valueOf(System.currentTimeMillis()) + "')");

                        return transition;
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        // Also returned when an earlier visit is still recent, or when parsing or SQL throws in
        // the try block.
        return "EMPTY";
    }

    //-------------------------------------------------------------------------------//
    //								Handling user exit in store                      //
    //-------------------------------------------------------------------------------//
    public synchronized String handleExitTransition(String transition)
    {
        if (transition != null)
        {

            // All three parts are required, so a transition with fewer than two "@@" separators
            // throws ArrayIndexOutOfBoundsException before any lookup.
            String username   = transition.split("@@")[0];
            String outletCode = transition.split("@@")[1];
            String outletName = transition.split("@@")[2];

            JSONArray retrieveArray = Database.readRecords("geofenceTable", "WHERE " +
                    "userName = '" + escapeSql(username) + "' and " +
                    "outletCode = '" + escapeSql(outletCode) + "'");

            // If no visit row exists, the method skips to the "You've not entered" reply.
            if (retrieveArray != null && retrieveArray.length() > 0)
            {
                try
                {

                    String enteredTime = retrieveArray.getJSONObject(0).getString("enteredTime");

                    long enterTime = Long.valueOf(enteredTime), exitTime = System.currentTimeMillis(), timeSpentInOutlet;

                    timeSpentInOutlet = exitTime - enterTime;

                    // Conversion truncates: an enter at 1,000,000 ms and an exit at 1,599,999 ms
                    // give 599,999 ms, or 599 s. With a minimum of 600 that visit is discarded.
                    timeSpentInOutlet = TimeUnit.MILLISECONDS.toSeconds(timeSpentInOutlet);

                    // The minimum is in seconds. A stay exactly equal to it counts as long enough.
                    if (Constants.MIN_TIME_IN_OUTLET <= timeSpentInOutlet)
                    {
                        //process it
                        JSONObject fieldDataValue1 = new JSONObject();

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                        fieldDataValue1.put("user", username);
                        fieldDataValue1.put("outletCode", outletCode);
                        fieldDataValue1.put("outletName", outletName);
                        fieldDataValue1.put("timeSpentInOutlet", timeSpentInOutlet);
                        fieldDataValue1.put("enteredTime", enteredTime);
                        fieldDataValue1.put("exitTime", String.valueOf(exitTime));
                        fieldDataValue1.put("feature", "GeofenceOutlet");
                        fieldDataValue1.put("component", "GeofenceOutletComp");

                        JSONObject fieldDataHeader1 = new JSONObject();

                        JSONObject reference1 = new JSONObject();

                        // The visit record is nested as a JSON string, not an object. The
                        // "details" field below is serialized the same way, so the payload is
                        // stringified twice.
                        reference1.put("data", String.valueOf(fieldDataValue1));
                        // The reference number is the user plus the current epoch milliseconds, so
                        // two exits by one user in the same millisecond get the same number.
                        reference1.put("referenceNo", username + ":" + (System.currentTimeMillis()));
                        reference1.put("header", String.valueOf(fieldDataHeader1));
                        reference1.put("user", username);

                        JSONArray objects1 = new JSONArray();

                        objects1.put(reference1);

                        JSONObject fieldDataS1 = new JSONObject();

                        fieldDataS1.put("action", "GeoFence Outlet");

                        fieldDataS1.put("date", "" + sdf.format(new Date()));
                        // "date" carries only the day, while "dateToCheck" adds the time of day,
                        // both in local time.
                        fieldDataS1.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                        fieldDataS1.put("docChoice", "Send");
                        fieldDataS1.put("lob", "Whirlpool");
                        fieldDataS1.put("objectClass", "GeoFence Outlet");
                        fieldDataS1.put("organization", "Whirlpool");
                        fieldDataS1.put("upType", "GeoFence Outlet");
                        fieldDataS1.put("objects", objects1);

                        JSONObject sendData1 = new JSONObject();

                        sendData1.put("details", String.valueOf(fieldDataS1));
                        // The target URL is read from the properties file on every exit, so a
                        // missing SERVER_URL only appears at this point.
                        sendData1.put("targetUrl", ReadPropertyFile.getProperty("SERVER_URL") + "/formdata/v2?lob=Whirlpool");
                        sendData1.put("postParametrName", "SimpleUpload");
                        sendData1.put("imageURIAttribute", "null");
                        sendData1.put("date", "" + sdf.format(new Date()));
                        sendData1.put("isEditalbeNode", true);
                        sendData1.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        sendData1.put("upChoice", "Send");
                        sendData1.put("nodeID", "null");
                        sendData1.put("userName", username);
                        sendData1.put("categoryName", "geofenceOutlet");
                        sendData1.put("logCategory", "serializeData");
                        sendData1.put("methodName", "serializeData");
                        sendData1.put("postReqID", "" + System.currentTimeMillis());
                        // "Pending" with upChoice "Send" marks this job for upload. The short-stay
                        // branch uses "Discarded" and "Save" instead.
                        sendData1.put("postStatus", "Pending");
                        sendData1.put("postReason", "N/A");
                        sendData1.put("postBlobUpload", "N/A");
                        sendData1.put("postBlobUploadURL", "N/A");
                        sendData1.put("pKey", "N/A");
                        sendData1.put("fKey", "N/A");
                        sendData1.put("engageStatus", "Y");
                        sendData1.put("engagedAt", "" + System.currentTimeMillis());


                        // The job is queued before the visit row is deleted. An exception in the
                        // delete would leave the row in place even though the job is already
                        // queued.
                        JobsQueue.addJob(sendData1);

                        //remove data from geofence table.
                        Database.delete("geofenceTable",
                                "WHERE " +
                                        "userName = '" + escapeSql(transition.split("@@")[0]) + "' and " +
                                        "outletCode = '" + escapeSql(transition.split("@@")[1]) + "'");

                        // Replies use "@~@" to separate the original transition from a readable
                        // status message.
                        return transition + "@~@ Data sent successfully";

                    }
                    else
                    {
                        // Same payload as the sent branch. Only upChoice, logCategory, postStatus
                        // and postReason differ, so a short visit is still recorded.
                        JSONObject fieldDataValue1 = new JSONObject();

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                        fieldDataValue1.put("user", username);
                        fieldDataValue1.put("outletCode", outletCode);
                        fieldDataValue1.put("outletName", outletName);
                        fieldDataValue1.put("timeSpentInOutlet", timeSpentInOutlet);
                        fieldDataValue1.put("enteredTime", enteredTime);
                        fieldDataValue1.put("exitTime", String.valueOf(exitTime));
                        fieldDataValue1.put("feature", "GeofenceOutlet");
                        fieldDataValue1.put("component", "GeofenceOutletComp");

                        JSONObject fieldDataHeader1 = new JSONObject();

                        JSONObject reference1 = new JSONObject();

                        reference1.put("data", String.valueOf(fieldDataValue1));
                        reference1.put("referenceNo", username + ":" + (System.currentTimeMillis()));
                        reference1.put("header", String.valueOf(fieldDataHeader1));
                        reference1.put("user", username);

                        JSONArray objects1 = new JSONArray();

                        objects1.put(reference1);

                        JSONObject fieldDataS1 = new JSONObject();

                        fieldDataS1.put("action", "GeoFence Outlet");

                        fieldDataS1.put("date", "" + sdf.format(new Date()));
                        fieldDataS1.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                        fieldDataS1.put("docChoice", "Send");
                        fieldDataS1.put("lob", "Whirlpool");
                        fieldDataS1.put("objectClass", "GeoFence Outlet");
                        fieldDataS1.put("organization", "Whirlpool");
                        fieldDataS1.put("upType", "GeoFence Outlet");
                        fieldDataS1.put("objects", objects1);

                        JSONObject sendData1 = new JSONObject();

                        sendData1.put("details", String.valueOf(fieldDataS1));
                        sendData1.put("targetUrl", ReadPropertyFile.getProperty("SERVER_URL") + "/formdata/v2?lob=Whirlpool");
                        sendData1.put("postParametrName", "SimpleUpload");
                        sendData1.put("imageURIAttribute", "null");
                        sendData1.put("date", "" + sdf.format(new Date()));
                        sendData1.put("isEditalbeNode", true);
                        sendData1.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        sendData1.put("upChoice", "Save");
                        sendData1.put("nodeID", "null");
                        sendData1.put("userName", username);
                        sendData1.put("categoryName", "geofenceOutlet");
                        sendData1.put("logCategory", "serializeDataDisc");
                        sendData1.put("methodName", "serializeData");
                        sendData1.put("postReqID", "" + System.currentTimeMillis());
                        sendData1.put("postStatus", "Discarded");
                        // The reason shows whole minutes, rounded down: a minimum of 600 s reads
                        // "10 minutes", and 90 s reads "1 minutes".
                        sendData1.put("postReason", "Exit time is less than " + TimeUnit.SECONDS.toMinutes(Constants.MIN_TIME_IN_OUTLET) + " minutes");
                        sendData1.put("postBlobUpload", "N/A");
                        sendData1.put("postBlobUploadURL", "N/A");
                        sendData1.put("pKey", "N/A");
                        sendData1.put("fKey", "N/A");
                        sendData1.put("engageStatus", "Y");
                        sendData1.put("engagedAt", "" + System.currentTimeMillis());


                        JobsQueue.addJob(sendData1);

                        //remove data from geofence table.
                        Database.delete("geofenceTable",
                                "WHERE " +
                                        "userName = '" + escapeSql(username) + "' and " +
                                        "outletCode = '" + escapeSql(outletCode) + "'");

                        // The row is deleted in this branch too, so leaving early still ends the
                        // visit.
                        return transition + "@~@ Not able to send data, as time spent in store is less than " + TimeUnit.SECONDS.toMinutes(Constants.MIN_TIME_IN_OUTLET) + " minutes";

                    }


                }
                catch (Exception e)
                {
                    // An exception here means no reply is returned from inside the try, so control
                    // falls through to the "not entered" reply even though a row existed.
                    e.printStackTrace();
                }

            }
        }

        // Reached when the transition is null, no visit row exists, or processing threw. A null
        // transition gives "null@~@ You've not entered ".
        return transition + "@~@ You've not entered ";
    }

}
