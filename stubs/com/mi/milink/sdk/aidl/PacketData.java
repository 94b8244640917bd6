// Stand-in for the MiLink SDK's packet (com.mi.milink.sdk.aidl.PacketData): one request, reply or push.
package com.mi.milink.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketData implements Parcelable {

    private String mCommand;
    private byte[] mData;
    private int mSeq;
    private boolean mIsPushPacket;
    private boolean mNeedCached;
    private int mValidTime;

    public PacketData() {
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public int getSeq() {
        return mSeq;
    }

    public void setSeq(int seq) {
        mSeq = seq;
    }

    public boolean isPushPacket() {
        return mIsPushPacket;
    }

    public void setIsPushPacket(boolean isPushPacket) {
        mIsPushPacket = isPushPacket;
    }

    public boolean needCached() {
        return mNeedCached;
    }

    /** A cached packet sent while the link is down waits for the login instead of being dropped. */
    public void setNeedCached(boolean needCached) {
        mNeedCached = needCached;
    }

    public int getValidTime() {
        return mValidTime;
    }

    /** How long (ms) a cached packet may wait for the link. */
    public void setValidTime(int validTime) {
        mValidTime = validTime;
    }

    @Override
    public String toString() {
        return "PacketData[seq=" + mSeq + ", command=" + mCommand + ", push=" + mIsPushPacket
                + ", size=" + (mData == null ? 0 : mData.length) + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCommand);
        dest.writeByteArray(mData);
        dest.writeInt(mSeq);
        dest.writeInt(mIsPushPacket ? 1 : 0);
        dest.writeInt(mNeedCached ? 1 : 0);
        dest.writeInt(mValidTime);
    }

    public static final Creator<PacketData> CREATOR = new Creator<PacketData>() {
        @Override
        public PacketData createFromParcel(Parcel in) {
            PacketData data = new PacketData();
            data.mCommand = in.readString();
            data.mData = in.createByteArray();
            data.mSeq = in.readInt();
            data.mIsPushPacket = in.readInt() != 0;
            data.mNeedCached = in.readInt() != 0;
            data.mValidTime = in.readInt();
            return data;
        }

        @Override
        public PacketData[] newArray(int size) {
            return new PacketData[size];
        }
    };
}
