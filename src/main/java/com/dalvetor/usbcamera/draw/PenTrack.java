/*
 * Holds one stroke: Points[0..Count) in an array of capacity Max, its bounding box, its pen colour
 * and width, and the zoom factor its coordinates are currently scaled to. clone copies every
 * non-null point into a new array of the same capacity.
 */
package com.dalvetor.usbcamera.draw;

public class PenTrack implements Cloneable
{
	public int 	Count;
	public int 	Max;
	public float Left;
	public float Top;
	public float Right;
	public float Bottom;
	public int   PenColor;
	public float PenWidth;
	public float ZoomFactor;
	
	public PenPoint[] Points;

    @Override
    public Object clone() {
        PenTrack obj = null;
        try {
            obj = (PenTrack) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Max 0 means no point array was allocated, so the copy keeps Points null.
        if(obj.Max!=0) {
            obj.Points = new PenPoint[obj.Max];
            for (int i = 0; i < obj.Max; i++)
                if (this.Points[i] != null)
                    obj.Points[i] = (PenPoint) this.Points[i].clone();
        }
        else {
            obj.Points   = null;
        }

        return obj;
    }
}
