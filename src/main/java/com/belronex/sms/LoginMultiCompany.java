/*
 * Background task that authenticates one extra login against the SMS auth endpoint and reports the
 * outcome to MultiCompanyActivity.processFinish from the worker thread. A success is reported as
 * "appKey###host". Failures are reported as one of the codes "auth", "json", "internet" or
 * "timeout", which the activity tells apart by length and value.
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

class LoginMultiCompany extends AsyncTask<String, String, String> {
	
	/**
	 * Must be set before execute; results are delivered through it rather than through
	 * onPostExecute.
	 */
	public MultiCompanyActivity delegate=null;
	
  @Override
  protected String doInBackground(String... args) {
  
    	  // Return value: the app key on success, an empty string on failure, and null if an
    	  // exception escapes the inner handlers.
    	  String appKey="";
    	  try{  
    		  
	    		  InputStream is = null;
	    		  // Set once the whole response is read; later failures count as parse errors
	    		  boolean got_response = false;
	    	      try {   		
	    	      	HttpParams httpParameters = new BasicHttpParams();
	    	      	// The connect timeout is 3000 ms and the read timeout 5000 ms; exceeding
	    	      	// either surfaces as one of the exceptions mapped to "timeout" below.
	    	      	int timeoutConnection = 3000;
	    	      	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    	      	// Set the default socket timeout (SO_TIMEOUT) 
	    	      	// in milliseconds which is the timeout for waiting for data.
	    	      	int timeoutSocket = 5000;
	    	      	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    	    	  DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	          HttpPost httppost = new HttpPost("https://api.dispatch-sms.example/sms/smsauth/index");
	    	          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    	          // args[0] is the login, sent as company_id, and args[1] is the PIN, in the
	    	          // order loginAPI passes them.
	    	          nameValuePairs.add(new BasicNameValuePair("company_id",args[0]));
	    	          nameValuePairs.add(new BasicNameValuePair("password",  args[1]));
	    	      
	    	          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	         

	    	          HttpResponse response = httpclient.execute(httppost);
	    	          HttpEntity entity = response.getEntity();
	    	          is = entity.getContent();

	    	          BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	    	          StringBuilder sb = new StringBuilder();
	    	 
	    	          String line = null;
	    	          while ((line = reader.readLine()) != null) {
	    	              sb.append(line + "\n");
	    	          }
	    	       String result = sb.toString();
	    	       got_response = true;

	    	    	JSONObject jObject = new JSONObject(result);
	    	    	// Without "body", a present "error" field gives "json" whether it is true or
	    	    	// false; a non-boolean value throws and also ends as "json". A missing "error"
	    	    	// field gives "auth".
	    	    	if (!jObject.has("body")) {	    	    		
	    	    		
	    	    		if (jObject.has("error")) {
	    	    			
	    	    		
		    	    		if (jObject.getBoolean("error") == true) {
		    	    			Mint.logEvent("JSON MC Login: Error");
		    	    			Log.i("Login", "error");
		    	    			delegate.processFinish("json");
		    	
		    	    		} else {
		    	    			
		    	    			Log.i("Login","error false no body");
		    	    			Mint.logEvent("JSON MC Login: no body, error=false");
		    	    			delegate.processFinish("json");
		    	    			
		    	    		}
	    	    		}else{
	    	    			Log.i("Login","null body");
	    	    			delegate.processFinish("auth");
	    	    		}
	    	    	} else{
	    	    		// A body object must hold smsauth.host and smsauth.app_key; if either is
	    	    		// absent, getJSONObject or getString throws JSONException, which is
	    	    		// reported as "json". A body that is not an object counts as rejected
	    	    		// credentials.
	    	    		if (jObject.get("body") instanceof JSONObject){
	    	    			String host= jObject.getJSONObject("body").getJSONObject("smsauth").getString("host");
	    	    			appKey = jObject.getJSONObject("body").getJSONObject("smsauth").getString("app_key");
	    	    			
	    		      	  	
	    	    			// Key K and host H are sent as "K###H"; the activity treats this as
	    	    			// success only if the string is 32 characters or longer.
	    	    			delegate.processFinish(appKey+"###"+host);
	    		      	  	
	    	    		}else{
	    	    			delegate.processFinish("auth");
	    	    		}
	    	    	}
	    	 
	    	      } catch (SocketTimeoutException e){
	    	    	  // Read timeouts, connect timeouts and other socket errors all report
	    	    	  // "timeout"; an unresolved host reports "internet".
	    	    	  delegate.processFinish("timeout");
	    	      }
	    	      catch (ConnectTimeoutException e){
	    	    	  delegate.processFinish("timeout");
	    	      }
	    	      catch (SocketException e){
	    	    	  delegate.processFinish("timeout");
	    	      }
	    	      catch (UnknownHostException e){
	    	    	  delegate.processFinish("internet");
	    	      }
	    	      catch (JSONException e){
	    	    	  delegate.processFinish("json");
	    	    	  Mint.logException(e);
	    	      }
	    	      catch(Exception e){
	    	    	  e.printStackTrace();
	   	    	  	  Mint.logException(e);
	   	    	   
	    	    		  if(got_response){
	    	        		  delegate.processFinish("json");
	    	    		  }else
	    		    		  delegate.processFinish("internet");
	    	      }finally {
	    	            // The stream is closed on every path; is stays null when the request
	    	            // failed before a response entity was read.
	    	            if (is != null) {
	    	                try {
	    	                    is.close();
	    	                } catch (Exception squish) {
	    	                	squish.printStackTrace();
	    	                }
	    	            }
	    	        }
	    	    	
    	    	
    	 }catch(Exception e){
    		 // Catches anything thrown from the handlers above; no delegate call is made here, and
    		 // the task returns null.
    		 Mint.logException(e);
    		 appKey=null;
    	 }
    	  return appKey;
    }
  
  
}
