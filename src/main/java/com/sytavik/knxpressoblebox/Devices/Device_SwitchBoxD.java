/*
 * Controls a two-channel relay device over HTTP and maps it onto four on/off communication
 * objects: a switch input and a status output per channel. Commands arrive in
 * kommunikationsobjekt_empfangen, which calls set_Ein_Aus to post a JSON body for both relays on
 * the inherited handler. State replies reach onGet_State, which reports each channel to the
 * service handler only when it differs from the last value sent. The per-channel switch-on values
 * are read once in the constructor and sent with every command as stateAfterRestart.
 */
package com.sytavik.knxpressoblebox.Devices;

import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.*;
import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.os.Message;

import com.google.gson.Gson;
import com.sytavik.knxpressoblebox.R;
import com.sytavik.knxpressoblebox.ServiceFramework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device_SwitchBoxD extends HTTP {


    private final String TAG_Class = "Device_SwitchBoxD : ";

    private static final Logger Logger = LoggerFactory.getLogger("");

    private final static int switchBoxD_Objekt_Kanal_1_EIN_AUS = 0; //1 = EIN
    private final static int switchBoxD_Objekt_Kanal_1_Status = 1;  //0:Aus 1:Ein

    private final static int switchBoxD_Objekt_Kanal_2_EIN_AUS = 2; //1 = EIN
    private final static int switchBoxD_Objekt_Kanal_2_Status = 3;  //0:Aus 1:Ein

    private final static int switchBoxD_Parameter_IP_Adresse = 0;
    private final static int switchBoxD_Parameter_Time_update = 1;
    private final static int switchBoxD_Parameter_Einschaltwert_Kanal_1 = 2;
    private final static int switchBoxD_Parameter_Einschaltwert_Kanal_2 = 3;

    /**
     * Maps a position in the relays reply to the status object of that channel.
     */
    private final static int[] switchBoxD_Objekt_Kanal_Status = {
            switchBoxD_Objekt_Kanal_1_Status,
            switchBoxD_Objekt_Kanal_2_Status
    };

    private final int[] m_Objekt_Namen = {R.string.Objekt_SwichBoxD_0,
            R.string.Objekt_SwichBoxD_1,
            R.string.Objekt_SwichBoxD_2,
            R.string.Objekt_SwichBoxD_3};

    private final int[] m_Objekt_Typen = {
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1};

    private final int[] m_Objekt_Flags = {
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen};

    /**
     * Last reported state per relay. It is -1 until the first reply, so that reply is always
     * forwarded. It is also used as the other channel's state when only one channel is switched.
     */
    private final int[] m_gesendeter_Status_Kanal = {-1, -1};
    /**
     * Switch-on values per channel, 0 if a parameter cannot be parsed. If channel 1 fails, channel
     * 2 is not read either.
     */
    private final int[] m_einschaltwert = {0, 0};

    private final static int ANZAHL_KANAELE = 2;
    private final int m_ID;
    private final ServiceFramework m_Service_Blebox;

    public int[] get_Objekt_Namen() {
        return m_Objekt_Namen;
    }

    public int[] get_Objekt_Typen() {
        return m_Objekt_Typen;
    }

    public int[] get_Objekt_Flags() {
        return m_Objekt_Flags;
    }

    public int get_ID() {
        return m_ID;
    }

    public Device_SwitchBoxD(ServiceFramework Service_Blebox, int ID, String[] m_parameter) {
        super(m_parameter[switchBoxD_Parameter_IP_Adresse], m_parameter[switchBoxD_Parameter_Time_update], "relay");

        set_DevicesChangeListener(new Listener_switchBoxD());

        m_ID = ID;
        m_Service_Blebox = Service_Blebox;

        try {
            m_einschaltwert[0] = Integer.parseInt(m_parameter[switchBoxD_Parameter_Einschaltwert_Kanal_1]);
            m_einschaltwert[1] = Integer.parseInt(m_parameter[switchBoxD_Parameter_Einschaltwert_Kanal_2]);
        } catch (Exception e) {
            Logger.error(TAG_Class + "Fehler bei Einschaltwert nicht OK Einschaltert:{}  e:", m_parameter[switchBoxD_Parameter_Einschaltwert_Kanal_1], e);
        }

        getHandler().sendEmptyMessage(WHAT__Blebox________nach_HTTP_Get_Light_State);
    }

    private class Listener_switchBoxD implements DevicesChangeListener {

        @Override
        public void onTimer1_Allgemein_abgelaufen() {
        }

        @Override
        public void onGet_State(JSONObject object_state) {
            try {
                JSONArray object_state_arry = object_state.optJSONArray("relays");

                for (int i = 0; i < ANZAHL_KANAELE; i++) {
                    if (object_state_arry != null) {
                        // Each element is read as text and parsed again. An array with fewer than
                        // two elements raises a JSONException, which is caught below and ends the
                        // loop.
                        String s = object_state_arry.getString(i);
                        if (s != null) {
                            JSONObject jsonObject = new JSONObject(s);

                            // optInt gives 0 for a missing key, so an entry without relay is
                            // treated as relay 0.
                            final int aktueller_Kanal = jsonObject.optInt("relay");
                            final int aktueller_status_des_Kanal = jsonObject.optInt("state");

                            // Relay numbers of 2 or more are skipped. The status object is chosen
                            // by the array position i, while the memory is keyed by the relay
                            // number the device reports.
                            if (aktueller_Kanal < ANZAHL_KANAELE) {
                                if (m_gesendeter_Status_Kanal[aktueller_Kanal] != (aktueller_status_des_Kanal))
                                    sende_Status(aktueller_status_des_Kanal, switchBoxD_Objekt_Kanal_Status[i]);

                                m_gesendeter_Status_Kanal[aktueller_Kanal] = aktueller_status_des_Kanal;
                            }
                        }
                    } else {
                        Logger.error(TAG_Class + "object_state_arry == null");
                    }
                }
            } catch (JSONException e) {
                Logger.error(TAG_Class + "object_state_arry == null");
            }
        }

        @Override
        public void onTimer_send_Status_abgelaufen() {
        }

        @Override
        public void onGet_Device_State(JSONObject object_device_state) {

        }
    }

    private void sende_Status(final int Wert_Int, final int index_Startobjekt) {
        // Device ID in arg1, object index in arg2, and the value as text in obj.
        m_Service_Blebox.get_Handler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_Blebox_send_Status, m_ID, index_Startobjekt, Integer.toString(Wert_Int)));
    }

    public void kommunikationsobjekt_empfangen(final String[] m_Inhalt, final boolean[] m_Inhalt_OK) {

        // Only one channel is handled per call: if channel 1's object is present, the method
        // returns before looking at channel 2.
        if (m_Inhalt_OK[switchBoxD_Objekt_Kanal_1_EIN_AUS]) {
            if (m_Inhalt[switchBoxD_Objekt_Kanal_1_EIN_AUS].equals("1")) {
                // The other relay is sent with its last reported state, which is -1 before the
                // first reply.
                set_Ein_Aus(1, m_gesendeter_Status_Kanal[1]);
            } else {
                set_Ein_Aus(0, m_gesendeter_Status_Kanal[1]);
            }
            return;
        }

        if (m_Inhalt_OK[switchBoxD_Objekt_Kanal_2_EIN_AUS]) {
            if (m_Inhalt[switchBoxD_Objekt_Kanal_2_EIN_AUS].equals("1")) {
                set_Ein_Aus(m_gesendeter_Status_Kanal[0], 1);
            } else {
                set_Ein_Aus(m_gesendeter_Status_Kanal[0], 0);
            }
        }
    }

    private void set_Ein_Aus(int aktueller_Kanal_1, int aktueller_Kanal_2) {
        try {
            // The body always names both relays; Gson turns it into a relays array of two objects,
            // each with relay, state and stateAfterRestart.
            final Sende send = new Sende();

            send.relays[0] = new RELAYS();
            send.relays[1] = new RELAYS();

            send.relays[0].relay = 0;
            send.relays[0].state = aktueller_Kanal_1;
            // stateAfterRestart carries the configured switch-on value of each channel.
            send.relays[0].stateAfterRestart = m_einschaltwert[0];

            send.relays[1].relay = 1;
            send.relays[1].state = aktueller_Kanal_2;
            send.relays[1].stateAfterRestart = m_einschaltwert[1];

            final String json = new Gson().toJson(send);

            getHandler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_HTTP_Post_set_Values, json));

        } catch (Exception e) {
            Logger.error(TAG_Class + "set ein aus   e:{}", String.valueOf(e));
        }
    }

    static class Sende {
        /**
         * Fixed at two entries, which set_Ein_Aus fills before serializing.
         */
        final RELAYS[] relays = {null, null};
    }

    /***
     * Inhalt mit Square Brakets "[...]"
     */
    @SuppressWarnings("unused")
    public static class RELAYS {
        RELAYS() {
        }

        @SuppressWarnings("unused")
        int relay = 0;//Kanalauswahl beim Put muss sie mit angegen werden

        @SuppressWarnings("unused")
        int state = 0; //Kanalstatus

        @SuppressWarnings("unused")
        int stateAfterRestart = 0; //Einschaltwert
    }
}
