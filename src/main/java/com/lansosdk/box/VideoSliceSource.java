/*
 * Wraps one video asset and forwards frame reads, progress, end-of-stream checks and bitmap
 * draining to one of two slice encoders, chosen at construction. Size, rotation and duration come
 * from the asset's media info by default. While the hardware encoder is held, its own size and a
 * rotation of 0 are reported instead. Either encoder's duration replaces the media-info value once
 * that encoder has a frame.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

public final class VideoSliceSource extends BaseComponent {
	private LSOVideoAsset asset;
	private int assetHeight;
	private int assetWidth;
	private SoftwareSliceEncoder softwareEncoder;
	private HardwareSliceEncoder hardwareEncoder;
	private long durationUs;

	private int height;
	/**
	 * Static and read only in the constructor, so a change affects only sources built afterwards.
	 */
	public static boolean hwDisabled = false;
	private int width;
	public AudioFileSource videoInfo;
	private int rotation;
	protected String path;

	public VideoSliceSource(LSOVideoAsset asset, String path) {
		this.asset = asset;
		// getWidth and getHeight report this vWidth/vHeight pair, and getAssetWidth and
		// getAssetHeight report the getWidth()/getHeight() pair below; each pair is used only when
		// no hardware encoder is held.
		this.width = this.asset.mediaInfo.vWidth;
		this.height = this.asset.mediaInfo.vHeight;
		this.path = path;

		this.assetWidth = this.asset.mediaInfo.getWidth();
		this.assetHeight = this.asset.mediaInfo.getHeight();
		this.videoInfo = this.asset.mediaInfo;
		this.rotation = (int) this.asset.mediaInfo.vRotateAngle;

		// The software encoder is used when the asset asks for the common decoder or hwDisabled
		// is true. Every other case uses the hardware encoder.
		if ((asset.useCommonDecoder) || (hwDisabled)) {
			LSOLog.d("video compress slice data. use common..");
			this.softwareEncoder = new SoftwareSliceEncoder(asset,path);
		} else {
			LSOLog.d("video compress slice data. use hw..");
			this.hardwareEncoder = new HardwareSliceEncoder(asset);
		}
		// The media-info duration, which getDurationUs returns until an encoder has a frame.
		this.durationUs = this.asset.mediaInfo.getDurationUs();
	}

	public final int getWidth() {
		return this.hardwareEncoder != null ? this.hardwareEncoder.getWidth() : this.width;
	}

	/**
	 * Only the hardware encoder receives the EglCore; the software encoder starts without it.
	 */
	protected final void startEncoding(EglCore config) throws Exception {
		if (this.softwareEncoder != null) {
			this.softwareEncoder.start();
		} else if (this.hardwareEncoder != null) {
			this.hardwareEncoder.start(config);
		}
	}

	/**
	 * The listener goes only to the encoder in use and is not kept here, so it is gone after
	 * release.
	 */
	protected final void setFrameListener(ProgressListener listener) {
		if (this.softwareEncoder != null) {
			this.softwareEncoder.setProgressListener(listener);
		} else if (this.hardwareEncoder != null) {
			this.hardwareEncoder.setProgressListener(listener);
		}
	}

	/**
	 * Fills data with the stored frame for the time. Synchronized, so frames for different threads
	 * are read one at a time. Returns false when no encoder is held.
	 */
	public final synchronized boolean readFrame(byte[] data, long timestampUs) {
		return this.softwareEncoder != null ? this.softwareEncoder.readFrame(data, timestampUs) : this.hardwareEncoder != null ? this.hardwareEncoder
				.readFrame(data, timestampUs) : false;
	}

	public final int getHeight() {
		return this.hardwareEncoder != null ? this.hardwareEncoder.getHeight() : this.height;
	}

	
	/**
	 * Whenever the hardware encoder is held this is 0, even for an asset rotated 90 degrees;
	 * otherwise it is the media-info angle.
	 */
	public final int getRotation() {
		return this.hardwareEncoder != null ? 0 : this.rotation;
	}

	/**
	 * The software encoder is checked first. The first encoder that exists and has a frame
	 * supplies the duration; otherwise the media-info value is returned.
	 */
	public final long getDurationUs() {
		return (this.softwareEncoder != null) && (this.softwareEncoder.hasFrame()) ? this.softwareEncoder.getDurationUs()
				: (this.hardwareEncoder != null) && (this.hardwareEncoder.hasFrame()) ? this.hardwareEncoder.getDurationUs()
						: this.durationUs;
	}

	public final int getAssetWidth() {
		return this.hardwareEncoder != null ? this.hardwareEncoder.getWidth() : this.assetWidth;
	}

	public final int getAssetHeight() {
		return this.hardwareEncoder != null ? this.hardwareEncoder.getHeight() : this.assetHeight;
	}

	public final boolean hasFrame() {
		return this.softwareEncoder != null ? this.softwareEncoder.hasFrame() : this.hardwareEncoder != null ? this.hardwareEncoder
				.hasFrame() : false;
	}

	protected final boolean isEndOfStream() {
		return this.softwareEncoder != null ? this.softwareEncoder.isEndOfStream() : this.hardwareEncoder != null ? this.hardwareEncoder
				.isEndOfStream() : false;
	}

	/**
	 * Returns null when neither encoder is held.
	 */
	protected final List<Bitmap> drainBitmaps() {
		return this.softwareEncoder != null ? this.softwareEncoder.drainBitmaps()
				: this.hardwareEncoder != null ? this.hardwareEncoder.drainBitmaps() : null;
	}

	/**
	 * The encoder held is released and cleared. After that, its delegating calls return false,
	 * null or the media-info defaults.
	 */
	@Override
	public final void release() {
		if (this.softwareEncoder != null) {
			this.softwareEncoder.release();
			this.softwareEncoder = null;
		}
		if (this.hardwareEncoder != null) {
			this.hardwareEncoder.release();
			this.hardwareEncoder = null;
		}
	}
}
