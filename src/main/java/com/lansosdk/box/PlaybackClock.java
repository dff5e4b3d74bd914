/*
 * FileAudioLayer sets its range and looping, passes elapsed times to resolveTimeUs, and reads and
 * clears the seeked flag to know when to move its file position.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Maps a time offset onto the range [startUs, endUs), wrapping when looping, and flags jumps as
 * seeks.
 */
public final class PlaybackClock {
 
    private long durationUs = 0;   
  
    private AtomicBoolean looping = new AtomicBoolean(false);

    private long startUs;
    
    protected AtomicBoolean seeked = new AtomicBoolean(false); 
    
    private long endUs;
    private long rangeUs;
    
    private long lastRequestUs=-1;
    private long firstRequestUs=-1;
    public PlaybackClock(long durationUs) {
        this.durationUs = durationUs;

        this.startUs = 0; 
        this.endUs = this.durationUs;
        this.rangeUs = this.durationUs;                
    }
 
    public final long getStartUs() {
        return this.startUs;
    }
  
    public final long resolveTimeUs(long deltaUs) {
    	
        long nextTimeUs = this.startUs + deltaUs;
        if (nextTimeUs >= this.endUs) {
            // When looping, a time at or past the end falls through and is wrapped below.
            if(this.looping.get()){
            }else{  
                return -1;
            } 
        }
        
        // A request counts as continuous only if it lies from the previous one up to 0.5 s after
        // it; the first request, a jump back, or a jump further ahead marks a seek.
        if(lastRequestUs!=-1 && deltaUs >=lastRequestUs && deltaUs <=(lastRequestUs+500000)){
        	seeked.set(false);
        }else{
        	seeked.set(true);
        }
        lastRequestUs=deltaUs; 
        	
        long timeUs;
        long rangeEndUs;
        if (this.endUs == Long.MAX_VALUE){
            rangeEndUs=this.durationUs;
        }else{
            rangeEndUs=this.endUs;
        }
        
        long rangeLengthUs=rangeEndUs-this.startUs;
        if (nextTimeUs < rangeEndUs) {
            timeUs = nextTimeUs;
        } else {
            timeUs = nextTimeUs - this.startUs;  
            // Example: range 1 s to 5 s and delta 6 s give 7 s, then 6 s, minus the 4 s length is
            // 2 s, plus the start is 3 s.
            while (timeUs >= rangeLengthUs) {
                timeUs = timeUs - rangeLengthUs; 
            }
            timeUs = timeUs + startUs;
        }
        
        if(firstRequestUs ==-1){
        	firstRequestUs=timeUs;
        }
        
        // firstRequestUs is set only once, so after a wrap every result below the first one also
        // marks a seek.
        if(firstRequestUs >timeUs){
        	seeked.set(true); //如果第一次进入的值,比后面收到的值大,就设置为回退了.
        }
        
        return timeUs;
    }
 
    public final void setRangeUs(long startTimeUs, long endTimeUs) { 
        if (endTimeUs > this.durationUs) {
            endTimeUs = this.durationUs;
        }
        if (startTimeUs < 0){
            startTimeUs = 0;
        }
        // A range that is empty or reversed after clamping is ignored and the old range stays.
        if (endTimeUs > startTimeUs) { 
            this.endUs = endTimeUs;
            this.startUs = startTimeUs;  
            this.rangeUs = this.endUs - this.startUs;                
        }
    }
  
    public final void setLooping(boolean enable) {
        this.looping.set(enable);
    } 
    
    public final long getEndUs() {
        return this.endUs;
    }
    
    public final boolean isLooping(){
        return this.looping.get();
    }
}
