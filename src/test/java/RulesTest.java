/*
 * Checks single rules of play by setting a GameCanvas's hands, pile, deck and counters directly,
 * calling its rule methods, and reading the same fields back. The MIDlet starts once for the whole
 * class. Each test then builds a fresh canvas that is never put on screen, so its methods, key
 * handlers included, are called from the test thread. The helpers give seat 0 a hand and a pile,
 * or list the cards collectPlayable finds under a chosen top card.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, each set up on a canvas of its own through the game's fields and
 * methods. Card ids are suit * 8 + value: suits red, green, balls, acorns; value 0 a seven, 1 an
 * eight, 2 a nine, 5 a svrsek, 6 a king, 7 an ace.
 */
public class RulesTest {
        /**
         * Each id is suit * 8 + value, so for example ACORN_KING is 3 * 8 + 6 = 30.
         */
        static final int RED_SEVEN = 0;
        static final int RED_EIGHT = 1;
        static final int RED_NINE = 2;
        static final int RED_SVRSEK = 5;
        static final int RED_KING = 6;
        static final int RED_ACE = 7;
        static final int GREEN_SEVEN = 8;
        static final int GREEN_EIGHT = 9;
        static final int GREEN_NINE = 10;
        static final int GREEN_SVRSEK = 13;
        static final int BALL_SEVEN = 16;
        static final int BALL_EIGHT = 17;
        static final int BALL_NINE = 18;
        static final int BALL_SVRSEK = 21;
        static final int BALL_ACE = 23;
        static final int ACORN_EIGHT = 25;
        static final int ACORN_KING = 30;
        static final int ACORN_ACE = 31;

        /**
         * Started once for the class; its MIDlet serves as the outer instance for each new canvas.
         */
        static Phone phone;
        Prsi.GameCanvas game;

        @BeforeClass
        public static void startMidlet() throws Exception {
                phone = new Phone();
        }

        @Before
        public void newCanvas() {
                game = phone.midlet.new GameCanvas(phone.midlet);
                // Seat 0 is human, seats 1, 2 and 4 are computers, and seats 3 and 5 are empty.
                game.playerType = new int[] { 1, 2, 2, 0, 2, 0 };
                // A turned-up card lies on the pile, as from the deal on.
                game.pileSize = 1;
        }

        /** Gives seat 0 the hand and puts the cards on the pile, the last on top. */
        private void position(int[] hand, int... pile) {
                // Entries of hands[0] past hand.length keep their old values, so handSizes[0] is
                // what bounds the hand.
                game.currentPlayer = 0;
                System.arraycopy(hand, 0, game.hands[0], 0, hand.length);
                game.handSizes[0] = hand.length;
                System.arraycopy(pile, 0, game.pileCards, 0, pile.length);
                game.pileSize = pile.length;
        }

        /**
         * Overwrites only pileCards[0], so the chosen top is read only while pileSize is 1, as
         * after position with one pile card. Sorting makes the result independent of the order in
         * which collectPlayable lists the cards.
         */
        private int[] playable(int top, int pendingDraws) {
                game.pileCards[0] = top;
                game.pendingDraws = pendingDraws;
                game.collectPlayable();
                int[] cards = Arrays.copyOf(game.playable, game.playableCount);
                Arrays.sort(cards);
                return cards;
        }

        @Test
        public void playableCardsFollowTheTopCard() {
                // chosenSuit 3 is acorns, so over the red svrsek only the green svrsek and the
                // acorn king and ace qualify.
                position(new int[] { RED_SEVEN, RED_ACE, GREEN_SVRSEK, GREEN_EIGHT, BALL_SEVEN, ACORN_KING, ACORN_ACE }, RED_NINE);
                // A svrsek on top takes the chosen suit or another svrsek.
                game.chosenSuit = 3;
                assertArrayEquals(new int[] { GREEN_SVRSEK, ACORN_KING, ACORN_ACE }, playable(RED_SVRSEK, 0));
                // An active seven or ace takes only its own value.
                assertArrayEquals(new int[] { RED_SEVEN, BALL_SEVEN }, playable(GREEN_SEVEN, 1));
                assertArrayEquals(new int[] { RED_ACE, ACORN_ACE }, playable(BALL_ACE, 1));
                // Otherwise value, suit or any svrsek.
                assertArrayEquals(new int[] { RED_SEVEN, GREEN_EIGHT, GREEN_SVRSEK, BALL_SEVEN }, playable(GREEN_SEVEN, 0));
                // Over the acorn eight, the green eight matches by value, the acorn king and ace
                // match by suit, and the svrsek is allowed on its own.
                assertArrayEquals(new int[] { GREEN_EIGHT, GREEN_SVRSEK, ACORN_KING, ACORN_ACE }, playable(ACORN_EIGHT, 0));
        }

        @Test
        public void sevensInARowAddTwoCardsEachAndAnAceBlocksDrawing() {
                position(new int[] { RED_SEVEN, RED_ACE, GREEN_NINE }, GREEN_SEVEN);
                game.pendingDraws = 1;
                game.deckPos = 20;
                game.selectedCard = 0;
                // Playing the red seven onto the active green seven raises pendingDraws from 1 to
                // 2.
                game.playCard(0);
                assertEquals(2, game.pendingDraws);
                game.pileSize = 2;
                // Two pending sevens mean 2 × 2 = 4 cards, the count in the message, and the
                // penalty then resets to 0.
                game.drawPenalty();
                assertEquals("L\u00edz\u00e1\u0161 4 karty", game.message);
                assertEquals(0, game.pendingDraws);
                // The penalty is spent, so the next draw is one card.
                game.drawPenalty();
                assertEquals("L\u00edz\u00e1\u0161 1 kartu", game.message);

                game.selectedCard = 1;
                // The red ace starts a new penalty of 1, and the green nine played after it leaves
                // that at 1.
                game.playCard(1);
                assertEquals(1, game.pendingDraws);
                game.selectedCard = 2;
                game.playCard(2);
                assertEquals(1, game.pendingDraws);
        }

        @Test
        public void cardNounAgreesWithTheCount() {
                String[] nouns = new String[6];
                // Count 1 takes its own noun form, counts 2 to 4 share another, and 0 and 5 share
                // the third.
                for (int count = 0; count < 6; count++) {
                        game.drawCount = count;
                        nouns[count] = game.cardNoun();
                }
                assertArrayEquals(new String[] { "karet", "kartu", "karty", "karty", "karty", "karet" }, nouns);
        }

        @Test
        public void anEmptyDeckIsRefilledFromThePileUnderItsTopCard() {
                position(new int[] { RED_KING }, RED_SEVEN, GREEN_SEVEN, BALL_SEVEN, RED_NINE, BALL_NINE);
                game.deckPos = 0;
                game.drawCount = 1;
                // With deckPos 0, the four cards under BALL_NINE go into the deck in reverse,
                // RED_NINE to deck[0] and RED_SEVEN to deck[3]. The draw then takes deck[3], which
                // leaves deckPos at 3, and phase 3 follows the draw.
                game.drawCard();
                assertEquals(1, game.pileSize);
                assertEquals(BALL_NINE, game.pileCards[0]);
                assertEquals(3, game.deckPos);
                assertArrayEquals(new int[] { RED_NINE, BALL_SEVEN, GREEN_SEVEN }, Arrays.copyOf(game.deck, 3));
                assertEquals(RED_SEVEN, game.drawnCard);
                assertEquals(3, game.phase);
        }

        @Test
        public void withNothingToRecycleThePlayerMustPlayOrStand() {
                position(new int[] { RED_KING, GREEN_EIGHT }, RED_NINE);
                // drawCard decides from the playable list, so that list is collected first. The
                // red king fits the red nine, so an empty deck means the seat must play, and the
                // phase stays 2.
                game.collectPlayable();
                game.deckPos = 0;
                game.phase = 2;
                game.drawCard();
                assertEquals("Do\u0161li karty, vynes!", game.message);
                assertEquals(2, game.phase);

                position(new int[] { GREEN_EIGHT }, RED_NINE);
                game.collectPlayable();
                game.deckPos = 0;
                // The green eight fits neither the value nor the suit, so with nothing to draw the
                // seat stands, phase 8.
                game.drawCard();
                assertEquals("Stoj\u00ed\u0161", game.message);
                assertEquals(8, game.phase);
        }

        @Test
        public void theComputerPlaysItsBestCardOrStandsOnAnActiveAce() {
                // A seven with two more reds scores 12, beating the nines and kings at 6.
                position(new int[] { GREEN_EIGHT, RED_NINE, RED_SEVEN, RED_KING }, RED_EIGHT);
                // The green eight also fits by value, so all four cards are playable, and index 2,
                // the seven, still wins.
                game.collectPlayable();
                game.chooseAiCard();
                assertEquals(2, game.aiChoice);
                // Equal scores go to the first card.
                position(new int[] { RED_NINE, RED_KING }, RED_EIGHT);
                game.collectPlayable();
                game.chooseAiCard();
                assertEquals(0, game.aiChoice);
                // Nothing playable draws, and on an active ace it stands.
                position(new int[] { GREEN_EIGHT, BALL_NINE }, RED_KING);
                game.collectPlayable();
                game.chooseAiCard();
                assertEquals(-1, game.aiChoice);
                position(new int[] { GREEN_EIGHT, BALL_NINE }, RED_ACE);
                // With an ace active drawing is barred, so the choice is -2, stand.
                game.pendingDraws = 1;
                game.collectPlayable();
                game.chooseAiCard();
                assertEquals(-2, game.aiChoice);
        }

        @Test
        public void theComputerChoosesItsLongestSuitWithTiesToTheLowest() {
                position(new int[] { RED_SVRSEK, GREEN_EIGHT, BALL_EIGHT, BALL_NINE, GREEN_NINE, BALL_SVRSEK }, RED_NINE);
                // Svrseks are left out of the count: greens and balls both have two, and the tie
                // goes to the lower suit, 1. Counting the balls svrsek would have given balls
                // three.
                game.chooseAiSuit();
                assertEquals(1, game.aiSuit);
                position(new int[] { RED_SVRSEK, GREEN_SVRSEK }, RED_NINE);
                // A hand of only svrseks counts zero in every suit, so suit 0 wins the tie.
                game.chooseAiSuit();
                assertEquals(0, game.aiSuit);
        }

        @Test
        public void turnsSkipEmptySeatsAndEmptyHands() {
                // Seat 2's hand is empty and seats 3 and 5 are empty seats. So from seat 1 the
                // turn goes to seat 4, and from seat 4 it wraps to seat 0.
                game.handSizes = new int[] { 3, 4, 0, 2, 5, 1 };
                game.currentPlayer = 0;
                game.nextPlayer();
                assertEquals(1, game.currentPlayer);
                game.nextPlayer();
                assertEquals(4, game.currentPlayer);
                // A computer turn names its seat in the message; a human turn turns the tick off
                // so the game waits for keys.
                assertTrue(game.isAiTurn);
                assertEquals("Hraje " + game.playerNames[4], game.message);
                game.nextPlayer();
                assertEquals(0, game.currentPlayer);
                assertFalse(game.isAiTurn);
                assertFalse(game.tickEnabled);
                assertEquals("Hraje\u0161", game.message);
        }

        @Test
        public void withTwoHumansAHandStaysHiddenUntilAKey() throws Exception {
                // Two human seats, 0 and 2, with seat 1 empty between them.
                game.playerType = new int[] { 1, 0, 1, 0, 0, 0 };
                game.handSizes = new int[] { 3, 0, 3, 0, 0, 0 };
                game.state = 5;
                game.currentPlayer = 0;
                game.nextPlayer();
                assertEquals(2, game.currentPlayer);
                assertTrue(game.handHidden);
                assertEquals("Hraje " + game.playerNames[2], game.message);
                // The first key only uncovers the hand and leaves selectedCard at 0; the second
                // key moves it.
                press(Phone.RIGHT);
                assertFalse(game.handHidden);
                assertEquals(0, game.selectedCard);
                press(Phone.RIGHT);
                assertEquals(1, game.selectedCard);
        }

        @Test
        public void roundEndsAnnounceTheWinnerThenThePlaces() {
                game.handSizes = new int[] { 0, 3, 2, 0, 4, 0 };
                game.currentPlayer = 0;
                // Seat 0 is current with no cards, so endRound announces it as winner and sets
                // phase 10; the next tick passes the turn to seat 1.
                game.endRound();
                assertEquals("Zv\u00edt\u011bzil " + game.playerNames[0], game.message);
                assertEquals(10, game.phase);
                game.state = 5;
                game.updateState();
                assertEquals(1, game.currentPlayer);

                // Seat 1 running out next is announced in second place.
                game.handSizes[1] = 0;
                game.endRound();
                assertEquals(game.playerNames[1] + " je 2.", game.message);
                game.handSizes[2] = 0;
                // With seats 0 to 2 out, seat 4 alone holds cards, and updateState ends the game
                // in menu state 2.
                game.updateState();
                assertEquals(2, game.state);
        }

        @Test
        public void flightsJumpToTheirEndWithAnimationsOff() {
                game.playerType = new int[] { 1, 2, 0, 0, 0, 0 };
                // newGame deals the cards, and in state 5 each updateState is one tick.
                game.newGame();
                game.state = 5;
                // With animations on, the turned-up card moves one pixel a tick.
                game.updateState();
                assertEquals(0, game.phase);
                game.animationsOn = false;
                // With animations off, two ticks land the turned-up card on the pile and reach
                // phase 2.
                game.updateState();
                game.updateState();
                assertEquals(1, game.pileSize);
                assertEquals(2, game.phase);
                // A drawn card takes one tick for each of its three legs.
                game.pendingDraws = 0;
                // With pendingDraws at 0, drawPenalty draws a single card. After its three legs
                // seat 0 holds 4 + 1 = 5 cards, and the turn passes to seat 1.
                game.drawPenalty();
                for (int leg = 0; leg < 3; leg++)
                        game.updateState();
                assertEquals(5, game.handSizes[0]);
                assertEquals(1, game.currentPlayer);
                // And a played card one tick for each of its two.
                game.hands[1][0] = RED_NINE;
                game.selectedCard = 0;
                game.playCard(0);
                game.updateState();
                game.updateState();
                assertEquals(2, game.pileSize);
                assertEquals(3, game.handSizes[1]);
        }

        @Test
        public void handSpacingFitsTheScreen() {
                // Zero or one card gets no spacing. The other results fit (width - 32) / (count -
                // 1) with width 128, then 101: 96 / 3 = 32, 96 / 4 = 24 and 69 / 3 = 23.
                assertEquals(0, game.spacing(0));
                assertEquals(0, game.spacing(1));
                assertEquals(32, game.spacing(4));
                assertEquals(24, game.spacing(5));
                game.screenWidth = 101;
                assertEquals(23, game.spacing(4));
        }

        @Test
        public void humanKeysRefuseWhatTheRulesForbid() throws Exception {
                position(new int[] { RED_KING, GREEN_EIGHT }, RED_NINE);
                game.state = 5;
                game.phase = 2;
                game.collectPlayable();
                game.selectedCard = 1;
                // Index 1, the green eight, can't go on the red nine, so FIRE gets a taunt.
                press(Phone.FIRE);
                assertTrue(game.message, Arrays.asList(game.taunts).contains(game.message));
                // Standing is refused unless an ace is active, so an active seven is no way out.
                game.pileCards[0] = GREEN_SEVEN;
                game.pendingDraws = 1;
                // -2 is the stand choice, which the active seven does not allow.
                game.selectedCard = -2;
                press(Phone.FIRE);
                assertTrue(game.message, Arrays.asList(game.taunts).contains(game.message));
                assertEquals(2, game.phase);

                game.pileCards[0] = BALL_ACE;
                game.pendingDraws = 1;
                // -1, drawing, is refused while an ace is active, and the phase stays 2.
                game.selectedCard = -1;
                press(Phone.FIRE);
                assertEquals("Nem\u016f\u017ee\u0161 l\u00edzat!", game.message);
                assertEquals(2, game.phase);
                // LEFT moves from -1 to -2, standing, which the active ace allows, so the phase
                // becomes 8.
                press(Phone.LEFT);
                press(Phone.FIRE);
                assertEquals("Stoj\u00ed\u0161", game.message);
                assertEquals(8, game.phase);
                // The tick after a stand clears the ace's pending draw.
                game.updateState();
                assertEquals(0, game.pendingDraws);
        }

        @Test
        public void aSvrsekLetsTheHumanChooseTheSuit() throws Exception {
                // Seat 1 is given three cards so the turn can pass to it; position then fills seat
                // 0's hand and lays the svrsek on top of the pile.
                game.handSizes = new int[] { 2, 3, 0, 0, 0, 0 };
                position(new int[] { RED_KING, GREEN_EIGHT }, RED_NINE, RED_SVRSEK);
                game.hands[1][0] = BALL_NINE;
                game.hands[1][1] = GREEN_NINE;
                game.hands[1][2] = RED_ACE;
                game.state = 5;
                game.phase = 9;
                game.chosenSuit = 0;
                // In phase 9, LEFT and RIGHT cycle chosenSuit through 0 to 3 with wrap: LEFT takes
                // 0 to 3, and three RIGHTs go 3, 0, 1, 2.
                press(Phone.LEFT);
                assertEquals(3, game.chosenSuit);
                press(Phone.RIGHT);
                press(Phone.RIGHT);
                press(Phone.RIGHT);
                assertEquals(2, game.chosenSuit);
                // FIRE confirms balls, suit 2, and passes the turn to seat 1, whose only playable
                // card over the svrsek is the balls nine.
                press(Phone.FIRE);
                assertEquals(1, game.currentPlayer);
                assertEquals(1, game.playableCount);
                assertEquals(BALL_NINE, game.playable[0]);
        }

        /**
         * Calls the canvas's key handlers directly on the test thread, because this canvas is
         * never shown.
         */
        private void press(int action) throws Exception {
                int keyCode = game.keyCodes[action];
                game.keyPressed(keyCode);
                game.keyReleased(keyCode);
        }
}
