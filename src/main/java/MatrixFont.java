/*
 * Draws text from a bitmap font loaded from a .kdmf resource, one pixel per set bit. loadFontData
 * must run before drawString or measureWidth, since the widths, character list and glyph bits it
 * reads drive both. drawString finds each char in the font's character list, copies that glyph's
 * bytes into a scratch buffer, and plots them; measureWidth sums the same per-char advances for
 * anchoring.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MatrixFont
{
  private static MatrixFont ins;

  public static MatrixFont getInstance()
  {
    if (ins == null)
      ins = new MatrixFont();
    return ins;
  }

  private String chars = "";
  private int asciiW;
  private int[] chineseW;
  private int charsCount;
  private int glyphHeight;
  private int rowBytes;
  private int size;
  private int totalCount;
  private int[] fontData;
  private int[] glyph;

  public MatrixFont()
  {
  }

  public final void loadFontData(String name)
  {
    try
    {
      InputStream s=getClass().getResourceAsStream("/" + name + ".kdmf");
      DataInputStream fontStream = new DataInputStream(s);
      // Header: glyph height, bytes per row, a two-byte big-endian char count, the chars as
      // two-byte values, the ASCII width, two non-ASCII size bytes, then count*height*rowBytes
      // glyph bytes; the DataInputStream wraps the same stream, so both readers advance one
      // position.
      glyphHeight = s.read();
      rowBytes = s.read();
      size = (glyphHeight * rowBytes);
      glyph = new int[size];
      charsCount = ((s.read() << 8) + s.read());
      totalCount = (charsCount * glyphHeight * rowBytes);
      for (int i = 0; i < charsCount; i++)
        chars = (chars + fontStream.readChar());
      asciiW = s.read();
      // Index 0 is the non-ASCII advance width; index 1 is used as the line height for vertical
      // anchoring.
      chineseW = new int[2];
      for (int i = 0; i < 2; i++)
        chineseW[i] = s.read();
      fontData = new int[totalCount];
      for (int j = 0; j < totalCount; j++)
        fontData[j] = s.read();
      System.out.println("load MatrixFontData Success!");
      s.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void drawString(Graphics g, String text,
      int x, int y, int anchor)
  {
    int penX = 0;
    int m = text.length();
    int n = measureWidth(text);
    if ((anchor & Graphics.RIGHT) != 0)
      x -= n;
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= chineseW[1];
    // A 30-pixel-wide string with HCENTER starts 15 pixels left of x.
    if ((anchor & Graphics.HCENTER) != 0)
      x -= (n >> 1);
    if (((anchor & Graphics.VCENTER) != 0) || ((anchor & Graphics.BASELINE) != 0))
      y -= (chineseW[1] >> 1);
    for (int j = 0; j < m; j++)
    {
      int k = text.charAt(j);
      int i = chars.indexOf(k);
      // Characters missing from the font are drawn with the last glyph.
      if (i == -1)
        System.arraycopy(fontData, (charsCount - 1) * size, glyph, 0, size);
      else
        System.arraycopy(fontData, i * size, glyph, 0, size);
      // Codes below 127 advance by the ASCII width; all others advance by the wider non-ASCII
      // width.
      if (k < 127)
      {
        drawGlyph(g, x + penX, y);
        penX += asciiW;
      }
      else
      {
        drawGlyph(g, x + penX, y);
        penX += chineseW[0];
      }
    }
  }

  private void drawGlyph(Graphics g, int x, int y)
  {
    for (int k = 0; k < glyphHeight; k++)
      for (int j = 0; j < rowBytes; j++)
        for (int i = 0; i < 8; i++)
        {
          int m = glyph[(k * rowBytes + j)];
          // Shift binds tighter than the mask, so bits are tested from the most significant: row
          // byte 0xA0 lights columns 0 and 2 of that byte.
          if ((m & 128 >> i) != 0)
            g.drawLine(x + (j << 3) + i, y + k,
                x + (j << 3) + i, y + k);
        }
  }

  /**
   * Uses the same advances as drawString and ignores glyph contents.
   */
  public final int measureWidth(String text)
  {
    int n = 0;
    int i = 0;
    int m = text.length();
    for (int j = 0; j < m; j++)
    {
      int k = text.charAt(j);
      if (k < 127)
        i += asciiW;
      else
        i += chineseW[0];
    }
    n = i;
    return n;
  }
}
