/*
 * Holds one photo entry, set by the constructor: a number, a selected flag and an image URL
 * string.
 */
package com.dalvetor.usbcamera.bean;

public class PhotoItemBean
{
    public int number;
    public boolean selected;
    public String imgUrl;

    public PhotoItemBean(int number,boolean selected,String imgUrl)
    {
        this.number = number;
        this.selected = selected;
        this.imgUrl = imgUrl;
    }
}
