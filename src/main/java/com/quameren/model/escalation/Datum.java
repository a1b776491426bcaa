package com.quameren.model.escalation;

import com.google.gson.annotations.SerializedName;

/**
 * One escalation contact set by the organisation (the global list). It has the keys of a user's own
 * contact (UserEscalationModel.UserData); the global list can't be edited from the app.
 */
public class Datum {

    @SerializedName("CustomerContactIdentifier")
    private String customerContactIdentifier;

    @SerializedName("Name")
    private String name;

    @SerializedName("PhoneNumber")
    private String phoneNumber;

    @SerializedName("WorkNumber")
    private String workNumber;

    @SerializedName("MobileNumber")
    private String mobileNumber;

    @SerializedName("EmailAddress")
    private String emailAddress;

    public String getCustomerContactIdentifier() {
        return customerContactIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
