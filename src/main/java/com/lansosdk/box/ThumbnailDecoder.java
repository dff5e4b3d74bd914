/*
 * Decodes a video to a surface owned by a ThumbnailRenderer and grabs one bitmap near each whole
 * second, posting each bitmap and then a completion message to a handler on the constructing
 * thread's looper, or else the main looper. The constructor reads the media info, makes the time
 * slots and works out the output size; start spawns run, which opens the extractor and decoder and
 * drives drainOutput. drainOutput alternates feedInput, which feeds samples and may seek toward
 * the current slot, with dequeuing output, and moves to the next slot when a frame within 0.8 s of
 * it yields a bitmap. The running flag ends the loop and is cleared on end of stream, after the
 * last slot, after a drain timeout, or on failure.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  视频缩略图获取
 * 
 *
 */
public final class ThumbnailDecoder implements Runnable{

	private ThumbnailHandler handler;							//用于传递消息
    private MediaCodec decoder = null;			//解码器
    private BoxMediaInfo mediaInfo;
    private ThumbnailRenderer frameReceiver = null;			//显示器（缩略图保存类）
    
    private MediaExtractor extractor = null;	//负责多媒体文件分解的工具类
    private ByteBuffer[] inputBuffers;
    private int width = -1;
    private int height = -1;
    
	private int videoTrack = 0;		//视频轨索引
	
	private List<ThumbnailSlot> thumbnailSlots = new ArrayList<ThumbnailSlot>(); //帧时间设置拦
	private String sourcePath;
    
	private int timeoutUs = 10000;
	//最后一帧
	private boolean inputEos = false;
	
	private ThumbnailSlot currentSlot = null;
	private int nextSlotIndex = 0;
	private long lastSeekUs = -1;
	private long lastKeyFrameUs = -1;
	OnLanSongSDKThumbnailBitmapListener listener;
 

	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private long currentTimeUs;
	
	static final int MSG_THUMBNAIL = 201;
    static final int MSG_COMPLETED = 202;
    private final int MSG_FAILED = 205;
    /**
     * Set true by run just before drainOutput, whose loop runs while it holds; cleared at end of
     * stream, after the last slot, after the drain timeout, or on failure.
     */
    AtomicBoolean running = new AtomicBoolean(false);
	public ThumbnailDecoder(String sourcePath) {
		this.sourcePath = sourcePath;
		this.mediaInfo = new BoxMediaInfo(sourcePath);
		if(mediaInfo.prepare() && mediaInfo.hasVideo())
        {
			 width = mediaInfo.getWidth();
			 height = mediaInfo.getHeight(); 
			//   计算，每隔1秒的视频画面取一帧
             long durationUs = mediaInfo.getDurationUs();
             //表示缩略图的个数
             int count = (int) ((durationUs + 500000) / 1000000);
             for (int i = 0; i < count ; i++) {
            	 thumbnailSlots.add(new ThumbnailSlot(i * 1 * 1000 * 1000));
			}
	    	
			// The decode size is replaced by the result of scaleSize with 192 and 192, and aligned
			// again in run.
			Point textureSize = ByteArrayUtils.scaleSize(width, height, 192, 192); //计算图片咋降级显示时，最后的宽和高。
		    this.width = textureSize.x;
		    this.height = textureSize.y;
	    	
		    
	        // Callbacks go to the looper of the constructing thread, else the main looper, so
	        // listener calls run there rather than on the decode thread.
	        Looper myLooper = Looper.myLooper();
		    if(myLooper != null) {
		    	this.handler = new ThumbnailHandler(this, this, myLooper);
		    } else {
		    	myLooper = Looper.getMainLooper();
		    	if(null == myLooper) {
		    		this.handler = null;
		    		LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
		    		return;
		    	}
		    	this.handler = new ThumbnailHandler(this, this, myLooper);
		    }
        }
	}

	
	/**
	 * 返回video的第一个有效Track Index
	 * @param extractor
	 * @return
	 */
	private static int findVideoTrack(MediaExtractor extractor) {
        // Only the first track whose MIME type starts with video/ is used; -1 means there is none.
        for (int trackIndex = 0, n = extractor.getTrackCount(); trackIndex < n; ++trackIndex) {
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return trackIndex;
            } 
        }
        return -1;
    }
	
	/**
	 * 供消息处理器把缩略图回调给监听者.
	 */
	void notifyThumbnail(Bitmap bitmap) {
		if(listener != null) {
			listener.onThumbnailBitmap(bitmap);
		}
	}
	
	/**
	 * 供消息处理器通知监听者已经结束.
	 */
	void notifyCompleted() {
		if(listener != null) {
			listener.onCompleted(true);
		}
	}
	
	private void feedInput() {
		if(inputEos) {
			return;
		}
		if(!running.get()) {
			return;
		}
		if(currentSlot != null) {
			long tmpTime = currentSlot.timeUs;
		 	long loopTime = (tmpTime - this.currentTimeUs);
			// A seek happens at most once per slot time, and only when the slot lies ahead of the
			// last decoded frame and less than 0.7 s past the last key frame seen; e.g. slot 3 s,
			// decoded 2.5 s, key frame 2.4 s seeks to the sync frame at or before 3 s.
			if(loopTime > 0 && (tmpTime - this.lastKeyFrameUs < 700000) && tmpTime > this.lastSeekUs) {
				this.lastSeekUs = tmpTime;
				this.extractor.seekTo(tmpTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}
		}
		
		
		// Waits up to 10 ms for an input buffer and feeds nothing this round if none is free.
		int inputBufferIndex = decoder.dequeueInputBuffer(10000);
		if(inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			int sampleSize = extractor.readSampleData(inputBuffer, 0);
			if(sampleSize < 0) {
				//最后一帧
				decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				inputEos = true;
			} else {
				if (extractor.getSampleTrackIndex() != videoTrack) {
					LSOLog.e("WEIRD: got sample from track " + extractor.getSampleTrackIndex() +
                  ", expected " + videoTrack);
                }
                long presentationTimeUs = extractor.getSampleTime();
                // Key frame times are recorded here for the seek check above.
                if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                     lastKeyFrameUs = presentationTimeUs;
                }
                decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                extractor.advance();
			}
		}
	}
	
	//最后一帧的drain时间
	private long drainStartMs = 0;
	private void drainOutput() throws Exception {
		// The buffers are fetched after decoder.start in run, before feedInput indexes into them.
		inputBuffers = decoder.getInputBuffers();
		// A video under 0.5 s has no slot, so there is nothing to grab.
		if(this.thumbnailSlots.isEmpty()) {
			return;
		}
		currentSlot = this.thumbnailSlots.get(0);
		nextSlotIndex = 1;
		while(running.get()) {
			feedInput();
			int pos = decoder.dequeueOutputBuffer(bufferInfo, 10000);
			boolean render = false;
			if(pos != MediaCodec.INFO_TRY_AGAIN_LATER) { 
				if (pos >= 0) {
					if (0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                        running.set(false);
                        continue;
                    } 
					render = bufferInfo.size != 0;
                    // Passing true renders the frame to the renderer's surface; empty buffers are
                    // dropped without rendering.
                    decoder.releaseOutputBuffer(pos, render);
                } else if ( pos == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { 
                	decoder.getOutputFormat(); 
                }else if (pos == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                	LSOLog.e("framePool output buffers changed"); 
                } else {
                	LSOLog.e("framePool.dequeueOutputBuffer: " + pos); 
                }
			} else {
				if(inputEos) {
					// Once input has ended, output staying idle for more than 20 ms from the first
					// empty poll ends the loop.
					if(drainStartMs == 0) {
						drainStartMs = System.currentTimeMillis();
					} else {
						if(System.currentTimeMillis() - drainStartMs > 20) {
							running.set(false);
						}
					}
				}
			}
			if(!render) {
				continue;
			}
			feedInput();
			this.currentTimeUs = bufferInfo.presentationTimeUs;
			// A frame is taken only while the renderer's isAvailable is true.
			if(!running.get() || !frameReceiver.isAvailable()) {
				continue;
			}
			//currentSlot.timeUs和this.currentTimeUs相差在800ms以内
			long diff = ByteArrayUtils.abs(currentSlot.timeUs - this.currentTimeUs);
			// Frames 0.8 s or more from the slot time are skipped; e.g. a slot at 4 s accepts a
			// frame at 3.3 s or 4.7 s.
			if(diff < 800000) {
				//渲染当前帧
				frameReceiver.renderFrame();
				Bitmap bmp = frameReceiver.getBitmap(); //得到当前时刻图像的bitmap值
				if(null != bmp) {
					currentSlot.grabbedTimeUs = this.currentTimeUs;
					currentSlot.isGrab.set(true);
					//传递bitmp类型的消息
					if(null != handler) {
						long time = this.currentTimeUs;
						Message msg = this.handler.obtainMessage(MSG_THUMBNAIL);
		                msg.obj = bmp; 
		                // The 64-bit time is split into two ints; the receiver can rebuild it as
		                // ((long) arg1 << 32) | (arg2 & 0xffffffffL).
		                msg.arg1 = (int) (time >> 32); //int值,获得高32位
		                msg.arg2 = (int) time; //int值，  截取低32位
			            handler.sendMessage(msg);
					}
				} else {
					// A null bitmap keeps the same slot, so the next frame is tried for it.
					continue;
				}
				
				if(nextSlotIndex < this.thumbnailSlots.size()) {
					currentSlot = this.thumbnailSlots.get(nextSlotIndex);
					nextSlotIndex++;
				} else {
					running.set(false);
				}
			}
		}
		running.set(false); 
	}
	
	
	public final void start(){
		if(!this.running.get()){ 
			new Thread(this).start();
		}
	} 
	
	public final void setListener(OnLanSongSDKThumbnailBitmapListener l) {
		this.listener = l;
	}
	
	  
	@Override
	public final void run() {
	 
			try {
				if(!this.running.get()){
					
					//初始化显示区域的宽高
					this.width = ByteArrayUtils.alignDimension(width);
					this.height = ByteArrayUtils.alignDimension(height);
					
					extractor = new MediaExtractor();
					extractor.setDataSource(this.sourcePath);
					
					videoTrack = findVideoTrack(extractor);
			        if(videoTrack < 0) {
			        	LSOLog.e("file is not video file!" + this.sourcePath);
			        	return;
			        }
					extractor.selectTrack(videoTrack);
					MediaFormat videoFormat = extractor.getTrackFormat(videoTrack); 
					
					frameReceiver = new ThumbnailRenderer(this, width, height,(int)mediaInfo.vRotateAngle);
					decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME)); 
					// The decoder writes into the renderer's surface instead of output buffers,
					// which is why frames appear through releaseOutputBuffer.
					decoder.configure(videoFormat, frameReceiver.surface, null, 0);
					decoder.start(); 
					// Must be set before drainOutput, whose loop exits at once on false.
					this.running.set(true);
					drainOutput();
					
					//把抽取结束的消息传出去
					if(null != handler) {
						// The completion message is sent before the renderer, decoder and
						// extractor are released.
						Message msg = this.handler.obtainMessage(MSG_COMPLETED);
			            handler.sendMessage(msg);
					}
					running.set(false);				
				

					if(frameReceiver!=null) {
						frameReceiver.release();
						frameReceiver=null;
					}
					if (decoder != null) {
						 decoder.stop();
						 decoder.release();
						 decoder=null;
			        }
					if (extractor != null) {
				        extractor.release();
				        extractor=null;
			        } 
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// A failure ends as onCompleted(false), after what was opened is let go.
				running.set(false);
				if(frameReceiver!=null) frameReceiver.release();
				if(decoder!=null) decoder.release();
				if(extractor!=null) extractor.release();
				if(null != handler) {
					handler.post(() -> { if(listener != null) listener.onCompleted(false); });
				}
			}  
	}	 
}
