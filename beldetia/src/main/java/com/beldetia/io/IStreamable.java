package com.beldetia.io;

import android.content.Context;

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

    void setOnStreamStateChangedListener(IStreamStateChangedListener listener);

    Context getContext();

    boolean isOpen();

    String getAddress();

    void setAddress(String value);

    /**
     * Whether reading is started: the stream is open and hands reads to the read listener.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
