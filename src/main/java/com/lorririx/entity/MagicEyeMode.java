package com.lorririx.entity;

/**
 * AP_MODE lets the device be direct-bound; STATION_MODE may first need a site survey, as the notes
 * below describe.
 */
public enum MagicEyeMode {
	AP_MODE, STATION_MODE, NONE
}

/*
 * AP_MODE,STA_MODE: define device mode BIND_STEP1: Ask user to pick up device
 * and prepare binding (pick a WiFi Ap) BIND_STEP2: Ask user to input device id
 * and check input device id BIND_STEP3: Ask user's choice of entering WiFi
 * settings or direct binding or go to site survey page to connect to network
 * CONNECT_NET: Ask device to connect to a Wi-Fi AP DIRECT_BIND: Do direct
 * binding (pick a WiFi Ap) CONNECT_NET_AND_BIND: Connect to network first then
 * do binding
 * 
 * A.(No network config) -->AP mode: direct bind -->STA mode: direct bind B.(Set
 * WiFi at internal web page) -->AP mode: alert SSID/pass -->STA mode: ask to
 * site survey
 */
