/*
 * Screen for adding extra logins on top of the main one. loginAPI sends a login and PIN through
 * LoginMultiCompany, whose background thread calls processFinish; the UI and preference changes
 * there are posted with runOnUiThread. An accepted "appKey###host" is prepended to a JSON-like
 * companies list in the shared "MyPrefs" file. Its login name is appended to a comma-prefixed id
 * list, multi-company mode is enabled and long polling is turned off. DeleteMultiCompanies resets
 * those lists, and onBackPressed returns result code 1.
 */
package com.belronex.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MultiCompanyActivity extends Activity{
	
	/**
	 * Same preferences file and key names as LoginActivity, so the main app key, username and id
	 * list written there are read here.
	 */
	static final String MyPREFERENCES = "MyPrefs" ;
	SharedPreferences sharedpreferences;
	
	public static final String appKey_pref = "appkey";
	public static final String id_list_pref="id_list";
	public String multicompany_list_pref="multicompany_list";
	public String enable_multicompany_pref="enable_multicompany"; 	
	public String multi_company_pref="multi_company";
	public static final String username_pref ="username";
	public static final String long_polling_pref="long_polling";
	
	/**
	 * Comma-prefixed list of added login names, growing from "" to ",bob" to ",bob,amy"; it is
	 * shown after the main username as "alice,bob,amy".
	 */
	String ids="";
	
	/**
	 * Set by loginAPI and cleared at the end of processFinish on both reply paths.
	 */
	boolean login_in_progress=false;
	 String host="";
	 String username="";
	 String original_username="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.multi_company);
	    
	    sharedpreferences= getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	    
	    // Gets any current logins stored
	    ids=sharedpreferences.getString(id_list_pref, "");
	    
	    
	    Log.i("companies:",ids);
	    
	    // Falls back to "NA" when no main login has been saved.
	    original_username=sharedpreferences.getString(username_pref,"NA");
	    
	    TextView text_comp = (TextView) findViewById(R.id.text_companies);
	    text_comp.setText("Current Companies:\n"+original_username+ids);
	    
	    
	}
	
	/**
	 * Click handler: ignores taps while a request is running and requires a non-empty login and
	 * PIN. It then shows the spinner and starts LoginMultiCompany with this activity as delegate;
	 * the PIN is kept only in a local variable.
	 */
	public void loginAPI(View view) {
		
		// attempts to login to a new login (on the same company or a different one)
		
		if(!login_in_progress){
			EditText mUser = (EditText) findViewById(R.id.multi_username);
			EditText mPass = (EditText) findViewById(R.id.multi_password);
			
			username=mUser.getText().toString();
			String password=mPass.getText().toString();
			Log.i("mccccc",username);
	
			if(username.equals("")){
				Toast.makeText(MultiCompanyActivity.this,"Please enter your SMS Login",Toast.LENGTH_SHORT).show();
			}else if(password.equals("")){
				Toast.makeText(MultiCompanyActivity.this,"Please enter your SMS PIN",Toast.LENGTH_SHORT).show();
			}else{
				host="";
				login_in_progress=true;
				ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);
				LoginMultiCompany loginTask = new LoginMultiCompany();
				loginTask.delegate = this;
				loginTask.execute(username,password);
				Log.i(username,"login started");
			}
		}else{
			Toast.makeText(MultiCompanyActivity.this,"login already in progress, please wait",Toast.LENGTH_SHORT).show();
		}
	}
	
	
	// Processes login response from server
	public void processFinish(String output){
	      
		MultiCompanyActivity.this.runOnUiThread(new Runnable() {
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
				 MultiCompanyActivity.this.runOnUiThread(new Runnable() {
	                    public void run() {
	                        Toast.makeText(MultiCompanyActivity.this,"Invalid Credentials",Toast.LENGTH_SHORT).show();
	                    
	                    }
	                });               
			}
			// JSON Parse Problem
			else if(output=="json")
			{
				MultiCompanyActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MultiCompanyActivity.this,"Error Parsing Response",Toast.LENGTH_SHORT).show();	                    
                    }
                });
					                
			}
			// Internet Problem
			else if(output=="internet")
			{
				MultiCompanyActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MultiCompanyActivity.this,"Connectivity Issues - check your internet connection",Toast.LENGTH_SHORT).show();				                    
                    }
                });
                              
			}
			// Timeout
			else if(output=="timeout"){
				
				MultiCompanyActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MultiCompanyActivity.this," Connection timeout - check your internet connection",Toast.LENGTH_SHORT).show();
                                             
                    }
                });
			}
		
			
		}else{
			
			//clear username and password boxes
            MultiCompanyActivity.this.runOnUiThread(new Runnable() {
				    // Both runnables are queued on the main thread in order, so the fields are
				    // cleared before the companies list is updated.
				    public void run() {
				    	EditText mUser = (EditText) findViewById(R.id.multi_username);
						EditText mPass = (EditText) findViewById(R.id.multi_password);
				    	mUser.setText("");
						mPass.setText("");
        }
    });
            
            //got app key, update multi_company_pref
			//update  id_list_pref
            MultiCompanyActivity.this.runOnUiThread(new Runnable() {
			    public void run() {
			    	String stored_strings[]=output.split("###");
					 
					// The default applies when the key is absent; a stored empty string is mapped
					// to the same empty list just below.
					String data=sharedpreferences.getString(multi_company_pref, "{\"companies\":[]}");
					Log.w("data0", data);
					if(data.equals("")){
						Log.i("multi_company","null data, setting to default json");
						data="{\"companies\":[]}"; 
					}
					
					// The duplicate check is a plain substring search of the stored text. A key
					// already found anywhere in it, or one equal to the main appkey, is refused
					// with a toast and nothing is saved.
					if(data.contains(stored_strings[0])){
						Toast.makeText(MultiCompanyActivity.this,"This company is already added as a multicompany",Toast.LENGTH_SHORT).show();
					}else{
						
						String appkey=sharedpreferences.getString(appKey_pref,"");
						if(appkey.equals(stored_strings[0])){
							Toast.makeText(MultiCompanyActivity.this,"This company is already added as the main login",Toast.LENGTH_SHORT).show();
						}else{
						
							
							Editor editor = sharedpreferences.edit();
							
							// Stores the key/host value to pref
					    	String new_company="[\""+stored_strings[0]+"\", \""+stored_strings[1]+"\"]";
					    	
					    	// Format is  {"companies":[["x",""]]}
					    	if(!data.equals("{\"companies\":[]}")){	
					    	Log.w("data1", data);
							// Entries are added at the front, so a comma is needed only when the
							// list already has one: adding ["K2", "H2"] to {"companies":[["K1",
							// "H1"]]} gives {"companies":[["K2", "H2"],["K1", "H1"]]}.
							new_company=new_company+",";
					    	}
					    	
					    	// Relies on data containing the exact text {"companies":[ as written
					    	// here and by DeleteMultiCompanies; the new entry is inserted right
					    	// after it.
					    	data=data.replace("{\"companies\":[", "{\"companies\":["+new_company);
					    	
							Log.w("data2", data);
							
							editor.putString(multi_company_pref,data);
							
							// enables multicompany
							editor.putBoolean(enable_multicompany_pref, true);
					    	
							  // long polling is switched off when a multicompany is added
							  String multi_message="";
							  // Long polling is turned off only when it is currently stored as
							  // true, and the toast then says so.
							  if(sharedpreferences.contains(long_polling_pref)){
    				    			if(sharedpreferences.getBoolean(long_polling_pref, false)){
    				    				editor.putBoolean(long_polling_pref, false);
    				    				multi_message=" and long polling disabled";
    				    			}
							  }
							  
							  ids=ids+","+ username;
							  // The same comma-prefixed list is written under both id_list and
							  // multicompany_list, and the label is refreshed.
							  editor.putString(id_list_pref,ids);
							  
							  Log.i("aaded",username);
							TextView text_comp = (TextView) findViewById(R.id.text_companies);
							text_comp.setText("Current Companies:\n"+original_username+ids);
							
							 editor.putString(multicompany_list_pref,ids);
							// All edits from this accepted login are written together in one
							// synchronous commit.
							editor.commit(); 
							
							Toast.makeText(MultiCompanyActivity.this,"Company Added"+multi_message,Toast.LENGTH_SHORT).show();
							
							} 
						}
				}
			});
		}
		// Cleared right after the runnables are posted rather than inside them, on error and
		// success alike.
		login_in_progress=false;
	}               
	
	// Delete multicompanies, goes back to using just the main login
	public void DeleteMultiCompanies(View view) {
	    // Asks for confirmation. The positive button resets the companies JSON to its empty form
	    // and empties both id lists and the in-memory ids, leaving enable_multicompany and
	    // long_polling as stored.
	    new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Close DispatchLink SMS App")
	        .setMessage("Do you want to delete all multicompanies?")
	        .setPositiveButton("Delete em all", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {

		    	      Editor editor = sharedpreferences.edit();
		    	      
		    	      ids="";
		    	      
		    	      // Writes back the same empty form that processFinish compares against and
		    	      // inserts after.
		    	      editor.putString(multi_company_pref,"{\"companies\":[]}");
		    	      editor.putString(id_list_pref,"");
		    	      
		    	      editor.putString(multicompany_list_pref,"");
		    	      
		    	      editor.commit(); 
		    	      
		    	      Toast.makeText(MultiCompanyActivity.this,"MultiCompanies Cleared! you are back to using just the main login once you restart the app",Toast.LENGTH_SHORT).show();
		    	      
		    	      TextView text_comp = (TextView) findViewById(R.id.text_companies);
		    	      text_comp.setText("Current Companies:\n"+original_username);	    	      
		    	}
	        })
	        .setNegativeButton("Nope", new DialogInterface.OnClickListener() {

	            // Declining does nothing beyond closing the dialog.
	            @Override
	            public void onClick(DialogInterface dialog, int which) {

	            }
	        })
	        .show();
	}
	
	@Override
	public void onBackPressed() {
	   
        // Back returns result code 1 with ITEM_ID 1 instead of calling super, then closes the
        // screen.
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", 1);
        setResult(1,intent);
        finish();
	}
	
}
