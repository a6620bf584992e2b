package com.belronex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String udid_pref = "udid_pref";
    public static final String long_polling_pref = "long_polling";
    public static final String auto_reply_pref = "auto_reply";
    public static final String forward_to_api_pref = "forward_to_api";
    public static final String load_balance_pref = "load_balance";
    public static final String auto_login_pref = "auto_login";
    public static final String retry_failed_sms_pref = "retry_failed_sms";
    public static final String burst_sms_pref = "burst_sms";
    public static final String username_pref = "username";
    public static final String slow_down_pref = "slow_down";
    public static final String sleep_sms_pref = "sleep_sms";
    public static final String update_required_pref = "update_required";
    private Context context;
    public String[] monitor_traceroute;
    String udid = "";
    String login_id = "";
    List<String> check_http_hosts = new ArrayList<String>();
    List<String> check_ping_hosts = new ArrayList<String>();
    long start_time = 0;
    HttpResp web = new HttpResp();
    // Protocol for the web address
    public final String protocol = "http://";
    // The web address for the settings server
    public final String server_host = "http://smsgateway.example";
    // The specific web directory to access for requests
    public final String settings_path = "/smsapi/sms_api_v3.php?";
    protected MainActivity delegate;
    GetDeviceDetails details = new GetDeviceDetails(null);

    public Network(){
    }

    public void logoff(){
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void init(Context ctx, long uptime){
        context = ctx;
        start_time = uptime;
        udid = "";
        SharedPreferences sp = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Reuse a previously stored device id, if any
        if (sp.contains(udid_pref)) {
            udid = sp.getString(udid_pref,"");
            Log.d("Stored UDID:", udid);
        }
        Log.i("Netmon", "Initialize");
        if (udid.equals("")){
            Log.i("Netmon", "Registering");
            Register();
        } else {
            Log.i("Netmon", "Synchronising");
            ServerSync();

        }
    }

    public void Register(){
        details.GetDetails(context);
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        login_id = sharedpreferences.getString(username_pref, "NA");
        String request = "http://smsgateway.example/smsapi/sms_api_v3.php?register&sms_login=" + login_id + "&imei=" + details.imei + "&make=" + details.make + "&model=" + details.model + "&device=" + details.device + "&codename=" + details.codename + "&version=" + details.version;
        Log.i("netmon", "Registering: " + request);
        String[] response = web.Request(request);
        if (!response[0].equals("timeout") && !response[0].equals("error")) {
            JSONObject jObject = null;
            try {
                jObject = (new JSONObject(response[0])).getJSONObject("body");
                String result = jObject.getString("result");
                if (result.equals("success")) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    udid = jObject.getString("udid");
                    Log.i("UDID", udid);
                    editor.putString(udid_pref, udid);
                    editor.commit();
                    ServerSync();
                }
            } catch (JSONException e) {
                Mint.logException(e);
                e.printStackTrace();
            }
        }
    }

    public boolean ServerSync(){
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // build up preferences

        String load_balance = "0";
        if (sharedpreferences.getBoolean(load_balance_pref,true)){
            load_balance = "1";
        }

        String long_polling = "0";
        if (sharedpreferences.getBoolean(long_polling_pref,false)){
            long_polling = "1";
        }

        String burst_mode = "0";
        if (sharedpreferences.getBoolean(burst_sms_pref,false)){
            burst_mode = "1";
        }
        String forward_to_api = "0";
        if (sharedpreferences.getBoolean(forward_to_api_pref,true)){
            forward_to_api = "1";
        }

        String auto_response = "0";
        if (sharedpreferences.getBoolean(auto_reply_pref,false)){
            auto_response = "1";
        }

        String start_on_boot = "0";
        if (sharedpreferences.getBoolean(auto_login_pref,false)){
            start_on_boot = "1";
        }

        String retry_failed = "0";
        if (sharedpreferences.getBoolean(retry_failed_sms_pref,false)){
            retry_failed = "1";
        }

        Log.i("netmon", "Synch");
        int sleeptime = 5000;
        GetDeviceDetails details = new GetDeviceDetails(context);
        details.GetDetails(context);
        // get app uptime in seconds
        String app_uptime = Long.toString(TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - start_time));
        String[] response = web.Request("http://smsgateway.example/smsapi/sms_api_v3.php?sync&udid=" + udid +
                "&imsi=" + details.imsi +
                "&sim_country=" + details.sim_country +
                "&sim_network_country=" + details.sim_network_country +
                "&line1=" + details.line1 +
                "&sim_operator=" + details.sim_operator +
                "&network_operator=" + details.network_operator +
                "&network_type=" + details.network_type +
                "&phone_type=" + details.phone_type +
                "&api_level=" + details.api_level +
                "&android_version=" + details.android_version +
                "&wlan_mac=" + details.wlan_mac +
                "&wlan_ssid=" + details.wlan_ssid +
                "&wlan_router_mac=" + details.wlan_router_mac +
                "&wlan_ip=" + details.wlan_ip +
                "&wlan_linkspeed=" + details.wlan_linkspeed +
                "&wlan_signal_strength=" + details.wlan_signal_strength +
                "&ram_available=" + details.ram_available +
                "&space_internal_total=" + details.space_internal_total +
                "&space_internal_free=" + details.space_internal_free +
                "&space_external_total=" + details.space_external_total +
                "&space_external_free=" + details.space_external_free +
                "&ram_used=" + details.ram_used +
                "&roaming=" + details.roaming +
                "&gsm_signal_strength=" + details.gsm_signal_strength +
                "&battery_percent=" + details.battery_percent +
                "&battery_temp=" + details.battery_temp +
                "&sdk_version=" + details.api_level +
                "&version=" + details.version +
                "&battery_charging=" + details.battery_charging +
                "&latitude=" + details.latitude +
                "&longitude=" + details.longitude +
                "&android_api_level=" + details.api_level +
                "&app_uptime=" + app_uptime +
                "&uptime=" + details.uptime +
                "&sent_sms=" + Integer.toString(details.sent_sms) +
                "&failed_sms_sent=" + Integer.toString(details.failed_sms_sent) +
                "&sms_delivered=" + Integer.toString(details.sms_delivered) +
                "&last_fail_timestamp=" + Integer.toString(details.last_sms_failed_stamp) +
                "&last_fail_number=" + details.last_fail_number +
                "&last_success_timestamp=" + Integer.toString(details.last_sms_sent_stamp) +
                "&sms_limit=" + Integer.toString(details.sms_limit) +
                "&sms_limit_count=" + Integer.toString(details.sms_limit_count) +
                "&total_sent_monthly=" + Integer.toString(details.total_sent_monthly) +
                "&sms_reset_day=" + Integer.toString(details.sms_reset_day) +
                "&total_failed=" + Integer.toString(details.total_failed) +
                "&total_sent=" + Integer.toString(details.total_sent) +
                "&last_fail_error_message=" + details.last_fail_error_message +
                "&connection_type=" + details.connection_type +
                "&multi_companies=" + details.multi_companies +
                "&load_balance=" + load_balance +
                "&long_polling=" + long_polling +
                "&burst_mode=" + burst_mode +
                "&forward_to_api=" + forward_to_api +
                "&auto_response=" + auto_response +
                "&start_on_boot=" + start_on_boot +
                "&retry_failed=" + retry_failed
        );
        if (!response[0].equals("timeout") && !response[0].equals("error")) {
            Log.i("STATS_HTTP_RESPONSE", response[0]);
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(response[0]);

                // Getting the main reporting status
                Boolean reporting_enabled = jObject.getJSONObject("body").getBoolean("reporting");
                if (!reporting_enabled) {
                    // server isn't reporting
                    return false;
                } else {
                    if (reporting_enabled) {
                        // server told app to restart
                        Boolean restart = jObject.getJSONObject("body").getBoolean("restart");
                        if (restart) {
                            Intent mStartActivity = new Intent(context, LoginActivity.class);
                            int mPendingIntentId = 696969;
                            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                            System.exit(0);
                        }
                        // Check whether the server reports a different application version
                        String latest_version = jObject.getJSONObject("body").getString("version");
                        Boolean update_required = false;
                        if (!latest_version.equals(details.version)){
                            update_required = true;
                        }

                        // Slow down mode setters
                        Boolean slow_down = jObject.getJSONObject("body").getBoolean("slow_down");
                        int sleep_sms = jObject.getJSONObject("body").getInt("sleep_sms");
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean(slow_down_pref, slow_down);
                        editor.putInt(sleep_sms_pref, sleep_sms);
                        editor.putBoolean(update_required_pref, update_required);
                        editor.commit();

                        // Getting the settings array
                        JSONObject settings_response = jObject.getJSONObject("body").getJSONObject("settings");

                        // Getting the sleep time
                        sleeptime = Integer.parseInt(jObject.getJSONObject("body").getString("sleep"));

                        // Getting a list of http checks from the server and doing them
                        JSONArray http_checks = settings_response.getJSONArray("http_check");
                        if (http_checks.length() != 0){
                            String hosts_chk = "";
                            String status_chk = "";
                            String response_time_chk = "";
                            HttpResp check_web = new HttpResp();
                            for (int i = 0; i < http_checks.length(); i++) {
                                check_http_hosts.add(http_checks.getString(i));
                                String[] host_check = check_web.Request(http_checks.getString(i));
                                if (i != 0){
                                    hosts_chk += ",";
                                    status_chk += ",";
                                    response_time_chk += ",";
                                }
                                hosts_chk += http_checks.getString(i);
                                status_chk += host_check[2];
                                response_time_chk += host_check[1];
                                Log.i("HTTP_HOST_CHECK", http_checks.getString(i) + " Time: " + host_check[1] + " Status: " + host_check[2]);
                            }
                            try {
                                response = check_web.Request("http://smsgateway.example/smsapi/sms_api_v3.php?host_check&udid=" + udid + "&hosts=" + URLEncoder.encode(hosts_chk, "UTF-8") + "&status=" + URLEncoder.encode(status_chk, "UTF-8") + "&response_time=" + URLEncoder.encode(response_time_chk, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                Mint.logException(e);
                                e.printStackTrace();
                            }
                        }
                        // Ping Checks
                        JSONArray ping_checks = settings_response.getJSONArray("ping_check");
                        for (int i = 0; i < ping_checks.length(); i++) {
                            check_ping_hosts.add(ping_checks.getString(i));
                        }

                        // Handle any outgoing sms requests from the server
                        JSONArray sms_checks = settings_response.getJSONArray("sms_check");
                        if (sms_checks.length() > 0){
                            SmsManager sms = SmsManager.getDefault();
                            for (int i = 0; i < sms_checks.length(); i++) {
                                String destination = sms_checks.getJSONArray(i).getString(0);
                                sms.sendTextMessage(destination, null, sms_checks.getJSONArray(i).getString(1), null, null);
                            }
                        }

                        try {
                            // Handle any config changes from the server
                            JSONArray config_changes = settings_response.getJSONArray("config_change");

                            if (config_changes.length() > 0) {
                                for (int i = 0; i < config_changes.length(); i++) {
                                    String type = config_changes.getJSONArray(i).getString(0);
                                    String key_name = config_changes.getJSONArray(i).getString(1);
                                    String value = config_changes.getJSONArray(i).getString(2);
                                    Log.i(type, key_name + '=' + value);
                                    SharedPreferences.Editor config_editor = sharedpreferences.edit();

                                    if (type.equals("boolean")) {
                                        // cast string value to boolean
                                        if (value.equals("1")){
                                            config_editor.putBoolean(key_name, true);
                                        } else {
                                            config_editor.putBoolean(key_name, false);
                                        }
                                    } else if (type.equals("int")) {
                                        // cast string value to int
                                        config_editor.putInt(key_name, Integer.parseInt(value));
                                    } else if (type.equals("string")) {
                                        // store string value as is
                                        config_editor.putString(key_name, value);
                                    }
                                    else if (type.equals("re-register")){
                                        Register();
                                    }
                                    config_editor.commit();
                                }
                            }
                        } catch(Exception e){
                            Mint.logException(e);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Make sure we're only sleeping a minimum of 1 second
        if (sleeptime <= 1000) {
            sleeptime = 1000;
        }
        // Wait for sleeptime milliseconds
        try {
            Log.i("netmon", "Sleeping for " + Integer.toString(sleeptime) + "ms");
            Thread.sleep(sleeptime);

        } catch (InterruptedException e) {
            Mint.logException(e);
            e.printStackTrace();
            Log.e("netmon", "unable to sleep thread.");
        }
        return true;
    }


    public void sendAlert(String type, String message, String[] data){


    }

    public void sendInfo(String[] data){


    }

    public void getInfo(){

    }

    public int PingIP(String IP) {

        int mExitValue = 0;

        System.out.println(" executeCammand");
        Runtime runtime = Runtime.getRuntime();

        try {

            // pass the address as a single argument so it cannot add extra options
            Process mIpAddrProcess = runtime.exec(new String[] {"/system/bin/ping", "-c", "4", String.valueOf(IP)});

            mExitValue = mIpAddrProcess.waitFor();

            InputStream inputStream = mIpAddrProcess.getInputStream();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"), 8);

            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null) {

                sb.append(line + "\n");

            }

            System.out.println(sb.toString());

        } catch (InterruptedException ignore) {

            ignore.printStackTrace();

            System.out.println(" Exception:" + ignore);

        }

        catch (IOException e) {

            e.printStackTrace();

            System.out.println(" Exception:" + e);

        }

        return mExitValue;

    }

}
