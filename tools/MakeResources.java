/*
 * Generates the game's resource files as a standalone program: main runs each generator in turn,
 * and each one builds its bytes in memory and hands them to png, MidiSystem or write, which create
 * any missing folders under OUT. Binary tables go through DataOutputStream, so their numbers are
 * big-endian, while story script blocks store four-byte integers and header offsets little-endian.
 * Every string put into items, enemies and scripts also passes through text, which collects its
 * characters in the shared chars set. font runs last and turns that set, printable ASCII and the
 * string literals of the game sources into one bitmap glyph per character.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;
import javax.sound.midi.MidiEvent;

/*
 * Writes every resource the game loads into src/main/resources:
 * blank placeholder art (flat colour PNGs), silent MIDI music, the sprite
 * frame data, the item and enemy tables, the stage spawn tables, the story
 * scripts and the bitmap font (glyphs of WenQuanYi Bitmap Song 12 px,
 * Debian package xfonts-wqy).
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * Every path passed to png and write begins with a slash, so it is appended directly:
     * "/ui/x.png" becomes src/main/resources/ui/x.png.
     */
    static final String OUT = "src/main/resources";
    /**
     * Shared by text and font; being a TreeSet, it keeps each character once and iterates in
     * ascending code order, which fixes the glyph order in font.kdmf.
     */
    static final TreeSet<Character> chars = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        art();
        music();
        sprites();
        items();
        enemies();
        spawns();
        scripts();
        font();
    }

    // ---------- placeholder art ----------
    static void png(String path, int w, int h, int argb) throws IOException {
        // TYPE_INT_ARGB keeps the alpha byte, so translucent colours such as 0x80FFFFFF stay
        // translucent in the saved PNG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, argb);
        File f = new File(OUT + path);
        // Creates missing folders such as ui, bg or spx on first use.
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void art() throws IOException {
        String[] drums = {"pata", "pon", "ka"};
        int[] drumColours = {0xFFE0A040, 0xFFE04040, 0xFF4080E0};
        String[] variants = {"", "1", "2", "3"};
        for (int i = 0; i < 3; i++)
            for (int v = 0; v < 4; v++)
                png("/" + drums[i] + variants[v] + ".png", 30, 30, v == 3 ? 0xFF808080 : drumColours[i] - v * 0x101010);
        png("/num01.png", 80, 11, 0xFF40E040);
        png("/num02.png", 80, 11, 0xFFFFD040);
        png("/jiez.png", 50, 6, 0xFFE03030);
        png("/jiez2.png", 50, 6, 0xFF303030);

        png("/ui/m_0.png", 240, 320, 0xFF602020);
        png("/ui/m_1.png", 120, 16, 0xFFFFFFFF);
        png("/ui/m_2.png", 240, 90, 0xFF503018);
        png("/ui/m_3.png", 170, 60, 0xFFD0A030);
        png("/ui/m_4.png", 100, 140, 0xFFE0C080);
        for (int i = 0; i < 4; i++)
            png("/ui/d_" + i + ".png", 32, 32, 0xFF606060);
        png("/ui/sy_0.png", 140, 126, 0xFFC0A060);
        png("/ui/sy_1.png", 70, 20, 0x80FFFFFF);
        png("/ui/ui_0.png", 40, 20, 0xFF806040);
        png("/ui/ui_1.png", 40, 20, 0xFF806040);
        png("/ui/ui_2.png", 60, 20, 0xFF806040);
        // Hero index i uses one colour for ui_(i+3), h_(i+1), sx_(i+4) and the spx sheet h(i+1).
        int[] heroColours = {0xFFF0D040, 0xFFF08020, 0xFFF090B0, 0xFF4060D0};
        for (int i = 0; i < 4; i++) {
            png("/ui/ui_" + (i + 3) + ".png", 32, 32, heroColours[i]);
            png("/ui/h_" + (i + 1) + ".png", 60, 60, heroColours[i]);
            png("/ui/sx_" + (i + 4) + ".png", 60, 16, heroColours[i]);
        }
        png("/ui/ui_7.png", 28, 4, 0xFF202020);
        png("/ui/ui_8.png", 24, 24, 0xFFB78411);
        png("/ui/ui_9.png", 6, 10, 0xFFB78411);
        png("/ui/ui_10.png", 6, 10, 0xFFB78411);
        png("/ui/ui_11.png", 120, 20, 0xFF806040);
        png("/ui/ui_12.png", 240, 8, 0xFF503018);
        png("/ui/ui_13.png", 16, 16, 0xFF8080C0);
        png("/ui/ui_14.png", 16, 16, 0xFFC08080);
        png("/ui/sx_0.png", 145, 40, 0xFF314427);
        png("/ui/sx_1.png", 143, 2, 0xFFB78411);
        png("/ui/sx_2.png", 16, 16, 0xFF806040);
        png("/ui/sx_3.png", 16, 16, 0xFF806040);
        png("/ui/sx_8.png", 10, 16, 0xFFE7E56D);
        png("/ui/sx_9.png", 16, 16, 0xFF806040);
        png("/ui/s_0.png", 16, 16, 0xFF806040);
        png("/ui/s_1.png", 100, 30, 0xFFD0A030);
        png("/ui/s_2.png", 70, 10, 0xFF40C040);
        png("/ui/s_3.png", 70, 10, 0xFF404040);
        png("/ui/s_4.png", 10, 16, 0xFFE7E56D);
        png("/ui/s_5.png", 10, 16, 0xFFE7E56D);
        for (int i = 1; i <= 7; i++)
            png("/ui/boss_" + i + ".png", 80, 16, 0xFF802020);
        png("/ui/boss_hp1.png", 80, 8, 0xFFE03030);
        png("/ui/boss_hp2.png", 76, 4, 0xFF303030);
        png("/ui/cover.png", 240, 320, 0xFF402818);
        png("/ui/loading.png", 240, 40, 0xFF503018);
        png("/ui/jy.png", 20, 20, 0xFF603010);
        png("/ui/x.png", 12, 12, 0xFFFFE040);
        png("/ui/pingshen.png", 10, 10, 0xFF806040);
        png("/ui/chat0.png", 10, 8, 0xFFFFFFFF);
        png("/ui/caidan.png", 240, 320, 0xFF202830);

        // One row per stage, s = 0 and 1; the four entries colour the layers bg{s}_1 to bg{s}_4,
        // which grow from 300 to 480 pixels wide.
        int[][] stageColours = {{0xFF90C8F0, 0xFF608850, 0xFF407038, 0xFFA08050},
                                {0xFFE0C890, 0xFFA08048, 0xFF806030, 0xFFC0A060}};
        for (int s = 0; s < stageColours.length; s++) {
            png("/bg/bg" + s + "_1.png", 300, 240, stageColours[s][0]);
            png("/bg/bg" + s + "_2.png", 360, 80, stageColours[s][1]);
            png("/bg/bg" + s + "_3.png", 420, 60, stageColours[s][2]);
            png("/bg/bg" + s + "_4.png", 480, 110, stageColours[s][3]);
            png("/lubiao/l_" + s + ".png", 20, 50, 0xFF805020);
        }
        for (int i = 1; i <= 5; i++) {
            png("/lubiao/tu" + i + ".png", 240, 200, 0xFF304050);
            png("/lubiao/z_" + i + ".png", 120, 20, 0xFFD0A030);
        }
        for (int i = 0; i < 4; i++)
            png("/logo/a_" + i + ".png", 40, 20, 0xFF806040);
        png("/logo/a_4.png", 200, 120, 0xFF304050);
        png("/logo/splash.png", 160, 80, 0xFF2060A0);

        for (int i = 0; i < 4; i++)
            png("/spx/h" + (i + 1) + ".png", 24, 50, heroColours[i]);
        png("/spx/e1.png", 20, 50, 0xFFA07840);
        png("/spx/e2.png", 24, 48, 0xFF8040A0);
        png("/spx/e4.png", 24, 48, 0xFF40A040);
        png("/spx/e19.png", 48, 70, 0xFF902020);
        png("/spx/feng.png", 30, 50, 0xA0C0C0C0);
        png("/spx/san.png", 130, 70, 0xA0403040);
        png("/spx/win.png", 16, 60, 0xFFE02020);
        png("/spx/die.png", 40, 40, 0xA0808080);
        png("/spx/skill.png", 300, 80, 0x80FFE040);
        png("/spx/yao.png", 12, 16, 0xFFE02080);
        png("/spx/add.png", 30, 10, 0xA040E040);
        png("/spx/add2.png", 30, 10, 0xA0E04040);
        png("/spx/yanhua1.png", 20, 20, 0xFFFF80C0);
        png("/spx/yanhua2.png", 20, 20, 0xFF80FFFF);
    }

    // ---------- music: silent tracks, eight beats of 520 ms ----------
    static void music() throws Exception {
        String[] names = {"cover", "win", "lose", "bg2", "sound1"};
        for (String n : names) {
            // 480 ticks per quarter note, so the end-of-track tick 480 * 8 below lies eight beats
            // in.
            Sequence seq = new Sequence(Sequence.PPQ, 480);
            Track t = seq.createTrack();
            byte[] tempo = {0x07, (byte) 0xEF, 0x40}; // 520000 us a beat
            // Meta event 0x51 sets the tempo; its three data bytes give microseconds per quarter
            // note.
            t.add(new MidiEvent(new MetaMessage(0x51, tempo, 3), 0));
            // Meta event 0x2F ends the track; at 520 ms a beat the silence lasts 8 × 0.52 = 4.16
            // s.
            t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 480 * 8));
            File f = new File(OUT + "/music/" + n + ".mid");
            f.getParentFile().mkdirs();
            // MIDI file type 0 holds the single track.
            MidiSystem.write(seq, 0, f);
        }
    }

    // ---------- sprite frames ----------
    static final int[] NONE = {0, 0, 0, 0};

    // one frame: picture region, draw offset, box 0 (reach/attack), box 1 (body)
    static short[] frame(int w, int h, int dx, int dy, int[] box0, int[] box1) {
        // Fourteen shorts per frame: source x and y (always 0), width, height, draw offset dx and
        // dy, then x, y, width and height of box 0 and then of box 1.
        return new short[] {0, 0, (short) w, (short) h, (short) dx, (short) dy,
                (short) box0[0], (short) box0[1], (short) box0[2], (short) box0[3],
                (short) box1[0], (short) box1[1], (short) box1[2], (short) box1[3]};
    }

    static void sprite(String name, short[][][] actions) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Layout: one byte of action count, then for each action one byte of frame count followed
        // by its frames' shorts, big-endian; the byte counts cap both at 255.
        dos.writeByte(actions.length);
        for (short[][] a : actions) {
            dos.writeByte(a.length);
            for (short[] f : a)
                for (short v : f)
                    dos.writeShort(v);
        }
        write("/spx/" + name + ".sprite", bos.toByteArray());
    }

    // frames of one action: dy offsets per frame; the striking frame (or -1) gets box strike
    static short[][] action(int w, int h, int[] dys, int dxShift, int[] reach, int strikeAt, int[] strike, int[] body) {
        short[][] a = new short[dys.length][];
        // dx centres the picture on the anchor and adds dxShift only on the striking frame; dy =
        // -h + dys[i] puts the picture's bottom on the anchor, with dys lifting it. Without a
        // striking frame every frame carries reach as box 0; with one, only that frame carries
        // strike and the rest are empty. Fighter attack (w 24, shift 6, strikeAt 2): frame 2 gets
        // dx -12 + 6 = -6 and box {0, -50, 110, 50}, while frames 0, 1 and 3 get dx -12 and no
        // box.
        for (int i = 0; i < dys.length; i++)
            a[i] = frame(w, h, -w / 2 + (i == strikeAt ? dxShift : 0), -h + dys[i],
                    strikeAt < 0 ? reach : (i == strikeAt ? strike : NONE), body);
        return a;
    }

    static void fighterSprites() throws IOException {
        // The four heroes h1 to h4 get identical frame data; only their PNG colours differ.
        for (int i = 1; i <= 4; i++) {
            int w = 24, h = 50;
            int[] body = {-12, -50, 24, 50};
            int[] reach = {0, -40, 24, 30};
            int[] strike = {0, -50, 110, 50};
            // Action 9 passes NONE for both reach and body, so its frames carry no boxes at all.
            sprite("h" + i, new short[][][] {
                action(w, h, new int[] {0, 1}, 0, reach, -1, null, body),              // 0 站立
                action(w, h, new int[] {0, -2, 0, -2}, 0, reach, -1, null, body),      // 1 前进
                action(w, h, new int[] {0, -2, 0, -2}, 0, reach, -1, null, body),      // 2 后退
                action(w, h, new int[] {0, 0}, 0, reach, -1, null, body),              // 3 受击
                action(w, h, new int[] {0, 0, 0, 0}, 6, reach, 2, strike, body),       // 4 攻击
                action(w, h, new int[] {0, -2, -4, -2}, 0, reach, -1, null, body),     // 5 集气
                action(w, h, new int[] {0, 2, 0}, 0, reach, -1, null, body),           // 6 左鼓
                action(w, h, new int[] {0, 2, 0}, 0, reach, -1, null, body),           // 7 右鼓
                action(w, h, new int[] {0, -2, 0}, 0, reach, -1, null, body),          // 8 上鼓
                action(w, h, new int[] {-6, -16, -24, -28, -24, -16}, 0, NONE, -1, null, NONE), // 9 上跳
            });
        }
        enemySprite("e1", 20, 50);
        enemySprite("e2", 24, 48);
        enemySprite("e4", 24, 48);
        enemySprite("e19", 48, 70);
    }

    static void enemySprite(String name, int w, int h) throws IOException {
        // Boxes sit relative to the anchor, with reach and strike extending toward negative x. For
        // e1 (w 20, h 50): body {-10, -50, 20, 50}, reach {-30, -42, 20, 30}, strike {-70, -45,
        // 70, 40}, and strike2 reaches 10 further, to {-80, -45, 80, 40}.
        int[] body = {-w / 2, -h, w, h};
        int[] reach = {-w - w / 2, -h + 8, w, h - 20};
        int[] strike = {-w / 2 - 60, -h + 5, 60 + w / 2, h - 10};
        int[] strike2 = {-w / 2 - 70, -h + 5, 70 + w / 2, h - 10};
        // Enemy strikes use a negative dxShift, so the striking frame's picture moves toward
        // negative x, the opposite way from the fighters' +6.
        sprite(name, new short[][][] {
            action(w, h, new int[] {0, 1}, 0, reach, -1, null, body),           // 0 站立
            action(w, h, new int[] {0, -2, 0, -2}, 0, reach, -1, null, body),   // 1 前进
            action(w, h, new int[] {0, -2, 0, -2}, 0, reach, -1, null, body),   // 2 后退
            action(w, h, new int[] {0, 0, 0, 0}, -6, reach, 2, strike, body),   // 3 攻击
            action(w, h, new int[] {0, 0, 0, 0, 0}, -8, reach, 3, strike2, body), // 4 重击
            action(w, h, new int[] {0, 0}, 0, reach, -1, null, body),           // 5 受击
        });
    }

    static short[][] plain(int n, int w, int h, int dx, int dy, int[] box0, int[] boxFrames) {
        short[][] a = new short[n][];
        for (int i = 0; i < n; i++) {
            // Box 0 goes on every frame when boxFrames is null, only on the listed frame numbers
            // otherwise, and on no frame for an empty array; box 1 is always empty. For san, 8
            // frames with {4, 5}, only frames 4 and 5 carry the box.
            boolean has = boxFrames == null;
            if (boxFrames != null)
                for (int b : boxFrames)
                    has |= b == i;
            a[i] = frame(w, h, dx, dy, has ? box0 : NONE, NONE);
        }
        return a;
    }

    static void sprites() throws IOException {
        fighterSprites();
        // feng puts its box on frames 1 to 13 of 14, leaving only frame 0 without one.
        int[] fengFrames = new int[13];
        for (int i = 0; i < 13; i++)
            fengFrames[i] = i + 1;
        sprite("feng", new short[][][] {plain(14, 30, 50, -15, -50, new int[] {-15, -50, 30, 50}, fengFrames)});
        sprite("san", new short[][][] {plain(8, 130, 70, -10, -70, new int[] {-10, -70, 130, 70}, new int[] {4, 5})});
        sprite("win", new short[][][] {plain(2, 16, 60, -8, -60, NONE, new int[0])});
        sprite("die", new short[][][] {plain(6, 40, 40, -20, -45, NONE, new int[0])});
        sprite("skill", new short[][][] {plain(8, 300, 80, -150, -80, new int[] {-170, -80, 340, 80}, new int[] {4})});
        sprite("yao", new short[][][] {plain(2, 12, 16, -6, -16, new int[] {-8, -16, 16, 16}, null)});
        sprite("add", new short[][][] {plain(5, 30, 10, -15, -60, NONE, new int[0])});
        sprite("add2", new short[][][] {plain(5, 30, 10, -15, -60, NONE, new int[0])});
        // Each firework sprite has two actions that differ only in dy, -10 versus -20.
        for (int i = 1; i <= 2; i++)
            sprite("yanhua" + i, new short[][][] {plain(4, 20, 20, -10, -10, NONE, new int[0]),
                                                  plain(4, 20, 20, -10, -20, NONE, new int[0])});
    }

    // ---------- tables ----------
    static void items() throws IOException {
        String[][] weapons = {
            {"木鱼", "念珠", "禅杖", "九环锡杖", "紫金钵盂", "金刚琢"},
            {"木棍", "铁棒", "齐眉棍", "镔铁棍", "如意棒", "如意金箍棒"},
            {"木耙", "铁耙", "钉耙", "九齿钉耙", "沁金耙", "上宝沁金耙"},
            {"木杖", "铁杖", "降妖杖", "宝杖", "月牙铲", "降魔宝杖"}};
        int[] weaponRarity = {0, 0, 1, 2, 3, 4};
        int[] weaponBonus = {5, 8, 15, 25, 40, 60};
        String[] clothes = {"布衣", "麻衣", "皮甲", "藤甲", "铁甲", "锁子甲", "金甲", "锦襕袈裟", "霞光宝衣"};
        int[] clothesRarity = {0, 0, 1, 1, 2, 2, 3, 3, 4};
        int[] clothesBonus = {2, 3, 5, 6, 9, 10, 14, 16, 22};
        int[] clothesHp = {0, 20, 50, 60, 100, 120, 180, 200, 300};
        String[] heroNames = {"唐三藏", "悟空", "猪八戒", "沙僧"};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Ids run on from 1 across both loops: hero h's weapons get 6h+1 to 6h+6 (1 to 24 in all)
        // and the clothes get 25 to 33.
        int id = 1;
        for (int h = 0; h < 4; h++)
            for (int k = 0; k < 6; k++, id++)
                item(dos, id, weapons[h][k], heroNames[h] + "专用的武器，攻击加" + weaponBonus[k] + "，越用越顺手。",
                        0, h + 1, weaponBonus[k], weaponRarity[k] * 10, weaponRarity[k]);
        for (int k = 0; k < 9; k++, id++)
            item(dos, id, clothes[k], "人人可穿的衣服，防御加" + clothesBonus[k] + "，体力加" + clothesHp[k] + "。",
                    1, 0, clothesBonus[k], clothesHp[k], clothesRarity[k]);
        // No record count precedes these records, unlike enemy.bin and the spawn files.
        write("/bin/temp.bin", bos.toByteArray());
    }

    static void item(DataOutputStream dos, int id, String name, String desc, int slot, int owner, int bonus, int hpBonus, int rarity) throws IOException {
        // Record: int id, UTF name, UTF description, byte slot, byte owner, int bonus, int
        // hpBonus, byte rarity; writeUTF prefixes a two-byte length and uses Java's modified
        // UTF-8.
        dos.writeInt(id);
        dos.writeUTF(name);
        dos.writeUTF(desc);
        dos.writeByte(slot);
        dos.writeByte(owner);
        dos.writeInt(bonus);
        dos.writeInt(hpBonus);
        dos.writeByte(rarity);
        // Registers the characters so that font makes glyphs for them.
        text(name + desc);
    }

    static void enemies() throws IOException {
        // id, name, hp, attack, defense, exp, dropType, dropRate, typeId
        Object[][] table = {
            {1, "稻草人", 200, 0, 0, 40, 0, 100, 1},
            {2, "小妖", 330, 45, 5, 40, 0, 60, 4},
            {3, "山贼", 400, 55, 8, 50, 1, 50, 2},
            {4, "黄风怪", 1500, 80, 10, 0, 2, 0, 19}};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // The count comes first, then one record per row in the column order listed above.
        dos.writeInt(table.length);
        for (Object[] e : table) {
            dos.writeInt((Integer) e[0]);
            dos.writeUTF((String) e[1]);
            for (int i = 2; i <= 5; i++)
                dos.writeInt((Integer) e[i]);
            // Only the low eight bits of dropType and dropRate are stored; the values here, at
            // most 100, fit.
            dos.writeByte((Integer) e[6]);
            dos.writeByte((Integer) e[7]);
            // The typeId values 1, 4, 2 and 19 match the numbers in the sprite names e1, e4, e2
            // and e19.
            dos.writeInt((Integer) e[8]);
            text((String) e[1]);
        }
        write("/bin/enemy.bin", bos.toByteArray());
    }

    static void spawns() throws IOException {
        // The first value of each pair is an enemy id from the table (1 to 4); stage 1 lists four
        // entries and stage 2 only id 4.
        spawn(1, new int[][] {{1, 220}, {2, 480}, {2, 540}, {3, 640}});
        spawn(2, new int[][] {{4, 470}});
    }

    static void spawn(int stage, int[][] pairs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // adde{stage}.bin holds an int pair count, then both ints of each pair, big-endian.
        dos.writeInt(pairs.length);
        for (int[] p : pairs) {
            dos.writeInt(p[0]);
            dos.writeInt(p[1]);
        }
        write("/bin/adde" + stage + ".bin", bos.toByteArray());
    }

    // ---------- story scripts (CommandReader) ----------
    static class Block {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low eight bits of v.
         */
        Block b(int v) { out.write(v); return this; }
        /**
         * Four bytes, least significant first: 480 (0x1E0) becomes E0 01 00 00, the reverse of
         * DataOutputStream's order.
         */
        Block i(int v) { for (int k = 0; k < 4; k++) out.write(v >> (8 * k)); return this; }
        Block s(String v) {
            byte[] u = v.getBytes(StandardCharsets.UTF_8);
            // The length goes in two bytes, high byte first, followed by standard UTF-8 bytes
            // rather than writeUTF's modified form.
            out.write(u.length >> 8);
            out.write(u.length);
            out.write(u, 0, u.length);
            text(v);
            return this;
        }
        Block dialog(int mode, int hero, int face, String name, String text) {
            // A dialog line: command byte 3, a mode byte, hero as a four-byte int, a face byte, a
            // zero byte, then the speaker name and the text as length-prefixed strings.
            return b(3).b(mode).i(hero).b(face).b(0).s(name).s(text);
        }
    }

    static void script(int id, Block... blocks) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The header holds one two-byte little-endian offset per block, and the blocks follow in
        // order. pos is a block's absolute start, first just past the header, and each stored
        // offset counts from the end of its own entry. With two blocks of 10 and 20 bytes, the
        // header is 4 bytes; block 0 starts at 4 and is stored as 4 - 2 = 2, and block 1 starts at
        // 14 and is stored as 14 - 4 = 10.
        int pos = blocks.length * 2;
        for (int n = 0; n < blocks.length; n++) {
            int offset = pos - (n * 2 + 2);
            bos.write(offset);
            bos.write(offset >> 8);
            pos += blocks[n].out.size();
        }
        for (Block blk : blocks)
            bos.write(blk.out.toByteArray());
        write("/event/ms" + id + ".bin", bos.toByteArray());
    }

    static void scripts() throws IOException {
        script(1,
            new Block().b(15).i(480).b(13).b(1).b(0).b(1)
                .dialog(0, 1, 1, "唐三藏", "悟空，西天路远，我们这就出发吧。")
                .dialog(0, 2, 2, "悟空", "师傅放心，有俺老孙在，什么妖怪都不怕！")
                .b(5).s("听节奏，按指令！跟着屏幕边框的闪动，按下屏幕中间提示的四个鼓点。")
                .b(16).b(0)
                .dialog(3, 2, 0, "悟空", "前面有个稻草人，打它试试！")
                .b(16).b(1)
                .dialog(0, 1, 1, "唐三藏", "很好！继续前进，小心路上的妖怪。")
                .b(1),
            new Block()
                .dialog(0, 3, 3, "猪八戒", "师傅！等等俺老猪！")
                .b(22).b(3)
                .dialog(0, 1, 1, "唐三藏", "八戒也来了，我们去黄风岭。")
                .b(9).i(2));
        // Four blocks, so ms2.bin starts with four offsets, eight bytes.
        script(2,
            new Block().b(15).i(240).b(13).b(1)
                .b(22).b(4)
                .dialog(0, 4, 4, "沙僧", "大师兄，二师兄，等等我！")
                .b(1),
            new Block()
                .dialog(0, 1, 0, "黄风怪", "哪里来的和尚，吃我一阵妖风！")
                .b(15).i(30000) // the goal is passed: no second goal block
                .b(17).b(1).b(20).i(4).i(2).b(14).i(264).b(3)
                .b(1),
            new Block()
                .b(17).b(0).b(21).i(4).b(23)
                .dialog(0, 1, 1, "唐三藏", "阿弥陀佛，妖怪已除，继续西行吧。")
                .b(5).s("黄风岭平定了，西天取经之路还很长……")
                .b(18),
            new Block()
                .dialog(0, 2, 2, "悟空", "妖风小了，大家一起上，打倒黄风怪！")
                .b(19)
                .b(1));
    }

    // ---------- bitmap font ----------
    static void text(String s) {
        for (char c : s.toCharArray())
            chars.add(c);
    }

    static void font() throws Exception {
        // Printable ASCII, 32 to 126, is always in the font whatever the strings hold.
        for (char c = 32; c < 127; c++)
            chars.add(c);
        // Matches a double-quoted literal on one line, allowing backslash escapes inside; group 1
        // is the raw text between the quotes.
        Pattern literal = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
        // listFiles does not recurse, so only files placed directly in src/main/java are scanned.
        for (File f : new File("src/main/java").listFiles()) {
            Matcher m = literal.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            while (m.find())
                text(m.group(1).replace("\\n", ""));
        }
        // The font is read from the system font folder, so the font package must be installed on
        // the machine that runs this.
        Pcf font = new Pcf("/usr/share/fonts/X11/misc/wenquanyi_9pt.pcf");
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(12); // rows
        dos.writeByte(2);  // bytes a row
        // One more than chars, for the fallback glyph written after the loop.
        dos.writeShort(chars.size() + 1);
        for (char c : chars) {
            // All codes go out in ascending order before any bitmap, while each glyph's 24 bitmap
            // bytes are collected separately in the same order.
            dos.writeChar(c);
            glyph(glyphs, font, c);
        }
        dos.writeChar(0xFFFF); // the last glyph stands for any unknown character
        for (int y = 0; y < 12; y++) {
            // The fallback glyph is an outlined box 11 pixels wide and 12 tall: 0xFFE0 lights
            // columns 0 to 10 on the top and bottom rows, and 0x8020 lights only columns 0 and 10
            // in between.
            int row = (y == 0 || y == 11) ? 0xFFE0 : 0x8020;
            glyphs.write(row >> 8);
            glyphs.write(row);
        }
        dos.writeByte(6);  // ascii advance
        dos.writeByte(12); // chinese advance
        dos.writeByte(12); // height
        // The bitmaps follow the three size bytes, so the file reads: rows, bytes a row, count,
        // codes, 0xFFFF, advances, height, then count × 24 glyph bytes.
        dos.write(glyphs.toByteArray());
        write("/font.kdmf", bos.toByteArray());
    }

    static void glyph(ByteArrayOutputStream out, Pcf font, char c) {
        int[] rows = font.glyph(c);
        for (int y = 0; y < 12; y++) {
            // Each row goes out high byte first, and bit 15 is the leftmost pixel.
            out.write(rows[y] >> 8);
            out.write(rows[y]);
        }
    }

    // WenQuanYi Bitmap Song 12 px (Debian package xfonts-wqy), read from its PCF file
    static class Pcf {
        ByteBuffer buf;
        int metrics, bitmaps, encodings;

        Pcf(String path) throws IOException {
            // PCF starts with little-endian fields: the table count at byte 4, then 16-byte
            // entries from byte 8 holding type, format, size and offset, of which only the offset
            // is kept.
            buf = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int tables = buf.getInt(4);
            for (int t = 0; t < tables; t++) {
                int type = buf.getInt(8 + t * 16);
                int offset = buf.getInt(8 + t * 16 + 12);
                // Types 4, 8 and 32 are the PCF metrics, bitmaps and BDF encodings tables.
                if (type == 4) metrics = offset;
                if (type == 8) bitmaps = offset;
                if (type == 32) encodings = offset;
            }
        }

        ByteBuffer table(int offset) {
            int format = buf.getInt(offset);
            // Each table begins with its own little-endian format word, whose byte-order bit
            // (value 4) selects big-endian for the rest of that table; the duplicate's position
            // moves on without disturbing buf.
            ByteBuffer b = buf.duplicate().order((format & 4) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            b.position(offset + 4);
            return b;
        }

        // 12 rows of 16 pixels, baseline at row 10
        int[] glyph(char c) {
            ByteBuffer e = table(encodings);
            // Encoding header: min and max of byte 2, min and max of byte 1, then a default
            // character that is skipped.
            int minB2 = e.getShort(), maxB2 = e.getShort(), minB1 = e.getShort(), maxB1 = e.getShort();
            e.getShort();
            int b1 = c >> 8, b2 = c & 0xFF;
            int[] rows = new int[12];
            // Characters outside the table's ranges get twelve empty rows, and so do unmapped ones
            // below.
            if (b1 < minB1 || b1 > maxB1 || b2 < minB2 || b2 > maxB2)
                return rows;
            // Glyph indices form a row-major grid of shorts, one grid row per byte-1 value; if
            // byte 2 ran 0 to 255 and byte 1 started at 0, 'A' (0x0041) would read entry 65.
            // 0xFFFF marks a code with no glyph.
            int index = e.getShort(e.position() + 2 * ((b1 - minB1) * (maxB2 - minB2 + 1) + (b2 - minB2))) & 0xFFFF;
            if (index == 0xFFFF)
                return rows;
            int format = buf.getInt(metrics);
            ByteBuffer m = table(metrics);
            int left, right, ascent, descent;
            // Bit 0x100 marks compressed metrics: a short count, then five bytes per glyph, each
            // biased by 0x80, for left bearing, right bearing, width (skipped), ascent and
            // descent. Otherwise an int count precedes twelve bytes per glyph: six shorts in the
            // same order plus attributes.
            if ((format & 0x100) != 0) {
                int p = m.position() + 2 + index * 5;
                left = (m.get(p) & 0xFF) - 0x80;
                right = (m.get(p + 1) & 0xFF) - 0x80;
                ascent = (m.get(p + 3) & 0xFF) - 0x80;
                descent = (m.get(p + 4) & 0xFF) - 0x80;
            } else {
                int p = m.position() + 4 + index * 12;
                left = m.getShort(p);
                right = m.getShort(p + 2);
                ascent = m.getShort(p + 6);
                descent = m.getShort(p + 8);
            }
            int bformat = buf.getInt(bitmaps);
            ByteBuffer b = table(bitmaps);
            int count = b.getInt();
            // The bitmap table holds an int glyph count, that many int offsets, four int size
            // totals (16 bytes), then the data; getInt has already moved past the count.
            int start = b.position() + count * 4 + 16 + b.getInt(b.position() + index * 4);
            // The low two format bits give row padding of 1, 2, 4 or 8 bytes, and stride rounds a
            // row's byte count up to it: 12 pixels need 2 bytes, padded to 4.
            int pad = 1 << (bformat & 3);
            int stride = ((right - left + 7) / 8 + pad - 1) / pad * pad;
            for (int y = 0; y < ascent + descent; y++) {
                // The baseline sits at row 10, so the glyph's top lands at 10 - ascent: ascent 10
                // with descent 2 fills rows 0 to 11, and rows outside 0 to 11 are clipped.
                int row = 10 - ascent + y;
                if (row < 0 || row >= 12)
                    continue;
                for (int x = 0; x < right - left; x++) {
                    int bits = b.get(start + y * stride + x / 8) & 0xFF;
                    // Format bit value 8 means the most significant bit is the leftmost pixel;
                    // otherwise the least significant bit is.
                    boolean on = (bformat & 8) != 0 ? (bits & (0x80 >> (x % 8))) != 0 : (bits & (1 << (x % 8))) != 0;
                    // Column left + x is clipped to the 16-pixel row.
                    if (on && left + x >= 0 && left + x < 16)
                        rows[row] |= 0x8000 >> (left + x);
                }
            }
            return rows;
        }
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        // Overwrites any earlier file; try-with-resources closes the stream even when the write
        // throws.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(data);
        }
    }
}
