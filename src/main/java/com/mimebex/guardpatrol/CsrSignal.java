/*
 * Room row for one queued alarm event, holding the payload string that gets sent, its timestamp
 * and sequence, its delivery state, and the event fields as separate columns for lookups.
 */
package com.mimebex.guardpatrol;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "csr_signals")
public class CsrSignal {
    /**
     * Left 0 before insert so Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    
    public String payload; // JSON containing IDs and metadata
    public long timestamp;
    public int retryCount;
    /**
     * Set true both on delivery and when the signal is given up; such rows are then deleted.
     */
    public boolean isAcked;
    public int sequence;
    
    // Individual fields of the event
    public String accountCode;
    public int partition;
    public int eventCode;
    public int qualifier;
    public int zone;

    public CsrSignal() {}

    public CsrSignal(String payload, long timestamp, int sequence, String accountCode, int partition, int eventCode, int qualifier, int zone) {
        this.payload = payload;
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.accountCode = accountCode;
        this.partition = partition;
        this.eventCode = eventCode;
        this.qualifier = qualifier;
        this.zone = zone;
        this.retryCount = 0;
        this.isAcked = false;
    }
}
