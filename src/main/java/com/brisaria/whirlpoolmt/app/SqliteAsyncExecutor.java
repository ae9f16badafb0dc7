/*
 * Runs one of three SQLite writes in the background. The constructor keeps the request JSON,
 * asyncInBackground starts an AsyncTask whose doInBackground calls run, and run reads methodName,
 * tableName, condition and data the same way SQLiteOperations does before calling Database.
 * Nothing is returned to the caller, and errors are only logged.
 */
package com.brisaria.whirlpoolmt.app;

import android.os.AsyncTask;

import com.brisaria.whirlpoolmt.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqliteAsyncExecutor {

    Logger logger = LoggerFactory.getLogger(SqliteAsyncExecutor.class);

    /**
     * Only these three names are accepted. Any other name makes valueOf throw in run, and that
     * exception is caught in doInBackground.
     */
    enum SQLiteAsyncOperation {
        INSERT_DATA_ASYNC,
        UPDATE_WITH_CONDITION_ASYNC,
        DROP_ALL_TABLE_ASYNC

    }

    /**
     * Raw request object, cast to JSONObject when run executes.
     */
    private Object args;

    public SqliteAsyncExecutor(Object object) {
        System.out.println("SqliteAsyncInsert");
            this.args = object;
    }

    public void run() {

        try {
            JSONObject requestObj = (JSONObject) args;
            String methodName = requestObj.getString("methodName");
            // tableName is required even for DROP_ALL_TABLE_ASYNC, since getString throws without
            // it.
            String tableName = requestObj.getString("tableName");
            Object condition = requestObj.opt("condition");
            Object data = requestObj.opt("data");

            System.out.println("#########################################################");
            System.out.println("tableName === " + tableName);
            System.out.println("#########################################################");


            SQLiteAsyncOperation sqLiteOperation = SQLiteAsyncOperation.valueOf(methodName);
            switch (sqLiteOperation) {
                case INSERT_DATA_ASYNC:
                    // data is brought into array form: a single object is wrapped, and null or any
                    // other type leaves an empty array.
                    JSONArray dataArr = new JSONArray();
                    if (data instanceof JSONArray)
                        dataArr = (JSONArray) data;
                    else if (data instanceof JSONObject)
                        dataArr.put(data);
                    Database.insertOrUpdate(tableName, dataArr);
                    break;
                case UPDATE_WITH_CONDITION_ASYNC:
                    Database.updateWithCondition(tableName, data, (String) condition);
                    break;
                case DROP_ALL_TABLE_ASYNC:
                    Database.dropAllTable();
                    break;

            }
        } catch (JSONException e) {
            logger.error("Exception : ", e);
        }
    }

    /**
     * Returns right away. AsyncTask.execute queues the work on the default serial executor, so
     * requests from separate calls run one at a time, in order.
     */
    public void asyncInBackground() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // This catch also covers exceptions that run does not catch itself, such as a
                    // failed cast or an unknown methodName.
                    run();
                } catch (Exception e) {
                    logger.error("Exception : ", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                super.onPostExecute(aVoid);
            }


        }.execute(null, null, null);
    }
}
