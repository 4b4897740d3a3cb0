import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts by id with lcdui fonts into Display2.graphics. The texts come from the
 * resource /texts.txt, UTF-8, one line per id (line 0 is id 0). Labels and rows are bold, bright
 * white or dim grey, so textWidth and wideTextWidth both measure that font; the paged and typed
 * body texts use the plain font. x and y are the top left corner unless a method says
 * otherwise. Wrapped text fills the width between x and the screen edge, keeping the same margin
 * on the right.
 */
class TextRenderer {
	/** row height of wrapped and scrolled text; callers multiply row counts by it */
	static final int ROW = 17;
	/** lines on one page of drawPaged */
	static final int PAGE = 5;

	private static final int BRIGHT = 0xFFFFFF;
	private static final int DIM = 0x9A9A9A;

	private final Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private String[] texts = new String[0];

	/** text being typed by drawTyped, and for how long it has been shown */
	private int typedId = -1;
	private int typedTime;

	TextRenderer() {
		try {
			InputStream in = getClass().getResourceAsStream("/texts.txt");
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				String all = new String(out.toByteArray(), "UTF-8");
				Vector lines = new Vector();
				int start = 0;
				while (start <= all.length()) {
					int end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					String line = all.substring(start, end);
					if (line.endsWith("\r")) {
						line = line.substring(0, line.length() - 1);
					}
					lines.addElement(line);
					start = end + 1;
				}
				texts = new String[lines.size()];
				lines.copyInto(texts);
			}
		} catch (Exception e) {
			System.out.println("texts: " + e);
		}
	}

	private String get(int id) {
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	private void draw(String s, Font font, int color, int x, int y, int anchor) {
		Graphics g = Display2.graphics;
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** bright text */
	void drawText(int id, int x, int y) {
		draw(get(id), bold, BRIGHT, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** dim text, e.g. an unselected menu row */
	void drawDimText(int id, int x, int y) {
		draw(get(id), bold, DIM, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** a number whose right edge is at x */
	void drawNumber(int n, int x, int y) {
		draw(String.valueOf(n), bold, BRIGHT, x, y, Graphics.TOP | Graphics.RIGHT);
	}

	/** a label, drawn like bright text */
	void drawLabel(int id, int x, int y) {
		drawText(id, x, y);
	}

	/** width of the text as drawText and drawDimText draw it */
	int textWidth(int id) {
		return bold.stringWidth(get(id));
	}

	/** the same width (this renderer has one label font) */
	int wideTextWidth(int id) {
		return bold.stringWidth(get(id));
	}

	/** the text wrapped between x and the screen edge, one row every 17 px from y */
	void drawWrappedText(int id, int x, int y) {
		String[] rows = wrap(get(id), wrapWidth(x, bold), bold);
		for (int i = 0; i < rows.length; ++i) {
			draw(rows[i], bold, BRIGHT, x, y + i * ROW, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** number of rows drawWrappedText draws for this text at x (y does not change it) */
	int countRows(int id, int x, int y) {
		return wrap(get(id), wrapWidth(x, bold), bold).length;
	}

	/** the text wrapped for the margin x, each row centred on the screen, one row every 17 px from y */
	void drawScrollText(int id, int x, int y) {
		String[] rows = wrap(get(id), wrapWidth(x, bold), bold);
		for (int i = 0; i < rows.length; ++i) {
			draw(rows[i], bold, BRIGHT, GameConfig.width >> 1, y + i * ROW, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * One page of the text: rows offset to offset + 4 spread between top and bottom. Returns true
	 * when the last row of the text is on this page (no page follows). Rows wrap as in countLines;
	 * the width argument is not needed for that.
	 */
	boolean drawPaged(int id, int x, int top, int bottom, int offset, int width) {
		String[] rows = wrap(get(id), wrapWidth(x, plain), plain);
		int step = (bottom - top) / PAGE;
		for (int i = 0; i < PAGE && offset + i < rows.length; ++i) {
			if (offset + i >= 0) {
				draw(rows[offset + i], plain, BRIGHT, x, top + i * step, Graphics.TOP | Graphics.LEFT);
			}
		}
		return offset + PAGE >= rows.length;
	}

	/**
	 * Index of the last row of the text as drawPaged and drawTyped wrap it at x, so that
	 * countLines / 5 + 1 is the number of pages (y does not change it).
	 */
	int countLines(int id, int x, int y) {
		return wrap(get(id), wrapWidth(x, plain), plain).length - 1;
	}

	/**
	 * Types the text out at x, y, one character every msPerChar ms of frame time; the text
	 * restarts when the id changes. A non-zero skip shows it whole at once. Returns true once the
	 * whole text is shown.
	 */
	boolean drawTyped(int id, int x, int y, int msPerChar, byte skip) {
		if (id != typedId) {
			typedId = id;
			typedTime = 0;
		}
		String[] rows = wrap(get(id), wrapWidth(x, plain), plain);
		int total = 0;
		for (int i = 0; i < rows.length; ++i) {
			total += rows[i].length();
		}
		int shown;
		if (skip != 0 || msPerChar <= 0) {
			shown = total;
		} else {
			typedTime += Display2.deltaTime;
			shown = typedTime / msPerChar;
		}
		if (shown >= total) {
			shown = total;
			typedTime = total * Math.max(msPerChar, 0);
		}
		int left = shown;
		int step = plain.getHeight();
		for (int i = 0; i < rows.length && left > 0; ++i) {
			String row = rows[i];
			if (row.length() > left) {
				row = row.substring(0, left);
			}
			draw(row, plain, BRIGHT, x, y + i * step, Graphics.TOP | Graphics.LEFT);
			left -= rows[i].length();
		}
		return shown >= total;
	}

	/** bright text followed by 0 to 3 dots that cycle with time t (ms) */
	void drawAnimatedSprite(int id, int x, int y, long t) {
		String s = get(id);
		int dots = (int)(t / 300L % 4L);
		for (int i = 0; i < dots; ++i) {
			s = s + ".";
		}
		draw(s, bold, BRIGHT, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** room for a row starting at x: the same margin on the right, or up to the edge when x is right of centre */
	private int wrapWidth(int x, Font font) {
		int w = x > GameConfig.width >> 1 ? GameConfig.width - x : GameConfig.width - 2 * x;
		return w < font.charWidth('W') ? font.charWidth('W') : w;
	}

	/** splits s into rows no wider than width, breaking at spaces (a longer word gets its own row) */
	private String[] wrap(String s, int width, Font font) {
		Vector rows = new Vector();
		String row = "";
		int i = 0;
		int n = s.length();
		while (i < n) {
			int sp = s.indexOf(' ', i);
			if (sp < 0) {
				sp = n;
			}
			String word = s.substring(i, sp);
			i = sp + 1;
			if (word.length() == 0) {
				continue;
			}
			String tried = row.length() == 0 ? word : row + " " + word;
			if (row.length() > 0 && font.stringWidth(tried) > width) {
				rows.addElement(row);
				row = word;
			} else {
				row = tried;
			}
		}
		if (row.length() > 0) {
			rows.addElement(row);
		}
		String[] out = new String[rows.size()];
		rows.copyInto(out);
		return out;
	}
}
