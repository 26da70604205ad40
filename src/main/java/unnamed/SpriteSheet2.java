/*
 * Loads a packed sprite sheet from a byte array into parallel arrays of frame sizes, attachment
 * records, hit rectangles, frame entries, groups, palettes and compressed pixels, then decodes
 * frames on demand into the shared static pixel buffer for drawing or image creation. parse must
 * run before any other instance method, since groupStarts, boxOffsets and dataOffsets index into
 * the arrays it fills. Drawing flows from drawGroupFrame through drawAttachments and
 * drawAttachment to drawPart, recursing for nested groups, while the bounds methods read the same
 * records in 8.8 fixed point. Image caches for the clear and blend render modes are static and
 * shared by every sheet; advanceCache reserves each sheet's key range and resetCache then sizes
 * and empties them. Because pixels and hasAlpha are static, each decode must be consumed before
 * the next one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class SpriteSheet2 {
	/**
	 * Shared decode target of 128*64 = 8192 ints, so a frame's width times height must not exceed
	 * 8192.
	 */
	public static int[] pixels;

	/**
	 * Set by decodePixels when any decoded color has an alpha below 0xFF; read right after the
	 * decode to build or draw the image.
	 */
	public static boolean hasAlpha;
	/**
	 * Width and height pairs as unsigned bytes, frame n at indices 2n and 2n+1.
	 */
	public byte[] frameSizes;
	/**
	 * Present only when options has bit 4 set; gives each frame its own palette slot.
	 */
	public byte[] framePalette;
	public byte[] boxCounts;
	/**
	 * Start of each part group's run of 4-byte records in attBoxes, with boxCounts holding the run
	 * length.
	 */
	public short[] boxOffsets;
	/**
	 * Four bytes per part group: signed origin x and y, then unsigned width and height.
	 */
	public byte[] rects;
	/**
	 * Four-byte records: frame low byte, signed dx, signed dy, then a flag byte whose bits 0xC0
	 * extend the index, 0x10 marks nesting and the low nibble is XORed into the flip.
	 */
	public byte[] attBoxes;
	public byte[] flags; // group flags
	/**
	 * Index of a group's first 5-byte record in frameEntries; groups whose flag byte is zero keep
	 * 0.
	 */
	public short[] groupStarts;
	public byte[] frameEntries;
	/**
	 * For the run-length format, the low bits of each data byte that select the palette color.
	 */
	public int mask;
	public int[][] palettes;
	/**
	 * Number of palette variants in the last palette header read; advanceCache multiplies by it.
	 */
	public int cellCount;
	public int paletteIndex;
	public short format;
	public byte[] pixelData;
	public short[] dataOffsets;
	public Image[][] imageCache;
	public int options;
	public static int counter;
	static final int MODE_CLEAR = 1;
	static final int MODE_BLEND = 2;
	static final int MODE_COUNT = 3;
	public static int cacheMode;
	public boolean clipEnabled = false;
	public static Image[][] imageCaches;
	public static short[][] cacheKeys;
	public static int[] cacheCounts;
	public static int[] cacheCursors;
	public static int[] cacheCapacities;
	public int cacheBase;
	/**
	 * MODE_CLEAR or MODE_BLEND routes drawPart through the static caches; any other value decodes
	 * and draws directly.
	 */
	public int renderMode;

	/**
	 * Sections are read in a fixed order; any exception, such as running off the end of data,
	 * stops parsing silently and leaves later fields unset.
	 */
	public final void parse(final byte[] data, int offset) {
		try {
			System.gc();
			// The first two bytes are skipped unread.
			offset += 2;
			// parse frame sizes
			options = GameScreen2.readInt(data, offset);
			offset += 4;
			final short numFrames = GameScreen2.readShort(data, offset);
			offset += 2;
			int numPals = 0;
			if (numFrames > 0) {
				// Option bit 4 widens each frame record from 2 bytes (width, height) to 3 (palette
				// slot, width, height).
				if ((options & 4) != 0) {
					framePalette = new byte[numFrames];
				}
				frameSizes = new byte[numFrames * 2];
				if ((options & 4) != 0) {
					for (int a = 0; a < numFrames; a++) {
						framePalette[a] = data[offset + a * 3]; // palette index
						// Tracks the highest palette slot; the increment below turns slots 0 to 2
						// into numPals 3, and with no per-frame palettes numPals is 1.
						if (framePalette[a] > numPals) {
							numPals = framePalette[a];
						}
						frameSizes[a * 2 + 0] = data[offset + a * 3 + 1];
						frameSizes[a * 2 + 1] = data[offset + a * 3 + 2];
					}
					offset += numFrames * 3;
				} else {
					System.arraycopy(data, offset, frameSizes, 0, frameSizes.length);
					offset += frameSizes.length;
				}
			}
			numPals++;

			final short numAttBoxes = GameScreen2.readShort(data, offset);
			offset += 2;
			if (numAttBoxes > 0) {
				attBoxes = new byte[numAttBoxes * 4];
				System.arraycopy(data, offset, attBoxes, 0, attBoxes.length);
				offset += attBoxes.length;
			}

			// hitbox segment
			final short numHitBoxes = GameScreen2.readShort(data, offset);
			offset += 2;
			if (numHitBoxes > 0) {
				// Each header is 4 bytes (count, filler, 2-byte offset); the 4 rectangle bytes of
				// every group follow after all headers.
				boxCounts = new byte[numHitBoxes];
				boxOffsets = new short[numHitBoxes];
				for (int a = 0; a < numHitBoxes; a++) {
					boxCounts[a] = data[offset++];
					offset++; // filler
					boxOffsets[a] = GameScreen2.readShort(data, offset);
					offset += 2;
				}
				final int numHitMaps = numHitBoxes * 4;
				rects = new byte[numHitMaps];
				for (int a = 0; a < numHitMaps; a++) {
					rects[a] = data[offset++];
				}
			}
			// frame entry segment
			final short totalNumFrames = GameScreen2.readShort(data, offset);
			offset += 2;
			if (totalNumFrames > 0) {
				frameEntries = new byte[totalNumFrames * 5];// 5 = entry size
				System.arraycopy(data, offset, frameEntries, 0, frameEntries.length);
				offset += frameEntries.length;
			}

			// group segment
			final short numEntries = GameScreen2.readShort(data, offset);
			offset += 2;
			// A group with flag 0 has no start offset in the stream.
			if (numEntries > 0) {
				flags = new byte[numEntries];
				groupStarts = new short[numEntries];
				for (int i = 0; i < numEntries; i++) {
					flags[i] = data[offset++];
					if (flags[i] != 0) {
						groupStarts[i] = GameScreen2.readShort(data, offset);
						offset += 2;
					}
				}
			}

			// With no frames only geometry is loaded; palettes and pixels are left unset.
			if (numFrames <= 0) {
				System.gc();

				return;
			}
			// palette segment
			final short paletteType = GameScreen2.readShort(data, offset);
			offset += 2;
			// Room for 8 palettes, so numPals times the variants per header must stay within 8.
			palettes = new int[8][];
			int numColors = 0;
			int loadedPalettes = 0;
			for (int a = 0; a < numPals; a++) {
				// numColors keeps the value of the last header and feeds the mask computation
				// below.
				cellCount = data[offset++] & 0xFF;
				numColors = data[offset++] & 0xFF;
				for (int j = 0; j < cellCount; j++) {
					palettes[loadedPalettes] = new int[numColors];
					switch (paletteType) {
					case 17476: {
						for (int i = 0; i < numColors; i++) {
							final short argb = GameScreen2.readShort(data, offset);
							offset += 2;
							// Each 4-bit channel is doubled into 8 bits, e.g. 0x1234 becomes
							// 0x11223344.
							palettes[loadedPalettes][i] = ((argb & 0xF000) << 16)
									| ((argb & 0xF000) << 12) | ((argb & 0xF00) << 12) | ((argb & 0xF00) << 8)
									| ((argb & 0xF0) << 8) | ((argb & 0xF0) << 4) | ((argb & 0xF) << 4)
									| (argb & 0xF);
						}
						break;
					}
					// Any other paletteType leaves the new palette all zero.
					case -30584: {
						for (int i = 0; i < numColors; i++) {
							palettes[loadedPalettes][i] = GameScreen2.readInt(data, offset);
							offset += 4;
						}
						break;
					}
					}
					loadedPalettes++;
				}
			}
			format = GameScreen2.readShort(data, offset);
			offset += 2;
			// mask becomes the smallest all-ones value covering numColors-1: 16 colors give 15, 5
			// colors give 7.
			if (format == 0x64F0) {
				numColors--;
				mask = 1;
				while (numColors != 0) {
					numColors >>= 1;
					mask <<= 1;
				}
				mask--;
			}
			if (numFrames <= 0) {
				System.gc();

				return;
			}
			// parse pixel data
			dataOffsets = new short[numFrames];
			int paletteSize = 0;
			int totalSize = 0;
			int scan = offset;
			for (int a = 0; a < numFrames; a++) {
				paletteSize = GameScreen2.readShort(data, scan);
				scan += 2;
				dataOffsets[a] = (short) (totalSize);
				scan += paletteSize;
				totalSize += paletteSize;
			}

			pixelData = new byte[totalSize];
			for (int a = 0; a < numFrames; a++) {
				paletteSize = GameScreen2.readShort(data, offset);
				offset += 2;
				System.arraycopy(data, offset, pixelData, dataOffsets[a] & 0xFFFF, paletteSize);
				offset += paletteSize;
			}

			System.gc();

			return;
		} catch (final Exception e) {
			return;
		}
	}

	/**
	 * Empties imageCache and drops parsed arrays; statics stay untouched, and drawing or bounds
	 * queries need parse to run again first.
	 */
	public final void release() {
		if (imageCache != null) {
			for (int a = 0; a < imageCache.length; a++) {
				if (imageCache[a] != null) {
					for (int b = 0; b < imageCache[a].length; b++) {
						imageCache[a][b] = null;
					}
				}
			}
		}
		System.gc();

		frameEntries = null;
		groupStarts = null;
		flags = null;
		attBoxes = null;
		boxOffsets = null;
		boxCounts = null;
		rects = null;
		frameSizes = null;
		pixelData = null;
		dataOffsets = null;
		palettes = null;
		
		System.gc();
	}

	/**
	 * Returns a new image of the frame in its stored orientation, or null for a zero-sized frame
	 * or when decoding fails.
	 */
	public final Image getFrameImage(final int index) {
		int frame = index << 1;
		final int width = frameSizes[frame++] & 0xFF;
		final int height = frameSizes[frame] & 0xFF;
		if (width <= 0 || height <= 0) {
			return null;
		}

		if (!decodePixels(index, 0)) {
			return null;
		}
		return Image.createRGBImage(pixels, width, height, hasAlpha);
	}

	public final int getFrameParam(final int group, final int which) {
		// The second byte of the entry's 5-byte record.
		return frameEntries[(groupStarts[group] + which) * 5 + 1] & 0xFF;
	}

	public final int getGroupFlags(final int group) {
		return flags[group] & 0xFF;
	}

	/**
	 * bounds stay at -1 when the attachment index is out of range or its frame byte is not below
	 * frame; otherwise they get that frame's box in 8.8 fixed point.
	 */
	public final void getAttachBounds(final int[] bounds, final int group, final int which, int x, int y, final int frame,
			final int hitBoxIndex, final int flag) {
		bounds[3] = bounds[2] = bounds[1] = bounds[0] = -1;
		final int sizeIndex = (groupStarts[group] + which) * 5;
		final int finalFrame = frameEntries[sizeIndex] & 0xFF;
		// Bits 0xC0 of the fifth byte become index bits 8 and 9, e.g. low byte 0x05 with 0x40
		// gives 0x105.
		int i = finalFrame | ((frameEntries[sizeIndex + 4] & 0xC0) << 2);
		// Offsets are in pixels and shifted into 8.8; flag bit 1 mirrors x and bit 2 mirrors y, so
		// an entry dx of 3 moves x 0x1000 to 0x1300 unmirrored.
		if ((flag & 1) != 0) {
			x -= frameEntries[sizeIndex + 2] << 8;
		} else {
			x += frameEntries[sizeIndex + 2] << 8;
		}
		if ((flag & 2) != 0) {
			y -= frameEntries[sizeIndex + 3] << 8;
		} else {
			y += frameEntries[sizeIndex + 3] << 8;
		}

		final short num = boxOffsets[i];
		// A group with count 0 rejects every index.
		if (hitBoxIndex > boxCounts[i] - 1) {
			CalraRel.out.println("ERROR: attbox index out of range");

			return;
		}

		final int lim = (num + hitBoxIndex) << 2;
		if ((attBoxes[lim + 0] & 0xFF) < frame) {
			if ((flag & 1) != 0) {
				x -= attBoxes[lim + 1] << 8;
			} else {
				x += attBoxes[lim + 1] << 8;
			}
			if ((flag & 2) != 0) {
				y -= attBoxes[lim + 2] << 8;
			} else {
				y += attBoxes[lim + 2] << 8;
			}
			computeBounds(bounds, attBoxes[lim + 0] & 0xFF, x, y, flag);
		}
	}

	/**
	 * index selects the group and group the entry within it; the entry offset changes offsetX and
	 * offsetY only when flag has bit 0x20.
	 */
	public final void getFrameBounds(final int[] bounds, final int index, final int group, final int x, final int y,
			final int flag, int offsetX, int offsetY) {
		final int sizeIndex = (groupStarts[index] + group) * 5;
		int refFrame = frameEntries[sizeIndex] & 0xFF;
		int i = refFrame | ((frameEntries[sizeIndex + 4] & 0xC0) << 2);
		if ((flag & 0x20) != 0) {
			if ((flag & 1) != 0) {
				offsetX += frameEntries[sizeIndex + 2];
			} else {
				offsetX -= frameEntries[sizeIndex + 2];
			}
			if ((flag & 2) != 0) {
				offsetY += frameEntries[sizeIndex + 3];
			} else {
				offsetY -= frameEntries[sizeIndex + 3];
			}
		}
		computeRect(bounds, i, x, y, flag ^ (frameEntries[sizeIndex + 4] & 0x0F), offsetX, offsetY);
	}

	// computes a hit rectangle in 8.8 fixed point
	private void computeRect(final int[] bounds, final int index, final int x, final int y, final int flag,
			final int slot, final int maxSlot) {
		// Example: originX -2, w 8, slot 0 gives finalX 2 and a box from x-512 to x+1536;
		// mirrored, finalX is 6 and the box runs from x-1536 to x+512, the same box reflected
		// about x.
		int offset = index << 2;
		final byte originX = rects[offset++];
		final byte originY = rects[offset++];
		final int w = rects[offset++] & 0xFF;
		final int h = rects[offset] & 0xFF;
		int finalX;
		if ((flag & 1) != 0) {
			finalX = slot + (originX + w);
		} else {
			finalX = slot - originX;
		}
		int finalY;
		if ((flag & 2) != 0) {
			finalY = maxSlot + (originY + h);
		} else {
			finalY = maxSlot - originY;
		}
		bounds[0] = x - (finalX << 8);
		bounds[1] = y - (finalY << 8);
		bounds[2] = bounds[0] + (w << 8);
		bounds[3] = bounds[1] + (h << 8);
	}

	/**
	 * Anchors the frame size at the right or bottom edge when mirrored, so the box extends back
	 * from x or y.
	 */
	private void computeBounds(final int[] bounds, final int frame, final int x, final int y, final int flag) {
		final int index = frame << 1;
		final int width = (frameSizes[index + 0] & 0xFF) << 8;
		final int height = (frameSizes[index + 1] & 0xFF) << 8;
		if ((flag & 1) != 0) {
			bounds[0] = x - width;
			bounds[2] = x;
		} else {
			bounds[0] = x;
			bounds[2] = x + width;
		}
		if ((flag & 2) != 0) {
			bounds[1] = y - height;
			bounds[3] = y;
		} else {
			bounds[1] = y;
			bounds[3] = y + height;
		}
	}

	// draws one frame entry of a group together with its attachments
	public final void drawGroupFrame(final Graphics graphics, final int group, final int which, final int x, final int y,
			final int flag, int offsetX, int offsetY) {
		final int sizeIndex = (groupStarts[group] + which) * 5;
		final int refFrame = frameEntries[sizeIndex] & 0xFF;
		// i names a part group in boxCounts and boxOffsets, not a frame.
		final int i = refFrame | ((frameEntries[sizeIndex + 4] & 0xC0) << 2);
		if ((flag & 0x20) != 0) {
			if ((flag & 1) != 0) {
				offsetX += frameEntries[sizeIndex + 2];
			} else {
				offsetX -= frameEntries[sizeIndex + 2];
			}
			if ((flag & 2) != 0) {
				offsetY += frameEntries[sizeIndex + 3];
			} else {
				offsetY -= frameEntries[sizeIndex + 3];
			}
		}
		drawAttachments(graphics, i, x - offsetX, y - offsetY, flag ^ (frameEntries[sizeIndex + 4] & 0x0F), offsetX,
				offsetY);
	}

	/**
	 * Direct mode decodes with the flip applied to the pixels and draws with drawRGB; cached
	 * images stay unflipped and are drawn with a drawRegion transform.
	 */
	public final void drawPart(final Graphics graphics, final int frame, final int x, final int y, final int flag) {
		final int index = frame << 1;
		int width = frameSizes[index + 0] & 0xFF;
		int height = frameSizes[index + 1] & 0xFF;
		if (width <= 0 || height <= 0) {
			return;
		}
		Image image = null;
		if (renderMode != MODE_BLEND && renderMode != MODE_CLEAR) {
			// normal rendering
			if (imageCache != null) {
				if (paletteIndex < imageCache.length && imageCache[paletteIndex] != null) {
					image = imageCache[paletteIndex][frame];
				}
			}
			if (image == null) {
				if (!decodePixels(frame, flag)) {
					return;
				}
				graphics.drawRGB(pixels, 0, width, x, y, width, height, hasAlpha);
				return;
			}
		} else {
			// Each palette slot gets a span of frameSizes.length keys after cacheBase, matching
			// advanceCache; e.g. 10 frames, slot 1, base 40, frame 3 give key 63.
			final int key = frame + frameSizes.length * paletteIndex + cacheBase;
			if (imageCaches[renderMode][key] == null) {
				// cache image, evicting the oldest entry of this mode
				final int cursor = cacheCursors[renderMode];
				final short evicted = cacheKeys[renderMode][cursor];
				if (evicted >= 0) {
					imageCaches[renderMode][evicted] = null;
				}
				cacheKeys[renderMode][cursor] = (short) key;
				cacheCursors[renderMode] = (cacheCursors[renderMode] + 1) % cacheCapacities[renderMode];
				// Decoded without flip and always built with alpha, since the transform below
				// applies the flip.
				decodePixels(frame, 0);
				imageCaches[renderMode][key] = Image.createRGBImage(pixels, width, height, true);
			}
			image = imageCaches[renderMode][key];
		}
		if (image == null) {
			return;
		}
		// Maps to Sprite transforms: horizontal only is TRANS_MIRROR (2), vertical only
		// TRANS_MIRROR_ROT180 (1), both TRANS_ROT180 (3).
		int flip = 0;
		if ((flag & 1) != 0) {
			if ((flag & 2) != 0) {
				flip = 3;
			} else {
				flip = 2;
			}
		} else if ((flag & 2) != 0) {
			flip = 1;
		}
		width = image.getWidth();
		height = image.getHeight();
		
		if (clipEnabled) {
			// The scroll position is 8.8, and the window origin is rounded to a multiple of 16
			// toward zero; the visible window spans 192 by 208 pixels and wraps into a buffer of
			// that size.
			final int camX = -(GameScreen2.scrollX >> 8);
			final int camY = -(GameScreen2.scrollY >> 8);
			final int clipOffsetX = ((camX / 16 * 16));
			final int clipOffsetY = ((camY / 16 * 16));

			final int splitWidth = 96 * 2;
			final int splitHeight = 104 * 2;

			final int siX = (clipOffsetX % splitWidth);
			final int siY = (clipOffsetY % splitHeight);

			final int clipLimitX = clipOffsetX + splitWidth;
			final int clipLimitY = clipOffsetY + splitHeight;

			int left = clipOffsetX;
			if (clipOffsetX < x) {
				left = x;
			}
			int right;
			if ((right = x + width) > clipLimitX) {
				right = clipLimitX;
			}
			int top = clipOffsetY;
			if (clipOffsetY < y) {
				top = y;
			}
			int bottom;
			if ((bottom = y + height) > clipLimitY) {
				bottom = clipLimitY;
			}

			// Edges are mapped into buffer coordinates; a left edge ending up greater than the
			// right one means the sprite crosses the buffer's wrap, e.g. world 180 to 200 maps to
			// 180 and 8.
			final int croppedClipX0 = (left % splitWidth);
			final int croppedClipX1 = (right % splitWidth);
			final int croppedClipY0 = (top % splitHeight);
			final int croppedClipY1 = (bottom % splitHeight);

			// no intersection
			if (left > right || top > bottom) {
				return;
			}

			// case where image may split twice
			if (croppedClipX0 > croppedClipX1 && croppedClipY0 > croppedClipY1) {
				graphics.setClip(croppedClipX0, croppedClipY0, splitWidth - croppedClipX0, splitHeight - croppedClipY0);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth), (y % splitHeight), 0);

				graphics.setClip(0, 0, croppedClipX1, croppedClipY1);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth) - splitWidth,
						(y % splitHeight) - splitHeight, 0);

				graphics.setClip(croppedClipX0, 0, splitWidth - croppedClipX0, croppedClipY1);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth),
						(y % splitHeight) - splitHeight, 0);

				graphics.setClip(0, croppedClipY0, croppedClipX1, splitHeight - croppedClipY0);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth) - splitWidth, (y % splitHeight),
						0);

				return;
			}
			// case where image may split horizontally
			if (croppedClipX0 > croppedClipX1) {
				graphics.setClip(croppedClipX0, croppedClipY0, splitWidth - croppedClipX0, croppedClipY1 - croppedClipY0);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth), (y % splitHeight), 0);

				graphics.setClip(0, croppedClipY0, croppedClipX1, croppedClipY1 - croppedClipY0);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth) - splitWidth, (y % splitHeight),
						0);

				return;
			}

			// case when image may split vertically
			if (croppedClipY0 > croppedClipY1) {
				graphics.setClip(croppedClipX0, croppedClipY0, croppedClipX1 - croppedClipX0, splitHeight - croppedClipY0);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth), (y % splitHeight), 0);

				graphics.setClip(croppedClipX0, 0, croppedClipX1 - croppedClipX0, croppedClipY1);
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth), (y % splitHeight) - splitHeight, 0);

				return;
			}

			// clipOffsetX - siX is the start of the 192-wide period holding the window, so a
			// sprite starting before it is placed 192 to the left, e.g. window at 200 and x 190
			// draw at -2.
			graphics.setClip(croppedClipX0, croppedClipY0, croppedClipX1 - croppedClipX0, croppedClipY1 - croppedClipY0);
			if ((clipOffsetX - siX) > x && (clipOffsetY - siY) > y) {
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth) - splitWidth,
						(y % splitHeight) - splitHeight, 0);

				return;
			}

			if ((clipOffsetX - siX) > x) {
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth) - splitWidth, (y % splitHeight),
						0);

				return;
			}

			if ((clipOffsetY - siY) > y) {
				graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth), (y % splitHeight) - splitHeight,
						0);

				return;
			}

			graphics.drawRegion(image, 0, 0, width, height, flip, (x % splitWidth), (y % splitHeight), 0);

			return;
		}
		// Without clipping the sprite is drawn at screen coordinates as given.
		graphics.drawRegion(image, 0, 0, width, height, flip, x, y, 0);
	}

	public final void drawAttachments(final Graphics graphics, final int group, final int x, final int y,
			final int flag, final int offsetX, final int offsetY) {
		// Records are drawn in order, so later ones paint over earlier ones; a count of 0 draws
		// nothing.
		final int numAttPoints = boxCounts[group] & 0xFF;
		for (int a = 0; a < numAttPoints; a++) {
			drawAttachment(graphics, group, a, x, y, flag, offsetX, offsetY);
		}
	}

	private void drawAttachment(final Graphics graphics, final int group, final int which, final int x, final int y,
			final int flag, final int offsetX, final int offsetY) {
		// Addition binds tighter than the shift, so this is (start + which) * 4.
		final int index = boxOffsets[group] + which << 2;
		final int f = attBoxes[index + 3] & 0xFF;
		final int frame = attBoxes[index + 0] & 0xFF;
		final int i = frame | ((f & 0xC0) << 2);

		int drawX;
		if ((flag & 1) != 0) {
			drawX = x - attBoxes[index + 1];
		} else {
			drawX = x + attBoxes[index + 1];
		}
		int drawY;
		if ((flag & 2) != 0) {
			drawY = y - attBoxes[index + 2];
		} else {
			drawY = y + attBoxes[index + 2];
		}

		// bit 4 marks a nested attachment group instead of a single part
		if ((f & 0x10) != 0) {
			drawAttachments(graphics, i, drawX, drawY, flag ^ (f & 0x0F), offsetX, offsetY);
			return;
		}
		// When mirrored, the offset marks the part's far edge, so its size is subtracted to get
		// the top-left: x 50, dx 10, width 16 gives 24 to 40, the mirror of 60 to 76.
		if ((flag & 1) != 0) {
			drawX -= frameSizes[(i << 1) + 0] & 0xFF;
		}
		if ((flag & 2) != 0) {
			drawY -= frameSizes[(i << 1) + 1] & 0xFF;
		}
		// The record's low nibble toggles flip bits relative to the parent's.
		drawPart(graphics, i, drawX, drawY, flag ^ (f & 0x0F));
	}

	// decodes a frame into the shared pixel buffer, optionally mirrored
	private boolean decodePixels(final int frame, final int flip) {
		// Returns false without pixel data or palette; otherwise fills the first width*height
		// entries of pixels.
		if (pixelData == null) {
			return false;
		}
		if (dataOffsets == null) {
			return false;
		}
		final int index = frame << 1;
		final int width = frameSizes[index + 0] & 0xFF;
		final int height = frameSizes[index + 1] & 0xFF;
		final int[] out = pixels;
		// With per-frame palettes the frame's slot indexes palettes directly instead of
		// paletteIndex.
		int[] palette = palettes[paletteIndex];
		if ((options & 4) != 0) {
			palette = palettes[framePalette[frame]];
		}

		if (palette == null) {
			return false;
		}
		hasAlpha = false;
		final byte[] data = pixelData;
		int pos = dataOffsets[frame] & 0xFFFF;
		int count = 0;
		final int total = width * height;
		switch (format) {
		// Each byte holds a color index in its mask bits and a run in the bits above, giving run+1
		// pixels: mask 15 and byte 0x23 yield three pixels of color 3.
		case 0x64F0: {
			int shift = 0;
			try {
				while ((mask & 1 << shift) != 0) {
					++shift;
				}
				while (count < total) {
					final int value = 0xFF & data[pos++];
					final int color = palette[value & mask];
					int run = value >> shift;
					while (run-- >= 0) {
						out[count++] = color;
					}
					if ((color & 0xFF000000) != 0xFF000000) {
						hasAlpha = true;
					}
				}
				break;
			} catch (final Exception ex) {
				ex.printStackTrace();
				break;
			}
		}
		// Two 4-bit indices per byte, high nibble first.
		case 0x1600: {
			while (count < total) {
				out[count++] = palette[data[pos] >> 4 & 0xF];
				out[count++] = palette[data[pos] & 0xF];
				++pos;
			}
			break;
		}
		// Bytes above 127 are a run of value-128 pixels in the color named by the next byte, e.g.
		// 0x85 0x07 gives five pixels of color 7; lower bytes are single indices.
		case 0x27F1: {
			while (count < total) {
				final int value = 0xFF & data[pos++];
				int color;
				if (value > 127) {
					color = palette[0xFF & data[pos++]];
					for (int a = value - 128; a > 0; --a) {
						out[count++] = color;
					}
				} else {
					color = palette[value];
					out[count++] = color;
				}
				if ((color & 0xFF000000) != 0xFF000000) {
					hasAlpha = true;
				}
			}
			break;
		}
		}
		// Swaps the halves of each row, leaving the middle column of odd widths in place; the next
		// block swaps whole rows top to bottom.
		if ((flip & 1) != 0) {
			final int size = width * height;
			final int half = width >> 1;
			for (int j = 0; j < size; j += width) {
				for (int k = 0, mirror = width - 1; k < half; ++k, --mirror) {
					final int tmp = out[j + k];
					out[j + k] = out[j + mirror];
					out[j + mirror] = tmp;
				}
			}
		}
		if ((flip & 2) != 0) {
			int row = 0;
			int top = 0;
			int bottom = width * (height - 1);
			while (row < height >> 1) {
				for (int k = 0; k < width; k++) {
					final int tmp = out[top + k];
					out[top + k] = out[bottom + k];
					out[bottom + k] = tmp;
				}
				row++;
				top += width;
				bottom -= width;
			}
		}
		// The two run formats already set hasAlpha while decoding, so only the other formats are
		// scanned here.
		if (format != 0x27F1 && format != 0x64F0) {
			for (int l = 0, length = width * height; l < length; ++l) {
				if ((out[l] & 0xFF000000) != 0xFF000000) {
					hasAlpha = true;
					break;
				}
			}
		}
		return true;
	}

	// capacity 0 frees the cache of a mode, -1 keeps its current capacity
	public static void resetCache(final int mode, final int capacity) {
		// Otherwise the arrays are rebuilt when missing or when a new positive capacity differs;
		// -1 with existing arrays only empties them.
		if (capacity == 0) {
			imageCaches[mode] = null;
			cacheKeys[mode] = null;
			cacheCounts[mode] = 0;
			cacheCursors[mode] = 0;
			cacheCapacities[mode] = 0;
		} else {
			if (imageCaches[mode] == null || cacheKeys[mode] == null || cacheCapacities[mode] != capacity
					&& capacity != -1) {
				if (capacity > 0) {
					cacheCapacities[mode] = capacity;
				}
				cacheKeys[mode] = new short[cacheCapacities[mode]];
				cacheCursors[mode] = 0;
				// Images are indexed by key, so the array is sized by all keys reserved through
				// advanceCache, while the ring of keys is sized by capacity.
				imageCaches[mode] = new Image[cacheCounts[mode]];
			}
			for (int a = 0; a < imageCaches[mode].length; a++) {
				imageCaches[mode][a] = null;
			}
			for (int a = 0; a < cacheKeys[mode].length; a++) {
				// -1 marks an empty ring slot that drawPart skips when evicting.
				cacheKeys[mode][a] = -1;
			}
		}
	}

	// reserves cache slots for this sheet's frames in the current render mode
	public final void advanceCache() {
		// Needs parse first; e.g. 2 variants and 10 frames reserve 40 keys and grow the ring by
		// 40, and must precede resetCache so the image array covers them.
		cacheBase = cacheCounts[renderMode];
		cacheCounts[renderMode] += cellCount * frameSizes.length;
		cacheCapacities[renderMode] += cellCount * frameSizes.length;
	}

	static {
		CalraRel.classLoaded("bi");

		pixels = new int[128 * 64];
		counter = 0;
		cacheMode = MODE_BLEND;
		imageCaches = new Image[MODE_COUNT][];
		cacheKeys = new short[MODE_COUNT][];
		cacheCounts = new int[MODE_COUNT];
		cacheCursors = new int[MODE_COUNT];
		cacheCapacities = new int[MODE_COUNT];
	}

	/**
	 * Repeats the static initializer, restoring defaults and dropping all cached images.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bi");

		pixels = new int[128 * 64];
		counter = 0;
		cacheMode = MODE_BLEND;
		imageCaches = new Image[MODE_COUNT][];
		cacheKeys = new short[MODE_COUNT][];
		cacheCounts = new int[MODE_COUNT];
		cacheCursors = new int[MODE_COUNT];
		cacheCapacities = new int[MODE_COUNT];
	}

	/**
	 * Nulls every static; decoding and cached drawing then need staticClinitSuperClone first.
	 */
	public static void staticSuperCleaningRoutine() {
		pixels = null;
		hasAlpha = false;
		counter = 0;
		cacheMode = 0;
		imageCaches = null;
		cacheKeys = null;
		cacheCounts = null;
		cacheCursors = null;
		cacheCapacities = null;
	}
}
