package com.beldetia.io;

///<summary>Delegate for stream open callback.</summary>
public interface IStreamOpenCallback
{
    /**
     * UsbStream calls this after the connection is claimed and the read thread started.
     */
    void onStreamOpenSuccess(IStreamable stream);

    void onStreamOpenFailure(IStreamable stream);
}
