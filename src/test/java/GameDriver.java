/*
 * Test harness that boots the MIDlet once in a headless MicroEmulator with an in-memory record
 * store, then relaunches it through the same emulator for later games. Each driver wraps whatever
 * canvas becomes current, reads and writes its private fields by reflection, and feeds key codes
 * straight to keyPressed and keyReleased. Waits poll every 10 ms with a 15 s ceiling. Helpers
 * chain the key sequences from the music prompt to the menu, the modes and play. The emulator is
 * static, so every test in one JVM shares one phone and one store.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a display, the way the host starts it, and drives
 * its canvas with key presses. What the canvas keeps is read with reflection on its fields.
 */
final class GameDriver {

	/**
	 * Codes handed straight to keyPressed: the negative values are the soft, centre and direction
	 * keys the canvas tests for.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CENTRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, TURN = 106, MIRROR = 117;

	/**
	 * Null until the first start, so fresh() knows there can be no store to clear yet.
	 */
	private static Object emulator;

	final TigerPuzzleCanvas canvas;

	private GameDriver(TigerPuzzleCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * A game on a phone with no saved record.
	 */
	static GameDriver fresh() throws Exception {
		// Later games clear the store so that progress saved by an earlier test does not carry
		// over.
		if (emulator != null) {
			try {
				RecordStore.deleteRecordStore("line");
			} catch (Exception noRecord) {
			}
		}
		return start();
	}

	/**
	 * Starts the game again on the same phone, as the emulator's launcher does; the record store
	 * is kept.
	 */
	static GameDriver start() throws Exception {
		// Kept to prove below that a new MIDlet was constructed, since each constructor overwrites
		// instance.
		GameMidlet before = GameMidlet.instance;
		if (emulator == null) {
			// First boot: no display, record store in memory, the test classpath as the MIDlet
			// class loader, a 320x240 screen, and GameMidlet launched.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320", "240", "GameMidlet" });
			// Common.instance is private, so it is read reflectively to call initMIDlet on later
			// starts.
			Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
			common.setAccessible(true);
			emulator = common.get(null);
		} else {
			// Relaunches the MIDlet in the same emulator; the in-memory store survives, which is
			// what StartTest relies on.
			emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
		}
		if (GameMidlet.instance == before)
			throw new AssertionError("GameMidlet was not started");
		waitFor("the canvas", () -> Display.getDisplay(GameMidlet.instance).getCurrent() != null);
		GameDriver game = new GameDriver((TigerPuzzleCanvas) Display.getDisplay(GameMidlet.instance).getCurrent());
		// Every start lands on the music prompt, state 12.
		game.waitState(12);
		return game;
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = TigerPuzzleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unboxes through Number, so int, long and byte fields all read as int.
	 */
	int num(String name) {
		return ((Number) get(name)).intValue();
	}

	boolean flag(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	int state() {
		return num("currentState");
	}

	/**
	 * Presses and releases a key once the loop has taken it.
	 */
	void press(int key) {
		canvas.keyPressed(key);
		long end = System.currentTimeMillis() + 2000;
		// pendingKey keeps the key until the loop takes it, so the release waits for that, up to 2
		// s; if the field never equals the key, the release follows at once.
		while (num("pendingKey") == key && System.currentTimeMillis() < end)
			pause(5);
		canvas.keyReleased(key);
	}

	/**
	 * Holds a key down for about the given number of 60 ms ticks.
	 */
	void hold(int key, int ticks) {
		canvas.keyPressed(key);
		// At 15 ticks the key stays down for 900 ms.
		pause(ticks * 60);
		canvas.keyReleased(key);
		// Gives the loop time to act on the release before the caller reads fields.
		pause(130);
	}

	void waitState(int state) {
		// The message is built at call time, so a timeout also names the state the game was in
		// when the wait began.
		waitFor("state " + state + ", in " + state(), () -> state() == state);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The condition is checked before the first sleep, so one that already holds returns at once.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited for " + what);
			pause(10);
		}
	}

	/**
	 * Music prompt answered no, splash, loading and title: the main menu.
	 */
	GameDriver toMenu() {
		return toMenu(false);
	}

	GameDriver toMenu(boolean music) {
		// Left soft answers yes to music and right soft answers no. Both lead through splash and
		// loading to the title (13), where centre opens the main menu (1).
		press(music ? LEFT_SOFT : RIGHT_SOFT);
		waitState(13);
		press(CENTRE);
		waitState(1);
		return this;
	}

	/**
	 * Main menu item, counted from the top.
	 */
	void choose(int item) {
		// Only ever steps down, relying on the menu wrapping from the last item back to the first.
		while (num("menuSelectIndex") != item)
			press(DOWN);
		press(CENTRE);
	}

	/**
	 * From the main menu through the tutorial, skipped, to mode selection.
	 */
	GameDriver toModes() {
		choose(0);
		waitState(6);
		// Right soft skips the tutorial (6) and opens mode selection (8).
		press(RIGHT_SOFT);
		waitState(8);
		return this;
	}

	/**
	 * Stage 1 through level selection: play with the clock running and no roulette.
	 */
	static GameDriver toPlay() throws Exception {
		GameDriver game = fresh().toMenu().toModes();
		// Centre on the first mode opens level selection (14), and centre on stage 1 starts play
		// (2).
		game.press(CENTRE);
		game.waitState(14);
		game.press(CENTRE);
		game.waitState(2);
		return game;
	}

	int[][] pieces() {
		// The canvas's own array, so writing into it moves the pieces that the canvas draws and
		// checks.
		return (int[][]) get("pieceState");
	}

	/**
	 * Where piece k must lie in the given variant of the current stage: x, y, column and row.
	 */
	int[] target(int variant, int k) {
		int stage = num("currentStage");
		// Template x and y are relative to the stage's offset, so a template at (50, 20) with
		// offset (30, 10) gives (80, 30). Entries 2 and 3 are copied as they are; the tests vary
		// them as a turn of 0 to 7 and a side of 0 or 1.
		int[] t = ((int[][][][]) get("shapeTemplates"))[stage][variant][k];
		int[] offset = ((int[][]) get("tigerOffsets"))[stage];
		return new int[] { t[0] + offset[0], t[1] + offset[1], t[2], t[3] };
	}

	/**
	 * Lays every piece on the variant, piece k shifted by dx.
	 */
	void layOn(int variant, int k, int dx) {
		int[][] pieces = pieces();
		for (int i = 0; i < 4; i++) {
			int[] t = target(variant, i);
			// A k of -1 matches no index, so every piece lands exactly on its target.
			pieces[i][0] = t[0] + (i == k ? dx : 0);
			pieces[i][1] = t[1];
			pieces[i][2] = t[2];
			pieces[i][3] = t[3];
		}
	}

	/**
	 * The saved record as the store holds it, or null when there is none.
	 */
	static byte[] savedRecord() throws Exception {
		// Creating the store if it is missing means a game with no save reads as zero records
		// instead of throwing.
		RecordStore store = RecordStore.openRecordStore("line", true);
		try {
			// The save is read as record 1, the first ID a new store hands out.
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Picks up the selected piece and drops it again, which checks the match.
	 */
	void pickAndDrop() {
		// The first centre picks up the selected piece and the second drops it; the match is
		// checked on the drop.
		press(CENTRE);
		press(CENTRE);
	}

	/**
	 * Lays every piece on the first variant, picks up and drops the selected one, and waits for the
	 * win banner to open.
	 */
	void winRound() {
		layOn(0, -1, 0);
		pickAndDrop();
		// The win flag comes before the banner finishes sliding in, so this waits for winAnimating
		// to clear before the next key is sent.
		waitFor("win banner", () -> flag("isGameWon") && !flag("winAnimating"));
	}
}
