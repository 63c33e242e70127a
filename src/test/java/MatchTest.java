/*
 * Places pieces directly through GameDriver and drops one to run the check. It pins the position
 * tolerance, the turn and side rules, the shift a flipped red needs, and that only the layout at
 * the drop counts.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rule that a drop checks: every piece on one variant of the stage.
 */
public class MatchTest {

	@Test
	public void pieceSevenPixelsOffMatchesAndEightDoesNot() throws Exception {
		GameDriver game = GameDriver.toPlay();
		// Piece 2 fails 8 px off in x and matches 7 px off, so the tolerance is below 8 px.
		game.layOn(0, 2, 8);
		game.pickAndDrop();
		assertFalse(game.flag("isGameWon"));
		game.layOn(0, 2, 7);
		game.pickAndDrop();
		assertTrue(game.flag("isGameWon"));
	}

	@Test
	public void wrongTurnOrSideDoesNotMatch() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int[] yellow = game.pieces()[1];
		game.layOn(1, -1, 0);
		yellow[2] = (yellow[2] + 1) % 8;
		game.pickAndDrop();
		assertFalse(game.flag("isGameWon"));
		game.layOn(1, -1, 0);
		yellow[3] = 1 - yellow[3];
		game.pickAndDrop();
		assertFalse(game.flag("isGameWon"));
		game.layOn(1, -1, 0);
		game.pickAndDrop();
		assertTrue(game.flag("isGameWon"));
	}

	@Test
	public void flippedRedMatchesOnlyThroughTheColumnShift() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int[] red = game.pieces()[0];
		int column = game.target(0, 0)[2];
		game.layOn(0, -1, 0);
		red[3] = 1;
		game.pickAndDrop();
		assertFalse(game.flag("isGameWon"));
		// With red flipped, only its index 2 value moved by tigerFlipShift at the target column
		// matches; the unshifted value failed above.
		red[2] = column + ((int[]) game.get("tigerFlipShift"))[column];
		game.pickAndDrop();
		assertTrue(game.flag("isGameWon"));
	}

	@Test
	public void pieceMatchedAtAnEarlierDropAndMovedAwayDoesNotCount() throws Exception {
		GameDriver game = GameDriver.toPlay();
		int[][] pieces = game.pieces();
		game.layOn(0, 3, 40);
		game.pickAndDrop();
		assertFalse(game.flag("isGameWon"));
		// Red moves off as piece 3 moves onto its target, so no drop ever sees all four pieces in
		// place at once.
		pieces[0][0] += 40;
		pieces[3][0] -= 40;
		game.pickAndDrop();
		assertFalse(game.flag("isGameWon"));
	}
}
