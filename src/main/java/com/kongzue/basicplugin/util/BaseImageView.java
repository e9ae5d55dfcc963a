/*
 * The app's image view for pictures loaded by URI (setImageURI), a Fresco SimpleDraweeView that
 * layouts can declare; Fresco is initialised in CPApplication before any layout inflates it.
 */
package com.kongzue.basicplugin.util;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class BaseImageView extends SimpleDraweeView {

    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
