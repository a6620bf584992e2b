/*
 * Support screen that builds a plain-text device diagnostics report and sends it out either as a
 * prefilled web support request or as an email. onCreate stores the log lines, battery readings
 * and app version name that the later handlers rely on. The layout's click handlers supportTicket
 * and emailDetails both call getSysInfo. getSysInfo gathers most sections in their own try block,
 * so a failing source only adds an error line. Battery values come from the batt_array extra; the
 * battery is not queried here.
 */
package com.belronex.sms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SupportActivity extends Activity{
	
	sysMethods sysmet = new sysMethods();
	/**
	 * Log lines from the launching intent's "log_array" extra. This stays null when no extras were
	 * passed, and emailDetails needs it to be set.
	 */
	String[] logs;
	/**
	 * Battery readings from the "batt_array" extra, read by position: 0 is percent, 1 is
	 * temperature, 2 is charging state.
	 */
	String[] batt_array;
	/**
	 * Version name used in the ticket and email subjects; it stays "NA" if the package lookup
	 * fails.
	 */
	String version = "NA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			logs = extras.getStringArray("log_array");
		}
		batt_array=getIntent().getStringArrayExtra("batt_array");
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	  @Override
	    public void onBackPressed() {
			finish();
	    }
	  
	  /**
	   * True only when external storage reports the mounted state, so a read-only mount counts as
	   * unavailable.
	   */
	  public static boolean externalMemoryAvailable() {
	        return Environment.getExternalStorageState().equals(
	                Environment.MEDIA_MOUNTED);
		}
	    
	    /**
	     * Scales a byte count to KB and then MB by truncating integer division, and inserts
	     * thousands separators. For example, 2,000,000,000 bytes becomes 1953125 KB, then 1907 MB,
	     * and the comma loop starts at offset 1 to give "1,907MB". Values below 1024 get no
	     * suffix.
	     */
	    public static String formatSize(long size)
	    {
	        String suffix = null;

	        if (size >= 1024)
	        {
	            suffix = "KB";
	            size /= 1024;
	            if (size >= 1024)
	            {
	                suffix = "MB";
	                size /= 1024;
	            }
	        }

	        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

	        // Offsets are counted from the right in steps of three. Inserting at the rightmost
	        // position first keeps the smaller offsets to its left valid.
	        int commaOffset = resultBuffer.length() - 3;
	        while (commaOffset > 0)
	        {
	            resultBuffer.insert(commaOffset, ',');
	            commaOffset -= 3;
	        }

	        if (suffix != null) resultBuffer.append(suffix);
	        return resultBuffer.toString();
	    }
	    
	
	/**
	 * The parameter shadows the field of the same name. Sections are appended in a fixed order.
	 * OS, network, telephony, screen, memory and CPU each have a catch that logs to Mint and
	 * appends an error line. Battery and storage have no catch, so failures there propagate to the
	 * caller.
	 */
	public String getSysInfo(String[] batt_array)
	{
		String s = "\n\n\n\n\n [==== ___OS___ ====]";
		try
		{
			s += "\n OS Version: "+System.getProperty("os.version" ) + "(" + 
					android.os.Build.VERSION.INCREMENTAL+")";
			s+= "\n OS API Level: "+android.os.Build.VERSION.SDK_INT; 
			s+= "\n Device: "+android.os.Build.DEVICE;
			s += "\n Codename: "+android.os.Build.VERSION.CODENAME;
			s+="\n Android Version: "+android.os.Build.VERSION.RELEASE;
			s+="\n Milliseconds Uptime: "+android.os.SystemClock.elapsedRealtime();
			s+="\n Manufacturer: "+android.os.Build.MANUFACTURER;
			s+="\n Model (and Product): "+android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT+")";
			s+="\n CPU ABI: "+Build.CPU_ABI;
		}
		catch(Exception e)
		{
			Mint.logException(e);
			s+= "\n ERROR RETREIVING OS INFO";
			Log.i("SYS INFO","ERROR RETREIVING OS INFO");
			e.printStackTrace();	
		}
		//WIFI
		try
		{
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			 WifiInfo info = manager.getConnectionInfo();
			 s+="\n\n [==== NETWORK ====]";
			 
			 s+="\n WLAN MAC: "+info.getMacAddress();
			 s+="\n WLAN SSID: "+info.getSSID();
			 s+="\n WLAN Router MAC: "+info.getBSSID();
			 // formatIpAddress turns the integer IPv4 address into dotted form.
			 s+="\n WLAN IP: "+Formatter.formatIpAddress(info.getIpAddress());
			 s+="\n WLAN Linkspeed: "+Integer.toString(info.getLinkSpeed());
		}
		catch(Exception e)
		{
			Mint.logException(e);
			s+= "\n ERROR RETREIVING WIFI INFO";
			Log.i("SYS INFO","ERROR RETREIVING WIFI INFO");
			e.printStackTrace();
		}
		//PHONE
		try
		{
			TelephonyManager m_telephonyManager = (TelephonyManager)
					getSystemService(Context.TELEPHONY_SERVICE);
			s+="\n\n [==== TELEPHONY ====]";
			s+="\n IMEI: "+m_telephonyManager.getDeviceId();
			s+="\n IMSI: "+m_telephonyManager.getSubscriberId();
			s+="\n Sim Country: "+m_telephonyManager.getSimCountryIso();
			s+="\n Network Country: "+m_telephonyManager.getNetworkCountryIso();
			s+="\n LINE 1: "+m_telephonyManager.getLine1Number() + "/"+m_telephonyManager.getVoiceMailNumber();
			s+="\n SIM Operator: "+m_telephonyManager.getSimOperatorName();
			s+="\n Network Operator: "+m_telephonyManager.getNetworkOperatorName();
			
			if(m_telephonyManager.isNetworkRoaming())
				s+="\n Roaming: ON!";
			else
				s+="\n Roaming: Off";
		}
		catch(Exception e)
		{
			Mint.logException(e);
			s+= "\n ERROR RETREIVING TELEPHONY INFO";
			Log.i("SYS INFO","ERROR RETREIVING TELEPHONY INFO");
			e.printStackTrace();
			
		}
		//BATTERY
		s+="\n\n [==== BATTERY ====]";
		// Requires at least three entries. A null or shorter array throws here and aborts the
		// whole report.
		s+="\n Battery percent: "+ batt_array[0];
		s+="\n Battery temperature: "+ batt_array[1];
		s+="\n Battery charging: "+ batt_array[2];
		
    	//SCREEN
    	try
		{
			DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	s+="\n\n [==== SCREEN ====]";
	    	// Height is printed before width.
	    	s+="\n Screen size: "+ Integer.toString(metrics.heightPixels) + "x" + Integer.toString(metrics.widthPixels);
		}
		catch(Exception e)
		{
			Mint.logException(e);
			s+= "\n ERROR RETREIVING SCREEN INFO";
			Log.i("SYS INFO","ERROR RETREIVING SCREEN INFO");
			e.printStackTrace();
		}
    	//MEMORY
    	try
		{
    		s+="\n\n [==== MEMORY ====]";
    		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        	ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        	activityManager.getMemoryInfo(mi);
        	// Integer division by 1048576 (1024*1024) gives whole mebibytes, e.g. 3,221,225,472
        	// bytes gives 3072.
        	long availableMegs = mi.availMem / 1048576L;

        	s+="\n Available RAM (MB)"+String.valueOf(availableMegs);
        	if(mi.lowMemory)
        	{
        		s+="\n Low Memory: YES (NOT GOOD!)";
        	}
        	else
        	{
        		s+="\n Low Memory: NO (OK)";
        	}
		}
		catch(Exception e)
		{
			Mint.logException(e);
			s+= "\n ERROR RETREIVING RAM INFO";
			Log.i("SYS INFO","ERROR RETREIVING RAM INFO");
			e.printStackTrace();
		}
    	//STORAGE
    	s+="\n\n [==== STORAGE ====]";
    	s+="\n Free external storage: "+sysMethods.getAvailableExternalMemorySize();
    	s+="\n Total external storage: "+sysMethods.getTotalExternalMemorySize();
    	s+="\n Free internal storage: "+sysMethods.getAvailableInternalMemorySize();
    	s+="\n total internal storage: "+sysMethods.getTotalInternalMemorySize();
    	
    	//CPU
        try
    	{
	    	StringBuffer sb=new StringBuffer();
			sb.append("abi: ").append(Build.CPU_ABI).append("\n");
			
			// Reads the kernel's CPU description line by line when the file exists. An IOException
			// partway through keeps the lines already appended.
			if(new File("/proc/cpuinfo").exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
			         String aLine;
			         while ((aLine = br.readLine()) != null) 
			         {
			             sb.append(aLine + "\n");
			         }
			         if (br != null) 
			         {
			             br.close();
			         }
				} catch (IOException e) {
					Mint.logException(e);
					e.printStackTrace();
				}
			 }
			
			s+="\n\n [==== CPU ====]\n";
			s+=sb.toString();
    	}
    	catch(Exception e)
		{
			Mint.logException(e);
			s+= "\n ERROR RETREIVING CPU INFO";
		}
		return s;
	}
	
	
	public void supportTicket(View view)
	{
		Intent ticket_intent = new Intent(getApplicationContext(), BrowserActivity.class); 
		// Passes the field, so onCreate must already have set batt_array from the launching
		// intent.
		String s = getSysInfo(batt_array);
		try {
			// Form-encodes the report so spaces and newlines survive as query-string text. If
			// encoding fails, the raw text is appended instead.
			s=URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Mint.logException(e);
			e.printStackTrace();
		}
		// BrowserActivity receives the full ticket address in the "url" extra, with the version in
		// the subject and the encoded report as the description.
		ticket_intent.putExtra("url", "https://support.taxio.example/anonymous_requests/new?ticket[subject]=Taxio+SMS+App+"+version+"&ticket[description]="+s);
		startActivity(ticket_intent);
	}
	
	/**
	 * Asks for a recipient address in a dialog. On Send it builds an email of the log lines
	 * followed by a freshly gathered report and opens the system chooser; Cancel does nothing.
	 */
	public void emailDetails(View view)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		alert.setTitle("Email");
        alert.setMessage("Enter the email address to send the logs to:");
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        alert.setView(input);
        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String value = input.getText().toString();
          
          String logs_str = "[System Logs] \n"; 
  		// Each log line gets a trailing newline; logs must be non-null at this point.
  		for(int x=0;x<logs.length;x++)
  		{
  			logs_str+=logs[x] + "\n";
  		}
          
  		Intent i = new Intent(Intent.ACTION_SEND);
  		// The message/rfc822 type narrows the chooser to apps that handle email.
  		i.setType("message/rfc822");
  		i.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
  		i.putExtra(Intent.EXTRA_SUBJECT, "Taxio SMS App "+version+" Log");
  		i.putExtra(Intent.EXTRA_TEXT, logs_str + getSysInfo(batt_array));
  		try {
  		    startActivity(Intent.createChooser(i, "Send mail..."));
  		} catch (ActivityNotFoundException ex) {
			Mint.logException(ex);
  		    Toast.makeText(SupportActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
  		}
        }
        });

        alert.setNegativeButton("Cancel",
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
        });

        alert.show();
		
	}
	
	
}
