package com.lansosdk.box;

/**
 * Base of the SDK's components: each one frees what it holds in release.
 */
public class BaseComponent {
    public void release() {
    }
}
