package com.lansosdk.aex.model;

/**
 * A font of the template's font list. The slots this SDK fills are pictures and videos, so the
 * loader keeps no fonts and this holds nothing.
 */
public class AexFontAsset {
}
