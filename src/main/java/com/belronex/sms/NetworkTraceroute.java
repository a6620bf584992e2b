package com.belronex.sms;

public class NetworkTraceroute {
}
