// Stand-in for Android's media store (authority "media"), which Robolectric lacks (see README).
package com.sytavik.knxpressoblebox.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media store, the content provider of the authority "media", which
 * Robolectric does not have. It keeps rows (_id, display name, relative path, mime type) and
 * their bytes, and answers query (all rows, or those whose column equals the argument, as in
 * "relative_path=?"), insert (a name already in that folder gets no row), delete by id, and
 * openFile.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String[] SPALTEN = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE};

    private final List<Object[]> m_Zeilen = new ArrayList<>();
    private long m_naechste_ID = 1;
    private File m_Ordner;

    /** Registers a new, empty media store with Robolectric. */
    public static MediaStoreStandIn anbieten() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        m_Ordner = new File(getContext().getCacheDir(), "media");
        return m_Ordner.mkdirs() || m_Ordner.isDirectory();
    }

    private static int spalte(String name) {
        for (int i = 0; i < SPALTEN.length; i++)
            if (SPALTEN[i].equals(name))
                return i;
        throw new IllegalArgumentException("unbekannte Spalte " + name);
    }

    private Object[] zeile(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (Object[] zeile : m_Zeilen)
            if ((long) zeile[0] == id)
                return zeile;
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * Only a selection of one column written as "column=?" is understood here, and sortOrder is
     * ignored; Android's media store takes any SQL selection and sorts by sortOrder.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] spalten = projection == null ? SPALTEN : projection;
        MatrixCursor cursor = new MatrixCursor(spalten);
        int bedingung = selection == null ? -1 : spalte(selection.replace("=?", "").trim());
        for (Object[] zeile : m_Zeilen) {
            if (bedingung != -1 && !selectionArgs[0].equals(zeile[bedingung]))
                continue;
            Object[] werte = new Object[spalten.length];
            for (int i = 0; i < spalten.length; i++)
                werte[i] = zeile[spalte(spalten[i])];
            cursor.addRow(werte);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String pfad = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // A display name that is already in the same relative path gives null and no row here,
        // whereas Android's media store keeps the insert and gives the new item a changed,
        // numbered name.
        for (Object[] zeile : m_Zeilen)
            if (name.equals(zeile[1]) && pfad.equals(zeile[2]))
                return null;
        long id = m_naechste_ID++;
        m_Zeilen.add(new Object[]{id, name, pfad, values.getAsString(MediaStore.MediaColumns.MIME_TYPE)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            Object[] zeile = zeile(uri);
            m_Zeilen.remove(zeile);
            new File(m_Ordner, String.valueOf(zeile[0])).delete();
            return 1;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object[] zeile = zeile(uri);
        return ParcelFileDescriptor.open(new File(m_Ordner, String.valueOf(zeile[0])),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public synchronized String getType(Uri uri) {
        try {
            return (String) zeile(uri)[3];
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** The rows, each as name (relative path, mime type, size in bytes). */
    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder();
        for (Object[] zeile : m_Zeilen)
            text.append(zeile[1]).append(" (").append(zeile[2]).append(", ").append(zeile[3]).append(", ")
                    .append(new File(m_Ordner, String.valueOf(zeile[0])).length()).append(" Bytes) ");
        return text.toString().trim();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, unlike Android's media store, which updates the matching rows.
        throw new UnsupportedOperationException("update");
    }
}
