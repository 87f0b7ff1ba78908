/*
 * Runs a bound and foreground Android service that connects to a separate host app's service
 * through Messengers, receives device parameters from it, and drives local device objects built
 * from those parameters. After onCreate binds out, a parameter request goes out, each parameter
 * reply becomes a pending check object, and a finished check is turned into one of four typed
 * device objects whose object names are reported back. Value updates from the host are routed by
 * element ID to the matching device, and device status goes back the same way. Every message,
 * local timer and remote reply alike, passes through one main-looper handler, and a periodic
 * watchdog exchange ends the service when the host stops answering.
 */
package com.sytavik.knxpressoblebox;

import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.*;
import static com.sytavik.knxpressoblebox.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.knxpressoblebox.Devices.Check_Device;
import com.sytavik.knxpressoblebox.Devices.Device_DimmerBox;
import com.sytavik.knxpressoblebox.Devices.Device_SwitchBoxD;
import com.sytavik.knxpressoblebox.Devices.Device_wLightBox;
import com.sytavik.knxpressoblebox.Devices.Device_wLightBoxS;
import com.sytavik.knxpressoblebox.Devices.HTTP;
import com.sytavik.knxpressoblebox.WatchDog.WatchDog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Both ends of the link are Messengers: the host is reached through a Messenger built on the
 * binder it returns from the outbound bind, and messages come in on this service's own Messenger,
 * whose binder onBind hands out and which also travels as replyTo on every outgoing message.
 * Shutdown, from any of several triggers, always goes through beende_Service.
 */
public class ServiceFramework extends Service {
    /**
     * Log prefix placed before most log messages in this class.
     */
    private final String TAG = "Service_Blebox : ";
    /**
     * Fully qualified runtime class name; setBundelInfo sends it to the host so the host can
     * identify this service.
     */
    private final String NameService = this.getClass().getName();
    /**
     * Created only by showNotification; startForeground and setColorTextFromNotification both
     * depend on it, so the start action must have run before the log-copy action.
     */
    private NotificationCompat.Builder builder;
    /**
     * Appended to the notification title after " V", taken from the VERSION extra of the start
     * intent, or "unknown" when that intent has no extras.
     */
    private String version = "";
    /**
     * Stays -1 until the first parameter bundle arrives; only that first Element_ID is kept and
     * then sent as arg1 of every watchdog query.
     */
    private int m_ID_WatchDog = -1;


    /**
     * Owner reference passed into every Check_Device and device constructor.
     */
    final ServiceFramework m_Service_Blebox = this;

    /**
     * The four typed device lists are filled from finished checks and searched by get_ID when
     * values arrive; beende_Service walks all of them to stop the device threads.
     */
    public final List<Device_wLightBox> m_Device_wLightBox = new ArrayList<>();
    public final List<Device_wLightBoxS> m_Device_wLightBoxS = new ArrayList<>();
    public final List<Device_SwitchBoxD> m_Device_SwitchBoxD = new ArrayList<>();
    public final List<Device_DimmerBox> m_Device_DimmerBox = new ArrayList<>();
    /**
     * Checks still waiting for a device type; an entry is removed once its type is recognised,
     * while an unknown type leaves it in place.
     */
    public final List<Check_Device> m_Check_Device = new ArrayList<>();

    /**
     * Counts timer-driven parameter requests; the retry case gives up once the value read before
     * incrementing exceeds 3.
     */
    private int countVersuche = 0;

    /**
     * Static flag, true from onCreate until onDestroy, readable without a service reference.
     */
    public static boolean isRunning;

    /**
     * Returns the main-looper handler for posting messages into IncomingHandler; after
     * beende_Service it returns null.
     */
    public Handler get_Handler() {
        return handler;
    }

    /**
     * Bound to the main looper, so every timer, remote message and device callback runs on the UI
     * thread one at a time, and the lists need no locking.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
    /**
     * Its binder is what onBind returns to clients, and send_to_sytaVik sets it as replyTo so host
     * replies land in IncomingHandler.
     */
    private Messenger messenger = new Messenger(handler);

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while null, outgoing
     * messages are logged and dropped.
     */
    private Messenger messenger_sytaVik;
    /**
     * One connection instance is used for both bindService and every unbindService call, as
     * unbinding needs the same object.
     */
    private final RemoteServiceConnection m_Connection = new RemoteServiceConnection();
    /**
     * Created in onCreate with the application context; told to register after a delay and to
     * deregister on a normal shutdown.
     */
    private WatchDog watchDog ;

    /**
     * The channel is created before anything can post a notification. If the outbound bind fails,
     * the activity is launched with a marker extra and no timers are armed. Otherwise the
     * parameter-check timer fires at 10 s and watchdog registration at 25 s.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MainApplication.Logger.info("{}onCreate", TAG);
        createNotificationChannel();
        isRunning = true;
        watchDog = new WatchDog(this.getApplicationContext());

        if (!bind_to_Service()) { // nicht mit dem service verbunden
            intentToActivity("kein_sytavik");
            MainApplication.Logger.error("{}sytaVik nicht vorhanden", TAG);
        }
        else {
            // Start/Restart der Parameterabfrage und Anbindung an den WatchDog
            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 10000);
            // Registration is delayed well past the first parameter check, so the host link has
            // had time to come up.
            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden,25000);
        }

    }


    /**
     * Called by the system when a foreground service type reaches its time limit; shuts down with
     * false so the watchdog is not deregistered.
     */
    @Override
    public void onTimeout(int type, int reason) {
        MainApplication.Logger.warn("{}onTimeout: type={}   reason={}   (System-Timeout)", TAG, type,reason);
        beende_Service(false);
    }


    /**
     * Dispatches on the intent action. Returning START_REDELIVER_INTENT asks the system to restart
     * the service with the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent on some restarts; there is nothing to act on, so the
        // restart policy is simply kept.
        if (intent == null) {
            return Service.START_REDELIVER_INTENT;
        }

        // The plain "StopService" action stops fully and asks not to be restarted, unlike the
        // stopforeground action below, which stops but keeps the redeliver return.
        if ("StopService".equals(intent.getAction())) {
            beende_Service();
            return Service.START_NOT_STICKY;
        }

        if (intent.getAction() != null) {
            // The notification must be built before startForeground, because startForeground posts
            // builder.build().
            if (intent.getAction().equals("com.sytavik.sytavik_blebox.action.startforeground")) {
                MainApplication.Logger.info("{}Starte Service", TAG);
                Bundle haupt_bundle = intent.getExtras();
                if (haupt_bundle == null) {
                    version = "unknown";
                } else {
                    // getString yields null when the key is absent, and that null is what the
                    // title shows after " V".
                    version = haupt_bundle.getString("VERSION");
                }

                // Builds the builder with the copy-log action; see showNotification.
                showNotification();
                // The same integer ID is used again by notify and cancel, so the foreground
                // notification is updated in place and removed by beende_Service.
                startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
            } else if (intent.getAction().equals("com.sytavik.sytavik_blebox.action.stopforeground")) {
                MainApplication.Logger.info("{}service hue : Stop Service", TAG);
                beende_Service();
            }
            else if (intent.getAction().equals("com.sytavik.sytavik_framework.action.copyLoggerFiles")) {
                // Silent around the update so that recolouring the notification makes no sound;
                // the flag is then set back for later builds.
                builder.setSilent(true);
                // Shows the OK wording and a highlight colour while the copy runs.
                setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                builder.setSilent(false);
                // The log directory comes from a JVM system property whose key is a string
                // resource; if it is unset, nothing is copied and the OK wording stays.
                String Log_Home = System.getProperty(getString(R.string.key_LogHome));
                if (Log_Home != null) {
                    File dir = new File(Log_Home);
                    Files_sytaVik_PlugIn files = new Files_sytaVik_PlugIn(getApplicationContext());
                    // copyLoggerFiles is called only on API 26+; dir.listFiles() returns null if
                    // the path is not a readable directory.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                          files.copyLoggerFiles(dir.listFiles());
                    }
                    // One second later the Timer_Notification case restores the normal wording and
                    // green colour.
                    handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Notification, 1000);
                }

            }
        }
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * On API levels below 24, only the boolean form of stopForeground exists; true also removes
     * the notification.
     */
    private void stopForeground_KleinerSDK24() {
        stopForeground(true);
    }


    /**
     * Recolours the notification and renames the copy-log action. The title is matched against
     * both the normal and the OK wording, so a call can switch it either way; for example,
     * normal→OK from onStartCommand and OK→normal one second later. The rebuilt notification is
     * posted only when POST_NOTIFICATIONS is granted, otherwise the change stays in the builder
     * only.
     */
    private void setColorTextFromNotification(String text, int color) {
        builder.setColor(color);
        // mActions is the builder's public list of added actions; changing a title there affects
        // the next build().
        for (NotificationCompat.Action action : builder.mActions) {
            if (action.title.equals(getString(R.string.notification_text_copy_Logger_Files)) ||
                    action.title.equals(getString(R.string.notification_text_copy_Logger_Files_OK))) {
                           action.title = text;
            }
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)
            notificationManager.notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
    }

    /**
     * Runs when every client has unbound. stopSelf ends the started state; onDestroy then finishes
     * the cleanup, because the handler and outbound binding are still open at that point.
     */
    @Override
    public boolean onUnbind(Intent i){
        MainApplication.Logger.info("Application onUnbind keiner mehr am Service gebunden");
        if (i!=null) {
            // Intent.getIdentifier exists only from API 29, hence the two log variants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx", i.getPackage(), i.getDataString(),i.getIdentifier() );
            else
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{} xyyx", i.getPackage(), i.getDataString() );
        }
        else
            MainApplication.Logger.info("Application onUnbind  ohne  Package xyyx");

        stopSelf();
        // Returning false tells the system not to deliver onRebind for later binds.
        return false;
    }

    /**
     * Only logs the rebinding intent; no state changes.
     */
    @Override
    public void onRebind(Intent i){
        MainApplication.Logger.info("Application onRebind");
        if (i!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", i.getPackage(), i.getDataString(),i.getIdentifier() );
            else
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  xyyx", i.getPackage(), i.getDataString() );}
        else
            MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
    }


    /*Service Binden*/

    /**
     * Called by the system when a client (such as SytaVik) binds to this service.
     * Returns the Messenger's IBinder so the client can communicate with this Service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        // The "extern" extra only goes into the log line below; a missing extra logs as null.
        String extern = intent.getStringExtra("extern");
        // print debug/inforcmation helpful for debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MainApplication.Logger.info("Application onBind  Package: {}  data:{}  Identifier:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(),intent.getIdentifier(),extern );
        else
            MainApplication.Logger.info("Application onBind  Package: {}  data:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(),extern );

        // Every bind launches the activity with "beenden" as its Framework extra.
        intentToActivity("beenden");

        // Starts the watchdog cycle 10 s after a client binds: the query goes out, a reply
        // schedules the next query, and silence trips the 22 s overall timer.
        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
        // Return our message handler’s IBinder — the client will use this to send messages back to us.
        return  messenger.getBinder();

    }
    /**
     * Starts MainActivity with the given marker in its Framework extra. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras on each call, and
     * FLAG_IMMUTABLE stops the receiver from altering it. Sending through a PendingIntent launches
     * it with this app's identity from the service context.
     */
    private void intentToActivity (String wer)
    {
        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        activityIntent.putExtra("Framework",wer);

        PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0,activityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        try {
            // If the PendingIntent was cancelled, send throws CanceledException; it is logged and
            // no activity starts.
            pendingActivityIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}",e.toString());
        }
    }


    /**
     * Binds explicitly by package and class name to the host's service. BIND_AUTO_CREATE creates
     * that service if needed, BIND_ABOVE_CLIENT ranks it above this app, and BIND_IMPORTANT raises
     * its priority. Returns true only when bindService accepted the request; a false result and
     * any exception all return false, and onCreate reacts by launching the activity. A true result
     * does not mean connected yet: that arrives later in onServiceConnected.
     */
    public boolean bind_to_Service() {
        Intent intent = new Intent();
        intent.setClassName(
                "com.sytavik.sytavik",
                "com.sytavik.sytavik.Service_externe_Apps"
        );
        try {
            boolean bound = bindService(
                    intent,
                    m_Connection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT
            );
            if (bound) {
                MainApplication.Logger.info(" verbinde mit sytaVik xyyx");
                return true;
            } else {
                MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
            }
        } catch (SecurityException se) {
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(se));
        } catch (IllegalArgumentException iae) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
        } catch (Exception e) {
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(e));
        }
        return false;
    }


    /**
     * Callbacks for the outbound binding, delivered on the main thread.
     */
    private class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Create the Messenger used to send messages to the remote service.
            messenger_sytaVik = new Messenger(iBinder);
            MainApplication.Logger.info("{}Connected an sytaVik", TAG);
            // Requests parameters one second after connecting; the onCreate retry timer still runs
            // in parallel until a parameter reply removes it.
            handler.sendEmptyMessageDelayed(WHAT__Shelly________von__Timer_nachConnect, 1000);
        }

        /**
         * Losing the host is fatal here: the remote messenger is cleared and the whole service
         * shuts down with watchdog deregistration.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            MainApplication.Logger.info("{}Servcie Disconnected", TAG);
            messenger_sytaVik = null;
            beende_Service();
        }

        /**
         * ServiceConnection callback for when the remote onBind returned null: no messenger can be
         * made, so the user is told and the binding is released after one second; errors from
         * unbinding are ignored.
         */
        public void onNullBinding(ComponentName name) {
            MainApplication.Logger.error("onNullBinding xyyx");

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), Toast.LENGTH_LONG).show();

            if (m_Connection != null)
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        unbindService(m_Connection);
                    } catch (Exception ignored) {}
                }, 1000);
        }
    }


    /**
     * Sends a text info line for one target element: arg1 carries the element ID, arg2 is 0, and
     * the bundle carries "Info".
     */
    void send_to_sytaVik_info(int Ziel_Element_ID, String info) {
        Bundle Bundel_ObjektID_and_Info = new Bundle();
        Bundel_ObjektID_and_Info.putString("Info", info);
        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_set_Info, Ziel_Element_ID, 0, Bundel_ObjektID_and_Info));
    }
    /**
     * Common send path. replyTo is set before sending so host replies come back to
     * IncomingHandler; with no connection the message is only logged, and RemoteException from a
     * dead binder is logged rather than thrown.
     */
    void send_to_sytaVik(Message msg) {
        try {
            msg.replyTo = messenger;
            if (messenger_sytaVik != null)
                messenger_sytaVik.send(msg);
            else
                MainApplication.Logger.error("{}Fehler beim senden nach sytaVik what:{} messenger_sytaVik == null ", TAG, msg.what);
        } catch (RemoteException remoteException) {
            MainApplication.Logger.error("{}Fehler beim senden nach sytaVik what:{}  e:{}", TAG, msg.what, remoteException.toString());
        }
    }
    /**
     * Sends one value: arg1 is the element ID, arg2 the object ID within it, and the bundle holds
     * the value as a string.
     */
    void send_to_sytaVik_Wert(int Ziel_Element_ID, int Ziel_Objekt_ID, String Wert) {
        Bundle Bundel_Wert = new Bundle();
        Bundel_Wert.putString("Objekt_Wert_to_sytaVik", Wert);

        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_send_Objekt, Ziel_Element_ID, Ziel_Objekt_ID, Bundel_Wert));
    }
    /**
     * Reports a device's object names, types and flags in one message for the element; a null name
     * array sends nothing, and any exception while packing is logged.
     */
    void send_to_sytaVik_set_Objektname(int Ziel_Element_ID, String[] Message_Objekt_NAMEN, int[] Message_Objekt_TYPEN, int[] Uebertrage_Message_Objekt_Flags) {
        try {
            Message msg = null;
            if (Message_Objekt_NAMEN != null) {
                Bundle Bundel_Objekt_Name = new Bundle();
                Bundel_Objekt_Name.putStringArray("Objekt_NAME ", Message_Objekt_NAMEN);
                Bundel_Objekt_Name.putIntArray("Objekt_Type", Message_Objekt_TYPEN);
                Bundel_Objekt_Name.putIntArray("Objekt_Flag", Uebertrage_Message_Objekt_Flags);
                msg = Message.obtain(null, WHAT__sytaVik_____von__EXTERN_set_Objektname, Ziel_Element_ID, 0, Bundel_Objekt_Name);
            }
            if (msg != null) {
                send_to_sytaVik(msg);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}Fehler be end_to_sytaVik_get_Parameter e:{}", TAG,e.toString());
        }
    }

    /**
     * Default shutdown that also deregisters from the watchdog.
     */
    public void beende_Service() {
        beende_Service(true);
    }
    /**
     * Order matters: the outbound binding goes first, then the handler's queue is cleared and the
     * field nulled, so no timer can fire again and onDestroy can see the work is done; then every
     * device and pending check gets the end message, the watchdog is optionally deregistered, and
     * the notification is dropped before stopSelf. Passing false skips only the deregistration.
     */
    public void beende_Service(boolean abmelden)
    {
        MainApplication.Logger.info("{}Service beenden", TAG);
        try {
            if (m_Connection != null) {
                MainApplication.Logger.info("{}Verbindung trennen", TAG);
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // such as a second shutdown; that is caught and logged.
                unbindService(m_Connection);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}Fehler bei unbind Service ist ein exception aufgetreten e:{}", TAG,String.valueOf(e));
        }
        // A null handler means shutdown already ran, so the device lists are not messaged twice.
        if (handler != null)
            try {
                handler.removeCallbacksAndMessages(null);
                handler = null;
                // Includes m_Check_Device, so checks still waiting for a type are stopped as well
                // as the typed devices.
                for (List<? extends HTTP> geraete : List.of(m_Check_Device, m_Device_wLightBox, m_Device_wLightBoxS, m_Device_SwitchBoxD, m_Device_DimmerBox))
                    for (HTTP geraet : geraete)
                        geraet.getHandler().sendEmptyMessage(WHAT__Blebox________nach_HTTP_beenden); // Geräte-Threads beenden
            }
            catch (Exception error) {
                MainApplication.Logger.error("{}Fehler beim beenden   e:{}", TAG,String.valueOf(error));
            }

          if (watchDog != null)
            if (abmelden)
               watchDog.abmelden();

        // API 24+ uses DETACH, which leaves the notification posted; the cancel calls below then
        // remove it explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            stopForeground_KleinerSDK24();
        else
            stopForeground(STOP_FOREGROUND_DETACH);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer);
        notificationManager.cancelAll();
        stopSelf();
        // Cleared last, after the handler it wraps has been nulled.
        messenger = null;
    }

    @Override
    public void onDestroy() {
        MainApplication.Logger.info("{}onDestroy", TAG);
        isRunning = false;
        // beende_Service(true) runs here only if no earlier path already nulled the handler.
        if (handler != null) // nach stopSelf aus onUnbind: Bindung und Handler sind noch offen
            beende_Service();
        super.onDestroy();
    }

    /*##################################_IncomingHandler_############################################*/


    private class IncomingHandler implements Handler.Callback {

        /**
         * Handles every message on the main looper. Each case is wrapped in one try, so a bad
         * payload such as a wrong obj type is logged without stopping the handler. Returning true
         * marks the message consumed.
         */
        public boolean handleMessage(Message msg) {
            try {

                switch (msg.what) {

                    // Fallback parameter request: counter values 0 to 3 each send a request and
                    // re-arm the timer for 2 s, so with no reply requests go out at 10, 12, 14 and
                    // 16 s, and at 18 s the value 4 exceeds 3 and the service shuts down.
                    case WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte: // Start bzw. erneute Parameterabfrage
                        if (countVersuche++ > 3) {
                            MainApplication.Logger.error("{}service can only be started by sytaVik.", TAG);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), Toast.LENGTH_LONG).show();
                            beende_Service();

                        } else {
                            MainApplication.Logger.info("{}load again Parameter.", TAG);
                            send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo()));
                            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 2000);
                        }
                        break;

                    // A parameter reply stops the retry loop. Each reply with a Parameter array
                    // adds a new pending check, so several replies give several devices, and the
                    // first reply's Element_ID becomes the watchdog ID.
                    case WHAT__sytaVik_____nach_EXTERN_set_Parameter: // Parameter von sytaVik
                        handler.removeMessages(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        if (msg.obj != null) {
                            Bundle Parameter_bundle = (Bundle) msg.obj;
                            String[] Parameter = Parameter_bundle.getStringArray("Parameter");
                            if (Parameter != null) {
                                if (m_ID_WatchDog == -1)
                                    m_ID_WatchDog = Parameter_bundle.getInt("Element_ID");
                                int element_ID = Parameter_bundle.getInt("Element_ID");
                                int element_Name_ID = Parameter_bundle.getInt("Element_Name_ID");
                                m_Check_Device.add(new Check_Device(m_Service_Blebox, element_ID, element_Name_ID, Parameter));
                            } else
                                MainApplication.Logger.error("sytaVik blebox : Prameter = null");
                        } else
                            MainApplication.Logger.error("sytaVik blebox : Message WHAT__sytaVik_____nach_EXTERN_set_Parameter empfangen aber obj");
                        break;

                    // Sent when a check has found its device type; obj is that Check_Device. Each
                    // known type builds its device from the check's ID and parameters, reports the
                    // type text to the check's device ID, and when parameters exist, reports "OK "
                    // plus the first parameter and sends the new device's object names, types and
                    // flags. Names are string resource IDs turned into text here. The check is
                    // then removed from the pending list.
                    case WHAT__Blebox________nach_set_Device_Type: // Gerätetyp ermittelt
                        Check_Device check = (Check_Device) msg.obj;
                        switch (check.get_device_Type()) {
                            case "wLightBox":
                              m_Device_wLightBox.add(new Device_wLightBox(m_Service_Blebox, check.get_ID(), check.get_Parameter()));
                              if (check.get_DeviceID() != -1)
                                  send_to_sytaVik_info(check.get_DeviceID(), "blebox wLightBox");
                              if (check.get_Parameter() != null) {
                                if (check.get_ID() != -1)
                                        send_to_sytaVik_info(check.get_ID(), "OK " + check.get_Parameter()[0]);
                                    // The device just added is the last list entry, since handling
                                    // is single-threaded.
                                    Device_wLightBox Objekt_von_Device_wLightBox = m_Device_wLightBox.get(m_Device_wLightBox.size()-1);
                                    String[] Message_Objekt_NAMEN = new String[Objekt_von_Device_wLightBox.get_Objekt_Namen().length];
                                    for (int i = 0; i < Objekt_von_Device_wLightBox.get_Objekt_Namen().length; i++)
                                        Message_Objekt_NAMEN[i] = getResources().getString(Objekt_von_Device_wLightBox.get_Objekt_Namen()[i]);
                                    send_to_sytaVik_set_Objektname(check.get_ID(), Message_Objekt_NAMEN, Objekt_von_Device_wLightBox.get_Objekt_Typen(), Objekt_von_Device_wLightBox.get_Objekt_Flags());
                                }
                                m_Check_Device.remove(check);
                                break;
                            case "wLightBoxS":
                                m_Device_wLightBoxS.add( new Device_wLightBoxS(m_Service_Blebox,check.get_ID(), check.get_Parameter()));
                                if (check.get_DeviceID() != -1)
                                          send_to_sytaVik_info(check.get_DeviceID(), "blebox wLightBoxS");
                                if (check.get_Parameter() != null) {
                                   if (check.get_ID() != -1)
                                           send_to_sytaVik_info(check.get_ID(), "OK " + check.get_Parameter()[0]);
                                     Device_wLightBoxS Objekt_von_Device_wLightBoxS = m_Device_wLightBoxS.get(m_Device_wLightBoxS.size()-1);
                                    String[] Message_Objekt_NAMEN = new String[Objekt_von_Device_wLightBoxS.get_Objekt_Namen().length];
                                    for (int i = 0; i < Objekt_von_Device_wLightBoxS.get_Objekt_Namen().length; i++)
                                        Message_Objekt_NAMEN[i] = getResources().getString(Objekt_von_Device_wLightBoxS.get_Objekt_Namen()[i]);
                                    send_to_sytaVik_set_Objektname(check.get_ID(), Message_Objekt_NAMEN, Objekt_von_Device_wLightBoxS.get_Objekt_Typen(), Objekt_von_Device_wLightBoxS.get_Objekt_Flags());
                                }
                                m_Check_Device.remove(check);
                                break;

                            case "switchBoxD":
                               m_Device_SwitchBoxD.add(new Device_SwitchBoxD(m_Service_Blebox, check.get_ID(), check.get_Parameter()));
                                if (check.get_DeviceID() != -1)
                                   send_to_sytaVik_info(check.get_DeviceID(), "blebox switchBoxD");
                                if (check.get_Parameter() != null) {
                                    if (check.get_ID() != -1)
                                            send_to_sytaVik_info(check.get_ID(), "OK " + check.get_Parameter()[0]);
                                    Device_SwitchBoxD Objekt_von_Device_SwitchBoxD = m_Device_SwitchBoxD.get(m_Device_SwitchBoxD.size()-1);
                                    String[] Message_Objekt_NAMEN = new String[Objekt_von_Device_SwitchBoxD.get_Objekt_Namen().length];
                                    for (int i = 0; i < Objekt_von_Device_SwitchBoxD.get_Objekt_Namen().length; i++)
                                        Message_Objekt_NAMEN[i] = getResources().getString(Objekt_von_Device_SwitchBoxD.get_Objekt_Namen()[i]);
                                   send_to_sytaVik_set_Objektname(check.get_ID(), Message_Objekt_NAMEN, Objekt_von_Device_SwitchBoxD.get_Objekt_Typen(), Objekt_von_Device_SwitchBoxD.get_Objekt_Flags());
                                }
                                m_Check_Device.remove(check);
                                break;

                            case "dimmerBox":
                                m_Device_DimmerBox.add(new Device_DimmerBox(m_Service_Blebox, check.get_ID(), check.get_Parameter()));
                                if (check.get_DeviceID() != -1)
                                        send_to_sytaVik_info(check.get_DeviceID(), "blebox dimmerBox");
                                if (check.get_Parameter() != null) {
                                    if (check.get_ID() != -1)
                                            send_to_sytaVik_info(check.get_ID(), "OK " + check.get_Parameter()[0]);
                                    Device_DimmerBox Objekt_von_Device_DimmerBox = m_Device_DimmerBox.get(m_Device_DimmerBox.size() - 1);
                                    String[] Message_Objekt_NAMEN = new String[Objekt_von_Device_DimmerBox.get_Objekt_Namen().length];
                                    for (int i = 0; i < Objekt_von_Device_DimmerBox.get_Objekt_Namen().length; i++)
                                       Message_Objekt_NAMEN[i] = getResources().getString(Objekt_von_Device_DimmerBox.get_Objekt_Namen()[i]);
                                    send_to_sytaVik_set_Objektname(check.get_ID(), Message_Objekt_NAMEN, Objekt_von_Device_DimmerBox.get_Objekt_Typen(), Objekt_von_Device_DimmerBox.get_Objekt_Flags());
                                }
                                m_Check_Device.remove(check);
                                break;

                            // An unknown type is only logged; the check stays in m_Check_Device
                            // and no device is created.
                            default:
                                MainApplication.Logger.error("sytaVik blebox : !!!!! Fehler Geräte Type unbekannt :{}", check.get_device_Type());
                                break;

                        }
                        break;

                    // The host answered; the next query is scheduled 10 s later. The overall 22 s
                    // timer is not cancelled here but re-armed when that next query is sent.
                    case WHAT__sytaVik_____nach_EXTERN_Watchdog: // WatchDog-Antwort von sytaVik, nächste Abfrage planen
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
                        break;

                    // Fires one second after a log copy and switches the action back to its normal
                    // wording and green colour.
                    case WHAT__EXTERN________nach_EXTERN_Timer_Notification: // Kopieren der Logger-Dateien fertig
                        setColorTextFromNotification( getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;

                    case WHAT__sytaVik_____nach_EXTERN_APP_beenden: // Beenden durch sytaVik
                        MainApplication.Logger.info("{}service soll durch sytaVik beendet werden", TAG);
                        beende_Service();
                        break;

                    // A device's status update: arg1 and arg2 are passed on as element and object
                    // ID, and obj must be the value string.
                    case WHAT__Blebox________nach_Blebox_send_Status: //Objekt Wert senden
                        send_to_sytaVik_Wert(msg.arg1, msg.arg2, (String) msg.obj);
                        break;

                    // Sent one second after connecting.
                    case WHAT__Shelly________von__Timer_nachConnect: // Verbunden, Parameter anfordern
                        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo()));
                        break;

                    // Value update from the host: obj is a bundle with a value array, a boolean
                    // array and Element_ID. Null or empty values become "0" in place, for example
                    // ["", null, "5"] becomes ["0", "0", "5"]. The update goes to the first device
                    // whose get_ID equals Element_ID, checked in the order of the four lists;
                    // nothing is delivered when the boolean array is missing or no device matches.
                    case WHAT__sytaVik_____nach_EXTERN_set_Objektwerte: // Objekt-Update von sytaVik
                        try {
                            Bundle Message_Bundel_Objekt_von_sytaVik = (Bundle) msg.obj;
                            String[] Message_Objekt_Wert_from_sytaVik = Message_Bundel_Objekt_von_sytaVik.getStringArray("Objekt_Wert_from_sytaVik");
                            boolean[] Message_Objekt_Flags_from_sytaVik = Message_Bundel_Objekt_von_sytaVik.getBooleanArray("Objekt_update_from_sytaVik");

                            int Message_arg1 = Message_Bundel_Objekt_von_sytaVik.getInt("Element_ID");
                            if (Message_Objekt_Wert_from_sytaVik != null) {
                                for (int i = 0; i < Message_Objekt_Wert_from_sytaVik.length; i++) {
                                    String wert = Message_Objekt_Wert_from_sytaVik[i];
                                    if (wert != null) {
                                        if (wert.isEmpty())
                                            Message_Objekt_Wert_from_sytaVik[i] = "0";
                                    } else
                                        Message_Objekt_Wert_from_sytaVik[i] = "0";
                                }
                            }
                            Device_wLightBox Element_Objekt_wLightBox = null;
                            for (Device_wLightBox Device_wLightBox : m_Device_wLightBox)
                                if (Device_wLightBox.get_ID() == Message_arg1) {
                                    Element_Objekt_wLightBox = Device_wLightBox;
                                    break;
                                }
                            Device_wLightBoxS Element_Objekt_wLightBoxS = null;
                            for (Device_wLightBoxS Device_wLightBoxS : m_Device_wLightBoxS)
                                if (Device_wLightBoxS.get_ID() == Message_arg1) {
                                    Element_Objekt_wLightBoxS = Device_wLightBoxS;
                                    break;
                                }
                            Device_SwitchBoxD Element_Objekt_Device_SwitchBoxD = null;
                            for (Device_SwitchBoxD Device_SwitchBoxD : m_Device_SwitchBoxD)
                                if (Device_SwitchBoxD.get_ID() == Message_arg1) {
                                    Element_Objekt_Device_SwitchBoxD = Device_SwitchBoxD;
                                    break;
                                }
                            Device_DimmerBox Element_Objekt_Device_DimmerBox = null;
                            for (Device_DimmerBox Device_DimmerBox : m_Device_DimmerBox)
                                if (Device_DimmerBox.get_ID() == Message_arg1) {
                                    Element_Objekt_Device_DimmerBox = Device_DimmerBox;
                                    break;
                                }

                            if (Message_Objekt_Flags_from_sytaVik != null) {
                                if (Element_Objekt_wLightBox != null)
                                    Element_Objekt_wLightBox.kommunikationsobjekt_empfangen(Message_Objekt_Wert_from_sytaVik, Message_Objekt_Flags_from_sytaVik);
                                else if (Element_Objekt_wLightBoxS != null)
                                    Element_Objekt_wLightBoxS.kommunikationsobjekt_empfangen(Message_Objekt_Wert_from_sytaVik, Message_Objekt_Flags_from_sytaVik);
                                else if (Element_Objekt_Device_SwitchBoxD != null)
                                    Element_Objekt_Device_SwitchBoxD.kommunikationsobjekt_empfangen(Message_Objekt_Wert_from_sytaVik, Message_Objekt_Flags_from_sytaVik);
                                else if (Element_Objekt_Device_DimmerBox != null)
                                    Element_Objekt_Device_DimmerBox.kommunikationsobjekt_empfangen(Message_Objekt_Wert_from_sytaVik, Message_Objekt_Flags_from_sytaVik);
                                else
                                    MainApplication.Logger.error("sytaVik blebox : Objekt update empfanen aber kein Gerät mit diesr ID gefunden:{}", Message_arg1);
                            } else {
                                MainApplication.Logger.error("sytaVik blebox : objektwerte_flag_update == null");
                            }


                        } catch (Exception error) {
                            MainApplication.Logger.error("sytaVik blebox : schwerwiegender Fehler #1  e:{}",String.valueOf(error));
                        }
                        break;

                    // Changes the log level from the bundle's "Logger_Level" string; the change
                    // itself is logged at error level, so it is visible under any threshold.
                    case WHAT__sytaVik_____von__EXTERN_set_Logger_Level: // Logger-Level ändern
                        String newtL = ((Bundle) msg.obj).getString("Logger_Level");
                        MainApplication.Logger.error("Service_Blebox : Logger Level to Level: {}", newtL);
                        MainApplication.setLoggerLevel(newtL);
                        break;

                    // Runs 25 s after onCreate.
                    case WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden: // an den WatchDog binden
                         watchDog.bind_to_WatchDog();
                        break;

                    // Consumed on purpose, so it is not logged as unhandled.
                    case WHAT__sytaVik_____von__EXTERN_set_parameter_end:
                        break;

                    // Sends the query with the stored watchdog ID, then replaces any pending
                    // overall timer so only one 22 s countdown runs. With a reply after 1 s, the
                    // next query at 11 s pushes the shutdown point to 33 s.
                    case WHAT__EXTERN________nach_EXTERN_Timer_Watchdog: // WatchDog-Abfrage an sytaVik senden
                        send_to_sytaVik(Message.obtain(null,WHAT__sytaVik_____von__EXTERN_Watchdog,m_ID_WatchDog,0));
                        handler.removeMessages(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt, 22000);
                        break;

                    // 22 s passed after the last query without the next one being sent, meaning no
                    // reply came; the service shuts down.
                    case WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt: // keine Antwort von sytaVik
                        MainApplication.Logger.error("{}sytaVik anwortet nicht mehr exters App beenden", TAG);
                        beende_Service();
                        break;

                    default:
                        MainApplication.Logger.error("{}nicht behandeltes waht bekommen:{}", TAG, msg.what);
                        break;
                }
            } catch (Exception e) {
                MainApplication.Logger.error("{}schwerwiegender Hauptswitch what:{}   e:{}", TAG, msg.what, e.toString());
            }
            return true;
        }
    }


    /**
     * Identifies this app to the host on every parameter request: display name, package name and
     * service class name.
     */
    private Bundle setBundelInfo() {
        Bundle bundel_APP_Info = new Bundle();
        bundel_APP_Info.putString("APP_Name", getResources().getString(R.string.app_name));
        bundel_APP_Info.putString("Package_Name", getPackageName());
        bundel_APP_Info.putString("Service_Name", NameService);
        return bundel_APP_Info;
    }

    /**
     * Notification channels exist only from API 26; below that the builder's channel ID is
     * ignored. The ID here must match the one passed to NotificationCompat.Builder in
     * showNotification. Low importance keeps the ongoing notification quiet.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("sytaVik",
                            getString(R.string.channel_name),
                            NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the foreground notification. Tapping it opens MainActivity in a fresh task; from API
     * 31 a PendingIntent must state mutability, hence FLAG_MUTABLE there and flags 0 before. The
     * title is the app name, " V" and the version, so version "1.4" shows as "<app name> V1.4".
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_blebox.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }


        builder = new NotificationCompat.Builder(this, "sytaVik")
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSound(null)
                .setSilent(true)
                .setContentText(String.format(getString(R.string.notification_text_Main)))
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);

        // Failures while loading the icon or adding the action are logged only; the builder made
        // above stays usable for startForeground.
        try {
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            // The large icon is scaled to 128×128 without filtering.
            builder.setLargeIcon(Bitmap.createScaledBitmap(largeIconBitmap, 128, 128, false));
            // The copy-log action is added only on API 26+, matching the API check around the copy
            // in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Sending this intent starts this same service, so the tap arrives in
                // onStartCommand with the copyLoggerFiles action.
                Intent ReadLoggerIntent = new Intent(this, ServiceFramework.class);
                ReadLoggerIntent.setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles");
                ReadLoggerIntent.setPackage(getPackageName());
                PendingIntent ReadLoggerIntentpendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ReadLoggerIntentpendingIntent = PendingIntent.getService(this, 0, ReadLoggerIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    ReadLoggerIntentpendingIntent = PendingIntent.getService(this, 0, ReadLoggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // The title set here is one of the two texts setColorTextFromNotification matches
                // when it renames the action.
                NotificationCompat.Action action2 = new NotificationCompat.Action(
                        null,
                        getString(R.string.notification_text_copy_Logger_Files),
                        ReadLoggerIntentpendingIntent
                );
                builder.addAction(action2);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}bei setLageIcon beim Notification bilder  e:{}", TAG, e.toString());
        }
    }

}
