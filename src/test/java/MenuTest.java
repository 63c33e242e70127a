/*
 * Checks each main menu item from a fresh save. It covers how the highlight moves and slides, the
 * music panel driving the Player, help scrolling, the about screen, the games page reached through
 * a network prompt, and exit. The end of the game is detected when the emulator no longer runs a
 * GameMidlet and the canvas loop flag has dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The main menu and the screens it opens: music, help, about, more games and exit.
 */
public class MenuTest {

	@Test
	public void upDownMoveWrapAndSlideTheHighlight() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu();
		game.press(GameDriver.UP);
		// UP from the top item wraps to the last one, 5, while outIndex keeps the item being left.
		assertEquals(5, game.num("menuSelectIndex"));
		assertEquals(0, game.num("outIndex"));
		// The slide settles with the new item at 160 px and the old one back at 0.
		GameDriver.waitFor("highlight on item 5", () -> ((int[]) game.get("slideOffset"))[5] == 160 && ((int[]) game.get("slideOffset"))[0] == 0);
		game.press(GameDriver.DOWN);
		assertEquals(0, game.num("menuSelectIndex"));
		assertEquals(5, game.num("outIndex"));
		game.press(GameDriver.DOWN);
		assertEquals(1, game.num("menuSelectIndex"));
		assertEquals(0, game.num("outIndex"));
	}

	@Test
	public void musicPanelTogglesMusicAndCloses() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu();
		game.choose(1);
		assertTrue(game.flag("musicPanelOpen"));
		GameDriver.waitFor("panel", () -> game.flag("musicPanelReady"));
		Player player = (Player) game.get("musicPlayer");
		game.press(GameDriver.RIGHT);
		assertTrue(game.flag("musicOn"));
		assertEquals(Player.STARTED, player.getState());
		game.press(GameDriver.LEFT);
		assertFalse(game.flag("musicOn"));
		// Turning music off pauses the player back to PREFETCHED rather than closing it.
		assertEquals(Player.PREFETCHED, player.getState());
		game.press(GameDriver.RIGHT_SOFT);
		assertFalse(game.flag("musicPanelOpen"));
		assertEquals(1, game.state());
	}

	@Test
	public void helpScrollsBothWaysAndGoesBackThroughTheWipe() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu();
		game.choose(3);
		assertEquals(3, game.state());
		int top = game.num("helpScroll");
		// Help scrolls by itself once opened: helpScroll falls more than 40 below its first value
		// with no key pressed.
		GameDriver.waitFor("scroll up", () -> game.num("helpScroll") < top - 40);
		game.press(GameDriver.DOWN);
		int low = game.num("helpScroll");
		GameDriver.waitFor("scroll down", () -> game.num("helpScroll") > low);
		game.press(GameDriver.UP);
		int high = game.num("helpScroll");
		GameDriver.waitFor("scroll up again", () -> game.num("helpScroll") < high);
		game.press(GameDriver.RIGHT_SOFT);
		// Backing out goes through the wipe (11) before reaching the main menu (1).
		assertEquals(11, game.state());
		game.waitState(1);
	}

	@Test
	public void aboutGoesBackThroughTheWipe() throws Exception {
		GameDriver game = GameDriver.fresh().toMenu();
		game.choose(4);
		assertEquals(4, game.state());
		assertNotNull(game.get("aboutLines"));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(11, game.state());
		game.waitState(1);
	}

	@Test
	public void moreGamesBacksOutOrHandsTheUrlToThePlatform() throws Exception {
		Vector<String> shown = new Vector<String>();
		// Collects every text MicroEmulator reports, among which the requested URL is expected to
		// appear.
		Message.addListener((level, title, text, cause) -> shown.add(text));
		GameDriver game = GameDriver.fresh().toMenu();
		game.choose(2);
		assertEquals(19, game.state());
		// The games page (19) opened from the menu shows the network prompt, and right soft backs
		// out to the main menu.
		assertTrue(game.flag("networkPromptShown"));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(1, game.state());
		game.choose(2);
		// Left soft accepts, which requests the URL and then ends the MIDlet.
		game.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the URL", () -> shown.toString().contains("http://games.example/go"));
		assertEnded(game);
	}

	@Test
	public void exitConfirmStopsMusicAndEndsFromTheGamesPage() throws Exception {
		// Music is turned on here so that the test can see exit stop it.
		GameDriver game = GameDriver.fresh().toMenu(true);
		game.choose(5);
		assertEquals(15, game.state());
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(1, game.state());
		game.choose(5);
		Player player = (Player) game.get("musicPlayer");
		game.press(GameDriver.LEFT_SOFT);
		// Confirming exit shows the games page (19) without the network prompt, with music off and
		// the player closed.
		assertEquals(19, game.state());
		assertFalse(game.flag("networkPromptShown"));
		assertFalse(game.flag("musicOn"));
		assertEquals(Player.CLOSED, player.getState());
		game.press(GameDriver.RIGHT_SOFT);
		assertEnded(game);
	}

	private static void assertEnded(GameDriver game) {
		// MIDletBridge stops reporting a GameMidlet once notifyDestroyed has run, and running
		// being false shows the canvas loop has ended too.
		GameDriver.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
		assertFalse(game.flag("running"));
	}
}
