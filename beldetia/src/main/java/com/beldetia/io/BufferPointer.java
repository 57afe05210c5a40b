/*
 * Plain holder naming a byte span: its array, start offset and length.
 */
package com.beldetia.io;

///<summary>Points at a span of a byte array: buffer, offset and count.</summary>
public class BufferPointer
{
    public byte[] buffer;
    public int offset;
    public int count;
}
