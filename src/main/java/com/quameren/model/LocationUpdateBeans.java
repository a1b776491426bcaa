package com.quameren.model;

/**
 * Reply to userLocationUpdate. Status "1" means the server stored the location.
 */
public class LocationUpdateBeans {

    private String status;

    public String getStatus() {
        return status;
    }
}
