/*
 * Wraps one Android USB interface and sorts its endpoints into named fields by transfer type and
 * direction. The stream can then take, for example, the interrupt IN endpoint by name. The
 * constructor fills the fields once through assignEndpoint, and any kind the interface lacks stays
 * null.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbInterface2
{
    public UsbInterface nativeInterface;
    public UsbEndpoint control;
    public UsbEndpoint bulkIn;
    public UsbEndpoint bulkOut;
    public UsbEndpoint intIn;
    public UsbEndpoint intOut;

    public UsbInterface2(UsbInterface ifc)
    {
        nativeInterface = ifc;
        assignEndpoint(ifc, this);
    }

    public String toString()
    {
        // Prints one endpoint per indented line in the order bulk out, bulk in, control, interrupt
        // in, interrupt out, and a missing endpoint prints as null.
        StringBuilder b = new StringBuilder();
        b.append('\n').append("        ").append(bulkOut);
        b.append('\n').append("        ").append(bulkIn);
        b.append('\n').append("        ").append(control);
        b.append('\n').append("        ").append(intIn);
        b.append('\n').append("        ").append(intOut);
        return  b.toString();
    }

    public static void assignEndpoint(UsbInterface ifc, UsbInterface2 ifc2)
    {
        UsbEndpoint ep;
        // When two endpoints share a type and direction, the one at the later index overwrites the
        // earlier one in the field.
        for (int j = 0; j < ifc.getEndpointCount(); j++) {
            ep = ifc.getEndpoint(j);
            switch (ep.getType()) {
                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                    ifc2.control = ep;

                    System.out.println("find the ControlEndPoint:index:" + j + "," + ifc2.control.getEndpointNumber());
                    break;

                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                    // Any bulk endpoint whose direction is not OUT is stored as the IN endpoint.
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        ifc2.bulkOut = ep;
                        System.out.println("Find the BulkEndpointOut,index:" + j + "," + "使用端点号：" + ifc2.bulkOut.getEndpointNumber());
                    }
                    else {
                        ifc2.bulkIn = ep;
                        System.out.println("Find the BulkEndpointIn:index:" + j + "," + "使用端点号：" + ifc2.bulkIn.getEndpointNumber());
                    }
                    break;
                case UsbConstants.USB_ENDPOINT_XFER_INT:
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        ifc2.intOut = ep;
                        System.out.println("find the InterruptEndpointOut:index:" + j + "," + ifc2.intOut.getEndpointNumber());
                    }
                    else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        ifc2.intIn = ep;
                        System.out.println("find the InterruptEndpointIn:index:" + j + "," + ifc2.intIn.getEndpointNumber());
                    }
                    break;

                // Isochronous endpoints have no field and are skipped, like any unknown type.
                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                default:
                    break;
            }
        }
    }
}
