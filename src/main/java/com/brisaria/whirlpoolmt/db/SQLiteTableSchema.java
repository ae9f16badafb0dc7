/*
 * Builds the table definitions for the local SQLite layer and returns them as one JSONObject keyed
 * by table name. Each entry holds the CREATE TABLE IF NOT EXISTS statement, the table name,
 * whether an index is wanted with its name and columns, a dummy row, and a WHERE clause that
 * matches that dummy row. AppsJobs and latestUpdate are included whenever the method finishes
 * without a JSONException. constantTable and geofenceTable are added only for one client name. A
 * fresh object is built on each call, so callers share nothing.
 */
package com.brisaria.whirlpoolmt.db;

import com.brisaria.whirlpoolmt.app.Constants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the schema used creating corresponding tables
 * 
 */
public class SQLiteTableSchema {
	
	/**
	 * The entries are filled in this order: constantTable and geofenceTable when the client check
	 * passes, then AppsJobs and latestUpdate.
	 */
	public JSONObject tableSchema(){

		JSONObject tablesSchema = new JSONObject();
		try {			
			//////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////////////////////////////
			String tableName = "AppsJobs";
			// tableName, indexName, indexCols, query and deleteQuery are reused for each later
			// table. Each block must finish putting its values into its own entry before the next
			// block reassigns them.
			String indexName = "REQID";
			String indexCols = "reqId";
			
			/* Dummy data 'AppsJobs' */
			JSONObject appsJobsDummyData = new JSONObject();

			// The dummy key is the current time in milliseconds as a string, so each call yields a
			// different reqId. The deleteQuery built from it only matches the dummy row from the
			// same call.
			String reqId = System.currentTimeMillis() + "";
			
			appsJobsDummyData.put("reqId", reqId);
			appsJobsDummyData.put("data", "");
			appsJobsDummyData.put("imageURIAttribute", "");
			appsJobsDummyData.put("date", "");
			appsJobsDummyData.put("targetUrl", "");
			appsJobsDummyData.put("dataParam", "");
			appsJobsDummyData.put("dateToCheck", "");
			appsJobsDummyData.put("categoryName", "");
			appsJobsDummyData.put("uploadChoice", "");
			appsJobsDummyData.put("status", "");
			// Unlike the other fields, isMultiUpload, attempts and userName get non-empty values.
			// userName 'dummyUser' is what deleteQuery matches on, together with reqId.
			appsJobsDummyData.put("isMultiUpload", "yes");
			appsJobsDummyData.put("attempts", "0");
			appsJobsDummyData.put("userName", "dummyUser");
			appsJobsDummyData.put("reason", "");
			// dateInMilli is a second clock read, so it can differ from reqId by a millisecond or
			// more.
			appsJobsDummyData.put("dateInMilli", new Date().getTime()+"");
			appsJobsDummyData.put("blopUpload", "");
			appsJobsDummyData.put("blopUploadUrls", "");
			appsJobsDummyData.put("logCategory", "");
			appsJobsDummyData.put("isEngaged", "");
			appsJobsDummyData.put("engagedAt", "");
			appsJobsDummyData.put("pKey", "");
			appsJobsDummyData.put("fKey", "");

			/*    TABLE 'AppsJobs' ASSOCIATIVE SCHEMA (NO CHANGE REQUIRED)		*/
			/*
			 * Enter the schema which has to be wrapped with the intended table;
			 * like the one followed here.
			 */
			
			String query = "CREATE TABLE IF NOT EXISTS " + tableName + 
					" (" +
					"reqId TEXT PRIMARY KEY," +
					"data TEXT," +
					"imageURIAttribute TEXT," +
					"date TEXT," +
					"targetUrl TEXT," +
					"dataParam TEXT," +
					"dateToCheck TEXT," +
					"categoryName TEXT," +
					"uploadChoice TEXT," +
					"status TEXT," +
					"isMultiUpload TEXT," +
					"attempts TEXT," +
					"userName TEXT," +
					"reason TEXT," +
					"dateInMilli Number," +
					"blopUpload TEXT," +
					"blopUploadUrls TEXT," +
					"logCategory TEXT," +
					"isEngaged TEXT," +
					"engagedAt Number," +
					"pKey TEXT," +
					"fKey TEXT," + 
					"lastUpdate TEXT DEFAULT 'N/A'," +
                    "interServerEnable TEXT," +
                    "interServerURL TEXT," +
                    "clientLob TEXT," +
					"online TEXT," +
					"referenceId TEXT)";
			// Only the WHERE clause is stored. It pairs the reqId above with userName 'dummyUser',
			// so it selects this dummy row alone.
			String deleteQuery = "WHERE reqId ='" + reqId + "' AND userName ='dummyUser'";
			
			
			
			JSONObject appsJobsSchema = new JSONObject();
			appsJobsSchema.put("query", query);
			appsJobsSchema.put("tableName", tableName);
			// Marks AppsJobs as wanting index REQID over the reqId column; latestUpdate below sets
			// this false with an empty name and columns.
			appsJobsSchema.put("indexReq", true);
			appsJobsSchema.put("indexName", indexName);
			appsJobsSchema.put("indexCols", indexCols);
			appsJobsSchema.put("dummyData", appsJobsDummyData);
			appsJobsSchema.put("deleteQuery", deleteQuery);
			
			//////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////////////////////////////
			
			/*				TABLE 'latestUpdate' DUMMY DATA				*/
			JSONObject latestUpdateObj = new JSONObject();
			
			/* Required attributes */
			latestUpdateObj.put("description", "");
			// userName 'dummyUser' and contactNo are the two values the latestUpdate deleteQuery
			// matches, so changing either here means changing that clause too.
			latestUpdateObj.put("userName", "dummyUser");
			latestUpdateObj.put("subcategory", "");
			latestUpdateObj.put("notificationNumber", "");
			latestUpdateObj.put("recipient", "");
			latestUpdateObj.put("blobKey", "");
			latestUpdateObj.put("category", "");
			latestUpdateObj.put("fileName", "");
			latestUpdateObj.put("thumbFileName", "");
			latestUpdateObj.put("thumbBlobKey", "");
			latestUpdateObj.put("sourceFileSize", "");
			latestUpdateObj.put("contactNo", "1234567890");
			latestUpdateObj.put("email", "");
			latestUpdateObj.put("_id", "");
			latestUpdateObj.put("creationDateStr", "");
			
			
			tableName = "latestUpdate";
			// No index is wanted for latestUpdate, so the name and columns are blanked to match
			// indexReq false.
			indexName = "";
			indexCols = "";
			query = "CREATE TABLE IF NOT EXISTS " + tableName + 
					"(" +
						 "description TEXT," +
						 "userName TEXT," +
						 "subcategory TEXT," +
						 "notificationNumber Number PRIMARY KEY," +
						 "recipient TEXT," +
						 "blobKey TEXT," +
						 "category TEXT," +
						 "fileName TEXT," +
						 "thumbFileName TEXT," +
						 "thumbBlobKey TEXT," +
						 "sourceFileSize TEXT," +
						 "contactNo TEXT," +
						 "email TEXT," +
						 "_id TEXT," +
						 "creationDateStr TEXT" +
					")";
			deleteQuery = "WHERE userName ='dummyUser' AND contactNo ='1234567890'";
			
			JSONObject latestUpdateSchema = new JSONObject();
			latestUpdateSchema.put("query", query);
			latestUpdateSchema.put("tableName", tableName);
			latestUpdateSchema.put("indexReq", false);
			latestUpdateSchema.put("indexName", indexName);
			latestUpdateSchema.put("indexCols", indexCols);
			latestUpdateSchema.put("dummyData", latestUpdateObj);
			latestUpdateSchema.put("deleteQuery", deleteQuery);
			
			// constantTable and geofenceTable are defined only when Constants.CLIENT_NAME equals
			// this client string; any other client name gets just AppsJobs and latestUpdate.
			if(Constants.CLIENT_NAME.equals("Whirlpool"))
			{	

				/*				TABLE 'constantTable' DUMMY DATA				*/
				JSONObject constantDummyData = new JSONObject();
				
				// This Identifier/value pair is exactly what the constantTable deleteQuery
				// matches.
				constantDummyData.put("Identifier", "dummyIdentifier");
				constantDummyData.put("value", "dummyValue");
				
				
				tableName = "constantTable";
				indexName = "ID";
				indexCols = "Identifier";
				query = "CREATE TABLE IF NOT EXISTS " + tableName + 
						"(" +
						"Identifier TEXT PRIMARY KEY, " +
						"value TEXT" +
						")";
				deleteQuery = "WHERE Identifier ='dummyIdentifier' AND value ='dummyValue'";
				JSONObject constantTableSchema = new JSONObject();
				constantTableSchema.put("query", query);
				constantTableSchema.put("tableName", tableName);
				constantTableSchema.put("indexReq", true);
				constantTableSchema.put("indexName", indexName);
				constantTableSchema.put("indexCols", indexCols);
				constantTableSchema.put("dummyData", constantDummyData);
				constantTableSchema.put("deleteQuery", deleteQuery);
				
				tablesSchema.put("constantTable", constantTableSchema);
				
				
				/*				TABLE 'geofenceTable' DUMMY DATA				*/
				JSONObject geofenceDummyData = new JSONObject();
				
				geofenceDummyData.put("Id", "dummyId");
				geofenceDummyData.put("userName", "dummyUser");
				geofenceDummyData.put("outletCode", "");
				geofenceDummyData.put("outletName", "");
				geofenceDummyData.put("enteredTime", "");
				tableName = "geofenceTable";
				indexName = "ID";
				indexCols = "Id";
				query = "CREATE TABLE IF NOT EXISTS " + tableName
						+ "(" 
						+ "Id TEXT PRIMARY KEY, "
						+ "userName TEXT,"
						+ "outletCode TEXT,"
						+ "outletName Text,"
						+ "enteredTime TEXT" + ")";

				// Matches the dummy row through the same Id and userName values put into
				// geofenceDummyData above.
				deleteQuery = "WHERE Id ='dummyId' AND userName ='dummyUser'";
				JSONObject geofenceSchema = new JSONObject();
				geofenceSchema.put("query", query);
				geofenceSchema.put("tableName", tableName);
				geofenceSchema.put("indexReq", true);
				geofenceSchema.put("indexName", indexName);
				geofenceSchema.put("indexCols", indexCols);
				geofenceSchema.put("dummyData", geofenceDummyData);
				geofenceSchema.put("deleteQuery", deleteQuery);

				tablesSchema.put("geofenceTable", geofenceSchema);
			}
			
			// These are added after the client-specific tables, so an exception thrown earlier
			// leaves them out of the result.
			tablesSchema.put("AppsJobs", appsJobsSchema);
			tablesSchema.put("latestUpdate", latestUpdateSchema);
		} catch (JSONException e) {
			// The failure is only printed; the caller still gets whatever entries were added
			// before it.
			e.printStackTrace();
		}
		
		
		return tablesSchema;
	}
}
