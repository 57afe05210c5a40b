package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ports.BleSerialPort;
import com.beldetia.io.usb.UsbStream;

/**
 * Extend {@link StreamDecoder} and override {@link #decodeStream(IStreamable)} and {@link #getDecodedBuffer(BufferPointer)}.
 */
public class StreamDecoder implements IStreamDecoder {

    protected int mDecodeBufferSize;
    protected int mDecodeMode;
    protected byte[] mDecodeBuffer;

    /**
     * Pick a decoder fitting the type of the stream, or {@code null} if none fits.
     * @param stream stream
     */
    public static IStreamDecoder obtain (IStreamable stream){
        // BleSerialPort streams get a new XCobraDecoder and UsbStream streams get a new
        // XHawkDecoder; every other stream type gets null.
        if(stream instanceof BleSerialPort)
            return XCobraDecoder.obtain(stream);
        if(stream instanceof UsbStream)
            return XHawkDecoder.obtain(stream);
        return null;
    }

    /**
     * Constructor
     * @param capacity Size of the decoded buffer.
     */
    public StreamDecoder(int capacity){
        mDecodeBufferSize = capacity;
        mDecodeBuffer = new byte[capacity];
    }

    @Override public void setDecodeMode (int mode) { mDecodeMode = mode; }
    @Override public boolean decodeStream(IStreamable stream) { return true; }
    @Override public void getDecodedBuffer (BufferPointer pointer) {
        // The caller receives the decoder's own array, not a copy, so later decodes into
        // mDecodeBuffer show through it. The count is always the full capacity, whatever was
        // decoded.
        pointer.buffer = mDecodeBuffer;
        pointer.offset = 0;
        pointer.count = mDecodeBufferSize;
    }
    @Override public void recycle() {}
}
