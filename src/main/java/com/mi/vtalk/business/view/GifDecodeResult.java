/*
 * Pairs a GifDecoder with a flag recording whether decoding succeeded.
 */
package com.mi.vtalk.business.view;

import com.mi.vtalk.business.utils.GifDecoder;

class GifDecodeResult {
    GifDecoder mGifDecoder;
    boolean mIsDecodeOk;
}
