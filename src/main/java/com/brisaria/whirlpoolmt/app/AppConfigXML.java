/*
 * Keeps small configuration records as AppConfig elements under one ApplicateAppsData root in an
 * XML file, which is either named by the caller or timestamped. Every public method holds a
 * class-wide lock and calls initDocument first, which parses the file from disk or starts a fresh
 * document. It then appends or edits AppConfig children in the doc and root fields and, for
 * writes, calls close to serialize the whole document back over the same file. getConfigModel
 * reads entries back through getACM into the AppConfigModel holder.
 */
package com.brisaria.whirlpoolmt.app;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppConfigXML {
	/**
	 * Path used both to read and to rewrite the file; a relative path resolves against the process
	 * working directory.
	 */
	String fileName = null;

	// constructor
	public AppConfigXML(String fileName) {
		this.fileName = fileName;
	}

	// constructor
	public AppConfigXML() {
		// The quotes make .xml literal text, so the name is 14 digits of the current time followed
		// by .xml, with no directory part.
		SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyyMMddhhmmss'.xml'");
		fileName = dateformatJava.format(new java.util.Date());
	}

	private boolean isFileExists(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}

	/**
	 * Shared by all private helpers and replaced on every initDocument call, so they only hold the
	 * file's current content inside a locked block that began with initDocument.
	 */
	private Document doc;
	Element root;

	private Document initDocument() throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbFactory = null;
		DocumentBuilder dBuilder = null;
		dbFactory = DocumentBuilderFactory.newInstance();
		dBuilder = dbFactory.newDocumentBuilder();

		File file = new File(fileName);
		boolean isFileExists = isFileExists(fileName);
		if (!isFileExists) {
			try {
				// A name with no directory has a null parent, and the exception this raises is
				// caught and printed, so setup still continues.
				file.getParentFile().mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The new document exists only in memory; nothing is written to disk until close runs.
			doc = dBuilder.newDocument();

			root = doc.createElement("ApplicateAppsData");
			doc.appendChild(root);
		} else {

			// Parse and read errors are not caught here and propagate to the public caller.
			doc = dBuilder.parse(file);
			root = doc.getDocumentElement();
		}
		return doc;
	}

	/**
	 * Serializes the entire document over fileName, replacing what was there, with indentation
	 * turned on.
	 */
	private void close() throws TransformerConfigurationException {
		Transformer transformer = null;
		transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty("indent", "yes");

		StreamResult result = new StreamResult(new File(fileName));
		DOMSource source = new DOMSource(doc);
		try {
			// A transform failure is printed and swallowed, so the calling method still returns
			// normally; only a configuration failure from newTransformer propagates.
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a child element under the given parent, holding one text node with the value.
	 */
	private void createElement(Element root, String name, String value) {
		Element item = doc.createElement(name);
		root.appendChild(item);
		item.appendChild(doc.createTextNode(value));
	}

	public void serializeData(String configType, String lastLogDeleteInMilli, String lastLogDeleteDate) throws Exception {
		// Locks on the runtime class object, so read-modify-write sequences on the same file from
		// any instances of that class cannot interleave.
		synchronized (this.getClass()) {
			initDocument();

			// Each call appends a new entry and never replaces one, so repeated calls leave
			// several AppConfig elements with the same configType.
			Element appConfigEle = doc.createElement("AppConfig");
			root.appendChild(appConfigEle);

			createElement(appConfigEle, "configType", configType);
			createElement(appConfigEle, "lastLogDeleteInMilli", lastLogDeleteInMilli);
			createElement(appConfigEle, "lastLogDeleteDate", lastLogDeleteDate);
			// Stamped here at write time, so it is never taken from the caller.
			createElement(appConfigEle, "lastUpdatedTime", Utils.currentTimeInReadFormat());

			close();

		}
	}

	public void serializeNotificationData(String configType, String lastNotificationDate,
			String lastNotificationDateInMilli, String userName) throws Exception {
		Date dtToday = new Date();
		synchronized (this.getClass()) {
			initDocument();
			// No lastUpdatedTime child is written for these entries, so getACM leaves that field
			// null when it reads them.
			Element appConfigEle = doc.createElement("AppConfig");
			root.appendChild(appConfigEle);

			createElement(appConfigEle, "configType", configType);
			createElement(appConfigEle, "UserName", userName);
			createElement(appConfigEle, "lastNotificationDate", lastNotificationDate);
			createElement(appConfigEle, "lastNotificationDateInMilli", lastNotificationDateInMilli);

			close();
		}
	}

	public boolean updateLogProperties(String lastLogDeleteInMilli, String lastLogDeleteDate) throws Exception {
		synchronized (this.getClass()) {
			initDocument();
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			// Only child elements that already exist in matching entries are rewritten; a missing
			// child is not created. Every entry whose configType is LogsConfig gets the same
			// values.
			String expression = "/ApplicateAppsData/AppConfig[configType='LogsConfig']";
			XPathExpression expr = xpath.compile(expression);
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node nNode = nodes.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList childNodeList = nNode.getChildNodes();
					for (int j = 0; j < childNodeList.getLength(); j++) {
						Node n = childNodeList.item(j);
						if (("lastLogDeleteInMilli".equalsIgnoreCase(n.getNodeName()))) {
							// setTextContent also fills an element saved empty, which has no text
							// child on re-read.
							n.setTextContent(lastLogDeleteInMilli);
						} else if (("lastLogDeleteDate".equalsIgnoreCase(n.getNodeName()))) {
							n.setTextContent(lastLogDeleteDate);
						} else if (("lastUpdatedTime".equalsIgnoreCase(n.getNodeName()))) {
							n.setTextContent(Utils.currentTimeInReadFormat());
						}
					}
				}
			}
			// The file is rewritten even when nothing matched; if it did not exist, this writes a
			// file holding just the empty root.
			close();
		}
		// True whenever no exception was thrown, including when no entry matched.
		return true;
	}

	public boolean updateNotificatioProperties(String lastNotificationDate, String lastNotificationDateInMilli,
			String userName) throws Exception {
		synchronized (this.getClass()) {
			initDocument();
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			// Same update pattern as updateLogProperties, but limited to entries whose configType
			// is NotificationConfig.
			String expression = "/ApplicateAppsData/AppConfig[configType='NotificationConfig']";
			XPathExpression expr = xpath.compile(expression);
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node nNode = nodes.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList childNodeList = nNode.getChildNodes();
					for (int j = 0; j < childNodeList.getLength(); j++) {
						Node n = childNodeList.item(j);
						if (("UserName".equalsIgnoreCase(n.getNodeName()))) {
							n.setTextContent(userName);
						} else if (("lastNotificationDate".equalsIgnoreCase(n.getNodeName()))) {
							n.setTextContent(lastNotificationDate);
						} else if (("lastNotificationDateInMilli".equalsIgnoreCase(n.getNodeName()))) {
							n.setTextContent(lastNotificationDateInMilli);
						}
					}
				}
			}
			close();
		}
		return true;
	}

	public AppConfigModel getConfigModel(final String configType) throws Exception {
		synchronized (this.getClass()) {
			initDocument();
			AppConfigModel acm = null;

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			// the config type is bound as an XPath variable rather than pasted into the expression
			xpath.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName variableName) {
					// Every variable in the expression resolves to this value; String.valueOf
					// turns a null configType into the string null.
					return String.valueOf(configType);
				}
			});

			// Matches entries whose configType child text equals the given value, for example
			// LogsConfig, and compares the whole string exactly.
			String expression = "/ApplicateAppsData/AppConfig[configType=$configType]";
			XPathExpression expr = xpath.compile(expression);
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			// Each match overwrites acm, so the result is the last matching entry in document
			// order. With two LogsConfig entries, the second one is returned. With no matches, the
			// loop does not run and null is returned.
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Node nNode = nodes.item(i);
					acm = getACM(nNode);
				}
				return acm;
			} else {
				return null;
			}

		}
	}

	/**
	 * Reads configType, the log fields, UserName and the notification fields (UserName may have
	 * been saved empty, so it has no text child). A non-element node yields a model with every
	 * field null.
	 */
	private AppConfigModel getACM(Node nNode) {
		AppConfigModel appConfigModel = new AppConfigModel();
		if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			NodeList childNodeList = nNode.getChildNodes();
			for (int j = 0; j < childNodeList.getLength(); j++) {
				Node n = childNodeList.item(j);
				if (("configType".equalsIgnoreCase(n.getNodeName()))) {
					// The first four fields take the value of the first child node, so they rely
					// on the element having text; the notification fields use getTextContent
					// instead.
					appConfigModel.setConfigType((n.getChildNodes().item(0).getNodeValue()));
				} else if (("lastLogDeleteInMilli".equalsIgnoreCase(n.getNodeName()))) {
					appConfigModel.setLastLogDeleteInMilli((n.getChildNodes().item(0).getNodeValue()));
				} else if (("lastLogDeleteDate".equalsIgnoreCase(n.getNodeName()))) {
					appConfigModel.setLastLogDeleteDate((n.getChildNodes().item(0).getNodeValue()));
				} else if (("lastUpdatedTime".equalsIgnoreCase(n.getNodeName()))) {
					appConfigModel.setLastUpdatedTime((n.getChildNodes().item(0).getNodeValue()));
				} else if (("UserName".equalsIgnoreCase(n.getNodeName()))) {
					appConfigModel.setUserName((n.getTextContent()));
				} else if (("lastNotificationDate".equalsIgnoreCase(n.getNodeName()))) {
					appConfigModel.setLastNotificationDate((n.getTextContent()));
				} else if (("lastNotificationDateInMilli".equalsIgnoreCase(n.getNodeName()))) {
					appConfigModel.setLastNotificationDateInMilli((n.getTextContent()));
				}
			}
		}
		return appConfigModel;
	}

	/**
	 * Holds field values exactly as the XML text, with no parsing into numbers or dates; fields
	 * absent from an entry stay null.
	 */
	public static class AppConfigModel {
		private String configType;
		private String lastLogDeleteInMilli;
		private String lastLogDeleteDate;
		private String lastUpdatedTime;
		private String lastNotificationDate;
		private String lastNotificationDateInMilli;
		private String userName;

		public String getLastNotificationDate() {
			return lastNotificationDate;
		}

		public void setLastNotificationDate(String lastNotificationDate) {
			this.lastNotificationDate = lastNotificationDate;
		}

		public String getLastNotificationDateInMilli() {
			return lastNotificationDateInMilli;
		}

		public void setLastNotificationDateInMilli(String lastNotificationDateInMilli) {
			this.lastNotificationDateInMilli = lastNotificationDateInMilli;
		}

		public String getConfigType() {
			return configType;
		}

		public void setConfigType(String configType) {
			this.configType = configType;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getLastLogDeleteInMilli() {
			return lastLogDeleteInMilli;
		}

		public void setLastLogDeleteInMilli(String lastLogDeleteInMilli) {
			this.lastLogDeleteInMilli = lastLogDeleteInMilli;
		}

		public String getLastLogDeleteDate() {
			return lastLogDeleteDate;
		}

		public void setLastLogDeleteDate(String lastLogDeleteDate) {
			this.lastLogDeleteDate = lastLogDeleteDate;
		}

		public String getLastUpdatedTime() {
			return lastUpdatedTime;
		}

		public void setLastUpdatedTime(String lastUpdatedTime) {
			this.lastUpdatedTime = lastUpdatedTime;
		}
	}
}
