package com.brisaria.whirlpoolmt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.whirlpoolmt.app.ApplicateApp;
import com.brisaria.whirlpoolmt.app.Constants;
import com.brisaria.whirlpoolmt.app.ReadPropertyFile;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a wrapper, which is used by for select, insert, update and delete table(s)
 */
public class Database extends CordovaActivity {
	public static Context context;

	public static SQLiteHelper dbHelper, readableHelper;

	public static String SUCCESS = "SUCCESS";
	public static String FAILURE = "FAILURE";

	/**
	 * Parameterized Constructor
	 * 
	 * @param context
	 *            is a android/activity context
	 */
	public Database(Context context) {
		try {
			Database.context = context;
			dbHelper = new SQLiteHelper(context);
		} catch (Exception e) {
			System.out.println("Error in constructor");
		}
	}

	/**
	 * This method is used to create the tables if they are not already exists
	 * and return the status whether table exist or not.
	 * 
	 * @param table_creation_query
	 *            This creates the table if table does not exist. This is the
	 *            SQL statement.
	 * 
	 * @param isIndexExist
	 *            e.g.. true or false
	 * 
	 * @param indexName
	 *            name of the index e.g.. IDX_SFOBJECTHW_ID or
	 *            IDX_SFOBJECTHW_ID,IDX_SFOBJECTHW_NETWORK_ID
	 * 
	 * @param tableName
	 *            name of the table on which index has to be created
	 * 
	 * @param columnName
	 *            name of the column on which index needs to be applied if
	 *            multiple indexes are there seperated by comma e.g..
	 *            IDX_SFOBJECTHW_ID or IDX_SFOBJECTHW_ID,IDX_SFOBJECTHW_NETWORK_ID
	 * 
	 * @return existingTablesStatus
	 *         this is return status whether given table exist in database or not
	 */
	@SuppressWarnings("unchecked")
	public static boolean createNewTables(String table_creation_query,
			boolean isIndexExist, Object indexName, String tableName,
			Object columnName) {
		boolean existingTablesStatus = false;

		SQLiteDatabase writableDatabase = getWritableDatabase();
		if (writableDatabase != null) {
			try {
				writableDatabase.execSQL(table_creation_query);

				if (isIndexExist) {
					createTableIndex(tableName, indexName, columnName);
				}

				close(writableDatabase);

				existingTablesStatus = checkExistingTables(tableName);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error while creating table "
						+ e.getMessage());
			}
		}
		return existingTablesStatus;
	}

	/**
	 * This method is used to create index on specified table
	 * 
	 * @param tableName
	 *            name of the table on which index has to be created
	 * 
	 * @param indexJsonArray
	 *            name of the index e.g.. IDX_SFOBJECTHW_ID or
	 *            IDX_SFOBJECTHW_ID,IDX_SFOBJECTHW_NETWORK_ID
	 * 
	 * @param columnsJsonArray
	 *            name of the column on which index needs to be applied if
	 *            multiple indexes are there seperated by comma e.g..
	 *            IDX_SFOBJECTHW_ID or IDX_SFOBJECTHW_ID,IDX_SFOBJECTHW_NETWORK_ID
	 */
	public static void createTableIndex(String tableName, Object indexJsonArray,
			Object columnsJsonArray) {
		SQLiteDatabase writableDatabase = getWritableDatabase();

		if (writableDatabase != null) {
			try {
				JSONArray indexJsonArrayForTable = new JSONArray();
				JSONArray columnsJsonArrayForTable = new JSONArray();

				if (indexJsonArray instanceof String) {
					indexJsonArrayForTable.put(indexJsonArray);
					columnsJsonArrayForTable.put(columnsJsonArray);
				} else if (indexJsonArray instanceof JSONArray) {
					indexJsonArrayForTable = (JSONArray) indexJsonArray;
					columnsJsonArrayForTable = (JSONArray) columnsJsonArray;
				}

				for (int i = 0; i < indexJsonArrayForTable.length(); i++) {

					String indexStatement = "CREATE INDEX IF NOT EXISTS "
							+ indexJsonArrayForTable.getString(i) + " on "
							+ tableName + "("
							+ columnsJsonArrayForTable.getString(i) + ");";

					writableDatabase.execSQL(indexStatement);

				}

				close(writableDatabase);

			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error in createTableIndex method "
						+ e.getMessage());
			}
		}

	}

	/**
	 * This method is used to read all the fields of records for the specified
	 * tableName. If tableName is onequipment then all the records of
	 * onequipment will be queried and similarly for other tables as well. If
	 * condition is provided, then it will return only those records which are
	 * satisfies condition
	 * 
	 * @param tableName
	 *            name of the table from which records should be read
	 * @param condition
	 *            optional parameter. If condition is given then only those
	 *            records which are following the condition will be returned If
	 *            condition is null then all records will be returned
	 * 
	 * @return JSONArray of the records read
	 */
	public static JSONArray readRecords(String tableName, String condition) {
		JSONArray dbArray = null;

		StringBuilder staticSOQLBuffer = new StringBuilder();
		staticSOQLBuffer.append("SELECT * FROM ");
		staticSOQLBuffer.append(tableName + " ");
		if (condition != null) {
			staticSOQLBuffer.append(condition);
		}

		String staticSOQLStatement = staticSOQLBuffer.toString();

		dbArray = (JSONArray) executeRawQuery(staticSOQLStatement);

		return dbArray;
	}

	/**
	 * This method is used to insert tableData in tableName
	 * 
	 * @param tableName
	 *            name of table where TableData has to be inserted
	 * @param tableData
	 *            Data of table which needs to be inserted in tableName format
	 *            of tableData should be JSONArray
	 */
	@SuppressWarnings("unused")
	public static long insert(String tableName, JSONArray tableData) {
		long count = -1;
		SQLiteDatabase writableDatabase = getWritableDatabase();
		if (writableDatabase != null) {
			try {
				ContentValues tableValues = new ContentValues();

				writableDatabase.beginTransaction();
				for (int j = 0; j < tableData.length(); j++) {
					ContentValues values = new ContentValues();
					Object valueToInsert = tableData.get(j);
					if (valueToInsert == null || valueToInsert.equals(null)) {
						continue;
					}
					JSONObject singleRecord = (JSONObject) valueToInsert;

					Iterator<?> keys = singleRecord.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						values.put(key, singleRecord.getString(key));
					}
					count = writableDatabase.insert(tableName, null, values);
				}
				writableDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error in inserting method "
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				writableDatabase.endTransaction();
				System.err
						.println("!!!!!!!!!!!! insert end tableName == "
								+ tableName + " count " + count
								+ " !!!!!!!!!!!!!!!!");
			}
		}
		System.err.println("!!!!!!!!!!!! insert start tableName == "
				+ tableName + " !!!!!!!!!!!!!!!!");
		return count;
	}

	/**
	 * This method is used to execute Raw Query
	 * 
	 * @param sqlStatement
	 *            SQL statement to be executed
	 * @return FAILURE if an exception occurs, else SUCCESS
	 */
	public static String execSQL(String sqlStatement) {
		String status = SUCCESS;

		SQLiteDatabase writableDatabase = getWritableDatabase();
		if (writableDatabase != null) {
			try {
				writableDatabase.execSQL(sqlStatement);

				close(writableDatabase);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error in executing query "
						+ e.getMessage());
				e.printStackTrace();
				status = FAILURE;
			}
		}
		return status;
	}

	/**
	 * This method is used to delete the records for the specified tableName and
	 * whereClause
	 * 
	 * @param tableName
	 *            name of the table from which records should be deleted
	 * @param whereClause
	 *            It is an optional parameter. If value is specified, delete
	 *            those records which are specified by whereClause If value is
	 *            null, then all the records from table will be deleted
	 */
	public static String delete(String tableName, String whereClause) {
		String sqlStatement = "";
		if (whereClause == null || whereClause.equals("")) {
			sqlStatement = "DELETE FROM " + tableName;
		} else {
			sqlStatement = "DELETE FROM " + tableName + " " + whereClause;
		}
		return execSQL(sqlStatement);
	}

	/**
	 * This method is used to delete multiple records at a time
	 * 
	 * @param tableName
	 *            name of the table from which records should be deleted
	 * @param columnName
	 *            name of the column based on this data should be deleted
	 * @param valuesToDelete
	 *            values of the columnName those records should be deleted
	 */
	public static void deleteMultiple(String tableName, String columnName,
			JSONArray valuesToDelete) {
		try {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			for (int i = 0; i < valuesToDelete.length(); i++) {
				writableDatabase.delete(tableName, columnName + " = ?",
						new String[] { valuesToDelete.getString(i) });
			}

			close(writableDatabase);
		} catch (Exception e) {
			System.out.println("Error while geting count");
		}
	}

	/**
	 * This method is used to update JSONObject's key and corresponding value for
	 * whereColumnName field of tableName If whereColName and whereColValue are
	 * not provited whole table data will be updated with UpdateData in
	 * TableName.
	 * 
	 * If whereColName and whereColValue are any not provited they recordes
	 * condition will be addedto sql update query and update that record.
	 * 
	 * @param tableName
	 *            name of the table which has to be updated
	 * @param updateData
	 *            JSONObject which contains key and value pairs
	 * @param whereColName
	 *            name of the column on which condition should be applied
	 * @param whereColValue
	 *            value of the whereColName contains the value on which row(s)
	 *            should be updated.
	 */
	public static void update(String tableName, JSONObject updateData,
			String whereColName, String whereColValue) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			boolean checktableExists = checkExistingTables(tableName);

			if (writableDatabase != null && checktableExists) {
				String updateQuery = "UPDATE " + tableName + " SET ";

				int index = 0;
				Iterator<?> keys = updateData.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Quotes inside values are doubled so they stay within the SQL literal
					if (index == 0) {
						updateQuery = updateQuery + key + "='"
								+ String.valueOf(updateData.get(key)).replace("'", "''") + "'";
						index++;
					} else {
						updateQuery = updateQuery + "," + key + "='"
								+ String.valueOf(updateData.get(key)).replace("'", "''") + "'";
					}
				}

				if (whereColName != null && whereColValue != null) {
					updateQuery = updateQuery + " where " + whereColName + "='"
							+ whereColValue.replace("'", "''") + "'";
				}

				writableDatabase.execSQL(updateQuery);
				close(writableDatabase);
			}
		} catch (Exception e) {
			closeDataBaseWhenExceptionThrown(writableDatabase);
			e.printStackTrace();
			System.out
					.println("Error while updating record " + e.getMessage());
		}
	}

	/**
	 * Update the table
	 * 
	 * @param tableName
	 *            name of the table which has to be updated
	 * @param updateValues
	 *            JSONObject which contains key and value pairs
	 * @param whereClause
	 *            This clause should contains wherev condition and appendClause
	 */
	public static void update(String tableName, Object updateValues,
			String whereClause) {
		SQLiteDatabase writableDatabase = getWritableDatabase();

		if (writableDatabase != null) {
			try {
				JSONArray updateJsonArray = new JSONArray();
				if (updateValues instanceof JSONArray) {
					updateJsonArray = (JSONArray) updateValues;
				} else if (updateValues instanceof JSONObject) {
					updateJsonArray.put(updateValues);
				}

				for (int i = 0; i < updateJsonArray.length(); i++) {
					Object updateObject = updateJsonArray.get(i);
					if (updateObject != null
							&& updateObject instanceof JSONObject) {
						JSONObject updateJsonObject = (JSONObject) updateObject;
						String updateQuery = "UPDATE " + tableName + " SET ";
						int index = 0;
						Iterator<?> keys = updateJsonObject.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							if (index == 0) {
								updateQuery = updateQuery + key + "='"
										+ String.valueOf(updateJsonObject.get(key)).replace("'", "''") + "'";
								index++;
							} else {
								updateQuery = updateQuery + "," + key + "='"
										+ String.valueOf(updateJsonObject.get(key)).replace("'", "''") + "'";
							}
						}

						if (whereClause != null) {
							updateQuery = updateQuery + " " + whereClause;
						}

						writableDatabase.execSQL(updateQuery);
					}
				}

			} catch (JSONException e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error while updateing record "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is used to update table data based on condition.
	 * 
	 * @param tableName
	 *            name of the table
	 * @param updateData
	 *            JSONObject which contains key and value pairs
	 * @param colsOnWhichConditToApply
	 *            condition will be applied based on this columns
	 * 
	 */
	public static void updateBasedOnCondition(String tableName,
			Object updateData, String colsOnWhichConditToApply) {
		try {
			JSONArray multipleRecorsTOUpdate = new JSONArray();
			if (updateData instanceof JSONArray) {
				multipleRecorsTOUpdate = (JSONArray) updateData;
			} else if (updateData instanceof JSONObject) {
				multipleRecorsTOUpdate.put(updateData);
			}

			for (int i = 0; i < multipleRecorsTOUpdate.length(); i++) {
				Object updateObject = multipleRecorsTOUpdate.get(i);
				if (updateObject != null && updateObject instanceof JSONObject) {
					JSONObject updateJsonObject = (JSONObject) updateObject;
					String[] fieldsToConsider = colsOnWhichConditToApply
							.split(",");

					String appendClause = "WHERE ";

					for (int j = 0; j < fieldsToConsider.length; j++) {
						if (j == 0) {
							appendClause = appendClause + fieldsToConsider[j]
									+ "='" + String.valueOf(updateJsonObject.get(fieldsToConsider[j])).replace("'", "''") + "'";
						} else {
							appendClause = appendClause + " AND "
									+ fieldsToConsider[j] + "='"
									+ String.valueOf(updateJsonObject.get(fieldsToConsider[j])).replace("'", "''") + "'";
						}
					}

					update(tableName, updateJsonObject, appendClause);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method can be used to update the table with whereClause
	 */
	public static void updateWithCondition(String tableName,
			Object updateDataObj, String whereClause) {
		update(tableName, updateDataObj, whereClause);
	}

	public static void singleUpdate(String tableName, Object updateDataObj,
			String whereClause) {
		update(tableName, updateDataObj, whereClause);
	}

	/**
	 * Get the count of the records for the specified tableName.
	 * 
	 * @param tableName
	 *            name of the table from which count has to be evaluated
	 * @param conditions
	 *            this is optional parameter. if atleast one condition has been
	 *            set then return count of those records matches the conditions
	 *            So "where" keyword should also be passed
	 * @return count number of records
	 */
	public static int getCount(String tableName, String conditions) {
		int count = 0;
		SQLiteDatabase writableDatabase = getWritableDatabase();
		if (writableDatabase != null) {
			try {
				Cursor cursor = writableDatabase.rawQuery("SELECT COUNT (*) FROM " + tableName + " " + (conditions == null ? "" : conditions), null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
				}
				cursor.close();

				close(writableDatabase);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error while geting count "
						+ e.getMessage());
				e.printStackTrace();
				return 0;
			}
		}
		return count;
	}

	/**
	 * This method is used to delete the table specified in tableName
	 * 
	 * @param tableName
	 *            table to be deleted
	 */
	public static Object dropTable(String tableName) {
		return execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	/**
	 * This method is used to drop all the tables, except the changeless tables
	 * configured in the CHANGELESS_TABLES property. Tables known to the table
	 * schema are emptied instead of dropped.
	 * 
	 * @return SUCCESS or FAILURE based on the drop the tables status
	 */
	@SuppressWarnings("unchecked")
	public static Object dropAllTable() {
		// 'CHANGELESS_TABLES' is the property that is used to store the
		// configuration of changeless tables.
		String changelessTablesToBeExcluded = ReadPropertyFile
				.getProperty("CHANGELESS_TABLES");

		JSONObject multipleTableToBeExculde = new JSONObject();
		if (changelessTablesToBeExcluded != null
				&& changelessTablesToBeExcluded != "") {
			try {
				multipleTableToBeExculde = new JSONObject(
						changelessTablesToBeExcluded);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		LinkedList<Object> schemaTablesList = new LinkedList<>();

		Iterator<?> schemaTables = new SQLiteTableSchema().tableSchema().keys();
		while (schemaTables.hasNext()) {
			schemaTablesList.add(schemaTables.next());
		}

		String status = SUCCESS;

		// Get all the available tables from DB
		JSONArray tables = (JSONArray) executeRawQuery("SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name");

		try {
			for (int i = 0; i < tables.length(); i++) {
				JSONObject tableInfo = tables.getJSONObject(i);
				String tableName = tableInfo.getString("name");
				boolean checkTableExist = checkExistingTables(tableName);
				String tableStatus = SUCCESS;

				if (checkTableExist
						&& !multipleTableToBeExculde.has(tableName)) {
					if ("TABLE_TIMESTAMP".equals(tableName)) {
						if (multipleTableToBeExculde.length() > 0) {
							String appendClause = " WHERE ";
							Iterator<?> arrayItr = multipleTableToBeExculde
									.keys();
							while (arrayItr.hasNext()) {
								appendClause = appendClause
										+ "tableName!="
										+ "'"
										+ (String) arrayItr.next()
										+ "' AND ";
							}
							int indexOfLastAndStringInClause = appendClause
									.lastIndexOf("AND");
							if (indexOfLastAndStringInClause != -1) {
								appendClause = appendClause.substring(0,
										indexOfLastAndStringInClause);
							}
							executeRawQuery("DELETE FROM " + tableName
									+ appendClause);
						} else {
							tableStatus = (String) dropTable(tableName);
						}
					} else if (schemaTablesList.contains(tableName)) {
						executeRawQuery("DELETE FROM " + tableName);
					} else {
						tableStatus = (String) dropTable(tableName);
					}
				}

				if (!tableStatus.equals(SUCCESS)) {
					status = FAILURE;
				}

			}
			// No queries can be executed after the current call.
			Constants.isSqliteEnabled = false;
		} catch (Exception e) {
			status = FAILURE;
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * This method is used to check weather given table name is exists in DB or
	 * not if exists in DB return true else return false
	 * 
	 * @param tableName
	 *            name of the table which needs to be checked
	 */
	public static boolean checkExistingTables(String tableName) {
		boolean checkTableExists = false;

		// Get all the available tables from DB

		JSONArray tablesInDB = (JSONArray) executeRawQuery("SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name");

		try {
			if (tableName != null && !tableName.equalsIgnoreCase("")) {
				for (int i = 0; i < tablesInDB.length(); i++) {
					JSONObject infoOfTabl = tablesInDB.getJSONObject(i);
					String nameOfTable = infoOfTabl.getString("name");
					if (nameOfTable.equals(tableName)) {
						checkTableExists = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in checking existing table method "
					+ e.getMessage());
		}
		return checkTableExists;
	}

	/**
	 * This method is used to execute Raw Query
	 * 
	 * @param sqlQuery
	 *            This query needs to be executed
	 * @return JSONArray of the rows read; rows read before an exception are kept
	 */
	public static Object executeRawQuery(String sqlQuery) {
		JSONArray rows = new JSONArray();

		SQLiteDatabase readableDatabase = openReadableDataBace();
		if (readableDatabase != null) {
			Cursor cursor = null;
			try {
				cursor = readableDatabase.rawQuery(sqlQuery, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject row = new JSONObject();

						int noOfColumns = cursor.getColumnCount();
						for (int i = 0; i < noOfColumns; i++) {
							row.put(cursor.getColumnName(i),
									cursor.getString(i));
						}
						rows.put(row);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(readableDatabase);
				System.out.println("Error in executeRawQuery "
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rows;
	}

	/**
	 * This method is used to insert data into specified table, replacing rows
	 * that conflict.
	 * 
	 * @param tableName
	 *            This is the table name in which insertion of data has to be
	 *            done
	 * @param tableData
	 *            column name and corresponding value in JSONArray which has to
	 *            be inserted
	 * @return row ID of the last inserted row, or -1
	 */
	public static long insertOrUpdate(String tableName, JSONArray tableData) {
		long count = -1;
		SQLiteDatabase writableDatabase = getWritableDatabase();
		if (writableDatabase != null) {
			try {
				writableDatabase.beginTransaction();
				for (int j = 0; j < tableData.length(); j++) {
					Object valueToInsert = tableData.get(j);
					if (valueToInsert == null || valueToInsert.equals(null)) {
						continue;
					}

					JSONObject tableDataJSONObj = tableData.getJSONObject(j);
					Iterator<?> iterator = tableDataJSONObj.keys();

					ContentValues values = new ContentValues();
					while (iterator.hasNext()) {
						String columnName = (String) iterator.next();
						values.put(columnName,
								tableDataJSONObj.getString(columnName));
					}
					// Replace the existing row on conflict
					count = writableDatabase.insertWithOnConflict(tableName,
							null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				writableDatabase.setTransactionSuccessful();

				close(writableDatabase);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error in insertOrUpdate "
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				writableDatabase.endTransaction();
			}
		}
		return count;
	}

	/**
	 * This method is used to insert or replace data in the specified table,
	 * using only the given columns.
	 * 
	 * @param tableName
	 *            This is the table name in which insertion of data has to be
	 *            done
	 * @param tableData
	 *            column name and corresponding value in JSONArray which has to
	 *            be inserted
	 * @param columnName
	 *            name of the fields
	 * @return SUCCESS or FAILURE
	 */
	public static String insertOrReplace(String tableName,
			JSONArray tableData, String columnName) {
		String status = FAILURE;
		SQLiteDatabase writableDatabase = getWritableDatabase();
		if (writableDatabase != null) {
			try {
				writableDatabase.beginTransaction();
				for (int j = 0; j < tableData.length(); j++) {
					Object valueToInsert = tableData.get(j);

					if (!(valueToInsert instanceof JSONObject)) {
						continue;
					}

					JSONObject singleRecordToInsert = tableData
							.getJSONObject(j);
					String[] colArray = columnName.split(",");

					Object[] obj = new Object[colArray.length];

					String mColNameForInsertStmt = "(";
					String placeholder = "(";

					String delimiter = "";

					for (int i = 0; i < colArray.length; i++) {
						mColNameForInsertStmt += delimiter + colArray[i];
						placeholder += delimiter + "?";

						String value = colArray[i];

						if (singleRecordToInsert.isNull(value)) {
							obj[i] = "";
						} else {
							obj[i] = singleRecordToInsert.get(value);
						}

						delimiter = ",";
					}
					mColNameForInsertStmt += ") ";
					placeholder += ") ;";

					String insertStmt = "INSERT OR REPLACE INTO " + tableName
							+ mColNameForInsertStmt + " VALUES " + placeholder;
					writableDatabase.execSQL(insertStmt, obj);

				}
				writableDatabase.setTransactionSuccessful();
				status = SUCCESS;
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(writableDatabase);
				System.out.println("Error in insertOrReplace "
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				writableDatabase.endTransaction();
			}
		}
		return status;
	}

	/**
	 * This method is used to insert records for multiple table into database
	 * 
	 * @param multipleTableRecords
	 *            combination of table name and corresponding records for that
	 *            tables
	 * @return null
	 */
	@SuppressWarnings("unchecked")
	public static Object insertMultipleTableData(JSONObject multipleTableRecords) {
		JSONObject jsonObjectToReturn = new JSONObject();

		Iterator<?> tableItr = multipleTableRecords.keys();
		while (tableItr.hasNext()) {
			long count = -1;

			String tableName = (String) tableItr.next();

			SQLiteDatabase writableDatabase = getWritableDatabase();
			if (writableDatabase != null) {

				try {
					JSONArray tableData = multipleTableRecords
							.getJSONArray(tableName);

					ContentValues allRecords = new ContentValues();

					for (int j = 0; j < tableData.length(); j++) {
						ContentValues singleRecord = new ContentValues();

						JSONObject jsonObject = tableData.getJSONObject(j);

						Iterator<String> iterator = jsonObject.keys();
						while (iterator.hasNext()) {
							String columnName = iterator.next();
							singleRecord.put(columnName,
									jsonObject.getString(columnName));
						}
						count = writableDatabase.insert(tableName, null,
								singleRecord);
					}

					jsonObjectToReturn.put(tableName, count);
					close(writableDatabase);

				} catch (JSONException e) {
					try {
						jsonObjectToReturn.put(tableName, count);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public static SQLiteDatabase getWritableDatabase() {
		return getDatabase("WRITE");
	}

	public static SQLiteDatabase openReadableDataBace() {
		return getDatabase("READ");
	}

	public static void closeDataBaseWhenExceptionThrown(SQLiteDatabase db) {
	}

	public static void close(SQLiteDatabase db) {
	}

	public static SQLiteDatabase getDatabase(String readORWrite) {

		SQLiteDatabase database = null;
		try {
			if (!Constants.isSqliteEnabled) {
				return null;
			}
			if (dbHelper == null) {
				if (context == null) {
					context = ApplicateApp.getAppContext();
				}
				dbHelper = new SQLiteHelper(context);
			}

			if ("READ".equals(readORWrite)) {
				database = dbHelper.getReadableDatabase();
			} else if ("WRITE".equals(readORWrite)) {
				database = dbHelper.getWritableDatabase();
			}
			database.enableWriteAheadLogging();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return database;
	}

	public static boolean isFieldExist(String tablename, String FieldName) {
		boolean isExist = false;
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return isExist;
		}
		Cursor res = db.rawQuery("PRAGMA table_info(" + tablename + ")", null);
		if (res.moveToFirst()) {
			do {
				int idx = res.getColumnIndex("name");
				if (idx == -1) {
					continue;
				}
				String name = res.getString(idx);
				if (name.equals(FieldName)) {
					isExist = true;
					break;
				}
			} while (res.moveToNext());
		}
		res.close();
		return isExist;
	}

}
