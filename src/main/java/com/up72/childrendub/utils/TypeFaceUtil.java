/*
 * Holds one typeface, loaded from the app's assets on the first newInstance call and shared
 * afterwards. Double-checked locking on the class keeps concurrent first calls from loading it
 * twice.
 */
package com.up72.childrendub.utils;

import android.graphics.Typeface;

import com.up72.childrendub.UP72Application;

public class TypeFaceUtil {

    private static TypeFaceUtil typeFaceUtil;
    private Typeface typeface;

    private TypeFaceUtil(){
        // createFromAsset throws if the asset path cannot be loaded, so a missing font fails the
        // first newInstance call.
        typeface = Typeface.createFromAsset(UP72Application.application.getAssets(),"font/pf.tff");
    }

    public static TypeFaceUtil newInstance(){
        if (typeFaceUtil == null){
            synchronized (TypeFaceUtil.class){
                if (typeFaceUtil == null){
                    typeFaceUtil = new TypeFaceUtil();
                }
            }
        }
        return typeFaceUtil;
    }

    public Typeface getTypeface(){
        return typeface;
    }


}
