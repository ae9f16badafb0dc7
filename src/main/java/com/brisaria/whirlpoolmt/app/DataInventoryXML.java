/*
 * Keeps a queue of upload requests in one of two stores, and Constants.XML picks the store on
 * every call: MultiUpload elements under a CloudComplaintsData root in the XML file at name, or
 * rows of the AppsJobs table through Database. In XML mode, each method first loads the file with
 * initDocument into the shared doc and root fields, then edits or queries that tree; the writing
 * methods end with close(), which serializes the whole tree back to name. serializeData adds or
 * updates entries, and the update methods each change one field by request id. getInventoryModels
 * and getTimeLimitModels turn entries into DataInventoryModel objects through the two getDIM
 * overloads. deleteSelectedNodes and periodicLogsCleaner remove entries. Most public methods lock
 * on the class object, so only one of them at a time reads and rewrites the file or table.
 */
package com.brisaria.whirlpoolmt.app;

import android.os.Environment;

import com.brisaria.whirlpoolmt.db.Database;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Each instance is bound to one path in name. Every initDocument call replaces doc and root, so a
 * method always works on the tree it has just loaded, not on one left by an earlier call.
 */
public class DataInventoryXML {


	/**
	 * Used only to log the corrupt-file case in initDocument and unparseable engage times in
	 * getInventoryList; other failures are printed to the console.
	 */
	Logger log = LoggerFactory.getLogger(DataInventoryXML.class);
	
	/**
	 * Pattern day-month-year with a 24-hour clock. A SimpleDateFormat instance is not thread-safe,
	 * but it is only used inside the class lock in updateStatusByID.
	 */
	private static final DateFormat originalDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	
	/**
	 * Path of the XML file that is loaded and written. Both initDocument and close resolve it
	 * through new File(name).
	 */
	String name = null;
	private Document doc;
	Element root;
	
	/**
	 * Default backup location at the root of external storage. initDocument replaces it with a
	 * path inside the app folder when Constants.Files_Folder_Name is set and a parse succeeds with
	 * makeCopy true.
	 */
	String copyFileName = Environment.getExternalStorageDirectory().getPath()
			+ "/" + Constants.APPJOBS_COPY_FILE;

	/**
	 * Holds the time stamped as lastUpdate by the most recent database-mode updateStatusByID call
	 * on this instance.
	 */
	private Date statusUpdaterDate;
	
	public DataInventoryXML() {

		// The pattern gives fourteen digits followed by the literal ".xml". The hh field is the
		// 12-hour hour (01–12) and there is no AM/PM marker. The result has no directory part, so
		// it resolves against the process working directory.
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddhhmmss'.xml'");
		name = fileNameFormat.format(new Date());
	}

	public DataInventoryXML(String complaintPath) {

		// The same path is used for loading in initDocument and for writing in close.
		this.name = complaintPath;
	}

	/**
	 * 
	 * Loads the document from the file at {@code name}, creating it when
	 * missing and restoring it from the backup copy when it is corrupted.
	 * 
	 * @param makeCopy
	 *            whether to refresh the backup copy after a successful parse
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Document initDocument(boolean makeCopy)
			throws ParserConfigurationException, SAXException, IOException {
		// A new factory and builder are made on every call. The one builder both creates empty
		// documents and parses files, including the backup in the recovery branch.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		File complaintInfoXml = new File(name);

		// When no file exists, an empty tree with the CloudComplaintsData root is built in memory
		// only. Nothing reaches disk until a caller runs close().
		if (!isFileExists(name)) {
			try {
				// A bare file name has no parent, so getParentFile returns null. The resulting
				// exception is caught and printed, and creation of the empty document goes on.
				File parentDirectory = complaintInfoXml.getParentFile();
				parentDirectory.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			doc = docBuilder.newDocument();
			root = doc.createElement("CloudComplaintsData");
			doc.appendChild(root);
		} else {
			// If file is corrupted, this step will generate error.

			try {

				// A malformed file makes parse throw, which moves control to the recovery branch
				// below, where the damaged file is dumped and replaced.
				doc = docBuilder.parse(complaintInfoXml);
				// Writing callers pass true so the backup is refreshed from a file that has just
				// parsed. Readers pass false and leave the backup untouched.
				if (makeCopy) {
					
					// Copy a backup File

					if (Constants.Files_Folder_Name != null) {
						// The field itself is overwritten, so any later recovery on this instance
						// restores from the app-folder backup rather than the root-level default.
						copyFileName = Environment.getExternalStorageDirectory()
							.getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+Constants.Files_Folder_Name+"/" 
							+ Constants.APPJOBS_COPY_FILE;
					}
					
					File src = new File(name);
					File dst = new File(copyFileName);
					if (!isFileExists(copyFileName)) {
						try {
							File parentDirectory = dst.getParentFile();
							parentDirectory.mkdirs();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The backup is copied only after a successful parse, so it always holds the
					// last readable version of the file, not the state about to be written.
					makeFileCopy(src, dst);
				}

				// Writers append new MultiUpload elements to root, so it must be the element of
				// the document just parsed.
				root = doc.getDocumentElement();

			} catch (Exception ex) {
				// Recovery order: keep the damaged file as a Dump_ copy, then restore from the
				// backup, or start empty when there is no backup.
				log.error("Main file is currupted!!");


				// The dump name ends in the current epoch milliseconds, so repeated failures
				// produce separate dump files rather than overwriting one.
				String finalName = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/Dump_" + new Date().getTime();

				if (Constants.Files_Folder_Name != null) {
					finalName = Environment.getExternalStorageDirectory()
							.getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+Constants.Files_Folder_Name+"/" 
							+ "Dump_" + new Date().getTime();
				}	

				File src = complaintInfoXml;
				File dst = new File(finalName);

				if (!isFileExists(finalName)) {
					try {
						File parentDirectory = dst.getParentFile();
						parentDirectory.mkdirs();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The corrupted bytes are copied before anything below deletes or overwrites the
				// main file.
				makeFileCopy(src, dst);

				// copyFileName is whatever the field holds at this point: the root-level default,
				// or the app-folder path if an earlier successful call on this instance set it.
				File srcBackup = new File(copyFileName);
				File dstBackup = complaintInfoXml;
				// With no backup, the main file is deleted and an empty CloudComplaintsData tree
				// replaces it, so all earlier entries are left only in the dump.
				if (!isFileExists(copyFileName)) {
					try {
						File parentDirectory = srcBackup.getParentFile();
						parentDirectory.mkdirs();
						// The tree is rebuilt only inside this check. If the main file is already
						// gone, doc keeps whatever it held before the failed parse.
						if (src.exists()) {
							src.delete();
							File complaintInfoXmlCopy = new File(name);
							if (!isFileExists(name)) {
								try {
									File copyParentDirectory = complaintInfoXmlCopy
											.getParentFile();
									copyParentDirectory.mkdirs();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							doc = docBuilder.newDocument();
							root = doc.createElement("CloudComplaintsData");
							doc.appendChild(root);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// The backup is first copied over the main file and the copy is then parsed. A
					// SAXException here is not caught and propagates to the caller.
					Document docBackup = docBuilder.parse(makeFileCopy(
							srcBackup, dstBackup));
					doc = docBackup;
					root = doc.getDocumentElement();
				}

			}
		}
		// The returned document is the same object stored in doc. Callers here ignore the return
		// value and use the field.
		return doc;
	}

	/**
	 * Make Copy of source file to destination file.
	 */
	private File makeFileCopy(File src, File dst) {

		// The source is copied in 32 KiB chunks. FileOutputStream truncates dst first, so an
		// existing destination is fully replaced.
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(new FileOutputStream(dst));

			byte[] buffer = new byte[32768];
			int br;
			// read returns -1 at end of stream, and the loop ends on any value that is not
			// positive.
			while ((br = in.read(buffer)) > 0) {
				out.write(buffer, 0, br);
			}

		} catch (IOException e) {
			// A failed copy is only printed. dst is still returned, so callers such as the restore
			// at initDocument cannot tell a partial or empty copy from a good one.
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null) {
					// The buffered output is flushed before closing so the last partial chunk
					// reaches the file. The success message prints whenever the output stream was
					// opened, even after an IOException.
					out.flush();
					out.close();
					System.out.println("File is copied successful!");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dst;
	}

	/**
	 * 
	 * @param requestJSON
	 *            request to store, either as a node in the XML file or as a
	 *            record in the database.
	 * @throws Exception
	 */

	public void serializeData(JSONObject requestJSON) throws Exception {

		// The lock is the class object, shared by every instance. A whole read-modify-write of the
		// file or table therefore cannot interleave with the other locked methods.
		synchronized (getClass()) {

			if (Constants.XML) {

				// The raw details text is what gets stored as data. Only the request-id lookup
				// below parses it.
				String data = (requestJSON.get("details")).toString();

				String reqID = null;

				// With REQIDIGNORE false, reqID becomes the first key name of
				// details.objects[0].data. For example, {"objects":[{"data":{"R7":{...}}}]} gives
				// "R7". With REQIDIGNORE true, reqID stays null.
				if (!Constants.REQIDIGNORE) {
					JSONObject objects = new JSONObject(data);
					reqID = objects.getJSONArray("objects")
							.getJSONObject(0).getJSONObject("data").names()
							.getString(0);
				}

				// Each plain get requires its key. A missing key throws JSONException before
				// initDocument runs, so the file is not touched. The keys are read exactly as
				// spelled, including postParametrName and isEditalbeNode.
				String targetUrl = (requestJSON.get("targetUrl"))
						.toString();
				String postParameterName = (requestJSON
						.get("postParametrName")).toString();
				String imageURIAttribute = (requestJSON
						.get("imageURIAttribute").toString());
				String date = (requestJSON.get("date")).toString();
				// getBoolean accepts a JSON boolean or the strings "true" and "false", and throws
				// for anything else.
				boolean isEditableNode = (requestJSON
						.getBoolean("isEditalbeNode"));
				String dateToCheck = (requestJSON.get("currDate"))
						.toString();
				String uploadChoice = (requestJSON.get("upChoice"))
						.toString();
				String nodeID = (requestJSON.get("nodeID")).toString();
				String userID = (requestJSON.get("userName")).toString();
				String categoryName = (requestJSON.get("categoryName"))
						.toString();
				
				String logCategory = (requestJSON
						.get("logCategory").toString());
				
				
				String pKey = (requestJSON
						.get("pKey").toString());
				
				String fKey = (requestJSON
						.get("fKey").toString());

				// These defaults are immediately replaced by the optional-key lookups below. Each
				// optional key falls back to the same value when absent.
				String status = "N";
				String engagedAt = "N/A";
				
				String interServerEnable = "false";
				String interServerURL = "";
				String clientLob = "";
				String online = "false";
				String referenceId = "";
				
				// When postReqID is absent, the id parsed from details is used. That id may be
				// null, in which case a millisecond timestamp is assigned when the entry is
				// created.
				String postReqID = (requestJSON
						.has("postReqID")) ? requestJSON.getString("postReqID")
						: reqID;
				String postStatus = (requestJSON
						.has("postStatus")) ? requestJSON
						.getString("postStatus") : "Pending";
				String postReason = (requestJSON
						.has("postReason")) ? requestJSON
						.getString("postReason") : "N/A";
				String blopUpload = (requestJSON
						.has("postBlobUpload")) ? (requestJSON
						.get("postBlobUpload").toString()) : "false";
				String blopUploadURLs = (requestJSON
						.has("postBlobUploadURL")) ? (requestJSON
						.get("postBlobUploadURL").toString()) : "N/A";
				// engageStatus is stored under the name isEngaged. getInventoryList compares it
				// with "Y" together with engagedAt.
				status = (requestJSON
						.has("engageStatus")) ? (requestJSON
						.get("engageStatus").toString()) : "N";
				engagedAt = (requestJSON
						.has("engagedAt")) ? (requestJSON
						.get("engagedAt").toString()) : "N/A";
				
				interServerEnable = (requestJSON
						.has("interServerEnable")) ? requestJSON.get("interServerEnable").toString() : "false";
				interServerURL = (requestJSON
						.has("interServerURL")) ? requestJSON.get("interServerURL").toString() : "";
				clientLob = (requestJSON
						.has("clientLob")) ? requestJSON.get("clientLob").toString() : "";
				online = (requestJSON
						.has("online")) ? requestJSON.get("online").toString() : "false";
				referenceId = (requestJSON
						.has("referenceId")) ? requestJSON.get("referenceId").toString() : "";
				
				

				// The file is loaded with a backup refresh, because every branch below ends in
				// close() and rewrites the file.
				initDocument(true);

				// There are three cases. Editable with a real nodeID updates that entry in place.
				// Editable without one appends a new entry with isMultiUpload "no". Not editable
				// appends one with isMultiUpload "yes".
				if (isEditableNode) {
					// nodeID comes from toString of a JSON value, so a JSON null arrives as the
					// four-letter text "null" and is treated as absent.
					if (nodeID != null && !nodeID.equals("null")) {

						// code to update the attributes of the node depending
						// on the request id

						String expression = "/CloudComplaintsData/MultiUpload[reqid='"
								+ nodeID + "']";

						// The expression selects MultiUpload elements whose reqid child text
						// equals nodeID. Evaluating with NODE returns the first match in document
						// order, or null.
						XPathFactory xpathFactory = XPathFactory.newInstance();
						XPath xpath = xpathFactory.newXPath();
						XPathExpression xPathExpression = xpath
								.compile(expression);

						Node node = (Node) xPathExpression.evaluate(doc,
								XPathConstants.NODE);

						// With no matching entry nothing is edited, but close() below still
						// rewrites the file.
						if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {

							NodeList childNodes = node.getChildNodes();

							// Only child elements that already exist are rewritten; missing ones
							// are not added. Matching ignores case. targetUrl, dateToCheck,
							// categoryName, attempts, userName, isMultiUpload, dateInMilli and
							// reqid keep their stored values.
							for (int j = 0; j < childNodes.getLength(); j++) {
								Node cNode = childNodes.item(j);

								// Identifying the child tag whose text
								// content needs to be modified
								if ("data".equalsIgnoreCase(cNode.getNodeName())) {

									// setTextContent replaces all children with a single text
									// node, so an empty string leaves the element with no text
									// child.
									cNode.setTextContent(data);

								} else if ("imageURIAttribute"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(imageURIAttribute);

								} else if ("date".equalsIgnoreCase(cNode
										.getNodeName())) {

									cNode.setTextContent(date);

								} else if ("dataParam"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(postParameterName);

								} else if ("uploadChoice"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(uploadChoice);
								}

								else if ("status"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(postStatus);

								}

								else if ("reason"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(postReason);

								}

								else if ("blopUpload"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(blopUpload);

								}

								else if ("blopUploadUrls"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(blopUploadURLs);

								}
								else if ("logCategory"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(logCategory);

								}
								else if ("isEngaged"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(status);

								}
								else if ("engagedAt"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(engagedAt);

								}
								else if ("pKey"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(pKey);

								}
								
								else if ("fKey"
										.equalsIgnoreCase(cNode.getNodeName())) {

									cNode.setTextContent(fKey);

								}
								else if ("interServerEnable"
										.equalsIgnoreCase(cNode.getNodeName())) {
									cNode.setTextContent(interServerEnable);
								}
								else if ("interServerURL"
										.equalsIgnoreCase(cNode.getNodeName())) {
									cNode.setTextContent(interServerURL);
								}
								else if ("clientLob"
										.equalsIgnoreCase(cNode.getNodeName())) {
									cNode.setTextContent(clientLob);
								}
								else if ("online"
										.equalsIgnoreCase(cNode.getNodeName())) {
									cNode.setTextContent(online);
								}
								else if ("referenceId"
										.equalsIgnoreCase(cNode.getNodeName())) {
									cNode.setTextContent(referenceId);
								}

											
							}

						}

					} else {

						// New entries are appended after all existing ones, so document order is
						// insertion order.
						Element complaints = doc.createElement("MultiUpload");

						root.appendChild(complaints);

						// postReqID is null only when both postReqID and the details-derived id
						// are missing. The current epoch milliseconds then act as the id.
						if (postReqID != null) {
							createElement(complaints, "reqid", postReqID);
						} else {
							createElement(complaints, "reqid", ""
									+ System.currentTimeMillis());
						}
						// Children are written in a fixed order, but getDIM(Node) matches them by
						// name, so the order does not affect reading.
						createElement(complaints, "data", data);

						createElement(complaints, "imageURIAttribute",
								imageURIAttribute);
						createElement(complaints, "date", date);
						createElement(complaints, "targetUrl", targetUrl);
						createElement(complaints, "dataParam",
								postParameterName);
						createElement(complaints, "dateToCheck", dateToCheck);
						createElement(complaints, "categoryName", categoryName);
						createElement(complaints, "uploadChoice", uploadChoice);
						createElement(complaints, "status", postStatus);
						// "no" marks an entry created through the editable path. The non-editable
						// path writes "yes".
						createElement(complaints, "isMultiUpload", "no");
						// The count starts as the string "0". Nothing in this class increments it.
						createElement(complaints, "attempts", "0");
						createElement(complaints, "userName", userID);
						createElement(complaints, "reason", postReason);
						// The creation time in epoch milliseconds. periodicLogsCleaner compares it
						// with its cutoff to decide what to delete.
						createElement(complaints, "dateInMilli", ""
								+ new Date().getTime());

						createElement(complaints, "blopUpload", blopUpload);
						createElement(complaints, "blopUploadUrls",
								blopUploadURLs);
						createElement(complaints, "logCategory", logCategory);
						// The engage status goes into isEngaged, and engagedAt holds the
						// epoch-millisecond text (or "N/A") that getInventoryList checks against
						// the unlock threshold.
						createElement(complaints, "isEngaged", status);
						createElement(complaints, "engagedAt", engagedAt);
						
						createElement(complaints, "pKey", pKey);
						createElement(complaints, "fKey", fKey);
						createElement(complaints, "interServerEnable",interServerEnable);
						createElement(complaints, "interServerURL", interServerURL);
						createElement(complaints, "clientLob", clientLob);
						createElement(complaints, "online", online);
						createElement(complaints, "referenceId", referenceId);

					}
				} else {

					// The same fields as the editable insert, except isMultiUpload is "yes". Any
					// new field must be added in all three XML branches, both database inserts and
					// the database update.
					Element complaints = doc.createElement("MultiUpload");

					root.appendChild(complaints);

					if (postReqID != null) {
						createElement(complaints, "reqid", postReqID);
					} else {
						createElement(complaints, "reqid", ""
								+ System.currentTimeMillis());
					}
					createElement(complaints, "data", data);

					createElement(complaints, "imageURIAttribute",
							imageURIAttribute);
					createElement(complaints, "date", date);
					createElement(complaints, "targetUrl", targetUrl);
					createElement(complaints, "dataParam", postParameterName);
					createElement(complaints, "uploadChoice", uploadChoice);
					createElement(complaints, "categoryName", categoryName);
					createElement(complaints, "status", postStatus);
					createElement(complaints, "isMultiUpload", "yes");
					createElement(complaints, "attempts", "0");
					createElement(complaints, "userName", userID);
					createElement(complaints, "reason", postReason);
					createElement(complaints, "dateInMilli", ""
							+ new Date().getTime());

					createElement(complaints, "blopUpload", blopUpload);
					createElement(complaints, "blopUploadUrls", blopUploadURLs);
					createElement(complaints, "logCategory", logCategory);
					createElement(complaints, "isEngaged", status);
					createElement(complaints, "engagedAt", engagedAt);
					
					createElement(complaints, "pKey", pKey);
					createElement(complaints, "fKey", fKey);
					createElement(complaints, "interServerEnable",interServerEnable);
					createElement(complaints, "interServerURL", interServerURL);
					createElement(complaints, "clientLob", clientLob);
					createElement(complaints, "online", online);
					createElement(complaints, "referenceId", referenceId);

				}
				// The whole in-memory tree is written back over the file at name, including an
				// unchanged tree when no entry matched.
				close();
				
			} else {
				
				// Database Code Here

				String data = (requestJSON.get("details")).toString();

				String reqID = null;

				if (!Constants.REQIDIGNORE) {
					JSONObject objects = new JSONObject(data);
					reqID = objects.getJSONArray("objects")
							.getJSONObject(0).getJSONObject("data").names()
							.getString(0);
				}
				
				String targetUrl = (requestJSON.get("targetUrl"))
						.toString();
				String postParameterName = (requestJSON
						.get("postParametrName")).toString();
				String imageURIAttribute = (requestJSON
						.get("imageURIAttribute").toString());
				String date = (requestJSON.get("date")).toString();
				boolean isEditableNode = (requestJSON
						.getBoolean("isEditalbeNode"));
				String dateToCheck = (requestJSON.get("currDate"))
						.toString();
				String uploadChoice = (requestJSON.get("upChoice"))
						.toString();
				String nodeID = (requestJSON.get("nodeID")).toString();
				String userID = (requestJSON.get("userName")).toString();
				String categoryName = (requestJSON.get("categoryName"))
						.toString();
				
				String logCategory = (requestJSON
						.get("logCategory").toString());
				
				String pKey = (requestJSON
						.get("pKey").toString());
				
				String fKey = (requestJSON
						.get("fKey").toString());

				
				String engagedAt = "N/A";
				
				String interServerEnable = "false";
				String interServerURL = "";
				String clientLob = "";
				String online = "false";
				String referenceId = "";

				String postReqID = (requestJSON
						.has("postReqID")) ? requestJSON.getString("postReqID")
						: reqID;
				String postStatus = (requestJSON
						.has("postStatus")) ? requestJSON
						.getString("postStatus") : "Pending";
				String postReason = (requestJSON
						.has("postReason")) ? requestJSON
						.getString("postReason") : "N/A";
				String blopUpload = (requestJSON
						.has("postBlobUpload")) ? (requestJSON
						.get("postBlobUpload").toString()) : "false";
				String blopUploadURLs = (requestJSON
						.has("postBlobUploadURL")) ? (requestJSON
						.get("postBlobUploadURL").toString()) : "N/A";
				String status = (requestJSON
						.has("engageStatus")) ? (requestJSON
						.get("engageStatus").toString()) : "N";
				engagedAt = (requestJSON
						.has("engagedAt")) ? (requestJSON
						.get("engagedAt").toString()) : "N/A";
				
				interServerEnable = (requestJSON
						.has("interServerEnable")) ? requestJSON.get("interServerEnable").toString() : "false";
				interServerURL = (requestJSON
						.has("interServerURL")) ? requestJSON.get("interServerURL").toString() : "";
				clientLob = (requestJSON
						.has("clientLob")) ? requestJSON.get("clientLob").toString() : "";
				online = (requestJSON
						.has("online")) ? requestJSON.get("online").toString() : "false";
				referenceId = (requestJSON
						.has("referenceId")) ? requestJSON.get("referenceId").toString() : "";			
				

	
				// The same three cases as the XML branch, mapped to Database.update and
				// Database.insert on AppsJobs.
				if (isEditableNode) {
					if (nodeID != null && !nodeID.equals("null")) {
						// Update case: the same fields the XML branch overwrites are passed with
						// key column reqId and value nodeID. Columns not listed keep their stored
						// values.
						JSONObject json = new JSONObject();

						json.put("data", data);
						json.put("imageURIAttribute", imageURIAttribute);
						json.put("date", date);
						json.put("dataParam", postParameterName);
						json.put("uploadChoice", uploadChoice);
						json.put("status", postStatus);
						json.put("reason", postReason);
						json.put("blopUpload", blopUpload);
						json.put("blopUploadUrls", blopUploadURLs);
						json.put("logCategory", logCategory);
						json.put("isEngaged", status);
						json.put("engagedAt", engagedAt);
						
						json.put("pKey", pKey);
						json.put("fKey", fKey);
						json.put("interServerEnable",interServerEnable);
						json.put("interServerURL", interServerURL);
						json.put("clientLob", clientLob);
						json.put("online", online);
						json.put("referenceId", referenceId);


						Database.update("AppsJobs",
								json, "reqId", nodeID);

					} else {
						// Insert case: Database.insert takes an array of rows, so the single new
						// row is wrapped in a one-element JSONArray.
						JSONObject json = new JSONObject();
						JSONArray requestArray = new JSONArray();

						if (postReqID != null) {
							json.put("reqId", postReqID);
						} else {
							json.put("reqId", ""
									+ System.currentTimeMillis());
						}
						json.put("data", data);
						json.put("imageURIAttribute", imageURIAttribute);
						json.put("date", date);
						json.put("targetUrl", targetUrl);
						json.put("dataParam", postParameterName);
						json.put("dateToCheck", dateToCheck);
						json.put("categoryName", categoryName);
						json.put("uploadChoice", uploadChoice);
						json.put("status", postStatus);
						// The editable insert stores "no" here, matching the XML branch.
						json.put("isMultiUpload", "no");
						json.put("attempts", "0");
						json.put("userName", userID);
						json.put("reason", postReason);
						json.put("dateInMilli", "" + new Date().getTime());
						json.put("blopUpload", blopUpload);
						json.put("blopUploadUrls", blopUploadURLs);
						json.put("logCategory", logCategory);
						json.put("isEngaged", status);
						json.put("engagedAt", engagedAt);
						
						json.put("pKey", pKey);
						json.put("fKey", fKey);
						json.put("interServerEnable",interServerEnable);
						json.put("interServerURL", interServerURL);
						json.put("clientLob", clientLob);
						json.put("online", online);
						json.put("referenceId", referenceId);
						
						requestArray.put(json);

						Database.insert("AppsJobs",
								requestArray);

					}
				} else {
					// Non-editable insert: the same fields with isMultiUpload "yes".
					JSONObject json = new JSONObject();
					JSONArray requestArray = new JSONArray();

					if (postReqID != null) {
						json.put("reqId", postReqID);
					} else {
						json.put("reqId", ""
								+ System.currentTimeMillis());
					}
					json.put("data", data);
					json.put("imageURIAttribute", imageURIAttribute);
					json.put("date", date);
					json.put("targetUrl", targetUrl);
					json.put("dataParam", postParameterName);
					json.put("dateToCheck", dateToCheck);
					json.put("categoryName", categoryName);
					json.put("uploadChoice", uploadChoice);
					json.put("status", postStatus);
					json.put("isMultiUpload", "yes");
					json.put("attempts", "0");
					json.put("userName", userID);
					json.put("reason", postReason);
					json.put("dateInMilli", "" + new Date().getTime());
					json.put("blopUpload", blopUpload);
					json.put("blopUploadUrls", blopUploadURLs);
					json.put("logCategory", logCategory);
					json.put("isEngaged", status);
					json.put("engagedAt", engagedAt);
					
					json.put("pKey", pKey);
					json.put("fKey", fKey);
					json.put("interServerEnable",interServerEnable);
					json.put("interServerURL", interServerURL);
					json.put("clientLob", clientLob);
					json.put("online", online);
					json.put("referenceId", referenceId);
					
					requestArray.put(json);

					Database.insert("AppsJobs",
							requestArray);

				}
				
			}
		}
	}

	/**
	 * Appends <elementName>elementValue</elementName> to the given MultiUpload element, creating
	 * both nodes through doc.
	 */
	private void createElement(Element complaints, String elementName,
			String elementValue) {
		Element element = doc.createElement(elementName);
		complaints.appendChild(element);
		// An empty value adds an empty text node, which serializes as an empty element. After a
		// reload that element has no text child, and getDIM(Node) reads most fields through
		// item(0), so those need non-empty values.
		Text textNode = doc.createTextNode(elementValue);
		element.appendChild(textNode);

	}

	// Writes the document back to the file at name
	private void close() throws TransformerConfigurationException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// StreamResult on the File replaces the whole file, so the tree in doc must hold every
		// entry that should survive.
		StreamResult result = new StreamResult(new File(name));
		DOMSource source = new DOMSource(doc);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Plain existence check; it returns true for a directory at the path as well as for a file.
	 */
	private boolean isFileExists(String filePath) {
		File f = new File(filePath);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Console harness: it loads a fixed path, reads the pending models and processes the first
	 * one. An empty list fails at get(0), and the exception is printed.
	 */
	public static void main(String[] args) {
		DataInventoryXML xml = new DataInventoryXML("E:/history1s.xml");
		List<DataInventoryModel> list;
		try {
			list = xml.getInventoryModels();
			ServerUtilities.processDataInventoryModel(list.get(0));
		} catch (Exception e) {

			e.printStackTrace();
		}
		
	}

	/**
	 * One queue entry as strings, filled by one of the two getDIM overloads. Fields absent from
	 * the source stay null, except isMultiUpload, which defaults to "yes".
	 */
	public static class DataInventoryModel {
		private String reqid;
		private String data;
		private String date;
		private String targetUrl;
		private String dataParam;
		private String status;
		private String attempts;
		private String imageURIAttribute;
		/**
		 * Neither getDIM overload sets this, so it is null on models read here.
		 */
		private String dateToCheck;
		/**
		 * Neither getDIM overload sets this either. The uploadChoice value is used only as a
		 * filter in the queries.
		 */
		private String uploadChoice;
		/**
		 * Set only by getDIM(Node). Database-sourced models keep it null.
		 */
		private String reason;
		private String isMultiUpload = "yes";
		private String dateInMilli;
		private String categoryName;
		private String blopUpload;
		private String blopUploadUrls;
		private String isEngaged;
		/**
		 * Filled from the stored engagedAt value, which is epoch-millisecond text or "N/A".
		 */
		private String engagedTime;
		
		private String pKey;
		private String fKey;
		
		private String interServerEnable;
		private String interServerURL;
		private String clientLob;
		private String online;
		private String referenceId;
		/**
		 * Set only by getDIM(Node). getDIM(JSONObject) has no mapping for it.
		 */
		private String logCategory;
		
		public String getIsMultiUpload() {
			return isMultiUpload;
		}

		public void setIsMultiUpload(String isMultiUpload) {
			this.isMultiUpload = isMultiUpload;
		}
		
		public String getInterServerEnable() {
			return interServerEnable;
		}

		public void setInterServerEnable(String interServerEnable) {
			this.interServerEnable = interServerEnable;
		}
		public String getReferenceId() {
			return referenceId;
		}

		public void setReferenceId(String referenceId) {
			this.referenceId = referenceId;
		}

		public String getInterServerURL() {
			return interServerURL;
		}

		public void setInterServerURL(String interServerURL) {
			this.interServerURL = interServerURL;
		}

		public String getClientLob() {
			return clientLob;
		}

		public void setClientLob(String clientLob) {
			this.clientLob = clientLob;
		}

		public String getOnline() {
			return online;
		}

		public void setOnline(String online) {
			this.online = online;
		}
		
		

		public String getLogCategory() {
			return logCategory;
		}

		public void setLogCategory(String logCategory) {
			this.logCategory = logCategory;
		}

		public String getImageURIAttribute() {
			return imageURIAttribute;
		}

		public void setImageURIAttribute(String imageURIAttribute) {
			this.imageURIAttribute = imageURIAttribute;
		}

		public String getReqid() {
			return reqid;
		}

		public void setReqid(String reqid) {
			this.reqid = reqid;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getTargetUrl() {
			return targetUrl;
		}

		public void setTargetUrl(String targetUrl) {
			this.targetUrl = targetUrl;
		}

		public String getDataParam() {
			return dataParam;
		}

		public void setDataParam(String dataParam) {
			this.dataParam = dataParam;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getAttempts() {
			return attempts;
		}

		public void setAttempts(String attempts) {
			this.attempts = attempts;
		}

		public String getDateToCheck() {
			return dateToCheck;
		}

		public void setDateToCheck(String dateToCheck) {
			this.dateToCheck = dateToCheck;
		}

		public String getUploadChoice() {
			return uploadChoice;
		}

		public void setUploadChoice(String uploadChoice) {
			this.uploadChoice = uploadChoice;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String getDateInMilli() {
			return dateInMilli;
		}

		public void setDateInMilli(String dateInMilli) {
			this.dateInMilli = dateInMilli;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}

		public String getBlopUpload() {
			return blopUpload;
		}

		public void setBlopUpload(String blopUpload) {
			this.blopUpload = blopUpload;
		}

		public String getBlopUploadUrls() {
			return blopUploadUrls;
		}

		public void setBlopUploadUrls(String blopUploadUrls) {
			this.blopUploadUrls = blopUploadUrls;
		}
		
		public String getIsEngaged() {
			return isEngaged;
		}

		public void setIsEngaged(String isEngaged) {
			this.isEngaged = isEngaged;
		}
		
		public String getEngagedTime() {
			return engagedTime;
		}

		public void setEngagedTime(String time) {
			this.engagedTime = time;
		}
		
		public String getPKey() {
			return pKey;
		}
		public void setPKey(String pKey) {
			this.pKey = pKey;
		}
		
		public String getFKey() {
			return fKey;
		}
		public void setFKey(String fKey) {
			this.fKey = fKey;
		}
		
		

	}

	/**
	 * Sets one entry's status by reqID. Both keys are read before locking, so a missing key throws
	 * without touching the store.
	 */
	public boolean updateStatusByID(JSONObject requestJSON) throws Exception {

		String reqID = requestJSON.get("reqID").toString();
		String statusValue = requestJSON.get("status").toString();

		synchronized (getClass()) {
			// XML mode changes only the status text. Database mode also stamps lastUpdate.
			if (Constants.XML) {
				initDocument(true);

				// The path selects the status child of the first MultiUpload whose reqid text
				// equals reqID.
				String expression = "/CloudComplaintsData/MultiUpload[reqid='"
						+ reqID + "']/status";

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				Node node = (Node) xPathExpression.evaluate(doc,
						XPathConstants.NODE);

				// Precondition: a matching entry with a non-empty status must exist. Otherwise
				// node or item(0) is null and the call ends in an exception before close().
				System.out.println(node.getChildNodes().item(0).getNodeValue());
				// item(0) is the status element's text node. Its value is replaced in place, and
				// the old value is printed just above.
				node.getChildNodes().item(0).setNodeValue(statusValue);
				close();
			}
			else {
				// methodName and reqID are removed so every remaining key is sent as a column
				// update. The caller's requestJSON is changed by this.
				requestJSON.remove("methodName");
				requestJSON.remove("reqID");
				
				statusUpdaterDate = new Date();
				
				// lastUpdate is added as text in the day-month-year 24-hour pattern of
				// originalDateFormat.
				requestJSON.put("lastUpdate",originalDateFormat.format(statusUpdaterDate));
				
				Database.update("AppsJobs",
						requestJSON, "reqId", reqID);

			}

			// Always true. Failures surface only as exceptions.
			return true;
		}
	}

	/**
	 * General form of the single-field updates: attributeName picks the child element in XML mode,
	 * or the column in database mode.
	 */
	public boolean changeAttributeValue(JSONObject requestJSON) throws Exception {

		String reqID = requestJSON.get("reqID").toString();
		String attributeName = requestJSON.get("attributeName").toString();
		String attributeValue = requestJSON.get("attributeValue").toString();

		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				// attributeName becomes a path step, so it must be a valid element name. As
				// elsewhere, the child must already exist with a text node.
				String expression = "/CloudComplaintsData/MultiUpload[reqid='"
						+ reqID + "']/" + attributeName;

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				Node node = (Node) xPathExpression.evaluate(doc,
						XPathConstants.NODE);

				System.out.println(node.getChildNodes().item(0).getNodeValue());
				node.getChildNodes().item(0).setNodeValue(attributeValue);
				close();
			}
			else {
				// A fresh object is built with just the one field, so nothing else from
				// requestJSON reaches the database.
				JSONObject json = new JSONObject();

				json.put(attributeName,attributeValue);

				Database.update("AppsJobs",
						json, "reqId", reqID);
			}

			return true;
		}
	}

	/**
	 * Same flow as updateStatusByID for reason, without the lastUpdate stamp.
	 */
	public boolean updateReasonByID(JSONObject requestJSON) throws Exception {

		String reqID = requestJSON.get("reqID").toString();
		String reason = requestJSON.get("reason").toString();

		synchronized (getClass()) {
			if (Constants.XML) {
				initDocument(true);

				String expression = "/CloudComplaintsData/MultiUpload[reqid='"
						+ reqID + "']/reason";

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				Node node = (Node) xPathExpression.evaluate(doc,
						XPathConstants.NODE);

				System.out.println(node.getChildNodes().item(0).getNodeValue());
				node.getChildNodes().item(0).setNodeValue(reason);
				close();
			}
			else {
				// As in updateStatusByID, the remaining keys of requestJSON, including reason, are
				// sent as column updates.
				requestJSON.remove("methodName");
				requestJSON.remove("reqID");
				
				Database.update("AppsJobs",
						requestJSON, "reqId", reqID);
			}

			return true;
		}
	}

	/**
	 * Same flow for blopUploadUrls. In database mode all keys other than methodName and reqID are
	 * written.
	 */
	public boolean updateblopUploadUrlsByID(JSONObject requestJSON) throws Exception {

		String reqID = requestJSON.get("reqID").toString();
		String blopUploadUrls = requestJSON.get("blopUploadUrls").toString();

		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				String expression = "/CloudComplaintsData/MultiUpload[reqid='"
						+ reqID + "']/blopUploadUrls";

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				Node node = (Node) xPathExpression.evaluate(doc,
						XPathConstants.NODE);

				System.out.println(node.getChildNodes().item(0).getNodeValue());
				node.getChildNodes().item(0).setNodeValue(blopUploadUrls);
				close();
			}
			else {

				requestJSON.remove("methodName");
				requestJSON.remove("reqID");
				

				Database.update("AppsJobs",
						requestJSON, "reqId", reqID);
			}

			return true;
		}
	}

	/**
	 * Same flow for blopUpload. Here the return statement sits outside the lock, which has no
	 * effect on the result.
	 */
	public boolean updateblopUploadByID(JSONObject requestJSON) throws Exception {

		String reqID = requestJSON.get("reqID").toString();
		String blopUpload = requestJSON.get("blopUpload").toString();

		synchronized (getClass()) {
			
			if (Constants.XML) {
				initDocument(true);

				String expression = "/CloudComplaintsData/MultiUpload[reqid='"
						+ reqID + "']/blopUpload";

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				Node node = (Node) xPathExpression.evaluate(doc,
						XPathConstants.NODE);

				System.out.println(node.getChildNodes().item(0).getNodeValue());
				node.getChildNodes().item(0).setNodeValue(blopUpload);
				close();
			}
			else {
				
				requestJSON.remove("methodName");
				requestJSON.remove("reqID");
				

				Database.update("AppsJobs",
						requestJSON, "reqId", reqID);
			}
		}
		return true;
	}
	/**
	 * Returns the entries that are due for sending for the current user. Database mode also
	 * applies the engage lock and parent-key ordering; XML mode applies only the engage lock.
	 */
	public List<DataInventoryModel> getInventoryModels() throws Exception {

		synchronized (getClass()) {
			if (Constants.XML) {
				// A read-only load: false skips refreshing the backup, and no close() follows.
				initDocument(false);
				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();

				// Selects entries not yet submitted, marked Send, owned by CommonUtilities.USER_ID
				// and with reason "N/A". An entry given any other reason drops out of this list.
				String expression = "/CloudComplaintsData/MultiUpload[status!='submitted' and uploadChoice = 'Send' and userName = '"
						+ CommonUtilities.USER_ID + "'and reason='N/A']";

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				NodeList nodeList = (NodeList) xPathExpression.evaluate(doc,
						XPathConstants.NODESET);
				if (nodeList == null) {
					return null;
				}

				for (int j = 0; j < nodeList.getLength(); j++) {

					// Prints the total match count once per matched entry.
					System.out.println(nodeList.getLength());

					Node node = nodeList.item(j);

					// Each entry goes through getInventoryList, which leaves out entries engaged
					// within the unlock threshold.
					getInventoryList(list, getDIM(node));

				}
				return list;
			}
			else {

				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
				
				// escapeSql doubles single quotes, so an id such as O'Neil enters the clause as
				// O''Neil and stays inside its literal.
				String userIdLiteral = StringEscapeUtils.escapeSql(String.valueOf(CommonUtilities.USER_ID));
				// The second group also returns submitted Send entries whose blopUpload is still
				// "false", so submitted records with a pending blob upload come back as well.
				JSONArray jsonArray = Database.readRecords("AppsJobs",
						"where (status!='submitted' and uploadChoice = 'Send' and userName = '"
								+ userIdLiteral + "' and reason='N/A') or (status ='submitted' and uploadChoice = 'Send' and userName = '"
								+ userIdLiteral + "' and blopUpload='false') ");
				
				for(int j = 0;j<jsonArray.length();j++)
				{
					DataInventoryModel model = getDIM(jsonArray.getJSONObject(j));
					// Every row needs an fKey column, because a null here throws. "N/A" marks a
					// record without a parent.
					if(model.getFKey().equalsIgnoreCase("N/A"))
					getInventoryList(list,model);
					else
					{
						// Child records are processed only once their parent is submitted
						if(checkPkeystatus(model.getFKey()))
						{	
							getInventoryList(list, model);
						}
					}
					
				}
				return list;
			}
		}
	}
	
	/**
	 * True when at least one AppsJobs record with status submitted has pKey equal to fKey. It
	 * always queries the database, even when Constants.XML is set.
	 */
	public static boolean checkPkeystatus(String fKey)
	{

		JSONArray jsonArray = Database.readRecords("AppsJobs",
				"where status = 'submitted' and pKey = '"
								+ StringEscapeUtils.escapeSql(fKey) + "' ");
		
		if(jsonArray.length()>0)
		return true;
		else
		return false;
	}
	
	/**
	 * Adds the model unless it is engaged ("Y", any case) and its engagedAt lies within the unlock
	 * threshold. Precondition: isEngaged must be non-null, and when it is "Y" engagedTime must be
	 * too.
	 */
	public void getInventoryList(List<DataInventoryModel> list,DataInventoryModel model)
	{
		if(model.getIsEngaged().equalsIgnoreCase("Y")) {
            if(!model.getEngagedTime().equalsIgnoreCase("N/A")) {
                try {
                    long nodeEngaedTime = Long.parseLong(model.getEngagedTime());
                    // For example, engagedAt of now minus 1000 with a 5000 threshold gives a
                    // difference of 1000, so the entry is skipped. Minus 6000 is over the
                    // threshold, and a negative difference (a future time) is below zero, so both
                    // are added.
                    long timeDiff =System.currentTimeMillis()-nodeEngaedTime;
                    if(timeDiff >= 0 && timeDiff <= Constants.XML_NODE_UNLOCK_THRESHOLD)
                    {
                        // Node is still locked, so it is skipped
                    }
                    else
                    {    list.add(model);
                    }

                }
                catch (Exception e) {
                    // An unparseable engagedAt, thrown by Long.parseLong, counts as unlocked: the
                    // entry is still added and the id is logged.
                    list.add(model);
                    log.error("Exception while comparing Node Engage Time for node id "+model.getReqid());
                }
            }
            else
            {
                list.add(model);
            }

        }
		else
        {
            list.add(model);
        }

	}
			
	/**
	 * Maps a database row to a model, copying only the keys present. The key is reqId here, where
	 * the XML element is reqid. reason, logCategory, dateToCheck and uploadChoice are never read.
	 */
	public DataInventoryModel getDIM(JSONObject jsonObject) {
		DataInventoryModel model = new DataInventoryModel();
		// A null row gives an empty model, with only the isMultiUpload default set.
		if (jsonObject != null) {
			try {
				if (jsonObject.has("reqId")) {
					model.setReqid(jsonObject.getString("reqId"));
				}
				if (jsonObject.has("status")) {
					model.setStatus(jsonObject.getString("status"));
				}
				if (jsonObject.has("data")) {
					model.setData(jsonObject.getString("data"));
				}
				if (jsonObject.has("targetUrl")) {
					model.setTargetUrl(jsonObject.getString("targetUrl"));
				}
				if (jsonObject.has("date")) {
					model.setDate(jsonObject.getString("date"));
				}
				if (jsonObject.has("dataParam")) {
					model.setDataParam(jsonObject.getString("dataParam"));
				}
				if (jsonObject.has("attempts")) {
					model.setAttempts(jsonObject.getString("attempts"));
				}
				if (jsonObject.has("imageURIAttribute")) {
					model.setImageURIAttribute(jsonObject
							.getString("imageURIAttribute"));
				}
				if (jsonObject.has("isMultiUpload")) {
					model.setIsMultiUpload(jsonObject.getString("isMultiUpload"));
				}

				if (jsonObject.has("dateInMilli")) {
					model.setDateInMilli(jsonObject.getString("dateInMilli"));
				}
				
				if (jsonObject.has("blopUpload")) {
					model.setBlopUpload(jsonObject.getString("blopUpload"));
				}
				
				if (jsonObject.has("blopUploadUrls")) {
					model.setBlopUploadUrls(jsonObject.getString("blopUploadUrls"));
				}
				if (jsonObject.has("isEngaged")) {
					model.setIsEngaged(jsonObject.getString("isEngaged"));
				}
				if (jsonObject.has("engagedAt")) {
					model.setEngagedTime(jsonObject.getString("engagedAt"));
				}
				if (jsonObject.has("categoryName")) {
					model.setCategoryName(jsonObject.getString("categoryName"));
				}
				
				if (jsonObject.has("pKey")) {
					model.setPKey(jsonObject.getString("pKey"));
				}
				
				if (jsonObject.has("fKey")) {
					model.setFKey(jsonObject.getString("fKey"));
				}
				
				if (jsonObject.has("interServerEnable")) {
					model.setInterServerEnable(jsonObject.getString("interServerEnable"));
				}
				if (jsonObject.has("interServerURL")) {
					model.setInterServerURL(jsonObject.getString("interServerURL"));
				}
				if (jsonObject.has("clientLob")) {
					model.setClientLob(jsonObject.getString("clientLob"));
				}
				if (jsonObject.has("online")) {
					model.setOnline(jsonObject.getString("online"));
				}
				if (jsonObject.has("referenceId")) {
					model.setReferenceId(jsonObject.getString("referenceId"));
				}
				
			} catch (JSONException e) {
				// A JSONException ends the copying early and returns the model with only the
				// fields set so far.
				e.printStackTrace();
			}
		}
		return model;
	}
	
	/**
	 * Returns saved timeSpentInStore entries whose dateToCheck equals today's date text. There is
	 * no user filter and no engage filter, unlike getInventoryModels.
	 */
	public List<DataInventoryModel> getTimeLimitModels() throws Exception {

		synchronized (getClass()) {
			if (Constants.XML) {
				initDocument(false);

				// The date part is taken as the text before the first space of
				// Utils.currentTimeInReadFormat(), and must match how dateToCheck was stored.
				String[] arr = Utils.currentTimeInReadFormat().split(" ");

				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();

				String expression = "/CloudComplaintsData/MultiUpload[categoryName ='timeSpentInStore' and uploadChoice = 'Save' and dateToCheck = '"
						+ arr[0] + "' ]";

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression xPathExpression = xpath.compile(expression);

				NodeList nodeList = (NodeList) xPathExpression.evaluate(doc,
						XPathConstants.NODESET);
				if (nodeList == null) {
					return null;
				}

				for (int j = 0; j < nodeList.getLength(); j++) {

					System.out.println(nodeList.getLength());

					Node node = nodeList.item(j);
					// Models go straight into the list, without the getInventoryList engage check.
					list.add(getDIM(node));

				}
				return list;
			} else {
				String[] arr = Utils.currentTimeInReadFormat().split(" ");

				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();

				// The same three conditions as the XML expression, as a SQL where clause on
				// AppsJobs.
				JSONArray jsonArray = Database.readRecords("AppsJobs",
						"where categoryName ='timeSpentInStore' and uploadChoice = 'Save' and dateToCheck = '"
								+ arr[0] + "'");

				if (jsonArray != null) {
					for (int j = 0; j < jsonArray.length(); j++) {
						list.add(getDIM(jsonArray.getJSONObject(j)));
					}
				}

				return list;
			}
		}

	}

	/**
	 * Maps a MultiUpload element to a model by walking its children, matching names
	 * case-insensitively. Children with unknown names and whitespace text nodes are ignored.
	 */
	private DataInventoryModel getDIM(Node node) {
		DataInventoryModel model = new DataInventoryModel();

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList nList1 = node.getChildNodes();

			for (int i = 0; i < nList1.getLength(); i++) {
				Node nNode = nList1.item(i);

				if ("reqid".equalsIgnoreCase(nNode.getNodeName())) {

					// Most fields read the first child's node value, so the element must contain
					// text. An empty element has no child, item(0) returns null and the mapping
					// throws.
					model.setReqid(nNode.getChildNodes().item(0).getNodeValue());
				} else if ("status".equalsIgnoreCase(nNode.getNodeName())) {

					model.setStatus(nNode.getChildNodes().item(0)
							.getNodeValue());

				} else if ("data".equalsIgnoreCase(nNode.getNodeName())) {

					model.setData(nNode.getChildNodes().item(0).getNodeValue());
				} else if ("targetUrl".equalsIgnoreCase(nNode.getNodeName())) {

					model.setTargetUrl(nNode.getChildNodes().item(0)
							.getNodeValue());

				} else if ("date".equalsIgnoreCase(nNode.getNodeName())) {

					model.setDate(nNode.getChildNodes().item(0).getNodeValue());
				} else if ("dataParam".equalsIgnoreCase(nNode.getNodeName())) {

					model.setDataParam(nNode.getChildNodes().item(0)
							.getNodeValue());
				} else if ("attempts".equalsIgnoreCase(nNode.getNodeName())) {

					model.setAttempts(nNode.getChildNodes().item(0)
							.getNodeValue());
				} else if ("imageURIAttribute".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setImageURIAttribute(nNode.getChildNodes().item(0)
							.getNodeValue());
				} else if ("isMultiUpload".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setIsMultiUpload(nNode.getChildNodes().item(0)
							.getNodeValue());
				} else if ("dateInMilli".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setDateInMilli(nNode.getChildNodes().item(0)
							.getNodeValue());
				} else if ("blopUpload".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setBlopUpload(nNode.getChildNodes().item(0)
							.getNodeValue());
				} else if ("blopUploadUrls".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setBlopUploadUrls(nNode.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("isEngaged".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setIsEngaged(nNode.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("engagedAt".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setEngagedTime(nNode.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("categoryName".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setCategoryName(nNode.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("pKey".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setPKey(nNode.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("fKey".equalsIgnoreCase(nNode
						.getNodeName())) {

					model.setFKey(nNode.getChildNodes().item(0)
							.getNodeValue());
				}
				// These may be saved empty (no text child), so their text content is read.
				else if ("logCategory".equalsIgnoreCase(nNode.getNodeName())) {
					// getTextContent returns "" for an element with no text child, so these fields
					// map an empty element without failing.
					model.setLogCategory(nNode.getTextContent());
				}
				else if ("reason".equalsIgnoreCase(nNode.getNodeName())) {
					model.setReason(nNode.getTextContent());
				}
				else if ("interServerEnable".equalsIgnoreCase(nNode.getNodeName())) {
					model.setInterServerEnable(nNode.getTextContent());
				}
				else if ("interServerURL".equalsIgnoreCase(nNode.getNodeName())) {
					model.setInterServerURL(nNode.getTextContent());
				}
				else if ("clientLob".equalsIgnoreCase(nNode.getNodeName())) {
					model.setClientLob(nNode.getTextContent());
				}
				else if ("online".equalsIgnoreCase(nNode.getNodeName())) {
					model.setOnline(nNode.getTextContent());
				}
				else if ("referenceId".equalsIgnoreCase(nNode.getNodeName())) {
					model.setReferenceId(nNode.getTextContent());
				}
				
			}
		}
		return model;

	}

	/**
	 * 
	 * Sets uploadChoice to "Send" for saved nodes whose dateToCheck differs
	 * from the given date.
	 * 
	 * @param dateToCheck
	 * @throws Exception
	 */

	public void makeOldNodesUploadReady(String dateToCheck) throws Exception {

		// Turns saved entries from other days into Send entries. It always works on the XML file,
		// whatever Constants.XML says, and takes neither the class lock nor the instance lock.
		initDocument(true);
		// Matches entries marked Save whose dateToCheck differs from the argument. Entries stamped
		// today stay as Save.
		String expression = "/CloudComplaintsData/MultiUpload[dateToCheck !='"+dateToCheck+"' and uploadChoice = 'Save']";

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		XPathExpression xPathExpression = xpath.compile(expression);

		NodeList nodeList = (NodeList) xPathExpression.evaluate(doc,
				XPathConstants.NODESET);

		for (int i = 0; i < nodeList.getLength(); i++) {

			Node nNode = nodeList.item(i);
		
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

				// Retrieving all child nodes of the MultiUpload node
				NodeList nList1 = nNode.getChildNodes();
				for (int j = 0; j < nList1.getLength(); j++) {
					Node nNode1 = nList1.item(j);
					if ("uploadChoice".equalsIgnoreCase(nNode1.getNodeName())) {

						// The uploadChoice text node is changed in place, so the element must
						// already contain text.
						nNode1.getChildNodes().item(0).setNodeValue("Send");
					}

				}
			}
		}
		// The file is rewritten even when nothing matched.
		close();

	}

	/**
	 * 
	 * Removes the nodes or records whose request ids are listed in
	 * "reqIdList".
	 * 
	 * @param jsonObject
	 * @return
	 * @throws Exception
	 */

	public synchronized boolean deleteSelectedNodes(JSONObject jsonObject)
			throws Exception {
		// The method holds both the instance monitor and the class lock. Only the class lock
		// orders it against the other store operations.
		synchronized (getClass()) {
			if (Constants.XML) {
				// Ids are the substrings between pairs of double quotes in the reqIdList text. For
				// example, ["a1","b2"] gives {a1, b2}. Without any quoted string the result is
				// null, which ArrayUtils.contains treats as containing nothing, so no entry is
				// removed.
				String[] reqIDList = StringUtils.substringsBetween(
						jsonObject.get("reqIdList").toString(), "\"", "\"");

				initDocument(true);

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				// "and" binds tighter than "or". Candidates are submitted Send entries, plus any
				// entry whose reason is Server-Client Date Mismatch, whatever its status.
				XPathExpression xPathExpression = xpath
						.compile("/CloudComplaintsData/MultiUpload[status ='submitted' and uploadChoice = 'Send' or reason='Server-Client Date Mismatch']");

				NodeList nodeList = (NodeList) xPathExpression.evaluate(doc,
						XPathConstants.NODESET);

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node nNode = nodeList.item(i);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;

						// check if String is present in StringArray

						if (!ArrayUtils.contains(reqIDList, eElement
								.getElementsByTagName("reqid").item(0)
								.getTextContent())) {
							continue;
						}

						// The entry is detached from root, and the result is persisted by close()
						// after the loop.
						eElement.getParentNode().removeChild(eElement);
					}
				}

				close();
			}
			else {

				// nullToEmpty turns "no quoted ids" into an empty array. Unlike the XML branch,
				// every listed id is deleted whatever its status.
				String[] reqIDList = ArrayUtils.nullToEmpty(StringUtils.substringsBetween(
						jsonObject.get("reqIdList").toString(), "\"", "\""));

				JSONArray jsonArray = new JSONArray();
				for(int i =0;i<reqIDList.length;i++)
				jsonArray.put(reqIDList[i]);
				
				// Database.deleteMultiple is given the table, the key column reqId and the array
				// of ids.
				Database.deleteMultiple("AppsJobs",
						"reqId", jsonArray);
			}

			return true;
		}
	}
	
	/**
	 * 
	 * Removes the nodes or records older than the limit derived from
	 * "CurrentTimeInMilli".
	 * @throws Exception 
	 * 
	 */

	public synchronized boolean periodicLogsCleaner(JSONObject jsonObj) throws Exception
	{
		
		// Deletes every entry whose dateInMilli is strictly below a cutoff that
		// Utils.getTimeInMilliToDelete derives from CurrentTimeInMilli.
		synchronized (getClass()) {
			if (Constants.XML) {
				
				
				// The cutoff comes back as text and is parsed to a long. For example, with a
				// cutoff of 1000, an entry at 999 is removed and one at 1000 is kept.
				long currentMilliSec = Long.valueOf(Utils
						.getTimeInMilliToDelete(jsonObj.get("CurrentTimeInMilli").toString()));
				
				
				initDocument(true);

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();

				XPathExpression xPathExpression = xpath
						.compile("/CloudComplaintsData/MultiUpload");

				NodeList nodeList = (NodeList) xPathExpression.evaluate(doc,
						XPathConstants.NODESET);

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node nNode = nodeList.item(i);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;

						// Every entry needs a numeric dateInMilli. A missing child or non-numeric
						// text throws before close(), so nothing is written.
						if((Long.valueOf(eElement.getElementsByTagName("dateInMilli").item(0)
								.getTextContent())) < currentMilliSec)
						{
						eElement.getParentNode().removeChild(eElement);
						}
					}
				}

				close();
			}
			else {

				long currentMilliSec = Long.valueOf(Utils
						.getTimeInMilliToDelete(jsonObj.get("CurrentTimeInMilli").toString()));
				
				JSONArray removeableNodeIdArray = new JSONArray();
				// An empty where clause reads every AppsJobs record. Rows are then filtered here
				// by dateInMilli.
				JSONArray jsonArray = Database.readRecords("AppsJobs",
						"");
				
				if (jsonArray != null) {
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject jsonObject = jsonArray.getJSONObject(j);
						// Each row needs dateInMilli and reqId. A missing key throws JSONException
						// before anything is deleted.
						if((Long.valueOf(jsonObject.getString("dateInMilli")) < currentMilliSec))
							removeableNodeIdArray.put(jsonObject.getString("reqId"));
					} 
					
					// The call happens even when no row qualified, with an empty id array.
					Database.deleteMultiple("AppsJobs",
							"reqId", removeableNodeIdArray);
				}

			}

			return true;
		}
	}
}
