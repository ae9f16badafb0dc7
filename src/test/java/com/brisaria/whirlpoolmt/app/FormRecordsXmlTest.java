package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        File jobs = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Constants.PACKAGE_NAME + "/"
                + Constants.Files_Folder_Name + "/" + Constants.APPJOBS_FILE_NAME);
        long end = System.currentTimeMillis() + 20000;
        String xml = "";
        while (!xml.contains("<status>submitted</status>") && System.currentTimeMillis() < end) {
            host.waitFor(100);
            xml = jobs.exists() ? new String(Files.readAllBytes(jobs.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(xml, xml.contains("<reqid>X1</reqid>") && xml.contains("<status>submitted</status>"));
        assertNull(FormRecordsTest.row("X1"));
    }
}
