package com.beldetia.io;

/// <summary>
/// Stream interface.
/// </summary>

public interface IStreamable
{
    void open();

    void close();

    int read(byte[] buffer, int offset, int count);

    int write(byte[] buffer, int offset, int count);

    /**
     * Fills the given pointer with the buffer, offset and count of the last read.
     */
    void getReadBuffer(BufferPointer pointer);

    void setOnStreamOpenListener(IStreamOpenCallback cb);

    void setOnStreamReadListener(IStreamReadCallback cb);
}
