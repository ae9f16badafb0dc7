/*
 * Runs DownloadService's scheduled jobs against a seeded GenericServer. OptionData's JOBPARAMS row
 * sets the run interval, page size and image flag, and after the test stores user u1 in
 * application_data the jobs sync every seeded table. The first test follows a full sync with an
 * image download, then a second run that fetches only rows changed since the first. The second
 * test lets a watcher thread stop the server while ProductMaster is being fetched and checks that
 * its progress row stays IN PROGRESS. The @Before method clears SmartScheduler's singleton before
 * each test.
 */
package com.brisaria.whirlpoolmt.app;

import static com.brisaria.whirlpoolmt.app.BackgroundDataSyncTest.page;
import static com.brisaria.whirlpoolmt.app.BackgroundDataSyncTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisaria.whirlpoolmt.db.Database;

import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DownloadService jobs 99925 (job parameters) and 99926 (the sync for the stored user). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class DataSyncJobsTest {
    /**
     * P1 and P2 carry _modified 1 and P3 to P5 carry this value, so after the local DELETE the
     * incremental run restores exactly P3, P4 and P5.
     */
    private static final String FUTURE = "4102444800000"; // changed after any sync of this run

    /** A new process: job 99926 is not scheduled yet. */
    @Before
    public void newScheduler() throws Exception {
        // Sets the private static instance field to null by reflection, so no scheduler instance
        // exists when the test starts.
        Field instance = SmartScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void jobsSyncEveryTablePageByPageWithImagesThenOnlyChangedRows() throws Exception {
        Path seed = Files.createTempFile("sync", ".json");
        // DATA_FETCH_LIMIT 2 with five rows per table means pages of 2, 2 and 1.
        // BACKGROUND_JOB_RUN_INTERVAL 4000 gives the 4-second gap the second half waits for. Only
        // P1 has an image, under the fileName1/blobKey1/filePath1 columns.
        Files.writeString(seed, ("{'tables':{'OptionData':[{'key':'JOBPARAMS','BACKGROUND_JOB_RUN_INTERVAL':4000,'DATA_FETCH_LIMIT':2,"
                + "'STREAM_ITEM_PERSIST_LIMIT':2,'DOWNLOAD_IMAGES_IN_BACKEND':true}],"
                + "'ProductMaster':[{'productCode':'P1','fileName1':'p1.png','blobKey1':'http://localhost:8765/products/p1.png','_modified':1},"
                + "{'productCode':'P2','_modified':1},{'productCode':'P3','_modified':" + FUTURE + "},"
                + "{'productCode':'P4','_modified':" + FUTURE + "},{'productCode':'P5','_modified':" + FUTURE + "}],"
                + "'SchemeMaster':[{'schemeCode':'S1'},{'schemeCode':'S2'},{'schemeCode':'S3'},{'schemeCode':'S4'},{'schemeCode':'S5'}]},"
                + "'schemas':{'ProductMaster':'productCode TEXT PRIMARY KEY, fileName1 TEXT, blobKey1 TEXT, filePath1 TEXT',"
                + "'SchemeMaster':'schemeCode TEXT PRIMARY KEY'},'files':{'/products/p1.png':'iVBORw0KGgo='}}").replace('\'', '"'));
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        try {
            Host host = Host.start(null);
            // mkdirs returns false when the folder already exists, so this also checks that
            // nothing earlier left it behind.
            assertTrue(new File(DownloadService.IMAGE_CONATINER_PATH).mkdirs()); // the page's file plugin makes it on a phone
            page(host, "CREATE_TABLE", "application_data", "{'query':'CREATE TABLE application_data(property TEXT PRIMARY KEY, value TEXT)',"
                    + "'indexRequired':false,'indexName':'','indexCols':''}", "''");
            page(host, "INSERT_OR_UPDATE", "application_data", "''", "[{'property':'user','value':'u1'}]");
            // Once SchemeMaster has its TABLE_TIMESTAMP row, the counts of 5 check that every page
            // of both tables was saved.
            waitForRows(host, "SELECT * FROM TABLE_TIMESTAMP WHERE tableName='SchemeMaster'");
            assertEquals(5, Database.getCount("ProductMaster", ""));
            assertEquals(5, Database.getCount("SchemeMaster", ""));
            waitForRows(host, "SELECT filePath1 FROM ProductMaster WHERE filePath1 != ''");
            String picture = ((JSONArray) Database.executeRawQuery("SELECT filePath1 FROM ProductMaster WHERE productCode='P1'"))
                    .getJSONObject(0).getString("filePath1");
            // The path is kept so the file can be checked again after the table is emptied.
            assertEquals(8, new File(picture).length());

            // the next run (4 s later) asks for the rows changed since the first one, page by page
            String first = Database.executeRawQuery("SELECT timestamp FROM TABLE_TIMESTAMP WHERE tableName='ProductMaster'").toString();
            // Empties ProductMaster locally, so any row present afterwards came from the
            // incremental fetch.
            page(host, "DELETE", "ProductMaster", "''", "''");
            long end = System.currentTimeMillis() + 15000;
            while (first.equals(Database.executeRawQuery("SELECT timestamp FROM TABLE_TIMESTAMP WHERE tableName='ProductMaster'")
                    .toString()) && System.currentTimeMillis() < end) {
                host.waitFor(100);
            }
            assertEquals("[{\"productCode\":\"P3\"},{\"productCode\":\"P4\"},{\"productCode\":\"P5\"}]",
                    Database.executeRawQuery("SELECT productCode FROM ProductMaster ORDER BY productCode").toString());
            // The image file outlives both the row DELETE and the incremental run.
            assertTrue(new File(picture).exists());
        } finally {
            srv.stop();
        }
    }

    @Test
    public void anEmptyImageSettingSyncsTheNextTableAndALostPageLeavesTheTableUnfinished() throws Exception {
        // 1000 product codes, P0 to P999. At 2 rows per page that is 500 requests, leaving time
        // for the watcher to stop the server mid-table.
        StringBuilder products = new StringBuilder("{'productCode':'P0'}");
        for (int i = 1; i < 1000; i++) products.append(",{'productCode':'P").append(i).append("'}");
        Path seed = Files.createTempFile("sync", ".json");
        Files.writeString(seed, ("{'tables':{'OptionData':[{'key':'JOBPARAMS','DATA_FETCH_LIMIT':2,'STREAM_ITEM_PERSIST_LIMIT':2,"
                + "'DOWNLOAD_IMAGES_IN_BACKEND':true,'DATA_PROGRESS_BAR_FEATURE_ENABLE':true}],'SchemeMaster':[{'schemeCode':'S1'},"
                + "{'schemeCode':'S2'},{'schemeCode':'S3'}],'ProductMaster':[" + products + "]},'schemas':{'SchemeMaster':"
                + "'schemeCode TEXT PRIMARY KEY','ProductMaster':'productCode TEXT PRIMARY KEY'}}").replace('\'', '"'));
        // Kept so the finally block can restore the setting for later tests.
        String images = ReadPropertyFile.getProperty("BackgroundImgDownloadConfig");
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        try {
            Host host = Host.start(null);
            BackgroundDataSyncTest.progressTable(host);
            page(host, "CREATE_TABLE", "application_data", "{'query':'CREATE TABLE application_data(property TEXT PRIMARY KEY, value TEXT)',"
                    + "'indexRequired':false,'indexName':'','indexCols':''}", "''");
            Host.setting("BackgroundImgDownloadConfig", ""); // the setting's line left empty (after the start reads the files)
            String progress = "SELECT dataProgressStatus FROM DATAPROGRESSREPORT WHERE dataTableName='ProductMaster'";
            Thread serverGone = new Thread(() -> { // the job runs on the main thread, so another one watches it
                long end = System.currentTimeMillis() + 30000;
                // Polls every 20 ms until ProductMaster's progress row appears or 30 seconds pass;
                // either way the server is stopped afterwards.
                while (Database.executeRawQuery(progress).toString().equals("[]") && System.currentTimeMillis() < end) {
                    LockSupport.parkNanos(20000000); // until the table after SchemeMaster starts
                }
                srv.stop(); // the server goes away while ProductMaster is fetched page by page
            });
            serverGone.start();
            // The user row is stored only after the watcher has started, so the watcher cannot
            // miss the progress row's first appearance.
            page(host, "INSERT_OR_UPDATE", "application_data", "''", "[{'property':'user','value':'u1'}]");
            while (serverGone.isAlive()) host.waitFor(100);
            host.waitFor(500);
            // IN PROGRESS shows the table is left unfinished when its pages stop arriving, not
            // marked COMPLETED as in BackgroundDataSyncTest.
            assertEquals("[{\"dataProgressStatus\":\"IN PROGRESS\"}]", Database.executeRawQuery(progress).toString());
        } finally {
            // Stopping again here covers a failure before the watcher reached its own stop.
            srv.stop();
            Host.setting("BackgroundImgDownloadConfig", images);
        }
    }
}
