/*
 * Four constant names for picture scaling modes, with no behaviour of their own.
 */
package com.dorribex.turkmentv;

public enum AspectRatio {
    FIT,
    FILL,
    AR_169,
    AR_43
}
