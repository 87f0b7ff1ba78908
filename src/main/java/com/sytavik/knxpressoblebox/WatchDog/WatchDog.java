/*
 * Keeps one binding from this plug-in to the sytaVik service Service_externe_Apps.
 * bind_to_WatchDog() requests the binding with BIND_AUTO_CREATE and records whether Android
 * accepted it. abmelden() unbinds only while that flag is set, so calling it twice, or after a
 * refused bind, does nothing.
 */
package com.sytavik.knxpressoblebox.WatchDog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sytavik.knxpressoblebox.MainApplication;

/**
 * Bindet das PlugIn an sytaVik, damit sytaVik es überwacht; abmelden() löst diese Bindung.
 */
public class WatchDog {

    private final String TAG = "WatchDog : ";
    private final Context m_Context;
    private boolean m_gebunden = false;

    private final ServiceConnection m_Connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainApplication.Logger.info("{}an sytaVik angemeldet", TAG);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainApplication.Logger.info("{}sytaVik getrennt", TAG);
        }
    };

    public WatchDog(Context context) {
        m_Context = context;
    }

    public void bind_to_WatchDog() {
        Intent intent = new Intent();
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        // bindService returns false when the service cannot be found or bound. In that case
        // m_gebunden stays false and abmelden() skips the unbind.
        m_gebunden = m_Context.bindService(intent, m_Connection, Context.BIND_AUTO_CREATE);
    }

    public void abmelden() {
        if (m_gebunden) {
            m_Context.unbindService(m_Connection);
            m_gebunden = false;
        }
    }
}
