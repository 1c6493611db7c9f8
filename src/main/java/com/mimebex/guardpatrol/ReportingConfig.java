/*
 * Data holder for a company's reporting endpoint: the active IP and port, a proposed pending IP
 * and port, and a status string holding one of the three constants. Public fields and the no-arg
 * constructor let the database map it.
 */
package com.mimebex.guardpatrol;

public class ReportingConfig {
    public static final String STATUS_NONE = "NONE";
    public static final String STATUS_APPROVED = "APPROVED";
    public static final String STATUS_PENDING = "PENDING_APPROVAL";

    public String activeIp;
    public int activePort;
    public String pendingIp;
    public int pendingPort;
    public String status;

    /**
     * A config read without a status field keeps NONE.
     */
    public ReportingConfig() {
        this.status = STATUS_NONE;
    }

    public ReportingConfig(String activeIp, int activePort, String pendingIp, int pendingPort, String status) {
        this.activeIp = activeIp;
        this.activePort = activePort;
        this.pendingIp = pendingIp;
        this.pendingPort = pendingPort;
        this.status = status;
    }
}
