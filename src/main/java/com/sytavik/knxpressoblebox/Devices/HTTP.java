/*
 * Runs one background thread per instance that performs all HTTP traffic to one device address,
 * driven by messages to its Handler. Callers post message codes to request a device-state read, a
 * one-off or periodic read of /api/<type>/state, or a JSON POST to /api/<type>/set. Results are
 * handed to the DevicesChangeListener as parsed JSON. The same handler carries a status timer and
 * a general timer, whose expiry is also forwarded to the listener.
 */
package com.sytavik.knxpressoblebox.Devices;

import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTP extends HandlerThread {


    private static final Logger Logger = LoggerFactory.getLogger("");
    private final String TAG_Class = "HTTP : ";

    private final String m_IP_Adresse;

    private DevicesChangeListener m_Listener;

    /**
     * Poll interval in ms; 0 disables periodic state reads.
     */
    private int m_time_update = 0; // 0 = kein Update

    /**
     * Stays true until the first handled message arms polling, and stays true when polling is off.
     */
    private  boolean m_start = true;

    /**
     * Path segment between /api/ and /state or /set.
     */
    private  String m_Geraet_type = "";

    /**
     * Created in setHandler and set to null when the stop message is handled, after which
     * getHandler returns null.
     */
    private Handler m_Handler = null;

    /**
     * Leaves the poll interval at 0, so this instance never polls.
     */
    HTTP(String IP_Adresse_parameter)
    {
        super("HTTP Thread");
        m_IP_Adresse = IP_Adresse_parameter;
        start();
        setHandler();
    }

    /**
     * The interval is given in seconds, e.g. "30" becomes 30000 ms. Null, empty or non-numeric
     * input leaves polling off.
     */
    HTTP(String IP_Adresse_parameter, String time_update_parameter, String Geraet_type_parameter)
    {
        super("HTTP Thread");
        m_IP_Adresse = IP_Adresse_parameter;
        m_Geraet_type = Geraet_type_parameter;


        if(time_update_parameter == null || time_update_parameter.isEmpty())
        {
            Logger.info(TAG_Class + "Device wird nicht aktualisiert (update Status) IP-Adresse:{}",IP_Adresse_parameter);
        }
        else {
            try {
                m_time_update = Integer.parseInt(time_update_parameter) * 1000;
            } catch (Exception e) {
                Logger.error(TAG_Class + "Fehler bei Zeit Update Zeit:{} e:",time_update_parameter,e);
            }
        }
        // The thread must be started before setHandler, because getLooper returns null for a
        // thread that is not running.
        start();
        setHandler();
    }

    public Handler getHandler()
    {
        return m_Handler;
    }


    // 	Diese Funktion kann für alle Geräte genutzt werden
    private void setHandler() {
        // Every message runs on this thread one at a time. An HTTP call here therefore delays
        // later messages, including timer expiries, until it finishes or times out.
        m_Handler = new Handler(getLooper(), message -> {

            try {

                // Polling is armed by whichever message is handled first, not by the constructor.
                if (m_start)
                {
                    if(m_time_update != 0) // 0 = kein Update
                    {
                        m_Handler.sendEmptyMessageDelayed(WHAT__Blebox________nach_Timer_update_Status, m_time_update);
                        m_start = false;
                    }
                }

                switch (message.what) {

                    // Device-Status abfragen
                    case WHAT__Blebox________nach_HTTP_Get_Device:

                        try {
                            String JSON_String = Http_Get(new URL("http://" + m_IP_Adresse + "/api/device/state"));

                            // Connection Fehler
                            if(JSON_String == null) {
                                // A null result means the GET failed; the request is then retried
                                // every 10 s until it succeeds.
                                m_Handler.sendEmptyMessageDelayed(WHAT__Blebox________nach_HTTP_Get_Device,10000); // nach 10 s erneut versuchen
                            }
                            else
                            {
                                m_Listener.onGet_Device_State(new JSONObject(JSON_String));
                            }
                        } catch (Exception e) {
                            Logger.error(TAG_Class + "Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
                        }

                        return true;


                    // Status einmalig abfragen
                    case WHAT__Blebox________nach_HTTP_Get_Light_State:
                        get_state();

                        return true;

                    // Status zyklisch abfragen
                    case WHAT__Blebox________nach_Timer_update_Status:
                        get_state();
                        // Rescheduling after each read keeps polling at m_time_update intervals.
                        m_Handler.sendEmptyMessageDelayed(WHAT__Blebox________nach_Timer_update_Status, m_time_update);

                        return true;

                        // Stop the Thread
                    case WHAT__Blebox________nach_HTTP_beenden:
                        // Quitting the looper ends the thread after this message. Pending messages
                        // are cleared and the handler dropped.
                        m_Handler.getLooper().quit();
                        m_Handler.removeCallbacksAndMessages(null);
                        m_Handler = null;
                        quit();

                        return true;

                    case WHAT__Blebox________nach_Timer_Status:

                        m_Listener.onTimer_send_Status_abgelaufen();


                        return true;

                    case WHAT__Blebox________nach_Timmer1_Allgemein:
                        m_Listener.onTimer1_Allgemein_abgelaufen();

                        return true;

                    case WHAT__Blebox________nach_HTTP_Post_set_Values:

                        HttpURLConnection connection = null;
                        // Posts message.obj, which must be a JSON String, with 1.5 s connect and 1
                        // s read timeouts. The response body is treated as new state and passed to
                        // onGet_State.
                        try {
                            // Befehl per HTTP POST senden
                            connection = (HttpURLConnection) (new URL("http://" + m_IP_Adresse + "/api/" + m_Geraet_type + "/set")).openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setReadTimeout(1000);
                            connection.setConnectTimeout(1500);
                            connection.setDoOutput(true);
                            connection.setDoInput(true);

                            DataOutputStream wr = new DataOutputStream(
                                    connection.getOutputStream());
                            wr.write(((String) message.obj).getBytes(StandardCharsets.UTF_8));
                            wr.flush();
                            wr.close();

                            BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));

                            StringBuilder stringBuilder = new StringBuilder();
                            String line;
                            // A read error is logged, and the lines read so far are still parsed.
                            try {
                                while ((line = rd.readLine()) != null) {
                                    stringBuilder.append(line).append("\n");
                                }
                            } catch (IOException e) {
                                Logger.error(TAG_Class + "IO Fehler beu read line  e:{}", String.valueOf(e));
                            }
                            rd.close();

                            String JSON_String = stringBuilder.toString();
                            m_Listener.onGet_State(new JSONObject(JSON_String));
                        } catch (Exception e) {
                            Logger.error(TAG_Class + "!!!!! Fehler bei senden von HTTP_Request Post e:{}", String.valueOf(e));
                        } finally {
                            if (connection != null)
                                connection.disconnect();
                        }

                        return true;


                }

            } catch (Exception e) {
                // Any other failure is logged, and the message still counts as handled.
                Logger.error(TAG_Class + "!!!!! Fehler bei Hauptswitch what:{}   e:", message.what, e);
            }

            return true;
        });
    }

    void stop_Timer1_Allgemein() {
        m_Handler.removeMessages(WHAT__Blebox________nach_Timmer1_Allgemein);
    }

    /**
     * Each call queues another message, so calling again without stop_Timer1_Allgemein leads to
     * two expiries.
     */
    void start_Timer1_Allgemein(int delay) {
        m_Handler.sendEmptyMessageDelayed(WHAT__Blebox________nach_Timmer1_Allgemein, delay);
    }

    /**
     * True while any such message is pending.
     */
    boolean is_Timer1_Allgemein_run() {
        return m_Handler.hasMessages(WHAT__Blebox________nach_Timmer1_Allgemein);
    }

    /**
     * Reads /api/<type>/state once and passes the parsed body to the listener. Any failure,
     * including a failed GET, is only logged, with no retry here.
     */
    private void get_state() {
        try {
            String JSON_String = Http_Get(new URL("http://" + m_IP_Adresse + "/api/" + m_Geraet_type + "/state"));
            m_Listener.onGet_State(new JSONObject(JSON_String));
        } catch (Exception e) {
            Logger.error(TAG_Class + "1. Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
        }
    }

    /**
     * Returns the response body with each line followed by a newline, or null on any exception. It
     * allows 15 s to connect and 10 s to read.
     */
    private String Http_Get(URL url) {

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);

            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.connect();

            try (BufferedReader rd = new BufferedReader(
                    new InputStreamReader(url.openStream()))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }

                return stringBuilder.toString();
            }

        } catch (Exception e) {
            Logger.error(TAG_Class + "!!!!! Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }


    /**
     * Must be called before any message that reaches the listener is handled, since m_Listener
     * starts null.
     */
    void set_DevicesChangeListener(DevicesChangeListener listener)
    {
        m_Listener = listener;
    }



}
