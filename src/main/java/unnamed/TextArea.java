/*
 * Wraps a string into lines that fit a pixel width and draws the visible ones inside a clipped
 * box, scrolled by scrollY. The setters mark the layout dirty, and render lays the text out again
 * when needed. Layout splits the text at newlines, wraps each piece with a binary search on
 * measured widths, and records start, length, width and alignment offset per line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextArea extends ScrollList {
  /**
   * Static, so it is shared by all instances and recomputed by each layout.
   */
  private static int charsPerLine = 32;
  public int color = 16777215;
  public Font font;
  public String text;
  public int contentHeight = 0;
  public int scrollY = 0;
  public int lineHeight;
  /**
   * Per line: start index, character count, pixel width and alignment x offset; doubled when full.
   */
  public short[][] lines = new short[5][4];
  public int lineCount = 0;
  public int align = 0;
  public boolean dirty = true;

  public TextArea(String text, Font font, int width, int height) {
    this.setText(text);
    this.setFont(font);
    this.setWidth(width);
    this.setHeight(height);
    this.layout();
  }

  public final void setWidth(int width) {
    this.width = width;
    this.dirty = true;
    this.setAnchor(this.anchor);
  }

  public final void setHeight(int height) {
    // A height of zero or less follows the content. The constructor's call sees contentHeight 0;
    // layout's final call then gives, for example, 3 lines × 12 px = 36.
    this.height = height > 0 ? height : this.contentHeight;
    this.setAnchor(this.anchor);
  }

  public final void setText(String text) {
    this.text = text;
    this.dirty = true;
  }

  public final void setFont(Font font) {
    // Null falls back to the small, plain system font.
    this.font = font == null ? Font.getFont(0, 0, 8) : font;
    this.lineHeight = this.font.getHeight();
    this.dirty = true;
  }

  public final void scroll(int delta) {
    this.scrollY += delta;
    // scrollY stays within 0..contentHeight.
    if (this.scrollY > this.contentHeight) {
      this.scrollY = this.contentHeight;
    }

    if (this.scrollY < 0) {
      this.scrollY = 0;
    }

  }

  public final void setAlign(int align) {
    this.align = align;
    int line = this.lineCount;

    while(true) {
      --line;
      if (line < 0) {
        return;
      }

      // Worked example: width 100 and line width 60 give x 20 centred (1), 40 right (2), 0
      // otherwise.
      this.lines[line][3] = (short)(align == 1 ? (this.width - this.lines[line][2]) / 2 : (align == 2 ? this.width - this.lines[line][2] : 0));
    }
  }

  public final void setPosition(int posX, int posY) {
    this.posX = posX;
    this.posY = posY;
  }

  public final void layout() {
    // Worked example: width 120 and an 'A' 6 px wide give 21.
    charsPerLine = this.width / this.font.charWidth('A') + 1;
    this.lineCount = 0;
    int start = 0;
    int newline = this.text.indexOf('\n');
    char[] chars;
    int length = (chars = this.text.toCharArray()).length;

    // Each newline ends a segment; an empty segment yields no line, so blank lines disappear.
    for(; newline != -1; newline = this.text.indexOf('\n', start)) {
      this.wrapLine(chars, start, newline);
      start = newline + 1;
    }

    if (start < length) {
      this.wrapLine(chars, start, length);
    }

    this.contentHeight = this.lineCount * this.lineHeight;
    this.setAlign(this.align);
    this.setHeight(this.height);
    this.dirty = false;
  }

  // splits chars[start..end) into lines that fit the width, preferring to break at a space
  private void wrapLine(char[] chars, int start, int end) {
    int width = this.width;
    int limit = end;
    int lineEnd;

    for(int lineStart = start; lineStart < limit; lineStart = lineEnd) {
      int low = lineStart;
      // The candidate length is capped at half the width in characters and at charsPerLine.
      int cap = end > lineStart + (width >> 1) ? lineStart + (width >> 1) : end;
      int high = cap - lineStart > charsPerLine ? lineStart + charsPerLine : cap;
      int mid = high;

      // binary search for the longest run that fits
      while(true) {
        lineEnd = mid;
        if (low >= lineEnd || lineEnd > high) {
          break;
        }

        int charsWidth;
        // A narrower run raises low, a wider one lowers high, and an exact fit stops the search at
        // once.
        if ((charsWidth = this.font.charsWidth(chars, lineStart, lineEnd - lineStart)) < width) {
          low = lineEnd;
        } else {
          if (charsWidth <= width) {
            break;
          }

          high = lineEnd;
        }

        mid = low + high >> 1;
      }

      int trim = 0;
      search: {
        // If the run fits only up to a space, the space is taken and trim drops it from the stored
        // length.
        if (lineEnd < limit) {
          if (chars[lineEnd] != ' ') {
            // The break must fall inside the last third. Worked example: a 30-character run only
            // accepts a space within its final 9 characters; otherwise the word is cut.
            int minBreak = lineEnd - (lineEnd - lineStart) / 3;
            int index = lineEnd;

            do {
              if (--index <= minBreak) {
                break search;
              }
            } while(chars[index] != ' ');

            lineEnd = index + 1;
          } else {
            ++lineEnd;
          }

          trim = -1;
        }
      }

      if (this.lineCount == this.lines.length) {
        short[][] grown = new short[this.lineCount * 2][4];
        System.arraycopy(this.lines, 0, grown, 0, this.lineCount);
        this.lines = grown;
      }

      this.lines[this.lineCount][0] = (short)lineStart;
      this.lines[this.lineCount][1] = (short)(lineEnd - lineStart + trim);
      this.lines[this.lineCount][2] = (short)this.font.charsWidth(chars, lineStart, this.lines[this.lineCount][1]);
      ++this.lineCount;
    }
  }

  public void render(Graphics graphics, int layer) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    if (this.dirty) {
      this.layout();
    }

    graphics.clipRect(this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height);
    int first = this.scrollY / this.lineHeight;
    int last;
    if ((last = (this.scrollY + this.height + this.lineHeight - 1) / this.lineHeight) > this.lineCount) {
      last = this.lineCount;
    }

    graphics.setColor(this.color);
    graphics.setFont(this.font);
    int lineY = this.offsetY + this.posY - this.scrollY + first * this.lineHeight;
    char[] chars = this.text.toCharArray();

    for(int line = first; line < last; ++line) {
      short[] entry = this.lines[line];
      // Anchor 20 is TOP | LEFT.
      graphics.drawChars(chars, entry[0], entry[1], this.posX + this.offsetX + entry[3], lineY, 20);
      lineY += this.lineHeight;
    }

    // Restores the caller's clip, which clipRect above had narrowed.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
