/*
 * Exercises the page's local SQLite store through the GCMPlugin JAVADB action in an app run under
 * Robolectric, each request going through a Host and answering as "STATUS message". Each test logs
 * a user in with start(), then sends requests built by db(), and some tests seed or check tables
 * directly through Database. Asynchronous requests finish on the AsyncTask executor, so tests wait
 * for them by polling for a row or a flag. Constants.isSqliteEnabled is static and shared by every
 * test in the JVM, which is why the @After hook turns it back on.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brisaria.whirlpoolmt.db.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

/** Issue 7: the page's local database through GCMPlugin's JAVADB action. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class LocalDatabaseTest {
    /**
     * IF NOT EXISTS lets tests create the table again without failing, and the code primary key is
     * what lets INSERT_OR_UPDATE replace row O2 instead of adding a second one.
     */
    private static final String OUTLETS = "CREATE TABLE IF NOT EXISTS Outlets (code TEXT PRIMARY KEY, name TEXT, city TEXT)";
    private Host host;

    /**
     * Drop-all requests leave isSqliteEnabled false, and the static value would otherwise carry
     * into later tests.
     */
    @After
    public void sqliteOn() {
        Constants.isSqliteEnabled = true;
    }

    /** Starts the app with a user logged in, as the page does before it keeps data. */
    private void start() throws Exception {
        host = Host.start(null);
        // The seven strings are the user action's argument list; its answer is not read.
        host.call("GCMPlugin", "user", "[\"u1\",\"pw1\",\"30\",\"a\",\"k\",\"c\",\"u\"]");
    }

    /** One JAVADB request; returns its first result as "STATUS message". */
    private String db(String methodName, String tableName, Object condition, Object data) throws Exception {
        // org.json's put removes the key when the value is null, so passing null for condition or
        // data leaves that key out of the request, which the second test relies on.
        JSONObject request = new JSONObject().put("methodName", methodName).put("tableName", tableName)
                .put("condition", condition).put("data", data);
        String callbackId = host.call("GCMPlugin", "JAVADB", new JSONArray().put(request).toString());
        // Only the first result of the callback is read; any later results for the same request
        // are ignored.
        return Host.describe(host.results.get(callbackId).get(0));
    }

    /**
     * org.json accepts unquoted keys and values, so the short row literals below parse as strings.
     */
    private static JSONArray rows(String json) throws Exception {
        return new JSONArray(json);
    }

    @Test
    public void pageKeepsItsTablesThroughJavaDb() throws Exception {
        start();
        JSONObject create = new JSONObject().put("query", OUTLETS).put("indexRequired", true).put("indexName", "IDX_CITY")
                .put("indexCols", "city");
        assertEquals("OK true", db("CREATE_TABLE", "Outlets", create, ""));
        // The answer to INSERT is the number of rows written, here 2.
        assertEquals("OK 2", db("INSERT", "Outlets", "", rows("[{code:O1,name:A,city:Pune},{code:O2,name:B,city:Pune}]")));
        db("INSERT_OR_UPDATE", "Outlets", "", rows("[{code:O2,name:B2,city:Goa},{code:O3,name:C,city:Agra}]"));
        db("INSERT_DATA_ASYNC", "Outlets", "", new JSONObject("{code:O4,name:D,city:Agra}"));
        host.awaitRow("Outlets", "WHERE code='O4'"); // the async insert runs on the app's AsyncTask executor
        db("UPDATE_BASED_ON_COLUMNNAME_COLUMNVALUE", "Outlets", new JSONObject("{columnName:code,columnValue:O1}"),
                new JSONObject("{city:Panaji}"));
        // The condition is a raw SQL suffix: both O3 and O4 are in Agra and both are renamed, but
        // O3 is deleted next, so only O4 shows "Agra outlet" in the read below.
        db("UPDATE_WITH_CONDITION", "Outlets", "WHERE city='Agra'", new JSONObject("{name:'Agra outlet'}"));
        assertEquals("OK SUCCESS", db("DELETE", "Outlets", "WHERE code='O3'", ""));
        // Traced result: O1 keeps name A and gets city Panaji, O2 was replaced by B2/Goa, and O4
        // comes from the async insert plus the Agra rename.
        assertEquals("OK [{\"code\":\"O1\",\"name\":\"A\",\"city\":\"Panaji\"},{\"code\":\"O2\",\"name\":\"B2\",\"city\":\"Goa\"},"
                + "{\"code\":\"O4\",\"name\":\"Agra outlet\",\"city\":\"Agra\"}]", db("READ_RECORDS", "Outlets", "ORDER BY code", ""));
        // RAW_QUERY takes the whole statement in condition and ignores the empty table name; the
        // count comes back as the string "1".
        assertEquals("OK [{\"n\":\"1\"}]", db("RAW_QUERY", "", "SELECT COUNT(*) AS n FROM Outlets WHERE city='Goa'", ""));
        assertEquals("OK SUCCESS", db("DROP_TABLE", "Outlets", "", ""));
        assertEquals("OK false", db("CHECK_TABLE_EXIST_OR_NOT", "Outlets", "", ""));
    }

    @Test
    public void requestsLeaveOutKeysTheyDoNotUseAndLeaveNoCursorOpen() throws Exception {
        start();
        Database.execSQL(OUTLETS);
        db("INSERT_DATA_ASYNC", "Outlets", null, new JSONObject("{code:O1,name:A,city:Pune}")); // no condition key
        host.awaitRow("Outlets", "WHERE code='O1'");
        // Reset here so only the READ_RECORDS call below is checked for unclosed cursors.
        ShadowCloseGuard.reset();
        assertEquals("OK [{\"code\":\"O1\",\"name\":\"A\",\"city\":\"Pune\"}]", db("READ_RECORDS", "Outlets", null, null)); // all rows
        assertEquals("[]", ShadowCloseGuard.getErrors().toString()); // the query's cursor was closed
        db("DROP_ALL_TABLE_ASYNC", "", "", null); // no data key
        // Polls up to 20 seconds, in 100 ms steps, for the async drop to turn SQLite off.
        for (long end = System.currentTimeMillis() + 20000; Constants.isSqliteEnabled && System.currentTimeMillis() < end;) host.waitFor(100);
        assertFalse(Constants.isSqliteEnabled); // the tables were dropped
        // SQLite must be enabled again before further requests can see the database.
        host.call("GCMPlugin", "CHANGE_JAVA_CONFIGURATION", "[{\"key\":\"enableSqliteConnection\"}]");
        assertEquals("OK false", db("CHECK_TABLE_EXIST_OR_NOT", "Outlets", "", ""));
    }

    @Test
    public void unknownMethodChangesNothingAndQuotesStayInsideValues() throws Exception {
        start();
        Database.execSQL(OUTLETS);
        // The code value holds an apostrophe that must survive into the stored row.
        db("INSERT", "Outlets", "", rows("[{code:\"O'1\",name:A,city:Pune}]"));
        // An unknown method answers OK with an empty message and leaves the row alone, as the
        // later read shows.
        assertEquals("OK ", db("DELETE_EVERYTHING", "Outlets", "", ""));
        // The condition names the key column; the row is matched on code and only name changes, so
        // city stays Pune.
        db("UPDATE_BASED_ON_PRIMARY_KEY", "Outlets", "code", rows("[{code:\"O'1\",name:\"O'Brien's\"}]"));
        assertEquals("OK [{\"code\":\"O'1\",\"name\":\"O'Brien's\",\"city\":\"Pune\"}]", db("READ_RECORDS", "Outlets", "", ""));
    }

    @Test
    public void dropAllKeepsChangelessTablesEmptiesSchemaTablesAndTurnsSqliteOff() throws Exception {
        start();
        Database.execSQL("CREATE TABLE OutletMaster (outletCode TEXT PRIMARY KEY, outletName TEXT)");
        Database.execSQL("INSERT INTO OutletMaster VALUES ('O1', 'Alpha')");
        Database.execSQL("CREATE TABLE Scratch (k TEXT)");
        // AppsJobs is not created here, so it already exists in the app's database.
        Database.execSQL("INSERT INTO AppsJobs (reqId, status) VALUES ('R1', 'Pending')");
        assertEquals("OK SUCCESS", db("DROP_ALL_TABLE", "", "", ""));
        // While SQLite is off, the query reports no rows even though OutletMaster still holds one,
        // as the read after re-enabling shows.
        assertEquals("OK []", db("RAW_QUERY", "", "SELECT * FROM OutletMaster", ""));
        host.call("GCMPlugin", "CHANGE_JAVA_CONFIGURATION", "[{\"key\":\"enableSqliteConnection\"}]");
        assertEquals("OK [{\"outletCode\":\"O1\",\"outletName\":\"Alpha\"}]", db("RAW_QUERY", "", "SELECT * FROM OutletMaster", ""));
        assertEquals("OK true", db("CHECK_TABLE_EXIST_OR_NOT", "AppsJobs", "", ""));
        // AppsJobs survives the drop but is emptied, while Scratch is dropped entirely.
        assertEquals(0, Database.getCount("AppsJobs", ""));
        assertEquals("OK false", db("CHECK_TABLE_EXIST_OR_NOT", "Scratch", "", ""));
    }
}
