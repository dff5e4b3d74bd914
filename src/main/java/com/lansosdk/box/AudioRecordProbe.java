/*
 * Opens a 44.1 kHz mono 16-bit recorder on the microphone, reads one 100-byte block and closes it
 * again; an uninitialised recorder, a read of zero or fewer bytes, or any exception each reports
 * through LanSoEditorBox.onMicUnavailable.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// Checks that the microphone can be opened and read; on failure calls into LanSoEditorBox.
final class AudioRecordProbe implements Runnable {
	@Override
	public final void run() {
		try {
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT));
			if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					record.release();
				} catch (Exception e) {
				}
				LanSoEditorBox.onMicUnavailable();
				return;
			}
			record.startRecording();
			int read = record.read(new byte[100], 0, 100);
			// A failed read still falls through, so the recorder is stopped and released as on
			// success.
			if (0 >= read) {
				LanSoEditorBox.onMicUnavailable();
			}
			record.stop();
			record.release();
		} catch (Exception e) {
			e.printStackTrace();
			LanSoEditorBox.onMicUnavailable();
		}
	}
}
