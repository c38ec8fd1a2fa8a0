/*
 * Finds a drawable id by file name, dropping any extension after the last dot. A name whose only
 * dot is the leading one is kept whole. A result of 0 means not found.
 */
package com.melvaren.app.util;

import android.content.Context;

/**
 * 描述：按名字找资源
 */
public class ResourceUtils {

    /**
     * 名为name(可带".png")的drawable, 没有时为0
     */
    public static int getDrawableId(Context context, String name) {
        int dot = name.lastIndexOf('.');
        String resName = dot > 0 ? name.substring(0, dot) : name;
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }
}
