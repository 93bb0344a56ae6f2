/*
 * Runs the text boxes with a typewriter reveal. show or showText fills the shared static lines
 * array and the layout; drawDialog or drawTextScene draws the current page and calls advanceChar
 * each frame; onKey or onKeyRelease skip the reveal, turn the page or close the box. A page is two
 * lines, pageIndex and pageIndex + 1: lineOffset selects the one being revealed and charIndex how
 * many of its characters are visible. Closing clears lines and sets GameCanvas.scriptState and
 * battleState to 0 (in onKey only when messageShown is false); showText sets them to 2 and 6
 * itself.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox{

    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Static, so the text is shared by every DialogBox. show only splits new text while this is
     * null, so reset or clearText must run before a new message is shown.
     */
    private static String lines[];
    private Font font;
    private byte mode;
    private String speaker;
    /**
     * Index of the first line on the current page; it advances by two per page.
     */
    private int pageIndex;
    /**
     * Number of characters shown of the line being revealed.
     */
    private int charIndex;
    /**
     * 0 while the page's first line is being revealed, 1 for its second line.
     */
    private int lineOffset;
    private int lineSpacing;
    /**
     * Set by advanceChar once the page is fully revealed; the key handlers check it to turn the
     * page.
     */
    private boolean pageEnd;
    private boolean waiting;
    private boolean ready = false;
        private Image portrait;
        private Image bubbleImages[];
        private int avatarX;
        public static Image menuImage;

        public DialogBox()
        {
            GameConstants.font.getHeight();
            boxWidth = 130;
            boxHeight = 80;
            waiting = false;
            ready = false;
            boxX =5;
            font = GameConstants.font;
        
            bubbleImages = new Image[1];
                for(int i = 0; i < bubbleImages.length; i++)
                    bubbleImages[i] = GameUtil.loadImage("/ui/chat" + i + ".png");
            menuImage = GameUtil.loadImage("/ui/caidan.png");
        }
        public final void show(byte mode, int heroIndex, int faceIndex, String name, String text)
        {
            pageIndex = 0;
            charIndex = 0;
            lineOffset = 0;
            this.mode = mode;
            // Mode 3 wraps to the bubble width, 130 - 45 = 85 pixels; other modes wrap to the
            // screen width minus 55.
            if(lines == null)
                if(mode == 3)
                    lines = GameUtil.splitLinesWithFont(text, boxWidth - 45, font);
                else
                    lines = GameUtil.splitLinesWithFont(text, GameConstants.screenWidth-55, GameConstants.font);
            speaker = name;
            lineSpacing = 20;
            if(mode == 3)
            {
                // heroIndex is one-based. The bubble sits 120 pixels above that hero and its tail
                // 8 pixels right of the hero's X.
                avatarX = GameCanvas.heroes[heroIndex - 1].posX + 8;
                boxY = GameCanvas.heroes[heroIndex - 1].posY - 120;
            }
            if(faceIndex != 0)
                portrait = GameUtil.loadImage("/ui/h_" + faceIndex + ".png");
            // Height depends only on whether the text wrapped to one line. lines must be non-null
            // here, and splitLinesWithFont returns null for null or empty text.
            if(lines.length == 1)
                boxHeight = 50;
            else
                boxHeight = 70;
            if(mode == 3)
            {
                // Clamps the bubble's left edge: avatarX 20 gives 20 - 30 = -10 < 5, so boxX is 5;
                // avatarX 100 gives boxX 70.
                if(avatarX - 30 < 5)
                    boxX =5;
                else
                    boxX = avatarX - 30;
            }
        }

public final void drawDialog(Graphics g)
{
    // Every mode except 3 uses a full-width panel along the bottom of the screen, with the
    // portrait at its bottom-right.
    if(mode != 3){
        if(portrait!=null)
        g.drawImage(portrait, GameConstants.screenWidth, GameConstants.screenHeight - boxHeight - 5, Graphics.BOTTOM|Graphics.RIGHT);
         
        GameCanvas.drawPanel(g, 0, GameConstants.screenHeight - boxHeight - 10, GameConstants.screenWidth, boxHeight+10);
        g.setFont(font);
        
        if(speaker != null)
        GameUtil.drawShadowText(speaker, 20, GameConstants.screenHeight - boxHeight, 20, 0xFCB747, g);
        // With lineOffset 0 only the first line is partly shown; otherwise the first line is drawn
        // whole and the second is cut at charIndex.
        if(lineOffset == 0){
            if(lines != null && lines.length > pageIndex)
                GameUtil.drawShadowText(lines[pageIndex].substring(0, charIndex), 20, GameConstants.screenHeight - boxHeight + 20, 20, 0xFFFFFF, g);
        }else{
           
           GameUtil.drawShadowText(lines[pageIndex], 20, GameConstants.screenHeight - boxHeight + 20, 20, 0xFFFFFF, g);
           
            GameUtil.drawShadowText(lines[pageIndex + 1].substring(0, charIndex), 20, GameConstants.screenHeight - boxHeight + 20 + lineSpacing, 20, 0xFFFFFF, g);
        }
        // Each draw reveals one more character, so text appears at one character per frame.
        advanceChar();return;
        }
    // Speech bubble above the speaking hero
    int x = boxX;
    int y = boxY;
    // The bubble is 10 pixels wider than boxWidth, which the text was wrapped against with a
    // 45-pixel margin.
    int w = boxWidth + 10;
    int h = boxHeight;
    g.setColor(0);
    g.fillRoundRect(x,y,w,h,10,10);
    g.setColor(0xFFFFFF);
    g.drawRoundRect(x,y,w,h,10,10);
    // The tail image hangs below the box, centred on avatarX.
    g.drawImage(bubbleImages[0], avatarX, boxY + h, Graphics.TOP|Graphics.HCENTER);
    g.setFont(font);
    GameUtil.drawShadowText(speaker, boxX + 10, boxY , 20, 0xFCB747, g);
    if(lineOffset == 0)
        GameUtil.drawShadowText(lines[pageIndex].substring(0, charIndex), boxX + 10, boxY + 20, 20, 0xFFFFFF, g);
    else
    {
        GameUtil.drawShadowText(lines[pageIndex], boxX + 10, boxY + 20, 20, 0xFFFFFF, g);
        GameUtil.drawShadowText(lines[pageIndex + 1].substring(0, charIndex), boxX + 10, boxY + 20 + lineSpacing, 20, 0xFFFFFF, g);
    }
    advanceChar();
}

// Typewriter effect: reveals one more character, moving to the second line of the page when needed.
private void advanceChar()
{
    // There is nothing to reveal once the line being revealed lies past the end of the text.
    if(lines == null || lines.length <= pageIndex + lineOffset)
        return;
    // charIndex stops at the line length, which is also the substring end the draw methods use. A
    // 4-character line is shown with 0, 1, 2, 3 and then 4 characters over five frames.
    if(charIndex <= lines[pageIndex + lineOffset].length() - 1)
    {
        charIndex++;
    } else
    {
        lineOffset++;
        // A page never goes past its second line or past the last line; in that case lineOffset is
        // restored and the page is marked complete. With three lines, page 0 ends at lineOffset 1
        // and page 2 ends at lineOffset 0.
        if(lineOffset > 1 || pageIndex + lineOffset > lines.length - 1)
        {
            lineOffset--;
            pageEnd = true;
        } else
        {
            charIndex = 0;
        }
    }
}

/**
 * Clears the text, speaker and portrait, but leaves mode, pageEnd and the box layout as they are.
 */
public final void reset()
{
        lines = null;
        speaker = null;
        portrait = null;
        pageIndex = 0;
        charIndex = 0;
        lineOffset = 0;
    }

    /**
     * Key codes -5, -6, -7 and 53 all take the same path; every other key is ignored.
     */
    public final void onKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case -5:
        case -6:
        case -7:
        case 53:
            // The position is already past the last line, so the box closes.
            if(lines.length <= pageIndex + lineOffset)
            {
                reset();
                if(!GameCanvas.messageShown)
                {
                    GameCanvas.scriptState=0;
                    GameCanvas.battleState = 0;
                   }
            } else
            if(charIndex <= lines[pageIndex + lineOffset].length() - 1)
            {
                // Mid-reveal, a press jumps to the page's second line if one exists and sets
                // charIndex to its length minus one. The next advanceChar then completes that
                // line, and the one after sets pageEnd.
                if(pageIndex + 1 <= lines.length - 1)
                    lineOffset = 1;
                charIndex = lines[pageIndex + lineOffset].length() - 1;
            } else
            if(pageEnd)
            {
                pageEnd = false;
                // More lines remain after this page, so the next two-line page starts; otherwise
                // the box closes.
                if(pageIndex + lineOffset < lines.length - 1)
                {
                    pageIndex += 2;
                    lineOffset = 0;
                    charIndex = 0;
                    waiting = false;
                    ready = false;
                } else
                {
                    lineOffset = pageIndex = charIndex = 0;
                    lines = null;
                    boxX = 40;
                    waiting = false;
                        reset();
                        if(!GameCanvas.messageShown)
                        {
                            GameCanvas.scriptState=0;
                            GameCanvas.battleState = 0;
                        }
                }
            } else
            {
                // Reached when the line is complete but advanceChar has not yet marked the page
                // end; the box closes.
                reset();
                if(!GameCanvas.messageShown)
                {
                    GameCanvas.scriptState=0;
                    GameCanvas.battleState = 0;
                }
            }
            break;
        }
    }
    
    /**
     * Prepares a full-screen text scene wrapped to 140 pixels. Null text keeps whatever lines
     * already holds.
     */
    public final void showText(String text, boolean istop)
    {
        lineSpacing = 20;
        // Text starts 40 pixels above the screen's vertical centre, and the draw adds 20 to that.
        boxY = (GameConstants.screenHeight >> 1) - 40;
        if(text != null)
            lines = GameUtil.splitLinesWithFont(text, 140, GameConstants.font);
        GameCanvas.battleState = 6;
        GameCanvas.scriptState = 2;
    }

    public final void drawTextScene(Graphics g)
    {
            g.setFont(font);
        g.setColor(0x000000);
        // The black fill clears the whole screen before menuImage is drawn at the top-left.
        g.fillRect(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
        g.drawImage(menuImage,0,0,0);
      

        if(lineOffset == 0)
            GameUtil.drawShadowText(lines[pageIndex].substring(0, charIndex), boxX + 2, boxY + 20, 20, 0xFFFFFF, g);
        else
        {
            GameUtil.drawShadowText(lines[pageIndex], boxX + 2, boxY + 20, 20, 0xFFFFFF, g);
            GameUtil.drawShadowText(lines[pageIndex + 1].substring(0, charIndex), boxX + 2, boxY + 20 + lineSpacing, 20, 0xFFFFFF, g);
        }
        advanceChar();
    }
    /**
     * Applies the same paging rules as onKey, but only for keys -5 and 53. It does nothing when
     * the position is past the text, and always resets both states on close.
     */
    public final void onKeyRelease(int key)
    {
        switch(key)
        {
        default:
            break;

        case -5:
        case 53:
            if(lines.length > pageIndex + lineOffset)
            {
                if(charIndex <= lines[pageIndex + lineOffset].length() - 1)
                {
                    if(pageIndex + 1 <= lines.length - 1)
                    lineOffset = 1;
                    charIndex = lines[pageIndex + lineOffset].length() - 1;
                    return;
                }
                if(pageEnd)
                {
                    pageEnd = false;
                    if(pageIndex + lineOffset < lines.length - 1)
                    {
                        pageIndex += 2;
                        lineOffset = 0;
                        charIndex = 0;
                        waiting = false;
                        ready = false;
                        return;
                    }
                    lineOffset = pageIndex = charIndex = 0;
                    lines = null;
                    boxX = 40;
                    waiting = false;
                }
                // Reached after the final page, or when the line is complete without pageEnd; the
                // text is cleared and both states return to 0.
                clearText();
                GameCanvas.scriptState=0;
                GameCanvas.battleState = 0;
            }
            break;
        }
    }

    /**
     * Unlike reset, keeps speaker and portrait.
     */
    public final void clearText()
    {
        lines = null;
        pageIndex = charIndex = lineOffset = 0;
    }
}
