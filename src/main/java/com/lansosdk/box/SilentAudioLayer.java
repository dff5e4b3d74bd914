/*
 * Produces zero-filled chunks, timed from a chunk counter, until just past the given duration.
 */
package com.lansosdk.box;

public final class SilentAudioLayer extends AudioLayerBase {

	private byte[] chunk = new byte[4096]; 
	private long endUs=0;
	
	protected SilentAudioLayer(long duration) {
		super();
		this.endUs=duration;		
	}

	
	@Override
	public final void reset(){
		super.reset();
	}   
	
	public final boolean writeNextChunk(){  
		// Chunk n is at n*1024/44100 s, e.g. chunk 43 at 998458 us; sending stops 30 ms past
		// endUs, and reset starts the times from 0 again.
		long presentationTimeUs = (long) (1000000.0 * (frameCount++ << 10) / 44100.0);
		if(presentationTimeUs <(this.endUs+30*1000)){
			dispatchSamples(chunk, presentationTimeUs); 
			return true;
		}else{
			return false;
		}
	}

}
