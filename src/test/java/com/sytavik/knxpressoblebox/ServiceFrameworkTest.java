/*
 * Exercises the life of ServiceFramework under Robolectric, with SytaVikStandIn as sytaVik. The
 * tests cover the foreground notification at start, the parameter requests (102) until an answer
 * arrives, binding, and the watchdog queries (119). They also cover each way the service ends.
 * idleFor moves main-looper time so that timers fire at exact points. assertBeendet checks the
 * common end state: no bound connections, no handler, foreground stopped, no notification, and
 * stopSelf called.
 */
package com.sytavik.knxpressoblebox;

import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.SYTAVIK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.sytavik.knxpressoblebox.stubs.SytaVikStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {

    private static final String TOAST = "Dieses PlugIn darf nur von sytaVik gestartet werden";

    private Application app;
    private SytaVikStandIn sytaVik;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String adresse;
        try (ServerSocket frei = new ServerSocket(0)) {
            adresse = "127.0.0.1:" + frei.getLocalPort(); // nach dem Schließen unerreichbar
        }
        // The address comes first, then "2", "50" and "3". 42 and 43 are echoed by the service; 42
        // appears as arg1 of each watchdog query.
        sytaVik = new SytaVikStandIn(new String[]{adresse, "2", "50", "3"}, 42, 43);
        sytaVik.anbieten(app);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ServiceController<ServiceFramework> gebunden() {
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten("1.2");
        // One second covers the first parameter exchange before the test binds.
        idleFor(1000);
        sytaVik.binden(service);
        return service;
    }

    private List<ServiceConnection> bound() {
        return shadowOf(app).getBoundServiceConnections();
    }

    private void assertBeendet(String ende, ServiceController<ServiceFramework> service) {
        // Runs end steps still queued on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ende, bound().isEmpty());
        assertNull(ende, service.get().get_Handler());
        assertTrue(ende, shadowOf(service.get()).isForegroundStopped());
        assertTrue(ende, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(ende, shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startInDenVordergrund() {
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten("1.2");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(203, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Blebox PlugIn V1.2", shadowOf(notification).getContentTitle());
        assertEquals("sytaVik", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("sytaVik"));
        assertEquals("Logger-Dateien kopieren", notification.actions[0].title);
    }

    @Test
    public void verbindenFragtParameterAbBis100Kommt() {
        // Without parameters, this sytaVik never answers with 100.
        SytaVikStandIn stumm = new SytaVikStandIn(null, 42, 43);
        stumm.anbieten(app);
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten("1");
        idleFor(1000);
        Bundle info = (Bundle) stumm.empfangen(102).get(0).obj;
        assertEquals("Blebox PlugIn", info.getString("APP_Name"));
        assertEquals("com.sytavik.knxpressoblebox", info.getString("Package_Name"));
        assertEquals(ServiceFramework.class.getName(), info.getString("Service_Name"));
        idleFor(9000);
        // Two requests by ten seconds, five by sixteen.
        assertEquals(2, stumm.empfangen(102).size());
        idleFor(6000);
        assertEquals(5, stumm.empfangen(102).size());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The toast appears only between 16 and 18 s; the service ends along with it.
        idleFor(2000);
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        assertBeendet("ohne Parameter", service);

        sytaVik.anbieten(app); // sytaVik antwortet mit 100: keine weiteren Anfragen
        SytaVikStandIn.starten("1");
        idleFor(30000);
        assertEquals(1, sytaVik.empfangen(102).size());
    }

    @Test
    public void verbindenAbgelehntOeffnetMainActivity() {
        // A refused bind starts MainActivity with "kein_sytavik".
        shadowOf(app).declareComponentUnbindable(SYTAVIK);
        SytaVikStandIn.starten("1");
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals("kein_sytavik", activity.getStringExtra("Framework"));
    }

    @Test
    public void nullBindingZeigtToastUndTrennt() {
        SytaVikStandIn.starten("1");
        ServiceConnection verbindung = bound().get(0);
        // A null binding shows the toast at once, but the unbind happens only one second later.
        verbindung.onNullBinding(SYTAVIK);
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(verbindung));
        idleFor(1000);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(verbindung));
    }

    @Test
    public void bindenSchliesstMainActivityUndStartetWatchdogAbfrage() {
        ServiceController<ServiceFramework> service = gebunden();
        // Binding starts MainActivity with "beenden" so that it closes itself.
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals("beenden", activity.getStringExtra("Framework"));
        idleFor(9900);
        assertTrue(sytaVik.empfangen(119).isEmpty());
        // The first watchdog query comes exactly ten seconds after binding, then every ten
        // seconds.
        idleFor(100);
        assertEquals(42, sytaVik.empfangen(119).get(0).arg1);
        idleFor(10000);
        assertEquals(2, sytaVik.empfangen(119).size());

        // From here on, queries get no answer.
        sytaVik.watchdog_antworten(false);
        idleFor(10000);
        assertEquals(3, sytaVik.empfangen(119).size());
        // The service ends exactly 32 s after answers stopped: 10000 + 21900 + 100 ms.
        idleFor(21900);
        assertNotNull(service.get().get_Handler());
        idleFor(100);
        assertBeendet("ohne 120", service);
    }

    @Test
    public void onUnbindStopptDenService() {
        ServiceController<ServiceFramework> service = gebunden();
        // onUnbind alone must lead to stopSelf.
        service.get().onUnbind(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void watchdogNach25sUndAbmeldenNurBeiRegulaeremEnde() {
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten("1");
        idleFor(24900);
        assertEquals(1, bound().size());
        // The WatchDog binding appears at 25 s as a second connection.
        idleFor(100);
        assertEquals(2, bound().size());
        sytaVik.beenden();
        assertBeendet("105", service); // der WatchDog ist abgemeldet

        service = SytaVikStandIn.starten("1");
        idleFor(25000);
        assertEquals(2, bound().size());
        // An end through onTimeout keeps the WatchDog binding, so one connection remains.
        service.get().onTimeout(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bound().size()); // der WatchDog bleibt angemeldet
    }

    @Test
    public void jedesEndeBeendetDenService() {
        // LinkedHashMap keeps the order of the ends; each end gets a freshly bound service.
        Map<String, Consumer<ServiceController<ServiceFramework>>> enden = new LinkedHashMap<>();
        enden.put("105", service -> sytaVik.beenden());
        enden.put("stopforeground", service -> service.withIntent(new Intent("com.sytavik.sytavik_blebox.action.stopforeground")).startCommand(0, 2));
        enden.put("StopService", service -> service.withIntent(new Intent("StopService")).startCommand(0, 2));
        // Connection 0 is the binding to sytaVik made at start.
        enden.put("sytaVik getrennt", service -> bound().get(0).onServiceDisconnected(SYTAVIK));
        enden.put("onTimeout", service -> service.get().onTimeout(0, 1));
        for (Map.Entry<String, Consumer<ServiceController<ServiceFramework>>> ende : enden.entrySet()) {
            ServiceController<ServiceFramework> service = gebunden();
            ende.getValue().accept(service);
            assertBeendet(ende.getKey(), service);
        }
    }

    @Test
    public void loggerLevelUndLogdatei() throws Exception {
        gebunden();
        sytaVik.setLoggerLevel("WARN");
        // The level change arrives as a message and takes effect only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Logger root = (Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        assertEquals(Level.WARN, root.getLevel());
        // MainApplication.Logger follows the root level, so info is off under WARN.
        assertFalse(MainApplication.Logger.isInfoEnabled());
        File log = new File(System.getProperty("LOG_HOME"), "sytaVik_Blebox.log");
        // LOG_HOME lies below the app's files directory, where MainApplication puts the Logger
        // folder.
        assertTrue(log.getPath().startsWith(app.getFilesDir().getPath()));
        assertTrue(Files.readString(log.toPath()).contains("onCreate"));
    }
}
