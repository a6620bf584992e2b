/*
 * Gathers device diagnostics (OS build fields, Wi-Fi, telephony, caller-supplied battery values,
 * screen, RAM, storage and CPU) into either a readable text report or a JSON object. The static
 * storage helpers query StatFs on the data directory or on external storage and turn the byte
 * counts into text through formatSize; getSysInfo uses them for its storage section. The instance
 * methods call getSystemService and getWindowManager, so they need an Activity that has a context.
 * Most report sections catch their own exceptions, log them to Mint and append an error marker, so
 * one failing source does not stop the others.
 */
package com.belronex.sms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class sysMethods extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED; any other state,
	 * including a read-only mount, counts as unavailable.
	 */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes on the data partition are the available block count times the block size, for
	 * example 1,000,000 blocks of 4096 bytes giving 4,096,000,000 bytes. Both counts are longs, so
	 * the product is 64-bit.
	 */
	public static String getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);
	}

	/**
	 * Same calculation as the free-space helper, but it uses the total block count, so the result
	 * covers the whole data partition, not just the free part.
	 */
	public static String getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		return formatSize(totalBlocks * blockSize);
	}

	/**
	 * Returns an empty string rather than null when external storage is not mounted, so callers
	 * can append the result without a null check.
	 */
	public static String getAvailableExternalMemorySize() {
		String freeSize = "";
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			@SuppressWarnings("deprecation")
			long availableBlocks = stat.getAvailableBlocks();
			freeSize = formatSize(availableBlocks * blockSize);
		}
		return freeSize;
	}

	/**
	 * Like the external free-space helper, it yields an empty string when externalMemoryAvailable
	 * is false.
	 */
	public static String getTotalExternalMemorySize() {
		String totalSize = "";
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			@SuppressWarnings("deprecation")
			long totalBlocks = stat.getBlockCount();
			totalSize = formatSize(totalBlocks * blockSize);
		}
		return totalSize;
	}

	/**
	 * Divides by 1024 at most twice, with truncating integer division, and never goes beyond MB.
	 * Example: 1,572,864,000 bytes becomes 1,536,000 KB and then 1500, shown as "1,500MB". Values
	 * under 1024 get no suffix, so 512 stays "512".
	 */
	public static String formatSize(long size) {
		String suffix = null;
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		// Inserts commas every three digits, working from the right: "1500" has length 4, so the
		// offset starts at 1 and gives "1,500". The loop stops while the offset is still positive,
		// so no comma is ever placed at the front.
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	

	/**
	 * Builds the report as one string, section by section. batt_array must hold at least three
	 * entries (percent, temperature, charging). The battery and storage sections are not inside
	 * try blocks, so a short or null array, or a StatFs failure, propagates to the caller.
	 */
	public String getSysInfo(String[] batt_array){
		String sysInfo = "\n\n\n\n\n [==== ___OS___ ====]"; 
		
		////////////////
		// System info
		try{
		    // Combines the kernel version from the os.version system property with the build's
		    // incremental number in parentheses.
		    sysInfo = sysInfo + "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		    sysInfo = sysInfo + "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
		    sysInfo = sysInfo + "\n Device: " + android.os.Build.DEVICE;
		    sysInfo = sysInfo + "\n Codename: " + android.os.Build.VERSION.CODENAME;
		    sysInfo = sysInfo + "\n Android Version: " + android.os.Build.VERSION.RELEASE;
		    sysInfo = sysInfo + "\n Milliseconds Uptime: " + android.os.SystemClock.elapsedRealtime();
		    sysInfo = sysInfo + "\n Manufacturer: " + android.os.Build.MANUFACTURER; 
		    sysInfo = sysInfo + "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		    sysInfo = sysInfo + "\n CPU ABI: " + android.os.Build.CPU_ABI;
	    
		}catch (Exception e){
			Mint.logException(e);
			sysInfo = sysInfo + "\n ERROR RETREIVING OS INFO";
			Log.i("SYS INFO", "ERROR RETREIVING OS INFO");
			e.printStackTrace();
		}
		

		////////////////
		// Network info
		try{

		    // A null manager or connection info lands in the catch below. Because the section
		    // header is appended only after the lookups succeed, a failure adds just the error
		    // line.
		    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    
		    sysInfo = sysInfo + "\n\n [==== NETWORK ====]"; 
		    sysInfo = sysInfo + "\n WLAN MAC: " + wifiInfo.getMacAddress();
		    sysInfo = sysInfo + "\n WLAN SSID: " + wifiInfo.getSSID();
		    sysInfo = sysInfo + "\n WLAN Router MAC: " + wifiInfo.getBSSID();
		    // getIpAddress returns the IPv4 address packed into an int, and Formatter turns it
		    // into dotted text.
		    sysInfo = sysInfo + "\n WLAN IP: " + android.text.format.Formatter.formatIpAddress(wifiInfo.getIpAddress());
		    sysInfo = sysInfo + "\n WLAN Linkspeed: " + Integer.toString(wifiInfo.getLinkSpeed());
		    
		}catch (Exception e){
			Mint.logException(e);
			sysInfo = sysInfo + "\n ERROR RETREIVING WIFI INFO";
			Log.i("SYS INFO", "ERROR RETREIVING WIFI INFO");
			e.printStackTrace();
		}


		////////////////
		//Telephony info
		try{
		    TelephonyManager m_telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    sysInfo = sysInfo + "\n\n [==== TELEPHONY ====]"; 
		    sysInfo = sysInfo + "\n IMEI: " + m_telephonyManager.getDeviceId();
		    sysInfo = sysInfo + "\n IMSI: " + m_telephonyManager.getSubscriberId();
		    sysInfo = sysInfo + "\n Sim Country: " + m_telephonyManager.getSimCountryIso();
		    sysInfo = sysInfo + "\n Network Country: " + m_telephonyManager.getNetworkCountryIso();
		    sysInfo = sysInfo + "\n LINE 1: " + m_telephonyManager.getLine1Number() + "/" + m_telephonyManager.getVoiceMailNumber();
		    sysInfo = sysInfo + "\n SIM Operator: " + m_telephonyManager.getSimOperatorName();
		    sysInfo = sysInfo + "\n Network Operator: " + m_telephonyManager.getNetworkOperatorName();
		
		    // Roaming is reported as either "ON!" or "Off".
		    if (m_telephonyManager.isNetworkRoaming()) {
		    	sysInfo = sysInfo + "\n Roaming: ON!";
		    } else {
		    	sysInfo = sysInfo + "\n Roaming: Off";
		    }
		}catch (Exception e){
			Mint.logException(e);
			sysInfo = sysInfo + "\n ERROR RETREIVING TELEPHONY INFO";
			Log.i("SYS INFO", "ERROR RETREIVING TELEPHONY INFO");
			e.printStackTrace();
		}		

		////////////////
		//Battery information passed in by the caller
		sysInfo = sysInfo + "\n\n [==== BATTERY ====]"; 
		sysInfo = sysInfo + "\n Battery percent: " + batt_array[0];
		sysInfo = sysInfo + "\n Battery temperature: " + batt_array[1];
		sysInfo = sysInfo + "\n Battery charging: " + batt_array[2];
		
		
		/////////////
		//Screen size and info
		try{
		    DisplayMetrics dm = new DisplayMetrics(); 
		    getWindowManager().getDefaultDisplay().getMetrics(dm); 
		    sysInfo = sysInfo + "\n\n [==== SCREEN ====]";  
		    // Prints the height first and the width second, for example "1920x1080" on a portrait
		    // 1080-wide display.
		    sysInfo = sysInfo + "\n Screen size: " + Integer.toString(dm.heightPixels) + "x"  + Integer.toString(dm.widthPixels);
		}catch (Exception e){
			Mint.logException(e);
			sysInfo = sysInfo + "\n ERROR RETREIVING SCREEN INFO";
			Log.i("SYS INFO", "ERROR RETREIVING SCREEN INFO");
			e.printStackTrace();
		}		

	    /////////////////
		// RAM/Memory Info
		try{
			sysInfo = sysInfo + "\n\n [==== MEMORY ====]"; 
			
			MemoryInfo mi = new MemoryInfo();
		    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    activityManager.getMemoryInfo(mi);
		    // 1048576 is 1024 times 1024, so this truncates bytes to whole megabytes, for example
		    // 1,610,612,736 bytes becomes 1536.
		    long availableMegs = mi.availMem / 1048576L;
		 
		    sysInfo = sysInfo + "\n Available RAM (MB)" + String.valueOf(availableMegs);
		    if(mi.lowMemory){
		    	sysInfo = sysInfo + "\n Low Memory: YES (NOT GOOD!)";
		    }else{
		    	sysInfo = sysInfo + "\n Low Memory: NO (OK)";
		    }
		}catch (Exception e){
			Mint.logException(e);
			sysInfo = sysInfo + "\n ERROR RETREIVING RAM INFO";
			Log.i("SYS INFO", "ERROR RETREIVING RAM INFO");
			e.printStackTrace();
		}			
	    
	    /////////////////
		// Storage (Internal / External) Info
		sysInfo = sysInfo + "\n\n [==== STORAGE ====]";
		// Each helper returns formatted text, and the two external entries are empty when external
		// storage is unmounted.
		sysInfo = sysInfo + "\n Free external storage: " + sysMethods.getAvailableExternalMemorySize();
		sysInfo = sysInfo + "\n Total external storage: " + sysMethods.getTotalExternalMemorySize();
		sysInfo = sysInfo + "\n Free internal storage: " + sysMethods.getAvailableInternalMemorySize();
		sysInfo = sysInfo + "\n total internal storage: " + sysMethods.getTotalInternalMemorySize();
	    
	    
	    /////////////////
		// CPU Info (including cores)
	    try{
		// The ABI line is always added, even when /proc/cpuinfo is absent, so the CPU section is
		// never empty.
		StringBuffer sb = new StringBuffer();
        sb.append("abi: ").append(Build.CPU_ABI).append("\n");
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            	Mint.logException(e);
                e.printStackTrace();
            }
        }  
	        sysInfo = sysInfo + "\n\n [==== CPU ====]\n";
	        sysInfo = sysInfo + sb.toString();
        
	    }catch(Exception e){
	    	Mint.logException(e);
	    	sysInfo = sysInfo + "\n ERROR RETREIVING CPU INFO";
	    }
        
	    
	    
		return sysInfo;
	}


	/**
	 * Produces a JSON object with "OS" and "Network" sub-objects. Only JSONException is caught,
	 * and in that case the method returns null, so callers must check the result. Exceptions from
	 * the Wi-Fi lookup are not caught and propagate.
	 */
	public JSONObject sysInfoJSON(String[] batt_array) {
		JSONObject sysInfo = new JSONObject();

		////////////////
		// System info
		try{
			JSONObject os = new JSONObject();
			 
			os.put("lan_mac", "John");
			os.put("os_api", "Doe");
			os.put("os_device", "Doe");
			os.put("os_codename", "Doe");
			os.put("os_android", "Doe");
			os.put("os_uptime", "Doe");
			os.put("os_manfacturer", "Doe");
			os.put("os_model", "Doe");
			os.put("os_product", "Doe");
			os.put("os_cpu_api", "Doe");
		    sysInfo.put("OS", os);

		    ////////////////
		    // Network info
		    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			JSONObject network = new JSONObject();
		    
			// These keys mirror the text report's network lines, with the same values taken from
			// WifiInfo.
			network.put("lan_mac", wifiInfo.getMacAddress());
			network.put("lan_ssid", wifiInfo.getSSID());
			network.put("lan_router_mac", wifiInfo.getBSSID());
			network.put("lan_ip", android.text.format.Formatter.formatIpAddress(wifiInfo.getIpAddress()));
			network.put("lan_linkspeed", Integer.toString(wifiInfo.getLinkSpeed()));
		    sysInfo.put("Network", network);
		    
		}catch (JSONException e){
			Mint.logException(e);
			sysInfo = null;
			e.printStackTrace();
		}
	    
	    
		return sysInfo;
	}	
	


}
