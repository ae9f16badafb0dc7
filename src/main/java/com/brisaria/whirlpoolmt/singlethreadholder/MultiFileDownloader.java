/*
 * Runs one FileDownloader.downloadFile call for the given FileDownloadData on its own thread once
 * started.
 */
package com.brisaria.whirlpoolmt.singlethreadholder;

import com.brisaria.whirlpoolmt.app.FileDownloadData;
import com.brisaria.whirlpoolmt.app.FileDownloader;

public class MultiFileDownloader extends Thread{
	
	private FileDownloadData fdd = null;
	
	public MultiFileDownloader(FileDownloadData fdd) {
		this.fdd = fdd;
	}
	
	public void run() {
		FileDownloader.downloadFile(this.fdd);
	}

}
