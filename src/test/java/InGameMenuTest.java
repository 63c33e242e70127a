/*
 * Drives the in-game menu from play: resume, the music panel, help, restart and return to the main
 * menu. After each key it checks the state and flags, and it checks that time spent in the menu is
 * left out of elapsedSeconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu that the left soft key opens in play.
 */
public class InGameMenuTest {

	@Test
	public void resumeMusicPanelAndHelpReturnToPlayWithoutCountingMenuTime() throws Exception {
		GameDriver game = GameDriver.toPlay();
		game.press(GameDriver.LEFT_SOFT);
		assertTrue(game.flag("menuOpen"));
		// Over two seconds in the menu; elapsedSeconds under 2 afterwards shows that this time is
		// not counted.
		GameDriver.pause(2200);
		game.press(GameDriver.CENTRE);
		assertFalse(game.flag("menuOpen"));
		GameDriver.pause(150);
		assertTrue(game.num("elapsedSeconds") < 2);

		game.press(GameDriver.LEFT_SOFT);
		// The menu order these presses rely on is resume, restart, music, help, then main menu.
		game.press(GameDriver.DOWN);
		game.press(GameDriver.DOWN);
		game.press(GameDriver.CENTRE);
		assertTrue(game.flag("gameMusicPanelOpen"));
		boolean music = game.flag("musicOn");
		game.press(GameDriver.RIGHT);
		assertEquals(!music, game.flag("musicOn"));
		game.press(GameDriver.RIGHT_SOFT);
		assertFalse(game.flag("gameMusicPanelOpen"));
		assertTrue(game.flag("menuOpen"));
		game.press(GameDriver.DOWN);
		game.press(GameDriver.CENTRE);
		assertEquals(3, game.state());
		// Right soft leaves help straight back to play (2) with the menu still open, and a second
		// right soft closes it.
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, game.state());
		game.press(GameDriver.RIGHT_SOFT);
		assertFalse(game.flag("menuOpen"));
	}

	@Test
	public void restartAndMainMenuAskFirst() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int[] red = game.pieces()[0];
		// Red is moved off its start so the restart can be seen putting it back at x 4.
		red[0] = 100;
		game.press(GameDriver.LEFT_SOFT);
		game.press(GameDriver.DOWN);
		game.press(GameDriver.CENTRE);
		assertEquals(9, game.state());
		// Right soft declines the restart confirmation (9) and left soft accepts it.
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, game.state());
		game.press(GameDriver.CENTRE);
		assertEquals(9, game.state());
		game.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the stage restarted", () -> game.state() == 2 && red[0] == 4);
		assertFalse(game.flag("menuOpen"));

		game.press(GameDriver.LEFT_SOFT);
		// Four steps down reach the main menu item, whose confirmation is state 16.
		for (int i = 0; i < 4; i++)
			game.press(GameDriver.DOWN);
		game.press(GameDriver.CENTRE);
		assertEquals(16, game.state());
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, game.state());
		game.press(GameDriver.CENTRE);
		assertEquals(16, game.state());
		game.press(GameDriver.LEFT_SOFT);
		game.waitState(1);
	}
}
