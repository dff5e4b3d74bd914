/*
 * Takes queued microphone chunks while the owner is running and writes each one to the owner's
 * player; when volume is not 1.0, a scaled copy is written instead. An empty queue is checked
 * again every 1 ms.
 */
package com.lansosdk.box;

final class MicPlaybackThread extends Thread {

	private MicLine owner;

	/**
	 * 构造一个Player对象
	 * 
	 */
	MicPlaybackThread(MicLine audio) {
		owner=audio;
	}

	/**
	 * 不断从MicLine的队列中获取要播的chunk.
	 * <p>
	 * 只有Line的运行标志位可用,才继续运行当前线程.
	 * <p>
	 */
	public final void run() {
		while (owner.isRunning)
		{
			if (!owner.chunkQueue.isEmpty()) {
				
				MicChunk chunk = owner.chunkQueue.poll();
				
				// A chunk taken from the queue while audioPlayer is null is dropped.
				if(owner.audioPlayer != null ){
					
					if(chunk.data != null && (owner.volume!=1.0f)){
						
						byte[] tdata=new byte[chunk.data.length];
											
						// 音量不为1时, 先调整音量再写入.
						LanSongAudio.scaleVolume(2, chunk.data, owner.volume, tdata);
						owner.writeSample(tdata);
					}else{
						owner.writeSample(chunk.data);
					}
				}
			} else {
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
