package com.lansosdk.box;

// SKELETON: issue 5 writes the pad.
public class DrawPad {
}
