package com.lansosdk.box;

/** The base of the composition assets (GIF, MV): a component that is released when done. */
public class LSOAsset extends BaseComponent {
}
