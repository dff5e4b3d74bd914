/*
 * Fills indexMap with 1 for SPRITE and 2 for FULL_SCREEN when the class loads. A missing
 * constant's NoSuchFieldError is caught and leaves that slot at 0.
 */
package com.lansosdk.box;

final class ShaderTypeMap
{
    static final int[] indexMap;
    
    static {
        GLConstants.values();
        indexMap = new int[2];
        try {
            int sprite = GLConstants.SPRITE;
            ShaderTypeMap.indexMap[0] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            int fullScreen = GLConstants.FULL_SCREEN;
            ShaderTypeMap.indexMap[1] = 2;
        }
        catch (NoSuchFieldError e) {}
    }
}
