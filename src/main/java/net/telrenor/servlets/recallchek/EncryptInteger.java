/*
 * Returns, as a line of text, RecallUtility's encryption of the integer in the value parameter. It
 * answers only callers whose remote address equals the server's local address, and POST is handled
 * the same way.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.util.RecallUtility;

import org.apache.log4j.Logger;

public class EncryptInteger extends HttpServlet {

	private static final long serialVersionUID = -8728670153616295572L;
	private static Logger log = Logger.getLogger(EncryptInteger.class);
	public static final String VALUE = "value";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

		// Only answers requests coming from the local host
		if(!request.getRemoteAddr().equals(request.getLocalAddr())){
			// Other callers get an empty response with the default status.
			return;
		}
		PrintWriter out = response.getWriter();
		// A missing value makes the BigInteger constructor throw NullPointerException, and a
		// non-numeric one throws NumberFormatException; neither is caught here.
		out.println(RecallUtility.encryptBigInteger(new BigInteger(request.getParameter(VALUE))));
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		doGet(request, response);
	}
	
}
