/*
 * Drives a single white channel of a light device from three KNX-style inputs (on/off, relative
 * dimming, absolute 0..255 level) and reports on/off and brightness back as two status objects.
 * Inputs arrive through kommunikationsobjekt_empfangen. It updates m_weiss_aktueller_Wert and
 * calls set_w, which posts a JSON command to the inherited HTTP thread. Polled state and POST
 * replies come back through the inner listener's onGet_State, which stores the device's white
 * level and calls check_Status. check_Status sends statuses to the service handler only when no
 * dim is running and the 2 s timer that set_w restarts has expired, so statuses follow the settled
 * level rather than each command.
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

public class Device_wLightBoxS extends HTTP {

    private static final Logger Logger = LoggerFactory.getLogger("");

    private final String TAG_Class = "Device_wLightBoxS : ";

    // KO Paramter
    private final static int wLightBox_Parameter_IP_Adresse = 0;
    /**
     * Indices into the constructor's parameter array. Index 1 is a dim time in seconds, multiplied
     * by 1000 before the table lookup. Index 2 is a switch-on level in percent. Index 3 is the
     * update interval passed to HTTP in seconds.
     */
    private final static int wLightBox_Parameter_Dimmgeschwindigkeit = 1;
    private final static int wLightBox_Parameter_Einschaltwert = 2;
    private final static int wLightBox_Parameter_Time_update = 3;

    // Objekt-Namen
    private final int wLightBox_Objekt_EIN_AUS = 0;
    /**
     * Objects 0 to 2 are inputs read from Werte and Werte_geaendert, and objects 3 and 4 are the
     * status outputs passed to sende_Status. The name, type and flag arrays below are parallel and
     * use the same index.
     */
    private final int wLightBox_Objekt_DIMM = 1;
    private final int wLightBox_Objekt_WEISS = 2;

    private final int wLightBox_Objekt_EIN_AUS_Status = 3;
    private final int wLightBox_Objekt_WEISS_Status = 4;

    private final int[] m_Objekt_Namen = new int[]{R.string.Objekt_wLightBoxS_0,
            R.string.Objekt_wLightBoxS_1,
            R.string.Objekt_wLightBoxS_2,
            R.string.Objekt_wLightBoxS_3,
            R.string.Objekt_wLightBoxS_4};

    private final int[] m_Objekt_Typen = new int[]{OBJEKT_TYPE_DPT1,OBJEKT_TYPE_DPT3,OBJEKT_TYPE_DPT5,OBJEKT_TYPE_DPT1,OBJEKT_TYPE_DPT5};
    private final int[] m_Objekt_Flags = new int[]{
            KOMMUNIKATIONS_help_schreiben                       // Beschreibung: Licht EIN-AUS, Empfangen          -> Type = Bit
            ,KOMMUNIKATIONS_help_schreiben                      // Beschreibung: Licht DIMM Empfangen              -> Type = 4-Bit Dimm
            ,KOMMUNIKATIONS_help_schreiben                      // Beschreibung: Licht WEISS, Empfangen            -> Type = 1-Oktet
            ,KOMMUNIKATIONS_help_lesen                          // Beschreibung: Licht EIN-AUS, Senden Status      -> Type = Bit
            ,KOMMUNIKATIONS_help_lesen};                        // Beschreibung: Licht WEISS, Senden Status        -> Type = 1-Oktet

    private final int m_ID;

    private final ServiceFramework m_Service_Blebox;
    private final String[] m_parameter;

    /**
     * Current white level 0..255, as last commanded or read from the device. While a dim runs it
     * holds the dim target (1 or 255), not the actual level.
     */
    private int m_weiss_aktueller_Wert = -1;

    /**
     * Last values sent as status. The -1 start differs from any 0..255 level read from the device,
     * so the first check after a read sends both statuses.
     */
    private int m_gesendeter_Status_ein_aus = -1;
    private int m_gesendeter_Status_weiss = -1;
    private int m_gesendeter_Status_Helligkeit = -1;

    /**
     * Level at the moment a dim started; berechne_Stop_dimmen measures the stop position from it.
     */
    private int m_wert_dimmen_gestartet_weiss = -1;
    /**
     * Cached DIMMZEIT index, -1 until the first dim command. The index itself is sent as
     * fadeSpeed, while m_dimmzeit_in_ms keeps the table value at that index for the stop
     * calculation.
     */
    private int m_dimmzeit = -1;
    private int m_dimmzeit_in_ms = 0;
    /**
     * Wall-clock start of a running dim in ms. A value of 0 means no dim is running, and
     * check_Status sends nothing while it is non-zero.
     */
    private long m_time_start_dimmen = 0;

    // 1000 = 1 Sekunde
    private static final int[] DIMMZEIT = {3614720, 3073024, 2710528, 2593792, 2453504,
            2320384,
            2195456,
            2135040, 2076672, 2070528,
            2019328,
            2013184, 1953792, 1904640, 1903616,
            1851392, 1800192, 1752064, 1751040,
            1703936,
            1656832,
            1613824, 1611776, 1568768, 1525760, 1486848,
            1483776, 1445888, 1406976, 1372160,
            1368064, 1334272, 1297408, 1266688,
            1262592, 1231872, 1198080, 1165312,
            1138688, 1133568, 1107968, 1077248,
            1047552, 1018880, 996352, 969728, 942080,
            923648, 916480, 898048,
            873472, 860160, 832512, 825344, 809984, 787456, 765952, 752640,
            744448, 731136, 711680, 691200, 679936,
            672768, 661504, 643072, 625664, 616448,
            608256, 599040, 582656, 566272, 550912, 542720, 535552,
            528384, 514048, 499712, 485376, 480256,
            472064, 466944, 453632, 441344, 429056,
            424960, 416768, 412672,
            401408, 390144, 379904, 376832, 368640,
            366592, 356352, 346112, 336896, 327680, 325632
            , 318464, 308224, 299008, 290816, 316416, 282624, 281600,
            274432, 273408, 266240, 259072, 251904, 244736, 244736, 237568, 237568, 230400, 224256, 218112
            , 211968, 206848, 205824, 200704, 199680, 195584, 189440,
            184320, 178176, 175104, 174080, 169984, 168960, 164864, 160768, 155648, 151552, 148480, 146432
            , 144384, 142336, 139264, 136192, 132096, 128000, 125952, 125952,
            123904, 122880, 121856, 120832, 118784, 117760, 115712, 114688, 111616, 111616
            , 108544, 108544, 105472, 105472, 102400, 100352, 99328,
            97280, 96256, 94208, 93184, 91136, 88064, 84992, 81920
            , 79872, 77824, 75776, 73728, 71680, 69632, 67584, 65536, 63488
            , 61440, 59392, 57344, 55296, 53248, 51200, 49152
            , 47104, 45056, 43008, 40960, 38912, 36864, 34816, 32768
            , 30720, 28672, 26624, 24576, 22528, 20480, 18432
            , 16384, 15360, 14336, 13312, 12288, 11264, 10240, 9216, 8192
            , 7168, 6144, 5120, 4096, 3584, 3072
            , 2736, 2560, 2304, 2048, 1845, 1792, 1710, 1640, 1536, 1435
            , 1368, 1280, 1197, 1026, 855, 768, 684, 615, 513, 441
            , 384, 342, 309, 258, 222, 183, 156, 120, 105, 93, 75, 63, 48
            , 39, 24, 21, 12, 9, 6, 0};

    /**
     * Parameter 0 is the device address and parameter 3 the poll interval. The type "light" makes
     * HTTP use the /api/light/state and /api/light/set paths. The listener is set before the first
     * request is queued because the HTTP thread calls it while handling that request.
     */
    public Device_wLightBoxS(ServiceFramework Service_Blebox, int ID, String[] parameter) {

        // BlE Light Weiss

        // parameter[0] = IP-Adresse
        super(parameter[0],parameter[3],"light");

        //////////////////////////////////////////////////////////////////////////////////////////////////
        set_DevicesChangeListener(new Listener_wLightBoxS());
        //////////////////////////////////////////////////////////////////////////////////////////////////

        m_ID = ID;
        m_parameter = parameter;
        m_Service_Blebox = Service_Blebox;

        // This first handled message is also what arms periodic polling in HTTP.
        getHandler().sendEmptyMessage(WHAT__Blebox________nach_HTTP_Get_Light_State); // In erstem Durchgang Status abfragen
    }

    /**
     * These getters return the arrays themselves, indexed by object number.
     */
    public int[] get_Objekt_Namen()
    {
        return m_Objekt_Namen;
    }

    public int[] get_Objekt_Typen()
    {
        return m_Objekt_Typen;
    }
    public int[] get_Objekt_Flags()
    {
        return m_Objekt_Flags;
    }

    public int get_ID()
    {
        return m_ID;
    }

    /**
     * Posts the value as a decimal string to the service handler, with this device's ID as arg1
     * and the status object index as arg2.
     */
    private void sende_Status(int Wert, int Objekt)
    {
        m_Service_Blebox.get_Handler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_Blebox_send_Status, m_ID, Objekt,Integer.toString(Wert)));
    }

    /**
     * Reports the settled level. Nothing is sent while a dim runs, while the status timer from
     * set_w is pending, or when the level equals the last sent one. On/off is derived as 0 for
     * level 0 and 1 otherwise, so going from 100 to 180 sends only the brightness status, while
     * going from 0 to 180 sends both.
     */
    private void check_Status() {

        if (m_time_start_dimmen == 0) {
            if (m_gesendeter_Status_weiss != m_weiss_aktueller_Wert &&
                    (!getHandler().hasMessages(WHAT__Blebox________nach_Timer_Status))) {
                int ein_aus;

                if(m_weiss_aktueller_Wert == 0)
                    ein_aus = 0;
                else
                    ein_aus = 1;


                if (m_gesendeter_Status_Helligkeit != m_weiss_aktueller_Wert)
                    sende_Status(m_weiss_aktueller_Wert, wLightBox_Objekt_WEISS_Status);

                if (m_gesendeter_Status_ein_aus != ein_aus)
                    sende_Status(ein_aus, wLightBox_Objekt_EIN_AUS_Status);

                 m_gesendeter_Status_weiss = m_weiss_aktueller_Wert;
                 m_gesendeter_Status_ein_aus = ein_aus;
                 m_gesendeter_Status_Helligkeit = m_weiss_aktueller_Wert;

            }
        }
    }

    /**
     * Handles changed inputs in a fixed order: on/off, then dimming, then absolute level. If
     * several change in one call, each later one overwrites m_weiss_aktueller_Wert and sends its
     * own command.
     */
    public void kommunikationsobjekt_empfangen(String[] Werte, boolean[] Werte_geaendert) {

        if (Werte_geaendert[wLightBox_Objekt_EIN_AUS])
        {
            // Only the string "1" switches on; any other value sets level 0.
            if(Werte[wLightBox_Objekt_EIN_AUS].equals("1")) {
                try {
                    // Scales the switch-on percentage to 0..255 in integer math, e.g. 50 gives
                    // 50*255/100 = 127. Values above 100 are clamped in set_w, and a missing or
                    // non-numeric parameter falls back to 255.
                    m_weiss_aktueller_Wert = Integer.parseInt(m_parameter[wLightBox_Parameter_Einschaltwert])*255/100;
                }
                catch (Exception e)
                {
                    Logger.error(TAG_Class + "Fehler bei Einschaltwerte ist was verkehrt   e:{}", String.valueOf(e));
                    m_weiss_aktueller_Wert = 255;
                }
            }
            else
                m_weiss_aktueller_Wert = 0;

            // Sent with set_w's default fadeSpeed of 255.
            set_w();

        }

        if (Werte_geaendert[wLightBox_Objekt_DIMM]) {

            try {
                // The dim time is looked up once and cached. For example, parameter 2 gives 2000,
                // and the first entry not above it is 1845. Since 2048 is nearer (48 vs 155), the
                // index of 2048 is kept.
                if(m_dimmzeit == -1)
                    m_dimmzeit = find_best_dimmzeit_index(Integer.parseInt(m_parameter[wLightBox_Parameter_Dimmgeschwindigkeit])*1000);
            } catch (Exception e) {
                Logger.error(TAG_Class + "Dimmzeit nicht OK:{}   e:", m_parameter[wLightBox_Parameter_Dimmgeschwindigkeit],e);
                // Any exception from parsing or the lookup selects table index 211 and its
                // duration. Because m_dimmzeit is then no longer -1, the lookup is not retried.
                m_dimmzeit = 211;
                m_dimmzeit_in_ms = DIMMZEIT[m_dimmzeit];
            }

            // Only the codes 1, 9, 0 and 8 are handled; any other step code changes nothing.
            switch (Werte[wLightBox_Objekt_DIMM]) {
                case "1":   //  Dunkler dimmen

                    // Ignored when off, so a down command does not switch the light on.
                    if(m_weiss_aktueller_Wert == 0)
                        break;

                    starte_dimmen();
                    // A target of 1 rather than 0 keeps the light on at the bottom of the fade.
                    // The device fades at speed m_dimmzeit, and a later stop computes where the
                    // fade is.
                    m_weiss_aktueller_Wert = 1;
                    set_w(m_dimmzeit);
                    break;


                case "9":   //  Heller dimmen
                    // Records the start level and time before the target is overwritten, then
                    // fades toward 255.
                    starte_dimmen();
                    m_weiss_aktueller_Wert = 255;
                    set_w(m_dimmzeit);
                    break;

                case "8":
                case "0":   //  Dimmen stoppen

                    // Acts only if a dim is running. The fraction is elapsed time over the table
                    // duration, and m_weiss_aktueller_Wert still holds the dim target here.
                    if (m_time_start_dimmen != 0) {
                        float fraction = (float) (System.currentTimeMillis() - m_time_start_dimmen)
                                / m_dimmzeit_in_ms;

                        m_weiss_aktueller_Wert = berechne_Stop_dimmen(
                                m_wert_dimmen_gestartet_weiss, m_weiss_aktueller_Wert, fraction);

                        // Replaces the running fade target with the computed level, using the
                        // default speed.
                        set_w();
                    }
                    // Clearing the start time lets check_Status report again.
                    m_time_start_dimmen = 0;
                    break;

            }
        }

        // 0 = AUS
        // 255 = 100% Hell
        if (Werte_geaendert[wLightBox_Objekt_WEISS]) {
            // The absolute level is used as is and values above 255 are clamped in set_w. A
            // non-numeric value is only logged and leaves the level unchanged.
            try {
                m_weiss_aktueller_Wert = Integer.parseInt(Werte[wLightBox_Objekt_WEISS]);
                set_w();
            }
            catch (Exception e)
            {
                Logger.error(TAG_Class + "set Weiss Wert:{}   e:",Werte[wLightBox_Objekt_WEISS],e);
            }
        }
    }

    /**
     * Scans DIMMZEIT for the first entry not above the requested time, then picks between it and
     * the entry before it, whichever is nearer. Ties go to the earlier entry. The chosen duration
     * is stored in m_dimmzeit_in_ms and its index is returned.
     */
    private int find_best_dimmzeit_index(int dimmzeit) {

        int i = 0;

        // 1000 = 1 Sekunde
        for (; i < DIMMZEIT.length; i++) {
            if (DIMMZEIT[i] <= dimmzeit) {
                break;
            }
        }

        // m_dimmzeit_in_ms is the time of the returned index.
        if (Math.abs(dimmzeit - DIMMZEIT[i]) < Math.abs(dimmzeit - DIMMZEIT[i-1]))
            m_dimmzeit_in_ms = DIMMZEIT[i];
        else
            m_dimmzeit_in_ms = DIMMZEIT[--i];
        return i;

    }

    /**
     * Must run before m_weiss_aktueller_Wert is overwritten with the dim target, since it records
     * the current level as the start.
     */
    private void starte_dimmen() {
        m_wert_dimmen_gestartet_weiss = m_weiss_aktueller_Wert;
        m_time_start_dimmen = System.currentTimeMillis();
    }


    /**
     * Sends the current level with fadeSpeed 255.
     */
    private void set_w()
    {
        set_w(255);
    }

    /**
     * Builds the light object with fadeSpeed and desiredColor as a two-digit lowercase hex string,
     * e.g. 10 becomes "0a" and 255 becomes "ff", and posts its JSON to the HTTP thread.
     */
    private void set_w(int dimmzeit)
    {
        if(m_weiss_aktueller_Wert > 255)
            m_weiss_aktueller_Wert = 255;

        try {
            String Wert = "00" + Long.toHexString(m_weiss_aktueller_Wert);
            // Keeps the last two hex digits so values under 16 get a leading zero.
            Wert = Wert.substring(Wert.length() - 2);

            LIGHT light = new LIGHT();
            Sende sende = new Sende();
            sende.light = light;
            light.fadeSpeed = dimmzeit;
            light.desiredColor = Wert;


            Gson gson = new Gson();
            String json = gson.toJson(sende);

            getHandler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_HTTP_Post_set_Values, json));

            // Removing first leaves a single pending check 2 s after the latest command, so
            // repeated commands keep postponing check_Status.
            getHandler().removeMessages(WHAT__Blebox________nach_Timer_Status);
            getHandler().sendEmptyMessageDelayed(WHAT__Blebox________nach_Timer_Status,2000); // Status nach 2 s pruefen
        } catch (Exception e) {
            Logger.error(TAG_Class + "set rgbw   e:{}", String.valueOf(e));
        }
    }

    /**
     * Estimates the level at a stop by adding the full 0..255 range scaled by fraction. Dimming up
     * from 55 at fraction 0.4 gives 55 + (int)(255*0.4) = 157. Dimming down from 200 turns target
     * 1 into 1 - 255 = -254, so fraction 0.5 gives 200 - 127 = 73. Results below 1 become 1, and
     * results above 255 are left to set_w's clamp.
     */
    private int berechne_Stop_dimmen(int Start_Wert, int Ziel_Wert, float fraction) {

        if(Start_Wert > Ziel_Wert)
        {
            if(Start_Wert == 0)
                return 0;

            Ziel_Wert = Ziel_Wert - 255;
        }

        int ergebnis_Wert = Start_Wert + (int) (Ziel_Wert * fraction);

        if (ergebnis_Wert < 1)
            return 1;
        else
            return ergebnis_Wert;
    }

    /**
     * Callbacks run on the HTTP handler thread. The device-state and general-timer callbacks are
     * left empty.
     */
    private class Listener_wLightBoxS implements DevicesChangeListener {

        /**
         * Fires 2 s after the last set_w, unless a newer command restarted the timer.
         */
        @Override
        public void onTimer_send_Status_abgelaufen() {
            check_Status();
        }

        /**
         * Handles both polled state and the reply to a POST. It parses desiredColor from the
         * "light" object as hex and keeps its lowest byte as the white level. A non-hex
         * desiredColor throws NumberFormatException, which is not caught here but logged by the
         * calling HTTP code.
         */
        @Override
        public void onGet_State(JSONObject JSON) {
            //{"light":{"desiredColor":"f8fa960","fadeSpeed":3360}}
            String str;


            str = JSON.optString("light");

            try {
                JSON = new JSONObject(str);
                long aktueller_LichtWert = Long.parseLong(JSON.optString("desiredColor"), 16);
                m_weiss_aktueller_Wert = (int) (aktueller_LichtWert & 0xff);

                check_Status();

            } catch (JSONException e) {
                Logger.error(TAG_Class + "Fehler bei analysieren vom JSON e:{}", String.valueOf(e));
            }
        }

        @Override
        public void onGet_Device_State(JSONObject JSON) {

        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {

        }
    }

    /**
     * Gson serializes these fields by name as the POST body shape; set_w always overwrites the
     * default desiredColor.
     */
    public static class LIGHT {
        int fadeSpeed;
        String desiredColor = "ff";

        LIGHT() {}
    }

    static class Sende {
        LIGHT light;

    }


}
