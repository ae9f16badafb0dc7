/*
 * Application subclass that keeps the application context in a static field and starts crash
 * reporting before anything else in the process runs. The annotation sets up crash reports posted
 * as an HTTP form with the listed report fields and a toast to the user. onCreate then replaces
 * the report address with one built from the SERVER_URL property.
 */
package com.brisaria.whirlpoolmt.app;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "https://server.example/genericserver/index?action=sendCrashInfo",
        customReportContent = {
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID,
                ReportField.BUILD,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT,
                ReportField.DEVICE_FEATURES,
                ReportField.USER_CRASH_DATE,
                ReportField.DEVICE_ID,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.CUSTOM_DATA

        },
        reportType = HttpSender.Type.FORM,
        httpMethod = HttpSender.Method.POST,
        resToastText = R.string.crash_toast_text,
        mode = ReportingInteractionMode.TOAST,
        forceCloseDialogAfterToast = true,
        formKey = "")
public class ApplicateApp extends MultiDexApplication {
    // Set only in onCreate, so getAppContext works once the application object has been created.
    private static Context context;

    @Override
    public void onCreate() {
        ApplicateApp.context = getApplicationContext();
        ACRA.init(this);
        // Overrides the formUri from the annotation, so crash reports go to
        // "<SERVER_URL>/index?action=sendCrashInfo".
        ACRA.getConfig().setFormUri(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=sendCrashInfo");
        super.onCreate();
    }

    // Throws instead of returning null, so a caller that runs before onCreate fails at once.
    public static Context getAppContext() {
        if (ApplicateApp.context == null) {
            throw new IllegalArgumentException("Context is not loaded");
        } else {
            return ApplicateApp.context;
        }
    }
}
