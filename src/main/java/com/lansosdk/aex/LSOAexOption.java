package com.lansosdk.aex;

/**
 * How a picture or video shows in its template slot; the defaults when none is given.
 */
public class LSOAexOption {
}
