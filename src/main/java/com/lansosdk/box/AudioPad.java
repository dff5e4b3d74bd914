package com.lansosdk.box;

// SKELETON: issue 4 writes the pad.
public class AudioPad {
}
