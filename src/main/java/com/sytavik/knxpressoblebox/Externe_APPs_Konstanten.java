/*
 * Holds the constants this plugin shares with sytaVik: intent action strings, notification ids,
 * integer message codes, bundle keys, object type codes and communication flag masks. The class
 * has no logic, only values. A change therefore takes effect wherever a value is read. For the
 * action strings, the codes shared with sytaVik and the bundle keys, the string or number itself
 * must stay equal on both sides, while the constant names can change freely.
 */
package com.sytavik.knxpressoblebox;

public class Externe_APPs_Konstanten {

    static final String Kennung_Extras = "extern";


    /**
     * Constants in an interface are implicitly public, static and final, so these strings cannot
     * be reassigned even though final is not written.
     */
    public interface ACTION {
        /**
         * These three actions share the prefix com.sytavik.sytavik_blebox.action., not this
         * class's package com.sytavik.knxpressoblebox; actions match only on the full string, so
         * keep the text exactly as it is.
         */
        public static String MAIN_ACTION                = "com.sytavik.sytavik_blebox.action.main";
        public static String STARTFOREGROUND_ACTION     = "com.sytavik.sytavik_blebox.action.startforeground";
        public static String STOPFOREGROUND_ACTION      = "com.sytavik.sytavik_blebox.action.stopforeground";

        /**
         * Uses the sytavik_framework prefix, not sytavik_blebox like the others, so it must
         * match the sender's string as it stands.
         */
        public static String ACTION_COPY_LOGGER_FILES   = "com.sytavik.sytavik_framework.action.copyLoggerFiles";
    }

    /**
     * These are also implicitly static and final. An Android notification channel is identified by
     * a string, so NOTIFICATION_Channel_ID is that id, while 103 and 203 are separate int values.
     */
    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 103;
        String NOTIFICATION_Channel_ID = "sytaVik";
        int NOTIFICATION_Channel_ID_integer=203;
    }

    public static final String STOP_Servic = "StopService";


    /**
     * Codes fall into three blocks: 100-126, 1000-1023 and 1200-1212. No two values in this class
     * repeat. A new code must avoid every number already taken in any block; 1208 and 1209, for
     * example, are still free.
     */
    public static class WHAT_Extern {




        /**
         * Codes from 1000 up are local timer and watchdog messages, kept apart from the 100-126
         * range shared with sytaVik.
         */
        static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte                = 1000;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt                         = 1001;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog                                = 1002;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification                            = 1005;

        /**
         * Unlike 1000-1005 this one is public, so classes outside this package can use it; the
         * numbers between 1005 and 1023 are unused.
         */
        public static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden                    = 1023;

        /**
         * The 100-126 codes are exchanged with sytaVik itself, so their numbers must stay equal
         * on both sides.
         */
        static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter                                 = 100;
        static final int WHAT__sytaVik_____von__EXTERN_get_Parameter                                 = 102;
        static final int WHAT__sytaVik_____nach_EXTERN_set_all_Parameter                             = 111;
        static final int WHAT__sytaVik_____von__EXTERN_get_all_Parameter                             = 109;
        static final int WHAT__sytaVik_____von__EXTERN_get_all_Parameter_next_Bundle                 = 110;
        static final int WHAT__sytaVik_____von__EXTERN_set_Info                                      = 103;
        static final int WHAT__sytaVik_____nach_EXTERN_get_Value                                     = 113;
        static final int WHAT__sytaVik_____von__EXTERN_set_Objektname                                = 107;
        /**
         * Differs from set_Objektname (107) only in the case of one letter, yet it is its own code
         * 124, so choose the constant by its number and not by how the name reads.
         */
        static final int WHAT__sytaVik_____von__EXTERN_set_ObjektName                                = 124;
        static final int WHAT__sytaVik_____von__EXTERN_set_Value                                     = 112;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte                               = 108;
        static final int WHAT__sytaVik_____von__EXTERN_send_Objekt                                   = 101;
        static final int WHAT__sytaVik_____von__EXTERN_no_License                                    = 123;
        static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end                             = 122;
        static final int WHAT__sytaVik_____nach_EXTERN_set_WEB_Server_Text                           = 114;
        static final int WHAT__sytaVik_____nach_EXTERN_WEB_Server_eingeschraenkte_Version            = 118;
        static final int WHAT__sytaVik_____von__EXTERN_sytaVik_im_Vordergrund                      = 117;
        static final int WHAT__sytaVik_____von__EXTERN_bereit_zum_empfangen_von_Objektwerten_Web_Server               = 116;
        static final int WHAT__sytaVik_____von__EXTERN_Watchdog                                      = 119;
        static final int WHAT__sytaVik_____nach_EXTERN_Watchdog                                      = 120;
        static final int WHAT__sytaVik_____von__EXTERN_Restart                                       = 125;
        static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level                              = 126;

        static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden                                   = 105;       // Wenn dieses APP beendet wird

        /**
         * The Blebox codes are public and lie in the 1200 block, so none of them collides with the
         * numbers exchanged with sytaVik.
         */
        public static final int WHAT__Blebox________nach_HTTP_Post_set_Values                          = 1200;          // from Web - Board
        public static final int WHAT__Blebox________nach_HTTP_Get_Light_State                          = 1201;          // from Web - Board
        public static final int WHAT__Blebox________nach_HTTP_beenden                                  = 1202;          // from Web - Board
        public static final int WHAT__Blebox________nach_Timer_Status                                  = 1203;
        public static final int WHAT__Blebox________nach_Blebox_send_Status                            = 1204;
        public static final int WHAT__Blebox________nach_HTTP_Get_Device                               = 1205;
        public static final int WHAT__Blebox________nach_set_Device_Type                               = 1206;
        public static final int WHAT__Blebox________nach_Timer_update_Status                           = 1207;


        public static final int WHAT__Blebox________nach_Timmer1_Allgemein                             = 1210;
        public static final int WHAT__Blebox________nach_Meldungsausgabe                               = 1211;

        /**
         * The Shelly code continues the Blebox block at 1212 instead of starting its own range.
         */
        public static final int WHAT__Shelly________von__Timer_nachConnect                             = 1212;

    }







    /**********************************************************************************************/
    /**********************************************************************************************/
    /** Konstanten für Plugin                                                                       */
    static final String BUNDEL_Package_Name                                      = "Package_Name";
    /**
     * Bundle keys: a value is found only under the exact key string, so each string must equal the
     * key on the other side. For example, BUNDEL_Objekt_update_nach_Extern_von_sytaVik is stored
     * under "Objekt_update_from_sytaVik", not under its constant name.
     */
    static final String BUNDEL_Service_Name                                      = "Service_Name";
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik           = "Objekt_update_from_sytaVik";
    static final String BUNDEL_APP_Name                                          = "APP_Name";
    static final String BUNDEL_Objekt_Info                                       = "Info";

    static final String BUNDEL_NAME_APP_ID                               = "Element_Name_ID";
    static final String BUNDEL_Objekt_Type                               = "Objekt_Type";
    static final String BUNDEL_Objekt_Flag                               = "Objekt_Flag";
    /**
     * The key string ends with a space, and a bundle lookup matches only the string including that
     * space.
     */
    static final String BUNDEL_Objekt_NAME                               = "Objekt_NAME ";
    static final String BUNDEL_Element_ID                                = "Element_ID";
    static final String BUNDEL_Parameter                                 = "Parameter";
    /**
     * The keys actually used are the English strings "Objekt_Wert_from_sytaVik" and
     * "Objekt_Wert_to_sytaVik"; renaming the constants changes nothing, but editing the strings
     * changes the key.
     */
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik     = "Objekt_Wert_from_sytaVik";
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik     = "Objekt_Wert_to_sytaVik";
    static final String BUNDEL_Logger_Level                              = "Logger_Level";


    // Objekt type wie in Classe Knx_data    Objekte welche in sytaVik benutzt werden
    public static final int OBJEKT_TYPE_Nicht_benutzt = 0;
    public static final int OBJEKT_TYPE_DPT1 = 1;
    public static final int OBJEKT_TYPE_DPT3 = 3;
    public static final int OBJEKT_TYPE_DPT5 = 5;
    public static final int OBJEKT_TYPE_DPT7 = 7;
    public static final int OBJEKT_TYPE_DPT8 = 8;
    public static final int OBJEKT_TYPE_DPT9 = 9;
    public static final int OBJEKT_TYPE_DPT12 = 13;
    public static final int OBJEKT_TYPE_DPT13 = 12;
    public static final int OBJEKT_TYPE_DPT14 = 14;
    public static final int OBJEKT_TYPE_DPT16 = 16;
    public static final int OBJEKT_TYPE_DPT232 = 30;        //  int  3 * Byte      RGB
    public static final int OBJEKT_TYPE_DPT251 = 31;        //  int  6 * Byte      RGB


    /**
     * Each flag occupies one bit, bits 0 to 4. They are private, so other classes see only the
     * combined masks below.
     */
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation            = 0b0000_0001;
    private static final int KOMMUNIKATIONS_FLAG_Lesen                    = 0b0000_0010;
    private static final int KOMMUNIKATIONS_FLAG_Schreiben                = 0b0000_0100;
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen              = 0b0000_1000;
    private static final int KOMMUNIKATIONS_FLAG_Aktualisieren            = 0b0001_0000;

    /**
     * The value 1 is the Kommunikation bit alone, so none of the Lesen, Schreiben, Uebertragen or
     * Aktualisieren bits is set.
     */
    public static final int KOMMUNIKATIONS_FLAG_keins_gesetzt            = 0b0000_0001;
    /**
     * Mask 29 = Kommunikation 1 + Schreiben 4 + Uebertragen 8 + Aktualisieren 16; the Lesen bit 2
     * is not included.
     */
    public static final int KOMMUNIKATIONS_help_schreiben                = 0b0001_1101;
    /**
     * Mask 11 = Kommunikation 1 + Lesen 2 + Uebertragen 8; Schreiben and Aktualisieren are not
     * included.
     */
    public static final int KOMMUNIKATIONS_help_lesen                    = 0b0000_1011;
    /**
     * Mask 31 sets all five flag bits and equals the union of the two masks above: 29 | 11 = 31.
     */
    public static final int KOMMUNIKATIONS_help_schreiben_und_lesen      = 0b0001_1111;

    public static final int EXTERNES_APP_ANZAHL_Parameter = 10;
    public static final int EXTERNES_APP_ANZAHL_Gruppenadressen = 15;


}
