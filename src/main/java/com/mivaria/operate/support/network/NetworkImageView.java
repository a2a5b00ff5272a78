package com.mivaria.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView filled by NetworkImageLoader. It keeps the address it was last asked to show, so a
 * late reply for an earlier address is not shown over it.
 */
public class NetworkImageView extends ImageView {

    String url;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
