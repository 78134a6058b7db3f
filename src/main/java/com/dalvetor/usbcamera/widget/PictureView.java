/*
 * The image view that shows a photo in the main area and in each compare slot; its callers drive
 * it through the image matrix and scale type.
 */
package com.dalvetor.usbcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PictureView extends ImageView {

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
