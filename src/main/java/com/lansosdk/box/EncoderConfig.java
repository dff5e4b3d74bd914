package com.lansosdk.box;

/** What a caller hands VideoSliceSource.startEncoding; the Java slice sources need no settings from it. */
public class EncoderConfig {
}
