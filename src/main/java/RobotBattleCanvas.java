/*
 * Runs a robot-fighting game on a full-screen canvas: splash screens, a menu, help, settings,
 * story pages and three levels of enemy waves that end in a boss fight. paint acts as the game
 * loop. Each call draws one frame for the current screenState and stage and moves the stage
 * machine on, while keyPressed changes the stage or the player's action between frames. drawLanes
 * draws enemies and player row by row, and drawEnemy and drawPlayer update positions, hit points
 * and lives while they draw. Enemy data sits in parallel arrays that initEnemies rebuilds for each
 * wave. Music loops through a MIDI Player, and the mute setting is kept in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements PlayerListener so the music player reports end of media back to playerUpdate. paint,
 * keyPressed and the draw helpers all read and write the same fields, many of them static, so a
 * change to one field's meaning has to be followed through every stage that touches it.
 */
public class RobotBattleCanvas extends FullCanvas implements PlayerListener {

    /**
     * Top-level screen. 3 is the Java Powered splash, 2 the logo splash, and 5 everything else,
     * where stage chooses the screen. paint moves from 3 to 2 to 5 after a little over a second
     * each, and keyPressed skips ahead on any key.
     */
    int screenState = 3;
    /**
     * Help page shown in stage 3, from 0 to 8. keyPressed wraps it with a fixed modulo 9 that
     * matches the nine pages of helpText.
     */
    int helpPage = 0;
    /**
     * Kind of the pickup lying on the ground, from randomItemKind. It indexes itemImages and
     * decides what collecting it does in keyPressed.
     */
    byte itemKind = 0;
    int spareInt = 0;
    static DirectGraphics directGraphics = null;
    long nowMs;
    long elapsedMs;
    long spareTimeA;
    long spareTimeB;
    long splashStartMs;
    long markerMs;
    boolean firstFrame = true;
    boolean active = true;
    public final int whiteColor = 0xFFFFFF;
    /**
     * Sub-state of screenState 5, read by both paint and keyPressed. 2 is the menu, 3 help, 4
     * credits, 29 settings, 150 the pause menu, 188 the title, 189 the intro, 300 the story
     * screen, 50 and 60 game over, and 98 and 99 the ending. Combat, walk-off, wipe and loading
     * stages lie between these. A combat stage moves on when allEnemiesDead holds, and it goes to
     * 50 when lives or time run out.
     */
    public int stage;
    boolean unusedFlag = false;
    static Graphics bufferGraphics = null;
    static Image backBuffer = null;
    /**
     * Set true by the menu's exit entry. It is static and volatile, so the write is visible to
     * other threads.
     */
    static volatile boolean quitRequested = false;
    Image javaPoweredLogo = null;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Level timer drawn by drawTimer. It counts down from 99 by one every six combat frames, and
     * at 0 the game goes to game over in stage 50. Most part changes and restarts set it back to
     * 99.
     */
    static int countdown = 99;
    /**
     * Combat frames since the last timer step. Each combat stage increments it before drawTimer,
     * and drawTimer resets it at 6. Its parity also sets the rhythm of a blinking pickup.
     */
    static int tickCounter = 0;
    /**
     * Compared only with 4. At 4, light and heavy hits do double damage and key 8 starts the
     * stronger special (playerAction 1000) instead of action 6. It starts at 0.
     */
    static int weaponLevel = 0;
    /**
     * Highlighted entry of the pause menu in stage 150, from 0 to 3. It wraps in both directions
     * and is reset to 0 after an entry is chosen with -6 or -5.
     */
    int pauseCursor = 0;
    /**
     * 1 while a fight is frozen, set by hideNotify or by key -6. paint then skips the stage code
     * and draws only the pause overlay, and keyPressed ignores action keys until it is 0 again.
     */
    static int paused = 0;
    /**
     * Stage that the pause menu's key 2 restarts from. Each loading screen stores the stage that
     * began its part of the level: 51, 9, 14, 21, 26, 33, 37 or 42. It starts at 188, the title.
     */
    int loadTarget = 188;
    /**
     * Selects the storyText entry and the number of map arrows on the story screen: 0 after level
     * one, 1 after level two and 2 after the boss. The confirm key on that screen uses it to pick
     * the next stage.
     */
    byte levelIndex = 0;
    int spareIndex = 0;
    /**
     * Canvas size, read once in the constructor. The back buffer, wipes and centering use it,
     * while several screens draw at fixed positions inside a 176 by 208 area.
     */
    int screenWidth;
    int screenHeight;
    int halfWidth;
    /**
     * Player hit points, 18 at the start. Melee and projectile hits take 1 and the boss charge
     * takes 6. At 0 or below, the combat stage switches to 50. Pickups add to it under caps: 18
     * for one life, and the nine-life pickup only works below 8. Leaving a level part adds one
     * life below 12.
     */
    static int lives = 18;
    /**
     * Uses left of the key 8 special, 3 at the start. Pickups raise it to at most 6, and
     * drawSpecialCount draws one icon per charge.
     */
    static int specialCharges = 3;
    final short maxEnergy = 100;
    final short stepSize = 8;
    final short hitRange = 20;
    final short resetX = 60;
    final short spawnX = 100;
    final short spawnY = 14;
    Image cursorImage = null;
    int baseY = -8;
    static int waveTarget = 0;
    /**
     * 1 while a pickup lies on the ground and can be collected. The wave setups and loading stages
     * set it, and it is cleared on pickup or when the blink timing in paint removes the pickup.
     */
    static int itemActive = 0;
    /**
     * Image of the current pickup, always taken as itemImages[itemKind] right after itemKind is
     * chosen.
     */
    static Image dropImage = null;
    /**
     * Added to every game-world x when drawing, as (screenWidth - 75) / 2. Together with offsetY
     * it centers a 75 by 60 box, so world coordinates are the same on any screen size. On a 176 by
     * 208 screen the offsets are 50 and 74.
     */
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * World position of the pickup. dropY stays 58, the upper row, so only a player on that row
     * can collect it. dropX is moved for some level parts: 20, 80 and 50.
     */
    static int dropX = 0;
    static int dropY = 0;
    /**
     * Scratch rows for drawLanes. It holds one y for each enemy slot, and the player's y at index
     * laneCount, so its five entries allow at most four enemies.
     */
    static int[] laneY = null;
    /**
     * Player sprites hero_01 to hero_09, drawn as loaded when facing left and mirrored when facing
     * right. drawPlayer uses 0 to stand, 1 to step, 2 for the light swing, 3 and 4 for the heavy
     * windup and strike, 5 for hurt, 6 for knockback, 7 for down and 8 for the specials.
     */
    static Image[] heroFrames = null;
    /**
     * Effect drawn with the heavy strike. Index 0 is used normally and index 1 once strongerHits
     * is on.
     */
    static Image[] attackEffects = new Image[2];
    Font currentFont = null;
    /**
     * Sprite set that drawLanes uses for most enemy slots. Its contents are reloaded per level
     * part from the sam, nin, ryo and war folders. For the final fight it has ten entries, the
     * last being the charge effect that drawEnemy's state 23 draws as sprites[9].
     */
    static Image[] samFrames = null;
    /**
     * Second enemy sprite set. drawEnemy reads indices 0 to 8 of whichever set a slot is given, so
     * each set needs nine loaded images before a fight starts.
     */
    static Image[] ninjaFrames = null;
    /**
     * Portraits. Index 2 is the player's, drawn in the HUD and on the story screen. drawHealthBar
     * draws faceImages[enemyType], so enemy types must stay within 0 to 4.
     */
    static Image[] faceImages = null;
    /**
     * Spark drawn at changing offsets around the player during the two special attacks.
     */
    static Image sparkImage = null;
    /**
     * The two frames of an enemy projectile, alternated by the parity of slashFrame.
     */
    static Image[] slashImages = null;
    /**
     * Hit points of each enemy. This and the enemy arrays below are parallel, indexed by enemy
     * slot, and rebuilt together by initEnemies. Damage can push values below zero, and an enemy
     * at 0 or less starts dying from its hurt or down state.
     */
    static int[] enemyHp = null;
    /**
     * 1 while a slot takes part in the wave. It is set to 0 at the end of the death blink, and
     * allEnemiesDead ends a wave once every entry is 0.
     */
    static int[] enemyAlive = null;
    /**
     * World x of each enemy. It can leave the screen: spawns start at -60 and 130, and knockback
     * moves are not bounded.
     */
    int[] enemyX = null;
    /**
     * Row of each enemy: 58 upper, 82 lower and 70 mid-hop. A dead enemy is moved to 200, which
     * matches no row in drawLanes, so it is no longer drawn or updated.
     */
    static int[] enemyY = null;
    static int[] enemyCooldown = null;
    static int[] enemyAttack = null;
    /**
     * 1 means facing left, toward smaller x, with the sprite drawn as loaded. 0 means facing
     * right, drawn mirrored. playerFacing uses the same convention.
     */
    static int[] enemyFacing = null;
    /**
     * Current action of each enemy, carried out by drawEnemy. 0 idle, 1 row hop, 2 and 22 attacks,
     * 23 boss charge, 3 step backward, 4 step forward, 5 hurt, 6 knocked back, 7 down, 8 heavy hit
     * landed, 9 frozen during a special, 10 turn around, 100 dying.
     */
    static int[] enemyState = null;
    /**
     * Alternates between 0 and 1 on each frame an enemy spends in states 1, 3 or 4. It picks the
     * sprite and, in a hop, which half runs. It keeps its value when another state is chosen in
     * between.
     */
    static int[] enemyPose = null;
    /**
     * Attack frame counter. It runs 0, 1, 0 for states 2 and 23 and 0, 1, 2 for state 22, and it
     * keeps its value across frames even when a different state is chosen in between.
     */
    static int[] enemyToggle = null;
    /**
     * Stagger count. Each light hit adds 1 while it is at most 3, and light attacks only reach
     * enemies at 3 or below. At 3 or more the hurt state turns into knockback. Knockback and the
     * down state then count it back to -2 before the enemy stands up.
     */
    static int[] enemyStep = null;
    /**
     * Counter whose meaning depends on the state. In state 5 it counts hurt frames and in state
     * 100 death-blink frames. In state 1 it marks that the hop began on row 58.
     */
    static int[] enemyTimer = null;
    /**
     * Kind of each enemy. It picks the portrait in drawHealthBar. Type 0 turns attacks 2 and 22
     * into the charge (state 23), and in stage 46 a type 0 enemy splits instead of dying.
     */
    static int[] enemyType = null;
    /**
     * Frames left to show this enemy's portrait and health bar. Hits and specials set it to 3.
     */
    static int[] enemyFlash = null;
    /**
     * Animation counter of this enemy's projectile. Its parity picks one of the two slashImages.
     */
    static int[] slashFrame = null;
    /**
     * Attack mode. 0 strikes in melee on attack 22, and 1 may throw a projectile instead. It is 2
     * while the projectile flies and returns to 1 when the projectile hits or leaves.
     */
    static int[] enemyPhase = null;
    /**
     * Projectile position, copied from the thrower at launch. projectileActive holds the thrower's
     * facing at that moment: 1 flies left and 0 flies right.
     */
    static int[] projectileX = null;
    static int[] projectileY = null;
    static int[] projectileActive = null;
    /**
     * Stage to return to when help is left with key -7: the menu or the pause menu.
     */
    int savedState = 0;
    /**
     * Single random source for enemy choices, pickup kinds, pickup blinking and projectile
     * launches. Each use takes nextInt() modulo a bound and removes the sign.
     */
    Random random = null;
    /**
     * Pixels an enemy is pushed twice during its one knockback frame.
     */
    static int knockbackStep = 8;
    static int idleCount = 0;
    /**
     * Current action of the player, carried out by drawPlayer. 0 idle, 1 step, 2 knocked back, 3
     * hurt, 4 light attack, 5 heavy attack, 6 special, 10 walking off at the end of a part, 22
     * down, 100 pushed by the boss charge and 1000 stronger special. keyPressed starts new actions
     * only from 0, 1, 4 and 10.
     */
    static int playerAction = 0;
    /**
     * 1 faces left and 0 faces right, the same convention as enemyFacing.
     */
    static int playerFacing = 0;
    /**
     * World x of the player. The step and knockback checks keep it near 4 to 105 during fights.
     * transitionTo waits for it to pass 130 while the player walks off.
     */
    static int playerX = 50;
    /**
     * Player row, 58 or 82. It is 70 between a row-change key and the next drawPlayer call, and
     * keyPressed ignores action keys while it is 70.
     */
    static int playerY = 58;
    /**
     * Frame index within the player's current action. Each action sets it back to 0 when it ends,
     * so the next action starts from its first frame.
     */
    static int animPhase = 0;
    /**
     * Frame counter of the two specials, from 0 to 8. The damage lands when it reaches 8, and it
     * is then reset.
     */
    static int flashCount = 0;
    /**
     * Hits taken in a row. At 3 or more the hurt state becomes knockback, and the down state then
     * counts it back to 0.
     */
    static int hitCount = 0;
    /**
     * Key code of the step in progress: -4 right, -3 left, -2 down a row, -1 up a row. drawPlayer
     * reads it in action 1.
     */
    static int moveDir = 0;
    /**
     * Frames left in the hurt state (action 3). Each hit sets it to 3.
     */
    static int actionTimer = 0;
    /**
     * Progress of the black wipes in pixels. It grows by 8 a frame and is reset to 0 when a wipe
     * ends.
     */
    static int wipeOffset = 0;
    /**
     * Shared by several screens. It is the frame counter of the intro and of stage 47, and the
     * text offset of the ending scroll. In the settings, credits and pause screens it holds the
     * stage to return to. Combat's key -7 only opens the pause menu when it is 0.
     */
    static int scrollPos = 0;
    /**
     * Counter of stage 101, lowered by 10 a frame until it falls below -100.
     */
    static int titleScroll = 0;
    /**
     * Set by nearly every animating branch of paint and by its helpers, and cleared only by the
     * pause overlay. It is volatile, so the value written in paint is seen by other threads.
     */
    static volatile boolean redrawNeeded = true;
    /**
     * Main menu entry, from 0 to 4, wrapping. The menu shows only the label of this entry between
     * two arrow buttons.
     */
    static int menuIndex = 0;
    /**
     * soundMuted as it was on entering settings. If the settings are left with key -7, soundMuted
     * is set back to it.
     */
    private boolean soundBackup = false;
    static long startTimeMs = 0;
    boolean spareFlag = false;
    static final int noKeyCode = -999;

    // 帮助页面文本，每页一组
    final String[][] helpText = {
        {"~游戏描述~", " ",
            " ………这是一个机器时代………",
            " 似乎已经有部分机器人开始不受控制了，",
            " 他们学会了独立思考，它们是一个和人类并存的高智商机械群体，同时它们也随时会转化成整个人类的“机械公敌”。，",
            " 未来警察要展开对抗机器人的行动。                      "
        },
        {"游戏使用规则",
            " 游戏每关都要消灭一定数量",
            " 的机器人才能进入下一关。如",
            " 失败就果会从第一关开始。",
            " 在这个游戏中要合理使用轻",
            " 攻，重攻和技能，轻攻（按"
        },
        {"游戏使用规则",
            " 7号键）杀伤力小但速度快",
            " ，重攻（按5号键）杀伤力",
            " 大但速度慢，绝技（按8号",
            " 键）可以攻击全屏的机器人，",
            " 但如果你的绝技数量里不够"
        },
        {"游戏使用规则",
            " 就无法发出令敌人恐怖必杀",
            " 。游戏中有时会出现一些宝",
            " 物可以补充你的生命值、必",
            " 杀技的数量或者增加攻击力",
            " ，但是这些宝物不是那么好"
        },
        {"游戏使用规则",
            " 得到的，是在游戏中随机给",
            " 出，如果你不能灵活的使用",
            " 技巧，那么是不可能获得",
            " 最后的胜利。尽量不要让敌",
            "人 把你围住，最好是把敌人"
        },
        {"游戏使用规则",
            " 引到一边使用重攻给他们致",
            " 命攻击。当敌人太多时，使",
            " 用必杀有时可以救你一命！",
            " 但是必杀是有限制的游戏一",
            " 。共分为三关，第一关是试"
        },
        {"游戏使用规则",
            " 验基地、第二关研究中心",
            " 、第三关致命噩梦。最后是高端程序中心",
            " 和机器人的首领生死之战。  ", "                      ", ""
        },
        {"游戏使用规则", " 道具如下：    ",
            " 增加一次必杀", " 加一滴血    ",
            " 增加三次必杀", " 加九滴血    "
        },
        {" 按键说明", " 导行键控制移动",
            " 数字键7轻攻  ", " 数字键5重攻    ",
            " 数字键8必杀  "
        }
    };

    /**
     * Loaded from the record store by the constructor. While it is true, playMusic and stopMusic
     * do nothing and playerUpdate no longer restarts the track. It is volatile, so changes are
     * seen by other threads.
     */
    private volatile boolean soundMuted = false;
    // 每关结束后的剧情对白
    String[][] storyText = {
        {"呵呵……就", "是在这里吗", "？既然如此", "，那我要把", "你们这些", "机器公敌", "通通除掉，", "消失吧你们", "这些垃圾！"},
        {"啊！情况对", "我很不利，", "敌人越来越", "多，我的体", "力快耗尽了", "。但是我一", "定要坚持下", "去，为了", "城市的安宁", "我们的城市的，", "不被机器人所", "侵占，我要", "战斗下去，", "来吧机械公敌", "杀！！！！"},
        {"哦！这里的", "风景虽然不", "错，但是我", "已无心观赏", "，前面的路", "还很长，战", "斗还要继续", "我要你们这", "些怪物消失", "我", "一定要", "阻止你们！", "....决战"}
    };
    boolean ready = true;
    /**
     * Sign drawn under each level name on the story map.
     */
    Image signImage = null;
    /**
     * Arrow marking a reached level on the story map. levelIndex + 1 arrows are drawn.
     */
    Image arrowImage = null;
    /**
     * Prompt on the story screen. It blinks with blinkFlag until the last lines are reached.
     */
    Image startPrompt = null;
    Image titleLogo = null;
    Image menuButton = null;
    Image helpBackground = null;
    Image selectBox = null;
    Image pressKeyImage = null;
    /**
     * Ground strips. drawMap uses mapImage for level one and mapImageAlt for levels two and three.
     */
    Image mapImage;
    Image mapImageAlt;
    /**
     * Backdrops. drawMap uses index 0 for levels one and three and index 1 for level two.
     */
    Image[] mapBackgrounds = new Image[2];
    /**
     * Pickup images indexed by itemKind. Index 0 doubles as the charge icon and index 1 as the
     * life icon in the HUD, and index 3 stands for nine lives once there are ten or more.
     */
    Image[] itemImages = new Image[4];
    /**
     * Digit images 0 to 9 for the timer, indexed by digit value.
     */
    Image[] digitImages = new Image[10];
    byte spareByteA = 0;
    byte spareByteB = 0;
    Image logoImage = null;
    /**
     * Flipped on every story-screen frame so the prompt shows on every other frame.
     */
    boolean blinkFlag = true;
    int spareCounter = 0;
    /**
     * Last roll for a projectile launch, from 0 to 2. Any value but 0 throws, so a thrower
     * launches on two rolls in three.
     */
    int randomRoll = 0;
    /**
     * First of the two story lines shown. Keys -2 and -1 move it within 0 to the entry's length
     * minus 2, so both lines read exist.
     */
    byte textLine = 0;
    /**
     * Turned on by the three-charge pickup when it adds charges. It doubles light-attack damage
     * and switches the heavy-attack effect image.
     */
    boolean strongerHits = false;
    /**
     * Current music player. playMusic closes it before creating the next one.
     */
    Player bgmPlayer;
    /**
     * Track last asked for. The settings screen replays it after toggling sound, so it must name
     * an existing /sound file once music has started.
     */
    int musicTrack = 10;

    /**
     * Loads the saved mute flag before anything else, then sizes the back buffer to the canvas and
     * loads every shared image. stage 188 makes the title follow the splash screens. All loads
     * share one try block, so a missing resource skips every load after it and leaves those fields
     * null, and the exception is only printed.
     */
    public RobotBattleCanvas() {
        loadSettings();
        stage = 188;
        try {
            startTimeMs = System.currentTimeMillis();
            screenWidth = getWidth();
            screenHeight = getHeight();
            halfWidth = screenWidth / 2;
            // The back buffer holds the level background. drawMap builds it once per level, and
            // drawBackBuffer copies it at the start of every combat frame.
            backBuffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = backBuffer.getGraphics();
            waveTarget = 8;
            itemActive = 0;
            dropX = 60;
            dropY = 58;
            random = new Random();
            offsetX = (screenWidth - 75) / 2;
            offsetY = (screenHeight - 60) / 2;
            // The enemy frame arrays get nine slots here but stay empty until a level loads its
            // sprites.
            ninjaFrames = new Image[9];
            samFrames = new Image[9];
            heroFrames = new Image[9];
            logoImage = Image.createImage("/images/title/logo2.png");
            mapImage = Image.createImage("/images/map/d.png");
            signImage = Image.createImage("/images/title/02.png");
            arrowImage = Image.createImage("/images/title/01.png");
            startPrompt = Image.createImage("/images/title/flsh.png");
            titleLogo = Image.createImage("/images/title/logo.png");
            menuButton = Image.createImage("/images/title/10.png");
            helpBackground = Image.createImage("/images/title/mback.png");
            mapBackgrounds[0] = Image.createImage("/images/map/bg_1.png");
            mapBackgrounds[1] = Image.createImage("/images/map/bg_2.png");
            mapImageAlt = Image.createImage("/images/map/d2.png");
            selectBox = Image.createImage("/images/title/bbox.png");
            pressKeyImage = Image.createImage("/images/title/y.png");
            itemImages[0] = Image.createImage("/images/item/item1.png");
            itemImages[1] = Image.createImage("/images/item/item2.png");
            itemImages[2] = Image.createImage("/images/item/item3.png");
            itemImages[3] = Image.createImage("/images/item/item4.png");
            int idx;
            // File numbers start at 1, so slot idx reads hero_0(idx + 1): slot 0 is hero_01 and
            // slot 8 is hero_09. The fixed "0" in the path only fits single-digit numbers.
            for (idx = 0; idx < heroFrames.length; ++idx) {
                heroFrames[idx] = Image.createImage("/images/heres/hero/hero_0" + (idx + 1) + ".png");
            }
            // digitImages[n] is /images/title/n.png, so drawTimer can index it by a digit's value.
            for (idx = 0; idx < digitImages.length; ++idx) {
                digitImages[idx] = Image.createImage("/images/title/" + idx + ".png");
            }
            faceImages = new Image[5];
            faceImages[0] = Image.createImage("/images/faces/kurosaki.png");
            faceImages[1] = Image.createImage("/images/faces/ninja.png");
            faceImages[2] = Image.createImage("/images/faces/ryohei.png");
            faceImages[3] = Image.createImage("/images/faces/ryoma.png");
            faceImages[4] = Image.createImage("/images/faces/sisio.png");
            javaPoweredLogo = Image.createImage("/images/title/JavaPowered.png");
            sparkImage = Image.createImage("/images/effect/sp_0.png");
            slashImages = new Image[2];
            slashImages[0] = Image.createImage("/images/effect/suri_a.png");
            slashImages[1] = Image.createImage("/images/effect/suri_b.png");
            attackEffects[0] = Image.createImage("/images/effect/attacka.png");
            attackEffects[1] = Image.createImage("/images/effect/attacka01.png");
            // Five entries: up to four enemy slots plus the player's row, which drawLanes writes
            // at index laneCount.
            laneY = new int[5];
        } catch (Exception ex) {
            System.out.println("initial exception：" + ex.toString());
        }
    }

    /**
     * Draws one frame and moves the game on. The splash states time themselves with splashStartMs.
     * In state 5 the stage switch draws the current screen, and many branches change stage, so the
     * next call draws the following step. Exceptions in the stage code are printed and that frame
     * is dropped. When paused is 1, the stage switch is skipped and only the pause overlay is
     * drawn, without redrawing the rest.
     */
    public void paint(Graphics gNext) {
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(gNext);
        }
        switch (screenState) {
            // Logo splash on white for a little over a second. Leaving it releases selectBox and
            // starts track 0, the same as keyPressed does on any key.
            case 2:
                gNext.setColor(255, 255, 255);
                gNext.fillRect(0, 0, getWidth(), getHeight());
                gNext.drawImage(selectBox, 10, 10, Graphics.TOP | Graphics.LEFT);
                gNext.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                gNext.setColor(0);
                gNext.setFont(smallFont);
                gNext.drawString("按任意键跳过", getWidth() / 2, getHeight() - 20, Graphics.TOP | Graphics.HCENTER);
                // firstFrame makes the start time be taken once, on the first frame of a timed
                // screen. It is set back to true on leaving, so the next timed screen starts its
                // own clock.
                if (firstFrame) {
                    firstFrame = false;
                    splashStartMs = System.currentTimeMillis();
                }
                nowMs = System.currentTimeMillis();
                elapsedMs = nowMs - splashStartMs;
                // The switch uses real milliseconds since that first frame, so the splash length
                // does not depend on how often paint runs.
                if (elapsedMs > 1000L) {
                    screenState = 5;
                    elapsedMs = 0L;
                    nowMs = 0L;
                    firstFrame = true;
                    // The image is dropped and System.gc is asked to reclaim it. This branch must
                    // not run again afterwards, or drawImage gets a null image.
                    selectBox = null;
                    playMusic(0);
                    System.gc();
                }
                redrawNeeded = true;
                break;
            // Java Powered splash with a press-key picture and a skip hint, shown for a little
            // over a second before the logo splash.
            case 3:
                gNext.drawImage(javaPoweredLogo, getWidth() / 2, (getHeight() - 59) / 2 - 20, Graphics.TOP | Graphics.HCENTER);
                gNext.drawImage(pressKeyImage, getWidth() / 2, getHeight() - 50, Graphics.TOP | Graphics.HCENTER);
                gNext.setColor(0);
                gNext.setFont(smallFont);
                gNext.drawString("按任意键跳过", getWidth() / 2, getHeight() - 20, Graphics.TOP | Graphics.HCENTER);
                if (firstFrame) {
                    firstFrame = false;
                    splashStartMs = System.currentTimeMillis();
                }
                nowMs = System.currentTimeMillis();
                elapsedMs = nowMs - splashStartMs;
                if (elapsedMs > 1000L) {
                    screenState = 2;
                    elapsedMs = 0L;
                    nowMs = 0L;
                    firstFrame = true;
                    javaPoweredLogo = null;
                    System.gc();
                }
                redrawNeeded = true;
                break;
            // Main screen. Both the normal path and the exception path of the stage switch end
            // with break, so the pause overlay below is reached only when paused is 1.
            case 5:
                if (paused != 1) {
                    try {
                        switch (stage) {
                            // Main menu: title art, a button drawn once as is and once mirrored
                            // with FLIP_HORIZONTAL, and the current entry's label between them.
                            // playerAction is reset here, so a game started from the menu begins
                            // idle.
                            case 2:
                                gNext.setClip(0, 0, screenWidth, screenHeight);
                                playerAction = 0;
                                gNext.drawImage(titleLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                                gNext.drawImage(menuButton, 128, 195, 0);
                                DirectUtils.getDirectGraphics(gNext).drawImage(menuButton, 41, 195, 0, DirectGraphics.FLIP_HORIZONTAL);
                                gNext.setFont(smallFont);
                                gNext.setColor(0, 0, 255);
                                // Labels follow the order keyPressed uses for menuIndex: start,
                                // settings, help, company information and exit.
                                switch (menuIndex) {
                                    case 0:
                                        gNext.drawString("开始游戏", 88, 192, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                    case 1:
                                        gNext.drawString("游戏设置", 88, 192, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                    case 2:
                                        gNext.drawString("游戏帮助", 88, 192, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                    case 3:
                                        gNext.drawString("厂商信息", 88, 192, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                    case 4:
                                        gNext.drawString("退出游戏", 88, 192, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                    default:
                                        break;
                                }
                                gNext.setColor(16711680);
                                break;
                            case 3:
                                gNext.drawImage(helpBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                gNext.setColor(200, 255, 255);
                                gNext.setFont(smallFont);
                                gNext.drawString("帮助", 88, 40, Graphics.HCENTER | Graphics.TOP);
                                // helpText rows have five or six lines, which fits the page
                                // between y 60 and the footer. A longer row would run into the
                                // footer text at screenHeight - 14.
                                for (int idx = 0; idx < helpText[helpPage].length; ++idx) {
                                    gNext.drawString(helpText[helpPage][idx], 88, 60 + 15 * idx, Graphics.HCENTER | Graphics.TOP);
                                }
                                if (helpPage == 7) {
                                    try {
                                        gNext.drawImage(itemImages[0], 30, 90, 0);
                                        gNext.drawImage(itemImages[1], 30, 105, 0);
                                        gNext.drawImage(itemImages[2], 30, 120, 0);
                                        gNext.drawImage(itemImages[3], 30, 135, 0);
                                    } catch (Exception ex) {
                                        System.out.println("initial exception：" + ex.toString());
                                    }
                                }
                                gNext.drawString((helpPage + 1) + "/" + helpText.length, 88, screenHeight - 14, Graphics.HCENTER | Graphics.TOP);
                                gNext.setColor(16711680);
                                gNext.drawString("翻页", 10, screenHeight - 14, 0);
                                gNext.drawString("退出", screenWidth - 35, screenHeight - 14, 0);
                                break;
                            // Fixed information screen. Key -7 returns to the stage stored in
                            // scrollPos.
                            case 4:
                                gNext.setColor(255, 234, 159);
                                gNext.fillRect(0, 0, getWidth(), getHeight());
                                gNext.setColor(0, 0, 0);
                                gNext.setFont(smallFont);
                                gNext.drawString("==产品信息==", 88, 10, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("公司名称：", 88, 25, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("示例游戏工作室", 88, 40, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("客服电话:", 88, 55, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("000-00000000 ", 88, 70, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("客服邮箱:", 88, 85, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("service@studio.example", 88, 100, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("<制作人员>", 88, 115, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("* 产品监制 *   程序总监", 88, 130, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString(" 张三         李四", 88, 145, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString("*美术制作*音效制作", 88, 160, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString(" 王五     赵六", 88, 175, Graphics.TOP | Graphics.HCENTER);
                                gNext.drawString(" 退出", 140, 185, Graphics.TOP | Graphics.HCENTER);
                                break;
                            // First wave of level one. Every combat stage follows this order: copy
                            // the background, draw lives, charges and timer, then drawLanes, which
                            // moves enemies and resolves hits while drawing. Lives are checked
                            // before allEnemiesDead, so a wave cleared with the player at 0 lives
                            // still goes to game over. A cleared wave sets up the next one at once
                            // and moves stage on.
                            case 6:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                // tickCounter goes up before drawTimer, so the timer steps on
                                // every sixth combat frame.
                                ++tickCounter;
                                drawTimer(gNext);
                                // laneCount 2 matches the two slots created in stage 52. A larger
                                // laneCount would read past the enemy arrays.
                                drawLanes(gNext, samFrames, samFrames, samFrames, samFrames, 2);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 7;
                                    // Three type 1 throwers (phase 1) with 10 hp. Slot 0 is then
                                    // changed into a type 4 melee enemy with 9 hp. The overrides
                                    // must come after initEnemies, which resets every slot.
                                    initEnemies(3, 10, 1, 2, 1, 1);
                                    enemyHp[0] = 9;
                                    enemyType[0] = 4;
                                    enemyPhase[0] = 0;
                                }
                                redrawNeeded = true;
                                break;
                            // Slots 1 and 2 are drawn with ninjaFrames, the sprite set used for
                            // the two throwers set up by stage 6.
                            case 7:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, ninjaFrames, ninjaFrames, samFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 8;
                                    // Three type 4 melee enemies with 10 hp. Slot 2 is then made a
                                    // thrower.
                                    initEnemies(3, 10, 1, 2, 4, 0);
                                    enemyHp[2] = 10;
                                    enemyType[2] = 1;
                                    enemyPhase[2] = 1;
                                }
                                redrawNeeded = true;
                                break;
                            case 8:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, samFrames, ninjaFrames, samFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    // playerAction 10 makes the player walk right on every frame,
                                    // and stage 9 waits for that walk in transitionTo.
                                    stage = 9;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 9:
                                // Builds the next part's first wave: three type 1 throwers with 10
                                // hp. It runs on every call of this stage and rebuilds the same
                                // wave each time until transitionTo moves on.
                                initEnemies(3, 10, 1, 2, 1, 1);
                                countdown = 99;
                                transitionTo(gNext, 10);
                                break;
                            case 10:
                                // Black wipe, after which stage 110 shows the loading text for the
                                // next part.
                                wipeToState(gNext, 110);
                                break;
                            case 11:
                                {
                                    // Second part of level one, which also shows the pickup placed
                                    // by stage 112. This pickup times itself against the
                                    // countdown: it is steady for the first 15 timer steps, then
                                    // drawn only on odd ticks, and cleared on an even tick once 21
                                    // steps have passed. For example, it starts blinking at
                                    // countdown 84, and from 78 the next even tick removes it.
                                    drawBackBuffer(gNext);
                                    drawLives(gNext);
                                    drawSpecialCount(gNext);
                                    ++tickCounter;
                                    drawTimer(gNext);
                                    int startCount = 99;
                                    if (countdown <= startCount && itemActive == 1) {
                                        if (startCount - countdown >= 15) {
                                            if (tickCounter % 2 == 1) {
                                                gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                            } else if (startCount - countdown >= 21) {
                                                itemActive = 0;
                                            }
                                        } else {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        }
                                    }
                                    drawLanes(gNext, ninjaFrames, ninjaFrames, ninjaFrames, samFrames, 3);
                                    if (lives <= 0) {
                                        stage = 50;
                                    } else if (allEnemiesDead()) {
                                        stage = 12;
                                        // Three type 4 melee enemies with 9 hp. Slot 2 becomes a
                                        // thrower with 10 hp.
                                        initEnemies(3, 9, 1, 2, 4, 0);
                                        enemyType[2] = 1;
                                        enemyPhase[2] = 1;
                                        enemyHp[2] = 10;
                                    }
                                    redrawNeeded = true;
                                    break;
                                }
                            case 12:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, samFrames, ninjaFrames, ninjaFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 13;
                                    // Three type 4 enemies with 11 hp, plus a new pickup whose
                                    // kind randomItemKind chooses. dropX stays where the last part
                                    // put it.
                                    initEnemies(3, 11, 1, 3, 4, 0);
                                    itemActive = 1;
                                    dropImage = null;
                                    itemKind = randomItemKind();
                                    dropImage = itemImages[itemKind];
                                }
                                redrawNeeded = true;
                                break;
                            case 13:
                                {
                                    drawBackBuffer(gNext);
                                    drawLives(gNext);
                                    drawSpecialCount(gNext);
                                    ++tickCounter;
                                    drawTimer(gNext);
                                    // From here on, pickups use a fresh roll each frame: nextInt()
                                    // % 90 cast to byte, from -89 to 89. With countdown c, the
                                    // pickup only enters the blink branch when the roll is at
                                    // least c + 15, and it can vanish on an even tick when the
                                    // roll is at least c + 21. Above c 74 it never blinks. At c 60
                                    // it blinks on rolls of 75 or more and may vanish on 81 or
                                    // more.
                                    byte dropRoll = (byte) (random.nextInt() % 90);
                                    if (itemActive == 1) {
                                        if (dropRoll - countdown >= 15) {
                                            if (tickCounter % 2 == 1) {
                                                gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                            } else if (dropRoll - countdown >= 21) {
                                                itemActive = 0;
                                            }
                                        } else {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        }
                                    }
                                    drawLanes(gNext, samFrames, samFrames, samFrames, ninjaFrames, 3);
                                    if (lives <= 0) {
                                        stage = 50;
                                    } else if (allEnemiesDead()) {
                                        stage = 14;
                                        playerAction = 10;
                                    }
                                    redrawNeeded = true;
                                    break;
                                }
                            case 14:
                                countdown = 99;
                                // Next part's first wave: three type 1 throwers with 11 hp. Slot 0
                                // becomes type 4 and melee, keeping 11 hp.
                                initEnemies(3, 11, 1, 3, 1, 1);
                                enemyType[0] = 4;
                                enemyPhase[0] = 0;
                                transitionTo(gNext, 15);
                                break;
                            case 15:
                                // Black wipe, after which stage 115 shows the loading text.
                                wipeToState(gNext, 115);
                                break;
                            // Uses the same per-frame pickup timing as stage 13.
                            case 18:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                if (itemActive == 1) {
                                    byte dropRoll = (byte) (random.nextInt() % 90);
                                    if (dropRoll - countdown >= 15) {
                                        if (tickCounter % 2 == 1) {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        } else if (dropRoll - countdown >= 21) {
                                            itemActive = 0;
                                        }
                                    } else {
                                        gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                                drawLanes(gNext, samFrames, ninjaFrames, ninjaFrames, ninjaFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 19;
                                    // Three type 4 enemies with 11 hp. Slot 2 becomes a thrower.
                                    initEnemies(3, 11, 1, 3, 4, 0);
                                    enemyType[2] = 1;
                                    enemyPhase[2] = 1;
                                }
                                redrawNeeded = true;
                                break;
                            case 19:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, samFrames, ninjaFrames, ninjaFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 20;
                                    // Four enemies: three type 4 with 11 hp, and slot 3 a thrower
                                    // with 12 hp, plus a new pickup.
                                    initEnemies(4, 11, 1, 3, 4, 0);
                                    enemyType[3] = 1;
                                    enemyPhase[3] = 1;
                                    enemyCooldown[3] = 2;
                                    enemyAttack[3] = 4;
                                    enemyHp[3] = 12;
                                    dropImage = null;
                                    itemActive = 1;
                                    itemKind = randomItemKind();
                                    dropImage = itemImages[itemKind];
                                }
                                redrawNeeded = true;
                                break;
                            case 20:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                if (itemActive == 1) {
                                    byte dropRoll = (byte) (random.nextInt() % 90);
                                    if (dropRoll - countdown >= 15) {
                                        if (tickCounter % 2 == 1) {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        } else if (dropRoll - countdown >= 21) {
                                            itemActive = 0;
                                        }
                                    } else {
                                        gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                                // laneCount 4 covers all four slots created by stage 19.
                                drawLanes(gNext, samFrames, samFrames, samFrames, ninjaFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 21;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 21:
                                countdown = 99;
                                // Level two's first wave: three type 1 throwers with 12 hp. It is
                                // built before the story screen, which does not touch the enemy
                                // arrays.
                                initEnemies(3, 12, 2, 4, 1, 1);
                                waveTarget = 13;
                                transitionTo(gNext, 22);
                                break;
                            case 22:
                                // Wipe to the story screen. levelIndex 0 selects the first story
                                // text and makes the confirm key there load level two. Both values
                                // are set on every frame of the wipe, so they are in place when
                                // stage 300 starts.
                                wipeToState(gNext, 300);
                                levelIndex = 0;
                                textLine = 0;
                                break;
                            case 23:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                // Level two's first wave, with every slot drawn from ninjaFrames,
                                // which stage 124 filled with nin_ images.
                                drawLanes(gNext, ninjaFrames, ninjaFrames, ninjaFrames, ninjaFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 24;
                                    // Four type 4 enemies with 12 hp. Slots 2 and 3 then become
                                    // throwers with 15 hp.
                                    initEnemies(4, 12, 2, 3, 4, 0);
                                    enemyType[2] = 1;
                                    enemyPhase[2] = 1;
                                    enemyCooldown[2] = 2;
                                    enemyAttack[2] = 4;
                                    enemyHp[2] = 15;
                                    enemyType[3] = 1;
                                    enemyPhase[3] = 1;
                                    enemyCooldown[3] = 2;
                                    enemyAttack[3] = 4;
                                    enemyHp[3] = 15;
                                }
                                redrawNeeded = true;
                                break;
                            case 24:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, samFrames, ninjaFrames, ninjaFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 25;
                                    // Four type 1 throwers with 16 hp.
                                    initEnemies(4, 16, 2, 4, 1, 1);
                                }
                                redrawNeeded = true;
                                break;
                            case 25:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, ninjaFrames, ninjaFrames, ninjaFrames, ninjaFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 26;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 26:
                                countdown = 99;
                                // Next part: three type 4 melee enemies with 16 hp.
                                initEnemies(3, 16, 2, 4, 4, 0);
                                transitionTo(gNext, 27);
                                break;
                            case 27:
                                // Black wipe, after which stage 127 shows the loading text.
                                wipeToState(gNext, 127);
                                break;
                            // Settings screen. It shows sound on or off from soundMuted. The left
                            // label confirms and saves, and the right label leaves.
                            case 29:
                                gNext.drawImage(helpBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                gNext.setColor(255, 255, 255);
                                gNext.setFont(smallFont);
                                gNext.drawString("游戏设置", 88, 75, Graphics.TOP | Graphics.HCENTER);
                                if (!soundMuted) {
                                    gNext.drawString("声音     开", 88, 105, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    gNext.drawString("声音     关", 88, 105, Graphics.TOP | Graphics.HCENTER);
                                }
                                gNext.setColor(16711680);
                                gNext.drawString("确定", 15, screenHeight - 15, 0);
                                gNext.drawString("退出", screenWidth - 35, screenHeight - 15, 0);
                                break;
                            case 30:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                if (itemActive == 1) {
                                    byte dropRoll = (byte) (random.nextInt() % 90);
                                    if (dropRoll - countdown >= 15) {
                                        if (tickCounter % 2 == 1) {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        } else if (dropRoll - countdown >= 21) {
                                            itemActive = 0;
                                        }
                                    } else {
                                        gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                                // Stage 128 loaded samFrames with nin_ images and ninjaFrames with
                                // sam_ images, so every slot here is drawn with sam_ sprites.
                                drawLanes(gNext, ninjaFrames, ninjaFrames, ninjaFrames, ninjaFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 31;
                                    // Four type 4 enemies with 16 hp. Slots 2 and 3 then become
                                    // throwers.
                                    initEnemies(4, 16, 2, 5, 4, 0);
                                    enemyType[2] = 1;
                                    enemyType[3] = 1;
                                    enemyPhase[2] = 1;
                                    enemyPhase[3] = 1;
                                }
                                redrawNeeded = true;
                                break;
                            case 31:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, ninjaFrames, ninjaFrames, samFrames, samFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 32;
                                    // Four type 4 enemies with 16 hp and slot 3 a thrower, plus a
                                    // new pickup.
                                    initEnemies(4, 16, 2, 5, 4, 0);
                                    enemyType[3] = 1;
                                    enemyPhase[3] = 1;
                                    dropImage = null;
                                    itemActive = 1;
                                    itemKind = randomItemKind();
                                    dropImage = itemImages[itemKind];
                                }
                                redrawNeeded = true;
                                break;
                            case 32:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                if (itemActive == 1) {
                                    byte dropRoll = (byte) (random.nextInt() % 90);
                                    if (dropRoll - countdown >= 15) {
                                        if (tickCounter % 2 == 1) {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        } else if (dropRoll - countdown >= 21) {
                                            itemActive = 0;
                                        }
                                    } else {
                                        gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                                drawLanes(gNext, ninjaFrames, ninjaFrames, ninjaFrames, samFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 33;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 33:
                                countdown = 99;
                                // Level two's last part: four type 1 throwers with 16 hp. Slot 0
                                // becomes a type 3 melee enemy with 18 hp.
                                initEnemies(4, 16, 2, 5, 1, 1);
                                enemyPhase[0] = 0;
                                enemyType[0] = 3;
                                enemyHp[0] = 18;
                                enemyCooldown[0] = 4;
                                enemyAttack[0] = 6;
                                transitionTo(gNext, 34);
                                break;
                            case 34:
                                // Black wipe, after which stage 134 shows the loading text.
                                wipeToState(gNext, 134);
                                break;
                            case 35:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, ninjaFrames, ninjaFrames, ninjaFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 36;
                                    // Slots 0 and 1 become type 3 melee enemies with 20 hp. Slots
                                    // 2 and 3 stay type 1 throwers with 16 hp.
                                    initEnemies(4, 16, 2, 5, 1, 1);
                                    enemyPhase[0] = 0;
                                    enemyType[0] = 3;
                                    enemyHp[0] = 20;
                                    enemyCooldown[0] = 5;
                                    enemyAttack[0] = 7;
                                    enemyPhase[1] = 0;
                                    enemyType[1] = 3;
                                    enemyHp[1] = 20;
                                    enemyCooldown[1] = 5;
                                    enemyAttack[1] = 7;
                                }
                                redrawNeeded = true;
                                break;
                            case 36:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                drawLanes(gNext, samFrames, samFrames, ninjaFrames, ninjaFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 37;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 37:
                                countdown = 99;
                                // Level three's first wave: four type 3 melee enemies with 22 hp.
                                initEnemies(4, 22, 6, 8, 3, 0);
                                transitionTo(gNext, 38);
                                break;
                            case 38:
                                // Wipe to the second story text. Confirming there loads level
                                // three.
                                wipeToState(gNext, 300);
                                levelIndex = 1;
                                textLine = 0;
                                break;
                            case 41:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                // Every slot uses samFrames, which stage 139 loaded with ryo_
                                // images for these type 3 enemies.
                                drawLanes(gNext, samFrames, samFrames, samFrames, samFrames, 4);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    stage = 42;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 42:
                                countdown = 99;
                                // Final fight: three type 0 melee enemies with 25 hp. Only slot 0
                                // is drawn in stage 46. Slots 1 and 2 wait at their spawn spots
                                // until the split in stage 47.
                                initEnemies(3, 25, 25, 30, 0, 0);
                                transitionTo(gNext, 43);
                                break;
                            case 43:
                                // Black wipe, after which stage 143 shows the loading text.
                                wipeToState(gNext, 143);
                                break;
                            // Boss fight. Only slot 0 is drawn and allEnemiesDead is not checked.
                            // The fight ends when drawEnemy sees slot 0 of type 0 reach state 100
                            // and switches to stage 47.
                            case 46:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                if (itemActive == 1) {
                                    byte dropRoll = (byte) (random.nextInt() % 90);
                                    if (dropRoll - countdown >= 15) {
                                        if (tickCounter % 2 == 1) {
                                            gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                        } else if (dropRoll - countdown >= 21) {
                                            itemActive = 0;
                                        }
                                    } else {
                                        gNext.drawImage(dropImage, dropX + offsetX, dropY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                                drawLanes(gNext, samFrames, samFrames, samFrames, samFrames, 1);
                                if (lives <= 0) {
                                    stage = 50;
                                }
                                redrawNeeded = true;
                                break;
                            case 47:
                                // 首领倒下后分身出现的过场
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                // For 13 frames, counted in scrollPos, the boss is shown in sprite
                                // 4 and slot 1 blinks on odd counts. After that all three slots
                                // get 25 hp, and stage 48 fights them.
                                gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(samFrames[4], enemyX[0] + offsetX, enemyY[0] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                if (scrollPos % 2 == 1) {
                                    gNext.drawImage(samFrames[0], enemyX[1] + offsetX, enemyY[1] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                ++scrollPos;
                                if (scrollPos == 13) {
                                    stage = 48;
                                    enemyHp[0] = 25;
                                    enemyHp[1] = 25;
                                    enemyHp[2] = 25;
                                    scrollPos = 0;
                                    // State 0 replaces the boss's state 100, so slot 0 fights
                                    // again alongside the other two.
                                    for (int idx = 0; idx < 3; ++idx) {
                                        enemyState[idx] = 0;
                                    }
                                }
                                redrawNeeded = true;
                                break;
                            case 48:
                                drawBackBuffer(gNext);
                                drawLives(gNext);
                                drawSpecialCount(gNext);
                                ++tickCounter;
                                drawTimer(gNext);
                                // Three-slot boss wave. Clearing it leads to the walk-off and the
                                // last story text.
                                drawLanes(gNext, samFrames, samFrames, samFrames, samFrames, 3);
                                if (lives <= 0) {
                                    stage = 50;
                                } else if (allEnemiesDead()) {
                                    countdown = 99;
                                    stage = 49;
                                    playerAction = 10;
                                }
                                redrawNeeded = true;
                                break;
                            case 49:
                                // Walks the player off, then opens the last story text. levelIndex
                                // 2 makes the confirm key there go to the ending in stage 98.
                                transitionTo(gNext, 300);
                                levelIndex = 2;
                                textLine = 0;
                                break;
                            // Game over. A black bar grows from the top and a 60-pixel block rises
                            // from the bottom by 8 pixels a frame. Once past half the height plus
                            // 10 (wipeOffset 120 on a 208-pixel screen, the 15th frame), the text
                            // is drawn once and stage 60 waits for key -6.
                            case 50:
                                gNext.setColor(0);
                                gNext.fillRect(0, 0, screenWidth, wipeOffset);
                                gNext.fillRect(0, screenHeight - wipeOffset, screenWidth, 60);
                                wipeOffset += 8;
                                if (wipeOffset > screenHeight / 2 + 10) {
                                    wipeOffset = 0;
                                    gNext.setColor(whiteColor);
                                    gNext.drawString("游戏结束", screenWidth / 2, screenHeight / 2 + 5, Graphics.BOTTOM | Graphics.HCENTER);
                                    gNext.drawString("退出", 10, 190, Graphics.TOP | Graphics.LEFT);
                                    stage = 60;
                                }
                                redrawNeeded = true;
                                break;
                            case 51:
                                // Opening wipe of level one: two 8-pixel bars move inward from the
                                // top and bottom, 8 pixels a frame, over the frame already on
                                // screen. loadTarget 51 makes a restart replay this wipe and the
                                // level-one load.
                                gNext.setClip(0, 0, screenWidth, screenHeight);
                                gNext.setColor(0);
                                gNext.fillRect(0, wipeOffset, screenWidth, 8);
                                gNext.fillRect(0, screenHeight - wipeOffset - 8, screenWidth, 8);
                                wipeOffset += 8;
                                playerX = 50;
                                if (wipeOffset > screenHeight / 2 + 5) {
                                    drawLoading(gNext, "第一关    实验基地");
                                    stage = 52;
                                    wipeOffset = 0;
                                    loadTarget = 51;
                                }
                                redrawNeeded = true;
                                break;
                            case 52:
                                // The first wave is two enemies. Both enemy sprite sets load here,
                                // into nine slots even after the boss's ten.
                                initEnemies(2, 9, 1, 2, 4, 0);
                                samFrames = new Image[9];
                                for (int idx = 0; idx < samFrames.length; ++idx) {
                                    samFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
                                    ninjaFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
                                }
                                // Stage 6 starts the fight on the background that stage 190 put
                                // into the back buffer.
                                stage = 6;
                                redrawNeeded = true;
                                break;
                            case 60:
                                // Game-over wait. On each call it empties the sprite arrays,
                                // resets timer, lives and charges, and starts track 0. Key -6
                                // returns to the menu through handleCommandKey.
                                samFrames = null;
                                ninjaFrames = null;
                                samFrames = new Image[9];
                                ninjaFrames = new Image[9];
                                playMusic(0);
                                countdown = 99;
                                lives = 18;
                                specialCharges = 3;
                                break;
                            case 98:
                                // wipeToState sets stage to 99 on its last frame. The check right
                                // after catches that frame to draw the text box and set the scroll
                                // start.
                                wipeToState(gNext, 99);
                                if (stage == 99) {
                                    gNext.setColor(255, 219, 171);
                                    gNext.fillRect(1, screenHeight / 2 - 25, screenWidth - 2, 52);
                                    scrollPos = screenHeight / 2 + 30;
                                }
                                break;
                            case 99:
                                gNext.setClip(5, screenHeight / 2 - 21, screenWidth - 10, 44);
                                gNext.setColor(0);
                                gNext.fillRect(5, screenHeight / 2 - 21, screenWidth - 10, 44);
                                gNext.setColor(whiteColor);
                                gNext.setFont(smallFont);
                                gNext.drawString("未来警察经", 65, scrollPos, 0);
                                gNext.drawString("过浴血奋战", 65, scrollPos + 15, 0);
                                gNext.drawString("终于杀退了", 65, scrollPos + 30, 0);
                                gNext.drawString("来袭的敌人", 65, scrollPos + 45, 0);
                                gNext.drawString("警察也为自", 65, scrollPos + 60, 0);
                                gNext.drawString("己的勇敢而", 65, scrollPos + 75, 0);
                                gNext.drawString("骄傲。城市", 65, scrollPos + 90, 0);
                                gNext.drawString("恢复了平静", 65, scrollPos + 105, 0);
                                gNext.drawString("机器人密码", 65, scrollPos + 120, 0);
                                gNext.drawString("被调整回来", 65, scrollPos + 135, 0);
                                gNext.drawString("机器人程序", 65, scrollPos + 150, 0);
                                gNext.drawString("得到了控制", 65, scrollPos + 165, 0);
                                scrollPos -= 2;
                                if (scrollPos < -140) {
                                    scrollPos = 0;
                                    stage = 50;
                                }
                                redrawNeeded = true;
                                break;
                            case 101:
                                // Black screen held for 11 frames while titleScroll falls by 10,
                                // then the pause menu (stage 150).
                                titleScroll -= 10;
                                gNext.setClip(0, 0, screenWidth, screenHeight);
                                gNext.setColor(0);
                                gNext.fillRect(0, 0, screenWidth, screenHeight);
                                if (titleScroll < -100) {
                                    stage = 150;
                                    titleScroll = 0;
                                }
                                redrawNeeded = true;
                                break;
                            case 110:
                                // Loading screens come in pairs. The first stage draws the loading
                                // text and records loadTarget. The next call does the image
                                // loading, so the text is drawn in one frame before the next frame
                                // spends its time loading.
                                loadTarget = 9;
                                drawLoading(gNext, "");
                                stage = 112;
                                break;
                            case 112:
                                // stage is 112 while this branch runs, so randomItemKind limits
                                // the pickup to kinds 0 and 1.
                                for (int idx = 0; idx < ninjaFrames.length; ++idx) {
                                    ninjaFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
                                    samFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
                                }
                                itemActive = 1;
                                itemKind = randomItemKind();
                                dropImage = itemImages[itemKind];
                                stage = 11;
                                redrawNeeded = true;
                                break;
                            case 115:
                                loadTarget = 14;
                                drawLoading(gNext, "");
                                stage = 116;
                                break;
                            case 116:
                                for (int idx = 0; idx < ninjaFrames.length; ++idx) {
                                    ninjaFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
                                    samFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
                                }
                                dropImage = null;
                                itemActive = 1;
                                itemKind = randomItemKind();
                                dropImage = itemImages[itemKind];
                                // Moves the pickup to world x 20 for this part.
                                dropX = 20;
                                stage = 18;
                                redrawNeeded = true;
                                break;
                            case 122:
                                // Level two's title card. The fill covers a fixed 176 by 208 area.
                                gNext.setColor(0, 0, 0);
                                gNext.fillRect(0, 0, 176, 208);
                                loadTarget = 21;
                                drawLoading(gNext, "第二关  研究中心");
                                stage = 123;
                                break;
                            case 123:
                                // Rebuilds the back buffer with the level-two map and the player's
                                // portrait before the sprites load.
                                clearBuffer();
                                drawMap(2);
                                drawFaceIcon();
                                stage = 124;
                                redrawNeeded = true;
                                break;
                            case 124:
                                for (int idx = 0; idx < ninjaFrames.length; ++idx) {
                                    ninjaFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
                                    samFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
                                }
                                stage = 23;
                                redrawNeeded = true;
                                break;
                            case 127:
                                loadTarget = 26;
                                drawLoading(gNext, "");
                                stage = 128;
                                break;
                            case 128:
                                // samFrames gets the nin_ images and ninjaFrames the sam_ images,
                                // the reverse of stages 112 to 124. The set names passed to
                                // drawLanes in stages 30 to 32 therefore draw the other folder's
                                // sprites.
                                for (int idx = 0; idx < samFrames.length; ++idx) {
                                    samFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
                                    ninjaFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
                                }
                                dropImage = null;
                                itemActive = 1;
                                itemKind = randomItemKind();
                                dropImage = itemImages[itemKind];
                                dropX = 80;
                                stage = 30;
                                redrawNeeded = true;
                                break;
                            case 134:
                                loadTarget = 33;
                                drawLoading(gNext, "");
                                stage = 135;
                                break;
                            case 135:
                                // samFrames now holds ryo_ images, used for the type 3 slots of
                                // stages 35 and 36.
                                for (int idx = 0; idx < samFrames.length; ++idx) {
                                    samFrames[idx] = Image.createImage("/images/heres/ryo/ryo_" + (idx + 1) + ".png");
                                    ninjaFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
                                }
                                redrawNeeded = true;
                                stage = 35;
                                break;
                            case 138:
                                gNext.setColor(0, 0, 0);
                                gNext.fillRect(0, 0, 176, 208);
                                loadTarget = 37;
                                drawLoading(gNext, "第三关  致命噩梦");
                                stage = 139;
                                break;
                            case 139:
                                // Level three's map and ryo_ sprites. ninjaFrames keeps the nin_
                                // images from stage 135.
                                for (int idx = 0; idx < samFrames.length; ++idx) {
                                    samFrames[idx] = Image.createImage("/images/heres/ryo/ryo_" + (idx + 1) + ".png");
                                }
                                drawMap(3);
                                drawFaceIcon();
                                stage = 41;
                                redrawNeeded = true;
                                break;
                            case 143:
                                gNext.setColor(0, 0, 0);
                                // This fill covers only a 128 by 128 area before the final fight's
                                // loading text.
                                gNext.fillRect(0, 0, 128, 128);
                                loadTarget = 42;
                                drawLoading(gNext, "最终战");
                                stage = 144;
                                redrawNeeded = true;
                                break;
                            case 144:
                                drawMap(3);
                                drawFaceIcon();
                                waveTarget = 25;
                                // samFrames gets ten slots: war_ images in 0 to 8 and the charge
                                // effect wang.png in 9, which state 23 draws as sprites[9]. Any
                                // set passed for a type 0 enemy needs that tenth entry.
                                samFrames = new Image[10];
                                for (int idx = 0; idx < 9; ++idx) {
                                    samFrames[idx] = Image.createImage("/images/heres/war/war_" + (idx + 1) + ".png");
                                }
                                samFrames[9] = Image.createImage("/images/effect/wang.png");
                                stage = 46;
                                dropImage = null;
                                itemActive = 1;
                                itemKind = randomItemKind();
                                dropImage = itemImages[itemKind];
                                dropX = 50;
                                redrawNeeded = true;
                                break;
                            case 150:
                                // Pause menu. The highlight box moves 20 pixels per pauseCursor
                                // step to sit behind the entries at y 80 to 140, and the chosen
                                // entry is drawn in red. scrollPos holds the combat stage to
                                // return to.
                                gNext.drawImage(helpBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                gNext.setColor(255, 219, 0);
                                gNext.fillRect(58, 20 * pauseCursor + 77, 63, 19);
                                gNext.setColor(255, 255, 255);
                                gNext.setFont(smallFont);
                                if (pauseCursor == 0) {
                                    gNext.setColor(255, 0, 0);
                                }
                                gNext.drawString("1.继续游戏", 88, 80, Graphics.HCENTER | Graphics.TOP);
                                gNext.setColor(255, 255, 255);
                                if (pauseCursor == 1) {
                                    gNext.setColor(255, 0, 0);
                                }
                                gNext.drawString("2.重新开始", 88, 100, Graphics.HCENTER | Graphics.TOP);
                                gNext.setColor(255, 255, 255);
                                if (pauseCursor == 2) {
                                    gNext.setColor(255, 0, 0);
                                }
                                gNext.drawString("3.帮助      ", 88, 120, Graphics.HCENTER | Graphics.TOP);
                                gNext.setColor(255, 255, 255);
                                if (pauseCursor == 3) {
                                    gNext.setColor(255, 0, 0);
                                }
                                gNext.drawString("4.返回菜单", 88, 140, Graphics.HCENTER | Graphics.TOP);
                                break;
                            case 188:
                                // Title screen, shown for just over two seconds. It also resets
                                // lives, charges and timer, so the pause menu's restart entry,
                                // which jumps here, begins a fresh game.
                                lives = 18;
                                specialCharges = 3;
                                countdown = 99;
                                gNext.setClip(0, 0, screenWidth, screenHeight);
                                gNext.setColor(whiteColor);
                                gNext.fillRect(0, 0, screenWidth, screenHeight);
                                gNext.drawImage(titleLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                                gNext.setFont(smallFont);
                                gNext.setColor(16711680);
                                gNext.drawString("Ver 1.0", screenWidth - 50, screenHeight - 15, 0);
                                if (firstFrame) {
                                    firstFrame = false;
                                    splashStartMs = System.currentTimeMillis();
                                }
                                nowMs = System.currentTimeMillis();
                                elapsedMs = nowMs - splashStartMs;
                                if (elapsedMs > 2000L) {
                                    stage = 2;
                                    firstFrame = true;
                                    // scrollPos is left at 130 here. The menu's start entry sets
                                    // it back to 0 before the intro counts with it.
                                    scrollPos = 130;
                                    System.gc();
                                }
                                redrawNeeded = true;
                                break;
                            case 189:
                                {
                                    gNext.setColor(0);
                                    gNext.fillRect(0, 0, screenWidth, screenHeight);
                                    gNext.setColor(16711680);
                                    gNext.setFont(smallFont);
                                    gNext.drawString("下键忽略", screenWidth / 2, 188, Graphics.TOP | Graphics.HCENTER);
                                    gNext.setColor(255, 255, 0);
                                    gNext.setColor(255, 255, 255);
                                    gNext.setFont(smallFont);
                                    gNext.setClip(0, 0, screenWidth, 175);
                                    String[] introLines = {"未来的机器时代，机", "器人开始不受控制了", "为阻止机器人的行动", "，一场战役即将爆发", "。拯救城市的危险任", "务落在年轻未来警察", "身上，于是未来警察", "为阻止机器人的破坏", "而战斗。暴乱即将笼", "罩城市。未来警察能", "够战胜高智商机器人", "挑起重担吗？我们将", "拭目以待......"};
                                    for (int idx = 0; idx < introLines.length; ++idx) {
                                        gNext.drawString(introLines[idx], screenWidth / 2, 150 + idx * 13 - scrollPos * 2, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    ++scrollPos;
                                    if (scrollPos > 100) {
                                        scrollPos = 0;
                                        countdown = 99;
                                        lives = 18;
                                        specialCharges = 3;
                                        stage = 190;
                                    }
                                    redrawNeeded = true;
                                    break;
                                }
                            case 190:
                                // Builds the level-one background and portrait in the back buffer
                                // once. Combat frames only copy it.
                                gNext.setClip(offsetX, offsetY, screenWidth, screenHeight);
                                clearBuffer();
                                drawMap(1);
                                drawFaceIcon();
                                stage = 51;
                                redrawNeeded = true;
                                break;
                            case 300:
                                // Story screen. It draws a fixed map with three level signs and
                                // arrows up to levelIndex, an orange frame around the text box,
                                // two lines of storyText from textLine, the player's portrait and
                                // a prompt. Everything is placed for a fixed 176 by 208 area.
                                gNext.setClip(0, 0, 176, 208);
                                gNext.setColor(255, 238, 136);
                                gNext.fillRect(0, 0, 176, 208);
                                gNext.drawImage(signImage, 18, 15, 0);
                                gNext.drawImage(signImage, 84, 60, 0);
                                gNext.drawImage(signImage, 18, 106, 0);
                                gNext.setColor(0, 0, 0);
                                gNext.setFont(smallFont);
                                gNext.drawString("实验基地", 37, 20, 0);
                                gNext.drawString("研究中心", 99, 65, 0);
                                gNext.drawString("致命噩梦", 37, 111, 0);
                                gNext.setColor(0, 0, 0);
                                gNext.fillRect(0, 140, 176, 3);
                                gNext.setColor(221, 85, 0);
                                gNext.fillRect(0, 143, 176, 4);
                                gNext.fillRect(0, 147, 4, 61);
                                gNext.fillRect(110, 147, 4, 61);
                                gNext.fillRect(172, 147, 4, 61);
                                gNext.fillRect(0, 204, 176, 4);
                                gNext.fillRect(4, 147, 4, 4);
                                gNext.fillRect(4, 200, 4, 4);
                                gNext.fillRect(106, 147, 4, 4);
                                gNext.fillRect(106, 200, 4, 4);
                                gNext.setColor(255, 0, 0);
                                if (levelIndex > -1) {
                                    gNext.drawImage(arrowImage, 40, 10, 0);
                                }
                                if (levelIndex > 0) {
                                    gNext.drawImage(arrowImage, 110, 55, 0);
                                }
                                if (levelIndex > 1) {
                                    gNext.drawImage(arrowImage, 45, 102, 0);
                                }
                                // Reads lines textLine and textLine + 1, which is why keyPressed
                                // keeps textLine at most length - 2.
                                for (int idx = 0; idx < 2; ++idx) {
                                    gNext.drawString(storyText[levelIndex][idx + textLine], 28, 158 + idx * 13, 0);
                                }
                                gNext.drawImage(faceImages[2], 126, 158, 0);
                                // The prompt blinks until the reader is within the last three
                                // lines, then stays on. For the first text, with nine lines, it is
                                // steady from textLine 6.
                                if (blinkFlag || textLine >= storyText[levelIndex].length - 3) {
                                    gNext.drawImage(startPrompt, 50, 197, 0);
                                }
                                blinkFlag = !blinkFlag;
                                gNext.setColor(0, 0, 0);
                                gNext.drawString("确定", 8, 195, 0);
                                redrawNeeded = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    } catch (Exception ex) {
                        System.out.println("Game Exception :  " + ex.toString());
                        break;
                    }
                }
                // 暂停时覆盖提示
                currentFont = smallFont;
                gNext.setFont(currentFont);
                gNext.setColor(0, 0, 0);
                // The box is drawn at y 50 + offsetY like the game world. The bottom strip covers
                // drawMap's footer and labels continue on the right and exit on the left, matching
                // keys -7 and -6 while paused.
                gNext.fillRect(screenWidth / 2 - 18, 50 + offsetY - 2, 38, 20);
                gNext.setColor(whiteColor);
                gNext.drawString("暂停", screenWidth / 2, 50 + offsetY, Graphics.TOP | Graphics.HCENTER);
                gNext.setColor(0, 0, 0);
                gNext.fillRect(0, 190, 176, 18);
                gNext.setColor(255, 255, 255);
                gNext.drawString("继续", 150, 190, Graphics.TOP | Graphics.LEFT);
                gNext.drawString("退出", 10, 190, Graphics.TOP | Graphics.LEFT);
                currentFont = smallFont;
                gNext.setFont(currentFont);
                // Only this overlay clears redrawNeeded, because a paused screen has nothing left
                // to animate.
                redrawNeeded = false;
                break;
            default:
                break;
        }
    }

    /**
     * Draws a title and a loading line in white around mid-height. It does not clear the screen,
     * so callers draw it over a black fill or a finished wipe.
     */
    public void drawLoading(Graphics gNext, String title) {
        gNext.setColor(whiteColor);
        gNext.setFont(smallFont);
        gNext.drawString(title, screenWidth / 2, screenHeight / 2 - 8, Graphics.BOTTOM | Graphics.HCENTER);
        gNext.drawString("加载中 ....", screenWidth / 2, screenHeight / 2 + 8, Graphics.BOTTOM | Graphics.HCENTER);
        redrawNeeded = true;
    }

    // 按所在行从上到下绘制敌人和玩家
    public void drawLanes(Graphics gNext, Image[] frames, Image[] lane1Frames, Image[] lane2Frames, Image[] lane3Frames, int laneCount) {
        // laneY collects the rows of the first laneCount enemies and puts the player's row at
        // index laneCount. Rows 58, 70 and 82 are drawn in that order, enemies before the player,
        // so lower rows overlap higher ones. Drawing is also updating: an enemy off these rows or
        // beyond laneCount is neither drawn nor moved. frames draws slot 0, and the next three
        // arrays draw slots 1 to 3.
        for (int idx = 0; idx < laneCount; ++idx) {
            laneY[idx] = enemyY[idx];
        }
        // With laneCount 4 this writes laneY[4], the last of its five entries.
        laneY[laneCount] = playerY;
        for (int row = 0; row < 3; ++row) {
            if (enemyAlive[0] == 1 && laneY[0] == 58 + row * 12) {
                drawEnemy(gNext, frames, 0);
                drawHealthBar(gNext, 0);
            }
            if (laneCount > 1) {
                if (enemyAlive[1] == 1 && laneY[1] == 58 + row * 12) {
                    drawEnemy(gNext, lane1Frames, 1);
                    drawHealthBar(gNext, 1);
                }
                if (laneCount > 2) {
                    if (enemyAlive[2] == 1 && laneY[2] == 58 + row * 12) {
                        drawEnemy(gNext, lane2Frames, 2);
                        drawHealthBar(gNext, 2);
                    }
                    if (laneCount > 3 && enemyAlive[3] == 1 && laneY[3] == 58 + row * 12) {
                        drawEnemy(gNext, lane3Frames, 3);
                        drawHealthBar(gNext, 3);
                    }
                }
            }
            // The player is drawn after the enemies on the same row, so an enemy hit landed this
            // frame already shows in the player's action.
            if (laneY[laneCount] == 58 + row * 12) {
                drawPlayer(gNext);
            }
        }
    }

    /**
     * Walk-off between parts. While playerX is below 130 it draws the background, HUD and player,
     * whose action 10 moves 4 pixels right per frame. Once past, it switches to nextStage and
     * gives back one life if lives are below 12. No enemies are drawn meanwhile. From x 90 the
     * walk takes ten drawn frames.
     */
    public void transitionTo(Graphics gNext, int nextStage) {
        if (playerX < 130) {
            drawBackBuffer(gNext);
            drawLives(gNext);
            drawSpecialCount(gNext);
            drawPlayer(gNext);
        } else {
            stage = nextStage;
            if (lives < 12) {
                ++lives;
            }
        }
        redrawNeeded = true;
    }

    /**
     * Closing wipe: a black bar from the top and a 60-pixel block from the bottom grow 8 pixels a
     * call. Past half the height plus 10 it switches to nextStage and resets the player to x 50
     * and idle for the next part. On a 208-pixel screen that is the 15th call, at wipeOffset 120.
     */
    public void wipeToState(Graphics gNext, int nextStage) {
        gNext.setClip(0, 0, screenWidth, screenHeight);
        gNext.setColor(0);
        gNext.fillRect(0, 0, screenWidth, wipeOffset);
        gNext.fillRect(0, screenHeight - wipeOffset, screenWidth, 60);
        wipeOffset += 8;
        if (wipeOffset > screenHeight / 2 + 10) {
            stage = nextStage;
            playerX = 50;
            playerAction = 0;
            wipeOffset = 0;
        }
        redrawNeeded = true;
    }

    /**
     * Draws the player for playerAction and moves that action on by one frame: it moves the
     * player, ends actions, and for attacks applies hits to enemies in reach. Facing 1 draws
     * sprites as loaded, and facing 0 draws them mirrored through DirectGraphics.
     */
    public void drawPlayer(Graphics gNext) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(gNext);
        switch (playerAction) {
            case 0:
                animPhase = 0;
                if (playerFacing == 1) {
                    gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                } else {
                    dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
            // Two-frame step. Frame 0 moves 5 pixels sideways or puts the player on the target
            // row, and frame 1 moves 5 more sideways or ends a row change. keyPressed already
            // moved 5, so one press covers up to 15 pixels: from 50 to 55, then 60, then 65.
            case 1:
                if (animPhase == 0) {
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[1], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(heroFrames[1], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    switch (moveDir) {
                        case -4:
                            // Near the right edge the step ends without moving. The limits here,
                            // 94 and 93 on the second frame, are tighter than keyPressed's 105.
                            if (playerX < 94) {
                                playerX += 5;
                            } else {
                                playerAction = 0;
                                animPhase = 0;
                            }
                            break;
                        case -3:
                            if (playerX > 4) {
                                playerX -= 5;
                            } else {
                                playerAction = 0;
                                animPhase = 0;
                            }
                            break;
                        // Row change. keyPressed put the player at 70, and this frame lands on 82
                        // (down) or 58 (up).
                        case -2:
                            playerY = 82;
                            break;
                        case -1:
                            playerY = 58;
                            break;
                        default:
                            break;
                    }
                    animPhase = 1;
                } else {
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    // Second frame of the step. A sideways move goes another 5 pixels, and a lane
                    // change returns to idle.
                    switch (moveDir) {
                        case -4:
                            if (playerX < 93) {
                                playerX += 5;
                            } else {
                                playerAction = 0;
                            }
                            break;
                        case -3:
                            if (playerX > 4) {
                                playerX -= 5;
                            } else {
                                playerAction = 0;
                            }
                            break;
                        case -2:
                            playerAction = 0;
                            break;
                        case -1:
                            playerAction = 0;
                            break;
                        default:
                            break;
                    }
                    animPhase = 0;
                }
                break;
            // Knockback. The player slides 8 pixels backward before drawing and 8 more after, 16
            // in one frame, staying within x 7 to 91, then goes down (action 22).
            case 2:
                if (playerFacing == 1) {
                    if (playerX < 91) {
                        playerX += 8;
                    }
                    gNext.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT);
                    if (playerX < 91) {
                        playerX += 8;
                    }
                } else {
                    if (playerX > 7) {
                        playerX -= 8;
                    }
                    dg.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    if (playerX > 7) {
                        playerX -= 8;
                    }
                }
                playerAction = 22;
                break;
            // Hurt. It lasts actionTimer frames, 3 after a hit. A hitCount of 3 or more turns it
            // into knockback. That check runs before the timer, so on the frame the timer runs out
            // the player returns to idle instead.
            case 3:
                if (playerFacing == 1) {
                    gNext.drawImage(heroFrames[5], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(heroFrames[5], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                if (hitCount >= 3) {
                    playerAction = 2;
                }
                if (--actionTimer <= 0) {
                    playerAction = 0;
                    hitCount = 0;
                }
                break;
            // Light attack over two frames. The first draws the swing and applies hits, and the
            // second draws the stand frame and ends the action.
            case 4:
                if (animPhase == 0) {
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[2], playerX + offsetX - 9, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        // onCombatEvent has an empty body in this class. Callers pass 0 on a light
                        // swing, 1 on a heavy swing or special and 2 on a hit.
                        onCombatEvent(0);
                        // Reach is 0 to 20 pixels to the left on the same row. Enemies that are
                        // knocked back, down or dying are skipped, as are those with enemyStep
                        // above 3. Each hit sets hurt state 5 and shows the enemy's health bar for
                        // 3 frames.
                        for (int idx = 0; idx < enemyX.length; ++idx) {
                            if (playerX - enemyX[idx] >= 0 && playerX - enemyX[idx] <= 20 && playerY == enemyY[idx] && enemyStep[idx] <= 3 && enemyState[idx] != 6 && enemyState[idx] != 7 && enemyState[idx] != 100) {
                                onCombatEvent(2);
                                enemyState[idx] = 5;
                                enemyFlash[idx] = 3;
                                // Damage per hit is 1, doubled at weaponLevel 4 and doubled again
                                // with strongerHits; with both it is 4.
                                if (!strongerHits) {
                                    if (weaponLevel == 4) {
                                        enemyHp[idx] -= 2;
                                    } else {
                                        --enemyHp[idx];
                                    }
                                } else if (weaponLevel == 4) {
                                    enemyHp[idx] -= 4;
                                } else {
                                    enemyHp[idx] -= 2;
                                }
                                // After three quick hits enemyStep is 3, so state 5 turns into
                                // knockback on the enemy's next frame. enemyTimer 0 restarts its
                                // hurt time.
                                if (enemyStep[idx] <= 3) {
                                    enemyTimer[idx] = 0;
                                    ++enemyStep[idx];
                                }
                            }
                        }
                        animPhase = 1;
                    } else {
                        animPhase = 1;
                        dg.drawImage(heroFrames[2], playerX + offsetX - 9, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        onCombatEvent(0);
                        for (int idx = 0; idx < enemyX.length; ++idx) {
                            if (playerX - enemyX[idx] <= 0 && playerX - enemyX[idx] >= -20 && playerY == enemyY[idx] && enemyStep[idx] <= 3 && enemyState[idx] != 6 && enemyState[idx] != 7 && enemyState[idx] != 100) {
                                onCombatEvent(2);
                                enemyFlash[idx] = 3;
                                enemyState[idx] = 5;
                                if (!strongerHits) {
                                    if (weaponLevel == 4) {
                                        enemyHp[idx] -= 2;
                                    } else {
                                        --enemyHp[idx];
                                    }
                                } else if (weaponLevel == 4) {
                                    enemyHp[idx] -= 4;
                                } else {
                                    enemyHp[idx] -= 2;
                                }
                                if (enemyStep[idx] <= 3) {
                                    enemyTimer[idx] = 0;
                                    ++enemyStep[idx];
                                }
                            }
                        }
                    }
                } else if (playerFacing == 1) {
                    gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    animPhase = 0;
                    playerAction = 0;
                } else {
                    animPhase = 0;
                    dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    playerAction = 0;
                }
                break;
            // Heavy attack over five frames: two windup frames, a strike frame that hits, a hold
            // frame and a recovery frame. The strike only marks enemies with state 8. The damage,
            // 3 or 6 at weaponLevel 4, is applied when drawEnemy next runs that enemy.
            // strongerHits changes only the effect image here.
            case 5:
                if (animPhase == 0 || animPhase == 1) {
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[3], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(heroFrames[3], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    ++animPhase;
                } else if (animPhase == 2) {
                    if (playerFacing == 1) {
                        onCombatEvent(1);
                        gNext.drawImage(heroFrames[4], playerX + offsetX - 34, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        if (!strongerHits) {
                            gNext.drawImage(attackEffects[0], playerX - 7 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            gNext.drawImage(attackEffects[1], playerX - 7 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        animPhase = 3;
                        // Reach is 0 to 35 pixels to the left on the same row. Unlike the light
                        // attack it ignores enemyStep, so staggered enemies are hit too.
                        for (int idx = 0; idx < enemyX.length; ++idx) {
                            if (playerX - enemyX[idx] >= 0 && playerX - enemyX[idx] <= 35 && playerY == enemyY[idx] && enemyState[idx] != 6 && enemyState[idx] != 7 && enemyState[idx] != 100) {
                                onCombatEvent(2);
                                enemyState[idx] = 8;
                            }
                        }
                    } else {
                        onCombatEvent(1);
                        dg.drawImage(heroFrames[4], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        if (!strongerHits) {
                            dg.drawImage(attackEffects[0], playerX + 14 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            dg.drawImage(attackEffects[1], playerX + 14 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        animPhase = 3;
                        for (int idx = 0; idx < enemyX.length; ++idx) {
                            if (playerX - enemyX[idx] <= 0 && playerX - enemyX[idx] >= -35 && playerY == enemyY[idx] && enemyState[idx] != 6 && enemyState[idx] != 7 && enemyState[idx] != 100) {
                                onCombatEvent(2);
                                enemyState[idx] = 8;
                            }
                        }
                    }
                } else if (animPhase == 3) {
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[4], playerX + offsetX - 34, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        if (!strongerHits) {
                            gNext.drawImage(attackEffects[0], playerX - 7 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            gNext.drawImage(attackEffects[1], playerX - 7 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    } else {
                        dg.drawImage(heroFrames[4], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        if (!strongerHits) {
                            dg.drawImage(attackEffects[0], playerX + 14 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            dg.drawImage(attackEffects[1], playerX + 14 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    animPhase = 4;
                } else {
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    playerAction = 0;
                    animPhase = 0;
                }
                break;
            // Special. It shows eight frames on a black screen, cycling the sparks through four
            // patterns. Then every enemy not dying takes 7 damage and is knocked back. keyPressed
            // froze the enemies in state 9 for the duration.
            case 6:
                if (flashCount == 1) {
                    onCombatEvent(1);
                }
                if (flashCount < 8) {
                    // The fixed 176 by 208 black fill hides the background, the HUD and anything
                    // drawn earlier in this frame.
                    gNext.setColor(0, 0, 0);
                    gNext.fillRect(0, 0, 176, 208);
                    switch (flashCount % 8) {
                        case 0:
                            if (playerFacing == 1) {
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(sparkImage, playerX - 10 + offsetX, playerY + offsetY + 8, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(sparkImage, playerX + 10 + offsetX, playerY + offsetY + 8, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 1:
                            if (playerFacing == 1) {
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(sparkImage, playerX + 17 + offsetX, playerY + offsetY + 6, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(sparkImage, playerX - 17 + offsetX, playerY + offsetY + 6, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 2:
                            if (playerFacing == 1) {
                                gNext.drawImage(sparkImage, playerX + 12 + offsetX, playerY + offsetY + 1, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(sparkImage, playerX - 12 + offsetX, playerY + offsetY + 1, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 3:
                            if (playerFacing == 1) {
                                gNext.drawImage(sparkImage, playerX - 16 + offsetX, playerY + offsetY + 2, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(sparkImage, playerX + 16 + offsetX, playerY + offsetY + 2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 4:
                            if (playerFacing == 1) {
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(sparkImage, playerX - 10 + offsetX, playerY + offsetY + 8, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(sparkImage, playerX + 10 + offsetX, playerY + offsetY + 8, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 5:
                            if (playerFacing == 1) {
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(sparkImage, playerX + 17 + offsetX, playerY + offsetY + 6, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(sparkImage, playerX - 17 + offsetX, playerY + offsetY + 6, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 6:
                            if (playerFacing == 1) {
                                gNext.drawImage(sparkImage, playerX + 12 + offsetX, playerY + offsetY + 1, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(sparkImage, playerX - 12 + offsetX, playerY + offsetY + 1, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 7:
                            if (playerFacing == 1) {
                                gNext.drawImage(sparkImage, playerX - 16 + offsetX, playerY + offsetY + 2, Graphics.BOTTOM | Graphics.LEFT);
                                gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                dg.drawImage(sparkImage, playerX + 16 + offsetX, playerY + offsetY + 2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        default:
                            break;
                    }
                    ++flashCount;
                } else {
                    // Damage reaches every slot in the arrays, including slots beyond the drawn
                    // lanes such as the waiting copies in stage 46. Only enemies in state 100 are
                    // skipped, and cleared enemies stay in that state.
                    for (int idx = 0; idx < enemyState.length; ++idx) {
                        if (enemyState[idx] == 100) continue;
                        enemyState[idx] = 6;
                        enemyHp[idx] -= 7;
                    }
                    flashCount = 0;
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        playerAction = 0;
                    } else {
                        dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        playerAction = 0;
                    }
                }
                break;
            // Walk-off. The player is drawn facing right, moves 4 pixels a frame and alternates
            // step and stand frames. transitionTo ends it by changing stage.
            case 10:
                if (animPhase == 0) {
                    dg.drawImage(heroFrames[1], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    playerX += 4;
                    animPhase = 1;
                } else {
                    dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    playerX += 4;
                    animPhase = 0;
                }
                break;
            // Down. The player lies for hitCount frames, counting it down to 0. After a projectile
            // hit, which sets hitCount 3, that is three frames.
            case 22:
                if (playerFacing == 1) {
                    gNext.drawImage(heroFrames[7], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(heroFrames[7], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                --hitCount;
                if (hitCount == 0) {
                    playerAction = 0;
                    actionTimer = 0;
                }
                break;
            // Pushed by the boss charge. The player slides 8 pixels a frame away from the side it
            // faces until near the edge: above 91 when facing left, below 30 when facing right.
            // Then comes knockback with hitCount 4, so four frames down. Facing right from x 60,
            // the slide goes 52, 44, 36, 28, then knockback.
            case 100:
                if (playerFacing == 1) {
                    if (playerX < 91) {
                        playerX += 8;
                    }
                    gNext.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    if (playerX > 7) {
                        playerX -= 8;
                    }
                    dg.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                if ((playerFacing == 1 && playerX > 91) || (playerFacing == 0 && playerX < 30)) {
                    hitCount = 4;
                    playerAction = 2;
                }
                break;
            // Stronger special, started instead of action 6 at weaponLevel 4. The screen is not
            // blacked out, and the outer sparks spread 8 pixels a frame on odd counts. After eight
            // frames every enemy not in state 100 or 1000 takes 12 damage and is knocked back.
            case 1000:
                if (flashCount == 1) {
                    onCombatEvent(1);
                }
                if (flashCount < 8) {
                    if (playerFacing == 1) {
                        if (flashCount % 2 == 1) {
                            gNext.drawImage(sparkImage, playerX - 16 - offsetX, playerY + offsetY + 2, Graphics.BOTTOM | Graphics.LEFT);
                            gNext.drawImage(sparkImage, playerX + 12 + offsetX, playerY + offsetY + 1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        gNext.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        if (flashCount % 2 == 1) {
                            gNext.drawImage(sparkImage, playerX - 10 + offsetX - flashCount * 8, playerY + offsetY + 8, Graphics.BOTTOM | Graphics.LEFT);
                            gNext.drawImage(sparkImage, playerX + 17 + offsetX + flashCount * 8, playerY + offsetY + 6, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    } else {
                        if (flashCount % 2 == 1) {
                            dg.drawImage(sparkImage, playerX + 16 + offsetX, playerY + offsetY + 2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            dg.drawImage(sparkImage, playerX - 12 + offsetX, playerY + offsetY + 1, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        dg.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY + flashCount * 2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        if (flashCount % 2 == 1) {
                            dg.drawImage(sparkImage, playerX + 10 + offsetX, playerY + offsetY + 8, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            dg.drawImage(sparkImage, playerX - 17 + offsetX, playerY + offsetY + 6, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    ++flashCount;
                } else {
                    for (int idx = 0; idx < enemyState.length; ++idx) {
                        if (enemyState[idx] == 100 || enemyState[idx] == 1000) continue;
                        enemyState[idx] = 6;
                        enemyHp[idx] -= 12;
                    }
                    flashCount = 0;
                    if (playerFacing == 1) {
                        gNext.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        playerAction = 0;
                    } else {
                        dg.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        playerAction = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the next pickup: kinds 0 to 2 while lives are 8 or more, 0 to 3 when lower, and only
     * 0 or 1 in stage 112. Kind 3, the nine-life pickup, thus only appears when the player is low.
     */
    public byte randomItemKind() {
        int n;
        byte kind;
        if (lives >= 8) {
            n = 3;
        } else {
            n = 4;
        }
        if (stage == 112) {
            n = 2;
        }
        // nextInt() % n lies between -(n - 1) and n - 1, and negating a negative result folds it
        // into 0 to n - 1. For example, nextInt() -7 with n 3 gives -1, which becomes 1.
        kind = (byte) (random.nextInt() % n);
        if (kind < 0) {
            kind = (byte) (-kind);
        }
        return kind;
    }

    /**
     * True when every slot of the current enemy arrays has enemyAlive 0, including slots that
     * drawLanes does not draw. A slot is cleared only after its death blink in state 100.
     */
    public boolean allEnemiesDead() {
        int countDead = 0;
        for (int idx = 0; idx < enemyAlive.length; ++idx) {
            if (enemyAlive[idx] == 0) {
                ++countDead;
            }
        }
        if (countDead == enemyAlive.length) {
            return true;
        }
        return false;
    }

    /**
     * Steps the level timer and draws it. countdown drops by one whenever tickCounter reaches 6,
     * so one unit lasts six combat frames, and at 0 the stage becomes 50. The label turns red
     * below 10.
     */
    public void drawTimer(Graphics gNext) {
        if (tickCounter == 6) {
            --countdown;
            tickCounter = 0;
        }
        if (countdown == 0) {
            stage = 50;
        }
        gNext.setFont(smallFont);
        gNext.setColor(255, 255, 255);
        if (countdown < 10) {
            gNext.setColor(255, 0, 0);
            gNext.drawString("时间", 151, 2, 0);
        } else {
            gNext.drawString("时间", 151, 2, 0);
        }
        // The two digits index digitImages, so 47 draws images 4 and 7. countdown must stay
        // between 0 and 99 for both indices to be valid.
        byte tensDigit = (byte) (countdown / 10);
        byte onesDigit = (byte) (countdown % 10);
        gNext.drawImage(digitImages[tensDigit], 156, 22, 0);
        gNext.drawImage(digitImages[onesDigit], 167, 22, 0);
    }

    /**
     * Draws one enemy for its state and moves that state on by one frame. Idle, movement and
     * attack states end with chooseEnemyAction, which assigns a new state on every call, so each
     * of them lasts one frame. Hurt, knockback, down, frozen and dying states run their own
     * counters instead. A thrower's projectile is drawn after the enemy while its phase is 2.
     */
    public void drawEnemy(Graphics gNext, Image[] sprites, int enemyIndex) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(gNext);
        // A y of 70 is left when a hop's first half is followed by a different pick. Outside the
        // hop, knockback, down and frozen states, the enemy is put on row 82 so it lines up with a
        // row again.
        if (enemyState[enemyIndex] != 6 && enemyState[enemyIndex] != 7 && enemyState[enemyIndex] != 9 && enemyState[enemyIndex] != 1 && enemyY[enemyIndex] == 70) {
            enemyY[enemyIndex] = 82;
        }
        switch (enemyState[enemyIndex]) {
            // Idle: draws the standing frame and picks the next state.
            case 0:
                if (enemyFacing[enemyIndex] == 1) {
                    gNext.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Row hop between 58 and 82. The first half records in enemyTimer whether the hop
            // began on 58 and shows the jump frame, at 70 when facing left and already at 82 when
            // facing right. The second half lands on 82 if it began on 58, otherwise on 58. It
            // runs only if state 1 is picked again; otherwise the y fix above lands the enemy on
            // 82.
            case 1:
                if (enemyFacing[enemyIndex] == 1) {
                    if (enemyPose[enemyIndex] == 0) {
                        if (enemyY[enemyIndex] == 58) {
                            enemyTimer[enemyIndex] = 1;
                        }
                        enemyY[enemyIndex] = 70;
                        gNext.drawImage(sprites[1], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyPose[enemyIndex] = 1;
                    } else {
                        if (enemyTimer[enemyIndex] == 1) {
                            enemyY[enemyIndex] = 82;
                            enemyTimer[enemyIndex] = 0;
                        } else {
                            enemyY[enemyIndex] = 58;
                        }
                        gNext.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyPose[enemyIndex] = 0;
                        enemyState[enemyIndex] = 0;
                    }
                } else if (enemyPose[enemyIndex] == 0) {
                    if (enemyY[enemyIndex] == 58) {
                        enemyTimer[enemyIndex] = 1;
                    }
                    enemyY[enemyIndex] = 82;
                    dg.drawImage(sprites[1], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyPose[enemyIndex] = 1;
                } else {
                    if (enemyTimer[enemyIndex] == 1) {
                        enemyY[enemyIndex] = 82;
                        enemyTimer[enemyIndex] = 0;
                    } else {
                        enemyY[enemyIndex] = 58;
                    }
                    dg.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyPose[enemyIndex] = 0;
                    enemyState[enemyIndex] = 0;
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Melee swing. On the strike frame it hurts a player 0 to 13 pixels in front on the
            // same row, unless the player is knocked back, down or pushed. Each hit costs one
            // life, turns the player toward the enemy, adds to hitCount and starts 3 hurt frames.
            case 2:
                if (enemyToggle[enemyIndex] == 0) {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[2], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(sprites[2], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    enemyToggle[enemyIndex] = 1;
                    if (playerAction != 2 && playerAction != 22 && playerAction != 100) {
                        if (playerX - enemyX[enemyIndex] >= -13 && enemyFacing[enemyIndex] == 1 && playerX - enemyX[enemyIndex] <= 0 && playerY == enemyY[enemyIndex]) {
                            --lives;
                            onCombatEvent(2);
                            playerFacing = 0;
                            ++hitCount;
                            actionTimer = 3;
                            playerAction = 3;
                        }
                        if (enemyFacing[enemyIndex] == 0 && playerX - enemyX[enemyIndex] <= 13 && playerX - enemyX[enemyIndex] >= 0 && playerY == enemyY[enemyIndex]) {
                            --lives;
                            onCombatEvent(2);
                            playerFacing = 1;
                            actionTimer = 3;
                            ++hitCount;
                            playerAction = 3;
                        }
                        if (hitCount == 3) {
                            hitCount = 0;
                            enemyState[enemyIndex] = 0;
                        }
                    } else {
                        enemyState[enemyIndex] = 0;
                    }
                } else {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[3], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyToggle[enemyIndex] = 0;
                    } else {
                        dg.drawImage(sprites[3], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    enemyToggle[enemyIndex] = 0;
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Step backward, 3 pixels away from the facing direction. It moves only while x is
            // between -100 and 180 when facing left, or between -60 and 200 when facing right.
            case 3:
                if (enemyFacing[enemyIndex] == 1) {
                    if (enemyPose[enemyIndex] == 0) {
                        if (enemyX[enemyIndex] > -100 && enemyX[enemyIndex] < 180) {
                            enemyX[enemyIndex] += 3;
                        }
                        gNext.drawImage(sprites[1], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyPose[enemyIndex] = 1;
                    } else {
                        if (enemyX[enemyIndex] > -100 && enemyX[enemyIndex] < 180) {
                            enemyX[enemyIndex] += 3;
                        }
                        gNext.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyPose[enemyIndex] = 0;
                        enemyState[enemyIndex] = 0;
                    }
                } else if (enemyPose[enemyIndex] == 0) {
                    if (enemyX[enemyIndex] < 200 && enemyX[enemyIndex] > -60) {
                        enemyX[enemyIndex] -= 3;
                    }
                    dg.drawImage(sprites[1], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyPose[enemyIndex] = 1;
                } else {
                    if (enemyX[enemyIndex] < 200 && enemyX[enemyIndex] > -60) {
                        enemyX[enemyIndex] -= 3;
                    }
                    dg.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyPose[enemyIndex] = 0;
                    enemyState[enemyIndex] = 0;
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Step forward, 3 pixels in the facing direction. Only one bound is checked: x below
            // 200 when moving left, above -100 when moving right.
            case 4:
                if (enemyFacing[enemyIndex] == 1) {
                    if (enemyPose[enemyIndex] == 0) {
                        if (enemyX[enemyIndex] < 200) {
                            enemyX[enemyIndex] -= 3;
                        }
                        gNext.drawImage(sprites[1], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyPose[enemyIndex] = 1;
                    } else {
                        if (enemyX[enemyIndex] < 200) {
                            enemyX[enemyIndex] -= 3;
                        }
                        gNext.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyPose[enemyIndex] = 0;
                        enemyState[enemyIndex] = 0;
                    }
                } else if (enemyPose[enemyIndex] == 0) {
                    if (enemyX[enemyIndex] > -100) {
                        enemyX[enemyIndex] += 3;
                    }
                    dg.drawImage(sprites[1], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyPose[enemyIndex] = 1;
                } else {
                    if (enemyX[enemyIndex] > -100) {
                        enemyX[enemyIndex] += 3;
                    }
                    dg.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyPose[enemyIndex] = 0;
                    enemyState[enemyIndex] = 0;
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Hurt. It shows the hurt frame and counts enemyTimer. After 8 frames the stagger is
            // cleared. With enemyStep at 3 or more the enemy is knocked back at once, and with no
            // hp left it starts dying. A third light hit makes enemyStep 3, so the next frame goes
            // to state 6.
            case 5:
                if (enemyFacing[enemyIndex] == 1) {
                    gNext.drawImage(sprites[6], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(sprites[6], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                ++enemyTimer[enemyIndex];
                if (enemyTimer[enemyIndex] >= 8) {
                    enemyTimer[enemyIndex] = 0;
                    enemyStep[enemyIndex] = 0;
                    enemyState[enemyIndex] = 0;
                }
                if (enemyStep[enemyIndex] >= 3) {
                    enemyState[enemyIndex] = 6;
                    break;
                }
                if (enemyHp[enemyIndex] > 0) break;
                enemyTimer[enemyIndex] = 0;
                enemyState[enemyIndex] = 100;
                break;
            case 6:
                // Knockback moves 2 * knockbackStep (16) pixels away from the facing direction in
                // one frame, half before the draw and half after. It lasts one frame, then the
                // enemy is down in state 7.
                if (enemyFacing[enemyIndex] == 1) {
                    enemyX[enemyIndex] += knockbackStep;
                    gNext.drawImage(sprites[7], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT);
                    enemyX[enemyIndex] += knockbackStep;
                } else {
                    enemyX[enemyIndex] -= knockbackStep;
                    dg.drawImage(sprites[7], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyX[enemyIndex] -= knockbackStep;
                }
                --enemyStep[enemyIndex];
                enemyState[enemyIndex] = 7;
                break;
            // Down. enemyStep is counted down each frame, and the enemy stands up at -2. After a
            // light-hit knockback (enemyStep 3, then 2) this takes four frames: 1, 0, -1, -2. An
            // enemy with no hp left starts dying instead.
            case 7:
                if (enemyFacing[enemyIndex] == 1) {
                    gNext.drawImage(sprites[8], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(sprites[8], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                --enemyStep[enemyIndex];
                if (enemyStep[enemyIndex] <= -2) {
                    enemyState[enemyIndex] = 0;
                    enemyStep[enemyIndex] = 0;
                }
                if (enemyHp[enemyIndex] > 0) break;
                enemyState[enemyIndex] = 100;
                enemyTimer[enemyIndex] = 0;
                break;
            // Heavy hit landed. It takes 3 damage, or 6 at weaponLevel 4, then knockback with
            // enemyStep 4, which gives five frames down.
            case 8:
                if (enemyFacing[enemyIndex] == 1) {
                    gNext.drawImage(sprites[6], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(sprites[6], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                if (weaponLevel == 4) {
                    enemyHp[enemyIndex] -= 6;
                } else {
                    enemyHp[enemyIndex] -= 3;
                }
                enemyStep[enemyIndex] = 4;
                enemyState[enemyIndex] = 6;
                enemyFlash[enemyIndex] = 3;
                break;
            // Frozen during the player's special. It holds the hurt frame, sets enemyStep 4 and
            // keeps the health bar shown. The special's last frame sets state 6 for the knockback.
            case 9:
                if (enemyFacing[enemyIndex] == 1) {
                    gNext.drawImage(sprites[6], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    dg.drawImage(sprites[6], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                enemyStep[enemyIndex] = 4;
                enemyFlash[enemyIndex] = 3;
                break;
            // Turn around: flips enemyFacing and draws the standing frame in the new direction. It
            // does not pick, so the next frame idles and picks.
            case 10:
                if (enemyFacing[enemyIndex] == 1) {
                    enemyFacing[enemyIndex] = 0;
                    dg.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    enemyState[enemyIndex] = 0;
                } else {
                    gNext.drawImage(sprites[0], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    enemyFacing[enemyIndex] = 1;
                    enemyState[enemyIndex] = 0;
                }
                break;
            // Three-frame attack: windup (sprite 3), strike (sprite 4) and recovery (sprite 5). On
            // the strike, a melee enemy in phase 0 hits a player less than 20 pixels in front and
            // sets hitCount 3, so the player's hurt turns into knockback. A thrower in phase 1 may
            // launch instead.
            case 22:
                if (enemyToggle[enemyIndex] == 0) {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[3], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyToggle[enemyIndex] = 1;
                    } else {
                        dg.drawImage(sprites[3], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    enemyToggle[enemyIndex] = 1;
                } else if (enemyToggle[enemyIndex] == 1) {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[4], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(sprites[4], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (enemyPhase[enemyIndex] == 0) {
                        if (playerAction != 2 && playerAction != 22) {
                            if (playerX - enemyX[enemyIndex] > -20 && enemyFacing[enemyIndex] == 1 && playerX - enemyX[enemyIndex] <= 0 && playerY == enemyY[enemyIndex]) {
                                playerFacing = 0;
                                onCombatEvent(2);
                                actionTimer = 3;
                                hitCount = 3;
                                --lives;
                                playerAction = 3;
                            }
                            if (enemyFacing[enemyIndex] == 0 && playerX - enemyX[enemyIndex] < 20 && playerX - enemyX[enemyIndex] >= 0 && playerY == enemyY[enemyIndex]) {
                                playerFacing = 1;
                                onCombatEvent(2);
                                --lives;
                                actionTimer = 3;
                                hitCount = 3;
                                playerAction = 3;
                            }
                        }
                    } else if (enemyPhase[enemyIndex] == 1) {
                        // 远程敌人随机发射飞镖
                        randomRoll = Math.abs(random.nextInt() % 3);
                        if (randomRoll != 0) {
                            enemyPhase[enemyIndex] = 2;
                            // The projectile starts at the thrower's position and keeps the facing
                            // it had at launch, so turning afterwards does not change its path.
                            projectileX[enemyIndex] = enemyX[enemyIndex];
                            projectileY[enemyIndex] = enemyY[enemyIndex];
                            projectileActive[enemyIndex] = enemyFacing[enemyIndex];
                        }
                    }
                    enemyToggle[enemyIndex] = 2;
                } else {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[5], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(sprites[5], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    enemyToggle[enemyIndex] = 0;
                    enemyState[enemyIndex] = 0;
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Charge, reached only by type 0 enemies. The strike frame, drawn with the effect
            // sprites[9], hits a player less than 35 pixels in front for 6 lives. The player is
            // turned to face the enemy and sent into the pushed action 100.
            case 23:
                if (enemyToggle[enemyIndex] == 0) {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[2], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        gNext.drawImage(sprites[9], enemyX[enemyIndex] - 10 + offsetX, enemyY[enemyIndex] + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dg.drawImage(sprites[2], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        dg.drawImage(sprites[9], enemyX[enemyIndex] - 10 + offsetX, enemyY[enemyIndex] + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    enemyToggle[enemyIndex] = 1;
                    if (playerAction != 2 && playerAction != 22 && playerAction != 100) {
                        if (playerX - enemyX[enemyIndex] > -35 && enemyFacing[enemyIndex] == 1 && playerX - enemyX[enemyIndex] <= 0 && playerY == enemyY[enemyIndex]) {
                            playerFacing = 0;
                            lives -= 6;
                            onCombatEvent(2);
                            playerAction = 100;
                            playerFacing = (enemyFacing[enemyIndex] + 1) % 2;
                        }
                        if (enemyFacing[enemyIndex] == 0 && playerX - enemyX[enemyIndex] < 35 && playerX - enemyX[enemyIndex] >= 0 && playerY == enemyY[enemyIndex]) {
                            playerFacing = 1;
                            lives -= 6;
                            onCombatEvent(2);
                            playerAction = 100;
                            playerFacing = (enemyFacing[enemyIndex] + 1) % 2;
                        }
                    } else {
                        enemyState[enemyIndex] = 0;
                    }
                } else {
                    if (enemyFacing[enemyIndex] == 1) {
                        gNext.drawImage(sprites[3], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        enemyToggle[enemyIndex] = 0;
                    } else {
                        dg.drawImage(sprites[3], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    enemyToggle[enemyIndex] = 0;
                }
                chooseEnemyAction(enemyIndex);
                break;
            // Dying. In stage 46 a type 0 enemy does not die: the other two slots are moved to its
            // x and the stage becomes 47, where it returns with two copies. Otherwise the down
            // sprite blinks on odd enemyTimer values. At 6 the slot is marked dead and moved to y
            // 200, off every row.
            case 100:
                if (enemyType[enemyIndex] == 0 && stage == 46) {
                    scrollPos = 0;
                    enemyX[1] = enemyX[0];
                    enemyX[2] = enemyX[0];
                    if (enemyY[0] <= 93) {
                        enemyY[1] = 82;
                        enemyY[2] = 82;
                    } else {
                        enemyY[1] = 58;
                        enemyY[2] = 58;
                    }
                    stage = 47;
                } else {
                    if (enemyTimer[enemyIndex] % 2 == 1) {
                        if (enemyFacing[enemyIndex] == 1) {
                            gNext.drawImage(sprites[8], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            dg.drawImage(sprites[8], enemyX[enemyIndex] + offsetX, enemyY[enemyIndex] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    ++enemyTimer[enemyIndex];
                    if (enemyTimer[enemyIndex] == 6) {
                        enemyAlive[enemyIndex] = 0;
                        enemyY[enemyIndex] = 200;
                    }
                }
                break;
            default:
                break;
        }
        // Checked after every state, so a projectile keeps flying while its thrower is hurt, down
        // or turning, as long as the thrower is still drawn.
        if (enemyPhase[enemyIndex] == 2) {
            drawProjectile(gNext, enemyIndex);
        }
    }

    /**
     * Picks the next state from positions and the player's action. An enemy facing left with the
     * player to its right turns (state 10). Within 15 pixels it mostly steps back, and otherwise
     * one facing right with the player to its left turns. On the player's row the weights depend
     * on distance, facings, the player's action and whether the enemy throws; off the row it
     * mostly advances or hops rows.
     */
    public void chooseEnemyAction(int enemyIndex) {
        if (enemyFacing[enemyIndex] == 1 && playerX > enemyX[enemyIndex]) {
            enemyState[enemyIndex] = 10;
        } else if (Math.abs(enemyX[enemyIndex] - playerX) < 15) {
            if (enemyPhase[enemyIndex] == 1 || enemyPhase[enemyIndex] == 2) {
                // pickWeighted maps its weights to states 0, 1, 2, 22, 3 and 4. Here a thrower
                // swings 20% of the time and steps back 80%.
                enemyState[enemyIndex] = pickWeighted(0, 0, 20, 0, 80, 0);
            } else {
                enemyState[enemyIndex] = pickWeighted(0, 0, 10, 10, 80, 0);
            }
        } else if (enemyFacing[enemyIndex] == 0 && playerX < enemyX[enemyIndex]) {
            enemyState[enemyIndex] = 10;
        } else if (playerY == enemyY[enemyIndex]) {
            // Same facing within 20 pixels means the enemy stands behind the player's back.
            // Against an idle player it attacks 70% of the time.
            if (enemyFacing[enemyIndex] == playerFacing && Math.abs(enemyX[enemyIndex] - playerX) < 20) {
                if (playerAction == 0) {
                    enemyState[enemyIndex] = pickWeighted(20, 0, 35, 35, 10, 0);
                } else if (playerAction == 2 || playerAction == 22) {
                    enemyState[enemyIndex] = pickWeighted(25, 5, 0, 0, 70, 0);
                } else if (enemyPhase[enemyIndex] == 0) {
                    enemyState[enemyIndex] = pickWeighted(50, 5, 10, 5, 25, 5);
                } else if (enemyPhase[enemyIndex] == 1) {
                    enemyState[enemyIndex] = pickWeighted(60, 0, 10, 10, 20, 0);
                } else {
                    enemyState[enemyIndex] = pickWeighted(10, 2, 10, 5, 70, 0);
                }
            } else if (enemyFacing[enemyIndex] != playerFacing && playerFacing == 1 && Math.abs(playerX - enemyX[enemyIndex]) > 20) {
                if (enemyPhase[enemyIndex] == 1) {
                    if (playerX - enemyX[enemyIndex] > 50) {
                        enemyState[enemyIndex] = pickWeighted(10, 0, 0, 30, 0, 60);
                    } else {
                        // These weights add up to 110, so the final bucket, state 4, gets only the
                        // rolls above 60, which is 40%.
                        enemyState[enemyIndex] = pickWeighted(0, 10, 0, 40, 10, 50);
                    }
                } else if (playerAction == 5 || playerAction == 4) {
                    enemyState[enemyIndex] = pickWeighted(0, 10, 0, 0, 40, 50);
                } else if (playerAction == 2 || playerAction == 22) {
                    enemyState[enemyIndex] = pickWeighted(5, 5, 0, 0, 80, 10);
                } else {
                    enemyState[enemyIndex] = pickWeighted(0, 10, 0, 0, 0, 90);
                }
            } else if (Math.abs(enemyX[enemyIndex] - playerX) > 20 && enemyFacing[enemyIndex] == playerFacing) {
                if (enemyX[enemyIndex] - playerX > 50) {
                    if (enemyPhase[enemyIndex] == 1) {
                        enemyState[enemyIndex] = pickWeighted(0, 10, 0, 30, 0, 60);
                    } else {
                        enemyState[enemyIndex] = pickWeighted(0, 10, 0, 0, 0, 90);
                    }
                } else {
                    enemyState[enemyIndex] = pickWeighted(15, 5, 0, 10, 10, 60);
                }
            } else if (enemyFacing[enemyIndex] != playerFacing && playerFacing == 0 && Math.abs(enemyX[enemyIndex] - playerX) > 20) {
                if (enemyPhase[enemyIndex] == 1) {
                    if (enemyX[enemyIndex] - playerX > 50) {
                        enemyState[enemyIndex] = pickWeighted(5, 5, 0, 30, 0, 60);
                    } else {
                        enemyState[enemyIndex] = pickWeighted(5, 5, 0, 20, 5, 65);
                    }
                } else if (playerAction == 5 || playerAction == 4) {
                    enemyState[enemyIndex] = pickWeighted(20, 5, 0, 0, 40, 35);
                } else if (playerAction == 2 || playerAction == 22) {
                    enemyState[enemyIndex] = pickWeighted(10, 30, 0, 0, 60, 0);
                } else {
                    enemyState[enemyIndex] = pickWeighted(0, 10, 0, 0, 0, 90);
                }
            } else if (enemyFacing[enemyIndex] != playerFacing && Math.abs(enemyX[enemyIndex] - playerX) < 20) {
                if (enemyPhase[enemyIndex] == 1) {
                    enemyState[enemyIndex] = pickWeighted(50, 0, 20, 0, 15, 15);
                } else if (playerAction == 5 || playerAction == 4) {
                    enemyState[enemyIndex] = pickWeighted(40, 5, 0, 0, 40, 15);
                } else if (playerAction == 2 || playerAction == 22) {
                    enemyState[enemyIndex] = pickWeighted(20, 0, 0, 0, 80, 0);
                } else {
                    enemyState[enemyIndex] = pickWeighted(30, 0, 15, 15, 20, 20);
                }
            } else {
                // Reached only when the distance is exactly 20, the one value that none of the
                // comparisons above accepts.
                enemyState[enemyIndex] = pickWeighted(20, 0, 10, 10, 10, 50);
            }
            // Type 0 replaces both attacks with the charge. Otherwise an enemy outside x 0 to 130
            // on the player's row gets state 4, a step forward, since all weight sits in the last
            // bucket.
            if (enemyType[enemyIndex] == 0 && (enemyState[enemyIndex] == 22 || enemyState[enemyIndex] == 2)) {
                enemyState[enemyIndex] = 23;
            } else if (enemyX[enemyIndex] < 0 || enemyX[enemyIndex] > 130) {
                enemyState[enemyIndex] = pickWeighted(0, 0, 0, 0, 0, 100);
            }
        } else if (Math.abs(enemyX[enemyIndex] - playerX) > 25 && enemyFacing[enemyIndex] == playerFacing) {
            if (enemyX[enemyIndex] - playerX > 50) {
                enemyState[enemyIndex] = pickWeighted(0, 0, 0, 0, 0, 100);
            } else {
                enemyState[enemyIndex] = pickWeighted(10, 10, 0, 0, 10, 70);
            }
        } else if (Math.abs(enemyX[enemyIndex] - playerX) > 25 && enemyFacing[enemyIndex] != playerFacing) {
            if (playerX - enemyX[enemyIndex] > 50) {
                enemyState[enemyIndex] = pickWeighted(10, 0, 0, 0, 0, 90);
            } else {
                enemyState[enemyIndex] = pickWeighted(10, 10, 0, 0, 10, 70);
            }
        } else if (Math.abs(enemyX[enemyIndex] - playerX) <= 25 && enemyFacing[enemyIndex] != playerFacing) {
            enemyState[enemyIndex] = pickWeighted(10, 60, 0, 0, 30, 0);
        } else if (Math.abs(enemyX[enemyIndex] - playerX) <= 25 && enemyFacing[enemyIndex] == playerFacing) {
            enemyState[enemyIndex] = pickWeighted(10, 80, 0, 0, 10, 0);
        }
    }

    /**
     * Moves the projectile 3 pixels a frame in its launch direction and alternates its two images,
     * mirrored when it flies left. A player within 10 pixels on its row loses one life, is turned
     * toward it and gets hitCount 3 for a knockback. A hit, or leaving the area at x below -10 or
     * above 120, returns the thrower to phase 1 so it can throw again.
     */
    public void drawProjectile(Graphics gNext, int enemyIndex) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(gNext);
        if (projectileActive[enemyIndex] == 1) {
            projectileX[enemyIndex] -= 3;
            ++slashFrame[enemyIndex];
            dg.drawImage(slashImages[slashFrame[enemyIndex] % 2], projectileX[enemyIndex] + offsetX, projectileY[enemyIndex] + offsetY - 2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            if (Math.abs(projectileX[enemyIndex] - playerX) < 10 && projectileY[enemyIndex] == playerY) {
                playerFacing = 0;
                enemyPhase[enemyIndex] = 1;
                actionTimer = 3;
                hitCount = 3;
                --lives;
                playerAction = 3;
                onCombatEvent(2);
            } else if (projectileX[enemyIndex] < -10) {
                slashFrame[enemyIndex] = 0;
                enemyPhase[enemyIndex] = 1;
            }
        } else {
            projectileX[enemyIndex] += 3;
            ++slashFrame[enemyIndex];
            gNext.drawImage(slashImages[slashFrame[enemyIndex] % 2], projectileX[enemyIndex] + offsetX, projectileY[enemyIndex] + offsetY - 2, Graphics.BOTTOM | Graphics.LEFT);
            if (Math.abs(projectileX[enemyIndex] - playerX) < 10 && projectileY[enemyIndex] == playerY) {
                playerFacing = 1;
                enemyPhase[enemyIndex] = 1;
                actionTimer = 3;
                hitCount = 3;
                --lives;
                playerAction = 3;
                onCombatEvent(2);
            } else if (projectileX[enemyIndex] > 120) {
                slashFrame[enemyIndex] = 0;
                enemyPhase[enemyIndex] = 1;
            }
        }
    }

    /**
     * Builds the level background in the back buffer. A backdrop goes at y 40 and ground at y 110
     * on the left, each repeated mirrored from x 87 to the right, then the footer labels follow.
     * Level 1 uses the first backdrop and ground, level 2 the second of each, and level 3 the
     * first backdrop with the second ground. Any other value leaves only the black fill and
     * footer.
     */
    public void drawMap(int levelIndex) {
        try {
            clearBuffer();
            if (levelIndex == 1) {
                bufferGraphics.drawImage(mapBackgrounds[0], 0, 40, 0);
                bufferGraphics.drawImage(mapImage, 0, 110, 0);
                drawMirroredImage(mapBackgrounds[0], bufferGraphics, 87, 40);
                drawMirroredImage(mapImage, bufferGraphics, 87, 110);
            } else if (levelIndex == 2) {
                bufferGraphics.drawImage(mapBackgrounds[1], 0, 40, 0);
                bufferGraphics.drawImage(mapImageAlt, 0, 110, 0);
                drawMirroredImage(mapBackgrounds[1], bufferGraphics, 87, 40);
                drawMirroredImage(mapImageAlt, bufferGraphics, 87, 110);
            } else if (levelIndex == 3) {
                bufferGraphics.drawImage(mapBackgrounds[0], 0, 40, 0);
                bufferGraphics.drawImage(mapImageAlt, 0, 110, 0);
                drawMirroredImage(mapBackgrounds[0], bufferGraphics, 87, 40);
                drawMirroredImage(mapImageAlt, bufferGraphics, 87, 110);
            }
            bufferGraphics.setFont(smallFont);
            bufferGraphics.setColor(255, 255, 255);
            // The footer labels pause on the left and menu on the right, matching key -6 pausing
            // and key -7 opening the pause menu in combat. It is left out while paused.
            if (paused != 1) {
                bufferGraphics.drawString(" 暂停                             菜单", 5, 190, 0);
            }
            bufferGraphics.setColor(whiteColor);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Puts the player's portrait at the top left of the back buffer, where the life and charge
     * icons start at x 30.
     */
    public void drawFaceIcon() {
        bufferGraphics.drawImage(faceImages[2], 3, 2, 0);
    }

    // 按各项百分比权重随机选出敌人动作
    public int pickWeighted(int p0, int p1, int p2, int p3, int p4, int p5) {
        // Rolls 1 to 100 and returns the first bucket whose running total reaches the roll, in the
        // order 0, 1, 2, 22, 3. p5 is never read, so state 4 takes every roll above p0 + ... + p4.
        // With weights 0, 10, 0, 40, 10, 50 the totals are 0, 10, 10, 50 and 60, so rolls 61 to
        // 100 give 4.
        int roll = Math.abs(random.nextInt() % 100) + 1;
        if (roll <= p0) {
            return 0;
        }
        if (roll <= p0 + p1) {
            return 1;
        }
        if (roll <= p0 + p1 + p2) {
            return 2;
        }
        if (roll <= p0 + p1 + p2 + p3) {
            return 22;
        }
        if (roll <= p0 + p1 + p2 + p3 + p4) {
            return 3;
        }
        return 4;
    }

    /**
     * While enemyFlash is positive, draws the enemy's portrait at x 100 and a red bar whose width
     * in pixels equals its hp, 12 pixels for 12 hp, then counts the flash down. Enemies hit
     * together share the spot, and the last one drawn ends on top. A bar for 0 or negative hp
     * draws nothing, as fillRect does with a width of zero or less.
     */
    public void drawHealthBar(Graphics gNext, int enemyIndex) {
        if (enemyFlash[enemyIndex] > 0) {
            gNext.drawImage(faceImages[enemyType[enemyIndex]], 100, 2, 0);
            gNext.setColor(16711680);
            gNext.fillRect(130, 4, enemyHp[enemyIndex], 4);
            --enemyFlash[enemyIndex];
        }
    }

    /**
     * Replaces every per-enemy array with new ones of length count, so slots from the previous
     * wave are gone. count must be at least 1 because slot 0 is placed unconditionally. cooldown
     * and attack only fill enemyCooldown and enemyAttack.
     */
    public void initEnemies(int count, int hp, int cooldown, int attack, int type, int phase) {
        slashFrame = new int[count];
        enemyPhase = new int[count];
        enemyHp = new int[count];
        enemyPose = new int[count];
        enemyToggle = new int[count];
        enemyAlive = new int[count];
        enemyX = new int[count];
        enemyY = new int[count];
        enemyCooldown = new int[count];
        enemyAttack = new int[count];
        enemyFacing = new int[count];
        enemyState = new int[count];
        enemyStep = new int[count];
        enemyTimer = new int[count];
        enemyType = new int[count];
        enemyFlash = new int[count];
        projectileX = new int[count];
        projectileY = new int[count];
        projectileActive = new int[count];
        // Spawn spots alternate sides: slot 0 at x 130 on row 82, slot 1 at -60 on row 58, slot 2
        // at -60 on row 82 and slot 3 at 130 on row 58.
        enemyX[0] = 130;
        enemyY[0] = 82;
        if (count > 1) {
            enemyX[1] = -60;
            enemyY[1] = 58;
            if (count > 2) {
                enemyX[2] = -60;
                enemyY[2] = 82;
                if (count > 3) {
                    enemyX[3] = 130;
                    enemyY[3] = 58;
                }
            }
        }
        // Every slot starts alive, idle, facing right, with the given hp, type and phase and no
        // projectile. Callers change single slots after this call.
        for (int idx = 0; idx < count; ++idx) {
            enemyCooldown[idx] = cooldown;
            enemyAttack[idx] = attack;
            enemyHp[idx] = hp;
            enemyState[idx] = 0;
            enemyPose[idx] = 0;
            enemyAlive[idx] = 1;
            enemyFacing[idx] = 0;
            enemyPose[idx] = 0;
            enemyToggle[idx] = 0;
            enemyStep[idx] = 0;
            enemyTimer[idx] = 0;
            enemyFlash[idx] = 0;
            enemyPhase[idx] = phase;
            projectileX[idx] = 0;
            projectileY[idx] = 0;
            projectileActive[idx] = 0;
            enemyType[idx] = type;
        }
    }

    /**
     * One icon per special charge, 17 pixels apart from x 30. At the maximum of 6, the last icon
     * starts at x 115.
     */
    public void drawSpecialCount(Graphics gNext) {
        for (int idx = 0; idx < specialCharges; ++idx) {
            gNext.drawImage(itemImages[0], 30 + idx * 17, 18, 0);
        }
    }

    /**
     * Below 10 lives, one small icon per life, 8 pixels apart from x 30. From 10 on, one large
     * icon at x 30 stands for nine lives and small icons follow for the rest.
     */
    public void drawLives(Graphics gNext) {
        if (lives < 10) {
            for (int idx = 0; idx < lives; ++idx) {
                gNext.drawImage(itemImages[1], 30 + idx * 8, 1, 0);
            }
        } else {
            gNext.drawImage(itemImages[3], 30, 1, 0);
            // idx starts at 9, so 37 + idx * 8 - 72 puts the tenth life at x 37. With 12 lives the
            // small icons sit at 37, 45 and 53.
            for (int idx = 9; idx < lives; ++idx) {
                gNext.drawImage(itemImages[1], 37 + idx * 8 - 72, 1, 0);
            }
        }
    }

    /**
     * Fills the back buffer black before a map is drawn on it.
     */
    public void clearBuffer() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Does nothing, so a fight paused by hideNotify stays paused after the canvas returns until a
     * key resumes it.
     */
    public void showNotify() {
    }

    /**
     * Called when the canvas is hidden. During a combat stage it sets paused and requests a
     * repaint so the pause overlay appears; other stages are left as they are. The stage list
     * matches the combat cases in keyPressed, so a new combat stage must be added to both.
     */
    public void hideNotify() {
        switch (stage) {
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 41:
            case 46:
            case 48:
                paused = 1;
                repaint();
                break;
            default:
                break;
        }
    }

    // 逐列绘制水平镜像的图像
    public void drawMirroredImage(Image sprite, Graphics gNext, int anchorX, int anchorY) {
        // Draws sprite mirrored one pixel column at a time. For each dstX the clip is one column
        // at anchorX + dstX, and the image is placed at anchorX - width + 2 * dstX, so source
        // column width - dstX lands in it. With width 88, dstX 1 shows column 87 at anchorX + 1
        // and dstX 88 shows column 0 at anchorX + 88. The clip ends reset to the full screen, and
        // exceptions are dropped.
        try {
            int imgWidth = sprite.getWidth();
            int imgHeight = sprite.getHeight();
            for (int dstX = 0; dstX < imgWidth + 1; ++dstX) {
                gNext.setClip(anchorX + dstX, anchorY, 1, imgHeight);
                gNext.drawImage(sprite, -imgWidth + dstX * 2 + anchorX, anchorY, Graphics.TOP | Graphics.LEFT);
                gNext.setClip(anchorX, anchorY, imgWidth, imgHeight);
            }
            gNext.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the prebuilt level background, which covers the whole screen, so each combat frame
     * starts from a clean picture.
     */
    public void drawBackBuffer(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Used by the game-over wait in stage 60. Key -6 with selectMode 0 returns to the main menu;
     * any other input is ignored.
     */
    public void handleCommandKey(int keyCode, int selectMode) {
        if (selectMode == 0 && keyCode == -6) {
            stage = 2;
            redrawNeeded = true;
        }
    }

    public void onCombatEvent(int event) {
    }

    /**
     * Handles each key as it arrives, apart from paint. The splash states skip ahead on any key.
     * In state 5 the stage picks the handling: menu moves, help paging, leaving the info screens,
     * combat moves, the pause menu, story paging and skip keys. Digit keys arrive as character
     * codes, 53 for key 5.
     */
    public void keyPressed(int keyCode) {
        if (screenState < 5) {
            switch (screenState) {
                // Any key on the logo splash does what its timeout does: releases selectBox,
                // starts track 0 and enters the game screens.
                case 2:
                    screenState = 5;
                    elapsedMs = 0L;
                    nowMs = 0L;
                    firstFrame = true;
                    selectBox = null;
                    System.gc();
                    playMusic(0);
                    repaint();
                    break;
                // Any key on the first splash releases its two images and goes to the logo splash.
                case 3:
                    screenState = 2;
                    elapsedMs = 0L;
                    nowMs = 0L;
                    firstFrame = true;
                    javaPoweredLogo = null;
                    pressKeyImage = null;
                    System.gc();
                    repaint();
                    break;
                default:
                    break;
            }
            repaint();
        } else if (screenState == 5) {
            switch (stage) {
                case 2:
                    // -6, -5 and 53 choose the entry. -4 or 54 moves to the next entry and -3 or
                    // 52 to the previous, wrapping over 0 to 4.
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            switch (menuIndex) {
                                case 0:
                                    // Starting a game opens the intro in stage 189, with scrollPos
                                    // 0 as its frame counter and track 1 playing.
                                    stage = 189;
                                    levelIndex = 0;
                                    scrollPos = 0;
                                    playMusic(1);
                                    repaint();
                                    break;
                                case 1:
                                    // scrollPos keeps the menu stage so settings can return to it,
                                    // and soundBackup lets key -7 cancel the change.
                                    scrollPos = stage;
                                    stage = 29;
                                    soundBackup = soundMuted;
                                    repaint();
                                    break;
                                case 2:
                                    // Help stores its return stage in savedState, not scrollPos.
                                    // When help is opened from the pause menu, scrollPos already
                                    // holds the combat stage.
                                    savedState = stage;
                                    helpPage = 0;
                                    stage = 3;
                                    repaint();
                                    break;
                                case 3:
                                    scrollPos = stage;
                                    helpPage = 0;
                                    stage = 4;
                                    repaint();
                                    break;
                                case 4:
                                    // The exit entry only sets quitRequested and repaints, and
                                    // stage stays on the menu.
                                    quitRequested = true;
                                    repaint();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case 54:
                            menuIndex += 1;
                            if (menuIndex == 5) {
                                menuIndex = 0;
                            }
                            repaint();
                            break;
                        case -3:
                        case 52:
                            menuIndex -= 1;
                            if (menuIndex == -1) {
                                menuIndex = 4;
                            }
                            repaint();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // -7 leaves help. -2, 56, 53, -6 and -5 go to the next page. -1 and 50 add 8
                    // modulo 9, which steps back one page with wrap, so page 0 goes to 8.
                    if (keyCode == -7) {
                        stage = savedState;
                        savedState = 0;
                        helpPage = 0;
                        repaint();
                        break;
                    }
                    if (keyCode != -2 && keyCode != 56 && keyCode != 53 && keyCode != -6 && keyCode != -5) {
                        if (keyCode != -1 && keyCode != 50) {
                            break;
                        }
                        helpPage = helpPage + 8;
                        helpPage = helpPage % 9;
                        repaint();
                        break;
                    }
                    helpPage = helpPage + 1;
                    helpPage = helpPage % 9;
                    repaint();
                    break;
                case 4:
                    // Key -7 returns to the stage stored in scrollPos and clears it.
                    if (keyCode == -7) {
                        stage = scrollPos;
                        scrollPos = 0;
                        repaint();
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                case 20:
                case 23:
                case 24:
                case 25:
                case 30:
                case 31:
                case 32:
                case 35:
                case 36:
                case 41:
                case 46:
                case 48:
                    // -7 opens the pause menu, storing the combat stage in scrollPos, or resumes
                    // when already paused. It acts only while scrollPos is 0, because scrollPos is
                    // about to hold the return stage.
                    if (keyCode == -7 && scrollPos == 0) {
                        if (paused == 0) {
                            scrollPos = stage;
                            stage = 150;
                            if (paused == 1) {
                                quitRequested = true;
                                repaint();
                            }
                            break;
                        }
                        paused = 0;
                        repaint();
                        break;
                    }
                    if (keyCode != -6) {
                        // Action keys work only when not paused, not mid row change, and while the
                        // player is idle, stepping, swinging lightly or walking off.
                        if (paused == 0 && playerAction != 5 && playerAction != 3 && playerAction != 2 && playerAction != 22 && playerAction != 6 && playerAction != 100 && playerY != 70
                                && playerAction != 1000) {
                            switch (keyCode) {
                                case -5:
                                case 53:
                                    playerAction = 5;
                                    // Collecting needs an attack key, an active pickup, the player
                                    // on its row (58) and less than 25 pixels from dropX. Kind 0
                                    // adds a charge up to 6, kind 1 a life up to 18, and kind 3
                                    // nine lives, but only below 8 lives, so 7 lives become 16.
                                    if (itemActive == 1 && dropY == playerY && Math.abs(dropX - playerX) < 25) {
                                        itemActive = 0;
                                        switch (itemKind) {
                                            case 0:
                                                if (specialCharges < 6) {
                                                    specialCharges += 1;
                                                }
                                                break;
                                            case 1:
                                                if (lives < 18) {
                                                    lives += 1;
                                                }
                                                break;
                                            case 2:
                                                // Adds three charges only below 4, so the total
                                                // stays at most 6, and turns on strongerHits.
                                                // Otherwise charges are set to 6 without it.
                                                if (specialCharges < 4) {
                                                    specialCharges += 3;
                                                    strongerHits = true;
                                                    break;
                                                }
                                                specialCharges = 6;
                                                break;
                                            case 3:
                                                if (lives < 8) {
                                                    lives += 9;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    repaint();
                                    break;
                                // -4 moves right and sets facing 0. A step to the right already in
                                // progress is not restarted. Otherwise the first 5 pixels are
                                // taken here and drawPlayer does the rest of the step.
                                case -4:
                                    if (playerFacing != 0 || playerAction != 1) {
                                        playerFacing = 0;
                                        playerAction = 0;
                                        repaint();
                                        if (playerX < 105) {
                                            playerX += 5;
                                            playerAction = 1;
                                            moveDir = -4;
                                            repaint();
                                        } else {
                                            playerAction = 0;
                                        }
                                    }
                                    repaint();
                                    break;
                                // -3 moves left and sets facing 1 in the same way. Here the limit
                                // is x above -48, while drawPlayer continues the step only while x
                                // is above 4.
                                case -3:
                                    if (playerFacing == 1 && playerAction == 1) {
                                        break;
                                    }
                                    playerFacing = 1;
                                    playerAction = 0;
                                    repaint();
                                    if (playerX > -48) {
                                        playerX -= 5;
                                        playerAction = 1;
                                        moveDir = -3;
                                        repaint();
                                        break;
                                    }
                                    playerAction = 0;
                                    break;
                                // -2 and -1 change rows. The player is put at 70 at once, which
                                // blocks action keys until drawPlayer lands on 82 or 58. Pressing
                                // toward the row already occupied does nothing.
                                case -2:
                                    if (playerY != 82) {
                                        animPhase = 0;
                                        playerAction = 1;
                                        playerY = 70;
                                        moveDir = -2;
                                        repaint();
                                    }
                                    break;
                                case -1:
                                    if (playerY != 58) {
                                        animPhase = 0;
                                        playerY = 70;
                                        playerAction = 1;
                                        moveDir = -1;
                                        repaint();
                                    }
                                    break;
                                // Key 7 starts the light attack and can also collect the pickup,
                                // with the same rules as the heavy attack key.
                                case 55:
                                    playerAction = 4;
                                    if (itemActive == 1 && dropY == playerY && Math.abs(dropX - playerX) < 25) {
                                        itemActive = 0;
                                        switch (itemKind) {
                                            case 0:
                                                if (specialCharges < 6) {
                                                    specialCharges += 1;
                                                }
                                                break;
                                            case 1:
                                                if (lives < 18) {
                                                    lives += 1;
                                                }
                                                break;
                                            case 2:
                                                if (specialCharges < 4) {
                                                    specialCharges += 3;
                                                    strongerHits = true;
                                                    break;
                                                }
                                                specialCharges = 6;
                                                break;
                                            case 3:
                                                if (lives < 8) {
                                                    lives += 9;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    repaint();
                                    break;
                                // Key 8 costs one charge. It freezes every enemy that is not dying
                                // in state 9 and cancels any projectile in flight by setting phase
                                // 2 back to 1. The damage comes when the animation ends.
                                case 56:
                                    if (specialCharges >= 1) {
                                        if (weaponLevel == 4) {
                                            playerAction = 1000;
                                        } else {
                                            playerAction = 6;
                                        }
                                        repaint();
                                        specialCharges -= 1;
                                        // enemyAlive.length equals the length of every per-enemy
                                        // array, since initEnemies allocates them together.
                                        for (int idx = 0; idx < enemyAlive.length; ++idx) {
                                            if (enemyState[idx] != 100) {
                                                enemyState[idx] = 9;
                                            }
                                            if (enemyPhase[idx] == 2) {
                                                enemyPhase[idx] = 1;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // -6 pauses on the first press without repainting. A second press while paused
                    // quits to the menu with track 0.
                    if (paused == 0) {
                        paused = 1;
                        break;
                    }
                    stage = 2;
                    paused = 0;
                    playMusic(0);
                    repaint();
                    break;
                case 29:
                    // Left and right, or keys 4 and 6, toggle sound. stopMusic runs while sound is
                    // still on, and playMusic then does nothing if sound is now off, so the toggle
                    // stops or restarts the current track.
                    if (keyCode == -3 || keyCode == -4 || keyCode == 52 || keyCode == 54) {
                        stopMusic();
                        soundMuted = !soundMuted;
                        playMusic(musicTrack);
                        repaint();
                    }
                    if (keyCode == -6) {
                        // -6 keeps the new setting, writes it to the record store and returns to
                        // the stored stage.
                        saveSettings();
                        stage = scrollPos;
                        scrollPos = 0;
                        repaint();
                    }
                    if (keyCode == -7) {
                        // -7 undoes the change. It restarts or stops the music only when the value
                        // differs from the one saved on entering.
                        if (soundMuted != soundBackup) {
                            stopMusic();
                            soundMuted = soundBackup;
                            playMusic(musicTrack);
                        }
                        stage = scrollPos;
                        scrollPos = 0;
                        repaint();
                    }
                    break;
                case 60:
                    handleCommandKey(keyCode, 0);
                    break;
                // -6 or -5 skips the ending scroll to the game-over screen.
                case 99:
                    switch (keyCode) {
                        case -6:
                        case -5:
                            stage = 50;
                            repaint();
                            break;
                        default:
                            break;
                    }
                    break;
                case 150:
                    // -7 or key 1 resumes the stored stage. -2 and -1 move the cursor with wrap.
                    // -6 or -5 runs the highlighted entry, key 2 restarts the current part and key
                    // 3 returns to the menu.
                    switch (keyCode) {
                        case -7:
                            stage = scrollPos;
                            scrollPos = 0;
                            repaint();
                            break;
                        case -6:
                        case -5:
                            switch (pauseCursor) {
                                case 0:
                                    stage = scrollPos;
                                    scrollPos = 0;
                                    repaint();
                                    break;
                                case 1:
                                    // The restart entry goes back to the title, stage 188, which
                                    // resets lives, charges and timer again. The emptied sprite
                                    // arrays are filled again when level one loads.
                                    stage = 188;
                                    playerX = 140;
                                    countdown = 99;
                                    playerAction = 0;
                                    lives = 18;
                                    specialCharges = 3;
                                    samFrames = new Image[9];
                                    ninjaFrames = new Image[9];
                                    scrollPos = 0;
                                    repaint();
                                    break;
                                case 2:
                                    // Help is given 150 as its return stage, while scrollPos still
                                    // holds the combat stage for the later resume.
                                    savedState = stage;
                                    stage = 3;
                                    repaint();
                                    break;
                                case 3:
                                    stage = 2;
                                    playMusic(0);
                                    repaint();
                                    break;
                                default:
                                    break;
                            }
                            pauseCursor = 0;
                            break;
                        case -2:
                            if (pauseCursor < 3) {
                                pauseCursor += 1;
                            } else {
                                pauseCursor = 0;
                            }
                            repaint();
                            break;
                        case -1:
                            if (pauseCursor > 0) {
                                pauseCursor -= 1;
                            } else {
                                pauseCursor = 3;
                            }
                            repaint();
                            break;
                        case 49:
                            stage = scrollPos;
                            scrollPos = 0;
                            pauseCursor = 0;
                            repaint();
                            break;
                        case 50:
                            // playerX 140 is already past transitionTo's limit of 130, so
                            // restarting at a setup stage such as 9 skips the walk and goes
                            // straight to the wipe. The emptied sprite arrays are filled again by
                            // the loading stage that follows.
                            playerX = 140;
                            countdown = 99;
                            playerAction = 0;
                            if (lives < 18) {
                                lives += 1;
                            }
                            specialCharges = 3;
                            samFrames = new Image[9];
                            ninjaFrames = new Image[9];
                            scrollPos = 0;
                            pauseCursor = 0;
                            // Restarts at the stage recorded by the last loading screen. Before
                            // any level has loaded, loadTarget is still 188 and this shows the
                            // title.
                            stage = loadTarget;
                            repaint();
                            break;
                        case 51:
                            stage = 2;
                            repaint();
                            break;
                        default:
                            break;
                    }
                    break;
                case 188:
                    // -6 or -5 skips the title to the menu.
                    if (keyCode != -6 && keyCode != -5) {
                        break;
                    }
                    stage = 2;
                    firstFrame = true;
                    repaint();
                    break;
                case 189:
                    // -2 skips the intro, with the same resets as its natural end.
                    if (keyCode == -2) {
                        countdown = 99;
                        lives = 18;
                        specialCharges = 3;
                        stage = 190;
                        scrollPos = 0;
                    }
                    break;
                case 300:
                    // -2 and -1 scroll the two visible lines within 0 to length - 2.
                    if (keyCode == -2 && textLine < storyText[levelIndex].length - 2) {
                        textLine += 1;
                    }
                    if (keyCode == -1 && textLine > 0) {
                        textLine -= 1;
                    }
                    // Confirm continues by levelIndex: 0 to level two's title card (122), 1 to
                    // level three's (138) and 2 to the ending (98).
                    if (keyCode == -6 || keyCode == -5) {
                        if (levelIndex == 0) {
                            stage = 122;
                            playMusic(1);
                        }
                        if (levelIndex == 1) {
                            stage = 138;
                            playMusic(1);
                        }
                        if (levelIndex == 2) {
                            stage = 98;
                        }
                    }
                    repaint();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Player callback. At end of media it restarts the same player unless sound is muted, which
     * loops the track. Start failures are printed and ignored.
     */
    public void playerUpdate(Player source, String event, Object eventData) {
        if (!soundMuted && event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                source.start();
            } catch (Exception e) {
                System.out.println("ddd");
            }
        }
    }

    /**
     * Does nothing while muted. musicTrack starts at 10, which matches no track, so the first call
     * always counts as a change. Every call closes the player before it and creates a new player
     * from /sound/<musicId>.mid. Failures are ignored and leave the music silent.
     */
    public void playMusic(int musicId) {
        if (!soundMuted) {
            try {
                if (musicTrack != musicId || bgmPlayer != null) {
                    if (bgmPlayer != null) {
                        bgmPlayer.close();
                        bgmPlayer = null;
                    }
                    musicTrack = musicId;
                }
                bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + musicId + ".mid"), "audio/midi");
                bgmPlayer.addPlayerListener(this);
                bgmPlayer.realize();
                ((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(100);
                bgmPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the current player without closing it. It is skipped while muted, so it must run
     * before soundMuted is turned on, as the settings toggle does. With no player yet, the
     * exception is caught and printed.
     */
    public void stopMusic() {
        if (!soundMuted) {
            try {
                bgmPlayer.stop();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Stores soundMuted as one boolean in record 1 of the store named f. The record is overwritten
     * when one exists and added otherwise. Errors in either step are ignored, so a failed save
     * leaves the old value in the store.
     */
    public void saveSettings() {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundMuted);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("f", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the boolean from record 1 when the store has any record, creating the store if needed;
     * with none, soundMuted keeps false. Field initializers run before the constructor body, so
     * the loaded value is not reset afterwards and the first playMusic already sees it.
     */
    public void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("f", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                soundMuted = dis.readBoolean();
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("3" + e.toString());
        }
    }

}
