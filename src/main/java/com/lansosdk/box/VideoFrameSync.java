/*
 * Passes textures through a TimedLayerRenderer while running and returns them unchanged otherwise.
 * start installs the config and a timestamp of 1,000,000 µs (one second). stop only clears the
 * atomic flag; the next process call then releases the renderer's framebuffer.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoFrameSync extends BaseComponent {
	
	private TimedLayerRenderer processor;
	private AtomicBoolean running = new AtomicBoolean(false);
	private long timeoutUs;

	public VideoFrameSync() {
		this.running.set(false);
		this.processor = new TimedLayerRenderer();
	}

	public final int process(int inputTextureId, int width, int height, long timestampUs) {
		if (!this.running.get()) {
			this.processor.releaseFramebuffer();
			return inputTextureId;
		}
		return this.processor.drawFrame(inputTextureId, width, height, timestampUs);
	}

	protected final void stop() {
		this.running.set(false);
	}

	/**
	 * Negative values are ignored, as are calls made after release.
	 */
	public final void setTimeoutUs(long timeout) {
		if ((timeout >= 0) && (processor != null)) {
			this.processor.setTimestamp(timeout);
		}
	}

	public final void start(EffectConfig config) {
		long timeoutUs = 1000000L;
		this.timeoutUs = timeoutUs;
		this.processor.setTimestamp(timeoutUs);
		this.processor.setSource(config);
		this.running.set(true);
	}

	protected final boolean isRunning() {
		return this.running.get();
	}

	@Override
	public final void release() {
		if (this.processor != null) {
			this.processor.destroy();
			this.processor = null;
		}
	}
}
