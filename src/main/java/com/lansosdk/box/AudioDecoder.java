/*
 * Decodes the first audio track of a media file into one in-memory PCM byte array sized for the
 * whole track. open picks the track, sizes the array and starts a MediaCodec decoder.
 * startDecoding runs an AudioDecodeTask on its own thread. decodeStep feeds one compressed sample
 * to the codec and appends any decoded output to the array. readSegment copies decoded bytes out
 * while decoding goes on; it and copyToPcm both hold lock, so pcmWritePos and the array change and
 * are read under one monitor.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioDecoder {

	private String path;
	MediaExtractor extractor = null;
	private MediaFormat format = null;

	AtomicBoolean running = new AtomicBoolean(false);

	MediaCodec codec;

	private long durationUs;
	private int sampleRate;
	private int channelCount;

	private byte[] pcmBuffer;
	private int pcmWritePos;


	public AudioDecoder(String videoPath) {
		if (!new File(videoPath).exists()) {
			LSOLog.e("videoPath is not exist!!!");
		}
		this.path = videoPath;

	} 
	
	
 

	Thread decodeThread = null;

	/**
	 * Cleared once the first sample is returned, which ends the skipping of 2-byte AAC samples in
	 * readSample.
	 */
	private Boolean hasMoreSamples = true;

	private Object lock = new Object();

	AtomicBoolean decodeFinished = new AtomicBoolean(false);
	private AtomicBoolean underrun = new AtomicBoolean(false);

	/**
	 * Fills dest with the next compressed sample and returns its time in microseconds. A return of
	 * -1 means running is false; -2 means running was cleared mid-read or the track has no more
	 * samples. While hasMoreSamples holds and the track is audio/mp4a-latm, samples exactly 2
	 * bytes long are skipped.
	 */
	final long readSample(ByteBuffer dest) {
		if (running.get() == false) {
			return -1;
		}

		int sampleSize;
		while (true) {
			if (!running.get()) {
				return -2;
			}
			sampleSize = extractor.readSampleData(dest, 0);
			if (!hasMoreSamples
					|| !format.getString(MediaFormat.KEY_MIME).equals(
							"audio/mp4a-latm") || sampleSize != 2) {
				break;
			}
			extractor.advance();
		}

		if (sampleSize < 0) {
			// reached EOS already
			hasMoreSamples = false;
			return -2;
		}
		long st = extractor.getSampleTime();

		// From here on the 2-byte skip above no longer applies, so it only affects samples before
		// the first returned one.
		hasMoreSamples = false;
		// Position and limit frame the bytes just read, so decodeStep can queue buffer.limit()
		// bytes.
		dest.position(0);
		dest.limit(sampleSize);
		extractor.advance();
		return st;
	}

	private boolean copyToPcm(ByteBuffer outData, int size) {
		synchronized (lock) {

			// The array never grows; a false return makes decodeStep report 1.
			if (pcmWritePos + size <= this.pcmBuffer.length) {
				outData.get(pcmBuffer, pcmWritePos, size);
				pcmWritePos += size;
				return true;
			} else {
				LSOLog.e("audio slice is small. write failed...");
			}

		}
		return false;
	}

	// 解码一次: 返回1表示已结束或写入失败, 返回0表示继续;
	static int decodeStep(AudioDecoder decoder) {
		ByteBuffer[] inputBuffers = decoder.codec.getInputBuffers();
		ByteBuffer[] outputBuffers = decoder.codec.getOutputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		// Waits at most 100 µs for an input slot; with none free, the step goes straight to
		// draining output.
		int inIndex = decoder.codec.dequeueInputBuffer(100);
		if (inIndex >= 0) {
			ByteBuffer buffer = inputBuffers[inIndex];
			long sampleTime = decoder.readSample(buffer);
			if (sampleTime < 0) {
				// A negative time (not running, or end of stream) becomes an end-of-stream input,
				// so the codec flushes and later marks its output with BUFFER_FLAG_END_OF_STREAM.
				decoder.codec.queueInputBuffer(inIndex, 0, 0, -1,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} else {
				decoder.codec.queueInputBuffer(inIndex, 0, buffer.limit(), sampleTime, 0);
			}
		}

		int outIndex = decoder.codec.dequeueOutputBuffer(info, 100);
		if (outIndex >= 0 && info.size > 0) {
			boolean copied = decoder.copyToPcm(outputBuffers[outIndex], info.size);
			// The output buffer goes back to the codec even when the copy failed.
			outputBuffers[outIndex].clear();
			decoder.codec.releaseOutputBuffer(outIndex, false);
			if (!copied) {
				return 1;
			}
		} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			decoder.codec.getOutputBuffers();
		}

		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			return 1;
		}
		return 0;
	}

	static MediaCodec clearCodec(AudioDecoder decoder) {
		decoder.codec = null;
		return null;
	}

	static Thread clearDecodeThread(AudioDecoder decoder) {
		decoder.decodeThread = null;
		return null;
	}

	public final boolean open() {
 
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(path);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	 
 
		
		pcmBuffer=null;
		 
		int numTracks = extractor.getTrackCount();
		int i ;
		for (i = 0; i < numTracks; ++i) {
			format = extractor.getTrackFormat(i);
			if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
				extractor.selectTrack(i);
				this.durationUs = this.format
						.getLong(MediaFormat.KEY_DURATION);
				this.sampleRate = this.format
						.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				this.channelCount = this.format
						.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
 
				// Integer division on a long happens before the float conversion, giving whole
				// seconds plus one: 2,500,000 µs gives 3.
				float duration=(this.durationUs+1000000)/1000000;
				// Two bytes per sample per channel: 44,100 Hz stereo over 3 s gives 88,200 × 2 × 3
				// = 529,200 bytes.
				pcmBuffer = ByteArrayUtils.allocate((int)((this.sampleRate<<1)*this.channelCount*duration));
				pcmWritePos=0; 
				break;
			} 
		}
		// The loop ended without a break, so no track has an audio/ MIME type.
		if(i==numTracks){
			LSOLog.e("No audio track found in " + this.path + " extractor.getTrackCount():"+ extractor.getTrackCount());
			extractor.release();
			extractor=null;
			return false;
		} 
		
		if(pcmBuffer==null){
			return false;
		} 
 
		decodeFinished.set(false);
		
		try {
			this.codec = MediaCodec.createDecoderByType(this.format
				.getString(MediaFormat.KEY_MIME));
			this.codec.configure(this.format, null, null, 0);
			this.codec.start();
			return true;
		 
		} catch (Exception e) {
			LSOLog.e("No audio track found in " + this.path, e);
			 if(extractor !=null){
				 extractor.release();
				 extractor=null;
			 }
			return false;
		}
		 
	}

	public final boolean readSegment(byte[] buffer, int readPos) {
		synchronized (lock) {
			

			if(pcmBuffer==null){
				return false;
			}
			
			// Succeeds only if decoded data already extends one full buffer past this
			// position.
			if (readPos >= 0 && readPos <= (pcmWritePos - buffer.length)) {
				
				int offset=ByteArrayUtils.toByteOffset(readPos);
				
				ByteArrayUtils.copy(this.pcmBuffer, offset, buffer, 0,buffer.length);
				return true;
			}else {
				if (decodeFinished.get()) {
					// Decoding is over and the requested range lies past the decoded data; the
					// underrun flag records this.
					this.underrun.set(true);
					return false;
				} else {
					LSOLog.e("segment  get error. sample is not enough");
					return false;
				}
			}

		}
	}

	public final long getDurationUs() {
		return durationUs;
	}
	public final int getSampleRate() {
		return sampleRate;
	}
	public final int getChannelCount() {
		return channelCount;
	}

	public final void startDecoding(){
		decodeThread = new Thread(new AudioDecodeTask(this));
		decodeThread.start();
	} 
	
	
	public final  void stop() { 
		// Cleared first: from then on readSample returns -2, which decodeStep turns into an
		// end-of-stream input.
		this.running.set(false);
		if(decodeThread !=null){
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Dropped after the join; readSegment then returns false at its null check.
		pcmBuffer=null;
	 
	}

 
}
