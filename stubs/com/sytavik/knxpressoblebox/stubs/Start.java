package com.sytavik.knxpressoblebox.stubs;

import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.vergehen;
import static com.sytavik.knxpressoblebox.stubs.SytaVikStandIn.warten;

import android.os.Bundle;

import com.sytavik.knxpressoblebox.ServiceFramework;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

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

    @Test
    public void start() throws Exception {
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
        sytaVik.anbieten(RuntimeEnvironment.getApplication());
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten(System.getProperty("start.version", "1.0"));
        vergehen(1000);
        sytaVik.binden(service);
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
        laufen(1000L * Integer.getInteger("start.sekunden", 12));

        if (geraet != null)
            System.out.println("Gerät " + type + " am Ende: " + geraet.state());
        sytaVik.beenden();
        warten(() -> service.get().get_Handler() == null);
        if (geraet != null)
            geraet.stop();
    }
}
