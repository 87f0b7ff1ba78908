/*
 * Checks the copyLoggerFiles action of ServiceFramework. The files in the LOG_HOME folder are
 * copied into the media store under Documents/_sytaVik/Logger/. A second copy replaces the stored
 * contents instead of adding entries. The action of notification 203 reads "Logger-Dateien
 * kopiert" in one colour for a second, then returns to "Logger-Dateien kopieren" in another.
 */
package com.sytavik.knxpressoblebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.sytavik.knxpressoblebox.stubs.MediaStoreStandIn;
import com.sytavik.knxpressoblebox.stubs.SytaVikStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LoggerDateienTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the media store holds under Documents/_sytaVik/Logger/: name to content. */
    private Map<String, String> dokumente() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // TreeMap sorts by name; two entries with the same name would collapse into one.
        Map<String, String> inhalt = new TreeMap<>();
        // The path filter needs the trailing slash. The projection makes column 0 the id and
        // column 1 the display name.
        try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"Documents/_sytaVik/Logger/"}, null)) {
            while (cursor.moveToNext()) {
                // Each row's content is read through its id appended to the external files URI.
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), cursor.getLong(0)))) {
                    inhalt.put(cursor.getString(1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return inhalt;
    }

    private Notification.Action aktion() {
        // The action belongs to notification 203, the service's foreground notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203).actions[0];
    }

    @Test
    public void loggerDateienNachDocumentsKopieren() throws Exception {
        // Granting POST_NOTIFICATIONS lets the service post notification 203, which the assertions
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MediaStoreStandIn.anbieten();
        ServiceController<ServiceFramework> service = SytaVikStandIn.starten("1");
        // MainApplication.onCreate stores the log folder in this system property.
        File logHome = new File(System.getProperty("LOG_HOME"));
        Files.writeString(new File(logHome, "notiz.txt").toPath(), "eins");
        Intent kopieren = new Intent("com.sytavik.sytavik_framework.action.copyLoggerFiles");

        // startId 2 here and 3 later give each command its own start id.
        service.withIntent(kopieren).startCommand(0, 2);
        Map<String, String> dokumente = dokumente();
        assertEquals("eins", dokumente.get("notiz.txt"));
        // The log file is copied together with the other files and already holds the service's
        // start messages.
        assertTrue(dokumente.get("sytaVik_Blebox.log").contains("Starte Service"));
        assertEquals(2, dokumente.size());
        assertEquals("Logger-Dateien kopiert", aktion().title);
        assertEquals(0xFF1E64C8, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203).color);
        // Once one second of looper time has passed, the label and colour are set back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Logger-Dateien kopieren", aktion().title);
        assertEquals(0xFF3C9A3C, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203).color);

        Files.writeString(new File(logHome, "notiz.txt").toPath(), "zwei");
        MainApplication.Logger.info("zweite Kopie");
        service.withIntent(kopieren).startCommand(0, 3);
        dokumente = dokumente();
        assertEquals("zwei", dokumente.get("notiz.txt"));
        assertTrue(dokumente.get("sytaVik_Blebox.log").contains("zweite Kopie"));
        // The count stays at two, so the second copy overwrote both entries.
        assertEquals(2, dokumente.size());
    }
}
