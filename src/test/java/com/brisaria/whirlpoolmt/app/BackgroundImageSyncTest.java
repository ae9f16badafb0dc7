/*
 * Checks that the background sync downloads the image named in a ProductImages row into
 * DownloadService.IMAGE_CONATINER_PATH and writes the file's path back into that row. The server's
 * JOBPARAMS row sets DOWNLOAD_IMAGES_IN_BACKEND for this run. The server is seeded before the app
 * starts, and user u1 is stored in application_data afterwards. The test then polls until the
 * file, its size and the stored path all match.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisaria.whirlpoolmt.db.Database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The background sync's image downloads (its own class: the sync jobs are made once a process). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class BackgroundImageSyncTest {

    @Test
    public void syncDownloadsTheImagesOfTheConfiguredTableAndWritesTheirPaths() throws Exception {
        String url = "http://localhost:8765/container/b.png";
        File seed = File.createTempFile("seed", ".json");
        // The ProductImages row follows the fileName/blobKey/filePath column pattern with suffix
        // Img and starts with an empty filePathImg. blobKeyImg is the URL served from the seed's
        // files map.
        Files.write(seed.toPath(), ("{\"files\":{\"/container/b.png\":\"QkJCQkJCQkJC\"},"
                + "\"tables\":{\"OptionData\":[{\"key\":\"JOBPARAMS\",\"DOWNLOAD_IMAGES_IN_BACKEND\":true}],"
                + "\"ProductImages\":[{\"code\":\"P1\",\"fileNameImg\":\"b.png\",\"blobKeyImg\":\"" + url + "\",\"filePathImg\":\"\"}]},"
                + "\"schemas\":{\"ProductImages\":\"code TEXT PRIMARY KEY, fileNameImg TEXT, blobKeyImg TEXT, filePathImg TEXT\"}}")
                .getBytes(StandardCharsets.UTF_8));
        server.GenericServer srv = server.GenericServer.start(8765, seed.getPath());
        try {
            Host host = Host.start(null);
            new File(DownloadService.IMAGE_CONATINER_PATH).mkdirs(); // the page makes its images folder
            Database.execSQL("CREATE TABLE application_data(property TEXT PRIMARY KEY, value TEXT)");
            Database.execSQL("INSERT INTO application_data VALUES ('user','u1')");
            File image = new File(DownloadService.IMAGE_CONATINER_PATH, "b.png");
            long end = System.currentTimeMillis() + 20000;
            // All three must hold at once: the file exists, it is 9 bytes long, and its path
            // equals filePathImg. Because path() answers null while ProductImages has no row, the
            // equals stays false until the row is there.
            while (!(image.exists() && image.length() == 9 && image.getPath().equals(path()))) {
                // Fails inside the loop as soon as 20 seconds have passed.
                assertTrue("timed out", System.currentTimeMillis() < end);
                host.waitFor(100);
            }
            assertEquals("BBBBBBBBB", new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
        } finally {
            srv.stop();
        }
    }

    /**
     * Reads filePathImg of the first ProductImages row, or null when the table has no rows.
     */
    private static String path() throws Exception {
        JSONArray rows = (JSONArray) Database.executeRawQuery("SELECT filePathImg FROM ProductImages");
        return rows.length() == 0 ? null : rows.getJSONObject(0).getString("filePathImg");
    }
}
