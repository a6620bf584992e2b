package com.belronex.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

public class ResponseActivity extends Activity {

    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String response_pref = "response";
    String resp;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_response);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        EditText response_text = (EditText) findViewById(R.id.editText_autoresponse);
        if (sharedpreferences.contains(response_pref)) {
            response_text.setText(sharedpreferences.getString(response_pref,"[response text]"));
        }
        EditText myTextBox = (EditText) findViewById(R.id.editText_autoresponse);
        myTextBox.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                charCount();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        charCount();

    }

    public void saveSettings(View view){
        save();
    }

    public void save(){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        EditText response = (EditText) findViewById(R.id.editText_autoresponse);
        editor.putString(response_pref, response.getText().toString());
        editor.commit();
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ResponseActivity.this, "Response Message Saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    public void charCount(){
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    EditText response = (EditText) findViewById(R.id.editText_autoresponse);
                    resp = response.getText().toString();
                    int count = resp.length();
                    if (count > 160) {
                        response.setText(resp.substring(0,160));
                        count = 160;
                    }
                    TextView chars_text = (TextView) findViewById(R.id.textView_chars_left);
                    chars_text.setText("Chars Left:" + Integer.toString(160 - count));
                } catch (Exception ex){
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String old_response = "";
        if (sharedpreferences.contains(response_pref)) {
            old_response = sharedpreferences.getString(response_pref,"[response text]");
        }
        EditText response = (EditText) findViewById(R.id.editText_autoresponse);
        String new_response = response.getText().toString();
        if (!old_response.equals(new_response)){
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Close Acme SMS App")
                    .setMessage("Do you want to save changes made to the response text?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                            // Stop the activity
                            finish();
                        }

                    })
                    .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stop the activity
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(ResponseActivity.this, "Changes Discarded", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                            finish();
                        }

                    })
                    .show();
        } else {
            finish();
        }
    }


}
