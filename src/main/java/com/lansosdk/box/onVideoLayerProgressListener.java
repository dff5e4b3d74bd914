/*
 * Declares no methods, so implementing it requires nothing beyond the type.
 */
package com.lansosdk.box;

public interface onVideoLayerProgressListener {
}
