/*
 * Runs ServiceFramework under Robolectric against a BleboxDeviceStandIn device, with
 * SytaVikStandIn acting as sytaVik. Each test starts the service for one element and waits for the
 * object list (107) and the first state (101). It then sends object values and checks two things:
 * the JSON the device received in posts(), and the values reported back per object. vergehen moves
 * timer time forward, while Thread.sleep is used where real elapsed time matters, as in dimming.
 * tearDown ends the service and stops the device so that no polling outlives a test.
 */
package com.sytavik.knxpressoblebox;

import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.vergehen;
import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.warten;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import com.sytavik.knxpressoblebox.stubs.BleboxDeviceStandIn;
import com.sytavik.knxpressoblebox.stubs.SytaVikStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static final String RGBW_AUS = "{\"rgbw\":{\"desiredColor\":\"00000000\",\"fadeSpeed\":255}}";
    private static final String LIGHT_AUS = "{\"light\":{\"desiredColor\":\"00\",\"fadeSpeed\":255}}";
    private static final String DIMMER = "{\"dimmer\":{\"desiredBrightness\":0,\"loadType\":7,\"overloaded\":false,\"overheated\":false,\"temperature\":25}}";
    private static final String RELAYS = "{\"relays\":[{\"relay\":0,\"state\":0,\"stateAfterRestart\":0},{\"relay\":1,\"state\":1,\"stateAfterRestart\":0}]}";

    private BleboxDeviceStandIn geraet;
    private SytaVikStandIn sytaVik;
    private ServiceController<ServiceFramework> service;

    /** sytaVik starts the plug-in for one element; Parameter[0] becomes the address of the device. */
    private void starten_an(String adresse, String... parameter) throws Exception {
        // Callers pass "" as the first parameter because this slot is overwritten with the device
        // address.
        parameter[0] = adresse;
        // The service echoes 7 and 8 back as arg1: 8 on the first info message, 7 on the second
        // and on the object list, as geraetFinden checks.
        sytaVik = new SytaVikStandIn(parameter, 7, 8);
        sytaVik.anbieten(RuntimeEnvironment.getApplication());
        // The argument is the version the service shows, as in "Blebox PlugIn V1.2" in
        // ServiceFrameworkTest.
        service = SytaVikStandIn.starten("1");
        // The first second covers the service's first parameter request (102) and the answer from
        // SytaVikStandIn.
        vergehen(1000);
    }

    /** As above, with a device stand-in; returns once the device's objects (107) and first state (101) are known. */
    private void starten(String type, String state, String... parameter) throws Exception {
        // With port 0 the test does not fix a port; adresse() supplies the host:port handed to the
        // service.
        geraet = new BleboxDeviceStandIn(type, new JSONObject(state), 0);
        starten_an(geraet.adresse(), parameter);
        assertTrue(warten(() -> !sytaVik.empfangen(107).isEmpty() && !sytaVik.empfangen(101).isEmpty()));
        // Without this wait, senden() could take one of the two reset posts as its own, and post()
        // would return that reset instead of the command.
        if (type.equals("dimmerBox")) // die ersten Flags setzen overloaded und overheated zurück
            assertTrue(warten(() -> geraet.posts().size() == 2));
    }

    private void senden(String... werte) throws Exception {
        // The post count is taken before sending, so the wait ends only on a post caused by this
        // command. A null entry leaves that object without a value.
        int posts = geraet.posts().size();
        sytaVik.sende_Objektwerte(werte);
        assertTrue(warten(() -> geraet.posts().size() > posts));
    }

    private String post() {
        List<String> posts = geraet.posts();
        // Assumes at least one post exists; with none, get(-1) throws.
        return posts.get(posts.size() - 1);
    }

    private void geraetAendern(String state) throws Exception {
        // The new state is picked up only by the service's next poll, so ten seconds of timer time
        // pass. The device must then see at least one more request within five seconds of real
        // waiting.
        int anfragen = geraet.anfragen();
        geraet.setState(new JSONObject(state));
        vergehen(10000);
        assertTrue(geraet.warten_auf_Anfragen(anfragen + 1, 5000));
    }

    private void assertWerte(int objekt, String... werte) throws Exception {
        // The result of the wait is ignored on purpose, so that a shortfall shows up in
        // assertEquals with the full list instead of as a bare false.
        warten(() -> sytaVik.werte(objekt).size() >= werte.length);
        assertEquals(List.of(werte), sytaVik.werte(objekt));
    }

    /** Gives the device threads 300 ms (real time), then runs what they sent to the main looper. */
    private static void ruhe() throws InterruptedException {
        Thread.sleep(300);
        // A condition that is true at once makes warten only run the work already queued on the
        // main looper.
        warten(() -> true);
    }

    private static int farbe(String post, String muster) {
        // Reads group 1 as hex, so "7f" gives 127. If the pattern is absent, the assertion fails
        // with the whole post as its message.
        Matcher m = Pattern.compile(muster).matcher(post);
        assertTrue(post, m.find());
        return Integer.parseInt(m.group(1), 16);
    }

    @After
    public void tearDown() {
        // service stays null if starten failed before the service was created.
        if (service != null)
            service.get().beende_Service();
        if (geraet != null)
            geraet.stop();
    }

    @Test
    public void geraetFinden() throws Exception {
        starten("wLightBox", RGBW_AUS, "", "2", "100", "50", "0", "0", "10");
        List<Message> info = sytaVik.empfangen(103);
        // The first info message carries the device type, the second "OK" plus the address.
        assertEquals(8, info.get(0).arg1);
        assertEquals("blebox wLightBox", ((Bundle) info.get(0).obj).getString("Info"));
        assertEquals(7, info.get(1).arg1);
        assertEquals("OK " + geraet.adresse(), ((Bundle) info.get(1).obj).getString("Info"));
        Bundle objekte = (Bundle) sytaVik.empfangen(107).get(0).obj;
        assertEquals(7, sytaVik.empfangen(107).get(0).arg1);
        // The key "Objekt_NAME " ends with a space and must be written exactly like that.
        assertEquals("Rot", objekte.getStringArray("Objekt_NAME ")[3]);
        assertEquals("Weiß Status", objekte.getStringArray("Objekt_NAME ")[12]);
        // Seven command objects come first, then six status objects, which are told apart by flags
        // 29 and 11.
        assertArrayEquals(new int[]{1, 3, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5}, objekte.getIntArray("Objekt_Type"));
        assertArrayEquals(new int[]{29, 29, 29, 29, 29, 29, 29, 11, 11, 11, 11, 11, 11}, objekte.getIntArray("Objekt_Flag"));
    }

    @Test
    public void wLightBoxSFinden() throws Exception {
        starten("wLightBoxS", LIGHT_AUS, "", "2", "50", "10");
        List<Message> info = sytaVik.empfangen(103);
        assertEquals(8, info.get(0).arg1);
        assertEquals("blebox wLightBoxS", ((Bundle) info.get(0).obj).getString("Info"));
        assertEquals("OK " + geraet.adresse(), ((Bundle) info.get(1).obj).getString("Info"));
        Bundle objekte = (Bundle) sytaVik.empfangen(107).get(0).obj;
        // wLightBoxS yields five objects, three commands followed by two status objects.
        assertArrayEquals(new String[]{"Licht Ein/Aus", "Licht Dimmen", "Licht Weiß", "Licht Ein/Aus Status", "Licht Weiß Status"},
                objekte.getStringArray("Objekt_NAME "));
    }

    @Test
    public void wLightBox() throws Exception {
        starten("wLightBox", RGBW_AUS, "", "2", "100", "50", "0", "0", "10");
        assertWerte(7, "0");
        senden("1", null, null, null, null, null, null);
        // The comparison is by exact string, so the key order fadeSpeed then desiredColor matters.
        assertEquals("{\"rgbw\":{\"fadeSpeed\":255,\"desiredColor\":\"ff7f0000\"}}", post());
        assertEquals("ff7f0000", geraet.state().getJSONObject("rgbw").getString("desiredColor"));
        // Status reports wait two seconds after a command: at 1900 ms object 9 still holds only
        // its start value, and at 2000 ms the new values arrive.
        vergehen(1900);
        assertEquals(1, sytaVik.werte(9).size()); // 2 s Ruhe nach dem Befehl
        vergehen(100);
        // Status objects report colour bytes in decimal, so ff becomes 255 and 7f becomes 127.
        assertWerte(9, "0", "255");
        assertWerte(10, "0", "127");
        assertWerte(8, "0", "255");
        assertWerte(7, "0", "1");

        senden(null, null, "100", null, null, null, null); // Helligkeit: die gesicherte Farbe skaliert
        // 0x64 is 100 and 0x32 is 50, so red takes the sent 100 and green keeps about half of red,
        // as it had in ff7f0000.
        assertEquals("64320000", geraet.state().getJSONObject("rgbw").getString("desiredColor"));

        // Only the white byte changes, to ff, so object 12 reports 255.
        geraetAendern("{\"rgbw\":{\"desiredColor\":\"643200ff\"}}");
        assertWerte(12, "0", "255");
        assertWerte(8, "0", "255", "100");
        // Ten more seconds with an unchanged state must add no value: repeated polls do not report
        // the same value again.
        vergehen(10000);
        assertWerte(12, "0", "255");
    }

    @Test
    public void wLightBoxS() throws Exception {
        starten("wLightBoxS", LIGHT_AUS, "", "2", "50", "10");
        assertWerte(4, "0");
        assertWerte(3, "0");
        senden("1", null, null);
        // Switching on with these parameters sends 7f, which is reported as 127 on object 4.
        assertEquals("{\"light\":{\"fadeSpeed\":255,\"desiredColor\":\"7f\"}}", post());
        vergehen(2000);
        assertWerte(4, "0", "127");
        assertWerte(3, "0", "1");

        geraetAendern("{\"light\":{\"desiredColor\":\"ff\"}}");
        assertWerte(4, "0", "127", "255");
        assertWerte(3, "0", "1");
    }

    @Test
    public void switchBoxDBehaeltDenAnderenKanal() throws Exception {
        starten("switchBoxD", RELAYS, "", "10", "1", "0");
        assertWerte(1, "0");
        assertWerte(3, "1");
        senden("1", null, null, null);
        // Both relays are sent, with relay 1 keeping its known state 1. stateAfterRestart follows
        // the new state only for the switched relay.
        assertEquals("{\"relays\":[{\"relay\":0,\"state\":1,\"stateAfterRestart\":1},{\"relay\":1,\"state\":1,\"stateAfterRestart\":0}]}", post());
        assertWerte(1, "0", "1");
        senden(null, null, "0", null);
        assertEquals("{\"relays\":[{\"relay\":0,\"state\":1,\"stateAfterRestart\":1},{\"relay\":1,\"state\":0,\"stateAfterRestart\":0}]}", post());
        assertWerte(3, "1", "0");
        // Relay 0 is still on in the device after relay 1 was switched off.
        assertEquals(1, geraet.state().getJSONArray("relays").getJSONObject(0).getInt("state"));

        geraetAendern(RELAYS);
        // Restoring RELAYS is seen by the next poll and reported as the change back on both
        // channels.
        assertWerte(1, "0", "1", "0");
        assertWerte(3, "1", "0", "1");
    }

    @Test
    public void dimmerBox() throws Exception {
        starten("dimmerBox", DIMMER, "", "2", "50", "10");
        assertWerte(4, "0");
        assertWerte(3, "0");
        // Object 5 reports the temperature, 25 here; objects 6 and 7 start at 0 for overloaded and
        // overheated.
        assertWerte(5, "25");
        assertWerte(6, "0");
        assertWerte(7, "0");
        // Only the third object is sent, as a brightness of 128.
        senden(null, null, "128");
        assertEquals(128, geraet.state().getJSONObject("dimmer").getInt("desiredBrightness"));
        vergehen(2000);
        assertWerte(4, "0", "128");
        assertWerte(3, "0", "1");

        geraetAendern("{\"dimmer\":{\"desiredBrightness\":128,\"loadType\":7,\"overloaded\":true,\"overheated\":false,\"temperature\":61}}");
        assertWerte(5, "25", "61");
        assertWerte(6, "0", "1");
        geraetAendern("{\"dimmer\":{\"desiredBrightness\":128,\"loadType\":7,\"overloaded\":false,\"overheated\":true,\"temperature\":61}}");
        // Clearing overloaded reports 0 on object 6; overheated now reports 1 on object 7.
        // Temperature and brightness stay unchanged, so those objects get no new value.
        assertWerte(6, "0", "1", "0");
        assertWerte(7, "0", "1");
        assertWerte(5, "25", "61");
        assertWerte(4, "0", "128");
    }

    @Test
    public void wLightBoxDimmenUndStoppen() throws Exception {
        starten("wLightBox", RGBW_AUS, "", "10", "100", "50", "0", "0", "10");
        // Setting object 4 to 100 first gives the ramp its starting level of 100 on red.
        senden(null, null, null, "100", null, null, null);
        senden(null, "9", null, null, null, null, null);
        // Value 9 starts a ramp up towards ff with fadeSpeed 207.
        assertEquals("{\"rgbw\":{\"fadeSpeed\":207,\"desiredColor\":\"ff000000\"}}", post());
        Thread.sleep(500); // 500 ms von 10240 ms: etwa 100 + 255 * 0.049
        // Value 0 stops the ramp: the service sends the level it computed for now, with fadeSpeed
        // 255.
        senden(null, "0", null, null, null, null, null);
        int rot = farbe(post(), "\"fadeSpeed\":255,\"desiredColor\":\"(..)000000\"");
        assertTrue(String.valueOf(rot), rot > 100 && rot < 255);

        senden(null, "1", null, null, null, null, null);
        // Value 1 ramps down towards 01.
        assertEquals("{\"rgbw\":{\"fadeSpeed\":207,\"desiredColor\":\"01000000\"}}", post());
        Thread.sleep(500);
        // Value 8 also ends a ramp; the level has to lie between 01 and the red reached earlier.
        senden(null, "8", null, null, null, null, null);
        int gestoppt = farbe(post(), "\"fadeSpeed\":255,\"desiredColor\":\"(..)000000\"");
        assertTrue(String.valueOf(gestoppt), gestoppt > 1 && gestoppt < rot);

        senden(null, null, "0", null, null, null, null); // alles aus: heller dimmen beginnt bei der gesicherten Farbe
        senden(null, "9", null, null, null, null, null);
        assertEquals("{\"rgbw\":{\"fadeSpeed\":207,\"desiredColor\":\"ff000000\"}}", post());
        Thread.sleep(500);
        senden(null, "0", null, null, null, null, null);
        rot = farbe(post(), "\"fadeSpeed\":255,\"desiredColor\":\"(..)000000\"");
        assertTrue(String.valueOf(rot), rot > 100 && rot < 255);
    }

    @Test
    public void wLightBoxSDimmenMeldetErstNachDemStopp() throws Exception {
        // With "10" as second parameter, ramps are checked in real time, as in
        // wLightBoxDimmenUndStoppen.
        starten("wLightBoxS", LIGHT_AUS, "", "10", "50", "10");
        senden(null, "9", null);
        assertEquals("{\"light\":{\"fadeSpeed\":207,\"desiredColor\":\"ff\"}}", post());
        vergehen(2000);
        // No status is reported while the ramp runs, even after two seconds.
        assertWerte(4, "0");
        Thread.sleep(500);
        senden(null, "0", null);
        int weiss = farbe(post(), "\"fadeSpeed\":255,\"desiredColor\":\"(..)\"");
        assertTrue(String.valueOf(weiss), weiss > 0 && weiss < 255);
        // After the stop, the two-second rule reports the final level once.
        vergehen(2000);
        assertWerte(4, "0", String.valueOf(weiss));

        senden(null, "1", null);
        assertEquals("{\"light\":{\"fadeSpeed\":207,\"desiredColor\":\"01\"}}", post());
    }

    @Test
    public void dimmerBoxRampeIn100msSchritten() throws Exception {
        starten("dimmerBox", DIMMER, "", "2", "50", "10");
        senden(null, "9", null);
        for (int schritt = 1; schritt <= 3; schritt++) {
            // Each 100 ms step adds 12.8, truncated: 12, 25 and 38 for steps one to three.
            assertEquals((int) (schritt * 12.8f), new JSONObject(post()).getJSONObject("dimmer").getInt("desiredBrightness"));
            int posts = geraet.posts().size();
            vergehen(100);
            assertTrue(warten(() -> geraet.posts().size() > posts));
        }
        // Sent without senden(), because a stop need not add a post.
        sytaVik.sende_Objektwerte(null, "0", null);
        ruhe();
        int posts = geraet.posts().size();
        vergehen(2000);
        // Once stopped, two seconds bring no further post, and the reported value equals the
        // device's brightness.
        assertEquals(posts, geraet.posts().size());
        assertWerte(4, "0", String.valueOf(geraet.state().getJSONObject("dimmer").getInt("desiredBrightness")));
    }

    @Test
    public void falscherEinschaltwertGibt255() throws Exception {
        // An unreadable on-value "x" turns all four channels to ff.
        starten("wLightBox", RGBW_AUS, "", "2", "x", "50", "0", "0", "10");
        senden("1", null, null, null, null, null, null);
        assertEquals("ffffffff", geraet.state().getJSONObject("rgbw").getString("desiredColor"));
    }

    @Test
    public void unerreichbaresGeraetNach10sErneutGefragt() throws Exception {
        int port;
        // The socket is closed after reading its port, so the service's first request to this port
        // fails.
        try (ServerSocket frei = new ServerSocket(0)) {
            port = frei.getLocalPort();
        }
        starten_an("127.0.0.1:" + port, "", "2", "50", "10");
        ruhe();
        geraet = new BleboxDeviceStandIn("dimmerBox", new JSONObject(DIMMER), port);
        // After the failed request, nine seconds pass without any request to the now running
        // device; at ten seconds it is asked again.
        vergehen(9000);
        ruhe();
        assertEquals(0, geraet.anfragen());
        vergehen(1000);
        assertTrue(warten(() -> !sytaVik.empfangen(107).isEmpty()));
    }

    @Test
    public void unbekannterTypMachtNichts() throws Exception {
        // gateBox is not a known type.
        geraet = new BleboxDeviceStandIn("gateBox", new JSONObject(), 0);
        starten_an(geraet.adresse(), "", "2", "50", "10");
        assertTrue(geraet.warten_auf_Anfragen(1, 5000));
        ruhe();
        // The device is asked once but produces no info, no object list and no device thread.
        assertTrue(sytaVik.empfangen(103).isEmpty());
        assertTrue(sytaVik.empfangen(107).isEmpty());
        assertTrue(service.get().m_Device_DimmerBox.isEmpty() && service.get().m_Device_wLightBox.isEmpty());
    }

    @Test
    public void endeStopptDieGeraeteAbfragen() throws Exception {
        starten("dimmerBox", DIMMER, "", "2", "50", "10");
        // sytaVik.beenden() is the "105" end in ServiceFrameworkTest.
        sytaVik.beenden();
        warten(() -> service.get().get_Handler() == null);
        ruhe();
        int anfragen = geraet.anfragen();
        vergehen(30000);
        ruhe();
        // Thirty seconds after the end bring no new request, and the device thread has finished.
        assertEquals(anfragen, geraet.anfragen());
        assertFalse(service.get().m_Device_DimmerBox.get(0).isAlive());
    }
}
