/*
 * Categories, each carrying a fixed display string that getName returns.
 */
package com.pririvik.app.enums;

public enum GACategory {
    USER_ENGAGEMENT("User Engagement"),
    BACKGROUND("Background"),
    USER_PROFILE("User Profile"),
    TESTING("Testing");

    private final String name;

    GACategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
