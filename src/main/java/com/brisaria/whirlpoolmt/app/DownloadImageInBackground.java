/*
 * Finds rows whose image path columns are still empty in the configured tables and, for each such
 * image, either queues a download job or writes down the path of a file already on disk. run()
 * expects args to be a JSONObject with "dirName", with "downloadImgConfig" mapping each table name
 * to an array of column suffixes, and optionally with "filterCond". Jobs go to DownloaderQueue
 * only when checkElementExist finds no match in the queue. Any exception outside the per-row
 * update is printed and ends the run.
 */
package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to Check the filepath columns for 'lob' is having blob_key, which
 * needs to be downloaded. If so, It will Invoke the FileDownload and
 * Downloaded the same.
 *
 */
public class DownloadImageInBackground implements Runnable {

	private Object args = null;

	public DownloadImageInBackground(Object args) {
		this.args = args;
	}

	@Override
	public void run() {
		JSONObject jArgs, downloadImgConfig;
		String dirName;
		Iterator<String> lobKeys;
		String tableName, filePath;
		JSONArray targetCols;
		try {
			jArgs = (JSONObject) args;
			dirName = jArgs.getString("dirName");
			// The unstripped dirName goes to the download job; FileDownloader strips "file:/"
			// itself, while the stripped dirName is used for local File checks and stored paths.
			String targetDirectory = jArgs.getString("dirName");
			if (dirName.contains("file://"))
				dirName = dirName.replace("file://", "");
			downloadImgConfig = jArgs.getJSONObject("downloadImgConfig");
			String filterCond = jArgs.has("filterCond") ? jArgs
					.getString("filterCond") : "";
			// Iterate the rows with imagekeys for each LOB table from the DB.
			lobKeys = downloadImgConfig.keys();
			while (lobKeys.hasNext()) {
				tableName = lobKeys.next();
				targetCols = downloadImgConfig.getJSONArray(tableName);
				String cols = "", whereCl = "";
				// For suffixes ["1","2"] this builds cols
				// "fileName1,blobKey1,filePath1,fileName2,blobKey2,filePath2" and whereCl " WHERE
				// (filePath1 = '' OR filePath2 = ''".
				for (int i = 0; i < targetCols.length(); i++) {
					String nextStr = targetCols.getString(i);
					cols += "fileName" + nextStr + ",";
					cols += "blobKey" + nextStr + ",";
					cols += "filePath" + nextStr + ",";
					if (i == 0) {
						whereCl += " WHERE (";
					}
					whereCl += "filePath" + nextStr + " = '' OR ";
				}
				// Drops the trailing " OR " (4 chars) and closes the parenthesis; an empty suffix
				// array leaves whereCl empty, so substring throws and the outer catch ends the
				// whole run.
				whereCl = whereCl.substring(0, whereCl.length() - 4) + ")";
				// filterCond goes right after the closing parenthesis, so it must bring its own
				// connector, e.g. " AND ...".
				whereCl += filterCond;
				cols = cols.substring(0, cols.length() - 1);
				if (Database.checkExistingTables(tableName)) {
					JSONArray jsonArr = (JSONArray) Database.executeRawQuery("SELECT DISTINCT "
							+ cols + " FROM " + tableName + whereCl);
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject nextRow = jsonArr.getJSONObject(i);
						// Each suffix in a row is handled on its own; a filled path or a missing
						// name or key skips only that column.
						CHECK_MULTI_IMG: for (int k = 0; k < targetCols.length(); k++) {
							String nextStr = targetCols.getString(k);
							filePath = nextRow.optString("filePath" + nextStr,
									"");
							if (!filePath.equals(""))
								continue CHECK_MULTI_IMG;
							String fName = nextRow
									.optString("fileName" + nextStr, "");
							String filekey = nextRow.optString("blobKey" + nextStr,
									"");
							if(fName.equals("") || filekey.equals(""))
								continue CHECK_MULTI_IMG;
							// Plain concatenation, so dirName needs its trailing separator.
							String targetDir = dirName + fName;
							if (new File(targetDir).exists() == false) {
								// Single quotes in the name are doubled so the SQL literal stays
								// intact.
								String cond = "where fileName" + nextStr
										+ " = '" + fName.replace("'", "''") + "'";
								JSONObject setFilePath = new JSONObject();
								setFilePath.put("filePath" + nextStr, targetDir);
								FileDownloadData downloadData = new FileDownloadData();
								downloadData.setFileName(fName);
								downloadData.setTargetDirectory(targetDirectory);
								downloadData.setUrl(filekey);
								downloadData.setCondition(cond);
								downloadData.setFilePathObj(setFilePath);
								downloadData.setUpdateFilePathAfterDownload(true);
								downloadData.setTableName(tableName);
								if (!DownloaderQueue
										.checkElementExist(downloadData)) {
									DownloaderQueue.addJob(downloadData);
								}
							} else {
								// The file already exists, so the path is stored directly; a
								// failed update is printed and the loop goes on.
								JSONObject filePathObj = new JSONObject();
								filePathObj.put("filePath" + nextStr, targetDir);
								String condition = "where fileName" + nextStr
										+ " = '" + fName.replace("'", "''") + "'";
								try {
									Database.update(tableName, filePathObj,
											condition);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
