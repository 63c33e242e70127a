/*
 * Walks from the main menu into the tutorial, mode selection and level selection, checking indices
 * and states after each key. It also checks that finishing the tutorial writes a save and that a
 * locked stage cannot be entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial, mode selection and level selection.
 */
public class ModeTest {

	@Test
	public void tutorialStepsThroughSixTipsThenSavesAndOpensModes() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu();
		game.choose(0);
		game.waitState(6);
		// Each centre advances handIndex by one, from 1 to 5; the sixth press ends the tutorial.
		for (int step = 1; step < 6; step++) {
			game.press(GameDriver.CENTRE);
			assertEquals(step, game.num("handIndex"));
		}
		game.press(GameDriver.CENTRE);
		assertFalse(game.flag("isTutorial"));
		assertNotNull(GameDriver.savedRecord());
		game.waitState(8);
	}

	@Test
	public void modeSelectionMovesBacksOutAndStartsEitherMode() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu().toModes();
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(1, game.state());
		game.choose(0);
		assertEquals(8, game.state());
		game.press(GameDriver.DOWN);
		// Mode 0 opens level selection (14) with isBasicMode false. Mode 1 sets isBasicMode,
		// starts at stage 0 and goes to the roulette (7).
		assertEquals(1, game.num("modeIndex"));
		game.press(GameDriver.UP);
		assertEquals(0, game.num("modeIndex"));
		game.press(GameDriver.CENTRE);
		assertEquals(14, game.state());
		assertFalse(game.flag("isBasicMode"));
		game.press(GameDriver.RIGHT_SOFT);
		game.waitState(8);
		game.press(GameDriver.DOWN);
		game.press(GameDriver.CENTRE);
		assertTrue(game.flag("isBasicMode"));
		assertEquals(0, game.num("currentStage"));
		game.waitState(7);
	}

	@Test
	public void levelSelectionStepsBacksOutAndEntersWithTheClockRunning() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu().toModes();
		game.press(GameDriver.CENTRE);
		// LEFT on the first stage leaves viewIndex at 0, so the index does not wrap.
		game.press(GameDriver.LEFT);
		assertEquals(0, game.num("viewIndex"));
		game.press(GameDriver.RIGHT);
		assertEquals(1, game.num("viewIndex"));
		game.press(GameDriver.LEFT);
		assertEquals(0, game.num("viewIndex"));
		game.press(GameDriver.RIGHT_SOFT);
		// Right soft leaves level selection through the wipe (11) and returns to modes (8).
		assertEquals(11, game.state());
		game.waitState(8);
		game.press(GameDriver.CENTRE);
		assertEquals(14, game.state());
		long before = System.currentTimeMillis();
		game.press(GameDriver.CENTRE);
		game.waitState(2);
		// startTime is taken when play is entered, not before the press.
		assertTrue(((Long) game.get("startTime")).longValue() >= before);
	}

	@Test
	public void lockedStageIsNotEntered() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu().toModes();
		game.press(GameDriver.CENTRE);
		// Stage 2 is locked on a fresh save, so centre leaves the game in level selection on stage
		// 0.
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.CENTRE);
		GameDriver.pause(300);
		assertEquals(14, game.state());
		assertEquals(0, game.num("currentStage"));
	}
}
