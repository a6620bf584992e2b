/*
 * Sends a company id and password as a form POST to a fixed login endpoint on a background
 * AsyncTask. It then reads the JSON reply and reports one outcome string to the LoginActivity
 * delegate. The outcome is "appKey###host" on success. Otherwise it is "auth", "json", "timeout"
 * or "internet", chosen by the shape of the reply or by the exception type.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

class Login extends AsyncTask<String, String, String> {
	/**
	 * Must be set before execute: every path of the inner try, success or failure, reports through
	 * processFinish on the background thread.
	 */
	public LoginActivity delegate = null;

	@Override
	protected String doInBackground(String... params) {
		String appKey="";
		
		
		try	{
			
			InputStream is = null;
			boolean got_response = false; 

			
			try{
				HttpParams httpParameters = new BasicHttpParams();
				// The connection must open within 3 s and each read must arrive within 5 s, or a
				// timeout exception is reported as "timeout".
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://api.sms-auth.example/sms/smsauth/index");
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("company_id", params[0]));
		        nameValuePairs.add(new BasicNameValuePair("password", params[1]));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);
	            

				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) 
				{
					sb.append(line + "\n");					
				}
				String result = sb.toString();
				// Set only once the body is fully read, so the generic catch below can tell a
				// network failure ("internet") from a bad reply ("json").
				got_response = true; 
				JSONObject jObject = new JSONObject(result);
				
				if ((jObject.has("body"))) {
					// validation on JSON 
					Object obj= jObject.get("body"); // get body as probe
					if(obj instanceof JSONObject){
						// Both fields must be under body.smsauth. If either is missing, getString
						// throws JSONException and the result is "json" instead of a key.
						String host = jObject.getJSONObject("body").getJSONObject("smsauth").getString("host");
						appKey = jObject.getJSONObject("body").getJSONObject("smsauth").getString("app_key");
									
						// With key "K1" and host "h", the delegate receives "K1###h".
						delegate.processFinish( appKey + "###"+host);
					}
					else{
						// A body that is present but not an object, such as a string or an array,
						// is treated as failed authentication.
						delegate.processFinish("auth");
					}
				}
				else if ((jObject.has("error"))){
					// Both true and false give "json"; only the true case is logged as a login
					// error event.
					if (jObject.getBoolean("error")){
						Mint.logEvent("JSON Login ERROR!:"+result);
						Log.i("Login", "error = true");
						delegate.processFinish("json");
					}
					else{
						Log.i("Login", "no body, error=false");
						Mint.logEvent("JSON Login: no body, error=false");
						delegate.processFinish("json");
					}
					
				}
				// if neither body nor error is returned
				else{
					Log.i("Login", "no body, no error");
					delegate.processFinish("auth");
				}
				
				
					
			}
			catch (SocketTimeoutException s){
				delegate.processFinish("timeout");
			}
			catch (ConnectTimeoutException s){
				delegate.processFinish("timeout");
			}
			catch (SocketException socket) {
				delegate.processFinish("timeout");
			}
			catch (UnknownHostException unknownhost){
				delegate.processFinish("internet");
			}
			catch (JSONException e) {
				 
				e.printStackTrace();
				Log.i("Login", "json catched exception");
				delegate.processFinish("json");
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Mint.logException(e);
				if(!got_response){
					delegate.processFinish("internet");
				}
				else{
					delegate.processFinish("json");
				}
				
				
			}			
			finally {
				
				// The stream is closed on every path; a failure to close is only logged.
				try{if(is != null)
				{
					is.close();
				}
				}
				catch(Exception squish)
				{	
					squish.printStackTrace();
					Mint.logException(squish);
				}
			}

		}
		catch (Exception e){
			// Reached only when something throws outside the inner handlers; the task then returns
			// null instead of the key.
			Mint.logException(e);
			appKey = null;
		}
		// Returns the app key only on the success path and an empty string on the other handled
		// paths. The delegate has already received the outcome by this point.
		return appKey ;
	}
}
