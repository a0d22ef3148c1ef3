/*
 * Runs the whole game on one fixed 240×320 canvas, driven by the small integer screenState. A
 * thread started in the constructor loops at most once every 120 ms. Each pass runs the current
 * screen's logic in run(), such as loading, level changes or intro animation, then repaints.
 * During play (screen 9), paint() does double duty: it moves the camera, runs every enemy's
 * behaviour, spawns enemies and detects the level end, and only then draws. Key and pointer input
 * arrive on the event thread; taps are turned into the same key codes that keyPressed handles.
 * Shared static state ties the parts together: screenState and prevScreenState, selection, the
 * 9-byte saveData kept in the record store "game", one MIDI Player, and the band offsets of the
 * wipe transitions.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All drawing assumes a 240×320 screen and a 240×288 play view. The thread started in the
 * constructor runs run(), while paint, keyPressed and pointerPressed are called by the platform on
 * its own thread.
 */
public final class MainGameCanvas extends Canvas implements Runnable {
   /**
    * Starts false, so the track prepared while loading stays silent until the first music prompt
    * (screen 18) or the music toggle (screen 20) turns it on. playMusic starts playback only while
    * this is true, and showNotify resumes music only while it is true.
    */
   private static boolean musicEnabled;
   /**
    * Starts true so the cloud scene (screen 16) draws its fade on entry. drawFade with a positive
    * direction clears it when its countdown ends. It is set true again when the cloud scene ends
    * and on screen 21.
    */
   private static boolean transitioning = true;
   /**
    * The run loop continues while this is true. It is cleared only by the main menu's exit item.
    */
   private boolean running = true;
   private Thread thread;
   /**
    * Set for the whole of keyPressed. While it is true, run() skips both the per-screen tick and
    * the repaint for that pass, so a key handler and the tick do not change the same screen state
    * in the same pass.
    */
   private boolean handlingKey = false;
   /**
    * Screens as the code uses them: 0 splash and loading, 3 main menu, 4 difficulty, 5 help pages,
    * 6 scrolling about text, 7 level load, 9 play, 10 and 11 pause menu and wipe-out, 14 level
    * advance, 15 animated sprite sequence, 16 cloud scene, 17 intro text, 18 music prompt, 19
    * overwrite prompt, 20 music toggle, 21 fade into 16. Most changes go through setState, but
    * play code writes 14 and 21 directly and hideNotify writes 11 directly.
    */
   public static byte screenState = 0;
   /**
    * Updated only by setState. Screens 5, 14 and 20 read it to decide where to return or whether
    * to keep music playing. The direct writes to screenState in paint and hideNotify leave it
    * unchanged.
    */
   private static byte prevScreenState = 0;
   /**
    * The highlighted item on menu screens and the page number on the help screen. On screen 0 it
    * is also used as a frame counter before the first load runs.
    */
   private static int selection = 0;
   /**
    * Frame counter for drawFade. 0 means "not started", and drawFade then initialises it from the
    * direction on its next call.
    */
   private static byte fadeCounter = 0;
   /**
    * Used only by drawFade's two-way fade: 0 while darkening up to 20, then 1 while counting back
    * down.
    */
   protected static byte fadePhase = 0;
   /**
    * Seven entries. Their count sets the wrap-around of main menu navigation and of the prev/next
    * labels in drawMenu, and their indices match menuTextOffsets and menuTextWidths.
    */
   private String[] mainMenuItems = new String[]{"新游戏", "继续游戏", "难度设置", "音乐设置", "帮助", "关于", "退出游戏"};
   /**
    * Four entries, indexed by selection on screen 11. Index 0 resumes, 1 opens help, 2 opens the
    * music toggle and 3 starts the wipe back to the main menu.
    */
   private String[] pauseMenuItems = new String[]{"返回游戏", "帮助菜单", "音乐设置", "回主菜单"};
   /**
    * Created on the first visit to screen 7 and then reused for every level.
    */
   private static GameWorld world;
   /**
    * True for a new game. Screen 7 then plays the intro (screen 17) before play; for a continued
    * game it is false and play starts directly.
    */
   static boolean restartRequested;
   private Font font;
   /**
    * Set by loadRecord: true when no record store exists yet. While true, main menu navigation
    * skips item 1, and menus returning to screen 3 highlight item 0 instead of 1.
    */
   static boolean firstRun;
   /**
    * Set by drawMenu once the last title piece stops. The main menu ignores every key until then.
    */
   private static boolean menuReady;
   /**
    * The persisted 9-byte record. Index 8 is the difficulty: -1, 0 or 1, chosen on screen 4 as its
    * first, second and third option. Many timers are scaled by it, e.g. 2500 - 700 * d ms. When no
    * save exists, loadRecord fills defaults: index 0 is 1, index 5 is 5, index 6 is 3 and the rest
    * are 0.
    */
   static byte[] saveData = new byte[9];
   /**
    * The single MIDI player. playMusic reuses it when it is not null, so callers that switch
    * tracks call stopMusic first to null it.
    */
   private static Player player;
   /**
    * Track names looked up by playMusic as /res/<name>.mid. Index 0 is used on menus, 1 for the
    * intro, 2 + gameRank during each level and 8 in the cloud scene.
    */
   private String[] midiNames = new String[]{"menu", "briefing", "M1", "M2", "M3", "M4", "M5", "over", "clear"};
   /**
    * A copy of saveData[8] that survives loadRecord. "Continue" reloads the record, which
    * overwrites index 8, and then puts this value back so the difficulty picked in the menu wins.
    */
   private static byte savedDifficulty;
   static boolean pendingExit;
   static boolean fadeInDone;
   static boolean fadeOutDone;
   private static int pointerX;
   private static int pointerY;
   /**
    * Tap rectangles {x, y, width, height} grouped by screen. Group 0 is the main menu (up,
    * confirm, down), 1 the difficulty screen (three options, confirm, back), 2 the music toggle
    * (two options, confirm, back), 3 help (previous, next, back), 4 the two soft keys and 5 the
    * four pause items.
    */
   private short[][][] buttonRects = new short[][][]{{{90, 245, 20, 20}, {9, 263, 70, 15}, {90, 275, 20, 20}}, {{105, 128, 30, 15}, {105, 151, 30, 15}, {105, 177, 30, 15}, {0, 300, 30, 20}, {210, 300, 30, 20}}, {{105, 132, 40, 15}, {105, 171, 40, 15}, {0, 300, 30, 20}, {210, 300, 30, 20}}, {{99, 273, 15, 10}, {122, 273, 15, 10}, {210, 300, 30, 20}}, {{0, 300, 30, 20}, {210, 300, 30, 20}}, {{100, 125, 40, 15}, {100, 144, 40, 15}, {100, 165, 40, 15}, {100, 185, 40, 15}}};
   /**
    * The index returned by the last findButton call, or -1 when no rectangle matched.
    */
   private static short pressedButton;
   /**
    * The key code synthesised by the last tap during play, so pointerReleased can release that
    * same key.
    */
   private static byte lastKey;
   static int counter;
   /**
    * Frames spent in stage 0 of the screen-15 sequence. Once it passes 12, the sequence moves to
    * stage 1.
    */
   private static byte creditStep;
   /**
    * Row index into the
    * spriteIds/spriteAnim/spriteFrame/spriteFrameIdx/spriteX/spriteY/spriteActive tables for
    * screen 15. Stages run 0, 1, 2 in order.
    */
   private static byte creditStage;
   /**
    * Per stage, the entity id of each sprite, used as the first index into ActionTable.animFrames
    * and frameParts. Stage 0 has three sprites, stage 1 six and stage 2 thirteen.
    */
   private static byte[][] spriteIds = new byte[][]{{(byte)0, (byte)1, (byte)2}, {(byte)4, (byte)4, (byte)4, (byte)4, (byte)4, (byte)4}, {(byte)4, (byte)4, (byte)4, (byte)4, (byte)4, (byte)4, (byte)3, (byte)3, (byte)3, (byte)3, (byte)3, (byte)3, (byte)3}};
   /**
    * Animation index per sprite. In stage 1 each sprite switches from 0 to 1 once its first
    * animation has played through.
    */
   private static byte[][] spriteAnim = new byte[][]{{(byte)0, (byte)0, (byte)0}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0}, {(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0}};
   /**
    * The frame value last read from ActionTable.animFrames for each sprite. It indexes frameParts
    * when the sprite is drawn.
    */
   private static byte[][] spriteFrame = new byte[][]{{(byte)0, (byte)0, (byte)0}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0}};
   /**
    * Position within each sprite's animFrames sequence. It wraps to 0 past the end, which is also
    * when stage changes are triggered.
    */
   private static byte[][] spriteFrameIdx = new byte[][]{{(byte)0, (byte)0, (byte)0}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0}};
   /**
    * Horizontal margin that centres a 176-pixel-wide area on the 240-pixel screen: (240 - 176) / 2
    * = 32. The cloud scene and several sprite positions add it.
    */
   private static short offsetX = 32;
   /**
    * Screen-15 x positions. Stage 2 entries 6 to 12 start at 0 and are randomised by initSprites.
    */
   private static int[][] spriteX = new int[][]{{5, 60, 40}, {88 + offsetX, 56 + offsetX, 136 + offsetX, 128 + offsetX, 32 + offsetX, 48 + offsetX}, {88 + offsetX, 56 + offsetX, 136 + offsetX, 128 + offsetX, 32 + offsetX, 48 + offsetX, 0, 0, 0, 0, 0, 0, 0}};
   /**
    * Vertical margin that centres a 208-pixel-high area on the 320-pixel screen: (320 - 208) / 2 =
    * 56.
    */
   private static short offsetY = 56;
   private static int[][] spriteY = new int[][]{{160, 160, 160}, {72 + offsetY, 160 + offsetY, 48 + offsetY, 128 + offsetY, 96 + offsetY, 32 + offsetY}, {72 + offsetY, 160 + offsetY, 48 + offsetY, 128 + offsetY, 96 + offsetY, 32 + offsetY, 0, 0, 0, 0, 0, 0, 0}};
   /**
    * Which screen-15 sprites are drawn and animated. Stages 1 and 2 start mostly off, and each
    * sprite switches on the next one as it animates.
    */
   private static boolean[][] spriteActive = new boolean[][]{{true, true, true}, {false, false, false, false, false, false}, {true, true, true, true, true, true, false, false, false, false, false, false, false}};
   /**
    * Set when the last stage-2 sprite finishes its animation. paint then returns to the main menu.
    */
   private static boolean creditsDone;
   /**
    * Six lines for the typewriter on screen 17, shown two per page, so pages 0 to 2. The last line
    * is only spaces.
    */
   private String[] introText = new String[]{"公元2066年，地球遭到", "不知名生物的大举入侵，", "人类防线一溃千里。危", "在旦夕之刻，一艘神秘", "的飞船驶近地球……", "      "};
   /**
    * Typewriter page. Lines are indexed as textPage * 2 + textLine.
    */
   private byte textPage;
   /**
    * Line within the page, 0 or 1. Lines before it are drawn whole.
    */
   private byte textLine;
   /**
    * Characters of the current line revealed so far. Each is granted a wide-glyph width of clip.
    */
   private byte textChar;
   /**
    * Frame counter that lets textChar grow only every second frame.
    */
   private int textTick;
   /**
    * Intro scene index, 0 or 1. It selects the row of animSets and the other anim tables, and
    * reaches 1 once the last text line has been typed.
    */
   private int textState;
   /**
    * Parity counter for the white flash in stage 2 of screen 15.
    */
   private short animTick;
   /**
    * Entity ids for the two intro scenes, two entities each. Entity 47 is drawn twice, 176 pixels
    * apart, so its scrolling copy tiles.
    */
   private byte[][] animSets = new byte[][]{{(byte)42, (byte)47}, {(byte)46, (byte)45}};
   /**
    * Animation index per intro entity. run() switches scene 1's second entity to animation 1 when
    * it lands, and the end of that animation starts play.
    */
   private byte[][] animIdx = new byte[][]{{(byte)0, (byte)0}, {(byte)0, (byte)0}};
   /**
    * Position within each intro entity's ActionTable.frames sequence, advanced once per run()
    * pass.
    */
   private byte[][] animFrame = new byte[][]{{(byte)0, (byte)0}, {(byte)0, (byte)0}};
   /**
    * The frame value currently shown for each intro entity, read from ActionTable.frames.
    */
   private byte[][] animValue = new byte[][]{{(byte)0, (byte)0}, {(byte)0, (byte)0}};
   private int[][] animX = new int[][]{{65, 0}, {38 + offsetX, 160 + offsetX}};
   private int[][] animY = new int[][]{{35, 75}, {40 + offsetY, 20 + offsetY}};
   /**
    * Pass counter for scene 0 of the intro, so the scrolling entity moves one pixel every second
    * pass.
    */
   private int scrollTick;
   /**
    * Seven stars as flat x, y pairs drawn as single pixels in intro scene 0.
    */
   private short[] starPositions = new short[]{(short)10, (short)10, (short)20, (short)30, (short)15, (short)120, (short)100, (short)15, (short)120, (short)60, (short)150, (short)20, (short)180, (short)70};
   /**
    * Flat x, y pairs for the five title pieces in drawMenu. The start values are chosen so pieces
    * 3 and 4 hit their exact stop positions, 7 and 10, after whole steps.
    */
   private static short[] menuSpritePos = new short[]{(short)0, (short)10, (short)0, (short)150, (short)-173, (short)6, (short)187, (short)7, (short)-80, (short)62};
   /**
    * Only pieces 0 and 1 show at first. When piece 1 has left the screen, pieces 2 and 3 replace
    * them, and piece 4 appears when piece 3 stops.
    */
   private static boolean[] menuSpriteVisible = new boolean[]{true, true, false, false, false};
   private static boolean[] menuSpriteMoving = new boolean[]{true, true, true, true, true};
   /**
    * Image index in SpriteAssets.images for each title piece.
    */
   private static byte[] menuSpriteImages = new byte[]{(byte)5, (byte)6, (byte)2, (byte)3, (byte)4};
   /**
    * Start x of each main menu label inside the label strip, image 19. Indexed like mainMenuItems.
    */
   private short[] menuTextOffsets = new short[]{(short)0, (short)40, (short)92, (short)146, (short)197, (short)224, (short)247};
   /**
    * Pixel width of each main menu label in the strip. drawMenu centres each label inside a
    * 52-pixel slot.
    */
   private byte[] menuTextWidths = new byte[]{40, 52, 54, 51, 27, 23, 52};
   /**
    * Cycles 0 to 5 on screen 16. Values 0 to 2 raise image 14 by one pixel, and its parity picks
    * image 15 or 16.
    */
   private byte blinkFrame;
   /**
    * Frames spent on screen 16. At 230 frames, at least 27.6 s at 120 ms per frame, the scene ends
    * on its own.
    */
   private short introTimer;
   /**
    * Scroll offsets of the three cloud layers. They advance 2, 4 and 8 pixels per frame and wrap
    * at 176, the width of the scene.
    */
   private int[] cloudOffsets = new int[]{0, 0, 0};
   /**
    * Help text shown ten lines per page on screen 5. The page count is derived from its length
    * each time the screen is painted.
    */
   private static String[] helpLines = new String[]{"\u5e2e\u52a9", "\u6e38\u620f\u80cc\u666f",
         "\u5916\u661f\u4eba\u5927\u4e3e\u8fdb\u653b,\u672a\u6765\u6218",
         "\u58eb-\u9b42\u6597\u7f57\u7a7f\u8d8a\u65f6\u95f4\u524d\u6765",
         "\u62ef\u6551\u4eba\u7c7b\uff01\u4f7f\u75284\u79cd\u8d85\u5f3a",
         "\u6b66\u5668\u5bf9\u6297\u5916\u661f\u4eba\u7a81\u51fb\u961f",
         "\u751f\u5316\u519b\uff0c\u53d8\u5f02\u6606\u866b\uff0c\u673a\u5668",
         "\u519b\u56e2\u7b49\u8d85\u8fc720\u79cd\u7684\u654c\u4eba\uff01", "\u64cd\u4f5c\u8bf4\u660e",
         "\u5de6\u53f3\u65b9\u5411\u952e\u62164,6\uff1a", "\u5de6\u53f3\u8fd0\u52a8",
         "\u4e2d\u95f4\u786e\u8ba4\u952e\u62165\uff1a", "\u8df3\u8dc3", "\u4e0b\u65b9\u5411\u952e\u62168\uff1a",
         "\u5367\u5012", "\u4e0a\u65b9\u5411\u952e\u62162\uff1a", "\u5411\u4e0a\u5c04\u51fb",
         "\u5367\u5012\u65f6\u6309\u786e\u8ba4\u952e\u62165\uff1a", "\u4e0b\u8df3",
         "1\uff1a\u5411\u5de6\u4e0a\u65b9\u5c04\u51fb", "3\uff1a\u5411\u53f3\u4e0a\u65b9\u5c04\u51fb",
         "7\uff1a\u5411\u5de6\u4e0b\u65b9\u5c04\u51fb", "9\uff1a\u5411\u53f3\u4e0b\u65b9\u5c04\u51fb",
         "*\u952e\u548c#\u952e\uff1a", "\u5207\u6362\u6b66\u5668",
         "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u83dc\u5355", "\u653b\u7565\u8981\u70b9",
         "\u5173\u5e951\u5de8\u9f99\u67092\u79cd\u653b\u51fb\u65b9",
         "\u5f0f\uff1a3\u8fde\u76f4\u7ebf\u5f39\u548c\u5355\u53d1\u8ffd",
         "\u8e2a\u5f39.\u56e0\u4e3a\u53ea\u6709\u653b\u51fb\u9f99\u53e3",
         "\u624d\u80fd\u5bf9\u5176\u9020\u6210\u4f24\u5bb3\uff0c\u666e",
         "\u901a\u673a\u67aa\u7684\u7ad9\u7acb\u653b\u51fb\u53ea\u5728",
         "\u5b83\u653b\u51fb\u7684\u77ac\u95f4\u53ef\u4ee5\u547d\u4e2d",
         "\u591a\u4f7f\u7528\u8df3\u8dc3\u653b\u51fb\u662f\u7834", "\u5173\u7684\u826f\u65b9\u3002",
         "\u5173\u5e952 \u673a\u5668\u87b3\u8782\u67093\u79cd\u653b\u51fb",
         "\u65b9\u5f0f\uff1a\u9570\u5200\u5200\u5149\uff0c\u6d41\u661f\u5bfc",
         "\u5f39\u53e3\u90e8\u673a\u67aa\u3002\u5b83\u653e\u6d41\u661f\u5bfc",
         "\u5f39\u65f6\u7834\u7efd\u975e\u5e38\u5927\uff0c\u4e3a\u653b\u51fb",
         "\u7684\u6700\u597d\u65f6\u673a\u3002", "\u5173\u5e953 \u53d8\u5f62\u5b88\u536b\u67092\u79cd\u653b\u51fb",
         "\u65b9\u5f0f\uff1a\u683c\u6797\u673a\u67aa\uff0c\u98de\u884c\u649e",
         "\u51fb.\u8010\u5fc3\u8db4\u4e0b\u8eb2\u907f\u683c\u6797\u673a",
         "\u67aa\uff0c\u5728\u5b83\u98de\u884c\u65f6\u8fb9\u8df3\u8dc3",
         "\u8eb2\u907f\u8fb9\u7ed9\u4e88\u91cd\u521b\u3002",
         "\u5173\u5e954 \u5c71\u9876\u5de8\u4eba\u7684\u653b\u51fb\u65b9\u5f0f",
         "\u67093\u79cd\uff1a\u773c\u775b\u6fc0\u5149\uff0c\u6254\u77f3\u5934",
         "\u62f3\u653b\u51fb\u3002\u540e\u671f\u4f1a\u8fdb\u5165\u66b4\u8d70",
         "\u72b6\u6001\u4e00\u8fb9\u53d1\u6fc0\u5149\u4e00\u8fb9\u6254\u77f3",
         "\u5934\u3002\u7ec6\u5fc3\u8eb2\u907f\uff0c\u6293\u4f4f\u53d1\u6fc0",
         "\u5149\u7684\u7a7a\u9699\u5bf9\u5b83\u7684\u773c\u775b\u8fdb\u653b",
         "\u5427\u3002\u6700\u7ec8\u5173\u5e95 \u5916\u661f\u9996\u8111",
         "\u8eb2\u907f\u5b83\u7684\u8fde\u7eed\u8ffd\u8e2a\u653b\u51fb",
         "\u8981\u4e0d\u505c\u79fb\u52a8\uff0c\u800c\u78b0\u52303",
         "\u65b9\u5411\u706b\u7130\u53c8\u8981\u505c\u5728\u5b89\u5168",
         "\u7684\u5730\u533a\u4e0d\u52a8\u624d\u884c\u3002\u6293\u4f4f",
         "\u5b83\u653e\u7206\u7834\u7684\u65f6\u673a\u53cd\u51fb\u3002",
         "\u540e\u671f\u7684\u843d\u77f3\u96e8\u9760\u6781\u9ad8\u7684",
         "\u53cd\u5e94\u529b\u53ef\u8eb2\u8fc7\u3002\u80dc\u5229\u5c31", "\u5728\u773c\u524d\u4e86\uff01"};
   /**
    * Computed in paint as (lines - 1) / 10 + 1 and used by the help screen's key handler to wrap
    * pages. It stays 0 until the help screen has been painted once.
    */
   private int helpPageCount;
   /**
    * Height of each wipe band. 320 / 16 gives the 20 bands stored in lineCount.
    */
   private static int lineHeight = 16;
   static int lineCount;
   /**
    * Index of the band the wipe is working on. The forward wipe counts it up to lineCount, and the
    * reverse wipe counts it down from lineCount - 1 until it goes below 0.
    */
   static int scrollProgress;
   /**
    * 1 for the closing wipe drawn by drawTransition, 0 for the opening wipe drawn inline in the
    * play screen.
    */
   private static int transitionType;
   /**
    * The current height of each band. Assigning lineCount inside the array size sets it to 20
    * during class setup.
    */
   private static int[] transitionOffsets = new int[lineCount = 320 / lineHeight];
   /**
    * Keeps a second startTransition or startReverseTransition from resetting a wipe in progress.
    * Each wipe clears it when it finishes.
    */
   private static boolean transitionActive = false;
   /**
    * Filled from /res/l1 by loadResources, in the order the stream stores them.
    */
   private static String[] labels;
   private static int[] labelCodes;
   private static String[] helpTitles;
   private static String[] aboutTexts;
   private static String[] extraStrings;
   /**
    * Replaces aboutTexts[0] after loading. The two-character marker "/r" inside it marks forced
    * line breaks on the about screen.
    */
   private String contactInfo = "示例-中国地区发行商/r网址:/rwww.publisher.example/r客服电话：/r000-00000000-000/r客服邮箱：/rsupport@publisher.example";
   private static byte aboutState;
   /**
    * System plain small font. It is used only to measure about-screen text while splitting it into
    * lines no wider than 160 pixels.
    */
   private static Font smallFont = Font.getFont(0, 0, 8);
   /**
    * Index of the first about line to draw: aboutScrollY / lineSpacing.
    */
   private static int aboutLine;
   /**
    * About-screen scroll in pixels, moved in steps of 10.
    */
   private static int aboutScrollY;
   /**
    * Character offsets where each about line starts, plus a final entry equal to the text length,
    * so line k spans entries k to k + 1.
    */
   private static Vector aboutLineStarts;
   /**
    * Pixel step between about lines. It also converts aboutScrollY into aboutLine.
    */
   private static byte lineSpacing = 20;

   static {
      String[] softKeyLabels = new String[]{"确定", "取消"};
   }

   /**
    * Loads the string tables first, because entering screen 6 later needs aboutTexts. It then
    * enters screen 0, which loads splash image 0, and starts the loop thread. The font is system
    * bold small. initSprites uses GameWorld.random, so that generator must exist by this point.
    */
   public MainGameCanvas() {
      this.loadResources();
      this.setState((byte)0);
      this.setFullScreenMode(true);
      this.thread = new Thread(this);
      this.thread.start();
      this.font = Font.getFont(0, 1, 8);
      this.font.charWidth('宽');
      initSprites();
   }

   /**
    * One pass per frame. The per-screen tick runs unless a key is being handled, then repaint plus
    * serviceRepaints makes paint finish before the frame time is measured.
    */
   public final void run() {
      while(this.running) {
         // Frame start time, used at the end of the pass to pad the frame out to 120 ms.
         long frameStart = System.currentTimeMillis();
         Runtime.getRuntime().freeMemory();
         if (!this.handlingKey) {
            MainGameCanvas self = this;
            switch (screenState) {
               case 0:
                  // On screen 0, selection is a frame counter. Loading starts on the eleventh pass
                  // (selection becomes 11), about 1.3 s after start, so the splash image shows
                  // first. setState(18) then resets selection to 0, so this block runs once.
                  if (++selection > 10) {
                     // The updateProgress calls between load steps mark progress. Only the last
                     // call passes true.
                     TileMap.updateProgress(false);
                     SpriteAssets.loadLevelData("/res/mapedit.init.bin");
                     SpriteAssets.loadMenuImage();
                     TileMap.updateProgress(false);
                     // Allocated only once, with one slot per sprite definition, so a repeated
                     // load keeps existing tile images.
                     if (TileMap.tileImages == null) {
                        TileMap.tileImages = new Image[ActionTable.spriteDefs.length];
                     }

                     TileMap.updateProgress(false);
                     SpriteAssets.loadMenuImage();
                     TileMap.updateProgress(false);
                     SpriteAssets.loadImage((byte)1);
                     SpriteAssets.loadImage((byte)19);
                     SpriteAssets.loadImage((byte)2);
                     SpriteAssets.loadImage((byte)3);
                     SpriteAssets.loadImage((byte)4);
                     SpriteAssets.loadImage((byte)5);
                     SpriteAssets.loadImage((byte)6);
                     TileMap.updateProgress(false);
                     SpriteAssets.loadImage((byte)24);
                     SpriteAssets.loadImage((byte)25);
                     TileMap.updateProgress(false);
                     // Prepares the menu track to loop forever. musicEnabled is still false here,
                     // so it stays silent until the music prompt starts it.
                     self.playMusic(0, -1);
                     TileMap.updateProgress(true);
                     self.setState((byte)18);
                     // Reads the save before any menu shows, which sets firstRun and saveData.
                     // savedDifficulty then copies the stored difficulty.
                     self.loadRecord();
                     savedDifficulty = saveData[8];
                  }
                  break;
               // Level loading runs on this thread. repaint first shows the empty screen-7 paint.
               // A new game then goes to the intro with the intro track played once. A continued
               // game opens the play screen with the reverse wipe and the level track 2 + gameRank
               // looping.
               case 7:
                  self.repaint();
                  if (world == null) {
                     world = new GameWorld(self);
                  }

                  world.startLevel();
                  if (restartRequested) {
                     self.setState((byte)17);
                     stopMusic();
                     self.playMusic(1, 1);
                     SpriteAssets.dataCount = 0;
                     break;
                  }

                  startReverseTransition();
                  self.setState((byte)9);
                  stopMusic();
                  self.playMusic(2 + world.gameRank, -1);
                  SpriteAssets.dataCount = 0;
                  break;
               // Waits for the closing wipe to cover the screen before releasing the level. Level
               // images are freed by rank: ranks 0 to 2 use image 7 + rank, rank 3 uses 10 and
               // rank 4 uses 12. Images 7 and 8 are also freed. The record is saved and menu music
               // resumes only if enabled.
               case 10:
                  if (scrollProgress >= lineCount) {
                     world.releaseLevel();
                     SpriteAssets.unloadMapImages();
                     if (world.gameRank <= 2) {
                        SpriteAssets.unloadImage((byte)(7 + world.gameRank));
                     } else if (world.gameRank == 3) {
                        SpriteAssets.unloadImage((byte)10);
                     } else if (world.gameRank == 4) {
                        SpriteAssets.unloadImage((byte)12);
                     }

                     SpriteAssets.unloadImage((byte)7);
                     SpriteAssets.unloadImage((byte)8);
                     saveRecord();
                     stopMusic();
                     if (musicEnabled) {
                        self.playMusic(0, -1);
                     }

                     self.setState((byte)3);
                  }
                  break;
               // The pause menu's return-to-menu item starts the closing wipe, and paint advances
               // it. Once scrollProgress reaches lineCount, the level is released and saved and
               // the main menu opens on item 1, since a save now exists.
               case 11:
                  if (scrollProgress >= lineCount) {
                     world.releaseLevel();
                     SpriteAssets.unloadMapImages();
                     if (world.gameRank <= 2) {
                        SpriteAssets.unloadImage((byte)(7 + world.gameRank));
                     } else if (world.gameRank == 3) {
                        SpriteAssets.unloadImage((byte)10);
                     } else if (world.gameRank == 4) {
                        SpriteAssets.unloadImage((byte)12);
                     }

                     saveRecord();
                     firstRun = false;
                     stopMusic();
                     if (musicEnabled) {
                        self.playMusic(0, -1);
                     }

                     self.setState((byte)3);
                     selection = 1;
                  }
                  break;
               // Level advance. It is entered directly from play (prevScreenState still the one
               // before play) or from the cloud scene via setState (prevScreenState 16). Only the
               // cloud scene has already restarted the menu track, which is why music stops only
               // in the other case.
               case 14:
                  restartRequested = false;
                  if (prevScreenState != 16) {
                     stopMusic();
                  }

                  if (world.gameRank <= 2) {
                     SpriteAssets.unloadImage((byte)(7 + world.gameRank));
                  } else if (world.gameRank == 3) {
                     SpriteAssets.unloadImage((byte)10);
                  } else if (world.gameRank == 4) {
                     SpriteAssets.unloadImage((byte)12);
                  }

                  // After the increment, reaching ActionTable.levelCount means the last level is
                  // done: progress is saved with true, the menu opens and gameRank goes back to 0.
                  // Otherwise progress is saved with false and screen 7 loads the next level.
                  world.gameRank++;
                  if (world.gameRank >= ActionTable.levelCount) {
                     world.releaseLevel();
                     world.saveProgress(true);
                     saveRecord();
                     SpriteAssets.unloadMapImages();
                     // Drops the per-level tables so the next level's load can replace them.
                     ActionTable.levelData = null;
                     TileMap.tileTypes = null;
                     TileMap.tileLayer = null;
                     TileMap.collisionMap = null;
                     self.setState((byte)3);
                     selection = 1;
                     world.gameRank = 0;
                     System.gc();
                     break;
                  }

                  Runtime.getRuntime().freeMemory();
                  world.releaseLevel();
                  world.saveProgress(false);
                  saveRecord();
                  SpriteAssets.unloadMapImages();
                  ActionTable.levelData = null;
                  TileMap.tileTypes = null;
                  TileMap.tileLayer = null;
                  TileMap.collisionMap = null;
                  Runtime.getRuntime().freeMemory();
                  self.setState((byte)7);
                  System.gc();
                  break;
               // Cloud scene tick. blinkFrame cycles 0 to 5 and introTimer counts up. At 230 the
               // scene ends exactly as the right soft key ends it: the menu track is started if
               // enabled, the scene's seven images are freed and screen 14 advances the level.
               case 16:
                  ++self.blinkFrame;
                  ++self.introTimer;
                  if (self.blinkFrame >= 6) {
                     self.blinkFrame = 0;
                  }

                  if (self.introTimer >= 230) {
                     self.blinkFrame = 0;
                     stopMusic();
                     transitioning = true;
                     self.blinkFrame = 0;
                     if (musicEnabled) {
                        self.playMusic(0, -1);
                     }

                     self.setState((byte)14);
                     SpriteAssets.unloadImage((byte)14);
                     SpriteAssets.unloadImage((byte)20);
                     SpriteAssets.unloadImage((byte)21);
                     SpriteAssets.unloadImage((byte)22);
                     SpriteAssets.unloadImage((byte)23);
                     SpriteAssets.unloadImage((byte)15);
                     SpriteAssets.unloadImage((byte)16);
                     System.gc();
                  }

                  // Each layer wraps at 176. Paint draws a second copy 176 pixels to the left, so
                  // the wrap does not show.
                  self.cloudOffsets[0] += 2;
                  self.cloudOffsets[1] += 4;
                  self.cloudOffsets[2] += 8;
                  if (self.cloudOffsets[0] >= 176) {
                     self.cloudOffsets[0] = 0;
                  }

                  if (self.cloudOffsets[1] >= 176) {
                     self.cloudOffsets[1] = 0;
                  }

                  if (self.cloudOffsets[2] >= 176) {
                     self.cloudOffsets[2] = 0;
                  }
                  break;
               // Intro tick. In scene 0, entity [0][1] scrolls left one pixel every second pass
               // and wraps at -176, where its second copy takes over. In scene 1, entity [1][1]
               // moves 3 pixels left and 3 down per pass until its y reaches offsetY + 100 = 156,
               // then switches to animation 1.
               case 17:
                  if (self.textState == 0) {
                     if (self.scrollTick++ % 2 == 0) {
                        self.animX[0][1]--;
                     }

                     if (self.scrollTick >= Integer.MAX_VALUE) {
                        self.scrollTick = 0;
                     }

                     if (self.animX[0][1] <= -176) {
                        self.animX[0][1] = 0;
                     }
                  } else if (self.textState == 1 && self.animIdx[1][1] == 0) {
                     self.animX[1][1] -= 3;
                     self.animY[1][1] += 3;
                     if (self.animY[1][1] >= offsetY + 100) {
                        self.animIdx[1][1] = 1;
                        self.animValue[1][1] = 0;
                     }
                  }

                  // Advances every entity of the current scene by one frame. When a frame index
                  // runs past its sequence, it restarts at 0. In scene 1, the end of animation 1
                  // starts play just as the skip key does, with level track 2 looping.
                  for(int i = 0; i < self.animSets[self.textState].length; ++i) {
                     if (self.animFrame[self.textState][i] >= ActionTable.frames[self.animSets[self.textState][i]][self.animIdx[self.textState][i]].length) {
                        self.animFrame[self.textState][i] = 0;
                        self.animValue[self.textState][i] = ActionTable.frames[self.animSets[self.textState][i]][self.animIdx[self.textState][i]][self.animFrame[self.textState][i]];
                        if (self.textState == 1 && self.animIdx[1][i] == 1) {
                           startReverseTransition();
                           self.setState((byte)9);
                           stopMusic();
                           self.playMusic(2, -1);
                           self.resetAnim();
                        }
                     } else {
                        self.animValue[self.textState][i] = ActionTable.frames[self.animSets[self.textState][i]][self.animIdx[self.textState][i]][self.animFrame[self.textState][i]];
                     }

                     byte[] frames = self.animFrame[self.textState];
                     frames[i] = (byte)(frames[i] + 1);
                  }
                  break;
               default:
                  break;
            }

            this.repaint();
            this.serviceRepaints();
         }

         long frameEnd;
         // Caps the loop at one frame per 120 ms.
         if ((frameEnd = System.currentTimeMillis()) - frameStart < 120L) {
            try {
               Thread.sleep(120L - (frameEnd - frameStart));
            } catch (InterruptedException e) {
            }
         }

         System.currentTimeMillis();
      }

   }

   /**
    * Does the resource work needed on entering a screen, then applies the selection rule and
    * records the previous screen. Because of that rule, callers that want a particular highlight
    * set selection after calling this, or before it for screens 4 and 20.
    */
   private void setState(byte state) {
      switch (state) {
         case 0:
            SpriteAssets.loadImage((byte)0);
            break;
         // Entering the main menu frees the splash and any level images, clears the queued sprites
         // and loads the menu artwork.
         case 3:
            SpriteAssets.unloadImage((byte)0);
            SpriteAssets.unloadMapImages();
            SpriteAssets.clearSprites();
            SpriteAssets.loadImage((byte)1);
            SpriteAssets.loadImage((byte)19);
            SpriteAssets.loadImage((byte)2);
            SpriteAssets.loadImage((byte)3);
            SpriteAssets.loadImage((byte)4);
            SpriteAssets.loadImage((byte)26);
            SpriteAssets.loadImage((byte)27);
            SpriteAssets.loadImage((byte)28);
            break;
         // Splits the about text into lines once, on entry. The resulting offsets drive both
         // scrolling and drawing.
         case 6: {
            aboutState = 0;
            String[] texts = aboutTexts;
            aboutScrollY = 0;
            aboutLineStarts = new Vector();
            aboutLineStarts.addElement(new Integer(0));
            int lineStart = 0;

            // Splits the about text at "/r" markers and wherever a line grows wider than 160 pixels.
            for(int i = 0; i < texts[0].length(); ++i) {
               // At a "/r" marker at index i, the next line starts at i + 2. The loop also skips
               // the 'r', so the width check restarts after the marker.
               if (texts[0].charAt(i) == '/' && texts[0].charAt(i + 1) == 'r') {
                  aboutLineStarts.addElement(new Integer(i + 2));
                  ++i;
                  lineStart = i + 1;
               } else if (smallFont.stringWidth(texts[0].substring(lineStart, i)) > 160) {
                  aboutLineStarts.addElement(new Integer(i));
                  lineStart = i;
               }
            }

            // Sentinel end offset, so the last line also has an end entry.
            aboutLineStarts.addElement(new Integer(texts[0].length()));
            aboutLine = 0;
            break;
         }
         case 7:
            TileMap.repaintCount = 1;
            break;
         case 10:
            TileMap.repaintCount = 0;
            break;
         default:
            break;
      }

      // Entering the pause menu highlights item 1. Screens 4 and 20 keep the selection their
      // caller preset, and every other screen starts at 0.
      if (state == 11) {
         selection = 1;
      } else if (state != 4 && state != 20) {
         selection = 0;
      }

      // Recorded even when the new state equals the current one, so a repeated setState loses the
      // older previous screen.
      prevScreenState = screenState;
      screenState = state;
   }

   /**
    * Returns the index of the first rectangle containing the point. The test is strict, so edge
    * pixels miss: rectangle {90, 245, 20, 20} accepts x 91 to 109 and y 246 to 264. It returns -1
    * when nothing matches.
    */
   private static final short findButton(short[][] rects, int x, int y) {
      for(short i = 0; i < rects.length; ++i) {
         if (x > rects[i][0] && x < rects[i][0] + rects[i][2] && y > rects[i][1] && y < rects[i][1] + rects[i][3]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Turns a tap into the key code keyPressed already handles for the current screen, so touch and
    * keys share one path. On list screens, a tap on the highlighted item confirms it and a tap on
    * another item only moves the highlight.
    */
   protected final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      switch (screenState) {
         case 3:
            // Main menu rectangles: 0 acts as up, 1 as select, 2 as down.
            if ((pressedButton = findButton(this.buttonRects[0], pointerX, pointerY)) >= 0) {
               if (pressedButton == 1) {
                  this.keyPressed(-5);
                  return;
               }

               if (pressedButton == 0) {
                  this.keyPressed(-1);
                  return;
               }

               if (pressedButton == 2) {
                  this.keyPressed(-2);
                  return;
               }
            }
            break;
         case 4:
            // Items 0 to 2 are the difficulty options, 3 confirms and 4 goes back.
            if ((pressedButton = findButton(this.buttonRects[1], pointerX, pointerY)) >= 0) {
               if (pressedButton == selection) {
                  this.keyPressed(-5);
                  return;
               }

               if (pressedButton <= 2) {
                  selection = pressedButton;
                  return;
               }

               if (pressedButton == 3) {
                  this.keyPressed(-5);
                  return;
               }

               if (pressedButton == 4) {
                  this.keyPressed(-7);
                  return;
               }
            }
            break;
         case 5:
            // Help: 0 is previous page, 1 next page, 2 back.
            if ((pressedButton = findButton(this.buttonRects[3], pointerX, pointerY)) >= 0) {
               if (pressedButton == 0) {
                  this.keyPressed(-3);
                  return;
               }

               if (pressedButton == 1) {
                  this.keyPressed(-4);
                  return;
               }

               if (pressedButton == 2) {
                  this.keyPressed(-7);
                  return;
               }
            }
            break;
         case 6:
         case 16:
         case 17:
         case 18:
         case 19:
            // These screens only need the two soft keys: rectangle 0 acts as the left soft key,
            // rectangle 1 as the right.
            if ((pressedButton = findButton(this.buttonRects[4], pointerX, pointerY)) == 0) {
               this.keyPressed(-6);
               return;
            }

            if (pressedButton == 1) {
               this.keyPressed(-7);
               return;
            }
            break;
         // During play, taps are compared with the hero in world coordinates (tap plus camera).
         // The code treats the hero's x as the horizontal centre and y as the bottom of a
         // frameWidth × frameHeight box. The first matching region wins, so the checks run in a
         // fixed order: beside, above, below, on the body, then fixed screen spots and diagonals.
         case 9:
            // Right of the hero and level with the body acts as right.
            if (pointerX + TileMap.cameraX > GameWorld.player.x + GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY > GameWorld.player.y - GameWorld.player.frameHeight && pointerY + TileMap.cameraY < GameWorld.player.y) {
               lastKey = -4;
               this.keyPressed(-4);
               return;
            }

            if (pointerX + TileMap.cameraX < GameWorld.player.x - GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY > GameWorld.player.y - GameWorld.player.frameHeight && pointerY + TileMap.cameraY < GameWorld.player.y) {
               lastKey = -3;
               this.keyPressed(-3);
               return;
            }

            // Straight above the body acts as up.
            if (pointerX + TileMap.cameraX > GameWorld.player.x - GameWorld.player.frameWidth / 2 && pointerX + TileMap.cameraX < GameWorld.player.x + GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY < GameWorld.player.y - GameWorld.player.frameHeight) {
               lastKey = -1;
               this.keyPressed(-1);
               return;
            }

            if (pointerX + TileMap.cameraX > GameWorld.player.x - GameWorld.player.frameWidth / 2 && pointerX + TileMap.cameraX < GameWorld.player.x + GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY > GameWorld.player.y) {
               lastKey = -2;
               this.keyPressed(-2);
               return;
            }

            // On the body itself acts as select.
            if (pointerX + TileMap.cameraX > GameWorld.player.x - GameWorld.player.frameWidth / 2 && pointerX + TileMap.cameraX < GameWorld.player.x + GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY > GameWorld.player.y - GameWorld.player.frameHeight && pointerY + TileMap.cameraY < GameWorld.player.y) {
               lastKey = -5;
               this.keyPressed(-5);
               return;
            }

            // The top-right corner of the screen acts as the left soft key, which pauses.
            if (pointerX > 210 && pointerY < 20) {
               lastKey = -6;
               this.keyPressed(-6);
               return;
            }

            // Fixed on-screen spots send '*' and '#', which cycle weapons in keyPressed.
            if (pointerX > 121 && pointerX < 141 && pointerY > 293 && pointerY < 313) {
               lastKey = 42;
               this.keyPressed(42);
               return;
            }

            if (pointerX > 157 && pointerX < 205 && pointerY > 289 && pointerY < 310) {
               lastKey = 35;
               this.keyPressed(35);
               return;
            }

            // The four diagonal regions send 3, 1, 9 and 7. They are ignored while the hero's
            // actionId is 17.
            if (pointerX + TileMap.cameraX > GameWorld.player.x + GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY < GameWorld.player.y - GameWorld.player.frameHeight && GameWorld.player.actionId != 17) {
               lastKey = 51;
               this.keyPressed(51);
               return;
            }

            if (pointerX + TileMap.cameraX < GameWorld.player.x - GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY < GameWorld.player.y - GameWorld.player.frameHeight && GameWorld.player.actionId != 17) {
               lastKey = 49;
               this.keyPressed(49);
               return;
            }

            if (pointerX + TileMap.cameraX > GameWorld.player.x + GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY > GameWorld.player.y && GameWorld.player.actionId != 17) {
               lastKey = 57;
               this.keyPressed(57);
               return;
            }

            if (pointerX + TileMap.cameraX < GameWorld.player.x - GameWorld.player.frameWidth / 2 && pointerY + TileMap.cameraY > GameWorld.player.y && GameWorld.player.actionId != 17) {
               lastKey = 55;
               this.keyPressed(55);
            }
            break;
         case 11:
            // Pause items: a tap on the highlighted item confirms it, a tap on any other item only
            // highlights it.
            if ((pressedButton = findButton(this.buttonRects[5], pointerX, pointerY)) >= 0) {
               if (pressedButton == selection) {
                  this.keyPressed(-5);
                  return;
               }

               selection = pressedButton;
               return;
            }
            break;
         case 20:
            // Items 0 and 1 are off and on, 2 confirms and 3 goes back.
            if ((pressedButton = findButton(this.buttonRects[2], pointerX, pointerY)) >= 0) {
               if (pressedButton == selection) {
                  this.keyPressed(-5);
                  return;
               }

               if (pressedButton <= 1) {
                  selection = pressedButton;
                  return;
               }

               if (pressedButton == 2) {
                  this.keyPressed(-5);
                  return;
               }

               if (pressedButton == 3) {
                  this.keyPressed(-7);
                  return;
               }
            }
            break;
         default:
            break;
      }

   }

   /**
    * Releases the key the last tap synthesised, only during play. Other screens act on press
    * alone.
    */
   protected final void pointerReleased(int x, int y) {
      if (screenState == 9) {
         this.keyReleased(lastKey);
      }

   }

   /**
    * Key codes are handled as the code pairs them: -1/50 up, -2/56 down, -3/52 left, -4/54 right,
    * -5/53 select, -6 left soft key, -7 right soft key, plus digits, '*' (42) and '#' (35). Each
    * screen reads only the keys it needs.
    */
   public final void keyPressed(int key) {
      this.handlingKey = true;
      switch (screenState) {
         case 3:
            if (menuReady) {
               switch (key) {
                  case -6:
                  case -5:
                  case 53:
                     switch (selection) {
                        case 0:
                           // "New game" without a save starts at once. With a save it first asks
                           // on screen 19 whether to overwrite it.
                           if (firstRun) {
                              restartRequested = true;
                              // Frees the menu artwork before the level load on screen 7 needs the
                              // memory.
                              SpriteAssets.unloadImage((byte)1);
                              SpriteAssets.unloadImage((byte)19);
                              SpriteAssets.unloadImage((byte)2);
                              SpriteAssets.unloadImage((byte)3);
                              SpriteAssets.unloadImage((byte)4);
                              SpriteAssets.unloadImage((byte)5);
                              SpriteAssets.unloadImage((byte)6);
                              this.setState((byte)7);
                              stopMusic();
                              break;
                           }

                           this.setState((byte)19);
                           break;
                        case 1:
                           restartRequested = false;
                           SpriteAssets.unloadImage((byte)1);
                           SpriteAssets.unloadImage((byte)19);
                           SpriteAssets.unloadImage((byte)2);
                           SpriteAssets.unloadImage((byte)3);
                           SpriteAssets.unloadImage((byte)4);
                           SpriteAssets.unloadImage((byte)5);
                           SpriteAssets.unloadImage((byte)6);
                           // Reloads the save, which overwrites saveData[8], then restores the
                           // difficulty chosen in this session.
                           this.loadRecord();
                           saveData[8] = savedDifficulty;
                           this.setState((byte)7);
                           stopMusic();
                           break;
                        case 2:
                           // Maps the stored difficulty to a highlighted row: -1 to 0, 0 to 1,
                           // anything else to 2.
                           selection = saveData[8] == -1 ? 0 : (saveData[8] == 0 ? 1 : 2);
                           this.setState((byte)4);
                           break;
                        case 3:
                           selection = musicEnabled ? 1 : 0;
                           this.setState((byte)20);
                           break;
                        case 4:
                           this.setState((byte)5);
                           break;
                        case 5:
                           this.setState((byte)6);
                           break;
                        // Exit: drops the large tables, stops music, stops the loop and destroys
                        // the MIDlet.
                        case 6:
                           ActionTable.spriteDefs = null;
                           ActionTable.levelData = null;
                           ActionTable.frameData = null;
                           ActionTable.spriteGroups = null;
                           stopMusic();
                           this.setState((byte)-1);
                           this.running = false;
                           GameMidlet.instance.destroyApp(true);
                           GameMidlet.instance.notifyDestroyed();
                           GameMidlet.instance = null;
                           break;
                        default:
                           break;
                     }
                     break;
                  case -2:
                  case 56:
                     // Down wraps from item 6 to 0.
                     selection = selection >= this.mainMenuItems.length - 1 ? 0 : selection + 1;
                     // "Continue" is skipped when there is no save.
                     if (firstRun && selection == 1) {
                        selection = 2;
                     }
                     break;
                  case -1:
                  case 50:
                     selection = selection <= 0 ? this.mainMenuItems.length - 1 : selection - 1;
                     // Up wraps from 0 to 6. Moving up onto item 1 without a save lands on 0: from
                     // 2, one press goes 2, then 1, then 0.
                     if (firstRun && selection == 1) {
                        selection = 0;
                     }
                     break;
                  default:
                     break;
               }
            }
            break;
         case 4:
            switch (key) {
               case -7:
                  this.setState((byte)3);
                  if (!firstRun) {
                     selection = 1;
                  } else {
                     selection = 0;
                  }
                  break;
               case -6:
               case -5:
               case 53:
                  // Stores row 0 as -1, row 1 as 0 and row 2 as 1. savedDifficulty is updated too,
                  // so a later "continue" keeps this choice.
                  saveData[8] = (byte)(selection == 0 ? -1 : (selection == 1 ? 0 : 1));
                  savedDifficulty = saveData[8];
                  this.setState((byte)3);
                  if (!firstRun) {
                     selection = 1;
                  } else {
                     selection = 0;
                  }
                  break;
               case -2:
                  selection = selection >= 2 ? 0 : selection + 1;
                  break;
               case -1:
                  selection = selection <= 0 ? 2 : selection - 1;
                  break;
               default:
                  break;
            }
            break;
         case 5:
            switch (key) {
               case -7:
                  // Back returns to the pause menu when help was opened from it, otherwise to the
                  // main menu.
                  this.setState((byte)(prevScreenState == 11 ? 11 : 3));
                  if (!firstRun) {
                     selection = 1;
                  } else {
                     selection = 0;
                  }
                  break;
               case -4:
               case 54:
                  // Pages wrap both ways, using the count computed by the last help paint.
                  selection = selection < this.helpPageCount - 1 ? selection + 1 : 0;
                  break;
               case -3:
               case 52:
                  selection = selection > 0 ? selection - 1 : this.helpPageCount - 1;
                  break;
               default:
                  break;
            }
            break;
         case 6:
            switch (key) {
               case -7:
                  this.setState((byte)3);
                  if (!firstRun) {
                     selection = 1;
                  } else {
                     selection = 0;
                  }
                  break;
               case -4:
               case -2:
                  // Scrolls in 10-pixel steps until the offset reaches lines × 20 - 248. With 16
                  // offset entries the limit is 72, so scrolling stops after the step from 70 to
                  // 80.
                  if (aboutScrollY < aboutLineStarts.size() * lineSpacing - 248) {
                     aboutScrollY += 10;
                  }

                  aboutLine = aboutScrollY / lineSpacing;
                  break;
               case -3:
               case -1:
                  if (aboutScrollY > 0) {
                     aboutScrollY -= 10;
                  }

                  aboutLine = aboutScrollY / lineSpacing;
                  break;
               default:
                  break;
            }
            break;
         case 9: {
            Player2 hero = GameWorld.player;
            // Movement keys are ignored while the hero's actionType is 32 to 36. The pause key
            // below is still handled.
            if (hero.actionType != 32 && hero.actionType != 33 && hero.actionType != 34 && hero.actionType != 35 && hero.actionType != 36) {
               switch (key) {
                  case -5:
                  case 53:
                     // Player2.keys holds one flag per input as used here: 0 left, 1 right, 2 up,
                     // 3 down, 4 select, 5 key 1, 6 key 3, 7 key 0. keyReleased clears them again.
                     Player2.keys[4] = 1;
                     // Select from action type 0 or 1 starts action 4 and lifts the hero 8 pixels.
                     if (hero.actionType == 0 || hero.actionType == 1) {
                        hero.setAction(4, 17);
                        hero.y -= 8;
                     }
                     break;
                  case -4:
                  case 54:
                     Player2.keys[1] = 1;
                     // Facing does not change while the hero is in action types 24, 29, 28, 14, 37
                     // or 30.
                     if (hero.actionType != 24 && hero.actionType != 29 && hero.actionType != 28 && hero.actionType != 14 && hero.actionType != 37 && hero.actionType != 30) {
                        hero.facingLeft = false;
                     }

                     if (hero.actionType == 0) {
                        hero.setAction(1, 13);
                     }
                     break;
                  case -3:
                  case 52:
                     Player2.keys[0] = 1;
                     if (hero.actionType != 24 && hero.actionType != 29 && hero.actionType != 28 && hero.actionType != 14 && hero.actionType != 37 && hero.actionType != 30) {
                        hero.facingLeft = true;
                     }

                     if (hero.actionType == 0) {
                        hero.setAction(1, 13);
                     }
                     break;
                  case -2:
                  case 56:
                     Player2.keys[3] = 1;
                     // Down from action type 0 switches to action 24. Either way the aim direction
                     // becomes 2.
                     if (hero.actionType == 0) {
                        hero.setAction(24, 11);
                     }

                     Player2.aimDir = 2;
                     break;
                  case -1:
                  case 50:
                     Player2.keys[2] = 1;
                     // Up sets stance 2 only from action type 0 and always aims with direction 1.
                     if (hero.actionType == 0) {
                        Player2.stance = 2;
                     }

                     Player2.aimDir = 1;
                     break;
                  case 35:
                     // '#' steps the weapon slot one way and '*' the other, only after
                     // hasExtraWeapon is set.
                     if (hero.hasExtraWeapon) {
                        hero.cycleSlot(true, true);
                     }
                     break;
                  case 42:
                     if (hero.hasExtraWeapon) {
                        hero.cycleSlot(false, true);
                     }
                     break;
                  case 48:
                     Player2.keys[7] = 1;
                     break;
                  // Keys 1 and 3 aim up-diagonally (airAim 1, aimDir 3) and face left or right.
                  // Keys 7 and 9 aim down-diagonally (airAim 2, aimDir 4) without a key flag.
                  case 49:
                     Player2.keys[5] = 1;
                     Player2.airAim = 1;
                     Player2.aimDir = 3;
                     hero.facingLeft = true;
                     if (hero.actionType == 0) {
                        hero.setAction(1, 13);
                     }
                     break;
                  case 51:
                     Player2.keys[6] = 1;
                     Player2.airAim = 1;
                     Player2.aimDir = 3;
                     hero.facingLeft = false;
                     if (hero.actionType == 0) {
                        hero.setAction(1, 13);
                     }
                     break;
                  case 55:
                     Player2.airAim = 2;
                     Player2.aimDir = 4;
                     hero.facingLeft = true;
                     if (hero.actionType == 0) {
                        hero.setAction(1, 13);
                     }
                     break;
                  case 57:
                     Player2.airAim = 2;
                     Player2.aimDir = 4;
                     hero.facingLeft = false;
                     if (hero.actionType == 0) {
                        hero.setAction(1, 13);
                     }
                     break;
                  default:
                     break;
               }
            }

            switch (key) {
               // Pausing stops music. resetInput clears held keys so that nothing stays pressed
               // when play resumes.
               case -6:
                  this.setState((byte)11);
                  stopMusic();
                  Player2.triggerArmed = true;
                  Player2.resetInput();
                  break;
               default:
                  break;
            }
            break;
         }
         case 11:
            switch (key) {
               case -6:
               case -5:
               case 53:
                  switch (selection) {
                     case 0:
                        // Resume restarts the level track only when music is on.
                        this.setState((byte)9);
                        if (musicEnabled) {
                           this.playMusic(2 + world.gameRank, -1);
                        }
                        break;
                     case 1:
                        this.setState((byte)5);
                        break;
                     case 2:
                        selection = musicEnabled ? 1 : 0;
                        this.setState((byte)20);
                        break;
                     case 3:
                        // Starts the closing wipe. run() sees it complete on screen 11 and then
                        // returns to the main menu.
                        startTransition();
                        break;
                     default:
                        break;
                  }
                  break;
               case -2:
               case 56:
                  selection = selection >= this.pauseMenuItems.length - 1 ? 0 : selection + 1;
                  break;
               case -1:
               case 50:
                  selection = selection <= 0 ? this.pauseMenuItems.length - 1 : selection - 1;
                  break;
               default:
                  break;
            }
            break;
         case 16:
            // Skips the cloud scene the same way its timer ends it in run().
            if (key == -7) {
               this.blinkFrame = 0;
               stopMusic();
               transitioning = true;
               this.blinkFrame = 0;
               if (musicEnabled) {
                  this.playMusic(0, -1);
               }

               this.setState((byte)14);
               SpriteAssets.unloadImage((byte)14);
               SpriteAssets.unloadImage((byte)20);
               SpriteAssets.unloadImage((byte)21);
               SpriteAssets.unloadImage((byte)22);
               SpriteAssets.unloadImage((byte)23);
               SpriteAssets.unloadImage((byte)15);
               SpriteAssets.unloadImage((byte)16);
               System.gc();
            }
            break;
         case 17:
            // Skips the intro into play with track 2. resetAnim makes the intro start from the top
            // the next time it plays.
            if (key == -7) {
               startReverseTransition();
               this.setState((byte)9);
               stopMusic();
               this.playMusic(2, -1);
               this.resetAnim();
            }
            break;
         // The first music question. The right soft key turns music off. The left soft key or
         // select turns it on and starts the menu track already prepared during loading. Either
         // answer goes on to screen 15.
         case 18:
            switch (key) {
               case -7:
                  musicEnabled = false;
                  stopMusic();
                  this.setState((byte)15);
                  break;
               case -6:
               case -5:
                  musicEnabled = true;
                  startMusic();
                  this.setState((byte)15);
                  break;
               default:
                  break;
            }
            break;
         case 19:
            // Overwrite prompt: the left soft key starts a new game as the main menu does without
            // a save, and the right soft key returns to the menu.
            switch (key) {
               case -7:
                  this.setState((byte)3);
                  break;
               case -6:
                  restartRequested = true;
                  SpriteAssets.unloadImage((byte)1);
                  SpriteAssets.unloadImage((byte)19);
                  SpriteAssets.unloadImage((byte)2);
                  SpriteAssets.unloadImage((byte)3);
                  SpriteAssets.unloadImage((byte)4);
                  SpriteAssets.unloadImage((byte)5);
                  SpriteAssets.unloadImage((byte)6);
                  this.setState((byte)7);
                  stopMusic();
                  break;
               default:
                  break;
            }
            break;
         case 20:
            switch (key) {
               case -7:
                  if (prevScreenState == 3) {
                     this.setState((byte)3);
                  } else if (prevScreenState == 11) {
                     this.setState((byte)11);
                  }

                  if (!firstRun) {
                     selection = 1;
                  } else {
                     selection = 0;
                  }
                  break;
               case -6:
               case -5:
               case 53:
                  // Row 0 turns music off and row 1 turns it on. From the main menu the track
                  // stops or starts at once. From the pause menu only the flag changes, and
                  // resuming play starts the level track.
                  musicEnabled = selection != 0;
                  if (selection == 0) {
                     if (prevScreenState == 3) {
                        stopMusic();
                     } else if (prevScreenState == 11) {
                        stopMusic();
                     }
                  } else if (selection == 1) {
                     if (prevScreenState == 3) {
                        this.playMusic(0, -1);
                     } else if (prevScreenState == 11) {
                        musicEnabled = true;
                     }
                  }

                  // Returns to whichever of the two menus opened this screen.
                  if (prevScreenState == 3) {
                     this.setState((byte)3);
                  } else if (prevScreenState == 11) {
                     this.setState((byte)11);
                  }

                  if (!firstRun) {
                     selection = 1;
                  } else {
                     selection = 0;
                  }
                  break;
               case -2:
                  selection = selection >= 1 ? 0 : selection + 1;
                  break;
               case -1:
                  selection = selection <= 0 ? 1 : selection - 1;
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      this.handlingKey = false;
   }

   /**
    * Only play reacts to releases. The released key's flag is cleared, and every release also
    * resets airAim, stance and aimDir, so lifting any key ends diagonal or upward aiming.
    */
   public final void keyReleased(int key) {
      if (screenState == 9) {
         Player2 hero = GameWorld.player;
         switch (key) {
            case -5:
            case 53:
               Player2.keys[4] = 0;
               break;
            case -4:
            case 54:
               Player2.keys[1] = 0;
               break;
            case -1:
            case 50:
               Player2.keys[2] = 0;
               break;
            case -3:
            case 52:
               Player2.keys[0] = 0;
               break;
            case -2:
            case 56:
               Player2.keys[3] = 0;
               break;
            case 48:
               Player2.keys[7] = 0;
               break;
            case 49:
               Player2.keys[5] = 0;
               break;
            case 51:
               Player2.keys[6] = 0;
               break;
            default:
               break;
         }

         Player2.airAim = 0;
         Player2.stance = 0;
         Player2.aimDir = 0;
         // A hero in action type 1 drops back to action 0 on any release.
         switch (hero.actionType) {
            case 1:
               hero.setAction(0, 10);
               break;
            default:
               break;
         }
      }

   }

   /**
    * Draws the current screen. For screen 9 it first advances the whole game by one step, so play
    * speed follows the repaint rate set by run().
    */
   protected final void paint(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      switch (screenState) {
         case 0:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            // Centres the splash image in the width and in the top 288 pixels.
            g.drawImage(SpriteAssets.images[0], (240 - SpriteAssets.images[0].getWidth()) / 2, (288 - SpriteAssets.images[0].getHeight()) / 2, 0);
            break;
         case 3:
            this.drawMenu(g);
            break;
         case 4:
            clearScreen(g, 0);
            // Each option is drawn in a dark colour, then the highlighted one again in a bright
            // colour one pixel up and left. Anchor 33 is horizontal centre plus bottom.
            drawDialog(g, 62, 94, 100, 120, true, true);
            g.setColor(0, 101, 159);
            g.drawString("简单", 120, 143, 33);
            g.drawString("普通", 120, 168, 33);
            g.drawString("困难", 120, 193, 33);
            g.setColor(0, 255, 222);
            if (selection == 0) {
               g.drawString("简单", 119, 142, 33);
            } else if (selection == 1) {
               g.drawString("普通", 119, 167, 33);
            } else if (selection == 2) {
               g.drawString("困难", 119, 192, 33);
            }
            break;
         case 5: {
            clearScreen(g, 0);
            drawDialog(g, 2, 27, 220, 250, true, false);
            // Rounds the page count up: 25 lines would give 24 / 10 + 1 = 3 pages.
            this.helpPageCount = (helpLines.length - 1) / 10 + 1;
            // Folds an out-of-range page back into range: -1 with 7 pages becomes (−1 + 7) % 7 =
            // 6.
            if (selection >= this.helpPageCount || selection < 0) {
               selection = (selection + this.helpPageCount) % this.helpPageCount;
            }

            int firstLine = selection * 10;

            // Ten lines per page, 20 pixels apart from y 48. The last page stops at the end of the
            // text.
            for(int i = 0; i < 10 && firstLine + i < helpLines.length; ++i) {
               SpriteAssets.drawCenteredText(g, helpLines[firstLine + i], 120, 48 + i * 20, 1 | 16, 16777215);
            }

            g.drawString("<<", 110, 266, 1 | 16);
            g.drawString(">>", 130, 266, 1 | 16);
            break;
         }
         case 6: {
            clearScreen(g, 0);
            drawDialog(g, 2, 27, 220, 250, true, false);
            SpriteAssets.drawCenteredText(g, "关        于", 120, 45, 1 | 16, 16777215);
            String text = aboutTexts[0];
            g.setColor(255, 255, 0);
            // 208 / 20 + 1 = 11 lines per view, one more than fits, so a line is partly visible
            // while scrolling.
            int linesPerPage = 208 / lineSpacing + 1;
            // Moves the first line up by the part of a line already scrolled: with aboutScrollY
            // 30, aboutLine is 1 and drawing starts at y 60.
            int baseY = 70 - aboutScrollY % lineSpacing;

            for(int line = aboutLine; line < aboutLine + linesPerPage; ++line) {
               if (line >= 0) {
                  // Stops drawing, and leaves paint, at the last line, which has no following
                  // offset.
                  if (line + 1 > aboutLineStarts.size() - 1) {
                     return;
                  }

                  int lineStart = (Integer)aboutLineStarts.elementAt(line);
                  int lineEnd = (Integer)aboutLineStarts.elementAt(line + 1);
                  int breakIdx;
                  String displayText;
                  // Cuts the line at the first '/' (character 47) inside it, so the "/r" marker
                  // that ended the line is not drawn.
                  if ((breakIdx = text.indexOf(47, lineStart)) > 0 && breakIdx < lineEnd) {
                     displayText = text.substring(lineStart, breakIdx);
                  } else {
                     displayText = text.substring(lineStart, lineEnd);
                  }

                  g.drawString(displayText, 30, baseY + (line - aboutLine) * (lineSpacing + 1), 0);
               }
            }
            break;
         }
         case 7:
            break;
         case 8:
            clearScreen(g, 16777215);
            if (restartRequested) {
               this.drawFade(g, 1, (byte)9);
            } else {
               this.drawFade(g, 1, (byte)9);
            }
            break;
         case 9: {
            // Game logic runs only while the hero has lives. Otherwise the frame is just drawn.
            if (!GameWorld.player.outOfLives) {
               GameWorld gw;
               // Level rank 3 moves its pickups each frame, but only those above the bottom of the
               // view. typeId counts frames of the current run and flags is the run length. Type 0
               // moves sideways by group per frame and type 1 vertically by state, reversing at
               // the end of each run.
               if ((gw = world).gameRank == 3 && gw.pickups != null) {
                  for(int i = 0; i < gw.pickups.length; ++i) {
                     if (gw.pickups[i].y < TileMap.cameraY + 288) {
                        SpriteRecord record;
                        if ((record = gw.pickups[i]).hitType == 0) {
                           if (record.typeId == record.flags) {
                              record.dir = (byte)(-record.dir);
                              record.typeId = 0;
                           }

                           record.x += record.group * record.dir;
                           record.typeId++;
                        } else if (record.hitType == 1) {
                           if (record.typeId == record.flags) {
                              record.dir = (byte)(-record.dir);
                              record.typeId = 0;
                           }

                           // A downward run that reaches 2 pixels above the view bottom turns
                           // early. The frames it took become the new run length, so the way back
                           // covers the same distance.
                           if (record.dir == 1 && record.y >= TileMap.cameraY + 288 - 2) {
                              record.dir = (byte)(-record.dir);
                              record.flags = record.typeId;
                              record.typeId = 0;
                           }

                           record.y += record.state * record.dir;
                           record.typeId++;
                        }
                     }
                  }
               }

               GameWorld.player.update();
               short playerX = GameWorld.player.x;
               short playerY = GameWorld.player.y;
               byte actionType = GameWorld.player.actionType;
               int oldCameraX = TileMap.cameraX;
               // Horizontal camera follow.
               if (!gw.cameraXLocked) {
                  // The camera moves at most 5 pixels a frame toward centering the player. It is
                  // then clamped between `cameraLeftLimit` and `cameraRightLimit` minus the screen
                  // width.
                  if (playerX - TileMap.cameraX - TileMap.centerX > 5) {
                     TileMap.cameraX += 5;
                  } else if (TileMap.centerX - (playerX - TileMap.cameraX) > 5 && TileMap.scrollBackAllowed) {
                     TileMap.cameraX -= 5;
                  } else if (playerX - TileMap.cameraX - TileMap.centerX > 0 || TileMap.scrollBackAllowed) {
                     TileMap.cameraX = playerX - TileMap.centerX;
                  }

                  TileMap.cameraX = (short)Math.max(TileMap.cameraX, gw.cameraLeftLimit);
                  TileMap.cameraX = (short)Math.min(TileMap.cameraX, gw.cameraRightLimit - TileMap.screenWidth);
                  // Collects the camera's movement, minus 2 against its direction each moving
                  // frame: a 5-pixel scroll right adds 5 - 2 = 3. It resets to 0 once it reaches
                  // ±240.
                  TileMap.scrollOffset += TileMap.cameraX - oldCameraX;
                  if (TileMap.cameraX - oldCameraX != 0) {
                     TileMap.scrollOffset = TileMap.cameraX - oldCameraX > 0 ? TileMap.scrollOffset - 2 : TileMap.scrollOffset + 2;
                  }

                  if (TileMap.scrollOffset >= 240 || TileMap.scrollOffset <= -240) {
                     TileMap.scrollOffset = 0;
                  }
               }

               // Vertical camera follow.
               if (!gw.cameraYLocked) {
                  // The camera follows down 6 pixels and up 5 pixels per frame, and snaps when the
                  // player is slightly above centre. It never follows down on rank 3, and it never
                  // follows while the hero is in action type 4, 5, 18, 14, 37, 30 or 38.
                  if (playerY - TileMap.cameraY - TileMap.centerY > 6 && gw.gameRank != 3 && actionType != 4 && actionType != 5 && actionType != 18 && actionType != 14 && actionType != 37 && actionType != 30 && actionType != 38) {
                     TileMap.cameraY += 6;
                  } else if (TileMap.centerY - (playerY - TileMap.cameraY) > 5 && actionType != 4 && actionType != 5 && actionType != 18 && actionType != 14 && actionType != 37 && actionType != 30 && actionType != 38) {
                     TileMap.cameraY -= 5;
                  } else if (playerY - TileMap.cameraY - TileMap.centerY < 0 && actionType != 4 && actionType != 5 && actionType != 18 && actionType != 14 && actionType != 37 && actionType != 30 && actionType != 38) {
                     TileMap.cameraY = playerY - TileMap.centerY;
                  }

                  TileMap.cameraY = (short)Math.max(TileMap.cameraY, 0);
                  // Keeps the view inside the map: mapSize[1] tiles of 16 pixels, minus the view
                  // height.
                  TileMap.cameraY = (short)Math.min(TileMap.cameraY, (GameWorld.viewport.mapSize[1] << 4) - TileMap.screenHeight);
               }

               gw.checkCollisions();
               if (gw.enemies != null) {
                  for(int i = 0; i < gw.enemies.length; ++i) {
                     Enemy enemy = gw.enemies[i];
                     Player2 hero = GameWorld.player;
                     // A kind-20 enemy is handled even in action type 15. Other enemies in action
                     // type 15 are skipped, and kinds 30 to 32 are also marked inactive so the
                     // spawners below can reuse their slots.
                     if (enemy.actionType == 15 && enemy.kind != 20) {
                        if (enemy.kind == 30 || enemy.kind == 31 || enemy.kind == 32) {
                           enemy.active = false;
                        }
                     } else if (enemy.y - enemy.frameHeight - enemy.marginY <= TileMap.cameraY + TileMap.screenHeight && enemy.y + enemy.marginY >= TileMap.cameraY
                           && (enemy.x >= hero.x || enemy.x + enemy.drawPositions[2] + enemy.frameWidth + enemy.marginX >= TileMap.cameraX)
                           && (enemy.x <= hero.x || enemy.x + (enemy.drawPositions[2] - enemy.marginX) <= TileMap.cameraX + TileMap.screenWidth)) {
                        enemy.loadFrame();
                        // Contact test with the hero's box shrunk by 5 pixels. Contact is ignored
                        // while the hero blinks after a hit or is in one of the listed action
                        // types, and for enemies in the listed action types and of kinds 18 and
                        // 21.
                        if (SpriteAssets.intersects(hero.x + hero.drawPositions[2] + hero.frameWidth / 2, hero.y - hero.frameHeight / 2, hero.frameWidth - 5, hero.frameHeight - 5,
                              enemy.x + enemy.drawPositions[2] + enemy.frameWidth / 2, enemy.y - enemy.frameHeight / 2, enemy.frameWidth, enemy.frameHeight) && !hero.blinking
                              && hero.actionType != 14 && hero.actionType != 30 && hero.actionType != 37 && hero.actionType != 30 && hero.actionType != 38
                              && enemy.actionType != 14 && enemy.actionType != 15 && enemy.actionType != 28 && enemy.actionType != 100 && enemy.actionType != 43
                              && enemy.actionType != 44 && enemy.actionType != 51 && enemy.kind != 18 && enemy.kind != 21) {
                           // Here the hero's speedX is used as its health. Each contact takes 1.
                           // Above 0 the hero blinks for 20 frames and, unless in action type 18,
                           // 4 or 5, plays the hit action. At 0 or below a life is lost. A hero in
                           // action type 32 to 34 is not hurt; the enemy is knocked into action 14
                           // and stopped instead.
                           if (hero.actionType != 32 && hero.actionType != 33 && hero.actionType != 34) {
                              hero.speedX--;
                              hero.hurt = true;
                              if (hero.speedX > 0) {
                                 hero.blinking = true;
                                 hero.blinkTimer = 20;
                                 if (hero.actionType != 18 && hero.actionType != 4 && hero.actionType != 5) {
                                    hero.setAction(13, 19);
                                 }
                              } else if (hero.speedX <= 0) {
                                 hero.lives--;
                                 hero.setAction(14, 20);
                              }
                           } else {
                              enemy.setAction(14, 4);
                              enemy.speedX = 0;
                           }

                           if (enemy.kind == 32) {
                              enemy.setAction(14, 1);
                           }
                        }

                        // While a kind-30 or kind-31 enemy is on screen its spawn counter stays at
                        // 0, and while a kind-32 enemy is on screen the drop counter does, so no
                        // new one is brought in meanwhile.
                        if (enemy.kind == 30 || enemy.kind == 31) {
                           Enemy.game.spawnTimer = 0;
                        }

                        if (enemy.kind == 32) {
                           Enemy.game.dropTimer = 0;
                        }

                        // Kind 31 attacks at most every 2.5 s, in action type 31, when 40 to 55
                        // pixels from the player, or 30 to 45 for object ids 2 and 12. A larger y
                        // is lower on screen, so "player.y - 20 > y" means the player is more than
                        // 20 pixels below. spawnTime is reset whenever the range check passes,
                        // even when no attack is chosen.
                        if (enemy.kind == 31) {
                           int minDist = enemy.objectId != 2 && enemy.objectId != 12 ? 40 : 30;
                           int maxDist = enemy.objectId != 2 && enemy.objectId != 12 ? 55 : 45;
                           if (enemy.actionType == 31 && Math.abs(enemy.x - Enemy.player.x) < maxDist && Math.abs(enemy.x - Enemy.player.x) > minDist
                                 && System.currentTimeMillis() - enemy.spawnTime > 2500L) {
                              if (enemy.objectId != 2 && enemy.objectId != 12) {
                                 if (enemy.objectId == 6) {
                                    if ((enemy.x < Enemy.player.x && enemy.facingLeft || enemy.x > Enemy.player.x && !enemy.facingLeft)
                                          && Enemy.player.y - 20 > enemy.y) {
                                       enemy.setAction(12, 3);
                                       enemy.hasTarget = true;
                                    } else {
                                       enemy.setAction(12, 1);
                                       enemy.hasTarget = true;
                                    }
                                 }
                              } else if (enemy.phase == 0
                                    ? (Enemy.player.x > enemy.x && !enemy.facingLeft || Enemy.player.x < enemy.x && enemy.facingLeft)
                                    && Enemy.player.y - 20 > enemy.y
                                    : enemy.phase == 1 && (Enemy.player.x > enemy.x && enemy.facingLeft || Enemy.player.x < enemy.x && !enemy.facingLeft)
                                    && Enemy.player.y - 20 > enemy.y) {
                                 enemy.setAction(12, 1);
                                 enemy.hasTarget = true;
                              }

                              enemy.spawnTime = System.currentTimeMillis();
                           }
                        } else if (enemy.kind != 15 && enemy.kind != 16 && enemy.kind != 11) {
                           if (enemy.kind != 6 && enemy.kind != 12) {
                              // Kind 18. Its presence stops the periodic kind-31 spawns. The first
                              // time its health (speedX) drops to 300 or below it switches once to
                              // action 63, and bossEnraged stays set.
                              if (enemy.kind == 18) {
                                 Enemy.game.inSpawnZone = false;
                                 if (enemy.speedX <= 300 && !Enemy.game.bossEnraged) {
                                    Enemy.game.bossEnraged = true;
                                    enemy.setAction(63, 12);
                                 }

                                 // Every 8th step of attackCooldown drops an effect further along
                                 // the view: burst 6 lands at cameraX + 10 + attackDelay, and each
                                 // lower burst 50 pixels further right.
                                 if (Enemy.attackCooldown > 0 && Enemy.attackCooldown % 8 == 0 && enemy.speedX > 0) {
                                    GameWorld.spawnEffect(TileMap.cameraX + 10 + Enemy.attackDelay + (6 - Enemy.attackBurst) * 50, 148, (byte)0, (byte)4, (byte)22, (byte)0, (byte)0);
                                    Enemy.attackBurst--;
                                 }

                                 if (Enemy.attackCooldown > 0) {
                                    Enemy.attackCooldown--;
                                 }

                                 switch (enemy.actionType) {
                                    case 53:
                                       if (Enemy.game.cameraYLocked) {
                                          enemy.setAction(54, 11);
                                       }
                                       break;
                                    case 57:
                                       // On frame 2 of action 57 it throws with a pair of values
                                       // that depends on the player's horizontal distance: over 80
                                       // gives 8, 3, from 45 to 80 gives 7, 5, from 0 to 44 gives
                                       // 5, 6, from -39 to -1 gives 2, 6, from -64 to -40 gives 0,
                                       // 6, and anything further gives -3, 6.
                                       if (enemy.frameCounter == 2) {
                                          if (Enemy.player.x - enemy.x > 80) {
                                             GameWorld.spawnEffect(enemy.x - 45, enemy.y - 45, 21, enemy.facingLeft, 8, 3, 15, 15, 0, 5, 0, GameWorld.hazards, 1);
                                             break;
                                          }

                                          if (Enemy.player.x - enemy.x >= 45) {
                                             GameWorld.spawnEffect(enemy.x - 45, enemy.y - 45, 21, enemy.facingLeft, 7, 5, 15, 15, 0, 5, 0, GameWorld.hazards, 1);
                                             break;
                                          }

                                          if (Enemy.player.x >= enemy.x) {
                                             GameWorld.spawnEffect(enemy.x - 45, enemy.y - 45, 21, enemy.facingLeft, 5, 6, 15, 15, 0, 5, 0, GameWorld.hazards, 1);
                                             break;
                                          }

                                          if (Enemy.player.x - enemy.x >= -39) {
                                             GameWorld.spawnEffect(enemy.x - 45, enemy.y - 45, 21, enemy.facingLeft, 2, 6, 15, 15, 0, 5, 0, GameWorld.hazards, 1);
                                             break;
                                          }

                                          if (Enemy.player.x - enemy.x >= -64) {
                                             GameWorld.spawnEffect(enemy.x - 45, enemy.y - 45, 21, enemy.facingLeft, 0, 6, 15, 15, 0, 5, 0, GameWorld.hazards, 1);
                                             break;
                                          }

                                          GameWorld.spawnEffect(enemy.x - 45, enemy.y - 45, 21, enemy.facingLeft, -3, 6, 15, 15, 0, 5, 0, GameWorld.hazards, 1);
                                       }
                                       break;
                                    case 59:
                                       if (enemy.frameCounter >= 3) {
                                          Enemy.game.bob();
                                       }

                                       if (enemy.frameCounter == 6) {
                                          GameWorld.spawnEffect(85, 148, (byte)0, (byte)4, (byte)22, (byte)1, (byte)0);
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              } else if (enemy.kind == 19) {
                                 // Kind 19 drops hazards while rainTimer counts down, one on each
                                 // value divisible by 6, at a random x 20 to 179 pixels into the
                                 // view. Their speed is 10 + 2 × difficulty: 8, 10 or 12. A
                                 // rainTimer of 48 gives drops at 42, 36, …, 0, eight in all.
                                 if (Enemy.rainTimer-- > 0 && Enemy.rainTimer % 6 == 0 && enemy.speedX > 0) {
                                    GameWorld.spawnEffect((short)(TileMap.cameraX + (GameWorld.random.nextInt() >>> 1) % 160 + 20), TileMap.cameraY,
                                          39, enemy.facingLeft, 0, 10 + (saveData[8] << 1), 5, 10, 1, 3, 0, GameWorld.hazards, 1);
                                 } else if (Enemy.rainTimer < 0) {
                                    Enemy.rainTimer = 0;
                                 }

                                 switch (enemy.actionType) {
                                    case 0:
                                       if (enemy.variant == 0) {
                                          // Variant 0 wakes once the player is within 165 pixels
                                          // to its left and no hazards are falling. Variant 1
                                          // waits for the horizontal camera lock.
                                          if (enemy.x - Enemy.player.x <= 165 && Enemy.rainTimer == 0) {
                                             enemy.setAction(1, 1);
                                          }
                                          break;
                                       }

                                       if (enemy.variant == 1 && Enemy.game.cameraXLocked) {
                                          enemy.setAction(1, 1);
                                       }
                                       break;
                                    case 1:
                                       if (enemy.variant == 0) {
                                          // Once at or left of x 1910, variant 0 picks action 32
                                          // or action 39 with equal chance. For action 32,
                                          // cooldownTimer is the number of shots: always 3 on
                                          // difficulty -1, otherwise 3 with 60% chance and 4 with
                                          // 40%.
                                          if (enemy.x <= 1910) {
                                             if (Math.abs(GameWorld.random.nextInt()) % 100 < 50) {
                                                enemy.setAction(32, 3);
                                                if (saveData[8] == -1) {
                                                   Enemy.cooldownTimer = 3;
                                                } else {
                                                   Enemy.cooldownTimer = (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 60 ? 3 : 4);
                                                }

                                                enemy.hasTarget = true;
                                                break;
                                             }

                                             enemy.setAction(39, 7);
                                             enemy.hasTarget = true;
                                          }
                                          break;
                                       }

                                       if (enemy.variant == 1 && enemy.x <= 290) {
                                          enemy.setAction(65, 1);
                                       }
                                       break;
                                    case 14:
                                       enemy.x -= 6;
                                       enemy.y -= 4;
                                       break;
                                    case 32:
                                       // Fires on frame 5 of action 32. On difficulty 0 or 1, 30%
                                       // of shots use speed 7 or 6, and all others use 8. Each
                                       // shot uses up one of cooldownTimer.
                                       if (enemy.frameCounter == 5) {
                                          int bulletX;
                                          int bulletY;
                                          int bulletType;
                                          boolean bulletLeft;
                                          int bulletSpeed;
                                          if ((GameWorld.random.nextInt() >>> 1) % 100 >= 70 && saveData[8] != -1) {
                                             bulletX = enemy.x - 45;
                                             bulletY = enemy.y - 20;
                                             bulletType = 40;
                                             bulletLeft = enemy.facingLeft;
                                             bulletSpeed = saveData[8] == 1 ? 6 : 7;
                                          } else {
                                             bulletX = enemy.x - 45;
                                             bulletY = enemy.y - 20;
                                             bulletType = 40;
                                             bulletLeft = enemy.facingLeft;
                                             bulletSpeed = 8;
                                          }

                                          GameWorld.spawnEffect(bulletX, bulletY, bulletType, bulletLeft, bulletSpeed, 0, 20, 40, 0, 0, 0, GameWorld.hazards, 1);
                                          enemy.hasTarget = false;
                                          Enemy.cooldownTimer--;
                                       }
                                       break;
                                    case 33:
                                       // Six shots per cycle from two muzzle points: frames 1, 5
                                       // and 9 from one, frames 3, 7 and 11 from the other.
                                       if (enemy.frameCounter == 1 || enemy.frameCounter == 5 || enemy.frameCounter == 9) {
                                          GameWorld.spawnEffect(enemy.x + 20, enemy.y - 35, 39, enemy.facingLeft, 10, -10, 20, 29, 0, 8, 0, GameWorld.hazards, 1);
                                       }

                                       if (enemy.frameCounter != 3 && enemy.frameCounter != 7 && enemy.frameCounter != 11) {
                                          break;
                                       }

                                       GameWorld.spawnEffect(enemy.x + 25, enemy.y - 40, 39, enemy.facingLeft, 10, -10, 20, 29, 0, 8, 0, GameWorld.hazards, 1);
                                       break;
                                    case 34:
                                       // The spread depends on frame: frames 0 to 3 and 4 to 6
                                       // always fire, 7 to 9 only on difficulty 0 or 1, and 10
                                       // onward only on difficulty 1.
                                       if (enemy.frameCounter < 4) {
                                          GameWorld.spawnEffect(enemy.x - 12, enemy.y - 45, 28, enemy.facingLeft, 7, 4, 4, 4, 0, 4, 0, GameWorld.hazards, 1);
                                          break;
                                       }

                                       if (enemy.frameCounter >= 3 && enemy.frameCounter < 7) {
                                          GameWorld.spawnEffect(enemy.x - 12, enemy.y - 45, 28, enemy.facingLeft, 8, 2, 4, 4, 0, 4, 0, GameWorld.hazards, 1);
                                          break;
                                       }

                                       if (enemy.frameCounter >= 7 && enemy.frameCounter < 10 && saveData[8] != -1) {
                                          GameWorld.spawnEffect(enemy.x - 12, enemy.y - 45, 28, enemy.facingLeft, 10, 1, 4, 4, 0, 4, 0, GameWorld.hazards, 1);
                                          break;
                                       }

                                       if (enemy.frameCounter >= 10 && saveData[8] == 1) {
                                          GameWorld.spawnEffect(enemy.x - 12, enemy.y - 45, 28, enemy.facingLeft, 10, -2, 4, 4, 0, 4, 0, GameWorld.hazards, 1);
                                       }
                                       break;
                                    case 35:
                                       if (enemy.x >= 1950) {
                                          enemy.setAction(36, 4);
                                       }
                                       break;
                                    case 37:
                                       // The end of action 37 starts a new hazard run of 48.
                                       if (enemy.frameCounter == ActionTable.frames[enemy.objectId][enemy.actionId].length) {
                                          Enemy.rainTimer = 48;
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              } else if (enemy.kind == 20) {
                                 switch (enemy.actionType) {
                                    case 12:
                                       // Action 12 fires a level shot, alternating between two
                                       // heights on even and odd frames.
                                       if (enemy.frameCounter % 2 == 0) {
                                          GameWorld.spawnEffect(enemy.x - 45, enemy.y - 19, 31, enemy.facingLeft, 12, 0, 14, 2, 0, 0, 0, GameWorld.hazards, 1);
                                          break;
                                       }

                                       GameWorld.spawnEffect(enemy.x - 45, enemy.y - 24, 31, enemy.facingLeft, 12, 0, 14, 2, 0, 0, 0, GameWorld.hazards, 1);
                                       break;
                                    case 49:
                                       // Action 49 walks right until the right edge of the view,
                                       // then reappears just off the left edge to start a
                                       // three-pass dash.
                                       enemy.x += 3;
                                       if (enemy.x + enemy.drawPositions[2] >= TileMap.cameraX + 240) {
                                          enemy.setAction(50, 15);
                                          Enemy.dashDelay = (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 8 : 12);
                                          Enemy.dashPhase = 3;
                                          enemy.x = (short)(TileMap.cameraX - (enemy.frameWidth + enemy.drawPositions[2] + enemy.marginX));
                                          enemy.facingLeft = false;
                                       }
                                       break;
                                    case 50:
                                       // Dashes across the screen three times, pausing between passes.
                                       if (--Enemy.dashDelay <= 0 && Enemy.dashPhase == 3) {
                                          // Each pass waits for dashDelay, 8 or 12 frames, then
                                          // moves 9 or 12 pixels per frame: phase 3 rightward, 2
                                          // leftward and 1 rightward again. The last pass stops at
                                          // cameraX + 210 and starts action 51.
                                          enemy.x += (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 9 : 12);
                                          if (enemy.x + enemy.drawPositions[2] - (enemy.marginX - 8) >= TileMap.cameraX + 240) {
                                             enemy.x = (short)(TileMap.cameraX + 240 - enemy.drawPositions[2] + enemy.marginX);
                                             Enemy.dashPhase = 2;
                                             Enemy.dashDelay = (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 8 : 12);
                                             enemy.facingLeft = true;
                                          }
                                       } else if (Enemy.dashDelay <= 0 && Enemy.dashPhase == 2) {
                                          enemy.x -= (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 9 : 12);
                                          if (enemy.x + enemy.drawPositions[2] + enemy.frameWidth + enemy.marginX - 8 <= TileMap.cameraX) {
                                             enemy.x = (short)(TileMap.cameraX - (enemy.frameWidth + enemy.drawPositions[2] + enemy.marginX));
                                             Enemy.dashPhase = 1;
                                             Enemy.dashDelay = (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 8 : 12);
                                             enemy.facingLeft = false;
                                          }
                                       } else if (Enemy.dashDelay <= 0 && Enemy.dashPhase == 1) {
                                          enemy.x += (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 9 : 12);
                                          if (enemy.x + enemy.drawPositions[2] + enemy.frameWidth + enemy.marginX - 8 >= TileMap.cameraX + 240 - 5) {
                                             enemy.x = (short)(TileMap.cameraX + 240 - 30);
                                             enemy.setAction(51, 13);
                                             Enemy.dashPhase = 0;
                                             enemy.facingLeft = true;
                                          }
                                       }

                                       if (Enemy.dashDelay < 0) {
                                          Enemy.dashDelay = 0;
                                       }
                                       break;
                                    case 52:
                                       if (enemy.x - Enemy.player.x <= 110 && Enemy.game.cameraXLocked) {
                                          enemy.setAction(45, 1);
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              } else if (enemy.kind == 21) {
                                 // Kind 21. Health (speedX) falling to 1000 and to 500 each
                                 // trigger once, through the healthBelow1000 and healthBelow500
                                 // flags. Below 1000 later attacks double up on harder settings.
                                 // Below 500 it switches to action 74 with three bursts.
                                 if (enemy.speedX > 0 && enemy.speedX <= 1000 && !Enemy.healthBelow1000) {
                                    Enemy.healthBelow1000 = true;
                                    GameWorld.spawnEffect(enemy.x, enemy.y - 20, (byte)0, (byte)5, (byte)23, (byte)0, (byte)0);
                                 }

                                 // After effectFinished is set, it returns to action 67 at x 1880,
                                 // or stays in action 73 with actionId 7.
                                 if (Enemy.effectFinished) {
                                    if (enemy.actionType != 73) {
                                       enemy.setAction(67, 6);
                                       enemy.x = 1880;
                                    } else {
                                       enemy.actionId = 7;
                                    }

                                    Enemy.effectFinished = false;
                                 }

                                 if (enemy.speedX <= 500 && !Enemy.healthBelow500) {
                                    Enemy.healthBelow500 = true;
                                    enemy.setAction(74, 8);
                                    Enemy.volleyTicks = 0;
                                    GameWorld.spawnEffect(enemy.x + 10, enemy.y - 20, (byte)0, (byte)2, (byte)23, (byte)0, (byte)0);
                                    GameWorld.spawnEffect(enemy.x - 10, enemy.y - 25, (byte)0, (byte)2, (byte)23, (byte)0, (byte)0);
                                    GameWorld.spawnEffect(enemy.x, enemy.y - 35, (byte)0, (byte)2, (byte)23, (byte)0, (byte)0);
                                 }

                                 switch (enemy.actionType) {
                                    case 66:
                                       if (fadeOutDone) {
                                          enemy.setAction(67, 0);
                                       }
                                       break;
                                    case 71:
                                       // Frame 1 snaps over the player only while targetLocked is
                                       // set. Frame 4 alternates: with the target locked it
                                       // strikes downward, clears the lock and takes one from
                                       // animDelay; otherwise it locks.
                                       if (enemy.frameCounter == 1 && Enemy.targetLocked) {
                                          enemy.x = Enemy.player.x;
                                          break;
                                       }

                                       if (enemy.frameCounter == 4) {
                                          if (Enemy.targetLocked) {
                                             GameWorld.spawnEffect(enemy.x, enemy.y - 25, 32, true, 0, 8, 15, 15, 1, 2, 0, GameWorld.hazards, 1);
                                             Enemy.targetLocked = false;
                                             Enemy.animDelay--;
                                             break;
                                          }

                                          Enemy.targetLocked = true;
                                       }
                                       break;
                                    case 72:
                                       // On frames 2 and 4, six shots in three pairs: leftward,
                                       // straight down and rightward.
                                       if (enemy.frameCounter != 2 && enemy.frameCounter != 4) {
                                          break;
                                       }

                                       GameWorld.spawnEffect(enemy.x + 8, enemy.y - 12, 33, true, 10, 9, 9, 14, 0, 6, 0, GameWorld.hazards, 1);
                                       GameWorld.spawnEffect(enemy.x + 18, enemy.y - 2, 33, true, 10, 9, 9, 14, 0, 6, 0, GameWorld.hazards, 1);
                                       GameWorld.spawnEffect(enemy.x, enemy.y - 20, 33, true, 0, 12, 9, 14, 0, 6, 0, GameWorld.hazards, 1);
                                       GameWorld.spawnEffect(enemy.x, enemy.y - 10, 33, true, 0, 12, 9, 14, 0, 6, 0, GameWorld.hazards, 1);
                                       GameWorld.spawnEffect(enemy.x - 8, enemy.y - 12, 33, true, -10, 9, 9, 14, 0, 6, 0, GameWorld.hazards, 1);
                                       GameWorld.spawnEffect(enemy.x - 18, enemy.y - 2, 33, true, -10, 9, 9, 14, 0, 6, 0, GameWorld.hazards, 1);
                                       break;
                                    case 73:
                                       // Every 9 ticks, a strike at cameraX + 10 + bossX. Once
                                       // health is under 1000, and on difficulty 0 or 1, a
                                       // mirrored strike comes from the right edge too. bossX
                                       // grows by 20, 25 or 30 (difficulty 1, 0, -1). With a
                                       // 240-pixel view and steps of 25, the sweep ends after 0,
                                       // 25, …, 225 and returns to action 67.
                                       if (++Enemy.volleyTicks == 9) {
                                          GameWorld.spawnEffect(TileMap.cameraX + 10 + Enemy.bossX, 212, (byte)0, (byte)3, (byte)22, (byte)0, (byte)0);
                                          if (Enemy.healthBelow1000 && saveData[8] != -1) {
                                             GameWorld.spawnEffect(TileMap.cameraX + TileMap.screenWidth - 10 - Enemy.bossX, 212, (byte)0, (byte)3, (byte)22, (byte)0, (byte)0);
                                          }

                                          if (Enemy.bossX >= TileMap.screenWidth - 15) {
                                             enemy.setAction(67, Enemy.healthBelow1000 ? 6 : 0);
                                             Enemy.bossX = 0;
                                          } else {
                                             Enemy.bossX += saveData[8] == 1 ? 20 : (saveData[8] == 0 ? 25 : 30);
                                          }

                                          Enemy.volleyTicks = 0;
                                       }
                                       break;
                                    case 74:
                                       // On difficulty 0 or 1, drops a hazard at a random x every
                                       // 7 ticks (difficulty 0) or 5 ticks (difficulty 1).
                                       if (++Enemy.volleyTicks >= (saveData[8] == 1 ? 5 : 7) && saveData[8] != -1) {
                                          GameWorld.spawnEffect(TileMap.cameraX + (GameWorld.random.nextInt() >>> 1) % TileMap.screenWidth + 10, TileMap.cameraY,
                                                21, true, 0, 8, 15, 15, 0, 2, 0, GameWorld.hazards, 1);
                                          Enemy.volleyTicks = 0;
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              } else {
                                 short enemyX = enemy.x;
                                 short heroX = hero.x;
                                 short enemyY = enemy.y;
                                 short heroY = hero.y;
                                 int inRange = 0;
                                 // Kinds 5, 7, 9, 10, 13 and 3 see the hero within 110 pixels
                                 // horizontally (or at any distance once chasing), within 20
                                 // vertically, and not in action type 4.
                                 if (enemy.kind == 5 || enemy.kind == 7 || enemy.kind == 9 || enemy.kind == 10 || enemy.kind == 13 || enemy.kind == 3) {
                                    inRange = Math.abs(enemyX - heroX) >= 110 && !enemy.chasing || Math.abs(enemyY - heroY) >= 20 || hero.actionType == 4 ? 0 : 1;
                                 }

                                 if (inRange != 0) {
                                    enemy.visible = true;
                                    // The first sighting, outside attack actions, sets a countdown
                                    // of 10, 12 or 15 frames for difficulty 1, 0 or -1. The enemy
                                    // faces the hero, with a 10-pixel dead zone, and when the
                                    // countdown reaches 0 its action type becomes 0, the state in
                                    // which it fires.
                                    if ((enemy.kind == 5 || enemy.kind == 9 || enemy.kind == 13 || enemy.kind == 3 || enemy.kind == 10) && enemy.speedX > 0) {
                                       if (enemy.actionType != 12 && enemy.actionType != 42 && !enemy.flipped) {
                                          enemy.wanderCounter = (byte)(saveData[8] == 1 ? 10 : (saveData[8] == 0 ? 12 : 15));
                                          enemy.flipped = true;
                                       }

                                       if (enemy.x + 10 < hero.x) {
                                          enemy.facingLeft = false;
                                       }

                                       if (hero.x + 10 < enemy.x) {
                                          enemy.facingLeft = true;
                                       }

                                       if (--enemy.wanderCounter == 0) {
                                          enemy.actionType = 0;
                                       } else if (enemy.wanderCounter < 0) {
                                          enemy.wanderCounter = 0;
                                       }
                                    }
                                 } else {
                                    enemy.visible = false;
                                 }

                                 // Every 16 frames without the player in view, the enemy turns
                                 // back once it strays past homeX ± patrolRange, then resumes
                                 // walking.
                                 if (!enemy.visible && enemy.actionType != 13 && enemy.actionType != 14
                                       && (enemy.kind == 5 || enemy.kind == 9 || enemy.kind == 13 || enemy.kind == 3 || enemy.kind == 10) && enemy.wanderCounter++ == 16) {
                                    if (enemy.facingLeft) {
                                       if (enemyX < enemy.homeX - enemy.patrolRange) {
                                          enemy.facingLeft = false;
                                       }
                                    } else if (enemyX > enemy.homeX + enemy.patrolRange) {
                                       enemy.facingLeft = true;
                                    }

                                    enemy.actionType = 1;
                                    enemy.flipped = false;
                                 }
                              }
                           } else if (enemy.actionType == 0 && Math.abs(Enemy.player.x - enemy.x) < 115 && Math.abs(Enemy.player.y - enemy.y) < 20) {
                              if (enemy.kind == 6) {
                                 enemy.setAction(4, 1);
                                 enemy.facingLeft = Enemy.player.x < enemy.x;
                              } else if (enemy.kind == 12) {
                                 enemy.setAction(1, 1);
                                 enemy.facingLeft = Enemy.player.x < enemy.x;
                              }
                           }
                        } else if (enemy.actionType == 26 && enemy.kind == 16) {
                           // A dormant kind 16 (action type 26) wakes when the player is within
                           // 160 pixels to its left and 258 vertically.
                           if (enemy.x - hero.x <= 160 && Math.abs(enemy.y - hero.y) <= 258) {
                              enemy.setAction(27, 0);
                           }
                        } else if (enemy.kind != 15 && enemy.kind != 11 || Math.abs(hero.x - enemy.x) >= 210) {
                           if (enemy.kind == 16 && enemy.actionType != 12 && enemy.actionType != 27 && enemy.actionType != 78 && enemy.actionType != 79
                                 && enemy.actionType != 13 && enemy.speedX > 0) {
                              if (enemy.x - hero.x <= 210 && Math.abs(enemy.y - hero.y) <= 40) {
                                 enemy.setAction(0, 1);
                              } else {
                                 enemy.setAction(3, 1);
                              }
                           }
                        } else {
                           // Picks one of eight aim directions toward the player.
                           int slope = 0;
                           if (hero.x - enemy.x != 0) {
                              // Integer slope from the enemy's aim point to the hero's middle: 40
                              // pixels right and 80 down gives 80 / 40 = 2, so extraState 12
                              // (down-right). A hero directly above or below (dx 0) gives slope 0
                              // here.
                              slope = (hero.y - hero.frameHeight / 2 - (enemy.kind == 15 ? (int)enemy.y : enemy.y - 16)) / (hero.x - enemy.x);
                           }

                           // Checked in order: steep positive slope, steep negative slope, nearly
                           // vertical (within 15 pixels), nearly level (within 15 pixels), then a
                           // diagonal only when 30 to 150 pixels away and more than 20 pixels off
                           // level. Each sets action type 0 so the firing timer below can start
                           // the shot.
                           if (slope >= 1 && slope <= 5 && enemy.actionType != 12 && enemy.actionType != 13 && enemy.speedX > 0) {
                              enemy.actionType = 0;
                              enemy.extraState = (byte)(hero.y > enemy.y ? 12 : 2);
                           } else if (slope >= -5 && slope <= -1 && enemy.actionType != 12 && enemy.actionType != 13 && enemy.speedX > 0) {
                              enemy.actionType = 0;
                              enemy.extraState = (byte)(hero.y > enemy.y ? 8 : 10);
                           } else if (Math.abs(hero.x - enemy.x) <= 15 && enemy.actionType != 12 && enemy.actionType != 13 && enemy.speedX > 0) {
                              enemy.actionType = 0;
                              enemy.extraState = (byte)(hero.y > enemy.y ? 14 : 0);
                           } else if (Math.abs(hero.y - hero.frameHeight / 2 - (enemy.kind == 15 ? (int)enemy.y : enemy.y - enemy.frameHeight / 2)) <= 15
                                 && enemy.actionType != 12 && enemy.actionType != 13 && enemy.speedX > 0) {
                              enemy.actionType = 0;
                              enemy.extraState = (byte)(hero.x < enemy.x ? 4 : 6);
                           } else if (Math.abs(hero.x - enemy.x) <= 150 && Math.abs(hero.x - enemy.x) >= 30 && enemy.actionType != 12 && enemy.actionType != 13 && enemy.speedX > 0) {
                              if (hero.x < enemy.x) {
                                 enemy.actionType = 0;
                                 if (hero.y - hero.frameHeight / 2 - (enemy.kind == 15 ? (int)enemy.y : enemy.y - 16) > 20) {
                                    enemy.extraState = 8;
                                 } else if ((enemy.kind == 15 ? (int)enemy.y : enemy.y - 16) - (hero.y - hero.frameHeight / 2) > 20) {
                                    enemy.extraState = 2;
                                 }
                              } else {
                                 enemy.actionType = 0;
                                 if (hero.y - hero.frameHeight / 2 - (enemy.kind == 15 ? (int)enemy.y : enemy.y - 16) > 20) {
                                    enemy.extraState = 12;
                                 } else if ((enemy.kind == 15 ? (int)enemy.y : enemy.y - 16) - (hero.y - hero.frameHeight / 2) > 20) {
                                    enemy.extraState = 10;
                                 }
                              }
                           }
                        }

                        // Behaviour (firing) is skipped for kind 3 variant 1. Animation below
                        // still runs.
                        if (enemy.variant != 1 || enemy.kind != 3) {
                           switch (enemy.actionType) {
                              case 0:
                                 if (enemy.kind != 15 && enemy.kind != 16 && enemy.kind != 11) {
                                    if (enemy.kind == 17) {
                                       // Kind 17 fires every 4200 - 1000 × difficulty ms, which is
                                       // 5200, 4200 or 3200 ms for difficulty -1, 0 or 1, with
                                       // pattern 0 or 1 chosen at random.
                                       if (System.currentTimeMillis() > enemy.spawnTime + 4200L - saveData[8] * 1000) {
                                          if ((GameWorld.random.nextInt() >>> 1) % 100 <= 50) {
                                             Enemy.firePattern = 0;
                                          } else {
                                             Enemy.firePattern = 1;
                                          }

                                          enemy.spawnTime = System.currentTimeMillis();
                                          enemy.setAction(12, 0);
                                          enemy.hasTarget = true;
                                       }
                                       break;
                                    }

                                    // Kinds 5, 9, 13, 3 and 10 fire every 2500 - 700 × difficulty
                                    // ms: 3200, 2500 or 1800.
                                    if (enemy.kind != 5 && enemy.kind != 9 && enemy.kind != 13 && enemy.kind != 3 && enemy.kind != 10
                                          || System.currentTimeMillis() <= enemy.spawnTime + 2500L - saveData[8] * 700) {
                                       break;
                                    }

                                    enemy.spawnTime = System.currentTimeMillis();
                                    if (enemy.kind != 5 && enemy.kind != 13) {
                                       if (enemy.kind == 9) {
                                          enemy.setAction(12, (GameWorld.random.nextInt() >>> 1) % 100 < 50 ? 4 : 6);
                                       } else if (enemy.kind == 3) {
                                          enemy.setAction(12, 3);
                                       } else if (enemy.kind == 10) {
                                          enemy.setAction(42, 2);
                                       }
                                    } else {
                                       enemy.setAction(12, 1);
                                    }

                                    enemy.hasTarget = true;
                                    break;
                                 }

                                 // Turret kinds 15, 16 and 11 fire every 3500 - 1000 × difficulty
                                 // ms in the direction chosen above. Kind 16 always uses direction
                                 // 2.
                                 if (System.currentTimeMillis() > enemy.spawnTime + 3500L - saveData[8] * 1000) {
                                    enemy.spawnTime = System.currentTimeMillis();
                                    if (enemy.kind == 16) {
                                       enemy.setAction(12, 2);
                                    } else {
                                       enemy.setAction(12, enemy.extraState);
                                    }

                                    enemy.hasTarget = true;
                                 }
                                 break;
                              case 12:
                                 // hasTarget marks an attack that has not fired yet. Most shots
                                 // below clear it, so a single attack action fires once.
                                 if (enemy.hasTarget) {
                                    if (enemy.kind == 15) {
                                       if (enemy.extraState == 0) {
                                          GameWorld.spawnEffect(enemy.x, enemy.y - 18, 28, true, 0, -7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 2) {
                                          GameWorld.spawnEffect(enemy.x - 16, enemy.y - 15, 28, true, -4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 4) {
                                          GameWorld.spawnEffect(enemy.x - 18, enemy.y, 28, true, -7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 6) {
                                          GameWorld.spawnEffect(enemy.x + 18, enemy.y, 28, true, 7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 8) {
                                          GameWorld.spawnEffect(enemy.x - 16, enemy.y + 16, 28, true, -4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 10) {
                                          GameWorld.spawnEffect(enemy.x + 17, enemy.y - 15, 28, true, 4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 12) {
                                          GameWorld.spawnEffect(enemy.x + 18, enemy.y + 15, 28, true, 4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 14) {
                                          GameWorld.spawnEffect(enemy.x, enemy.y + 18, 28, true, 0, 7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       }

                                       enemy.hasTarget = false;
                                    } else if (enemy.kind == 11) {
                                       if (enemy.extraState == 0) {
                                          GameWorld.spawnEffect(enemy.x + 1, enemy.y - 55, 28, true, 0, -7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 2) {
                                          GameWorld.spawnEffect(enemy.x - 31, enemy.y - 51, 28, true, -4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 4) {
                                          GameWorld.spawnEffect(enemy.x - 31, enemy.y - 25, 28, true, -7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 6) {
                                          GameWorld.spawnEffect(enemy.x + 31, enemy.y - 25, 28, true, 7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 8) {
                                          GameWorld.spawnEffect(enemy.x - 30, enemy.y + 4, 28, true, -4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 10) {
                                          GameWorld.spawnEffect(enemy.x + 30, enemy.y - 51, 28, true, 4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 12) {
                                          GameWorld.spawnEffect(enemy.x + 30, enemy.y + 4, 28, true, 4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       } else if (enemy.extraState == 14) {
                                          GameWorld.spawnEffect(enemy.x - 1, enemy.y + 8, 28, true, 0, 7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                       }

                                       enemy.hasTarget = false;
                                    } else if (enemy.kind == 17) {
                                       // Pattern 0 fires one shot on frame 5, angled down at a
                                       // crouching hero (action type 24) or up at a hero above,
                                       // and steeper when within 70 pixels. Pattern 1 fires three
                                       // level shots on frames 5, 8 and 11.
                                       if (Enemy.firePattern == 0 && enemy.frameIndex == 5) {
                                          short dx = (short)(enemy.x - hero.x);
                                          if (hero.actionType == 24 && dx > 70) {
                                             GameWorld.spawnEffect(enemy.x - 30, enemy.y - 12, 32, true, -8, 2, 8, 8, 1, 2, 0, GameWorld.hazards, 1);
                                          } else if (hero.y < enemy.y - 7 && dx > 70) {
                                             GameWorld.spawnEffect(enemy.x - 30, enemy.y - 12, 32, true, -8, -2, 8, 8, 1, 2, 0, GameWorld.hazards, 1);
                                          } else if (hero.actionType == 24) {
                                             GameWorld.spawnEffect(enemy.x - 30, enemy.y - 12, 32, true, -8, 5, 8, 8, 1, 2, 0, GameWorld.hazards, 1);
                                          } else if (hero.y < enemy.y - 7) {
                                             GameWorld.spawnEffect(enemy.x - 30, enemy.y - 12, 32, true, -8, -5, 8, 8, 1, 2, 0, GameWorld.hazards, 1);
                                          } else {
                                             GameWorld.spawnEffect(enemy.x - 30, enemy.y - 12, 32, true, -8, 0, 8, 8, 1, 2, 0, GameWorld.hazards, 1);
                                          }

                                          enemy.hasTarget = false;
                                       } else if (Enemy.firePattern == 1 && (enemy.frameIndex == 5 || enemy.frameIndex == 8 || enemy.frameIndex == 11)) {
                                          GameWorld.spawnEffect(enemy.x - 30, enemy.y - 12, 32, true, -10, 0, 8, 8, 0, 2, 0, GameWorld.hazards, 1);
                                          if (enemy.frameIndex == 11) {
                                             enemy.hasTarget = false;
                                          }
                                       }
                                    } else if (enemy.kind == 5 && enemy.frameIndex == 7) {
                                       GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -12 : 12), enemy.y - enemy.frameHeight + 15, 37, enemy.facingLeft, 10, 0, 3, 3, 0, 3, 0, GameWorld.hazards, 1);
                                       enemy.hasTarget = false;
                                    } else if (enemy.kind == 31 && enemy.objectId == 2 && enemy.frameIndex == 3) {
                                       GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -9 : 9), enemy.y + 6, 25, enemy.facingLeft, 3, 4, 8, 8, 0, 3, 0, GameWorld.hazards, 1);
                                    } else if (enemy.kind == 31 && enemy.objectId == 6 && enemy.frameIndex == 1) {
                                       if (enemy.actionId == 1) {
                                          GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -24 : 24), enemy.y, 29, enemy.facingLeft, 3, 3, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
                                       } else {
                                          GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? 3 : -3), enemy.y, 29, !enemy.facingLeft, 3, 3, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
                                       }
                                    } else if (enemy.kind == 31 && enemy.objectId == 12 && enemy.frameIndex == 1) {
                                       GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -10 : 10), enemy.y + 18, 24, enemy.facingLeft, 3, 4, 8, 8, 0, 3, 0, GameWorld.hazards, 1);
                                    } else if (enemy.kind == 9) {
                                       GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -18 : 18), enemy.y - enemy.frameHeight + 8, 31, enemy.facingLeft, 10, 0, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
                                       enemy.hasTarget = false;
                                    } else if (enemy.kind == 10) {
                                       if (enemy.frameCounter % 2 != 0) {
                                          GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -35 : 35), enemy.y - enemy.frameHeight + 16, 31, enemy.facingLeft, 10, 0, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
                                       }
                                    } else if (enemy.kind == 3 && enemy.frameIndex == 2) {
                                       GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -18 : 18), enemy.y - enemy.frameHeight + 14, 28, enemy.facingLeft, 10, 0, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
                                    }
                                 }

                                 // Kind 13 fires on frame 2 without checking hasTarget.
                                 if (enemy.kind == 13 && enemy.frameCounter == 2) {
                                    GameWorld.spawnEffect(enemy.x + (enemy.facingLeft ? -20 : 20), enemy.y - enemy.frameHeight + 16, 37, enemy.facingLeft, 9, 0, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
                                    break;
                                 }

                                 if (enemy.kind == 16 && enemy.frameIndex == 1) {
                                    GameWorld.spawnEffect(enemy.x - 20, enemy.y - 27, 29, true, -8, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
                                 }
                                 break;
                              case 78:
                                 // In action type 78, an enemy within 90 pixels switches to action
                                 // 79 at most every 3500 - 1000 × difficulty ms. Action 79 fires
                                 // upward on frames 3, 5 and 7.
                                 if (System.currentTimeMillis() > enemy.spawnTime + 3500L - saveData[8] * 1000 && Math.abs(hero.x - enemy.x) < 90) {
                                    enemy.spawnTime = System.currentTimeMillis();
                                    enemy.setAction(79, 6);
                                 }
                                 break;
                              case 79:
                                 if (enemy.frameCounter != 3 && enemy.frameCounter != 5 && enemy.frameCounter != 7) {
                                    break;
                                 }

                                 GameWorld.spawnEffect(enemy.x, enemy.y - 35, 32, enemy.facingLeft, 0, -11, 13, 13, 2, 0, 0, GameWorld.hazards, 1);
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Picks each enemy's animation. Cases that continue have already called
                        // tickAnimation with their follow-up or must not tick this frame. Cases
                        // that break reach the shared tickAnimation(-1, 0) at the end of the loop
                        // body.
                        switch (enemy.actionType) {
                           case 0:
                              if (enemy.kind != 15 && enemy.kind != 11) {
                                 if (enemy.kind == 17) {
                                    enemy.actionId = 2;
                                 } else if (enemy.kind == 19) {
                                    enemy.actionId = 1;
                                 }
                              } else {
                                 // Turret kinds 15 and 11 use their aim direction as the animation
                                 // id, and the firing animation id is that direction plus 1.
                                 enemy.actionId = enemy.extraState;
                              }

                              if (enemy.kind == 20) {
                                 enemy.tickAnimation(46, 5);
                              } else {
                                 enemy.tickAnimation(-1, 0);
                              }

                              if (enemy.kind != 15 && enemy.kind != 16 && enemy.kind != 11) {
                                 continue;
                              }

                              enemy.frameIndex = 0;
                              continue;
                           case 1:
                              enemy.animPhase = 0;
                              if (enemy.kind != 19 && enemy.kind != 10 && enemy.kind != 9 && enemy.kind != 12 && enemy.kind != 13 && enemy.kind != 3) {
                                 enemy.actionId = 0;
                              } else {
                                 enemy.actionId = 1;
                              }

                              // Walks one step of direction pixels, negated when facing left.
                              enemy.step(enemy.facingLeft ? -enemy.direction : (int)enemy.direction, 0);
                              break;
                           case 3:
                              if (enemy.kind == 16) {
                                 enemy.actionId = 1;
                              } else if (enemy.kind == 17) {
                                 enemy.actionId = 2;
                              }

                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 4:
                              if (enemy.kind == 6) {
                                 enemy.actionId = 1;
                              }

                              enemy.step(enemy.facingLeft ? -enemy.direction : (int)enemy.direction, -7);
                              if (enemy.kind == 6) {
                                 enemy.tickAnimation(29, 2);
                                 continue;
                              }

                              if (enemy.kind == 30) {
                                 enemy.tickAnimation(5, 2);
                              }
                              continue;
                           case 5:
                              enemy.step(enemy.facingLeft ? -enemy.direction : (int)enemy.direction, 7);
                              if (enemy.kind == 6) {
                                 enemy.tickAnimation(75, 0);
                                 continue;
                              }

                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 12:
                              if (enemy.kind != 15 && enemy.kind != 11) {
                                 if (enemy.kind == 17) {
                                    enemy.actionId = Enemy.firePattern == 0 ? 0 : 1;
                                 } else if (enemy.kind == 13) {
                                    enemy.actionId = 2;
                                 }
                              } else {
                                 enemy.actionId = enemy.extraState + 1;
                              }

                              if (enemy.kind == 30 && enemy.objectId == 2) {
                                 enemy.tickAnimation(1, 0);
                                 continue;
                              }

                              if (enemy.kind == 31) {
                                 enemy.tickAnimation(31, enemy.objectId == 14 ? 1 : 0);
                                 continue;
                              }

                              if (enemy.kind == 20) {
                                 enemy.tickAnimation(47, 7);
                                 continue;
                              }

                              if (enemy.kind == 16) {
                                 enemy.tickAnimation(0, 1);
                                 continue;
                              }

                              enemy.tickAnimation(0, enemy.extraState);
                              continue;
                           case 14:
                              if (enemy.kind == 15) {
                                 enemy.actionId = enemy.extraState;
                              } else if (enemy.kind == 17) {
                                 enemy.actionId = 5;
                              } else if (enemy.kind == 3) {
                                 enemy.actionId = 4;
                              }

                              if (enemy.kind == 20) {
                                 Enemy.game.bob();
                              }

                              if (enemy.kind != 3 && enemy.kind != 5) {
                                 if (enemy.kind == 31 && enemy.objectId == 6) {
                                    enemy.tickAnimation(43, 5);
                                 } else if (enemy.kind == 9) {
                                    enemy.tickAnimation(15, 8);
                                 } else if (enemy.kind == 10) {
                                    enemy.tickAnimation(15, 5);
                                 } else if (enemy.kind == 11) {
                                    enemy.tickAnimation(15, 17);
                                 } else if (enemy.kind == 12) {
                                    enemy.tickAnimation(15, 3);
                                 } else if (enemy.kind == 16 && Enemy.game.gameRank != 4 || enemy.kind == 7) {
                                    enemy.tickAnimation(15, 3);
                                 } else if (enemy.kind == 16 && Enemy.game.gameRank == 4) {
                                    enemy.tickAnimation(15, 7);
                                 } else if (enemy.kind == 17) {
                                    enemy.tickAnimation(15, 6);
                                    Enemy.game.cameraYLocked = false;
                                    Enemy.game.cameraXLocked = false;
                                 } else if (enemy.kind == 20) {
                                    if (enemy.actionId >= 16) {
                                       enemy.tickAnimation(-3, 16);
                                    } else {
                                       enemy.tickAnimation(-4, 8);
                                    }
                                 } else {
                                    enemy.tickAnimation(15, 0);
                                 }
                              } else {
                                 enemy.tickAnimation(15, 4);
                              }

                              if (enemy.kind == 18 && enemy.frameCounter <= 13) {
                                 GameWorld.spawnEffect(enemy.x + GameWorld.random.nextInt() % 30, enemy.y + GameWorld.random.nextInt() % 30, (byte)0, (byte)0, (byte)23, (byte)1, (byte)0);
                                 Enemy.game.bob();
                                 continue;
                              }

                              if (enemy.kind != 15 && enemy.kind != 16 || !enemy.dead) {
                                 continue;
                              }

                              GameWorld.spawnEffect(enemy.x, enemy.kind == 15 ? enemy.y + 8 : enemy.y - 12, (byte)0, (byte)2, (byte)23, (byte)0, (byte)0);
                              enemy.dead = false;
                              continue;
                           case 15:
                              break;
                           case 26:
                              enemy.tickAnimation(-1, 0);
                              enemy.frameIndex = 0;
                              continue;
                           case 27:
                              if (enemy.kind == 16) {
                                 enemy.actionId = 0;
                              }

                              if (enemy.kind == 16) {
                                 enemy.tickAnimation(3, 1);
                              }
                              continue;
                           case 28:
                              // When the player comes within 70 pixels, the horizontal camera
                              // locks at its current position, closing the arena behind the
                              // player.
                              if (enemy.x - hero.x < 70) {
                                 enemy.setAction(100, 3);
                                 Enemy.game.cameraLeftLimit = (short)TileMap.cameraX;
                                 Enemy.game.cameraXLocked = true;
                              }
                              continue;
                           case 29:
                              enemy.actionId = 2;
                              enemy.step(enemy.facingLeft ? -enemy.direction : (int)enemy.direction, -8);
                              enemy.tickAnimation(30, 3);
                              continue;
                           case 30:
                              enemy.step(enemy.facingLeft ? -enemy.direction : (int)enemy.direction, 8);
                              break;
                           case 31:
                              enemy.step(enemy.facingLeft ? -enemy.direction : (int)enemy.direction, 1);
                              break;
                           case 32:
                              // Action 32 repeats until its shots are used up, then moves on to
                              // action 35 or action 65 depending on variant.
                              if (Enemy.cooldownTimer <= 0) {
                                 if (enemy.variant == 0) {
                                    enemy.tickAnimation(35, 2);
                                    continue;
                                 }

                                 if (enemy.variant == 1) {
                                    enemy.tickAnimation(65, 1);
                                 }
                                 continue;
                              }
                              break;
                           case 33:
                              enemy.tickAnimation(37, 6);
                              continue;
                           case 34:
                              enemy.tickAnimation(40, 9);
                              continue;
                           case 35:
                              enemy.step(enemy.direction, 0);
                              break;
                           case 36:
                              enemy.tickAnimation(33, 5);
                              continue;
                           case 37:
                              if (enemy.variant == 0) {
                                 enemy.tickAnimation(0, 1);
                                 continue;
                              }

                              if (enemy.variant == 1) {
                                 enemy.tickAnimation(65, 1);
                              }
                              continue;
                           case 39:
                              enemy.tickAnimation(34, 8);
                              continue;
                           case 40:
                              if (enemy.variant == 0) {
                                 enemy.tickAnimation(35, 2);
                                 continue;
                              }

                              if (enemy.variant == 1) {
                                 enemy.tickAnimation(65, 1);
                              }
                              continue;
                           case 41:
                              enemy.tickAnimation(14, 11);
                              GameWorld.spawnEffect(enemy.x, enemy.y - 15, (byte)0, (byte)0, (byte)23, (byte)0, (byte)0);
                              GameWorld.spawnEffect(enemy.x + 30, enemy.y - 25, (byte)0, (byte)0, (byte)23, (byte)0, (byte)0);
                              GameWorld.spawnEffect(enemy.x + 50, enemy.y - 15, (byte)0, (byte)0, (byte)23, (byte)0, (byte)0);
                              continue;
                           case 42:
                              enemy.tickAnimation(12, 3);
                              continue;
                           case 43:
                              enemy.step(0, 4);
                              break;
                           case 44:
                              enemy.tickAnimation(15, 0);
                              continue;
                           case 45:
                              enemy.tickAnimation(-2, 1);
                              continue;
                           case 46:
                              enemy.tickAnimation(12, 6);
                              continue;
                           case 47:
                              if ((GameWorld.random.nextInt() >>> 1) % 100 < 50) {
                                 enemy.tickAnimation(48, 12);
                                 continue;
                              }

                              enemy.tickAnimation(46, 5);
                              continue;
                           case 48:
                              enemy.tickAnimation(49, 14);
                              continue;
                           case 49:
                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 50:
                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 51:
                              enemy.tickAnimation(0, 4);
                              continue;
                           case 52:
                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 54:
                           case 59:
                              enemy.tickAnimation(55, 0);
                              continue;
                           case 55: {
                              int roll;
                              // Picks the next attack from a roll of 0 to 6: 0 or 1 gives action
                              // 56, 2 or 3 action 58, 4 or 5 action 60, and 6 action 64.
                              if ((roll = Math.abs(GameWorld.random.nextInt()) % 7) != 0 && roll != 1) {
                                 if (roll != 2 && roll != 3) {
                                    if (roll != 4 && roll != 5) {
                                       if (roll == 6) {
                                          enemy.tickAnimation(64, 3);
                                       }
                                       continue;
                                    }

                                    enemy.tickAnimation(60, 2);
                                    continue;
                                 }

                                 enemy.tickAnimation(58, 6);
                                 continue;
                              }

                              enemy.tickAnimation(56, 8);
                              continue;
                           }
                           case 56:
                              enemy.tickAnimation(57, 9);
                              continue;
                           case 57:
                              enemy.tickAnimation(55, 0);
                              continue;
                           case 58:
                              enemy.tickAnimation(59, 7);
                              continue;
                           case 60:
                              enemy.tickAnimation(61, 0);
                              continue;
                           case 61:
                              // Waits in action 61 until attackCooldown runs out, then returns to
                              // action 55. On difficulty 1 after enraging it chains straight to
                              // action 56.
                              if (Enemy.attackCooldown <= 0) {
                                 enemy.setAction(55, 0);
                                 Enemy.attackCooldown = 0;
                                 continue;
                              }

                              if (Enemy.game.bossEnraged && saveData[8] == 1) {
                                 enemy.tickAnimation(56, 8);
                                 continue;
                              }

                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 62:
                              enemy.tickAnimation(55, 0);
                              continue;
                           case 63:
                              enemy.tickAnimation(55, 0);
                              continue;
                           case 64:
                              enemy.tickAnimation(-5, 0);
                              continue;
                           case 65:
                              // After shakeTimer runs out, a roll of 0 to 5 in pairs picks action
                              // 32 with a fresh shot count, action 39 or action 36.
                              if (--Enemy.shakeTimer <= 0) {
                                 int roll;
                                 if ((roll = Math.abs(GameWorld.random.nextInt()) % 6) != 0 && roll != 3) {
                                    if (roll != 1 && roll != 4) {
                                       if (roll != 2 && roll != 5) {
                                          continue;
                                       }

                                       enemy.tickAnimation(36, 4);
                                       continue;
                                    }

                                    enemy.tickAnimation(39, 7);
                                    continue;
                                 }

                                 enemy.tickAnimation(32, 3);
                                 Enemy.cooldownTimer = (byte)((GameWorld.random.nextInt() >>> 1) % 100 < 60 ? 3 : 4);
                                 continue;
                              }

                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 66:
                              enemy.tickAnimation(-1, 0);
                              enemy.frameIndex = 0;
                              continue;
                           case 67:
                              // Before the 1000-health mark, a roll of 0 to 70 out of 0 to 99
                              // (71%) chooses action 68, otherwise action 73. After it, always
                              // action 73.
                              if (!Enemy.healthBelow1000) {
                                 if (Math.abs(GameWorld.random.nextInt()) % 100 <= 70) {
                                    enemy.tickAnimation(68, 1);
                                    continue;
                                 }

                                 enemy.tickAnimation(73, 5);
                                 continue;
                              }

                              enemy.tickAnimation(73, 7);
                              continue;
                           case 68:
                              // 56% go to action 70, the others to action 72 with a 4-frame
                              // stealthTimer.
                              if (Math.abs(GameWorld.random.nextInt()) % 100 <= 55) {
                                 enemy.tickAnimation(70, 4);
                                 continue;
                              }

                              Enemy.stealthTimer = 4;
                              enemy.tickAnimation(72, 4);
                              continue;
                           case 69:
                              enemy.tickAnimation(67, 0);
                              continue;
                           case 70:
                              // When hurtTimer runs out, the enemy jumps over the hero into action
                              // 71 with animDelay 6 + 2 × difficulty (4, 6 or 8). Action 71 leaves
                              // once animDelay is below 0, so the count of strikes is one more
                              // than the starting value.
                              if (--Enemy.hurtTimer <= 0) {
                                 enemy.tickAnimation(71, 4);
                                 Enemy.animDelay = (byte)(6 + (saveData[8] << 1));
                                 enemy.x = hero.x;
                                 continue;
                              }

                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 71:
                              if (Enemy.animDelay < 0) {
                                 enemy.tickAnimation(69, 2);
                                 continue;
                              }
                              break;
                           case 72:
                              if (--Enemy.stealthTimer <= 0) {
                                 enemy.tickAnimation(69, 2);
                                 continue;
                              }
                              break;
                           case 73:
                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 74:
                              Enemy.game.bob();
                              break;
                           case 75:
                              enemy.tickAnimation(4, 1);
                              continue;
                           case 76:
                              // Moves 2 pixels toward the hero, randomly 2 down or 1 up.
                              enemy.step(enemy.x >= hero.x ? -2 : 2, Math.abs(GameWorld.random.nextInt()) % 10 > 5 ? 2 : -1);
                              enemy.tickAnimation(77, 0);
                              continue;
                           case 77:
                              enemy.step(Enemy.steerSpeed, Enemy.steerFrames);
                              break;
                           case 78:
                              enemy.tickAnimation(-1, 0);
                              continue;
                           case 79:
                              enemy.tickAnimation(78, 5);
                              continue;
                           case 100:
                              enemy.tickAnimation(0, 2);
                              continue;
                           default:
                              continue;
                        }

                        enemy.tickAnimation(-1, 0);
                     } else if (enemy.kind == 30 || enemy.kind == 31 || enemy.kind == 32) {
                        enemy.actionType = 15;
                        enemy.active = false;
                        if (enemy.kind == 30 || enemy.kind == 31) {
                           Enemy.game.spawnTimer = 0;
                        }
                     }
                  }
               }

               // Moves hazards first, then projectiles, each frame.
               gw.moveSprites(GameWorld.hazards);
               gw.moveSprites(GameWorld.projectiles);
               // A level ends once the hero passes the level's right bound (bound tile × 16 + 30),
               // or, on rank 3, goes past x -15 on the left. The first frame there starts the
               // closing wipe. After the wipe completes, screen 14 is set directly, or screen 21
               // on rank 4, which fades into the cloud scene.
               switch (gw.gameRank) {
                  case 0:
                  case 2:
                  case 4:
                     if (GameWorld.player.x >= (ActionTable.boundTiles[2 * gw.gameRank] << 4) + 30) {
                        if (gw.gameRank == 4) {
                           if (scrollProgress >= lineCount) {
                              screenState = 21;
                              Player2.triggerArmed = true;
                              break;
                           }

                           startTransition();
                           break;
                        }

                        if (scrollProgress >= lineCount) {
                           screenState = 14;
                           Player2.triggerArmed = true;
                           break;
                        }

                        startTransition();
                     }
                     break;
                  case 1:
                     if (GameWorld.player.x >= (ActionTable.boundTiles[2 * gw.gameRank] << 4) + 30) {
                        if (scrollProgress >= lineCount) {
                           screenState = 14;
                           Player2.triggerArmed = true;
                           break;
                        }

                        startTransition();
                     }
                     break;
                  case 3:
                     if (GameWorld.player.x <= -15) {
                        if (scrollProgress >= lineCount) {
                           screenState = 14;
                           Player2.triggerArmed = true;
                           break;
                        }

                        startTransition();
                     }
                     break;
                  default:
                     break;
               }

               // Periodically brings an inactive kind-31 enemy in from a screen edge.
               if (gw.gameRank != 0 && gw.inSpawnZone && ++gw.spawnTimer >= (gw.gameRank == 1 ? 80 : (gw.gameRank == 2 ? 56 : 50)) - saveData[8] * 15) {
                  gw.tempPos[0] = (GameWorld.random.nextInt() >>> 1) % 100 < 50 ? (short)(TileMap.cameraX - 12) : (short)(TileMap.cameraX + TileMap.screenWidth + 12);
                  gw.tempPos[1] = (short)(TileMap.cameraY + 110);
                  // A zero position means "nothing pending". It is cleared once a slot is filled,
                  // so without a free slot the position carries over to the next frame.
                  if (gw.tempPos[0] != 0 && gw.tempPos[1] != 0) {
                     int count = gw.enemies.length;

                     for(int i = 0; i < count; ++i) {
                        if (gw.enemies[i].kind == 31 && !gw.enemies[i].active) {
                           gw.enemies[i].objectId = gw.spawnObjectIds[gw.gameRank][(GameWorld.random.nextInt() >>> 1) % gw.spawnObjectIds[gw.gameRank].length];
                           gw.enemies[i].x = gw.tempPos[0];
                           gw.enemies[i].y = (short)(gw.tempPos[1] + GameWorld.player.tileOffset);
                           gw.enemies[i].speedX = 50;
                           gw.enemies[i].active = true;
                           gw.tempPos[1] = 0;
                           gw.tempPos[0] = 0;
                           gw.enemies[i].setAction(31, 0);
                           gw.enemies[i].facingLeft = gw.enemies[i].x > GameWorld.player.x;
                           if (gw.enemies[i].objectId != 2 && gw.enemies[i].objectId != 12) {
                              gw.enemies[i].phase = (GameWorld.random.nextInt() >>> 1) % 100 < 50 ? (byte)0 : (byte)1;
                              break;
                           }

                           gw.enemies[i].phase = 0;
                           break;
                        }
                     }
                  }
               }

               // The flag is set elsewhere; each time, the next flyer definition for this level is
               // queued and nextFlyer is advanced.
               if (gw.flyerDue) {
                  short[] flyer;
                  (flyer = new short[7])[0] = ActionTable.spawnData[gw.gameRank][gw.nextFlyer][0];
                  flyer[1] = ActionTable.spawnData[gw.gameRank][gw.nextFlyer][1];
                  flyer[2] = flyer[1] == -1 ? (short)(TileMap.cameraX + 240) : (short)TileMap.cameraX;
                  flyer[3] = (short)(TileMap.cameraY + (gw.gameRank == 4 ? 130 : (gw.gameRank == 3 ? 140 : 105)));
                  flyer[4] = ActionTable.spawnData[gw.gameRank][gw.nextFlyer][2];
                  flyer[5] = ActionTable.spawnData[gw.gameRank][gw.nextFlyer][3];
                  flyer[6] = 0;
                  GameWorld.flyers.addElement(flyer);
                  ++gw.nextFlyer;
                  gw.flyerDue = false;
               }

               // Level 4 drops a kind-32 enemy at the rightmost visible spike position, in the
               // first inactive kind-32 slot.
               if (gw.gameRank == 4 && ++gw.dropTimer >= 40 - saveData[8] * 15) {
                  for(int i = gw.spikeX.length - 1; i >= 0; --i) {
                     if (gw.spikeX[i] < TileMap.cameraX + 240 && gw.spikeX[i] > TileMap.cameraX) {
                        gw.dropPos[0] = (short)(gw.spikeX[i] + GameWorld.random.nextInt() % 5);
                        gw.dropPos[1] = (short)(40 + GameWorld.random.nextInt() % 5);
                        break;
                     }
                  }

                  if (gw.dropPos[0] != 0 && gw.dropPos[1] != 0) {
                     int count = gw.enemies.length;

                     for(int i = 0; i < count; ++i) {
                        if (gw.enemies[i].kind == 32 && !gw.enemies[i].active) {
                           gw.enemies[i].active = true;
                           gw.enemies[i].x = gw.dropPos[0];
                           gw.enemies[i].y = gw.dropPos[1];
                           gw.enemies[i].actionType = 76;
                           gw.enemies[i].actionId = 0;
                           gw.dropPos[1] = 0;
                           gw.dropPos[0] = 0;
                           break;
                        }
                     }
                  }
               }
            }

            // Draws the level, then the sorted sprite queue, then any wipe band.
            world.paint(g);
            this.drawSprites(g, false);
            g.translate(TileMap.cameraX, TileMap.cameraY);
            // The opening wipe shrinks the bands starting from the bottom band. Bands up to 5
            // above the current one shrink too, by 6 minus their distance. The current band starts
            // at 16 and shrinks 6 per frame (16, 10, 4, -2), so the wipe moves up one band about
            // every three frames.
            if (transitionType == 0) {
               if (scrollProgress >= 0) {
                  for(int i = lineCount - 1; i >= 0; --i) {
                     if (scrollProgress - i < 6 && scrollProgress - i >= 0) {
                        transitionOffsets[i] = transitionOffsets[i] - 6 + (scrollProgress - i);
                        if (transitionOffsets[i] <= 0 && i == scrollProgress) {
                           --scrollProgress;
                        }
                     }
                  }

                  for(int i = 0; i < lineCount; ++i) {
                     g.setColor(0);
                     g.setClip(0, i * lineHeight, 240, transitionOffsets[i]);
                     g.fillRect(0, i * lineHeight, 240, transitionOffsets[i]);
                  }
               }

               if (scrollProgress <= 0) {
                  transitionActive = false;
               }
            } else if (transitionType == 1) {
               drawTransition(g, false);
            }

            // On rank 4 a pending exit fades in and then out. The two halves set fadeInDone and
            // fadeOutDone, which the final boss waits on.
            if (world.gameRank == 4 && pendingExit && !fadeOutDone) {
               this.drawFade(g, 0, (byte)-1);
            }
            break;
         }
         case 10:
            if (transitionType == 1) {
               drawTransition(g, false);
            }

            // Keeps the return to the menu on item 1.
            selection = 1;
            break;
         case 11:
            clearScreen(g, 0);
            drawDialog(g, 62, 94, 100, 120, false, false);

            for(int i = 0; i < this.pauseMenuItems.length; ++i) {
               g.setColor(0, 101, 159);
               // Pause items sit 20 pixels apart from y 125, and the highlighted copy is drawn one
               // pixel up and left.
               g.drawString(this.pauseMenuItems[i], 120, 20 * (i + 1) + 105, 17);
            }

            g.setColor(0, 255, 222);
            g.drawString(this.pauseMenuItems[selection], 119, 20 * (selection + 1) + 105 - 1, 17);
            if (transitionType == 1) {
               drawTransition(g, false);
            }
            break;
         case 14:
            clearScreen(g, 0);
            break;
         case 15: {
            // Stage 0: each sprite with a non-zero id jumps 35 pixels right per frame and wraps
            // back to x 60 (sprite 1) or 40 past the right edge.
            if (creditStage == 0) {
               for(int i = 0; i < spriteIds[creditStage].length; ++i) {
                  if (spriteIds[creditStage][i] != 0) {
                     spriteX[creditStage][i] += 35;
                     if (spriteX[creditStage][i] > 240) {
                        spriteX[creditStage][i] = (short)(i == 1 ? 60 : 40);
                     }
                  }
               }
            }

            // Stage 0 lasts 14 frames (creditStep 0 to 13), then stage 1 begins with its first
            // sprite.
            if (creditStage == 0 && creditStep++ > 12) {
               creditStep = 0;
               ++creditStage;
               spriteActive[1][0] = true;
            }

            for(int i = 0; i < spriteIds[creditStage].length; ++i) {
               if (spriteActive[creditStage][i]) {
                  // At the end of its sequence each sprite restarts. In stage 1, a sprite that has
                  // finished animation 0 switches to animation 1 and turns on the next one, and
                  // the last one moves the sequence to stage 2. In stage 2, sprites 6 to 11 switch
                  // off when their sequence ends, and the end of sprite 12 finishes the sequence.
                  if (spriteFrameIdx[creditStage][i] >= ActionTable.animFrames[spriteIds[creditStage][i]][spriteAnim[creditStage][i]].length) {
                     spriteFrameIdx[creditStage][i] = 0;
                     spriteFrame[creditStage][i] = ActionTable.animFrames[spriteIds[creditStage][i]][spriteAnim[creditStage][i]][spriteFrameIdx[creditStage][i]];
                     if (creditStage == 1) {
                        if (spriteAnim[1][i] == 0 && i < spriteIds[1].length - 1) {
                           spriteAnim[1][i] = 1;
                           spriteActive[1][i + 1] = true;
                        } else if (spriteAnim[1][i] == 0 && i == spriteIds[1].length - 1) {
                           spriteAnim[1][i] = 1;
                           creditStage = 2;
                           spriteActive[2][6] = true;
                        }
                     } else if (creditStage == 2) {
                        if (i >= 6 && i < spriteIds[2].length - 1) {
                           spriteActive[2][i] = false;
                        } else if (i == spriteIds[2].length - 1) {
                           creditsDone = true;
                        }
                     }
                  } else {
                     spriteFrame[creditStage][i] = ActionTable.animFrames[spriteIds[creditStage][i]][spriteAnim[creditStage][i]][spriteFrameIdx[creditStage][i]];
                  }

                  // Stage-2 sprites 6 to 11 turn on the next one as soon as they show frame 1, so
                  // they appear in a staggered chain.
                  if (creditStage == 2 && i >= 6 && i < spriteIds[2].length - 1 && spriteFrame[2][i] == 1) {
                     spriteActive[2][i + 1] = true;
                  }

                  byte[] frameIdx = spriteFrameIdx[creditStage];
                  frameIdx[i] = (byte)(frameIdx[i] + 1);
               }
            }

            clearScreen(g, 0);
            if (creditStage == 0) {
               g.setColor(32, 42, 85);
               g.fillRect(0, 110, 240, 100);
            }

            // Stage 2 flashes the whole screen white on every other frame instead of drawing
            // sprites.
            if (creditStage == 2 && this.animTick++ % 2 == 0) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
            } else {
               for(int i = 0; i < spriteIds[creditStage].length; ++i) {
                  if (spriteActive[creditStage][i]) {
                     byte id = spriteIds[creditStage][i];
                     byte anim = spriteAnim[creditStage][i];
                     int x = spriteX[creditStage][i];
                     int y = spriteY[creditStage][i];
                     byte frame = spriteFrame[creditStage][i];
                     int layer = ActionTable.layers[3] + 1;
                     int partCount;
                     // frameParts lists parts as triples of (sprite def, x offset, y offset)
                     // measured to the part's centre. A one-element list is drawn as a single part
                     // with zero size and offset.
                     if ((partCount = ActionTable.frameParts[id][anim][frame].length / 3) == 0) {
                        partCount = 1;
                     }

                     for(int part = 0; part < partCount; ++part) {
                        short partHeight;
                        short partWidth;
                        int partDy;
                        int partDx;
                        if (ActionTable.frameParts[id][anim][frame].length == 1) {
                           partHeight = 0;
                           partWidth = 0;
                           partDy = 0;
                           partDx = 0;
                        } else {
                           partWidth = ActionTable.mapSpriteDefs[ActionTable.frameParts[id][anim][frame][part * 3]][3];
                           partHeight = ActionTable.mapSpriteDefs[ActionTable.frameParts[id][anim][frame][part * 3]][4];
                           partDx = ActionTable.frameParts[id][anim][frame][part * 3 + 1] - partWidth / 2;
                           partDy = ActionTable.frameParts[id][anim][frame][part * 3 + 2] - partHeight / 2;
                        }

                        SpriteAssets.addSprite(ActionTable.frameParts[id][anim][frame][part * 3], x + partDx, y + partDy, 0, 0, partWidth, partHeight, 20, (byte)0, layer, screenState == 17);
                     }
                  }
               }
            }

            // setState changes screenState, so the check below skips the sprite pass on the frame
            // the menu takes over.
            if (creditsDone) {
               this.setState((byte)3);
            }

            if (screenState == 15) {
               this.drawSprites(g, true);
               return;
            }
            break;
         }
         case 16: {
            clearScreen(g, 0);
            // Scene drawn inside a 176 × 208 area centred on the screen.
            g.setClip(offsetX, offsetY, 176, 208);
            g.drawImage(SpriteAssets.images[20], offsetX, offsetY, 0);
            // Each cloud layer is drawn at its offset and again 176 pixels to its left, so
            // scrolling shows no gap.
            g.drawImage(SpriteAssets.images[21], offsetX + this.cloudOffsets[0], offsetY + 128, 0);
            g.drawImage(SpriteAssets.images[21], offsetX - (176 - this.cloudOffsets[0]), offsetY + 128, 0);
            g.drawImage(SpriteAssets.images[22], offsetX + this.cloudOffsets[1], offsetY + 144, 0);
            g.drawImage(SpriteAssets.images[22], offsetX - (176 - this.cloudOffsets[1]), offsetY + 144, 0);
            g.drawImage(SpriteAssets.images[23], offsetX + this.cloudOffsets[2], offsetY + 176, 0);
            g.drawImage(SpriteAssets.images[23], offsetX - (176 - this.cloudOffsets[2]), offsetY + 176, 0);
            int faceY = this.blinkFrame <= 2 ? 98 : 99;
            g.drawImage(SpriteAssets.images[14], offsetX + 120 - 35, faceY + offsetY, 0);
            if (this.blinkFrame % 2 == 0) {
               g.drawImage(SpriteAssets.images[15], offsetX + 120 - 35 + 67, faceY + offsetY, 0);
            } else {
               g.drawImage(SpriteAssets.images[16], offsetX + 120 - 35 + 67, faceY + offsetY, 0);
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(255, 255, 255);
            // Anchor 40 is right plus bottom, placing the label in the bottom-right corner.
            g.drawString("跳过", 240, 320, 40);
            if (transitioning) {
               this.drawFade(g, 1, (byte)-1);
               System.out.println("cccccccccccccccccccccccccccccccccc");
               return;
            }
            break;
         }
         case 17: {
            String[] lines = this.introText;
            clearScreen(g, 0);

            for(int i = 0; i < this.animSets[this.textState].length; ++i) {
               // Entity 47 is drawn a second time 176 pixels to the right, so its scrolling copy
               // covers the gap.
               SpriteAssets.addEntitySprites(this.animSets[this.textState][i], this.animIdx[this.textState][i], this.animX[this.textState][i], this.animY[this.textState][i], this.animValue[this.textState][i], true, ActionTable.layers[3]);
               if (this.animSets[this.textState][i] == 47) {
                  SpriteAssets.addEntitySprites(47, 0, 176 + this.animX[this.textState][i], this.animY[this.textState][i], (byte)0, true, ActionTable.layers[3]);
               }
            }

            if (this.textState == 0) {
               g.setColor(255, 255, 255);

               for(int i = 0; i < this.starPositions.length; i += 2) {
                  g.fillRect(this.starPositions[i], this.starPositions[i + 1], 1, 1);
               }

               g.setColor(8947848);

               // Earlier lines of the page are drawn whole, each font height + 2 pixels below the
               // last from y 248. Anchor 36 is left plus bottom.
               for(int i = 0; i < this.textLine; ++i) {
                  g.drawString(lines[(this.textPage << 1) + i], 3, 248 + (i + 1) * (this.font.getHeight() + 2), 36);
               }

               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipExtent = g.getClipWidth();
               // Typewriter effect: the current line is revealed one character every other frame.
               g.setClip(3, 248 + this.textLine * (this.font.getHeight() + 2), this.textChar * (this.font.charWidth('靠') + 1), this.font.getHeight() + 2);
               g.drawString(lines[(this.textPage << 1) + this.textLine], 3, 248 + (this.textLine + 1) * (this.font.getHeight() + 2), 36);
               if (++this.textTick % 2 == 0) {
                  ++this.textChar;
               }

               // After the last character, the next line starts. Two lines fill a page, and after
               // the final line the scene switches to 1.
               if (this.textChar > lines[(this.textPage << 1) + this.textLine].length()) {
                  if ((this.textPage << 1) + this.textLine >= lines.length - 1) {
                     this.textChar = 0;
                     this.textLine = 0;
                     this.textPage = 0;
                     ++this.textState;
                  } else {
                     ++this.textLine;
                     this.textChar = 0;
                     if (this.textLine > 1) {
                        this.textLine = 0;
                        ++this.textPage;
                     }
                  }
               }

               g.setClip(clipX, clipY, clipWidth, clipExtent);
            }

            g.setColor(255, 255, 255);
            g.setClip(0, 0, 240, 320);
            g.drawString("跳过", 240, 320, 40);
            this.drawSprites(g, true);
            return;
         }
         case 18:
            clearScreen(g, 0);
            drawDialog(g, 42, 94, 140, 100, true, true);
            g.setColor(0, 101, 159);
            g.drawString("是否开启音乐？", 120, 160, 33);
            break;
         case 19:
            this.drawMenu(g);
            g.setClip(0, 0, 240, 320);
            drawDialog(g, 47, 94, 130, 100, true, true);
            g.setColor(0, 101, 159);
            g.drawString("是否覆盖", 120, 150, 33);
            g.drawString("原来的存档？", 120, 176, 33);
            break;
         case 20:
            clearScreen(g, 0);
            drawDialog(g, 62, 94, 100, 120, true, true);
            g.setColor(0, 101, 159);
            g.drawString("音乐关", 120, 148, 33);
            g.drawString("音乐开", 120, 188, 33);
            g.setColor(0, 255, 222);
            if (selection == 0) {
               g.drawString("音乐关", 119, 147, 33);
            } else if (selection == 1) {
               g.drawString("音乐开", 119, 187, 33);
            }
            break;
         case 21:
            // Darkens over 18 frames, then enters the cloud scene. drawFade loads its images on
            // the way.
            this.drawFade(g, -1, (byte)16);
            transitioning = true;
            break;
         default:
            break;
      }

   }

   private static void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Draws a dialog box with a cyan frame and a black inside. drawOK and drawCancel place the left
    * and right soft-key labels.
    */
   private static void drawDialog(Graphics g, int x, int y, int w, int h, boolean drawCancel, boolean drawOK) {
      // Frame offset 8 pixels from the given position, with the inside 2 pixels smaller on each
      // side.
      g.setColor(0, 188, 245);
      g.fillRect(x + 8, y + 8, w, h);
      g.setColor(0);
      g.fillRect(x + 10, y + 10, w - 4, h - 4);
      g.setClip(0, 0, 240, 320);
      g.setColor(255, 255, 255);
      if (drawOK) {
         g.drawString("确定", 0, 320, 4 | 32);
      }

      if (drawCancel) {
         g.drawString("取消", 240, 320, 8 | 32);
      }

   }

   /**
    * Scatters stage-2 sprites 6 to 12 at x 20 to 219 and y 40 to 279.
    */
   private static void initSprites() {
      for(int i = 6; i < spriteIds[2].length; ++i) {
         spriteX[2][i] = (short)(20 + Math.abs(GameWorld.random.nextInt() % 200));
         spriteY[2][i] = (short)(40 + Math.abs(GameWorld.random.nextInt() % 240));
      }

   }

   /**
    * Returns the intro to the start of scene 0, including the only entity that run() moves in
    * scene 1.
    */
   private void resetAnim() {
      this.animX[1][1] = 160;
      this.animY[1][1] = 20;
      this.animIdx[1][1] = 0;
      this.textChar = 0;
      this.textLine = 0;
      this.textPage = 0;
      this.textTick = 0;
      this.textState = 0;
   }

   /**
    * Draws the background, slides the title pieces in, then shows the previous, current and next
    * labels cut from the label strip.
    */
   private void drawMenu(Graphics g) {
      clearScreen(g, 0);
      g.drawImage(SpriteAssets.images[1], 0, 0, 20);

      // Slides the title pieces into place; the menu accepts input once the last one stops.
      for(int i = 0; i < menuSpriteVisible.length; ++i) {
         if (menuSpriteVisible[i]) {
            if (menuSpriteMoving[i]) {
               if (i == 0) {
                  // Piece 0 rises and piece 1 drops 20 pixels per frame. When piece 1 passes y
                  // 320, both are replaced by pieces 2 and 3.
                  menuSpritePos[1] = (short)(menuSpritePos[1] - 20);
               } else if (i == 1) {
                  menuSpritePos[3] = (short)(menuSpritePos[3] + 20);
                  if (menuSpritePos[3] >= 320) {
                     menuSpriteVisible[1] = false;
                     menuSpriteVisible[0] = false;
                     menuSpriteVisible[3] = true;
                     menuSpriteVisible[2] = true;
                  }
               } else if (i == 2) {
                  menuSpritePos[4] = (short)(menuSpritePos[4] + 20);
               } else if (i == 3) {
                  menuSpritePos[6] = (short)(menuSpritePos[6] - 20);
                  // Piece 3 starts at 187 and moves 20 left per frame, so it reaches 7 after 9
                  // frames. Piece 2 moves from -173 by the same amount to 7, and both stop
                  // together.
                  if (menuSpritePos[6] == 7) {
                     menuSpriteMoving[3] = false;
                     menuSpriteMoving[2] = false;
                     menuSpriteVisible[4] = true;
                  }
               } else if (i == 4) {
                  menuSpritePos[8] = (short)(menuSpritePos[8] + 30);
                  // Piece 4 starts at -80 and moves 30 right per frame, reaching 10 after 3
                  // frames. The menu then accepts keys.
                  if (menuSpritePos[8] == 10) {
                     menuSpriteMoving[4] = false;
                     menuReady = true;
                  }
               }
            }

            g.drawImage(SpriteAssets.images[menuSpriteImages[i]], menuSpritePos[i << 1], menuSpritePos[(i << 1) + 1], 0);
         }
      }

      // Each label is clipped to its width and centred in a 52-pixel slot starting at x 17. The
      // strip is drawn so the label's start lands at that slot position. Previous and next wrap:
      // selection 0 shows item 6 above it, and selection 6 shows item 0 below.
      g.setClip(17 + (52 - this.menuTextWidths[selection - 1 < 0 ? this.mainMenuItems.length - 1 : selection - 1]) / 2, 232, this.menuTextWidths[selection - 1 < 0 ? this.mainMenuItems.length - 1 : selection - 1], 11);
      g.drawImage(SpriteAssets.images[19], 18 - this.menuTextOffsets[selection - 1 < 0 ? this.mainMenuItems.length - 1 : selection - 1] + (52 - this.menuTextWidths[selection - 1 < 0 ? this.mainMenuItems.length - 1 : selection - 1]) / 2, 232, 20);
      g.setClip(17 + (52 - this.menuTextWidths[selection]) / 2, 263, this.menuTextWidths[selection], 11);
      g.drawImage(SpriteAssets.images[19], 18 - this.menuTextOffsets[selection] + (52 - this.menuTextWidths[selection]) / 2, 252, 20);
      g.setClip(17 + (52 - this.menuTextWidths[selection + 1 > this.mainMenuItems.length - 1 ? 0 : selection + 1]) / 2, 297, this.menuTextWidths[selection + 1 > this.mainMenuItems.length - 1 ? 0 : selection + 1], 11);
      g.drawImage(SpriteAssets.images[19], 18 - this.menuTextOffsets[selection + 1 > this.mainMenuItems.length - 1 ? 0 : selection + 1] + (52 - this.menuTextWidths[selection + 1 > this.mainMenuItems.length - 1 ? 0 : selection + 1]) / 2, 297, 20);
   }

   // direction > 0 counts down from 18, direction < 0 counts up to 18, direction 0 counts up to 20 and back down.
   private void drawFade(Graphics mg, int direction, byte nextState) {
      if (fadeCounter == 0) {
         if (direction > 0) {
            fadeCounter = 18;
         } else if (direction < 0 || direction == 0) {
            fadeCounter = 1;
         }
      }

      if (direction > 0) {
         if (--fadeCounter <= 0) {
            if (nextState != -1) {
               this.setState(nextState);
            }

            fadeCounter = 0;
            transitioning = false;
            return;
         }
      } else if (direction < 0) {
         if (++fadeCounter >= 18) {
            fadeCounter = 0;
            mg.setColor(0);
            mg.fillRect(0, 0, 240, 320);
            // Before the cloud scene: frees the level images by rank, loads the scene's seven
            // images, plays track 8 once and restarts its timer.
            if (nextState == 16) {
               SpriteAssets.unloadMapImages();
               if (world.gameRank <= 2) {
                  SpriteAssets.unloadImage((byte)(7 + world.gameRank));
               } else if (world.gameRank == 3) {
                  SpriteAssets.unloadImage((byte)10);
               } else if (world.gameRank == 4) {
                  SpriteAssets.unloadImage((byte)12);
               }

               stopMusic();
               SpriteAssets.loadImage((byte)20);
               SpriteAssets.loadImage((byte)21);
               SpriteAssets.loadImage((byte)22);
               SpriteAssets.loadImage((byte)23);
               SpriteAssets.loadImage((byte)14);
               SpriteAssets.loadImage((byte)15);
               SpriteAssets.loadImage((byte)16);
               this.playMusic(8, 1);
               scrollProgress = 0;
               this.introTimer = 0;
            }

            if (nextState != -1) {
               this.setState(nextState);
            }

            return;
         }
      } else if (direction == 0) {
         if (fadePhase == 0) {
            if (++fadeCounter >= 20) {
               fadeCounter = 20;
               fadePhase = 1;
               fadeInDone = true;
               mg.setColor(0);
               mg.fillRect(0, 0, 240, 320);
            }
         } else if (fadePhase == 1 && --fadeCounter <= 0) {
            fadeCounter = 0;
            fadeOutDone = true;
            if (nextState != -1) {
               this.setState(nextState);
            }

            return;
         }
      }

      Math.abs(fadeCounter);
      int[] cornersX = new int[]{0, 240, 240, 0};
      int[] cornersY = new int[]{0, 0, 320, 320};
   }

   /**
    * Unless skipSort is set, sorts the queued slots by spriteType in ascending order, then draws
    * each. frameCount selects the shape: 1 a rectangle, 3 a line, 6 an image region. The queue is
    * emptied at the end, so sprites must be queued again every frame.
    */
   private void drawSprites(Graphics g, boolean skipSort) {
      if (!skipSort) {
         // Insertion sort of the queued slots by draw order.
         for(int i = 1; i < SpriteAssets.activeCount; ++i) {
            if (SpriteAssets.spriteType[SpriteAssets.activeSlots[i]] < SpriteAssets.spriteType[SpriteAssets.activeSlots[i - 1]]) {
               int slot = SpriteAssets.activeSlots[i];
               int j = i - 1;

               do {
                  SpriteAssets.activeSlots[j + 1] = SpriteAssets.activeSlots[j];
               } while(--j >= 0 && SpriteAssets.spriteType[slot] < SpriteAssets.spriteType[SpriteAssets.activeSlots[j]]);

               SpriteAssets.activeSlots[j + 1] = slot;
            }
         }
      }

      for(int i = 0; i < SpriteAssets.activeCount; ++i) {
         int slot = SpriteAssets.activeSlots[i];
         switch (SpriteAssets.frameCount[slot]) {
            case 1: {
               int top = SpriteAssets.posY[slot];
               // Rectangle slots: extraX is the width and frameIndex the height. Unless lifetime
               // is 20, posY is treated as the bottom edge.
               if (SpriteAssets.lifetime[slot] != 20) {
                  top = SpriteAssets.posY[slot] - SpriteAssets.frameIndex[slot];
               }

               g.setColor(SpriteAssets.timers[slot]);
               if (SpriteAssets.visibleFlags[slot]) {
                  g.fillRect(SpriteAssets.posX[slot], top, SpriteAssets.extraX[slot], SpriteAssets.frameIndex[slot]);
                  break;
               }

               g.drawRect(SpriteAssets.posX[slot], top, SpriteAssets.extraX[slot], SpriteAssets.frameIndex[slot]);
               break;
            }
            case 3:
               g.setColor(SpriteAssets.timers[slot]);
               // Line slots run from (posX, posY) to (extraX, frameIndex).
               g.drawLine(SpriteAssets.posX[slot], SpriteAssets.posY[slot], SpriteAssets.extraX[slot], SpriteAssets.frameIndex[slot]);
               break;
            case 6: {
               // On screen 15, regions come from mapSpriteDefs and are drawn through
               // DirectGraphics flags. Elsewhere they come from spriteDefs and use drawRegion
               // transforms.
               if (screenState == 15) {
                  short id = SpriteAssets.spriteId[slot];
                  short x = SpriteAssets.posX[slot];
                  short y = SpriteAssets.posY[slot];
                  byte flip = SpriteAssets.layer[slot];
                  short transform = 0;
                  if (ActionTable.mapSpriteDefs[id].length > 5) {
                     transform = ActionTable.mapSpriteDefs[id][5];
                  }

                  // A flipped sprite takes the mirrored version of its stored orientation: 0
                  // becomes 4, 1 becomes 6, 2 becomes 5, 3 becomes 7, 4 becomes 0 and 5 becomes 2.
                  if (flip == 1) {
                     if (transform == 0) {
                        transform = 4;
                     } else if (transform == 1) {
                        transform = 6;
                     } else if (transform == 2) {
                        transform = 5;
                     } else if (transform == 3) {
                        transform = 7;
                     } else if (transform == 4) {
                        transform = 0;
                     } else if (transform == 5) {
                        transform = 2;
                     }
                  }

                  int width = SpriteAssets.mapImages[ActionTable.mapSpriteDefs[id][0]].getWidth();
                  int height = SpriteAssets.mapImages[ActionTable.mapSpriteDefs[id][0]].getHeight();
                  int srcX = ActionTable.mapSpriteDefs[id][1];
                  int srcY = ActionTable.mapSpriteDefs[id][2];
                  short clipW = ActionTable.mapSpriteDefs[id][3];
                  short clipH = ActionTable.mapSpriteDefs[id][4];
                  int manipulation = 0;
                  // The whole sheet is drawn transformed, so the region's source corner is found
                  // in the transformed sheet. For a horizontal mirror on a 100-pixel-wide sheet, a
                  // region at x 10 and 20 wide starts at 100 - 10 - 20 = 70. Turns of 90 and 270
                  // swap the clip width and height.
                  if (transform != 0) {
                     if (transform == 1) {
                        srcX = ActionTable.mapSpriteDefs[id][2];
                        srcY = width - ActionTable.mapSpriteDefs[id][1] - ActionTable.mapSpriteDefs[id][3];
                        clipW = ActionTable.mapSpriteDefs[id][4];
                        clipH = ActionTable.mapSpriteDefs[id][3];
                        manipulation = 90;
                     } else if (transform == 2) {
                        srcX = width - ActionTable.mapSpriteDefs[id][1] - ActionTable.mapSpriteDefs[id][3];
                        srcY = height - ActionTable.mapSpriteDefs[id][2] - ActionTable.mapSpriteDefs[id][4];
                        manipulation = 180;
                     } else if (transform == 3) {
                        srcX = height - ActionTable.mapSpriteDefs[id][2] - ActionTable.mapSpriteDefs[id][4];
                        srcY = ActionTable.mapSpriteDefs[id][1];
                        clipW = ActionTable.mapSpriteDefs[id][4];
                        clipH = ActionTable.mapSpriteDefs[id][3];
                        manipulation = 270;
                     } else if (transform == 4) {
                        srcX = width - ActionTable.mapSpriteDefs[id][1] - ActionTable.mapSpriteDefs[id][3];
                        manipulation = 8192;
                     } else if (transform == 5) {
                        srcY = height - ActionTable.mapSpriteDefs[id][2] - ActionTable.mapSpriteDefs[id][4];
                        manipulation = 16384;
                     } else if (transform == 6) {
                        srcX = height - ActionTable.mapSpriteDefs[id][2] - ActionTable.mapSpriteDefs[id][4];
                        srcY = width - ActionTable.mapSpriteDefs[id][1] - ActionTable.mapSpriteDefs[id][3];
                        clipW = ActionTable.mapSpriteDefs[id][4];
                        clipH = ActionTable.mapSpriteDefs[id][3];
                        // 8282 is FLIP_HORIZONTAL (8192) plus ROTATE_90, and 8462 is
                        // FLIP_HORIZONTAL plus ROTATE_270.
                        manipulation = 8282;
                     } else if (transform == 7) {
                        srcX = ActionTable.mapSpriteDefs[id][2];
                        srcY = ActionTable.mapSpriteDefs[id][1];
                        clipW = ActionTable.mapSpriteDefs[id][4];
                        clipH = ActionTable.mapSpriteDefs[id][3];
                        manipulation = 8462;
                     }
                  }

                  // The clip is the region's size at the draw position, so only that region of the
                  // sheet shows. Afterwards the clip returns to the 240 × 288 view at the camera.
                  g.setClip(x, y, clipW, clipH);
                  if (manipulation == 0) {
                     g.drawImage(SpriteAssets.mapImages[ActionTable.mapSpriteDefs[id][0]], x - srcX, y - srcY, 0);
                  } else {
                     DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                     dg.drawImage(SpriteAssets.mapImages[ActionTable.mapSpriteDefs[id][0]], x - srcX, y - srcY, 0, manipulation);
                  }

                  g.setClip(TileMap.cameraX, TileMap.cameraY, 240, 288);
                  break;
               }

               short id = SpriteAssets.spriteId[slot];
               short x = SpriteAssets.posX[slot];
               short y = SpriteAssets.posY[slot];
               // For these slots, lifetime is passed to drawRegion as the anchor.
               int anchor = SpriteAssets.lifetime[slot];
               byte flip = SpriteAssets.layer[slot];
               short transform = 0;
               if (ActionTable.spriteDefs[id].length > 5) {
                  transform = ActionTable.spriteDefs[id][5];
               }

               if (flip == 1) {
                  if (transform == 0) {
                     transform = 4;
                  } else if (transform == 1) {
                     transform = 6;
                  } else if (transform == 2) {
                     transform = 5;
                  } else if (transform == 3) {
                     transform = 7;
                  } else if (transform == 4) {
                     transform = 0;
                  } else if (transform == 5) {
                     transform = 2;
                  }
               }

               int width = 0;
               int height = 0;

               try {
                  width = SpriteAssets.mapImages[ActionTable.spriteDefs[id][0]].getWidth();
                  height = SpriteAssets.mapImages[ActionTable.spriteDefs[id][0]].getHeight();
               } catch (Exception e) {
                  System.out.println("error image index ==" + ActionTable.spriteDefs[id][0]);
               }

               int srcX = ActionTable.spriteDefs[id][1];
               int srcY = ActionTable.spriteDefs[id][2];
               short clipW = ActionTable.spriteDefs[id][3];
               short clipH = ActionTable.spriteDefs[id][4];
               int spriteTransform = 0;
               if (transform != 0) {
                  if (transform == 1) {
                     srcX = ActionTable.spriteDefs[id][2];
                     srcY = width - ActionTable.spriteDefs[id][1] - ActionTable.spriteDefs[id][3];
                     clipW = ActionTable.spriteDefs[id][4];
                     clipH = ActionTable.spriteDefs[id][3];
                     // Sprite transform constants as used here: 6 rotates 270, 3 rotates 180, 5
                     // rotates 90, 2 mirrors, 1 mirrors and rotates 180 (a vertical flip), 7
                     // mirrors and rotates 90, and 4 mirrors and rotates 270.
                     spriteTransform = 6;
                  } else if (transform == 2) {
                     srcX = width - ActionTable.spriteDefs[id][1] - ActionTable.spriteDefs[id][3];
                     srcY = height - ActionTable.spriteDefs[id][2] - ActionTable.spriteDefs[id][4];
                     spriteTransform = 3;
                  } else if (transform == 3) {
                     srcX = height - ActionTable.spriteDefs[id][2] - ActionTable.spriteDefs[id][4];
                     srcY = ActionTable.spriteDefs[id][1];
                     clipW = ActionTable.spriteDefs[id][4];
                     clipH = ActionTable.spriteDefs[id][3];
                     spriteTransform = 5;
                  } else if (transform == 4) {
                     srcX = width - ActionTable.spriteDefs[id][1] - ActionTable.spriteDefs[id][3];
                     spriteTransform = 2;
                  } else if (transform == 5) {
                     srcY = height - ActionTable.spriteDefs[id][2] - ActionTable.spriteDefs[id][4];
                     spriteTransform = 1;
                  } else if (transform == 6) {
                     srcX = height - ActionTable.spriteDefs[id][2] - ActionTable.spriteDefs[id][4];
                     srcY = width - ActionTable.spriteDefs[id][1] - ActionTable.spriteDefs[id][3];
                     clipW = ActionTable.spriteDefs[id][4];
                     clipH = ActionTable.spriteDefs[id][3];
                     spriteTransform = 7;
                  } else if (transform == 7) {
                     srcX = ActionTable.spriteDefs[id][2];
                     srcY = ActionTable.spriteDefs[id][1];
                     clipW = ActionTable.spriteDefs[id][4];
                     clipH = ActionTable.spriteDefs[id][3];
                     spriteTransform = 4;
                  }
               }

               g.setClip(x, y, clipW, clipH);
               if (spriteTransform == 0) {
                  g.drawImage(SpriteAssets.mapImages[ActionTable.spriteDefs[id][0]], x - srcX, y - srcY, 0);
               } else {
                  g.drawRegion(SpriteAssets.mapImages[ActionTable.spriteDefs[id][0]], 0, 0, SpriteAssets.mapImages[ActionTable.spriteDefs[id][0]].getWidth(), SpriteAssets.mapImages[ActionTable.spriteDefs[id][0]].getHeight(), spriteTransform, x - srcX, y - srcY, anchor);
               }

               g.setClip(TileMap.cameraX, TileMap.cameraY, 240, 288);
               break;
            }
            default:
               break;
         }
      }

      SpriteAssets.activeCount = 0;
   }

   /**
    * When the app becomes visible again with music on, resumes the track for the current screen:
    * the menu track on menu screens (help and music toggle only when opened from the main menu),
    * the intro track on screen 17 and track 8 in the cloud scene.
    */
   public final void showNotify() {
      if (musicEnabled) {
         try {
            if (screenState == 3 || screenState == 4 || screenState == 5 && prevScreenState == 3 || screenState == 6 || screenState == 15 || screenState == 19 || screenState == 20 && prevScreenState == 3) {
               this.playMusic(0, -1);
               return;
            }

            if (screenState == 17) {
               this.playMusic(1, -1);
               return;
            }

            if (screenState == 16) {
               this.playMusic(8, -1);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * When the app is hidden, releases held keys and drops play into the pause menu. screenState is
    * written directly, so selection and prevScreenState stay as they were. A playing track (state
    * 400, STARTED) is released completely, so later music needs a new player.
    */
   public final void hideNotify() {
      Player2.resetInput();
      if (screenState == 9) {
         screenState = 11;
      }

      if (player != null && player.getState() == 400) {
         try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            System.gc();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Writes the 9 save bytes to the record store "game", creating it if needed. A new store gets
    * the data as its first record, which is id 1. Later saves overwrite record 1. If the store
    * cannot be opened, nothing is written.
    */
   public static void saveRecord() {
      System.out.println("setRecord!!!!!! setRecord!!!!!!   setRecord!!!!!!   setRecord!!!!!!   ");
      RecordStore rs = null;

      try {
         try {
            rs = RecordStore.openRecordStore("game", true);
         } catch (Exception e) {
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for(int i = 0; i < saveData.length; ++i) {
            dos.writeByte(saveData[i]);
         }

         byte[] data = baos.toByteArray();
         if (rs != null) {
            if (rs.getNumRecords() <= 0) {
               rs.addRecord(data, 0, data.length);
            } else {
               System.out.println("save OKKKKKK22222 the ID is " + rs.getNextRecordID());
               rs.setRecord(1, data, 0, data.length);
            }
         }

         dos.close();
         baos.close();
      } catch (Exception e) {
         System.err.println(e);
      } finally {
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      System.gc();
   }

   /**
    * Reads record 1 of "game" into saveData when the store exists and clears firstRun. Bytes
    * beyond the ninth are skipped. When the store does not exist, it sets firstRun and fills the
    * defaults.
    */
   private void loadRecord() {
      RecordStore rs = null;
      int i = 0;

      try {
         rs = RecordStore.openRecordStore("game", false);
      } catch (Exception e) {
      }

      try {
         if (rs != null) {
            firstRun = false;
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            while(dis.available() != 0) {
               if (i < saveData.length) {
                  saveData[i++] = dis.readByte();
               } else {
                  System.out.println("There are too many bytes");
                  dis.skipBytes(1);
               }
            }

            dis.close();
            bais.close();
            rs.closeRecordStore();
            System.gc();
            return;
         }

         firstRun = true;

         // No save yet: fill in the default values.
         for(int j = 0; j < saveData.length; ++j) {
            if (j == 5) {
               saveData[j] = 5;
            } else if (j == 6) {
               saveData[j] = 3;
            } else if (j == 0) {
               saveData[j] = 1;
            } else {
               saveData[j] = 0;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Starts the already prepared track, if any, without preparing it again.
    */
   private static void startMusic() {
      if (player != null) {
         try {
            player.start();
         } catch (MediaException e) {
            System.out.println("start :" + e);
         }
      }

   }

   /**
    * Creates a player only when none exists, so the requested track applies only after stopMusic.
    * A loop count of -1 repeats forever. The player is always realized and prefetched but started
    * only when music is on, so turning music on later needs just startMusic.
    */
   private void playMusic(int index, int loopCount) {
      if (player == null) {
         String name = this.midiNames[index];
         InputStream in = "a".getClass().getResourceAsStream("/res/" + name + ".mid");

         try {
            player = Manager.createPlayer(in, "audio/midi");
         } catch (MediaException e) {
         } catch (IOException e) {
         }
      }

      try {
         // 400 is Player.STARTED.
         if (player != null && player.getState() != 400) {
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            if (musicEnabled) {
               player.start();
            }
         }
      } catch (MediaException e) {
      }

   }

   /**
    * Fully releases the player and nulls it, so the next playMusic loads its own track.
    */
   private static void stopMusic() {
      if (player != null) {
         try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
         } catch (MediaException e) {
         }

         System.gc();
      }

   }

   /**
    * Starts the closing wipe: every band empty, working from the top band.
    */
   static void startTransition() {
      if (!transitionActive) {
         transitionActive = true;
         scrollProgress = 0;
         transitionType = 1;

         for(int i = 0; i < transitionOffsets.length; ++i) {
            transitionOffsets[i] = 0;
         }
      }

   }

   // Closes the screen with black bands, one row of bands after another.
   private static void drawTransition(Graphics g, boolean unused) {
      // Bands up to 5 ahead of the current one grow each frame by 6 minus their distance: from
      // band 0, band 0 grows 6, band 1 grows 5 and so on to band 5 growing 1. Band 0 reaches 18 on
      // the third frame, which passes 16, and the wipe moves to band 1.
      if (scrollProgress <= lineCount) {
         for(int i = 0; i < lineCount; ++i) {
            if (i - scrollProgress < 6 && i - scrollProgress >= 0) {
               transitionOffsets[i] = transitionOffsets[i] + 6 - (i - scrollProgress);
               if (transitionOffsets[i] >= lineHeight && i == scrollProgress) {
                  ++scrollProgress;
               }
            }
         }

         for(int i = 0; i < lineCount; ++i) {
            g.setColor(0);
            g.setClip(0, i * lineHeight, 240, transitionOffsets[i]);
            g.fillRect(0, i * lineHeight, 240, transitionOffsets[i]);
         }
      }

      // Once every band is done, the whole screen is filled black and the wipe is marked finished.
      // The screen-10 and screen-11 ticks, and the level-end check in play, wait for this.
      if (scrollProgress >= lineCount) {
         transitionActive = false;
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
      }

   }

   /**
    * Starts the opening wipe with every band full at 16 pixels, working up from the bottom band.
    */
   static void startReverseTransition() {
      if (!transitionActive) {
         transitionActive = true;
         scrollProgress = lineCount - 1;
         transitionType = 0;

         for(int i = 0; i < transitionOffsets.length; ++i) {
            transitionOffsets[i] = 16;
         }
      }

   }

   // Reads the string tables from /res/l1.
   private void loadResources() {
      // Stream layout in order: one encoded string, then four groups of a count followed by that
      // many strings (the second group holds ints instead), and a final boolean. Any read error is
      // printed and ends loading.
      DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/l1"));

      try {
         decodeText(dis.readUTF());
         int count;
         labels = new String[count = dis.readInt()];

         for(int i = 0; i < count; ++i) {
            labels[i] = dis.readUTF();
         }

         labelCodes = new int[count = dis.readInt()];

         for(int i = 0; i < count; ++i) {
            labelCodes[i] = dis.readInt();
         }

         helpTitles = new String[count = dis.readInt()];

         for(int i = 0; i < count; ++i) {
            helpTitles[i] = dis.readUTF();
         }

         aboutTexts = new String[count = dis.readInt()];

         for(int i = 0; i < count; ++i) {
            aboutTexts[i] = dis.readUTF();
         }

         extraStrings = new String[count = dis.readInt()];

         for(int i = 0; i < count; ++i) {
            extraStrings[i] = dis.readUTF();
         }

         dis.readBoolean();
         dis.close();
         // The about screen shows contactInfo instead of the loaded text.
         aboutTexts[0] = this.contactInfo;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Shifts every byte of the text down by 7.
   private static String decodeText(String text) {
      byte[] rawBytes = text.getBytes();

      for(int i = 0; i < rawBytes.length; ++i) {
         rawBytes[i] = (byte)(rawBytes[i] - 7);
      }

      return new String(rawBytes);
   }
}
