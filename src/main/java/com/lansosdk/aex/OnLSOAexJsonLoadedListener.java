package com.lansosdk.aex;

/**
 * On failure, loadJsonPathAsync calls this on its own calling thread, before returning.
 */
public interface OnLSOAexJsonLoadedListener{
	/**
	 * AEX json加载结束后的回调, 加载失败时参数为null.
	 * @param compositions
	 */
	void onCompositionsLoaded(LSOAexJson compositions);
}
