package com.lansosdk.box;

/** The base of the composition assets (GIF, MV): a component that is released when done. */
public class LSOAsset extends BaseComponent {
    private volatile boolean released;

    @Override
    public void release() {
        released = true;
    }

    boolean isReleased() {
        return released;
    }
}
