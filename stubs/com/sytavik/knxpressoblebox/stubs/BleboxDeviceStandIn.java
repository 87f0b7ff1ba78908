// Stand-in for a Blebox Wi-Fi device: an HTTP server on 127.0.0.1 with the device API (see README).
package com.sytavik.knxpressoblebox.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for one Blebox device (wLightBox, wLightBoxS, switchBoxD or dimmerBox): an HTTP server
 * on 127.0.0.1 with the device's API. GET /api/device/state names the type, GET
 * /api/&lt;rgbw|light|relay|dimmer&gt;/state returns the state, and POST .../set merges the posted
 * JSON into the state and returns it. The state starts as its caller gives it. What the device
 * measures itself (temperature, overloaded, overheated) stays the device's: a set does not change
 * it, setState does. A type other than the four has no state API.
 */
public class BleboxDeviceStandIn {

    private final String m_Type;
    private final String m_Api;
    private final HttpServer m_Server;
    private JSONObject m_State;
    private final List<String> m_Posts = new ArrayList<>();
    private int m_Anfragen = 0;

    private static final List<String> GEMESSEN = List.of("temperature", "overloaded", "overheated");

    /** port 0: a free port. */
    public BleboxDeviceStandIn(String type, JSONObject state, int port) throws IOException {
        m_Type = type;
        m_Api = api(type);
        m_State = state;
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_Server.createContext("/api/", this::beantworten);
        m_Server.start();
    }

    /** The path segment of the device's API for a type. */
    public static String api(String type) {
        switch (type) {
            case "wLightBox": return "rgbw";
            case "wLightBoxS": return "light";
            case "switchBoxD": return "relay";
            case "dimmerBox": return "dimmer";
            default: return null;
        }
    }

    /** host:port, as sytaVik hands it in Parameter[0]. */
    public String adresse() {
        return "127.0.0.1:" + m_Server.getAddress().getPort();
    }

    private void beantworten(HttpExchange exchange) throws IOException {
        String pfad = exchange.getRequestURI().getPath();
        String antwort = null;
        synchronized (this) {
            m_Anfragen++;
            try {
                if (pfad.equals("/api/device/state")) {
                    antwort = new JSONObject()
                            .put("device", new JSONObject().put("deviceName", "Stand-in " + m_Type).put("type", m_Type)
                                    .put("fv", "0.0").put("hv", "0.0").put("apiLevel", "20200229").put("ip", "127.0.0.1"))
                            .put("network", new JSONObject().put("ip", "127.0.0.1").put("ssid", "loopback").put("apSSID", m_Type))
                            .toString();
                } else if (pfad.equals("/api/" + m_Api + "/state")) {
                    antwort = m_State.toString();
                } else if (pfad.equals("/api/" + m_Api + "/set") && exchange.getRequestMethod().equals("POST")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    m_Posts.add(body);
                    mischen(m_State, new JSONObject(body));
                    antwort = m_State.toString();
                }
            } catch (JSONException e) {
                antwort = null;
            }
            notifyAll();
        }
        byte[] bytes = antwort == null ? new byte[0] : antwort.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(antwort == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Objects are merged key by key, arrays element by element; anything else is replaced. */
    private static Object mischen(Object alt, Object neu) throws JSONException {
        if (alt instanceof JSONObject && neu instanceof JSONObject) {
            JSONObject ziel = (JSONObject) alt;
            JSONObject quelle = (JSONObject) neu;
            for (Iterator<String> keys = quelle.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!GEMESSEN.contains(key))
                    ziel.put(key, ziel.has(key) ? mischen(ziel.get(key), quelle.get(key)) : quelle.get(key));
            }
            return ziel;
        }
        if (alt instanceof JSONArray && neu instanceof JSONArray) {
            JSONArray ziel = (JSONArray) alt;
            JSONArray quelle = (JSONArray) neu;
            for (int i = 0; i < quelle.length(); i++)
                ziel.put(i, i < ziel.length() ? mischen(ziel.get(i), quelle.get(i)) : quelle.get(i));
            return ziel;
        }
        return neu;
    }

    /** A copy of the device's state. */
    public synchronized JSONObject state() throws JSONException {
        return new JSONObject(m_State.toString());
    }

    /** Changes the state as the device itself would (a wall switch, a sensor). */
    public synchronized void setState(JSONObject state) {
        m_State = state;
    }

    /** The bodies posted to .../set, in order. */
    public synchronized List<String> posts() {
        return new ArrayList<>(m_Posts);
    }

    /** Waits up to ms milliseconds (real time) until the device has answered at least anzahl requests. */
    public synchronized boolean warten_auf_Anfragen(int anzahl, long ms) throws InterruptedException {
        long ende = System.currentTimeMillis() + ms;
        while (m_Anfragen < anzahl && System.currentTimeMillis() < ende)
            wait(Math.max(1, ende - System.currentTimeMillis()));
        return m_Anfragen >= anzahl;
    }

    public synchronized int anfragen() {
        return m_Anfragen;
    }

    public void stop() {
        m_Server.stop(0);
    }
}
