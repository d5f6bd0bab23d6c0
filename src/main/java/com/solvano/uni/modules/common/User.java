/*
 * Holds a user's id and name, set only by the constructor; either may be null.
 */
package com.solvano.uni.modules.common;

public class User {
    private String id;
    private String name;

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
