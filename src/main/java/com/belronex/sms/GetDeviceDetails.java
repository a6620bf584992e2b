package com.belronex.sms;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The phone's state and the app's counters, as Network reports them. Every string is URL-encoded,
 * since Network appends them to its query as they are.
 */
public class GetDeviceDetails {
	public static final String MyPREFERENCES = "MyPrefs";

	String imei = "", make = "", model = "", device = "", codename = "", version = "";
	String imsi = "", sim_country = "", sim_network_country = "", line1 = "", sim_operator = "";
	String network_operator = "", network_type = "", phone_type = "", roaming = "";
	String api_level = "", android_version = "";
	String wlan_mac = "", wlan_ssid = "", wlan_router_mac = "", wlan_ip = "", wlan_linkspeed = "", wlan_signal_strength = "";
	String ram_available = "", ram_used = "";
	String space_internal_total = "", space_internal_free = "", space_external_total = "", space_external_free = "";
	String gsm_signal_strength = "", battery_percent = "", battery_temp = "", battery_charging = "";
	String latitude = "", longitude = "", uptime = "", connection_type = "", multi_companies = "";
	String last_fail_number = "", last_fail_error_message = "";
	int sent_sms, failed_sms_sent, sms_delivered, last_sms_failed_stamp, last_sms_sent_stamp;
	int sms_limit, sms_limit_count, total_sent_monthly, sms_reset_day, total_failed, total_sent;

	public GetDeviceDetails(Context context) {
	}

	public void GetDetails(Context context) {
		make = enc(Build.MANUFACTURER);
		model = enc(Build.MODEL);
		device = enc(Build.DEVICE);
		codename = enc(Build.VERSION.CODENAME);
		api_level = Integer.toString(Build.VERSION.SDK_INT);
		android_version = enc(Build.VERSION.RELEASE);
		uptime = Long.toString(SystemClock.elapsedRealtime() / 1000);
		space_internal_total = enc(sysMethods.getTotalInternalMemorySize());
		space_internal_free = enc(sysMethods.getAvailableInternalMemorySize());
		space_external_total = enc(sysMethods.getTotalExternalMemorySize());
		space_external_free = enc(sysMethods.getAvailableExternalMemorySize());
		try {
			version = enc(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			Mint.logException(e);
		}

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			sim_country = enc(tm.getSimCountryIso());
			sim_network_country = enc(tm.getNetworkCountryIso());
			sim_operator = enc(tm.getSimOperatorName());
			network_operator = enc(tm.getNetworkOperatorName());
			network_type = Integer.toString(tm.getNetworkType());
			phone_type = Integer.toString(tm.getPhoneType());
			roaming = tm.isNetworkRoaming() ? "1" : "0";
			imei = enc(tm.getDeviceId());
			imsi = enc(tm.getSubscriberId());
			line1 = enc(tm.getLine1Number());
		} catch (Exception e) {
			Log.i("DeviceDetails", "telephony: " + e);
		}

		try {
			WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			wlan_mac = enc(wifi.getMacAddress());
			wlan_ssid = enc(wifi.getSSID());
			wlan_router_mac = enc(wifi.getBSSID());
			wlan_ip = enc(Formatter.formatIpAddress(wifi.getIpAddress()));
			wlan_linkspeed = Integer.toString(wifi.getLinkSpeed());
			wlan_signal_strength = Integer.toString(wifi.getRssi());
		} catch (Exception e) {
			Log.i("DeviceDetails", "wifi: " + e);
		}

		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
			ram_available = Long.toString(mi.availMem / 1048576L);
			ram_used = Long.toString((mi.totalMem - mi.availMem) / 1048576L);
		} catch (Exception e) {
			Log.i("DeviceDetails", "memory: " + e);
		}

		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			battery_percent = Integer.toString(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			battery_temp = Integer.toString(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
			battery_charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0 ? "NO" : "YES";
		}

		try {
			Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = Double.toString(location.getLatitude());
				longitude = Double.toString(location.getLongitude());
			}
		} catch (Exception e) {
			Log.i("DeviceDetails", "location: " + e);
		}

		NetworkInfo active = connectivity(context).getActiveNetworkInfo();
		connection_type = active == null ? "NONE" : enc(active.getTypeName());

		SharedPreferences prefs = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		gsm_signal_strength = enc(prefs.getString("gsm_signal", ""));
		sent_sms = prefs.getInt("visible_sms_sent", 0);
		failed_sms_sent = prefs.getInt("visible_sms_failed", 0);
		sms_delivered = prefs.getInt("visible_sms_delivered", 0);
		total_sent = prefs.getInt("total_sent", 0);
		total_sent_monthly = prefs.getInt("total_sent_monthly", 0);
		total_failed = prefs.getInt("total_failed", 0);
		last_sms_sent_stamp = prefs.getInt("last_sms_sent_stamp", 0);
		last_sms_failed_stamp = prefs.getInt("last_sms_failed_stamp", 0);
		last_fail_number = enc(prefs.getString("last_fail_number", ""));
		last_fail_error_message = enc(prefs.getString("last_fail_error_message", ""));
		sms_limit = prefs.getBoolean("sms_limit", false) ? 1 : 0;
		sms_limit_count = prefs.getInt("sms_limit_count", 100000);
		sms_reset_day = prefs.getInt("sms_month_day", 1);
		multi_companies = enc(prefs.getString("multicompany_list", ""));
	}

	static String enc(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	static ConnectivityManager connectivity(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static NetworkInfo.State state(Context context, int type) {
		NetworkInfo info = connectivity(context).getNetworkInfo(type);
		return info == null ? NetworkInfo.State.UNKNOWN : info.getState();
	}

	static boolean available(Context context, int type) {
		NetworkInfo info = connectivity(context).getNetworkInfo(type);
		return info != null && info.isAvailable();
	}

	public boolean checkWifiConnected(Context context) {
		return state(context, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED;
	}

	public boolean checkWifiConnecting(Context context) {
		return state(context, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING;
	}

	public boolean checkWifiAvailable(Context context) {
		return available(context, ConnectivityManager.TYPE_WIFI);
	}

	public boolean checkMobileDataConnected(Context context) {
		return state(context, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED;
	}

	public boolean checkMobileDataConnecting(Context context) {
		return state(context, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING;
	}

	public boolean checkMobileDataAvailable(Context context) {
		return available(context, ConnectivityManager.TYPE_MOBILE);
	}
}
