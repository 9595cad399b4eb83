/*
 * Base loader that supplies a new, plain ImageView as the target view and leaves displayImage for
 * subclasses to implement.
 */
package com.lorrolix.master.bean;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {

    @Override
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        return imageView;
    }

}
