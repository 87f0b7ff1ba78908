/*
 * Callbacks the HTTP thread invokes with parsed device replies and on timer expiry.
 */
package com.sytavik.knxpressoblebox.Devices;

import org.json.JSONObject;

public interface DevicesChangeListener {

    void onGet_State(JSONObject JSON);
    void onGet_Device_State(JSONObject JSON);
    void onTimer_send_Status_abgelaufen();
    void onTimer1_Allgemein_abgelaufen();
}
