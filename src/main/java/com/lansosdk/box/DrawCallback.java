/*
 * An empty public interface, so implementing it needs no methods.
 */
package com.lansosdk.box;

public interface DrawCallback {
}
