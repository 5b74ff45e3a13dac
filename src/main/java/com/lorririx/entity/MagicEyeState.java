package com.lorririx.entity;

/**
 * Ordered bind steps followed by connect or bind actions; NONE marks no active step. Reordering
 * changes ordinal values.
 */
public enum MagicEyeState {
	BIND_STEP1, BIND_STEP2, BIND_STEP3, CONNECT_NET, DIRECT_BIND, CONNECT_NET_AND_BIND, NONE
	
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
