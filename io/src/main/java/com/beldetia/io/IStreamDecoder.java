/*
 * Contract that turns a stream's last read into decoded bytes, exposed afterwards through
 * getDecodedBuffer's BufferPointer.
 */
package com.beldetia.io;

///<summary>Decodes the last read of a stream into a buffer of its own.</summary>
public interface IStreamDecoder
{
    void setDecodeMode(int mode);

    /**
     * Decodes the stream's last read; true on success.
     */
    boolean decodeStream(IStreamable stream);

    void getDecodedBuffer(BufferPointer pointer);

    /**
     * Releases what the decoder holds.
     */
    void recycle();
}
