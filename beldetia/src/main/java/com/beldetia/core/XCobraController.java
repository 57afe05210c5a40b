/*
 * Plain mutable record handed to the native joystick query; its three arrays are preallocated with
 * three, four and three elements.
 */
package com.beldetia.core;

/// <summary><c>XHawk</c> COBRA joystick controller data.</summary>
public class XCobraController
{
    public int id;
    public int found_mask;
    public float[] position = new float[3];
    public float[] rotation = new float[4];
    public float[] eulerAngles = new float[3];
    public float joystick_x;
    public float joystick_y;
    public float trigger;
    public int buttons;
}
