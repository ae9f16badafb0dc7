/*
 * Downloads a user's backend data into local SQLite tables, streaming the server response with
 * Jackson and writing rows in batches. synchroniseUserData reads the stored per-table timestamps
 * and requests the first page of every sync table. It reads the top-level BACKEND_SYNC_TABLES,
 * dropAndInsert, schema and data entries as they arrive, and hands each table array inside data to
 * tokenWiseDataPersister, which groups rows into batches for insertRefreshAllData to fit to the
 * schema and upsert. Further pages are fetched one request at a time until the server's row count
 * is covered; then the table's timestamp is saved and images may load on a separate thread.
 * CHANGELESS_TABLES_JSO, read once at class load, and DownloadService.dataSyncFlag are the shared
 * state that decide whether a running sync is cancelled.
 */
package com.brisaria.whirlpoolmt.app;

import android.net.Uri;

import com.brisaria.whirlpoolmt.db.Database;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendUserDataSynchroniser {
    static int count = 1;
    /**
     * Keys are names of tables whose rows keep loading when DownloadService.dataSyncFlag is
     * raised; only the keys are consulted, never the values.
     */
    static JSONObject CHANGELESS_TABLES_JSO = new JSONObject();

    static{
        // Runs once when the class loads, so later changes to the property are not seen by this
        // class.
        String CHANGELESS_TABLES = ReadPropertyFile.getProperty("CHANGELESS_TABLES");
        if(CHANGELESS_TABLES != null && !CHANGELESS_TABLES.isEmpty()){
            try {
                CHANGELESS_TABLES_JSO = new JSONObject(CHANGELESS_TABLES);
            } catch (JSONException e) {
                // A malformed property leaves an empty object, so every table can then be
                // cancelled.
                CHANGELESS_TABLES_JSO = new JSONObject();
            }
        }
    }
    /**
     * batchSize is the number of rows per database write, limit the number of rows per page
     * request, where -1 means the first response holds everything; network, parse and database
     * errors propagate to the caller after the main stream is closed.
     */
    public static void synchroniseUserData(String userName,int batchSize,boolean isImageDownload,String dirName,int limit,boolean isDataProgressBarNeeded) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        count = 1;
        String url;
        // When a Lambda URL is configured it replaces SERVER_URL; the same choice is made again
        // for every page request below.
        String AWSLAMBDAURL = ReadPropertyFile.getProperty("AWS_LAMBDA_URL");
        if(AWSLAMBDAURL == null){
            url = ReadPropertyFile.getProperty("SERVER_URL") + "/index?origin=mobile&action=dataFetchFromServerConfig"
                    + "&lob=" + ReadPropertyFile.getProperty("CLIENT_LOB") + "&userName=" + userName + "&SCHEMACONF=BACKGROUND_SYNC";
        }else{
            url =  AWSLAMBDAURL + "?origin=mobile&action=dataFetchFromServerConfig"
                    + "&lob=" + ReadPropertyFile.getProperty("CLIENT_LOB") + "&userName=" + userName + "&SCHEMACONF=BACKGROUND_SYNC";
        }
        InputStream inputStream = null;
        boolean dropAndInsert = false;
        // The table must exist before the SELECT that follows; on a first run it is empty, so no
        // lastModifiedDate is sent and the server returns all rows.
        Database.createNewTables("CREATE TABLE IF NOT EXISTS TABLE_TIMESTAMP(tableName TEXT PRIMARY KEY,timestamp INTEGER);", false, null, "TABLE_TIMESTAMP", null);
        JSONArray timeStampArray = (JSONArray)Database.executeRawQuery("SELECT * FROM TABLE_TIMESTAMP");
        JSONObject lastAccessTimes = new JSONObject();
        for(int i = 0; i < timeStampArray.length(); i++){
            // Builds a map from table name to its last sync time, kept as a string, which is
            // reused for every page request.
            lastAccessTimes.put(timeStampArray.getJSONObject(i).getString("tableName"), timeStampArray.getJSONObject(i).getString("timestamp"));
        }
        if(lastAccessTimes.length() > 0){
            // The whole map travels URI-encoded in one parameter so the server can filter each
            // table by its own last sync time.
            url = url + "&lastModifiedDate=" + Uri.encode(lastAccessTimes.toString()) + "&SKIP=0&LIMIT=" + limit;
        }else{
            url = url + "&SKIP=0&LIMIT=" + limit;
        }
        try {
            // Taken before the first request, this is the time saved for each finished table, so
            // rows changed while the download runs still fall inside the next sync's window.
            long startTime = System.currentTimeMillis();
            inputStream = ServerUtilities.commonGET(url);
            JsonFactory jfactory = new JsonFactory();
            JsonParser jParser = jfactory.createParser(inputStream);
            JSONObject schemas = new JSONObject();
            JSONObject syncTableMeta = new JSONObject();
            JSONObject syncTables = new JSONObject();
            int skipCount = 0;
            // The response is walked token by token rather than loaded whole; Jackson closes the
            // parser on reaching end of input, which ends the loop.
            while (jParser.isClosed() == false) {
                jParser.nextToken();
                String name = jParser.getCurrentName();
                // BACKEND_SYNC_TABLES and schema must come before data in the stream, because a
                // table array is only persisted if already listed in syncTables and its schema is
                // looked up at once.
                if ("BACKEND_SYNC_TABLES".equalsIgnoreCase(name)) {
                    JsonToken currentToken = jParser.nextToken();
                    if (currentToken == JsonToken.START_OBJECT) {
                        TreeNode node = objectMapper.readTree(jParser);
                        syncTables = new JSONObject(node.toString());
                    }
                }else if ("dropAndInsert".equalsIgnoreCase(name)){
                    JsonToken currentToken = jParser.nextToken();
                    if (currentToken == JsonToken.VALUE_TRUE) dropAndInsert = true;
                }else if ("schema".equalsIgnoreCase(name)) {
                    JsonToken currentToken = jParser.nextToken();
                    if (currentToken == JsonToken.START_OBJECT) {
                        TreeNode node = objectMapper.readTree(jParser);
                        schemas = new JSONObject(node.toString());
                    }
                } else if ("data".equalsIgnoreCase(name)) {
                    // Steps onto the data object's opening brace; the inner loop then reads one
                    // field name per table and stops at the first token that is not a field name,
                    // such as the closing brace.
                    jParser.nextToken();
                    while (true) {
                        JsonToken currentToken = jParser.nextToken();
                        if (currentToken != JsonToken.FIELD_NAME) { break; }
                        String fieldName = jParser.getCurrentName();
                        // Row counts must precede the table arrays: a table read before them sees
                        // a count of 0, finishes after its first page and keeps its old timestamp.
                        if ("ROW_COUNT_TABLE_WISE".equalsIgnoreCase(fieldName)) {
                            currentToken = jParser.nextToken();
                            if (currentToken == JsonToken.START_OBJECT) {
                                TreeNode node = objectMapper.readTree(jParser);
                                syncTableMeta = new JSONObject(node.toString());
                            }
                        }else {
                            if(syncTables.has(fieldName)) {
                                skipCount = 0;
                                int tableRowCount = syncTableMeta.optInt(fieldName);
                                if(tableRowCount > 0) updateDataProgressReport("BACKEND_SYNC", fieldName, tableRowCount, skipCount, tableRowCount-skipCount, "IN PROGRESS", "DATA LOADING.. PLEASE WAIT!", isDataProgressBarNeeded);
                                JSONObject syncTable = new JSONObject();
                                // Only this table's schema is passed on, so each
                                // insertRefreshAllData call builds and fills just this table.
                                syncTable.put(fieldName, schemas.getJSONObject(fieldName));
                                // Reads the first page straight from the main stream; the drop
                                // flag applies only to the first batch written here.
                                tokenWiseDataPersister(jParser, schemas, syncTables, batchSize, true, dropAndInsert, fieldName, syncTable, isImageDownload,objectMapper);
                                while(true) {
                                    // Each round moves the offset one page on. With 250 rows and
                                    // limit 100, SKIP=100 and SKIP=200 are fetched, then 300
                                    // reaches 250 and the table is finished.
                                    skipCount = skipCount + limit;
                                    int rowcount = syncTableMeta.optInt(fieldName);
                                    if (tableRowCount > 0) updateDataProgressReport("BACKEND_SYNC", fieldName, tableRowCount, skipCount, tableRowCount - skipCount, "IN PROGRESS", "DATA LOADING.. PLEASE WAIT!", isDataProgressBarNeeded);
                                    if (skipCount >= rowcount || limit == -1) {
                                        // A count of 0 writes only the completed progress row; the
                                        // timestamp is left unchanged, so the next sync asks for
                                        // this table from the same point.
                                        if(rowcount != 0){
                                            if (tableRowCount > 0) updateDataProgressReport("BACKEND_SYNC", fieldName, 0, 0, 0, "COMPLETED", "DATA LOADING COMPLETED!", isDataProgressBarNeeded);
                                            updateLastAccessTime(fieldName, startTime);
                                            // Called once for each finished table while the drop
                                            // flag is set.
                                            if (dropAndInsert) updateUserDropAndInsertValue(userName);
                                            downloadImages(dirName, fieldName, isImageDownload);
                                        }else{
                                            updateDataProgressReport("BACKEND_SYNC", fieldName, 0, 0, 0, "COMPLETED", "DATA LOADING COMPLETED!", isDataProgressBarNeeded);
                                        }
                                        break;
                                    }else{
                                        String pageUrl;
                                        String AWSLAMBDALIMITWISEURL = ReadPropertyFile.getProperty("AWS_LAMBDA_URL");
                                        if(AWSLAMBDALIMITWISEURL == null){
                                            pageUrl = ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=stageWiseFetchDataWithNativeQuery&lob=" + ReadPropertyFile.getProperty("CLIENT_LOB") + "&queryName=" + fieldName+"_LIMIT_WISE&isCompress=true";
                                        }else{
                                            pageUrl = AWSLAMBDALIMITWISEURL + "?action=stageWiseFetchDataWithNativeQuery&lob=" + ReadPropertyFile.getProperty("CLIENT_LOB") + "&queryName=" + fieldName+"_LIMIT_WISE&isCompress=true";
                                        }
                                        // Page requests send only this table's own timestamp, or 0
                                        // when it has none but other tables do; at a first sync no
                                        // timestamp is sent at all.
                                        if(lastAccessTimes.length() > 0){
                                            pageUrl = pageUrl + "&lastModifiedDate=" + (lastAccessTimes.has(fieldName)?lastAccessTimes.getString(fieldName):"0") + "&SKIP=" + skipCount + "&LIMIT=" + limit;
                                        }else{
                                            pageUrl = pageUrl + "&SKIP=" + skipCount + "&LIMIT=" + limit;
                                        }
                                        InputStream pageStream = null;
                                        try {
                                            pageStream = ServerUtilities.commonGET(pageUrl);
                                            // Without a stream the page was not fetched, so the table is not complete
                                            if (pageStream == null) throw new IOException("Page at " + skipCount + " of " + fieldName + " not fetched");
                                            JsonFactory pageFactory = new JsonFactory();
                                            JsonParser pageParser = pageFactory.createParser(pageStream);
                                            // Each call consumes at least one token and persists
                                            // any array of row objects it starts on, so repeated
                                            // calls walk the page to its end; page batches are
                                            // never dropped, whatever dropAndInsert says.
                                            while (pageParser.isClosed() == false) {
                                                tokenWiseDataPersister(pageParser, schemas, syncTables, batchSize, false,false, fieldName, syncTable, isImageDownload, objectMapper);
                                            }
                                        } finally {
                                            if (pageStream != null) {
                                                pageStream.close();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Closed even when a page, an insert or the cancellation exception aborts the sync.
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Projects each row onto exactly the comma-separated fields of its table's schema, then
     * optionally drops the table, creates it if missing from the schema's parameter column list
     * and optional index config, and upserts all rows in one INSERT_OR_UPDATE operation. Every key
     * in tables needs a schema entry with fields and parameter, or a JSONException is thrown.
     */
    public static void insertRefreshAllData(JSONObject schemas, JSONObject tables, boolean dropAndInsert) throws Exception {
        if (tables.length() > 0) {
            Iterator<String> it = tables.keys();
            while (it.hasNext()) {
                boolean hasIndex = false;
                String table = it.next();
                JSONArray alldatas = new JSONArray();
                JSONArray allRows = new JSONArray(tables.getString(table));
                // For fields "id,name" and a row {"id":5,"extra":1}, the stored object is
                // {"id":5,"name":""}: absent fields become an empty string and keys outside the
                // list are dropped.
                String[] fields = schemas.getJSONObject(table).getString("fields").split(",");
                for (int i = 0; i < allRows.length(); i++) {
                    JSONObject obj = new JSONObject();
                    JSONObject allData = allRows.getJSONObject(i);
                    for (int j = 0; j < fields.length; j++) {
                        if (allData.has(fields[j]) && allData.get(fields[j]) != null) {
                            obj.put(fields[j], allData.get(fields[j]));
                        } else {
                            obj.put(fields[j], "");
                        }
                    }
                    alldatas.put(obj);
                }

                JSONArray indexName = null;
                JSONArray indexCols = null;

                // indexConf must carry both an indexName and an indexCols array, which are handed
                // to createNewTables with the index flag set.
                if (schemas.getJSONObject(table).has("indexConf")) {
                    hasIndex = true;
                    indexName = schemas.getJSONObject(table).getJSONObject("indexConf").getJSONArray("indexName");
                    indexCols = schemas.getJSONObject(table).getJSONObject("indexConf").getJSONArray("indexCols");
                }
                // Dropping before the CREATE rebuilds the table from the current schema and
                // discards its old rows; tokenWiseDataPersister passes true only for a table's
                // first batch.
                if(dropAndInsert) Database.dropTable(table);

                Database.createNewTables("CREATE TABLE IF NOT EXISTS " + table + "(" + schemas.getJSONObject(table).getString("parameter") + ");", hasIndex, indexName, table, indexCols);
                JSONObject dataObject = new JSONObject();
                dataObject.put("methodName", "INSERT_OR_UPDATE");
                dataObject.put("tableName", table);
                dataObject.put("condition", "");
                dataObject.put("data", alldatas);
                SQLiteOperations.executeSqliteOperations(dataObject);
            }
        }
    }

    /**
     * Reads one token; if it opens an array, it consumes row objects until a token that is not an
     * object start, normally the closing bracket, writing every full batch and then any remainder.
     * Any other token is simply consumed, which lets callers call it repeatedly to step through a
     * stream. Only the first write of a call started with isFirstBatch carries dropAndInsert. With
     * batchSize 3 and 7 rows, rows 1 to 3 are written with the drop flag, rows 4 to 6 without, and
     * row 7 in the final write without.
     */
    public static void tokenWiseDataPersister(JsonParser jParser, JSONObject schemas, JSONObject syncTables, int batchSize, boolean isFirstBatch, boolean dropAndInsert, String fieldName, JSONObject syncTable, boolean isImageDownload, ObjectMapper objectMapper) throws Exception {
        JsonToken currentToken = jParser.nextToken();
        if (currentToken == JsonToken.START_ARRAY) {
            // A batchSize of 0 or less never counts down to exactly 0, so all rows are held and
            // written together in the final write.
            int remainingInBatch = batchSize;
            boolean isIncrementForNextBatch = true;
            // Stays true until a first batch has been flushed with the drop flag
            boolean firstBatchPending = true;
            JSONObject dataTables = new JSONObject();
            JSONArray datas = new JSONArray();
            while (jParser.nextToken() == JsonToken.START_OBJECT) {
                ObjectNode objNode = objectMapper.readTree(jParser);
                // Checked before each row is kept: when the shared flag is raised and this table
                // is not in CHANGELESS_TABLES_JSO, the flag is cleared and the exception ends the
                // whole sync, leaving batches already written in place.
                if((DownloadService.dataSyncFlag) && !(CHANGELESS_TABLES_JSO.has(fieldName))) { DownloadService.dataSyncFlag = false; throw new Exception("Thread has been interrupted"); }
                JSONObject data = new JSONObject(objNode.toString());

                datas.put(data);
                // The decrement runs for every row because it sits on the left of &&; this branch
                // takes only the first full batch and writes it with the drop flag.
                if(--remainingInBatch == 0 && isFirstBatch){
                    dataTables.put(fieldName, datas);
                    insertRefreshAllData(syncTable, dataTables, dropAndInsert);
                    dataTables = new JSONObject();
                    datas = new JSONArray();
                    remainingInBatch = batchSize;
                    isFirstBatch = false;
                    isIncrementForNextBatch = false;
                    firstBatchPending = false;
                    continue;
                }

                // Later full batches are written without the drop flag, since dropping here would
                // erase the rows just stored.
                if(remainingInBatch == 0){
                    dataTables.put(fieldName, datas);
                    insertRefreshAllData(syncTable, dataTables, false);
                    dataTables = new JSONObject();
                    datas = new JSONArray();
                    remainingInBatch = batchSize;
                    isIncrementForNextBatch = false;
                } else {
                    // Rows are waiting again since the last flush
                    isIncrementForNextBatch = true;
                }
            }
            // Writes the rows left after the last full batch; firstBatchPending keeps the drop
            // flag when the whole array was shorter than one batch, such as 2 rows with batchSize
            // 3.
            if (isIncrementForNextBatch && datas.length() > 0) {
                dataTables.put(fieldName, datas);
                if(firstBatchPending){
                    insertRefreshAllData(syncTable, dataTables, dropAndInsert);
                }else{
                    insertRefreshAllData(syncTable, dataTables, false);
                }
            }
        }
    }

    /**
     * Upserts this table's row in TABLE_TIMESTAMP, keyed by tableName; synchroniseUserData reads
     * these rows back to build lastModifiedDate on the next run.
     */
    public static void updateLastAccessTime(String table, long startTime) throws JSONException {
        JSONObject tableTimeStampObject = new JSONObject();
        tableTimeStampObject.put("methodName", "INSERT_OR_UPDATE");
        tableTimeStampObject.put("tableName", "TABLE_TIMESTAMP");
        tableTimeStampObject.put("condition", "");
        JSONObject tableTimeStamp = new JSONObject();
        tableTimeStamp.put("tableName", table);
        tableTimeStamp.put("timestamp", startTime);
        JSONArray tableTimeStampArray = new JSONArray();
        tableTimeStampArray.put(tableTimeStamp);
        tableTimeStampObject.put("data", tableTimeStampArray);

        SQLiteOperations.executeSqliteOperations(tableTimeStampObject);
    }

    /**
     * Starts a background image download only when isImageDownload is set and the
     * BackgroundImgDownloadConfig JSON property has an entry for this table. The thread is not
     * joined, so syncing goes on while images load, and malformed JSON in the property throws
     * JSONException to the caller.
     */
    public static void downloadImages(String dirName, String table, boolean isImageDownload) throws JSONException {
        if(isImageDownload){
            String BackgroundImgDownloadConfig = ReadPropertyFile.getProperty("BackgroundImgDownloadConfig");
            if(BackgroundImgDownloadConfig != null && !BackgroundImgDownloadConfig.isEmpty()){
                JSONObject downloadImgConfig = new JSONObject(BackgroundImgDownloadConfig);
                if(downloadImgConfig.has(table)) {
                    JSONObject downloadImagesJsonObject = new JSONObject();
                    downloadImagesJsonObject.put("dirName", dirName);
                    downloadImagesJsonObject.put("downloadImgConfig", Utils.removeOtherKeys(downloadImgConfig,table));
                    DownloadImageInBackground downloadImageInBackground = new DownloadImageInBackground(downloadImagesJsonObject);
                    new Thread(downloadImageInBackground).start();
                }
            }
        }
    }

    /**
     * Sends a GET reporting this user's drop-and-insert state and closes the response, always
     * through SERVER_URL even when the Lambda URL is set; failures are printed and swallowed so
     * they do not stop the sync.
     */
    public static void updateUserDropAndInsertValue(String userName) throws JSONException {
        try {
            String url = ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=dataFetch&method=updateUserDropAndInsertValue&lob=" + ReadPropertyFile.getProperty("CLIENT_LOB") + "&userName=" + userName;
            Utils.closeTheResorceStream(ServerUtilities.commonGET(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes one progress row into DATAPROGRESSREPORT, only when the caller asks for a progress
     * bar and DATA_PROGRESS_BAR_FEATURE_ENABLE is "true" in any letter case; exceptions are
     * printed rather than rethrown, so reporting cannot abort a sync.
     */
    public static void updateDataProgressReport(String dataFeature, String dataTableName, int totalDataCount, int savedDataCount, int pendingDataCount, String dataProgressStatus, String dataProgressDescription, boolean isDataProgressBarNeeded) throws JSONException {
        try {
            if(isDataProgressBarNeeded && ReadPropertyFile.getProperty("DATA_PROGRESS_BAR_FEATURE_ENABLE").equalsIgnoreCase("true")) {
                JSONArray updateDataProgressReportObject = new JSONArray();
                JSONObject updateDataProgressReport = new JSONObject();
                updateDataProgressReport.put("dataFeature", dataFeature);
                updateDataProgressReport.put("dataTableName", dataTableName);
                updateDataProgressReport.put("totalDataCount", totalDataCount);
                updateDataProgressReport.put("savedDataCount", savedDataCount);
                updateDataProgressReport.put("pendingDataCount", pendingDataCount);
                updateDataProgressReport.put("dataProgressStatus", dataProgressStatus);
                updateDataProgressReport.put("dataProgressDescription", dataProgressDescription);
                updateDataProgressReportObject.put(updateDataProgressReport);
                Database.insertOrUpdate("DATAPROGRESSREPORT", updateDataProgressReportObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
