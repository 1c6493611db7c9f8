/*
 * Plain record of one company's details, with public fields and a no-argument constructor so
 * Firebase Realtime Database can map it to and from snapshots.
 */
package com.mimebex.guardpatrol;

public class Company {
    public String custID;
    public String name;
    public String streetAddress;
    public String contactPerson;
    public String contactPhone;
    public String contactEmail;
    public long createdAt;

    /**
     * Used by getValue(Company.class) to create an empty instance before its fields are filled.
     */
    public Company() {
    }

    public Company(String custID, String name, String streetAddress, String contactPerson, String contactPhone, String contactEmail, long createdAt) {
        this.custID = custID;
        this.name = name;
        this.streetAddress = streetAddress;
        this.contactPerson = contactPerson;
        this.contactPhone = contactPhone;
        this.contactEmail = contactEmail;
        this.createdAt = createdAt;
    }
}
