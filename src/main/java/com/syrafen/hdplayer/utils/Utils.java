package com.syrafen.hdplayer.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.ImageView;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.LastPlaylistInfo;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.database.ScanService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static helpers: task posting, file checks, artwork loading and blurring, and lookups in the
 * app's own database through its ContentProvider.
 */
public final class Utils {
    /**
     * Bounds of a plausible firmware image, in bytes.
     */
    private static final long FW_MIN_SIZE = 16;
    private static final long FW_MAX_SIZE = 8 * 1024 * 1024;

    /**
     * The one background thread. Tasks run one at a time, in the order they were posted.
     */
    private static Handler bgHandler;

    private Utils() {
    }

    private static ContentResolver resolver() {
        return HDPlayerApplication.sharedApp().getContentResolver();
    }

    public static void postMainTask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void postBGTask(Runnable task) {
        postDelayedBGTask(task, 0);
    }

    /**
     * A post fails once the thread's looper has quit; a fresh thread then takes over.
     */
    public static synchronized void postDelayedBGTask(Runnable task, long delayMillis) {
        if (bgHandler == null || !bgHandler.postDelayed(task, delayMillis)) {
            HandlerThread thread = new HandlerThread("UtilsBackground");
            thread.start();
            bgHandler = new Handler(thread.getLooper());
            bgHandler.postDelayed(task, delayMillis);
        }
    }

    /**
     * False for a null path.
     */
    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Returns the "data" path of the audio row, or null when there is none.
     */
    public static String getAudioDatabyId(long audioId) {
        String data = null;
        Cursor c = resolver().query(Provider.AudioColumns.CONTENT_URI, new String[]{"_id", "data"},
                "_id=?", new String[]{Long.toString(audioId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                data = c.getString(c.getColumnIndexOrThrow("data"));
            c.close();
        }
        return data;
    }

    /**
     * Returns the stored (PNG) art of the album, or null.
     */
    private static byte[] getAlbumArt(long albumId) {
        byte[] art = null;
        Cursor c = resolver().query(Provider.AlbumColumns.CONTENT_URI, new String[]{"_id", "art"},
                "_id=?", new String[]{Long.toString(albumId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                art = c.getBlob(c.getColumnIndexOrThrow("art"));
            c.close();
        }
        return art;
    }

    /**
     * Returns a new bitmap of the song's album art, found through the audio row's albumId, or
     * null when the song, its album or the art is missing. The caller owns (and recycles) it.
     */
    public static Bitmap getArtworkBySongname(String path) {
        long albumId = -1;
        Cursor c = resolver().query(Provider.AudioColumns.CONTENT_URI,
                new String[]{"_id", "albumId"}, "data=?", new String[]{path}, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(c.getColumnIndexOrThrow("albumId")))
                albumId = c.getLong(c.getColumnIndexOrThrow("albumId"));
            c.close();
        }
        byte[] art = albumId < 0 ? null : getAlbumArt(albumId);
        return art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
    }

    /**
     * Shows a copy of the bitmap, so the caller may recycle its own; the cover when null.
     */
    public static void LoadArtworkToView(Bitmap artwork, ImageView view) {
        if (artwork == null)
            view.setImageResource(R.drawable.cover);
        else
            view.setImageBitmap(artwork.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * Shows the encoded image; the cover when there is none or it can't be decoded.
     */
    public static void LoadArtworkToView(byte[] artwork, ImageView view) {
        Bitmap bmp = artwork == null ? null : BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
        if (bmp == null)
            view.setImageResource(R.drawable.cover);
        else
            view.setImageBitmap(bmp);
    }

    public static void LoadArtworkToView(long albumId, ImageView view) {
        LoadArtworkToView(getAlbumArt(albumId), view);
    }

    /**
     * Shows the art of the artist's first album, or the cover.
     */
    public static void LoadArtworkToViewFromArtistId(long artistId, ImageView view) {
        String albums = null;
        Cursor c = resolver().query(Provider.ArtistColumns.CONTENT_URI,
                new String[]{"_id", "albums"}, "_id=?", new String[]{Long.toString(artistId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                albums = c.getString(c.getColumnIndexOrThrow("albums"));
            c.close();
        }
        List<Object> list = ScanService.StringToList(albums);
        if (list == null || !isNumeric((String) list.get(0)))
            view.setImageResource(R.drawable.cover);
        else
            LoadArtworkToView(Long.parseLong((String) list.get(0)), view);
    }

    /**
     * Shows a blurred copy of the bitmap; the source is left as it is, so the caller may recycle
     * it right after. Two box blur passes of the given radius, each horizontal then vertical.
     */
    public static void LoadfastblurImage(Bitmap source, int radius, ImageView view) {
        Bitmap bmp = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pix = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pix, w, h, 1, w, radius);
            boxBlur(pix, h, w, w, 1, radius);
        }
        bmp.setPixels(pix, 0, w, 0, 0, w, h);
        view.setImageBitmap(bmp);
    }

    /**
     * Blurs each of the lines of len pixels (step apart within a line, lineStep between lines)
     * with a running sum over the window [i - r, i + r], clamped at the edges.
     */
    private static void boxBlur(int[] pix, int len, int lines, int step, int lineStep, int r) {
        int[] line = new int[len];
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++)
                line[i] = pix[base + i * step];
            int a = 0, rd = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = line[Math.min(Math.max(i, 0), len - 1)];
                a += p >>> 24; rd += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                pix[base + i * step] = ((a / div) << 24) | ((rd / div) << 16) | ((g / div) << 8) | (b / div);
                int out = line[Math.max(i - r, 0)];
                int in = line[Math.min(i + r + 1, len - 1)];
                a += (in >>> 24) - (out >>> 24);
                rd += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Offers "new playlist" and every playlist by name. A playlist gets the audios added; "new
     * playlist" starts NewPlaylist with them.
     */
    public static void startPlaylistPicker(final Context context, final long[] audioIds) {
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<Long> ids = new ArrayList<Long>();
        names.add(context.getString(R.string.new_playlist));
        ids.add(-1L);
        Cursor c = context.getContentResolver().query(Provider.PlaylistColumns.CONTENT_URI,
                new String[]{"_id", "name"}, null, null, "name ASC");
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1));
            }
            c.close();
        }
        new AlertDialog.Builder(context)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent("com.syrafen.hdplayer.CREATE_PLAYLIST");
                            intent.putExtra(Constants.INTENT_PLAYLIST_LIST, audioIds);
                            context.startActivity(intent);
                        } else {
                            MainActivity.getMainActivity().addToPlaylist(audioIds, ids.get(which));
                        }
                    }
                })
                .show();
    }

    /**
     * Rebuilds the list last played from lastlist_type, lastplay_id and lastplay_index, in the
     * order its screen showed it. Null when nothing is saved or the index is outside the list.
     */
    public static LastPlaylistInfo getLastPlaylistInfo(DefaultSetting ds) {
        LastPlaylistInfo info = new LastPlaylistInfo();
        info.type = ds.readString(Constants.LAST_LIST_TYPE, "");
        info.id = ds.readLong(Constants.LAST_PLAY_ID, -1);
        info.index = ds.readInt(Constants.LAST_PLAY_INDEX, -1);
        info.playlist = new ArrayList<String>();
        String[] args = {Long.toString(info.id)};
        Cursor c;
        if (info.type.equals(Constants.SONG_LIST))
            c = resolver().query(Provider.AudioColumns.CONTENT_URI, new String[]{"_id", "data"},
                    null, null, "title ASC");
        else if (info.type.equals(Constants.ALBUM_LIST))
            c = resolver().query(Provider.AudioColumns.CONTENT_URI, new String[]{"_id", "data"},
                    "albumId=?", args, "track ASC, title ASC");
        else if (info.type.equals(Constants.PLAY_LIST))
            c = resolver().query(Provider.PlaylistItemColumns.CONTENT_URI,
                    new String[]{"_id", "audioId"}, "playlistId=?", args, "seq ASC");
        else
            return null;
        if (c == null)
            return null;
        while (c.moveToNext()) {
            if (info.type.equals(Constants.PLAY_LIST))
                info.playlist.add(getAudioDatabyId(c.getLong(1)));
            else
                info.playlist.add(c.getString(1));
        }
        c.close();
        if (info.index < 0 || info.index >= info.playlist.size())
            return null;
        return info;
    }

    /**
     * Joins the parts with the separator, e.g. {"3", "7"} and ',' give "3,7".
     */
    public static String stringJoin(String[] parts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * True exactly when Integer.parseInt accepts the text.
     */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static Bitmap scaleBitmapImage(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Mode 0 gives 0..size-1 in order, mode 1 a random permutation of it.
     */
    public static int[] generateRandomIndex(int mode, int size) {
        int[] index = new int[size];
        for (int i = 0; i < size; i++)
            index[i] = i;
        if (mode == 1) {
            Random random = new Random();
            for (int i = size - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = index[i];
                index[i] = index[j];
                index[j] = t;
            }
        }
        return index;
    }

    /**
     * The whole file, or null when it can't be read.
     */
    public static byte[] readFile2ByteArray(String path) {
        File file = new File(path);
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True for a regular file whose size is plausible for a firmware image.
     */
    public static boolean checkFWFileSize(String path) {
        File file = new File(path);
        return file.isFile() && file.length() >= FW_MIN_SIZE && file.length() <= FW_MAX_SIZE;
    }
}
