package com.quameren.model;

/**
 * Reply to geoFenceUpdateToBackend and deleteUserGeofence: error 0 when done, 1 with msg saying
 * why not.
 */
public class GeoFenceResponse {

    private int error;
    private String msg;

    public int getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}
