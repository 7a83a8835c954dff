/*
 * A full-screen Canvas base class that runs a frame loop. keyPressed and keyReleased record bit
 * masks, and update(), called once per frame, turns them into numbered events for a menu (mode 1)
 * or a scrolling text box (mode 2) and passes them to the subclass through onEvent. Text is first
 * laid out by layoutText into a line table, which drawText then paints. The class also plays music
 * through MMAPI players built from blobs in one resource, and reads length-prefixed data from a
 * single shared stream that must be opened before reading and closed after. It keeps one save
 * record in a record store, and subclasses supply the drawing, readiness and event handlers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen2 extends Canvas implements PlayerListener, ResourceTables {
	
	public String[] strings = null;
	boolean ready = false;

	private static final int[] softKeySide;

	public static final int[] dirKeys;

	private static int[] padArrowMasks;
	private static int[] padDigitMasks;

	private static int[][] comboSeqs;

	public int screenWidth;
	public int screenHeight;
	public int halfWidth;
	public int halfHeight;

	/**
	 * Caches the canvas size and its halves. sizeChanged is empty here, so this must be called
	 * again after a size change.
	 */
	public final void updateSize() {
		int width = getWidth();
		int height = getHeight();
		screenWidth = width;
		screenHeight = height;
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
	}

	public long timestamp;

	public GameScreen2(Display display) {
		setFullScreenMode(true);
	}

	public final void clipToScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public boolean acceptingInput;
	public boolean showingOverlay;

	/**
	 * While the pause overlay is up, only drawOverlay runs.
	 */
	public void paint(Graphics g) {
		if (showingOverlay) {
			drawOverlay(g);
			return;
		}
		drawScreen(g);
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the frame is on screen when this
	 * returns.
	 */
	public final void flush() {
		Thread.yield();
		repaint();
		serviceRepaints();
	}

	public abstract void drawScreen(Graphics g);

	public abstract void drawOverlay(Graphics g);

	/**
	 * This is 0 after clearMode, 1 after setItems or setItem, and 2 after setText; update() reads
	 * it to decide what up, down and the soft keys do.
	 */
	public int mode;

	public final void clearMode() {
		mode = 0;
	}

	public int menuId;
	public int menuRows;
	public int cursor;
	public int[] itemValues;

	/**
	 * Walks the line table from layoutText, starting at index 2 with four ints per line, and stops
	 * at a negative width. numLines caps the total characters drawn, so a smaller count draws only
	 * a prefix of the text; a negative value draws all of it. With clip set, lines wholly above
	 * the clip are skipped and the first line starting below it ends drawing. Style 1 centres each
	 * line on x by subtracting half its width.
	 */
	public static void drawText(Graphics g, BitmapFont font, String str, int[] lines, int numLines, int x, int y,
								int style, boolean clip) {
		int clipTop = 0;
		int clipBottom = 0;
		if (clip) {
			clipTop = g.getClipY();
			clipBottom = clipTop + g.getClipHeight();
		}
		if (numLines < 0)
			numLines = str.length();
		int lineIdx = 2;
		int remaining = numLines;
		while (remaining > 0 && lineIdx < lines.length) {
			int lineWidth = lines[lineIdx++];
			int lineTop = y + lines[lineIdx++];
			if (lineWidth < 0)
				break;
			int srcStart = lines[lineIdx++];
			int srcLen = lines[lineIdx++];
			if (srcLen > remaining)
				srcLen = remaining;
			if (clip) {
				if (lineTop + font.lineHeight < clipTop)
					continue;
				if (lineTop >= clipBottom)
					return;
			}
			int drawX = style == 1 ? x - (lineWidth >> 1) : x;
			font.drawChars(g, str.substring(srcStart, srcStart + srcLen).toCharArray(), drawX, lineTop, 20);
			remaining -= srcLen;
		}
	}

	// Fills hint with the text layout: [0] widest line, [1] bottom of the last line,
	// then width, y, start and length of each line, closed by -1.
	public static int[] layoutText(BitmapFont font, String str, int x, int[] hint) {
		// The hint array is filled and returned, so it must hold 2 slots, plus 4 per line, plus
		// the terminator.
		int[] output = hint;
		int outIdx = 2;
		char[] buf = str.toCharArray();
		boolean flush = false;
		boolean nextLine = false;
		boolean newLine = false;
		int flushAt = 0;
		int nextStart = 0;
		int flushTo = 0;
		int bestEnd = 0;
		int bestWidth = 0;
		int lineWidth = 0;
		int maxWidth = 0;
		int mask = 0;
		int lineY = 0;
		int pos = 0;
		// flushAt is the current line's start, bestEnd is the last non-space character seen, and
		// flushTo is the end of the word before the last space, which is the preferred break. A
		// flush pass writes one line and then rewinds pos to the next line's start, so those
		// characters are measured afresh.
		for (;;) {
			if (flush) {
				flush = false;
				// With no space on the line to break at, the line ends just before pos and splits
				// the word; for example, with x of 30 and a 40-pixel word, the characters before
				// the one that overflowed form the line.
				boolean forceBreak = flushTo <= flushAt;
				if (forceBreak) {
					flushTo = pos - 1;
					nextStart = pos;
				}
				output[outIdx++] = bestWidth;
				output[outIdx++] = lineY;
				output[outIdx++] = flushAt;
				output[outIdx++] = flushTo + 1 - flushAt;
				flushAt = nextStart;
				if (bestWidth > maxWidth)
					maxWidth = bestWidth;
				mask = lineY + font.lineHeight;
				lineY += font.charStride;
				newLine = true;
				continue;
			}
			if (newLine) {
				newLine = false;
				pos = flushAt;
				lineWidth = 0;
				bestWidth = 0;
			}
			if (nextLine) {
				output[0] = maxWidth;
				output[1] = mask;
				output[outIdx] = -1;
				return output;
			}
			char ch = buf[pos];
			if (flushAt != pos) {
				lineWidth += font.spacing;
			}
			// A tag after text ends the current line. A tag at the line start is skipped up to its
			// '>', and one spelled brk also adds an extra line of gap.
			if (ch == '<') {
				if (flushAt < pos) {
					flush = true;
					nextStart = pos;
					flushTo = bestEnd;
					bestWidth = lineWidth;
					continue;
				} else {
					if ((new String(buf, pos + 1, 3)).equals("brk")) {
						lineY += font.charStride;
					}
					while (buf[pos] != '>') {
						pos++;
					}
					flushAt = pos + 1;
				}
			} else if (ch == ' ') {
				if (flushTo != bestEnd) {
					flushTo = bestEnd;
					bestWidth = lineWidth - font.spacing;
				}
				if (flushAt == pos) {
					flushAt++;
					flushTo = flushAt;
				} else {
					lineWidth += font.spaceWidth;
				}
			} else {
				bestEnd = pos;
				int glyphW = font.charWidth(ch);
				lineWidth += glyphW;
				// An x of zero or less turns off wrapping, so only tags and the end of the text
				// split lines.
				if (x > 0 && lineWidth > x) {
					flush = true;
					nextStart = flushTo + 1;
					if (flushTo <= flushAt) {
						bestWidth = lineWidth - glyphW;
					}
					continue;
				}
			}
			pos++;
			// Reaching the end queues a final flush, after which the nextLine branch writes the
			// totals and terminator.
			if (pos >= buf.length) {
				flush = true;
				nextLine = true;
				flushTo = bestEnd;
				bestWidth = lineWidth;
			}
		}
	}

	/**
	 * Enters menu mode with no row selected. From -1, the first down press gives row 0, while an
	 * up press gives -2, which wraps to the last row.
	 */
	public final void setItems(int menu, int items[], int rows) {
		menuId = menu;
		itemValues = items;
		menuRows = rows;
		cursor = -1;
		mode = 1;
	}

	protected void sizeChanged(int newWidth, int newHeight) {
	}

	public final void setItem(int idx, int value) {
		itemValues[idx] = value;
		mode = 1;
	}

	public int textId;
	private BitmapFont font;
	private int[] textRuns;

	public int textHeight;
	private int textWidth;
	public int viewHeight;
	private int scrollPos;
	private int scrollDelay;
	private int scrollOffset;

	private String text;

	/**
	 * Lays msg out at targetWidth into kind and shows at most measureSpacing(11) pixels of it,
	 * starting at the top. kind[1] is the laid-out height that layoutText writes.
	 */
	public final void setText(int id, BitmapFont font, String msg, int[] kind, int targetWidth, int rollOverride) {
		textId = id;
		this.font = font;
		text = msg;
		textRuns = layoutText(font, msg, targetWidth, kind);
        textWidth = targetWidth;
		int defaultHeight = font.measureSpacing(11);
		viewHeight = kind[1] < defaultHeight ? kind[1] : defaultHeight;
		scrollPos = 0;
		int totalHeight = kind[1];
		textHeight = totalHeight;
		scrollOffset = 0;
		mode = 2;
	}

	/**
	 * Draws the text centred in the box, shifted up by the visible scroll position scrollPos -
	 * scrollOffset. The clip lets drawText skip lines outside the box.
	 */
	public final void drawTextArea(Graphics g, int startX, int startY, int v2) {
		g.setClip(startX, startY, textWidth, viewHeight);
		int centerX = startX + (textWidth >> 1);
		drawText(g, font, text, textRuns, -1, centerX, startY + scrollOffset - scrollPos, 1, true);
	}

	/**
	 * Bit 1 means there is text above the view; bit 2 means there is text below it.
	 */
	private int scrollFlags() {
		int flags = 0;
		if (scrollPos > 0) {
			flags = 1;
		}
		if (scrollPos + viewHeight < textHeight) {
			flags |= 2;
		}
		return flags;
	}

	/**
	 * Maps a fraction onto the scroll range. For example, with textHeight 200 and viewHeight 80,
	 * setScroll(1, 2) gives 60 plus any running slide offset, so the visible position is exactly
	 * 60. denominator must not be zero.
	 */
	public final void setScroll(int numerator, int denominator) {
		scrollPos = (numerator * (textHeight - viewHeight)) / denominator + scrollOffset;
	}

	/**
	 * Returns the position actually shown, leaving out any part of a slide still being eased in.
	 */
	public final int getScroll() {
		return scrollPos - scrollOffset;
	}

	private boolean hidden;

	public void hideNotify() {
		hidden = true;
	}

	public abstract boolean isReady();

	private boolean resumePending;

	/**
	 * Only flags the resume; update() restarts the music and drops the overlay on its next call.
	 */
	public final void resume() {
		ready = false;
		resumePending = true;
	}

	public abstract void onShow();

	public abstract void onTick();

	/**
	 * Must be called once per frame, and the order matters. A pending hide is handled first, then
	 * a resume, and while the overlay is up the frame stops there, so no tick or key handling
	 * runs. Otherwise each pressed key bit is handled once and cleared, then any pending soft key,
	 * then held keys for text scrolling. At most one event, the last one set, reaches onEvent.
	 */
	public final void update() {
		if (hidden) {
			if (isReady()) {
				// A looping track is noted in resumeAfter before stopPlayer clears resumeTrack, so
				// the resume step can restart it.
				resumeAfter = resumeTrack >= 0;
				stopPlayer();
				clearInput();
				onShow();
				showingOverlay = true;
			}
			hidden = false;
		}
		if (resumePending) {
			if (resumeAfter) {
				startPlayer();
			}
			showingOverlay = false;
			resumePending = false;
		}
		if (showingOverlay) {
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		if (scrollDelay >= 0) {
			scrollDelay--;
		}
		onTick();
		int event = -1;
		int param = 0;
		// mask runs through bits 0 to 30; shifting past bit 30 makes it negative, which ends the
		// loop.
		for (int mask = 1; mask > 0; mask <<= 1) {
			if ((pressedKeys & mask) != 0) {
				// 0x400 is what mapKey gives for UP and the '2' key. In a menu the cursor wraps;
				// in text one line is scrolled, and scrollDelay holds off held-key scrolling for
				// three frames.
				if ((mask & 0x400) > 0) {
					if (mode == 1) {
						cursor--;
						event = 0;
						if (cursor < 0) {
							cursor = menuRows - 1;
						}
					} else if (mode == 2 && (scrollFlags() & 1) > 0 && scrollOffset == 0) {
						scrollPos -= font.charStride;
						scrollDelay = 3;
						event = 10;
					}
				}
				// 0x800 is DOWN and '8'. In text, event 11 is still sent while a slide is running,
				// but the text does not move further.
				if ((mask & 0x800) > 0) {
					if (mode == 1) {
						cursor++;
						event = 1;
						if (cursor >= menuRows) {
							cursor = 0;
						}
					} else if (mode == 2) {
						if ((scrollFlags() & 2) > 0) {
							if (scrollOffset == 0) {
								scrollPos += font.charStride;
								scrollDelay = 3;
							}
							event = 11;
						}
					}
				}
				// 0x1000 and 0x2000 are LEFT/'4' and RIGHT/'6'; they only raise events 2 and 3,
				// with the cursor, in a menu.
				if ((mask & 0x1000) > 0) {
					if (mode == 1) {
						event = 2;
						param = cursor;
					}
				}
				if ((mask & 0x2000) > 0) {
					if (mode == 1) {
						event = 3;
						param = cursor;
					}
				}
				// FIRE and '5' act as the left soft key.
				if ((mask & 0x4000) > 0) {
					pendingKey = softKeys[0];
				}
				if ((mask & softKeyMasks[0]) > 0) {
					pendingKey = softKeys[0];
				}
				if ((mask & softKeyMasks[1]) > 0) {
					pendingKey = softKeys[1];
				}
				// Checks each combo sequence against this key. A match advances that sequence's
				// index, and a full match raises event 20 with the sequence number. Any other key,
				// or completing the sequence, resets the index to the start.
				int i = 1;
				while (pressedKeys != 0) {
					if (--i < 0) {
						break;
					}
					int[] seq = comboSeqs[i];
					int c = comboIndex[i];
					if ((mask & seq[c]) > 0) {
						c++;
						if (c == seq.length) {
							event = 20;
							param = i;
						} else {
							comboIndex[i]++;
							continue;
						}
					}
					comboIndex[i] = 0;
				}
				// The subclass sees every pressed bit, whatever event that bit also caused.
				onKeyMask(mask);
				pressedKeys &= ~mask;
			}
		}
		if (pendingKey >= 0) {
			// A key whose soft-key side has been disabled is dropped.
			int ch = softKeySide[pendingKey];
			if (!softKeyEnabled[ch]) {
				pendingKey = -1;
			}
		}
		if (pendingKey >= 0) {
			// pendingKey is a soft-key id used here as a bit. In a menu, ids 0 and 2 raise event 5
			// with the cursor, id 1 raises 6, and ids 3 to 5 raise 7. In text, only ids 3 to 5
			// count (event 12); any other mode forwards the id as event 30.
			int mask = 1 << pendingKey;

			if (mode == 1) {
				if ((mask & 5) > 0) {
					event = 5;
					param = cursor;
				} else if ((mask & 2) > 0) {
					event = 6;
					param = menuId;
				} else if ((mask & 56) > 0) {
					event = 7;
					param = menuId;
				}
			} else if (mode == 2) {
				if ((mask & 56) > 0) {
					event = 12;
					param = textId;
				}
			} else {

				event = 30;
				param = pendingKey;
			}
			// Handling a soft key discards any other presses still latched this frame.
			pressedKeys = 0;
			pendingKey = -1;
		}
		// In text mode, held up or down keeps scrolling once scrollDelay runs out. Each step moves
		// scrollPos and scrollOffset together, so nothing moves on screen until the offset eases
		// away below.
		for (int mask = 1; mask > 0; mask <<= 1) {
			if ((heldKeys & mask) != 0) {
				if (mode == 2) {
					if ((mask & 0x400) > 0 && scrollDelay <= 0) {
						if ((scrollFlags() & 1) > 0) {
							if (scrollOffset >= -6) {
								scrollPos -= font.charStride;
								scrollOffset -= font.charStride;
							}
						}
					}
					if ((mask & 0x800) > 0 && scrollDelay <= 0) {
						if ((scrollFlags() & 2) > 0) {
							if (scrollOffset <= 6) {
								scrollPos += font.charStride;
								scrollOffset += font.charStride;
							}
						}
					}
				}
			}
		}
		// The offset eases toward zero by 6 pixels per frame, so a 12-pixel step shows over two
		// frames, and the scroll event is raised meanwhile.
		if (scrollOffset > 0) {
			scrollOffset -= 6;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			event = 11;
		}
		if (scrollOffset < 0) {
			scrollOffset += 6;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			event = 10;
		}
		if (event >= 0) {
			onEvent(event, param);
		}
	}

	public abstract void onEvent(int event, int param);

	public abstract void onKeyMask(int mask);

	/**
	 * While the overlay is shown, only mask 1 (the '0' key) resumes; otherwise presses are ignored
	 * until acceptingInput is set. pressedKeys latches each press until update consumes it, even
	 * if the key has already been released.
	 */
	public void keyPressed(int keyCode) {
		int mask = mapKey(keyCode);
		if (showingOverlay) {
			if (mask == 1) {
				resume();
			}
			return;
		}
		if (!acceptingInput) {
			return;
		}

		heldKeys |= mask;
		pressedKeys |= mask;
	}

	public void keyReleased(int keyCode) {
		int mask = mapKey(keyCode);

		heldKeys &= ~mask;
	}

	/**
	 * Digits map to a digit bit, and '2', '4', '5', '6' and '8' also carry the matching UP, LEFT,
	 * FIRE, RIGHT or DOWN bit; for example, '2' gives 1028 = 1024 | 4. Other codes go through
	 * getGameAction, then through a list of codes that map to the two soft-key bits. Anything else
	 * gives 0.
	 */
	private int mapKey(int keyCode) {
		if (keyCode == -6) {
			return 32768;
		}
		if (keyCode == -7) {
			return 65536;
		}
		switch (keyCode) {
		case '0':
			return 1;
		case '1':
			return 2;
		case '2':
			return 1028;
		case '3':
			return 8;
		case '4':
			return 4112;
		case '5':
			return 16416;
		case '6':
			return 8256;
		case '7':
			return 128;
		case '8':
			return 2304;
		case '9':
			return 512;
		}
		switch (getGameAction(keyCode)) {
		case UP: {
			return 1024;
		}
		case DOWN: {
			return 2048;
		}
		case LEFT: {
			return 4096;
		}
		case RIGHT: {
			return 8192;
		}
		case FIRE: {
			return 16384;
		}
		}
		switch (keyCode) {
		case 21:
		case 57345:
		case -1:
		case -6: {
			return 32768;
		}
		case -22:
		case 57346:
		case -4:
		case -7:
		case 22:
		case -203: {
			return 65536;
		}
		case -202:
		case -21: {
			return 32768;
		}
		}
		return 0;
	}

	private int[] comboIndex = new int[1];

	/**
	 * heldKeys follows the keys currently down, while pressedKeys keeps each press until update
	 * handles it.
	 */
	private int heldKeys;
	private int pressedKeys;
	public int pendingKey = -1;

	/**
	 * Returns a direction index from 0 to 7 in dirKeys order, or -1. Either the held arrow bits
	 * (15360 keeps the four of them) or the held digit bits (990) must equal one table entry
	 * exactly; for example, UP with LEFT held gives 5120, which is index 4. Indices are tried from
	 * 7 down, and the first match wins.
	 */
	public final int getPressedButton() {
		int best = -1;
		for (int i = 8; --i >= 0;) {
			if ((heldKeys & 15360) == padArrowMasks[i] || (heldKeys & 990) == padDigitMasks[i]) {
				best = i;
				break;
			}
		}
		return best;
	}

	public final void clearInput() {
		pressedKeys = 0;
		heldKeys = 0;
		pendingKey = -1;
	}

	/**
	 * The key ids shown on the left (index 0) and right soft keys, with -1 for none.
	 */
	private int[] softKeys = new int[] { -1, -1 };
	private boolean[] softKeyEnabled = new boolean[] { true, true };

	private static final int[] softKeyMasks;
	
	public final void resetSoftKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
		softKeyEnabled[0] = true;
		softKeyEnabled[1] = true;
	}

	/**
	 * softKeySide picks the side, so a later key on the same side replaces the earlier one.
	 */
	public final void setSoftKey(int key) {
		int side = softKeySide[key];
		softKeys[side] = key;
	}

	public final int getSoftKey(int side) {
		return softKeys[side];
	}

	public final boolean hasSoftKey() {
		return softKeys[0] >= 0 || softKeys[1] >= 0;
	}

	private static final String[] mimeTypes;

	private String mimeType;
	private byte[][] midiData;
	private Player[] players;
	private Player player;
	private int currentTrack = -1;
	private int loopCount;
	private int resumeTrack = -1;
	public int volume = 100;
	public boolean soundEnabled = true;

	private int cooldown;
	private boolean resumeAfter;

	/**
	 * Reads 11 length-prefixed blobs from /s.bin and builds a player for each, using the first
	 * MIME type. If the platform rejects one, mimeType becomes null and loading stops there, which
	 * later makes every play call return at once. An IOException is rethrown.
	 */
	public final void loadMusic() {
		openResource("/s.bin");
		int count = 11;
		int bi = 0;
		if (players == null) {
			players = new Player[count];
		}
		if (midiData == null) {
			midiData = new byte[count][];
		}
		mimeType = mimeTypes[0];
		int i = count;
		while (--i >= 0) {
			byte[] b = readBytes();
			midiData[bi] = b;
			try {
				players[bi] = Manager.createPlayer(new ByteArrayInputStream(midiData[bi]), mimeType);
				bi++;
				continue;
			} catch (MediaException e) {
				mimeType = null;
			} catch (IOException e) {
				throw rethrow(e);
			}
			break;
		}
		closeResource();
	}

	public final void playTrack(int track) {
		startTrack(track, 1);
	}

	/**
	 * cooldown allows one start per frame, and asking for the track that is already looping does
	 * nothing.
	 */
	public final void startTrack(int track, int loops) {
		if (cooldown > 0) {
			return;
		}
		if (resumeTrack == track) {
			return;
		}
		if (track < 0 || mimeType == null) {
			return;
		}
		prepareTrack(track, loops);
		if (player == null) {
			return;
		}
		startPlayer();
		cooldown = 1;
	}

	/**
	 * A loops value of 0 becomes -1, which MMAPI setLoopCount treats as endless. A player already
	 * prefetched for the same track is reused untouched; the same track in another state is
	 * stopped and prefetched again, while a different track releases the current player first.
	 * Volume is only set for values 1 to 99. Media, IO and state errors end the call without
	 * rethrowing.
	 */
	private void prepareTrack(int track, int loops) {
		if (midiData == null) {
			return;
		}
		if (track < 0 || mimeType == null) {
			return;
		}
		if (loops == 0) {
			loops--;
		}

		try {
			boolean ok = false;
			if (player != null && track == currentTrack && player.getState() == Player.PREFETCHED) {
				ok = true;
			}

			if (!ok) {
				if (player != null && currentTrack == track) {
					stopPlayer();
				} else {
					releasePlayer();
					if (players[track] == null) {
						player = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), mimeType);
					} else {
						player = players[track];
					}
				}
				if (player == null) {
					return;
				}
				players[track] = player;
				currentTrack = track;
				if (player.getState() == Player.UNREALIZED) {
					player.realize();
				}
				if (player.getState() == Player.REALIZED) {
					player.prefetch();
				}
				player.setLoopCount(loops);

				if (volume > 0 && volume < 100) {
					VolumeControl ctrl = null;
					Control[] controls = ((Controllable) player).getControls();
					int i = controls.length;
					while (--i >= 0) {
						if (controls[i] instanceof VolumeControl) {
							ctrl = (VolumeControl) controls[i];
							break;
						}
					}
					if (ctrl != null)
						ctrl.setLevel(volume);
				}
				loopCount = loops;
			}
		} catch (IOException e) {
			return;
		} catch (IllegalStateException e) {
			return;
		} catch (MediaException e) {
			return;
		}
	}

	/**
	 * A volume of 0 means nothing starts. An endless track is recorded in resumeTrack; update()
	 * uses this to restart it after the canvas is hidden, and startTrack uses it to skip a repeat
	 * request.
	 */
	public final void startPlayer() {
		if (volume == 0) {
			return;
		}
		if (player == null) {
			prepareTrack(currentTrack, loopCount);
		}

		if (player == null || player.getState() == Player.STARTED) {
			return;
		}
		if (player.getState() != Player.PREFETCHED) {
			prepareTrack(currentTrack, loopCount);
		}
		if (loopCount < 0) {
			resumeTrack = currentTrack;
		} else {
			resumeTrack = -1;
		}
		try {
			player.start();
		} catch (IllegalStateException e) {
			resumeTrack = -1;
		} catch (MediaException e) {
			resumeTrack = -1;
		}
	}

	/**
	 * Stops and deallocates the current player, closing it as well only when its cache slot is
	 * empty. Afterwards player is null, so the next start prepares a player again.
	 */
	public final void releasePlayer() {
		if (player == null) {
			return;
		}
		boolean temp = players[currentTrack] == null;

		stopPlayer();
		try {
			player.deallocate();
			if (temp) {
				player.close();
			}
		} catch (IllegalStateException e) {
		}
		player = null;
	}

	/**
	 * Clearing resumeTrack first means a stopped loop is not restarted by the next resume unless
	 * update saved it beforehand.
	 */
	private void stopPlayer() {
		if (player == null) {
			return;
		}
		try {
			resumeTrack = -1;
			player.stop();
		} catch (IllegalStateException e) {
		} catch (MediaException e) {
		}
	}

	public final void stopMusic() {
		stopPlayer();
	}

	public void playerUpdate(Player p, String event, Object eventData) {

	}

	private DataInputStream stream;

	/**
	 * The lookup uses the String class, so path must be absolute. The opened stream is shared by
	 * every read method; if nothing is found, the previous stream stays in place.
	 */
	public final DataInputStream openResource(String path) {
		InputStream is = path.getClass().getResourceAsStream(path);
		if (is != null) {
			stream = new DataInputStream(is);
		}
		return stream;
	}

	/**
	 * Also drops the reference and runs the garbage collector, so loaded data can be freed.
	 */
	public final void closeResource() {
		try {
			if (stream != null) {
				stream.close();
			}
			stream = null;
			System.gc();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Skips count length-prefixed blocks by reading them.
	 */
	public final void skipBlocks(int count) {
		int c = count;
		while (--c >= 0) {
			readBytes();
		}
	}

	/**
	 * Reads as many bytes as available() reports and leaves the stream open for closeResource.
	 */
	public final byte[] readResource(String path) {
		try {
			openResource(path);
			int size = stream.available();
			byte[] b = new byte[size];
			readFully(b);
			return b;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final int readByte() {
		try {
			return stream.read();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final int readInt() {
		try {
			return stream.readInt();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final Image readImage() {
		byte[] data = readBytes();
		int len = data.length;
		return Image.createImage(data, 0, len);
	}

	public final SpriteSheet readSprite(int panelWidth, int panelHeight) {
		Image spriteImage = readImage();
		return new SpriteSheet(spriteImage, panelWidth, panelHeight);
	}

	/**
	 * Reads an int count and then that many UTF strings. Any exception is swallowed and arr is
	 * returned as it stands, or null if the count could not be read.
	 */
	public String[] readStrings(String path) {
		String[] arr = null;
		try {
			openResource(path);
			if (stream != null) {
				int size = stream.readInt();
				arr = new String[size];
				for (int i = 0; i < size; i++) {
					arr[i] = stream.readUTF();
				}
			}
			closeResource();
		} catch (Exception e) {
		}
		return arr;
	}

	/**
	 * This block format is used throughout: a 4-byte big-endian length, then that many bytes.
	 */
	public final byte[] readBytes() {
		try {
			int size = stream.readInt();
			byte[] b = new byte[size];
			readFully(b);
			return b;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Skips an int header, then reads exactly 47 frames, each a one-byte unsigned length followed
	 * by its bytes; a zero length gives an empty array.
	 */
	public final byte[][] readFrames(int rows) {
		try {
			stream.readInt();
			byte[][] buffer = new byte[47][];
			int i = 0;
			while (i < 47) {
				int frameLen = stream.readUnsignedByte();
				byte[] frameData = new byte[frameLen];
				if (frameLen > 0) {
					readFully(frameData);
				}
				buffer[i++] = frameData;
			}
			return buffer;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final void readInto(byte[] buf, int offset, int length) {
		try {
			stream.readFully(buf, offset, length);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	private void readFully(byte[] buffer) throws IOException {
        stream.readFully(buffer);
	}

	/**
	 * Replaces each from[i] with the decimal form of to[i], handling the last pair first.
	 */
	public static String replaceAll(String text, String[] from, int[] to) {
		int i = from.length;
		while (--i >= 0) {
			text = replaceWithInt(text, from[i], to[i]);
		}
		return text;
	}

	public static String replaceWithInt(String src, String from, int value) {
		return replaceLiteral(src, from, Integer.toString(value));
	}

	/**
	 * Replaces every occurrence, rebuilding the string once per match.
	 */
	public static String replaceLiteral(String src, String from, String to) {
		int index = src.indexOf(from);
		while (index >= 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(src.substring(0, index));
			sb.append(to);
			sb.append(src.substring(index + from.length()));
			src = sb.toString();
			index = src.indexOf(from);
		}
		return src;
	}

	/**
	 * Always reads record 1 of the store named RS. Returns null when the store is empty or any
	 * error occurs.
	 */
	public static byte[] loadRecord(int slot) {
		byte[] value = null;
		RecordStore rs = null;
		String sName = "RS";
		try {
			rs = RecordStore.openRecordStore(sName, true);
			if (rs.getNumRecords() > 0) {
				value = rs.getRecord(1);
			}
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		System.gc();
		return value;
	}

	/**
	 * Overwrites record 1 if the store already has a record; otherwise adds one when space allows.
	 * Returns true only if a write was made, and false on any error.
	 */
	public static boolean saveRecord(int slot, byte[] data) {
		boolean value = false;
		RecordStore rs = null;
		String sName = "RS";
		try {
			rs = RecordStore.openRecordStore(sName, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
				value = true;
			}
			if (!value) {
				if (rs.getSizeAvailable() >= data.length) {
					rs.addRecord(data, 0, data.length);
					value = true;
				}
			}
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		System.gc();
		return value;
	}

	/**
	 * The result lies between 0 and |range| - 1 and takes the sign of range; for example,
	 * randomInt(-5) gives 0 to -4. The generator is seeded from the clock on first use.
	 */
	public static int randomInt(int range) {
		if (range == 0) {
			return 0;
		}
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		int limit = range < 0 ? -range : range;
		int res = random.nextInt();
		if (res < 0) {
			res = -res;
		}
		int ret = res % limit;
		if (range < 0) {
			ret = -ret;
		}
		return ret;
	}

    private static Random random;

	public static void collectGarbage() {
		System.gc();
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Callers write throw rethrow(t) so the compiler sees the path end. The cast is erased at
		// run time, so the original throwable propagates unchanged.
		throw (T) thrown;
	}

	static {
		// Soft-key ids 0, 1, 2 and 7 belong to side 0, and ids 3 to 6 to side 1.
		softKeySide = new int[] { 0, 0, 0, 1, 1, 1, 1, 0 };

		// These are the character codes of '2', '8', '4', '6', '1', '3', '7' and '9', in the same
		// order as the direction tables below.
		dirKeys = new int[] { 50, 56, 52, 54, 49, 51, 55, 57 };

		padArrowMasks = new int[] { 1024, 2048, 4096, 8192, 5120, 9216, 6144, 10240 };
		padDigitMasks = new int[] { 4, 256, 16, 64, 2, 8, 128, 512 };

		// The only combo: the keys 1, 9, 7, 9, by mapKey's digit bits.
		int[] s = { 2, 512, 128, 512 };

		comboSeqs = new int[][] { s };
		softKeyMasks = new int[] { 32768, 65536 };
		mimeTypes = new String[] { "audio/midi", "audio/amr", "audio/x-wav" };
	}
}
