/*
 * Trust manager whose client and server checks never throw, so every presented chain passes; it
 * names no accepted issuers.
 */
package com.eg;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Accepts the server's certificates. */
public class MyX509TrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
