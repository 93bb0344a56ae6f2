// 英雄和敌人共有的属性
public class Fighter {
	public int id; // 英雄编号1-4，或敌人编号
	public String name;
	public int hp;
	public int maxHp;
	public int level;
	public int attack;
	public int defense;
	public int exp;
	public int weaponId; // 武器物品编号
	public int armorId; // 衣服物品编号
	public boolean dead = false;
	public int typeId; // 敌人形象编号，英雄为1
	/**
	 * No constructor sets this, so it stays null until assigned.
	 */
	public Sprite sprite;
	/**
	 * posX and posY are separate from sprite.x and sprite.y; nothing in this class keeps them in
	 * step.
	 */
	public int posX;
	public int posY;
	public int deathDelay; // 复活倒计时（帧）
	public byte direction;
}
