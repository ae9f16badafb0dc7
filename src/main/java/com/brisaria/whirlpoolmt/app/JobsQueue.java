package com.brisaria.whirlpoolmt.app;

import android.os.Environment;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of work on the app-jobs store. Each job names in "methodName" the DataInventoryXML method
 * that takes it (serializeData, updateStatusByID, updateReasonByID, ...). One consumer thread,
 * started by DownloadService, runs the jobs one at a time in the order they were added; a job
 * that fails is logged and the next one runs.
 */
public class JobsQueue {
	private static final Logger log = LoggerFactory.getLogger(JobsQueue.class);
	private static final BlockingQueue<JSONObject> jobs = new LinkedBlockingQueue<JSONObject>();
	private static Thread consumer;

	public static void addJob(JSONObject job) {
		if (job != null) {
			jobs.add(job);
		}
	}

	public static synchronized void startConsumer() {
		if (consumer != null && consumer.isAlive()) {
			return;
		}
		// The same app-jobs file DownloadService reads pending records from.
		final DataInventoryXML dataInventoryXML = Constants.Files_Folder_Name != null ? new DataInventoryXML(
				Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/"
						+ Constants.Files_Folder_Name + "/" + Constants.APPJOBS_FILE_NAME)
				: new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.APPJOBS_FILE_NAME);
		consumer = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					JSONObject job;
					try {
						job = jobs.take();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
					String methodName = job.optString("methodName");
					try {
						Method method = DataInventoryXML.class.getMethod(methodName, JSONObject.class);
						method.invoke(dataInventoryXML, job);
					} catch (Exception e) {
						log.error("Job " + methodName + " failed", e);
					}
				}
			}
		}, "JobsQueue");
		consumer.start();
		log.info("JobsQueue consumer started.");
	}
}
