/*
 * Background task that makes one HTTPS POST to the host's SMS list endpoint and reports the
 * outcome through the delegate's processSync, which runs on the worker thread. Callers must set
 * delegate before execute and pass the app key, host and long-polling suffix in that order. A
 * successful body is passed through as text. Failures are mapped to "timeout", "DNS" or "error".
 */
package com.belronex.sms;

import android.os.AsyncTask;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class Sync extends AsyncTask<String, String, String>{ 

	/**
	 * Must be assigned before execute, since every handled outcome calls it.
	 */
	public SyncResponse delegate=null;
	
	@Override
	protected String doInBackground(String... params) {
		try
		{
			String appKey = params[0];
			String host = params[1];
			// Appended verbatim after the app key, so any extra parameters it holds must begin
			// with their own separator; an empty string adds nothing.
			String long_polling = params[2];
			
	        HttpPost httppost = null;
	        InputStream inputStream = null;
	        
	        try
	{
    			long startTime = System.currentTimeMillis();
    			HttpParams httpParameters = new BasicHttpParams();
    		// A 3-second connect limit but a 60-second read limit, so the server can hold the
    		// request open for up to a minute before data arrives.
    		int timeoutConnection = 3000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    		
	            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);  

	            String request_string = "https://"+host+"/sms/list?app_key="+appKey+long_polling;
	            httppost = new HttpPost(request_string);

	            HttpResponse response = httpclient.execute(httppost);    
	            HttpEntity entity = response.getEntity();

	            inputStream = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"),8);
	            StringBuilder sb = new StringBuilder();

	            
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                sb.append(line + "\n");
	            }
	            String result = sb.toString();
	            long totalTime = System.currentTimeMillis() - startTime;
	            Log.i("API Sync", "Sync: "+Long.toString(totalTime)+"ms");
	            // The whole body, with each line ending in a newline, goes to the delegate.
	            delegate.processSync(result);
	}
	catch(SocketTimeoutException e)
	{
		// Waits 10 seconds before reporting, which delays any retry the delegate starts. Socket
		// errors and connect timeouts pause the same way; unknown hosts do not.
		Thread.sleep(10000);
		Log.e("sync", "timeout-socket");
		delegate.processSync("timeout");
	}
	catch(SocketException e)
	{
		Thread.sleep(10000);
		Log.e("sync", "error-socket");
		delegate.processSync("timeout");
	}
	catch(UnknownHostException e)
	{
		Log.e("sync", "unknown host");
		delegate.processSync("DNS");
	}
	catch(ConnectTimeoutException e)
	{
		Thread.sleep(10000);
		Log.e("sync", "timeout-connecting");
		// Connect timeouts are reported as "DNS", the same as an unknown host.
		delegate.processSync("DNS");
	}
	catch(Exception e)
	{
		Log.e("sync", "error");
		e.printStackTrace();
		Mint.logException(e);
		delegate.processSync("error");
	}
	finally {
	        try{if(inputStream != null)inputStream.close();
		}catch(Exception squish){
			Log.e("sync", "squish");
			squish.printStackTrace();
		}
	    }          
	            
        // After every handled outcome the result is the key and host joined by "###". Null comes
        // only from the outer catch, e.g. fewer than three params or an interrupted sleep.
        String resport = appKey + "###" + host;
        return resport;
        
		}
		catch(Exception e)
		{
			Log.e("sync", "full catch");
			Mint.logException(e);
			return null;
		}
	}
	
}
