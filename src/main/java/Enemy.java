/**
 * An enemy fighter built from a template enemy, placed on the ground at a given x, reusing the
 * sprite of an already spawned enemy of the same type through the shared spawn table. act runs
 * once per frame as a small state machine: it waits out a cooldown, then advances the current step
 * (stand, back off, advance, or one of two attacks) until its timer or animation ends, and
 * otherwise picks a new step from the distance to the heroes. handleDeath turns hp at or below
 * zero into death, gives every hero the enemy's experience with possible level-ups, and rolls an
 * item drop. Hero hp, positions and effects live in static GameCanvas state shared by all enemies.
 */
public final class Enemy extends Fighter {
	/**
	 * Types below 19 get 0 and count as basic; type 20, for example, gets 2.
	 */
	public byte moveStyle = 0; // 0 for basic enemies, otherwise typeId - 18
	public boolean isBasic = false;// 是否为基本小怪物
	public int sightRange = 30;

	private byte aiState = 0; // step, 0:stand 空闲,1后退,2前进,3/4攻击
	private int stateTimer = 0; // delay for current step
	public boolean canMove = true;
	/**
	 * True while a step runs; act returns early until the step's timer or animation ends.
	 */
	private boolean busy = false;
	/**
	 * Frames act waits before doing anything; a new enemy sits idle for its first 25 calls.
	 */
	private byte cooldown = 25;

	private int damageDealt = 0;

	public byte dropType = 0; // 掉落装备的类型
	public byte dropRate = 0; // 掉落概率%
	public int dropTimer;
	public ItemInfo drop;
	public boolean hasDeathEffect = false;
	public int barOffset = 0; // 首领血条的纵向偏移
	
	//是否已经掉宝了
	public boolean dropped = false;

	public Enemy() {
	}

	public Enemy(Enemy src, int x) {
		this.id = src.id;
		name = src.name;
		hp = src.hp;
		maxHp = src.maxHp;
		attack = src.attack;
		defense = src.defense;
		exp = src.exp;
		this.dropType = src.dropType;
		this.dropRate = src.dropRate;
		this.typeId = src.typeId;
		System.out.println("enemyid:" + id);
		if (typeId < 19) {
			moveStyle = 0;
			isBasic = true;
		}else{
			moveStyle = (byte) (typeId - 18);
			isBasic = false;
		}

		dead = false;
		posX = x;
		// Every spawned enemy stands on the ground line, independent of the template's position.
		posY = GameConstants.screenHeight - GameCanvas.groundY;
		System.out.println("spx2:" + typeId);

		// reuse an already loaded sprite of the same enemy type
		for (int k = 0; k < GameConstants.spawnTable[0].length; k++) {
			// Row 1 stores a one-based index so that 0 can mark an empty slot: a stored 3 refers
			// to enemies[2].
			int n = GameConstants.spawnTable[1][k] - 1; // 记录的是从1开始的序号
			// The slot is reused only while it still holds an enemy of this type; returning skips
			// the table update below.
			if (typeId == GameConstants.spawnTable[0][k] && n >= 0 && n < GameCanvas.enemies.length
					&& GameCanvas.enemies[n] != null && GameCanvas.enemies[n].typeId == typeId) {
				this.sprite = new Sprite(GameCanvas.enemies[n].sprite);
				return;
			}
		}

		if (sprite == null) {
			sprite = new Sprite("/spx/e" + typeId + ".sprite", "/spx/e" + typeId + ".png");
			System.out.println("spx:" + typeId);

			// Records this type and the current spawn index in the first slot whose type is 0;
			// when all 20 slots are taken nothing is recorded.
			for (int k = 0; k < GameConstants.spawnTable[0].length; k++) {
				if (GameConstants.spawnTable[0][k] == 0) {
					GameConstants.spawnTable[0][k]  = (byte) typeId;
					GameConstants.spawnTable[1][k]  = (byte) GameCanvas.enemySpawnIndex;
					break;
				}
			}
		}
	}

	/**
	 * Returns true whenever hp is at or below zero, even on repeat calls, but experience and drops
	 * are granted only on the first call and only when moveStyle is 0.
	 */
	public final boolean handleDeath() {
		if (hp <= 0) {
			if (!dead && moveStyle == 0) {
				dead = true;

				// death sprite
				if (typeId != 1) {
					hasDeathEffect = true;
				}

				// Rewinds the shared death animation so it plays from its first frame.
				GameCanvas.dieSprite.setAction(0);
				GameCanvas.dieSprite.setFrame(0);

				// experience gain
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					GameCanvas.heroes[i].exp += exp;
					System.out.println("exp:"+GameCanvas.heroes[i].exp+"lvexp:"+(GameCanvas.heroes[i].level * 20 + 50));
					
					// A hero at level 1 needs more than 70 experience; the counter resets to 0, so
					// any surplus is dropped.
					if (GameCanvas.heroes[i].exp > GameCanvas.heroes[i].level * 20 + 50) {
						GameCanvas.heroes[i].level++;
						GameCanvas.heroes[i].exp = 0;
						GameCanvas.heroes[i].levelUpPending = true;
						// takeDamage(0) starts the heal effect without changing hp, and
						// applyLevelStats then sees levelUpPending and refills hp to the new
						// maximum.
						GameCanvas.heroes[i].takeDamage(0);
						GameCanvas.heroes[i].applyLevelStats();
					}
				}
				// item drop, using the drop rate
				drop = rollDrop();
				if (drop != null) {
					System.out.println("掉落："+drop.name);
					GameCanvas.addItem(drop.id);
					dropped = true;
					dropTimer = 20;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	public final void act() {
		if (sprite.getAction() == 5) {
			if (sprite.isFinished())
				sprite.setAction(0);
			return; // death state skip
		}

		if (cooldown > 0) { // recovering from last move
			cooldown--;
			// Type 1 never has its animation switched by the AI.
			if (typeId != 1) {
				sprite.setAction(0);
			}
			return;
		}

		if (busy) {
			/* do current step */
			switch (aiState) {
			case 0: // stand
				if (typeId != 1) {
					sprite.setAction(0);
				}
				if (stateTimer > 0) {
					stateTimer--;
					return;
				}
				// When the step ends the enemy is idle and chooses a new step on the next call.
				stateTimer = 0;
				busy = false;
				break;

			case 1: // back
				if (sprite != null) {
					if (typeId != 1) {
						sprite.setAction(2);
					}
					if (stateTimer > 0) {
						stateTimer--;
						if (canMove && !dead) {
							// Backing off moves 4 pixels per frame, so a timer of 8 covers 32
							// pixels.
							posX  += 4;
						}
						return;
					}
					stateTimer = 0;
					busy = false;
				}
				break;

			case 2: // forward
				if (sprite != null) {
					sprite.setAction(1);
					if (stateTimer > 0) {
						stateTimer--;
						for (int i = 0; i < GameCanvas.heroes.length; i++) {
							// Touching any hero stops movement for the rest of this step; canMove
							// becomes true again only when a new step is chosen.
							if (sprite.collides(GameCanvas.heroes[i].sprite, 0, 0, 1)) {
								canMove = false;
							}
						}

						if (canMove && !dead) {
							posX  -= 4;
						}
						return;
					}
					stateTimer = 0;
					busy = false;
				}
				break;

			case 3: // attack
				if (typeId != 1) {
					sprite.setAction(3);
				}
				// This loop runs on every call until the animation finishes, so a hero who keeps
				// overlapping is hit on each of those frames.
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					if (sprite.collides(GameCanvas.heroes[i].sprite, 0, 1, 1) && !GameCanvas.heroes[i].dead && !dead) {
						// Damage is the rolled attack minus defense, never below 1: a roll of 47
						// against defense 11 deals 36, and against defense 60 deals 1.
						damageDealt = attackPower() - GameCanvas.heroes[i].defense;
						System.out.println("tatk:"+attackPower()+"def:" + GameCanvas.heroes[i].defense);
						if (damageDealt <= 0)
							damageDealt = 1;
						GameCanvas.heroes[i].hp -= damageDealt;
						GameCanvas.spawnEffect(damageDealt, GameCanvas.heroes[i].posX  - GameCanvas.scrollX,
								GameCanvas.heroes[i].posY , 1);
						GameCanvas.heroes[i].checkDeath();
					}
				}
				if (sprite.isFinished()) {
					busy = false;
					// A longer recovery follows the first attack (40 frames) than the second (20).
					cooldown = 40;
				}
				break;

			case 4: // second attack
				if (typeId != 1) {
					sprite.setAction(4);
				}
				// check for player hit
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					if (sprite.collides(GameCanvas.heroes[i].sprite, 0, 1, 1) && !GameCanvas.heroes[i].dead && !dead) {
						damageDealt = attackPower() - GameCanvas.heroes[i].defense;
						if (damageDealt <= 0)
							damageDealt = 1;
						System.out.println("atk:" + damageDealt);

						GameCanvas.heroes[i].hp -= damageDealt;
						GameCanvas.spawnEffect(damageDealt, GameCanvas.heroes[i].posX  - GameCanvas.scrollX,
								GameCanvas.heroes[i].posY , 1);
						GameCanvas.heroes[i].checkDeath();
					}
				}
				if (sprite.isFinished()) {
					busy = false;
					cooldown = 20;
				} // cooldown between hits
				break;
			default:
				break;
			}
			return;
		}

		// decide what to do
		int x = Math.abs(posX - (GameCanvas.heroes[GameCanvas.heroes.length-1].posX - GameCanvas.scrollX));

		// Enemies with id 1 and non-basic enemies stay idle while within 220 pixels, so they
		// re-check on every frame.
		if (x < 220) {
			if (this.id == 1 || !isBasic) {
				return;
			}

			if (typeId != 2 && typeId != 3 && typeId != 7
					&& typeId != 24 && typeId != 19) {
				// The gap is measured against the first hero; beyond 210 the enemy advances with
				// 80 percent chance and attacks otherwise, using a shorter timer.
				if (posX + GameCanvas.scrollX - GameCanvas.heroes[0].posX > 210) {
					System.out.println("前进");
					if (GameUtil.chance(80)) {
						aiState = 2;
					}else{
						aiState = 3;
					}
					stateTimer = GameUtil.randomRange(5, 11);
					busy = true;
					canMove = true;
					return;
				}
				aiState = (byte) GameUtil.randomRange(2, 4);
			} else {
				System.out.println("dis:" + (posX + GameCanvas.scrollX - GameCanvas.heroes[0].posX));

				// These types back off when closer than 110, provided they are more than 60 short
				// of GameCanvas.distance.
				if (posX + GameCanvas.scrollX - GameCanvas.heroes[0].posX < 110
						&& posX < GameCanvas.distance - 60) {
					if (GameUtil.chance(80)) {
						aiState = 1;
					}else{
						aiState = 3;
					}
					System.out.println("后退" + aiState);
					stateTimer = GameUtil.randomRange(5, 11);
					busy = true;
					canMove = true;
					return;
				}
				if (posX + GameCanvas.scrollX - GameCanvas.heroes[0].posX > 190
						&& this.moveStyle > 0) {
					if (GameUtil.chance(80)) {
						aiState = 2;
					}else{
						aiState = 3;
					}
					System.out.println("前进" + aiState);
					stateTimer = GameUtil.randomRange(5, 11);
					busy = true;
					canMove = true;
					return;
				}
				System.out.println("攻击");
				// Falls through to the shared timer setup at the end of act.
				aiState = (byte) GameUtil.randomRange(3, 4);
			}
		} else {
			// not close enough, just move aimlessly
			if (moveStyle == 0) {
				aiState = (byte) GameUtil.randomInt(3);
			} else {
				aiState = (byte) GameUtil.randomInt(4);
				// For non-basic enemies any roll below 3 becomes standing, so they either stand or
				// take an attack state.
				if (aiState < 3) {
					aiState = 0;
				}
			}

			if (this.id == 1) {
				aiState = 0;
			}

			if (!isBasic) {
				aiState = 0;
			}
		}

		// Shared tail for the far-away branch and for the in-range cases that did not return
		// early.
		stateTimer = GameUtil.randomRange(5, 15);
		busy = true;
		canMove = true;
	}

	/**
	 * Collects every item whose rarity equals dropType in two passes, first counting and then
	 * filling an exact-size array, and picks one at random; the drop happens only if the dropRate
	 * percentage roll succeeds.
	 */
	private ItemInfo rollDrop() {
		if (GameUtil.chance(dropRate)) {
			EquipmentHolder itemList = GameCanvas.itemList;
			int count = 0;
			for (int k = 0; k < itemList.items.length; k++) {
				if (itemList.items[k].rarity == dropType) {
					count++;
				}
			}
			System.out.println("leagth:"+count);
			ItemInfo[] list = new ItemInfo[count];
			int n = 0;
			for (int k = 0; k < itemList.items.length; k++) {
				if (itemList.items[k].rarity == dropType) {
					list[n] = itemList.items[k];
					n++;
				}
			}
			for (int k = 0; k < list.length; k++) {
				System.out.println("name:"+list[k].name+"color:"+list[k].rarity);
			}
			return list[GameUtil.randomInt(list.length)];
		}
		return null;
	}

	/**
	 * Rolled attack: base attack minus a random reduction from GameUtil.randomInt(8).
	 */
	private int attackPower() {
		System.out.println("batk:" + attack);

		return attack - GameUtil.randomInt(8);
	}

}
