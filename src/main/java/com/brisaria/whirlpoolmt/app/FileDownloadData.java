package com.brisaria.whirlpoolmt.app;

import org.json.JSONObject;

/**
 * One file to download: where from, where to, and, for files whose path is written back to a
 * table, the table, the row condition and the columns to set. Two downloads are equal when their
 * url, file name and folder are equal, so DownloaderQueue finds a queued twin.
 */
public class FileDownloadData {
	private String fileName;
	private String targetDirectory;
	private String url;
	private String filesize;
	private String condition;
	private JSONObject filePathObj;
	private boolean updateFilePathAfterDownload;
	private String tableName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public JSONObject getFilePathObj() {
		return filePathObj;
	}

	public void setFilePathObj(JSONObject filePathObj) {
		this.filePathObj = filePathObj;
	}

	public boolean isUpdateFilePathAfterDownload() {
		return updateFilePathAfterDownload;
	}

	public void setUpdateFilePathAfterDownload(boolean updateFilePathAfterDownload) {
		this.updateFilePathAfterDownload = updateFilePathAfterDownload;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof FileDownloadData))
			return false;
		FileDownloadData other = (FileDownloadData) obj;
		return java.util.Objects.equals(url, other.url) && java.util.Objects.equals(fileName, other.fileName)
				&& java.util.Objects.equals(targetDirectory, other.targetDirectory);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(url, fileName, targetDirectory);
	}

	@Override
	public String toString() {
		return "FileDownloadData [fileName=" + fileName + ", targetDirectory=" + targetDirectory + ", url=" + url + "]";
	}
}
