import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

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
  private int mudHeight;
  private int mudWidth;
  private int size;
  private int totalCount;
  private int[] fontData;
  private int[] oneData;

  public MatrixFont()
  {
    new Random();
  }

  public final void loadFontData(String name)
  {
    try
    {
      InputStream s=getClass().getResourceAsStream("/" + name + ".kdmf");
      DataInputStream fontStream = new DataInputStream(s);
      mudHeight = s.read();
      mudWidth = s.read();
      size = (mudHeight * mudWidth);
      oneData = new int[size];
      charsCount = ((s.read() << 8) + s.read());
      totalCount = (charsCount * mudHeight * mudWidth);
      for (int i = 0; i < charsCount; i++)
        chars = (chars + fontStream.readChar());
      asciiW = s.read();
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
    int i2 = 0;
    int m = text.length();
    int n = measureWidth(text);
    if ((anchor & 0x8) != 0)
      x -= n;
    if ((anchor & 0x20) != 0)
      y -= chineseW[1];
    if ((anchor & 0x1) != 0)
      x -= (n >> 1);
    if (((anchor & 0x2) != 0) || ((anchor & 0x40) != 0))
      y -= (chineseW[1] >> 1);
    for (int j = 0; j < m; j++)
    {
      int k = text.charAt(j);
      int i = -1;
      i = chars.indexOf(k);
      if (i == -1)
        System.arraycopy(fontData, (charsCount - 1) * size, oneData, 0, size);
      else
        System.arraycopy(fontData, i * size, oneData, 0, size);
      if (k < 127)
      {
        drawGlyph(g, x + i2, y);
        i2 += asciiW;
      }
      else
      {
        drawGlyph(g, x + i2, y);
        i2 += chineseW[0];
      }
    }
  }

  private void drawGlyph(Graphics g, int x, int y)
  {
    for (int k = 0; k < mudHeight; k++)
      for (int j = 0; j < mudWidth; j++)
        for (int i = 0; i < 8; i++)
        {
          int m = oneData[(k * mudWidth + j)];
          if ((m & 128 >> i) != 0)
            g.drawLine(x + (j << 3) + i, y + k,
                x + (j << 3) + i, y + k);
        }
  }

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
