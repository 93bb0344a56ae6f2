/*
 * Static helpers for randomness, image loading, text wrapping and text drawing. Images come either
 * straight from PNG resources or from .ps resources rebuilt into PNG bytes. Text is wrapped by
 * pixel width with either an lcdui Font or MatrixFont, and drawText renders through MatrixFont.
 * drawTextInRect and drawScrollText share the static textX position and detect a new string only
 * by comparing its first character with the previous call, so their animation state carries over
 * from frame to frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtil{
    
    private static Font font = GameConstants.font;
    static {
        font.getHeight();
    }
    private static Random random = new Random(System.currentTimeMillis());



    public static int randomRange(int a, int b)
    {
        // Inclusive range: a = 1, b = 6 gives 1 + |n % 6|, so 1 to 6. Math.abs is needed because
        // the remainder of a negative nextInt is negative.
        return a + Math.abs(random.nextInt() % (b - a + 1));
    }

    public static int randomInt(int range)
    {
        // Returns 0 to range - 1; Random.nextInt(int) throws for range of 0 or less.
        return random.nextInt(range);
    }
   
    /**
     * True with a probability of chance percent: rand is 0 to 99, so chance 30 succeeds for 0 to
     * 29. Chance 0 or less never succeeds and 100 or more always does.
     */
    public static boolean chance(int chance){
        int rand = random.nextInt(100);
        if(rand>= chance){
            return false;
        }else{
        return true;
        }
    }

    public static Image loadImage(String strFileName){
        try{
            // Null or empty names give null. A leading slash is added so the resource is looked up
            // from the classpath root.
            if(strFileName == null || strFileName.equals(""))
                return null;
            String fullName = strFileName;
            if(!strFileName.startsWith("/"))
                    fullName = "/" + strFileName;
            // The extension test ignores case. Other extensions give null, and any exception while
            // loading is printed and gives null.
            if(strFileName.toLowerCase().endsWith(".png"))
                return Image.createImage(fullName);
            else if(strFileName.toLowerCase().endsWith(".ps"))
                return loadPsImage(fullName);
            else
                return null;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
private static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    // A .ps file is a PNG body without signature and IEND chunk, with every byte XOR-ed by 0x82.
    private static Image loadPsImage(String strFileName)
    {
        // The stream is opened through String's class, so the absolute name resolves from the
        // classpath root.
        InputStream is = "".getClass().getResourceAsStream(strFileName);
        int length = 0;
        // Reads in 64 KB chunks into a growing buffer, so files larger than one chunk still load
        // whole.
        byte[] data = new byte[65536];
        
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
        while((length = is.read(data)) > 0)
            bos.write(data, 0, length);
        is.close();
    }catch(IOException e){
        e.printStackTrace();
    }
    data = bos.toByteArray();
    length = data.length;
    // The output is 20 bytes longer than the file: 8 header bytes before the decoded body and 12
    // trailer bytes after it. A 1000-byte file yields a 1020-byte array.
    byte[] png = new byte[length + 20];
    for(int i = 0; i < 8; i++)
        png[i] = pngSignature[i];

    for(int i = 0; i < length; i++)
        png[i + 8] = (byte)(data[i] ^ 0x82);

    for(int i = 0; i < 12; i++)
        png[length + 8 + i] = pngTrailer[i];

        return Image.createImage(png, 0, png.length);
    }


    /**
     * Greedy wrap by pixel width with the class font. Characters are appended until the buffer
     * gets wider than width; then the last one is removed, the line is stored and the index steps
     * back so that character starts the next line. Returns null for width 0 or less, and a single
     * empty string for null or empty src.
     */
    public static String[] wrapByWidth(String src, int width)
    {
        if(width <= 0)
            return null;
        if(src == null || src.equals(""))
            return new String[]{""};
        
        String result[] = null;
        
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < src.length(); i++){
            buf.append(src.charAt(i));
            if(font.stringWidth(buf.toString()) <= width)
            continue;
            buf.deleteCharAt(buf.length() - 1);
            
            // The result array grows by one slot per line, copying the earlier lines across.
            if(result == null)
                result = new String[1];
            else
            {
                String temp[] = new String[result.length + 1];
                System.arraycopy(result, 0, temp, 0, result.length);
                result = temp;
            }
            
            result[result.length - 1] = buf.toString();
            buf.delete(0, buf.length()); 
            i--;
        }
        if(buf.length() > 0)
        {
            if(result == null)
                result = new String[1];
            else
            {
                String temp[] = new String[result.length + 1];
                System.arraycopy(result, 0, temp, 0, result.length);
                result = temp;
            }
            result[result.length - 1] = buf.toString();
        }
        return result;
    }
    
    /**
     * Digit scratch buffer shared by every drawNumber call.
     */
    private static byte numberbuf[] = null;
    // Draws the decimal digits of number centred on x, taking each digit from a strip of ten cells.
    public static void drawNumber(Graphics g, int number, int x, int y, Image sprite, int cellWidth, int cellHeight, int alignLeft)
    {
        int digitCount = 1;
        // Counts digits: 0 to 9 give 1, and 245 gives 3.
        for(int tmp = number; tmp > 9; tmp /= 10)
            digitCount++;
        
        int rest = number;
        
        int digit = 0;
        if(numberbuf == null)
            numberbuf = new byte[10];
        if(digitCount > numberbuf.length)
            numberbuf = new byte[2 * numberbuf.length];
        
        // Digits are filled from the right, so 245 becomes 2, 4, 5.
        for(int i = digitCount - 1; i >= 0; i--)
        {
            numberbuf[i] = (byte)(rest % 10);
            rest /= 10;
        }

        for(int i = 0; i < digitCount; i++)
        {
            digit = numberbuf[i];
            // Digit d is the cell at d * cellWidth in the strip. The row starts digitCount *
            // cellWidth / 2 left of x, so three 10-pixel digits at x = 100 are drawn at 85, 95 and
            // 105.
            if(digit >= 0 && digit <= 9)
                g.drawRegion(sprite, cellWidth * digit, 0, cellWidth, cellHeight, Sprite.TRANS_NONE, (x - digitCount * cellWidth / 2) + i * cellWidth, y, Graphics.LEFT|Graphics.TOP);
        
    }
    
}

/**
 * Draws the text in black one pixel right and down, then in rgbcolor on top, leaving rgbcolor as
 * the current colour. Both draws use anchor 20, Graphics.TOP|LEFT, whatever anchor is passed.
 */
public final static void drawShadowText(String text, int x, int y, int anchor, int rgbcolor, Graphics g)
{
    g.setColor(0);
    g.drawString(text, x+1, y+1, 20);
    g.setColor(rgbcolor);
    g.drawString(text, x, y, 20);
}

// Shared horizontal/vertical text position of the marquee and the scrolling text.
private static int textX = 245;
private static String lastText;
public static void drawTextInRect(Graphics g, String str, int color,int x, int y, int width, int height)
{
    int textwidth = g.getFont().stringWidth(str);
    int textheight = GameConstants.font.getHeight();
    // A new string, detected only by a different first character, restarts the marquee 100 pixels
    // right of x.
    if(lastText==null||str.charAt(0) != lastText.charAt(0)) textX = x + 100;
    lastText = str;
    // Text wider than the rect moves left 3 pixels per call and jumps back to the right edge once
    // it has fully passed x; text that fits is centred.
    if(textwidth > width)
    {
        textX -= 3;
        if(textX + textwidth < x)
            textX = width + x;
    } else
    {
        // With x = 10, width = 100 and text 60 wide, the text starts at 10 + 20 = 30.
        textX = x + (width - textwidth >> 1);
    }
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    // The clip is narrowed to the rect for the draw, and the previous clip is restored afterwards.
    g.setClip(x, y, width, height);
    drawText(g, str, textX, y + (height - textheight >> 1), 20);
    g.setClip(cx, cy, cw, ch);
}


/**
 * Splits on newlines and on MatrixFont width. Once the trimmed text from start up to, but not
 * including, position i measures wider than width, that text becomes a line and character i begins
 * the next one. Returns null for null or empty input, and prints and returns null on any
 * exception.
 */
public final static String[] splitLines(String str, int width) {

        try {
            if ((str == null) || (str.equals(""))) {
                return null;
            }
            String s = str.trim();
            Vector v = new Vector();
            int start = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.substring(i, i + 1).equals("\n")) {
                    v.addElement(s.substring(start, i).trim());
                    start = i + 1;
                } else {
                    MatrixFont matrixFont = MatrixFont.getInstance();
                    int tempW = matrixFont.measureWidth(s.substring(start, i).trim());
                    if (tempW > width) {
                        v.addElement(s.substring(start, i).trim());
                        start = i;
                        
                    }

                }
               

            }
            // The text after the last break becomes the final line.
            if (start != s.length()) {
                v.addElement(s.substring(start).trim());
                
            }
            if (v.size() == 0) {
                return null;
            }
            String[] lines = new String[v.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) v.elementAt(i);
            }
            return lines;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }
/**
 * Uses the same splitting rules as splitLines, but measures with the given lcdui Font.
 */
public final static String[] splitLinesWithFont(String str, int width, Font fnt) {

        try {
            if ((str == null) || (str.equals(""))) {
                return null;
            }
            String s = str.trim();
            Vector v = new Vector();
            int start = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.substring(i, i + 1).equals("\n")) {
                    v.addElement(s.substring(start, i).trim());
                    start = i + 1;
                } else {
                    
                    int tempW = fnt.stringWidth(s.substring(start, i).trim());
                    if (tempW > width) {
                        v.addElement(s.substring(start, i).trim());
                        start = i;

                    }

                }
            }
            if (start != s.length()) {
                v.addElement(s.substring(start).trim());
                
            }
            if (v.size() == 0) {
                return null;
            }
            String[] lines = new String[v.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) v.elementAt(i);
            }
            return lines;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }
/**
 * The last wrapped lines, kept to detect a new text by its first character.
 */
private static String[] scrollLines;
private static int speed = 1;

/**
 * Vertical scroller that reuses textX as the Y of the first line. The text is wrapped to width -
 * x. With more than two lines it moves up speed pixels per call and restarts below the box once
 * the last line has passed its top; with two or fewer lines it stays at y.
 */
public static void drawScrollText(Graphics g, String text, int x, int y, int width, int height)
{
    speed = 1;
    int tH = GameConstants.font.getHeight();
    if(scrollLines==null||text.charAt(0) != scrollLines[0].charAt(0)) textX = (y + tH);
    scrollLines = splitLines(text,width - x);
    // The clip is reset to the full screen before it is saved, so the full screen is what gets
    // restored at the end.
    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.setClip(x, y, width, height);
    if(scrollLines.length>2){
    textX -= speed;
    if(textX + tH * scrollLines.length < y)
        textX = y + height;
    }else textX = y;
    g.setColor(0xffd800);
    for(int i = 0; i < scrollLines.length; i++)
        drawText(g, scrollLines[i], x, textX + i * tH, 0);
    g.setClip(cx, cy, cw, ch);
}
public static void drawText(Graphics g, String str, int x, int y, int anchor)
{
    // MatrixFont text is drawn 2 pixels lower than the y requested.
    MatrixFont.getInstance().drawString(g, str, x, y + 2, anchor);
}
}
