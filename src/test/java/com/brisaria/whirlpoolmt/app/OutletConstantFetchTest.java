package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;

import com.brisaria.whirlpoolmt.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 10: HttpAsyncTask at start-up. A class of its own, so the app starts in a new process: later
 * starts in one process queue the task behind the push registration's wait for a user id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class OutletConstantFetchTest {

    @Test
    public void startFetchesTheMinimumTimeInOutletIntoConstantTable() throws Exception {
        Path seed = Files.createTempFile("constants", ".json");
        Files.write(seed, ("{\"tables\":{\"Constants\":[{\"lob\":\"Whirlpool\",\"property\":\"OTHER\",\"value\":\"1\"},"
                + "{\"lob\":\"Whirlpool\",\"property\":\"MIN_TIME_IN_OUTLET\",\"value\":\"120\"}]}}").getBytes("UTF-8"));
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        try {
            Host host = Host.start(null);
            long end = System.currentTimeMillis() + 5000;
            while (Database.getCount("constantTable", "") == 0 && System.currentTimeMillis() < end) {
                host.waitFor(100);
            }
            assertEquals("[{\"Identifier\":\"MIN_TIME_IN_OUTLET\",\"value\":\"120\"}]",
                    Database.executeRawQuery("SELECT * FROM constantTable").toString());
            // GeofenceTransitionHandler takes the fetched value (in seconds) when it is first used.
            host.call("GCMPlugin", "geofenceTransitionHandler", "[\"u1@@O1@@Market One\",\"ENTER\"]");
            String exit = host.call("GCMPlugin", "geofenceTransitionHandler", "[\"u1@@O1@@Market One\",\"EXIT\"]");
            assertEquals("OK u1@@O1@@Market One@~@ Not able to send data, as time spent in store is less than 2 minutes",
                    Host.describe(host.results.get(exit).get(0)));
        } finally {
            srv.stop();
        }
    }
}
