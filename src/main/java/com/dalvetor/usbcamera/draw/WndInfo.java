/*
 * Groups a window rectangle with a zoom factor, a rotation and a Pen. clone gives the copy its own
 * Rect but shares the same Pen object with the original.
 */
package com.dalvetor.usbcamera.draw;

import android.graphics.Rect;

public class WndInfo implements Cloneable
{
    public Rect wndRect;
    public float zoomFactor;
    public int rotation;
    public Pen pen;

    public WndInfo()
    {
        wndRect = new Rect();
    }

    @Override
    public Object clone() {
        WndInfo obj = null;
        try
        {
            obj = (WndInfo) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        obj.wndRect = new Rect(wndRect);

        return obj;
    }
}
