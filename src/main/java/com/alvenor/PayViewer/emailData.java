/*
 * Holds one email message (sender, subject, send time, receiver and body) and lets it pass between
 * Android components through a Parcel. The Parcel constructor must read the fields in the same
 * order that writeToParcel writes them: sender, subject, send time as epoch milliseconds,
 * receiver, body.
 */
package com.alvenor.PayViewer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

class emailData implements Parcelable {
    public String sender;
    public String subject;
    public Date sentOn;
    public String receiver;
    public String body;

    public emailData() {}

    public emailData(String sender, String subj, long sentOn, String receiver, String body)
    {
        this.sender=sender;
        this.subject = subj;
        this.sentOn = new Date(sentOn);

        this.receiver=receiver;

        // For example, "a\bb" becomes "a" and "b" on two lines; a null body throws
        // NullPointerException here.
        body=body.replace("\b", "\n");  //backspace chars in the body stand for line breaks, so change them back
        this.body=body;
    }

    public emailData(Parcel source){
        /*
        Reconstruct from the Parcel
        */
        sender=source.readString();
        subject=source.readString();
        // Rebuilds the Date from the millisecond value that writeToParcel stored with writeLong.
        sentOn=new Date(source.readLong());
        receiver=source.readString();
        body=source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** save emailData object to Parcel */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sender);
        dest.writeString(subject);
        // The no-argument constructor leaves sentOn null, so parceling such an object throws here.
        dest.writeLong(sentOn.getTime());
        dest.writeString(receiver);
        dest.writeString(body);

    }

    /**
     * Android looks up this static field by its name to recreate emailData objects from a Parcel.
     */
    public static final Parcelable.Creator<emailData> CREATOR
            = new Parcelable.Creator<emailData>() {
        public emailData createFromParcel(Parcel in) {
            return new emailData(in);
        }

        public emailData[] newArray(int size) {
            return new emailData[size];
        }
    };

    public class MyCreator implements Parcelable.Creator<emailData>  {

        /** Reconstruct emailData object from parcel */
        @Override
        public emailData createFromParcel(Parcel source) {
            return new emailData(source);
        }

        @Override
        public emailData[] newArray(int size) {
            return new emailData[size];
        }
    }
}
