/*
 * Opens MainActivity under Robolectric with each of the two Framework extras. "kein_sytavik" must
 * keep the activity open, with the hint as the first child of the content view. "beenden" must
 * finish it at once.
 */
package com.sytavik.knxpressoblebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity oeffnen(String framework) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("Framework", framework);
        // setup() runs create, start and resume, so a finish() in onCreate already shows as
        // isFinishing().
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void keinSytavikSagtDassSytavikGebrauchtWird() {
        MainActivity activity = oeffnen("kein_sytavik");
        assertFalse(activity.isFinishing());
        TextView hinweis = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Dieses PlugIn darf nur von sytaVik gestartet werden", hinweis.getText().toString());
    }

    @Test
    public void beendenSchliesst() {
        assertTrue(oeffnen("beenden").isFinishing());
    }
}
