package com.belronex.sms;

import android.util.Log;

import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpResp {
	/** Request to URL and returns the following 
	 * @return a String[] containing: a, b, c
	 * @return a = the response to the request, been the body of the response
	 * @return b = the total time of the HTTP request
	 * @return c = the HTTP header response code.
	 * 
	 * If an error occurs (timeout, no internet connection, etc) it returns:
	 * @return a = error
	 * @return b = 10000
	 * @return c = 0
	 * 
	 * If closing the stream fails and its error handling fails too, it returns null.
	 * */
	public String[] Request(String URL) {
		String[] rtrn = { "error", "0", "0" }; // 1 = request data, 2= time to
												// process, 3 header code
		InputStream is = null;
		try {
			try {
				long post_time_start = System.currentTimeMillis();
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 

				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet httpget = new HttpGet(URL);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String result = sb.toString();
				String total_time_str = Long.toString(System.currentTimeMillis()
						- post_time_start);
				String http_status = Integer.toString(response.getStatusLine()
						.getStatusCode());

				rtrn[0] = result;
				rtrn[1] = total_time_str;
				rtrn[2] = http_status;

			} catch (UnknownHostException hosterror) {
				Log.e("HTTP", "Unknown Host");
				hosterror.printStackTrace();
				rtrn[0] = "error";
				rtrn[1] = "10000";
				rtrn[2] = "0";
			} catch (SocketTimeoutException s) {
				Log.e("HTTP", "timeout");
				rtrn[0] = "timeout";
				rtrn[1] = "10000";
				rtrn[2] = "0";

			} catch (ConnectTimeoutException s) {
				Log.e("HTTP", "timeout");
				rtrn[0] = "timeout";
				rtrn[1] = "10000";
				rtrn[2] = "0";

			} catch (SocketException sockeerror) {
				Log.e("HTTP", "Socket Exception");
				sockeerror.printStackTrace();
				rtrn[0] = "error";
				rtrn[1] = "10000";
				rtrn[2] = "0";
			} catch (Exception e) {
				Mint.logException(e);
				Log.e("HTTP", "error");
				e.printStackTrace();
				rtrn[0] = "error";
				rtrn[1] = "10000";
				rtrn[2] = "0";
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception squish) {
					Mint.logException(squish);
					Log.e("sync", "squish");
					squish.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("sync", "full catch");
			Mint.logException(e);
			return null;
		}
		return rtrn;
	}

}
