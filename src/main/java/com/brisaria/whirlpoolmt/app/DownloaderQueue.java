/*
 * Static holder for the one bounded queue of download jobs shared by producers such as
 * DownloadImageInBackground and the consumer threads made by startDownloader. Producers add jobs
 * while consumers take them, through these static methods.
 */
package com.brisaria.whirlpoolmt.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderQueue {
	private static BlockingQueue<FileDownloadData> DownloadQ = new ArrayBlockingQueue<FileDownloadData>(
			250);;
	static Logger log = LoggerFactory.getLogger(DownloaderQueue.class);

	public static void addJob(FileDownloadData data) {
		try {
			// put blocks while 250 jobs are waiting; null is ignored, and on interrupt the job is
			// dropped and the flag restored.
			if (data != null && data instanceof FileDownloadData)
				DownloadQ.put(data);
		} catch (InterruptedException e) {
			log.error("Error while putting jobs to the queue "
					+ data.toString());
			Thread.currentThread().interrupt();
		}
	}

	public static FileDownloadData pollJob() {
		// Returns null at once when the queue is empty instead of waiting.
		return DownloadQ.poll();
	}

	public static boolean removeJob(FileDownloadData data)
			throws ClassCastException, NullPointerException {
		return DownloadQ.remove(data);
	}

	public static boolean isQueueEmpty() {
		return DownloadQ.isEmpty();
	}

	public static void clear() {
		DownloadQ.clear();
	}

	public static int getQueueSize() {
		return DownloadQ.size();
	}

	public static boolean checkElementExist(FileDownloadData data) {
		try {
			if (data != null && data instanceof FileDownloadData)
				if (DownloadQ.contains(data)) {
					return true;
				}
		} catch (Exception e) {
			log.error("Error while checking element exist or not in queue "
					+ data.toString());
		}
		return false;
	}

	/**
	 * Each call starts another consumer thread on the same queue, all feeding the one static pool.
	 */
	public static void startDownloader() {
		try {
			DownloadProcessor consumerObj = new DownloadProcessor(DownloadQ);
			Thread workerThread = new Thread(consumerObj);
			workerThread.start();
			log.info("Download thread Initialized.");
		} catch (Exception e) {
			log.error("Error while starting downloader threads. "
					+ e.getMessage());
		}
	}
}
