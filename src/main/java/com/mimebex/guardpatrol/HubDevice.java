/*
 * Holds a hub's id, customer, name and linked site IDs, as stored under hub_config.
 */
package com.mimebex.guardpatrol;

import java.util.ArrayList;
import java.util.List;

public class HubDevice {
    public String id;
    public String custID;
    public String name;
    public List<String> siteIds = new ArrayList<>(); // Links to Site IDs

    /**
     * No-argument constructor lets getValue build instances.
     */
    public HubDevice() {}
    public HubDevice(String id, String custID, String name) {
        this.id = id;
        this.custID = custID;
        this.name = name;
    }
}
