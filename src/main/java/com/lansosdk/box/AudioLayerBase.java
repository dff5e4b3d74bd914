/*
 * Base for audio layers: holds a volume that other threads may change and pushes each chunk of
 * samples, with its time, to every registered IAudioLayerInput in the order they were added.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频层的基类: 保存这一层的音量, 并把每一帧音频数据分发给所有注册的输入.
 */
  
public abstract class AudioLayerBase { 
    private List<IAudioLayerInput> layers=new ArrayList<IAudioLayerInput>();
 
    protected float volume=1.0f; //volume值
    private byte[] zeroBuffer=new byte[4096]; 
    private boolean closed = false;
	protected Object volumeLock=new Object(); //volume锁, 有可能在另外一个线程进行set.
	
	int frameCount=0;
	private Object layersLock=new Object();
	private boolean looping=false;
	
	public AudioLayerBase() {
		frameCount=0;
		for(int i=0;i<4096;i++){
			zeroBuffer[i]=0;
		}
	}
	
	protected void reset(){
		frameCount=0;
	}
	 
    /** 
     * 设置这一层音量的大小. 
     * 
     * @param value 音量值, 0.0表示静音, 小于0时忽略.
     */
    public final void setVolume(float value){
    	// Negative values and the current value are skipped, so the lock is taken only for a real
    	// change.
    	if(value!=this.volume && value>=0){
    		synchronized (volumeLock) {
	    		this.volume=value;
			}
    	}
    }  
    
    protected final synchronized void addLayer(IAudioLayerInput layer){ 
    	 synchronized (layersLock){
    		 layers.add(layer); 
		}
    }
    
    public void setLooping(boolean flag){
    	this.looping = flag;
    }
	
    protected final synchronized void dispatchSamples(byte[] chunk, long pts) {
    	 // Registration and dispatch share layersLock, so a layer added while chunks flow never
    	 // changes the list in the middle of this loop.
    	 synchronized (layersLock){ 
             for (IAudioLayerInput layer : layers) {
                 layer.samplesInput(chunk, pts); 
             }
 		}
    }
    
}
