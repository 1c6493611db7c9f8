/*
 * Supplies what Room needs at run time for AppDatabase: the DDL for csr_signals, a schema check on
 * open, change tracking for that table and the DAO. The open delegate creates tables on a fresh
 * file and validates columns on an existing one. The DAO is built once and shared.
 */
package com.mimebex.guardpatrol;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Room implementation of AppDatabase, written by hand in the shape Room's generator gives it, since
 * the annotation processor is not run. Room finds it by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Passed to Room as both identity hashes and stored in room_master_table when tables are
  // created. Room compares the two when it opens an existing file, so changing this value makes
  // existing files fail that check.
  private static final String IDENTITY_HASH = "6c1f0f3c2a1e4d7b9a8e5f4c3b2a1908";

  private volatile CsrSignalDao _csrSignalDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The column list must match what onValidateSchema checks and what CsrSignalDao_Impl binds
        // and reads. IF NOT EXISTS makes a repeat call harmless.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `csr_signals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `payload` TEXT, `timestamp` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `isAcked` INTEGER NOT NULL, `accountCode` TEXT, `partition` INTEGER NOT NULL, `eventCode` INTEGER NOT NULL, `qualifier` INTEGER NOT NULL, `zone` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only csr_signals is dropped; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `csr_signals`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Required on every open so the InvalidationTracker can watch csr_signals for writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // The table must hold every column CsrSignalDao_Impl binds and reads.
        final TableInfo _existing = TableInfo.read(connection, "csr_signals");
        final String[] _columns = {"id", "payload", "timestamp", "sequence", "retryCount", "isAcked", "accountCode", "partition", "eventCode", "qualifier", "zone"};
        for (String _column : _columns) {
          // Only the presence of each column is checked, not its type or nullability. A missing
          // column fails the open and names the column in the message.
          if (!_existing.columns.containsKey(_column)) {
            return new RoomOpenDelegate.ValidationResult(false, "csr_signals is missing column " + _column);
          }
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, java.util.Set<String>> _viewTables = new HashMap<String, java.util.Set<String>>(0);
    // csr_signals is the only tracked table; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "csr_signals");
  }

  @Override
  public void clearAllTables() {
    // Deletes all rows from csr_signals.
    super.performClear(false, "csr_signals");
  }

  @Override
  public CsrSignalDao csrSignalDao() {
    // Double-checked lazy creation: the volatile field lets the fast path skip the lock once the
    // DAO exists, and the second check inside the lock stops two threads both building one.
    if (_csrSignalDao != null) {
      return _csrSignalDao;
    }
    synchronized (this) {
      if (_csrSignalDao == null) {
        _csrSignalDao = new CsrSignalDao_Impl(this);
      }
      return _csrSignalDao;
    }
  }
}
