/*
 * Mixes samples read from a file into each incoming chunk at this layer's volume and passes the
 * result on to its own inputs. Incoming times, less the start offset, go through a PlaybackClock
 * that applies range and looping; the file position is set from that time on the first sample or
 * after a seek, and otherwise steps forward 4096 bytes per full read.
 */
package com.lansosdk.box;

public final class FileAudioLayer extends AudioLayerBase implements IAudioLayerInput{

	private String filePath; //读取音频数据的文件路径.

	private PlaybackClock playbackClock; 

	private long durationUs=0;
	private long startOffsetUs=0;	

	private byte[] buffer=new byte[4096];
	private byte[] buffer2=new byte[4096];
	
	private int offset=0;
	private long trueTimeUs=-1;
	private boolean isSeekState=false;
	private long rangeLengthUs;
	
	protected FileAudioLayer(String filePath,long durationUs) {
		super();
		this.filePath=filePath;
		playbackClock = new PlaybackClock(durationUs);
		this.durationUs=durationUs;
	}
		
	@Override
	public final void reset(){
		super.reset();
		isSeekState=false; // the next valid sample places the read position again.
	} 
	
	/**
	 * 设置开始的时间.
	 * @param timeUs,开始的时间,微秒.
	 */
	public final void setStartOffsetUs(long timeUs){
		this.startOffsetUs=timeUs;
	}
	
	/**
	 * 设置音频的范围.
	 * @param startTimeUs
	 * @param endTimeUs
	 */
	public final void setRangeUs(long startTimeUs,long endTimeUs) {

		// The clamped values still pass the clock's own check, so rangeLengthUs is read back from
		// the clock rather than computed from the arguments.
		if(endTimeUs > durationUs){
			endTimeUs = durationUs;
		}
		if(startTimeUs <0 ){
			startTimeUs=0;
		}
		playbackClock.setRangeUs(startTimeUs, endTimeUs);
		
		rangeLengthUs=playbackClock.getEndUs() - playbackClock.getStartUs(); //更新范围值.
	} 
	
	@Override
	public final void setLooping(boolean isLooping){
		playbackClock.setLooping(isLooping);
	}

	@Override
	public final void samplesInput(byte[] chunk, long presentationTimeUs) {
		
		byte[] output;

		if(presentationTimeUs > startOffsetUs){ 
			
			int hasData=1;
			long sampleTimeUs=playbackClock.resolveTimeUs(presentationTimeUs-startOffsetUs);   
		
			if(sampleTimeUs >= 0){
				if(playbackClock.seeked.get()){ //如果是SEEK的状态.
					playbackClock.seeked.set(false);
					trueTimeUs=sampleTimeUs;//记录下来.
				}else if(isSeekState==false){//如果是第一次, 但不是seek过来的. 
					trueTimeUs=sampleTimeUs;//记录下来.
				}
			
				if(trueTimeUs >=0 ){ //如果设定好了准确时间,就使用这个准确时间来定位
					// The byte offset scales with time, e.g. 1000000 us gives 176400 before
					// alignOffset.
					offset = ByteArrayUtils.alignOffset((int)(trueTimeUs/1000000f *176400.0f));
					trueTimeUs=-1;//重新设置为-1
				}
																		 
				isSeekState=true; 
				
			int	bytesRead = ByteArrayUtils.readFile(filePath,buffer,offset);
			if(bytesRead !=-1)
			{
				if(bytesRead == buffer.length){
					// A short read leaves the offset in place, so the same position is read again
					// next time.
					offset=offset+buffer.length;
				}else{
					LSOLog.e("continueNextOneSample, read file error. ");
				}
			}
 
			}else{
				hasData=0;
			}
			
			if(hasData==1){//时间有效时, 按音量混合读到的数据.
				
				// The lock keeps a volume change from another thread out of the middle of a mix.
				synchronized (volumeLock) {
					LanSongAudio.mixSamples(buffer,chunk, volume,buffer2);
				}
				output=buffer2;
			}else{
				// Past the range while not looping, the incoming chunk is passed on unchanged.
				output=chunk;
			}
			 
		}else{
			output=chunk;
		}
		
		dispatchSamples(output, presentationTimeUs);
	} 
}
