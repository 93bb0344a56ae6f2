/*
 * Reads the enemy table from a bundled binary resource and finds entries by id. load must run
 * first, because createEnemy walks the array that load fills. Fields are read in the file's fixed
 * order, and maxHp is copied from hp.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 敌人资料表，由 /bin/enemy.bin 读入
public final class ItemDatabase {
	private Enemy[] enemies;

	public final void load() {
		InputStream is = getClass().getResourceAsStream("/bin/enemy.bin");
		DataInputStream dis = new DataInputStream(is);
		try {
			enemies = new Enemy[dis.readInt()];
			for (int i = 0; i < enemies.length; i++) {
				Enemy e = new Enemy();
				e.id = dis.readInt();
				e.name = dis.readUTF();
				e.hp = dis.readInt();
				e.maxHp = e.hp;
				e.attack = dis.readInt();
				e.defense = dis.readInt();
				e.exp = dis.readInt();
				e.dropType = dis.readByte();
				e.dropRate = dis.readByte();
				e.typeId = dis.readInt();
				enemies[i] = e;
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 取得编号为 id 的敌人模板，由 Enemy(Enemy, x) 复制
	public final Enemy createEnemy(int id) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].id == id) {
				// Hands back the stored template itself; an unknown id falls through to null.
				return enemies[i];
			}
		}
		return null;
	}
}
