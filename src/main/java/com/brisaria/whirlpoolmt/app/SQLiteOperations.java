/*
 * Turns a JSON request into one Database call. The string methodName picks a SQLiteOperation
 * constant, tableName names the table, and the optional condition and data values are cast to
 * whatever each case expects. The three *_ASYNC names that go through SqliteAsyncExecutor hand
 * over the whole request and return null at once. Every other case runs on the caller's thread and
 * returns the Database result where the case stores one. Any failure, such as a missing key, an
 * unknown name or a wrong cast, is printed and yields null.
 */
package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLiteOperations {

    public static Object executeSqliteOperations(Object object) {

        Object sqliteOpt = null;
        try {
            JSONObject requestObj = (JSONObject) object;
            // Both methodName and tableName are required keys, even for operations that ignore the
            // table, because getString throws when a key is absent.
            String methodName = requestObj.getString("methodName");
            String tableName = requestObj.getString("tableName");
            Object condition = requestObj.opt("condition");
            Object data = requestObj.opt("data");
            // The name must match a constant exactly, case included. An unknown name throws
            // IllegalArgumentException, which is caught below, so the caller gets null.
            SQLiteOperation sqLiteOperation = SQLiteOperation.valueOf(methodName);
            switch (sqLiteOperation) {
                case INSERT_DATA_ASYNC:
                    // The request is passed on untouched. The method does not wait, so the return
                    // value stays null.
                    new SqliteAsyncExecutor(object).asyncInBackground();
                    break;

                case INSERT:
                    sqliteOpt = Database.insert(tableName, (JSONArray) data);
                    break;
                case INSERT_OR_UPDATE:
                    sqliteOpt = Database.insertOrUpdate(tableName, (JSONArray) data);
                    break;

                case UPDATE_WITH_CONDITION_ASYNC:
                    new SqliteAsyncExecutor(object).asyncInBackground();
                    break;
                case UPDATE_WITH_CONDITION:
                    // The result is not captured, so this case returns null even when it succeeds.
                    Database.updateWithCondition(tableName, data, (String) condition);
                    break;
                case UPDATE_BASED_ON_PRIMARY_KEY:
                    Database.updateBasedOnCondition(tableName, data, (String) condition);
                    break;
                case UPDATE_BASED_ON_COLUMNNAME_COLUMNVALUE:
                    // Here condition must be an object carrying both columnName and columnValue.
                    String primaryKey = ((JSONObject) condition).getString("columnName");
                    String primaryKeyValue = ((JSONObject) condition).getString("columnValue");
                    Database.update(tableName, (JSONObject) data, primaryKey, primaryKeyValue);
                    break;
                case SINGLE_UPDATE:
                    // Same call as INSERT_OR_UPDATE.
                    sqliteOpt = Database.insertOrUpdate(tableName, (JSONArray) data);
                    break;
                case READ_RECORDS:
                    sqliteOpt = Database.readRecords(tableName, (String) condition);
                    break;
                case RAW_QUERY:
                    // Here condition carries the whole SQL text.
                    sqliteOpt = Database.executeRawQuery((String) condition);
                    break;
                case CREATE_TABLE:
                    // Here condition must supply query, indexRequired, indexName and indexCols;
                    // the last two are passed on as raw objects.
                    JSONObject jsonObj = (JSONObject) condition;
                    sqliteOpt = Database.createNewTables(jsonObj.getString("query"), jsonObj.getBoolean("indexRequired"), jsonObj.get("indexName"),
                            tableName, jsonObj.get("indexCols"));
                    break;
                case DROP_TABLE:
                    sqliteOpt = Database.dropTable(tableName);
                    break;
                case DROP_ALL_TABLE:
                    sqliteOpt = Database.dropAllTable();
                    break;
                case DELETE:
                    sqliteOpt = Database.delete(tableName, (String) condition);
                    break;
                case EXECUTE_SQL_QUERY:
                    Database.execSQL((String) condition);
                    break;
                case CHECK_TABLE_EXIST_OR_NOT:
                    sqliteOpt = Database.checkExistingTables(tableName);
                    break;
                case INSERT_OR_REPLACE_SPECIFIED_COLUMNS:
                    String fieldNames = ((JSONObject) condition).getString("fieldNames");
                    sqliteOpt = Database.insertOrReplace(tableName, (JSONArray) data, fieldNames);
                    break;
                case INSERT_MULTIPLE_TABLE_DATA_ASYNC:
                    // Runs synchronously on the caller's thread and uses only the first object in
                    // the data array.
                    sqliteOpt = Database.insertMultipleTableData(((JSONArray) data).getJSONObject(0));
                    break;
                case DROP_ALL_TABLE_ASYNC:
                    new SqliteAsyncExecutor(object).asyncInBackground();
                    break;
                // Reached by UPDATE, which has no case of its own, so it returns null.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sqliteOpt;
    }


    enum SQLiteOperation {
        INSERT_DATA_ASYNC,
        UPDATE_WITH_CONDITION_ASYNC,
        UPDATE_WITH_CONDITION,
        UPDATE,
        UPDATE_BASED_ON_COLUMNNAME_COLUMNVALUE,
        INSERT_OR_REPLACE_SPECIFIED_COLUMNS,
        INSERT,
        INSERT_OR_UPDATE,
        SINGLE_UPDATE,
        READ_RECORDS,
        RAW_QUERY,
        EXECUTE_SQL_QUERY,
        CREATE_TABLE,
        DROP_TABLE,
        DROP_ALL_TABLE,
        DELETE,
        CHECK_TABLE_EXIST_OR_NOT,
        INSERT_MULTIPLE_TABLE_DATA_ASYNC,
        DROP_ALL_TABLE_ASYNC,
        UPDATE_BASED_ON_PRIMARY_KEY


    }


}
