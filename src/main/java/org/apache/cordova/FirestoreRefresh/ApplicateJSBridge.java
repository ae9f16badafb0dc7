/*
 * Sends results from native code to the web page. Both methods find the app's ApplicateProject
 * class by reflection and call its static getInstance to get the CordovaActivity. sendToJavascript
 * then loads a javascript: URL that calls getCallbackContext with the action, data and function
 * name. Reflection failures are logged and swallowed, so getApplicateProjectInstance returns null
 * in that case.
 */
package org.apache.cordova.FirestoreRefresh;

import com.brisaria.whirlpoolmt.app.ReadPropertyFile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateJSBridge {
    private static Logger logger = LoggerFactory.getLogger(ApplicateJSBridge.class);

    public void sendToJavascript(String action, String data, String functionname) {

        try {
            Class<?> cl;
            // PACKAGE_NAME is filled by FirestoreRefresh.execute; until then the package comes
            // from the PACKAGE_NAME property.
            if (FirestoreRefresh.PACKAGE_NAME != null){
                cl = Class.forName(FirestoreRefresh.PACKAGE_NAME + ".ApplicateProject");
            } else{
                cl = Class.forName(ReadPropertyFile.getProperty("PACKAGE_NAME") + ".ApplicateProject");
            }

            Method m = cl.getDeclaredMethod("getInstance");
            // setAccessible lets a non-public getInstance be called, and the null receiver in
            // invoke requires that method to be static.
            m.setAccessible(true);
            final CordovaActivity activity = (CordovaActivity) m.invoke(null);
            // loadUrl drives the WebView, so the call is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // E.g. data it's gives
                    // javascript:getCallbackContext('FIREBASE_REFRESH','it\'s','consolePrint').
                    activity.loadUrl("javascript:getCallbackContext('" + escapeForJs(action) + "','" + escapeForJs(data) + "','" + escapeForJs(functionname) + "')");
                }
            });
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logger.error("Exception : ", e);
        }
    }

    /* Escapes a value so it stays inside a single-quoted JavaScript string literal */
    private static String escapeForJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added later for quotes and line breaks
        // are not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public CordovaActivity getApplicateProjectInstance() {
        Class<?> cl;
        CordovaActivity cordovaActivity = null;
        try {
            if (FirestoreRefresh.PACKAGE_NAME != null){
                cl = Class.forName(FirestoreRefresh.PACKAGE_NAME + ".ApplicateProject");
            } else{
                cl = Class.forName(ReadPropertyFile.getProperty("PACKAGE_NAME") + ".ApplicateProject");
            }
            Method m = cl.getDeclaredMethod("getInstance");
            m.setAccessible(true);
            cordovaActivity = (CordovaActivity) m.invoke(null);

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logger.error("Exception : ", e);
        }

        return cordovaActivity;
    }
}
