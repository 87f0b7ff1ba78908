/*
 * Mirrors logger files into the shared folder Documents/_sytaVik/Logger/ through Android's
 * MediaStore. copyLoggerFiles is the entry point. It first empties the folder: getCursor lists the
 * folder, and each display name goes to deleteFileSytavik. It then copies every given file with
 * copyFilesLogger. On Android Q and later, a name to delete is looked up again by getUriFromFile
 * in the MediaStore collection that getMimeTypeAndContentUri chooses from the file extension;
 * below Q the file is deleted by path. The class keeps only the ContentResolver and a TAG prefix
 * as state, and most failures are caught and logged.
 */
package com.sytavik.knxpressoblebox;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

/**
 *  *
 *  * Dateien in den Documanets verwalten von sytaVik
 *  *
 */

public class Files_sytaVik_PlugIn {

    /**
     * Prefix written before the method name in every log message of this class; it is set once in
     * the constructor.
     */
    private String TAG;
    /**
     * Combined with "Logger/" this forms the folder path, e.g. "Documents" + "/" + "_sytaVik/" +
     * "Logger/" gives "Documents/_sytaVik/Logger/".
     */
    public final String FILE_NAME_ROOT  = "_sytaVik/" ;

    private final ContentResolver contentResolver;

    public Files_sytaVik_PlugIn(Context myContext) {
        // The resolver is taken once, so every query, insert, delete and stream opened by this
        // class goes through it.
        contentResolver = myContext.getContentResolver();

        Class enclosingClass = getClass().getEnclosingClass();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            TAG  = Objects.requireNonNullElseGet(enclosingClass, this::getClass).getName() ;       // Wenn enclosingClass null ist, den Namen von getClass() verwenden

        // The " : " suffix separates the class name from the method name, because each log call
        // puts TAG directly before that name.
        TAG = TAG + " : ";
    }


    /**
     *  Loggerfile intern verwalten
     */
    public void copyLoggerFiles(File[] arFiles) {

        Uri contentUri;

        // Das Loggerdiektory leeren
        contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        // Deleting runs before copying, so the folder ends up holding only the files from arFiles,
        // and the cleanup never removes a file that was just copied.
        delAllFilesInDir(contentUri, Environment.DIRECTORY_DOCUMENTS);



        // Neue Dateien hineinkopieren
        if (arFiles != null) {
            // A null array only empties the folder. copyFilesLogger catches its own exceptions, so
            // one failed copy does not stop the remaining files.
            for (File file : arFiles) {
                copyFilesLogger(file);
            }
        }
    }


    /**
     *  ein Cursor über  alle  FIles bereitstellen  später ausvahl einschränken
     */
    private Cursor  getCursor(Uri contentUri, String directory){
        // Any exception from the query is logged and turned into a null return, which both callers
        // treat as "no rows".
        try {

            // The query matches RELATIVE_PATH exactly, so the trailing slash must agree with the
            // path used when inserting, e.g. "Documents/_sytaVik/Logger/".
            String SELECTION = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            String[] SELECTION_ARGS = {directory + File.separator + FILE_NAME_ROOT  + "Logger/"};
            // Only the two columns the callers read are fetched: the display name for matching and
            // _ID for building an item URI.
            String[] columns = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID};


            // RELATIVE_PATH only exists from API 29, and only the Q+ branch of deleteFileSytavik
            // uses this cursor result.
            return contentResolver.query(
                    contentUri,
                    columns,
                    SELECTION,
                    SELECTION_ARGS,
                    null
            );


        } catch (Exception e) {
            MainApplication.Logger.error("{}getCursor e:{}", TAG, e.toString());
        }
        return null;
    }




    /**
     * alle files in dieser main löschen
     */
    private void delAllFilesInDir(Uri contentUri, String directory){
        // Try-with-resources closes the cursor also when a delete throws.
        try (Cursor cursor = getCursor(contentUri, directory)) {
            // A null cursor means the query failed or returned nothing, so there is nothing to
            // delete.
            if (cursor == null)
                return;

            // Deletes by display name only; each name is looked up again in deleteFileSytavik.
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws if the column is missing from the projection; the
                // try-with-resources still closes the cursor in that case.
                int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                String name = cursor.getString(displayNameColumn);

                deleteFileSytavik(name);
            }
        }
    }



    /**
     *  Ein Record mit MimeType und contentUri
     */
    static
    class MimeTypeAndContentUri {
        /**
         * These defaults stay in place for an unknown extension, so callers receive a record with
         * an empty mime type and a null URI rather than a null record.
         */
        String  mimeType = "";
        Uri     contentUri = null;
    }


    /**
     *  Mineype und COntenttype ermittlen und eingeschrenkt an MediStore übergeben
     */
    private MimeTypeAndContentUri getMimeTypeAndContentUri(String fileName){
        
        // The record is created before the try, so both exits return the same instance, possibly
        // still holding the defaults.
        MimeTypeAndContentUri mimeTypeAndContentUri = new MimeTypeAndContentUri();

        try {

            // The match is case-sensitive on the text after the last dot: "app.log" gives
            // text/plain with the Files volume URI, while "APP.LOG" matches no case and keeps the
            // defaults.
            switch (getExtension(fileName)) {
                // Images, Audio and Files are separate MediaStore collections, and getUriFromFile
                // searches only the collection chosen here, so the extension decides where a name
                // is looked up.
                case "jpeg", "jpg" -> {
                    mimeTypeAndContentUri.mimeType = "image/jpeg";
                    mimeTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                case "png" -> {
                    mimeTypeAndContentUri.mimeType = "image/png";
                    mimeTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                case "mp4" -> {
                    mimeTypeAndContentUri.mimeType = "audio/mp4";
                    mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }


                case "wav" -> {
                    mimeTypeAndContentUri.mimeType = "audio/wav";
                    mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                case "mp3" -> {
                    mimeTypeAndContentUri.mimeType = "audio/mpeg";
                    mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                case "csv" -> {
                    mimeTypeAndContentUri.mimeType = "text/csv";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }

                case "txt", "log" -> {
                    mimeTypeAndContentUri.mimeType = "text/plain";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }

                case "css" -> {
                    mimeTypeAndContentUri.mimeType = "text/css";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }

                case "xml" -> {
                    mimeTypeAndContentUri.mimeType = "application/xml";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }

                case "html" -> {
                    mimeTypeAndContentUri.mimeType = "text/html";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }

                case "zip" -> {
                    mimeTypeAndContentUri.mimeType = "application/zip";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }
            }
            
            return mimeTypeAndContentUri;

        } catch (Exception e) {
            // Reached, for example, when fileName is null, because getExtension then throws inside
            // the try.
            MainApplication.Logger.error("{}getMimeTypeAndContentUri Filenname:{}   e:{}", TAG, fileName, e.getMessage());
        }
        return mimeTypeAndContentUri;
    }





    /**
     *  Wenn Filenahme  benötigt  wird
     */
    private Uri getUriFromFile(Uri contentUri,  String filename, String directory){   // Wenn nur Name gebraucht wird

        // Scans the same Logger folder as getCursor and returns the first row whose display name
        // equals filename ignoring case; Locale.ROOT keeps the lowercasing independent of the
        // device language.
        try (Cursor cursor = getCursor(contentUri, directory)) {
            if (cursor == null)
                return null;

            while (cursor.moveToNext()) {
                int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

                if (cursor.getString(displayNameColumn).toLowerCase(Locale.ROOT).equals(filename.toLowerCase(Locale.ROOT))) {

                    int columnID = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    // Appends the row id to the collection URI; for example, _ID 42 gives that
                    // collection's URI ending in /42, which identifies a single item for
                    // contentResolver.delete.
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(columnID));
                }
            }

        } catch (Exception e) {
            // Any error is logged and ends in the null return below, the same result as finding no
            // match.
            MainApplication.Logger.error("{}getUri e:{}", TAG, e.getMessage());
        }

        return null;
    }



    /**
     *  Löschen  eines Lofiles   unter Document
     */
    private void deleteFileSytavik(String filename){

        // Below Q the MediaStore lookup is skipped and the file is removed by its path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            File file_old = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_ROOT  + "Logger/" + filename);
            try {
                if (file_old.exists()) {
                    // File.delete reports failure by returning false rather than by throwing, so
                    // that case is logged separately from exceptions.
                    if (!file_old.delete()) {
                        MainApplication.Logger.error("{}deleteFileSytavik ", TAG);
                    }
                }

            } catch (Exception e) {
                MainApplication.Logger.error("{}deleteFileSytavik  e: {}", TAG, e.getMessage());
            }

        } else {
            // For extensions not listed in getMimeTypeAndContentUri the contentUri is null.
            Uri contentUri =  getMimeTypeAndContentUri(filename).contentUri;
            // Only a row found in the Documents logger folder of the chosen collection is deleted.
            Uri uri = getUriFromFile(contentUri, filename, Environment.DIRECTORY_DOCUMENTS);
            // Unbekannte Extension liefert keine Uri
            if (uri != null)
                contentResolver.delete(uri, null, null);
        }
    }


    /**
     *  Die Extension lesen
     */
    private String getExtension(String fileName) {
        String extension = "";
        // lastIndexOf takes the final dot, so "log.2.zip" gives "zip". The test i > 0 gives
        // ".log", whose only dot is at the start, no extension, and "name." yields an empty
        // string.
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i+1);
        }
        return extension;
    }



    /**
     * Kopieren der Logfiles
     *
     */
    private void copyFilesLogger(File file) {

        OutputStream outputStream = null;
        InputStream inputStream = null;
        final String filenameAll = file.getName();

        // mimeType stays null for any extension other than log, txt or zip, and that null is what
        // gets stored as MIME_TYPE.
        String mimeType = null;
        String extension = getExtension(filenameAll);
        switch (extension) {
            case "log", "txt" -> mimeType = "text/plain";
            case "zip" -> mimeType = "application/zip";
        }


        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // RELATIVE_PATH only exists from API 29; before that the full path goes into DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT  + "Logger/");
            else
                contentValues.put(MediaStore.MediaColumns.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + FILE_NAME_ROOT  + "Logger/" + filenameAll);

            // The new entry always goes into the Files collection, whatever the extension.
            Uri uri = contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), contentValues);
            // requireNonNull turns a failed insert into an exception that the generic catch below
            // logs. Mode "rwt" opens the entry for writing and truncates any existing content.
            outputStream = contentResolver.openOutputStream(Objects.requireNonNull(uri), "rwt");

            inputStream = new FileInputStream(file);
            // Copies in 4096-byte chunks. read returns -1 at end of file, so the > 0 test stops
            // the loop there.
            byte[] buffer = new byte[4096];
            int read;
            while ( (read = inputStream.read(buffer)) > 0 ) {
                outputStream.write(buffer, 0, read);
            }

        } catch (FileNotFoundException e) {
            MainApplication.Logger.error("{}copyFilesLogger File not found  e:{}", TAG, e.getMessage());

        } catch (Exception e) {
            MainApplication.Logger.error("{}copyFilesLogger   e:{}", TAG, e.getMessage());


        } finally {
            // Both streams are closed here whether or not the copy succeeded; the null checks
            // cover failures that happened before a stream was opened.
            try {

                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                MainApplication.Logger.error("{}copyFilesLogger close Strean Filenname:{}   e:{}", TAG, filenameAll, e.getMessage());
            }
        }
    }
}
