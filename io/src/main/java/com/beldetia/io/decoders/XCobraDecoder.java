/*
 * Decodes controller packets from a Bluetooth LE serial port into a 40-byte buffer through native
 * routines. When the stream is a BleSerialPort, the port itself supplies the mode that picks the
 * routine.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ports.BleSerialPort;
import com.beldetia.natives.XDeviceDecoder;

/**
 * XCobra related.
 */
public class XCobraDecoder extends  StreamDecoder{

    public static IStreamDecoder obtain (IStreamable stream) {
        return new XCobraDecoder();
    }

    /**
     * Constructor.
     */
    public XCobraDecoder () {
        super(40);
    }

    @Override public boolean decodeStream(IStreamable stream){
        if(stream instanceof BleSerialPort)
            mDecodeMode = ((BleSerialPort) stream).getUUIDsId();

        BufferPointer pointer = new BufferPointer();
        stream.getReadBuffer(pointer);

        int ret = -1;
        // Mode 0 runs the first routine and then falls into mode 1, so only the second routine's
        // result counts; any other mode leaves ret at -1 and yields false.
        switch (mDecodeMode) {
            case 0:
                ret = XDeviceDecoder.decodeControllerState_01(mDecodeBuffer,pointer.buffer,pointer.offset,pointer.count);
                // falls through
            case 1:
                ret = XDeviceDecoder.decodeControllerState_02Auto(mDecodeBuffer,pointer.buffer,pointer.offset,pointer.count);
                break;
        }
        if(ret==0)
            return true;

        return false;
    }
}
