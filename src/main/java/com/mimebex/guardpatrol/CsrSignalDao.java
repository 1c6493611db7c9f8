/*
 * Room queries over csr_signals that back the delivery queue: insert new rows, read unfinished
 * ones, update their state and delete finished ones.
 */
package com.mimebex.guardpatrol;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface CsrSignalDao {
    @Insert
    long insertSignal(CsrSignal signal);

    /**
     * Ascending sequence lets the sender keep delivery order and stop at the first row that still
     * needs a retry.
     */
    @Query("SELECT * FROM csr_signals WHERE isAcked = 0 ORDER BY sequence ASC")
    List<CsrSignal> getPendingSignals();

    @Query("DELETE FROM csr_signals WHERE isAcked = 1")
    void clearAckedSignals();

    @Update
    void updateSignal(CsrSignal signal);

    @Delete
    void deleteSignal(CsrSignal signal);

    // Returns number of signals found for the exact same event within the threshold window
    @Query("SELECT COUNT(*) FROM csr_signals WHERE " +
           "accountCode = :acct AND partition = :partition AND eventCode = :event " +
           "AND qualifier = :qualifier AND zone = :zone AND timestamp > :threshold")
    int countRecentSignals(String acct, int partition, int event, int qualifier, int zone, long threshold);
}
