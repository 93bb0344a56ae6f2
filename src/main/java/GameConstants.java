/*
 * Mutable static settings and state shared across the game: screen size, record store handle,
 * panel offset, bag contents, the enemy sprite-sharing table, timing values, digit images, the
 * event script path and a small system font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConstants {
	public static String recordStoreName = "patarms";
	public static RecordStore recordStore = null;

	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static boolean debugMode = false;

	public static int panelX = 32;
	public static int panelY = 56;

	public static int[] bagItems = new int[100];
	public static int bagCount = 0;

	// row 0: enemy type ids, row 1: index of the enemy whose sprite is shared
	public static byte[][] spawnTable = new byte[2][20];

	public static String serverUrl = "http://games.example/gamecms/go/jpgd";
	public static int marchSpeed = 4;
	public static byte frameTime = 52;

	public static Image num01Image;
	public static Image num02Image;

	/**
	 * CommandReader appends the id and ".bin", so id 3 loads /event/ms3.bin.
	 */
	public static String eventPath = "/event/ms";

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	GameConstants() {
	}
}
