/*
 * Holds the name, email and role written at registration. The three-argument constructor leaves
 * partitionNumber at its default 0.
 */
package com.mimebex.guardpatrol;

/**
 * A company user as stored under users/<uid>. Public fields and the empty constructor give it the
 * shape Firebase snapshot mapping needs.
 */
public class User {
    public String name;
    public String email;
    public String role;
    public int partitionNumber;

    public User() {}

    public User(String name, String email, String role) {
        this.name = name;
        this.email = email;
        this.role = role;
    }
}
