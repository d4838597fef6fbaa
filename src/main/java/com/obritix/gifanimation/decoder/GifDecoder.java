/*
 * Turns a whole GIF stream into composed frames. read() loads the bytes into mData and
 * readContents walks the blocks in order. readExtension keeps the graphic control values for the
 * next image, and readImage decodes that image's LZW data onto the shared mCanvas, saves the
 * canvas as a frame and then applies disposal. resetControl runs after each image so control
 * values never carry over. All parse state sits in fields, so one instance decodes one stream at a
 * time.
 */
package com.obritix.gifanimation.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a whole GIF (87a or 89a) in read() and keeps every frame already composed: each frame
 * is a canvas-sized ARGB_8888 bitmap showing the picture as it looks at that point, after the
 * previous frames' disposal methods have been applied.
 * A broken or truncated file keeps the frames decoded before the error, so a file that is not a
 * GIF at all gives no frames.
 */
public class GifDecoder {
	
	private static final String TAG = GifDecoder.class.getCanonicalName();
	
	/**
	 * Delays below MIN_DELAY ms (files often say 0 or 10 ms) are shown for DEFAULT_DELAY ms,
	 * as browsers do. DEFAULT_DELAY is also used for a frame without a graphic control extension.
	 */
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;
	
	// Disposal methods of the graphic control extension. 0, 1 and the undefined 4-7 leave the
	// frame in place.
	private static final int DISPOSE_BACKGROUND = 2;
	private static final int DISPOSE_PREVIOUS = 3;
	
	// LZW codes are at most 12 bits wide
	private static final int MAX_CODES = 4096;
	
	// Interlaced images store every 8th row from 0, every 8th from 4, every 4th from 2, then
	// every 2nd from 1.
	private static final int[] INTERLACE_START = {0, 4, 2, 1};
	private static final int[] INTERLACE_STEP = {8, 8, 4, 2};
	
	/**
	 * Shared by every decoder and set by the callers, 0 meaning forever. read() leaves it alone:
	 * the loop count stored in the file is ignored.
	 */
	private static int loopCount = 0;
	
	/**
	 * Parallel lists: index i of mDelays is the delay of the bitmap at index i of mFrames.
	 */
	private final List<Bitmap> mFrames = new ArrayList<>();
	private final List<Integer> mDelays = new ArrayList<>();
	
	// Parsing state, only used while read() runs
	private byte[] mData;
	private int mPos;
	private int mWidth, mHeight;
	private int[] mGlobalColorTable;
	/**
	 * One ARGB pixel per canvas point, at index y * mWidth + x, and 0 where nothing has been drawn
	 * yet.
	 */
	private int[] mCanvas;
	// Graphic control values for the next image only
	private int mDelay, mDisposal, mTransparentIndex;
	
	public static int getLoopCount() {
		return loopCount;
	}
	
	public static void setLoopCount(int loopCount) {
		GifDecoder.loopCount = loopCount;
	}
	
	/**
	 * Reads the stream to its end, decodes every frame and closes the stream. Frames from an
	 * earlier read are dropped. Errors are only logged.
	 */
	public void read(InputStream is) {
		// Cleared before the null check, so a null stream leaves zero frames rather than the
		// previous file's.
		mFrames.clear();
		mDelays.clear();
		if (is == null) {
			Log.w(TAG, "No GIF stream");
			return;
		}
		try {
			mData = readAll(is);
			mPos = 0;
			readContents();
		} catch (IOException e) {
			// EOFException from a short read is an IOException too, so a truncated file stops here
			// with the frames decoded so far.
			Log.w(TAG, "GIF decoding stopped after " + mFrames.size() + " frames: " + e.getMessage());
		} finally {
			mData = null;
			mCanvas = null;
			mGlobalColorTable = null;
			try {
				is.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}
	
	public int getFrameCount() {
		return mFrames.size();
	}
	
	/**
	 * The composed frame i, 0 to getFrameCount() - 1.
	 */
	public Bitmap getFrame(int i) {
		return mFrames.get(i);
	}
	
	/**
	 * How long frame i stays on screen, in ms. Never 0.
	 */
	public int getDelay(int i) {
		return mDelays.get(i);
	}
	
	private void readContents() throws IOException {
		String signature = new String(readBytes(6), "US-ASCII");
		if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
			throw new IOException("not a GIF file");
		}
		// Logical screen descriptor
		mWidth = readShort();
		mHeight = readShort();
		// Bit 0x80 flags a global colour table and the low 3 bits give its size.
		int packed = readByte();
		readByte(); // background colour index, unused: the canvas starts and is cleared transparent
		readByte(); // pixel aspect ratio
		if (mWidth == 0 || mHeight == 0) {
			throw new IOException("empty canvas");
		}
		// Without a global table every image needs its own, or readImage stops decoding.
		mGlobalColorTable = (packed & 0x80) != 0 ? readColorTable(packed) : null;
		mCanvas = new int[mWidth * mHeight];
		resetControl();
		// Files often end without a trailer, which is not an error
		while (mPos < mData.length) {
			int block = readByte();
			if (block == 0x2C) {
				readImage();
			}
			else if (block == 0x21) {
				readExtension();
			}
			else {
				// 0x3B is the trailer. Anything else is garbage after the last frame.
				return;
			}
		}
	}
	
	private void readExtension() throws IOException {
		int label = readByte();
		if (label == 0xF9) {
			// Graphic control: packed fields, delay in 1/100 s, transparent colour index
			byte[] block = readBlock();
			if (block.length >= 4) {
				int packed = block[0] & 0xFF;
				// Bits 2 to 4 hold the disposal and bit 0 the transparency flag; packed 0x09 gives
				// disposal 2 with a transparent index.
				mDisposal = (packed >> 2) & 7;
				// Bytes 5 and 0 give 50 ms; bytes 1 and 0 give 10 ms, which is under MIN_DELAY, so
				// 100 ms is used.
				int delay = ((block[1] & 0xFF) | (block[2] & 0xFF) << 8) * 10;
				mDelay = delay < MIN_DELAY ? DEFAULT_DELAY : delay;
				mTransparentIndex = (packed & 1) != 0 ? block[3] & 0xFF : -1;
			}
		}
		// Application (loop count), comment and plain text extensions are skipped
		while (readBlock().length > 0) {
			// skip
		}
	}
	
	private void readImage() throws IOException {
		int left = readShort();
		int top = readShort();
		int width = readShort();
		int height = readShort();
		int packed = readByte();
		boolean interlaced = (packed & 0x40) != 0;
		// A local table applies to this image only; mGlobalColorTable stays in place for the next
		// ones.
		int[] colorTable = (packed & 0x80) != 0 ? readColorTable(packed) : mGlobalColorTable;
		int minCodeSize = readByte();
		ByteArrayOutputStream lzw = new ByteArrayOutputStream();
		byte[] block;
		// The LZW stream runs across sub-blocks, so they are joined before decoding.
		while ((block = readBlock()).length > 0) {
			lzw.write(block, 0, block.length);
		}
		if (colorTable == null) {
			throw new IOException("no colour table");
		}
		byte[] pixels = new byte[width * height];
		int count = decodeLzw(minCodeSize, lzw.toByteArray(), pixels);
		
		// Copied before this image is drawn, so restoring it afterwards removes the image for the
		// next frame.
		int[] previous = mDisposal == DISPOSE_PREVIOUS ? mCanvas.clone() : null;
		// Pixels come row by row; rows outside the canvas and pixels missing at the end of short
		// data are not drawn.
		int pass = 0;
		int line = 0;
		for (int row = 0; row < height; row++) {
			int y = row;
			if (interlaced) {
				// With height 10 the rows fill in the order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9: each
				// pass starts when the line passes the bottom.
				while (line >= height && pass < 3) {
					pass++;
					line = INTERLACE_START[pass];
				}
				y = line;
				line += INTERLACE_STEP[pass];
			}
			int cy = top + y;
			for (int x = 0; x < width; x++) {
				// i follows data order while y is the canvas line; the two differ only for
				// interlaced images.
				int i = row * width + x;
				if (i >= count) {
					break;
				}
				int cx = left + x;
				int index = pixels[i] & 0xFF;
				// left and top are unsigned, so only the right and bottom edges need checks; a
				// transparent or out-of-table index keeps the pixel that is already under it.
				if (cx < mWidth && cy < mHeight && index != mTransparentIndex && index < colorTable.length) {
					mCanvas[cy * mWidth + cx] = colorTable[index];
				}
			}
		}
		// The frame is taken before the disposal below, so it shows this image; disposal only
		// affects later frames.
		mFrames.add(Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
		mDelays.add(mDelay);
		
		if (mDisposal == DISPOSE_BACKGROUND) {
			int right = Math.min(left + width, mWidth);
			int bottom = Math.min(top + height, mHeight);
			for (int y = top; y < bottom; y++) {
				for (int x = left; x < right; x++) {
					mCanvas[y * mWidth + x] = 0;
				}
			}
		}
		else if (previous != null) {
			mCanvas = previous;
		}
		resetControl();
	}
	
	/**
	 * Variable-length LZW as used by GIF: codes are read least significant bit first, growing
	 * from minCodeSize + 1 to 12 bits. Returns how many pixels were written, which is less than
	 * pixels.length when the data ends early or is corrupt.
	 */
	private static int decodeLzw(int minCodeSize, byte[] data, byte[] pixels) {
		// A minCodeSize of 11 already starts codes at 12 bits. Values outside 1 to 11 decode
		// nothing, and the frame is still added with no pixels drawn.
		if (minCodeSize < 1 || minCodeSize > 11) {
			return 0;
		}
		// For minCodeSize 2, clear is 4, end is 5, the first new code is 6, and codes start 3 bits
		// wide.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int next = clear + 2;
		// Code c stands for the string of code prefix[c] followed by the byte suffix[c]. The codes
		// below clear stand for themselves.
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		// A chain is at most MAX_CODES entries long, plus the extra first byte pushed for a code
		// not yet in the table.
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int old = -1;
		int first = 0;
		int count = 0;
		int bits = 0;
		int datum = 0;
		int pos = 0;
		while (count < pixels.length) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					return count;
				}
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & codeMask;
			datum >>>= codeSize;
			bits -= codeSize;
			
			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			if (old == -1) {
				// First code after a clear: must be a single byte
				if (code >= clear) {
					break;
				}
				pixels[count++] = (byte) code;
				old = first = code;
				continue;
			}
			// Only codes up to next can be valid; anything higher means corrupt data and decoding
			// stops.
			if (code > next) {
				break;
			}
			int current = code;
			int top = 0;
			if (code == next) {
				// Not in the table yet: it is the previous string plus its own first byte
				stack[top++] = (byte) first;
				code = old;
			}
			// Walks the chain back to a single byte, pushing suffixes, so the stack holds the
			// string reversed.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = code;
			stack[top++] = (byte) first;
			// At 4096 entries the table stops growing, and codes stay 12 bits until the next clear
			// code.
			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// With codeSize 3 and mask 7, reaching next 8 widens codes to 4 bits.
				if (next > codeMask && codeSize < 12) {
					codeSize++;
					codeMask = (1 << codeSize) - 1;
				}
			}
			old = current;
			// Pops the string into pixel order; bytes that don't fit in pixels are dropped.
			while (top > 0 && count < pixels.length) {
				pixels[count++] = stack[--top];
			}
		}
		return count;
	}
	
	private void resetControl() {
		mDelay = DEFAULT_DELAY;
		mDisposal = 0;
		mTransparentIndex = -1;
	}
	
	/**
	 * The table size comes from the low 3 bits of a packed field: 2 << n entries, 2 to 256.
	 */
	private int[] readColorTable(int packed) throws IOException {
		int size = 2 << (packed & 7);
		byte[] rgb = readBytes(3 * size);
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			// Alpha is forced to 0xFF, so only the transparent index, which readImage skips,
			// yields transparency.
			table[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | (rgb[3 * i + 2] & 0xFF);
		}
		return table;
	}
	
	/**
	 * One data sub-block: a size byte, then that many bytes. The empty block ends a sequence.
	 */
	private byte[] readBlock() throws IOException {
		return readBytes(readByte());
	}
	
	private byte[] readBytes(int n) throws IOException {
		if (mPos + n > mData.length) {
			throw new EOFException("unexpected end of file");
		}
		byte[] bytes = new byte[n];
		System.arraycopy(mData, mPos, bytes, 0, n);
		mPos += n;
		return bytes;
	}
	
	private int readByte() throws IOException {
		if (mPos >= mData.length) {
			throw new EOFException("unexpected end of file");
		}
		return mData[mPos++] & 0xFF;
	}
	
	/**
	 * Unsigned 16 bits, little endian.
	 */
	private int readShort() throws IOException {
		// Java evaluates the left readByte first, so the first byte is the low one: 0x2C followed
		// by 0x01 gives 300.
		return readByte() | readByte() << 8;
	}
	
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
