package net.telrenor.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JavaMail's ByteArrayDataSource (bytes or text with a MIME type, e.g. a mail attachment), with
 * a text constructor that throws no checked exception.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource {

	public ByteArrayDataSource(byte[] data, String type) {
		super(data, type);
	}

	/**
	 * The text is encoded in the charset the type names ("text/html; charset=utf-8"), or in
	 * ISO-8859-1 when it names none.
	 */
	public ByteArrayDataSource(String data, String type) {
		super(encode(data, type), type);
	}

	private static byte[] encode(String data, String type) {
		try {
			return new javax.mail.util.ByteArrayDataSource(data, type).getInputStream().readAllBytes();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
