/*
 * Full-screen canvas that shows a centred logo on white, then hands the display to the game
 * canvas. run blocks its calling thread for the whole two-second pause between showing itself and
 * switching.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 开机画面：显示工作室标志约两秒
public final class SplashScreen extends Canvas {
	private Display display;
	private GameCanvas gameCanvas;
	private Image logo;

	public SplashScreen(GameMIDlet midlet, GameCanvas gameCanvas) {
		display = Display.getDisplay(midlet);
		this.gameCanvas = gameCanvas;
		setFullScreenMode(true);
		logo = GameUtil.loadImage("/logo/splash.png");
	}

	public final void run() {
		display.setCurrent(this);
		repaint();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Dropping the image lets it be collected; any later repaint paints only white, because
		// paint skips a null logo.
		logo = null;
		display.setCurrent(gameCanvas);
	}

	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		if (logo != null) {
			g.drawImage(logo, GameConstants.screenWidth >> 1, GameConstants.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
