/*
 * Cordova plugin whose "openCache" action opens this app's system details screen, or the general
 * list of installed apps when no activity handles the details intent.
 */
package com.brisaria.whirlpoolmt.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class Settings extends CordovaPlugin {
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
        throws JSONException {
        if(action.equals("openCache")){
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package: URI built from Constants.PACKAGE_NAME selects this app's page.
                i.setData(Uri.parse("package:"+Constants.PACKAGE_NAME));
                this.cordova.getActivity().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                this.cordova.getActivity().startActivity(intent);
            }
        }
        // Returns true for every action, unknown ones included, and never calls callbackContext.
        return true;
    }
}
