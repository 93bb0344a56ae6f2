// 敌人死后留下的药瓶，英雄前进碰到时给全体回血
public final class Bullet {
	public int x;
	public int y;
	public int damage; // 回血量
	public Sprite sprite;

	/**
	 * The sprite stays null here; whoever creates the potion must attach one.
	 */
	public Bullet(int x, int y, int damage) {
		this.x = x;
		this.y = y;
		this.damage = damage;
	}
}
