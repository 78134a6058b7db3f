/*
 * Stand-in for the UVC camera library's preview size (the library is a device library that no
 * registry serves): a width and a height in pixels.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
