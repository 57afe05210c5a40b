package com.beldetia.io;

///<summary>Delegate for stream read callback.</summary>
public interface IStreamReadCallback
{
    /**
     * UsbStream calls this on its read thread after each completed read.
     */
    void onStreamRead(IStreamable stream);
}
