/*
 * Starts the game from nothing through the music prompt, splash, loading and title, and reads the
 * save back at the next start. With no record, only stage 1 is unlocked and all 24 best times are
 * 90.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Start, music prompt, splash, loading, title, and the record kept between starts.
 */
public class StartTest {

	@Test
	public void startShowsMusicPromptWithLoopRunningAndDefaultsWithoutRecord() throws Exception {
		GameDriver game = GameDriver.fresh();
		assertEquals(12, game.state());
		// The game thread is already running while the prompt waits for a key.
		assertTrue(((Thread) game.get("gameThread")).isAlive());
		assertTrue(game.canvas.isShown());
		boolean[] unlocked = new boolean[24];
		unlocked[0] = true;
		assertArrayEquals(unlocked, (boolean[]) game.get("stageUnlocked"));
		assertEquals(0, game.num("unlockedCount"));
		int[] times = new int[24];
		Arrays.fill(times, 90);
		assertArrayEquals(times, (int[]) game.get("stageBestTimes"));
	}

	@Test
	public void musicPromptYesLoadsTuneAndNoTurnsMusicOff() throws Exception {
		GameDriver game = GameDriver.fresh();
		game.press(GameDriver.LEFT_SOFT);
		// Either answer goes to the splash (17), but only yes creates a player.
		assertEquals(17, game.state());
		assertTrue(game.flag("musicOn"));
		assertNotNull(game.get("musicPlayer"));

		game = GameDriver.fresh();
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(17, game.state());
		assertFalse(game.flag("musicOn"));
		assertNull(game.get("musicPlayer"));
	}

	@Test
	public void splashThenLoadingThenTitleWithGameTune() throws Exception {
		GameDriver game = GameDriver.fresh();
		game.press(GameDriver.LEFT_SOFT);
		Object splashTune = game.get("musicPlayer");
		// Loading starts only after splashTimer passes 55, and loadStep is back at 0 once the
		// title (13) shows.
		GameDriver.waitFor("loading", () -> game.num("loadStep") > 0);
		assertTrue(game.num("splashTimer") > 55);
		game.waitState(13);
		// The title plays a different player from the splash tune.
		assertNotSame(splashTune, game.get("musicPlayer"));
		assertNotNull(game.get("mainBackgroundImage"));
		assertEquals(0, game.num("loadStep"));
	}

	@Test
	public void titleAnyKeyOpensMainMenu() throws Exception {
		GameDriver game = GameDriver.fresh();
		game.press(GameDriver.RIGHT_SOFT);
		game.waitState(13);
		// Any key leaves the title, even one such as MIRROR that has no menu meaning.
		game.press(GameDriver.MIRROR);
		assertEquals(1, game.state());
	}

	@Test
	public void progressIsReadBackAtNextStart() throws Exception {
		GameDriver game = GameDriver.toPlay();
		game.winRound();
		int time = ((int[]) game.get("stageBestTimes"))[0];
		game.press(GameDriver.LEFT_SOFT);
		// Saving on the way to the next stage writes a 124-byte record.
		assertEquals(124, GameDriver.savedRecord().length);

		// Relaunching on the same store gives a new canvas. It reads stage 2 as unlocked, stage 3
		// as still locked and stage 1's best time, while stage 2 keeps the default 90.
		GameDriver next = GameDriver.start();
		assertNotSame(game.canvas, next.canvas);
		assertTrue(((boolean[]) next.get("stageUnlocked"))[1]);
		assertFalse(((boolean[]) next.get("stageUnlocked"))[2]);
		assertEquals(1, next.num("unlockedCount"));
		assertEquals(time, ((int[]) next.get("stageBestTimes"))[0]);
		assertEquals(90, ((int[]) next.get("stageBestTimes"))[1]);
	}
}
