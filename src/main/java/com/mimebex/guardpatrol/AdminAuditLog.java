/*
 * Holds one admin audit log entry: who acted, the action, its details, when, and the company it
 * concerns. The empty constructor allows creating it before setting the fields.
 */
package com.mimebex.guardpatrol;

public class AdminAuditLog {
    public String id;
    public String adminId;
    public String adminName;
    public String action;
    public String details;
    public long timestamp;
    public String custID; // Links the log to a company
    
    public AdminAuditLog() {}
    
    public AdminAuditLog(String id, String adminId, String adminName, String action, String details, long timestamp, String custID) {
        this.id = id;
        this.adminId = adminId;
        this.adminName = adminName;
        this.action = action;
        this.details = details;
        this.timestamp = timestamp;
        this.custID = custID;
    }
}
