package com.quameren.model;

/**
 * Reply to getSettings. With status "1", data holds the user's settings that the server keeps
 * apart from the settings template.
 */
public class SettingsBeans {

    private String status;
    private SettingsDataBeans data;

    public String getStatus() {
        return status;
    }

    public SettingsDataBeans getData() {
        return data;
    }
}
