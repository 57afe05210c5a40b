/*
 * JNI decoders for the two packet groups of COBRA controllers, each writing into an out array that
 * the caller provides.
 */
package com.beldetia.natives;

import com.beldetia.core.XHawkApi;

///<summary>Native decoders of the COBRA controller BLE packets.</summary>
public class XDeviceDecoder
{
    static {
        // The same library BlobApi loads; it is loaded only once.
        System.loadLibrary(XHawkApi.LIB_XHAWK);
    }

    /// <summary>Decodes a packet of UUID group 0 into out; 0 on success.</summary>
    public static native int decodeControllerState_01(byte[] out, byte[] in, int offset, int count);

    /// <summary>Decodes a packet of UUID group 1 into out; 0 on success.</summary>
    public static native int decodeControllerState_02Auto(byte[] out, byte[] in, int offset, int count);
}
