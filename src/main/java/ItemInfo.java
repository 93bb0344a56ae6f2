// 装备物品，由 /bin/temp.bin 读入
public final class ItemInfo {
	public int id;
	public String name;
	public String description;
	public byte slot; // 0武器 1衣服
	public byte owner; // 0任何人，否则为英雄编号
	public int bonus; // 武器加攻击，衣服加防御
	public int hpBonus;
	public byte rarity; // 0-4，见 GameCanvas.setItemColor
}
