/*
 * Form-encodes a value in the named charset, throwing for an unsupported charset.
 */
package com.eg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EgURLEncoder {

	public static String encode(String value, String charset) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, charset);
	}
}
