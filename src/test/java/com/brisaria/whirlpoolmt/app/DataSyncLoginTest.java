/*
 * Walks through login, logout and login again, with each step depending on the one before. The
 * first stored user leads to job 99926's sync, and DROP_ALL_TABLE then empties the database.
 * CHANGE_JAVA_CONFIGURATION with enableSqliteConnection brings back the AppsJobs table.
 * START_BACKGROUND_DATASYNC_ON_LOGIN then reloads ProductMaster without waiting for the ten-minute
 * interval.
 */
package com.brisaria.whirlpoolmt.app;

import static com.brisaria.whirlpoolmt.app.BackgroundDataSyncTest.page;
import static com.brisaria.whirlpoolmt.app.BackgroundDataSyncTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisaria.whirlpoolmt.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Logout (DROP_ALL_TABLE), CHANGE_JAVA_CONFIGURATION and START_BACKGROUND_DATASYNC_ON_LOGIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class DataSyncLoginTest {
    /**
     * IF NOT EXISTS lets the same statement run both before and after the logout.
     */
    private static final String APP_DATA = "{'query':'CREATE TABLE IF NOT EXISTS application_data(property TEXT PRIMARY KEY, value TEXT)',"
            + "'indexRequired':false,'indexName':'','indexCols':''}";

    @Test
    public void loginAfterLogoutTurnsSqliteBackOnAndSyncsAtOnce() throws Exception {
        Path seed = Files.createTempFile("sync", ".json");
        // A run interval of 600000 ms, ten minutes, keeps the scheduled job from syncing again
        // during the test, so the second load can only come from the login call.
        Files.writeString(seed, ("{'tables':{'OptionData':[{'key':'JOBPARAMS','BACKGROUND_JOB_RUN_INTERVAL':600000}],"
                + "'ProductMaster':[{'productCode':'P1'},{'productCode':'P2'},{'productCode':'P3'}]},"
                + "'schemas':{'ProductMaster':'productCode TEXT PRIMARY KEY'}}").replace('\'', '"'));
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        // A client that keeps no tables across a logout: the login sync is forced only then.
        BackendUserDataSynchroniser.CHANGELESS_TABLES_JSO = new JSONObject();
        try {
            Host host = Host.start(null);
            page(host, "CREATE_TABLE", "application_data", APP_DATA, "''");
            page(host, "INSERT_OR_UPDATE", "application_data", "''", "[{'property':'user','value':'u1'}]");
            waitForRows(host, "SELECT * FROM ProductMaster"); // job 99926's first run; the next is 10 minutes away

            page(host, "DROP_ALL_TABLE", "", "''", "''");
            // sqlite_master lists no objects at all, so every table was dropped, the app's own
            // included.
            assertEquals("[]", Database.executeRawQuery("SELECT name FROM sqlite_master").toString());
            String id = host.call("GCMPlugin", "CHANGE_JAVA_CONFIGURATION", "[{\"key\":\"enableSqliteConnection\"}]");
            assertEquals("OK SUCCESS", Host.describe(host.results.get(id).get(0)));
            // AppsJobs comes back while the page's ProductMaster does not, so re-enabling restores
            // only the app's table.
            assertTrue(Database.checkExistingTables("AppsJobs"));
            assertFalse(Database.checkExistingTables("ProductMaster"));

            page(host, "CREATE_TABLE", "application_data", APP_DATA, "''");
            // isLoggedOut set to true marks this login as following a logout.
            page(host, "INSERT_OR_UPDATE", "application_data", "''", "[{'property':'user','value':'u1'},{'property':'isLoggedOut','value':'true'}]");
            id = host.call("GCMPlugin", "START_BACKGROUND_DATASYNC_ON_LOGIN", "[]");
            assertEquals("OK SUCCESS", Host.describe(host.results.get(id).get(0)));
            waitForRows(host, "SELECT * FROM ProductMaster");
            assertEquals(3, Database.getCount("ProductMaster", ""));
        } finally {
            srv.stop();
        }
    }
}
