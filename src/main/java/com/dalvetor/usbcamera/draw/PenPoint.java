/*
 * Holds one drawn point as float x and y; clone copies both fields, and because both are
 * primitives the copy shares nothing with the original.
 */
package com.dalvetor.usbcamera.draw;

public class PenPoint implements Cloneable
{
    public float x;
    public float y;

    public PenPoint(float _x, float _y)
    {
        x = _x;
        y = _y;
    }

    @Override
    public Object clone() {
        Object obj = null;
        try
        {
            obj = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return obj;
    }
}
