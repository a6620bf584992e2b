/*
 * Runs one GET request through HttpResp on a thread and ignores its result.
 */
package com.belronex.sms;

public class HttpThread implements Runnable {
	String httpurl = "";

	public HttpThread(String url) {
		httpurl = url;
	}

	public void run() {
		HttpResp web = new HttpResp();
		web.Request(httpurl);
	}

}
