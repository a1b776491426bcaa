// Stand-in for Google Play services' com.google.android.gms.common.api.Status (play-services-base),
// which needs the Google Play services app. Only what the app's code uses: isSuccess(),
// getStatus(), and getStatusCode() for a receiver of the SMS retriever's EXTRA_STATUS.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a call, by status code. Codes of 0 and below are success, as in the library.
 * Parcelable, because the SMS retriever puts one into its broadcast as EXTRA_STATUS.
 */
public final class Status implements Result, Parcelable {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            return new Status(source.readInt());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
