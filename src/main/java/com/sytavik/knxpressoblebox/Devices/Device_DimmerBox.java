/*
 * Drives a dimmer over HTTP and mirrors its state onto eight communication objects, whose names,
 * types and flags are given by index in three parallel arrays. Incoming object values arrive in
 * kommunikationsobjekt_empfangen, which updates m_aktueller_Wert_0_255 and sends it through set_w
 * as a JSON post on the inherited handler. Relative dimming repeats a fixed step every 100 ms on
 * the general timer until a stop value arrives. State replies reach onGet_State, where
 * check_Status and the other check methods forward only changed values to the service handler.
 * Each set_w holds back status reports for 2 s.
 */
package com.sytavik.knxpressoblebox.Devices;

import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.*;
import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.os.Message;

import com.google.gson.Gson;
import com.sytavik.knxpressoblebox.R;
import com.sytavik.knxpressoblebox.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device_DimmerBox extends HTTP {


    private final String TAG_Class = "Device_DimmerBox : ";

    private static final Logger Logger = LoggerFactory.getLogger("");

    /**
     * Object indices, shared by the three arrays below and by the index arrays passed to
     * kommunikationsobjekt_empfangen. Indices 0 to 2 are inputs, and 3 to 7 are reported status.
     */
    private final int DIMMERBOX_Objekt_EIN_AUS = 0;
    private final int DIMMERBOX_Objekt_DIMM = 1;
    private final int DIMMERBOX_Objekt_WEISS = 2;
    private final int DIMMERBOX_Objekt_EIN_AUS_Status = 3;
    private final int DIMMERBOX_Objekt_WEISS_Status = 4;
    private final int DIMMERBOX_Objekt_Temperatur = 5;
    private final int DIMMERBOX_Objekt_Overload = 6;
    private final int DIMMERBOX_Objekt_Overheat = 7;

    /**
     * Positions in the parameter array. The switch-on value is a percent, and the dimming speed is
     * the time in seconds for a full ramp, as the step calculation shows.
     */
    private static final int dimmerBox_Parameter_IP_Adresse = 0;
    private static final int dimmerBox_Parameter_Dimmgeschwindigkeit = 1;
    private static final int dimmerBox_Parameter_Einschaltwert = 2;
    private static final int dimmerBox_Parameter_Time_update = 3;

    private static final int ZEIT_Schrittweite_dimmen = 100;

    private final int[] m_Objekt_Namen = {R.string.Objekt_dimmerBox_0,
            R.string.Objekt_dimmerBox_1,
            R.string.Objekt_dimmerBox_2,
            R.string.Objekt_dimmerBox_3,
            R.string.Objekt_dimmerBox_4,
            R.string.Objekt_dimmerBox_5,
            R.string.Objekt_dimmerBox_6,
            R.string.Objekt_dimmerBox_7};

    private final int[] m_Objekt_Typen = {
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT3,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT9,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1};

    private final int[] m_Objekt_Flags = {
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen};

    private final int m_ID;
    private final ServiceFramework m_Service_Blebox;
    private final String[] m_parameter;

    /**
     * Last values sent to the service. -1 and the empty strings match no reading from the device,
     * so the first reading of each counts as a change.
     */
    private int aktueller_Status_ein_aus = -1;
    private int m_aktueller_Wert_0_255 = -1;
    private int m_gesendeter_Status_ein_aus = -1;
    private int m_gesendeter_Status_weiss = -1;
    private int m_gesendeter_Status_Helligkeit = -1;
    private String m_gesendeter_Status_Temperatur = "";
    private String m_gesendeter_Status_Overload = "";
    private String m_gesendeter_Status_Overheat = "";
    /**
     * Dimming state: the step added per 100 ms, and a float accumulator so that fractional steps
     * add up instead of being lost in the int brightness.
     */
    private float m_dimmschritte_in_x_ms = -1;
    private float m_aktueller_Wert_waehrend_dimmen = -1;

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

    public Device_DimmerBox(ServiceFramework Service_Blebox, int ID, String[] m_parameter) {
        super(m_parameter[dimmerBox_Parameter_IP_Adresse], m_parameter[dimmerBox_Parameter_Time_update], "dimmer");

        set_DevicesChangeListener(new Listener_dimmerBox());

        m_ID = ID;
        this.m_parameter = m_parameter;
        m_Service_Blebox = Service_Blebox;

        getHandler().sendEmptyMessage(WHAT__Blebox________nach_HTTP_Get_Light_State);
    }


    /**
     * wird alle 100 ms ausgeführt um das Dimmen zu verwirklichen
     */
    private void aktueller_Wert_um_Schrittweite_x_ms_erhoehen() {

        // Adds one step to the float and truncates it into the brightness, e.g. 100.0 + 12.8 gives
        // 112.8 and 112. The floor of 1 keeps a downward ramp from switching the light off; the
        // ceiling of 255 is applied in set_w. The timer is restarted on every step, so the ramp
        // runs until stop_Timer1_Allgemein.
        m_aktueller_Wert_0_255 = (int) (m_aktueller_Wert_waehrend_dimmen = m_aktueller_Wert_waehrend_dimmen + m_dimmschritte_in_x_ms);

        if (m_aktueller_Wert_0_255 < 1) {
            m_aktueller_Wert_0_255 = 1;
        }

        set_w();
        start_Timer1_Allgemein(ZEIT_Schrittweite_dimmen);
    }

    private void sende_Status(final String Wert_String, final int index_Startobjekt) {

        // The message carries the device ID in arg1, the object index in arg2 and the value text
        // as obj.
        m_Service_Blebox.get_Handler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_Blebox_send_Status, m_ID, index_Startobjekt, Wert_String));
    }

    private void check_Status() {
        try {
            // Reports only when no ramp is running, the brightness differs from the last report
            // and no status hold from set_w is pending. This keeps intermediate values from being
            // reported during dimming or just after a set.
            if (!is_Timer1_Allgemein_run() && m_gesendeter_Status_weiss != m_aktueller_Wert_0_255 && !getHandler().hasMessages(WHAT__Blebox________nach_Timer_Status)) {

                if (m_aktueller_Wert_0_255 == 0) {
                    aktueller_Status_ein_aus = 0;
                } else {
                    aktueller_Status_ein_aus = 1;
                }

                String s;

                if (m_gesendeter_Status_Helligkeit != m_aktueller_Wert_0_255) {
                    s = Integer.toString(m_aktueller_Wert_0_255);
                    sende_Status(s, DIMMERBOX_Objekt_WEISS_Status);
                }

                if (m_gesendeter_Status_ein_aus != aktueller_Status_ein_aus) {
                    s = Integer.toString(aktueller_Status_ein_aus);
                    sende_Status(s, DIMMERBOX_Objekt_EIN_AUS_Status);
                }

                // All three memories are updated even when nothing was sent, so the next call
                // compares against this brightness.
                m_gesendeter_Status_weiss = m_aktueller_Wert_0_255;
                m_gesendeter_Status_ein_aus = aktueller_Status_ein_aus;
                m_gesendeter_Status_Helligkeit = m_aktueller_Wert_0_255;
            }
        } catch (Exception e) {
                Logger.error(TAG_Class + "Fehler bei Check Status  e:{}", e.toString());
        }
    }

    /**
     * When the flag changes, the status is sent and set_w(true) posts the current brightness with
     * overloaded and overheated set to false.
     */
    private void check_Overloaded(final boolean overloaded) {

        String s;

        if (overloaded) {
            s = "1";
        } else {
            s = "0";
        }

        if (!m_gesendeter_Status_Overload.equals(s)) {
            sende_Status(s, DIMMERBOX_Objekt_Overload);
            set_w(true);
        }

        m_gesendeter_Status_Overload = s;
    }


    /**
     * Works the same way as check_Overloaded, but for the overheat flag and object 7.
     */
    private void check_Overheated(final boolean overheated) {
        String s;

        if (overheated) {
            s = "1";
        } else {
            s = "0";
        }

        if (!m_gesendeter_Status_Overheat.equals(s)) {
            sende_Status(s, DIMMERBOX_Objekt_Overheat);
            set_w(true);
        }

        m_gesendeter_Status_Overheat = s;
    }

    private void check_Temperatur(final String temperatur) {
        // The temperature is forwarded as the text the device returned, with no conversion. An
        // empty string from a missing key matches the initial value and is not sent.
        if (!m_gesendeter_Status_Temperatur.equals(temperatur)) {
            sende_Status(temperatur, DIMMERBOX_Objekt_Temperatur);
        }
        m_gesendeter_Status_Temperatur = temperatur;
    }

    public void kommunikationsobjekt_empfangen(final String[] m_Inhalt, final boolean[] m_Inhalt_OK) {
        // Objects are handled in the order on, dim, white. Several can be set in one call, and a
        // later one overrides the brightness set by an earlier one.
        if (m_Inhalt_OK[DIMMERBOX_Objekt_EIN_AUS]) {
            if (m_Inhalt[DIMMERBOX_Objekt_EIN_AUS].equals("1")) {
                try {
                    // The switch-on value is a percent of 255 in integer math, e.g. 50 gives 12750
                    // / 100 = 127. An unreadable parameter falls back to full brightness.
                    m_aktueller_Wert_0_255 = (255 * Integer.parseInt(m_parameter[dimmerBox_Parameter_Einschaltwert])) / 100;
                } catch (Exception e) {
                        Logger.error(TAG_Class + "Fehler bei Einschaltwerte ist was verkehrt   e:{}", String.valueOf(e));
                    m_aktueller_Wert_0_255 = 255;
                }
            } else {
                m_aktueller_Wert_0_255 = 0;
            }
            set_w();
        }

        if (m_Inhalt_OK[DIMMERBOX_Objekt_DIMM]) {
            try {
                // The ramp starts from the brightness before this command.
                m_aktueller_Wert_waehrend_dimmen = m_aktueller_Wert_0_255;

                switch (m_Inhalt[DIMMERBOX_Objekt_DIMM]) {
                    case "9":
                        m_aktueller_Wert_0_255 = 255;
                        // The step per 100 ms makes the full range take the configured seconds,
                        // e.g. 2 gives 25600 / 2000 = 12.8, or 20 steps. The first step runs at
                        // once and starts from the accumulator, so it replaces the 255 set above.
                        m_dimmschritte_in_x_ms = (256 * 100) / (Float.parseFloat(m_parameter[dimmerBox_Parameter_Dimmgeschwindigkeit]) * 1000);
                        aktueller_Wert_um_Schrittweite_x_ms_erhoehen();
                        break;

                    case "1":
                        // Ramping down is not started when the dimmer is already off.
                        if (m_aktueller_Wert_0_255 != 0) {
                            m_dimmschritte_in_x_ms = (256 * 100) / (Float.parseFloat(m_parameter[dimmerBox_Parameter_Dimmgeschwindigkeit]) * 1000);
                            m_dimmschritte_in_x_ms = m_dimmschritte_in_x_ms * -1;
                            aktueller_Wert_um_Schrittweite_x_ms_erhoehen();
                        }
                        break;

                    case "8":
                    case "0":

                        // 8 and 0 stop the ramp and leave the last brightness in place; other
                        // values do nothing.
                        stop_Timer1_Allgemein();
                        break;
                }
            } catch (Exception e) {
                    Logger.error(TAG_Class + "Dimmzeit nicht OK:{}   e:", m_parameter[dimmerBox_Parameter_Dimmgeschwindigkeit], e);
            }
        }

        if (m_Inhalt_OK[DIMMERBOX_Objekt_WEISS]) {
            try {
                // Absolute brightness. Values above 255 are cut to 255 in set_w, and an unparsable
                // value is only logged.
                m_aktueller_Wert_0_255 = Integer.parseInt(m_Inhalt[DIMMERBOX_Objekt_WEISS]);
                set_w();
            } catch (Exception e) {
                    Logger.error(TAG_Class + "set Weiss Wert:{}   e:", m_Inhalt[DIMMERBOX_Objekt_WEISS], e);
            }
        }
    }

    private void set_w() {
        set_w(false);
    }

    private void set_w(final boolean force_update) {

        if (m_aktueller_Wert_0_255 > 255) {
            m_aktueller_Wert_0_255 = 255;
        }

        try {
            final Sende send = new Sende();

            send.dimmer = new DIMMER();

            // Without force_update, both flags keep their default of true in the JSON, because
            // Gson writes every field.
            send.dimmer.loadType = 7;
            send.dimmer.desiredBrightness = m_aktueller_Wert_0_255;

            if (force_update) {
                send.dimmer.overheated = false;
                send.dimmer.overloaded = false;
            }
            final String json = new Gson().toJson(send);

            getHandler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_HTTP_Post_set_Values, json));

            // Statusabfrage erst 2 s nach dem letzten Setzen erlauben
            getHandler().removeMessages(WHAT__Blebox________nach_Timer_Status);
            getHandler().sendEmptyMessageDelayed(WHAT__Blebox________nach_Timer_Status, 2000);

        } catch (Exception e) {
            Logger.error(TAG_Class + "set rgbw   e:{}", String.valueOf(e));
        }
    }

    /**
     * Gson maps this to a top-level dimmer key holding the fields of DIMMER.
     */
    static class Sende {
        DIMMER dimmer;
    }

    @SuppressWarnings("unused")
    public static class DIMMER {
        DIMMER() {
        }

        @SuppressWarnings("unused")
        int loadType = 3;

        @SuppressWarnings("unused")
        boolean overloaded = true;

        @SuppressWarnings("unused")
        boolean overheated = true;

        @SuppressWarnings("unused")
        int desiredBrightness;
    }

    private class Listener_dimmerBox implements DevicesChangeListener {

        @Override
        public void onTimer_send_Status_abgelaufen() {
            check_Status();
        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {
            aktueller_Wert_um_Schrittweite_x_ms_erhoehen();
        }

        @Override
        public void onGet_State(JSONObject object_state) {

            try {
                // The brightness comes from the nested dimmer object. It is stored before
                // check_Status, so that check compares the device's own value.
                String s = object_state.optString("dimmer");
                JSONObject jsonObject = new JSONObject(s);

                m_aktueller_Wert_0_255 = Integer.parseInt(jsonObject.optString("desiredBrightness"));

                check_Status();

                check_Overloaded(Boolean.parseBoolean(jsonObject.optString("overloaded")));
                check_Overheated(Boolean.parseBoolean(jsonObject.optString("overheated")));
                check_Temperatur(jsonObject.optString("temperature"));

            } catch (JSONException e) {
                    Logger.error(TAG_Class + "Fehler bei analysieren vom JSON e:{}", String.valueOf(e));
            }

        }

        @Override
        public void onGet_Device_State(JSONObject object_device_state) {

        }
    }
}
