package com.rennemex.jfpalpay_v2_ui.request;

/**
 * Timeouts in seconds of the HTTP client that NetworkFacade builds for its next request.
 */
public final class ConnectTimeoutConfig {
	static int connectTimeout = 30;
	static int readTimeout = 30;
	static int writeTimeout = 30;

	public void setConnectTimeout(int connect, int read, int write) {
		connectTimeout = connect;
		readTimeout = read;
		writeTimeout = write;
	}
}
