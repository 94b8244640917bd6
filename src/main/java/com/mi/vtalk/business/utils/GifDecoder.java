/*
 * Decodes GIF data from a stream up to one chosen frame. read parses the header and global colour
 * table, then walks the blocks. A graphic control extension sets disposal and transparency for the
 * next image, and each image is LZW-decoded and drawn onto the int canvas, which is then prepared
 * for the following frame. Decoding stops at the target frame or the trailer, and read always
 * closes a non-null stream.
 */
package com.mi.vtalk.business.utils;

import android.graphics.Bitmap;

import com.mi.vtalk.log.VoipLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one frame of a GIF (87a/89a): the frames up to it are laid over each other as the
 * file's disposal rules say, and getBitmap hands back the picture as it stands at that frame.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_CODES = 4096;

    private InputStream mIn;
    private int mStatus;
    private int mWidth, mHeight;
    private int[] mGlobalTable;
    private int[] mCanvas;
    // last frame as drawn, before its disposal changed the canvas
    private int[] mLast;
    private int mTargetFrame = 0;
    /**
     * -1 until the first image is decoded; read builds a bitmap only once this is 0 or more.
     */
    private int mFrameIndex = -1;
    private Bitmap mBitmap;

    // graphic control of the next frame
    private int mDispose = 0;
    private boolean mTransparency = false;
    private int mTransIndex = 0;

    private final byte[] mBlock = new byte[256];

    /** Which frame (from 0) read decodes; a GIF with fewer frames gives its last one. */
    public void setDecodeCertainFrame(int frame) {
        mTargetFrame = Math.max(0, frame);
    }

    public int read(InputStream is) {
        if (is == null) {
            // A null stream only sets the status.
            return mStatus = STATUS_OPEN_ERROR;
        }
        mIn = is;
        mStatus = STATUS_OK;
        try {
            readHeader();
            if (mStatus == STATUS_OK) {
                readContents();
            }
        } catch (IOException e) {
            VoipLog.e("GifDecoder read failed", e);
            mStatus = STATUS_FORMAT_ERROR;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        if (mStatus == STATUS_OK && mCanvas != null && mFrameIndex >= 0) {
            // mLast is non-null only when the data ended before the target frame and the last
            // frame's disposal changed the canvas; it holds that frame as drawn.
            mBitmap = Bitmap.createBitmap(mLast != null ? mLast : mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        }
        return mStatus;
    }

    /** The decoded frame, or null when the GIF could not be read. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new IOException("unexpected end of gif");
        }
        return b;
    }

    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }

    /**
     * Reads a length byte and then that many bytes into mBlock, looping because read may return
     * fewer; returns 0 for the terminator block.
     */
    private int readBlock() throws IOException {
        int size = readByte();
        int n = 0;
        while (n < size) {
            int r = mIn.read(mBlock, n, size - n);
            if (r < 0) {
                throw new IOException("unexpected end of gif");
            }
            n += r;
        }
        return size;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            // skip
        }
    }

    private int[] readColorTable(int entries) throws IOException {
        // Always 256 entries so any byte index is in range; entries beyond the file's table stay
        // 0, transparent black.
        int[] table = new int[256];
        for (int i = 0; i < entries; i++) {
            int r = readByte(), g = readByte(), b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        if (!id.toString().startsWith("GIF")) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        readByte(); // background colour index
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low 3 bits n give 2 << n colours: 7 means 256, 0 means 2.
            mGlobalTable = readColorTable(2 << (packed & 7));
        }
        if (mWidth <= 0 || mHeight <= 0) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        mCanvas = new int[mWidth * mHeight];
    }

    private void readContents() throws IOException {
        while (true) {
            int code = mIn.read();
            // End of stream is treated like the trailer here, so a cut-off file keeps the frames
            // decoded so far.
            if (code < 0 || code == 0x3b) {
                return;
            }
            if (code == 0x2c) {
                readFrame();
                if (mFrameIndex >= mTargetFrame || mStatus != STATUS_OK) {
                    return;
                }
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xf9) {
                    readBlock();
                    // The 4-byte graphic control block holds packed flags, a 2-byte delay that is
                    // ignored, and then the transparent index.
                    int packed = mBlock[0] & 0xff;
                    mDispose = (packed >> 2) & 7;
                    mTransparency = (packed & 1) != 0;
                    mTransIndex = mBlock[3] & 0xff;
                    skipBlocks();
                } else {
                    skipBlocks();
                }
            } else if (code != 0) {
                // A stray 0 byte between blocks is tolerated; any other unknown introducer stops
                // with a format error.
                mStatus = STATUS_FORMAT_ERROR;
                return;
            }
        }
    }

    private void readFrame() throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalTable;
        if (table == null) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        byte[] pixels = decodeLzw(iw * ih);
        mFrameIndex++;
        mLast = null;
        // Disposal 3 restores the canvas as it was before this frame, so a copy is taken before
        // drawing.
        int[] saved = mDispose == 3 ? mCanvas.clone() : null;
        // draw the frame's pixels on the canvas
        int pass = 0, inc = interlace ? 8 : 1, line = 0;
        for (int row = 0; row < ih; row++) {
            int y = row;
            // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every
            // 4th from 2, every 2nd from 1. Example, ih = 10: rows 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
            if (interlace) {
                if (line >= ih) {
                    pass++;
                    line = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
                    inc = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
                }
                y = line;
                line += inc;
            }
            int cy = iy + y;
            if (cy < 0 || cy >= mHeight) {
                continue;
            }
            for (int x = 0; x < iw; x++) {
                int cx = ix + x;
                if (cx < 0 || cx >= mWidth) {
                    continue;
                }
                int index = pixels[row * iw + x] & 0xff;
                // Transparent pixels keep what earlier frames drew, which is how frames build on
                // each other.
                if (mTransparency && index == mTransIndex) {
                    continue;
                }
                mCanvas[cy * mWidth + cx] = table[index];
            }
        }
        // The target frame stays as drawn and its disposal is not applied, since readContents
        // stops after it.
        if (mFrameIndex >= mTargetFrame) {
            return;
        }
        // get the canvas ready for the next frame
        if (mDispose == 2) {
            // Disposal 2 clears the frame's rectangle, clipped to the screen, to 0 (transparent).
            mLast = mCanvas.clone();
            for (int y = Math.max(0, iy); y < Math.min(mHeight, iy + ih); y++) {
                for (int x = Math.max(0, ix); x < Math.min(mWidth, ix + iw); x++) {
                    mCanvas[y * mWidth + x] = 0;
                }
            }
        } else if (saved != null) {
            mLast = mCanvas;
            mCanvas = saved;
        }
        // Control values apply to one image only, so a next frame without its own extension gets
        // none.
        mDispose = 0;
        mTransparency = false;
    }

    /** Reads the frame's LZW data and unpacks it into count colour indexes. */
    private byte[] decodeLzw(int count) throws IOException {
        byte[] out = new byte[count];
        int minSize = readByte();
        // Example, minSize 8: clear is 256, end 257, the first new code 258, and codes start 9
        // bits wide.
        int clear = 1 << minSize;
        int end = clear + 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int available = clear + 2;
        int oldCode = -1;
        int first = 0;
        int bits = 0, datum = 0, blockLen = 0, blockPos = 0;
        int n = 0;
        boolean done = false;
        while (n < count && !done) {
            // fill the bit buffer
            while (bits < codeSize) {
                if (blockPos == blockLen) {
                    blockLen = readBlock();
                    blockPos = 0;
                    if (blockLen == 0) {
                        done = true;
                        break;
                    }
                }
                // Bytes are added above the bits already held, so codes are read least-significant
                // bit first.
                datum |= (mBlock[blockPos++] & 0xff) << bits;
                bits += 8;
            }
            if (done) {
                break;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                done = true;
                break;
            }
            // The first code after a clear is a plain colour index; it only seeds oldCode and
            // first.
            if (oldCode == -1) {
                out[n++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            // A code not yet in the table can only be oldCode's string plus its own first
            // character, so that character is pushed and oldCode is expanded.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // Walks the prefix chain back to a root code, pushing suffixes, so the stack holds the
            // string in reverse.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < MAX_CODES) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // Code width grows when the next free code reaches a power of two: at 512 with
                // mask 511 the size becomes 10 bits and the mask 1023, up to 12 bits.
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;
            // Pops the stack into out, stopping at count so excess data is dropped; pixels never
            // reached stay index 0.
            while (top > 0 && n < count) {
                out[n++] = stack[--top];
            }
        }
        // Reads the remaining sub-blocks up to the terminator so the stream sits at the next
        // block; if the terminator itself ended the loop, there is nothing left to skip.
        if (!done) {
            skipBlocks();
        } else if (blockLen != 0) {
            skipBlocks();
        }
        return out;
    }
}
