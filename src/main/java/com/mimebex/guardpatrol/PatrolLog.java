/*
 * Mutable record of one patrol checkpoint entry: which checkpoint, guard and customer, when,
 * where, the battery level and a message, all held in public fields.
 */
package com.mimebex.guardpatrol;

public class PatrolLog {
    public int id;
    public String checkpointId;
    public String checkpointDescription;
    public String guardName;
    public String guardUid;
    public String custID;
    public long timestamp;
    public String gps;
    public String siteAddress;
    public String batteryLevel;
    public String message;

    /**
     * Leaves every field at its default: null strings, and zero for id and timestamp.
     */
    public PatrolLog() {
    }

    /**
     * Sets every field except id, which stays 0.
     */
    public PatrolLog(String checkpointId, String checkpointDescription, String guardName, String guardUid, String custID, long timestamp, String gps, String siteAddress, String batteryLevel, String message) {
        this.checkpointId = checkpointId;
        this.checkpointDescription = checkpointDescription;
        this.guardName = guardName;
        this.guardUid = guardUid;
        this.custID = custID;
        this.timestamp = timestamp;
        this.gps = gps;
        this.siteAddress = siteAddress;
        this.batteryLevel = batteryLevel;
        this.message = message;
    }
}
