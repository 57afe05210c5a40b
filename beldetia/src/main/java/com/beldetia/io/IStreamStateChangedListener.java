package com.beldetia.io;

///<summary>Delegate for stream state changes.</summary>
public interface IStreamStateChangedListener
{
    /**
     * States: 1 waiting for a device, 2 connecting, 3 connected, -2 closed.
     */
    void onStreamStateChanged(IStreamable stream, int state);
}
