/*
 * Feeds raw USB stream bytes into a native blob-tracking layer. The constructor sets that layer up
 * once from an asset folder on external storage, decodeStream pushes each read into it, and
 * recycle tears it down.
 */
package com.beldetia.io.decoders;

import android.os.Environment;
import android.util.Log;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.FileUtility;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.natives.BlobApi;

public class XHawkDecoder extends StreamDecoder {

    private static final String TAG = XHawkDecoder.class.getSimpleName();
    protected int[] mCount; // Number of Points.
    protected int[] mId;    // Id of the points.
    protected float[] mPos; // Position as X1,Y1,Z1, X2,Y2,Z2...

    public static IStreamDecoder obtain(IStreamable stream) {
        return new XHawkDecoder(stream,4);
    }

    /**
     * Constructor.
     */
    public XHawkDecoder(IStreamable stream, int pointCount){
        // Four bytes for the count plus sixteen per point (an int id and three float coordinates);
        // the default four points give 4 + 4*16 = 68 bytes.
        super(4 + pointCount*(1*4 + 3*4));

        mCount = new int[1];
        mId = new int[pointCount];
        mPos = new float[pointCount*3];

        String assetPath = Environment.getExternalStorageDirectory().getPath()+"/Beldetia/Common/";
        // Without the folder the native layer is not initialised, but the object is still built.
        if(!FileUtility.exists(assetPath)){
            Log.e(TAG,assetPath+" is not existed.");
            return;
        }
        BlobApi.Init(stream.getContext(),stream,assetPath);
    }

    @Override public boolean decodeStream(IStreamable stream){
        BufferPointer pointer = new BufferPointer();
        stream.getReadBuffer(pointer);

        BlobApi.reInit();
        BlobApi.blobPushStream(pointer.buffer,pointer.offset,pointer.count);

        // Returns false on every call; pushed data stays in the native layer, not in
        // mDecodeBuffer.
        return false;
    }

    @Override public void recycle(){
        BlobApi.blobDeInit();
    }
}
