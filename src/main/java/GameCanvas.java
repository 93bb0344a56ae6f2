/*
 * Runs a rhythm-march game on a MIDP canvas. A background thread started by the constructor ticks
 * once per frame and advances whichever screen screenState selects, while paint draws that same
 * screen from the shared static and instance fields. During play, direction keys pressed on the
 * beat fill a four-slot command buffer. The update loop matches a full buffer against five fixed
 * patterns and turns a match into a battle state that moves the scroll, hits enemies or fires the
 * skill. A CommandReader script is dispatched whenever scriptState is 0 and steers the stage
 * through the public setters, and progress is kept in a single RecordStore record written and read
 * in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Drawing and key handling happen on the UI thread while run() updates state on its own thread,
 * with no locking between them, so gameplay code adds and removes enemies by building a new array
 * and assigning it rather than resizing the live one.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // ==================== 游戏核心资源 ====================
    private static GameMIDlet midlet;
    /**
     * Shared dialog box used for story dialogs (dialogMode true), timed battle shouts and text
     * scenes; it is created at 70% of the first load, so any path that calls it must run after
     * that point.
     */
    private DialogBox dialog;
    /**
     * Stage script reader: run() calls dispatch on it each frame while scriptState is 0, and jumps
     * are made with skipBlock; it is loaded with stage 1 data at 70% of the first load and
     * reloaded by startStage.
     */
    private static CommandReader script;
    
    // 运行状态控制
    public static byte scriptState;
    /**
     * Chooses what paint draws and how keys are handled: 0 nothing, 1 music prompt, 2 main menu, 3
     * help, 4 about, 5 settings, 6 difficulty picker, 7 loading (detail in loadingPhase), 8
     * gameplay, 9 equipment, 10 in-game menu, 11 bag, 12 stage title card, 13 exit prompt. Only 7
     * and 8 get per-frame updates in run().
     */
    private static byte screenState;
    /**
     * Gameplay sub-state on screen 8: 0 accepts commands, 1 to 5 are march, attack, retreat,
     * charge skill and jump (pattern index plus one), and 6 is a dialog that takes the keys.
     * keyPressed also routes 9 to the in-game menu, 10 to equipment and 13 to the bag handlers.
     */
    public static byte battleState;
    /**
     * Keeps run() looping; it is set true before the update thread starts so the first loop test
     * passes.
     */
    private boolean running;
    /**
     * Turns on the periodic feng and san hazards: while true, run() launches them on an 8-second
     * cycle and tests hero hits, and paint animates them. Changed through setHazards and written
     * into the save.
     */
    private boolean hazardsOn;
    
    // 滚动和距离控制
    private int hazardDamage = 30;
    /**
     * World x of the stage goal; its screen x is distance + scrollX. It is parked at 40000, far
     * beyond the opening view, until the script calls setDistance.
     */
    public static int distance;
    /**
     * Clock origin for the beat: the beat phase is (time - startTime) mod beatPeriod, and it is
     * reset each time the stage track is started or restarted so beats line up with the track
     * start.
     */
    public static long startTime;
    /**
     * Time of the current update frame, shared by the beat phase, the hazard timer and the command
     * timeout.
     */
    private static long nowTime;
    /**
     * Time of the last command-state key press, taken 20 ms before the press; once more than two
     * beat periods pass after it, run() clears a half-entered command.
     */
    private static long lastTime;
    
    // 节奏系统
    private int beatPeriod = 520;
    /**
     * A press is on the beat when its phase is below beatWindow or above beatPeriod - beatWindow.
     * With period 520 and window 250 only phases 250 to 270 miss, while difficulty 3 (200) widens
     * the miss band to 200..320. Forced patterns use 255 and restore the saved value afterwards.
     */
    private static int beatWindow = 250;
    /**
     * Paint-frame counter that wraps after 1000; lit beat icons swap between their two images
     * according to frameCounter % 3.
     */
    private int frameCounter;
    /**
     * Current phase inside the beat period in ms, recomputed every update frame.
     */
    private int beatPos;
    /**
     * Grey level (0 to 255) of the two-pixel frame around the screen, brightest near the beat
     * boundary.
     */
    private int beatAlpha;
    /**
     * Phase span in ms of the steady and fading brightness bands of the beat frame.
     */
    private int beatLimit = 230;
    
    // 效果精灵
    private Sprite fengSprite;
    /**
     * Hazard animation; the position paint gives it is the same box run() tests against heroes for
     * hazard damage.
     */
    private Sprite sanSprite;
    private Sprite skillSprite;
    /**
     * Copy of the first hero's sprite made at 35% of the first load, used as the figure that runs
     * along the loading bar.
     */
    private Sprite gaugeSprite;
    /**
     * Template for drop sprites: each drop gets its own copy when a death effect finishes.
     */
    private static Sprite yaoSprite;
    public static Sprite addSprite;
    public static Sprite add2Sprite;
    /**
     * Goal marker animation, drawn at the goal's screen x once that x falls below 250.
     */
    private static Sprite winSprite;
    /**
     * One shared instance for all enemies: each enemy whose hasDeathEffect is set draws and
     * advances it until isFinished reports true, and only then is its drop rolled.
     */
    public static Sprite dieSprite;     // 死亡效果
    /**
     * True while the feng hazard plays; set by the 8-second timer 4 s after san's slot and
     * cleared, with the frame rewound, when the animation finishes.
     */
    private boolean fengAttack;
    private boolean sanAttack;
    
    // 伤害数字效果
    private static DamageNumber[] effects;
    /**
     * Count of occupied slots in the damage-number pool; spawnEffect raises it and paint lowers it
     * when a number stops playing.
     */
    public static int effectCount;
    
    // 节奏点图片
    private Image pataImage;
    /**
     * Beat icons come in three sets: the plain and '1' images alternate to make a lit symbol
     * flicker, and the '3' images outline the required pattern in forced mode.
     */
    private Image ponImage;
    private Image kaImage;
    private Image pata1Image;
    private Image pon1Image;
    private Image ka1Image;
    private Image pata3Image;
    private Image pon3Image;
    private Image ka3Image;
    private Image coverImage;
    private Image jyImage;
    private Image lubiaoImage;
    private Image xImage;
    /**
     * Frame and overlay images of the small health bar drawn above normal enemies.
     */
    public static Image jiezImage;
    public static Image jiez2Image;
    
    // 游戏状态
    private static boolean inGame = false;

    // 图像资源 - 背景与UI
    private Image loadingImage;
    /**
     * Four parallax layers of the current stage; index 3 falls back to the bg1_4 file when a stage
     * has no fourth layer. startStage clears and reloads them.
     */
    private Image[] bgImages;
    private Image[] menuImages;
    private Image[] digitImages;
    /**
     * HUD and panel pieces: indices 0-2 and 12 form the bottom bar, 3-6 the hero portraits, 7 the
     * hero health overlay, 8-10 the panel corner and edges, 11 a strip cut into thirds for the
     * panel's corner buttons, and 13-14 sit behind the armour and weapon rows.
     */
    private static Image[] uiImages;
    private Image[] statusImages;
    private Image[] heroImages;
    private Image[] settingImages;
    private Image[] syImages;
    /**
     * Seven images for the top-right boss health display, indexed by moveStyle - 1.
     */
    public static Image[] bossImages;
    public static Image[] bossHpImages;
    
    // 音频播放器
    public static MusicPlayer music;
    
    // ==================== 游戏对象 ====================
    public static Hero[] heroes;
    /**
     * paint still checks for null entries, because startStage and clearBattle null slots in place
     * before replacing or dropping the array.
     */
    public static Enemy[] enemies;
    
    // ==================== 游戏状态变量 ====================
    // 战斗/对话相关
    public static boolean messageShown = false;
    /**
     * Current stage number from 1; it chooses background files, the spawn table file, the drop
     * chance and the title card.
     */
    private static int stage = 1;
    private static int spareCounter = 0;
    
    // 渲染组件
    private SplashScreen splash;
    public static TouchKeyMapper pointerMapper;
    
    // 游戏文本数据
    private String[][] battleTexts = {
        {"我们是害虫！", "前进前进向前进！"}, 
        {"江湖险恶，不行就撤！", "以退为进，能伸能屈！"}, 
        {"为了酱油！冲啊！", "我们要代表月亮惩罚你！"}, 
        {"哎呦！", "疼啊！"}, 
        {"放大啦，收尸去吧！", "额米豆腐！"}, 
        {"淡定！", "听节奏！"}, 
        {"听节奏，按指令！", "要记住指令哦！"}
    };
    
    private String[] mainMenuItems = {
        "开始游戏", "继续游戏", "更多精彩", 
        "游戏设置", "游戏帮助", "游戏关于", 
        "退出游戏"
    };
    
    private String helpText = 
        "玩家配合节奏输入按钮指示进行操纵，就能一边前进、一边进行攻击敌人，上跳和后退可以躲开怪物的攻击，技能释放需要左上方4个酱油瓶子 每连续按对指令才能涨酱油瓶。"
        + "唐三藏死亡则游戏失败，其它角色死亡后一段时间会复活。\n游戏指令：\n前进4-4-4-6（左-左-左-右）  \n"
        + "攻击6-6-4-6（右-右-左-右）  \n后退6-4-6-4（右-左-右-左）  \n上跳4-4-2-2（左-左-上-上）  \n"
        + "集气4-4-6-6（左-左-右-右） ";
    
    private String aboutText = 
        "开发商：示例开发团队\n"
        + "客服电话：0000000000\n"
        + "客服邮箱：service@studio.example\n"
        + "示例开发团队为节拍西游游戏的软件著作权人。"
        + "授权示例运营团队在中国大陆从事本游戏的商业运营。"
        + "示例运营团队同时负责处理本游戏运营的相关客户服务及技术支持。";
    
    private String[] difficultyNames = {"简单", "标准", "困难", "挑战"};
    private String[] difficultyTips = {
        "体验、熟悉指令的最好选择！",
        "加入节奏模式，需要一定的节奏感！",
        "困难节奏模式，需要很强的节奏感！",
        "这会是个恶梦！"
    };
    
    // 物品数据
    public static EquipmentHolder itemList;
    private static ItemDatabase enemyTable;
    
    // 游戏状态控制
    private boolean gameEnded = false;
    /**
     * Distance in px from the screen bottom to the ground line; heroes, hazards and markers stand
     * at screenHeight - groundY.
     */
    public static int groundY = 78;
    /**
     * World scroll in px, kept at or below 0 by shiftScroll, so -scrollX is the distance marched;
     * world x + scrollX gives screen x.
     */
    public static int scrollX;
    public static int scrollY;
    public static int rowHeight = 0; // 伤害数字相对受击者脚下的行偏移
    /**
     * World x at which the feng hazard was launched, 200 px ahead of the view at that moment; it
     * then slides left by fengOffset.
     */
    private int fengX;
    private int sanX;
    
    // ==================== 设置菜单 ====================
    private String[] settingsItems = {
        "存储进度", "读取进度 ", "背包", 
        "游戏设置", "游戏帮助", "返回主菜单"
    };
    
    // 菜单状态标志
    private boolean confirmMenu = false;
    /**
     * Shows the save-success popup in the in-game menu; it stays set only when the whole write
     * completed without an exception.
     */
    private boolean saveDone = false;
    /**
     * Shows the load confirmation popup; confirming it calls loadGame directly.
     */
    private boolean loadPending = false;
    /**
     * Selected equipment row, 0 weapon and 1 armour; bag items must carry this slot value to be
     * offered for it.
     */
    private int weaponSlot = 0;
    /**
     * True while the list of bag items for the chosen hero and slot is open.
     */
    private boolean equipOpen = false;
    private boolean equipDone = false;
    private int equipCursor = 0;
    
    // ==================== 初始化变量 ====================
    // 加载状态
    private static byte loadingPhase = 0;
    /**
     * Loading progress, raised by 5 each update frame; the first load keys its steps off exact
     * values, and every phase ends once the value passes 100, that is at 105.
     */
    private static byte loadingPercent = 0;
    
    // 临时显示内容
    private String[] textLines;
    /**
     * While true, the main menu shows the animated intro, and the next key only dismisses it.
     */
    private boolean introPending;
    /**
     * Small cycling offset shared by the menu logo bob (0..5) and the equipment screen pulse
     * (0..2).
     */
    private int animFrame;
    /**
     * Cursor reused by several screens: the main menu row, the in-game menu row, and the hero
     * shown on the equipment screen.
     */
    private int menuIndex;
    
    // 难度设置
    private static int volumeLevel = 4;
    /**
     * Index into difficultyNames, 0..3; every change also sets beatWindow to 260, 250, 230 or 200.
     */
    private int difficulty = 1;
    
    // 到达终点后要跳到的剧本块
    private static byte pendingBlock = -1;
    
    // 战斗系统
    private byte attackTimer = 0;
    private int damage = 0;
    /**
     * Update frames left before a battle shout closes; showBattleMessage sets it to 15.
     */
    private int messageTimer;
    private int textIndex;
    /**
     * Pixels the feng hazard has moved left since launch, growing by 15 per paint frame while it
     * plays.
     */
    private int fengOffset;
    
    // 连击输入系统
    private byte[] comboCounts = new byte[5];
    
    // 酱油瓶数量
    private static int energyCount = 0;
    
    // 输入处理
    private int pressedKey = 9999;
    /**
     * Command buffer of four beat symbols: 2 for '4'/-3, 4 for '6'/-4, 8 for '2'/-1, and 0 for an
     * empty slot.
     */
    private byte[] inputSeq = new byte[4];
    /**
     * Five command patterns in the same symbol codes; marchSeq {2,2,2,4} is keys 4-4-4-6 as the
     * help text says. Their order gives the pattern indices 0 to 4 used by comboCounts, moveKind
     * and setPattern.
     */
    private byte[] marchSeq = {2, 2, 2, 4};
    private byte[] attackSeq = {4, 4, 2, 4};
    private byte[] retreatSeq = {4, 2, 4, 2};
    private byte[] chargeSeq = {2, 2, 4, 4};
    private byte[] jumpSeq = {2, 2, 8, 8};
    
    // 当前输入状态
    private int inputCount = 0;
    /**
     * Whether the last command-state press landed inside the beat window; it decides whether the
     * symbol extends the buffer or ends it.
     */
    private boolean inBeat = true;
    /**
     * Beat phase of the last press, measured at lastTime.
     */
    private int beatOffset;
    
    // 视觉反馈
    private byte[] hitFlash = new byte[4];      // 命中闪烁效果
    /**
     * A slot flashes for 8 paint frames after setHitFlag marks it.
     */
    private byte[] hitKind = new byte[4];       // 命中类型(左/右/上)
    
    // ==================== 游戏进度数据 ====================
    // 对话系统
    private static boolean dialogMode = false;
    
    // 敌人系统
    private static int[][] addEnemies;
    /**
     * Row of addEnemies where spawnEnemies starts scanning; it grows by one per spawn and
     * startStage resets it to 0.
     */
    public static int enemySpawnIndex = 0;
    
    // 背包系统
    private int visibleRows = 5;
    private int inventoryCursor = 0;
    /**
     * Scratch list of ItemInfo candidates for the open equipment slot; it is filled when the list
     * opens and emptied on leaving or on a swap.
     */
    private Vector inventoryList;
    
    // 技能和移动系统
    private int skillDuration = -1;
    /**
     * Script block to jump to once -scrollX reaches skillDuration; the check needs both values
     * above 0, so -1 disables it.
     */
    private byte skillId = -1;
    
    // 敌人死亡后掉落的物体
    private static Vector bullets;
    
    // 固定移动系统
    private byte moveKind = 0;
    /**
     * True while the script demands one pattern through setPattern: only that pattern is scored,
     * the menu soft keys are not opened, and the pattern is drawn mid-screen.
     */
    private boolean forcedMove = false;
    /**
     * Pattern required in forced mode; it points at one of the five pattern arrays.
     */
    private byte[] activeSeq;
    /**
     * beatWindow as it was before setPattern set 255; restored when the forced move finishes.
     */
    private int savedBeat;
    private Image beatImage;
    
    // 特效系统
    private boolean effectActive = false;
    private Sprite[] effectSprites;
    private int effectX;
    private int effectY;
    private int effectType;
    /**
     * Paint frames left for the goal fireworks, starting at 50.
     */
    private int effectTimer = 0;
    
    // 战斗结果
    private boolean battleLost = false;
    
    // 目标系统
    private int targetKind = -1;
    /**
     * Script block to run once an enemy whose id equals targetKind is at or below 0 hp; both are
     * -1 while no target is set.
     */
    private int targetValue = -1;
    
    // UI元素
    private Image[] tuImages;
    private Image[] zImages;
    
    // 游戏暂停系统
    private boolean resumeFlag = false;
    /**
     * Set by pauseGame: paint shows the resume prompt and the next key only resumes.
     */
    private boolean suspended = false;
    /**
     * Track that was playing when the game paused, replayed on resume.
     */
    private byte savedMusic;
    
    // 退出流程
    private Image[] logoImages;
    /**
     * Exit screen page: 0 asks for confirmation, 1 shows the second logo page.
     */
    private byte exitStep;

    /**
     * Builds the shared subsystems, then starts the update thread. splash.run() is called directly
     * on the constructing thread, so it returns before the update loop starts ticking.
     */
    public GameCanvas(GameMIDlet app) {
        // 初始化画布
        midlet = app;
        this.setFullScreenMode(true);
        
        // 初始化字体引擎
        MatrixFont.getInstance().loadFontData("font");
        
        // 初始化音频播放器
        music = new MusicPlayer();
        // Must be true before the thread starts, otherwise run() would fall straight out of its
        // loop.
        running = true;
        
        // 初始化触控系统
        pointerMapper = new TouchKeyMapper();
        
        // 设置初始状态为加载屏幕
        screenState = 7;
        
        // 初始化并运行启动画面
        splash = new SplashScreen(app, this);
        splash.run();
        
        // 启动主更新线程
        (new Thread(this)).start();
    }

    /**
     * Draws the screen chosen by screenState. Besides drawing, it advances sprite frames, the menu
     * animation counter, hazard offsets, drop creation and damage-number slots, so animation speed
     * follows the repaint rate.
     */
    protected final void paint(Graphics graphics) {
        // While suspended, none of the game is drawn; the code after the switch shows the resume
        // prompt instead.
        if (!suspended) {
            switch (screenState) {
                case 0:
                    return;
                    
                // '是' is drawn at the bottom left and '否' at the bottom right; keyPressed treats
                // -6/-5 as yes and -7 as no.
                case 1: // 音频选择界面
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(GameConstants.font);
                    GameUtil.drawText(graphics, "是否开启音乐？", GameConstants.screenWidth >> 1, GameConstants.screenHeight >> 1, 33);
                    GameUtil.drawText(graphics, "是", 0, GameConstants.screenHeight - 2, 36);
                    GameUtil.drawText(graphics, "否", GameConstants.screenWidth, GameConstants.screenHeight - 2, 40);
                    return;
                    
                case 2: // 主菜单界面
                    // The logo bobs by up to 5 px. animFrame runs 1,2,3,4,5,0 after each step, and
                    // menuImages[1] is drawn only for values below 4, so it is hidden two frames
                    // out of six and blinks.
                    if (introPending) {
                        graphics.drawImage(menuImages[0], 0, 0, 0);
                        if (animFrame < 5) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        graphics.drawImage(menuImages[3], 35, 87 - animFrame, 20);
                        if (animFrame < 4) {
                            graphics.drawImage(menuImages[1], GameConstants.screenWidth >> 1, GameConstants.screenHeight - 20, 3);
                            return;
                        }
                    } else {
                        graphics.drawImage(coverImage, 0, 0, 0);
                        graphics.drawImage(menuImages[2], 0, GameConstants.screenHeight - 90, 20);
                        // menuImages[4] is a vertical strip of seven equal row images, and the row
                        // for menuIndex is cut out; for a 140 px strip each row is 20 px, so
                        // menuIndex 3 starts at y 60.
                        graphics.drawRegion(menuImages[4], 0, (menuImages[4].getHeight() / 7) * menuIndex, 
                                           menuImages[4].getWidth(), menuImages[4].getHeight() / 7, 
                                           0, GameConstants.screenWidth >> 1, 
                                           GameConstants.screenHeight - 70, 17);
                    }
                    return;
                    
                case 3: // 帮助界面
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    graphics.setColor(0x111111);
                    graphics.fillRect(0, 75, GameConstants.screenWidth, 227);
                    graphics.setColor(0xB78411);
                    graphics.drawLine(0, 75, GameConstants.screenWidth, 75);
                    graphics.drawLine(0, 302, GameConstants.screenWidth, 302);
                    GameUtil.drawText(graphics, "游戏帮助", GameConstants.screenWidth >> 1, 74, 33);
                    GameUtil.drawText(graphics, "返回", GameConstants.screenWidth, GameConstants.screenHeight, 40);
                    // textLines was wrapped to screenWidth - 40 before switching to this screen;
                    // lines are 17 px apart.
                    for (int i = 0; i < textLines.length; i++) {
                        GameUtil.drawText(graphics, textLines[i], 10, 80 + (i * 17), 0);
                    }
                    return;
                    
                case 4: // 关于界面
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    graphics.setColor(0x111111);
                    graphics.fillRect(0, 115, GameConstants.screenWidth, 185);
                    graphics.setColor(0xB78411);
                    graphics.drawLine(0, 115, GameConstants.screenWidth, 115);
                    graphics.drawLine(0, 300, GameConstants.screenWidth, 300);
                    GameUtil.drawText(graphics, "游戏关于", GameConstants.screenWidth >> 1, 114, 33);
                    GameUtil.drawText(graphics, "返回", GameConstants.screenWidth, GameConstants.screenHeight, 40);
                    for (int i = 0; i < textLines.length; i++) {
                        GameUtil.drawText(graphics, textLines[i], 10, 120 + (i * 17), 0);
                    }
                    return;
                    
                case 5: {
                    int offset = GameConstants.panelY - 30;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    graphics.setColor(0x111111);
                    graphics.fillRect(0, 115 - offset, GameConstants.screenWidth, 108);
                    graphics.setColor(0xB78411);
                    graphics.drawLine(0, 115 - offset, GameConstants.screenWidth, 115 - offset);
                    graphics.drawLine(0, 223 - offset, GameConstants.screenWidth, 223 - offset);
                    GameUtil.drawText(graphics, "返回", GameConstants.screenWidth, GameConstants.screenHeight, 40);
                    graphics.drawImage(settingImages[1], GameConstants.screenWidth >> 1, 130 - offset, 17);
                    graphics.drawImage(settingImages[3], 86, 180 - offset, 20);
                    // The volume bar shows volumeLevel sevenths of the full image, so level 4 of a
                    // 70 px image draws 40 px; level 0 draws no bar.
                    if (volumeLevel > 0) {
                        graphics.drawRegion(settingImages[2], 0, 0, 
                                       (volumeLevel * settingImages[2].getWidth()) / 7, 
                                       settingImages[2].getHeight(), 0, 
                                       86, 180 - offset, 20);
                    }
                    graphics.drawImage(settingImages[4], 66, 188 - offset, 3);
                    graphics.drawImage(settingImages[5], 170, 188 - offset, 3);
                    GameUtil.drawText(graphics, "难度设置", GameConstants.screenWidth >> 1, 224 - offset, 17);
                    // The selected difficulty is drawn in white and the others in gold.
                    for (int i = 0; i < difficultyNames.length; i++) {
                        if (i != difficulty) {
                            graphics.setColor(0xB78411);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        GameUtil.drawText(graphics, difficultyNames[i], GameConstants.screenWidth >> 1,
                                 240 + (i * 17) - offset, 17);
                        graphics.setColor(0xB78411);
                        GameUtil.drawText(graphics, "左右键设置音量，上下键设置难度。",
                                 GameConstants.screenWidth >> 1, 283, 17);
                    }
                } 
                    return;
                    
                case 6:
                    paintDifficulty(graphics);
                    return;
                    
                case 7: // 加载界面
                    // Phase 0 shows only the percentage; the other phases also draw the loading
                    // image and run the hero copy along the bar at screenWidth * percent / 100,
                    // e.g. x 120 at 50% on a 240 px screen.
                    switch (loadingPhase) {
                        case 0: // 初始资源加载
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                            graphics.setColor(0xFFFFFF);
                            graphics.setFont(GameConstants.font);
                            GameUtil.drawText(graphics, loadingPercent + "%", GameConstants.screenWidth >> 1, 
                                     GameConstants.screenHeight, 33);
                            return;
                            
                        case 1: // 关卡加载
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                            graphics.drawImage(loadingImage, 0, GameConstants.screenHeight >> 1, 6);
                            gaugeSprite.setAction(1);
                            gaugeSprite.drawAt(graphics, (GameConstants.screenWidth * loadingPercent) / 100, 
                                             (GameConstants.screenHeight / 2) + 35);
                            gaugeSprite.update();
                            graphics.setColor(0xFFFFFF);
                            graphics.setFont(GameConstants.font);
                            GameUtil.drawText(graphics, loadingPercent + "%", GameConstants.screenWidth >> 1,
                                     GameConstants.screenHeight, 33);
                            return;
                            
                        // Returning to the menu and restoring a save use the same look as stage
                        // loading.
                        case 2: // 返回主菜单
                        case 3: // 存档加载
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                            graphics.drawImage(loadingImage, 0, GameConstants.screenHeight >> 1, 6);
                            gaugeSprite.setAction(1);
                            gaugeSprite.drawAt(graphics, (GameConstants.screenWidth * loadingPercent) / 100, 
                                             (GameConstants.screenHeight / 2) + 35);
                            gaugeSprite.update();
                            graphics.setColor(0xFFFFFF);
                            graphics.setFont(GameConstants.font);
                            GameUtil.drawText(graphics, loadingPercent + "%", GameConstants.screenWidth >> 1,
                                     GameConstants.screenHeight, 33);
                            return;
                    }
                    return;
                    
                case 8: // 游戏主界面
                    // Layers are painted back to front: backgrounds, markers, drops, enemies,
                    // heroes, hazards, HUD, damage numbers, energy, beat icons, battle overlays,
                    // beat frame, fireworks and finally any shout, so later items cover earlier
                    // ones.
                    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    
                    // 绘制背景层
                    graphics.drawImage(bgImages[0], 
                                     (scrollX / 4 % ((GameConstants.screenWidth * 5) / 4)) 
                                     + ((GameConstants.screenWidth * 5) / 4), 0, 0);
                    graphics.drawImage(bgImages[0], 
                                     scrollX / 4 % ((GameConstants.screenWidth * 5) / 4), 0, 0);
                    graphics.drawImage(bgImages[1], 
                                     (scrollX / 2 % ((3 * GameConstants.screenWidth) / 2)) 
                                     + ((3 * GameConstants.screenWidth) / 2), 
                                     GameConstants.screenHeight - groundY, 0x24);
                    graphics.drawImage(bgImages[1], 
                                     scrollX / 2 % ((3 * GameConstants.screenWidth) / 2), 
                                     GameConstants.screenHeight - groundY, 0x24);
                    graphics.drawImage(bgImages[2], 
                                     (3 * scrollX / 4 % ((7 * GameConstants.screenWidth) / 4)) 
                                     + ((7 * GameConstants.screenWidth) / 4), 
                                     GameConstants.screenHeight - groundY, 0x24);
                    graphics.drawImage(bgImages[2], 
                                     3 * scrollX / 4 % ((7 * GameConstants.screenWidth) / 4), 
                                     GameConstants.screenHeight - groundY, 0x24);
                    
                    // 根据关卡绘制顶层背景
                    if (stage == 3) {
                        graphics.drawImage(bgImages[3], 
                                         scrollX % (GameConstants.screenWidth << 1) + (GameConstants.screenWidth << 1), 
                                         GameConstants.screenHeight - groundY - 72, 0x14);
                        graphics.drawImage(bgImages[3], 
                                         scrollX % (GameConstants.screenWidth << 1), 
                                         GameConstants.screenHeight - groundY - 72, 0x14);
                    } else if (stage == 4) {
                        graphics.drawImage(bgImages[3], 
                                         scrollX % (GameConstants.screenWidth << 1) + (GameConstants.screenWidth << 1), 
                                         GameConstants.screenHeight - groundY - 57, 0x14);
                        graphics.drawImage(bgImages[3], 
                                         scrollX % (GameConstants.screenWidth << 1), 
                                         GameConstants.screenHeight - groundY - 57, 0x14);
                    } else {
                        graphics.drawImage(bgImages[3], 
                                         scrollX % (GameConstants.screenWidth << 1) + (GameConstants.screenWidth << 1), 
                                         GameConstants.screenHeight - groundY - 25, 0x14);
                        graphics.drawImage(bgImages[3], 
                                         scrollX % (GameConstants.screenWidth << 1), 
                                         GameConstants.screenHeight - groundY - 25, 0x14);
                    }
                    
                    // 绘制旅程目标
                    if (-scrollX < 300) {
                        graphics.drawImage(lubiaoImage, 180 + scrollX, GameConstants.screenHeight - groundY, 0x24);
                    }
                    // The goal marker appears once the goal's screen x falls below 250.
                    if (distance + scrollX < 250) {
                        winSprite.drawAt(graphics, distance + scrollX, GameConstants.screenHeight - groundY);
                        winSprite.update();
                    }
                    
                    // 绘制掉落物
                    for (int i = 0; i < bullets.size(); i++) {
                        Bullet bullet = (Bullet) bullets.elementAt(i);
                        if (bullet.sprite != null) {
                            bullet.sprite.setPosition(bullet.x + scrollX, bullet.y);
                            bullet.sprite.draw(graphics);
                            bullet.sprite.update();
                        }
                    }
                    
                    // 绘制敌人
                    Enemy[] shown = enemies; // 游戏线程可能同时换掉数组
                    for (int i = 0; i < shown.length; i++) {
                        if (shown[i] != null) {
                            Enemy enemy = shown[i];
                            // Dead enemies skip the sprite and bar but still reach the
                            // death-effect and pickup-text blocks below.
                            if (!enemy.dead) {
                                enemy.sprite.setPosition(enemy.posX + scrollX, enemy.posY + scrollY);
                                enemy.sprite.draw(graphics);
                                enemy.sprite.update();
                                // hp is clamped to 0 so the bar crop below never starts at a
                                // negative x.
                                if (enemy.hp < 0) {
                                    enemy.hp = 0;
                                }
                                // Bar choice by moveStyle: 0 a small bar above the head; 1-3 and 6
                                // the top-right boss bar; 7 the same bar 70 px lower; 4 and 5 35
                                // px lower; 8 and above no bar.
                                if (enemy.moveStyle == 0) {
                                    // 普通敌人头顶血条
                                    graphics.drawImage(jiezImage, enemy.posX + scrollX - 25, enemy.posY - 75 + scrollY, 0);
                                    // The overlay is cropped from x = hp * width / maxHp to its
                                    // right edge and right-anchored after the frame, so it covers
                                    // the share of health lost: with width 50 and hp 30 of 100 the
                                    // crop starts at 15 and is 35 px wide.
                                    graphics.drawRegion(jiez2Image, enemy.hp * jiez2Image.getWidth() / enemy.maxHp, 0,
                                            jiez2Image.getWidth() - enemy.hp * jiez2Image.getWidth() / enemy.maxHp,
                                            jiez2Image.getHeight(), 0,
                                            enemy.posX + scrollX - 25 + jiez2Image.getWidth(), enemy.posY - 75 + scrollY, 24);
                                } else if (enemy.moveStyle > 0 && enemy.moveStyle < 4 || enemy.moveStyle == 6) {
                                    // 首领血条
                                    graphics.drawImage(bossImages[enemy.moveStyle - 1], GameConstants.screenWidth - 2, 2, 24);
                                    graphics.drawImage(bossHpImages[0], GameConstants.screenWidth - 2 - bossHpImages[0].getWidth(),
                                            2 + bossImages[enemy.moveStyle - 1].getHeight(), 0);
                                    graphics.drawRegion(bossHpImages[1], enemy.hp * bossHpImages[1].getWidth() / enemy.maxHp, 0,
                                            bossHpImages[1].getWidth() - enemy.hp * bossHpImages[1].getWidth() / enemy.maxHp,
                                            bossHpImages[1].getHeight(), 0,
                                            GameConstants.screenWidth - 4, 4 + bossImages[enemy.moveStyle - 1].getHeight(), 24);
                                } else if (enemy.moveStyle != 4 && enemy.moveStyle != 5) {
                                    if (enemy.moveStyle < 8) {
                                        enemy.barOffset = 70;
                                        graphics.drawImage(bossImages[enemy.moveStyle - 1], GameConstants.screenWidth - 2,
                                                2 + enemy.barOffset, 24);
                                        graphics.drawImage(bossHpImages[0], GameConstants.screenWidth - 2 - bossHpImages[0].getWidth(),
                                                2 + bossImages[enemy.moveStyle - 1].getHeight() + enemy.barOffset, 0);
                                        graphics.drawRegion(bossHpImages[1], enemy.hp * bossHpImages[1].getWidth() / enemy.maxHp, 0,
                                                bossHpImages[1].getWidth() - enemy.hp * bossHpImages[1].getWidth() / enemy.maxHp,
                                                bossHpImages[1].getHeight(), 0,
                                                GameConstants.screenWidth - 4,
                                                4 + enemy.barOffset + bossImages[enemy.moveStyle - 1].getHeight(), 24);
                                    }
                                } else {
                                    enemy.barOffset = 35;
                                    graphics.drawImage(bossImages[enemy.moveStyle - 1], GameConstants.screenWidth - 2,
                                            2 + enemy.barOffset, 24);
                                    graphics.drawImage(bossHpImages[0], GameConstants.screenWidth - 2 - bossHpImages[0].getWidth(),
                                            2 + bossImages[enemy.moveStyle - 1].getHeight() + enemy.barOffset, 0);
                                    graphics.drawRegion(bossHpImages[1], enemy.hp * bossHpImages[1].getWidth() / enemy.maxHp, 0,
                                            bossHpImages[1].getWidth() - enemy.hp * bossHpImages[1].getWidth() / enemy.maxHp,
                                            bossHpImages[1].getHeight(), 0,
                                            GameConstants.screenWidth - 4,
                                            4 + enemy.barOffset + bossImages[enemy.moveStyle - 1].getHeight(), 24);
                                }
                            }
                            // 死亡特效播完后按概率掉落
                            if (enemy.hasDeathEffect) {
                                if (!dieSprite.isFinished()) {
                                    dieSprite.drawAt(graphics, enemy.posX + scrollX, enemy.posY);
                                    dieSprite.update();
                                } else {
                                    enemy.hasDeathEffect = false;
                                    System.out.println("maxhp:" + enemy.maxHp);
                                    // The drop roll happens once, in the frame the shared effect
                                    // reports finished; the chance argument grows by 2 per stage,
                                    // so stage 3 passes 31.
                                    if (GameUtil.chance(25 + (stage << 1))) {
                                        // The drop carries a fifth of the enemy's max hp as its
                                        // value; on pickup every hero receives it through
                                        // takeDamage.
                                        Bullet drop = new Bullet(enemy.posX, enemy.posY, enemy.maxHp / 5);
                                        drop.sprite = new Sprite(yaoSprite);
                                        bullets.addElement(drop);
                                    }
                                }
                            }
                            // 获得物品提示
                            if (enemy.dropped) {
                                if (enemy.dropTimer > 0) {
                                    if (enemy.drop != null) {
                                        setItemColor(graphics, enemy.drop);
                                        GameUtil.drawText(graphics, "获得" + enemy.drop.name,
                                                enemy.posX + scrollX - 20, enemy.posY - 40 - (20 - enemy.dropTimer), 0);
                                        enemy.dropTimer--;
                                    } else {
                                        enemy.dropped = false;
                                        enemy.dropTimer = 0;
                                    }
                                }
                            }
                        }
                    }
                    
                    // 绘制英雄
                    for (int i = 0; i < heroes.length; i++) {
                        heroes[i].draw(graphics);
                    }
                    
                    // 绘制周期性攻击
                    if (hazardsOn) {
                        if (sanAttack) {
                            if (!sanSprite.isFinished()) {
                                sanSprite.setPosition(sanX + scrollX, GameConstants.screenHeight - groundY);
                                sanSprite.draw(graphics);
                                sanSprite.update();
                            } else {
                                sanAttack = false;
                                sanSprite.setFrame(0);
                            }
                        }
                        
                        if (fengAttack) {
                            if (!fengSprite.isFinished()) {
                                // The feng hazard moves 15 px left per paint frame from fengX; the
                                // position set here is also what run() tests for hero hits.
                                fengSprite.setPosition(fengX - fengOffset + scrollX, GameConstants.screenHeight - groundY);
                                fengOffset += 15;
                                fengSprite.draw(graphics);
                                fengSprite.update();
                            } else {
                                fengAttack = false;
                                fengSprite.setFrame(0);
                                fengOffset = 0;
                            }
                        }
                    }
                    
                    // 绘制UI底部
                    graphics.setColor(0);
                    graphics.fillRect(0, GameConstants.screenHeight - 40, GameConstants.screenWidth, 40);
                    graphics.drawImage(uiImages[12], 0, GameConstants.screenHeight - 30, 0x24);
                    graphics.drawImage(uiImages[2], GameConstants.screenWidth >> 1, 
                                     GameConstants.screenHeight - 35, 3);
                    graphics.drawImage(uiImages[0], 0, GameConstants.screenHeight, 0x24);
                    graphics.drawImage(uiImages[1], GameConstants.screenWidth, GameConstants.screenHeight, 0x28);
                    
                    // 绘制英雄状态
                    for (int i = 0; i < heroes.length; i++) {
                        if (!heroes[i].dead) {
                            if (heroes[i].id == 2 || heroes[i].id == 4) {
                                if (heroes[i].id == 2) {
                                    graphics.drawImage(uiImages[i + 3], 104, 5, 0);
                                    // The hero health overlay is cropped like the enemy bars and
                                    // right-anchored 28 px after the portrait's x.
                                    graphics.drawRegion(uiImages[7], 
                                                      (heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp, 0,
                                                      uiImages[7].getWidth() - ((heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp),
                                                      uiImages[7].getHeight(), 0, 132, 23, 0x18);
                                } else if (heroes[i].id == 4) {
                                    graphics.drawImage(uiImages[i + 3], 36, 5, 0);
                                    graphics.drawRegion(uiImages[7], 
                                                      (heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp, 0,
                                                      uiImages[7].getWidth() - ((heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp),
                                                      uiImages[7].getHeight(), 0, 64, 23, 0x18);
                                }
                            } else {
                                graphics.drawImage(uiImages[i + 3], (i * 34) + 2, 5, 0);
                                graphics.drawRegion(uiImages[7], 
                                                  (heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp, 0,
                                                  uiImages[7].getWidth() - ((heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp),
                                                  uiImages[7].getHeight(), 0, (i * 34) + 30, 23, 0x18);
                            }
                        } else {
                            if (heroes[i].id == 2 || heroes[i].id == 4) {
                                if (heroes[i].id == 2) {
                                    graphics.drawImage(digitImages[i], 104, 5, 0);
                                    graphics.setColor(0xFFFFFF);
                                    GameUtil.drawText(graphics, heroes[i].deathDelay + "s", 104, 5, 0);
                                } else if (heroes[i].id == 4) {
                                    graphics.drawImage(digitImages[i], 36, 5, 0);
                                    graphics.setColor(0xFFFFFF);
                                    GameUtil.drawText(graphics, heroes[i].deathDelay + "s", 36, 5, 0);
                                }
                            } else {
                                graphics.drawImage(digitImages[i], (i * 34) + 2, 5, 0);
                                graphics.setColor(0xFFFFFF);
                                if (heroes[i].id != 1) {
                                    GameUtil.drawText(graphics, heroes[i].deathDelay + "s", (i * 34) + 2, 5, 0);
                                }
                            }
                        }
                    }
                    
                    // 绘制伤害数字
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] != null) {
                            effects[i].draw(graphics);
                            if (!effects[i].playing) {
                                effects[i] = null;
                                effectCount--;
                            }
                        }
                    }
                    
                    // 绘制能量槽
                    for (int i = 0; i < energyCount; i++) {
                        graphics.drawImage(jyImage, (i * 25) + 10, 30, 0);
                    }
                    
                    // 绘制节奏条
                    paintBeats(graphics);
                    
                    // 绘制战斗特效
                    switch (battleState) {
                        case 4:
                            if (heroes[0].sprite.getAction() == 9) {
                                skillSprite.setPosition(heroes[0].posX + 170, GameConstants.screenHeight - groundY);
                                skillSprite.draw(graphics);
                                skillSprite.update();
                            }
                            break;
                            
                        case 6:
                            if (dialogMode) {
                                dialog.drawDialog(graphics);
                            } else {
                                dialog.drawTextScene(graphics);
                            }
                            break;
                            
                        case 13:
                            paintInventory(graphics);
                            break;
                    }
                    
                    // 绘制节奏指示框
                    graphics.setColor(beatAlpha, beatAlpha, beatAlpha);
                    graphics.drawRect(0, 0, GameConstants.screenWidth - 1, GameConstants.screenHeight - 1);
                    graphics.drawRect(1, 1, GameConstants.screenWidth - 3, GameConstants.screenHeight - 3);
                    
                    // 绘制其他效果
                    paintEffects(graphics);
                    
                    // A timed shout is drawn last so it sits above the HUD and effects.
                    if (messageShown) {
                        dialog.drawDialog(graphics);
                    }
                    return;
                    
                // The hero shown is menuIndex; weapon and armour names come from the hero's ids
                // through itemList, and the black box shows the description of the row picked by
                // weaponSlot.
                case 9: // 装备界面
                    graphics.setFont(GameConstants.font);
                    graphics.drawImage(DialogBox.menuImage, 0, 0, 0);
                    drawPanel(graphics, GameConstants.panelX, GameConstants.panelY, 176, 208);
                    graphics.drawImage(heroImages[menuIndex], GameConstants.panelX + 90, GameConstants.panelY + 80, 0x21);
                    graphics.drawImage(statusImages[0], GameConstants.panelX + 15, GameConstants.panelY + 130, 0x24);
                    graphics.drawImage(statusImages[4 + menuIndex], GameConstants.screenWidth >> 1, GameConstants.panelY + 80, 0x21);
                    graphics.drawImage(statusImages[1], GameConstants.panelX + 17, GameConstants.panelY + 130, 0x14);
                    graphics.drawImage(statusImages[1], GameConstants.panelX + 17, GameConstants.panelY + 150, 0x14);
                    graphics.setColor(0xE8ECEB);
                    GameUtil.drawText(graphics, "等级:" + heroes[menuIndex].level, GameConstants.panelX + 20, 
                             GameConstants.panelY + 86, 0);
                    GameUtil.drawText(graphics, "体力:" + heroes[menuIndex].hp, GameConstants.panelX + 90, 
                             GameConstants.panelY + 86, 0);
                    GameUtil.drawText(graphics, "攻击:" + heroes[menuIndex].attack, GameConstants.panelX + 20, 
                             GameConstants.panelY + 106, 0);
                    GameUtil.drawText(graphics, "防御:" + heroes[menuIndex].defense, GameConstants.panelX + 90, 
                             GameConstants.panelY + 106, 0);
                    // animFrame 0..2 pulses the side arrows and the selection box.
                    if (animFrame < 2) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                    }
                    graphics.drawImage(statusImages[8], GameConstants.panelX + 6 + 15 - animFrame, 
                                     GameConstants.panelY + 40, 0x24);
                    graphics.drawRegion(statusImages[8], 0, 0, statusImages[8].getWidth(), 
                                     statusImages[8].getHeight(), 2, 
                                     GameConstants.panelX + 6 + 155 + animFrame, 
                                     GameConstants.panelY + 40, 0x28);
                    graphics.drawImage(uiImages[14], GameConstants.panelX + 54, GameConstants.panelY + 132, 0);
                    graphics.drawImage(uiImages[13], GameConstants.panelX + 54, GameConstants.panelY + 152, 0);
                    graphics.setColor(0xB78411);
                    GameUtil.drawText(graphics, "武器", GameConstants.panelX + 18, GameConstants.panelY + 132, 0);
                    GameUtil.drawText(graphics, "衣服", GameConstants.panelX + 18, GameConstants.panelY + 152, 0);
                    graphics.setColor(0);
                    graphics.fillRect(GameConstants.panelX + 15, GameConstants.panelY + 170, 145, 20);
                    
                    // 显示装备信息
                    if (heroes[menuIndex].weaponId > 0) {
                        setItemColor(graphics, itemList.getItem(heroes[menuIndex].weaponId));
                        GameUtil.drawText(graphics, itemList.getItem(heroes[menuIndex].weaponId).name,
                                 GameConstants.panelX + 112, GameConstants.panelY + 132, 17);
                        if (weaponSlot == 0) {
                            graphics.setColor(0xFFFFFF);
                            GameUtil.drawTextInRect(graphics, itemList.getItem(heroes[menuIndex].weaponId).description, 5,
                                     GameConstants.panelX + 15, GameConstants.panelY + 173,
                                     GameConstants.panelX + 110, 20);
                        }
                    }
                    
                    if (heroes[menuIndex].armorId > 0) {
                        setItemColor(graphics, itemList.getItem(heroes[menuIndex].armorId));
                        GameUtil.drawText(graphics, itemList.getItem(heroes[menuIndex].armorId).name,
                                 GameConstants.panelX + 112, GameConstants.panelY + 152, 17);
                        if (weaponSlot == 1) {
                            graphics.setColor(0xFFFFFF);
                            GameUtil.drawTextInRect(graphics, 
                                       itemList.getItem(heroes[menuIndex].armorId).description, 
                                       10, GameConstants.panelX + 15, 
                                       GameConstants.panelY + 173, 
                                       GameConstants.panelX + 110, 
                                       20);
                        }
                    }
                    
                    graphics.setColor(0xB78411);
                    // The selection box grows by animFrame px on each side and moves down 20 px
                    // per slot row.
                    graphics.drawRect(GameConstants.panelX + 76 - animFrame, 
                                    (GameConstants.panelY + 133) - animFrame + (weaponSlot * 20), 
                                    71 + (2 * animFrame), 14 + (2 * animFrame));
                    graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, 
                                      uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 
                                      0, GameConstants.panelX + 180 - 16, 
                                      (GameConstants.panelY + 210) - 8, 0x28);
                    // The candidate list is drawn over the screen while it is open, and the swap
                    // popup over everything after a swap.
                    if (equipOpen) {
                        paintEquip(graphics);
                    }
                    if (equipDone) {
                        drawPanel(graphics, GameConstants.panelX, GameConstants.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(GameConstants.font);
                        GameUtil.drawText(graphics, "更换成功！", GameConstants.screenWidth >> 1, 
                                 (GameConstants.screenHeight / 2) + 15, 17);
                        graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, 
                                         uiImages[11].getHeight(), 0, 
                                         GameConstants.panelX + 14, 
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x24);
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, 
                                         uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 
                                         0, GameConstants.panelX + 176 - 14, 
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x28);
                    }
                    return;
                    
                // The menu highlight is syImages[1] drawn right-anchored and, mirrored,
                // left-anchored at the screen centre, 21 px lower per row.
                case 10: // 游戏菜单界面
                    graphics.drawImage(DialogBox.menuImage, 0, 0, 0);
                    drawPanel(graphics, GameConstants.panelX, GameConstants.panelY + 24, 176, 160);
                    graphics.drawImage(syImages[0], GameConstants.screenWidth >> 1, GameConstants.panelY + 45, 17);
                    graphics.drawImage(syImages[1], GameConstants.screenWidth >> 1, 
                                     (GameConstants.panelY + 42) + (menuIndex * 21), 0x18);
                    graphics.drawRegion(syImages[1], 0, 0, syImages[1].getWidth(), 
                                     syImages[1].getHeight(), 2, 
                                     GameConstants.screenWidth >> 1,
                                     (GameConstants.panelY + 42) + (menuIndex * 21), 0);
                    graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, 
                                      uiImages[11].getHeight(), 0, 
                                      GameConstants.panelX + 14, 
                                      GameConstants.panelY + 184 - 12, 0x24);
                    graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, 
                                      uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 
                                      0, GameConstants.panelX + 176 - 14, 
                                      GameConstants.panelY + 184 - 12, 0x28);
                    // Popups are drawn over the menu; handleSaveMenu gives keys first to the load
                    // confirmation, then the save result, then the return confirmation.
                    if (confirmMenu) {
                        drawPanel(graphics, GameConstants.panelX, GameConstants.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(GameConstants.font);
                        GameUtil.drawText(graphics, "确定返回主菜单？", GameConstants.screenWidth >> 1, 
                                 (GameConstants.screenHeight / 2) + 15, 17);
                        graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, 
                                         uiImages[11].getHeight(), 0, 
                                         GameConstants.panelX + 14,
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x24);
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, 
                                         uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 
                                         0, GameConstants.panelX + 176 - 14,
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x28);
                    }
                    if (loadPending) {
                        drawPanel(graphics, GameConstants.panelX, GameConstants.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(GameConstants.font);
                        GameUtil.drawText(graphics, "确定读取进度？", GameConstants.screenWidth >> 1, 
                                 (GameConstants.screenHeight / 2) + 15, 17);
                        graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, 
                                         uiImages[11].getHeight(), 0, 
                                         GameConstants.panelX + 14,
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x24);
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, 
                                         uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 
                                         0, GameConstants.panelX + 176 - 14, 
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x28);
                    }
                    if (saveDone) {
                        drawPanel(graphics, GameConstants.panelX, GameConstants.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(GameConstants.font);
                        GameUtil.drawText(graphics, "储存成功！", GameConstants.screenWidth >> 1, 
                                 (GameConstants.screenHeight / 2) + 15, 17);
                        graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, 
                                         uiImages[11].getHeight(), 0, 
                                         GameConstants.panelX + 14,
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x24);
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, 
                                         uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 
                                         0, GameConstants.panelX + 176 - 14, 
                                         ((GameConstants.screenHeight / 2) + 50) - 12, 0x28);
                    }
                    return;
                    
                case 11:
                    paintInventory(graphics);
                    return;
                    
                case 12: // 关卡开场界面
                    graphics.drawImage(DialogBox.menuImage, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(0, GameConstants.screenHeight - 30, GameConstants.screenWidth, 30);
                    graphics.setColor(0x26268C);
                    graphics.drawLine(0, GameConstants.screenHeight - 30, 
                                    GameConstants.screenWidth, GameConstants.screenHeight - 30);
                    // Stages above 5 reuse the fifth title images.
                    if (stage <= 5) {
                        graphics.drawImage(zImages[stage - 1], GameConstants.screenWidth >> 1, 
                                         GameConstants.screenHeight - 18, 3);
                        graphics.drawImage(tuImages[stage - 1], GameConstants.screenWidth >> 1, 
                                         GameConstants.screenHeight - 30, 0x21);
                    } else {
                        graphics.drawImage(zImages[4], GameConstants.screenWidth >> 1, 
                                         GameConstants.screenHeight - 18, 3);
                        graphics.drawImage(tuImages[4], GameConstants.screenWidth >> 1, 
                                         GameConstants.screenHeight - 30, 0x21);
                    }
                    return;
                    
                case 13: // 退出界面
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    // The exit screen has two pages driven by exitStep; handleEndKey moves between
                    // them and decides whether to quit.
                    switch (exitStep) {
                        case 0:
                            graphics.setColor(0xFFFFFF);
                            graphics.setFont(GameConstants.font);
                            graphics.drawString("确认退出?", GameConstants.screenWidth >> 1, 
                                              GameConstants.screenHeight >> 1, 33);
                            graphics.drawImage(logoImages[0], 0, GameConstants.screenHeight, 0x24);
                            graphics.drawImage(logoImages[1], GameConstants.screenWidth, 
                                            GameConstants.screenHeight, 0x28);
                            return;
                            
                        case 1:
                            graphics.setColor(0xFFFFFF);
                            graphics.drawImage(logoImages[4], GameConstants.screenWidth >> 1, 
                                            GameConstants.screenHeight >> 1, 3);
                            graphics.drawImage(logoImages[3], 0, GameConstants.screenHeight, 0x24);
                            graphics.drawImage(logoImages[2], GameConstants.screenWidth, 
                                             GameConstants.screenHeight, 0x28);
                            return;
                    }
                    return;
            }
            return;
        }
        
        // Resume prompt shown while suspended; any key clears it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("按任意键继续", GameConstants.screenWidth >> 1, 
                          GameConstants.screenHeight >> 1, 33);
    }

    /**
     * Key handler for the in-game menu. An open popup takes the key first; otherwise -7 returns to
     * play, '5'/-6/-5 run the row under menuIndex, and up/down move the cursor with wrap-around
     * over the six rows.
     */
    private void handleSaveMenu(int key) {
        if (!loadPending) {
            if (!saveDone) {
                if (!confirmMenu) {
                    switch (key) {
                        case -7:
                            battleState = 0;
                            screenState = 8;
                            menuIndex = 0;
                            return;
                            
                        case '5':
                        case -6:
                        case -5:
                            switch (menuIndex) {
                                case 0:
                                    // saveDone is set before writing and cleared on failure, so
                                    // the success popup stays only after a complete write.
                                    saveDone = true;
                                    try {
                                        GameConstants.recordStore = RecordStore.openRecordStore(GameConstants.recordStoreName, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        DataOutputStream dos = new DataOutputStream(baos);
                                        
                                        // This field order is the save format: loadGame reads the
                                        // same fields in the same order and widths, so any change
                                        // must be made in both. Byte fields such as stage, volume,
                                        // energy, block, skill id, counts and item ids must fit in
                                        // -128..127.
                                        dos.writeByte(stage);
                                        dos.writeByte(volumeLevel);
                                        dos.writeByte(energyCount);
                                        dos.writeInt(scrollX);
                                        dos.writeInt(beatWindow);
                                        dos.writeByte(pendingBlock);
                                        dos.writeInt(distance);
                                        dos.writeByte(skillId);
                                        dos.writeInt(skillDuration);
                                        dos.writeInt(targetKind);
                                        dos.writeInt(targetValue);
                                        dos.writeBoolean(hazardsOn);
                                        
                                        // The hero count, and later the enemy count, are written
                                        // as single bytes, and loadGame reads them back the same
                                        // way.
                                        dos.writeByte(heroes.length);
                                        for (int i = 0; i < heroes.length; i++) {
                                            dos.writeInt(heroes[i].posX);
                                            dos.writeInt(heroes[i].level);
                                            dos.writeInt(heroes[i].hp);
                                            dos.writeInt(heroes[i].maxHp);
                                            dos.writeInt(heroes[i].attack);
                                            dos.writeInt(heroes[i].defense);
                                            dos.writeInt(heroes[i].exp);
                                            dos.writeByte(heroes[i].weaponId);
                                            dos.writeByte(heroes[i].armorId);
                                            dos.writeBoolean(heroes[i].dead);
                                            dos.writeInt(heroes[i].deathDelay);
                                        }
                                        
                                        // The remaining spawn table is saved whole, including rows
                                        // already spawned whose x was set to -1000.
                                        dos.writeInt(addEnemies.length);
                                        for (int i = 0; i < addEnemies.length; i++) {
                                            dos.writeInt(addEnemies[i][0]);
                                            dos.writeInt(addEnemies[i][1]);
                                        }
                                        
                                        dos.writeByte(enemies.length);
                                        for (int i = 0; i < enemies.length; i++) {
                                            dos.writeByte(enemies[i].id);
                                            dos.writeByte(enemies[i].direction);
                                            dos.writeInt(enemies[i].posX);
                                            dos.writeInt(enemies[i].hp);
                                            dos.writeInt(enemies[i].maxHp);
                                            dos.writeInt(enemies[i].defense);
                                            dos.writeBoolean(enemies[i].dead);
                                            dos.writeBoolean(enemies[i].isBasic);
                                            dos.writeByte(enemies[i].moveStyle);
                                        }
                                        
                                        // The whole bag array follows the count, so the reading
                                        // side reads bagItems.length ints as well.
                                        dos.writeInt(GameConstants.bagCount);
                                        for (int i = 0; i < GameConstants.bagItems.length; i++) {
                                            dos.writeInt(GameConstants.bagItems[i]);
                                        }
                                        
                                        byte[] saveData = baos.toByteArray();
                                        baos.close();
                                        
                                        // Only one record is kept: record 1 is overwritten when
                                        // any record exists, otherwise addRecord creates it, and
                                        // RMS numbers the first record 1.
                                        if (GameConstants.recordStore.getNumRecords() != 0) {
                                            GameConstants.recordStore.setRecord(1, saveData, 0, saveData.length);
                                        } else {
                                            GameConstants.recordStore.addRecord(saveData, 0, saveData.length);
                                        }
                                        GameConstants.recordStore.closeRecordStore();
                                    } catch (Exception e) {
                                        // The success flag is dropped, and closing is tried again;
                                        // a failure in that close is ignored.
                                        saveDone = false;
                                        e.printStackTrace();
                                        try {
                                            GameConstants.recordStore.closeRecordStore();
                                        } catch (Exception ex) {
                                        }
                                    }
                                    System.out.println("储存进度");
                                    break;
                                    
                                case 1:
                                    loadPending = true;
                                    System.out.println("读取进度");
                                    break;
                                    
                                // The bag view shows at most five rows; with fewer items all of
                                // them fit.
                                case 2:
                                    screenState = 11;
                                    inventoryCursor = 0;
                                    if (GameConstants.bagCount < 5) {
                                        System.out.println("baglength:" + GameConstants.bagCount);
                                        visibleRows = GameConstants.bagCount;
                                    } else {
                                        visibleRows = 5;
                                    }
                                    break;
                                    
                                case 3:
                                    screenState = 5;
                                    break;
                                    
                                case 4:
                                    // Help is wrapped to screenWidth - 40, and its back key
                                    // returns to this menu because inGame is true.
                                    textLines = GameUtil.splitLines(helpText, GameConstants.screenWidth - 40);
                                    screenState = 3;
                                    break;
                                    
                                case 5:
                                    // This row only opens the confirmation; leaving happens when
                                    // the confirmation is accepted below.
                                    if (!confirmMenu) {
                                        confirmMenu = true;
                                    }
                                    break;
                            }
                            return;
                    }
                    
                    // Up from row 0 wraps to the last of the six settingsItems rows, and down from
                    // the last row wraps to 0.
                    switch (key) {
                        case -1:
                        case '2':
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = settingsItems.length - 1;
                            }
                            break;
                            
                        case -2:
                        case '8':
                            if (menuIndex < settingsItems.length - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            break;
                    }
                } else {
                    switch (key) {
                        case -7:
                            confirmMenu = false;
                            break;
                            
                        // Accepting leaves through loading phase 2, which releases heroes and
                        // enemies through clearBattle.
                        case -6:
                        case -5:
                            confirmMenu = false;
                            battleState = 0;
                            screenState = 7;
                            loadingPhase = 2;
                            break;
                    }
                }
            } else {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        saveDone = false;
                        break;
                }
            }
        } else {
            switch (key) {
                case -7:
                    loadPending = false;
                    break;
                    
                case -6:
                case -5:
                    // loadGame is called here straight from the key handler rather than through
                    // loading phase 3.
                    loadPending = false;
                    loadGame();
                    break;
            }
        }
    }

    /**
     * Key handler for the equipment screen. With no list open, left/right pick the hero, up/down
     * toggle weapon/armour and confirm opens the fitting bag items; with the list open, up/down
     * move and confirm swaps the item in; after a swap any key resets the cursors.
     */
    private void handleEquipMenu(int key) {
        if (!equipDone) {
            if (!equipOpen) {
                switch (key) {
                    case -7:
                        battleState = 0;
                        screenState = 8;
                        menuIndex = 0;
                        return;
                        
                    // '6'/-4 step the hero index down and '4'/-3 step it up, each wrapping over
                    // heroes.length.
                    case '6':
                    case -4:
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = heroes.length - 1;
                        }
                        break;
                        
                    case '4':
                    case -3:
                        if (menuIndex < heroes.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                        
                    case '5':
                    case -6:
                    case -5:
                        equipOpen = true;
                        // Hero ids here are array index + 1; an item fits when its owner is 0 or
                        // that id and its slot equals weaponSlot. For example, hero index 1 with
                        // slot 1 lists armour whose owner is 0 or 2.
                        int heroId = menuIndex + 1;
                        int slot = weaponSlot;
                        
                        for (int i = 0; i < GameConstants.bagCount; i++) {
                            if (GameConstants.bagItems[i] > 0 && 
                                (itemList.getItem(GameConstants.bagItems[i]).owner == 0 || 
                                 itemList.getItem(GameConstants.bagItems[i]).owner == heroId) && 
                                itemList.getItem(GameConstants.bagItems[i]).slot == slot) {
                                inventoryList.addElement(itemList.getItem(GameConstants.bagItems[i]));
                            }
                        }
                        
                        // The visible list is capped at five rows.
                        if (inventoryList.size() < 5) {
                            visibleRows = inventoryList.size();
                        } else {
                            visibleRows = 5;
                        }
                        equipCursor = 0;
                        break;
                }
                
                switch (key) {
                    case -1:
                    case '2':
                        // With only two slots, up and down both just toggle between 0 and 1.
                        if (weaponSlot < 1) {
                            weaponSlot++;
                        } else {
                            weaponSlot = 0;
                        }
                        break;
                        
                    case -2:
                    case '8':
                        if (weaponSlot > 0) {
                            weaponSlot--;
                        } else {
                            weaponSlot = 1;
                        }
                        break;
                }
            } else {
                switch (key) {
                    case -7:
                        equipDone = false;
                        equipOpen = false;
                        inventoryList.removeAllElements();
                        return;
                        
                    case '5':
                    case -6:
                    case -5:
                        // An empty list ignores confirm. Otherwise the old item goes back to the
                        // bag first (addItem drops it when the bag is full), the chosen item is
                        // removed, and the hero's stats are recomputed.
                        if (inventoryList.size() > 0) {
                            if (weaponSlot == 0) {
                                addItem(heroes[menuIndex].weaponId);
                                heroes[menuIndex].weaponId = ((ItemInfo) inventoryList.elementAt(equipCursor)).id;
                            } else if (weaponSlot == 1) {
                                addItem(heroes[menuIndex].armorId);
                                heroes[menuIndex].armorId = ((ItemInfo) inventoryList.elementAt(equipCursor)).id;
                            }
                            
                            int itemId = ((ItemInfo) inventoryList.elementAt(equipCursor)).id;
                            for (int i = 0; i < GameConstants.bagCount; i++) {
                                if (GameConstants.bagItems[i] == itemId) {
                                    GameConstants.bagItems[i] = itemId;
                                    // Removal shifts the later entries left over the first
                                    // matching id; after bagCount drops by one, the last old slot
                                    // lies outside the counted range.
                                    for (int j = i; j < GameConstants.bagCount - 1; j++) {
                                        GameConstants.bagItems[j] = GameConstants.bagItems[j + 1];
                                    }
                                    break;
                                }
                            }
                            
                            GameConstants.bagCount--;
                            heroes[menuIndex].applyLevelStats();
                            equipDone = true;
                            equipOpen = false;
                            inventoryList.removeAllElements();
                        }
                        return;
                }
                
                switch (key) {
                    case -1:
                    case '2':
                        if (equipCursor > 0) {
                            equipCursor--;
                        } else {
                            equipCursor = inventoryList.size() - 1;
                        }
                        break;
                        
                    case -2:
                    case '8':
                        if (equipCursor < inventoryList.size() - 1) {
                            equipCursor++;
                        } else {
                            equipCursor = 0;
                        }
                        break;
                }
            }
        } else {
            // Any key after a swap closes the popup and returns the cursor to the weapon row.
            weaponSlot = 0;
            equipCursor = 0;
            equipDone = false;
        }
    }

    /**
     * Advances the loading screen one step per update frame, 5 percent at a time, so a phase lasts
     * 21 frames. Phase 0 spreads the initial resource loading over fixed percentages; phases 1-3
     * only count and then enter a stage, return to the menu or restore a save. Each phase stops
     * music at 5% and, past 100, starts the right track and resets the counter.
     */
    private void updateLoading() {
        loadingPercent += 5;
        
        switch (loadingPhase) {
            case 0: // 初始资源加载
                // 5 is the first value seen after starting from 0, so the stop runs once at the
                // start of the phase.
                if (loadingPercent == 5) {
                    music.stopPlayer();
                }
                
                switch (loadingPercent) {
                    case 10:
                        stage = 1;
                        
                        // 加载物品数据
                        itemList = new EquipmentHolder();
                        // The item file is read as 33 records of int id, UTF name, UTF
                        // description, byte slot, byte owner, int bonus, int hpBonus and byte
                        // rarity. A read failure leaves that entry's later fields at their
                        // defaults, and reading goes on.
                        itemList.items = new ItemInfo[33];
                        
                        InputStream itemStream = itemList.getClass().getResourceAsStream("/bin/temp.bin");
                        DataInputStream dis = new DataInputStream(itemStream);
                        
                        for (int i = 0; i < itemList.items.length; i++) {
                            try {
                                itemList.items[i] = new ItemInfo();
                                itemList.items[i].id = dis.readInt();
                                itemList.items[i].name = dis.readUTF();
                                itemList.items[i].description = dis.readUTF();
                                itemList.items[i].slot = dis.readByte();
                                itemList.items[i].owner = dis.readByte();
                                itemList.items[i].bonus = dis.readInt();
                                itemList.items[i].hpBonus = dis.readInt();
                                itemList.items[i].rarity = dis.readByte();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        try {
                            itemStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        enemyTable = new ItemDatabase();
                        enemyTable.load();
                        break;
                        
                    case 15:
                        inventoryList = new Vector();
                        bullets = new Vector();
                        inGame = false;
                        // The stage 1 spawn table has to exist before enemies are spawned at 20%.
                        loadAddTable(1);
                        hazardsOn = false;
                        battleLost = false;
                        break;
                        
                    case 20:
                        // Two starting heroes, ids 1 and 2, stand 25 px apart from x 30.
                        heroes = new Hero[2];
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i] = new Hero(i + 1, 30 + i * 25, GameConstants.screenHeight - groundY, 1);
                            heroes[i].loadSprite();
                        }
                        enemies = new Enemy[0];
                        if (!hazardsOn) {
                            spawnEnemies();
                        }
                        break;
                        
                    case 25:
                        tuImages = new Image[5];
                        for (int i = 0; i < tuImages.length; i++) {
                            tuImages[i] = GameUtil.loadImage("/lubiao/tu" + (i + 1) + ".png");
                        }
                        zImages = new Image[5];
                        for (int i = 0; i < zImages.length; i++) {
                            zImages[i] = GameUtil.loadImage("/lubiao/z_" + (i + 1) + ".png");
                        }
                        break;
                        
                    case 30:
                        lubiaoImage = GameUtil.loadImage("/lubiao/l_" + (stage - 1) + ".png");
                        fengSprite = new Sprite("/spx/feng.sprite", "/spx/feng.png");
                        sanSprite = new Sprite("/spx/san.sprite", "/spx/san.png");
                        winSprite = new Sprite("/spx/win.sprite", "/spx/win.png");
                        dieSprite = new Sprite("/spx/die.sprite", "/spx/die.png");
                        break;
                        
                    case 35:
                        skillSprite = new Sprite("/spx/skill.sprite", "/spx/skill.png");
                        yaoSprite = new Sprite("/spx/yao.sprite", "/spx/yao.png");
                        addSprite = new Sprite("/spx/add.sprite", "/spx/add.png");
                        add2Sprite = new Sprite("/spx/add2.sprite", "/spx/add2.png");
                        // This needs the heroes built at 20%: the loading-bar runner copies the
                        // first hero's sprite.
                        gaugeSprite = new Sprite(heroes[0].sprite);
                        pataImage = GameUtil.loadImage("/pata.png");
                        ponImage = GameUtil.loadImage("/pon.png");
                        kaImage = GameUtil.loadImage("/ka.png");
                        break;
                        
                    case 40:
                        pata1Image = GameUtil.loadImage("/pata1.png");
                        pon1Image = GameUtil.loadImage("/pon1.png");
                        ka1Image = GameUtil.loadImage("/ka1.png");
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].sprite.setAction(0);
                            heroes[i].sprite.setPosition(30 + i * 25, GameConstants.screenHeight - groundY);
                        }
                        break;
                        
                    case 45:
                        // music.state 1 is what run() checks before restarting the stage track
                        // once it has stopped.
                        music.state = 1;
                        bgImages = new Image[4];
                        for (int i = 0; i < bgImages.length; i++) {
                            bgImages[i] = GameUtil.loadImage("/bg/bg" + (stage - 1) + "_" + (i + 1) + ".png");
                        }
                        // A stage without a fourth layer image gets the bg1_4 file instead.
                        if (bgImages[3] == null) {
                            bgImages[3] = GameUtil.loadImage("/bg/bg1_4.png");
                        }
                        break;
                        
                    case 50:
                        bossImages = new Image[7];
                        for (int i = 0; i < bossImages.length; i++) {
                            bossImages[i] = GameUtil.loadImage("/ui/boss_" + (i + 1) + ".png");
                        }
                        bossHpImages = new Image[2];
                        for (int i = 0; i < bossHpImages.length; i++) {
                            bossHpImages[i] = GameUtil.loadImage("/ui/boss_hp" + (i + 1) + ".png");
                        }
                        menuImages = new Image[5];
                        for (int i = 0; i < menuImages.length; i++) {
                            menuImages[i] = GameUtil.loadImage("/ui/m_" + i + ".png");
                        }
                        break;
                        
                    case 55:
                        digitImages = new Image[4];
                        for (int i = 0; i < digitImages.length; i++) {
                            digitImages[i] = GameUtil.loadImage("/ui/d_" + i + ".png");
                        }
                        syImages = new Image[2];
                        for (int i = 0; i < syImages.length; i++) {
                            syImages[i] = GameUtil.loadImage("/ui/sy_" + i + ".png");
                        }
                        break;
                        
                    case 60:
                        uiImages = new Image[15];
                        for (int i = 0; i < uiImages.length; i++) {
                            uiImages[i] = GameUtil.loadImage("/ui/ui_" + i + ".png");
                        }
                        statusImages = new Image[10];
                        for (int i = 0; i < statusImages.length; i++) {
                            statusImages[i] = GameUtil.loadImage("/ui/sx_" + i + ".png");
                        }
                        heroImages = new Image[4];
                        for (int i = 0; i < heroImages.length; i++) {
                            heroImages[i] = GameUtil.loadImage("/ui/h_" + (i + 1) + ".png");
                        }
                        break;
                        
                    case 65:
                        settingImages = new Image[6];
                        for (int i = 0; i < settingImages.length; i++) {
                            settingImages[i] = GameUtil.loadImage("/ui/s_" + i + ".png");
                        }
                        GameConstants.num01Image = GameUtil.loadImage("/num01.png");
                        GameConstants.num02Image = GameUtil.loadImage("/num02.png");
                        break;
                        
                    case 70:
                        // A pool of 50 bounds how many damage numbers can be on screen;
                        // spawnEffect drops extras.
                        effects = new DamageNumber[50];
                        dialog = new DialogBox();
                        script = new CommandReader();
                        // The script starts at block 0 of the stage 1 data.
                        script.loadData(1);
                        script.skipBlock((byte) 0);
                        coverImage = GameUtil.loadImage("/ui/cover.png");
                        loadingImage = GameUtil.loadImage("/ui/loading.png");
                        jyImage = GameUtil.loadImage("/ui/jy.png");
                        break;
                        
                    case 75:
                        xImage = GameUtil.loadImage("/ui/x.png");
                        jiezImage = GameUtil.loadImage("/jiez.png");
                        jiez2Image = GameUtil.loadImage("/jiez2.png");
                        GameUtil.loadImage("/ui/pingshen.png");
                        introPending = true;
                        hazardsOn = false;
                        // The goal stays parked at 40000 until the script sets it.
                        distance = 40000;
                        loadBeatImages();
                        skillId = -1;
                        break;
                }
                
                // At 105 the first load ends on the main menu with track 0; introPending, set at
                // 75, makes the intro show first.
                if (loadingPercent > 100) {
                    screenState = 2;
                    music.play(0);
                    loadingPercent = 0;
                }
                break;
                
            case 1: // 关卡加载
                if (loadingPercent == 5) {
                    music.stopPlayer();
                }
                
                // Stage entry: the title card shows with the script paused (scriptState 1), and
                // because resumeFlag is false its key will start dispatch; the beat clock restarts
                // with track 3.
                if (loadingPercent > 100) {
                    resumeFlag = false;
                    inGame = true;
                    screenState = 12;
                    scriptState = 1;
                    music.play(3);
                    startTime = System.currentTimeMillis();
                    loadingPercent = 0;
                }
                break;
                
            case 2: // 返回主菜单
                if (loadingPercent == 5) {
                    music.stopPlayer();
                }
                
                // Back to menu: clearBattle frees heroes and enemies and sets gameEnded so the
                // next new game rebuilds them.
                if (loadingPercent > 100) {
                    screenState = 2;
                    menuIndex = 0;
                    clearBattle();
                    inGame = false;
                    music.play(0);
                    loadingPercent = 0;
                }
                break;
                
            case 3: // 存档加载
                if (loadingPercent == 5) {
                    music.stopPlayer();
                }
                
                // Restore: loadGame sets screen 8, but the assignments after it route play through
                // the title card with resumeFlag true, so that key keeps the script paused.
                if (loadingPercent > 100) {
                    System.out.println("读档进来的");
                    loadGame();
                    inGame = true;
                    battleLost = false;
                    resumeFlag = true;
                    screenState = 12;
                    scriptState = 1;
                    music.play(3);
                    startTime = System.currentTimeMillis();
                    loadingPercent = 0;
                }
                break;
        }
    }

    /**
     * Draws the difficulty picker: the four names, the current one in white, and the wrapped tip
     * for it below.
     */
    private void paintDifficulty(Graphics graphics) {
        int offset = GameConstants.panelY - 45;
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0x111111);
        graphics.fillRect(0, 115 - offset, GameConstants.screenWidth, 108);
        graphics.setColor(0xB78411);
        graphics.drawLine(0, 115 - offset, GameConstants.screenWidth, 115 - offset);
        graphics.drawLine(0, 223 - offset, GameConstants.screenWidth, 223 - offset);
        GameUtil.drawText(graphics, "确定", 0, GameConstants.screenHeight, 36);
        GameUtil.drawText(graphics, "难度设置", GameConstants.screenWidth >> 1, 114 - offset, 33);
        
        for (int i = 0; i < difficultyNames.length; i++) {
            if (i != difficulty) {
                graphics.setColor(0xB78411);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            GameUtil.drawText(graphics, difficultyNames[i], GameConstants.screenWidth >> 1,
                     126 + (i * 17) - offset, 17);
        }
        
        graphics.setColor(0xB78411);
        for (int i = 0; i < textLines.length; i++) {
            GameUtil.drawText(graphics, textLines[i], GameConstants.screenWidth >> 1,
                     224 + (i * 17), 17);
        }
    }

    /**
     * Update loop: one pass per frame, then repaint and sleep for whatever is left of
     * GameConstants.frameTime. Only the loading and gameplay screens change state here; the others
     * change only through keys. Only InterruptedException is caught, so any other exception leaves
     * the loop and ends the thread.
     */
    public final void run() {
        while (running) {
            try {
                long frameStart = System.currentTimeMillis();
                
                // The label lets the drop pickup below leave the whole switch at once, skipping
                // the rest of that frame's update while still repainting.
                update: switch (screenState) {
                    case 7: // 加载界面
                        updateLoading();
                        break;
                        
                    case 8: // 游戏主界面
                        // Hazard hits use the sprite positions set by paint, and each frame of
                        // overlap deals hazardDamage (30) again.
                        if (hazardsOn) {
                            // 检测周期性攻击碰撞
                            for (int i = 0; i < heroes.length; i++) {
                                if (!heroes[i].dead) {
                                    if (heroes[i].sprite.collides(fengSprite, 1, 0, 1)) {
                                        heroes[i].hp -= hazardDamage;
                                        spawnEffect(hazardDamage, fengSprite.x - scrollX, fengSprite.y, 1);
                                        heroes[i].checkDeath();
                                    }
                                    if (heroes[i].sprite.collides(sanSprite, 1, 0, 1)) {
                                        heroes[i].hp -= hazardDamage;
                                        spawnEffect(hazardDamage, sanSprite.x - scrollX, sanSprite.y, 1);
                                        heroes[i].checkDeath();
                                    }
                                }
                            }
                        }
                        
                        // Once any enemy with id targetKind is at or below 0 hp, the script jumps
                        // to block targetValue and resumes, everyone returns to idle, and the
                        // target is cleared.
                        if (targetKind > 0) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].id == targetKind && enemies[i].hp <= 0) {
                                    script.skipBlock((byte) targetValue);
                                    scriptState = 0;
                                    for (int j = 0; j < heroes.length; j++) {
                                        heroes[j].sprite.setAction(0);
                                    }
                                    enemies[i].sprite.setAction(0);
                                    targetKind = -1;
                                    targetValue = -1;
                                }
                            }
                        }
                        
                        // Distance trigger set by setSkill: when the marched distance -scrollX
                        // reaches skillDuration, the script jumps to block skillId, any running
                        // move stops and any shout closes. For example, duration 2000 fires once
                        // scrollX is -2000 or lower.
                        if (skillId > 0 && skillDuration > 0 && -scrollX >= skillDuration) {
                            script.skipBlock(skillId);
                            scriptState = 0;
                            skillId = -1;
                            skillDuration = 0;
                            battleState = 0;
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].sprite.setAction(0);
                            }
                            attackTimer = 0;
                            if (messageShown) {
                                dialog.reset();
                                messageShown = false;
                                messageTimer = 0;
                            }
                        }
                        
                        // 英雄复活逻辑
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].dead) {
                                if (heroes[i].deathDelay > 0) {
                                    if (heroes[i].id != 1) {
                                        heroes[i].deathDelay--;
                                    }
                                } else {
                                    heroes[i].hp = heroes[i].maxHp;
                                    heroes[i].dead = false;
                                    heroes[i].deathDelay = 0;
                                }
                            }
                        }
                        
                        // 消息显示逻辑
                        if (messageShown) {
                            if (messageTimer > 0) {
                                messageTimer--;
                            } else {
                                messageTimer = 0;
                                dialog.reset();
                                messageShown = false;
                            }
                        }
                        
                        // 音乐循环
                        if (music.player.getState() == Player.PREFETCHED && music.state == 1) {
                            music.play(3);
                            startTime = System.currentTimeMillis();
                        }
                        
                        // 节奏系统更新
                        nowTime = System.currentTimeMillis();
                        // Frame brightness by phase, with period 520 and limit 230: within 90 ms
                        // of the boundary 255; 90..229 gives 200; 230..290 gives 100; 291..430
                        // fades as 200 * (230 - (phase - 290)) / 230, so phase 400 gives 104.
                        beatPos = (int) ((nowTime - startTime) % beatPeriod);
                        
                        if (beatPos < 90 || beatPos > (beatPeriod - 90)) {
                            beatAlpha = 255;
                        } else if (beatPos < beatLimit) {
                            if (beatPos > 0) {
                                beatAlpha = 200;
                            }
                        } else if (beatPos > beatPeriod - beatLimit) {
                            if (beatPos > 0) {
                                beatAlpha = (200 * (beatLimit - (beatPos - (beatPeriod - beatLimit)))) / beatLimit;
                            }
                        } else {
                            beatAlpha = 100;
                        }
                        
                        // 周期性攻击定时触发
                        if ((nowTime - startTime) % 8000L < 100L && hazardsOn) {
                            sanAttack = true;
                            sanX = -scrollX + 20;
                        }
                        
                        if ((nowTime - startTime + 4000L) % 8000L < 100L && hazardsOn) {
                            fengAttack = true;
                            fengX = -scrollX + 200;
                        }
                        
                        // 输入序列超时重置
                        if (nowTime - lastTime > (beatPeriod << 1)) {
                            for (int i = 0; i < comboCounts.length; i++) {
                                comboCounts[i] = 0;
                            }
                            for (int i = 0; i < inputSeq.length; i++) {
                                inputSeq[i] = 0;
                            }
                            inputCount = 0;
                        }
                        
                        // 处理输入序列
                        if (inputCount > 3) {
                            if (inputSeq[0] == 2 || inputSeq[0] == 4) {
                                // In forced mode only the required pattern is scored, into its own
                                // comboCounts slot.
                                if (forcedMove) {
                                    for (int i = 0; i < inputSeq.length; i++) {
                                        if (inputSeq[i] == activeSeq[i]) {
                                            comboCounts[moveKind]++;
                                        }
                                    }
                                } else {
                                    // Each pattern counts its matching positions; because the five
                                    // patterns differ, at most one can reach 4.
                                    for (int i = 0; i < inputSeq.length; i++) {
                                        if (inputSeq[i] == marchSeq[i]) comboCounts[0]++;
                                        if (inputSeq[i] == attackSeq[i]) comboCounts[1]++;
                                        if (inputSeq[i] == retreatSeq[i]) comboCounts[2]++;
                                        if (inputSeq[i] == chargeSeq[i]) comboCounts[3]++;
                                        if (inputSeq[i] == jumpSeq[i]) comboCounts[4]++;
                                    }
                                }
                                
                                for (int i = 0; i < comboCounts.length; i++) {
                                    if (comboCounts[i] == 4) {
                                        // Every completed pattern except charge adds one energy
                                        // bottle, up to 4.
                                        if (i != 3 && energyCount < 4) {
                                            energyCount++;
                                        }
                                        
                                        switch (i) {
                                            // March: heroes take action 1 and move forward for the
                                            // 20 frames of attackTimer in battle state 1.
                                            case 0:
                                                textIndex = GameUtil.randomInt(2);
                                                showBattleMessage(GameUtil.randomRange(1, heroes.length - 1), 0, (byte) 0, " ",
                                                         battleTexts[0][textIndex]);
                                                attackTimer = 20;
                                                battleState = 1;
                                                for (int j = 0; j < heroes.length; j++) {
                                                    heroes[j].sprite.setAction(1);
                                                }
                                                break;
                                                
                                            // Attack: heroes take action 4, and the state ends
                                            // when the tracked hero's animation finishes.
                                            case 1:
                                                textIndex = GameUtil.randomInt(2);
                                                showBattleMessage(GameUtil.randomRange(1, heroes.length - 1), 0, (byte) 0, " ",
                                                         battleTexts[2][textIndex]);
                                                for (int j = 0; j < heroes.length; j++) {
                                                    heroes[j].sprite.setAction(4);
                                                }
                                                battleState = 2;
                                                break;
                                                
                                            case 2:
                                                textIndex = GameUtil.randomInt(2);
                                                showBattleMessage(GameUtil.randomRange(1, heroes.length - 1), 0, (byte) 0, " ",
                                                         battleTexts[1][textIndex]);
                                                for (int j = 0; j < heroes.length; j++) {
                                                    heroes[j].sprite.setAction(2);
                                                }
                                                battleState = 3;
                                                attackTimer = 20;
                                                break;
                                                
                                            // Charge only fires with 4 bottles and uses them all;
                                            // otherwise a shortage shout appears and no action
                                            // starts.
                                            case 3:
                                                if (energyCount >= 4) {
                                                    textIndex = GameUtil.randomInt(2);
                                                    showBattleMessage(GameUtil.randomRange(1, heroes.length - 1), 0, (byte) 0, " ",
                                                             battleTexts[4][textIndex]);
                                                    for (int j = 0; j < heroes.length; j++) {
                                                        heroes[j].sprite.setAction(5);
                                                    }
                                                    battleState = 4;
                                                    energyCount = 0;
                                                } else {
                                                    showBattleMessage(GameUtil.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", "酱油不足！");
                                                }
                                                break;
                                                
                                            // Jump: heroes take action 9, and state 5 ends when
                                            // the first hero's animation finishes.
                                            case 4:
                                                for (int j = 0; j < heroes.length; j++) {
                                                    heroes[j].sprite.setAction(9);
                                                }
                                                battleState = 5;
                                                attackTimer = 20;
                                                break;
                                        }
                                    }
                                }
                            } else {
                                battleState = 0;
                            }
                            
                            for (int i = 0; i < comboCounts.length; i++) {
                                comboCounts[i] = 0;
                            }
                            for (int i = 0; i < inputSeq.length; i++) {
                                inputSeq[i] = 0;
                            }
                            inputCount = 0;
                        }
                        
                        // 动作完成检测
                        for (int i = 0; i < heroes.length; i++) {
                            if ((heroes[i].sprite.getAction() == 6 || 
                                 heroes[i].sprite.getAction() == 7 || 
                                 heroes[i].sprite.getAction() == 8) && 
                                heroes[i].sprite.isFinished()) {
                                heroes[i].sprite.setAction(0);
                            }
                        }
                        
                        // 战斗逻辑
                        switch (battleState) {
                            case 1:
                                // Each march frame with attackTimer left moves the view by
                                // marchSpeed and checks for new spawns, unless some hero touches a
                                // living enemy, in which case that frame holds still.
                                if (attackTimer > 0) {
                                    attackTimer--;
                                    // 与未死亡的敌人接触时本帧不再前进
                                    advance: {
                                        for (int i = 0; i < enemies.length; i++) {
                                            for (int j = 0; j < heroes.length; j++) {
                                                if (heroes[j].sprite.collides(enemies[i].sprite, 0, 0, 1) && !enemies[i].dead) {
                                                    break advance;
                                                }
                                            }
                                        }
                                        shiftScroll(GameConstants.marchSpeed, 0);
                                        spawnEnemies();
                                    }
                                } else {
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                    }
                                    // The goal is reached when the first hero's x passes the
                                    // goal's screen x; this starts 50 frames of fireworks at
                                    // random spots, closes any shout and jumps the script to
                                    // pendingBlock.
                                    if (heroes[0].posX > distance + scrollX) {
                                        effectActive = true;
                                        effectTimer = 50;
                                        effectSprites = new Sprite[6];
                                        effectSprites[0] = new Sprite("/spx/yanhua1.sprite", "/spx/yanhua1.png");
                                        effectSprites[1] = new Sprite("/spx/yanhua2.sprite", "/spx/yanhua2.png");
                                        effectSprites[2] = new Sprite(effectSprites[0]);
                                        effectSprites[3] = new Sprite(effectSprites[0]);
                                        effectSprites[4] = new Sprite(effectSprites[1]);
                                        effectSprites[5] = new Sprite(effectSprites[1]);
                                        
                                        for (int i = 0; i < effectSprites.length; i++) {
                                            effectX = GameUtil.randomInt(GameConstants.screenWidth);
                                            effectType = GameUtil.randomInt(2);
                                            // effectType chooses the animation and the half: 0
                                            // goes in the upper half of the screen, 1 in the lower
                                            // half.
                                            if (effectType == 0) {
                                                effectY = GameUtil.randomInt(GameConstants.screenHeight >> 1);
                                            } else {
                                                effectY = (GameConstants.screenHeight / 2) + GameUtil.randomInt(GameConstants.screenHeight >> 1);
                                            }
                                            effectSprites[i].setAction(effectType);
                                            effectSprites[i].setFrame(0);
                                            effectSprites[i].setPosition(effectX, effectY);
                                        }
                                        
                                        if (messageShown) {
                                            messageTimer = 0;
                                            dialog.reset();
                                            messageShown = false;
                                        }
                                        
                                        script.skipBlock(pendingBlock);
                                        scriptState = 0;
                                        pendingBlock = -1;
                                    }
                                    battleState = 0;
                                    // A forced march is complete when its move ends; the beat
                                    // window is restored and the script resumes.
                                    if (forcedMove && moveKind == 0) {
                                        forcedMove = false;
                                        beatWindow = savedBeat;
                                        scriptState = 0;
                                    }
                                }
                                
                                // 检测掉落物拾取
                                for (int i = 0; i < bullets.size(); i++) {
                                    for (int j = 0; j < heroes.length; j++) {
                                        if (!heroes[j].dead && heroes[j].sprite.collides(((Bullet) bullets.elementAt(i)).sprite, 0, 0, 1)) {
                                            for (int k = 0; k < heroes.length; k++) {
                                                heroes[k].takeDamage(((Bullet) bullets.elementAt(i)).damage);
                                            }
                                            bullets.removeElementAt(i);
                                            break update;
                                        }
                                    }
                                }
                                break;
                                
                            case 2:
                                // The end of an attack is judged on hero index 1, or index 3 when
                                // there are more than three heroes.
                                int targetHero = 1;
                                if (heroes.length > 3) {
                                    targetHero = 3;
                                }
                                
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[targetHero].sprite.isFinished()) {
                                        battleState = 0;
                                        for (int j = 0; j < heroes.length; j++) {
                                            heroes[j].sprite.setAction(0);
                                        }
                                        if (forcedMove && moveKind == 1) {
                                            forcedMove = false;
                                            beatWindow = savedBeat;
                                            scriptState = 0;
                                        }
                                    } else {
                                        for (int j = 0; j < enemies.length; j++) {
                                            // Damage is attack minus defense with a floor of 1,
                                            // and 0 against an enemy whose isBasic is false and
                                            // moveStyle above 0; it is applied on every frame of
                                            // overlap. For example, attack 12 against defense 15
                                            // gives 1.
                                            if (heroes[i].sprite.collides(enemies[j].sprite, 0, 1, 1) && !heroes[i].dead && !enemies[j].dead) {
                                                damage = heroes[i].attack - enemies[j].defense;
                                                if (damage <= 0) {
                                                    damage = 1;
                                                }
                                                if (!enemies[j].isBasic && enemies[j].moveStyle > 0) {
                                                    damage = 0;
                                                }
                                                enemies[j].hp -= damage;
                                                spawnEffect(damage, enemies[j].posX, enemies[j].posY, 1);
                                            }
                                        }
                                    }
                                }
                                break;
                                
                            case 3:
                                // A retreat moves the view back for 20 frames; shiftScroll refuses
                                // any step that would take scrollX above 0.
                                if (attackTimer > 0) {
                                    shiftScroll(-GameConstants.marchSpeed, 0);
                                    attackTimer--;
                                } else {
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                        battleState = 0;
                                    }
                                    if (forcedMove && moveKind == 2) {
                                        forcedMove = false;
                                        beatWindow = savedBeat;
                                        scriptState = 0;
                                    }
                                }
                                break;
                                
                            case 4:
                                // The skill runs in two steps: when the charge action 5 finishes,
                                // the first hero switches to action 9 at frame 3 and the skill
                                // effect restarts. Then each frame it hits every overlapping live
                                // enemy for 2 * attack - defense (floor 1) until it finishes;
                                // attack 10 against defense 5 gives 15.
                                if (heroes[0].sprite.getAction() == 5) {
                                    if (heroes[0].sprite.isFinished()) {
                                        heroes[0].sprite.setAction(9);
                                        heroes[0].sprite.setFrame(3);
                                        skillSprite.setFrame(0);
                                        skillSprite.setAction(0);
                                    }
                                } else if (skillSprite.isFinished()) {
                                    battleState = 0;
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                    }
                                    if (forcedMove && moveKind == 3) {
                                        forcedMove = false;
                                        beatWindow = savedBeat;
                                        scriptState = 0;
                                    }
                                } else {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (skillSprite.collides(enemies[i].sprite, 0, 1, 1) && !enemies[i].dead) {
                                            damage = (heroes[0].attack << 1) - enemies[i].defense;
                                            if (damage <= 0) {
                                                damage = 1;
                                            }
                                            if (!enemies[i].isBasic && enemies[i].moveStyle > 0) {
                                                damage = 0;
                                            }
                                            enemies[i].hp -= damage;
                                            spawnEffect(damage, enemies[i].posX, enemies[i].posY, 1);
                                            enemies[i].handleDeath();
                                        }
                                    }
                                }
                                break;
                                
                            case 5:
                                // The jump ends with the first hero's animation.
                                if (heroes[0].sprite.isFinished()) {
                                    battleState = 0;
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                    }
                                    if (forcedMove && moveKind == 4) {
                                        forcedMove = false;
                                        beatWindow = savedBeat;
                                        scriptState = 0;
                                    }
                                }
                                break;
                        }
                        
                        // 敌人死亡处理
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].handleDeath() && !enemies[i].hasDeathEffect && 
                                enemies[i].moveStyle != 1 && enemies[i].moveStyle != 2) {
                                int deadEnemy = i;
                                System.out.println("一处敌人：" + deadEnemy);
                                
                                // 更新生成表
                                for (int j = 0; j < GameConstants.spawnTable[0].length; j++) {
                                    if (GameConstants.spawnTable[1][j] == deadEnemy) {
                                        GameConstants.spawnTable[0][j] = 0;
                                        GameConstants.spawnTable[1][j] = 0;
                                        break;
                                    }
                                }
                                
                                // The shorter array is built next to the old one and assigned in
                                // one step.
                                Vector newEnemies = new Vector();
                                for (int j = 0; j < enemies.length; j++) {
                                    if (j != deadEnemy) {
                                        newEnemies.addElement(enemies[j]);
                                    }
                                }
                                Enemy[] remaining = new Enemy[newEnemies.size()];
                                for (int j = 0; j < remaining.length; j++) {
                                    remaining[j] = (Enemy) newEnemies.elementAt(j);
                                }
                                enemies = remaining; // 填好后再换上，绘制线程不会读到空位
                                i--; // 后面的敌人已移到第i位
                            }
                        }
                        
                        // 敌人行动
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].hp > 0) {
                                enemies[i].act();
                            }
                        }
                        
                        // 战斗失败处理
                        if (heroes[0].dead && battleState != 6) {
                            battleLost = true;
                            music.play(2);
                            showDialog((byte) 0, 1, 1, (byte) 0, "唐三藏", "茫茫的西天路啊！师傅只能含恨了！");
                        }
                        
                        // 检查是否需要分发事件
                        if (scriptState == 0) {
                            script.dispatch(this);
                        }
                        break;
                }
                
                // 控制帧率
                this.repaint();
                long elapsedTime = System.currentTimeMillis() - frameStart;
                if (elapsedTime < GameConstants.frameTime) {
                    Thread.sleep(GameConstants.frameTime - elapsedTime);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts a damage number into the first free slot of the 50-slot pool; when every slot is busy,
     * the number is not shown.
     */
    public static void spawnEffect(int amount, int x, int y, int type) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = new DamageNumber(amount, x, y, 1);
                effectCount++;
                break;
            }
        }
    }

    /**
     * Touch presses become key codes through pointerMapper and are handled exactly like key
     * presses; the code is stored so the release can be reported with it.
     */
    protected final void pointerPressed(int x, int y) {
        System.out.println("触摸屏");
        this.keyPressed(pointerMapper.getKeyAt(x, y));
        pressedKey = pointerMapper.getKeyAt(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.keyReleased(pressedKey);
        // 9999 marks that no pointer key is held.
        pressedKey = 9999;
    }

    /**
     * Key handler for every screen, chosen by screenState; on the gameplay screen it either passes
     * the key to the dialog and menu handlers or feeds the beat command buffer. While suspended,
     * any key only resumes.
     */
    public final void keyPressed(int key) {
        if (!suspended) {
            switch (screenState) {
                case 0:
                    return;
                    
                case 1: // 音乐选择界面
                    switch (key) {
                        // -7 is the right-hand '否' (music off) and -6/-5 the left-hand '是' (volume
                        // 60, music on); both go on to the first load.
                        case -7:
                            screenState = 7;
                            loadingPhase = 0;
                            music.volume = 0;
                            music.state = 0;
                            return;
                            
                        case -6:
                        case -5:
                            screenState = 7;
                            loadingPhase = 0;
                            music.volume = 60;
                            music.state = 1;
                            return;
                    }
                    return;
                    
                case 2: // 主菜单界面
                    // The first key after the intro only closes it, and preselects '继续游戏' when a
                    // save exists.
                    if (introPending) {
                        introPending = false;
                        if (hasSaveRecord()) {
                            menuIndex = 1;
                        }
                        return;
                    }
                    
                    switch (key) {
                        case '5':
                        case -6:
                        case -5:
                            switch (menuIndex) {
                                case 0: // 开始游戏
                                    System.out.println(" 新游戏");
                                    // After a return to the main menu (gameEnded), the run is
                                    // rebuilt as in the first load: two heroes, an empty bag,
                                    // stage 1 script and state. startStage sets screen 7, but the
                                    // assignment below overrides it so the difficulty picker shows
                                    // first.
                                    if (gameEnded) {
                                        heroes = new Hero[2];
                                        for (int i = 0; i < heroes.length; i++) {
                                            heroes[i] = new Hero(i + 1, 30 + i * 25, GameConstants.screenHeight - groundY, 1);
                                            heroes[i].loadSprite();
                                        }
                                        enemies = new Enemy[0];
                                        if (!hazardsOn) {
                                            spawnEnemies();
                                        }
                                        
                                        for (int i = 0; i < heroes.length; i++) {
                                            heroes[i].sprite.setAction(0);
                                            heroes[i].sprite.setPosition(30 + i * 25, GameConstants.screenHeight - groundY);
                                        }
                                        
                                        for (int i = 0; i < GameConstants.bagItems.length; i++) {
                                            GameConstants.bagItems[i] = 0;
                                        }
                                        GameConstants.bagCount = 0;
                                        energyCount = 0;
                                        script.loadData(1);
                                        script.skipBlock((byte) 0);
                                        battleLost = false;
                                        stage = 1;
                                        hazardsOn = false;
                                        scrollX = 0;
                                        distance = 40000;
                                        loadBeatImages();
                                        skillId = -1;
                                        startStage(1);
                                    }
                                    screenState = 6;
                                    textLines = GameUtil.splitLines(difficultyTips[difficulty], GameConstants.screenWidth - 40);
                                    break;
                                    
                                case 1: // 继续游戏
                                    // Continue works only when a save record exists; loading phase
                                    // 3 then restores it.
                                    if (hasSaveRecord()) {
                                        screenState = 7;
                                        loadingPhase = 3;
                                    }
                                    System.out.println(" 继续游戏");
                                    break;
                                    
                                case 2: // 更多精彩
                                    // Opens GameConstants.serverUrl through the platform and then
                                    // ends the MIDlet.
                                    try {
                                        midlet.platformRequest(GameConstants.serverUrl);
                                    } catch (ConnectionNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        midlet.destroyApp(true);
                                    } catch (MIDletStateChangeException e) {
                                        e.printStackTrace();
                                    }
                                    midlet.notifyDestroyed();
                                    System.out.println(" 更多精彩");
                                    break;
                                    
                                case 3: // 游戏设置
                                    System.out.println(" 游戏设置");
                                    screenState = 5;
                                    break;
                                    
                                case 4: // 游戏帮助
                                    System.out.println(" 游戏帮助");
                                    textLines = GameUtil.splitLines(helpText, GameConstants.screenWidth - 40);
                                    screenState = 3;
                                    break;
                                    
                                case 5: // 游戏关于
                                    System.out.println(" 游戏关于");
                                    textLines = GameUtil.splitLines(aboutText, GameConstants.screenWidth - 40);
                                    screenState = 4;
                                    break;
                                    
                                case 6: // 退出游戏
                                    // The exit screen images are loaded on demand and dropped
                                    // again if the player backs out.
                                    logoImages = new Image[5];
                                    for (int i = 0; i < logoImages.length; i++) {
                                        logoImages[i] = GameUtil.loadImage("/logo/a_" + i + ".png");
                                    }
                                    screenState = 13;
                                    exitStep = 0;
                                    System.out.println(" 退出游戏");
                                    break;
                            }
                            return;
                    }
                    
                    switch (key) {
                        case '2':
                        case -1:
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = mainMenuItems.length - 1;
                            }
                            break;
                            
                        case '8':
                        case -2:
                            if (menuIndex < mainMenuItems.length - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            break;
                    }
                    return;
                    
                case 3: // 帮助界面
                    switch (key) {
                        case -7:
                            // Help and settings return to the in-game menu when reached from play,
                            // and to the main menu otherwise.
                            if (!inGame) {
                                screenState = 2;
                                return;
                            }
                            screenState = 10;
                            break;
                    }
                    return;
                    
                case 4: // 关于界面
                    switch (key) {
                        case -7:
                            screenState = 2;
                            break;
                    }
                    return;
                    
                case 5: // 设置界面
                    switch (key) {
                        case -7:
                            if (!inGame) {
                                screenState = 2;
                                return;
                            }
                            screenState = 10;
                            return;
                            
                        case '6':
                        case -4:
                            // Volume levels 0..7 map to 0, 30, 40, 50, 60, 70, 80 and 100; the
                            // table overwrites the step made just before, so the level alone sets
                            // the volume.
                            if (volumeLevel < 7) {
                                volumeLevel++;
                            }
                            switch (volumeLevel) {
                                case 0: music.volume = 0; break;
                                case 1: music.volume = 30; break;
                                case 2: music.volume = 40; break;
                                case 3: music.volume = 50; break;
                                case 4: music.volume = 60; break;
                                case 5: music.volume = 70; break;
                                case 6: music.volume = 80; break;
                                case 7: music.volume = 100; break;
                            }
                            music.refresh();
                            return;
                            
                        case '4':
                        case -3:
                            if (volumeLevel > 0) {
                                volumeLevel--;
                                music.volume -= 10;
                            } else {
                                music.volume = 0;
                            }
                            switch (volumeLevel) {
                                case 0: music.volume = 0; break;
                                case 1: music.volume = 30; break;
                                case 2: music.volume = 40; break;
                                case 3: music.volume = 50; break;
                                case 4: music.volume = 60; break;
                                case 5: music.volume = 70; break;
                                case 6: music.volume = 80; break;
                                case 7: music.volume = 100; break;
                            }
                            music.refresh();
                            return;
                            
                        case '8':
                        case -2:
                            // Up/down change the difficulty here too, with the same beat windows
                            // as the picker.
                            if (difficulty < 3) {
                                difficulty++;
                            }
                            switch (difficulty) {
                                case 0: beatWindow = 260; break;
                                case 1: beatWindow = 250; break;
                                case 2: beatWindow = 230; break;
                                case 3: beatWindow = 200; break;
                            }
                            break;
                            
                        case '2':
                        case -1:
                            if (difficulty > 0) {
                                difficulty--;
                            }
                            switch (difficulty) {
                                case 0: beatWindow = 260; break;
                                case 1: beatWindow = 250; break;
                                case 2: beatWindow = 230; break;
                                case 3: beatWindow = 200; break;
                            }
                            break;
                    }
                    return;
                    
                case 6: // 难度选择界面
                    switch (key) {
                        case -6:
                        case -5:
                        case '5':
                            // Confirming the difficulty starts loading phase 1, which leads on to
                            // the title card.
                            screenState = 7;
                            loadingPhase = 1;
                            break;
                            
                        case '8':
                        case -2:
                            if (difficulty < 3) {
                                difficulty++;
                            }
                            switch (difficulty) {
                                case 0: beatWindow = 260; break;
                                case 1: beatWindow = 250; break;
                                case 2: beatWindow = 230; break;
                                case 3: beatWindow = 200; break;
                            }
                            textLines = GameUtil.wrapByWidth(difficultyTips[difficulty], GameConstants.screenWidth - 40);
                            break;
                            
                        case '2':
                        case -1:
                            if (difficulty > 0) {
                                difficulty--;
                            }
                            switch (difficulty) {
                                case 0: beatWindow = 260; break;
                                case 1: beatWindow = 250; break;
                                case 2: beatWindow = 230; break;
                                case 3: beatWindow = 200; break;
                            }
                            textLines = GameUtil.splitLines(difficultyTips[difficulty], GameConstants.screenWidth - 40);
                            break;
                    }
                    return;
                    
                case 7: // 加载界面
                    return;
                    
                case 8: // 游戏主界面
                    // In dialog and menu battle states, keys go to those handlers instead of
                    // becoming commands.
                    if (battleState == 6 || battleState == 9 || battleState == 10 || 
                        battleState == 13 || battleState == 15) {
                        switch (battleState) {
                            case 6:
                                // Normal dialogs get the key through onKey or onKeyRelease
                                // according to dialogMode; after a defeat, any key also heads back
                                // to the main menu through loading phase 2.
                                if (!battleLost) {
                                    if (dialogMode) {
                                        dialog.onKey(key);
                                    } else {
                                        dialog.onKeyRelease(key);
                                    }
                                } else {
                                    dialog.onKey(key);
                                    battleState = 0;
                                    screenState = 7;
                                    scriptState = 1;
                                    loadingPhase = 2;
                                    break;
                                }
                                return;
                                
                            case 9:
                                handleSaveMenu(key);
                                break;
                                
                            case 10:
                                handleEquipMenu(key);
                                break;
                                
                            case 13:
                                handleInventoryKey(key);
                                break;
                        }
                        return;
                    }
                    
                    // 玩家移动控制
                    if (battleState == 0) {
                        // The press time is taken 20 ms early and its beat phase tested against
                        // beatWindow: with period 520 and window 250, phase 100 or 400 is on the
                        // beat and 260 is not. On-beat direction presses also start a drum pose:
                        // '2'/-1 action 8, '4'/-3 action 6, '6'/-4 action 7.
                        lastTime = System.currentTimeMillis() - 20L;
                        beatOffset = (int) ((lastTime - startTime) % beatPeriod);
                        
                        // Only '2', '4', '6', -1, -3 and -4 can land on the beat; any other key
                        // counts as off the beat.
                        if (key != '2' && key != '4' && key != '6' && key != -3 && key != -1 && key != -4) {
                            inBeat = false;
                        } else if (beatOffset < beatWindow || beatOffset > beatPeriod - beatWindow) {
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].sprite.setFrame(0);
                                if (key == '2' || key == -1) {
                                    heroes[i].sprite.setAction(8);
                                } else if (key == '4' || key == -3) {
                                    heroes[i].sprite.setAction(6);
                                } else if (key == '6' || key == -4) {
                                    heroes[i].sprite.setAction(7);
                                }
                            }
                            inBeat = true;
                        } else {
                            inBeat = false;
                        }
                        
                        // 菜单控制
                        if (!forcedMove) {
                            if (key == -6) {
                                screenState = 9;
                                return;
                            }
                            if (key == -7) {
                                screenState = 10;
                                return;
                            }
                        }
                        
                        if (inputCount < 4) {
                            // An on-beat symbol fills the next slot; run() judges the buffer once
                            // the fourth symbol arrives.
                            if (inBeat) {
                                switch (key) {
                                    case -4:
                                    case '6':
                                        inputSeq[inputCount] = 4;
                                        setHitFlag(inputCount, 4);
                                        break;
                                    case -3:
                                    case '4':
                                        inputSeq[inputCount] = 2;
                                        setHitFlag(inputCount, 2);
                                        break;
                                    case -1:
                                    case '2':
                                        inputSeq[inputCount] = 8;
                                        setHitFlag(inputCount, 8);
                                        break;
                                }
                                inputCount++;
                                return;
                            }
                            
                            // An off-beat press is written and then the whole buffer is discarded;
                            // a shout reminds the player whenever slot 0 holds a symbol, which
                            // includes a first press that was itself off the beat.
                            switch (key) {
                                case -4:
                                case '6':
                                    inputSeq[inputCount] = 4;
                                    setHitFlag(inputCount, 4);
                                    break;
                                case -3:
                                case '4':
                                    inputSeq[inputCount] = 2;
                                    setHitFlag(inputCount, 2);
                                    break;
                                case -1:
                                case '2':
                                    inputSeq[inputCount] = 8;
                                    setHitFlag(inputCount, 8);
                                    break;
                            }
                            
                            if (inputSeq[0] != 0) {
                                textIndex = GameUtil.randomInt(2);
                                showBattleMessage(GameUtil.randomRange(1, heroes.length - 1), 0, (byte) 0, " ",
                                         battleTexts[5][textIndex]);
                            }
                            
                            for (int i = 0; i < inputSeq.length; i++) {
                                inputSeq[i] = 0;
                            }
                            inputCount = 0;
                            inBeat = true;
                            battleState = 0;
                            return;
                        }
                    }
                    return;
                    
                case 9:
                    handleEquipMenu(key);
                    return;
                    
                case 10:
                    handleSaveMenu(key);
                    return;
                    
                case 11:
                    handleInventoryKey(key);
                    return;
                    
                case 12: // 关卡开场界面
                    switch (key) {
                        case -6:
                        case -5:
                        case '5':
                            screenState = 8;
                            // A fresh stage (resumeFlag false) starts the script at once, while a
                            // restored save keeps it paused.
                            if (!resumeFlag) {
                                scriptState = 0;
                                return;
                            }
                            scriptState = 1;
                            break;
                    }
                    return;
                    
                case 13: // 退出界面
                    handleEndKey(key);
                    return;
            }
        } else {
            // While paused, the first key only resumes and is not passed on.
            suspended = false;
            resumeGame();
        }
    }

    /**
     * Marks buffer slot index so its symbol flashes for the next 8 paint frames.
     */
    private void setHitFlag(int index, int flag) {
        hitFlash[index] = 8;
        hitKind[index] = (byte) flag;
    }

    /**
     * Draws the command feedback. In free mode each entered symbol flashes while its hitFlash
     * lasts: left symbols down the left edge, right symbols down the right edge, up symbols across
     * the top. In forced mode the required pattern is drawn mid-screen and the matching symbols
     * light up.
     */
    private void paintBeats(Graphics graphics) {
        // 更新帧计数器
        if (frameCounter < 1000) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        
        if (!forcedMove) {
            for (int i = 0; i < 4; i++) {
                if (hitFlash[i] > 0) {
                    if (hitKind[i] == 2) { // 左
                        // One frame in three shows the first image and the other two the '1'
                        // image, so a lit symbol flickers.
                        if (frameCounter % 3 == 0) {
                            // Left icons stack downward, each overlapping the one above by 3 px.
                            graphics.drawImage(pataImage, 20, 50 + i * (pataImage.getHeight() - 3), 0);
                        } else {
                            graphics.drawImage(pata1Image, 20, 50 + i * (pata1Image.getHeight() - 3), 0);
                        }
                    } else if (hitKind[i] == 4) { // 右
                        if (frameCounter % 3 == 0) {
                            graphics.drawImage(ponImage, GameConstants.screenWidth - 20, 50 + i * (ponImage.getHeight() - 3), 24);
                        } else {
                            graphics.drawImage(pon1Image, GameConstants.screenWidth - 20, 50 + i * (pon1Image.getHeight() - 3), 24);
                        }
                    } else if (hitKind[i] == 8) { // 上
                        if (frameCounter % 3 == 0) {
                            graphics.drawImage(kaImage, 50 + (i * kaImage.getWidth() - 3), 30, 0);
                        } else {
                            graphics.drawImage(ka1Image, 50 + (i * ka1Image.getWidth() - 3), 30, 0);
                        }
                    }
                    hitFlash[i]--;
                }
            }
        } else {
            for (int i = 0; i < activeSeq.length; i++) {
                if (activeSeq[i] == 2) {
                    beatImage = pata3Image;
                } else if (activeSeq[i] == 4) {
                    beatImage = pon3Image;
                } else if (activeSeq[i] == 8) {
                    beatImage = ka3Image;
                }
                graphics.drawImage(beatImage, 40 + i * 50, GameConstants.screenHeight >> 1, 17);
            }
            
            // While waiting for input the lit positions follow the buffer; while the demanded move
            // runs (battle state equals pattern index + 1) the whole pattern lights.
            if (battleState == 0) {
                paintSequence(graphics, inputSeq);
            } else if (battleState - 1 == moveKind) {
                paintSequence(graphics, activeSeq);
            }
        }
    }

    /**
     * Moves the view by -amount, but only when scrollX would stay at or below 0; a step that would
     * cross 0 is refused whole rather than clamped. For example, scrollX -5 with amount -10 would
     * give 5, so nothing changes.
     */
    private static void shiftScroll(int amount, int direction) {
        if (scrollX - amount <= 0) {
            scrollX -= amount;
        }
    }

    /**
     * Shows a text scene (dialogMode false) without changing battle or script state.
     */
    public final void showMessage(String message, boolean immediate) {
        dialog.reset();
        dialog.clearText();
        dialog.showText(message, true);
        dialogMode = false;
    }

    /**
     * Opens a dialog that takes input: battleState 6 sends keys to the dialog, scriptState 2
     * pauses dispatch, and any shout flag is dropped.
     */
    public final void showDialog(byte dialogType, int param1, int param2, byte param3, String text1, String text2) {
        dialog.reset();
        dialog.clearText();
        dialog.show(dialogType, param1, param2, text1, text2);
        dialogMode = true;
        messageShown = false;
        scriptState = 2;
        battleState = 6;
    }

    /**
     * Outside a dialog, shows a hero shout for 15 update frames; run() closes it when messageTimer
     * runs out.
     */
    private void showBattleMessage(int heroIndex, int param1, byte param2, String name, String text) {
        dialog.reset();
        dialog.clearText();
        if (battleState != 6) {
            dialog.show((byte) 3, heroIndex, 0, name, text);
            dialogMode = false;
            messageShown = true;
            messageTimer = 15;
        }
    }

    /**
     * Resets per-stage state and loads stage stageNum: script at block 0, heroes healed, energy
     * and scroll cleared, enemies released, backgrounds, marker and spawn table reloaded, first
     * enemies spawned. It then shows loading phase 1, which leads to the title card, and needs
     * bgImages and script from the first load.
     */
    public final void startStage(int stageNum) {
        stage = stageNum;
        enemySpawnIndex = 0;
        script.loadData(stageNum);
        script.skipBlock((byte) 0);
        
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].hp = heroes[i].maxHp;
            }
        }
        
        energyCount = 0;
        scrollX = 0;
        // distance is set to 0 here but ends at 40000 after spawning, until the script sets the
        // goal.
        distance = 0;
        skillId = -1;
        
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].sprite != null) {
                    enemies[i].sprite.release();
                    enemies[i].sprite = null;
                }
                enemies[i] = null;
            }
        }
        
        enemies = new Enemy[0];
        for (int i = 0; i < bgImages.length; i++) {
            bgImages[i] = null;
        }
        
        // Both rows of spawnTable are cleared in every column.
        for (int i = 0; i < GameConstants.spawnTable[0].length; i++) {
            GameConstants.spawnTable[0][i] = 0;
            GameConstants.spawnTable[1][i] = 0;
        }
        
        lubiaoImage = null;
        addEnemies = null;
        
        // Stages 1-5 use files numbered stage - 1; stage 6 takes most files from stage 5 and its
        // second layer from bg5_2; other stages load no backgrounds or marker.
        if (stage <= 5) {
            lubiaoImage = GameUtil.loadImage("/lubiao/l_" + (stage - 1) + ".png");
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = GameUtil.loadImage("/bg/bg" + (stage - 1) + "_" + (i + 1) + ".png");
            }
            if (bgImages[3] == null) {
                bgImages[3] = GameUtil.loadImage("/bg/bg1_4.png");
            }
        } else if (stage == 6) {
            lubiaoImage = GameUtil.loadImage("/lubiao/l_4.png");
            bgImages[0] = GameUtil.loadImage("/bg/bg4_1.png");
            bgImages[1] = GameUtil.loadImage("/bg/bg5_2.png");
            bgImages[2] = GameUtil.loadImage("/bg/bg4_3.png");
            bgImages[3] = GameUtil.loadImage("/bg/bg4_4.png");
        }
        
        // The spawn table has to be loaded before spawnEnemies, which indexes it.
        loadAddTable(stage);
        spawnEnemies();
        battleState = 0;
        screenState = 7;
        loadingPhase = 1;
        distance = 40000;
        clearEffects();
    }

    /**
     * Reads /bin/addeN.bin as an int row count and then, per row, an enemy type and a world x. A
     * failed count read leaves addEnemies unchanged (startStage has just set it to null), and
     * failed row reads leave zeros.
     */
    private void loadAddTable(int stage) {
        InputStream is = this.getClass().getResourceAsStream("/bin/adde" + stage + ".bin");
        DataInputStream dis = new DataInputStream(is);
        
        try {
            addEnemies = new int[dis.readInt()][2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        for (int i = 0; i < addEnemies.length; i++) {
            try {
                addEnemies[i][0] = dis.readInt();
                addEnemies[i][1] = dis.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spawns every pending table row whose screen x (world x + scrollX) lies in 190..300,
     * appending each as a new Enemy and swapping in a grown array. A spawned row's x becomes
     * -1000, so it can never re-enter that window while scrollX stays at or below 0. A row at
     * world x 700 spawns for scrollX from -400 to -510.
     */
    private static void spawnEnemies() {
        for (int i = enemySpawnIndex; i < addEnemies.length; i++) {
            if (addEnemies[i][1] + scrollX <= 300 && addEnemies[i][1] + scrollX >= 190) {
                enemySpawnIndex++;
                System.out.println("家敌人啊:" + addEnemies[i][1] + "enemyIndex:" + enemySpawnIndex);
                
                Enemy newEnemy = new Enemy(enemyTable.createEnemy(addEnemies[i][0]), addEnemies[i][1]);
                addEnemies[i][1] = -1000;
                
                Vector tempEnemies = new Vector();
                for (int j = 0; j < enemies.length; j++) {
                    tempEnemies.addElement(enemies[j]);
                }
                tempEnemies.addElement(newEnemy);
                
                Enemy[] grown = new Enemy[tempEnemies.size()];
                for (int j = 0; j < grown.length; j++) {
                    grown[j] = (Enemy) tempEnemies.elementAt(j);
                }
                enemies = grown;
            }
        }
    }

    /**
     * Appends a hero with the given id at x 30 + (id - 1) * 25, then lays out three or four heroes
     * while the first keeps its x: with three, index 1 moves to 80 and index 2 to 55.
     */
    public static void addHero(int heroId) {
        Hero newHero = new Hero(heroId, 30 + (heroId - 1) * 25, GameConstants.screenHeight - groundY, 1);
        newHero.loadSprite();
        
        Vector tempHeroes = new Vector();
        for (int i = 0; i < heroes.length; i++) {
            tempHeroes.addElement(heroes[i]);
        }
        tempHeroes.addElement(newHero);
        
        heroes = new Hero[tempHeroes.size()];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = (Hero) tempHeroes.elementAt(i);
        }
        
        if (heroes.length == 3) {
            heroes[1].posX = 80;
            heroes[2].posX = 55;
        } else if (heroes.length == 4) {
            heroes[1].posX = 105;
            heroes[2].posX = 80;
            heroes[3].posX = 55;
        }
    }

    /**
     * Draws a bordered panel: a green fill inset by 2 px, side tiles every 10 px, top and bottom
     * tiles rotated from one image, and four corners from one corner image through mirror and
     * rotate transforms. Height 50 gives (50 - 40) / 10 + 1 = 2 side tiles, width 176 gives 13 top
     * tiles. It needs uiImages from the 60% load step.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0x3E8043);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        
        for (int i = 0; i < (height - 40) / 10 + 1; i++) {
            graphics.drawImage(uiImages[10], x + 2, 24 + y + i * 10, 36);
            graphics.drawRegion(uiImages[10], 0, 0, uiImages[10].getWidth(), uiImages[10].getHeight(), 3, 
                               (x + width) - 2, 24 + y + i * 10, 24);
        }
        
        for (int i = 0; i < (width - 40) / 10; i++) {
            graphics.drawRegion(uiImages[9], 0, 0, uiImages[9].getWidth(), uiImages[9].getHeight(), 6, 
                               24 + x + i * 10, y + 2, 20);
            graphics.drawRegion(uiImages[9], 0, 0, uiImages[9].getWidth(), uiImages[9].getHeight(), 5, 
                               24 + x + i * 10, (y + height) - 2, 36);
        }
        
        graphics.drawImage(uiImages[8], x + width, y + height, 40);
        graphics.drawRegion(uiImages[8], 0, 0, uiImages[8].getWidth(), uiImages[8].getHeight(), 2, x, 
                           y + height, 36);
        graphics.drawRegion(uiImages[8], 0, 0, uiImages[8].getWidth(), uiImages[8].getHeight(), 1, 
                           x + width, y, 24);
        graphics.drawRegion(uiImages[8], 0, 0, uiImages[8].getWidth(), uiImages[8].getHeight(), 3, 
                           x, y, 20);
    }

    /**
     * Reports whether the record store holds any record; opening with create set makes an empty
     * store on first use, and any failure counts as no save.
     */
    private static boolean hasSaveRecord() {
        try {
            GameConstants.recordStore = RecordStore.openRecordStore(GameConstants.recordStoreName, true);
            if (GameConstants.recordStore.getNumRecords() != 0) {
                GameConstants.recordStore.closeRecordStore();
                return true;
            }
            GameConstants.recordStore.closeRecordStore();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores the record written by handleSaveMenu, reading fields in the same order and widths.
     * Heroes, the spawn table, enemies and the bag are rebuilt, and play resumes on screen 8 with
     * the script paused. A read error stops partway and keeps whatever was read.
     */
    private void loadGame() {
        try {
            GameConstants.recordStore = RecordStore.openRecordStore(GameConstants.recordStoreName, true);
            if (GameConstants.recordStore.getNumRecords() != 0) {
                byte[] saveData = GameConstants.recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
                DataInputStream dis = new DataInputStream(bais);
                
                try {
                    stage = dis.readByte();
                    // This must come before the other reads: startStage zeroes scroll, energy,
                    // distance and skill, and the reads that follow set them from the save.
                    startStage(stage);
                    volumeLevel = dis.readByte();
                    energyCount = dis.readByte();
                    scrollX = dis.readInt();
                    beatWindow = dis.readInt();
                    pendingBlock = dis.readByte();
                    distance = dis.readInt();
                    skillId = dis.readByte();
                    skillDuration = dis.readInt();
                    targetKind = dis.readInt();
                    targetValue = dis.readInt();
                    hazardsOn = dis.readBoolean();
                    
                    // Heroes from the previous run release their sprites before new ones are built
                    // from the save; each saved hero gets id index + 1.
                    if (heroes != null) {
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].sprite.release();
                            heroes[i].sprite = null;
                            heroes[i] = null;
                        }
                    }
                    
                    int heroCount = dis.readByte();
                    heroes = new Hero[heroCount];
                    for (int i = 0; i < heroCount; i++) {
                        heroes[i] = new Hero(i + 1, 30 + i * 25, GameConstants.screenHeight - groundY, 1);
                        heroes[i].posX = dis.readInt();
                        heroes[i].level = dis.readInt();
                        heroes[i].hp = dis.readInt();
                        heroes[i].maxHp = dis.readInt();
                        heroes[i].attack = dis.readInt();
                        heroes[i].defense = dis.readInt();
                        heroes[i].exp = dis.readInt();
                        heroes[i].weaponId = dis.readByte();
                        heroes[i].armorId = dis.readByte();
                        heroes[i].dead = dis.readBoolean();
                        heroes[i].deathDelay = dis.readInt();
                        heroes[i].loadSprite();
                    }
                    
                    for (int i = 0; i < GameConstants.spawnTable[0].length; i++) {
                        GameConstants.spawnTable[0][i] = 0;
                        GameConstants.spawnTable[1][i] = 0;
                    }
                    
                    int enemyCount = dis.readInt();
                    addEnemies = new int[enemyCount][2];
                    for (int i = 0; i < enemyCount; i++) {
                        addEnemies[i][0] = dis.readInt();
                        addEnemies[i][1] = dis.readInt();
                    }
                    
                    spawnEnemies();
                    int currentEnemyCount = dis.readByte();
                    enemies = new Enemy[currentEnemyCount];
                    
                    for (int i = 0; i < enemies.length; i++) {
                        byte enemyType = dis.readByte();
                        byte enemyDirection = dis.readByte();
                        // Each enemy is rebuilt from its type, and then its saved position,
                        // health, defense and flags replace the template values.
                        enemies[i] = new Enemy(enemyTable.createEnemy(enemyType), enemyDirection);
                        enemies[i].posX = dis.readInt();
                        enemies[i].hp = dis.readInt();
                        enemies[i].maxHp = dis.readInt();
                        enemies[i].defense = dis.readInt();
                        enemies[i].dead = dis.readBoolean();
                        enemies[i].isBasic = dis.readBoolean();
                        enemies[i].moveStyle = dis.readByte();
                        System.out.println("canmove:" + enemies[i].canMove);
                    }
                    
                    GameConstants.bagCount = dis.readInt();
                    for (int i = 0; i < GameConstants.bagItems.length; i++) {
                        GameConstants.bagItems[i] = dis.readInt();
                    }
                    
                    screenState = 8;
                    battleState = 0;
                    scriptState = 1;
                    forcedMove = false;
                    battleLost = false;
                    // After a restore no forced pattern is active and moveKind matches none of
                    // 0..4.
                    moveKind = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("没有记录");
            }
            
            GameConstants.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends an item id to the bag; when the bag is full, the id is dropped without notice.
     */
    public static void addItem(int itemId) {
        if (GameConstants.bagCount < GameConstants.bagItems.length) {
            GameConstants.bagItems[GameConstants.bagCount] = itemId;
            GameConstants.bagCount++;
        }
    }

    /**
     * Draws the candidate list over the equipment screen: a window of up to five rows that scrolls
     * with equipCursor, names coloured by rarity followed by rarity + 1 copies of the x image, and
     * the chosen item's scrolling description. An empty list shows '暂无装备'.
     */
    private void paintEquip(Graphics graphics) {
        drawPanel(graphics, GameConstants.panelX, GameConstants.panelY, 176, 208);
        graphics.setFont(GameConstants.font);
        graphics.setColor(0x314427);
        graphics.fillRoundRect(GameConstants.panelX + 16, 30 + GameConstants.panelY, 143, 100, 10, 10);
        graphics.setColor(0xE7E56D);
        graphics.drawRoundRect(GameConstants.panelX + 16, 30 + GameConstants.panelY, 143, 100, 10, 10);
        
        if (visibleRows != 0) {
            // While the cursor is inside the first page, rows 0 to visibleRows - 1 are shown and
            // the highlight follows the cursor; past that, the window ends at the cursor and the
            // highlight stays on the bottom row.
            if (equipCursor < visibleRows) {
                graphics.setColor(0xB78411);
                graphics.fillRect(GameConstants.panelX + 16, 35 + GameConstants.panelY + equipCursor * 17, 143, 17);
                
                for (int i = 0; i < visibleRows; i++) {
                    setItemColor(graphics, (ItemInfo) inventoryList.elementAt(i));
                    GameUtil.drawText(graphics, ((ItemInfo) inventoryList.elementAt(i)).name,
                             GameConstants.panelX + 20, 34 + GameConstants.panelY + i * 17, 20);
                    
                    for (int j = 0; j < ((ItemInfo) inventoryList.elementAt(i)).rarity + 1; j++) {
                        graphics.drawImage(xImage, GameConstants.panelX + 90 + j * 15, 35 + GameConstants.panelY + i * 17, 20);
                    }
                }
            } else {
                graphics.setColor(0xB78411);
                graphics.fillRect(GameConstants.panelX + 16, 35 + GameConstants.panelY + (visibleRows - 1) * 17, 143, 17);
                
                for (int i = equipCursor - visibleRows + 1; i < equipCursor + 1; i++) {
                    setItemColor(graphics, (ItemInfo) inventoryList.elementAt(i));
                    GameUtil.drawText(graphics, ((ItemInfo) inventoryList.elementAt(i)).name, GameConstants.panelX + 20,
                             34 + GameConstants.panelY + (i - (equipCursor - visibleRows + 1)) * 17, 20);
                    
                    for (int j = 0; j < ((ItemInfo) inventoryList.elementAt(i)).rarity + 1; j++) {
                        graphics.drawImage(xImage, GameConstants.panelX + 90 + j * 15,
                                         35 + GameConstants.panelY + (i - (equipCursor - visibleRows + 1)) * 17, 20);
                    }
                }
            }
            
            graphics.setColor(0x314427);
            graphics.fillRoundRect(GameConstants.panelX + 16, 135 + GameConstants.panelY, 143, 45, 10, 10);
            graphics.setColor(0xE7E56D);
            graphics.drawRoundRect(GameConstants.panelX + 16, 135 + GameConstants.panelY, 143, 45, 10, 10);
            GameUtil.drawScrollText(graphics, ((ItemInfo) inventoryList.elementAt(equipCursor)).description,
                     GameConstants.panelX + 20, 137 + GameConstants.panelY, 150, 40);
        } else {
            GameUtil.drawText(graphics, "暂无装备", GameConstants.screenWidth >> 1,
                     GameConstants.screenHeight >> 1, 17);
        }
    }

    /**
     * Draws the bag with the same scrolling window as the equipment list, taking names and
     * descriptions from itemList by bag id. With visibleRows 5 and cursor 7, entries 3 to 7 are
     * shown and the highlight sits on the bottom row.
     */
    private void paintInventory(Graphics graphics) {
        graphics.drawImage(DialogBox.menuImage, 0, 0, 0);
        drawPanel(graphics, GameConstants.panelX, GameConstants.panelY, 176, 208);
        graphics.setFont(GameConstants.font);
        graphics.setColor(0x314427);
        graphics.fillRoundRect(GameConstants.panelX + 16, 30 + GameConstants.panelY, 143, 100, 10, 10);
        graphics.setColor(0xE7E56D);
        graphics.drawRoundRect(GameConstants.panelX + 16, 30 + GameConstants.panelY, 143, 100, 10, 10);
        
        if (inventoryCursor < visibleRows) {
            graphics.setColor(0x6C4A3E);
            graphics.fillRect(GameConstants.panelX + 17, 35 + GameConstants.panelY + inventoryCursor * 17, 141, 17);
            
            for (int i = 0; i < visibleRows; i++) {
                setItemColor(graphics, itemList.getItem(GameConstants.bagItems[i]));
                GameUtil.drawText(graphics, itemList.getItem(GameConstants.bagItems[i]).name,
                         GameConstants.panelX + 20, 34 + GameConstants.panelY + i * 17, 20);
                
                for (int j = 0; j < itemList.getItem(GameConstants.bagItems[i]).rarity + 1; j++) {
                    graphics.drawImage(xImage, GameConstants.panelX + 90 + j * 15, 35 + GameConstants.panelY + i * 17, 20);
                }
            }
        } else {
            graphics.setColor(0x6C4A3E);
            graphics.fillRect(GameConstants.panelX + 17, 35 + GameConstants.panelY + (visibleRows - 1) * 17, 141, 17);
            
            for (int i = inventoryCursor - visibleRows + 1; i < inventoryCursor + 1; i++) {
                setItemColor(graphics, itemList.getItem(GameConstants.bagItems[i]));
                GameUtil.drawText(graphics, itemList.getItem(GameConstants.bagItems[i]).name, 
                         GameConstants.panelX + 20, 34 + GameConstants.panelY + (i - (inventoryCursor - visibleRows + 1)) * 17, 20);
                
                for (int j = 0; j < itemList.getItem(GameConstants.bagItems[i]).rarity + 1; j++) {
                    graphics.drawImage(xImage, GameConstants.panelX + 90 + j * 15,
                                     35 + GameConstants.panelY + (i - (inventoryCursor - visibleRows + 1)) * 17, 20);
                }
            }
        }
        
        graphics.setColor(0x314427);
        graphics.fillRoundRect(GameConstants.panelX + 16, 135 + GameConstants.panelY, 143, 45, 10, 10);
        graphics.setColor(0xE7E56D);
        graphics.drawRoundRect(GameConstants.panelX + 16, 135 + GameConstants.panelY, 143, 45, 10, 10);
        graphics.setColor(0);
        
        // The description is skipped when the bag view has no rows.
        if (visibleRows > 0) {
            GameUtil.drawScrollText(graphics, itemList.getItem(GameConstants.bagItems[inventoryCursor]).description,
                     GameConstants.panelX + 20, 137 + GameConstants.panelY, 150, 40);
        }
    }

    /**
     * Bag keys: -7 goes back to the in-game menu, and up/down move the cursor over bagCount
     * entries with wrap-around.
     */
    private void handleInventoryKey(int key) {
        switch (key) {
            case -7:
                screenState = 10;
                return;
                
            case '2':
            case -1:
                if (inventoryCursor > 0) {
                    inventoryCursor--;
                } else {
                    inventoryCursor = GameConstants.bagCount - 1;
                }
                return;
                
            case '8':
            case -2:
                if (inventoryCursor < GameConstants.bagCount - 1) {
                    inventoryCursor++;
                } else {
                    inventoryCursor = 0;
                }
                return;
        }
    }

    /**
     * Rarity colours for values 0 to 4; any other value keeps the current colour.
     */
    public static void setItemColor(Graphics graphics, ItemInfo item) {
        switch (item.rarity) {
            case 0: graphics.setColor(0xFFFFFF); break;
            case 1: graphics.setColor(0x58FF00); break;
            case 2: graphics.setColor(0x0018FD); break;
            case 3: graphics.setColor(0xFF7200); break;
            case 4: graphics.setColor(0); break;
        }
    }

    /**
     * Script block to jump to when the march reaches the goal; it is reset to -1 after use.
     */
    public static void setPendingBlock(byte block) {
        pendingBlock = block;
    }

    /**
     * Arms the distance trigger: once -scrollX >= duration, run() jumps to block skillId. Both
     * values must be above 0 for it to fire.
     */
    public final void setSkill(int duration, byte skillId) {
        this.skillId = skillId;
        skillDuration = duration;
    }

    /**
     * Sets the goal's world x; the end of each march compares the first hero with distance +
     * scrollX.
     */
    public static void setDistance(int newDistance) {
        distance = newDistance;
    }

    /**
     * Loads the '3' outline icons used to draw forced patterns.
     */
    private void loadBeatImages() {
        GameUtil.loadImage("/pata2.png");
        GameUtil.loadImage("/pon2.png");
        GameUtil.loadImage("/ka2.png");
        pata3Image = GameUtil.loadImage("/pata3.png");
        pon3Image = GameUtil.loadImage("/pon3.png");
        ka3Image = GameUtil.loadImage("/ka3.png");
    }

    /**
     * Enters forced mode for pattern patternIndex (0 march, 1 attack, 2 retreat, 3 charge, 4
     * jump): only that pattern is scored, beatWindow is saved and set to 255, and the script
     * pauses until the matching move completes. The charge pattern also fills energy to 4 so the
     * skill can fire.
     */
    public final void setPattern(int patternIndex) {
        moveKind = (byte) patternIndex;
        
        switch (patternIndex) {
            case 0: activeSeq = marchSeq; break;
            case 1: activeSeq = attackSeq; break;
            case 2: activeSeq = retreatSeq; break;
            case 3: 
                activeSeq = chargeSeq; 
                energyCount = 4;
                break;
            case 4: activeSeq = jumpSeq; break;
        }
        
        forcedMove = true;
        savedBeat = beatWindow;
        beatWindow = 255;
        scriptState = 2;
    }

    /**
     * Lights the symbols of sequence that match activeSeq at the pattern positions (x 40 + i *
     * 50), and clears every hitFlash so free-mode flashes do not carry over.
     */
    private void paintSequence(Graphics graphics, byte[] sequence) {
        for (int i = 0; i < 4; i++) {
            if (sequence[i] == activeSeq[i]) {
                if (activeSeq[i] == 2) { // 左
                    if (frameCounter % 3 == 0) {
                        graphics.drawImage(pataImage, 40 + i * 50, GameConstants.screenHeight >> 1, 0x11);
                    } else {
                        graphics.drawImage(pata1Image, 40 + i * 50, GameConstants.screenHeight >> 1, 0x11);
                    }
                } else if (activeSeq[i] == 4) { // 右
                    if (frameCounter % 3 == 0) {
                        graphics.drawImage(ponImage, 40 + i * 50, GameConstants.screenHeight >> 1, 0x11);
                    } else {
                        graphics.drawImage(pon1Image, 40 + i * 50, GameConstants.screenHeight >> 1, 0x11);
                    }
                } else if (activeSeq[i] == 8) { // 上
                    if (frameCounter % 3 == 0) {
                        graphics.drawImage(kaImage, 40 + i * 50, GameConstants.screenHeight >> 1, 0x11);
                    } else {
                        graphics.drawImage(ka1Image, 40 + i * 50, GameConstants.screenHeight >> 1, 0x11);
                    }
                }
            }
            hitFlash[i] = 0;
        }
    }

    /**
     * Plays the goal fireworks for effectTimer paint frames, then releases them.
     */
    private void paintEffects(Graphics graphics) {
        if (effectActive) {
            if (effectTimer > 0) {
                for (int i = 0; i < effectSprites.length; i++) {
                    effectSprites[i].draw(graphics);
                    effectSprites[i].update();
                }
                effectTimer--;
            } else {
                clearEffects();
            }
        }
    }

    /**
     * Stops the fireworks and releases their sprites; it also handles effectSprites being null.
     */
    private void clearEffects() {
        effectActive = false;
        if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i].release();
                effectSprites[i] = null;
            }
        }
        effectSprites = null;
        effectTimer = 0;
    }

    /**
     * 0 turns the hazards off and 1 on; other values leave them as they are.
     */
    public final void setHazards(byte on) {
        if (on == 0) {
            hazardsOn = false;
        } else if (on == 1) {
            hazardsOn = true;
        }
    }

    /**
     * Leaves the stage for the main menu through loading phase 2; track 1 starts here, and that
     * phase stops playback when it reaches 5%.
     */
    public static void exitToMenu() {
        music.play(1);
        battleState = 0;
        screenState = 7;
        loadingPhase = 2;
    }

    /**
     * Sets isBasic on every enemy, so attacks and the skill also hurt enemies whose moveStyle is
     * above 0.
     */
    public static void freezeEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].isBasic = true;
        }
    }

    /**
     * Clears isBasic on every enemy, so enemies with moveStyle above 0 take 0 damage from attacks
     * and the skill.
     */
    public static void unfreezeEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].isBasic = false;
        }
    }

    /**
     * Sets the kill target: once an enemy with id kind is down, run() jumps to script block value.
     * It also clears isBasic on all enemies, so those with moveStyle above 0 take no damage until
     * it is set again.
     */
    public final void setTarget(int kind, int value) {
        targetKind = kind;
        targetValue = value;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].isBasic = false;
        }
    }

    /**
     * Removes every enemy whose id equals kind in one pass, clears the first spawnTable pair whose
     * second row holds that id, and swaps in the shorter array.
     */
    public final void killEnemiesOfKind(int kind) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].id == kind) {
                int enemyType = enemies[i].id;
                System.out.println("一处敌人：" + enemyType);
                
                Vector remainingEnemies = new Vector();
                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].id == enemyType) {
                        enemies[j].dead = false;
                    } else {
                        remainingEnemies.addElement(enemies[j]);
                    }
                }
                
                for (int j = 0; j < GameConstants.spawnTable[0].length; j++) {
                    if (GameConstants.spawnTable[1][j] == enemyType) {
                        GameConstants.spawnTable[0][j] = 0;
                        GameConstants.spawnTable[1][j] = 0;
                        break;
                    }
                }
                
                Enemy[] remaining = new Enemy[remainingEnemies.size()];
                for (int j = 0; j < remaining.length; j++) {
                    remaining[j] = (Enemy) remainingEnemies.elementAt(j);
                }
                enemies = remaining;
            }
        }
    }

    /**
     * Releases and drops all heroes and enemies and sets gameEnded so the next new game rebuilds
     * them; heroes and enemies are null afterwards, so gameplay code must not run until they are
     * rebuilt.
     */
    private void clearBattle() {
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].sprite.release();
                heroes[i].sprite = null;
                heroes[i] = null;
            }
        }
        heroes = null;
        
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].sprite.release();
                enemies[i].sprite = null;
                enemies[i] = null;
            }
        }
        enemies = null;
        gameEnded = true;
    }

    /**
     * Stops the music and remembers the track; paint and keys then switch to the resume prompt.
     */
    public final void pauseGame() {
        suspended = true;
        music.stopPlayer();
        savedMusic = (byte) music.currentTrack;
    }

    /**
     * Replays the remembered track once suspended is clear; keyPressed clears it before calling.
     */
    public final void resumeGame() {
        if (!suspended && music != null) {
            music.play(savedMusic);
        }
    }

    /**
     * Exit screen keys: on the first page, -6/-5 go back to the main menu and free the logo
     * images, and -7 moves to the second page; on the second page, -6/-5 open
     * GameConstants.serverUrl and quit, and -7 quits.
     */
    private void handleEndKey(int key) {
        switch (key) {
            case -6:
            case -5:
                switch (exitStep) {
                    case 0:
                        screenState = 2;
                        for (int i = 0; i < logoImages.length; i++) {
                            logoImages[i] = null;
                        }
                        logoImages = null;
                        break;
                        
                    case 1:
                        try {
                            midlet.platformRequest(GameConstants.serverUrl);
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        midlet.notifyDestroyed();
                        break;
                }
                break;
                
            case -7:
                switch (exitStep) {
                    case 0:
                        exitStep++;
                        break;
                        
                    case 1:
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        midlet.notifyDestroyed();
                        break;
                }
                break;
        }
    }
}
