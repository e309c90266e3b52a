import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator without a window and drives it the way the emulator does:
 * keys and checks run on the event thread, between two passes of the game loop.
 */
final class Phone {
        // Indexes into keyCodes, as initKeys fills it from the game actions.
        static final int UP = 0;
        static final int DOWN = 1;
        static final int LEFT = 2;
        static final int RIGHT = 3;
        static final int FIRE = 4;

        final Prsi midlet;
        final Prsi.GameCanvas game;

        Phone(String... options) throws Exception {
                MIDlet before = MIDletBridge.getCurrentMIDlet();
                // The emulator keeps the last device, so each start names the default one; a
                // --resizableDevice among the options overrides it.
                String[] args = new String[options.length + 5];
                args[0] = "--device";
                args[1] = DeviceImpl.DEFAULT_LOCATION;
                System.arraycopy(options, 0, args, 2, options.length);
                args[options.length + 2] = "--appclassloader";
                args[options.length + 3] = "system";
                args[options.length + 4] = "Prsi";
                Headless.main(args);
                long end = System.currentTimeMillis() + 10000;
                MIDlet started = MIDletBridge.getCurrentMIDlet();
                while (started == before || !(started instanceof Prsi) || ((Prsi) started).game == null) {
                        if (System.currentTimeMillis() > end)
                                fail("the MIDlet did not start");
                        Thread.sleep(10);
                        started = MIDletBridge.getCurrentMIDlet();
                }
                midlet = (Prsi) started;
                game = midlet.game;
        }

        /** Skips the intro with a key and waits until the main menu takes keys. */
        Phone toMenu() throws Exception {
                key(FIRE);
                waitFor(() -> game.state == 2 && game.menuReady, 5000);
                return this;
        }

        void run(Runnable action) throws Exception {
                CountDownLatch done = new CountDownLatch(1);
                midlet.display.callSerially(() -> {
                        try {
                                action.run();
                        } finally {
                                done.countDown();
                        }
                });
                assertTrue("the event thread did not run the action", done.await(10, TimeUnit.SECONDS));
        }

        boolean check(BooleanSupplier condition) throws Exception {
                boolean[] result = new boolean[1];
                run(() -> result[0] = condition.getAsBoolean());
                return result[0];
        }

        void waitFor(BooleanSupplier condition, long millis) throws Exception {
                long end = System.currentTimeMillis() + millis;
                while (!check(condition)) {
                        if (System.currentTimeMillis() > end)
                                fail("timed out after " + millis + " ms in state " + game.state + ", phase " + game.phase);
                        Thread.sleep(5);
                }
        }

        void press(int keyCode) throws Exception {
                run(() -> {
                        game.keyPressed(keyCode);
                        game.keyReleased(keyCode);
                });
        }

        void key(int action) throws Exception {
                press(game.keyCodes[action]);
        }

        void digit(int digit) throws Exception {
                press('0' + digit);
        }

        /** Starts a new game from the main menu with these seat types. */
        void newGame(int... types) throws Exception {
                run(() -> {
                        game.playerType = types;
                        game.menuIndex = 0;
                });
                key(FIRE);
        }

        /** Waits until the seat in play is a human's and takes keys. */
        void waitForHumanTurn() throws Exception {
                waitFor(() -> game.state == 5 && game.phase == 2 && !game.isAiTurn && !game.tickEnabled, 20000);
        }
}
