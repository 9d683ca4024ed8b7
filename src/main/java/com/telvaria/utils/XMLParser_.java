/*
 * Callers chain three steps: getXmlFromUrl downloads the text, getDomElement parses it, and
 * getValue reads one element's text. The first two return null on failure instead of throwing, and
 * getDomElement accepts that null, so a failed download ends as a null document.
 */
package com.telvaria.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches an XML answer of the server and reads values out of it.
 */
public class XMLParser_ {

	/** Body of a GET of the address (query included), or null when the request fails. */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits on connecting and on each read turn a silent server into a null
			// result. The call blocks, so on Android it must run off the main thread.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Copies in 4 KB chunks until read reports the end of the stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			// The bytes are decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The parsed document, or null when the text is missing or not XML. */
	public Document getDomElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			return factory.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Text of the first element named tag inside item, "" when there is none. */
	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Joins all text and CDATA children of the first match and skips nested elements, so a tag
		// holding "a", an element, then "c" gives "ac". getElementsByTagName searches every depth,
		// so the first match can be a deeper element with the same name.
		for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString();
	}
}
