/*
 * Keeps per-uri cache entries in a ConcurrentHashMap and serialises them with a DataOutputStream,
 * in a fixed field order that load reads back in the same sequence. The setters create entries
 * implicitly through obtain, while readers get a detached empty CacheItem for unknown uris, so
 * lookups never return null. Only setStatus notifies statusListener; changes to the flag, path and
 * progress are silent. save holds a class-wide lock, so AudioCacheSaver and AudioCacheUpdater,
 * which run on separate worker threads, never write a file at the same time.
 */
package com.mivorio.dev729177.app810913;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by the uri of their audio file. Downloaded files go to the cache directory on
 * shared storage. The map is saved to and loaded from a file in app storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String file, String path, boolean result);
    }

    /** An empty map that no service owns. */
    static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheController.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /** The entry for uri, or an empty one that is not in the map. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Unlike getItem, the empty item created here is stored, so later field writes persist. The
     * uri must not be null, as ConcurrentHashMap rejects null keys.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /** Adds the entry when missing. The status listener hears of each change. */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        // Setting the same status again does nothing, so the listener hears only real transitions.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** The path of the entry's file. A path that is not a key, such as an entry's filePath, is its own path. */
    public String getFilePath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Example: getFilePath(null) gives "", and an unknown "/sdcard/x.mp3" comes back
        // unchanged.
        return item != null ? item.filePath : (uri != null ? uri : "");
    }

    public void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev729177.app810913/cache/audio").getAbsolutePath();
    }

    /** A file in the cache directory named after the uri's last path segment, made unique by the uri's hash. */
    public String buildFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name.replace('/', '_') : "");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** Copies the other map's entries into this one; they replace entries with the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Both maps now hold the same CacheItem objects, so later changes made through either map
        // are visible in the other.
        items.putAll(other.items);
    }

    /** Writes the entries to file: their count, then each uri, cached flag, status, path and progress. */
    void save(File file) throws IOException {
        // The saver and the updater may write the same file.
        synchronized (AudioCacheMap.class) {
            saveTo(file);
        }
    }

    private void saveTo(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // A copy, so entries added meanwhile do not change the count.
            Map<String, CacheItem> copy = new HashMap<>(items);
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map that save wrote. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A zero or negative count yields an empty map; a repeated uri reuses its item, so the
            // last record wins.
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = map.obtain(in.readUTF());
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException ex) {
            // Status.valueOf rejects unknown names with IllegalArgumentException; wrapping it lets
            // callers treat it like any other read failure.
            throw new IOException(ex);
        } finally {
            in.close();
        }
        return map;
    }
}
