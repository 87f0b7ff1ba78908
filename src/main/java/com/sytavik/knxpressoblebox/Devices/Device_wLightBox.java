/*
 * Drives an RGBW LED dimmer over HTTP from bus communication objects and reports its state back on
 * status objects. Received on/off, relative dimming, brightness and single-channel values are
 * packed into a 32-bit hex colour with a fade speed, turned into JSON by Gson and queued on the
 * inherited handler for an HTTP post. Each post restarts a 2-second status timer. When the timer
 * ends, or a state read comes in through the listener, check_Status compares the channels with the
 * last reported values and posts the changed ones to the service handler. The methods share the
 * current channel values, the last reported values, a saved colour, and the start values and start
 * time of a running fade; while a fade runs, status reports wait until a stop command ends it.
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

/**
 * Extends HTTP, which supplies the handler used for the state read, the post and the status timer,
 * and which calls the listener set in the constructor.
 */
public class Device_wLightBox extends HTTP {
    private static final Logger Logger = LoggerFactory.getLogger("");
    private final String TAG_Class = "Check_Device : ";

    // Dimmzeiten in ms, absteigend sortiert; der Index wird als fadeSpeed gesendet
    private static final int DIMMZEIT[]={3614720, 3073024, 2710528, 2593792, 2453504, 2320384, 2195456, 2135040,
            2076672, 2070528, 2019328, 2013184, 1953792, 1904640, 1903616, 1851392,
            1800192, 1752064, 1751040, 1703936, 1656832, 1613824, 1611776, 1568768,
            1525760, 1486848, 1483776, 1445888, 1406976, 1372160, 1368064, 1334272,
            1297408, 1266688, 1262592, 1231872, 1198080, 1165312, 1138688, 1133568,
            1107968, 1077248, 1047552, 1018880, 996352, 969728, 942080, 923648,
            916480, 898048, 873472, 860160, 832512, 825344, 809984, 787456,
            765952, 752640, 744448, 731136, 711680, 691200, 679936, 672768,
            661504, 643072, 625664, 616448, 608256, 599040, 582656, 566272,
            550912, 542720, 535552, 528384, 514048, 499712, 485376, 480256,
            472064, 466944, 453632, 441344, 429056, 424960, 416768, 412672,
            401408, 390144, 379904, 376832, 368640, 366592, 356352, 346112,
            336896, 327680, 325632, 318464, 308224, 299008, 290816, 316416,
            282624, 281600, 274432, 273408, 266240, 259072, 251904, 244736,
            244736, 237568, 237568, 230400, 224256, 218112, 211968, 206848,
            205824, 200704, 199680, 195584, 189440, 184320, 178176, 175104,
            174080, 169984, 168960, 164864, 160768, 155648, 151552, 148480,
            146432, 144384, 142336, 139264, 136192, 132096, 128000, 125952,
            125952, 123904, 122880, 121856, 120832, 118784, 117760, 115712,
            114688, 111616, 111616, 108544, 108544, 105472, 105472, 102400,
            100352, 99328, 97280, 96256, 94208, 93184, 91136,
            88064, 84992, 81920, 79872, 77824, 75776, 73728,
            71680, 69632, 67584, 65536, 63488, 61440, 59392,
            57344, 55296, 53248, 51200, 49152, 47104, 45056,
            43008, 40960, 38912, 36864, 34816, 32768, 30720,
            28672, 26624, 24576, 22528, 20480, 18432, 16384,
            15360, 14336, 13312, 12288, 11264, 10240, 9216,
            8192, 7168, 6144, 5120, 4096, 3584, 3072,
            2736, 2560, 2304, 2048, 1845, 1792, 1710,
            1640, 1536, 1435, 1368, 1280, 1197, 1026,
            855, 768, 684, 615, 513, 441, 384,
            342, 309, 258, 222, 183, 156, 120,
            105, 93, 75, 63, 48, 39, 24,
            21, 12, 12, 6, 0};

    /**
     * Positions in the parameter array given to the constructor. The switch-on values are read as
     * percentages and the fade time as seconds, going by how kommunikationsobjekt_empfangen
     * converts them.
     */
    static final int wLightBox_Parameter_IP_Adresse = 0;
    private static final int wLightBox_Parameter_Dimmgeschwindigkeit = 1;
    private static final int wLightBox_Parameter_Einschaltwert_rot = 2;
    private static final int wLightBox_Parameter_Einschaltwert_gruen = 3;
    private static final int wLightBox_Parameter_Einschaltwert_blau = 4;
    private static final int wLightBox_Parameter_Einschaltwert_weiss = 5;
    private static final int wLightBox_Parameter_Time_update = 6;

    /**
     * Objects 0 to 6 are commands. Their numbers index the strings and booleans arrays passed to
     * kommunikationsobjekt_empfangen.
     */
    private final int wLightBox_Objekt_EIN_AUS = 0;
    private final int wLightBox_Objekt_DIMM = 1;
    private final int wLightBox_Objekt_Helligkeit = 2;
    private final int wLightBox_Objekt_ROT = 3;
    private final int wLightBox_Objekt_GRUEN = 4;
    private final int wLightBox_Objekt_BLAU = 5;
    private final int wLightBox_Objekt_WEISS = 6;

    /**
     * Objects 7 to 12 are status objects. Their numbers go out as arg2 through sende_Status.
     */
    private final int wLightBox_Objekt_EIN_AUS_Status = 7;
    private final int wLightBox_Objekt_Helligkeit_Status = 8;
    private final int wLightBox_Objekt_ROT_Status = 9;
    private final int wLightBox_Objekt_GRUEN_Status = 10;
    private final int wLightBox_Objekt_BLAU_Status = 11;
    private final int wLightBox_Objekt_WEISS_Status = 12;

    /**
     * The name, type and flag arrays run in parallel, so the entry at one index describes the same
     * object in all three; an object added or moved must change all three arrays the same way.
     */
    private final int[] m_Objekt_Namen = {
            R.string.Objekt_wLightBox_0,
            R.string.Objekt_wLightBox_1,
            R.string.Objekt_wLightBox_2,
            R.string.Objekt_wLightBox_3,
            R.string.Objekt_wLightBox_4,
            R.string.Objekt_wLightBox_5,
            R.string.Objekt_wLightBox_6,
            R.string.Objekt_wLightBox_7,
            R.string.Objekt_wLightBox_8,
            R.string.Objekt_wLightBox_9,
            R.string.Objekt_wLightBox_10,
            R.string.Objekt_wLightBox_11,
            R.string.Objekt_wLightBox_12
    };
    /**
     * The command side has a DPT1 switch, a DPT3 relative dim and DPT5 byte values; the status
     * side mirrors them without the dim object.
     */
    private final int[] m_Objekt_Typen = {
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT3,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5
    } ;
    /**
     * Command objects carry the write flag and status objects the read flag, in the same order as
     * the objects above.
     */
    private final int[] m_Objekt_Flags = {
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
    };
    public int[] get_Objekt_Namen() {
        return m_Objekt_Namen;
    }

    public int[] get_Objekt_Typen() {
        return m_Objekt_Typen;
    }

    public int[] get_Objekt_Flags() {
        return m_Objekt_Flags;
    }

    /**
     * Channel values from 0 to 255 as last commanded or read from the device. They stay -1 until
     * the first state read.
     */
    private int m_aktueller_Status_ein_aus = -1;
    private int m_rot_aktueller_Wert = -1;
    private int m_gruen_aktueller_Wert = -1;
    private int m_blau_aktueller_Wert = -1;
    private int m_weiss_aktueller_Wert = -1;
    private int m_aktueller_Status_Helligkeit = -1;

    /**
     * Values last reported on the status objects. Starting at -1 makes the first check_Status
     * report every object whose value is not -1.
     */
    private int m_gesendeter_Status_ein_aus = -1;
    private int m_gesendeter_Status_rot = -1;
    private int m_gesendeter_Status_gruen = -1;
    private int m_gesendeter_Status_blau = -1;
    private int m_gesendeter_Status_weiss = -1;
    private int m_gesendeter_Status_Helligkeit = -1;

    /**
     * Channel values at the moment a fade starts. berechne_Stop_dimmen uses them to estimate where
     * the fade stopped.
     */
    private int m_wert_dimmen_gestartet_rot = -1;
    private int m_wert_dimmen_gestartet_gruen = -1;
    private int m_wert_dimmen_gestartet_blau = -1;
    private int m_wert_dimmen_gestartet_weiss = -1;

    /**
     * Saved colour, red, green and blue only. It is written by set_rgbw(true) and by the first
     * state read, and it is used to restore the light when dimming up from black and as the base
     * for brightness commands.
     */
    private int m_aktueller_Farbe_rot = -1;
    private int m_aktueller_Farbe_gruen = -1;
    private int m_aktueller_Farbe_blau = -1;

    /**
     * Index into DIMMZEIT, -1 until the first dim command computes it; m_dimmzeit_in_ms holds the
     * table time for that index.
     */
    private int m_dimmzeit = -1;
    private int m_dimmzeit_in_ms = 0;

    /**
     * Zero means no fade is running; otherwise it holds the start time in milliseconds.
     */
    private long m_time_start_dimmen = 0;

    private final ServiceFramework m_service_Blebox;
    private final int m_ID;
    private final String[] m_parameter;

    /**
     * The listener is registered before the first state read is queued, so the state of the device
     * is read once at creation.
     */
    public Device_wLightBox(ServiceFramework service_Blebox, int ID, String[] parameter) {
        super(parameter[wLightBox_Parameter_IP_Adresse], parameter[wLightBox_Parameter_Time_update], "rgbw");
        m_service_Blebox = service_Blebox;
        set_DevicesChangeListener(new Listener_wLightBox());
        m_ID = ID;
        m_parameter = parameter;
        getHandler().sendEmptyMessage(WHAT__Blebox________nach_HTTP_Get_Light_State);
    }

    public int get_ID() { return m_ID; }

    /**
     * Posts to the service handler with the device ID as arg1, the status object number as arg2
     * and the value as a decimal string.
     */
    private void sende_Status(int status, int Objekt) {
        m_service_Blebox.get_Handler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_Blebox_send_Status, m_ID, Objekt, Integer.toString(status)));
    }

    /**
     * Reports only when no fade is running and a channel differs from its last reported value. It
     * returns early while a status timer is still pending, so reports come at most once per settle
     * period; when the timer itself calls this, the message has already been taken off the queue
     * and the check goes on.
     */
    private void check_Status() {
        if ((m_time_start_dimmen == 0) && ((m_gesendeter_Status_rot != m_rot_aktueller_Wert) || (m_gesendeter_Status_gruen != m_gruen_aktueller_Wert) || (m_gesendeter_Status_blau != m_blau_aktueller_Wert) || (m_gesendeter_Status_weiss != m_weiss_aktueller_Wert))) {
            if (getHandler().hasMessages(WHAT__Blebox________nach_Timer_Status)) {
                return;
            }
            // Brightness is the largest of red, green and blue; white is left out. Example: 40,
            // 200, 10 with white 255 gives a brightness of 200.
            m_aktueller_Status_Helligkeit = m_rot_aktueller_Wert;
            if (m_gruen_aktueller_Wert > m_aktueller_Status_Helligkeit) {
                m_aktueller_Status_Helligkeit = m_gruen_aktueller_Wert;
           }
            if (m_blau_aktueller_Wert > m_aktueller_Status_Helligkeit) {
                m_aktueller_Status_Helligkeit = m_blau_aktueller_Wert;
            }
            // The light counts as off only when all four channels, white included, are zero.
            if ((m_rot_aktueller_Wert == 0) && (m_gruen_aktueller_Wert == 0) && (m_blau_aktueller_Wert == 0) && (m_weiss_aktueller_Wert == 0)) {
                m_aktueller_Status_ein_aus = 0;
            } else {
                m_aktueller_Status_ein_aus = 1;
            }
            if (m_gesendeter_Status_rot != m_rot_aktueller_Wert) {
                sende_Status(m_rot_aktueller_Wert, wLightBox_Objekt_ROT_Status);
            }
            if (m_gesendeter_Status_gruen != m_gruen_aktueller_Wert) {
                sende_Status(m_gruen_aktueller_Wert, wLightBox_Objekt_GRUEN_Status);
            }
            if (m_gesendeter_Status_blau != m_blau_aktueller_Wert) {
                sende_Status(m_blau_aktueller_Wert, wLightBox_Objekt_BLAU_Status);
            }
            if (m_gesendeter_Status_weiss != m_weiss_aktueller_Wert) {
                sende_Status(m_weiss_aktueller_Wert, wLightBox_Objekt_WEISS_Status);
            }
            if (m_gesendeter_Status_Helligkeit != m_aktueller_Status_Helligkeit) {
                sende_Status(m_aktueller_Status_Helligkeit, wLightBox_Objekt_Helligkeit_Status);
            }
            if (m_gesendeter_Status_ein_aus != m_aktueller_Status_ein_aus) {
                sende_Status(m_aktueller_Status_ein_aus, wLightBox_Objekt_EIN_AUS_Status);
            }

            // The reported values are recorded only after the sends, so the next call compares
            // against what was just reported.
            m_gesendeter_Status_rot = m_rot_aktueller_Wert;
            m_gesendeter_Status_gruen = m_gruen_aktueller_Wert;
            m_gesendeter_Status_blau = m_blau_aktueller_Wert;
            m_gesendeter_Status_weiss = m_weiss_aktueller_Wert;
            m_gesendeter_Status_ein_aus = m_aktueller_Status_ein_aus;
            m_gesendeter_Status_Helligkeit = m_aktueller_Status_Helligkeit;
        }
    }

    public void kommunikationsobjekt_empfangen(String[] strings, boolean[] booleans) {
        // The booleans array marks which objects arrived in this call. Each marked object is
        // handled in the order of the code, and each one sends its own request.
        if (booleans[wLightBox_Objekt_EIN_AUS]) {
            if (strings[wLightBox_Objekt_EIN_AUS].equals("1")) {
                try {
                    // Each switch-on percentage is scaled to 0..255 with integer math. Example: 50
                    // gives 50*255/100 = 127, and 100 gives 255.
                    m_rot_aktueller_Wert = Integer.parseInt(m_parameter[wLightBox_Parameter_Einschaltwert_rot]) * 255 / 100;
                    m_blau_aktueller_Wert = Integer.parseInt(m_parameter[wLightBox_Parameter_Einschaltwert_blau]) * 255 / 100;
                    m_weiss_aktueller_Wert = Integer.parseInt(m_parameter[wLightBox_Parameter_Einschaltwert_weiss]) * 255 / 100;
                    m_gruen_aktueller_Wert = Integer.parseInt(m_parameter[wLightBox_Parameter_Einschaltwert_gruen]) * 255 / 100;
                } catch (Exception e) {
                    Logger.error(TAG_Class + "Fehler bei Einschaltwerte ist was verkehrt   e:{}", e + "");
                    m_rot_aktueller_Wert = 255;
                    m_gruen_aktueller_Wert = 255;
                    m_blau_aktueller_Wert = 255;
                    m_weiss_aktueller_Wert = 255;
                }
            } else {
                m_rot_aktueller_Wert = 0;
                m_gruen_aktueller_Wert = 0;
                m_blau_aktueller_Wert = 0;
                m_weiss_aktueller_Wert = 0;
            }
            // Switching on or off saves the colour, so switching off stores black as the saved
            // colour.
            set_rgbw(true);
        }
        if (booleans[wLightBox_Objekt_DIMM]) {
            int status = -1;
            try {
                // The fade index is worked out once, from seconds times 1000; later dim commands
                // reuse it.
                if (m_dimmzeit == -1) {
                    m_dimmzeit = find_best_dimmzeit_index(Integer.parseInt(m_parameter[wLightBox_Parameter_Dimmgeschwindigkeit]) * 1000);
                }
            } catch (Exception e) {
                Logger.error(TAG_Class + "Dimmzeit nicht OK:{}   e:", m_parameter[wLightBox_Parameter_Dimmgeschwindigkeit], e);
                // On a bad parameter, index 211 is used and its table time is kept. Because
                // m_dimmzeit is then no longer -1, the parameter is not parsed again.
                m_dimmzeit = 211;
                m_dimmzeit_in_ms = DIMMZEIT[m_dimmzeit];
            }
                // The DPT3 strings map as "0" and "8" to stops, "1" to dim down and "9" to dim up.
                // Any other string leaves status at -1, so nothing happens.
                switch (strings[wLightBox_Objekt_DIMM]) {
                    case "0":
                        status = 0;
                        break;
                    case "1":
                        status = 1;
                        break;
                    case "8":
                        status = 2;
                        break;
                    case "9":
                        status = 3;
                        break;
                }
                switch (status) {
                    case 0:
                    case 2:
                        // A stop only acts during a running fade. The elapsed share of the fade
                        // time estimates where the device is, and that point is sent with the
                        // default fade speed so the light holds there.
                        if (m_time_start_dimmen != 0) {
                            // Example: 1500 ms elapsed of a 3000 ms fade gives 0.5.
                            float prozent = (float) (System.currentTimeMillis() - m_time_start_dimmen) / m_dimmzeit_in_ms;
                            m_rot_aktueller_Wert = berechne_Stop_dimmen(m_wert_dimmen_gestartet_rot, m_rot_aktueller_Wert, prozent);
                            m_gruen_aktueller_Wert = berechne_Stop_dimmen(m_wert_dimmen_gestartet_gruen, m_gruen_aktueller_Wert, prozent);
                            m_blau_aktueller_Wert = berechne_Stop_dimmen(m_wert_dimmen_gestartet_blau, m_blau_aktueller_Wert, prozent);
                            m_weiss_aktueller_Wert = berechne_Stop_dimmen(m_wert_dimmen_gestartet_weiss, m_weiss_aktueller_Wert, prozent);
                            set_rgbw(false);
                        }
                        // Clearing the start time ends the fade, which lets check_Status report
                        // again.
                        m_time_start_dimmen = 0;
                        break;
                    case 1:
                        // Dimming down from black does nothing and starts no fade.
                        if ((m_rot_aktueller_Wert == 0) && (m_gruen_aktueller_Wert == 0) && (m_blau_aktueller_Wert == 0) && (m_weiss_aktueller_Wert == 0)) {
                            break;
                        }
                        starte_dimmen();
                        int div = 0xFF;

                        // div becomes the smallest non-zero channel. It starts at 255, which is
                        // also kept when red is zero and no other channel is smaller.
                        if (m_rot_aktueller_Wert != 0) {
                            div = m_rot_aktueller_Wert;
                        }
                        if ((div > m_gruen_aktueller_Wert) && (m_gruen_aktueller_Wert != 0)) {
                            div = m_gruen_aktueller_Wert;
                        }
                        if ((div > m_blau_aktueller_Wert) && (m_blau_aktueller_Wert != 0)) {
                            div = m_blau_aktueller_Wert;
                        }
                        if ((div > m_weiss_aktueller_Wert) && (m_weiss_aktueller_Wert != 0)) {
                            div = m_weiss_aktueller_Wert;
                        }
                        // Dividing by the smallest non-zero channel sets the fade target so that
                        // this channel ends at 1 and the ratios are roughly kept. Example: 200,
                        // 100, 0, 50 gives div 50 and a target of 4, 2, 0, 1.
                        float faktor =  1f / div;
                        m_rot_aktueller_Wert = (int)(m_rot_aktueller_Wert * faktor + 0.5);
                        m_gruen_aktueller_Wert = (int)(m_gruen_aktueller_Wert * faktor + 0.5);
                        m_blau_aktueller_Wert = (int)(m_blau_aktueller_Wert * faktor + 0.5);
                        m_weiss_aktueller_Wert = (int)(m_weiss_aktueller_Wert * faktor + 0.5);
                        set_rgbw(false, m_dimmzeit);
                        break;
                    case 3:
                        // When all channels are off, dimming up starts from the last saved colour.
                        // If that colour is black too, all four channels start at 1 so there is
                        // something to scale up. The fade starts from these values.
                        if ((m_rot_aktueller_Wert == 0) && (m_gruen_aktueller_Wert == 0) && (m_blau_aktueller_Wert == 0) && (m_weiss_aktueller_Wert == 0)) {
                            m_rot_aktueller_Wert = m_aktueller_Farbe_rot;
                            m_gruen_aktueller_Wert = m_aktueller_Farbe_gruen;
                            m_blau_aktueller_Wert = m_aktueller_Farbe_blau;
                            if ((m_rot_aktueller_Wert == 0) && (m_gruen_aktueller_Wert == 0) && (m_blau_aktueller_Wert == 0)) {
                                m_rot_aktueller_Wert = 1;
                                m_gruen_aktueller_Wert = 1;
                                m_blau_aktueller_Wert = 1;
                                m_weiss_aktueller_Wert = 1;
                            }
                        }
                        // The start values are stamped after any restore, so a stop later measures
                        // from the restored colour.
                        starte_dimmen();
                        int max = m_rot_aktueller_Wert;

                        if (max < m_gruen_aktueller_Wert) {
                            max = m_gruen_aktueller_Wert;
                        }
                        if (max < m_blau_aktueller_Wert) {
                            max = m_blau_aktueller_Wert;
                        }
                        if (max < m_weiss_aktueller_Wert) {
                            max = m_weiss_aktueller_Wert;
                        }
                        if (max != 0) {
                            // faktor is the variable declared under case 1, since all cases share
                            // one block. It is set here before use and scales the largest channel
                            // to 255. Example: 100, 50, 0, 20 gives 2.55 and 255, 127, 0, 51.
                            faktor = 255f / max;
                            m_rot_aktueller_Wert = (int)(m_rot_aktueller_Wert * faktor);
                            m_gruen_aktueller_Wert = (int)(m_gruen_aktueller_Wert * faktor);
                            m_blau_aktueller_Wert = (int)(m_blau_aktueller_Wert * faktor);
                            m_weiss_aktueller_Wert = (int)(m_weiss_aktueller_Wert * faktor);
                            set_rgbw(false, m_dimmzeit);
                        }
                        break;
                }
            }

        if (booleans[wLightBox_Objekt_Helligkeit]) {
            try {
                // A parse failure jumps to the catch below and leaves the channels unchanged.
                int Wert = Integer.parseInt(strings[wLightBox_Objekt_Helligkeit]);
                int farbe_Rot = m_aktueller_Farbe_rot;
                int max;
                float faktor;
                m_aktueller_Status_Helligkeit = m_rot_aktueller_Wert;
                // Zero turns off red, green and blue only; white keeps its value.
                if (Wert == 0) {
                    rgb_aus();
                } else {
                    max = m_aktueller_Farbe_gruen;
                    if (max < farbe_Rot) {
                        max = farbe_Rot;
                    }
                    if (max < m_aktueller_Farbe_blau) {
                        max = m_aktueller_Farbe_blau;
                    }
                    // faktor is the share to take off each saved channel, so each result is about
                    // saved*Wert/max. Example: saved 200, 100, 0 with Wert 100 gives max 200,
                    // faktor 0.5 and 100, 50, 0.
                    faktor = (float) (max - Wert) / max;
                    m_rot_aktueller_Wert = farbe_Rot - (int)(farbe_Rot*faktor);
                    m_blau_aktueller_Wert = m_aktueller_Farbe_blau - (int)(m_aktueller_Farbe_blau*faktor);
                    m_gruen_aktueller_Wert = m_aktueller_Farbe_gruen - (int)(m_aktueller_Farbe_gruen*faktor);
                    // If rounding would drop a lit saved channel to zero, all of red, green and
                    // blue go off rather than shift the hue.
                    if ((farbe_Rot != 0) && (m_rot_aktueller_Wert == 0)) {
                        rgb_aus();
                    }
                    if ((m_aktueller_Farbe_gruen != 0) && (m_gruen_aktueller_Wert == 0)) {
                        rgb_aus();
                    }
                    if ((m_aktueller_Farbe_blau != 0) && (m_blau_aktueller_Wert == 0)) {
                        rgb_aus();
                    }
                }
                // The saved colour is not overwritten, so repeated brightness commands always
                // scale from the same base colour.
                set_rgbw(false);
            } catch (Exception e) {
                Logger.error(TAG_Class + "set Helligkeit:{}   e:", strings[wLightBox_Objekt_Helligkeit], e);
            }
        }
        if (booleans[wLightBox_Objekt_ROT]) {
            try {
                m_rot_aktueller_Wert = Integer.parseInt(strings[wLightBox_Objekt_ROT]);
                // Single red, green or blue values save the colour, so they become the base for
                // later brightness and dim-up commands.
                set_rgbw(true);
            } catch (Exception e) {
                Logger.error(TAG_Class + "set Rot Wert:{}   e:", strings[wLightBox_Objekt_ROT], e);
            }
        }
        if (booleans[wLightBox_Objekt_GRUEN]) {
            try {
                m_gruen_aktueller_Wert = Integer.parseInt(strings[wLightBox_Objekt_GRUEN]);
                set_rgbw(true);
            } catch (Exception e) {
                Logger.error(TAG_Class + "set Gruen Wert:{}   e:", strings[wLightBox_Objekt_GRUEN], e);
            }

        }
        if (booleans[wLightBox_Objekt_BLAU]) {
            try {
                m_blau_aktueller_Wert = Integer.parseInt(strings[wLightBox_Objekt_BLAU]);
                set_rgbw(true);
            } catch (Exception e) {
                Logger.error(TAG_Class + "set Blau Wert:{}   e:", strings[wLightBox_Objekt_BLAU], e);
            }
        }
        if (booleans[wLightBox_Objekt_WEISS]) {
            try {
                m_weiss_aktueller_Wert = Integer.parseInt(strings[wLightBox_Objekt_WEISS]);
                // White is not part of the saved colour, so it is sent without saving.
                set_rgbw(false);
            } catch (Exception e) {
                Logger.error(TAG_Class + "set Weiss Wert:{}   e:", strings[wLightBox_Objekt_WEISS], e);
            }
        }
    }

    private int find_best_dimmzeit_index (int Dimmzeit_in_ms) {
        int id_besser = 0;

        // DIMMZEIT is read from its largest entry down; the loop stops at the first entry at or
        // below the request.
        for (int id = 0; id < DIMMZEIT.length; id++) {
            if (DIMMZEIT[id] <= Dimmzeit_in_ms) {
                id_besser = id;
                break;
            }
        }
        // The loop stops at the first entry not above the request, so the answer is either that
        // entry or the next larger one before it, whichever is nearer. Example: 1000 ms finds 855,
        // but 1026 is only 26 away against 145, so the index of 1026 is returned, and its time is
        // the fade time.
        id_besser = (Math.abs(Dimmzeit_in_ms - DIMMZEIT[id_besser]) < Math.abs(Dimmzeit_in_ms - DIMMZEIT[id_besser - 1])) ? id_besser : id_besser - 1;
        m_dimmzeit_in_ms = DIMMZEIT[id_besser];
        return id_besser;
    }

    /**
     * Records the start values and time. Callers change the channels to the fade target only after
     * this, so the start values are the ones from before the fade.
     */
    private void starte_dimmen() {
        m_wert_dimmen_gestartet_rot = m_rot_aktueller_Wert;
        m_wert_dimmen_gestartet_gruen = m_gruen_aktueller_Wert;
        m_wert_dimmen_gestartet_blau = m_blau_aktueller_Wert;
        m_wert_dimmen_gestartet_weiss = m_weiss_aktueller_Wert;
        m_time_start_dimmen = System.currentTimeMillis();
    }
    /**
     * White is left as it is.
     */
    private void rgb_aus() {
        m_rot_aktueller_Wert = 0;
        m_gruen_aktueller_Wert = 0;
        m_blau_aktueller_Wert = 0;
    }

    /**
     * Without a fade index, 255 is sent as fadeSpeed.
     */
    private void set_rgbw(boolean farbe_sichern) {
        set_rgbw(farbe_sichern, 255);
    }

    private void set_rgbw(boolean farbe_sichern, int dimmzeit) {
        // Values above 255 are capped so that each channel fits its byte in the packed colour.
        if (m_rot_aktueller_Wert > 255) {
            m_rot_aktueller_Wert = 0xff;
        }
        if (m_gruen_aktueller_Wert > 255) {
            m_gruen_aktueller_Wert = 0xff;
        }
        if (m_blau_aktueller_Wert > 255) {
            m_blau_aktueller_Wert = 0xff;
        }
        if (m_weiss_aktueller_Wert > 255) {
            m_weiss_aktueller_Wert = 0xff;
        }
        if (farbe_sichern) {
            m_aktueller_Farbe_rot = m_rot_aktueller_Wert;
            m_aktueller_Farbe_gruen = m_gruen_aktueller_Wert;
            m_aktueller_Farbe_blau = m_blau_aktueller_Wert;
        }
        // Packs the channels as RRGGBBWW. Using long keeps red values of 128 and up from making
        // the number negative. Example: 255, 128, 0, 16 gives 0xff800010.
        long color = ((long)m_rot_aktueller_Wert << (8*3)) + ((long)m_gruen_aktueller_Wert << (8*2)) + ((long)m_blau_aktueller_Wert << (8 * 1)) + m_weiss_aktueller_Wert;

        try {
            // Long.toHexString drops leading zeros, so eight zeros are put in front and the last
            // eight characters kept. Example: 0, 0, 1, 0 gives "100", which becomes "00000100".
            String desiredColor = "00000000" + Long.toHexString(color);

            desiredColor = desiredColor.substring(desiredColor.length() - 8);

            Rgbw rgbw = new Rgbw();
            Sende sende = new Sende();
            sende.rgbw = rgbw;
            rgbw.fadeSpeed = dimmzeit;
            rgbw.desiredColor = desiredColor;

            // Gson writes the field names, so the body is
            // {"rgbw":{"fadeSpeed":...,"desiredColor":"..."}}.
            Gson gson = new Gson();
            String json = gson.toJson(sende);
            getHandler().sendMessage(Message.obtain(null, WHAT__Blebox________nach_HTTP_Post_set_Values, json));
            // Removing the pending timer before rescheduling moves the status check to 2 s after
            // the last set, so quick series of commands are reported once.
            getHandler().removeMessages(WHAT__Blebox________nach_Timer_Status);
            getHandler().sendEmptyMessageDelayed(WHAT__Blebox________nach_Timer_Status, 2000);

        } catch (Exception e) {
            Logger.error(TAG_Class + "set rgbw   e:{}", e + "");
        }
    }

    /**
     * Estimates the value a fade reached after the given share of its time. Dimming up adds
     * target*prozent to the start; example: start 100, target 255, 0.5 gives 227. Dimming down
     * subtracts (255 - target)*prozent; example: start 200, target 1, 0.5 gives 200 - 127 = 73.
     */
    private int berechne_Stop_dimmen(int Dimmen_gestartet, int Dimmen_gestoppt, float prozent) {
        if (Dimmen_gestartet <= Dimmen_gestoppt) {
            // A channel that started at zero while dimming up stays at zero.
            if (Dimmen_gestartet == 0) {
                return 0;
            }
        } else {
            Dimmen_gestoppt -= 255;
        }
        Dimmen_gestoppt = Dimmen_gestartet + (int)(Dimmen_gestoppt * prozent);
        // Results below 1 become 1, so a stopped channel does not go fully dark; values above 255
        // are capped later in set_rgbw.
        return ((Dimmen_gestoppt < 1) ? 1 : Dimmen_gestoppt);
    }

    /**
     * Callbacks from HTTP: the status timer and the state read update this device. The
     * device-state and general timer callbacks do nothing.
     */
    private class Listener_wLightBox implements DevicesChangeListener {

        Listener_wLightBox() {
        }

        @Override
        public void onTimer_send_Status_abgelaufen() {
            check_Status();
        }

        @Override
        public void onGet_State(JSONObject state) {
            // The "rgbw" member is read as a string and parsed again, so it has to be a JSON
            // object held as text.
            String rgbw_String = state.optString("rgbw");

            try {
                JSONObject rgbw = new JSONObject(rgbw_String);
                String desiredColor = rgbw.optString("desiredColor");

                long color = Long.parseLong(desiredColor, 16);

                // Splits the hex colour as RRGGBBWW. Example: "ff800010" gives 255, 128, 0 and
                // white 16.
                m_rot_aktueller_Wert = (int)(color >> 24);
                m_gruen_aktueller_Wert = (int)((color & 0x00FF0000) >> 16);
                m_blau_aktueller_Wert = (int)((color & 0x0000FF00) >> 8);
                // The saved colour is only filled from the device when it is still unset; later
                // reads do not replace it.
                if (m_aktueller_Farbe_rot == -1) {
                    m_aktueller_Farbe_rot = m_rot_aktueller_Wert;
                }
                if (m_aktueller_Farbe_gruen == -1) {
                    m_aktueller_Farbe_gruen = m_gruen_aktueller_Wert;
                }
                if (m_aktueller_Farbe_blau == -1) {
                    m_aktueller_Farbe_blau = m_blau_aktueller_Wert;
                }

                m_weiss_aktueller_Wert = (int)(color & 0xFF);
                // Reports the values just read, so the status objects follow changes made on the
                // device itself.
                check_Status();
            } catch (JSONException e) {
                Logger.error(TAG_Class + "Fehler bei analysieren vom JSON e:{}", e + "");
            }
        }

        @Override
        public void onGet_Device_State(JSONObject state) {

        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {
        }
    }

    /**
     * Outer JSON object with one member named rgbw.
     */
    static class Sende {
        Rgbw rgbw;
    }

    public static class Rgbw {
        int fadeSpeed;
        /**
         * The white default is always replaced in set_rgbw before the object is turned into JSON.
         */
        String desiredColor = "ffffffff";

        Rgbw() {
        }
    }
}
