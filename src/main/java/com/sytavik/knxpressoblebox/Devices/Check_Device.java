/*
 * Asks a device for its identity and reports it back to the service. The constructor queues a
 * get-device request on the inherited handler and installs a listener. When the reply reaches
 * onGet_Device_State, the type and IP are stored in fields and the remaining values are only
 * logged. This object is then posted to the service handler, which can read the type, IDs and
 * parameters through the getters. Only the device-state callback does any work; the other three
 * callbacks are empty.
 */
package com.sytavik.knxpressoblebox.Devices;

import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.os.Message;

import com.sytavik.knxpressoblebox.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Check_Device extends HTTP{

    private final String TAG_Class = "Check_Device : ";

    private static final Logger Logger = LoggerFactory.getLogger("");

    private final ServiceFramework m_Service_blebox;
    private final int m_ID;
    private final int m_DeviceID;
    private final String[] m_Parameter;
    private String m_device_Type;
    private String m_network_ip;

    /**
     * The outer instance, kept so the inner listener can hand this object to the service as the
     * message payload.
     */
    private final Check_Device m_Check_Device = this;

    public Check_Device(ServiceFramework Service_Blebox, int ID, int DeviceID, String[] parameter) {
        // The first parameter entry goes to the HTTP base, so an empty array throws here.
        super(parameter[0]);

        this.m_Service_blebox = Service_Blebox;
        this.m_ID = ID;
        this.m_DeviceID = DeviceID;
        this.m_Parameter = parameter;

        getHandler().sendEmptyMessage(WHAT__Blebox________nach_HTTP_Get_Device);
        set_DevicesChangeListener(new Listener_Check_Device());
    }

    public String[] get_Parameter() {
        return m_Parameter;
    }

    public String get_device_Type() {
        return m_device_Type;
    }

    public int get_ID() {
        return m_ID;
    }

    public int get_DeviceID() {
        return m_DeviceID;
    }

    private class Listener_Check_Device implements DevicesChangeListener{

        @Override
        public void onTimer1_Allgemein_abgelaufen() {}

        @Override
        public void onGet_State(JSONObject object_state) {}

        @Override
        public void onTimer_send_Status_abgelaufen() {}

        @Override
        public void onGet_Device_State(JSONObject object_device_state) {

            // optString returns an empty string when the key is missing, and that selects the flat
            // layout below. A reply with nested device and network sections is parsed from their
            // text; a flat reply is read directly.
            String deviceString = object_device_state.optString("device");
            String networkString = object_device_state.optString("network");


            try {
                JSONObject jsonObject_Device;

                if(deviceString.isEmpty()){
                    jsonObject_Device = object_device_state;
                }else{
                    jsonObject_Device = new JSONObject(deviceString);
                }

                JSONObject jsonObject_network;

                if(networkString.isEmpty()){
                    jsonObject_network = object_device_state;
                }else{
                    jsonObject_network = new JSONObject(networkString);
                }

                m_device_Type = jsonObject_Device.optString("type");

                String m_fv = jsonObject_Device.optString("fv");
                String m_hv = jsonObject_Device.optString("hv");
                String m_deviceName = jsonObject_Device.optString("deviceName");

                // The IP is looked up in the device section first and taken from the network
                // section only when that gives an empty string.
                m_network_ip = jsonObject_Device.optString("ip");
                String m_apiLevel = jsonObject_Device.optString("apiLevel");
                String m_apSSID = jsonObject_network.optString("apSSID");

                if(m_network_ip.isEmpty()){
                m_network_ip = jsonObject_network.optString("ip");
                }

               String m_ssid = jsonObject_network.optString("ssid");

                // Posted only after the fields are set, so the receiver can read get_device_Type.
                // Only what and obj are filled, and obj carries this instance.
                m_Service_blebox.get_Handler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_set_Device_Type, m_Check_Device));


                Logger.info(TAG_Class + "ID:{}  Name:{}  Type:{}  Firmware Version:{}  Hardware Version:{}  API Level:{}  Name of connected WiFi network:{}  Name of access point in device:{}  Device's IP in WiFi network:{}",
                        m_ID,
                        m_deviceName,
                        m_device_Type,
                        m_fv,
                        m_hv,
                        m_apiLevel,
                        m_ssid,
                        m_apSSID,
                        m_network_ip);


            } catch (JSONException e) {
                // A malformed nested string ends parsing before the type is set, so no type
                // message is posted and m_device_Type keeps its previous value.
                Logger.error(TAG_Class + "ID:{} Check_Device: Fehler bei analysieren vom JSON e:", m_ID, e);
            }


        }
    }
}
