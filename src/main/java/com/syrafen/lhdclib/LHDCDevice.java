/*
 * Parcelable handle for a Bluetooth device, keyed by a UUID derived from its address. Identity
 * rests only on that UUID: equals and hashCode both use it, so two instances for the same address
 * match, including one rebuilt from a parcel. The descriptive strings start null, and
 * getDeviceName falls back to the Bluetooth device's own name while deviceName is unset. The
 * parcel constructor reads nine values in the order writeToParcel writes them.
 */
package com.syrafen.lhdclib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.IOException;
import java.util.UUID;

public final class LHDCDevice implements Parcelable {

    public static final Creator<LHDCDevice> CREATOR = new Creator<LHDCDevice>() {
        @Override
        public LHDCDevice createFromParcel(Parcel in) {
            return new LHDCDevice(in);
        }

        @Override
        public LHDCDevice[] newArray(int size) {
            return new LHDCDevice[size];
        }
    };
    /**
     * A name-based UUID built from the address bytes by UUID.nameUUIDFromBytes, so the same
     * address always gives the same id.
     */
    private final ParcelUuid id;
    protected String deviceName, FWVer, Manufacturer, ModelName, VendorSpecific;
    // Store the Bluetooth device handle.
    protected final BluetoothDevice btdev;
    protected boolean sessionConnected;
    protected Messenger svcMessenger;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected LHDCDevice(BluetoothDevice dev) throws IOException {
        deviceName = null;
        FWVer = null;
        Manufacturer = null;
        ModelName = null;
        VendorSpecific = null;
        sessionConnected = false;
        svcMessenger = null;
        btdev = dev;
        id = new ParcelUuid(UUID.nameUUIDFromBytes(dev.getAddress().getBytes()));
    }

    protected LHDCDevice(Parcel in) {
        deviceName = null;
        FWVer = null;
        Manufacturer = null;
        ModelName = null;
        VendorSpecific = null;
        sessionConnected = false;
        svcMessenger = null;

        // The reads must follow writeToParcel's order exactly; a mismatch would shift every later
        // field.
        id = in.readParcelable(ParcelUuid.class.getClassLoader());
        deviceName = in.readString();
        FWVer = in.readString();
        Manufacturer = in.readString();
        ModelName = in.readString();
        VendorSpecific = in.readString();
        btdev = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // The flag comes back from the single byte written as 1 or 0.
        sessionConnected = in.readByte() != 0;
        svcMessenger = in.readParcelable(Messenger.class.getClassLoader());
    }

    /**
     * A name reported by the device wins; otherwise the Bluetooth name is returned, which may
     * itself be null.
     */
    public String getDeviceName() {
        if (deviceName == null) {
            return btdev.getName();
        }
        return deviceName;
    }

    public String getFWVer() {
        return FWVer;
    }

    public String getBTAddr() {
        return btdev.getAddress();
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public String getModelName() {
        return ModelName;
    }

    public String getVendorSpecific() {
        return VendorSpecific;
    }

    public boolean isSessionOpened() {
        return sessionConnected;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LHDCDevice) {
            LHDCDevice devTmp = (LHDCDevice) obj;
            // compareTo returns 0 only for equal UUIDs.
            if (id.getUuid().compareTo(devTmp.id.getUuid()) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // From the id alone, as equals is.
        return id.getUuid().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(id, flags);
        dest.writeString(deviceName);
        dest.writeString(FWVer);
        dest.writeString(Manufacturer);
        dest.writeString(ModelName);
        dest.writeString(VendorSpecific);
        dest.writeParcelable(btdev, flags);
        dest.writeByte((byte) (sessionConnected ? 1 : 0));
        dest.writeParcelable(svcMessenger, flags);
    }
}
