/*
 * Each test starts its own headless MIDlet through Phone, which runs key presses and field reads
 * on the emulator's event thread so they land between passes of the game loop. Most tests reach
 * the main menu with toMenu, drive the screens with action keys or digits, and check the canvas's
 * state, menu index, messages and timers. Several build a second GameCanvas afterwards, whose
 * construction reads what the first one saved. The game test seeds the canvas's Random, turns
 * animations off and plays a whole game between one human and one computer by keys until the menu
 * returns.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One test for each job in JOBS.md, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
        /**
         * Aliases for Phone's indexes into keyCodes, so key(FIRE) presses whatever key code the
         * canvas mapped to that game action.
         */
        static final int FIRE = Phone.FIRE;
        static final int UP = Phone.UP;
        static final int DOWN = Phone.DOWN;
        static final int LEFT = Phone.LEFT;
        static final int RIGHT = Phone.RIGHT;

        @Test
        public void introRunsThroughItsScreensToTheMenu() throws Exception {
                Phone phone = new Phone();
                List<Integer> states = new ArrayList<>();
                // Records a state only when it differs from the last one recorded, so a state that
                // lasts many loop passes appears once. The != between the stored Integer and the
                // int field unboxes, so it compares values, not references.
                phone.waitFor(() -> {
                        if (states.isEmpty() || states.get(states.size() - 1) != phone.game.state)
                                states.add(phone.game.state);
                        return phone.game.menuReady;
                }, 15000);
                // The intro runs through states 0, 7, 6, 8 and 1 before the menu's state 2, so a
                // skipped or repeated screen changes this list.
                assertEquals(Arrays.asList(0, 7, 6, 8, 1, 2), states);
                assertNotNull(phone.game.sprites);
        }

        @Test
        public void anyKeySkipsTheIntroAndTheMenuTakesKeysAfterItsFirstPaint() throws Exception {
                Phone phone = new Phone();
                long pressed = System.currentTimeMillis();
                // Any key during the intro jumps straight to state 2 within the same event-thread
                // pass.
                phone.key(RIGHT);
                assertEquals(2, phone.game.state);
                // Before menuReady the menu ignores keys, so this DOWN leaves the index at 0.
                phone.key(DOWN);
                assertEquals(0, phone.game.menuIndex);
                phone.waitFor(() -> phone.game.menuReady, 5000);
                // menuReady comes no sooner than 600 ms after the key that skipped the intro.
                assertTrue(System.currentTimeMillis() - pressed >= 600);
                phone.key(DOWN);
                assertEquals(1, phone.game.menuIndex);
        }

        @Test
        public void mainMenuWrapsAroundAndOpensThePlayers() throws Exception {
                Phone phone = new Phone().toMenu();
                assertTrue(phone.game.fullSize);
                // UP from index 0 wraps to 3, the last of four entries.
                phone.key(UP);
                assertEquals(3, phone.game.menuIndex);
                // Digit 8 takes the index from the last entry, 3, back to 0.
                phone.digit(8);
                assertEquals(0, phone.game.menuIndex);
                // Index 1 is the entry that opens the players screen, state 3.
                phone.key(DOWN);
                phone.key(FIRE);
                assertEquals(3, phone.game.state);
        }

        @Test
        public void smallScreenGetsTheCompactLayout() throws Exception {
                // A 128 by 96 resizable device is small enough for fullSize to be false.
                Phone phone = new Phone("--resizableDevice", "128", "96").toMenu();
                assertFalse(phone.game.fullSize);
                phone.newGame(1, 2, 0, 0, 0, 0);
                phone.waitFor(() -> phone.game.state == 5, 5000);
                assertEquals(phone.game.screenWidth - 30, phone.game.pileCardX[0]);
                assertEquals(0, phone.game.pileCardY[0]);
                // The message slides down and is gone after its sixteen steps.
                assertTrue(phone.game.messageShown);
                phone.waitFor(() -> phone.game.messageTicks < 16, 2000);
                // Both conditions are needed: a message that was hidden but kept its text would
                // fail here.
                phone.waitFor(() -> !phone.game.messageShown && phone.game.message.isEmpty(), 3000);
        }

        @Test
        public void playersScreenAsksTheHumansForNamesAndStartsAGame() throws Exception {
                Phone phone = new Phone().toMenu();
                // Index 1 of the main menu opens the players screen.
                phone.key(DOWN);
                phone.key(FIRE);
                // Seats 1, 2 and 3 start as computers; one FIRE each leaves seat 0 alone.
                phone.key(RIGHT);
                phone.key(FIRE);
                phone.key(DOWN);
                phone.key(FIRE);
                phone.key(LEFT);
                phone.key(FIRE);
                phone.key(UP);
                phone.key(UP);
                // The key path ends on row -1, the row that FIRE acts on next.
                assertEquals(-1, phone.game.menuIndex);
                // FIRE is let go while the alert is up, so its release goes to the alert.
                phone.run(() -> phone.game.keyPressed(phone.game.keyCodes[FIRE]));
                phone.waitFor(() -> phone.midlet.display.getCurrent() == phone.midlet.alert, 2000);
                // Once the alert is gone the canvas is current again and resumes; state 3 shows
                // that no game was started.
                phone.waitFor(() -> phone.game.isShown() && !phone.game.paused, 4000);
                assertEquals(3, phone.game.state);

                // Seat 1 becomes a human and seat 2 a computer.
                phone.key(RIGHT);
                phone.key(RIGHT);
                // Each FIRE moves a seat's type one step through 0, 1, 2: seat 1 goes from 0 to 1
                // here, and seat 2 goes from 0 to 2 with the two FIREs below.
                phone.key(FIRE);
                phone.key(RIGHT);
                phone.key(FIRE);
                phone.key(FIRE);
                assertArrayEquals(new int[] { 1, 1, 2, 0, 0, 0 }, phone.game.playerType);
                phone.key(UP);
                phone.key(UP);
                // FIRE on row -1 with two human seats opens the name box, preset with the first
                // human seat's default name.
                phone.key(FIRE);
                phone.waitFor(() -> phone.midlet.display.getCurrent() == phone.midlet.nameBox, 2000);
                assertEquals("Hr\u00e1\u010d 1", phone.midlet.nameBox.getString());
                // An empty answer is refused: the box stays on seat 0 and shownCount stays 0.
                answer(phone, "");
                assertEquals(0, phone.game.shownCount);
                // Eva is accepted for seat 0, and the box moves on to the second human's default
                // name.
                answer(phone, "Eva");
                assertEquals("Hr\u00e1\u010d 2", phone.midlet.nameBox.getString());
                // However long the name box was up, the deal starts when the last name is given.
                Thread.sleep(2000);
                long answered = System.currentTimeMillis();
                answer(phone, "Adam");
                assertEquals(4, phone.game.state);
                phone.waitFor(() -> phone.game.isShown() && !phone.game.paused, 2000);
                // nextTick falls within 1500 ms of the last answer, so the two seconds the box
                // stood open are not counted against the deal.
                assertTrue(phone.game.nextTick - answered < 1500);

                String[] names = phone.game.playerNames;
                assertEquals("Eva", names[0]);
                assertEquals("Adam", names[1]);
                // Seats 2 to 5, whether filled or not, get names from the first seven of namePool,
                // and no two seats share a name, Eva and Adam included.
                List<String> firstSeven = Arrays.asList(phone.game.namePool).subList(0, 7);
                for (int seat = 2; seat < 6; seat++) {
                        assertTrue(names[seat], firstSeven.contains(names[seat]));
                        for (int other = 0; other < seat; other++)
                                assertNotEquals(names[other], names[seat]);
                }
                // The settings were saved before the game started.
                Prsi.GameCanvas saved = phone.midlet.new GameCanvas(phone.midlet);
                assertArrayEquals(phone.game.playerType, saved.playerType);
                assertArrayEquals(names, saved.playerNames);
        }

        private static void answer(Phone phone, String name) throws Exception {
                phone.run(() -> {
                        phone.midlet.nameBox.setString(name);
                        phone.midlet.commandAction(phone.midlet.okCommand, phone.midlet.nameBox);
                });
        }

        @Test
        public void aGameIsDealtAndPlayedByKeysUntilTheMenuReturns() throws Exception {
                Phone phone = new Phone().toMenu();
                Prsi.GameCanvas game = phone.game;
                phone.run(() -> {
                        // Seeding with 7 gives the canvas's Random the same sequence on every run,
                        // and with animations off a flight finishes in a few ticks.
                        game.random = new Random(7);
                        game.animationsOn = false;
                });
                phone.newGame(1, 2, 0, 0, 0, 0);
                phone.waitForHumanTurn();
                // Each card id from 0 to 31 must turn up across the undealt deck, the turned-up
                // card and both hands. The counts add to 32 (23 + 1 + 4 + 4), so no card is lost
                // or dealt twice.
                boolean[] seen = new boolean[32];
                for (int index = 0; index < game.deckPos; index++)
                        seen[game.deck[index]] = true;
                seen[game.pileCards[0]] = true;
                for (int seat = 0; seat < 2; seat++) {
                        assertEquals(4, game.handSizes[seat]);
                        for (int index = 0; index < 4; index++)
                                seen[game.hands[seat][index]] = true;
                }
                assertEquals(23, game.deckPos);
                for (int card = 0; card < 32; card++)
                        assertTrue("card " + card, seen[card]);

                // A card that can't be played gets a taunt.
                int unplayable = 0;
                // Finds the first card in seat 0's hand that can't be played; with this seed the
                // loop stops inside the hand.
                while (game.isPlayable(game.hands[0][unplayable]))
                        unplayable++;
                moveTo(phone, unplayable);
                phone.key(FIRE);
                assertTrue(game.message, Arrays.asList(game.taunts).contains(game.message));

                int computerTurns = 0;
                String result = null;
                long end = System.currentTimeMillis() + 120000;
                // Polls the event thread until the game is back in the menu's state 2. On each
                // pass it acts only when the human seat waits for a key, and otherwise counts the
                // computer's turns.
                while (game.state != 2) {
                        assertTrue("the game did not end", System.currentTimeMillis() < end);
                        if (phone.check(() -> game.state == 5 && game.phase == 2 && !game.isAiTurn && !game.tickEnabled)) {
                                // Scanning from the right end down makes the last assignment win,
                                // so target is the lowest playable index, or -1 (draw) when
                                // nothing is playable.
                                int target = -1;
                                for (int index = game.handSizes[0] - 1; index >= 0; index--)
                                        if (game.isPlayable(game.hands[0][index]))
                                                target = index;
                                // A value of 7 is an ace. While an ace is active, drawing is
                                // refused, so the human stands at -2 instead.
                                if (target < 0 && game.pileCards[game.pileSize - 1] % 8 == 7 && game.pendingDraws == 1)
                                        target = -2;
                                moveTo(phone, target);
                                phone.key(FIRE);
                        } else if (phone.check(() -> game.state == 5 && game.phase == 9 && !game.isAiTurn && !game.tickEnabled))
                                phone.key(FIRE);
                        else if (phone.check(() -> game.state == 5 && game.phase == 2 && game.isAiTurn && game.selectedCard == 0))
                                computerTurns++;
                        // Only the first phase-10 message is kept, which with two seats is the
                        // winner's announcement.
                        if (result == null && phone.check(() -> game.phase == 10))
                                result = game.message;
                        Thread.sleep(2);
                }
                assertTrue(computerTurns > 0);
                assertNotNull(result);
                assertTrue(result, result.startsWith("Zv\u00edt\u011bzil "));
                // When the game is over only one seat still holds cards.
                assertEquals(1, game.countActivePlayers());
        }

        private static void moveTo(Phone phone, int target) throws Exception {
                // Each key moves selectedCard one step. Indexes -1 and -2 lie left of index 0, so
                // a negative target walks left past the start of the hand.
                while (phone.game.selectedCard != target)
                        phone.key(phone.game.selectedCard < target ? RIGHT : LEFT);
        }

        @Test
        public void cardNamesShowWhileMovingOverTheHand() throws Exception {
                Phone phone = new Phone().toMenu();
                Prsi.GameCanvas game = phone.game;
                phone.run(() -> {
                        game.animationsOn = false;
                        game.cardNamesOn = true;
                });
                phone.newGame(1, 2, 0, 0, 0, 0);
                phone.waitForHumanTurn();
                // With card names on, moving onto a card shows that card's name as the message.
                phone.key(RIGHT);
                assertEquals(game.cardNames[game.hands[0][1]], game.message);
                phone.key(LEFT);
                // Index -1 shows the draw text instead of a card name, and -2 below shows the
                // stand text.
                phone.key(LEFT);
                assertEquals("L\u00edznout si", game.message);
                phone.key(LEFT);
                assertEquals("St\u00e1t", game.message);
                // With the setting off, a card shows no name.
                phone.run(() -> game.cardNamesOn = false);
                // From -2, two RIGHTs reach index 0. The first shows the draw text again, and the
                // second, landing on a card, leaves it in place because names are off.
                phone.key(RIGHT);
                phone.key(RIGHT);
                assertEquals(0, game.selectedCard);
                assertEquals("L\u00edznout si", game.message);
        }

        @Test
        public void settingsToggleBothFlagsAndSaveThem() throws Exception {
                Phone phone = new Phone().toMenu();
                Prsi.GameCanvas game = phone.game;
                // Index 2 of the main menu opens the settings, state 13, where animations start on
                // and card names off.
                phone.key(DOWN);
                phone.key(DOWN);
                phone.key(FIRE);
                assertEquals(13, game.state);
                assertTrue(game.animationsOn);
                assertFalse(game.cardNamesOn);
                // Row 0 toggles animations and row 1 toggles card names.
                phone.key(FIRE);
                phone.key(DOWN);
                phone.key(FIRE);
                assertFalse(game.animationsOn);
                assertTrue(game.cardNamesOn);
                // UP twice from row 1 wraps to row 2, the last of three rows. Its FIRE saves the
                // settings and returns to the menu with the index reset.
                phone.key(UP);
                phone.key(UP);
                assertEquals(2, game.menuIndex);
                phone.key(FIRE);
                assertEquals(2, game.state);
                assertEquals(0, game.menuIndex);
                Prsi.GameCanvas saved = phone.midlet.new GameCanvas(phone.midlet);
                assertFalse(saved.animationsOn);
                assertTrue(saved.cardNamesOn);
        }

        @Test
        public void savedSettingsAreReadByTheNextStart() throws Exception {
                // The file-backed record store outlives the emulator, so a later Phone reads what
                // this one wrote.
                Phone phone = new Phone("--rms", "file").toMenu();
                Prsi.GameCanvas game = phone.game;
                // The nanoTime suffix keeps this name apart from any name left by an earlier run.
                String name = "Eva " + System.nanoTime();
                boolean[] flags = new boolean[2];
                phone.run(() -> {
                        // A store left by an earlier run is replaced by an empty one.
                        try {
                                RecordStore.deleteRecordStore("Prsi");
                                RecordStore.openRecordStore("Prsi", true).closeRecordStore();
                        } catch (Exception exception) {
                                throw new AssertionError(exception);
                        }
                        game.playerType = new int[] { 2, 1, 0, 2, 1, 0 };
                        game.playerNames[4] = name;
                        // The negated flags are what the two toggles below will produce.
                        flags[0] = !game.animationsOn;
                        flags[1] = !game.cardNamesOn;
                });
                // UP twice from index 0 wraps through 3 to 2, the settings. FIRE opens them, and
                // the rows then toggle animations, toggle names and exit, which saves.
                phone.key(UP);
                phone.key(UP);
                phone.key(FIRE);
                phone.key(FIRE);
                phone.key(DOWN);
                phone.key(FIRE);
                phone.key(DOWN);
                phone.key(FIRE);
                // A copy, so the later comparison uses the names as they stood when the settings
                // were saved.
                String[] names = game.playerNames.clone();

                // A second start, without deleting the store, builds its canvas from the saved
                // record.
                Phone next = new Phone("--rms", "file");
                assertArrayEquals(new int[] { 2, 1, 0, 2, 1, 0 }, next.game.playerType);
                assertArrayEquals(names, next.game.playerNames);
                assertEquals(name, next.game.playerNames[4]);
                assertEquals(flags[0], next.game.animationsOn);
                assertEquals(flags[1], next.game.cardNamesOn);
        }

        @Test
        public void digitZeroPausesAndContinueShiftsTheTimers() throws Exception {
                Phone phone = new Phone().toMenu();
                Prsi.GameCanvas game = phone.game;
                // Two computer seats let the game play on without any keys.
                phone.newGame(2, 2, 0, 0, 0, 0);
                phone.waitFor(() -> game.state == 5 && game.phase == 2, 10000);
                long[] ticks = new long[4];
                // The pause key and the readings share one event-thread pass, so no tick runs
                // between the key and the recorded times.
                phone.run(() -> {
                        game.keyPressed('0');
                        game.keyReleased('0');
                        ticks[0] = game.nextTick;
                        ticks[2] = game.messageUntil;
                });
                assertEquals(10, game.state);
                assertTrue(game.paused);
                // Half a second in pause, so continuing must push both nextTick and messageUntil
                // forward by at least 500 ms.
                Thread.sleep(500);
                phone.run(() -> {
                        game.keyPressed(game.keyCodes[FIRE]);
                        game.keyReleased(game.keyCodes[FIRE]);
                        ticks[1] = game.nextTick;
                        ticks[3] = game.messageUntil;
                });
                assertEquals(5, game.state);
                assertFalse(game.paused);
                assertTrue(ticks[1] - ticks[0] >= 500);
                assertTrue(ticks[3] - ticks[2] >= 500);

                // Pausing again, RIGHT moves to the pause menu's second entry, which leaves to the
                // main menu and clears paused.
                phone.digit(0);
                phone.key(RIGHT);
                assertEquals(1, game.menuIndex);
                phone.key(FIRE);
                assertEquals(2, game.state);
                assertFalse(game.paused);
        }

        @Test
        public void exitEndsTheMidletThreeSecondsLater() throws Exception {
                Phone phone = new Phone().toMenu();
                // UP wraps to index 3, the exit entry, which holds state 333 for three seconds
                // before the MIDlet ends.
                phone.key(UP);
                long chosen = System.currentTimeMillis();
                phone.key(FIRE);
                assertEquals(333, phone.game.state);
                // The bridge reports this MIDlet until it is destroyed, and six seconds is the
                // limit before the test fails.
                while (MIDletBridge.getCurrentMIDlet() == phone.midlet) {
                        assertTrue(System.currentTimeMillis() - chosen < 6000);
                        Thread.sleep(10);
                }
                assertTrue(System.currentTimeMillis() - chosen >= 3000);
        }

        @Test
        public void typingOneThreeOneNineShowsTheVersion() throws Exception {
                Phone phone = new Phone().toMenu();
                // The digits 1, 3, 7, 1, 9 are not the sequence, so the menu stays in state 2.
                phone.digit(1);
                phone.digit(3);
                phone.digit(7);
                phone.digit(1);
                phone.digit(9);
                assertEquals(2, phone.game.state);
                // The digits 1, 3, 1, 9 open state 1319, which returns to the menu no sooner than
                // three seconds after the last digit.
                phone.digit(1);
                phone.digit(3);
                phone.digit(1);
                long typed = System.currentTimeMillis();
                phone.digit(9);
                assertEquals(1319, phone.game.state);
                phone.waitFor(() -> phone.game.state == 2, 5000);
                assertTrue(System.currentTimeMillis() - typed >= 3000);
        }

        @Test
        public void timersStopWhileAnotherScreenCoversTheCanvas() throws Exception {
                Phone phone = new Phone();
                Prsi.GameCanvas game = phone.game;
                // Showing the name box during the intro covers the canvas, which pauses it.
                phone.run(() -> phone.midlet.display.setCurrent(phone.midlet.nameBox));
                phone.waitFor(() -> game.paused, 2000);
                // The due time of the next tick is read while the canvas is covered; 1.5 s later
                // the intro must still be in state 0.
                long due = game.nextTick;
                Thread.sleep(1500);
                assertEquals(0, game.state);
                assertTrue(game.paused);
                phone.run(() -> phone.midlet.display.setCurrent(game));
                phone.waitFor(() -> !game.paused, 2000);
                // Uncovering moves nextTick forward by at least the covered time, and the intro
                // then goes on to state 7, as in the first test.
                assertTrue(game.nextTick - due >= 1500);
                phone.waitFor(() -> game.state == 7, 3000);
        }

        @Test
        public void clippedDrawingCopiesOneRectangleInsideTheRegion() throws Exception {
                Phone phone = new Phone();
                int[] source = new int[16];
                for (int index = 0; index < 16; index++)
                        source[index] = 0x101010 * (index + 1);
                Image sheet = Image.createRGBImage(source, 4, 4, false);
                // Drawer 0 uses ImageClipper and drawer 1 uses the canvas's drawSprite, and both
                // must give the same pixels.
                for (int drawer = 0; drawer < 2; drawer++) {
                        Image screen = Image.createImage(8, 8);
                        Graphics graphics = screen.getGraphics();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 8, 8);
                        // The region ends at x 6, so the right column of the 2 x 2 rectangle is cut.
                        draw(phone, drawer, graphics, sheet, 1, 1, 2, 2, 5, 5, 0, 0, 6, 8);
                        // A rectangle wholly outside the region draws nothing.
                        draw(phone, drawer, graphics, sheet, 0, 0, 2, 2, 0, 0, 4, 4, 4, 4);
                        // Only x 5 in rows 5 and 6 may change, because the destination spans x 5
                        // to 6 and the region stops before x 6. Each row y reads column 1 of
                        // source row y - 4, so (5, 6) gets source[9], which is 0xa0a0a0.
                        int[] pixels = new int[64];
                        screen.getRGB(pixels, 0, 8, 0, 0, 8, 8);
                        for (int index = 0; index < 64; index++) {
                                int x = index % 8;
                                int y = index / 8;
                                int expected = 0;
                                if (x == 5 && (y == 5 || y == 6))
                                        expected = source[(y - 4) * 4 + 1];
                                // The mask drops the alpha byte that getRGB returns.
                                assertEquals("pixel " + x + ", " + y, expected, pixels[index] & 0xffffff);
                        }
                }
        }

        private static void draw(Phone phone, int drawer, Graphics graphics, Image image, int sourceX, int sourceY, int width, int height, int destX, int destY, int regionX, int regionY, int regionWidth, int regionHeight) {
                if (drawer == 0)
                        ImageClipper.drawClippedImage(graphics, image, sourceX, sourceY, width, height, destX, destY, regionX, regionY, regionWidth, regionHeight);
                else
                        phone.game.drawSprite(graphics, image, sourceX, sourceY, width, height, destX, destY, regionX, regionY, regionWidth, regionHeight);
        }
}
