/*
 * JNI entry points of the blob tracker: Init with a stream and an asset folder, push stream
 * reports, reset, and release.
 */
package com.beldetia.natives;

import android.content.Context;

import com.beldetia.core.XHawkApi;
import com.beldetia.io.IStreamable;

///<summary>Native binding of the XHawk blob tracker.</summary>
public class BlobApi
{
    static {
        // Loads the shared native library when the class is first used, before any native call.
        System.loadLibrary(XHawkApi.LIB_XHAWK);
    }

    /// <summary>Initialize the tracker with its asset folder.</summary>
    public static native int Init(Context context, IStreamable stream, String assetPath);

    /// <summary>Reset what was pushed.</summary>
    public static native int reInit();

    /// <summary>Push one report of the stream.</summary>
    public static native int blobPushStream(byte[] buffer, int offset, int count);

    /// <summary>Release the tracker.</summary>
    public static native int blobDeInit();
}
