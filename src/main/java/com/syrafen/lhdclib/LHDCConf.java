/*
 * Parcelable encoder settings: sample rate, bits per sample, channel count, data rate and an
 * optional quality table. The defaults are 44100 Hz, 16 bits, 2 channels, data rate 660 and no
 * table. The parcel constructor must read the five values in the exact order writeToParcel writes
 * them, ending with the byte array. equals compares all five and compares tables by content, so
 * two configs holding separate but equal tables match.
 */
package com.syrafen.lhdclib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class LHDCConf implements Parcelable {
    public int SampleRate;
    public int BitsPerSample;
    public int Channels;
    public int DataRate;
    public byte[] QualityTable;

    public LHDCConf() {
        SampleRate = 44100;
        BitsPerSample = 16;
        Channels = 2;
        DataRate = 660;
        QualityTable = null;
    }

    /**
     * Reads back the order writeToParcel uses; createByteArray returns the table, or null if null
     * was written.
     */
    protected LHDCConf(Parcel in) {
        SampleRate = in.readInt();
        BitsPerSample = in.readInt();
        Channels = in.readInt();
        DataRate = in.readInt();
        QualityTable = in.createByteArray();
    }

    public static final Creator<LHDCConf> CREATOR = new Creator<LHDCConf>() {
        @Override
        public LHDCConf createFromParcel(Parcel in) {
            return new LHDCConf(in);
        }

        @Override
        public LHDCConf[] newArray(int size) {
            return new LHDCConf[size];
        }
    };

    /**
     * Counts whole bytes by integer division: 16 bits gives 2, 24 gives 3, and 0 gives 0.
     */
    public int getBytesPerSample() {
        return BitsPerSample == 0 ? 0 : BitsPerSample / 8;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LHDCConf) {
            LHDCConf conftemp = (LHDCConf) obj;
            if (conftemp == null
                    || SampleRate != conftemp.SampleRate
                    || BitsPerSample != conftemp.BitsPerSample
                    || Channels != conftemp.Channels
                    || DataRate != conftemp.DataRate
                    || !Arrays.equals(QualityTable, conftemp.QualityTable)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SampleRate);
        dest.writeInt(BitsPerSample);
        dest.writeInt(Channels);
        dest.writeInt(DataRate);
        dest.writeByteArray(QualityTable);
    }
}
