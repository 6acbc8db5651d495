/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: only the members this app calls.
 * Writes the request as SOAP 1.1 XML and reads the reply's body into a SoapObject whose
 * properties are the texts of the reply element's children.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Puts the operation's children in its namespace (.NET style) instead of leaving them unqualified. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public String requestXml() {
		SoapObject op = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
		String tag = dotNet ? op.getName() : "n0:" + op.getName();
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(op.getNamespace())).append("\">");
		for (int i = 0; i < op.getPropertyCount(); i++) {
			sb.append('<').append(op.getPropertyName(i)).append('>')
					.append(escape(String.valueOf(op.getProperty(i))))
					.append("</").append(op.getPropertyName(i)).append('>');
		}
		sb.append("</").append(tag).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	/** Sets bodyIn from the reply; a SOAP fault throws with its text. */
	public void parseResponse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
		Element reply = body == null ? null : nextElement(body.getFirstChild());
		if (reply == null) {
			throw new Exception("no SOAP body in the reply");
		}
		if ("Fault".equals(reply.getLocalName())) {
			Node text = reply.getElementsByTagName("faultstring").item(0);
			throw new Exception("SOAP fault: " + (text == null ? reply : text).getTextContent().trim());
		}
		SoapObject result = new SoapObject(reply.getNamespaceURI(), reply.getLocalName());
		for (Element e = nextElement(reply.getFirstChild()); e != null; e = nextElement(e.getNextSibling())) {
			result.addProperty(e.getLocalName(), e.getTextContent());
		}
		bodyIn = result;
	}

	/** The first element from node on, or null. */
	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
