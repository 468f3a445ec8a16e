/*
 * Java side of the native "lhdc" library: static native methods for encoding audio, building
 * protocol packets, pulling typed fields from payloads and firmware work, plus static encoder and
 * file-transfer state. Encoder use goes through encStart, encFrames and encStop, which share
 * currentConf and encIsStart under the class lock; encFrames yields null until encStart runs.
 * eventNotifyEntery turns an event id and payload into a Bundle keyed by String.valueOf of the
 * parameter id and posts it to LHDCLib.sharedLib(), dropping the event when that is null. File
 * chunks collect in fileData across calls until an empty chunk ends the transfer.
 */
package com.syrafen.lhdclib;

import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class LHDCJNILib {

    /**
     * Samples per channel in one frame; getBytesNumberPerFrame multiplies it by the channel count
     * and bytes per sample.
     */
    static final int LHDC_BLOCK_SIZE = 512;
    private static final String TAG = LHDCJNILib.class.getSimpleName();

    static {
        System.loadLibrary("lhdc");
    }

    /**
     * Settings from the last encStart; encStop does not clear them.
     */
    private static LHDCConf currentConf = null;
    /**
     * True between encStart and encStop, which keeps the native encoder from being opened or
     * closed twice.
     */
    private static boolean encIsStart = false;
    /**
     * Bytes received so far in a file transfer. It starts empty and becomes null after a transfer
     * ends or a reset.
     */
    private static byte[] fileData = new byte[0];
    /**
     * Set when an empty chunk ends a transfer; only resetFileDataTransfer clears it.
     */
    private static boolean fileEnding = false;

    /**
     * Sends job through LHDCLib.writeCmd when the shared instance exists. The log reads job[0] to
     * job[2], so job needs at least three bytes.
     */
    private static void writeUpgradeFwJob(byte[] job) {
        LHDCLib lib = LHDCLib.sharedLib();
        if (lib != null) {
            Log.d(TAG, "Send job" + job[0] + "/" + job[1] + "/" + job[2]);
            lib.writeCmd(job);
        }
    }

    /**
     * Static synchronized natives lock the LHDCJNILib class, the same lock the synchronized Java
     * wrappers take, so open, encode and close never overlap.
     */
    private static synchronized native void LHDC_Open(LHDCConf conf);

    private static synchronized native void LHDC_Close();

    private static synchronized native int LHDC_LoadQualityTable(
            byte[] qualityTable);

    private static synchronized native byte[] LHDC_Encode(byte[] data);


    protected synchronized static native void LHDC_ResetLHDCEncAlignmentBuf();


    protected native static boolean isSupportedFrame();

    /*
     * parseRecvCommand
     * @param src cmd buffer
     * @param realSize the real packet size
     */
    protected static native void parseRecvCommand(byte[] src, int realSize);

    /*
     * eventNotifyEntery
     * Forwards a device notification event to LHDCLib.
     * @param eventID event ID
     * @param cmd bundled information
     */
    protected static void eventNotifyEntery(int eventID, byte[] cmd) {
        LHDCLib lhdcLib = LHDCLib.sharedLib();
        if (lhdcLib != null) {
            switch (eventID) {
                // Collects five string fields into one Bundle for SessionOpenSuccess; receivers
                // must look them up with the same String.valueOf keys.
                case LHDCLib.ID_NOTIFY_DEVICE_INFO: // session opened
                    String tmpDev = getParaString(LHDCLib.PARAM_DEVICE_NAME, cmd);
                    String tmpFW = getParaString(LHDCLib.PARAM_FW_VERSION, cmd);
                    String tmpAddr = getParaString(LHDCLib.PARAM_BD_ADDR, cmd);
                    String tmpName = getParaString(LHDCLib.PARAM_MODEL_NAME, cmd);
                    String tmpManu = getParaString(LHDCLib.PARAM_MFG_NAME, cmd);

                    Bundle b;
                    b = new Bundle();
                    b.putString(String.valueOf(LHDCLib.PARAM_DEVICE_NAME), tmpDev);
                    b.putString(String.valueOf(LHDCLib.PARAM_FW_VERSION), tmpFW);
                    b.putString(String.valueOf(LHDCLib.PARAM_BD_ADDR), tmpAddr);
                    b.putString(String.valueOf(LHDCLib.PARAM_MODEL_NAME), tmpName);
                    b.putString(String.valueOf(LHDCLib.PARAM_MFG_NAME), tmpManu);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.SessionOpenSuccess, b);


                    Log.e(TAG, "Session Notify["+tmpDev+"]"+"/["+tmpFW+"]"+"/["+tmpAddr+"]");
                    break;
                case LHDCLib.ID_NOTIFY_VOLUME: // volume
                    int VolumeValue = getParaInteger(LHDCLib.PARAM_VOLUME, cmd);
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_VOLUME), VolumeValue);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.VolumeUpdated, b);
                    Log.e(TAG, "Volume value => " + VolumeValue);
                    break;

                case LHDCLib.ID_NOTIFY_STREAM: // stream start/stop
                    int states = getParaInteger(LHDCLib.PARAM_STREAM, cmd);
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_STREAM), states);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.StreamStatusChanged, b);

                    Log.e(TAG, "Stream state => " + (states == 0 ? "stop" : "start"));
                    break;

                // Errors are only logged; no message goes to LHDCLib.
                case LHDCLib.ID_NOTIFY_ERROR: // error
                    String errorCode = getParaString(LHDCLib.PARAM_ERROR, cmd);
                    Log.e(TAG, "I Got " + "ID_NOTIFY_ERROR : " + errorCode);
                    break;
                case LHDCLib.ID_NOTIFY_AVRCP_KEY: // button action
                    int ioValue = getParaInteger(LHDCLib.PARAM_AVRCP_ID, cmd);
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_AVRCP_ID), ioValue);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.ButtonNotify, b);
                    Log.d(TAG, "Button Notify value => " + ioValue);
                    break;

                case LHDCLib.ID_NOTIFY_TEST_RESULT: // test result
                    int test_value = getParaInteger(LHDCLib.PARAM_TEST, cmd);
                    Log.d(TAG, "Test result => " + test_value);
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_TEST), test_value);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.TestResultNotify, b);
                    break;

                // Each non-empty chunk is appended by copying into a new array of the combined
                // length: chunks of 100 and 50 bytes leave a 150-byte fileData. Against the
                // initial empty array, the first chunk takes the copy branch with a zero-length
                // prefix and gives the same result.
                case 32769: // file content chunk; an empty chunk ends the transfer
                    byte[] realData = getParaBinary(LHDCLib.PARAM_FILE_DATA, cmd);
                    if (realData.length > 0) {
                        // fileData is null here after a finished transfer or a reset, so this
                        // chunk starts a new buffer.
                        if (fileData == null) {
                            fileData = new byte[realData.length];
                            System.arraycopy(realData, 0, fileData, 0,
                                    realData.length);
                        } else {
                            byte[] orgData = fileData;
                            fileData = new byte[orgData.length + realData.length];
                            System.arraycopy(orgData, 0, fileData, 0,
                                    orgData.length);
                            System.arraycopy(realData, 0, fileData,
                                    orgData.length, realData.length);
                        }
                    } else {
                        // The end of a transfer posts the whole buffer, marks it ready and drops
                        // the reference, so the next chunk starts fresh.
                        b = new Bundle();
                        b.putByteArray(String.valueOf(LHDCLib.PARAM_FILE_DATA), fileData);
                        lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.FileTransferEnd, b);
                        fileEnding = true;
                        fileData = null;
                    }
                    break;
                case LHDCLib.ID_ALLOW_TX_FRAME: // allowed frame size changed
                    // Reads the first four payload bytes as a little-endian int, so bytes 00 02 00
                    // 00 give 512. A payload shorter than four bytes throws
                    // BufferUnderflowException.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(cmd);
                    int allowlength = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_ALLOWSIZE), allowlength);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.AllowFrameSizeUpdate, b);
                    break;
                case LHDCLib.ID_ALLOW_TX_SIZE: // allowed buffer size changed
                    ByteBuffer byteBuffer1 = ByteBuffer.wrap(cmd);
                    int allowlength2 = byteBuffer1.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_ALLOWSIZE), allowlength2);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.AllowBufferSizeUpdated, b);
                    break;
                case LHDCLib.ID_RESET_STREAM: // reset stream
                    ByteBuffer byteBuffer5 = ByteBuffer.wrap(cmd);
                    // Reads two little-endian bytes as a signed short widened to int, so FF FF
                    // gives -1. The value is sent under the PARAM_ALLOWSIZE key.
                    int resetStream = byteBuffer5.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    b = new Bundle();
                    b.putInt(String.valueOf(LHDCLib.PARAM_ALLOWSIZE), resetStream);
                    lhdcLib.sendMessage(LHDCLib.LHDCLibMassage.ResetStream, b);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the first call after a stop takes effect; calls made while already started ignore their
     * conf. Any quality table is loaded before LHDC_Open, and conf must not be null.
     */
    protected synchronized static void encStart(LHDCConf conf) {
        if (!encIsStart) {
            currentConf = conf;

            if (currentConf.QualityTable != null)
                LHDC_LoadQualityTable(currentConf.QualityTable);

            LHDC_Open(currentConf);
            encIsStart = true;
        }
    }

    /**
     * Closes only when started, so a second call does nothing.
     */
    protected synchronized static void encStop() {
        if (encIsStart) {
            LHDC_Close();
            encIsStart = false;
        }
    }

    /**
     * Callers get null rather than an empty array when encStart has not run.
     */
    protected synchronized static byte[] encFrames(byte[] buffer) {
        return (encIsStart ? LHDC_Encode(buffer) : null);
    }

    /**
     * Frame size in bytes from the last settings: 2 channels × 2 bytes × 512 gives 2048, and
     * 24-bit stereo gives 3072. Returns 0 before any encStart.
     */
    protected synchronized static int getBytesNumberPerFrame() {
        return (currentConf == null ? 0 : currentConf.Channels * currentConf
                .getBytesPerSample() * LHDC_BLOCK_SIZE);
    }

    /**
     * Passes the rate to native code under the class lock.
     */
    protected synchronized static void setBitRate(int newBitRate) {
        LHDC_SetBitRate(newBitRate);
    }

    private synchronized static native void LHDC_SetBitRate(int newBitRate);

    /**
     * Clears the buffer and the ready flag, so the next chunk starts a new transfer.
     */
    protected synchronized static void resetFileDataTransfer() {
        fileData = null;
        fileEnding = false;
    }

    protected synchronized native static boolean _verifyFirmware(byte[] imgName);

    /**
     * True from the end of a transfer until resetFileDataTransfer; new chunks alone do not clear
     * it.
     */
    protected synchronized static boolean fileIsReady() {
        return fileEnding;
    }

    protected static native void protocolInit();

    // packageOpenSession
    protected static native byte[] packageOpenSession(String getVerCode);

    // packageCloseSession
    protected static native byte[] packageCloseSession();


    protected static native void protocolExit();

    // Native API for downloading
    protected static native int dldr_init(byte[] imgName);

    protected static native int dldr_poll();

    protected static native int dldr_remaining_jobs();

    protected static native void dldr_exit();

    // Native API for firmware information
    protected synchronized static native void getFirmwareInformation(
            byte[] imgName, DevInfo info);

    // Native API for general information
    protected native static byte[] getParaBinary(int paraType, byte[] buffer);

    protected native static int getParaInteger(int paraType, byte[] buffer);

    protected native static String getParaString(int paraType, byte[] buffer);

    // native API for get/set volume
    protected static native byte[] packageGetVolume();

    //SetVolume
    protected static native byte[] packageSetVolume(int newVolume);

    //packageStartStream this is using to Start Stream
    protected static native byte[] packageStartStream(int codeType, int sampleRate);

    protected static native byte[] packageStartTestStream(int channel, int sample_rate);

    //packageStopStream this is using for Stop Stream
    protected static native byte[] packageStopStream();

    //packageUnblockData this api is using for command for unblocking for data queue
    protected static native byte[] packageUnblockData();

    //packageDataStream this api is using for real data stream for the long frame
    protected static native byte[] packageDataStream(byte[] cmd, int realSize);

    protected static native byte[] packageDataStreamWithFrame(int id, byte[] cmd, int realSize);

    protected static native void setFrameNo(int frameNo);

    //packageReadFile this api is using for readfile from device
    protected static native byte[] packageReadFile(String fileName);
}
