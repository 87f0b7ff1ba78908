// The start: runs the plug-in under Robolectric with the stand-ins, as sytaVik runs it (see README).
package com.sytavik.knxpressoblebox.stubs;

import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.vergehen;
import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.warten;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytavik.knxpressoblebox.MainActivity;
import com.sytavik.knxpressoblebox.ServiceFramework;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import ch.qos.logback.classic.Logger;

/**
 * The start: runs the plug-in under Robolectric as sytaVik does (mvn test -Dtest=Start, see
 * README). It starts ServiceFramework in the foreground, binds it, answers its 102 with the
 * element's parameters, sends the object values given as 108 and prints every message the
 * plug-in sends to sytaVik. With start.geraet it starts the device stand-in for that type.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final Map<String, String[]> ZUSTAND_UND_PARAMETER = Map.of(
            "wLightBox", new String[]{"{\"rgbw\":{\"desiredColor\":\"00000000\",\"fadeSpeed\":255}}", ",2,100,100,100,100,10"},
            "wLightBoxS", new String[]{"{\"light\":{\"desiredColor\":\"00\",\"fadeSpeed\":255}}", ",2,100,10"},
            "switchBoxD", new String[]{"{\"relays\":[{\"relay\":0,\"state\":0,\"stateAfterRestart\":0},{\"relay\":1,\"state\":0,\"stateAfterRestart\":0}]}", ",10,0,0"},
            "dimmerBox", new String[]{"{\"dimmer\":{\"desiredBrightness\":0,\"loadType\":7,\"overloaded\":false,\"overheated\":false,\"temperature\":25}}", ",2,100,10"});

    /** The plug-in's clock at a fifth of real time, so that the device's answers keep pace. */
    private static void laufen(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            vergehen(100);
            Thread.sleep(20);
        }
        warten(() -> true);
    }

    /** Opens each activity the plug-in started, as Android would, and prints what it shows. */
    private static void aktivitaeten(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            View inhalt = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("MainActivity <- Framework=" + intent.getStringExtra("Framework") + ": "
                    + (activity.isFinishing() ? "geschlossen" : ((TextView) inhalt).getText()));
        }
    }

    private static String aktion(Application app) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203);
        return shadowOf(notification).getContentTitle() + ", Aktion \"" + notification.actions[0].title + "\"";
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String type = System.getProperty("start.geraet", "");
        String adresse = System.getProperty("start.adresse", "");
        String[] vorgabe = ZUSTAND_UND_PARAMETER.get(type);
        if (vorgabe == null && adresse.isEmpty())
            throw new IllegalArgumentException("-Dstart.geraet=wLightBox|wLightBoxS|switchBoxD|dimmerBox oder -Dstart.adresse=host:port");

        BleboxDeviceStandIn geraet = null;
        if (adresse.isEmpty()) {
            geraet = new BleboxDeviceStandIn(type, new JSONObject(vorgabe[0]), 0);
            adresse = geraet.adresse();
            System.out.println("Gerät " + type + " (Stand-in) auf " + adresse + ": " + geraet.state());
        }
        String[] parameter = System.getProperty("start.parameter", vorgabe == null ? "" : vorgabe[1]).split(",", -1);
        parameter[0] = adresse;
        int element_ID = Integer.getInteger("start.element", 1);

        SytaVikStandIn sytaVik = new SytaVikStandIn(parameter, element_ID, element_ID + 1000);
        sytaVik.protokollieren(System.out);
        sytaVik.anbieten(app);
        boolean ohne_sytaVik = System.getProperty("start.sytavik", "ja").equals("nein");
        if (ohne_sytaVik)
            shadowOf(app).declareComponentUnbindable(SytaVikStandIn.SYTAVIK);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MediaStoreStandIn mediaStore = MediaStoreStandIn.anbieten();
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten(System.getProperty("start.version", "1.0"));
        System.out.println("Notification 203: " + aktion(app));
        vergehen(1000);
        aktivitaeten(app);
        if (ohne_sytaVik)
            return;
        sytaVik.binden(service);
        aktivitaeten(app);
        if (!warten(() -> !sytaVik.empfangen(107).isEmpty())) {
            System.out.println("Kein Gerät unter " + adresse + " gefunden");
            return;
        }
        int anzahl_Objekte = ((Bundle) sytaVik.empfangen(107).get(0).obj).getIntArray("Objekt_Type").length;
        laufen(3000);

        for (String wert : System.getProperty("start.werte", "").trim().split("\\s+")) {
            if (wert.isEmpty())
                continue;
            String[] objekt_wert = wert.split("=", 2);
            String[] werte = new String[anzahl_Objekte];
            werte[Integer.parseInt(objekt_wert[0])] = objekt_wert[1];
            sytaVik.sende_Objektwerte(werte);
            laufen(3000);
        }
        if (System.getProperty("start.loggerlevel") != null) {
            sytaVik.setLoggerLevel(System.getProperty("start.loggerlevel"));
            warten(() -> true);
            Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            System.out.println("Logger-Level " + root.getLevel() + ", Logdateien in " + System.getProperty("LOG_HOME") + ": "
                    + Arrays.toString(new File(System.getProperty("LOG_HOME")).list()));
        }
        if (System.getProperty("start.kopieren", "nein").equals("ja")) {
            // ein Tipp auf die Aktion: Android stellt dem Service das Intent der Aktion zu
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
            System.out.println("Notification 203: " + aktion(app));
            System.out.println("Media Store: " + mediaStore);
            laufen(1000);
            System.out.println("Notification 203: " + aktion(app));
        }
        laufen(1000L * Integer.getInteger("start.sekunden", 25));

        if (geraet != null)
            System.out.println("Gerät " + type + " am Ende: " + geraet.state());
        System.out.println("Bindungen an sytaVik (Plug-in, ab 25 s auch WatchDog): " + shadowOf(app).getBoundServiceConnections().size());
        sytaVik.beenden();
        warten(() -> service.get().get_Handler() == null);
        System.out.println("Ende: Bindungen an sytaVik " + shadowOf(app).getBoundServiceConnections().size()
                + ", Vordergrund verlassen " + shadowOf(service.get()).isForegroundStopped()
                + ", Notifications " + shadowOf(app.getSystemService(NotificationManager.class)).size()
                + ", Service gestoppt " + shadowOf(service.get()).isStoppedBySelf());
        if (geraet != null)
            geraet.stop();
    }
}
