package com.lorsalix.myreader.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The cache database: table cache, one row a server reply, keyed by k (the request's path and
 * query) with summary (what the reply is, e.g. a chapter key), the data and when it came.
 */
public class CacheManager {
    public static class DatabaseHolder {
        public SQLiteDatabase database;
        public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    }

    public static class StorageInfo {
        public String path;
    }

    private final DatabaseHolder holder = new DatabaseHolder();
    private final StorageInfo storage = new StorageInfo();

    public CacheManager(Context ctx) {
        File file = ctx.getDatabasePath("cache.db");
        file.getParentFile().mkdirs();
        storage.path = file.getAbsolutePath();
        holder.database = SQLiteDatabase.openOrCreateDatabase(file, null);
        holder.database.execSQL("CREATE TABLE IF NOT EXISTS cache (k TEXT PRIMARY KEY, summary TEXT, data BLOB, time INTEGER)");
    }

    public DatabaseHolder getDatabase() {
        return holder;
    }

    public StorageInfo getStorageInfo() {
        return storage;
    }

    /** The cached reply of a key, or null when there is none or it is older than maxAgeMs (&lt; 0: any age). */
    public byte[] read(String key, long maxAgeMs) {
        holder.lock.readLock().lock();
        try (Cursor c = holder.database.rawQuery("SELECT data, time FROM cache WHERE k=?", new String[]{key})) {
            if (!c.moveToNext() || (maxAgeMs >= 0 && System.currentTimeMillis() - c.getLong(1) > maxAgeMs))
                return null;
            return c.getBlob(0);
        } finally {
            holder.lock.readLock().unlock();
        }
    }

    public void write(String key, String summary, byte[] data) {
        ContentValues v = new ContentValues();
        v.put("k", key);
        v.put("summary", summary);
        v.put("data", data);
        v.put("time", System.currentTimeMillis());
        holder.lock.writeLock().lock();
        try {
            holder.database.insertWithOnConflict("cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            holder.lock.writeLock().unlock();
        }
    }

    /** Drops the rows whose key starts with the given prefix. */
    public void remove(String keyPrefix) {
        holder.lock.writeLock().lock();
        try {
            holder.database.delete("cache", "substr(k, 1, ?) = ?", new String[]{String.valueOf(keyPrefix.length()), keyPrefix});
        } finally {
            holder.lock.writeLock().unlock();
        }
    }

    public void clear() {
        remove("");
    }

    /** Gives the file back the space of removed rows. */
    public void compact() {
        holder.lock.writeLock().lock();
        try {
            holder.database.execSQL("VACUUM");
        } finally {
            holder.lock.writeLock().unlock();
        }
    }
}
