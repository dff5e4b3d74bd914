/*
 * Decodes Base64 with the MIME decoder, which skips line breaks and other characters outside the
 * alphabet, and rethrows malformed input as IOException.
 */
package com.up72.library.utils.security;

import java.io.IOException;

/**
 * Base64 解码，忽略换行等空白
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
