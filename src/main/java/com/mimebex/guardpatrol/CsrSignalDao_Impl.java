/*
 * Implements CsrSignalDao over the csr_signals table of a Room database. Three adapters hold the
 * insert, delete and update SQL and bind a CsrSignal's fields to positional parameters in one
 * fixed column order. Writes run through DBUtil.performBlocking as non-read-only calls inside a
 * transaction. Reads run as read-only calls with no transaction, and each read prepares its
 * statement and closes it in a finally block. The isAcked flag is stored as 1 or 0, which is what
 * lets the pending query and the acked cleanup both filter on it.
 */
package com.mimebex.guardpatrol;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CsrSignalDao_Impl implements CsrSignalDao {
  // Database every call runs against; the adapters get their connection from performBlocking, not
  // from this field.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<CsrSignal> __insertAdapterOfCsrSignal;

  private final EntityDeleteOrUpdateAdapter<CsrSignal> __deleteAdapterOfCsrSignal;

  private final EntityDeleteOrUpdateAdapter<CsrSignal> __updateAdapterOfCsrSignal;

  public CsrSignalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCsrSignal = new EntityInsertAdapter<CsrSignal>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so a new signal with id 0 leaves the key for the
        // database to choose. OR ABORT makes a constraint conflict fail the statement instead of
        // replacing or skipping the row.
        return "INSERT OR ABORT INTO `csr_signals` (`id`,`payload`,`timestamp`,`sequence`,`retryCount`,`isAcked`,`accountCode`,`partition`,`eventCode`,`qualifier`,`zone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CsrSignal entity) {
        // Parameter positions must match the column list in createQuery exactly; reordering either
        // one alone stores values in the wrong columns.
        statement.bindLong(1, entity.id);
        if (entity.payload == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.payload);
        }
        statement.bindLong(3, entity.timestamp);
        statement.bindLong(4, entity.sequence);
        statement.bindLong(5, entity.retryCount);
        // The boolean is stored as 1 or 0, which is the form getPendingSignals and
        // clearAckedSignals compare against.
        final int _tmp = entity.isAcked ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.accountCode == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.accountCode);
        }
        statement.bindLong(8, entity.partition);
        statement.bindLong(9, entity.eventCode);
        statement.bindLong(10, entity.qualifier);
        statement.bindLong(11, entity.zone);
      }
    };
    this.__deleteAdapterOfCsrSignal = new EntityDeleteOrUpdateAdapter<CsrSignal>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id is used to find the row, so the other fields of the passed signal do not
        // affect the delete.
        return "DELETE FROM `csr_signals` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CsrSignal entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfCsrSignal = new EntityDeleteOrUpdateAdapter<CsrSignal>() {
      @Override
      @NonNull
      protected String createQuery() {
        // SET id = ? and WHERE id = ? both take entity.id, so the row is matched and rewritten
        // under the same key, and every other column is overwritten from the entity.
        return "UPDATE OR ABORT `csr_signals` SET `id` = ?,`payload` = ?,`timestamp` = ?,`sequence` = ?,`retryCount` = ?,`isAcked` = ?,`accountCode` = ?,`partition` = ?,`eventCode` = ?,`qualifier` = ?,`zone` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CsrSignal entity) {
        statement.bindLong(1, entity.id);
        if (entity.payload == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.payload);
        }
        statement.bindLong(3, entity.timestamp);
        statement.bindLong(4, entity.sequence);
        statement.bindLong(5, entity.retryCount);
        final int _tmp = entity.isAcked ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.accountCode == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.accountCode);
        }
        statement.bindLong(8, entity.partition);
        statement.bindLong(9, entity.eventCode);
        statement.bindLong(10, entity.qualifier);
        statement.bindLong(11, entity.zone);
        // Twelfth parameter feeds the WHERE clause; without it the update would have no key to
        // match.
        statement.bindLong(12, entity.id);
      }
    };
  }

  @Override
  public long insertSignal(final CsrSignal signal) {
    // Returns the row id that insertAndReturnId reports for the new row.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> __insertAdapterOfCsrSignal.insertAndReturnId(_connection, signal));
  }

  @Override
  public void deleteSignal(final CsrSignal signal) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfCsrSignal.handle(_connection, signal);
      return null;
    });
  }

  @Override
  public void updateSignal(final CsrSignal signal) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfCsrSignal.handle(_connection, signal);
      return null;
    });
  }

  @Override
  public List<CsrSignal> getPendingSignals() {
    // Unacked rows only, oldest timestamp first; no matching rows gives an empty list.
    final String _sql = "SELECT * FROM csr_signals WHERE isAcked = 0 ORDER BY timestamp ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name because SELECT * fixes no order; a missing column throws
        // instead of reading the wrong index.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfIsAcked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isAcked");
        final int _columnIndexOfAccountCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountCode");
        final int _columnIndexOfPartition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "partition");
        final int _columnIndexOfEventCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventCode");
        final int _columnIndexOfQualifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualifier");
        final int _columnIndexOfZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zone");
        final List<CsrSignal> _result = new ArrayList<CsrSignal>();
        while (_stmt.step()) {
          final CsrSignal _item;
          _item = new CsrSignal();
          // Integer columns are read as long and narrowed to int to fit the entity's fields.
          _item.id = (int) (_stmt.getLong(_columnIndexOfId));
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _item.payload = null;
          } else {
            _item.payload = _stmt.getText(_columnIndexOfPayload);
          }
          _item.timestamp = _stmt.getLong(_columnIndexOfTimestamp);
          _item.sequence = (int) (_stmt.getLong(_columnIndexOfSequence));
          _item.retryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsAcked));
          // Any non-zero value reads back as acked, matching the 1 written by the adapters.
          _item.isAcked = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfAccountCode)) {
            _item.accountCode = null;
          } else {
            _item.accountCode = _stmt.getText(_columnIndexOfAccountCode);
          }
          _item.partition = (int) (_stmt.getLong(_columnIndexOfPartition));
          _item.eventCode = (int) (_stmt.getLong(_columnIndexOfEventCode));
          _item.qualifier = (int) (_stmt.getLong(_columnIndexOfQualifier));
          _item.zone = (int) (_stmt.getLong(_columnIndexOfZone));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int countRecentSignals(final String acct, final int partition, final int event,
      final int qualifier, final int zone, final long threshold) {
    // A null acct never matches, because NULL = NULL is not true in SQL, so the count is 0. The
    // strict > means a signal stamped exactly at threshold is not counted.
    final String _sql = "SELECT COUNT(*) FROM csr_signals WHERE accountCode = ? AND `partition` = ? AND eventCode = ? AND qualifier = ? AND zone = ? AND timestamp > ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Arguments are bound in the order of the six placeholders: account, partition, event,
        // qualifier, zone, threshold.
        int _argIndex = 1;
        if (acct == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, acct);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, partition);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, event);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, qualifier);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, zone);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, threshold);
        final int _result;
        // COUNT(*) always returns one row, so the else branch only guards against a statement that
        // yields none.
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void clearAckedSignals() {
    final String _sql = "DELETE FROM csr_signals WHERE isAcked = 1";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // One step runs the whole DELETE, which returns no rows to read.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since the entity maps only to text and integer columns.
    return Collections.emptyList();
  }
}
