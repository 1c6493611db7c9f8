/*
 * Room database whose only table holds CsrSignal rows, reached through CsrSignalDao. Every caller
 * shares one lazily built instance.
 */
package com.mimebex.guardpatrol;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database holding the Contact ID queue. One instance per process.
 */
@Database(entities = {CsrSignal.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract CsrSignalDao csrSignalDao();

    // Synchronized so two first callers cannot build two databases. The application context is
    // used so the instance holds no activity.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "guard_patrol.db").build();
        }
        return instance;
    }
}
