package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class FileDownloader {

	/**
	 * Method to download the file at the mentioned URL and store the file at
	 * the given location(connectionData.getTargetDirectory() +"/"+fileName)
	 * 
	 * @param connectionData
	 */
	public static void downloadFile(FileDownloadData connectionData) {

		InputStream input = null;
		OutputStream output = null;
		File outFile = null;
		long existingFileSize = 0;
		boolean downloaded = false;
		try {
			String baseDir = connectionData.getTargetDirectory().replace("file:/", "");
			outFile = new File(baseDir + "/" + connectionData.getFileName());
			if (!isInsideDirectory(new File(baseDir + "/"), outFile)) {
				throw new IOException("File name resolves outside the target directory: "
						+ connectionData.getFileName());
			}
			existingFileSize = outFile.exists() == true ? outFile.length() : 0;
			// Need to check whether the file size changed.
			long fileSize = 0;
			if(connectionData.getFilesize() != null){
				String fileSizeStr = connectionData.getFilesize();
				int index = fileSizeStr.lastIndexOf(".");
				fileSize = index != -1 ? Long.parseLong(fileSizeStr.substring(0,index)) : Long.parseLong(fileSizeStr);
			}
 			if(connectionData.getFilesize() == null || existingFileSize != fileSize){
 				URL url = new URL(connectionData.getUrl().replace(" ", "%20" ));

				URLConnection connection = url.openConnection();
				connection.connect();
				// download the file
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(outFile);
				byte data[] = new byte[4096];
				int count;
	  			while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
			}
			downloaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.flush();
				}
				Utils.closeTheResorceStream(input, output);
				// A failed download leaves no partial file, and the table keeps its empty path.
				if (!downloaded && output != null)
					outFile.delete();
				if (downloaded && connectionData.isUpdateFilePathAfterDownload())
					updateFilePathToTable(connectionData);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Method to update the database with the value of 'filePathObj' for the
	 * given tableName and condition.
	 * 
	 * @param connectionData
	 */
	public static void updateFilePathToTable(FileDownloadData connectionData) {
		String condition = connectionData.getCondition();
		String tableName = connectionData.getTableName();
		JSONObject filePathObj = connectionData.getFilePathObj();
		if (Database.checkExistingTables(tableName)) {
			Database.update(tableName, filePathObj, condition);
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}


}
