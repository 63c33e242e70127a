/*
 * Exercises the roulette and its effects, moving and matching pieces with keys, the win and lose
 * banners, the countdown and time bar, and pausing through hideNotify. It also covers drag bounds
 * and acceleration and the run through the last two stages. Most tests start from
 * GameDriver.toPlay, which is stage 1 with the clock running, and shortcut play by writing canvas
 * fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The roulette, play, the clock, the end of a round, pause and the last stage.
 */
public class PlayTest {

	@Test
	public void rouletteSpinsShowsAndAppliesItsResult() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu().toModes();
		// The second mode begins with the roulette (7) instead of level selection.
		game.press(GameDriver.DOWN);
		game.press(GameDriver.CENTRE);
		game.waitState(7);
		int limit = ((int[]) game.get("stageTimeLimits"))[0];
		// Three centre presses stop the spin, show the result, and then start play with the clock
		// set.
		game.press(GameDriver.CENTRE);
		assertTrue(game.flag("revealPhase1"));
		int result = game.num("tigerIconIndex");
		assertTrue(result >= 0 && result <= 6);
		game.press(GameDriver.CENTRE);
		assertTrue(game.flag("revealPhase2"));
		game.press(GameDriver.CENTRE);
		assertEquals(2, game.state());
		assertTrue(((Long) game.get("startTime")).longValue() > 0);
		// Result 0 adds 10 s to the limit and 1 takes 10 s off; 2 and 3 invert the vertical and
		// horizontal keys. Result 4 widens moveRange to 800 with step 20, 5 narrows it to 240 with
		// step 10, and any other result keeps 400 and 15.
		assertEquals(result == 0 ? limit + 10 : result == 1 ? limit - 10 : limit, ((int[]) game.get("stageTimeLimits"))[0]);
		assertEquals(result == 2, game.flag("verticalInverted"));
		assertEquals(result == 3, game.flag("horizontalInverted"));
		assertEquals(result == 4 ? 800 : result == 5 ? 240 : 400, game.num("moveRange"));
		assertEquals(result == 4 ? 20 : result == 5 ? 10 : 15, game.num("moveStep"));
	}

	@Test
	public void selectPickUpMirrorTurnMoveAndDropWins() throws Exception {
		GameDriver game = GameDriver.toPlay();
		game.layOn(0, 1, -30);
		int[] yellow = game.pieces()[1];
		int[] target = game.target(0, 1);
		// Turn and side are set so that one MIRROR and one TURN bring them to the target's values,
		// which the asserts after each key check.
		yellow[2] = 7 - (target[2] + 7) % 8;
		yellow[3] = 1 - target[3];
		// RIGHT while nothing is held moves the selection to the next piece.
		game.press(GameDriver.RIGHT);
		assertEquals(1, game.num("selectedPiece"));
		game.press(GameDriver.CENTRE);
		assertTrue(game.flag("pieceSelectMode"));
		game.press(GameDriver.MIRROR);
		assertEquals(target[3], yellow[3]);
		game.press(GameDriver.TURN);
		assertEquals(target[2], yellow[2]);
		game.canvas.keyPressed(GameDriver.RIGHT);
		// Holding RIGHT drags the held piece; the wait ends once it is within 3 px short of its
		// target.
		GameDriver.waitFor("the piece at its target", () -> yellow[0] >= target[0] - 3);
		game.canvas.keyReleased(GameDriver.RIGHT);
		game.press(GameDriver.CENTRE);
		assertFalse(game.flag("pieceSelectMode"));
		assertTrue(game.flag("isGameWon"));
	}

	@Test
	public void winThenLeftSoftKeyUnlocksSavesAndPlaysTheNextStage() throws Exception {
		GameDriver game = GameDriver.toPlay();
		game.winRound();
		// On the win banner left soft moves to stage index 1, unlocks it, raises unlockedCount to
		// 1 and saves, with byte 1 of the record holding 1.
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(1, game.num("currentStage"));
		assertTrue(((boolean[]) game.get("stageUnlocked"))[1]);
		assertEquals(1, game.num("unlockedCount"));
		assertEquals(1, GameDriver.savedRecord()[1]);
		game.waitState(2);
		assertFalse(game.flag("isGameWon"));
	}

	@Test
	public void timeOverThenRightSoftKeyRetriesTheStage() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int limit = ((int[]) game.get("stageTimeLimits"))[0];
		// Setting the start back by the limit plus 2 s puts the clock already past time over.
		game.set("startTime", Long.valueOf(System.currentTimeMillis() - (limit + 2) * 1000L));
		GameDriver.waitFor("lose banner", () -> game.flag("isTimeOver") && !game.flag("winAnimating"));
		long before = System.currentTimeMillis();
		game.press(GameDriver.RIGHT_SOFT);
		game.waitState(2);
		assertFalse(game.flag("isTimeOver"));
		assertEquals(0, game.num("currentStage"));
		assertTrue(((Long) game.get("startTime")).longValue() >= before);
	}

	@Test
	public void timeIsOverOnlyAFullSecondPastTheLimit() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int limit = ((int[]) game.get("stageTimeLimits"))[0];
		// 0.3 s past the limit plus the 0.4 s pause, about 0.7 s in all, is not yet over; 1.3 s
		// past is, so time over needs a full second beyond the limit.
		game.set("startTime", Long.valueOf(System.currentTimeMillis() - limit * 1000L - 300));
		GameDriver.pause(400);
		assertFalse(game.flag("isTimeOver"));
		game.set("startTime", Long.valueOf(System.currentTimeMillis() - (limit + 1) * 1000L - 300));
		GameDriver.waitFor("time over", () -> game.flag("isTimeOver"));
	}

	@Test
	public void timeBarShrinksOnlyOverTheLastFortyTwoSeconds() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int limit = ((int[]) game.get("stageTimeLimits"))[0];
		game.set("startTime", Long.valueOf(System.currentTimeMillis() - (limit - 42) * 1000L - 300));
		GameDriver.pause(400);
		// With 42 s left the bar shows 14 segments, and with 11 s left it shows 3, as whole
		// seconds divided by 3 (42/3 = 14, 11/3 = 3).
		assertEquals(14, game.num("timeBarLength"));
		game.set("startTime", Long.valueOf(System.currentTimeMillis() - (limit - 11) * 1000L - 300));
		GameDriver.waitFor("3 segments", () -> game.num("timeBarLength") == 3);
	}

	@Test
	public void pauseShowsThePauseScreenAndCentreResumesWithoutCountingIt() throws Exception {
		GameDriver game = GameDriver.toPlay();
		// Called as the platform would call it when the canvas is hidden, this moves play to the
		// pause screen (18).
		game.canvas.hideNotify();
		assertEquals(18, game.state());
		GameDriver.pause(2200);
		game.press(GameDriver.CENTRE);
		assertEquals(2, game.state());
		GameDriver.pause(150);
		assertTrue(game.num("elapsedSeconds") < 2);
	}

	@Test
	public void dragStopsAtTheScreenBounds() throws Exception {
		GameDriver game = GameDriver.toPlay();
		// Centre picks up the selected piece, red at the start, so direction keys drag it.
		game.press(GameDriver.CENTRE);
		assertBounds(game, GameDriver.RIGHT, GameDriver.LEFT, GameDriver.DOWN, GameDriver.UP);
	}

	@Test
	public void reversedDragStopsAtTheSameBounds() throws Exception {
		GameDriver game = GameDriver.toPlay();
		// With both inversions every key moves the piece the opposite way, so the keys are swapped
		// but the bounds stay the same.
		game.set("horizontalInverted", Boolean.TRUE);
		game.set("verticalInverted", Boolean.TRUE);
		game.press(GameDriver.CENTRE);
		assertBounds(game, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.UP, GameDriver.DOWN);
	}

	/**
	 * Holds each key with the held piece 10 px from the bound that key moves it to.
	 */
	private static void assertBounds(GameDriver game, int toRight, int toLeft, int toBottom, int toTop) {
		int[] red = game.pieces()[0];
		// Red's bounds are x 0 to 290 and y -30 to 200; each start is 10 px inside, and 15 ticks
		// of movement would carry it past.
		red[0] = 280;
		game.hold(toRight, 15);
		assertEquals(290, red[0]);
		red[0] = 10;
		game.hold(toLeft, 15);
		assertEquals(0, red[0]);
		red[1] = 190;
		game.hold(toBottom, 15);
		assertEquals(200, red[1]);
		red[1] = -20;
		game.hold(toTop, 15);
		assertEquals(-30, red[1]);
	}

	@Test
	public void heldDirectionSpeedsUpToThreePixelsATick() throws Exception {
		GameDriver game = GameDriver.toPlay();
		game.press(GameDriver.CENTRE);
		int[] red = game.pieces()[0];
		red[0] = 10;
		List<Integer> steps = new ArrayList<Integer>();
		game.canvas.keyPressed(GameDriver.RIGHT);
		// Records each change of x as the loop moves the piece, until 12 steps have been seen.
		for (int last = red[0]; steps.size() < 12; GameDriver.pause(2)) {
			if (red[0] != last) {
				steps.add(red[0] - last);
				last = red[0];
			}
		}
		assertEquals(3, game.num("dragStep"));
		game.canvas.keyReleased(GameDriver.RIGHT);
		// The first step is 1 px and the twelfth is 3 px; after release dragStep falls back to 1.
		assertEquals(1, steps.get(0).intValue());
		assertEquals(3, steps.get(11).intValue());
		GameDriver.waitFor("the step back at 1", () -> game.num("dragStep") == 1);
	}

	@Test
	public void winningStageNineteenLeadsToTheLastWhoseWinReturnsToTheMainMenu() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu().toModes();
		// Eighteen stages won.
		((boolean[]) game.get("stageUnlocked"))[18] = true;
		game.press(GameDriver.CENTRE);
		for (int i = 0; i < 18; i++)
			game.press(GameDriver.RIGHT);
		game.press(GameDriver.CENTRE);
		game.waitState(2);
		game.winRound();
		game.press(GameDriver.LEFT_SOFT);
		game.waitState(2);
		// Winning index 18 moves play on to index 19, the last stage.
		assertEquals(19, game.num("currentStage"));
		// Before the win the left soft key opens the in-game menu, as on every stage.
		game.press(GameDriver.LEFT_SOFT);
		assertTrue(game.flag("menuOpen"));
		assertEquals(2, game.state());
		game.press(GameDriver.RIGHT_SOFT);
		game.winRound();
		game.press(GameDriver.LEFT_SOFT);
		game.waitState(1);
		// Winning the last stage marks index 19 as won and returns to the main menu (1) with its
		// background loaded. The banner is left at -320, a full screen width to the left.
		assertTrue(((boolean[]) game.get("stageUnlocked"))[19]);
		assertNotNull(game.get("mainBackgroundImage"));
		assertEquals(-320, game.num("winAnimX"));
	}
}
