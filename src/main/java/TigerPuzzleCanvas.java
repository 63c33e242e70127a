/*
 * Runs a four-piece shape puzzle on one full-screen MIDP canvas, moving through title, menus,
 * help, stage selection, a random modifier roulette and timed play. A background thread runs
 * `run()`, which handles the single buffered key in `pendingKey` for the screen chosen by
 * `currentState`, then calls `repaint()` and `serviceRepaints()` and paces the frame. `paint()`
 * draws that same state and also advances animations; in state 17 it calls `loadStageAssets` once
 * per frame to load either the menu image set or the play image set. Code that sends control to
 * state 17 must first set `previousState`, because both the choice of set and the state entered at
 * the end depend on it. During play, `pieceState` holds each piece's position and sprite cell, and
 * `checkPieceMatch` tests those values against `shapeTemplates` shifted by `tigerOffsets`. Stage
 * unlocks, the unlocked count and stage times are kept in a record store through `saveRecords` and
 * `loadRecords`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own loop thread. `keyPressed` and
 * `keyReleased` only write `pendingKey`; the loop reads it once per frame and mostly resets it to
 * -1000, the value meaning no key.
 */
public final class TigerPuzzleCanvas extends Canvas implements Runnable {

	// network prompt shown instead of the more-games page
	private boolean networkPromptShown = false;

	// splash assets
	private Image logoImage = null;
	/**
	 * Splash images, loaded by the constructor together with `logoImage`. Paint case 17 sets all
	 * of them to null once the loading phase begins, so later screens must not draw them.
	 */
	private Image backdropImage = null;
	private Image cmccImage1 = null;
	private Image cmccImage2 = null;
	private Image fuzzyImage = null;
	private Image kongImage = null;
	private Image spImage = null;
	private Image gameBgImage = null;

	/**
	 * Counts loop passes spent in state 17, starting at 0. Values 0 to 55 select the splash
	 * animation in paint and the player shutdown path in `hideNotify`. Value 56 triggers
	 * `loadMusic("mid2.mid")`. Nothing shown resets it, so any later visit to state 17 goes
	 * straight to the loading bar.
	 */
	private int splashTimer;
	/**
	 * Sweep of the target line: sweepLineX advances by moveStep until it passes moveRange, then
	 * restarts left of the screen. Loading sets 15 and 400, and two roulette results replace them.
	 */
	private int moveStep = 10;
	private int moveRange = 240;
	/**
	 * Wrapped at width 190 when the about item is chosen; each '\n' forces a new line in
	 * `wrapText`.
	 */
	private String aboutText = "运营商：示例网络有限公司\n开发商：示例工作室\n客服电话：000-00000000\n客服邮箱：service@mail.example";

	/**
	 * Six steps indexed by `handIndex` 0 to 5 in the tutorial state, each wrapped at width 220
	 * into `wrappedLines` when shown.
	 */
	private String[] tutorialTexts = { "欢迎进入教程模式 \n跳过教程请按右软键", "鼠标所在区域为图形放置区，玩家从此区提取图形。",
			"能量心跳区，当能量为空时心跳停止，游戏失败。", "*键-镜面翻转\n#键-顺时针翻转", "图形最终放置区！在能量消耗完毕前放满图形！", "教程结束！祝您好运！" };
	/**
	 * The current tutorial step after wrapping, drawn downward from y 200 at one `lineHeight` per
	 * line.
	 */
	private String[] wrappedLines;

	// help items
	private String helpText = "游戏简介：\n升级加点厌倦了？砍怪杀人玩腻了？来吧，欢迎进入《格子陷阱》，色彩绚丽的游戏界面！百般变化的游戏玩法，解放你的头脑，让你在锻炼想象力和理解力的同时得到无限的快乐。心动不如行动，欢迎体验《格子陷阱》。\n操作设置：\n左软键：确定\n右软键：返回\n数字键：5拿起/放下\n数字键：2,8,4,6分别为向上，下，左，右移动\n键盘*键：镜像（左右翻转）\n键盘#键：翻转（顺时针旋转）\n模式介绍：";

	/**
	 * Filled from `helpText` when help opens, from the menu or from the in-game menu. Its length
	 * also places the seven help icons below the text and sets the scroll wrap limits.
	 */
	private String[] helpLines;
	/**
	 * Filled from `aboutText` when the about screen opens; paint case 4 draws it without
	 * scrolling.
	 */
	private String[] aboutLines;

	// help icons and names
	private String[] helpItemNames = { "关卡的时间增加10秒", "关卡的时间减少10秒", "显示目标速度加快", "显示目标速度减慢", "上下移动方向颠倒", "左右移动方向颠倒", "普通模式" };

	/**
	 * The small plain system font. lineHeight and hanCharWidth are measured once from this font,
	 * and wrapText measures with it too.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final int lineHeight = font.getHeight();
	/**
	 * The prompt screens right-align the one-character right soft-key label at x = `screenWidth` -
	 * `hanCharWidth` - 4, mirroring the 4 px margin of the left label.
	 */
	private final int hanCharWidth = font.charWidth('好');

	/**
	 * Time limit in seconds for each of the 20 stages, indexed by `currentStage`. Roulette results
	 * 0 and 1 change the entry in place by ±10, and no shown code restores it, so the change
	 * carries over to later attempts at that stage in the same run.
	 */
	private int[] stageTimeLimits = { 80, 80, 80, 75, 75, 75, 70, 70, 65, 65, 65, 50, 50, 50, 45, 45, 42, 42, 42, 42 };

	/**
	 * Unlock flag per stage. The constructor opens only index 0, `loadRecords` may overwrite all
	 * 24 entries, and `saveRecords` writes them first in the record.
	 */
	private boolean[] stageUnlocked = new boolean[24];
	/**
	 * Stage times in seconds, 90 by default. While `isGameWon` is true, paint case 2 overwrites
	 * the entry for the current stage with the elapsed time of that win. The level screen shows it
	 * as minutes and seconds.
	 */
	private int[] stageBestTimes = new int[24];
	/**
	 * While true, the menu's start item leads through loading into the tutorial, and load step 7
	 * uses the tutorial puzzle image. Finishing or skipping the tutorial clears it.
	 */
	private boolean isTutorial = true;

	/**
	 * Top-left corner of each stage's target figure. `drawGameScene` draws `puzzleImage` there,
	 * and `checkPieceMatch` adds it to every template coordinate.
	 */
	private int[][] tigerOffsets = { { 115, 106 }, { 115, 112 }, { 87, 133 }, { 115, 105 }, { 88, 134 }, { 105, 122 }, { 79, 124 }, { 120, 116 }, { 67, 116 }, { 67, 124 },
			{ 110, 122 }, { 114, 112 }, { 85, 128 }, { 74, 133 }, { 85, 114 }, { 95, 121 }, { 75, 134 }, { 115, 112 }, { 125, 106 }, { 98, 133 } };

	/**
	 * Indexed as [stage][accepted solution][piece 0..3][x, y, sprite column, sprite row], the same
	 * order as `pieceState[k][0..3]`. Stages have one, two or four accepted solutions. For
	 * example, stage 0, solution 0, piece 1 is {2,58,7,1}; with `tigerOffsets[0]` = {115,106},
	 * piece 1 must lie within 7 px of (117,164) with column 7 and row 1.
	 */
	private int[][][][] shapeTemplates = {
			{ { { -10, -10, 0, 0 }, { 2, 58, 7, 1 }, { -14, 63, 6, 1 }, { -28, 1, 6, 0 } }, { { -10, -10, 0, 0 }, { 2, 58, 7, 1 }, { -5, 1, 2, 1 }, { -28, 32, 2, 0 } } },
			{ { { 2, 50, 5, 0 }, { 16, 29, 1, 1 }, { 50, -11, 3, 1 }, { -3, -5, 3, 0 } }, { { 2, 50, 5, 0 }, { 16, 30, 6, 0 }, { 1, 22, 7, 1 }, { 19, -25, 7, 0 } } },
			{ { { -9, 0, 6, 0 }, { 61, 3, 0, 0 }, { 63, -8, 4, 1 }, { 1, -30, 4, 0 } }, { { -9, 0, 6, 0 }, { 61, 3, 0, 0 }, { 2, -15, 0, 1 }, { 30, -30, 0, 0 } } },
			{ { { 8, -34, 0, 0 }, { 19, 23, 3, 0 }, { 4, 39, 6, 1 }, { -10, -23, 6, 0 } }, { { -10, -10, 0, 0 }, { 1, 47, 3, 0 }, { -5, 1, 2, 1 }, { -28, 32, 2, 0 } } },
			{ { { 53, 20, 5, 0 }, { -7, -8, 4, 1 }, { 83, -8, 4, 1 }, { 21, -30, 4, 0 } }, { { 53, 20, 5, 0 }, { -7, -8, 4, 1 }, { 22, -15, 0, 1 }, { 50, -30, 0, 0 } } },
			{ { { 62, -6, 1, 0 }, { -27, -5, 2, 0 }, { 50, 13, 3, 1 }, { -3, 19, 3, 0 } }, { { 62, -6, 1, 0 }, { -27, -5, 2, 0 }, { 1, 46, 7, 1 }, { 19, -1, 7, 0 } } },
			{ { { 1, 32, 4, 0 }, { 3, 87, 6, 0 }, { 17, 62, 6, 1 }, { 3, 0, 6, 0 } }, { { 1, 32, 4, 0 }, { 3, 87, 6, 0 }, { 26, 0, 2, 1 }, { 3, 31, 2, 0 } } },
			{ { { 1, 67, 1, 0 }, { 13, 13, 1, 1 }, { 34, -11, 5, 1 }, { -17, 12, 6, 0 } }, { { 1, 67, 1, 0 }, { 14, 14, 6, 0 }, { 28, -10, 2, 0 }, { -17, 12, 6, 0 } },
					{ { 1, 67, 1, 0 }, { 15, -5, 2, 0 }, { 30, 55, 6, 0 }, { -17, 12, 6, 0 } }, { { 1, 67, 1, 0 }, { 14, -5, 5, 1 }, { 32, 54, 1, 1 }, { -17, 12, 6, 0 } } },
			{ { { 43, 55, 1, 0 }, { 1, 56, 4, 0 }, { 74, 74, 3, 1 }, { 25, 0, 6, 0 } }, { { 43, 55, 1, 0 }, { 38, 55, 3, 1 }, { 0, 75, 4, 0 }, { 25, 0, 6, 0 } } },
			{ { { 1, -9, 1, 0 }, { 22, -20, 0, 1 }, { 137, 10, 7, 1 }, { 79, -13, 3, 1 } } },
			{ { { 21, 55, 1, 0 }, { 33, 1, 1, 1 }, { -5, 31, 2, 1 }, { 3, 0, 6, 0 } } },
			{ { { 25, 74, 4, 0 }, { -5, -30, 3, 1 }, { 10, 50, 2, 0 }, { 21, -7, 2, 1 } }, { { 15, 73, 6, 0 }, { -5, -30, 3, 1 }, { 16, 49, 5, 1 }, { 21, -7, 2, 1 } },
					{ { 14, 50, 0, 0 }, { -5, -30, 3, 1 }, { 12, 62, 6, 0 }, { 21, -7, 2, 1 } }, { { 25, 50, 2, 0 }, { -5, -30, 3, 1 }, { 14, 61, 1, 1 }, { 21, -7, 2, 1 } } },
			{ { { 115, 19, 2, 0 }, { 31, 14, 7, 1 }, { 104, 30, 1, 1 }, { -4, -7, 2, 1 } }, { { 104, 19, 0, 0 }, { 31, 14, 7, 1 }, { 102, 31, 6, 0 }, { -4, -7, 2, 1 } },
					{ { 115, 43, 4, 0 }, { 31, 14, 7, 1 }, { 100, 19, 2, 0 }, { -4, -7, 2, 1 } }, { { 105, 42, 6, 0 }, { 31, 14, 7, 1 }, { 106, 18, 5, 1 }, { -4, -7, 2, 1 } } },
			{ { { 33, 18, 7, 0 }, { -18, -1, 5, 0 }, { 5, 107, 0, 0 }, { 1, 59, 5, 1 } } },
			{ { { 43, 71, 1, 0 }, { 0, 31, 3, 0 }, { 58, 17, 7, 0 }, { 56, -31, 3, 1 } }, { { 43, 71, 1, 0 }, { 22, 13, 7, 0 }, { 1, 63, 3, 0 }, { 56, -31, 3, 1 } },
					{ { 59, -11, 5, 0 }, { 53, -18, 7, 0 }, { 31, 32, 3, 0 }, { 0, 39, 7, 1 } }, { { 59, -11, 5, 0 }, { 31, 0, 3, 0 }, { 89, -14, 7, 0 }, { 0, 39, 7, 1 } } },
			{ { { 11, -10, 0, 0 }, { 2, 76, 0, 1 }, { 1, 58, 3, 0 }, { -7, 1, 6, 0 } } },
			{ { { 64, 11, 1, 0 }, { 76, -9, 4, 1 }, { 1, 22, 7, 1 }, { 19, -25, 7, 0 } }, { { 64, 11, 1, 0 }, { 76, -9, 4, 1 }, { 50, -11, 3, 1 }, { -3, -5, 3, 0 } },
					{ { 64, 11, 1, 0 }, { 0, -9, 3, 0 }, { 61, -10, 4, 0 }, { 80, -7, 4, 1 } }, { { 64, 11, 1, 0 }, { 1, -10, 3, 0 }, { 111, 22, 0, 0 }, { 60, -26, 0, 1 } } },
			{ { { 1, 84, 4, 0 }, { 3, -5, 5, 1 }, { 21, 97, 1, 1 }, { 8, 48, 5, 0 } } },
			{ { { -9, 86, 6, 0 }, { 2, 33, 1, 1 }, { -17, 1, 5, 0 }, { -28, 30, 5, 1 } }, { { -9, 86, 6, 0 }, { 2, 33, 1, 1 }, { -8, 63, 1, 0 }, { -28, -1, 1, 1 } } },
			{ { { 44, 1, 4, 0 }, { 13, 3, 7, 1 }, { 63, -7, 0, 0 }, { -12, -24, 7, 0 } }, { { 77, 0, 6, 0 }, { 13, 3, 7, 1 }, { 44, -8, 7, 1 }, { -12, -24, 7, 0 } } } };

	private Thread gameThread;
	/**
	 * Fixed 320 by 240 layout; every drawing coordinate and clamp in this class assumes these
	 * sizes.
	 */
	private final int screenWidth = 320;
	private final int screenHeight = 240;

	/**
	 * Selects both the paint branch and the run branch. 1 main menu, 2 play, 3 help, 4 about, 6
	 * tutorial, 7 roulette, 8 mode selection, 9 restart prompt, 10 music screen, 11 transition, 12
	 * music prompt, 13 title, 14 level selection, 15 exit prompt, 16 return-to-menu prompt, 17
	 * splash and loading, 18 paused, 19 more-games or exit screen. The constructor starts at 12.
	 */
	private int currentState = 0;
	/**
	 * The state that led to the current one. The loading steps, the type 1 transition and the help
	 * screen's back key each read it to pick where to go next.
	 */
	private int previousState = 0;
	/**
	 * `hideNotify` moves `previousState` here before overwriting `previousState` with the
	 * interrupted state; resuming from state 18 restores both, so a paused load still knows its
	 * caller.
	 */
	private int savedState = 0;

	/**
	 * Set in paint when the elapsed time passes the stage limit; it stops the clock and input and
	 * starts the lose banner.
	 */
	private boolean isTimeOver = false;

	/**
	 * Set by roulette results 2 and 3 to swap the up/down or left/right drag directions; load step
	 * 7 clears both for each new round.
	 */
	private boolean verticalInverted = false;
	private boolean horizontalInverted = false;

	/**
	 * Per main-menu row: `menuSlideIn` grows that row's highlight by 20 px per frame and
	 * `menuSlideOut` shrinks it, each clearing itself at 160 or 0. `slideOffset` holds the current
	 * reveal width from each screen edge. The mode screen uses the two-row `modeSlide*` arrays the
	 * same way.
	 */
	private boolean[] menuSlideIn = new boolean[6];
	private boolean[] menuSlideOut = new boolean[6];
	private boolean[] modeSlideIn = new boolean[2];
	private boolean[] modeSlideOut = new boolean[2];
	/**
	 * Row on the mode screen, 0 or 1. Row 0 leads to level selection in non-basic mode; row 1
	 * starts stage 0 in basic mode with the roulette.
	 */
	private int modeIndex = 0;
	/**
	 * Row whose highlight slides in on the menu and mode screens; `outIndex` is the row whose
	 * highlight slides out.
	 */
	private int selectedIndex = 0;
	private int outIndex = 0;
	private int[] slideOffset = new int[6];
	private int[] modeSlideOffset = new int[2];

	/**
	 * Number of 6 px ticks drawn in the time bar; 14 means full. Once elapsed time passes the
	 * limit minus 42 it becomes (limit - elapsed) / 3, so at that moment 42 / 3 keeps it at 14.
	 * With limit 80 and 50 seconds elapsed it shows 10 ticks.
	 */
	private int timeBarLength = 14;

	// image resources
	private Image titleImage, arrowImage, gameArrowImage;
	private Image gameKuangImage, guankaImage, finishImage, timeImage;
	private Image darkOverlayImage;
	/**
	 * 320 × 120 pixels of 0xa0000000, black at alpha 160 of 255, built at menu load step 8 into
	 * `darkOverlayImage` for the level box and the win banner.
	 */
	private int[] overlayPixels;
	private Image midBackImage, anykeyImage;
	/**
	 * Horizontal strips of digit glyphs, each glyph 13 px wide. `drawDigitPair` uses strip 0, and
	 * the level screen uses strip 1.
	 */
	private Image[] numberImages = new Image[2];
	private Image[] heartImages = new Image[3];
	private Image timesImage;
	private Image[] lineImages = new Image[3];
	private Image viewImage, closedImage, clipLineImage;
	private Image[] uiImages = new Image[3];
	private Image[] helpIconImages = new Image[7];
	private Image puzzleImage, mainBackgroundImage, gameBackImage;
	private Image backImage, tigerTitleImage, tigerTipsImage, goImage;
	private Image inGameKuangImage;
	private Image helpTitleImage, aboutTitleImage, musicBackImage, musicTitleImage;
	private Image menuIconImage;
	private Image[] loseImages = new Image[2], winImages = new Image[2], musicOnImages = new Image[2], musicOffImages = new Image[2];
	private Image loseLineImage, winLineImage;
	private Image helpKuangImage;
	/**
	 * Translucent copies made by `makeTranslucent`. Load steps drop the opaque sources right after
	 * copying, so only the alpha versions are drawn.
	 */
	private Image inGameKuangAlpha;
	private Image[] inGameMenuImages = new Image[2];
	private Image helpKuangAlpha, musicBackAlpha;
	private Image tipsIntroImage;

	private Image[] menuNormalImages = new Image[6];
	private Image[] menuHighlightImages = new Image[6];
	private Image[] handImages = new Image[2];
	private Image tigerBackImage;
	private Image redImage, yellowImage, blueImage, greenImage;
	/**
	 * Seven roulette icons. Index 6 is shown before spinning, since load step 11 resets
	 * `tigerIconIndex` to 6, and it is also a possible result that changes nothing.
	 */
	private Image tigerIconImages[] = new Image[7];
	private Image moveImages[] = new Image[2];
	private Image[] loadingImages = new Image[2];
	private Image[] modeImages = new Image[2];
	private Image[] modeHighlightImages = new Image[2];
	private Image arrow1Image, arrow2Image;

	// input and interaction vars
	private boolean isBasicMode = true;
	/**
	 * True while the main menu's music panel is shown. It blocks menu navigation and makes the
	 * left and right keys toggle music.
	 */
	private boolean musicPanelOpen = false;
	private boolean menuOpen = false;
	private boolean gameMusicPanelOpen = false;
	/**
	 * False while the black box of the music panel is still moving toward its place; the panel's
	 * images and its close key act only once this turns true.
	 */
	private boolean musicPanelReady = false;
	/**
	 * Top-left of the moving black box, starting at (150,225). Every second frame it moves 26 left
	 * and 40 up, so X runs 150, 124, 98, and the panel becomes ready once X is at most 120.
	 */
	private int musicPanelX = 0;
	private int musicPanelY = 0;
	private int[] sliderX = new int[2];
	private int[] sliderY = new int[2];
	private int[] gaugeX = new int[3];
	private int[] gaugeColor = new int[3];
	/**
	 * Highlighted row of the in-game menu, clamped to 0..4 rather than wrapped.
	 */
	private int menuCursor = 0;
	/**
	 * Stage previewed on the level screen, clamped to 0..19; each change reloads `viewImage` for
	 * it.
	 */
	private int viewIndex = 0;
	/**
	 * Raised by one when winning opens a stage that was locked; the level screen shows it plus
	 * one.
	 */
	private int unlockedCount = 0;
	private int currentStage = 0;
	/**
	 * Play clock: `startTime` is set when play begins. Elapsed seconds are (`nowTime` -
	 * `startTime` - `pausedTotal`) / 1000.
	 */
	private long startTime;
	private long nowTime;
	/**
	 * Total milliseconds the in-game menu was open or the app was hidden. It is added at each
	 * resume as `resumeTime` minus `pauseStart`, so those pauses do not count against the limit.
	 */
	private long pausedTotal;
	private long pauseStart;
	private long resumeTime;

	// audio resources
	private Player musicPlayer = null;
	/**
	 * Kept so `loadMusic` can close the previous resource stream before opening the next one.
	 */
	private InputStream musicStream = null;

	// animation vars
	private int dragStep = 0;
	/**
	 * Frames a direction key has been held while a piece is carried. Every third frame raises
	 * `dragStep` by one, up to 3; releasing or any other input resets it to 0 and the step to 1.
	 */
	private int dragCounter = 0;
	private boolean isGameWon = false;
	/**
	 * True while the win or lose banner animates. The next-stage and retry keys wait until it is
	 * false.
	 */
	private boolean winAnimating = false;
	/**
	 * [solution][piece] hit flags filled by `checkPieceMatch`. Its four rows allow at most four
	 * solutions per stage; rows past a stage's solution count stay 0.
	 */
	private int[][] matchMatrix = new int[4][4];
	/**
	 * Indexed by a template's sprite column. Template column plus this shift gives the column a
	 * flipped piece 0 must show, which is column + 5 wrapped to 0..7: column 2 gives 7, and column
	 * 3 gives 0.
	 */
	private int[] tigerFlipShift = { 5, 5, 5, -3, -3, -3, -3, -3 };
	/**
	 * Roulette progress. Neither flag set means waiting to spin; `revealPhase1` alone shows the
	 * spinning frames; both set show the chosen result's caption. The next press applies it and
	 * starts play.
	 */
	private boolean revealPhase1 = false;
	private boolean revealPhase2 = false;
	/**
	 * Advanced every roulette frame; its parity alternates the two spinning images.
	 */
	private int moveFrame = 0;
	/**
	 * Roulette result 0..6 drawn as the icon and used to pick the caption row and the effect
	 * applied.
	 */
	private int tigerIconIndex = 6;
	/**
	 * Piece under the hand cursor, 0..3, wrapping in both directions.
	 */
	private int selectedPiece = 0;
	/**
	 * Per piece: x, y, sprite column, sprite row and cell size. Drawing clips a size × size square
	 * at (x,y) and shifts the piece's sprite sheet by column × size and row × size to show one
	 * cell. Piece 0 starts at (4,43) with size 42 and column 3, so its sheet is drawn at x 4 - 126
	 * = -122.
	 */
	private int[][] pieceState = new int[4][5];
	/**
	 * Twenty black bands of the title curtain at y = i × 16, each starting 16 px tall and
	 * shrinking by 4 as the curtain opens.
	 */
	private int[] curtainHeights = new int[20];
	/**
	 * True while a piece is carried: direction keys then move it instead of changing the
	 * selection, the piece is drawn on top, and dropping it runs `checkPieceMatch`.
	 */
	private boolean pieceSelectMode = false;
	/**
	 * Split from the elapsed seconds each active frame, with minutes taken mod 60; a win stores
	 * minutes × 60 + seconds as the stage time.
	 */
	private int elapsedSeconds = 0;
	private int elapsedMinutes = 0;
	/**
	 * X of the win or lose banner line. It starts at -320 and moves 10 px per frame, so after 32
	 * frames it lands exactly on 0, which the `== 0` checks rely on.
	 */
	private int winAnimX = -320;
	/**
	 * Half the opening height of the banner; it grows 5 px per frame and stops at 50 for a win and
	 * 40 for a loss.
	 */
	private int winAnimHeight = 0;
	private int winBaseY = 120;
	/**
	 * Tutorial pointer position for each of the six steps, indexed by `handIndex`.
	 */
	private int[] handXs = { 120, 95, 210, 50, 175, 175 };
	private int[] handYs = { 150, 55, 55, 115, 190, 190 };
	private int handIndex = 0;
	private int handFrame = 0;
	/**
	 * Offset, from the heart's x, of the 50 px window through which the heart is visible. It moves
	 * 7 px per frame and jumps back to -35 once the window's left edge reaches 228.
	 */
	private int heartClipOffset = -50;
	/**
	 * X of the sweeping line that reveals the target figure in basic mode; the tutorial moves it
	 * at a fixed 10 px per frame.
	 */
	private int sweepLineX = -80;
	/**
	 * Main-menu row, wrapping 0..5. It also picks the colour and destination of the type 0
	 * transition.
	 */
	private int menuSelectIndex = 0;
	/**
	 * Fill colour of the type 0 transition box, indexed by `menuSelectIndex`.
	 */
	private int[] transitionColors = new int[] { 0x78C62E, 0, 0xF92263, 0xFACE10, 0 };
	/**
	 * Vertical shift of the help text. 150 places it below the view at the start; the menu-to-help
	 * path uses 150 and the in-game path uses 250.
	 */
	private int helpScroll = 150;
	/**
	 * Exactly one scroll direction is active. The text keeps moving 2 px per frame in that
	 * direction without a key held, and the up and down keys only switch direction.
	 */
	private boolean scrollUp = true;
	private boolean scrollDown = false;
	/**
	 * Current step of the batch being loaded, 0..11. The loading bar is `loadStep` × 32 px wide,
	 * so step 10 fills the 320 px screen.
	 */
	private int loadStep = 0;
	private boolean musicOn = true;
	/**
	 * Loop condition of `run()`; clearing it ends the loop, after which `run()` calls
	 * `destroyApp`.
	 */
	private boolean running = false;
	/**
	 * Latest key code, or -1000 for none. Direction keys held during a drag stay here between
	 * frames, which makes them repeat.
	 */
	private int pendingKey = 0;
	/**
	 * Animation counter shared by several screens, each incrementing it when drawn. The
	 * transitions reset it to 0 when they finish.
	 */
	private int frameCounter = 0;
	private int transitionSize = 0;
	private int transitionX = 0;
	/**
	 * 0 is the growing coloured box out of the main menu, and 1 is the shrinking box back to a
	 * menu.
	 */
	private int transitionType = 0;

	/**
	 * Splits text into lines for `drawString`. It adds up character widths of `font` and cuts when
	 * the running width reaches `maxWidth` or at a '\n'. "ab\ncd" gives "ab" and "cd". The
	 * character that overflows a line begins the next one, and each '\n' is dropped.
	 */
	private static String[] wrapText(String s, int maxWidth) {
		Vector vector = new Vector();
		int width = 0;
		int startIndex = 0;
		// The added trailing '\n' flushes the last partial line, so an empty input still yields
		// one empty line.
		String text = s + "\n";
		int index = 0;
		while (index < text.length()) {
			width += font.charWidth(text.charAt(index));
			if (width >= maxWidth || text.charAt(index) == '\n') {
				vector.addElement(text.substring(startIndex, index));
				// On an overflow cut the current character is kept for the next line; on a newline
				// cut the increment below skips the '\n' itself.
				startIndex = index;
				if (text.charAt(index) == '\n')
					startIndex++;
				width = 0;
			}
			index++;
		}
		String[] result = new String[vector.size()];
		for (int j = 0; j < vector.size(); j++)
			result[j] = (String) vector.elementAt(j);
		return result;
	}

	/**
	 * Loads the images the music prompt and splash need, and the loading-bar images through batch
	 * 0. It fills defaults, lets `loadRecords` overwrite them, and only then starts the loop
	 * thread, so `run()` never sees uninitialized tables. An IOException leaves the remaining
	 * splash fields null.
	 */
	public TigerPuzzleCanvas(GameMidlet gameMIDlet) {
		try {
			titleImage = loadImage("title");
			logoImage = Image.createImage("/GLOGO.png");
			backdropImage = Image.createImage("/GBackGround.png");
			cmccImage1 = Image.createImage("/GCMCC1.png");
			cmccImage2 = Image.createImage("/GCMCC2.png");
			fuzzyImage = Image.createImage("/GFUZZY.png");
			kongImage = Image.createImage("/KONG.png");
			spImage = Image.createImage("/SP.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		setFullScreenMode(true);
		// The music prompt is the first screen, shown before any loading.
		currentState = 12;
		loadStageAssets(0);
		gaugeX[0] = 7;
		gaugeX[1] = 29;
		gaugeX[2] = 49;
		gaugeColor[0] = 248;
		gaugeColor[1] = 248;
		gaugeColor[2] = 248;
		// All curtain bands start closed at 16 px, the same as their spacing, so the title screen
		// opens from black.
		for (int i = 0; i < 20; i++)
			curtainHeights[i] = 16;
		for (int j = 0; j < 5; j++) {
			menuSlideIn[j] = false;
			menuSlideOut[j] = false;
			slideOffset[j] = 0;
		}
		// Defaults for a fresh install: only stage 0 open and every time at 90 seconds;
		// `loadRecords` below replaces them when a record exists.
		for (int k = 1; k < 24; k++)
			stageUnlocked[k] = false;
		stageUnlocked[0] = true;
		for (int k = 0; k < 24; k++)
			stageBestTimes[k] = 90;
		loadRecords();
		// Set before `start()` so the new thread's first check of `running` enters the loop.
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Loads one step of a batch per call; paint case 17 calls it once per frame. Batch 0 is the
	 * loading bar, batch 1 the menu images and batch 2 the play images plus round reset. Each step
	 * bumps `loadStep` and returns. Step 11 picks the next state from `previousState`, resets
	 * `loadStep` to 0, and may leave an unknown caller in state 17 to start over.
	 */
	private void loadStageAssets(int batch) {
		switch (batch) {
		case 0:
			for (int i = 0; i < 2; i++)
				loadingImages[i] = loadImage("load" + i);
			return;

		case 1:
			// The play set is freed only when coming from the return-to-menu prompt or the
			// tutorial, the two callers that had it loaded.
			if (loadStep == 0) {
				if (previousState == 16 || previousState == 6)
					releaseStageAssets(2);
				loadStep++;
				return;
			}

			if (loadStep == 1) {
				gameBgImage = loadImage("Gbg");
				menuNormalImages = new Image[6];
				menuHighlightImages = new Image[6];
				for (int i = 0; i < 6; i++) {
					menuNormalImages[i] = loadImage("menus" + i);
					menuHighlightImages[i] = loadImage("menua" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 2) {
				lineImages = new Image[3];
				for (int i = 0; i < 3; i++) {
					lineImages[i] = loadImage("line" + i);
				}
				loadImage("viewline");
				closedImage = loadImage("closed");
				gameArrowImage = loadImage("game_arrow");
				loadStep++;
				return;
			}

			if (loadStep == 3) {
				mainBackgroundImage = loadImage("background");
				gameKuangImage = loadImage("gamekuang");
				guankaImage = loadImage("guanka");
				numberImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					numberImages[i] = loadImage("number" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 4) {
				titleImage = loadImage("title");
				anykeyImage = loadImage("anykey");
				// Starts the highlight slide of the selected row so the main menu opens with its
				// bar animating in.
				menuSlideIn[selectedIndex] = true;
				arrowImage = loadImage("arrow");
				loadStep++;
				return;
			}

			if (loadStep == 5) {
				goImage = loadImage("go");
				helpIconImages = new Image[7];
				for (int i = 0; i < 7; i++) {
					helpIconImages[i] = loadImage("help" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 6) {
				backImage = loadImage("back");
				finishImage = loadImage("finish");
				timeImage = loadImage("time");
				loadImage("tip");
				loadStep++;
				return;
			}

			if (loadStep == 7) {
				arrow1Image = loadImage("arrow1");
				musicBackImage = loadImage("musicback");
				// Level 8 gives alpha 8 × 255 / 10 = 204.
				musicBackAlpha = makeTranslucent(musicBackImage, 8);
				musicBackImage = null;
				musicTitleImage = loadImage("musictitle");
				loadStep++;
				return;
			}

			if (loadStep == 8) {
				// 320 × 120 = 38400 ints, matching the `createRGBImage` size below.
				overlayPixels = new int[320 * 120];
				for (int i = 0; i < overlayPixels.length; i++) {
					overlayPixels[i] = 0xa0000000;
				}
				darkOverlayImage = Image.createRGBImage(overlayPixels, 320, 120, true);
				loadStep++;
				return;
			}

			if (loadStep == 9) {
				helpKuangImage = loadImage("helpkuang");
				// Level 5 gives alpha 127, a half-transparent help frame.
				helpKuangAlpha = makeTranslucent(helpKuangImage, 5);
				helpKuangImage = null;
				musicOnImages = new Image[2];
				musicOffImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					musicOnImages[i] = loadImage("music_on" + i);
					musicOffImages[i] = loadImage("music_off" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 10) {
				arrow2Image = loadImage("arrow2");
				modeImages = new Image[2];
				modeHighlightImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					modeImages[i] = loadImage("gamemode" + i);
					modeHighlightImages[i] = loadImage("gamemode_" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 11) {
				// previousState tells who asked for the load. The music prompt leads to the title
				// screen, the return-to-menu prompt (also taken at the end of the last stage) leads
				// to the main menu, and the tutorial leads to mode selection. For any other value
				// the state stays 17 and the batch starts over from step 0.
				if (previousState == 12) {
					currentState = 13;
				} else if (previousState == 16) {
					currentState = 1;
				} else if (previousState == 6) {
					currentState = 8;
					for (int i = 0; i < 2; i++) {
						modeSlideIn[i] = false;
						modeSlideOffset[i] = 0;
					}
					modeSlideIn[0] = true;
					selectedIndex = 0;
					modeIndex = 0;
				}
				loadStep = 0;
				return;
			}
			break;

		case 2: {
			if (loadStep == 0) {
				// The menu set is freed when coming from level selection, from the tutorial start
				// on the main menu, or from mode row 1, the callers that had it loaded.
				if (previousState == 14 || previousState == 1 || (previousState == 8 && modeIndex == 1)) {
					releaseStageAssets(1);
				}
				loadStep++;
				return;
			}

			if (loadStep == 1) {
				System.out.println("22222222222222+");
				gameBackImage = loadImage("gameback");
				uiImages = new Image[3];
				for (int i = 0; i < 3; i++) {
					uiImages[i] = loadImage("ui" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 2) {
				inGameKuangImage = loadImage("ingamekuang");
				tipsIntroImage = loadImage("tips_intro");
				// Level 7 gives alpha 178 for the in-game menu frame.
				inGameKuangAlpha = makeTranslucent(inGameKuangImage, 7);
				inGameKuangImage = null;
				clipLineImage = loadImage("clipline");

				heartImages = new Image[3];
				for (int i = 0; i < 3; i++) {
					heartImages[i] = loadImage("heart" + i);
				}
				loadStep++;
				return;
			}

			if (loadStep == 3) {
				timesImage = loadImage("times");

				inGameMenuImages = new Image[2];
				loseImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					inGameMenuImages[i] = loadImage("ingamemenu" + i);
					loseImages[i] = loadImage("lose" + i);
				}

				menuIconImage = loadImage("menuicon");
				loseLineImage = loadImage("loseline");
				loadStep++;
				return;
			}

			if (loadStep == 4) {
				winLineImage = loadImage("winline");
				tigerTitleImage = loadImage("tiger_title");
				tigerTipsImage = loadImage("tiger_tips");

				winImages = new Image[2];
				handImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					winImages[i] = loadImage("win" + i);
					handImages[i] = loadImage("hand" + i);
				}

				redImage = loadImage("red");
				loadStep++;
				return;
			}

			if (loadStep == 5) {
				tigerIconImages = new Image[7];
				for (int i = 0; i < 7; i++) {
					tigerIconImages[i] = loadImage("tiger_icon" + i);
				}

				moveImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					moveImages[i] = loadImage("move" + i);
				}
				midBackImage = loadImage("mid_back");
				loadStep++;
				return;
			}

			if (loadStep == 6) {
				yellowImage = loadImage("yellow");
				blueImage = loadImage("blue");
				greenImage = loadImage("green");
				tigerBackImage = loadImage("tiger_back");
				loadStep++;
				return;
			}

			if (loadStep == 7) {
				// Picks the target image: the tutorial image, "tu" + stage in basic mode, or
				// "normal/ntu" + stage otherwise; stage 3 in non-basic mode loads
				// "/normal/ntu3.png".
				if (!isTutorial) {
					if (isBasicMode) {
						puzzleImage = loadImage("tu" + currentStage);
					} else {
						puzzleImage = loadImage("normal/ntu" + currentStage);
					}
				} else {
					puzzleImage = loadImage("jiaochengtu");
				}
				sliderX[0] = -71;
				sliderX[1] = 320;
				sliderY[0] = 107;
				sliderY[1] = 113;
				isGameWon = false;
				isTimeOver = false;
				winAnimating = false;
				verticalInverted = false;
				horizontalInverted = false;
				loadStep++;
				return;
			}

			if (loadStep == 8) {
				// Clears the clock and pause totals so a retried or next stage starts its elapsed
				// time from zero.
				startTime = 0L;
				nowTime = 0L;
				pausedTotal = 0L;
				pauseStart = 0L;
				resumeTime = 0L;
				timeBarLength = 14;
				elapsedSeconds = 0;
				elapsedMinutes = 0;
				moveRange = 400;
				moveStep = 15;
				loadStep++;
				return;
			}

			if (loadStep == 9) {
				// Starting layout shared by every stage. Pieces 1 and 3 use 90 px cells, piece 0
				// uses 42 and piece 2 uses 55.
				pieceState[0][0] = 4;
				pieceState[0][1] = 43;
				pieceState[0][2] = 3;
				pieceState[0][3] = 0;
				pieceState[0][4] = 42;
				pieceState[1][0] = 35;
				pieceState[1][1] = -20;
				pieceState[1][2] = 4;
				pieceState[1][3] = 0;
				pieceState[1][4] = 90;
				pieceState[2][0] = 2;
				pieceState[2][1] = 1;
				pieceState[2][2] = 0;
				pieceState[2][3] = 0;
				pieceState[2][4] = 55;
				pieceState[3][0] = 31;
				pieceState[3][1] = 19;
				pieceState[3][2] = 3;
				pieceState[3][3] = 1;
				pieceState[3][4] = 90;
				loadStep++;
				return;
			}

			if (loadStep == 10) {
				// Non-basic stages 0 to 2 move some pieces to their own starting spots and cells,
				// overriding step 9.
				if (!isBasicMode) {
					if (currentStage == 0) {
						pieceState[1][0] = 118;
						pieceState[1][1] = 165;
						pieceState[1][2] = 7;
						pieceState[1][3] = 1;
						pieceState[2][0] = 111;
						pieceState[2][1] = 109;
						pieceState[2][2] = 2;
						pieceState[2][3] = 1;
						pieceState[3][0] = 88;
						pieceState[3][1] = 139;
						pieceState[3][2] = 2;
						pieceState[3][3] = 0;
					} else if (currentStage == 1) {
						pieceState[3][0] = 137;
						pieceState[3][1] = 89;
						pieceState[3][2] = 7;
						pieceState[3][3] = 0;
						pieceState[2][0] = 119;
						pieceState[2][1] = 136;
						pieceState[2][2] = 7;
						pieceState[2][3] = 1;
					} else if (currentStage == 2) {
						pieceState[1][0] = 151;
						pieceState[1][1] = 138;
						pieceState[1][2] = 0;
						pieceState[1][3] = 0;
					}
				}
				loadStep++;
				return;
			}

			if (loadStep == 11) {
				// Level selection, retry or next stage from play, and the restart prompt all end
				// here. Non-basic mode enters play with the clock started, while basic mode goes
				// to the roulette, which starts the clock when it ends.
				if (previousState == 14 || previousState == 2 || previousState == 9) {
					if (!isBasicMode) {
						currentState = 2;
						startTime = System.currentTimeMillis();
						tigerIconIndex = 6;
					} else {
						currentState = 7;
						tigerIconIndex = 6;
					}
				}
				// Mode row 1 always goes through the roulette.
				if (previousState == 8 && modeIndex == 1) {
					currentState = 7;
				}
				// The main menu only reaches this batch when starting the tutorial.
				if (previousState == 1) {
					currentState = 6;
				}
				loadStep = 0;
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Frees a batch by dropping references. Batch 1 keeps numberImages[0] and lineImages[2]
	 * because the play screen still draws them.
	 */
	private void releaseStageAssets(int batch) {
		switch (batch) {
		case 0:
			break;

		case 1:
			gameBgImage = null;
			menuNormalImages = null;
			menuHighlightImages = null;
			mainBackgroundImage = null;
			titleImage = null;
			arrowImage = null;
			gameKuangImage = null;
			viewImage = null;
			closedImage = null;
			numberImages[1] = null;
			finishImage = null;
			timeImage = null;
			lineImages[0] = null;
			break;

		case 2:
			puzzleImage = null;
			heartImages = null;
			uiImages = null;
			gameBackImage = null;
			inGameKuangImage = null;
			inGameMenuImages = null;
			menuIconImage = null;
			loseImages = null;
			winImages = null;
			handImages = null;
			redImage = null;
			yellowImage = null;
			blueImage = null;
			greenImage = null;
			break;
		}
	}

	/**
	 * Builds "/" + name + ".png" from the JAR. On IOException it prints the trace and returns
	 * null, which callers store without checking.
	 */
	private static Image loadImage(String resourceName) {
		Image image = null;
		try {
			image = Image.createImage("/" + resourceName + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}


	/**
	 * At splashTimer 1 the splash tune plays once; at any other time the music loops without end,
	 * -1 meaning endless in the media API. Every exception is swallowed, including a player that
	 * was never created.
	 */
	private void playMusic() {
		try {
			if (splashTimer == 1) {
				musicPlayer.setLoopCount(1);
				musicPlayer.start();
			} else {
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	private void stopMusic() {
		try {
			// Rewinding to 0 makes the next `playMusic` start the tune from the beginning rather
			// than resume.
			musicPlayer.stop();
			musicPlayer.setMediaTime(0L);
		} catch (MediaException e) {
		}
	}

	/**
	 * Creates a MIDI player from a JAR resource after closing the previous player and its stream.
	 * If creation throws, musicPlayer keeps its previous, closed value.
	 */
	private void loadMusic(String resourceName) {
		try {
			if (musicPlayer != null) {
				musicPlayer.close();
			}
			if (musicStream != null) {
				musicStream.close();
			}
			musicStream = getClass().getResourceAsStream("/" + resourceName);
			musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
		} catch (MediaException e) {
			System.out.println(e.toString());
		} catch (IOException e) {
			System.out.println("2");
		}
	}

	/**
	 * Returns true when, for some accepted solution of `currentStage`, all four pieces lie within
	 * 7 px of the template position in both axes and show the required sprite cell. Piece 0 may
	 * also match flipped; pieces 1 to 3 need the exact column and row.
	 */
	private boolean checkPieceMatch() {
		// The matrix is a field reused between calls, so flags from an earlier drop are cleared
		// first.
		for (int i = 0; i < matchMatrix.length; i++) {
			for (int j = 0; j < matchMatrix[i].length; j++) {
				matchMatrix[i][j] = 0;
			}
		}
		// Piece 0 is checked separately because it may match a row-0 template while flipped.
		for (int i = 0; i < shapeTemplates[currentStage].length; i++) {
			if (pieceState[0][3] == 0) {
				// Unflipped piece 0 must match column and row exactly. For stage 0, template
				// {-10,-10,0,0} accepts it near (105,96) with column 0, row 0.
				if (Math.abs(shapeTemplates[currentStage][i][0][0] + tigerOffsets[currentStage][0] - pieceState[0][0]) < 8
						&& Math.abs(shapeTemplates[currentStage][i][0][1] + tigerOffsets[currentStage][1] - pieceState[0][1]) < 8
						&& (shapeTemplates[currentStage][i][0][2] == pieceState[0][2])
						&& shapeTemplates[currentStage][i][0][3] == pieceState[0][3]) {
					matchMatrix[i][0] = 1;
				}
			} else {
				// Flipped piece 0 (row 1) matches a row-0 template whose column shifted by
				// `tigerFlipShift` equals its own. The same template above also accepts column 5
				// with row 1.
				if (pieceState[0][3] == 1 && Math.abs(shapeTemplates[currentStage][i][0][0] + tigerOffsets[currentStage][0] - pieceState[0][0]) < 8
						&& Math.abs(shapeTemplates[currentStage][i][0][1] + tigerOffsets[currentStage][1] - pieceState[0][1]) < 8
						&& (tigerFlipShift[shapeTemplates[currentStage][i][0][2]] + shapeTemplates[currentStage][i][0][2] == pieceState[0][2])
						&& shapeTemplates[currentStage][i][0][3] + 1 == pieceState[0][3]) {
					matchMatrix[i][0] = 1;
				}
			}
		}
		// Pieces 1 to 3 are compared with the template at the same piece index.
		for (int i = 0; i < shapeTemplates[currentStage].length; i++) {
			for (int k = 1; k < shapeTemplates[currentStage][i].length; k++) {
				if (Math.abs(shapeTemplates[currentStage][i][k][0] + tigerOffsets[currentStage][0] - pieceState[k][0]) < 8
						&& Math.abs(shapeTemplates[currentStage][i][k][1] + tigerOffsets[currentStage][1] - pieceState[k][1]) < 8
						&& (shapeTemplates[currentStage][i][k][2] == pieceState[k][2]) && shapeTemplates[currentStage][i][k][3] == pieceState[k][3]) {
					matchMatrix[i][k] = 1;
				}
			}
		}
		// A row counts only if all four flags are set, so rows for solutions the stage lacks
		// cannot succeed.
		for (int i = 0; i < matchMatrix.length; i++) {
			if (matchMatrix[i][0] == 1 && matchMatrix[i][1] == 1 && matchMatrix[i][2] == 1 && matchMatrix[i][3] == 1) {
				return true;
			}
		}
		return false;
	}

	// rendering section
	protected final void paint(Graphics gfx) {
		int i;

		// Each frame starts from a white screen with the full clip and `font` selected, since
		// branches narrow the clip for their own effects.
		gfx.setColor(0xffffff);
		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.setFont(font);

		switch (currentState) {

		// blank
		case 0:
			break;

		// main menu
		case 1:
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.drawImage(mainBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(titleImage, 160, 15, Graphics.TOP | Graphics.HCENTER);

			for (i = 0; i < 6; i++) {
				gfx.setClip(0, 0, screenWidth, screenHeight);
				gfx.drawImage(menuNormalImages[i], 160, 60 + i * 27, Graphics.TOP | Graphics.HCENTER);
			}

			// Widens the new row's highlight 20 px per frame until 160, eight frames in all.
			if (menuSlideIn[selectedIndex]) {
				slideOffset[selectedIndex] += 20;
				if (slideOffset[selectedIndex] >= 160) {
					menuSlideIn[selectedIndex] = false;
					slideOffset[selectedIndex] = 160;
				}
			}

			// Two clips show the highlight growing in from the left and right edges, each
			// `slideOffset` wide; at 160 they meet at the centre and cover the row.
			gfx.setClip(0, 55 + 27 * selectedIndex, slideOffset[selectedIndex], 40);
			gfx.drawImage(menuHighlightImages[selectedIndex], 160, 60 + selectedIndex * 27, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 55 + 27 * selectedIndex, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(screenWidth - slideOffset[selectedIndex], 55 + 27 * selectedIndex, slideOffset[selectedIndex], 40);
			gfx.drawImage(menuHighlightImages[selectedIndex], 160, 60 + selectedIndex * 27, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 55 + 27 * selectedIndex, Graphics.TOP | Graphics.LEFT);

			// The row left behind shrinks the same way until its offset reaches 0.
			if (menuSlideOut[outIndex]) {
				slideOffset[outIndex] -= 20;
				if (slideOffset[outIndex] <= 0) {
					menuSlideOut[outIndex] = false;
					slideOffset[outIndex] = 0;
				}
			}

			gfx.setClip(0, 55 + 27 * outIndex, slideOffset[outIndex], 40);
			gfx.drawImage(menuHighlightImages[outIndex], 160, 60 + outIndex * 27, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 55 + 27 * outIndex, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(screenWidth - slideOffset[outIndex], 55 + 27 * outIndex, slideOffset[outIndex], 40);
			gfx.drawImage(menuHighlightImages[outIndex], 160, 60 + outIndex * 27, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 55 + 27 * outIndex, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, screenWidth, screenHeight);

			// Before the panel is ready only the moving black box is drawn. Once ready, the panel
			// shows which of on and off is selected by swapping the normal and highlighted images.
			if (musicPanelOpen) {
				if (musicPanelReady) {
					gfx.drawImage(musicBackAlpha, 160, 80, Graphics.TOP | Graphics.HCENTER);
					gfx.drawImage(musicTitleImage, 117, 90, Graphics.TOP | Graphics.LEFT);

					if (musicOn) {
						gfx.drawImage(musicOnImages[1], 120, 120, Graphics.TOP | Graphics.LEFT);
						gfx.drawImage(musicOffImages[0], 184, 120, Graphics.TOP | Graphics.LEFT);
					} else {
						gfx.drawImage(musicOnImages[0], 120, 120, Graphics.TOP | Graphics.LEFT);
						gfx.drawImage(musicOffImages[1], 184, 120, Graphics.TOP | Graphics.LEFT);
					}

					frameCounter++;
					// The arrows move back and forth by `frameCounter` % 3, 0 to 2 px.
					gfx.drawImage(arrow1Image, 90 - frameCounter % 3, 120, Graphics.TOP | Graphics.LEFT);
					// The mirrored second arrow points the other way.
					gfx.drawRegion(arrow1Image, 0, 0, arrow1Image.getWidth(), arrow1Image.getHeight(), Sprite.TRANS_MIRROR, 210 + frameCounter % 3, 120,
							Graphics.TOP | Graphics.LEFT);
					drawSoftKeys(gfx, false, true);
				} else {
					if (musicPanelX > 120) {
						gfx.setColor(0);
						gfx.fillRect(musicPanelX, musicPanelY, 75, 40);
					} else {
						musicPanelReady = true;
					}
					frameCounter++;
					if (frameCounter % 2 == 0) {
						musicPanelX -= 26;
						musicPanelY -= 40;
					}
				}
			}
			break;

		// gameplay
		case 2:
			drawGameScene(gfx);
			// The clock and time bar advance only during active play, not after a result or while
			// an overlay is open.
			if (!isGameWon && !isTimeOver && !menuOpen && !gameMusicPanelOpen) {
				nowTime = System.currentTimeMillis();
				// Subtracting `pausedTotal` leaves out time the menu was open or the app was
				// hidden.
				long elapsed = ((nowTime - startTime) - pausedTotal) / 1000;

				if (elapsed > stageTimeLimits[currentStage] - 42) {
					timeBarLength = (int) (stageTimeLimits[currentStage] - elapsed) / 3;
				}
				// Passing the limit starts the lose banner; paint's lose branch and run's retry
				// key take over from here.
				if (elapsed > stageTimeLimits[currentStage]) {
					isTimeOver = true;
					winAnimating = true;
				}
				elapsedSeconds = (int) elapsed % 60;
				elapsedMinutes = ((int) elapsed / 60) % 60;
			}

			if (isGameWon) {
				// Runs each frame of a win; minutes and seconds were frozen once `isGameWon`
				// stopped the clock.
				stageBestTimes[currentStage] = elapsedMinutes * 60 + elapsedSeconds;
				if (winAnimating) {
					// The win line slides in 10 px per frame. When it reaches 0, the band opens 5
					// px per frame around `winBaseY` and the dark overlay and win images show
					// through a clip 2 × `winAnimHeight` tall. At 50 the animation ends.
					if (winAnimX < 0) {
						winAnimX += 10;
						gfx.drawImage(winLineImage, winAnimX, 120, Graphics.TOP | Graphics.LEFT);
					} else if (winAnimX == 0) {
						winAnimHeight += 5;
						gfx.setClip(0, winBaseY - winAnimHeight + 6, screenWidth, winAnimHeight << 1);
						gfx.drawImage(darkOverlayImage, 0, 75, Graphics.TOP | Graphics.LEFT);
						gfx.drawImage(winImages[0], 66, 88, Graphics.TOP | Graphics.LEFT);
						gfx.drawImage(winImages[1], 181, 90, Graphics.TOP | Graphics.LEFT);
						gfx.setClip(0, 0, screenWidth, screenHeight);
						gfx.drawImage(winLineImage, 0, winBaseY - winAnimHeight, Graphics.TOP | Graphics.LEFT);
						gfx.drawImage(winLineImage, 0, winBaseY + winAnimHeight, Graphics.TOP | Graphics.LEFT);
						if (winAnimHeight >= 50) {
							winAnimating = false;
						}
						gfx.setClip(0, 0, screenWidth, screenHeight);
					}
				} else {
					// Once finished, the opened banner is held and the left soft-key icon is shown
					// for the next stage.
					gfx.drawImage(winLineImage, 0, winBaseY - winAnimHeight, Graphics.TOP | Graphics.LEFT);
					gfx.drawImage(winLineImage, 0, winBaseY + winAnimHeight + 6, Graphics.TOP | Graphics.LEFT);
					gfx.setClip(0, winBaseY - winAnimHeight + 6, screenWidth, winAnimHeight << 1);
					gfx.drawImage(darkOverlayImage, 0, 75, Graphics.TOP | Graphics.LEFT);
					gfx.drawImage(winImages[0], 66, 88, Graphics.TOP | Graphics.LEFT);
					gfx.drawImage(winImages[1], 181, 90, Graphics.TOP | Graphics.LEFT);
					drawSoftKeys(gfx, true, false);
				}
			}

			// The lose banner slides in the same way, then opens up to 40 px. Each lose image is
			// drawn in two clipped halves that move apart from y 160.
			if (isTimeOver) {
				if (winAnimating) {
					gfx.drawImage(loseLineImage, winAnimX, 120, Graphics.TOP | Graphics.LEFT);
					if (winAnimX < 0) {
						winAnimX += 10;
					} else if (winAnimX == 0) {
						winAnimHeight += 5;
						if (winAnimHeight >= 40) {
							winAnimHeight = 40;
							winAnimating = false;
						}

						gfx.setClip(0, 160 - winAnimHeight, screenWidth, winAnimHeight);
						gfx.drawImage(loseImages[0], 55, 120 - winAnimHeight, Graphics.TOP | Graphics.LEFT);
						gfx.setClip(0, 160, screenWidth, winAnimHeight);
						gfx.drawImage(loseImages[0], 55, 40 + winAnimHeight, Graphics.TOP | Graphics.LEFT);
						gfx.setClip(0, 160 - winAnimHeight, screenWidth, winAnimHeight);
						gfx.drawImage(loseImages[1], 160, 120 - winAnimHeight, Graphics.TOP | Graphics.LEFT);
						gfx.setClip(0, 160, screenWidth, winAnimHeight);
						gfx.drawImage(loseImages[1], 160, 40 + winAnimHeight, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// After the animation the lose line keeps sliding right until x 320, and the
					// images sit at y 80 with the back icon that retries.
					gfx.drawImage(loseLineImage, winAnimX, 120, Graphics.TOP | Graphics.LEFT);
					if (winAnimX < 320) {
						winAnimX += 10;
					}
					gfx.drawImage(loseImages[0], 55, 80, Graphics.TOP | Graphics.LEFT);
					gfx.drawImage(loseImages[1], 160, 80, Graphics.TOP | Graphics.LEFT);
					drawSoftKeys(gfx, false, true);
				}
			}
			break;

		// help screen
		case 3:
			gfx.drawImage(gameBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(helpTitleImage, 160, 15, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(helpKuangAlpha, 160, 55, Graphics.TOP | Graphics.HCENTER);
			frameCounter++;
			gfx.setClip(0, 65, screenWidth, 120);

			// Scrolling up wraps to 150 after the text and icons have passed well above the view.
			// For example, with 20 lines of 13 px the limit is -20 × 13 - 180 = -440.
			if (scrollUp) {
				helpScroll -= 2;
				scrollDown = false;
				if (helpScroll < -helpLines.length * lineHeight - 180) {
					helpScroll = 150;
				}
			}
			// Scrolling down wraps to 10 px past that limit, so the wrap does not trip the up
			// check at once.
			if (scrollDown) {
				helpScroll += 2;
				scrollUp = false;
				if (helpScroll > 150) {
					helpScroll = -helpLines.length * lineHeight - 180 - 10;
				}
			}

			for (i = 0; i < helpLines.length; i++) {
				gfx.drawString(helpLines[i], 160, 70 + i * lineHeight + helpScroll, Graphics.TOP | Graphics.HCENTER);
			}
			// The seven help icons and their names follow the last text line, 30 px apart, and
			// scroll with it.
			for (i = 0; i < 7; i++) {
				gfx.drawImage(helpIconImages[i], 70, 73 + helpLines.length * lineHeight + helpScroll + i * 30, Graphics.TOP | Graphics.LEFT);
				gfx.drawString(helpItemNames[i], 100, 75 + helpLines.length * lineHeight + helpScroll + i * 30, Graphics.TOP | Graphics.LEFT);
			}
			gfx.setClip(0, 0, screenWidth, screenHeight);
			// The up and down arrows move in opposite directions by `frameCounter` % 5.
			gfx.drawImage(arrow2Image, 160 - arrow2Image.getWidth() - 10, 210 - frameCounter % 5, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(arrow2Image, 0, 0, arrow2Image.getWidth(), arrow2Image.getHeight(), Sprite.TRANS_ROT180, 170, 210 + frameCounter % 5,
					Graphics.TOP | Graphics.LEFT);
			drawSoftKeys(gfx, false, true);
			break;

		// about screen
		case 4:
			gfx.drawImage(gameBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(aboutTitleImage, 160, 15, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(helpKuangAlpha, 160, 55, Graphics.TOP | Graphics.HCENTER);

			for (i = 0; i < aboutLines.length; i++) {
				gfx.drawString(aboutLines[i], 160, 70 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			drawSoftKeys(gfx, false, true);
			break;

		// tutorial
		case 6: {
			// Same bar layout as `drawGameScene`, without the target figure or the carried-piece
			// order, so the tutorial can point at each area.
			int[] barX = { 6, 135, 135 };
			int[] barY = { 2, 10, 50 };
			int[] lineYs = { 94, 287 };

			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.drawImage(gameBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			for (i = 0; i < 3; i++) {
				gfx.drawImage(uiImages[i], barX[i], barY[i], Graphics.TOP | Graphics.LEFT);
			}
			for (i = 0; i < timeBarLength; i++) {
				gfx.drawImage(timesImage, barX[1] + 8 + i * 6, barY[1] + 11, Graphics.TOP | Graphics.LEFT);
			}

			frameCounter++;
			int heartFrame;
			if (frameCounter % 15 < 10) {
				heartFrame = 0;
			} else {
				heartFrame = 1;
			}

			// Same moving heart window as in `drawGameScene`.
			if (barX[2] + 6 + heartClipOffset < 228) {
				heartClipOffset += 7;
			} else {
				heartClipOffset = -35;
			}

			gfx.setClip(barX[2] + 6 + heartClipOffset, barY[2] + 6, 50, 20);
			if (!isTimeOver) {
				gfx.drawImage(heartImages[heartFrame], barX[2] + 6, barY[2] + 6, Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.drawImage(heartImages[2], barX[2] + 6, barY[2] + 6, Graphics.TOP | Graphics.LEFT);
			}
			gfx.setClip(0, 0, screenWidth, screenHeight);

			gfx.drawImage(lineImages[2], 0, lineYs[0], Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(lineImages[2], 0, lineYs[1], Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(guankaImage, 260, 20, Graphics.TOP | Graphics.LEFT);
			drawDigitPair(gfx, currentStage + 1, 270, 50);
			if (sweepLineX < 320) {
				sweepLineX += 10;
			} else {
				sweepLineX = -80;
			}

			gfx.drawImage(puzzleImage, 160, 144, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(pieceState[0][0], pieceState[0][1], pieceState[0][4], pieceState[0][4]);
			gfx.drawImage(redImage, pieceState[0][0] - pieceState[0][2] * pieceState[0][4], pieceState[0][1] - pieceState[0][3] * pieceState[0][4],
					Graphics.TOP | Graphics.LEFT);
			gfx.setClip(pieceState[1][0], pieceState[1][1], pieceState[1][4], pieceState[1][4]);
			gfx.drawImage(yellowImage, pieceState[1][0] - pieceState[1][2] * pieceState[1][4], pieceState[1][1] - pieceState[1][3] * pieceState[1][4],
					Graphics.TOP | Graphics.LEFT);
			gfx.setClip(pieceState[2][0], pieceState[2][1], pieceState[2][4], pieceState[2][4]);
			gfx.drawImage(blueImage, pieceState[2][0] - pieceState[2][2] * pieceState[2][4], pieceState[2][1] - pieceState[2][3] * pieceState[2][4],
					Graphics.TOP | Graphics.LEFT);
			gfx.setClip(pieceState[3][0], pieceState[3][1], pieceState[3][4], pieceState[3][4]);
			gfx.drawImage(greenImage, pieceState[3][0] - pieceState[3][2] * pieceState[3][4], pieceState[3][1] - pieceState[3][3] * pieceState[3][4],
					Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, screenWidth, screenHeight);

			// The pointer image alternates every five frames and is placed at the position for the
			// current step.
			if (frameCounter % 5 == 0) {
				handFrame++;
			}
			gfx.drawImage(handImages[handFrame % 2], handXs[handIndex], handYs[handIndex], Graphics.TOP | Graphics.LEFT);
			drawSoftKeys(gfx, false, true);
			gfx.setClip(0, 0, screenWidth, screenHeight);

			for (i = 0; i < wrappedLines.length; i++) {
				gfx.setColor(0xffffff);
				gfx.drawString(wrappedLines[i], 160, 200 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			gfx.drawString("继续", 160, screenHeight - lineHeight - 40, Graphics.TOP | Graphics.HCENTER);
			break;
		}

		// random modifier roulette
		case 7:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			frameCounter++;
			moveFrame++;
			gfx.drawImage(tigerTitleImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(midBackImage, 120, 84, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(tigerIconImages[tigerIconIndex], 120, 111, Graphics.TOP | Graphics.LEFT);
			// The spinning images show only after the first press and before the result caption.
			if (!revealPhase2 && revealPhase1) {
				gfx.drawImage(moveImages[moveFrame % 2], 120, 82, Graphics.TOP | Graphics.LEFT);
			}
			gfx.drawImage(tigerBackImage, 0, 60, Graphics.TOP | Graphics.LEFT);
			// The clip is half the image's height, so the tips image holds two stacked prompts.
			// The top half shows while waiting and after the reveal, and the bottom half shows
			// while spinning.
			gfx.setClip((screenWidth - tigerTipsImage.getWidth()) / 2, 190, tigerTipsImage.getWidth(), tigerTipsImage.getHeight() / 2);

			if (!revealPhase2 && !revealPhase1) {
				if (frameCounter % 10 > 4) {
					gfx.drawImage(tigerTipsImage, (screenWidth - tigerTipsImage.getWidth()) / 2, 190, Graphics.TOP | Graphics.LEFT);
				}
			} else if (!revealPhase2 && revealPhase1) {
				if (frameCounter % 10 > 4) {
					gfx.drawImage(tigerTipsImage, (screenWidth - tigerTipsImage.getWidth()) / 2, 190 - tigerTipsImage.getHeight() / 2,
							Graphics.TOP | Graphics.LEFT);
				}
			} else if (revealPhase2 && revealPhase1) {
				if (frameCounter % 10 > 4) {
					gfx.drawImage(tigerTipsImage, (screenWidth - tigerTipsImage.getWidth()) / 2, 190, Graphics.TOP | Graphics.LEFT);
				}
				// Caption strip of 19 px rows, one per result. Shifting it up by index × 19 shows
				// that row; result 3 draws the strip at y -2.
				gfx.setClip(95, 55, 120, 19);
				gfx.drawImage(tipsIntroImage, 95, 55 - tigerIconIndex * 19, Graphics.TOP | Graphics.LEFT);
			}
			gfx.setClip(0, 0, screenWidth, screenHeight);
			break;

		// mode selection
		case 8:
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.drawImage(mainBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(titleImage, 160, 25, Graphics.TOP | Graphics.HCENTER);
			drawSoftKeys(gfx, true, true);

			for (i = 0; i < 2; i++) {
				gfx.drawImage(modeImages[i], 160, 100 + i * 60, Graphics.TOP | Graphics.HCENTER);
			}

			// Same slide logic as the main menu, with two rows 60 px apart.
			if (modeSlideIn[selectedIndex]) {
				modeSlideOffset[selectedIndex] += 20;
				if (modeSlideOffset[selectedIndex] >= 160) {
					modeSlideIn[selectedIndex] = false;
					modeSlideOffset[selectedIndex] = 160;
				}
			}

			gfx.setClip(0, 95 + 60 * selectedIndex, modeSlideOffset[selectedIndex], 40);
			gfx.drawImage(modeHighlightImages[selectedIndex], 160, 100 + selectedIndex * 60, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 95 + 60 * selectedIndex, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(screenWidth - modeSlideOffset[selectedIndex], 95 + 60 * selectedIndex, modeSlideOffset[selectedIndex], 40);
			gfx.drawImage(modeHighlightImages[selectedIndex], 160, 100 + selectedIndex * 60, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 95 + 60 * selectedIndex, Graphics.TOP | Graphics.LEFT);

			if (modeSlideOut[outIndex]) {
				modeSlideOffset[outIndex] -= 20;
				if (modeSlideOffset[outIndex] <= 0) {
					modeSlideOut[outIndex] = false;
					modeSlideOffset[outIndex] = 0;
				}
			}

			gfx.setClip(0, 95 + 60 * outIndex, modeSlideOffset[outIndex], 40);
			gfx.drawImage(modeHighlightImages[outIndex], 160, 100 + outIndex * 60, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 95 + 60 * outIndex, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(screenWidth - modeSlideOffset[outIndex], 95 + 60 * outIndex, modeSlideOffset[outIndex], 40);
			gfx.drawImage(modeHighlightImages[outIndex], 160, 100 + outIndex * 60, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(arrowImage, 0, 95 + 60 * outIndex, Graphics.TOP | Graphics.LEFT);
			break;

		// restart confirmation
		case 9:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString("是否重新开始本局游戏", 160, 120, Graphics.TOP | Graphics.HCENTER);
			// Left label at the left edge, right label right-aligned; the other prompt screens use
			// the same positions.
			gfx.drawString("是", 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			gfx.drawString("否", screenWidth - hanCharWidth - 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			break;

		// music toggle screen
		case 10:
			gfx.drawImage(musicBackAlpha, 160, 80, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(musicTitleImage, 77, 90, Graphics.TOP | Graphics.LEFT);

			if (musicOn) {
				gfx.drawImage(musicOnImages[1], 110, 120, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(musicOnImages[0], 174, 120, Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.drawImage(musicOnImages[0], 110, 120, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(musicOnImages[1], 174, 120, Graphics.TOP | Graphics.LEFT);
			}
			drawSoftKeys(gfx, false, true);
			break;

		// transition screen
		case 11:
			drawTransition(gfx);
			break;

		// startup music prompt
		case 12:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawImage(titleImage, 160, 25, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(logoImage, 160, 165, Graphics.HCENTER | Graphics.VCENTER);
			gfx.drawString("是否开启音乐？", 160, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.drawString("是", 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			gfx.drawString("否", screenWidth - hanCharWidth - 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			break;

		// title screen
		case 13:
			gfx.drawImage(mainBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(titleImage, 160, 25, Graphics.TOP | Graphics.HCENTER);
			frameCounter++;

			// "Any key" blinks: visible for 5 of every 10 frames.
			if (frameCounter % 10 > 4) {
				gfx.drawImage(anykeyImage, 160, 180, Graphics.TOP | Graphics.HCENTER);
			}

			// Bands 8 and 9 shrink twice per frame, 8 px in all. Each outer band starts once its
			// inner neighbour is down to 8 px, so the curtain opens from the middle. Negative
			// heights draw nothing.
			for (i = 0; i < curtainHeights.length; i++) {
				gfx.setColor(0);
				gfx.fillRect(0, i << 4, screenWidth, curtainHeights[i]);
				if (i == 8 || i == 9) {
					curtainHeights[8] -= 4;
					curtainHeights[9] -= 4;
				}
				if (i < 8 && curtainHeights[i + 1] <= 8) {
					curtainHeights[i] -= 4;
				}
				if (i > 9 && curtainHeights[i - 1] <= 8) {
					curtainHeights[i] -= 4;
				}
			}
			break;

		// level selection
		case 14:
			int[] viewCoords = { 51, 80, 109, 119, 135 };

			// The level box shows the unlocked count plus one and the viewed stage's time split
			// into minutes and seconds.
			int unlockedDigit = unlockedCount + 1;
			int timeMin = stageBestTimes[viewIndex] / 60;
			int timeSec = stageBestTimes[viewIndex] % 60;

			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.drawImage(mainBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The dark overlay is clipped to the level box.
			gfx.setClip(30, 60, 265, 88);
			gfx.drawImage(darkOverlayImage, 0, 60, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, screenWidth, screenHeight);

			frameCounter++;
			gfx.drawImage(gameArrowImage, 35 + frameCounter % 4, 92, Graphics.TOP | Graphics.LEFT);
			// Rotated by 180 degrees, the right arrow faces the other way.
			gfx.drawRegion(gameArrowImage, 0, 0, gameArrowImage.getWidth(), gameArrowImage.getHeight(), Sprite.TRANS_ROT180,
					315 - gameArrowImage.getWidth() - frameCounter % 4 - 30, 92, Graphics.TOP | Graphics.LEFT);

			// Locked stages show `closedImage` instead of the preview.
			if (stageUnlocked[viewIndex]) {
				gfx.drawImage(viewImage, 160, 105, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				gfx.drawImage(closedImage, 160, 90, Graphics.TOP | Graphics.HCENTER);
			}

			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.drawImage(gameKuangImage, 160, 3, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(guankaImage, 155, 14, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(finishImage, 160 - finishImage.getWidth(), 3 + viewCoords[0] + 100, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(timeImage, 160 - timeImage.getWidth(), 103 + viewCoords[1], Graphics.TOP | Graphics.LEFT);

			drawDigitPair(gfx, viewIndex + 1, 129, 16);
			int digitWidth = 13;

			// Draws the unlocked count as two digits. Under a 13 px clip the digit strip is
			// shifted left by digit × 13; for 7 the ones cell draws the strip at 186 - 91 = 95.
			gfx.setClip(173, 156, 13, 21);
			gfx.drawImage(numberImages[1], 173 - unlockedDigit / 10 * digitWidth, 156, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(186, 156, 13, 21);
			gfx.drawImage(numberImages[1], 186 - unlockedDigit % 10 * digitWidth, 156, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(199, 156, 13, 21);
			gfx.drawImage(numberImages[1], 56, 156, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(212, 156, 13, 21);
			gfx.drawImage(numberImages[1], 186, 156, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(225, 156, 13, 21);
			gfx.drawImage(numberImages[1], 225, 156, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, screenWidth, screenHeight);

			// Time row as mm ss; the default 90 seconds shows 01 and 30.
			gfx.setClip(173, 183, 13, 21);
			gfx.drawImage(numberImages[1], 173 - timeMin / 10 * digitWidth, 183, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(186, 183, 13, 21);
			gfx.drawImage(numberImages[1], 186 - timeMin % 10 * digitWidth, 183, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(199, 183, 13, 21);
			gfx.drawImage(numberImages[1], 69, 183, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(212, 183, 13, 21);
			gfx.drawImage(numberImages[1], 212 - timeSec / 10 * digitWidth, 183, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(225, 183, 13, 21);
			gfx.drawImage(numberImages[1], 225 - timeSec % 10 * digitWidth, 183, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, screenWidth, screenHeight);

			// The enter icon appears only for unlocked stages, which are the only ones run lets
			// you enter.
			if (stageUnlocked[viewIndex]) {
				drawSoftKeys(gfx, true, true);
			} else {
				drawSoftKeys(gfx, false, true);
			}
			break;

		case 15:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString("是否退出游戏", 160, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.drawString("是", 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			gfx.drawString("否", screenWidth - hanCharWidth - 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			break;

		case 16:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString("是否返回主菜单", 160, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.drawString("是", 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			gfx.drawString("否", screenWidth - hanCharWidth - 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			break;

		// splash and loading screen
		case 17:
			// Past the splash range the splash images are dropped and each frame runs one loading
			// step under the bar.
			if (splashTimer < 0 || splashTimer > 55) {
				logoImage = null;
				backdropImage = null;
				cmccImage1 = null;
				cmccImage2 = null;
				fuzzyImage = null;
				kongImage = null;
				spImage = null;
				gfx.setColor(0);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				gfx.drawImage(loadingImages[0], 0, 180, Graphics.TOP | Graphics.LEFT);
				// The bar reveals 32 px of its fill per step.
				gfx.setClip(0, 180, loadStep << 5, 26);
				gfx.drawImage(loadingImages[1], 0, 180, Graphics.TOP | Graphics.LEFT);

				// The music prompt, the return-to-menu prompt and the tutorial load the menu set;
				// the other callers load the play set.
				if (previousState == 12 || previousState == 16 || previousState == 6) {
					loadStageAssets(1);
				} else if (previousState == 14 || previousState == 9 || previousState == 8 || previousState == 2 || (previousState == 1 && isTutorial)) {
					loadStageAssets(2);
				}
				serviceRepaints();
			} else {
				gfx.setClip(0, 0, screenWidth, screenHeight);
				gfx.setColor(0);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				gfx.drawImage(backdropImage, 40, -40, Graphics.TOP | Graphics.LEFT);
				// For the first 11 ticks the three images stand still before the reels spin.
				if (splashTimer >= 0 && splashTimer <= 10) {
					int backdropX = 160 - backdropImage.getWidth() / 2;
					int logoX = backdropX + 49;
					int cmcc1X = backdropX + 120;
					int cmcc2X = backdropX + 191;
					gfx.drawImage(logoImage, logoX, 120, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(cmccImage1, cmcc1X, 120, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(cmccImage2, cmcc2X, 120, Graphics.HCENTER | Graphics.VCENTER);
				} else if (splashTimer > 10 && splashTimer <= 55) {
					int backdropX = 160 - backdropImage.getWidth() / 2;
					int logoX = backdropX + 49;
					int cmcc1X = backdropX + 120;
					int cmcc2X = backdropX + 191;

					// Reel offset is 60 - (t * speed) mod 120 until t * speed passes 900, then 0.
					// The middle reel stops at t 15, the right at 20 and the left at 30, that is
					// splashTimer 25, 30 and 40. Each lands on 0 because 900 mod 120 is 60.
					int y1 = 120 + reelOffset(30, splashTimer - 10, 900, 60);
					int y2 = 120 + reelOffset(60, splashTimer - 10, 900, 60);
					int y3 = 120 + reelOffset(45, splashTimer - 10, 900, 60);

					// a reel is clipped to one cell while spinning and opens up once it stops
					Image leftImg;
					int leftClip;
					// A reel switches to its final image and widens its clip from 60 to 100 px
					// once its distance reaches 900, the point where its offset is 0.
					if (30 * (splashTimer - 10) >= 900) {
						leftImg = spImage;
						leftClip = 100;
					} else {
						leftClip = 60;
						leftImg = fuzzyImage;
					}
					Image middleImg;
					int middleClip;
					if (60 * (splashTimer - 10) >= 900) {
						middleImg = logoImage;
						middleClip = 100;
					} else {
						middleClip = 60;
						middleImg = fuzzyImage;
					}
					Image rightImg;
					int rightClip;
					if (45 * (splashTimer - 10) >= 900) {
						rightImg = kongImage;
						rightClip = 100;
					} else {
						rightImg = fuzzyImage;
						rightClip = 60;
					}
					gfx.setClip(0, 80, screenWidth, leftClip);
					gfx.drawImage(leftImg, logoX, y1, Graphics.HCENTER | Graphics.VCENTER);
					gfx.setClip(0, 80, screenWidth, middleClip);
					gfx.drawImage(middleImg, cmcc1X, y2, Graphics.HCENTER | Graphics.VCENTER);
					gfx.setClip(0, 80, screenWidth, rightClip);
					gfx.drawImage(rightImg, cmcc2X, y3, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			break;

		case 18:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString("按导航中键返回游戏", 160, 120, Graphics.TOP | Graphics.HCENTER);
			break;

		case 19:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xffffff);

			// Without the network flag this is the exit screen with the games-channel text; with
			// it, only the connect question shows.
			if (!networkPromptShown) {
				gfx.drawImage(gameBgImage, 160 - gameBgImage.getWidth() / 2, 120 - gameBgImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("更多精彩游戏", 160 - 3 * hanCharWidth, 120 - lineHeight, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("尽在游戏频道", 160 - 3 * hanCharWidth, 120, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("wap.games.example", 160 - 3 * hanCharWidth, 120 + lineHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.drawString("是否联网？", (screenWidth - hanCharWidth * 4) / 2, 120, Graphics.TOP | Graphics.LEFT);
			}
			gfx.drawString("是", 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			gfx.drawString("否", screenWidth - hanCharWidth - 4, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * Returns half minus the distance mod 2 * half while time times speed is at most stopDistance,
	 * else 0. Speed 30, time 5 and half 60 give 60 - 150 mod 120 = 30.
	 */
	private static int reelOffset(int speed, int time, int stopDistance, int half) {
		if (time * speed > stopDistance) {
			return 0;
		}
		return half - (time * speed) % (2 * half);
	}

	/**
	 * Draws the play field: bars and time ticks, moving heart, stage number, the target figure,
	 * the four pieces with the carried one on top, the hand cursor, and the menu or music overlay.
	 * Paint case 2 then adds the win or lose banner over it.
	 */
	private void drawGameScene(Graphics gfx) {
		int i;
		int[] barX = { 6, 135, 135 };
		int[] barY = { 2, 10, 50 };
		int[] lineYs = { 94, 287 };

		gfx.setColor(0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.drawImage(gameBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (i = 0; i < 3; i++) {
			gfx.drawImage(uiImages[i], barX[i], barY[i], Graphics.TOP | Graphics.LEFT);
		}

		// One tick per remaining unit of `timeBarLength`, 6 px apart.
		for (i = 0; i < timeBarLength; i++) {
			gfx.drawImage(timesImage, barX[1] + 8 + i * 6, barY[1] + 11, Graphics.TOP | Graphics.LEFT);
		}

		// heart animation
		frameCounter++;
		int heartFrame;
		if (frameCounter % 15 < 10) {
			heartFrame = 0;
		} else {
			heartFrame = 1;
		}

		// The heart at x 141 shows only through a 50 × 20 window that moves right 7 px per frame
		// and restarts at offset -35, which gives the pulse its sweep.
		if (barX[2] + 6 + heartClipOffset < 228) {
			heartClipOffset += 7;
		} else {
			heartClipOffset = -35;
		}

		gfx.setClip(barX[2] + 6 + heartClipOffset, barY[2] + 6, 50, 20);
		// Heart image 2 replaces the beating frames once time is over.
		if (!isTimeOver) {
			gfx.drawImage(heartImages[heartFrame], barX[2] + 6, barY[2] + 6, Graphics.TOP | Graphics.LEFT);
		} else {
			gfx.drawImage(heartImages[2], barX[2] + 6, barY[2] + 6, Graphics.TOP | Graphics.LEFT);
		}
		gfx.setClip(0, 0, screenWidth, screenHeight);

		gfx.drawImage(lineImages[2], 0, lineYs[0], Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(lineImages[2], 0, lineYs[1], Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(guankaImage, 260, 20, Graphics.TOP | Graphics.LEFT);
		drawDigitPair(gfx, currentStage + 1, 270, 50);

		// Speed and range come from the roulette: 15 and 400 by default. The line restarts just
		// off the left edge at minus its own width.
		if (sweepLineX < moveRange) {
			sweepLineX += moveStep;
		} else {
			sweepLineX = -clipLineImage.getWidth();
		}

		// target figure; in this mode it only shows under the sweeping line
		if (!isGameWon && !isTimeOver && !menuOpen) {
			// In basic mode the line is drawn only outside the figure's columns, and the figure
			// only inside the line's strip, so the strip reveals a moving slice of it.
			if (isBasicMode) {
				gfx.setClip(0, 0, tigerOffsets[currentStage][0], screenHeight);
				gfx.drawImage(clipLineImage, sweepLineX, tigerOffsets[currentStage][1] + puzzleImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				gfx.setClip(tigerOffsets[currentStage][0] + puzzleImage.getWidth(), 0, screenWidth - (tigerOffsets[currentStage][0] + puzzleImage.getWidth()),
						screenHeight);
				gfx.drawImage(clipLineImage, sweepLineX, tigerOffsets[currentStage][1] + puzzleImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				gfx.setClip(sweepLineX, 0, clipLineImage.getWidth(), screenHeight);
				gfx.drawImage(puzzleImage, tigerOffsets[currentStage][0], tigerOffsets[currentStage][1], Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.setClip(0, 0, screenWidth, screenHeight);
				gfx.drawImage(puzzleImage, tigerOffsets[currentStage][0], tigerOffsets[currentStage][1], Graphics.TOP | Graphics.LEFT);
			}
		}

		gfx.setClip(0, 0, screenWidth, screenHeight);

		// draw puzzle pieces
		if (!pieceSelectMode || (pieceSelectMode && selectedPiece != 0)) {
			gfx.setClip(pieceState[0][0], pieceState[0][1], pieceState[0][4], pieceState[0][4]);
			gfx.drawImage(redImage, pieceState[0][0] - pieceState[0][2] * pieceState[0][4], pieceState[0][1] - pieceState[0][3] * pieceState[0][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (!pieceSelectMode || (pieceSelectMode && selectedPiece != 1)) {
			gfx.setClip(pieceState[1][0], pieceState[1][1], pieceState[1][4], pieceState[1][4]);
			gfx.drawImage(yellowImage, pieceState[1][0] - pieceState[1][2] * pieceState[1][4], pieceState[1][1] - pieceState[1][3] * pieceState[1][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (!pieceSelectMode || (pieceSelectMode && selectedPiece != 2)) {
			gfx.setClip(pieceState[2][0], pieceState[2][1], pieceState[2][4], pieceState[2][4]);
			gfx.drawImage(blueImage, pieceState[2][0] - pieceState[2][2] * pieceState[2][4], pieceState[2][1] - pieceState[2][3] * pieceState[2][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (!pieceSelectMode || (pieceSelectMode && selectedPiece != 3)) {
			gfx.setClip(pieceState[3][0], pieceState[3][1], pieceState[3][4], pieceState[3][4]);
			gfx.drawImage(greenImage, pieceState[3][0] - pieceState[3][2] * pieceState[3][4], pieceState[3][1] - pieceState[3][3] * pieceState[3][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (pieceSelectMode && selectedPiece == 0) {
			gfx.setClip(pieceState[0][0], pieceState[0][1], pieceState[0][4], pieceState[0][4]);
			gfx.drawImage(redImage, pieceState[0][0] - pieceState[0][2] * pieceState[0][4], pieceState[0][1] - pieceState[0][3] * pieceState[0][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (pieceSelectMode && selectedPiece == 1) {
			gfx.setClip(pieceState[1][0], pieceState[1][1], pieceState[1][4], pieceState[1][4]);
			gfx.drawImage(yellowImage, pieceState[1][0] - pieceState[1][2] * pieceState[1][4], pieceState[1][1] - pieceState[1][3] * pieceState[1][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (pieceSelectMode && selectedPiece == 2) {
			gfx.setClip(pieceState[2][0], pieceState[2][1], pieceState[2][4], pieceState[2][4]);
			gfx.drawImage(blueImage, pieceState[2][0] - pieceState[2][2] * pieceState[2][4], pieceState[2][1] - pieceState[2][3] * pieceState[2][4],
					Graphics.TOP | Graphics.LEFT);
		}
		if (pieceSelectMode && selectedPiece == 3) {
			gfx.setClip(pieceState[3][0], pieceState[3][1], pieceState[3][4], pieceState[3][4]);
			gfx.drawImage(greenImage, pieceState[3][0] - pieceState[3][2] * pieceState[3][4], pieceState[3][1] - pieceState[3][3] * pieceState[3][4],
					Graphics.TOP | Graphics.LEFT);
		}

		gfx.setClip(0, 0, screenWidth, screenHeight);
		// The hand is centred on the selected piece's cell: image 0 while pointing, image 1 while
		// carrying.
		if (!pieceSelectMode) {
			gfx.drawImage(handImages[0], pieceState[selectedPiece][0] + pieceState[selectedPiece][4] / 2, pieceState[selectedPiece][1]
					+ pieceState[selectedPiece][4] / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			gfx.drawImage(handImages[1], pieceState[selectedPiece][0] + pieceState[selectedPiece][4] / 2, pieceState[selectedPiece][1]
					+ pieceState[selectedPiece][4] / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		// The menu icon shows only during active play without overlays.
		if (!menuOpen && !gameMusicPanelOpen && !isGameWon && !isTimeOver) {
			gfx.drawImage(menuIconImage, 4, 236 - menuIconImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		if (menuOpen) {
			gfx.drawImage(inGameKuangAlpha, 76, 50, Graphics.TOP | Graphics.LEFT);
			// Five menu rows 32 px apart, each clipped to 22 px. The strip is shifted by row × 22
			// so row i shows its own 22 px band; row 2 draws the strip at y 123 - 44 = 79.
			for (i = 0; i < 5; i++) {
				gfx.setClip(79, 59 + (i << 5), 162, 22);
				gfx.drawImage(inGameMenuImages[0], 107, 59 + (i << 5) - i * 22, Graphics.TOP | Graphics.LEFT);
			}
			// The highlighted strip is drawn over the cursor row in the same way.
			gfx.setClip(79, 59 + (menuCursor << 5), 162, 22);
			gfx.drawImage(inGameMenuImages[1], 107, 59 + (menuCursor << 5) - menuCursor * 22, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			drawSoftKeys(gfx, true, true);
		}

		if (gameMusicPanelOpen) {
			// The same music panel as the main menu, 40 px lower.
			gfx.drawImage(musicBackAlpha, 160, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.drawImage(musicTitleImage, 117, 130, Graphics.TOP | Graphics.LEFT);

			if (musicOn) {
				gfx.drawImage(musicOnImages[1], 120, 160, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(musicOffImages[0], 184, 160, Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.drawImage(musicOnImages[0], 120, 160, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(musicOffImages[1], 184, 160, Graphics.TOP | Graphics.LEFT);
			}

			frameCounter++;
			gfx.drawImage(arrow1Image, 90 - frameCounter % 3, 160, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(arrow1Image, 0, 0, arrow1Image.getWidth(), arrow1Image.getHeight(), Sprite.TRANS_MIRROR, 210 + frameCounter % 3, 160,
					Graphics.TOP | Graphics.LEFT);
			drawSoftKeys(gfx, false, true);
		}
	}

	/**
	 * Draws `number` as two digits from strip 0, starting 5 px left of x. Values 0..99 fit; for 12
	 * the tens cell draws the strip at x - 13 - 5 so digit 1 lands in the clip.
	 */
	private void drawDigitPair(Graphics gfx, int number, int x, int y) {
		int digitWidth = 13;
		int digitHeight = 21;
		gfx.setClip(x - 5, y, digitWidth, digitHeight);
		gfx.drawImage(numberImages[0], x - number / 10 * digitWidth - 5, y, Graphics.TOP | Graphics.LEFT);
		gfx.setClip(x - 5 + digitWidth, y, digitWidth, digitHeight);
		gfx.drawImage(numberImages[0], x + digitWidth - number % 10 * digitWidth - 5, y, Graphics.TOP | Graphics.LEFT);
		gfx.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns a copy whose pixel alpha is at most level × 255 / 10, with the level clamped to
	 * 0..10. Masking with AND can only lower alpha, so transparent pixels stay transparent. A null
	 * image gives null.
	 */
	private static Image makeTranslucent(Image image, int alphaLevel) {
		if (image == null) {
			System.out.println("alfImage");
			return null;
		}

		int alpha;
		if (alphaLevel < 0) {
			alpha = 0;
		} else if (alphaLevel > 10) {
			alpha = 10;
		} else {
			alpha = alphaLevel;
		}

		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		// The division runs before the shift, so level 8 gives 204 << 24; the OR keeps all colour
		// bits.
		int alphaMask = alpha * 255 / 10 << 24;
		alphaMask |= 0xffffff;

		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] & alphaMask;
		}

		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * Resets the clip first so the icons show even after a branch narrowed it.
	 */
	private void drawSoftKeys(Graphics gfx, boolean showLeftKey, boolean showRightKey) {
		gfx.setClip(0, 0, screenWidth, screenHeight);
		if (showLeftKey) {
			gfx.drawImage(goImage, 0, screenHeight - goImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (showRightKey) {
			gfx.drawImage(backImage, screenWidth - backImage.getWidth(), screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Sends control to loading with the current state as caller and drops any carried piece.
	 * Retry, next stage and restart then set `loadStep` to 7 to reuse the loaded play images and
	 * only redo the round setup.
	 */
	private void enterGameTransition() {
		loadStep = 0;
		pieceSelectMode = false;
		selectedPiece = 0;
		previousState = currentState;
		currentState = 17;
	}

	// main game loop
	public final void run() {
		// Each pass handles `pendingKey` for `currentState`, paints synchronously, then sleeps so
		// a frame lasts at least 60 ms.
		while (running) {
			long loopStart = System.currentTimeMillis();
			Thread.yield();

			switch (currentState) {
			case 0:
				// State 0 has no input; keys are discarded.
				pendingKey = -1000;
				break;

			// main menu input handling
			case 1:
				// Leaving the more-games screen through the menu clears the flag, so state 19
				// reached later from the exit prompt treats the right key as quit.
				networkPromptShown = false;
				switch (pendingKey) {
				case -7: // right soft key - close the music panel
					if (musicPanelOpen && musicPanelReady) {
						musicPanelOpen = false;
						musicPanelReady = false;
					}
					break;

				// Key codes -5 and 103 act the same here and in the other states.
				case -5: // center key
				case 103:
					if (!musicPanelOpen) {
						switch (menuSelectIndex) {
						// start
						case 0:
							// The tutorial loads through state 17 with the menu as caller; paint
							// case 17 then loads the play set only because `isTutorial` is true.
							if (isTutorial) {
								previousState = currentState;
								currentState = 17;
								wrappedLines = wrapText(tutorialTexts[0], 220);
								outIndex = 0;
							} else {
								currentState = 8;
								for (int i = 0; i < 2; i++) {
									modeSlideIn[i] = false;
									modeSlideOffset[i] = 0;
								}
								modeSlideIn[0] = true;
								selectedIndex = 0;
								modeIndex = 0;
								outIndex = 0;
							}
							break;

						// music
						case 1:
							if (!musicPanelOpen) {
								// The panel opens from its start position and is not ready until
								// its box animation ends in paint.
								musicPanelOpen = true;
								musicPanelReady = false;
								musicPanelX = 150;
								musicPanelY = 225;
							} else {
								if (musicPanelReady) {
									musicPanelOpen = false;
									musicPanelReady = false;
								}
							}
							break;

						// more games
						case 2:
							networkPromptShown = true;
							currentState = 19;
							break;

						// help
						case 3:
							// Help draws on "background", so the in-game help path later reloads
							// "gameback" when returning to play.
							gameBackImage = loadImage("background");
							helpTitleImage = loadImage("helptitle");
							helpLines = wrapText(helpText, 190);
							currentState = 3;
							transitionType = 0;
							helpScroll = 150;
							break;

						// about
						case 4:
							gameBackImage = loadImage("background");
							aboutTitleImage = loadImage("aboutitle");
							aboutLines = wrapText(aboutText, 190);
							currentState = 4;
							transitionType = 0;
							break;

						// exit
						case 5:
							currentState = 15;
							break;
						}
					}
					break;

				// music toggle
				case -4: // right arrow
				case 104:
					if (musicPanelOpen) {
						musicOn = !musicOn;
						if (!musicOn) {
							stopMusic();
						} else {
							playMusic();
						}
					}
					break;

				// music toggle
				case -3: // left arrow
				case 102:
					if (musicPanelOpen) {
						musicOn = !musicOn;
						if (!musicOn) {
							stopMusic();
						} else {
							playMusic();
						}
					}
					break;

				// navigate down
				case -2: // down arrow
				case 98:
					if (!musicPanelOpen) {
						menuSelectIndex++;
						// Moving down wraps from row 5 to 0. The row just left slides out, which
						// is row 5 when wrapping.
						menuSelectIndex = menuSelectIndex > 5 ? 0 : menuSelectIndex;
						selectedIndex = menuSelectIndex;
						menuSlideIn[selectedIndex] = true;

						if (menuSelectIndex == 0) {
							outIndex = 5;
							menuSlideOut[outIndex] = true;
						} else {
							outIndex = menuSelectIndex - 1;
							menuSlideOut[outIndex] = true;
						}
					}
					break;

				// navigate up
				case -1: // up arrow
				case 116:
					if (!musicPanelOpen) {
						menuSelectIndex--;
						menuSelectIndex = menuSelectIndex < 0 ? 5 : menuSelectIndex;
						selectedIndex = menuSelectIndex;
						menuSlideIn[selectedIndex] = true;

						if (menuSelectIndex == 5) {
							outIndex = 0;
							menuSlideOut[outIndex] = true;
						} else {
							outIndex = menuSelectIndex + 1;
							menuSlideOut[outIndex] = true;
						}
					}
					break;
				}
				// Each key is consumed in one frame, so a held key acts once on this screen.
				pendingKey = -1000;
				break;

			case 2:
				// With an overlay open, only the overlay's keys are handled and the pieces do not
				// move.
				if (menuOpen || gameMusicPanelOpen) {
					if (!gameMusicPanelOpen && menuOpen) {
						switch (pendingKey) {
						// Closing the menu adds the time it was open to `pausedTotal` so the clock
						// resumes where it stopped.
						case -7: // right soft key
							menuOpen = false;
							resumeTime = System.currentTimeMillis();
							pausedTotal += resumeTime - pauseStart;
							break;

						case -6:
						case -5:
						case 103:
							switch (menuCursor) {
							case 0:
								resumeTime = System.currentTimeMillis();
								pausedTotal += resumeTime - pauseStart;
								menuOpen = false;
								break;

							// The restart and return prompts leave `menuOpen` set and the clock
							// paused, so cancelling returns to the open menu.
							case 1:
								currentState = 9;
								break;

							case 2:
								gameMusicPanelOpen = true;
								menuOpen = false;
								break;

							// Setting `previousState` to play makes help's back key return here
							// rather than run the transition.
							case 3:
								gameBackImage = loadImage("background");
								helpTitleImage = loadImage("helptitle");
								helpLines = wrapText(helpText, 190);
								previousState = currentState;
								currentState = 3;
								helpScroll = 250;
								break;

							case 4:
								currentState = 16;
								break;
							}
							break;

						case -2: // down arrow
						case 98:
							menuCursor++;
							// The cursor stops at the last row instead of wrapping.
							menuCursor = menuCursor > 4 ? 4 : menuCursor;
							break;

						case -1: // up arrow
						case 116:
							menuCursor--;
							menuCursor = menuCursor < 0 ? 0 : menuCursor;
							break;
						}

						pendingKey = -1000;
					} else {
						// The in-game music panel's back key returns to the in-game menu.
						if (gameMusicPanelOpen && !menuOpen) {
							switch (pendingKey) {
							case -7: // right soft key
								gameMusicPanelOpen = false;
								menuOpen = true;
								break;

							case -4: // right arrow
							case 104:
								musicOn = !musicOn;
								if (!musicOn) {
									stopMusic();
								} else {
									playMusic();
								}
								break;

							case -3: // left arrow
							case 102:
								musicOn = !musicOn;
								if (!musicOn) {
									stopMusic();
								} else {
									playMusic();
								}
								break;
							}

							pendingKey = -1000;
						}
					}
				} else {
					// After a win, every key except the soft keys becomes 1000, which no case
					// handles, so the pieces are frozen.
					if (isGameWon && pendingKey != -6 && pendingKey != -7) {
						pendingKey = 1000;
					}

					switch (pendingKey) {
					case -7: // right soft key - retry after time is up
						// Retry reloads from step 7, which resets the layout, flags and clock for
						// the same stage.
						if (isTimeOver && !winAnimating) {
							isGameWon = false;
							enterGameTransition();
							timeBarLength = 14;
							sliderX[0] = -71;
							sliderX[1] = 320;
							winAnimX = -320;
							winAnimHeight = 0;
							winAnimating = false;
							loadStep = 7;
						}
						break;

					case -6: // left soft key
						// After a win on stage index 19 the left soft key returns to the main menu
						// the way the return-to-menu prompt does, and marks stage 19 enterable.
						if (currentStage >= 19 && isGameWon && !winAnimating) {
							menuCursor = 0;
							stageUnlocked[19] = true;
							winAnimX = -320;
							winAnimHeight = 0;
							previousState = 16;
							currentState = 17;
							menuOpen = false;
							for (int i = 0; i < 5; i++) {
								menuSlideIn[i] = false;
								menuSlideOut[i] = false;
								slideOffset[i] = 0;
							}
							menuSlideIn[0] = true;
							selectedIndex = 0;
							outIndex = 0;
							menuSelectIndex = 0;
						} else if (isGameWon && !winAnimating) {
							// next stage
							isGameWon = false;
							currentStage++;
							if (!stageUnlocked[currentStage]) {
								unlockedCount++;
							}
							stageUnlocked[currentStage] = true;
							saveRecords();
							enterGameTransition();
							sliderX[0] = -71;
							sliderX[1] = 320;
							winAnimX = -320;
							winAnimHeight = 0;
							winAnimating = false;
							timeBarLength = 14;
							loadStep = 7;
						} else if (!isGameWon && !isTimeOver) {
							// Opening the menu records when the pause began.
							pauseStart = System.currentTimeMillis();
							menuOpen = true;
						}
						pendingKey = -1000;
						break;

					case -5: // center key
					case 103:
						if (!isGameWon && !isTimeOver) {
							// Each press picks up or drops; dropping tests the layout and may
							// start the win.
							pieceSelectMode = !pieceSelectMode;
							if (!pieceSelectMode) {
								isGameWon = checkPieceMatch();
								if (isGameWon) {
									winAnimating = true;
								}
							}
						}
						break;

					case -4: // right arrow
					case 104:
						if (!isGameWon && !isTimeOver) {
							if (!pieceSelectMode) {
								selectedPiece++;
								selectedPiece = selectedPiece > 3 ? 0 : selectedPiece;
							} else {
								// Without carrying, right and down step the selection forward and
								// left and up step it back. While carrying, the piece moves by
								// `dragStep` within x 0..290 and y -30..200, with directions
								// swapped by the roulette inversions.
								if (!horizontalInverted) {
									pieceState[selectedPiece][0] += dragStep;
									pieceState[selectedPiece][0] = pieceState[selectedPiece][0] > 290 ? 290 : pieceState[selectedPiece][0];
								} else {
									pieceState[selectedPiece][0] -= dragStep;
									pieceState[selectedPiece][0] = pieceState[selectedPiece][0] < 0 ? 0 : pieceState[selectedPiece][0];
								}
							}
						}
						break;

					case -3: // left arrow
					case 102:
						if (!isGameWon && !isTimeOver) {
							if (!pieceSelectMode) {
								selectedPiece--;
								selectedPiece = selectedPiece < 0 ? 3 : selectedPiece;
							} else {
								if (!horizontalInverted) {
									pieceState[selectedPiece][0] -= dragStep;
									pieceState[selectedPiece][0] = pieceState[selectedPiece][0] < 0 ? 0 : pieceState[selectedPiece][0];
								} else {
									pieceState[selectedPiece][0] += dragStep;
									pieceState[selectedPiece][0] = pieceState[selectedPiece][0] > 290 ? 290 : pieceState[selectedPiece][0];
								}
							}
						}
						break;

					case -2: // down arrow
					case 98:
						if (!isGameWon && !isTimeOver) {
							if (!pieceSelectMode) {
								selectedPiece++;
								selectedPiece = selectedPiece > 3 ? 0 : selectedPiece;
							} else {
								if (!verticalInverted) {
									pieceState[selectedPiece][1] += dragStep;
									pieceState[selectedPiece][1] = pieceState[selectedPiece][1] > 200 ? 200 : pieceState[selectedPiece][1];
								} else {
									pieceState[selectedPiece][1] -= dragStep;
									pieceState[selectedPiece][1] = pieceState[selectedPiece][1] < -30 ? -30 : pieceState[selectedPiece][1];
								}
							}
						}
						break;

					case -1: // up arrow
					case 116:
						if (!isGameWon && !isTimeOver) {
							if (!pieceSelectMode) {
								selectedPiece--;
								selectedPiece = selectedPiece < 0 ? 3 : selectedPiece;
							} else {
								if (!verticalInverted) {
									pieceState[selectedPiece][1] -= dragStep;
									pieceState[selectedPiece][1] = pieceState[selectedPiece][1] < -30 ? -30 : pieceState[selectedPiece][1];
								} else {
									pieceState[selectedPiece][1] += dragStep;
									pieceState[selectedPiece][1] = pieceState[selectedPiece][1] > 200 ? 200 : pieceState[selectedPiece][1];
								}
							}
						}
						break;

					case 106: // next orientation
						if (pieceSelectMode) {
							pieceState[selectedPiece][2]++;
							// Cycles the sprite column, and with it the orientation, through 0..7.
							pieceState[selectedPiece][2] = pieceState[selectedPiece][2] > 7 ? 0 : pieceState[selectedPiece][2];
						}
						break;

					case 117: // flip to the other side
						if (pieceSelectMode) {
							pieceState[selectedPiece][3]++;
							pieceState[selectedPiece][3] = pieceState[selectedPiece][3] > 1 ? 0 : pieceState[selectedPiece][3];
							// Flipping toggles the row between 0 and 1 and mirrors the column as 7
							// - column; column 2 at row 0 becomes column 5 at row 1.
							pieceState[selectedPiece][2] = 7 - pieceState[selectedPiece][2];
						}
						break;
					}

					// holding a direction key speeds up the dragged piece
					if (pieceSelectMode
							&& (pendingKey == -1 || pendingKey == 116 || pendingKey == -2 || pendingKey == 98 || pendingKey == -3 || pendingKey == 102
									|| pendingKey == -4 || pendingKey == 104)) {
						dragCounter++;
						if (dragCounter % 3 == 0) {
							dragStep++;
							dragStep = dragStep > 3 ? 3 : dragStep;
						}
					} else {
						pendingKey = -1000;
						dragCounter = 0;
						dragStep = 1;
					}
				}
				break;

			case 3:
				switch (pendingKey) {
				case 98:
				case -2: // down arrow
					// The keys only choose the scroll direction; paint keeps scrolling.
					scrollDown = true;
					scrollUp = false;
					break;

				case 116:
				case -1: // up arrow
					scrollUp = true;
					scrollDown = false;
					break;

				case -7: // right soft key
					// From play, help returns directly and restores the play background. From the
					// menu it runs the shrinking transition back to the main menu.
					if (previousState == 2) {
						gameBackImage = loadImage("gameback");
						currentState = 2;
					} else {
						previousState = currentState;
						currentState = 11;
						transitionType = 1;
					}
					break;
				}
				pendingKey = -1000;
				break;

			case 4:
				// About returns through the same shrinking transition.
				switch (pendingKey) {
				case -7: // right soft key
					previousState = currentState;
					currentState = 11;
					transitionType = 1;
					break;
				}
				pendingKey = -1000;
				break;

			// tutorial step navigation
			case 6:
				switch (pendingKey) {
				case -5: // center key
				case 103:
					// Each press advances a step. After the sixth, the tutorial is marked done,
					// progress is saved, and loading with the tutorial as caller swaps in the menu
					// set and opens mode selection.
					handIndex++;
					if (handIndex > 5) {
						handIndex = 0;
						previousState = currentState;
						isTutorial = false;
						saveRecords();
						currentState = 17;
					}
					wrappedLines = wrapText(tutorialTexts[handIndex], 220);
					break;

				case -7: // right soft key - skip tutorial
					// Skipping takes the same path as finishing, from any step.
					previousState = currentState;
					isTutorial = false;
					saveRecords();
					currentState = 17;
					break;
				}
				pendingKey = -1000;
				break;

			// random modifier roulette
			case 7:
				if (pendingKey == -5 || pendingKey == 103) { // center key toggle
					if (!revealPhase1 && !revealPhase2) {
						revealPhase1 = true;
						// The remainder of `nextInt` lies in -6..6, so its absolute value is a
						// result from 0 to 6.
						tigerIconIndex = Math.abs(new Random().nextInt() % 7);
					} else if (revealPhase1 && !revealPhase2) {
						revealPhase2 = true;
					} else if (revealPhase1 && revealPhase2) {
						// The third press applies the result and starts the clock; results outside
						// 0 to 5 leave the round unchanged.
						revealPhase1 = false;
						revealPhase2 = false;
						currentState = 2;
						startTime = System.currentTimeMillis();

						// 0 and 1 change this stage's limit by ten seconds. 2 and 3 swap the drag
						// directions. 4 and 5 set a faster or slower sweep of the target line.
						switch (tigerIconIndex) {
						case 0:
							stageTimeLimits[currentStage] += 10;
							break;
						case 1:
							stageTimeLimits[currentStage] -= 10;
							break;
						case 2:
							verticalInverted = true;
							break;
						case 3:
							horizontalInverted = true;
							break;
						case 4:
							moveRange = 800;
							moveStep = 20;
							break;
						case 5:
							moveRange = 240;
							moveStep = 10;
							break;
						}
					}
				}
				pendingKey = -1000;
				break;

			// mode selection
			case 8:
				switch (pendingKey) {
				case -6:
				case -5:
				case 103: // center key
					// Row 0 opens level selection without loading, using the already loaded menu
					// set. Row 1 loads the play set directly for stage 0.
					switch (modeIndex) {
					case 0:
						currentState = 14;
						transitionType = 0;
						viewImage = loadImage("view" + viewIndex);
						isBasicMode = false;
						break;
					case 1:
						previousState = currentState;
						currentState = 17;
						isBasicMode = true;
						currentStage = 0;
						break;
					}
					break;

				case 98:
				case -2: // down arrow
					// The highlight rows change only when moving off the other row; the index is
					// then clamped to 0..1.
					if (modeIndex == 0) {
						selectedIndex = 1;
						outIndex = 0;
					}
					modeSlideIn[selectedIndex] = true;
					modeSlideOut[outIndex] = true;
					modeIndex++;
					modeIndex = modeIndex > 1 ? 1 : modeIndex;
					break;

				case 116:
				case -1: // up arrow
					if (modeIndex == 1) {
						selectedIndex = 0;
						outIndex = 1;
					}
					modeSlideIn[selectedIndex] = true;
					modeSlideOut[outIndex] = true;
					modeIndex--;
					modeIndex = modeIndex < 0 ? 0 : modeIndex;
					break;

				case -7: // right soft key
					// Back returns to the main menu with its highlight reset to row 0.
					currentState = 1;
					for (int i = 0; i < 5; i++) {
						menuSlideIn[i] = false;
						menuSlideOut[i] = false;
						slideOffset[i] = 0;
					}
					menuSlideIn[0] = true;
					selectedIndex = 0;
					outIndex = 0;
					menuSelectIndex = 0;
					break;
				}
				pendingKey = -1000;
				break;

			// restart confirmation
			case 9:
				switch (pendingKey) {
				case -6: // left soft key - confirm restart
					enterGameTransition();
					// Restart reloads the current stage from step 7 and closes the menu; the
					// caller is the restart prompt.
					loadStep = 7;
					menuOpen = false;
					menuCursor = 0;
					break;

				case -7: // right soft key - cancel
					currentState = 2;
					break;
				}
				pendingKey = -1000;
				break;

			// music settings
			case 10:
				switch (pendingKey) {
				case -6: // left soft key - toggle music
					musicOn = !musicOn;
					if (!musicOn) {
						stopMusic();
					} else {
						playMusic();
					}
					break;

				case -7: // right soft key
					currentState = 1;
					break;
				}
				pendingKey = -1000;
				break;

			// music prompt
			case 12:
				switch (pendingKey) {
				case -6: // left soft key - enable music
					// Choosing music loads the first tune before loading starts, so `playMusic` at
					// splash tick 1 has a player to start.
					loadMusic("g.mid");
					musicOn = true;
					previousState = currentState;
					currentState = 17;
					break;

				case -7: // right soft key - disable music
					musicOn = false;
					previousState = currentState;
					currentState = 17;
					break;
				}
				pendingKey = -1000;
				break;

			// title screen
			case 13:
				// By now the splash has passed, so `playMusic` loops the player that `mid2.mid`
				// replaced at tick 56.
				if (musicOn) {
					playMusic();
				}
				// Any key leaves the title for the main menu.
				if (pendingKey != -1000) {
					currentState = 1;
				}
				pendingKey = -1000;
				break;

			// level selection navigation
			case 14:
				switch (pendingKey) {
				// enter level
				case -6:
				case -5:
				case 103:
					// Only unlocked stages start; the caller for loading is level selection.
					if (stageUnlocked[viewIndex]) {
						currentStage = viewIndex;
						previousState = currentState;
						musicPanelReady = false;
						currentState = 17;
					}
					break;

				// previous level (left key)
				case -3:
				case 102:
					viewIndex--;
					// Left and right clamp to 0..19 and reload the preview each press.
					viewIndex = viewIndex < 0 ? 0 : viewIndex;
					viewImage = loadImage("view" + viewIndex);
					break;

				// next level (right key)
				case -4:
				case 104:
					viewIndex++;
					viewIndex = viewIndex > 19 ? 19 : viewIndex;
					viewImage = loadImage("view" + viewIndex);
					break;

				// back to menu
				case -7:
					// The shrinking transition with level selection as caller returns to mode
					// selection.
					previousState = currentState;
					currentState = 11;
					transitionType = 1;
					break;
				}
				pendingKey = -1000;
				break;

			// exit confirmation
			case 15:
				switch (pendingKey) {
				case -6: // left soft key - confirm exit
					// Exiting with music on stops and releases the player before showing the exit
					// screen.
					if (musicOn) {
						musicOn = false;
						try {
							musicPlayer.stop();
						} catch (MediaException e) {
						}
						musicPlayer.deallocate();
						musicPlayer.close();
					}
					currentState = 19;
					break;

				case -7: // right soft key - cancel
					currentState = 1;
					break;
				}
				pendingKey = -1000;
				break;

			// return to menu confirmation
			case 16:
				switch (pendingKey) {
				case -6: // left soft key - confirm return
					// Returning loads the menu set with this prompt as caller, ending on the main
					// menu at row 0.
					menuCursor = 0;
					previousState = currentState;
					currentState = 17;
					menuOpen = false;
					for (int i = 0; i < 5; i++) {
						menuSlideIn[i] = false;
						menuSlideOut[i] = false;
						slideOffset[i] = 0;
					}
					menuSlideIn[0] = true;
					selectedIndex = 0;
					outIndex = 0;
					menuSelectIndex = 0;
					break;

				case -7: // right soft key - cancel
					currentState = 2;
					break;
				}
				pendingKey = -1000;
				break;

			// loading timer
			case 17:
				// splashTimer 1 is the first splash tick, where playMusic plays the tune once.
				if (splashTimer == 1 && musicOn) {
					playMusic();
				}
				splashTimer++;
				// The looping menu tune replaces the splash tune once the splash is over, whether
				// or not music is on.
				if (splashTimer == 56) {
					loadMusic("mid2.mid");
				}
				break;

			// pause state
			case 18:
				// Resuming restores the interrupted state and its caller, and adds the hidden time
				// to `pausedTotal`.
				if (pendingKey == -5 || pendingKey == 103) { // center key - resume
					if (musicOn) {
						playMusic();
					}
					currentState = previousState;
					previousState = savedState;
					resumeTime = System.currentTimeMillis();
					pausedTotal += resumeTime - pauseStart;
					// An interrupted load restarts its batch from step 0.
					if (currentState == 17) {
						loadStep = 0;
					}
				}
				pendingKey = -1000;
				break;

			// exit screen
			case 19:
				gameBgImage = loadImage("Gbg");
				switch (pendingKey) {
				case -6: // left soft key - open the game channel
					String url = "http://games.example/go";
					try {
						// Any failure of the platform request is printed, and the app is destroyed
						// either way.
						GameMidlet.instance.platformRequest(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					GameMidlet.instance.destroyApp(true);
					running = false;
					break;

				case -7: // right soft key
					// networkPromptShown is set only by the more-games item, where the right key
					// goes back to the menu. After the exit prompt it is clear, and the right key
					// ends the loop.
					if (!networkPromptShown) {
						running = false;
					} else {
						currentState = 1;
					}
					break;
				}
				pendingKey = -1000;
				break;
			}

			// Painting synchronously lets the steps that paint performs, loading and transitions,
			// happen once per loop pass.
			repaint();
			serviceRepaints();
			long frameTime = System.currentTimeMillis() - loopStart;
			// Sleeps for the rest of 60 ms; a frame that took longer goes on without sleeping.
			if (frameTime < 60) {
				try {
					Thread.sleep(60 - frameTime);
				} catch (Exception e) {
					System.out.println("sleep error in run()");
				}
			}
		}

		// Reached when `running` is cleared, after the current frame has finished.
		GameMidlet.instance.destroyApp(true);
	}

	/**
	 * Only the latest code is kept; run reads it on its next pass.
	 */
	protected final void keyPressed(int keyCode) {
		pendingKey = keyCode;
	}

	/**
	 * Clearing on release is what stops a held direction key from repeating a drag.
	 */
	protected final void keyReleased(int keyCode) {
		pendingKey = -1000;
	}

	/**
	 * Writes 24 unlock flags, the unlocked count, then 24 stage times. `loadRecords` must read the
	 * same order. Record 1 is replaced if the store has records, otherwise added. Any exception is
	 * printed.
	 */
	private void saveRecords() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("line", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < stageUnlocked.length; i++) {
				dos.writeBoolean(stageUnlocked[i]);
			}
			dos.writeInt(unlockedCount);
			for (int i = 0; i < 24; i++) {
				dos.writeInt(stageBestTimes[i]);
			}

			byte[] data = baos.toByteArray();

			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}

			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the same layout `saveRecords` writes. With an empty store, the constructor's defaults
	 * stay.
	 */
	private void loadRecords() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("line", true);

			if (recordStore.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				for (int i = 0; i < stageUnlocked.length; i++) {
					stageUnlocked[i] = dis.readBoolean();
				}
				unlockedCount = dis.readInt();
				for (int i = 0; i < 24; i++) {
					stageBestTimes[i] = dis.readInt();
				}

				dis.close();
				bais.close();
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resuming waits for the centre key in state 18, so nothing happens when the canvas is shown
	 * again.
	 */
	public final void showNotify() {
	}

	/**
	 * Moves to the pause state, keeping the state chain so resuming can rebuild it, and records
	 * when the pause started.
	 */
	public final void hideNotify() {
		if (currentState != 18) {
			savedState = previousState;
			previousState = currentState;
			currentState = 18;
			pauseStart = System.currentTimeMillis();

			// During the splash the player is stopped, released and dropped; later only the music
			// is stopped and rewound.
			if (splashTimer >= 0 && splashTimer <= 55) {
				if (musicPlayer != null) {
					try {
						if (musicPlayer.getState() == Player.STARTED) {
							musicPlayer.stop();
						}
						musicPlayer.deallocate();
						musicPlayer.close();
						musicPlayer = null;
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
			} else if (musicOn) {
				stopMusic();
			}
		}
	}

	/**
	 * Animates a state change and sets `currentState` at its end. Type 0 grows a coloured box out
	 * of the menu; type 1 shrinks a purple box back to a menu.
	 */
	private void drawTransition(Graphics gfx) {
		int i;

		switch (transitionType) {
		case 0:
			// The box grows 30 px per side each frame from the third frame on, with the top 60 px
			// painted black over it.
			frameCounter++;
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(transitionColors[menuSelectIndex]);
			gfx.fillRect(79 - transitionSize, 167 - transitionSize, 85 + (transitionSize << 1), 33 + (transitionSize << 1));
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, 60);
			gfx.fillRect(0, 276, screenWidth, 44);

			if (frameCounter > 2) {
				transitionSize += 30;
			}
			// The box ends when its top edge passes y 30. With growth 0, 0, 30, …, 150, that is
			// the seventh frame. Menu rows 0, 2 and 3 pick the next state.
			if (167 - transitionSize < 30) {
				if (menuSelectIndex == 0) {
					currentState = 14;
				} else if (menuSelectIndex == 2) {
					currentState = 3;
				} else if (menuSelectIndex == 3) {
					currentState = 4;
				}
				frameCounter = 0;
				transitionSize = 0;
			}
			break;

		case 1:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xD86DCD);
			gfx.fillRect(transitionX, transitionSize, screenWidth - (transitionX << 1), screenHeight - (transitionSize << 1));

			frameCounter++;
			// The height shrinks first by 53 px per side: 240, 134, 28, then -78. After that the
			// width shrinks by 29 px per side: 320, 262, …, 30, -28.
			if (frameCounter > 1) {
				if (screenHeight - (transitionSize << 1) >= 3) {
					transitionSize += 53;
				} else {
					transitionX += 29;
				}
			}

			// When the width falls below 0, level selection returns to mode selection and every
			// other caller returns to the main menu.
			if (screenWidth - (transitionX << 1) < 0) {
				if (previousState == 14) {
					currentState = 8;
					for (i = 0; i < 2; i++) {
						modeSlideIn[i] = false;
						modeSlideOffset[i] = 0;
					}
					modeSlideIn[0] = true;
					selectedIndex = 0;
					modeIndex = 0;
				} else {
					currentState = 1;
				}
				frameCounter = 0;
				transitionSize = 0;
				transitionX = 0;
			}
			break;
		}
	}
}
