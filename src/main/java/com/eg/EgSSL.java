/*
 * Installs, for the whole process, a TLS socket factory built on MyX509TrustManager and a
 * MyHostnameVerifier as HttpsURLConnection defaults. These apply to connections created after
 * enableSSL runs, and a setup failure is only printed, leaving the earlier defaults in place.
 */
package com.eg;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** Lets HttpsURLConnection reach servers whose certificates are not in the trust store. */
public class EgSSL {

	private static final EgSSL instance = new EgSSL();

	public static EgSSL getInstance() {
		return instance;
	}

	public static void enableSSL() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new MyX509TrustManager() }, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
