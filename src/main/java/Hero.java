/*
 * Player characters. The constructor sets per-id base stats and equipment, and applyLevelStats
 * recomputes attack, defense and max hp from level and equipped item bonuses. takeDamage adds a
 * signed amount to hp and starts an overlay effect and a floating number, which draw then animates
 * frame by frame alongside the hero sprite. checkDeath marks a hero dead once hp reaches zero. The
 * overlay sprites are static on GameCanvas, so all heroes share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Fighter {
	public boolean levelUpPending = false;
	private boolean showingHitEffect = false;
	private int hitDirection = 0;

	private int hitDamage;
	private boolean showDamageText = false;
	private int damageFrame;
	private Image damageImage;

	public Hero(int id, int x, int y, int z) {
		this.id = id;
		posX = x;
		posY = y;

		// Ids outside 1 to 4 keep whatever stats the fields already hold.
		if (id == 1) {
			name = "唐三藏";
			hp = 1045;
			level = 1;
			attack = 104;
			defense = 8;
			weaponId = 1;
			armorId = 25;
		} else if (id == 2) {
			name = "悟空";
			hp = 1210;
			level = 1;
			attack = 110;
			defense = 11;
			weaponId = 7;
			armorId = 25;
		} else if (id == 3) {
			name = "猪八戒";
			hp = 1100;
			level = 5;
			attack = 121;
			defense = 5;
			weaponId = 13;
			armorId = 25;

		} else if (id == 4) {
			name = "沙僧";
			hp = 1155;
			level = 10;
			weaponId = 19;
			armorId = 25;
			attack = 115;
			defense = 8;

		}
		// Because maxHp equals hp here, applyLevelStats sees full health and refills hp to the
		// level-scaled maximum: id 3 at level 5 gets 1100 + 4*100 = 1500, plus armor hpBonus.
		maxHp = hp;
		dead = false;
		typeId = 1;
		applyLevelStats();

	}

	/**
	 * Loads at most once; later calls keep the existing sprite.
	 */
	public final void loadSprite() {
		if (sprite != null)
			return;
		if (id == 1) {
			sprite = new Sprite("/spx/h1.sprite", "/spx/h1.png");
		} else if (id == 2) {
			sprite = new Sprite("/spx/h2.sprite", "/spx/h2.png");
		} else if (id == 3) {
			sprite = new Sprite("/spx/h3.sprite", "/spx/h3.png");
		} else if (id == 4) {
			sprite = new Sprite("/spx/h4.sprite", "/spx/h4.png");

		}
	}

	public final void draw(Graphics g) {
		if (!dead) {
			sprite.setPosition(posX, posY);
			sprite.draw(g);
		}
		// The animation keeps advancing even while the hero is dead and not drawn.
		sprite.update();

		if (showingHitEffect) {
			if (hitDirection == 0) {
				// Amount 0 (healing or level-up) uses addSprite and other amounts use add2Sprite;
				// the effect ends when that animation finishes.
				if (!GameCanvas.addSprite.isFinished()) {
					GameCanvas.addSprite.setPosition(posX, posY);
					GameCanvas.addSprite.draw(g);
					GameCanvas.addSprite.update();
				} else {
					showingHitEffect = false;
				}
			} else {
				if (!GameCanvas.add2Sprite.isFinished()) {
					GameCanvas.add2Sprite.setPosition(posX, posY);
					GameCanvas.add2Sprite.draw(g);
					GameCanvas.add2Sprite.update();
				} else {
					showingHitEffect = false;
				}
			}
		}

		if (showDamageText) {
			if (damageFrame < 8) {
				// The number rises one pixel per frame for 8 frames and is offset by id*7 so
				// heroes' numbers stay apart; each digit cell is a tenth of the image width.
				GameUtil.drawNumber(g, hitDamage, posX + 5, posY - 40 + id * 7 - damageFrame,
						damageImage, damageImage.getWidth() / 10,
						damageImage.getHeight(), Graphics.HCENTER
								| Graphics.VCENTER);

				damageFrame++;
			} else {
				damageFrame = 0;
				showDamageText = false;
			}
		}
	}

	/**
	 * Clamps hp to 0; hero 1 gets a much longer death delay (2000) than the others (200).
	 */
	public final void checkDeath() {
		if (hp <= 0) {
			dead = true;
			hp = 0;
			if (id == 1) {
				System.out.println("师傅死了！");
				deathDelay = 2000;
			} else
				deathDelay = 200; // long dead anim
		}
	}

	public final void applyLevelStats() {
		if (id == 1) { // id唐僧
			// Multiplying before the integer division keeps precision: level 3 gives 104 +
			// 2*190/20 = 123.
			attack = 104 + (level - 1) * 190 / 20;

			if (weaponId > 0) {
				attack += GameCanvas.itemList.getItem(weaponId).bonus;
			}
			defense = 8 + (level - 1) * 15 / 20;
			// A hero at full health before the recalculation is refilled to the new maximum;
			// otherwise hp stays and only maxHp changes.
			if (hp == maxHp) {
				levelUpPending = true;
			}
			maxHp = 1045 + (level - 1) * 1900 / 20;
			if (armorId > 0) {
				defense += GameCanvas.itemList.getItem(armorId).bonus;
				maxHp += GameCanvas.itemList.getItem(armorId).hpBonus;
			}

			if (levelUpPending) {
				hp = maxHp;
				levelUpPending = false;
			}

		} else if (id == 2) { // 悟空
			attack = 110 + (level - 1) * 10;

			if (weaponId > 0) {
				attack += GameCanvas.itemList.getItem(weaponId).bonus;
			}
			defense = 11 + (level - 1) * 1;
			if (hp == maxHp) {
				levelUpPending = true;
			}
			maxHp = 1210 + (level - 1) * 110;
			if (armorId > 0) {
				defense += GameCanvas.itemList.getItem(armorId).bonus;
				maxHp += GameCanvas.itemList.getItem(armorId).hpBonus;
			}

			if (levelUpPending) {
				hp = maxHp;
				levelUpPending = false;
			}
		} else if (id == 3) { // 猪八戒
			attack = 121 + (level - 1) * 11;

			if (weaponId > 0) {
				attack += GameCanvas.itemList.getItem(weaponId).bonus;
			}
			defense = 5 + (level - 1) * 10 / 20;
			if (hp == maxHp) {
				levelUpPending = true;
			}
			maxHp = 1100 + (level - 1) * 100;
			if (armorId > 0) {
				defense += GameCanvas.itemList.getItem(armorId).bonus;
				maxHp += GameCanvas.itemList.getItem(armorId).hpBonus;
			}

			if (levelUpPending) {
				hp = maxHp;
				levelUpPending = false;
			}
		} else if (id == 4) { // 沙僧
			// Level 2 gives 115 + 21/2 = 125.
			attack = 115 + (level - 1) * 21 / 2;

			if (weaponId > 0) {
				attack += GameCanvas.itemList.getItem(weaponId).bonus;
			}
			defense = 8 + (level - 1) * 15 / 20;
			if (hp == maxHp) {
				levelUpPending = true;
			}
			maxHp = 1155 + (level - 1) * 2100 / 20;
			if (armorId > 0) {
				defense += GameCanvas.itemList.getItem(armorId).bonus;
				maxHp += GameCanvas.itemList.getItem(armorId).hpBonus;
			}

			if (levelUpPending) {
				hp = maxHp;
				levelUpPending = false;
			}
		}

	}

	// 受到攻击或者被加血
	public final void takeDamage(int i) {
		showingHitEffect = true;
		hitDirection = i;
		if (i == 0) {
			GameCanvas.addSprite.setAction(0);
			GameCanvas.addSprite.setFrame(0);
		} else {
			GameCanvas.add2Sprite.setAction(0);
			GameCanvas.add2Sprite.setFrame(0);
		}
		hp = hp + i;
		if (hp > maxHp) {
			hp = maxHp;
		}

		if (i != 0) {
			/**
			 * 设置伤害值
			 */
			if (!showDamageText) {
				if (i < 0) {
					i = -i;
				}
				if (i != 0) {
					hitDamage = i;
					showDamageText = true;
					damageFrame = 0;
				}
				// The same digit image is used for both healing and damage.
				this.damageImage = GameConstants.num01Image;
			}
		}
	}
}
