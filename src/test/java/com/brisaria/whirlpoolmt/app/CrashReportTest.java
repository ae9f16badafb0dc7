/*
 * Makes a background thread throw, then checks the crash report that ACRA posts to the
 * GenericServer on port 8765 and the toast the app shows. A default uncaught-exception handler,
 * installed once before the class runs, records each throwable it receives. The test uses that as
 * the signal that crash handling has reached the end. PhoneBuildConstants replaces
 * ReflectionCollector.collectConstants so that only static fields are read. The report is pulled
 * out of the server's private records map by reflection, keyed by request path and query.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** ACRA's crash report of an uncaught exception, posted to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RecordingWebView.class, CrashReportTest.PhoneBuildConstants.class }, instrumentedPackages = "org.acra.collector")
public class CrashReportTest {
    // Synchronized because the crashing thread adds to it while the test thread calls contains.
    static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());

    /** The platform's handler, which Android installs before the app starts and ACRA hands the crash on to. */
    @BeforeClass
    public static void platformCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    /** A phone's android.os.Build has static fields only; Robolectric's copy also has an instance field, on which ACRA's collector stops. */
    @Implements(className = "org.acra.collector.ReflectionCollector")
    public static class PhoneBuildConstants {
        @Implementation
        public static String collectConstants(Class<?> cls, String prefix) throws IllegalAccessException {
            StringBuilder out = new StringBuilder();
            for (Field field : cls.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    out.append(prefix.isEmpty() ? "" : prefix + ".").append(field.getName()).append('=').append(field.get(null)).append('\n');
                }
            }
            return out.toString();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void uncaughtExceptionPostsTheListedFieldsWithCustomDataAndShowsTheToast() throws Exception {
        server.GenericServer srv = server.GenericServer.start(8765, null);
        try {
            Host host = Host.start(null);
            // Given before the crash so that the report's CUSTOM_DATA can carry the user name.
            host.call("GCMPlugin", "userNameInCrashReport", "[\"u7\"]");
            IllegalStateException crash = new IllegalStateException("shelf scan failed");
            // Thrown on a new thread so it reaches the uncaught-exception path instead of failing
            // the test thread.
            new Thread(() -> {
                throw crash;
            }).start();
            // The server keeps what it received in a private records field, read here through
            // reflection.
            Field records = srv.getClass().getDeclaredField("records");
            records.setAccessible(true);
            Map<String, List<Map<String, Object>>> kept = (Map<String, List<Map<String, Object>>>) records.get(srv);
            long end = System.currentTimeMillis() + 20000;
            // Loops until handedOn holds this exact exception or 20 seconds pass. The loop does
            // not fail on timeout, so a missing report shows up in the size assertion below.
            while (!handedOn.contains(crash) && System.currentTimeMillis() < end) {
                host.waitFor(100);
            }
            List<Map<String, Object>> reports = kept.get("/genericserver/index?action=sendCrashInfo");
            // Exactly one report: a second post for the same crash would fail here.
            assertEquals(1, reports.size());
            Map<String, Object> fields = (Map<String, Object>) reports.get(0).get("fields");
            assertTrue(fields.keySet().containsAll(Arrays.asList("BRAND", "PHONE_MODEL", "APP_VERSION_NAME", "ANDROID_VERSION",
                    "PACKAGE_NAME", "REPORT_ID", "BUILD", "STACK_TRACE", "LOGCAT", "DEVICE_FEATURES", "USER_CRASH_DATE", "DEVICE_ID",
                    "TOTAL_MEM_SIZE", "AVAILABLE_MEM_SIZE", "CUSTOM_DATA")));
            assertTrue(((String) fields.get("STACK_TRACE")).startsWith("java.lang.IllegalStateException: shelf scan failed"));
            assertEquals("userName = u7\n", fields.get("CUSTOM_DATA"));
            assertEquals("1.0.0", fields.get("APP_VERSION_NAME"));
            assertEquals(Build.MODEL, fields.get("PHONE_MODEL"));
            // The latest toast Robolectric recorded must carry the app's crash_toast_text
            // resource.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        } finally {
            srv.stop();
        }
    }
}
