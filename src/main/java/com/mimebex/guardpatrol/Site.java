/*
 * Database-mapped model of a patrol site and its ordered checkpoints. Public fields and no-arg
 * constructors let the database fill them. Every constructor starts with an empty checkpoint list
 * and an unapproved account number. A Checkpoint records its place in the order, its delay after
 * the previous checkpoint and its alarm zone.
 */
package com.mimebex.guardpatrol;

import java.util.ArrayList;
import java.util.List;

public class Site {
    /**
     * SiteManagementActivity overwrites this with the database key after reading.
     */
    public String id;
    public String custID; // Owner ID stored on the site object itself
    public String name;
    public String address;
    public int patrolInterval;
    public String accountNumber; // Customer account code
    public boolean accountNumberApproved; // True if admin approved the account number
    public List<Checkpoint> checkpoints;

    public Site() {
        // Starts empty so callers can add checkpoints without a null check; a stored list replaces
        // it when the object is read back.
        this.checkpoints = new ArrayList<>();
        this.accountNumberApproved = false;
    }

    public Site(String id, String name, String address, int patrolInterval) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.patrolInterval = patrolInterval;
        this.checkpoints = new ArrayList<>();
        this.accountNumberApproved = false;
    }

    public Site(String id, String custID, String name, String address, int patrolInterval) {
        this.id = id;
        this.custID = custID;
        this.name = name;
        this.address = address;
        this.patrolInterval = patrolInterval;
        this.checkpoints = new ArrayList<>();
        this.accountNumberApproved = false;
    }

    /**
     * sequence gives the walking order and delayFromPrevious is measured from the checkpoint
     * before it.
     */
    public static class Checkpoint {
        public String id;
        public String description;
        public int sequence;
        public int delayFromPrevious;
        public int zoneNumber; // Map this checkpoint to a specific alarm zone

        public Checkpoint() {}

        /**
         * Leaves zoneNumber at 0.
         */
        public Checkpoint(String id, String description, int sequence, int delayFromPrevious) {
            this.id = id;
            this.description = description;
            this.sequence = sequence;
            this.delayFromPrevious = delayFromPrevious;
        }

        public Checkpoint(String id, String description, int sequence, int delayFromPrevious, int zoneNumber) {
            this.id = id;
            this.description = description;
            this.sequence = sequence;
            this.delayFromPrevious = delayFromPrevious;
            this.zoneNumber = zoneNumber;
        }
    }
}
