/*
 * Stand-in for ksoap2-android's SoapEnvelope (no registry here serves ksoap2): only the members
 * this app calls. The envelope of one SOAP request and its reply.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	/** The request body (a SoapObject) and the parsed reply body. */
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
