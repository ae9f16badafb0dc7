package com.brisaria.whirlpoolmt.app;

/**
 * Values shared by the whole app for the logged-in user. USER_ID and PASS_ID are set by the
 * plugin's "user" action; the blob store settings arrive encrypted and are decrypted with
 * CrenDentialEncryption where they are used.
 */
public final class CommonUtilities {

	public static String USER_ID = "";
	public static String PASS_ID = "";
	public static String Account_Name;
	public static String Account_Key;
	public static String Container;
	public static String Blob_Url;
	/** Base address of the server, from the SERVER_URL setting; postGcmRegistration replaces it when AWS_LAMBDA_URL is set. */
	public static String SERVER_URL = ReadPropertyFile.getProperty("SERVER_URL") + "/";
	public static String APP_VERSION;

	private CommonUtilities() {
	}
}
