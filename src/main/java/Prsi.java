/*
 * Runs a card game of matching suits and values for six seats, each of them empty, human or
 * computer, and keeps the seat setup and two display flags in an RMS record store. Prsi builds the
 * screens in startApp, asks for human names through a TextBox and saves the setup. GameCanvas
 * holds all game state as fields and drives it from run: each pass fires updateState once for
 * every tick that has come due, then repaints. state picks the screen (intro, menus, table,
 * pause), and on the table phase picks the step of a turn. Key presses go through keyPressed to
 * handleKey, which changes state, phase or the cursor fields that paint and updateState then read.
 * Timers are plain timestamps, nextTick and messageUntil, moved forward by the length of any
 * pause.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet owns the Display, the canvas and the name-entry TextBox, and listens for that box's
 * commands. GameCanvas reaches back through its midlet field to switch screens, show the alert,
 * start name entry and save settings, so these fields are public and shared across both classes.
 */
public class Prsi extends MIDlet implements CommandListener {
        public Display display;
        public GameCanvas game;
        /**
         * Started once in startApp with the canvas as its Runnable; after the first pass of run,
         * the loop continues through callSerially rather than on this thread.
         */
        public Thread gameThread;
        public Alert alert = null;
        public TextBox nameBox;
        public Command okCommand;
        /**
         * Acts only on OK from the name box with non-empty text. The text goes into the seat
         * shownCount points at, and setTBJmeno then moves on to the next human seat or starts the
         * game. Empty text, or any other command or displayable, does nothing, so the box stays up
         * until a name is typed.
         */
        public void commandAction(Command command, Displayable displayable) {
                if (displayable == nameBox && command == okCommand && nameBox.getString().length() > 0) {
                        game.playerNames[game.shownCount] = nameBox.getString();
                        setTBJmeno();
                }
        }
        /**
         * Rewrites the whole store. Record 1 holds eight setting bytes, and records 2 to 7 hold
         * one writeUTF-encoded name each, in seat order. This is the layout the GameCanvas
         * constructor reads back by record ID. Any exception ends the save at the step where it
         * happens, and nothing is reported.
         */
        public void ulozNastaveni() {
                try {
                        // Deleting the store and creating it again makes record IDs start over at
                        // 1, so the fixed IDs used when loading still hold. RMS refuses to delete
                        // a store that is still open, which is why every open elsewhere is paired
                        // with a close.
                        RecordStore.deleteRecordStore("Prsi");
                        // Bytes 0 to 5 are the seat types, 0, 1 or 2, which fit in a byte. Bytes 6
                        // and 7 hold 0 for a flag that is on and 1 for a flag that is off. The
                        // constructor reads them back the same way.
                        byte[] settings = new byte[8];
                        for (int index = 0; index < 6; index++)
                                settings[index] = (byte) game.playerType[index];
                        settings[6] = (byte) (game.animationsOn ? 0 : 1);
                        settings[7] = (byte) (game.cardNamesOn ? 0 : 1);
                        game.store = RecordStore.openRecordStore("Prsi", true);
                        game.store.addRecord(settings, 0, settings.length);
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream dataStream = new DataOutputStream(byteStream);
                        // Each name gets its own record, so seat i ends up in record 2 + i. The
                        // constructor relies on this when it reads name records by ID.
                        for (int index = 0; index < 6; index++) {
                                dataStream.writeUTF(game.playerNames[index]);
                                byte[] data = byteStream.toByteArray();
                                game.store.addRecord(data, 0, data.length);
                                // reset empties the buffer, so the next record holds only the next
                                // name and not every name so far.
                                byteStream.reset();
                        }
                        System.gc();
                        game.store.closeRecordStore();
                } catch (Exception exception) {}
        }
        /**
         * Moves shownCount to the next seat that needs a typed name and gives every non-human seat
         * a pool name on the way. It then shows the name box for that seat. Once all six seats are
         * passed, it brings up the table and starts a new game. handleKey calls it first with
         * shownCount at -1, so the walk begins at seat 0. commandAction calls it again after each
         * accepted name.
         */
        public void setTBJmeno() {
                boolean done = false;
                game.shownCount++;
                // Computer players get a random unique name, the loop stops at the next human player
                while (!done) {
                        // Seats run 0 to 5, so reaching 6 means all names are set.
                        if (game.shownCount >= 6)
                                done = true;
                        else if (game.playerType[game.shownCount] == 1)
                                done = true;
                        else {
                                // Empty seats (type 0) land in this branch as well, so they also
                                // get a pool name, even though they never play.
                                boolean unique = false;
                                while (!unique) {
                                        // Math.abs(nextInt()) % 7 can only pick one of the first
                                        // seven pool entries. Example: nextInt() gives -23, abs
                                        // gives 23, and 23 % 7 = 2, so the third entry is picked.
                                        game.playerNames[game.shownCount] = game.namePool[Math.abs(game.random.nextInt()) % 7];
                                        unique = true;
                                        // Names are compared with ==, so the check catches two
                                        // seats that hold the same pool entry object. At most five
                                        // other seats can hold one of the seven entries, so at
                                        // least two entries are always free and the retry loop
                                        // ends.
                                        for (int index = 0; index < 6; index++)
                                                if (index != game.shownCount && game.playerNames[game.shownCount] == game.playerNames[index])
                                                        unique = false;
                                }
                                game.shownCount++;
                        }
                }
                // Seats are 0-based, but the preset label in the box ends in the 1-based number.
                // For example, seat 2 gets a label ending in 3, which the player can overwrite.
                if (game.shownCount < 6) {
                        nameBox.setString("Hr\u00e1\u010d " + (game.shownCount + 1));
                        display.setCurrent(nameBox);
                } else {
                        display.setCurrent(game);
                        // Settings are saved only after the last name, so the seat types and all
                        // six names are stored together in one rewrite.
                        ulozNastaveni();
                        // The timers stopped while the name box was up, and the new game is dealt
                        // from now, so the time spent on the names is not added to it.
                        game.pauseStart = System.currentTimeMillis();
                        game.newGame();
                }
        }
        /**
         * Builds every screen object on the first call only. It shows the canvas with the first
         * logo and starts the loop thread. The first tick comes after tickDelay, which is 1000 ms
         * at this point, so the first logo stays up for one second.
         */
        public void startApp() {
                // alert is still null only on the first start. A later startApp after pauseApp
                // therefore builds no second canvas or thread, and the running loop carries on.
                if (alert == null) {
                        alert = new Alert("Bacha", "Minimum jsou dva hr\u00e1\u010di", null, AlertType.WARNING);
                        // The alert is put up by handleKey when fewer than two seats are filled.
                        // After 2 seconds it closes, and the canvas that was current before it
                        // returns.
                        alert.setTimeout(2000);
                        // Names are limited to 24 characters, with any input allowed.
                        nameBox = new TextBox("Nove jmeno", "", 24, TextField.ANY);
                        okCommand = new Command("OK", Command.OK, 1);
                        nameBox.addCommand(okCommand);
                        nameBox.setCommandListener(this);
                        display = Display.getDisplay(this);
                        game = new GameCanvas(this);
                        gameThread = new Thread(game);
                        display.setCurrent(game);
                        // State 0 shows the first logo. updateState moves it on when nextTick
                        // comes due.
                        game.state = 0;
                        game.nextTick = System.currentTimeMillis() + game.tickDelay;
                        // DeviceControl.setLights sets light 0 to level 100 for the whole run.
                        DeviceControl.setLights(0, 100);
                        gameThread.start();
                }
        }
        public void pauseApp() {}
        public final void destroyApp(boolean isUnconditional) {}
        /**
         * Holds the whole game as public fields and runs it on a fixed cycle. run fires
         * updateState for each elapsed tick, paint draws the screen chosen by state and phase, and
         * the key handlers change the same fields between passes. Cards are ints 0 to 31 held in
         * deck, pileCards and hands. Positions are pixels on a 128 by 128 layout, shifted by
         * offsetX and offsetY on larger screens.
         */
        final class GameCanvas extends FullCanvas implements Runnable {
                public Prsi midlet;
                /**
                 * The sheet every card, suit icon and menu graphic is cut from. It stays null
                 * until loadCardImages succeeds, and while it is null in state 2, paint shows only
                 * the loading text.
                 */
                public Image sprites              = null;
                /**
                 * False on screens under 128 wide or 127 high. Those get the compact layout: a
                 * one-line menu, a single card back for the deck, a pile in the corner and sliding
                 * messages.
                 */
                public boolean fullSize           = true;
                public int screenWidth;
                public int screenHeight;
                /**
                 * Centering offsets for the 128 by 128 layout. They are set only when the screen
                 * is larger in both directions, and stay 0 otherwise.
                 */
                public int offsetX                = 0;
                public int offsetY                = 0;
                public Random random;
                /**
                 * Screen selector. The intro sequence is 0, 7, 6, 8 and 1. 2 is the main menu, 3
                 * seat setup, 13 settings, 4 and 5 the table, 9 and 10 the pause menu over states
                 * 4 and 5, 1319 the version screen and 333 the exit screen.
                 */
                public int state;
                public long now;
                /**
                 * Time of the next updateState. run adds tickDelay for each tick it fires, and
                 * updateState may overwrite it to set a longer or shorter wait.
                 */
                public long nextTick;
                public int tickDelay;
                /**
                 * Shared counter with three uses. It is the seat index during name entry, the
                 * number of card backs during state 4, and scratch for the selected card index
                 * while paint draws state 5.
                 */
                public int shownCount;
                public int initialX;
                public int initialY;
                /**
                 * During the first-card flip, the position of the flying card. During turns,
                 * cardStepX is the horizontal step between hand cards, and phase 3 narrows it to
                 * make room.
                 */
                public int cardStepX;
                public int cardStepY;
                /**
                 * Position of a card flying between deck, hand and pile. In phase 9, moveX is
                 * instead the step between the four suit icons.
                 */
                public int moveX;
                public int moveY;
                /**
                 * Step of the table in state 5. 0 and 1 flip the first pile card, 2 waits for a
                 * move, 3 to 5 animate a drawn card, 6 and 7 animate a played card, 8 is a stand,
                 * 9 a suit pick, and 10 the pause after a player goes out.
                 */
                public int phase;
                /**
                 * Cursor of whichever menu is up. In seat setup, -1 is the start row and 0 to 5
                 * are the seats. In the pause menu, 0 resumes and 1 quits.
                 */
                public int menuIndex;
                /**
                 * When false, run fires no ticks at all. Waits for human input keep it off, so
                 * nothing on the table moves until a key is pressed.
                 */
                public boolean tickEnabled;
                /**
                 * Per seat: 0 is empty and skipped everywhere, 1 is human (named in the box, plays
                 * from the keys), and 2 is computer.
                 */
                public int[] playerType;
                public String[] playerNames;
                public String[] namePool;
                public String[] taunts;
                // Card ids are suit * 8 + value; value 0 is a seven, 5 a svrsek (changes suit), 7 an ace
                public int[] deck;
                /**
                 * Number of cards still in the deck. The next card drawn is deck[deckPos - 1],
                 * because every taker decrements first.
                 */
                public int deckPos;
                /**
                 * Played cards from bottom to top. The slot at index pileSize holds a card while
                 * it flies toward the pile, before pileSize counts it.
                 */
                public int[] pileCards;
                public int pileSize;
                /**
                 * Per-card drawing position on the pile. On larger screens it is jittered by up to
                 * 4 pixels each way, so the stack looks uneven.
                 */
                public int[] pileCardX;
                public int[] pileCardY;
                /**
                 * Up to 32 cards per seat. Only hands[seat][0 .. handSizes[seat] - 1] are valid;
                 * entries past that are leftovers.
                 */
                public int[][] hands;
                public int[] handSizes;
                public int currentPlayer;
                public boolean isAiTurn;
                /**
                 * True while two or more human seats still hold cards. In that case nextPlayer
                 * starts each human turn with the hand hidden.
                 */
                public boolean multiPlayer;
                public RecordStore store;
                /**
                 * Text shown on the table. It is cleared to an empty string when its time runs
                 * out.
                 */
                public String message;
                /**
                 * Small screens only: slide steps left, starting at 16 and counting down once per
                 * messageDelay.
                 */
                public int messageTicks;
                /**
                 * Time of the next message update. run fires updateMessage at this time and then
                 * every messageDelay ms.
                 */
                public long messageUntil;
                public int messageDelay;
                public boolean messageShown;
                /**
                 * Table cursor. 0 and up is a hand card, -1 is the deck (draw) and -2 is the pile
                 * (stand).
                 */
                public int selectedCard;
                /**
                 * Suit asked for by the last svrsek, 0 to 3. It is also the cursor while the suit
                 * is being picked in phase 9.
                 */
                public int chosenSuit;
                /**
                 * Cards of the current hand that may be played now. collectPlayable fills it at
                 * the start of each turn.
                 */
                public int[] playable;
                public int playableCount;
                /**
                 * Cards still to draw in the current draw sequence. Each drawCard takes one, and
                 * the phase 5 landing calls drawCard again while it is above 0.
                 */
                public int drawCount;
                public int drawnCard;
                /**
                 * Effect carried by the top card. For sevens it is the number stacked; for an ace
                 * it is 1 while the ace still binds the next player. It is cleared when someone
                 * draws for sevens or stands.
                 */
                public int pendingDraws;
                public boolean painted;
                /**
                 * Target of the computer's cursor, in selectedCard's terms: a hand index, -1 to
                 * draw or -2 to stand.
                 */
                public int aiChoice;
                /**
                 * While paused, run fires no ticks or message updates. pauseStart is the moment
                 * the timers stopped.
                 */
                public boolean paused;
                public long pauseStart;
                /**
                 * Step counter of the intro reveals; each counts from 0 to 20.
                 */
                public int animFrame;
                /**
                 * Set by the single tick paint arms after loading. The main menu ignores keys
                 * until then.
                 */
                public boolean menuReady;
                public String versionText;
                /**
                 * How many digits of the 1, 3, 1, 9 sequence have been typed in a row.
                 */
                public int cheatIndex;
                public String[] cardNames;
                public boolean animationsOn;
                public boolean cardNamesOn;
                /**
                 * Set when run stops the timers because the canvas is hidden, and cleared once the
                 * canvas is shown again.
                 */
                public boolean needsResume;
                /**
                 * Draws the current human hand face down until a key is pressed. It is used when
                 * more than one human seat is still playing.
                 */
                public boolean handHidden;
                /**
                 * Intro images. loadCardImages drops them before loading the sheet.
                 */
                public Image introImage;
                public Image logoOne;
                public Image logoTwo;
                public Displayable current;
                public int aiSuit;
                public boolean stopped;
                /**
                 * Key codes for UP, DOWN, LEFT, RIGHT and FIRE, in that order, filled by initKeys.
                 * keyDown holds their pressed state, and digitDown holds that of keys '0' to '9'.
                 */
                public int[] keyCodes;
                public boolean[] keyDown;
                public boolean[] digitDown;
                /**
                 * Sets the defaults, loads the three intro images and picks the layout from the
                 * screen size. If the record store has records, it then overwrites seat types,
                 * names and the two flags with the saved values.
                 */
                public GameCanvas(Prsi midlet) {
                        random = new Random();
                        state = 0;
                        tickDelay = 1000;
                        // 7 is past the last seat. handleKey sets shownCount to -1 before name
                        // entry, and newGame sets it before state 4 reads it.
                        shownCount = 7;
                        // Start point of the first flip. When state 4 ends, updateState overwrites
                        // cardStepX and cardStepY before phase 0 moves the card.
                        initialX = 14;
                        initialY = 30;
                        menuIndex = 0;
                        tickEnabled = true;
                        // Default seats: one human, three computers and two empty.
                        playerType = new int[] { 1, 2, 2, 2, 0, 0 };
                        playerNames = new String[] { "Hugo", "Tonda", "R\u016f\u017eena", "Wilda", "Rumcajs", "Johny 5" };
                        namePool = new String[] { "Tonda", "R\u016f\u017eena", "Wilda", "Jan\u00edk", "Fred", "Mari\u00e1nka", "Franta", "Pep\u00edk", "K\u00e1\u010da", "Petr", "Karl\u00edk", "William", "Robin", "Bob", "Ivan", "Alenka", "Sam", "Igor", "Nas\u0165enka", "Kv\u011bta", "Er\u017eika", "\u017daneta", "Zuzka", "Hercul", "Ag\u00e1ta" };
                        taunts = new String[] { "Neum\u00ed\u0161 hr\u00e1t?", "Nezn\u00e1\u0161 pravidla?", "Tohle nem\u016f\u017ee\u0161!", "Tak takhle ne!", "Ne, nelze", "Kdepak", "Co t\u011b to napadlo?", "Nem\u016f\u017ee\u0161!" };
                        deck = new int[32];
                        pileCards = new int[32];
                        pileCardX = new int[32];
                        pileCardY = new int[32];
                        hands = new int[6][32];
                        handSizes = new int[6];
                        store = null;
                        messageDelay = 50;
                        messageShown = false;
                        playable = new int[32];
                        painted = true;
                        paused = false;
                        menuReady = false;
                        versionText = "N-Pr\u0161\u00ed v1.0 CZ";
                        cheatIndex = 0;
                        cardNames = new String[] { "\u010cerven\u00e1 sedma", "\u010cerven\u00e1 osma", "\u010cerven\u00e1 dev\u00edtka", "\u010cerven\u00e1 des\u00edtka", "\u010cerven\u00fd spodek", "\u010cerven\u00fd svr\u0161ek", "\u010cerven\u00fd kr\u00e1l", "\u010cerven\u00e9 eso", "Zelen\u00e1 sedma", "Zelen\u00e1 osma", "Zelen\u00e1 dev\u00edtka", "Zelen\u00e1 des\u00edtka", "Zelen\u00fd spodek", "Zelen\u00fd svr\u0161ek", "Zelen\u00fd kr\u00e1l", "Zelen\u00e9 eso", "Kulov\u00e1 sedma", "Kulov\u00e1 osma", "Kulov\u00e1 dev\u00edtka", "Kulov\u00e1 des\u00edtka", "Kulov\u00fd spodek", "Kulov\u00fd svr\u0161ek", "Kulov\u00fd kr\u00e1l", "Kulov\u00e9 eso", "\u017daludov\u00e1 sedma", "\u017daludov\u00e1 osma", "\u017daludov\u00e1 dev\u00edtka", "\u017daludov\u00e1 des\u00edtka", "\u017daludov\u00fd spodek", "\u017daludov\u00fd svr\u0161ek", "\u017daludov\u00fd kr\u00e1l", "\u017daludov\u00e9 eso" };
                        animationsOn = true;
                        cardNamesOn = false;
                        needsResume = false;
                        handHidden = false;
                        stopped = false;
                        keyCodes = new int[5];
                        keyDown = new boolean[5];
                        digitDown = new boolean[10];
                        this.midlet = midlet;
                        screenWidth = getWidth();
                        screenHeight = getHeight();
                        System.gc();
                        // A missing image leaves its field null. paint then skips the logo
                        // screens, which stay plain green while the timers run their course.
                        try { introImage = Image.createImage("/uvadi.png"); } catch (Exception exception) {}
                        try { logoOne = Image.createImage("/logo1.png"); } catch (Exception exception) {}
                        try { logoTwo = Image.createImage("/logo2.png"); } catch (Exception exception) {}
                        System.gc();
                        initKeys();
                        // Under 128 wide or 127 high, the compact layout is used.
                        if (screenWidth < 128 || screenHeight < 127)
                                fullSize = false;
                        // Only screens larger than 128 in both directions get centering offsets.
                        // Example: 176 by 208 gives offsetX 24 and offsetY 40.
                        if (screenWidth > 128 && screenHeight > 128) {
                                offsetX = (screenWidth - 128) / 2;
                                offsetY = (screenHeight - 128) / 2;
                        }
                        try {
                                store = RecordStore.openRecordStore("Prsi", true);
                                // An empty store keeps the defaults. Records are read by the IDs
                                // ulozNastaveni writes: 1 for settings and 2 to 7 for names.
                                if (store.getNumRecords() > 0) {
                                        byte[] settings = store.getRecord(1);
                                        for (int index = 0; index < 6; index++) {
                                                byte[] nameData = store.getRecord(2 + index);
                                                ByteArrayInputStream byteStream = new ByteArrayInputStream(nameData);
                                                DataInputStream dataStream = new DataInputStream(byteStream);
                                                playerNames[index] = dataStream.readUTF();
                                                // The stored byte is the seat type as written, 0, 1
                                                // or 2.
                                                playerType[index] = settings[index];
                                                System.gc();
                                        }
                                        // Stored 0 means on; any other byte means off.
                                        animationsOn = false;
                                        cardNamesOn = false;
                                        if (settings[6] == 0)
                                                animationsOn = true;
                                        if (settings[7] == 0)
                                                cardNamesOn = true;
                                }
                                store.closeRecordStore();
                        } catch (Exception exception) {
                                // A store that can't be read is closed all the same, since the
                                // next save can't delete an open store.
                                try { store.closeRecordStore(); } catch (Exception closeException) {}
                        }
                }
                /**
                 * Draws the text four times, shifted one pixel left, right, up and down, in the
                 * outline color. It then draws it once in place in the text color on top, which
                 * gives a one-pixel outline.
                 */
                public final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int textR, int textG, int textB, int outlineR, int outlineG, int outlineB) {
                        graphics.setColor(outlineR, outlineG, outlineB);
                        graphics.drawString(text, x - 1, y, anchor);
                        graphics.drawString(text, x + 1, y, anchor);
                        graphics.drawString(text, x, y - 1, anchor);
                        graphics.drawString(text, x, y + 1, anchor);
                        graphics.setColor(textR, textG, textB);
                        graphics.drawString(text, x, y, anchor);
                }
                /**
                 * The white fill is covered by three overlapping green fills. Together they leave
                 * white only at five pixels in each corner, so the box is green with notched white
                 * corners.
                 */
                public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(x, y, width, height);
                        graphics.setColor(16, 96, 0);
                        graphics.fillRect(x + 3, y, width - 6, height);
                        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
                        graphics.fillRect(x, y + 3, width, height - 6);
                }
                /**
                 * Clears to table green, then draws the screen for state in separate blocks.
                 * Screens that use the sprite sheet are drawn only once sprites is loaded.
                 * drawSprite and ImageClipper leave the clip changed, so each text or full-screen
                 * draw sets the full clip first.
                 */
                public final void paint(Graphics graphics) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16, 128, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 255, 255);
                        // The version screen paints over everything in white. Later blocks draw
                        // nothing for state 1319.
                        if (state == 1319) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(255, 255, 255);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(0x0);
                                graphics.drawString(versionText, screenWidth >> 1, (screenHeight >> 1) - 4, Graphics.TOP | Graphics.HCENTER);
                        }
                        // Exit screen: three centered regions of the sheet, shown for the 3
                        // seconds before updateState ends the MIDlet.
                        if (state == 333) {
                                ImageClipper.drawClippedImage(graphics, sprites, 133, 173, 81, 9, (screenWidth >> 1) - 41, (screenHeight >> 1) - 24, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 220, 162, 20, 20, (screenWidth >> 1) - 10, (screenHeight >> 1) - 8, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 157, 182, 83, 5, (screenWidth >> 1) - 42, (screenHeight >> 1) + 21, 0, 0, screenWidth, screenHeight);
                        }
                        // Settings menu: three rows 22 pixels apart. A 3 by 3 mark sits in the box
                        // of each row whose flag is on, and the two arrows frame the row at
                        // menuIndex.
                        if (state == 13) {
                                graphics.setColor(16, 96, 0);
                                for (int index = 0; index < 3; index++)
                                        graphics.fillRect((screenWidth >> 1) - 42, offsetY + 4 + index * 22, 84, 20);
                                ImageClipper.drawClippedImage(graphics, sprites, 96, 162, 35, 7, (screenWidth >> 1) - 18, offsetY + 6, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 135, 162, 34, 7, (screenWidth >> 1) - 17, offsetY + 15, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 96, 169, 34, 10, (screenWidth >> 1) - 16, offsetY + 26, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 135, 162, 34, 7, (screenWidth >> 1) - 17, offsetY + 37, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 226, 131, 14, 7, (screenWidth >> 1) - 7, offsetY + 55, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 212, 120, 9, 9, (screenWidth >> 1) - 34, offsetY + 8, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 212, 120, 9, 9, (screenWidth >> 1) - 34, offsetY + 30, 0, 0, screenWidth, screenHeight);
                                if (animationsOn)
                                        ImageClipper.drawClippedImage(graphics, sprites, 221, 120, 3, 3, (screenWidth >> 1) - 31, offsetY + 11, 0, 0, screenWidth, screenHeight);
                                if (cardNamesOn)
                                        ImageClipper.drawClippedImage(graphics, sprites, 221, 120, 3, 3, (screenWidth >> 1) - 31, offsetY + 33, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 230, 120, 5, 10, (screenWidth >> 1) + 35, offsetY + 10 + menuIndex * 22, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 235, 120, 5, 10, (screenWidth >> 1) - 40, offsetY + 10 + menuIndex * 22, 0, 0, screenWidth, screenHeight);
                        }
                        // Pause menu over the table: a title and two buttons. The table itself is
                        // not drawn while paused.
                        if (state == 9 || state == 10) {
                                graphics.setColor(16, 96, 0);
                                graphics.fillRect((screenWidth >> 1) - 40, screenHeight >> 1, 36, 16);
                                graphics.fillRect((screenWidth >> 1) + 4, screenHeight >> 1, 36, 16);
                                ImageClipper.drawClippedImage(graphics, sprites, 170, 159, 50, 10, (screenWidth >> 1) - 25, (screenHeight >> 1) - 14, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 96, 180, 22, 7, (screenWidth >> 1) + 11, (screenHeight >> 1) + 4, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 118, 180, 12, 7, (screenWidth >> 1) - 28, (screenHeight >> 1) + 4, 0, 0, screenWidth, screenHeight);
                                // The arrows move 44 pixels per menuIndex step, from the left
                                // button to the right one.
                                ImageClipper.drawClippedImage(graphics, sprites, 235, 120, 5, 10, (screenWidth >> 1) - 39 + menuIndex * 44, (screenHeight >> 1) + 3, 0, 0, screenWidth, screenHeight);
                                ImageClipper.drawClippedImage(graphics, sprites, 230, 120, 5, 10, (screenWidth >> 1) - 10 + menuIndex * 44, (screenHeight >> 1) + 3, 0, 0, screenWidth, screenHeight);
                        }
                        // Intro sequence. Both logos must be loaded, or every intro screen stays
                        // green.
                        if (logoOne != null && logoTwo != null) {
                                if (state == 0) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.drawImage(logoOne, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                } else if (state == 6) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                } else if (state == 7) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.drawImage(logoOne, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                        // Reveal in 8-pixel columns. Column i covers (animFrame -
                                        // i) * 8 rows, since - binds tighter than <<. Example at
                                        // animFrame 3: columns 0, 1 and 2 show 24, 16 and 8 rows
                                        // of introImage, a staircase that moves right by one
                                        // column per 50 ms tick.
                                        for (int index = 0; index < animFrame; index++) {
                                                graphics.setClip((screenWidth >> 1) - 48 + (index << 3), (screenHeight >> 1) - 32, 8, animFrame - index << 3);
                                                graphics.setColor(16, 128, 0);
                                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                                graphics.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                        }
                                } else if (state == 8) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                        // Same staircase, this time revealing logoTwo over
                                        // introImage.
                                        for (int index = 0; index < animFrame; index++) {
                                                graphics.setClip((screenWidth >> 1) - 48 + (index << 3), (screenHeight >> 1) - 32, 8, animFrame - index << 3);
                                                graphics.setColor(16, 128, 0);
                                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                                graphics.drawImage(logoTwo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                        }
                                } else if (state == 1) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.drawImage(logoTwo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                }
                        }
                        // Shown while loadCardImages blocks on the sheet. serviceRepaints there
                        // forces this paint before the load starts.
                        if (state == 2 && sprites == null) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(16, 128, 0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(255, 255, 255);
                                graphics.drawString("Na\u010d\u00edt\u00e1m hru", screenWidth >> 1, (screenHeight >> 1) - 4, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (sprites != null && painted) {
                                // The first menu paint after loading arms one tick 600 ms later.
                                // That tick sets menuReady, which handleKey needs before it
                                // accepts menu keys.
                                if (state == 2 && !menuReady && !tickEnabled) {
                                        tickEnabled = true;
                                        nextTick = System.currentTimeMillis() + 600;
                                }
                                if (state == 2) {
                                        graphics.setColor(16, 96, 0);
                                        // Full menu: four buttons 22 pixels apart under a title.
                                        // The two arrows frame the row at menuIndex.
                                        if (fullSize) {
                                                for (int index = 0; index < 4; index++)
                                                        graphics.fillRect((screenWidth >> 1) - 50, offsetY + 30 + index * 22, 100, 20);
                                                ImageClipper.drawClippedImage(graphics, sprites, 0, 160, 96, 27, (screenWidth >> 1) - 48, offsetY, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 150, 130, 60, 10, (screenWidth >> 1) - 30, offsetY + 34, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 150, 140, 35, 10, (screenWidth >> 1) - 18, offsetY + 56, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 150, 120, 59, 10, (screenWidth >> 1) - 30, offsetY + 78, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 0, 150, 36, 7, (screenWidth >> 1) - 18, offsetY + 104, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 230, 120, 5, 10, (screenWidth >> 1) + 42, offsetY + 34 + menuIndex * 22, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 235, 120, 5, 10, (screenWidth >> 1) - 47, offsetY + 34 + menuIndex * 22, 0, 0, screenWidth, screenHeight);
                                        } else {
                                                // Compact menu: one bar near the bottom shows only
                                                // the selected option, between fixed arrows.
                                                int cursorY = screenHeight - 30;
                                                graphics.fillRect(0, cursorY - 5, screenWidth, 20);
                                                // screenHeight - 64 >> 1 means (screenHeight - 64) /
                                                // 2, since - binds tighter than >>.
                                                ImageClipper.drawClippedImage(graphics, sprites, 0, 160, 96, 27, (screenWidth >> 1) - 48, screenHeight - 64 >> 1, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 230, 120, 5, 10, 3, cursorY, 0, 0, screenWidth, screenHeight);
                                                ImageClipper.drawClippedImage(graphics, sprites, 235, 120, 5, 10, screenWidth - 8, cursorY, 0, 0, screenWidth, screenHeight);
                                                if (menuIndex == 0)
                                                        ImageClipper.drawClippedImage(graphics, sprites, 150, 130, 60, 10, (screenWidth >> 1) - 30, cursorY, 0, 0, screenWidth, screenHeight);
                                                else if (menuIndex == 1)
                                                        ImageClipper.drawClippedImage(graphics, sprites, 150, 140, 35, 10, (screenWidth >> 1) - 18, cursorY, 0, 0, screenWidth, screenHeight);
                                                else if (menuIndex == 2)
                                                        ImageClipper.drawClippedImage(graphics, sprites, 150, 120, 59, 10, (screenWidth >> 1) - 30, cursorY, 0, 0, screenWidth, screenHeight);
                                                else if (menuIndex == 3)
                                                        ImageClipper.drawClippedImage(graphics, sprites, 0, 150, 36, 7, (screenWidth >> 1) - 18, cursorY + 2, 0, 0, screenWidth, screenHeight);
                                        }
                                }
                                // Seat setup: a header row, framed when menuIndex is -1, above a 3
                                // by 2 grid. The seat index is row * 2 + column, and each cell
                                // shows its type's graphic.
                                if (state == 3) {
                                        int menuTop = (screenHeight >> 1) - 32;
                                        int menuX = (screenWidth >> 1) - 48;
                                        graphics.setColor(16, 96, 0);
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.fillRect(menuX, menuTop, 96, 14);
                                        if (menuIndex == -1)
                                                drawFrame(graphics, menuX, menuTop, 96, 14);
                                        ImageClipper.drawClippedImage(graphics, sprites, 150, 150, 71, 8, menuX + 12, menuTop + 2, 0, 0, screenWidth, screenHeight);
                                        for (int row = 0; row < 3; row++)
                                                for (int column = 0; column < 2; column++) {
                                                        graphics.setColor(16, 96, 0);
                                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                                        graphics.fillRect(menuX + column * 49, menuTop + row * 14 + 20, 47, 12);
                                                        int playerIndex = (row << 1) + column;
                                                        int playerTypeValue = playerType[playerIndex];
                                                        if (playerIndex == menuIndex)
                                                                drawFrame(graphics, menuX + (menuIndex & 1) * 49, menuTop + (menuIndex >> 1) * 14 + 20, 47, 12);
                                                        if (playerTypeValue == 0)
                                                                ImageClipper.drawClippedImage(graphics, sprites, 72, 150, 18, 5, menuX + column * 49 + 15, menuTop + row * 14 + 24, 0, 0, screenWidth, screenHeight);
                                                        else if (playerTypeValue == 1)
                                                                ImageClipper.drawClippedImage(graphics, sprites, 96, 150, 23, 8, menuX + column * 49 + 12, menuTop + row * 14 + 21, 0, 0, screenWidth, screenHeight);
                                                        else if (playerTypeValue == 2)
                                                                ImageClipper.drawClippedImage(graphics, sprites, 39, 150, 23, 5, menuX + column * 49 + 12, menuTop + row * 14 + 24, 0, 0, screenWidth, screenHeight);
                                                }
                                }
                                // The deck being laid down before the deal: shownCount card backs,
                                // each 2 pixels right and down from the last.
                                if (state == 4)
                                        for (int index = 0; index < shownCount; index++)
                                                drawSprite(graphics, sprites, 120, 120, 30, 30, offsetX + 2 * index, offsetY + 2 * index, 0, 0, screenWidth, screenHeight);
                                if (state == 5) {
                                        if (fullSize) {
                                                // 1 + deckPos / 8 card backs. deckPos 31 shows 4 and
                                                // deckPos 7 shows 1, while an empty deck shows a
                                                // small 12 by 12 mark instead.
                                                if (deckPos > 0)
                                                        for (int index = 0; index < 1 + deckPos / 8; index++)
                                                                drawSprite(graphics, sprites, 120, 120, 30, 30, offsetX + 2 * index, offsetY + 2 * index, 0, 0, screenWidth, screenHeight);
                                                else
                                                        drawSprite(graphics, sprites, 126, 150, 12, 12, offsetX + 9, offsetY + 9, 0, 0, screenWidth, screenHeight);
                                                graphics.setColor(255, 255, 255);
                                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                                // On full screens the current message sits in the
                                                // middle of the table, and an empty string draws
                                                // nothing visible.
                                                drawOutlinedText(graphics, message, offsetX + 64, offsetY + 48, Graphics.TOP | Graphics.HCENTER, 255, 255, 255, 0, 150, 0);
                                        } else
                                                drawSprite(graphics, sprites, 120, 120, 30, 30, 0, 0, 0, 0, screenWidth, screenHeight);
                                        // During the first flip, deck[31] is drawn at cardStepX,
                                        // cardStepY. Card c is cut from column (c + 4) % 8, row (c
                                        // + 4) / 8 of 30-pixel cells. For example, card 13 comes
                                        // from x 30, y 60.
                                        if (phase == 0 || phase == 1)
                                                drawSprite(graphics, sprites, (4 + deck[31]) % 8 * 30, (4 + deck[31]) / 8 * 30, 30, 30, offsetX + cardStepX, offsetY + cardStepY, 0, 0, screenWidth, screenHeight);
                                        for (int index = 0; index < pileSize; index++)
                                                drawSprite(graphics, sprites, (4 + pileCards[index]) % 8 * 30, (4 + pileCards[index]) / 8 * 30, 30, 30, offsetX + pileCardX[index], offsetY + pileCardY[index], 0, 0, screenWidth, screenHeight);
                                        // A svrsek on top gets the chosen suit's icon from row 0
                                        // of the sheet drawn over it, so the asked suit is
                                        // visible.
                                        if (pileSize > 0 && pileCards[pileSize - 1] % 8 == 5)
                                                drawSprite(graphics, sprites, 30 * chosenSuit, 0, 30, 30, offsetX + pileCardX[pileSize - 1], offsetY + pileCardY[pileSize - 1], 0, 0, screenWidth, screenHeight);
                                        // Banner after the first player goes out, shown for the
                                        // 3-second phase 10 pause.
                                        if (phase == 10 && countActivePlayers() + 1 == countPlayers()) {
                                                int bannerY = 95;
                                                if (!fullSize)
                                                        bannerY = screenHeight - 27;
                                                drawSprite(graphics, sprites, 23, 160, 50, 26, screenWidth / 2 - 25, offsetY + bannerY, 0, 0, screenWidth, screenHeight);
                                        }
                                        // Suit picker: icons left of the cursor are drawn left to
                                        // right, those right of it right to left, and the chosen
                                        // one last, so it overlaps both neighbours.
                                        if (phase == 9) {
                                                int rowY = screenHeight - 30;
                                                if (rowY > 98)
                                                        rowY = 98;
                                                for (int index = 0; index < chosenSuit; index++)
                                                        drawSprite(graphics, sprites, 30 * index, 0, 30, 30, offsetX + moveX * index, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                for (int index = 3; index > chosenSuit; index--)
                                                        drawSprite(graphics, sprites, 30 * index, 0, 30, 30, offsetX + moveX * index, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                drawSprite(graphics, sprites, 30 * chosenSuit, 0, 30, 30, offsetX + moveX * chosenSuit, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                if (fullSize)
                                                        drawSprite(graphics, sprites, 231, 126, 8, 4, offsetX + 11 + moveX * chosenSuit, offsetY + rowY - 6, 0, 0, screenWidth, screenHeight);
                                                else
                                                        drawSprite(graphics, sprites, 138, 155, 12, 6, 9 + moveX * chosenSuit, offsetY + rowY - 2, 0, 0, screenWidth, screenHeight);
                                        }
                                        // shownCount is reused here as the selected index. It is
                                        // floored at 0 when the cursor is on the deck or the pile.
                                        shownCount = selectedCard;
                                        if (selectedCard < 0)
                                                shownCount = 0;
                                        // Phases 0, 1, 9, 10 and 11 show no hand.
                                        if (phase != 0 && phase != 1 && phase != 9 && phase != 10 && phase != 11) {
                                                int rowY = screenHeight - 30;
                                                if (rowY > 98)
                                                        rowY = 98;
                                                // Cards left of the selected one are drawn left to
                                                // right and those right of it right to left, then
                                                // the selected card last, so it lies above both
                                                // neighbours. Computer and hidden hands use the back
                                                // cell at 120, 120.
                                                for (int index = 0; index < shownCount; index++)
                                                        if (isAiTurn || handHidden)
                                                                drawSprite(graphics, sprites, 120, 120, 30, 30, offsetX + cardStepX * index, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, (4 + hands[currentPlayer][index]) % 8 * 30, (4 + hands[currentPlayer][index]) / 8 * 30, 30, 30, offsetX + cardStepX * index, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                for (int index = handSizes[currentPlayer] - 1; index > shownCount; index--)
                                                        if (isAiTurn || handHidden)
                                                                drawSprite(graphics, sprites, 120, 120, 30, 30, offsetX + cardStepX * index, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, (4 + hands[currentPlayer][index]) % 8 * 30, (4 + hands[currentPlayer][index]) / 8 * 30, 30, 30, offsetX + cardStepX * index, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                // In phases 6 and 7 the selected card is the one
                                                // flying to the pile, drawn below from
                                                // pileCards[pileSize]. The hand keeps it until
                                                // landing.
                                                if (phase != 6 && phase != 7)
                                                        if (isAiTurn || handHidden)
                                                                drawSprite(graphics, sprites, 120, 120, 30, 30, offsetX + cardStepX * shownCount, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, (4 + hands[currentPlayer][shownCount]) % 8 * 30, (4 + hands[currentPlayer][shownCount]) / 8 * 30, 30, 30, offsetX + cardStepX * shownCount, offsetY + rowY, 0, 0, screenWidth, screenHeight);
                                                // Pointer above the selected card, above the top of
                                                // the deck stack for -1, or above the top pile card
                                                // for -2.
                                                if (selectedCard >= 0)
                                                        if (fullSize)
                                                                drawSprite(graphics, sprites, 231, 126, 8, 4, offsetX + 11 + cardStepX * shownCount, offsetY + rowY - 6, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, 138, 155, 12, 6, offsetX + 9 + cardStepX * shownCount, offsetY + rowY - 2, 0, 0, screenWidth, screenHeight);
                                                else if (selectedCard == -1)
                                                        if (fullSize)
                                                                drawSprite(graphics, sprites, 231, 120, 8, 4, offsetX + deckPos / 8 * 2 + 11, offsetY + 40, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, 138, 150, 12, 6, 9, offsetY + 26, 0, 0, screenWidth, screenHeight);
                                                else if (selectedCard == -2)
                                                        if (fullSize)
                                                                drawSprite(graphics, sprites, 231, 120, 8, 4, offsetX + pileCardX[pileSize - 1] + 11, offsetY + 40, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, 138, 150, 12, 6, screenWidth - 21, 26, 0, 0, screenWidth, screenHeight);
                                                // The card being drawn flies at moveX, moveY. It
                                                // shows face up only on an open human hand.
                                                if (phase == 3 || phase == 4 || phase == 5)
                                                        if (isAiTurn || handHidden)
                                                                drawSprite(graphics, sprites, 120, 120, 30, 30, offsetX + moveX, offsetY + moveY, 0, 0, screenWidth, screenHeight);
                                                        else
                                                                drawSprite(graphics, sprites, (4 + drawnCard) % 8 * 30, (4 + drawnCard) / 8 * 30, 30, 30, offsetX + moveX, offsetY + moveY, 0, 0, screenWidth, screenHeight);
                                                if (phase == 6 || phase == 7)
                                                        drawSprite(graphics, sprites, (4 + pileCards[pileSize]) % 8 * 30, (4 + pileCards[pileSize]) / 8 * 30, 30, 30, offsetX + moveX, offsetY + moveY, 0, 0, screenWidth, screenHeight);
                                        }
                                        // Small screens slide the message. It starts 16 pixels
                                        // above the bottom edge and sinks one pixel per update as
                                        // messageTicks falls.
                                        if (messageShown && !fullSize) {
                                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                                drawOutlinedText(graphics, message, screenWidth / 2, screenHeight - messageTicks, Graphics.TOP | Graphics.HCENTER, 255, 255, 255, 0, 0, 0);
                                        }
                                }
                        } else if (!painted)
                                painted = true;
                }
                /**
                 * Advances one tick of whatever state or phase is active. run has already added
                 * tickDelay to nextTick before the call, so a branch that sets nextTick itself
                 * replaces that step. Timed screens chain here: logo, reveal, intro, reveal,
                 * second logo, then loading.
                 */
                public final void updateState() {
                        // The version screen returns to the menu with ticks off, the same as after
                        // loading.
                        if (state == 1319) {
                                tickEnabled = false;
                                state = 2;
                        } else if (state == 333) {
                                midlet.notifyDestroyed();
                        } else if (state == 7) {
                                animFrame++;
                                // 20 frames at 50 ms reveal the image in about one second, then it
                                // holds for 1.5 seconds.
                                if (animFrame == 20) {
                                        state = 6;
                                        nextTick = System.currentTimeMillis() + 1500;
                                }
                        } else if (state == 6) {
                                animFrame = 0;
                                state = 8;
                                tickDelay = 50;
                                nextTick = System.currentTimeMillis() + tickDelay;
                        } else if (state == 8) {
                                animFrame++;
                                if (animFrame == 20) {
                                        nextTick = System.currentTimeMillis() + 1500;
                                        tickDelay = 2000;
                                        state = 1;
                                }
                        } else if (state == 0) {
                                // nextTick is set to the current time, so the reveal begins
                                // without waiting a full tickDelay.
                                animFrame = 0;
                                nextTick = System.currentTimeMillis();
                                tickDelay = 50;
                                state = 7;
                        } else if (state == 1)
                                loadCardImages();
                        else if (state == 2) {
                                // The one tick paint arms after loading. From here on the menu
                                // takes keys and waits without ticks.
                                menuReady = true;
                                tickEnabled = false;
                        } else if (state == 4) {
                                // Full screens add one back per 100 ms tick, from 0 up to 3. Small
                                // screens start at 3 and pass straight on.
                                shownCount++;
                                if (shownCount > 2) {
                                        phase = 0;
                                        tickDelay = 20;
                                        // Sets up the first flip. On small screens it runs from 0,
                                        // 0 to the top right corner. On full screens it runs from
                                        // 9, 9 to a spot 94 to 98 across and 0 to 4 down.
                                        if (!fullSize) {
                                                cardStepX = 0;
                                                cardStepY = 0;
                                                pileCardX[0] = screenWidth - 30;
                                                pileCardY[0] = 0;
                                        } else {
                                                cardStepX = 9;
                                                cardStepY = 9;
                                                pileCardY[0] = Math.abs(random.nextInt()) % 5;
                                                pileCardX[0] = 94 + Math.abs(random.nextInt()) % 5;
                                        }
                                        state = 5;
                                        showMessage("Vyn\u00e1\u0161\u00edm");
                                }
                        } else if (state == 5) {
                                // Moves right one pixel per 20 ms tick. Example: on a full screen,
                                // from 9 to 96 takes 87 ticks. With animations off, one tick ends
                                // the phase.
                                if (phase == 0) {
                                        cardStepX++;
                                        if (cardStepX == pileCardX[0] || !animationsOn)
                                                phase = 1;
                                } else if (phase == 1) {
                                        // Y steps one pixel toward the target, so the equality
                                        // test below is sure to hit it.
                                        if (cardStepY < pileCardY[0])
                                                cardStepY++;
                                        else
                                                cardStepY--;
                                        if (cardStepY == pileCardY[0] || !animationsOn) {
                                                pileSize++;
                                                // A svrsek flipped first takes its suit from
                                                // deck[0].
                                                if (pileCards[0] % 8 == 5)
                                                        chosenSuit = deck[0] / 8;
                                                phase = 2;
                                                // Deals first. currentPlayer -1 then makes
                                                // nextPlayer start its search at seat 0.
                                                dealCards();
                                                updateMultiplayer();
                                                currentPlayer = -1;
                                                nextPlayer();
                                        }
                                } else if (phase == 2) {
                                        // Computer turn: the cursor moves one step per tick toward
                                        // aiChoice and acts once it arrives. Human turns are
                                        // driven from handleKey with ticks off, so nothing happens
                                        // here for them.
                                        if (isAiTurn) {
                                                if (selectedCard > aiChoice)
                                                        selectedCard--;
                                                else if (selectedCard < aiChoice)
                                                        selectedCard++;
                                                else if (selectedCard >= 0) {
                                                        if (hands[currentPlayer][selectedCard] % 8 == 5)
                                                                chooseAiSuit();
                                                        playCard(selectedCard);
                                                } else if (selectedCard == -1)
                                                        drawPenalty();
                                                else if (selectedCard == -2)
                                                        stand();
                                        }
                                } else if (phase == 3) {
                                        // Closes the hand up one pixel per tick until its spacing
                                        // fits one more card. drawCard chose tickDelay so this
                                        // takes about 500 ms.
                                        cardStepX--;
                                        if (cardStepX < spacing(handSizes[currentPlayer] + 1) || !animationsOn) {
                                                cardStepX = spacing(handSizes[currentPlayer] + 1);
                                                phase = 4;
                                                tickDelay = 5;
                                        }
                                } else if (phase == 4) {
                                        // Drops the drawn card one pixel per 5 ms tick to the hand
                                        // row, min(screenHeight - 30, 98), and undoes the
                                        // one-pixel overshoot.
                                        moveY++;
                                        if (moveY > screenHeight - 30 || moveY > 98 || !animationsOn) {
                                                moveY--;
                                                phase = 5;
                                        }
                                } else if (phase == 5) {
                                        // Moves the card right to x min(screenWidth - 30, 98),
                                        // then appends it to the hand. It then draws the next card
                                        // while drawCount is above 0, or ends the turn.
                                        moveX++;
                                        if (moveX > screenWidth - 30 || moveX > 98 || !animationsOn) {
                                                moveX--;
                                                hands[currentPlayer][handSizes[currentPlayer]] = drawnCard;
                                                handSizes[currentPlayer]++;
                                                if (drawCount > 0)
                                                        drawCard();
                                                else
                                                        nextPlayer();
                                        }
                                } else if (phase == 6) {
                                        // The played card travels across to its pile spot first.
                                        // It moves one pixel per 5 ms tick, so equality is reached
                                        // exactly.
                                        if (moveX < pileCardX[pileSize])
                                                moveX++;
                                        else
                                                moveX--;
                                        if (moveX == pileCardX[pileSize] || !animationsOn)
                                                phase = 7;
                                } else if (phase == 7) {
                                        moveY--;
                                        // On landing, the card joins the pile and the hand closes
                                        // the gap at selectedCard. A svrsek opens the suit pick
                                        // with the cursor on suit 0. A computer pick ticks every
                                        // 350 ms (1 ms without animations), while a human pick
                                        // waits for keys.
                                        if (moveY == pileCardY[pileSize] || !animationsOn) {
                                                pileSize++;
                                                for (int index = selectedCard; index < handSizes[currentPlayer] - 1; index++)
                                                        hands[currentPlayer][index] = hands[currentPlayer][index + 1];
                                                handSizes[currentPlayer]--;
                                                if (pileCards[pileSize - 1] % 8 == 5) {
                                                        if (isAiTurn) {
                                                                tickDelay = 350;
                                                                if (!animationsOn)
                                                                        tickDelay = 1;
                                                                nextTick = System.currentTimeMillis() + tickDelay;
                                                        } else
                                                                tickEnabled = false;
                                                        phase = 9;
                                                        chosenSuit = 0;
                                                        // moveX becomes the step that spreads four suit
                                                        // icons across the hand row.
                                                        moveX = spacing(4);
                                                } else if (handSizes[currentPlayer] == 0)
                                                        endRound();
                                                else
                                                        nextPlayer();
                                        }
                                } else if (phase == 8) {
                                        // The 2-second stand delay is over. The ace no longer
                                        // binds, and the turn passes.
                                        pendingDraws = 0;
                                        nextPlayer();
                                } else if (phase == 9) {
                                        // The computer's cursor walks one suit per tick toward
                                        // aiSuit, then the turn ends. A human pick is confirmed
                                        // from handleKey.
                                        if (isAiTurn)
                                                if (aiSuit > chosenSuit)
                                                        chosenSuit++;
                                                else if (aiSuit < chosenSuit)
                                                        chosenSuit--;
                                                else if (handSizes[currentPlayer] == 0)
                                                        endRound();
                                                else
                                                        nextPlayer();
                                } else if (phase == 10) {
                                        // After the 3-second result pause: with fewer than two
                                        // players still holding cards the game is over and the
                                        // main menu returns; otherwise play goes on.
                                        tickEnabled = false;
                                        if (countActivePlayers() < 2) {
                                                tickEnabled = false;
                                                menuIndex = 0;
                                                state = 2;
                                        } else
                                                nextPlayer();
                                } else if (phase == 11 && midlet.display.getCurrent() == midlet.game) {
                                        tickEnabled = false;
                                        phase = 2;
                                }
                        }
                }
                /**
                 * Called by run for each message step that comes due. Full screens clear the
                 * message at the first step, 2 seconds after showMessage. Small screens count
                 * messageTicks down every 50 ms after a 500 ms hold and clear at 0, so the slide
                 * takes 16 steps, or 800 ms.
                 */
                public final void updateMessage() {
                        if (fullSize) {
                                messageShown = false;
                                message = "";
                                return;
                        }
                        messageTicks--;
                        if (messageTicks == 0) {
                                messageShown = false;
                                message = "";
                        }
                }
                /**
                 * Replaces any current message and restarts its timing, so a quick second message
                 * cuts the first one short.
                 */
                public final void showMessage(String message) {
                        this.message = message;
                        messageShown = true;
                        if (!fullSize) {
                                messageUntil = System.currentTimeMillis() + 500;
                                messageTicks = 16;
                        } else
                                messageUntil = System.currentTimeMillis() + 2000;
                }
                /**
                 * Passes the turn without drawing. It is reached by choosing the pile under a
                 * binding ace, by the computer under one, or from drawCard when no card is left to
                 * draw. The turn moves on 2 seconds later through phase 8.
                 */
                public final void stand() {
                        if (isAiTurn)
                                showMessage(playerNames[currentPlayer] + " stoj\u00ed");
                        else
                                showMessage("Stoj\u00ed\u0161");
                        phase = 8;
                        nextTick = System.currentTimeMillis() + 2000;
                        tickDelay = 100;
                        tickEnabled = true;
                }
                /**
                 * One pass of the game loop. The first pass runs on gameThread, and each pass
                 * queues the next with callSerially, so later passes run on the UI thread,
                 * serialized with paints and key events. Once stopped is set, the loop stops
                 * re-queueing itself.
                 */
                public final void run() {
                        if (!stopped) {
                                // Timers freeze while another screen, such as the name box or the
                                // alert, covers the canvas. They restart as soon as the canvas is
                                // shown again.
                                if (!paused && !isShown()) {
                                        pauseTimers();
                                        needsResume = true;
                                }
                                if (needsResume) {
                                        current = midlet.display.getCurrent();
                                        if (current == midlet.game && current.isShown()) {
                                                resumeTimers();
                                                // A key that was down when the other screen came up
                                                // sent its release there, so the keys start afresh.
                                                initKeys();
                                                needsResume = false;
                                        }
                                }
                                if (!paused) {
                                        now = System.currentTimeMillis();
                                        // Catch-up loop: every tick that has come due runs in this
                                        // pass. Example: with tickDelay 100 and nextTick 250 ms in
                                        // the past, three updates run here.
                                        if (now >= nextTick && tickEnabled)
                                                while (now >= nextTick) {
                                                        nextTick += tickDelay;
                                                        updateState();
                                                }
                                        // Same catch-up for message steps, spaced messageDelay
                                        // apart.
                                        if (now >= messageUntil && messageShown)
                                                while (now >= messageUntil) {
                                                        messageUntil += messageDelay;
                                                        updateMessage();
                                                }
                                }
                                // repaint only queues a paint. callSerially runs the next pass
                                // after that paint is done.
                                repaint();
                                midlet.display.callSerially(this);
                        }
                }
                /**
                 * Records when the timers stopped. run then fires nothing until resumeTimers
                 * clears paused.
                 */
                public final void pauseTimers() {
                        pauseStart = System.currentTimeMillis();
                        paused = true;
                }
                /**
                 * Moves both deadlines forward by the pause length, so nothing fires early. A tick
                 * that was due 300 ms after a 5-second pause began is still due 300 ms after the
                 * resume. The cast to int holds pauses of up to about 24.8 days.
                 */
                public final void resumeTimers() {
                        int pauseDuration = (int) (System.currentTimeMillis() - pauseStart);
                        nextTick += pauseDuration;
                        messageUntil += pauseDuration;
                        paused = false;
                }
                /**
                 * Takes the top deck card into flight for the current player and starts the phase
                 * 3 to 5 animation. Each landing calls it again while drawCount is above 0. When
                 * the deck runs out, the pile under its top card becomes the new deck.
                 */
                public final void drawCard() {
                        deckPos--;
                        if (deckPos < 0) {
                                deckPos = 0;
                                // Only the top pile card is left. With a playable card in hand the
                                // player is told to play; otherwise the player stands. In both
                                // cases drawCount is left as it was.
                                if (pileSize <= 1) {
                                        if (playableCount > 0) {
                                                showMessage("Do\u0161li karty, vynes!");
                                                return;
                                        } else {
                                                stand();
                                                return;
                                        }
                                }
                                // The pile (except its top card) goes back into the deck.
                                for (int index = 0; index < pileSize - 1; index++) {
                                        // Pile cards go in from just below the top down to the
                                        // bottom. Example with pileSize 5: deck[0..3] get pile[3],
                                        // pile[2], pile[1] and pile[0], deckPos ends at 4 and is
                                        // then moved to 3, so the old bottom card pile[0] is drawn
                                        // next.
                                        deck[deckPos] = pileCards[pileSize - 2 - index];
                                        deckPos++;
                                }
                                pileCards[0] = pileCards[pileSize - 1];
                                pileSize = 1;
                                deckPos--;
                        }
                        // The flight starts at the top of the deck stack, which paint places 2
                        // pixels further out per 8 cards. For example, deckPos 20 starts at 4, 4.
                        if (animationsOn) {
                                moveX = deckPos / 8 * 2;
                                moveY = moveX;
                        } else {
                                moveX = 0;
                                moveY = 0;
                        }
                        drawnCard = deck[deckPos];
                        drawCount--;
                        nextTick = System.currentTimeMillis();
                        // tickDelay makes the phase 3 close-up take about 500 ms. Example: a hand
                        // of 4 on a 128-wide screen shrinks its spacing from 32 to 24, which is 8
                        // steps of 500 / 8 = 62 ms.
                        if (animationsOn) {
                                if (spacing(handSizes[currentPlayer]) != spacing(handSizes[currentPlayer] + 1))
                                        tickDelay = 500 / (spacing(handSizes[currentPlayer]) - spacing(handSizes[currentPlayer] + 1));
                                else
                                        tickDelay = 1;
                        } else
                                tickDelay = 1;
                        tickEnabled = true;
                        // The cursor sits on the last card while drawing, so paint lays the hand
                        // out the same way it will look after the card arrives.
                        selectedCard = handSizes[currentPlayer] - 1;
                        phase = 3;
                }
                /**
                 * Draws one sheet region. It crops the destination rectangle to the given clip
                 * area, sets the Graphics clip to what is left, and draws the whole sheet shifted
                 * so the region's corner lands at the destination. Example: region 30, 60 at 10,
                 * 98 draws the sheet at -20, 38 with clip 10, 98, 30 by 30. Nothing is drawn when
                 * the crop is empty, and the clip stays changed afterwards.
                 */
                public final void drawSprite(Graphics graphics, Image image, int spriteX, int spriteY, int spriteWidth, int spriteHeight, int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight) {
                        int originalX = destX;
                        int originalY = destY;
                        if (destX < clipX) {
                                spriteWidth -= clipX - destX;
                                destX = clipX;
                        }
                        if (destX + spriteWidth > clipX + clipWidth)
                                spriteWidth -= destX + spriteWidth - clipX - clipWidth;
                        if (destY < clipY) {
                                spriteHeight -= clipY - destY;
                                destY = clipY;
                        }
                        if (destY + spriteHeight > clipY + clipHeight)
                                spriteHeight -= destY + spriteHeight - clipY - clipHeight;
                        if (spriteWidth > 0 && spriteHeight > 0) {
                                graphics.setClip(destX, destY, spriteWidth, spriteHeight);
                                graphics.drawImage(image, originalX - spriteX, originalY - spriteY, Graphics.LEFT | Graphics.TOP);
                        }
                }
                /**
                 * Starts a game with the seats as they are set. State 4 shows the deck being laid,
                 * the deck is shuffled with no repeats, and its last card is kept back as the
                 * first pile card. deckPos 31 leaves 31 cards to deal from.
                 */
                public final void newGame() {
                        state = 4;
                        tickDelay = 100;
                        if (!animationsOn)
                                tickDelay = 1;
                        nextTick = System.currentTimeMillis();
                        tickEnabled = true;
                        phase = 0;
                        if (!fullSize)
                                shownCount = 3;
                        else
                                shownCount = 0;
                        cardStepX = initialX;
                        cardStepY = initialY;
                        deckPos = 0;
                        while (deckPos < 32) {
                                boolean unique = false;
                                int card = 0;
                                // nextInt() & 31 keeps the low five bits, giving 0 to 31. Any
                                // value already placed is redrawn, so the deck holds each card
                                // exactly once.
                                while (!unique) {
                                        card = random.nextInt() & 31;
                                        unique = true;
                                        for (int index = 0; index < deckPos; index++)
                                                if (card == deck[index])
                                                        unique = false;
                                }
                                deck[deckPos] = card;
                                deckPos++;
                        }
                        // A seven or an ace turned up first binds the first player, with
                        // pendingDraws at 1.
                        if (deck[31] % 8 == 0 || deck[31] % 8 == 7)
                                pendingDraws = 1;
                        else
                                pendingDraws = 0;
                        pileSize = 0;
                        pileCards[0] = deck[31];
                        deckPos = 31;
                }
                /**
                 * Switches to the main menu and loads the sheet. serviceRepaints first shows the
                 * loading text, and the intro images are dropped and collected before the load to
                 * free memory. A failed load leaves sprites null with the loading text up. With
                 * ticks off, paint arms the single menuReady tick once the sheet is drawn.
                 */
                public final void loadCardImages() {
                        state = 2;
                        sprites = null;
                        serviceRepaints();
                        introImage = null;
                        logoOne = null;
                        logoTwo = null;
                        System.gc();
                        try { sprites = Image.createImage("/all.png"); } catch (Exception exception) {}
                        tickEnabled = false;
                }
                /**
                 * Works out how many cards the current player draws and starts the first one.
                 * Under a binding seven it is 2 per stacked seven, and the sevens' effect ends;
                 * otherwise it is 1. Example: two sevens played in a row leave pendingDraws at 2,
                 * so 4 cards are drawn.
                 */
                public final void drawPenalty() {
                        drawCount = 0;
                        if (pileCards[pileSize - 1] % 8 == 0 && pendingDraws != 0) {
                                drawCount = pendingDraws * 2;
                                pendingDraws = 0;
                        } else
                                drawCount = 1;
                        if (isAiTurn)
                                showMessage(playerNames[currentPlayer] + " l\u00edz\u00e1 " + drawCount + " " + cardNoun());
                        else
                                showMessage("L\u00edz\u00e1\u0161 " + drawCount + " " + cardNoun());
                        drawCard();
                }
                /**
                 * Picks the noun form by drawCount: one form for 1, one for 2 to 4, and one for 0
                 * and for 5 or more.
                 */
                public final String cardNoun() {
                        if (drawCount == 1)
                                return "kartu";
                        if (drawCount > 1 && drawCount < 5)
                                return "karty";
                        return "karet";
                }
                /**
                 * Puts the selected card at pileCards[pileSize], the slot above the top, and
                 * starts phases 6 and 7, which fly it from its hand position to the pile. pileSize
                 * and the hand change only when it lands. It reads selectedCard for the card.
                 */
                public final void playCard(int cardIndex) {
                        nextTick = System.currentTimeMillis();
                        tickEnabled = true;
                        tickDelay = 5;
                        phase = 6;
                        moveX = selectedCard * cardStepX;
                        pileCards[pileSize] = hands[currentPlayer][selectedCard];
                        // Sevens stack, each one adding 1, while an ace sets the count to exactly
                        // 1, so aces never add up.
                        if (pileCards[pileSize] % 8 == 0)
                                pendingDraws++;
                        if (pileCards[pileSize] % 8 == 7)
                                pendingDraws = 1;
                        moveY = screenHeight - 30;
                        if (moveY > 98)
                                moveY = 98;
                        // Screens at least 96 high put the pile 94 to 98 across, with up to 4
                        // pixels of jitter. Shorter screens use the top right corner.
                        if (screenHeight >= 96) {
                                pileCardY[pileSize] = Math.abs(random.nextInt()) % 5;
                                pileCardX[pileSize] = 94 + Math.abs(random.nextInt()) % 5;
                        } else {
                                pileCardX[pileSize] = screenWidth - 30;
                                pileCardY[pileSize] = 0;
                        }
                }
                /**
                 * Linear search of the list collectPlayable built for this turn, so it is only
                 * valid for the current player.
                 */
                public final boolean isPlayable(int card) {
                        boolean canPlay = false;
                        for (int index = 0; index < playableCount; index++)
                                if (playable[index] == card)
                                        canPlay = true;
                        return canPlay;
                }
                /**
                 * playable has 32 slots, one per card in the game, so a hand cannot overfill it.
                 */
                public final void addPlayable(int card) {
                        playable[playableCount] = card;
                        playableCount++;
                }
                /**
                 * Applies the matching rules to the current hand against the top pile card. Under
                 * a svrsek, cards of chosenSuit or another svrsek match. Under a binding seven or
                 * ace, only the same value matches. Otherwise the same value, the same suit, or
                 * any svrsek matches. Example: top card 11 (suit 1, value 3) with no effect
                 * accepts 8 to 15, 3, 19, 27, and the svreks 5, 13, 21 and 29.
                 */
                public final void collectPlayable() {
                        int topCard = pileCards[pileSize - 1];
                        int topValue = topCard % 8;
                        int topSuit = topCard / 8;
                        playableCount = 0;
                        for (int index = 0; index < handSizes[currentPlayer]; index++) {
                                int card = hands[currentPlayer][index];
                                int cardValue = card % 8;
                                int cardSuitValue = card / 8;
                                if (topValue == 5) {
                                        if (cardSuitValue == chosenSuit || cardValue == 5)
                                                addPlayable(card);
                                } else if ((topValue == 7 || topValue == 0) && pendingDraws > 0) {
                                        if (topValue == cardValue)
                                                addPlayable(card);
                                } else if (topValue == cardValue || topSuit == cardSuitValue || cardValue == 5)
                                        addPlayable(card);
                        }
                }
                /**
                 * Step between n cards spread over min(screenWidth - 30, 98) pixels, divided by n
                 * - 1. Examples on a 128-wide screen: 4 cards give 32, 5 give 24 and 8 give 14. 0
                 * or 1 card gives 0.
                 */
                public final int spacing(int cardCount) {
                        if (cardCount > 1) {
                                int deltaWidth = screenWidth - 30;
                                if (deltaWidth > 98)
                                        deltaWidth = 98;
                                return deltaWidth / (cardCount - 1);
                        }
                        return 0;
                }
                /**
                 * Passes the turn to the next seat, in order 0 to 5, that is not empty and still
                 * holds cards. It then builds that seat's playable list and sets up either a human
                 * wait with ticks off, or a computer turn. The search relies on at least one seat
                 * still holding cards.
                 */
                public final void nextPlayer() {
                        currentPlayer++;
                        if (currentPlayer >= 6)
                                currentPlayer = 0;
                        while (playerType[currentPlayer] == 0 || handSizes[currentPlayer] == 0) {
                                currentPlayer++;
                                if (currentPlayer >= 6)
                                        currentPlayer = 0;
                        }
                        collectPlayable();
                        // With several humans still playing, the hand starts hidden and the
                        // message names whose turn it is. The first key press only reveals the
                        // hand.
                        if (playerType[currentPlayer] == 1) {
                                isAiTurn = false;
                                updateMultiplayer();
                                if (multiPlayer) {
                                        handHidden = true;
                                        phase = 2;
                                        showMessage("Hraje " + playerNames[currentPlayer]);
                                        tickEnabled = false;
                                } else {
                                        showMessage("Hraje\u0161");
                                        tickEnabled = false;
                                        phase = 2;
                                }
                        } else {
                                isAiTurn = true;
                                // chooseAiCard depends on the playable list that collectPlayable
                                // built just above.
                                chooseAiCard();
                                showMessage("Hraje " + playerNames[currentPlayer]);
                                tickEnabled = true;
                                tickDelay = 350;
                                if (!animationsOn)
                                        tickDelay = 1;
                                // The first computer step comes 700 ms on; later steps come every
                                // tickDelay.
                                nextTick = System.currentTimeMillis() + 700;
                                phase = 2;
                        }
                        // The cursor starts on the first card, and cardStepX spreads the new hand.
                        selectedCard = 0;
                        cardStepX = spacing(handSizes[currentPlayer]);
                }
                /**
                 * Gives every non-empty seat four cards from the top of the deck, seat by seat.
                 * With three seats, deckPos goes from 31 down to 19.
                 */
                public final void dealCards() {
                        for (int playerIndex = 0; playerIndex < 6; playerIndex++)
                                if (playerType[playerIndex] != 0) {
                                        handSizes[playerIndex] = 4;
                                        for (int cardIndex = 0; cardIndex < 4; cardIndex++) {
                                                deckPos--;
                                                hands[playerIndex][cardIndex] = deck[deckPos];
                                        }
                                }
                }
                /**
                 * Counts human seats that still hold cards. More than one turns on hidden hands in
                 * nextPlayer.
                 */
                public final void updateMultiplayer() {
                        int activePlayers = 0;
                        for (int index = 0; index < 6; index++)
                                if (playerType[index] == 1 && handSizes[index] != 0)
                                        activePlayers++;
                        if (activePlayers > 1)
                                multiPlayer = true;
                        else
                                multiPlayer = false;
                }
                public final int countPlayers() {
                        int totalPlayers = 0;
                        for (int index = 0; index < 6; index++)
                                if (playerType[index] != 0)
                                        totalPlayers++;
                        return totalPlayers;
                }
                /**
                 * Seats still in the round. Together with countPlayers it tells how many have
                 * already gone out.
                 */
                public final int countActivePlayers() {
                        int activePlayers = 0;
                        for (int index = 0; index < 6; index++)
                                if (playerType[index] != 0 && handSizes[index] != 0)
                                        activePlayers++;
                        return activePlayers;
                }
                /**
                 * Called when the current player's hand is empty. The first to finish gets the win
                 * message, and later ones get their place, countPlayers() minus
                 * countActivePlayers(). Example with 4 seats: the first out leaves 3 active, and 4
                 * = 3 + 1 is a win. The second out leaves 2 active, for place 2.
                 */
                public final void endRound() {
                        nextTick = System.currentTimeMillis() + 3000;
                        tickEnabled = true;
                        phase = 10;
                        if (countPlayers() == countActivePlayers() + 1)
                                showMessage("Zv\u00edt\u011bzil " + playerNames[currentPlayer]);
                        else
                                showMessage(playerNames[currentPlayer] + " je " + (countPlayers() - countActivePlayers()) + ".");
                }
                /**
                 * Counts the non-svrsek cards in hand of this card's suit, the card itself
                 * included, so the result is at least 1. A svrsek counts as 1.
                 */
                public final int countSameSuit(int cardIndex) {
                        int suit = hands[currentPlayer][cardIndex] / 8;
                        int value = hands[currentPlayer][cardIndex] % 8;
                        int matchingCards = 0;
                        if (value == 5)
                                return 1;
                        for (int index = 0; index < handSizes[currentPlayer]; index++)
                                if (hands[currentPlayer][index] % 8 != 5 && hands[currentPlayer][index] / 8 == suit)
                                        matchingCards++;
                        return matchingCards;
                }
                /**
                 * Priority for the computer: base 4 for a seven, 3 for an ace, 2 for plain cards
                 * and 1 for a svrsek, times countSameSuit. Example: a seven with two more cards of
                 * its suit in hand scores 4 * 3 = 12. Every playable card scores at least 1.
                 */
                public final int cardScore(int cardIndex) {
                        int baseScore = 0;
                        int value = hands[currentPlayer][cardIndex] % 8;
                        if (value == 0)
                                baseScore = 4;
                        else if (value == 7)
                                baseScore = 3;
                        else if (value == 5)
                                baseScore = 1;
                        else
                                baseScore = 2;
                        return baseScore * countSameSuit(cardIndex);
                }
                /**
                 * Sets aiChoice to the highest-scoring playable card, keeping the first one on
                 * ties because the test is strict. Since every playable card scores above 0, the
                 * computer only draws or stands when nothing matches.
                 */
                public final void chooseAiCard() {
                        // The fallback is to draw. Under an ace that still binds (pendingDraws
                        // above 0) it is to stand, since drawing is not allowed there.
                        if (pileCards[pileSize - 1] % 8 == 7) {
                                if (pendingDraws == 0)
                                        aiChoice = -1;
                                else
                                        aiChoice = -2;
                        } else
                                aiChoice = -1;
                        int bestScore = 0;
                        for (int index = 0; index < handSizes[currentPlayer]; index++)
                                if (isPlayable(hands[currentPlayer][index]) && cardScore(index) > bestScore) {
                                        bestScore = cardScore(index);
                                        aiChoice = index;
                                }
                }
                /**
                 * Picks the suit most common among the hand's non-svrsek cards, taking the lowest
                 * suit on ties. It runs before playCard, while the svrsek being played is still in
                 * hand, but that card is not counted. With only svreks left every count is 0, and
                 * suit 0 wins.
                 */
                public final void chooseAiSuit() {
                        int[] suitCounts = { 0, 0, 0, 0 };
                        aiSuit = -1;
                        int bestCount = -1;
                        for (int index = 0; index < handSizes[currentPlayer]; index++)
                                if (hands[currentPlayer][index] % 8 != 5)
                                        suitCounts[hands[currentPlayer][index] / 8]++;
                        for (int index = 0; index < 4; index++)
                                if (suitCounts[index] > bestCount) {
                                        bestCount = suitCounts[index];
                                        aiSuit = index;
                                }
                }
                /**
                 * Message for a cursor move. A card's name is shown only if cardNamesOn is set;
                 * the deck and the pile get fixed texts.
                 */
                public final void showHint() {
                        if (selectedCard >= 0) {
                                if (cardNamesOn)
                                        showMessage(cardNames[hands[currentPlayer][selectedCard]]);
                        } else if (selectedCard == -1)
                                showMessage("L\u00edznout si");
                        else if (selectedCard == -2)
                                showMessage("St\u00e1t");
                }
                // Maps UP, DOWN, LEFT, RIGHT and FIRE to key codes, preferring codes other than the digit keys
                public final void initKeys() {
                        for (int index = 0; index != 5; index++)
                                keyDown[index] = false;
                        for (int index = 0; index != 10; index++)
                                digitDown[index] = false;
                        for (int keyIndex = 0; keyIndex != 5; keyIndex++) {
                                boolean found = false;
                                int action;
                                if (keyIndex == 0)
                                        action = UP;
                                else if (keyIndex == 1)
                                        action = DOWN;
                                else if (keyIndex == 2)
                                        action = LEFT;
                                else if (keyIndex == 3)
                                        action = RIGHT;
                                else
                                        action = FIRE;
                                // getKeyCode gives the device's code for the action, which on some
                                // devices is a digit key.
                                keyCodes[keyIndex] = getKeyCode(action);
                                // The keys '0' to '9' are already read through digitDown in
                                // handleKey, so another code for the same action is looked for.
                                if (keyCodes[keyIndex] >= KEY_NUM0 && keyCodes[keyIndex] <= KEY_NUM9) {
                                        // Scan order: negative codes -1 to -255, then 1 to 47,
                                        // then 58 to 255. The first code whose getGameAction
                                        // matches is kept. getGameAction throws
                                        // IllegalArgumentException for codes the device does not
                                        // know, and those codes are skipped. With no match, the
                                        // digit code stays.
                                        for (int keyCode = -1; keyCode != -256; keyCode--) {
                                                try {
                                                        if (getGameAction(keyCode) == action) {
                                                                keyCodes[keyIndex] = keyCode;
                                                                found = true;
                                                                break;
                                                        }
                                                } catch (Exception exception) {}
                                        }
                                        if (!found) {
                                                for (int keyCode = 1; keyCode != KEY_NUM0; keyCode++) {
                                                        try {
                                                                if (getGameAction(keyCode) == action) {
                                                                        keyCodes[keyIndex] = keyCode;
                                                                        found = true;
                                                                        break;
                                                                }
                                                        } catch (Exception exception) {}
                                                }
                                                if (!found)
                                                        for (int keyCode = KEY_NUM9 + 1; keyCode != 256; keyCode++) {
                                                                try {
                                                                        if (getGameAction(keyCode) == action) {
                                                                                keyCodes[keyIndex] = keyCode;
                                                                                break;
                                                                        }
                                                                } catch (Exception exception) {}
                                                        }
                                        }
                                }
                        }
                }
                /**
                 * Marks the key as held in keyDown (first matching slot only) and/or in digitDown,
                 * then lets handleKey act on the flags. handleKey reads every held flag, so a key
                 * still held from before counts together with the new one.
                 */
                public final void keyPressed(int keyCode) {
                        for (int index = 0; index != 5; index++)
                                if (keyCodes[index] == keyCode) {
                                        keyDown[index] = true;
                                        break;
                                }
                        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                                digitDown[keyCode - KEY_NUM0] = true;
                        handleKey(keyCode);
                }
                /**
                 * Only clears flags. Releases never trigger actions.
                 */
                public final void keyReleased(int keyCode) {
                        for (int index = 0; index != 5; index++)
                                if (keyCodes[index] == keyCode) {
                                        keyDown[index] = false;
                                        break;
                                }
                        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                                digitDown[keyCode - KEY_NUM0] = false;
                }
                /**
                 * Applies a key press to the current screen. It reads the keyDown and digitDown
                 * flags rather than keyCode, so direction keys and digits 2, 4, 6, 8 and 5 act
                 * alike, with 0 pausing the table. Checks run in order and the state can change on
                 * the way, so later blocks see the new state.
                 */
                public final void handleKey(int keyCode) {
                        // Typing 1, 3, 1, 9 in the main menu shows the version screen
                        if (state == 2) {
                                // The sequence is read from digitDown, so it needs the four digits
                                // pressed one after another. Any other key in between starts it
                                // over. It is checked before menuReady and is accepted on the
                                // loading screen as well.
                                if (digitDown[1] && cheatIndex == 0)
                                        cheatIndex++;
                                else if (digitDown[3] && cheatIndex == 1)
                                        cheatIndex++;
                                else if (digitDown[1] && cheatIndex == 2)
                                        cheatIndex++;
                                else if (digitDown[9] && cheatIndex == 3) {
                                        // The version screen stays up for 3 seconds, then
                                        // updateState returns to the menu.
                                        state = 1319;
                                        tickEnabled = true;
                                        nextTick = System.currentTimeMillis() + 3000;
                                        cheatIndex = 0;
                                } else
                                        cheatIndex = 0;
                        }
                        // Any key during the intro jumps to loading. State is 2 afterwards, but
                        // with menuReady still false the menu block below ignores this same key.
                        if (state == 8)
                                loadCardImages();
                        if (state == 7)
                                loadCardImages();
                        if (state == 6)
                                loadCardImages();
                        else if (state == 0)
                                loadCardImages();
                        else if (state == 1)
                                loadCardImages();
                        else if (state == 13) {
                                // FIRE toggles the flag on the row, or on the last row saves and
                                // returns to the main menu. Toggling alone saves nothing.
                                if (keyDown[4] || digitDown[5]) {
                                        if (menuIndex == 0)
                                                animationsOn = !animationsOn;
                                        else if (menuIndex == 1)
                                                cardNamesOn = !cardNamesOn;
                                        else if (menuIndex == 2) {
                                                // Saving the flags rewrites the whole store, seat
                                                // types and names included.
                                                midlet.ulozNastaveni();
                                                menuIndex = 0;
                                                state = 2;
                                        }
                                } else if (keyDown[0] || digitDown[2] || keyDown[2] || digitDown[4]) {
                                        menuIndex--;
                                        if (menuIndex == -1)
                                                menuIndex = 2;
                                } else if (keyDown[1] || digitDown[8] || keyDown[3] || digitDown[6]) {
                                        menuIndex++;
                                        if (menuIndex == 3)
                                                menuIndex = 0;
                                }
                        } else if (state == 2) {
                                // The menu ignores keys until menuReady is set by the tick that
                                // paint arms after loading.
                                if (menuReady) {
                                        // FIRE: 0 starts a new game with the current seats and
                                        // names, 1 opens seat setup with the cursor on seat 0, 2
                                        // opens settings, and 3 shows the exit screen for 3
                                        // seconds.
                                        if (keyDown[4] || digitDown[5]) {
                                                if (menuIndex == 0)
                                                        newGame();
                                                else if (menuIndex == 1) {
                                                        state = 3;
                                                        menuIndex = 0;
                                                } else if (menuIndex == 2) {
                                                        menuIndex = 0;
                                                        state = 13;
                                                } else if (menuIndex == 3) {
                                                        state = 333;
                                                        tickEnabled = true;
                                                        nextTick = System.currentTimeMillis() + 3000;
                                                }
                                        } else if (keyDown[0] || digitDown[2] || keyDown[2] || digitDown[4]) {
                                                // Menu cursor wraps around: up from 0 goes to 3 and
                                                // down from 3 goes to 0.
                                                menuIndex--;
                                                if (menuIndex == -1)
                                                        menuIndex = 3;
                                        } else if (keyDown[1] || digitDown[8] || keyDown[3] || digitDown[6]) {
                                                menuIndex++;
                                                if (menuIndex == 4)
                                                        menuIndex = 0;
                                        }
                                }
                        } else if (state == 3) {
                                // Up and down move by a row of two seats, left and right by one.
                                // Moving up from the top row, or left from seat 0, reaches the
                                // start row -1. Down from the bottom row stays put, and right
                                // stops at seat 5. Example: from seat 4, down gives 6, which is
                                // undone back to 4.
                                if (keyDown[0] || digitDown[2]) {
                                        menuIndex -= 2;
                                        if (menuIndex < -1)
                                                menuIndex = -1;
                                }
                                if (keyDown[1] || digitDown[8]) {
                                        menuIndex += 2;
                                        if (menuIndex > 5)
                                                menuIndex -= 2;
                                }
                                if (keyDown[2] || digitDown[4]) {
                                        menuIndex--;
                                        if (menuIndex < -1)
                                                menuIndex = -1;
                                }
                                if (keyDown[3] || digitDown[6]) {
                                        menuIndex++;
                                        if (menuIndex > 5)
                                                menuIndex = 5;
                                }
                                if (keyDown[4] || digitDown[5]) {
                                        // Start row: with fewer than two non-empty seats the alert
                                        // shows; otherwise name entry begins.
                                        if (menuIndex == -1) {
                                                if (countPlayers() < 2)
                                                        midlet.display.setCurrent(midlet.alert);
                                                else {
                                                        // -1, because setTBJmeno increments before it
                                                        // checks, so the walk starts at seat 0.
                                                        shownCount = -1;
                                                        midlet.setTBJmeno();
                                                }
                                        } else {
                                                // Cycles the seat type empty, human, computer, then
                                                // back to empty.
                                                playerType[menuIndex]++;
                                                if (playerType[menuIndex] > 2)
                                                        playerType[menuIndex] = 0;
                                        }
                                }
                        } else if (state == 5 && phase == 2 && !isAiTurn && !handHidden) {
                                if (keyDown[2] || digitDown[4]) {
                                        selectedCard--;
                                        if (selectedCard < -2)
                                                selectedCard = handSizes[currentPlayer] - 1;
                                        showHint();
                                }
                                if (keyDown[3] || digitDown[6]) {
                                        selectedCard++;
                                        if (selectedCard >= handSizes[currentPlayer])
                                                selectedCard = -2;
                                        showHint();
                                }
                                if (keyDown[4] || digitDown[5]) {
                                        if (selectedCard >= 0) {
                                                if (isPlayable(hands[currentPlayer][selectedCard]))
                                                        playCard(selectedCard);
                                                else
                                                        showMessage(taunts[Math.abs(random.nextInt()) % 8]);
                                        } else if (selectedCard == -2) {
                                                // Standing is accepted only under a binding ace, and
                                                // drawing is refused then. A binding ace therefore
                                                // leaves the choice of playing another ace or
                                                // standing.
                                                if (pileCards[pileSize - 1] % 8 == 7 && pendingDraws == 1)
                                                        stand();
                                                else
                                                        showMessage(taunts[Math.abs(random.nextInt()) % 8]);
                                        } else if (selectedCard == -1) {
                                                if (pileCards[pileSize - 1] % 8 == 7 && pendingDraws == 1)
                                                        showMessage("Nem\u016f\u017ee\u0161 l\u00edzat!");
                                                else
                                                        drawPenalty();
                                        }
                                }
                        } else if (state == 5 && phase == 9 && !isAiTurn && !handHidden) {
                                // Suit cursor wraps from 0 to 3 and back.
                                if (keyDown[2] || digitDown[4]) {
                                        chosenSuit--;
                                        if (chosenSuit < 0)
                                                chosenSuit = 3;
                                }
                                if (keyDown[3] || digitDown[6]) {
                                        chosenSuit++;
                                        if (chosenSuit > 3)
                                                chosenSuit = 0;
                                }
                                // Confirming the suit ends the turn, or ends the round if the
                                // svrsek was the last card.
                                if (keyDown[4] || digitDown[5])
                                        if (handSizes[currentPlayer] == 0)
                                                endRound();
                                        else
                                                nextPlayer();
                        } else if (state == 5 && phase == 2 && handHidden && !tickEnabled)
                                handHidden = false;
                        // Key 0 pauses the table: state 4 becomes 9 and state 5 becomes 10, so
                        // state - 5 finds the way back. The else-if keeps the same press from also
                        // reaching the pause menu.
                        if ((state == 4 || state == 5) && !paused) {
                                if (digitDown[0]) {
                                        pauseTimers();
                                        state += 5;
                                        menuIndex = 0;
                                }
                        } else if (state == 9 || state == 10) {
                                // FIRE on 0 resumes and moves the timers forward by the pause.
                                // FIRE on 1 goes to the main menu without resuming them, clearing
                                // paused directly. Any other key flips the cursor between the two
                                // options.
                                if (keyDown[4] || digitDown[5]) {
                                        if (menuIndex == 0) {
                                                state -= 5;
                                                resumeTimers();
                                        } else if (menuIndex == 1) {
                                                state = 2;
                                                menuIndex = 0;
                                                paused = false;
                                        }
                                } else if (menuIndex == 0)
                                        menuIndex = 1;
                                else
                                        menuIndex = 0;
                        }
                }
        }
}
