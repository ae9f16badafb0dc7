/*
 * Tests GCMPlugin's file actions and DownloadService against a GenericServer seeded with two files
 * under /container/. Before each test the server and app start and the app's download folder under
 * external storage is created. After each test the server stops, freeing port 8765. Most downloads
 * finish asynchronously, so tests poll with until, which re-checks a condition every 100 ms and
 * fails after 20 seconds. Checks that something did not happen wait a fixed time first. call
 * returns the description of an action's first result, or null when none is recorded.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.brisaria.whirlpoolmt.db.Database;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class FileDownloadTest {
    private static final String URL = "http://localhost:8765/container/";
    /**
     * Served files a.png and b.png, which the tests expect to read as AAAAA and BBBBBBBBB, 5 and 9
     * bytes.
     */
    private static final String SEED = "{\"files\":{\"/container/a.png\":\"QUFBQUE=\",\"/container/b.png\":\"QkJCQkJCQkJC\"}}";
    private server.GenericServer srv;
    private Host host;
    private File dir;

    @Before
    public void startServerAndApp() throws Exception {
        File seed = File.createTempFile("seed", ".json");
        Files.write(seed.toPath(), SEED.getBytes(StandardCharsets.UTF_8));
        srv = server.GenericServer.start(8765, seed.getPath());
        host = Host.start(null);
        host.waitFor(500);
        // The folder the download actions write into: external storage, then Android/data, the
        // package name and the files folder name.
        dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name);
        dir.mkdirs();
    }

    @After
    public void stopServer() {
        srv.stop();
    }

    @Test
    public void downloadWritesTheFileButNot404sOrNamesLeavingTheFolder() throws Exception {
        String target = "file://" + dir.getPath() + "/";
        assertEquals("OK " + target + "a.png", call("download", "[\"a.png\",\"" + URL + "a.png\",\"" + target + "\"]"));
        // The server has no missing.png, and ../escape.png names a path outside the folder;
        // neither call's answer is checked.
        call("download", "[\"missing.png\",\"" + URL + "missing.png\",\"" + target + "\"]");
        call("download", "[\"../escape.png\",\"" + URL + "b.png\",\"" + target + "\"]");
        until(() -> read(new File(dir, "a.png")).equals("AAAAA"));
        // A fixed second passes before checking that the two other calls left no file.
        host.waitFor(1000);
        assertFalse(new File(dir, "missing.png").exists());
        // escape.png would sit in the folder's parent if the name were followed as a path.
        assertFalse(new File(dir.getParentFile(), "escape.png").exists());
    }

    @Test
    public void removeCorruptedImageDownloadsAgainOnlyWhenTheSizeDiffers() throws Exception {
        File file = new File(dir, "a.png");
        Files.write(file.toPath(), "AAAAA".getBytes(StandardCharsets.UTF_8));
        // Arguments: URL, file name, local path and expected size. "5.0" equals the 5-byte file,
        // so nothing is fetched even though the URL points at b.png.
        call("removeCorruptedImage", "[\"" + URL + "b.png\",\"a.png\",\"" + file.getPath() + "\",\"5.0\"]");
        host.waitFor(1500);
        assertEquals("AAAAA", read(file));
        // "9" differs from 5, so the file is fetched again from b.png's URL and replaced by its 9
        // bytes.
        call("removeCorruptedImage", "[\"" + URL + "b.png\",\"a.png\",\"" + file.getPath() + "\",\"9\"]");
        until(() -> read(file).equals("BBBBBBBBB"));
    }

    @Test
    public void downloadImageInBackgroundFetchesMissingFilesAndWritesTheirPaths() throws Exception {
        login();
        // a.png already exists locally, so P2's row should get its path without a download.
        Files.write(new File(dir, "a.png").toPath(), "AAAAA".getBytes(StandardCharsets.UTF_8));
        Database.execSQL("CREATE TABLE Products(code TEXT, fileNameImg TEXT, blobKeyImg TEXT, filePathImg TEXT)");
        // P1 needs a download, P2 names the existing a.png, and P3's URL is not served. P4 already
        // has a filePath and must be left alone.
        Database.execSQL("INSERT INTO Products VALUES ('P1','b.png','" + URL + "b.png',''),('P2','a.png','" + URL + "b.png',''),"
                + "('P3','x.png','" + URL + "missing.png',''),('P4','k.png','" + URL + "b.png','/kept/k.png')");
        String base = dir.getPath() + "/";
        assertEquals("OK SUCCESS", call("DOWNLOAD_IMAGE_IN_BACKGROUND",
                "[{\"dirName\":\"file://" + base + "\",\"downloadImgConfig\":{\"Products\":[\"Img\"]}}]"));
        until(() -> read(new File(dir, "b.png")).equals("BBBBBBBBB") && value("SELECT filePathImg FROM Products WHERE code='P1'").equals(base + "b.png"));
        assertEquals(base + "a.png", value("SELECT filePathImg FROM Products WHERE code='P2'"));
        // a.png keeps its 5 bytes even though P2's URL serves b.png, so an existing file is not
        // downloaded again.
        assertEquals("AAAAA", read(new File(dir, "a.png")));
        assertFalse(new File(dir, "x.png").exists());
        // A fixed wait before checking P3, whose failure leaves nothing to poll for.
        host.waitFor(1000);
        assertEquals("", value("SELECT filePathImg FROM Products WHERE code='P3'")); // its download failed
        assertEquals("/kept/k.png", value("SELECT filePathImg FROM Products WHERE code='P4'"));
    }

    @Test
    public void downloadImageInBackgroundKeepsTheFilterForEveryColumn() throws Exception {
        login();
        Database.execSQL("CREATE TABLE Shelf(code TEXT, grp TEXT, fileNameA TEXT, blobKeyA TEXT, filePathA TEXT, fileNameB TEXT, blobKeyB TEXT, filePathB TEXT)");
        // Only S1 is in group x, and its B column already has a path, so only a1.png is needed.
        // S2, in group y, must get nothing in either column.
        Database.execSQL("INSERT INTO Shelf VALUES ('S1','x','a1.png','" + URL + "a.png','','b1.png','" + URL + "b.png','/kept/b1.png'),"
                + "('S2','y','a2.png','" + URL + "a.png','','b2.png','" + URL + "b.png','')");
        String base = dir.getPath() + "/";
        // filterCond is an SQL fragment starting with AND, and it must hold for the A and the B
        // column alike.
        String args = "{\"dirName\":\"file://" + base + "\",\"downloadImgConfig\":{\"Shelf\":[\"A\",\"B\"]},\"filterCond\":\" AND grp='x'\"}";
        assertEquals("OK SUCCESS", call("DOWNLOAD_IMAGE_IN_BACKGROUND", "[" + args + "]"));
        until(() -> (base + "a1.png").equals(value("SELECT filePathA FROM Shelf WHERE code='S1'")));
        // Called synchronously, so the assertions below follow this second pass.
        new DownloadImageInBackground(new JSONObject(args)).run(); // the background sync's own pass
        host.waitFor(1000);
        assertEquals("[{\"filePathA\":\"\",\"filePathB\":\"\"}]", Database.executeRawQuery("SELECT filePathA, filePathB FROM Shelf WHERE code='S2'").toString());
        assertFalse(new File(dir, "a2.png").exists());
    }

    @Test
    public void downloadConsumerStopsWhenInterrupted() throws Exception {
        // The queue is empty with capacity 1, so there is nothing to consume; the interrupt alone
        // must end the thread within 2 seconds.
        Thread consumer = new Thread(new DownloadProcessor(new ArrayBlockingQueue<FileDownloadData>(1)));
        // Daemon, so a consumer that ignores the interrupt cannot keep the JVM alive after the
        // failed assertion.
        consumer.setDaemon(true);
        consumer.start();
        consumer.interrupt();
        consumer.join(2000);
        assertFalse(consumer.isAlive());
    }

    @Test
    public void enqueuedDownloadsCountAsPendingUntilTheServiceFetchesThem() throws Exception {
        login();
        // Two items are queued directly: one URL is served and one is not.
        DownloadService.enque(data("a.png", URL + "a.png"));
        DownloadService.enque(data("missing.png", URL + "missing.png"));
        // Before the service runs, a queued URL is not yet reported as downloaded, and queuesize
        // counts both items.
        assertEquals("OK false", call("check", "[\"" + URL + "a.png\"]"));
        assertEquals("OK 2", call("queuesize", "[]"));
        // Advances the main looper by DownloadService.TEN_SECONDS, divided by 1000 to express it
        // in seconds for the Duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(DownloadService.TEN_SECONDS / 1000));
        until(() -> new File(dir, "a.png").exists() && call("check", "[\"" + URL + "a.png\"]").equals("OK true"));
        assertEquals("AAAAA", read(new File(dir, "a.png")));
        // missing.png is never fetched, so check stays false and queuesize still counts one item.
        assertEquals("OK false", call("check", "[\"" + URL + "missing.png\"]"));
        assertEquals("OK 1", call("queuesize", "[]"));
    }

    @Test
    public void pathAndSizeQueriesReportTheAppFolderAndItsFiles() throws Exception {
        Files.write(new File(dir, "a.png").toPath(), "AAAAA".getBytes(StandardCharsets.UTF_8));
        String a = "file://" + dir.getPath() + "/a.png";
        // getFilePath answers the app folder with a trailing slash; getNotfFilePath answers the
        // external storage root.
        assertEquals("OK " + dir.getPath() + "/", call("getFilePath", "[]"));
        assertEquals("OK " + Environment.getExternalStorageDirectory().getPath() + "/", call("getNotfFilePath", "[]"));
        assertEquals("OK 5", call("size", "[\"" + a + "\"]"));
        // size of a missing file answers 0 rather than an error.
        assertEquals("OK 0", call("size", "[\"" + a + "x\"]"));
        assertEquals("OK true", call("checkFilePathExistOrNot", "[\"" + a + "\"]"));
        assertEquals("OK false", call("checkFilePathExistOrNot", "[\"" + a + "x\"]"));
        assertEquals("OK {\"path\":\"" + dir.getPath().replace("/", "\\/") + "\\/a.png\",\"total\":9,\"currSize\":5}",
                call("checkongoingdownload", "[\"{\\\"path\\\":\\\"" + a + "\\\",\\\"total\\\":9}\"]"));
    }

    @Test
    public void deleteActionsRemoveFilesByPathByAppFolderNameAndByNotificationFolder() throws Exception {
        for (String name : new String[] { "a.png", "b.png", "c.png", "keep.png" }) {
            Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("OK success", call("autoDeleteFiles", "[[\"file://" + dir.getPath() + "/a.png\",\"" + dir.getPath() + "/none.png\"]]"));
        // deleteFile takes bare names inside the app folder; deleteNotificationFile takes the
        // folder name, the file name and the parent path under external storage.
        host.call("GCMPlugin", "deleteFile", "[[\"b.png\",\"none.png\"]]");
        host.call("GCMPlugin", "deleteNotificationFile", "[\"" + Constants.Files_Folder_Name + "\",\"c.png\",\"Android/data/" + Constants.PACKAGE_NAME + "\"]");
        assertFalse(new File(dir, "a.png").exists());
        assertFalse(new File(dir, "b.png").exists());
        assertFalse(new File(dir, "c.png").exists());
        // keep.png was named by no call and must remain.
        assertTrue(new File(dir, "keep.png").exists());
    }

    @Test
    public void notificationXmlWritesTheNodeOnceAndThenUpdatesIt() throws Exception {
        // APP_CONFIG_FILE_PATH is private, so it is read by reflection, and the file is deleted so
        // the first call starts from none.
        Field field = DownloadService.class.getDeclaredField("APP_CONFIG_FILE_PATH");
        field.setAccessible(true);
        File xml = new File((String) field.get(null));
        xml.delete();
        host.call("GCMPlugin", "notificationXml", "[\"u1\"]");
        assertTrue(read(xml).contains("<UserName>u1</UserName>"));
        host.call("GCMPlugin", "notificationXml", "[\"u2\"]");
        String text = read(xml);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences. One means the second call updated the node instead of
        // adding another.
        assertEquals(1, text.split("<configType>NotificationConfig</configType>", -1).length - 1);
        assertTrue(text.contains("<UserName>u2</UserName>"));
        // The stored milliseconds end in 000, so the time is kept in whole seconds.
        assertTrue(text.matches("(?s).*<lastNotificationDateInMilli>\\d+000</lastNotificationDateInMilli>.*"));
    }

    /** The page's login, which lets the start's push registration task finish. */
    private void login() throws Exception {
        // Arguments as in the page's login: user, password, a third value, then account, key,
        // container and the server URL.
        host.call("GCMPlugin", "user", "[\"u1\",\"p1\",\"30\",\"acct\",\"key\",\"container\",\"" + URL + "\"]");
    }

    private String call(String action, String args) {
        String id = host.call("GCMPlugin", action, args);
        List<PluginResult> list = host.results.get(id);
        // Answers null when the action has recorded no result yet.
        return list.isEmpty() ? null : Host.describe(list.get(0));
    }

    private static String value(String sql) throws Exception {
        JSONArray rows = (JSONArray) Database.executeRawQuery(sql);
        // Each query here selects a single column, so the first row's only key gives the value;
        // null when there is no row.
        return rows.length() == 0 ? null : rows.getJSONObject(0).getString(rows.getJSONObject(0).keys().next());
    }

    /**
     * A download item for the service's queue, aimed at the app folder.
     */
    private FileDownloadData data(String name, String url) {
        FileDownloadData data = new FileDownloadData();
        data.setFileName(name);
        data.setUrl(url);
        data.setTargetDirectory(dir.getPath());
        return data;
    }

    /**
     * Answers "" when the file is missing or unreadable, so polling conditions stay false instead
     * of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Re-checks every 100 ms through host.waitFor and fails with "timed out" once 20 seconds have
     * passed. A condition that throws ends the wait with that exception.
     */
    private void until(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.waitFor(100);
        }
    }
}
