/*
 * Holds one user contact record that Gson maps to and from JSON, each field tied by
 * @SerializedName to a capitalised key such as IsKeyHolder. Gson fills the private fields
 * directly, while the app reads and changes them through the getters and setters. The key-holder
 * and permission flags are kept as raw strings, so callers compare text rather than booleans.
 */
package com.quameren.model.UserEscalationModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserData {
    /**
     * Returns the IsKeyHolder text, which is null on any object made by the copy constructor.
     */
    public String getIsKeyHolder() {
        return isKeyHolder;
    }

    public void setIsKeyHolder(String isKeyHolder) {
        this.isKeyHolder = isKeyHolder;
    }

    @Expose
    @SerializedName("CustomerContactIdentifier")
    private String customerContactIdentifier;

    @Expose
    @SerializedName("Name")
    private String name;

    /**
     * Gson builds a CustomerContactAddress from the nested JSON object under this key and leaves
     * the field null when the key is absent.
     */
    @Expose
    @SerializedName("CustomerContactAddress")
    private CustomerContactAddress customerContactAddress;

    @Expose
    @SerializedName("PhoneNumber")
    private String phoneNumber;

    @Expose
    @SerializedName("WorkNumber")
    private String workNumber;

    @Expose
    @SerializedName("MobileNumber")
    private String mobileNumber;

    @Expose
    @SerializedName("EmailAddress")
    private String emailAddress;

    /**
     * Stored as a String like the Can* flags below, so the value is whatever text the JSON held.
     */
    @Expose
    @SerializedName("IsKeyHolder")
    private String isKeyHolder;

    @Expose
    @SerializedName("CanCancelAlarms")
    private String canCancelAlarms;

    @Expose
    @SerializedName("CanEditKeyHolders")
    private String canEditKeyHolders;

    @Expose
    @SerializedName("CanEditSchedules")
    private String canEditSchedules;

    @Expose
    @SerializedName("CanEditSiteData")
    private String canEditSiteData;

    /**
     * Copies only name, the three phone numbers, email and identifier; address, IsKeyHolder and
     * the four Can* flags stay null in the copy. Strings are immutable, so sharing them with src
     * keeps the copy independent, and a null src throws NullPointerException.
     */
    public UserData(UserData src) {
        this.name = src.name;
        this.phoneNumber = src.phoneNumber;
        this.emailAddress = src.emailAddress;
        this.customerContactIdentifier = src.customerContactIdentifier;
        this.workNumber = src.workNumber;
        this.mobileNumber = src.mobileNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CustomerContactAddress getCustomerContactAddress() {
        return customerContactAddress;
    }

    public void setCustomerContactAddress(CustomerContactAddress customerContactAddress) {
        this.customerContactAddress = customerContactAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public void setWorkNumber(String workNumber) {
        this.workNumber = workNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getCanCancelAlarms() {
        return canCancelAlarms;
    }

    public void setCanCancelAlarms(String canCancelAlarms) {
        this.canCancelAlarms = canCancelAlarms;
    }

    public String getCanEditKeyHolders() {
        return canEditKeyHolders;
    }

    public void setCanEditKeyHolders(String canEditKeyHolders) {
        this.canEditKeyHolders = canEditKeyHolders;
    }

    public String getCanEditSchedules() {
        return canEditSchedules;
    }

    public void setCanEditSchedules(String canEditSchedules) {
        this.canEditSchedules = canEditSchedules;
    }

    public String getCanEditSiteData() {
        return canEditSiteData;
    }

    public void setCanEditSiteData(String canEditSiteData) {
        this.canEditSiteData = canEditSiteData;
    }

    public String getCustomerContactIdentifier() {
        return customerContactIdentifier;
    }

    public void setCustomerContactIdentifier(String customerContactIdentifier) {
        this.customerContactIdentifier = customerContactIdentifier;
    }
}
