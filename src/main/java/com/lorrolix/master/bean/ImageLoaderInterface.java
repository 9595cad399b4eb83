package com.lorrolix.master.bean;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * Extends Serializable, so an implementation serializes only if every field it keeps is
 * serializable too.
 */
public interface ImageLoaderInterface<T extends View> extends Serializable {
    /**
     * 显示图像
     * @param context   上下文
     * @param path          资源路径
     * @param imageView     显示的容器
     */
    void displayImage(Context context, Object path, T imageView);
    /**
     * Create ImageView
     * @return 要显示图片控件
     */
    T createImageView(Context context);
}
