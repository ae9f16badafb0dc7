package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to fetch app version from server and update into local table.
 *
 */

/*
 * Retrieves the App version from the server, using the web service url with
 * "fetchdata" action. Once response is ready then need to process json array
 * "App_Version" and dump the data to local "App_Version" table!
 */

public class FetchAndUpdateAppVersion implements AppUpdateConfig {
	static Logger log = LoggerFactory.getLogger(FetchAndUpdateAppVersion.class);

	@Override
	public void executeService() {
		try {

			responseStrm = ServerUtilities
					.commonGET(ReadPropertyFile.getProperty("SERVER_URL")
							+ "/index?action=fetchdata"
							+ "&cnName=App_Version"
							+ "&cnVal@@lob=" + ReadPropertyFile.getProperty("CLIENT_LOB")
							+ "&cnVal@@appPkgName=" + Constants.PACKAGE_NAME);
			if (responseStrm != null) {
				inStrm = new InputStreamReader(responseStrm, "UTF-8");
				br = new BufferedReader(inStrm);
				JsonParser parser = new JsonParser();
				String appVerStr = parser.parse(br).toString();
				JSONArray appVersionRows = new JSONArray(appVerStr);

				if (appVersionRows.length() > 0) {
					JSONArray finalAppVersionArray = new JSONArray();
					JSONArray metaData = fetchTableColumns("App_version");
					JSONObject finalAppVersionJsonObj = new JSONObject();
					JSONObject appVersionJsonObj, otherValuesJsonObj;
					String column = "";
					for (int i = 0; i < appVersionRows.length(); i++) {
						appVersionJsonObj = appVersionRows.getJSONObject(i);
						for (int j = 0; j < metaData.length(); j++) {
							column = metaData.getString(j);
							if (column.equalsIgnoreCase("otherValues")) {
								continue;
							}
							if (column.equalsIgnoreCase("LAST_UPDATED_TIME")) {
								finalAppVersionJsonObj.put(column,
										System.currentTimeMillis() + "");
							} else {
								finalAppVersionJsonObj.put(column,
										appVersionJsonObj
												.optString(column, ""));
							}
						}
						otherValuesJsonObj = new JSONObject(
								appVersionJsonObj.optString("otherValues",
										"{}"));
						// Fill in missing values from the Firebase remote config.
						for (RemoteConfigHolder val : RemoteConfigHolder.values()) {
							if(otherValuesJsonObj.has(val.name())==false){
								otherValuesJsonObj.put(val.name(), RemoteConfigModel.mFirebaseRemoteConfig.getString(val.name()));
							}
						}
						finalAppVersionJsonObj.put("otherValues",otherValuesJsonObj.toString());
						finalAppVersionArray.put(finalAppVersionJsonObj);
						Database.insertOrUpdate("App_version",
								finalAppVersionArray);
						finalAppVersionArray.remove(0);
					}
				}
			}
			
		} catch (Exception e) {
			log.error("Exception : ", e);
		} finally {
			Utils.closeTheResorceStream(br, inStrm, responseStrm);
		}
	}

	/**
	  * Method to get the Column information for a given table from the local db
	  * 
	 * @param tName
	 * @return
	 * @throws JSONException
	  */
	private JSONArray fetchTableColumns(String tName) throws JSONException {
		String result = Database.executeRawQuery(
				"pragma table_info(" + tName + ")").toString();
		JSONArray colsArr = new JSONArray();
		JSONArray jsonArr = new JSONArray(result);
		for (int i = 0; i < jsonArr.length(); i++) {
			colsArr.put(jsonArr.getJSONObject(i).getString("name"));
		}
		return colsArr;
	}

	InputStreamReader inStrm = null;
	BufferedReader br = null;
	InputStream responseStrm = null;
}
