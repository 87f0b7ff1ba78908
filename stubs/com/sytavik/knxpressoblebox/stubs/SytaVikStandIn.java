// Stand-in for sytaVik, the host app that starts and binds the plug-in (see README).
package com.sytavik.knxpressoblebox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.knxpressoblebox.ServiceFramework;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for sytaVik, the host app (com.sytavik.sytavik/.Service_externe_Apps): a Messenger that
 * Robolectric hands to each bind to that service. It answers 102 with the element parameters it
 * was given (message 100) and 119 with 120, keeps every message the plug-in sends, and sends 108,
 * 105 and 126 when its caller asks.
 */
public class SytaVikStandIn {

    public static final ComponentName SYTAVIK =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    private final String[] m_Parameter;
    private final int m_Element_ID;
    private final int m_Element_Name_ID;
    private final List<Message> m_empfangen = new ArrayList<>();
    private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper(), this::empfangen));
    private Messenger m_PlugIn;
    private PrintStream m_Protokoll;
    private boolean m_Watchdog_antworten = true;

    /** parameter null: 102 stays unanswered. */
    public SytaVikStandIn(String[] parameter, int element_ID, int element_Name_ID) {
        m_Parameter = parameter;
        m_Element_ID = element_ID;
        m_Element_Name_ID = element_Name_ID;
    }

    /** Lets Robolectric answer binds to sytaVik's service with this stand-in, as Android does. */
    public void anbieten(Application application) {
        Intent intent = new Intent().setComponent(SYTAVIK);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, SYTAVIK, m_Messenger.getBinder());
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false); // wie Android: unbind meldet keine Trennung
    }

    /** As sytaVik does: starts the plug-in's service in the foreground with this version. */
    public static ServiceController<ServiceFramework> starten(String version) {
        Intent intent = new Intent("com.sytavik.sytavik_blebox.action.startforeground").putExtra("VERSION", version);
        return Robolectric.buildService(ServiceFramework.class, intent).create().startCommand(0, 1);
    }

    /** As sytaVik does: binds the plug-in and talks to the Messenger that onBind returns. */
    public void binden(ServiceController<ServiceFramework> service) {
        // Android hands the binder to sytaVik through bindService and a ServiceConnection; here
        // onBind is called directly, so Android never calls the plug-in's onUnbind for this
        // binding.
        m_PlugIn = new Messenger(service.get().onBind(new Intent().putExtra("extern", "sytaVik")));
    }

    /** Runs the main looper until the condition holds; background threads go on in real time. */
    public static boolean warten(BooleanSupplier bedingung) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (bedingung.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets ms milliseconds of the plug-in's clock pass, in steps of 100 ms. */
    public static void vergehen(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            Thread.sleep(2);
        }
    }

    /** false: 119 stays unanswered, as when sytaVik hangs. */
    public void watchdog_antworten(boolean antworten) {
        m_Watchdog_antworten = antworten;
    }

    /** Every message received is printed there as it comes. */
    public void protokollieren(PrintStream protokoll) {
        m_Protokoll = protokoll;
    }

    private boolean empfangen(Message msg) {
        Message kopie = Message.obtain(msg);
        m_empfangen.add(kopie);
        if (m_Protokoll != null)
            m_Protokoll.println("sytaVik <- " + beschreiben(kopie));
        if (msg.replyTo != null)
            m_PlugIn = msg.replyTo;
        if (msg.what == 102 && m_Parameter != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("Parameter", m_Parameter);
            bundle.putInt("Element_ID", m_Element_ID);
            bundle.putInt("Element_Name_ID", m_Element_Name_ID);
            senden(Message.obtain(null, 100, bundle));
        } else if (msg.what == 119 && m_Watchdog_antworten) {
            senden(Message.obtain(null, 120, m_Element_ID, 0));
        }
        return true;
    }

    /** Message 108: werte[i] != null marks object i as updated. */
    public void sende_Objektwerte(String... werte) {
        boolean[] geaendert = new boolean[werte.length];
        for (int i = 0; i < werte.length; i++)
            geaendert[i] = werte[i] != null;
        Bundle bundle = new Bundle();
        bundle.putStringArray("Objekt_Wert_from_sytaVik", werte);
        bundle.putBooleanArray("Objekt_update_from_sytaVik", geaendert);
        bundle.putInt("Element_ID", m_Element_ID);
        senden(Message.obtain(null, 108, bundle));
    }

    /** Message 105: sytaVik ends the plug-in. */
    public void beenden() {
        senden(Message.obtain(null, 105));
    }

    /** Message 126 with the new logger level. */
    public void setLoggerLevel(String level) {
        Bundle bundle = new Bundle();
        bundle.putString("Logger_Level", level);
        senden(Message.obtain(null, 126, bundle));
    }

    private void senden(Message msg) {
        if (m_Protokoll != null)
            m_Protokoll.println("sytaVik -> " + beschreiben(msg));
        try {
            m_PlugIn.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<Message> empfangen(int what) {
        List<Message> liste = new ArrayList<>();
        for (Message msg : m_empfangen)
            if (msg.what == what)
                liste.add(msg);
        return liste;
    }

    /** The values of message 101 for one object, in the order they came. */
    public List<String> werte(int objekt) {
        List<String> liste = new ArrayList<>();
        for (Message msg : empfangen(101))
            if (msg.arg2 == objekt)
                liste.add(((Bundle) msg.obj).getString("Objekt_Wert_to_sytaVik"));
        return liste;
    }

    public static String beschreiben(Message msg) {
        StringBuilder text = new StringBuilder("what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
        if (msg.obj instanceof Bundle) {
            Bundle bundle = (Bundle) msg.obj;
            for (String key : bundle.keySet()) {
                Object wert = bundle.get(key);
                if (wert instanceof Object[])
                    wert = java.util.Arrays.toString((Object[]) wert);
                else if (wert instanceof int[])
                    wert = java.util.Arrays.toString((int[]) wert);
                else if (wert instanceof boolean[])
                    wert = java.util.Arrays.toString((boolean[]) wert);
                text.append(' ').append(key).append('=').append(wert);
            }
        }
        return text.toString();
    }
}
