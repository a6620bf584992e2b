/*
 * Runs the phone as a text-message gateway. It repeatedly asks a server for a queue of outgoing
 * texts, sends each one through SmsManager, and counts and shows which were sent, delivered or
 * failed. onCreate keeps the screen awake and unlocked, loads settings, registers the battery,
 * send-result and delivery receivers, and starts a separate reporting thread before the first
 * sync. sync hands a Sync task this activity as its SyncResponse. processSync sends the returned
 * texts, waits, and calls sync again, so the two form a loop. Counters and settings live both in
 * fields and in the MyPrefs SharedPreferences, and most screen updates are posted through
 * runOnUiThread.
 */
package com.belronex.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SyncResponse so that processSync receives each poll's answer, and LocationListener so
 * that network location fixes arrive in onLocationChanged.
 */
public class MainActivity extends ActionBarActivity implements SyncResponse, LocationListener {

    /**
     * Name of the single SharedPreferences file that every *_pref key below is read from and
     * written to, by onCreate, ReloadSettings and the counter methods alike.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Phone = "phoneKey";
    public static final String appKey_pref = "appkey";
    public static final String app_enabled_pref = "app_enabled";
    public static final String auto_login_pref = "auto_login";
    public static final String auto_reply_pref = "auto_reply";
    public static final String beep_errors_pref = "beep_errors";
    public static final String beep_send_pref = "beep_send";
    public static final String beep_wifi_pref = "beep_wifi";
    public static final String burst_sms_pref = "burst_sms";
    public static final String gsm_signal_pref = "gsm_signal";
    public static final String host_pref = "host";
    public static final String last_fail_error_message_pref = "last_fail_error_message";
    public static final String last_fail_number_pref = "last_fail_number";
    public static final String last_sms_delivered_stamp_pref = "last_sms_delivered_stamp";
    public static final String last_sms_failed_stamp_pref = "last_sms_failed_stamp";
    public static final String last_sms_sent_stamp_pref = "last_sms_sent_stamp";
    public static final String long_polling_pref = "long_polling";
    public static final String password_pref = "password";
    public static final String reply_once_pref = "reply_once";
    public static final String retry_failed_sms_count_pref = "retry_failed_sms_count";
    public static final String retry_failed_sms_pref = "retry_failed_sms";
    public static final String sleep_sms_pref = "sleep_sms";
    public static final String slow_down_pref = "slow_down";
    public static final String sms_alert1_pref = "sms_alert1";
    public static final String sms_alert1cnt_pref = "sms_alert1cnt";
    public static final String sms_alert2_pref = "sms_alert2";
    public static final String sms_alert2cnt_pref = "sms_alert2cnt";
    public static final String sms_alert3_pref = "sms_alert3";
    public static final String sms_alert3cnt_pref = "sms_alert3cnt";
    public static final String sms_alert_number = "sms_alert_number";
    public static final String sms_last_reset_day = "sms_last_reset_day";
    public static final String sms_limit_count_pref = "sms_limit_count";
    public static final String sms_limit_pref = "sms_limit";
    public static final String sms_month_day_pref = "sms_month_day";
    public static final String total_delivered_pref = "total_delivered";
    public static final String total_failed_pref = "total_failed";
    public static final String total_sent_monthly_pref = "total_sent_monthly";
    public static final String total_sent_pref = "total_sent";
    public static final String username_pref = "username";
    public static final String visible_sms_delivered_pref = "visible_sms_delivered";
    public static final String visible_sms_failed_pref = "visible_sms_failed";
    public static final String visible_sms_sent_pref = "visible_sms_sent";
    /**
     * Both are filled from the launching Intent's extras in onCreate. ReloadSettings puts them in
     * Companies as entry 0, and single-company sync passes them to the Sync task.
     */
    public String appKey = "";
    public String host = "";
    /**
     * Each is created once and registered once in startupScripts, for the SMS_SENT and
     * SMS_DELIVERED actions that sendSMS puts on its PendingIntents.
     */
    BroadcastReceiver sendBroadcastReceiver = new sentReceiver();
    BroadcastReceiver deliveryBroadcastReceiver = new deliverReceiver();
    SharedPreferences sharedpreferences;

    /**
     * Both play on the notification stream: beep_warn uses tone_warn for every warning, and beep
     * uses tone_beep for each text when beep_send is on.
     */
    ToneGenerator tone_warn = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 2000);
    ToneGenerator tone_beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    /**
     * Used only for logoff when the app closes; the reporting thread in netmonsync builds its own
     * Network.
     */
    Network netmon = new Network();

    public boolean img_res_changed = false;
    public boolean loggedIn;

    /**
     * Rows of {app key, host} copied from Companies by ReloadSettings; sync walks them
     * round-robin, with company_count as the index.
     */
    String multi_companies[][];
    int company_count = 0;
    protected Context context;
    List<String[]> Companies = new ArrayList<String[]>();

    /**
     * Upper bound on the length of a queued text; processSync cuts a longer body down to its first
     * 158 characters.
     */
    int MaxSmsLen = 158;
    /**
     * How many DNS failures in a row processSync tolerates before showing an error; below this
     * count a failure is only logged as a blip.
     */
    int max_silent_dns_errors = 2;
    private KeyguardManager.KeyguardLock kl;
    /**
     * sent_sms, failed_sms_sent and sms_delivered are the resettable on-screen counts, stored
     * under the visible_* keys and reloaded by ReloadSettings.
     */
    int sent_sms = 0;
    int sms_request_code = 0; // one per text, so that no text's PendingIntent extras replace another's
    int failed_sms_sent = 0;
    int sms_delivered = 0;
    int sms_not_delivered = 0;
    int rec_sms = 0;
    int dns_errors = 0;
    long sync_count = 0;
    long failed_sync = 0;
    private PowerManager.WakeLock mWakeLock;
    private static Context mContext;
    /**
     * Written by the battery receivers. minimum_percent is the level at or below which an
     * unplugged phone warns. The two last_batt_check fields hold the second of the last warning,
     * so warnings come at most about once every ten seconds.
     */
    int batt_percent = 0;
    int minimum_percent = 50;
    boolean charging = true;
    int last_batt_check = 0;
    int last_batt_check2 = 0;
    int batt_temperature = 0;

    /**
     * Loaded by ReloadSettings. sentReceiver resends a text while its failure is retryable and its
     * attempt count is below retry_failed_sms_count.
     */
    boolean retry_failed_sms = true;
    int retry_failed_sms_count = 3;

    String alert_number = "";

    /**
     * local_logs is the in-memory log shown by LogActivity and SupportActivity; log_clean drops
     * the oldest entry once the log holds more than max_logs.
     */
    int max_logs = 1000;
    List<String> local_logs = new ArrayList<String>();
    boolean slow_down = false;

    public String enable_multicompany_pref = "enable_multicompany";
    public String multi_company_pref = "multi_company";

    int visible_sms_sent = 0;
    int visible_sms_delivered = 0;
    int visible_sms_failed = 0;
    /**
     * sms_reset_day is the day of the month on which the monthly count resets. sms_last_reset is
     * the day of the year of the last reset, read back from prefs so that a restart on that day
     * does not reset twice.
     */
    int sms_reset_day = 1;
    int sms_last_reset = 1;

    long last_sms_failed_stamp = 0;
    long last_sms_sent_stamp = 0;

    /**
     * total_sent, total_sent_monthly and total_failed are loaded in onCreate. total_sent_monthly
     * is zeroed by CheckResetDay and compared against the monthly limit and the alert thresholds.
     */
    int total_sent = 0;
    int total_sent_monthly = 0;
    int total_delivered = 0;
    int total_failed = 0;

    String last_fail_number = "";
    public boolean screen_stay_on = true;
    /**
     * Switches loaded by ReloadSettings. long_polling adds "&long_polling" to each Sync request,
     * beep_send beeps for every text, beep_wifi warns when Wi-Fi is down, and burst_mode shortens
     * the gap between texts to 500 ms.
     */
    public boolean long_polling = false;
    public boolean beep_send = false;
    public boolean beep_wifi = false;
    public boolean burst_mode = false;

    /**
     * Set once CheckResetDay has reset the monthly count; while it is true, CheckResetDay does
     * nothing.
     */
    boolean day_reset_done = false;

    /**
     * alert_checks is true only when an alert number is set and at least one of alert1..3 is on.
     * inc_sent then texts that number when the monthly count equals an alertN_cnt.
     */
    boolean alert_checks = false;
    boolean alert1 = false;
    boolean alert2 = false;
    boolean alert3 = false;
    int alert1_cnt = 0;
    int alert2_cnt = 0;
    int alert3_cnt = 0;

    /**
     * Set by ReloadSettings when the SIM country is "us"; sendSMS then strips international and
     * leading-digit prefixes from each number.
     */
    boolean USA_00_FILTER = false;
    private TelephonyManager m_telephonyManager;

    MyPhoneStateListener MyListener;

    /**
     * Latest GSM signal value as text, and "init" until MyPhoneStateListener first reports; the
     * reporting thread stores it under gsm_signal_pref.
     */
    String strengthAmplitude = "init";

    public boolean sms_limit = false;   //this is the setting
    public int sms_limit_count = 100000; //this is the setting

    public boolean multi_company_enabled = false; //this is the setting
    public String multicompany_data_pref = "multicompany_data";

    /**
     * Supplies the Wi-Fi and mobile-data checks used by networkLog and by the no-Wi-Fi warning in
     * processSync.
     */
    GetDeviceDetails details = new GetDeviceDetails(context);

    public boolean show_sms_allowance = false;
    public int max_sms_allowance = 0;
    /**
     * Milliseconds to wait between queued texts when burst mode is off; it is also the extra wait
     * per poll when slow_down is on.
     */
    public int sleep_sms = 2000;


    //GPS Stuff...
    public String latitude;
    /**
     * Last accepted network location, held as decimal strings and set in onLocationChanged.
     */
    public String longitude;
    protected boolean gps_enabled, network_enabled;
    protected LocationManager locationManager;
    protected LocationListener locationListener;

    // Create BroadcastReceiver object: define your specific action
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Handles ACTION_BATTERY_CHANGED. It stores the level and temperature on every
            // broadcast, and while the phone is unplugged it warns when the level is at or below
            // minimum_percent. Example: a warning at second 1000 blocks the next one until second
            // 1011, because 1000 + 10 < now must hold.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batt_percent = level;
            if (charging == false) {
                if (last_batt_check + 10 < (int)(System.currentTimeMillis() / 1000)  ) { //check flag to prevent hammering
                    last_batt_check = (int)(System.currentTimeMillis() / 1000);
                    if (batt_percent <= minimum_percent) {
                        beep_warn();
                        setStatus("BATTERY IS LOW!");
                        setStatusHex("#FF0000");
                    }
                }
            }
            // The platform reports this in tenths of a degree Celsius, and it is passed on
            // unscaled through batt_array.
            batt_temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        }
    };

    /**
     * Registered for the same battery-changed broadcasts, but reads the plug type. AC or USB marks
     * the phone as charging. 0 means running on battery and warns at most once every ten seconds.
     * Any other value, including -1 when the extra is absent, leaves charging as it was.
     */
    BroadcastReceiver plugged_in = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);

            if (status == BatteryManager.BATTERY_PLUGGED_AC) {
                charging = true;
            }else if (status == BatteryManager.BATTERY_PLUGGED_USB) {
                charging = true;
            }else if (status == 0) { //battery
                charging = false;
                if (last_batt_check2 + 10 < (int)(System.currentTimeMillis() / 1000)  ) { //check flag to prevent hammering
                    last_batt_check2 = (int)(System.currentTimeMillis() / 1000);
                    beep_warn();
                    setStatus("USING BATTERY POWER!");
                    setStatusHex("#FF0000");
                }
            }
        }
    };

    /**
     * Sets up the activity and starts polling, in a fixed order. Preferences come first because
     * RegisterMutex and the counters need them. appKey and host are read from the Intent before
     * ReloadSettings, which puts them into Companies. Receivers and the reporting thread start
     * before the first sync. Any exception in these steps is logged to Mint and ends in Restart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            Log.i("SMS APP MainActivity", "OnCreate");
            setContentView(R.layout.activity_main);
            mContext = getApplicationContext();

            sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            // Marks the app as running in app_enabled; finishApp and Restart write false.
            RegisterMutex(true);

            total_sent = sharedpreferences.getInt(total_sent_pref, 0);
            total_sent_monthly = sharedpreferences.getInt(total_sent_monthly_pref, 0);
            total_failed = sharedpreferences.getInt(total_failed_pref,0);

            // The keep-screen-on flag plus a dim wake lock keep the phone awake for the send loop;
            // the wake lock is released in finishApp, Restart or onDestroy.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "INFO");
            mWakeLock.acquire();

            // Turns off the lock screen so the activity stays reachable; every exit path calls
            // reenableKeyguard on this same kl.
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            kl = km.newKeyguardLock("name");
            kl.disableKeyguard();

            // Adds the fragment only on a fresh start, because after a recreation the fragment
            // manager restores it itself and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
            }

            local_logs.add(DateFormat.format("MM-dd kk:mm:ss", new Date()) + " Started");
            appKey = getIntent().getStringExtra("appKey");
            host = getIntent().getStringExtra("host");
            local_logs.add(DateFormat.format("MM-dd kk:mm:ss", new Date()) + " sync:" + host);
            // Logs the key with its last 30 characters cut off. substring needs the key to be at
            // least 30 characters long; an exception here goes to the catch below and then to
            // Restart.
            local_logs.add(DateFormat.format("MM-dd kk:mm:ss", new Date()) + " App key " + appKey.substring(0, appKey.length() - 30) + "...");
            ReloadSettings();
            startupScripts();
            netmonsync();
            TelephonyManager m_telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // A null subscriber ID is taken to mean there is no SIM. The user can then close the
            // app, or override and start syncing anyway.
            String imsi = null;

            if (m_telephonyManager != null) {
                imsi = m_telephonyManager.getSubscriberId();
            }
            // Signal updates feed strengthAmplitude, which the reporting thread then stores.
            MyListener = new MyPhoneStateListener();
            m_telephonyManager.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            // If no sim card detected, exit with a message.
            if (imsi != null) {
                sync();
            } else {
                // "Close App" releases the receivers, the lock-screen override and the server
                // session, then finishes; "Overide" starts polling without a SIM.
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("No Sim Card").setMessage("There is no sim card detected. (airplane mode?)").setPositiveButton("Close App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unregisterReceivers();
                        kl.reenableKeyguard();
                        netmon.logoff();
                        finish();
                    }
                }).setNegativeButton("Overide", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sync();
                    }
                }).show();
            }
        } catch (Exception ex) {
            Mint.logException(ex);
            Mint.logEvent("MEGA  EXCEPTION REBOOT!");
            ex.printStackTrace();
            Restart();
        }
    }

    /**
     * Registers the four broadcast receivers and starts location updates; unregisterReceivers
     * undoes the receiver part. ACTION_BATTERY_CHANGED is a sticky broadcast, so both battery
     * receivers get the current state as soon as they register.
     */
    public void startupScripts() {

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Register BroadcastReceiver to receive IntentAction
        registerReceiver(mBatInfoReceiver, filter);
        registerReceiver(plugged_in,filter);
        // one registration each: every text's result is then counted once
        registerReceiver(sendBroadcastReceiver, new IntentFilter("SMS_SENT"));
        registerReceiver(deliveryBroadcastReceiver, new IntentFilter("SMS_DELIVERED"));

        // start listening for network location updates
        StartLocation("");
    }

    /**
     * Shows a short toast from any thread by posting it to the UI thread.
     */
    public void qtoast(final String tst) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(MainActivity.this, tst, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Asks for network-provider fixes with no minimum time or distance, so updates may come often;
     * onLocationChanged does the throttling.
     */
    public void StartLocation(String report_url) {

        //location trigger section
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0,
                0,
                this);


    }
    /**
     * Hold the second of the last accepted fix and the minimum gap in seconds. A fix is kept only
     * when more than 360 seconds have passed: with last_check at 1000, the next fix is taken at
     * second 1361 or later.
     */
    private int last_check = 0;
    private int interval_check = 360;
    @Override
    public void onLocationChanged(Location location) {

        if (last_check + interval_check <  (int)(System.currentTimeMillis() / 1000)  )  { //check flag to prevent hammering

                Log.i("LOCATION","Latitude:" + location.getLatitude() + "Longitude:" + location.getLongitude());
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());

                last_check = (int)(System.currentTimeMillis() / 1000);
        }

    }

    /**
     * Builds the {level, temperature, charging} string triple that the help menu passes to
     * SupportActivity. Example: {"80", "315", "NO"} means 80 percent, 31.5 degrees and unplugged.
     */
    public String[] batt_array() {

        String chargin = "YES";

        if (charging == false) {
            chargin = "NO";
        }

        String[] values = {Integer.toString(batt_percent), Integer.toString(batt_temperature),chargin};
        return values;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("Latitude", "disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude", "enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Latitude", "status");
    }

        /**
         * Starts a separate reporting thread that loops until Network.ServerSync returns false.
         * Each pass stores the latest signal value, calls ServerSync, reloads every setting with
         * ReloadSettings, then refreshes slow_down and sleep_sms from preferences on the UI
         * thread. This way, settings changed elsewhere reach the send loop within one pass. The
         * loop has no sleep of its own, so ServerSync sets its pace.
         */
        public void netmonsync() {
            Thread t = new Thread() {
                public void run() {

                    // This is a Network instance of its own, separate from the netmon field used
                    // for logoff.
                    Network netm = new Network();
                    netm.init(mContext, SystemClock.uptimeMillis());

                    boolean reporting = true;

                    while (reporting) {

                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    editor.putString(gsm_signal_pref, strengthAmplitude);
                                    editor.commit();
                                } catch (Exception ex) {
                                    Mint.logException(ex);
                                }
                            }
                        });
                        // The result decides whether another pass runs. netmonsync is started only
                        // from onCreate, so once this returns false the reporting thread is gone
                        // for the rest of this activity.
                        reporting = netm.ServerSync();
                        // Runs on this reporting thread rather than the UI thread, and rewrites
                        // the shared setting fields that processSync and sync read.
                        ReloadSettings();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Defaults to true here, so a missing key turns on the extra
                                    // per-poll wait in processSync.
                                    slow_down = sharedpreferences.getBoolean(slow_down_pref, true);
                                    if (slow_down) {
                                        Log.i("Load balancer", "Slowing Down");
                                    } else {
                                        Log.i("Load balancer", "Normal Speed");
                                    }

                                    // With no stored value this read gives 2000, while
                                    // ReloadSettings gives 4000 for the same key; whichever ran
                                    // last sets sleep_sms.
                                    sleep_sms = sharedpreferences.getInt(sleep_sms_pref, 2000);
                                    Log.i("SMS Sleep", Integer.toString(sleep_sms));
                                } catch (Exception ex) {
                                    Mint.logException(ex);
                                }
                            }
                        });
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.i("Reporting", "Reporting loop exited - server instructs to stop");
                            } catch (Exception ex) {
                                Mint.logException(ex);
                            }
                        }
                    });

                }
            };
            t.start();
        }
    /**
     * Starts one poll. It wakes the screen if it is off, counts the poll, trims the log, and
     * launches a new Sync task with an app key, a host and an optional "&long_polling" flag. This
     * activity is the task's delegate, so the answer comes back through processSync, which ends by
     * calling sync again.
     */
    @SuppressLint("NewApi")
    public void sync() {

        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // When the screen is off, a fresh dim wake lock with ACQUIRE_CAUSES_WAKEUP turns it
            // back on.
            if (powerManager.isScreenOn() == false) {
                PowerManager.WakeLock screenLock;
                screenLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(
                                PowerManager.SCREEN_DIM_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                if (screenLock != null) {
                    if ( screenLock.isHeld() == false) {
                        screenLock.acquire();
                    }
                }
                Log.i("screen", "is off!");
            }

        }catch (Exception e) {
            Log.i("screen","catccch");
            Mint.logException(e);
        }

        sync_count++;

        Sync syncTask = new Sync();

        // Called once per poll, so the log shrinks by at most one entry per poll.
        log_clean();

        // company_count is advanced before it is used and wraps to 0 at the end of the array.
        // Example with three rows: polls use rows 1, 2, 0, 1 and so on, and processSync shows
        // company_count + 1 as the company number.
        if (multi_company_enabled) {
            company_count++;
            if (company_count >= multi_companies.length) {
                company_count = 0;
            }
            syncTask.delegate = this;
            if (long_polling) {
                syncTask.execute(multi_companies[company_count][0],multi_companies[company_count][1],"&long_polling");
            }else {
                syncTask.execute(multi_companies[company_count][0], multi_companies[company_count][1],"");
            }
        }else {
            syncTask.delegate = this;
            if (long_polling) {
                syncTask.execute(appKey, host,"&long_polling");
            }else {
                syncTask.execute(appKey, host,"");
            }

        }

    }

    /**
     * Handles one poll's answer. Four fixed strings mark transport or setup failures and only
     * update the status. Anything else must be a JSON object without a true "error" field, and its
     * body.sms array is sent one text at a time. The method then waits, refreshes the status,
     * checks the monthly reset and limit, and calls sync for the next poll, so every path, the
     * catch included, keeps polling.
     */
    @Override
    public void processSync(String output) {

        try {

            // Stays true for every error answer and for an empty or unreadable queue; this decides
            // the idle wait near the end.
            boolean empty_queue = true;

            if (output.equals("timeout")) {

                networkLog();
                connectionerror_img();
                beep_warn();
                setStatus("Connection timeout");
                setStatusHex("#FF0000");

                String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                local_logs.add(date + "SYNC - CONNECTION TIMEOUT");
            } else if (output.equals("API Environment not setup properly")) {
                networkLog();
                error_img();
                beep_warn();
                setStatus("API Misconfigured");
                setStatusHex("#FF0000");

                String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                local_logs.add(date + "SYNC - ERROR");
            } else if (output.equals("error")) {
                networkLog();
                connectionerror_img();
                beep_warn();
                setStatus("Connectivity issues");
                setStatusHex("#FF0000");

                String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                local_logs.add(date + "SYNC - ERROR");

            } else if (output.equals("DNS")) {

                // Counts DNS failures in a row, and any answer other than the four error strings
                // resets it to 0. With max_silent_dns_errors at 2, the first failure is only
                // logged as a blip, and the second beeps and turns the status red.
                dns_errors++;

                if (dns_errors >= max_silent_dns_errors) { //only issue errors if we're having a bit more issues.

                    networkLog();
                    connectionerror_img();
                    beep_warn();
                    setStatus("Connectivty issues (DNS)");
                    setStatusHex("#FF0000");

                    String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                    local_logs.add(date + "SYNC - DNS FAILED");
                } else {
                    String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                    local_logs.add(date + "SYNC - Connectivity Blip");
                }

            } else {

                if (dns_errors != 0) {
                    dns_errors = 0;
                }

                // Set when the answer does not start with "{", fails to parse, or carries "error":
                // true, so that no later step touches jObject while it is unusable.
                boolean json_error = false; //prevent null pointer

                if (output.startsWith("{") == false) {
                    json_error = true;
                    String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                    local_logs.add(date + "JSON - Parse Err");
                    Log.e("process sync", "invalid JSON");
                }

                JSONObject jObject = null;

                if (json_error == false) {
                    try {
                        jObject = new JSONObject(output);
                    } catch (Exception ex) {
                        String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                        local_logs.add(date + "JSON - Parse Err");
                        json_error = true;
                        Mint.logException(ex);
                    }
                }

                // A JSON error field counts as a failure only when it is true; "error": false goes
                // on to the queue.
                if (json_error == false && jObject.has("error")) {
                    if (jObject.getBoolean("error")) {
                        String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();
                        local_logs.add(date + "API Error");
                        json_error = true;
                    }
                }


                if (json_error == false) {

                    setStatusHex("#000000");

                    try {
                        // Expects the shape {"body": {"sms": [{"phone": ..., "body": ...}, ...]}}.
                        // A missing body, or a row without phone or body, throws JSONException,
                        // which is logged together with the whole answer; texts before that row
                        // have already been sent.
                        if (jObject.getJSONObject("body").has("sms")) {
                            if (jObject.getJSONObject("body").has("sms")) {

                                JSONArray mSmsList = jObject.getJSONObject("body").getJSONArray("sms");

                                final int sms_cnt = mSmsList.length();

                                if (sms_cnt != 0) {

                                    // A non-empty batch brightens the screen and shows the image.
                                    // If an error image was set earlier, img_res_changed makes it
                                    // swap back to the normal image first.
                                    empty_queue = false;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                Brightness(1.0f);
                                                ImageView img = (ImageView) findViewById(R.id.img);
                                                if (img != null) {
                                                    if (img_res_changed == true) {
                                                        img.setImageResource(R.drawable.largemob); // big screen scanner image
                                                        img_res_changed = false;
                                                    }
                                                    img.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception ex) {
                                                Mint.logException(ex);
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                                }

                                for (int i = 0; i < mSmsList.length(); i++) {

                                    JSONObject row = mSmsList.getJSONObject(i);

                                    String phone = row.getString("phone");

                                    String body = row.getString("body");
                                    // Tabs and line breaks become spaces before the length check,
                                    // and the cut happens after that. Example: a 200-character
                                    // body is sent as its first 158 characters.
                                    body = body.replaceAll("[\\t\\n\\r]", " ");

                                    if (body.length() > MaxSmsLen) { //trim inbound msg for sanity..
                                        Log.i("Trimming SMS", Integer.toString(body.length()) + " length");
                                        body = body.substring(0, MaxSmsLen);
                                    }

                                    // Copied to a final so the posted runnable can show the
                                    // position, as in "Sending SMS (2 of 5)"; a single text shows
                                    // just "1".
                                    final int final_i = i;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {

                                                String str = Integer.toString(sms_cnt);
                                                if (sms_cnt > 1) {
                                                    String curr_sms = Integer.toString(final_i + 1);
                                                    str = curr_sms + " of " + str;
                                                }

                                                if (beep_send) {
                                                    beep();
                                                }

                                                TextView status = (TextView) findViewById(R.id.status);
                                                if (status != null) {
                                                    status.setText("Sending SMS (" + str + ")");
                                                }
                                            } catch (Exception ex) {
                                                Mint.logException(ex);
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                                    // Every queued text starts at attempt 0, and sentReceiver
                                    // counts retries from there.
                                    sendSMS(phone, body, 0);


                                    // Pause between texts: 500 ms in burst mode, otherwise
                                    // sleep_sms. Example: five texts with sleep_sms at 2000 spend
                                    // about ten seconds in these pauses.
                                    if (burst_mode) {
                                        Thread.sleep(500);
                                    } else {
                                        Thread.sleep(sleep_sms);
                                    }
                                }

                            } else {
                                Log.e("process sync", "no SMS in JSON");
                            }
                        }
                    } catch (JSONException e) {
                        Mint.logException(e);

                        Mint.logEvent(output);
                        e.printStackTrace();
                    }
                    // Single-company polling waits two more seconds after an empty queue. With the
                    // idle wait below, that makes 6 to 10 seconds between empty polls, before any
                    // slow_down wait.
                    if (empty_queue == true && multi_company_enabled == false) {
                        Thread.sleep(2000);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {

                                // Dims the screen once the batch is done; the status shows the
                                // time of this sync.
                                Brightness(0.1f);
                                TextView status = (TextView) findViewById(R.id.status);
                                if (status != null) {
                                    status.setText("Last Sync: " + DateFormat.format("kk:mm:ss", new Date()));
                                }

                                ImageView img = (ImageView) findViewById(R.id.img);
                                if (img != null) {
                                    if (img.getVisibility() != View.INVISIBLE) {
                                        img.setVisibility(View.INVISIBLE);
                                    }
                                }

                            } catch (Exception ex) {
                                Mint.logException(ex);
                                ex.printStackTrace();
                            }
                        }
                    });

                }
            }

            // slow_down adds one sleep_sms wait to every poll, whatever the answer was.
            if (slow_down) {
                Thread.sleep(sleep_sms);
            }

            // Idle wait before the next poll when nothing was sent or the answer was an error.
            // randInt picks 1 to 2 seconds when rotating companies, and 4 to 8 seconds otherwise.
            if (empty_queue) {
                if (multi_company_enabled) {
                    Thread.sleep(randInt(1000, 2000));
                } else {
                    Thread.sleep(randInt(4000, 8000));
                }
            }

            String warning_message = "";
            // With beep_wifi on, polling without Wi-Fi beeps and prefixes the status with a
            // warning; the poll still goes on.
            if (beep_wifi && details.checkWifiConnected(this) == false) {
                warning_message = "(NO WIFI WARNING) ";
                beep_warn();
            }


            if (multi_company_enabled) {
                setStatus(warning_message + "Checking Company " + Integer.toString(company_count + 1) + "..");
            } else if (long_polling) {
                setStatus(warning_message + "Polling...");
            } else {
                setStatus(warning_message + "Checking...");
            }

            // Runs before the limit check, so a reset on the reset day can clear
            // total_sent_monthly first.
            CheckResetDay();
            if (sms_limit == true) { //There are SMS limits set, let's chack the users total sent vs their limit

                // Polling goes on while the monthly count is below the limit. Example: with a
                // limit of 100 and 99 texts sent this month it polls again; at 100 it takes the
                // limit branch.
                if (sms_limit_count > total_sent_monthly) { //they are still under the limit
                    sync();
                } else { //we are sat at, or OVER the monthly sms limit

                    error_img();
                    setStatus("SMS LIMIT REACHED!");
                    setStatusHex("#FF2222");
                    // Reports status 0 for this app key to the server before entering the wait
                    // loop.
                    HttpResp web = new HttpResp();
                    web.Request("https://" + host + "/sms/appstatus?app_key=" + appKey + "&status=0");

                    // Waits about ten seconds per pass, beeping, until the reset day clears the
                    // count or ReloadSettings on the reporting thread turns the limit off or
                    // raises it.
                    while (sms_limit == true && sms_limit_count <= total_sent_monthly) {
                        setStatus("SMS LIMIT REACHED");
                        beep_warn();
                        Thread.sleep(5000);
                        CheckResetDay();
                        setStatus("! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! !\nSMS LIMIT REACHED\n! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! ! !");
                        Thread.sleep(5000);
                    }

                    // Once the wait ends, polling resumes with the next sync.
                    sync();
                }

            } else { //no monthly sms limit is set, so we are ok to continue
                sync();
            }
        } catch (Exception ex) {
            Mint.logException(ex);
            ex.printStackTrace();
            // an answer that could not be read does not end the polling
            SystemClock.sleep(randInt(4000, 8000));
            sync();
        }
    }

    /**
     * Resets total_sent_monthly on the configured day of the month. The day of the year of the
     * reset is stored under sms_last_reset_day, so a restart on the same day finds sms_last_reset
     * equal and skips the reset. day_reset_done makes every later call in this instance return at
     * once. Example: reset day 1 on 1 February (day of year 32), with 1 stored, sets the count to
     * 0 and stores 32.
     */
    public void CheckResetDay() {
        if (day_reset_done == false) {
            Calendar cal = Calendar.getInstance();
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            if (sms_reset_day == dayOfMonth) {
                Log.i("day of month", "Today is the day we reset the counter");
                int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

                if (sms_last_reset != dayOfYear) {
                    Log.i("day of month", "Resetting counter");
                    total_sent_monthly = 0;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt(sms_last_reset_day, dayOfYear);
                    editor.putInt(total_sent_monthly_pref, total_sent_monthly);
                    editor.commit();

                    day_reset_done = true;
                } else {
                    Log.i("day of month", "already reset today");
                }

            }
        }

    }

    /**
     * Sets the status text color from any thread by posting to the UI thread. Color.parseColor
     * takes forms such as "#FF0000"; an unparsable string is logged rather than thrown to the
     * caller.
     */
    public void setStatusHex(final String hex) {
        try {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TextView status = (TextView) findViewById(R.id.status);
                        if (status != null) {
                            status.setTextColor(Color.parseColor(hex));
                        }
                    } catch (Exception ex) {
                        Mint.logException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            Mint.logException(ex);
        }
    }

    /**
     * Posts a new status text to the UI thread, so the send loop, the receivers and the reporting
     * thread can all call it; a missing status view is skipped.
     */
    public void setStatus(final String str_status) {
        try {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TextView status = (TextView) findViewById(R.id.status);
                        if (status != null) {
                            status.setText(str_status);
                        }
                    } catch (Exception ex) {
                        Mint.logException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            Mint.logException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and logs are consumed here; all other items also go to super.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settings_intent = new Intent(this, SettingsActivity.class);
            // Request code 1. onActivityResult reloads settings when the settings screen returns
            // result code 1.
            startActivityForResult(settings_intent, 1);
            handled = true;
        } else if (id == R.id.action_logs) {
            Intent log_intent = new Intent(getApplicationContext(), LogActivity.class);
            // The log is copied into an array at the moment of the click, so LogActivity shows a
            // snapshot rather than a live list.
            String log_array[] = new String[local_logs.size()];
            log_array = local_logs.toArray(log_array);
            log_intent.putExtra("log_array", log_array);
            startActivity(log_intent);
            handled = true;
        } else if (id == R.id.action_close_app) {
            finishApp();
        } else if (id == R.id.action_logout) {
            logout();
        } else if (id == R.id.reset_failed) {
            clear_failed();
        } else if (id == R.id.reset_counters) {
            clear_counters();
        } else if (id == R.id.action_restart) {
            Restart();
        } else if (id == R.id.help) {

            // Help sends the battery triple and the same kind of log snapshot to SupportActivity.
            Intent support_intent = new Intent(getApplicationContext(), SupportActivity.class);
            support_intent.putExtra("batt_array", batt_array());
            String log_array[] = new String[local_logs.size()];
            log_array = local_logs.toArray(log_array);
            support_intent.putExtra("log_array", log_array);
            startActivity(support_intent);
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // the window is gone: release what the screen held, without asking
            unregisterReceivers();
            kl.reenableKeyguard();
            locationManager.removeUpdates(this);
            mWakeLock.release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        finishApp();
    }

    /**
     * After confirmation, clears the stored app key, host, credentials and multi-company list,
     * marks the app disabled and restarts; "No" leaves everything unchanged.
     */
    public void logout() {

        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Close belroNex SMS App").setMessage("Logging out will require you to re-enter your username and password, and will also clear multi-companies, Do you wish to continue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(app_enabled_pref, false);
                editor.putString(appKey_pref, "");
                editor.putString(host_pref, "");

                editor.putString(username_pref, "");
                editor.putString(password_pref, "");
                // Stored as an empty companies list rather than removed, which is the same shape
                // ReloadSettings parses by default.
                editor.putString(multi_company_pref, "{\"companies\":[]}");
                editor.putBoolean(enable_multicompany_pref, false);
                editor.commit();
                Restart();

            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Closes the app after a yes/no dialog; used by the menu and the back button. The release
     * steps match Restart (wake lock, app_enabled false, receivers, lock screen), followed by
     * logoff and finish.
     */
    public void finishApp() {

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Close belroNex SMS App")
                .setMessage("Are you sure you want to close the app, SMS from your system will no longer be sent from this phone.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Mint.closeSession(context);
                        mWakeLock.release();
                        RegisterMutex(false);
                        unregisterReceivers();
                        kl.reenableKeyguard();
                        netmon.logoff();
                        finish();
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * Writes the running flag to app_enabled with commit, which stores it synchronously before the
     * caller goes on.
     */
    public void RegisterMutex(Boolean flag) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(app_enabled_pref, flag);
        editor.commit();
    }


    /**
     * Sends one text with SmsManager, attaching a sent PendingIntent and a delivered
     * PendingIntent. Both carry the number; the sent one also carries the message and attempt
     * count, so sentReceiver can resend the text. If building or sending throws, the text is
     * counted as failed at once.
     */
    private void sendSMS(String phoneNumber, String message, int attempts) {
        try {
            String SENT = "SMS_SENT";
            String DELIVERED = "SMS_DELIVERED";

            Intent sent_intent = new Intent(SENT);
            sent_intent.putExtra("phoneNumber", phoneNumber);
            sent_intent.putExtra("message", message);
            sent_intent.putExtra("attempts", attempts);
            // Pre-increment gives this text a new request code; the delivered intent below reuses
            // it, which is enough to keep them apart because its action differs.
            PendingIntent sentPI = PendingIntent.getBroadcast(this, ++sms_request_code, sent_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent delivered_intent = new Intent(DELIVERED);
            delivered_intent.putExtra("phoneNumber", phoneNumber);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(this, sms_request_code, delivered_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            SmsManager sms = SmsManager.getDefault();

            // Examples: "+15550001111" and "0015550001111" both become "5550001111", and
            // "15550001111" (eleven digits starting with 1) also becomes "5550001111".
            // "+445550001111" only loses the plus. At most one of the four prefixes is removed,
            // then a single leading 0.
            if (USA_00_FILTER) { //strip international prefixes and leading 0/1 for US numbers

                //remove current country codes
                if (phoneNumber.startsWith("+1")) {
                    phoneNumber = phoneNumber.substring(2);
                } else if (phoneNumber.startsWith("+")) {
                    phoneNumber = phoneNumber.substring(1);
                } else if (phoneNumber.startsWith("001")) {
                    phoneNumber = phoneNumber.substring(3);
                } else if (phoneNumber.startsWith("00")) {
                    phoneNumber = phoneNumber.substring(2);
                }

                if (phoneNumber.startsWith("0")) {
                    phoneNumber = phoneNumber.substring(1);
                }

                if (phoneNumber.startsWith("1") && phoneNumber.length() == 11) { //Should only be length 10
                    phoneNumber = phoneNumber.substring(1);
                }

            }

            // Single quotes are removed last, after the prefix rules.
            phoneNumber = phoneNumber.replace("'", "");
            Log.i(phoneNumber, message);
            // With no service-center address given, the default one is used; results come back as
            // the SMS_SENT and SMS_DELIVERED broadcasts.
            sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
        } catch (Exception ex) {
            Mint.logException(ex);
            Mint.logEvent(phoneNumber + " " + message);
            inc_failed();
        }
    }

    /**
     * Logs every extra of an Intent as key=value lines between start and end markers; an Intent
     * without extras logs nothing.
     */
    public static void dumpIntent(Intent i) {

        Bundle bundle = i.getExtras();

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e("aaa", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e("aaa", "[" + key + "=" + bundle.get(key) + "]");
            }
            Log.e("aaa", "Dumping Intent end");
        }
    }

    /**
     * Appends a snapshot of network state to local_logs after a failed poll. For Wi-Fi and then
     * for mobile data, it logs connected, else connecting, else not connected followed by whether
     * the network is available. The date stamp is joined to each text with no space.
     */
    public void networkLog() {

        String d =  (String) DateFormat.format("MM-dd kk:mm:ss", new Date());
        if (details.checkWifiConnected(this)) {
            local_logs.add(d + "WiFi is connected");
        } else if (details.checkWifiConnecting(this)) {
            local_logs.add(d + "WiFi is connecting");
        } else {
            local_logs.add(d + "WiFi is not connected.");

            if (details.checkWifiAvailable(this)) {
                local_logs.add(d + "WiFi is available.");
            } else {
                local_logs.add(d + "WiFi is not available.");
            }
        }


        if (details.checkMobileDataConnected(this)) {
            local_logs.add(d + "MobileData is connected");
        } else if (details.checkMobileDataConnecting(this)) {
            local_logs.add(d + "MobileData is connecting");
        } else {
            local_logs.add(d + "MobileData is not connected.");

            if (details.checkMobileDataAvailable(this)) {
                local_logs.add(d + "MobileData is available.");
            } else {
                local_logs.add(d + "MobileData is not available.");
            }
        }


    }

    /**
     * An {@link BroadcastReceiver BroadcastReceiver} to register for SMS sent.
     */
    class sentReceiver extends BroadcastReceiver {

        /**
         * Handles the send result of one text. RESULT_OK counts it as sent. Generic failure and no
         * service may be retried. Radio off, null PDU and any other code count as failures, the
         * last with an empty message. Example with a retry count of 3: a text that keeps failing
         * is sent with attempts 0, 1, 2 and 3, and the fourth failure is counted as failed because
         * 3 > 3 is false.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String d = (String) DateFormat.format("MM-dd kk:mm:ss", new Date());
                String result_msg = "";
                // Starts out as an error, so any result code not listed in the switch is counted
                // as a failure.
                boolean error = true;
                boolean retry_enabled = false;
                boolean retry_possible = false;

                int attempts = intent.getIntExtra("attempts", 0);

                if (retry_failed_sms == true) {
                    if (retry_failed_sms_count > attempts) {
                        retry_enabled = true;
                    }
                }

                switch (getResultCode()) {

                    case Activity.RESULT_OK:
                        result_msg = "SMS Sent";
                        error = false;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        result_msg = "Mobile Network Failure";
                        retry_possible = true;
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        result_msg = "Radio off";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        result_msg = "Null PDU";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        result_msg = "No Service";
                        retry_possible = true;
                        break;
                }

                if (retry_possible && retry_enabled) {
                    attempts++;
                    Log.d("receiver SMS", "RETRY");
                    TextView sms_status = (TextView) findViewById(R.id.sms_status);
                    if (sms_status != null) {
                        sms_status.setText(result_msg + ", Retrying (" + Integer.toString(attempts) + ")" );
                    }
                    local_logs.add(d + "RETRY " + intent.getStringExtra("phoneNumber") + " " + result_msg + " Retries:" + result_msg + Integer.toString(attempts) );
                    // Waits two seconds on the receiving thread, then resends with the raised
                    // attempt count; sendSMS gives the retried text its own new PendingIntents.
                    Thread.sleep(2000);
                    sendSMS(intent.getStringExtra("phoneNumber"), intent.getStringExtra("message"), attempts);
                } else {

                    TextView sms_status = (TextView) findViewById(R.id.sms_status);
                    if (sms_status != null) {
                        sms_status.setText("Last status:" + result_msg);
                    }
                    if (error == true) {

                        // Kept both in a field and in prefs together with the error text, so the
                        // last failed number and reason survive a restart.
                        last_fail_number = intent.getStringExtra("phoneNumber");
                        gsmerror_img();
                        if (sms_status != null) {
                            sms_status.setTextColor(Color.parseColor("#FF0000"));
                        }
                        beep_warn();
                        inc_failed();
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString(last_fail_error_message_pref, result_msg);
                        editor.putString(last_fail_number_pref, last_fail_number);
                        editor.commit();
                    } else {
                        // A successful send also runs the monthly alert checks inside inc_sent.
                        inc_sent();
                        if (sms_status != null) {
                            sms_status.setTextColor(Color.parseColor("#000000"));
                        }

                    }
                    local_logs.add(d + " " + intent.getStringExtra("phoneNumber") + " " + result_msg);
                    local_logs.add(d + " " + intent.getStringExtra("message"));
                }

                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);


            } catch (OutOfMemoryError e) {
                // Running out of memory while handling a result restarts the app instead of
                // logging.
                Restart();
            } catch (Exception ex) {
                Mint.logException(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * An {@link BroadcastReceiver BroadcastReceiver} to register for SMS delivered.
     */
    class deliverReceiver extends BroadcastReceiver {

        /**
         * Handles the delivery report of one text. RESULT_OK counts it as delivered.
         * RESULT_CANCELED only bumps sms_not_delivered and turns the status red. Any other code is
         * logged and shown with an empty result.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String d = (String) DateFormat.format("MM-dd kk:mm:ss", new Date());

                String result_msg = "";


                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        inc_delivered();
                        result_msg = "SMS Delivered";
                        TextView sms_status = (TextView) findViewById(R.id.sms_status);
                        if (sms_status != null) {
                            sms_status.setTextColor(Color.parseColor("#000000"));
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        sms_not_delivered++;
                        result_msg = "SMS Not Delivered";

                        sms_status = (TextView) findViewById(R.id.sms_status);
                        if (sms_status != null) {
                            sms_status.setTextColor(Color.parseColor("#FF0000"));
                        }
                        break;
                }

                local_logs.add(d + " " + intent.getStringExtra("phoneNumber") + " " + result_msg);

                TextView sms_status = (TextView) findViewById(R.id.sms_status);
                if (sms_status != null) {
                    sms_status.setText("Last status:" + result_msg);
                }
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            } catch (OutOfMemoryError e) {

                Restart();
            } catch (Exception ex) {
                Mint.logException(ex);
                ex.printStackTrace();
            }

        }
    }

    /**
     * Shows the error image for setup errors and the SMS limit; img_res_changed tells the next
     * non-empty batch to put the normal image back.
     */
    public void error_img() {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ImageView img = (ImageView) findViewById(R.id.img);
                    if (img != null) {
                        img.setImageResource(R.drawable.error);
                        img_res_changed = true;
                        img.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Works the same way with the connection image, which is used for timeouts, connectivity
     * errors and repeated DNS failures.
     */
    public void connectionerror_img() {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ImageView img = (ImageView) findViewById(R.id.img);
                    if (img != null) {
                        img.setImageResource(R.drawable.wifi_error_exc);
                        img_res_changed = true;
                        img.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Works the same way with the low-signal image, which is used when a text finally fails in
     * sentReceiver.
     */
    public void gsmerror_img() {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ImageView img = (ImageView) findViewById(R.id.img);
                    if (img != null) {
                        img.setImageResource(R.drawable.gsm_low);

                        img_res_changed = true;
                        img.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Drops the oldest entry when the log holds more than max_logs. It removes one entry per call,
     * so a log several entries over the cap shrinks over several calls.
     */
    public void log_clean() {
        if (local_logs.size() > max_logs) {
            local_logs.remove(0);
        }
    }

    /**
     * Plays a short alert on tone_beep from the UI thread; stopping first restarts the tone if the
     * previous one is still playing.
     */
    public void beep() {

        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    tone_beep.stopTone();
                    tone_beep.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as beep, but on tone_warn; every warning in this class goes through here.
     */
    public void beep_warn() {

        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    tone_warn.stopTone();
                    tone_warn.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets only the visible failed counter and blanks its text; total_failed and the
     * last-failure prefs are kept.
     */
    public void clear_failed() {
        failed_sms_sent = 0;
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView failed_text = (TextView) findViewById(R.id.failed_sms_text);
                    if (failed_text != null) {
                        failed_text.setText("");
                    }
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(visible_sms_failed_pref, failed_sms_sent);
        editor.commit();

    }

    /**
     * Counts one failed text in both the visible and the lifetime counters, stores them with the
     * time, and posts the "Not sent" text. It is reached from sentReceiver and from a send that
     * throws in sendSMS.
     */
    public void inc_failed() {
        failed_sms_sent++;
        total_failed++;

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(total_failed_pref, total_failed);
        editor.putInt(visible_sms_failed_pref, failed_sms_sent);
        // Seconds since the epoch, cast to int for putInt.
        editor.putInt(last_sms_failed_stamp_pref, (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        editor.commit();

        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView failed_text = (TextView) findViewById(R.id.failed_sms_text);
                    if (failed_text != null) {
                        failed_text.setText("Not sent: " + Integer.toString(failed_sms_sent));
                    }
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts one sent text in the visible, lifetime and monthly counters, runs the alert checks,
     * stores everything with commit, and posts the new counts. Larger counts get smaller text
     * sizes so the number fits: 50 from 1000 sent, 40 from 10000, then 25 and 20.
     */
    public void inc_sent() {

        sent_sms++;
        total_sent++;
        total_sent_monthly++;

        if (alert_checks == true) {
            // An alert fires only when the monthly count equals a threshold exactly, and the
            // else-if sends at most one alert per text. Example: with alert1_cnt at 20000, the
            // 20000th successful text of the month sends one alert. The alert goes through
            // sendSMS, so it is itself counted once sent.
            if (alert1 == true && alert1_cnt == total_sent_monthly) {
                sendSMS(alert_number, "SMS App - alert1. Texts sent this month:" + Integer.toString(total_sent_monthly), 0);
            } else if (alert2 == true && alert2_cnt == total_sent_monthly) {
                sendSMS(alert_number, "SMS App - alert2. Texts sent this month:" + Integer.toString(total_sent_monthly), 0);
            } else if (alert3 == true && alert3_cnt == total_sent_monthly) {
                sendSMS(alert_number, "SMS App - alert3. Texts sent this month:" + Integer.toString(total_sent_monthly), 0);
            }
        }

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(total_sent_pref, total_sent);
        editor.putInt(total_sent_monthly_pref, total_sent_monthly);
        editor.putInt(visible_sms_sent_pref, sent_sms);
        editor.putInt(last_sms_sent_stamp_pref, (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        editor.commit();
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView sms_cnt_monthly = (TextView) findViewById(R.id.text_monthly);
                    if (sms_cnt_monthly != null) {
                        sms_cnt_monthly.setText(Integer.toString(total_sent_monthly));
                    }

                    TextView sms_cnt = (TextView) findViewById(R.id.text_screen_options);
                    if (sms_cnt != null) {
                        sms_cnt.setText(Integer.toString(sent_sms));

                        if (sent_sms >= 1000000) {
                            if (sms_cnt.getTextSize() != 20) {
                                sms_cnt.setTextSize(20.0f);
                            }
                        } else if (sent_sms >= 100000) {
                            if (sms_cnt.getTextSize() != 25) {
                                sms_cnt.setTextSize(25.0f);
                            }

                        } else if (sent_sms >= 10000) {
                            if (sms_cnt.getTextSize() != 40) {
                                sms_cnt.setTextSize(40.0f);
                            }
                        } else if (sent_sms >= 1000) {
                            if (sms_cnt.getTextSize() != 50) {
                                sms_cnt.setTextSize(50.0f);
                            }
                        }

                    }

                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Counts one delivery in the visible and lifetime counters, stores them with a timestamp, and
     * updates delivered_cnt. The text size follows sent_sms, not the delivered count, so both
     * counters change size at the same points.
     */
    public void inc_delivered() {
        sms_delivered++;
        total_delivered++;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(total_delivered_pref, total_delivered);
        editor.putInt(visible_sms_delivered_pref, sms_delivered);
        editor.putInt(last_sms_delivered_stamp_pref, (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        editor.commit();

        MainActivity.this.runOnUiThread(new Runnable() {

            public void run() {
                try {
                    TextView sms_cnt = (TextView) findViewById(R.id.delivered_cnt);
                    if (sms_cnt != null) {
                        sms_cnt.setText(Integer.toString(sms_delivered));

                        if (sent_sms >= 1000000) {
                            if (sms_cnt.getTextSize() != 25) {
                                sms_cnt.setTextSize(25.0f);
                            }
                        } else if (sent_sms >= 100000) {
                            if (sms_cnt.getTextSize() != 25) {
                                sms_cnt.setTextSize(25.0f);
                            }

                        } else if (sent_sms >= 10000) {
                            if (sms_cnt.getTextSize() != 40) {
                                sms_cnt.setTextSize(40.0f);
                            }
                        } else if (sent_sms >= 1000) {
                            if (sms_cnt.getTextSize() != 50) {
                                sms_cnt.setTextSize(50.0f);
                            }
                        }

                    }

                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Zeroes the visible sent and delivered counters, restores their text size to 60 and stores
     * the zeros. Lifetime and monthly totals are left alone, so the monthly limit is unaffected.
     */
    public void clear_counters() {
        sent_sms = 0;
        MainActivity.this.runOnUiThread(new Runnable() {

            public void run() {
                try {
                    TextView sms_cnt = (TextView) findViewById(R.id.text_screen_options);
                    if (sms_cnt != null) {
                        sms_cnt.setText(Integer.toString(sent_sms));
                        sms_cnt.setTextSize(60.0f);
                    }

                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
        sms_delivered = 0;
        MainActivity.this.runOnUiThread(new Runnable() {

            public void run() {
                try {
                    TextView sms_cnt = (TextView) findViewById(R.id.delivered_cnt);
                    if (sms_cnt != null) {
                        sms_cnt.setText(Integer.toString(sms_delivered));
                        sms_cnt.setTextSize(60.0f);
                    }

                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(visible_sms_sent_pref, sent_sms);
        editor.putInt(visible_sms_delivered_pref, sms_delivered);
        editor.commit();

    }

    /**
     * Appends a time-stamped line to the in-memory log.
     */
    public void log_add(String msg) {
        local_logs.add(DateFormat.format("MM-dd kk:mm:ss", new Date()) + ": " + msg);
    }

    /**
     * Releases what onCreate took (wake lock, app_enabled, receivers and the lock-screen
     * override), then hands over to restartApp.doRestart with the application context. Used after
     * logout, a failed onCreate, an out-of-memory error in a receiver, and from the menu.
     */
    public void Restart() {
        mWakeLock.release();
        RegisterMutex(false);
        unregisterReceivers();
        kl.reenableKeyguard();
        restartApp r = new restartApp();
        r.doRestart(mContext);
    }

    /**
     * Unregisters each receiver in its own try, because unregisterReceiver throws for a receiver
     * that is not registered. This lets onDestroy, finishApp and Restart all call it, even after
     * an earlier call.
     */
    public void unregisterReceivers() {
        try {
            unregisterReceiver(sendBroadcastReceiver);
        } catch (Exception e) {

            Log.i("unregisterReceivers", "SENT no send receiver to unregister");
        }
        try {
            unregisterReceiver(deliveryBroadcastReceiver);
        } catch (Exception e) {

            Log.i("unregisterReceivers", "DELIVERED no delivery receiver to unregister");
        }

        try {

            unregisterReceiver(plugged_in);
        } catch (Exception e) {

            Log.i("unregisterReceivers", "no BATTERY receiver to unregister");
        }

        try {

            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {

            Log.i("unregisterReceivers", "no battery receiver to unregister");
        }



    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public PlaceholderFragment() {
        }

        /**
         * Inflates fragment_main without attaching it; the fragment manager adds it to the
         * container.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        // Only result code 1 reloads settings. The request code is not checked, so any activity
        // that returns 1 triggers a reload.
        if (resultCode == 1) {
            ReloadSettings();
        }

        Log.w("RESULT CODE", Integer.toString(resultCode));

    }


    /**
     * Rereads settings from preferences into fields. It is called from onCreate, after the
     * settings screen returns, and on every pass of the reporting thread, so each call also
     * rebuilds Companies and logs the extra companies again. Some keys are read only when present,
     * which keeps the earlier value; others fall back to a default on every call.
     */
    void ReloadSettings() {

        try {
            // US SIM cards get the number prefix filter in sendSMS
            m_telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (m_telephonyManager != null) {
                // This only ever switches the filter on; a later SIM that is not "us" leaves it
                // set.
                if (m_telephonyManager.getSimCountryIso().equals("us")) {
                    USA_00_FILTER = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String date = DateFormat.format("MM-dd kk:mm:ss", new Date()).toString();

        // Companies is rebuilt from scratch on each call. Entry 0 is this app's own key and host,
        // followed by one entry per stored pair whose key differs from appKey. Example: stored
        // {"companies":[["k1","h1"],["k2","h2"]]} with appKey equal to k1 gives [[appKey, host],
        // ["k2", "h2"]].
        Companies.clear();
        try {

            if (sharedpreferences.contains(enable_multicompany_pref)) {
                multi_company_enabled = sharedpreferences.getBoolean(enable_multicompany_pref, false);
            }

            String data = sharedpreferences.getString(multi_company_pref, "{\"companies\":[]}");

            JSONArray comp_list = new JSONObject(data).getJSONArray("companies");


            String temp[] = {appKey, host};

            Companies.add(temp);

            // An empty stored list turns multi-company mode off and leaves multi_companies as it
            // was.
            if (comp_list.length() != 0) {

                int comp_i = 0;

                while (comp_i <= comp_list.length() - 1) {
                    String tempy[] = {comp_list.getJSONArray(comp_i).getString(0), comp_list.getJSONArray(comp_i).getString(1)};
                    if (tempy[0].equals(appKey) == false) {

                        Companies.add(tempy);

                        comp_i++;
                        // Each added key is logged with its last 30 characters cut off.
                        local_logs.add(date + " MultiComp:" + tempy[0].substring(0, tempy[0].length() - 30) + "...");
                    } else {
                        comp_i++;
                        Log.e("RELOAD SETTINGS", "duplicate app key");
                    }
                } //end while


                // Copied to an array so sync can index it; sync's company_count is not reset here.
                multi_companies = Companies.toArray(new String[Companies.size()][]);
            } else {
                multi_company_enabled = false;
            }

        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        if (sharedpreferences.contains(burst_sms_pref)) {
            burst_mode = sharedpreferences.getBoolean(burst_sms_pref, false);
        }

        long_polling = sharedpreferences.getBoolean(long_polling_pref,false);

        if (sharedpreferences.contains(beep_send_pref)) {
            beep_send = sharedpreferences.getBoolean(beep_send_pref, false);
        } else {
            beep_send = false;
        }

        beep_wifi = sharedpreferences.getBoolean(beep_wifi_pref,false);

        // The limit is on only when both the switch and a stored count exist. A switch that is off
        // clears it, while a switch that is on with no stored count keeps the previous state.
        if (sharedpreferences.getBoolean(sms_limit_pref, false) == true) {

            if (sharedpreferences.contains(sms_limit_count_pref)) {
                sms_limit = true;
                sms_limit_count = sharedpreferences.getInt(sms_limit_count_pref, 100000);
            }

        } else { //set ot false reload-settings gets called frequently.
            sms_limit = false;
        }

        sms_reset_day = sharedpreferences.getInt(sms_month_day_pref, 1);
        sms_last_reset = sharedpreferences.getInt(sms_last_reset_day, 1);
        sent_sms = sharedpreferences.getInt(visible_sms_sent_pref, 0);
        failed_sms_sent = sharedpreferences.getInt(visible_sms_failed_pref,0);
        sms_delivered = sharedpreferences.getInt(visible_sms_delivered_pref,0);
        sleep_sms = sharedpreferences.getInt(sleep_sms_pref,4000); //4 seconds

        alert_number = sharedpreferences.getString(sms_alert_number,"");

        // Alerts need a number: with an empty one, alert_checks is false whatever the alert
        // switches say. Thresholds default to 20000, 35000 and 39600 texts.
        if (alert_number.equals("") == false) {
            if (sharedpreferences.contains(sms_alert1_pref)) {
                alert1 = sharedpreferences.getBoolean(sms_alert1_pref,false);
            }

            if (sharedpreferences.contains(sms_alert2_pref)) {
                alert2 =sharedpreferences.getBoolean(sms_alert2_pref,false);
            }

            if (sharedpreferences.contains(sms_alert3_pref)) {
                alert3 =sharedpreferences.getBoolean(sms_alert3_pref,false);
            }

            if (alert1 == false && alert2 == false && alert3 == false) {
                alert_checks = false;
            }else {
                alert_checks = true;
            }

            alert1_cnt = sharedpreferences.getInt(sms_alert1cnt_pref, 20000);
            alert2_cnt = sharedpreferences.getInt(sms_alert2cnt_pref,35000);
            alert3_cnt = sharedpreferences.getInt(sms_alert3cnt_pref,39600);
        }else {
            alert_checks = false;

        }


        // By default retries are on, with up to three resends per text.
        retry_failed_sms = sharedpreferences.getBoolean(retry_failed_sms_pref,true);
        retry_failed_sms_count = sharedpreferences.getInt(retry_failed_sms_count_pref,3);
    }

    // GSM Signal Listener
    private class MyPhoneStateListener extends PhoneStateListener {

        /* Get the Signal strength from the provider, each tiome there is an update */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Stored as text; netmonsync writes it to gsm_signal_pref on each reporting pass.
            strengthAmplitude = Integer.toString(signalStrength.getGsmSignalStrength());
        }

    }

    /**
     * Sets this window's screen brightness in the range 0 to 1; processSync uses 1.0 while sending
     * and 0.1 afterwards.
     */
    void Brightness(float value) {
        WindowManager.LayoutParams WMLP = this.getWindow().getAttributes();
        WMLP.screenBrightness = value;
        this.getWindow().setAttributes(WMLP);
    }

    /**
     * Returns a whole number from min to max, both ends included. For example, randInt(4000, 8000)
     * draws nextInt(4001) and adds 4000.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }



}
