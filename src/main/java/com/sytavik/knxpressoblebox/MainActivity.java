package com.sytavik.knxpressoblebox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Wird vom ServiceFramework mit dem Extra "Framework" geöffnet: "kein_sytavik" = sytaVik fehlt,
 * "beenden" = sytaVik hat das PlugIn gebunden, die Activity schließt sich.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other extra value, or none, leaves the activity open with no content.
        String framework = getIntent().getStringExtra("Framework");
        if ("beenden".equals(framework)) {
            finish();
        } else if ("kein_sytavik".equals(framework)) {
            // The hint view is built in code; no layout file is involved.
            TextView hinweis = new TextView(this);
            hinweis.setText(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden);
            setContentView(hinweis);
        }
    }
}
