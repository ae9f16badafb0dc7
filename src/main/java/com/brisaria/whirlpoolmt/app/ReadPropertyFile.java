/*
 * Loads app configuration from assets into one shared Properties object:
 * "properties/appconfig.properties" first, then a client file chosen by project name or by its
 * CLIENT_NAME value, whose keys override the base ones. getProperty loads lazily once, while both
 * getAllProperty variants reload on every call and return all keys with trimmed values as JSON.
 */
package com.brisaria.whirlpoolmt.app;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class ReadPropertyFile {
	private static Properties prop = new Properties();
	private static boolean hasPropertiesLoaded;
	private static Properties getProp() {
		if(!hasPropertiesLoaded) {
			readProperty(null);
			hasPropertiesLoaded = true;
		}
		return prop;
	}

	/**
	 * Loads add to the same object and never clear it, so keys from an earlier client file remain
	 * unless overwritten. An IOException on the first file skips the client file.
	 */
	public static void readProperty(String projectName) {
		InputStream instream = null;
		InputStream clientInstream = null;
		AssetManager assetManager = null;
		try {
			System.out.println("instream:"+instream);
			Context app = ApplicateApp.getAppContext();
			System.out.println("AppContext"+app);
			assetManager = ApplicateApp.getAppContext().getAssets();

			System.out.println("AssetManager"+assetManager);
			instream = assetManager.open("properties/appconfig.properties");
			System.out.println("InputStream from assets"+instream);
			prop.load(instream);
			if(projectName != null) {
				clientInstream = assetManager.open("properties/"+projectName+".properties");
			} else {
				clientInstream = assetManager.open("properties/"+prop.getProperty("CLIENT_NAME")+".properties");
			}
			System.out.println("instream:"+clientInstream);
			prop.load(clientInstream);

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			Utils.closeTheResorceStream(instream, clientInstream);
		}
	}
	public static String getProperty(String key) {
		String value = getProp().getProperty(key);
		if(null == value) {
			return value;
		} else {
			return value.trim();
		}
	}

	public static JSONObject getAllProperty() {
		readProperty(null);
		return readAllProperty();
	}

	public static JSONObject readAllProperty() {
		JSONObject json = new JSONObject();
		try {
			Set<Object> keys =  getProp().keySet();
			for( Object k:keys){
				String key=(String)k;
				json.put(key, (getProp().getProperty(key)).trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The returned CLIENT_NAME is the given project, not the value read from the files.
	 */
	public static JSONObject getAllProperty(String project) {
		readProperty(project);
		JSONObject json = readAllProperty();
		try {
			json.put("CLIENT_NAME", project);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
