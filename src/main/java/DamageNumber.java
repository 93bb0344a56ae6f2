/*
 * Holds one floating damage figure. The constructor stores its position and absolute value and
 * picks one of two digit strips. draw, called once per frame, renders it through
 * GameUtil.drawNumber until ten frames have passed, then clears playing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DamageNumber{
        private int startX;
        private int baseY;
        private int value;
        public boolean playing = false;
        private int frame;
        private Image digits;

        
        public DamageNumber(int amount, int x, int y, int kind)
        {
            if(playing)
                return;
            startX = x;
            // The anchor is shifted down by five rows; draw later subtracts 65 plus the frame
            // count from it.
            baseY = (y + 5 * GameCanvas.rowHeight);
            if(amount < 0)
                amount = -amount;
            // A zero amount leaves playing false, so draw renders nothing for it.
            if(amount != 0)
            {
                value = amount;
                playing = true;
                frame = 0;
            }
            if(kind == 0)
            {
                digits = GameConstants.num01Image;
            } else
            {
                digits = GameConstants.num02Image;
            }
        }
        
        // Draws the number rising one pixel per frame for ten frames.
        public final void draw(Graphics g)
        {
            if(!playing)
                return;
            if(frame < 10)
            {
            // Cell width is a tenth of the strip width, so the strip must hold the ten digits side
            // by side. The scroll offsets are added at draw time, so later scroll changes move the
            // number too.
            GameUtil.drawNumber(g, value, startX + GameCanvas.scrollX + 10,
                    (baseY - 65 - frame) + GameCanvas.scrollY, digits, digits.getWidth() / 10,
                    digits.getHeight(), 3);
                frame++;
            } else
            {
                frame = 0;
                playing = false;
    }
}
}
