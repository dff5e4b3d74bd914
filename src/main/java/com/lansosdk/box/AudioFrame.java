/*
 * Holds one block of audio bytes with its timestamp, sync flag, sample count and sample size; the
 * read and write offsets both start at zero.
 */
package com.lansosdk.box;

public final class AudioFrame {

	public long timestamp;

	public byte[] data;
	public boolean sync;

	private int readOffset = 0;

	private int sampleCount;

	private int sampleSize;

	private int writeOffset = 0;

	public AudioFrame(long timestamp, byte[] data, int sampleCount, int sampleSize, boolean sync) {
		this.timestamp=timestamp;
		this.data=data;
		this.sync=sync;
		this.writeOffset=0;
		this.sampleCount = sampleCount;
		this.sampleSize=sampleSize;
	}
}
