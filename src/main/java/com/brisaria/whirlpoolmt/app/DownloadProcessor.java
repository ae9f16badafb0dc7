/*
 * Consumer loop that takes FileDownloadData jobs from a blocking queue and hands each one to a
 * shared fixed thread pool as a MultiFileDownloader task. The static block sizes that pool once
 * for the class. run() repeats process() until the thread is interrupted, logging JSON errors and
 * carrying on, while terminateAllThreads shuts the one static pool used by every instance.
 */
package com.brisaria.whirlpoolmt.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import com.brisaria.whirlpoolmt.singlethreadholder.MultiFileDownloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProcessor implements Runnable {

	private static int NUMBER_OF_CORES = 0;
	static{
		try {
			NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			if (NUMBER_OF_CORES > 0){
				// One more thread than processors, e.g. 4 processors give a pool of 5.
				NUMBER_OF_CORES = NUMBER_OF_CORES + 1;
			} else {
				NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
			}
		} catch (Exception e) {
			NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
			e.printStackTrace();
		} finally {
			threadExecutor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
		}
	}

	/**
	 * Set in the static block above; with no initializer of its own, this later declaration does
	 * not reset it.
	 */
	static ExecutorService threadExecutor;
	protected BlockingQueue<FileDownloadData> DownloadQ = null;
	Logger log = LoggerFactory.getLogger(DownloadProcessor.class);

	public DownloadProcessor(BlockingQueue<FileDownloadData> q) {
		this.DownloadQ = q;
	}

	public void run() {
		while (true) {
			try {
				process();
			} catch (InterruptedException e) {
				// An interrupt stops the consumer and stays set for its thread.
				log.error("Consumer interrupted, stopping " + e.getMessage());
				Thread.currentThread().interrupt();
				return;
			} catch (JSONException e) {
				log.error("Error inside run of consumer " + e.getMessage());
			}
		}
	}

	private void process() throws InterruptedException, JSONException {
		try {
			// take() blocks until a job arrives; other failures, including a rejected execute
			// after shutdown, are logged and the job is dropped.
			FileDownloadData data = this.DownloadQ.take();
			MultiFileDownloader dnObj = new MultiFileDownloader(data);
			threadExecutor.execute(dnObj);
		} catch (InterruptedException e) {
			throw e;
 		} catch (Exception e) {
			log.error("Error while polling from queue " + e.getMessage());
		}
	}

	public static void terminateAllThreads() {
		try {
			// shutdownNow interrupts running tasks and does not wait, so isTerminated printed just
			// below may still be false.
			threadExecutor.shutdownNow();
			System.out.println("######## is terminated ####### == "
					+ threadExecutor.isTerminated());
			System.out.println("######## is Shutdown ####### == "
					+ threadExecutor.isShutdown());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
