/*
 * Plays frame animations read from a binary description and draws each frame as a region of one
 * image. Each frame holds a source rectangle, a draw offset and two hit boxes, all relative to x
 * and y. Copies share image and frames but keep their own position, action and frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 帧动画。.sprite 文件：动作数，每个动作的帧数，每帧14个short：
// 图片区域 x,y,w,h，相对位置的绘制偏移 dx,dy，0号框(攻击/触及)与1号框(身体) x,y,w,h（w为0表示没有）
public final class Sprite {
	public int x;
	public int y;
	private Image image;
	private short[][][] frames;
	private int action;
	private int frame;

	public Sprite(String spriteFile, String png) {
		image = GameUtil.loadImage(png);
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(spriteFile));
			// Counts are read as signed bytes, so values above 127 would come out negative.
			frames = new short[dis.readByte()][][];
			for (int a = 0; a < frames.length; a++) {
				frames[a] = new short[dis.readByte()][14];
				for (int f = 0; f < frames[a].length; f++) {
					for (int k = 0; k < 14; k++) {
						frames[a][f][k] = dis.readShort();
					}
				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 共用图片和帧数据，自己的位置和动作
	public Sprite(Sprite src) {
		image = src.image;
		frames = src.frames;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// 换了动作才从第0帧开始
	public final void setAction(int action) {
		if (this.action != action) {
			this.action = action;
			frame = 0;
		}
	}

	public final int getAction() {
		return action;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final void update() {
		// Wraps after the last frame: with 4 frames, index 3 goes back to 0.
		frame = (frame + 1) % frames[action].length;
	}

	public final boolean isFinished() {
		// True only on the last frame; the next update wraps to 0.
		return frame == frames[action].length - 1;
	}

	public final void draw(Graphics g) {
		short[] f = frames[action][frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAt(Graphics g, int x, int y) {
		setPosition(x, y);
		draw(g);
	}

	// 本精灵当前帧的 box 号框与另一精灵当前帧的 otherBox 号框是否相交
	public final boolean collides(Sprite other, int box, int otherBox, int type) {
		short[] a = frames[action][frame];
		short[] b = other.frames[other.action][other.frame];
		// Box 0 occupies entries 6 to 9 and box 1 entries 10 to 13.
		int i = 6 + box * 4;
		int j = 6 + otherBox * 4;
		if (a[i + 2] == 0 || b[j + 2] == 0) {
			return false;
		}
		// Strict comparisons mean boxes that merely share an edge do not overlap.
		return x + a[i] < other.x + b[j] + b[j + 2] && other.x + b[j] < x + a[i] + a[i + 2]
				&& y + a[i + 1] < other.y + b[j + 1] + b[j + 3] && other.y + b[j + 1] < y + a[i + 1] + a[i + 3];
	}

	public final void release() {
		image = null;
		frames = null;
	}
}
