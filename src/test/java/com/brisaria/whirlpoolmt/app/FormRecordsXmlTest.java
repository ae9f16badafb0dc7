package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

/**
 * Issue 6 with the XML setting on: records go to the app-jobs file. A class of its own because the
 * JobsQueue consumer keeps the external storage path of the first app start in its JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class FormRecordsXmlTest {
    private final FormRecordsTest records = new FormRecordsTest();

    @After
    public void stop() {
        Constants.XML = false;
        records.stop();
    }

    @Test
    public void xmlSettingKeepsTheRecordInTheJobsFile() throws Exception {
        Constants.XML = true;
        Host host = records.start(null);
        FormRecordsTest.save(host, "X1", "Send");
        await(host, "X1", "status", "submitted");
        assertNull(FormRecordsTest.row("X1"));
        // A record saved with an empty field is edited, then the upload job sends it through its inter-server URL.
        String[] relay = { "clientLob", "", "interServerEnable", "true", "interServerURL", "http://localhost:8765/genericserver/relay" };
        FormRecordsTest.save(host, "X2", "Save", relay);
        await(host, "X2", "status", "Pending");
        JSONArray edit = FormRecordsTest.saveArgs("X2", "Save", relay).put(0, "{\"objects\":[{\"data\":{\"X2\":{\"qty\":\"7\"}}}]}").put(5, true);
        host.call("GCMPlugin", "saveInventoryXML", edit.toString());
        await(host, "X2", "data", edit.getString(0));
        host.call("GCMPlugin", "saveOrsend", "[\"[\\\"X2\\\"]\"]");
        await(host, "X2", "uploadChoice", "Send");
        FormRecordsTest.runUploadJob();
        await(host, "X2", "status", "submitted");
        String orders = FormRecordsTest.served("genericserver/orders");
        assertTrue(orders, orders.contains("\"X2\"") && orders.contains("\"path\":\"/genericserver/relay\""));
    }

    /** Waits until the record's field in the app-jobs file holds the value. */
    private static void await(Host host, String reqId, String field, String value) throws Exception {
        File jobs = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Constants.PACKAGE_NAME + "/"
                + Constants.Files_Folder_Name + "/" + Constants.APPJOBS_FILE_NAME);
        String xpath = "/CloudComplaintsData/MultiUpload[reqid='" + reqId + "']/" + field;
        String found = null;
        for (long end = System.currentTimeMillis() + 20000; !value.equals(found) && System.currentTimeMillis() < end; host.waitFor(100)) {
            try {
                found = XPathFactory.newInstance().newXPath().evaluate(xpath, new InputSource(jobs.getPath()));
            } catch (XPathExpressionException e) {
                found = null; // not written yet, or being written
            }
        }
        assertEquals(reqId + " " + field, value, found);
    }
}
