/*
 * Holds the app's settings, nearly all read through ReadPropertyFile.getProperty once, when the
 * class is first used. The int and long values go through parseInt or parseLong, which throw
 * NumberFormatException on a missing (null) or non-numeric property, so class initialization
 * fails. The boolean values go through Boolean.parseBoolean, which gives false for null or any
 * text other than "true" (case ignored). The fields without final can be reassigned at runtime,
 * and readers then see the new value.
 */
package com.brisaria.whirlpoolmt.app;

public class Constants {

	public static final String SERVER_URL = "https://api.example/genericserver/";
	public static final String CLIENT_NAME=ReadPropertyFile.getProperty("CLIENT_NAME");
	public static final String Files_Folder_Name = ReadPropertyFile.getProperty("Files_Folder_Name");
	public static final String APP_CONFIG_FILE_NAME = ReadPropertyFile.getProperty("APP_CONFIG_FILE_NAME");
	public static final String APPJOBS_FILE_NAME = ReadPropertyFile.getProperty("APPJOBS_FILE_NAME");
	public static final String LOGS_FILE_NAME = ReadPropertyFile.getProperty("LOGS_FILE_NAME");
	public static final String APPJOBS_COPY_FILE = ReadPropertyFile.getProperty("APPJOBS_COPY_FILE");
	public static final String ENTRY_PAGE= ReadPropertyFile.getProperty("ENTRY_PAGE");
	public static final String SENDER_ID = ReadPropertyFile.getProperty("SENDER_ID");
	/**
	 * Taken from RemoteConfigHolder rather than the property file, so it does not depend on
	 * ReadPropertyFile.
	 */
	public static final String PACKAGE_NAME=RemoteConfigHolder.DEFAULT_PACKAGE_PATH.getId().toString();
	
	/**
	 * A blank or missing property here fails the whole class, not just this field.
	 */
	public static final int LOGS_KEEPING_DURATION= Integer.parseInt(ReadPropertyFile.getProperty("LOGS_KEEPING_DURATION"));
	public static final String CRENDENTIAL_ENCRYPKEY=ReadPropertyFile.getProperty("CRENDENTIAL_ENCRYPKEY");
	public static final int DEFAULT_DOWNLOAD_THREAD_COUNT=Integer.parseInt(ReadPropertyFile.getProperty("DEFAULT_DOWNLOAD_THREAD_COUNT"));
	public static final int XML_NODE_UNLOCK_THRESHOLD=Integer.parseInt(ReadPropertyFile.getProperty("XML_NODE_UNLOCK_THRESHOLD"));
	public static final boolean REQIDIGNORE=Boolean.parseBoolean(ReadPropertyFile.getProperty("REQIDIGNORE"));
    /**
     * Not final, like XML, PERIODIC_LOCATION_SERVICES_REQUIRED, MIN_TIME_IN_OUTLET and maxTime, so
     * code elsewhere may change it after startup.
     */
    public static boolean lastUpdateNotification=Boolean.parseBoolean(ReadPropertyFile.getProperty("lastUpdateNotification"));
	public static  boolean XML = Boolean.parseBoolean(ReadPropertyFile.getProperty("XML"));
	public static  boolean PERIODIC_LOCATION_SERVICES_REQUIRED = Boolean.parseBoolean(ReadPropertyFile.getProperty("PERIODIC_LOCATION_SERVICES_REQUIRED"));
	public static final boolean isupdatedUI=Boolean.parseBoolean(ReadPropertyFile.getProperty("isupdatedUI"));
	public static long MIN_TIME_IN_OUTLET= Long.parseLong(ReadPropertyFile.getProperty("MIN_TIME_IN_OUTLET"));
	public static final int Push_Notification_Txt_Length=Integer.parseInt(ReadPropertyFile.getProperty("Push_Notification_Txt_Length"));
	public static long maxTime = Long.parseLong(ReadPropertyFile.getProperty("maxTime"));

	/**
	 * Starts true whatever the property file holds.
	 */
	public static boolean isSqliteEnabled =true;
}
