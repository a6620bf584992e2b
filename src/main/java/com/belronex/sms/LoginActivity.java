/*
 * Login screen for the SMS service. On start it forwards straight to MainActivity when an app key
 * and host are both stored and not both empty; otherwise it prefills the saved login and waits for
 * loginAPI. loginAPI validates the fields and hands them to a background Login task, which reports
 * back through processFinish. A reply of 32 or more characters is read as "appKey###host", saved
 * to the shared "MyPrefs" file and passed to MainActivity; shorter replies are error codes shown
 * as toasts.
 */
package com.belronex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.splunk.mint.Mint;

public class LoginActivity extends Activity{

	public boolean loggedIn;
	
	public boolean login_in_progress=false;
	 public String host="";
	 public String username="";
	 public String password="";
	 /**
	  * Number of logins, kept under login_count_pref; it is incremented both by the auto-login in
	  * onCreate and by a fresh login in processFinish.
	  */
	 public int login_cnt=0;
	
	
	// Will be shared entire app
			public static final String MyPREFERENCES = "MyPrefs" ;
			
			/**
			 * Key names in the preferences file; MultiCompanyActivity reads and writes the same
			 * file with the same appkey, id_list and username keys.
			 */
			public static final String appKey_pref = "appkey";
			public static final String host_pref = "host";
			public static final String username_pref ="username";
			public static final String password_pref ="password";
			public static final String id_list_pref="id_list";
			public static final String login_count_pref="login_count";
			
			SharedPreferences sharedpreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
	    
	    setContentView(R.layout.login);
	
	    sharedpreferences= getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	    
	    // If user already logged in, start main
	    if(sharedpreferences.contains(appKey_pref) && sharedpreferences.contains(host_pref)){
	    		String appkey=sharedpreferences.getString(appKey_pref,"");
	    		String host=sharedpreferences.getString(host_pref,"");

	    		// Auto-login is skipped only when both stored values are empty; if either is
	    		// non-empty, the stored pair is forwarded to MainActivity.
	    		if(appkey.equals("") && host.equals("")){
	    			
	    		}else{
	    			loggedIn=true;
	    			
	    			Editor editor = sharedpreferences.edit();
	    			// Resumed sessions also count as logins: the stored count plus one is saved,
	    			// so 4 becomes 5.
	    			login_cnt=sharedpreferences.getInt(login_count_pref, 0)+1;
	    			editor.putInt(login_count_pref, login_cnt);
	    			editor.commit(); 
	    			
	    			 Intent main_intent=new Intent(getApplicationContext(),MainActivity.class);
	    			    main_intent.putExtra("appKey",appkey);
	    			    main_intent.putExtra("host", host);
	    			    startActivity(main_intent);
	    			    // finish() does not end onCreate, so the view lookups and prefills below
	    			    // still run on this closing activity.
	    			    finish();
	    		}
	    	}
	    
	    final EditText mUser = (EditText) findViewById(R.id.username);
		final EditText mPass = (EditText) findViewById(R.id.password);
	    
		// Gets credentials if they've been saved
		if(sharedpreferences.contains(username_pref))
			mUser.setText(sharedpreferences.getString(username_pref,""));
		
		// processFinish removes password_pref after a successful login, so after one this field
		// stays empty.
		if(sharedpreferences.contains(password_pref))
			mPass.setText(sharedpreferences.getString(password_pref,""));
		
		if(sharedpreferences.contains(login_count_pref))
			login_cnt=sharedpreferences.getInt(login_count_pref, 0);
		
		
	}
	
	/**
	 * Click handler: ignores taps while a request is running, requires a non-empty login and PIN,
	 * then shows the spinner and starts the Login task with this activity as its delegate.
	 */
	public void loginAPI(View view) {
		
		// User tries to log in to the SMS API
		if(!login_in_progress){
			EditText mUser = (EditText) findViewById(R.id.username);
			EditText mPass = (EditText) findViewById(R.id.password);
			
			username=mUser.getText().toString();
			password=mPass.getText().toString();
	
			if(username.equals("")){
				Toast.makeText(LoginActivity.this,"Please enter your SMS Login",Toast.LENGTH_SHORT).show();
			}else if(password.equals("")){
				Toast.makeText(LoginActivity.this,"Please enter your SMS PIN",Toast.LENGTH_SHORT).show();
			}else{
				login_in_progress=true;
				ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);
														
				host="";
				Login loginTask = new Login();
				loginTask.delegate = this;
				loginTask.execute(username,password);
				Log.i(username,"login started");
			}
		}else{
			Toast.makeText(LoginActivity.this,"login already in progress",Toast.LENGTH_SHORT).show();
		}
	}
	
	
	// Login response received
	public void processFinish(String output){
      
		// Spinner and toast updates are posted with runOnUiThread so that processFinish can be
		// called from a worker thread.
		LoginActivity.this.runOnUiThread(new Runnable() {
            public void run() {
            	ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
                spinner.setVisibility(View.INVISIBLE);  
            }
            });
        // If 32 characters or longer it is an app_key, user logged in
		if(output.length()<32){
			
			// Invalid credentials
			if(output=="auth")
			{	
				 LoginActivity.this.runOnUiThread(new Runnable() {
	                    public void run() {
	                        Toast.makeText(LoginActivity.this,"Invalid Credentials",Toast.LENGTH_SHORT).show();
	                    
	                    }
	                });               
			}
			// Error with JSON parsing
			else if(output=="json")
			{
				LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LoginActivity.this,"Error Parsing Response",Toast.LENGTH_SHORT).show();	                    
                    }
                });
					                
			}
			// INTERNET PROBLEMS
			else if(output=="internet")
			{
				LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LoginActivity.this,"Connectivity Issues - check your internet connection",Toast.LENGTH_SHORT).show();				                    
                    }
                });
                              
			}
			// TIMEOUT PROBLEM
			else if(output=="timeout"){
				
				LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LoginActivity.this," Connection timeout - check your internet connection",Toast.LENGTH_SHORT).show();
                                             
                    }
                });
			}
			 // Any short reply clears the flag so the user can try again, including one that
			 // matches none of the four codes and so shows no toast.
			 login_in_progress=false;
			
		}else{
			
		   
		    loggedIn=true;
			
			Intent main_intent=new Intent(getApplicationContext(),MainActivity.class);
			
			// The reply is split on "###": for K###H, index 0 is the app key K and index 1 is the
			// host H.
			String stored_strings[]=output.split("###");
			
		    main_intent.putExtra("appKey", stored_strings[0]);
		    main_intent.putExtra("host", stored_strings[1]);
		    main_intent.putExtra("login_id",username);
		    
		    startActivity(main_intent);
		    

		    // Fresh login, so no multi-company logins yet
		  Editor editor = sharedpreferences.edit();
		  // A fresh main login starts with an empty id_list, to which MultiCompanyActivity appends
		  // extra login names.
		  editor.putString(id_list_pref,"");
		  editor.putString(username_pref,username);
		  // Only the username is kept for the next prefill; the PIN is dropped once the app key is
		  // stored.
		  editor.remove(password_pref);
		  editor.putString(appKey_pref, stored_strings[0]);
		  editor.putString(host_pref,stored_strings[1]);
		  login_cnt=login_cnt+1;
		  editor.putInt(login_count_pref, login_cnt);
		  editor.commit(); 
		  finish();
		    
		}
	}
}
