/*
 * Holds an integer x, y pair. The float constructor truncates toward zero, so (2.7, -2.7) becomes
 * (2, -2).
 */
package com.lansosdk.box;

public final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(float x, float y) {
        this.x = (int) x;
        this.y = (int) y;
    }
}
