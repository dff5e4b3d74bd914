/*
 * Records 16-bit mono microphone audio at 44100 Hz on an urgent-audio-priority thread and passes
 * it to the owner's chunk queue. It creates the AudioRecord, waits for it to initialise, starts it
 * and then loops over reads. Each block may go through the owner's listener, and every non-null
 * result is queued with its capture time. While paused, reads stop and the thread checks again
 * every 2 ms. When the running flag is cleared, the loop ends, the recorder is released and the
 * state is notified one last time.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

final class MicRecordThread extends Thread {

	private int offset;

	private MicLine owner;

	MicRecordThread(MicLine audio)
	{
		this.offset = 0;
		owner=audio;
	}

	/**
	 * 根据如下配置,采集声音数据,并把数据放到Line对象中
	 * <p>
	 */
	public final void run() {
		int minBufferSize;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is never smaller than 6114 bytes, even when the platform reports a smaller
		// minimum.
		if (minBufferSize <= 6114) {
			minBufferSize = 6114;
		}
		
		owner.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		
		// Waits in 10 ms steps for the recorder to leave STATE_UNINITIALIZED, or for the owner to
		// stop; a recorder that never starts is then released below without recording.
		while(owner.isRunning){
			if (owner.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)
			{
				break;
			}else
			{
				try 
				{
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
			
		ByteBuffer readBuffer = ByteBuffer.allocate(minBufferSize);

		if (owner.isRunning) {
			owner.audioRecord.startRecording();
		}
		
		MicLine.notifyRecorderState();
		
		while (owner.isRunning)
		{
			while (owner.isPaused && owner.isRunning) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Position and limit are reset before each read, because the read writes straight into
			// the backing array.
			readBuffer.position(0).limit(0);
			
			int mic_read_len= owner.audioRecord.read(readBuffer.array(), 0, 2048);
			
			owner.readCount += 1L;
			owner.lastReadTime = System.nanoTime();
			// A negative result counts as an error, and so does a read of minBufferSize or more.
			// That block is dropped, but readCount and lastReadTime have already been updated.
			if ((mic_read_len < 0) || (mic_read_len >= minBufferSize)) {
				LSOLog.e( "audioRecorder read data result lenth error");
				
				
			} else {
				readBuffer.limit(mic_read_len);

				long currentTimeMillis = System.currentTimeMillis();

				// The chunk is twice the read length, so 2048 bytes read gives a 4096-byte chunk
				// for convertSamples to fill.
				byte[] micData = new byte[mic_read_len << 1];// chunksize=
																// sampsread *
																// 2
				// 采集到的声音数据,转移到micData.
				MicLine.convertSamples(micData, readBuffer.array(), mic_read_len);

				// 预处理后续的其他处理.
				if (owner.micDataListener != null) {
					// The listener may return a replacement block, or null to drop this one.
					micData = owner.micDataListener.onMicData(micData);
				}

				if (micData != null) { // 添加到Line中的List中.
					MicLine.notifyRecorderState();
					owner.chunkQueue.add(new MicChunk(currentTimeMillis, micData));
				}

			}
		}
		
		if (owner.audioRecord != null) {
			try {
				owner.audioRecord.release();
				owner.audioRecord = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		MicLine.notifyRecorderState();
	}
}
