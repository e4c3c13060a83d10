/*
 * Exposes static entry points into the native UtilKicc library, which is loaded once when the
 * class initializes; no Java state is kept.
 */
package kicc.module;

public class KiccModule
{
    static
    {
        // If the library cannot be loaded, class initialization fails and none of these methods
        // can be called.
        System.loadLibrary("UtilKicc");
    }

    public native static int JNIpacketAnalyze(String aData, int aLen, int aType);
    /**
     * These three take the same integer arguments and differ only in the payload type: a String in
     * the first two, a byte array in the third.
     */
    public native static byte[] JNIsetPacketData(int aTran, int aType, int aDataType, String aData, int aLen, int aType2);
    public native static byte[] JNIsetPacketDataHex(int aTran, int aType, int aDataType, String aData, int aLen, int aType2);
    public native static byte[] JNIsetPacketDataByte(int aTran, int aType, int aDataType, byte[] aData, int aLen, int aType2);

    public native static byte[] JNIgetKiccMakePK(String aData1, String aData2, int aType);
    public native static byte[] JNIgetKiccCRC(String aData);
    public native static byte[] JNIgetMsrCompress(String aIn);
    public native static byte[] JNIgetMsrUnCompress(String aIn, int aLen);


    public native static byte[] JNIgetEncPosMsrData(String aData1, String aData2, String aData3);
    public native static byte[] JNIgetDecPosMsrData(String aData1, String aData2, String aData3);


    public native static byte[] JNIgetEncPosMsrDataD3(String aData1, String aData2);
    public native static byte[] JNIgetDecPosMsrDataD3(String aData1, String aData2);
}
