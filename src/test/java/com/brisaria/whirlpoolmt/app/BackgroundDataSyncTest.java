/*
 * Drives the page's START_BACKGROUND_DATASYNC action through Host and checks its effect on the
 * local Database. The first call runs with nothing listening on port 8765, and the later ones run
 * against a GenericServer seeded from a temp JSON file. The static helpers are reused by the other
 * sync tests. page sends a JAVADB call and asserts an OK result, progressTable creates the
 * DATAPROGRESSREPORT table the sync writes its status into, and waitForRows polls a query until it
 * returns rows. The tables must exist before the first sync, and the server starts only after the
 * failed one.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisaria.whirlpoolmt.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;

import io.hypertrack.smart_scheduler.SmartScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** START_BACKGROUND_DATASYNC: the page's own sync, first with the server down, then up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class BackgroundDataSyncTest {

    @Test
    public void syncWithServerDownKeepsNothingThenDropsAndLoadsForFlaggedUserOnce() throws Exception {
        // Host.start(null) brings up the app, and the half-second wait gives the start time to run
        // before the page's first JAVADB calls.
        Host host = Host.start(null);
        host.waitFor(500);
        progressTable(host);
        page(host, "CREATE_TABLE", "ProductMaster", "{'query':'CREATE TABLE ProductMaster(productCode TEXT PRIMARY KEY, productName TEXT)',"
                + "'indexRequired':false,'indexName':'','indexCols':''}", "''");
        // A stale local row P9. It must survive the sync with the server down, but not the
        // drop-flagged sync, since the expected ProductMaster contents afterwards are only P1 to
        // P3.
        page(host, "INSERT_OR_UPDATE", "ProductMaster", "''", "[{'productCode':'P9','productName':'stale'}]");

        // No server is listening yet; the call still answers OK SUCCESS but records no
        // TABLE_TIMESTAMP row.
        String down = host.call("GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"u2\"]");
        host.waitFor(1500);
        assertEquals("OK SUCCESS", Host.describe(host.results.get(down).get(0)));
        assertEquals("[]", Database.executeRawQuery("SELECT * FROM TABLE_TIMESTAMP").toString());
        // job 99925 could not fetch the job parameters: it asks again in six hours, not every second
        assertEquals(DownloadService.BACKGROUND_JOB_RUNTIME_UPDATE, SmartScheduler.getInstance(RuntimeEnvironment.getApplication()).get(99925).getIntervalMillis());

        Path seed = Files.createTempFile("sync", ".json");
        // dropAndInsertUsers names u2, the same user passed to the sync, so this run replaces the
        // table's rows instead of merging with P9. Quotes are written as ' and swapped for "
        // before writing.
        Files.writeString(seed, ("{'tables':{'ProductMaster':[{'productCode':'P1'},{'productCode':'P2'},{'productCode':'P3'}]},"
                + "'schemas':{'ProductMaster':'productCode TEXT PRIMARY KEY, productName TEXT'},'dropAndInsertUsers':['u2']}").replace('\'', '"'));
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        try {
            host.call("GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"u2\"]");
            // The call returns before the table is loaded, so the test polls for ProductMaster's
            // TABLE_TIMESTAMP row.
            waitForRows(host, "SELECT * FROM TABLE_TIMESTAMP WHERE tableName='ProductMaster'");
            assertEquals("[{\"productCode\":\"P1\"},{\"productCode\":\"P2\"},{\"productCode\":\"P3\"}]",
                    Database.executeRawQuery("SELECT productCode FROM ProductMaster ORDER BY productCode").toString());
            assertEquals("[{\"dataProgressStatus\":\"COMPLETED\"}]", Database.executeRawQuery(
                    "SELECT dataProgressStatus FROM DATAPROGRESSREPORT WHERE dataTableName='ProductMaster'").toString());

            // the server's drop flag was cleared: the next sync asks for changes only and keeps local rows
            page(host, "INSERT_OR_UPDATE", "ProductMaster", "''", "[{'productCode':'P9','productName':'local'}]");
            host.call("GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"u2\"]");
            host.waitFor(1500);
            // A count of 1 shows P9 survived the third sync, so no drop happened a second time.
            assertEquals(1, Database.getCount("ProductMaster", " WHERE productCode='P9'"));
        } finally {
            // Stopping in finally frees port 8765 for the other test classes even when an
            // assertion fails.
            srv.stop();
        }
    }

    /** The page's table for the sync's progress report. */
    static void progressTable(Host host) {
        page(host, "CREATE_TABLE", "DATAPROGRESSREPORT", "{'query':'CREATE TABLE DATAPROGRESSREPORT(dataTableName TEXT PRIMARY KEY,"
                + " dataFeature TEXT, totalDataCount INTEGER, savedDataCount INTEGER, pendingDataCount INTEGER,"
                + " dataProgressStatus TEXT, dataProgressDescription TEXT)','indexRequired':false,'indexName':'','indexCols':''}", "''");
    }

    /** The page's JAVADB call; the JSON pieces are written with ' for ". */
    static void page(Host host, String method, String table, String condition, String data) {
        // condition and data are spliced in as raw JSON, so callers pass "''" for an empty string
        // and a JSON array or object otherwise. For example, page(h, "DELETE", "ProductMaster",
        // "''", "''") sends
        // [{"methodName":"DELETE","tableName":"ProductMaster","condition":"","data":""}].
        String id = host.call("GCMPlugin", "JAVADB", ("[{'methodName':'" + method + "','tableName':'" + table + "','condition':"
                + condition + ",'data':" + data + "}]").replace('\'', '"'));
        // Only the first recorded result for the call id is checked, and any description starting
        // with OK passes.
        assertTrue(Host.describe(host.results.get(id).get(0)).startsWith("OK"));
    }

    /**
     * Polls every 100 ms while the query yields an empty JSON array, for up to 15 seconds, then
     * asserts it is no longer empty, using the query text as the failure message.
     */
    static void waitForRows(Host host, String query) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (Database.executeRawQuery(query).toString().equals("[]") && System.currentTimeMillis() < end) {
            host.waitFor(100);
        }
        assertTrue(query, !Database.executeRawQuery(query).toString().equals("[]"));
    }
}
