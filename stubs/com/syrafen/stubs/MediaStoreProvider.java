package com.syrafen.stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the phone's media store (Android's MediaProvider), which Robolectric lacks: a
 * provider for authority "media" whose audio table lists the audio files found under the emulated
 * external storage, with _id, _data, mime_type (from the extension) and title (the file name
 * without it). A file keeps its _id while it stays. Selections are read in the form the app
 * writes them, "column=?" terms joined by OR; rows come in title order, as the app asks
 * (title_key). Deleting a row deletes its file, as the phone's store does. Observers are notified
 * whenever files come or go, as found by refresh() and by every query; insert and update are not
 * used by the app and do nothing.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "mime_type", "title"};
    private static final String[] EXTENSIONS = {"flac", "mp3", "wav", "m4a"};
    private static final String[] MIME_TYPES = {"audio/flac", "audio/mpeg", "audio/x-wav", "audio/mp4"};
    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*\\?");
    /** The _id of each file listed, by path. */
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    /**
     * Creates the provider on the app's context and registers it with Robolectric's content
     * resolver for authority "media". Called by the host; the provider returned is the one to
     * refresh().
     */
    public static MediaStoreProvider register(Application app) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreProvider provider = new MediaStoreProvider();
        provider.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        refresh();
        return true;
    }

    /**
     * Lists the files now in external storage, as the phone's media scanner does, and notifies
     * observers if any file came or went.
     */
    public synchronized void refresh() {
        Set<String> found = new HashSet<>();
        collect(Environment.getExternalStorageDirectory(), found);
        boolean changed = ids.keySet().retainAll(found);
        for (String path : found) {
            if (!ids.containsKey(path)) {
                ids.put(path, nextId++);
                changed = true;
            }
        }
        if (changed) {
            notifyObservers();
        }
    }

    private static void collect(File dir, Set<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, found);
            } else if (mimeType(f.getName()) != null) {
                found.add(f.getPath());
            }
        }
    }

    /** The MIME type for the file name's extension, or null for a file that is not audio. */
    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (EXTENSIONS[i].equals(ext)) {
                return MIME_TYPES[i];
            }
        }
        return null;
    }

    private Object value(String path, String column) {
        String name = new File(path).getName();
        switch (column) {
            case "_id":
                return ids.get(path);
            case "_data":
                return path;
            case "mime_type":
                return mimeType(name);
            case "title":
                return name.substring(0, name.lastIndexOf('.'));
            default:
                return null;
        }
    }

    /** True when any "column=?" term of the selection holds for the file; a null one picks all. */
    private boolean matches(String path, String selection, String[] selectionArgs) {
        if (selection == null) {
            return true;
        }
        Matcher m = TERM.matcher(selection);
        for (int i = 0; m.find(); i++) {
            if (selectionArgs[i].equals(String.valueOf(value(path, m.group(1))))) {
                return true;
            }
        }
        return false;
    }

    /** The listed files the selection picks, in title order. */
    private List<String> select(String selection, String[] selectionArgs) {
        List<String> paths = new ArrayList<>();
        for (String path : ids.keySet()) {
            if (matches(path, selection, selectionArgs)) {
                paths.add(path);
            }
        }
        Collections.sort(paths, (a, b) -> ((String) value(a, "title")).compareToIgnoreCase((String) value(b, "title")));
        return paths;
    }

    private void notifyObservers() {
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        refresh();
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (String path : select(selection, selectionArgs)) {
            Object[] row = new Object[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(path, c.getColumnName(i));
            }
            c.addRow(row);
        }
        return c;
    }

    /** Deletes the rows the selection picks, and their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> paths = select(selection, selectionArgs);
        for (String path : paths) {
            new File(path).delete();
            ids.remove(path);
        }
        if (!paths.isEmpty()) {
            notifyObservers();
        }
        return paths.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
