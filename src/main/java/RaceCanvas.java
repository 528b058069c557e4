/*
 * Runs a small pseudo-3D racing game on a fixed 96×65 screen. startThread starts a worker thread
 * that loads resources and then ticks about every 100 ms: it drains keys queued by the UI thread,
 * advances menu or race logic, and redraws into an off-screen image that paint copies to the
 * display. screenState selects start-up, menu or game (0, 1, 2), and inside the game gameState
 * selects car choice, track preview, racing, results, standings, champion or game over, with
 * screen changes passing through a four-frame fade. Nearly all state is static and shared between
 * the UI and worker threads. Each frame projects ten road slices built from per-track segment
 * tables and draws cars onto them, and progress and best laps go to a record store on stop and are
 * read back at start-up.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RaceCanvas extends FullCanvas implements Runnable {
    
    /**
     * Only the first message is kept while one is showing. Progress restarts at 0, and
     * serviceRepaints makes the bar appear at once instead of at the next tick. While message is
     * non-null, handleKey drops every key.
     */
    void showMessage(String text) {
        if (message != null) {
            return;
        }
        message = text;
        progress = 0;
        repaint();
        serviceRepaints();        
    }
    
    /**
     * Does not repaint; the bar disappears on the next paint. Clearing the message also lets
     * handleKey process keys again.
     */
    void clearMessage() {
        message = null;
        progress = 0;
    }
    
    /**
     * Stored as a byte, which holds 0..100. The yield gives the UI thread a chance to paint during
     * long loading work on the worker thread.
     */
    void setProgress(int percent) {
        progress = (byte)percent;
        repaint();
        serviceRepaints();
        Thread.yield();
    }
    
    /**
     * The bar sits at the bottom of the 65-pixel screen: y = 65 - 8 - 1 = 56. At 50% the fill is
     * 91 * 50 / 100 = 45 pixels wide inside a 95-pixel frame.
     */
    void drawProgress(Graphics g) {
        if (message == null) {
            return;
        }
        int w = 91;
        int h = 8;
        int x = 0;
        int y = 65 - h - 1;
        int wp = progress * w / 100;
        g.setColor(0x808080);
        g.drawRect(x, y, w + 4, h + 4);
        g.setColor(0xC0C0C0);
        g.fillRect(x + 2, y + 2, wp, h);
    }
    
    /**
     * A non-null value makes paint draw the progress bar and makes handleKey ignore keys.
     */
    static String message = null;
    static byte progress = 0;   // from 0 to 100%
    
    /**
     * Set by the constructor and used by hideNotify to pause and by the main menu to quit.
     */
    static MainMidlet midlet;
    public RaceCanvas(MainMidlet instance) {
        midlet = instance;
    }
    
    void returnToMenu() {
        openMainMenu();
    }
    
    /**
     * Runs on the worker thread before any loading. It repaints every 100 ms until 5 seconds pass
     * or keyPressed clears showingSplash, then drops the image and asks for a garbage collection.
     */
    void showLogo() {
        splashImage = loadImage("logo_distributor");
        long splashStart = System.currentTimeMillis();
        try {
            do {
                repaint();
                serviceRepaints();
                Thread.yield();
                Thread.sleep(100);
            } while (System.currentTimeMillis() < splashStart + 5000 &&
                showingSplash);
        } catch (Exception ignored) {}
        showingSplash = false;
        splashImage = null;
        System.gc();
    }
    
    /**
     * Graphics of backImage. All screen drawing goes here, and paint copies backImage to the
     * display. directGraphics wraps the same buffer for polygon fills with ARGB colours.
     */
    static Graphics backBuffer;
    static DirectGraphics directGraphics;
    static Image backImage;
    static Image logoImage;
    
    /**
     * Set only at the end of initGraphics. Until then handleKey ignores keys, and startThread
     * starts the worker instead of opening the menu.
     */
    static boolean initialized = false;
    /**
     * onTick redraws only while this is true. tick sets it again right after updateScreen clears
     * it, so screens in state 1 or 2 redraw on every tick.
     */
    static boolean needsRepaint = true;
    /**
     * The run loop continues while this is non-null, and stopGame clears it to end the loop.
     */
    static Thread gameThread;

    static boolean showingSplash = true;
    static Image splashImage = null;

    /**
     * 0 is the start-up screen that shows the logo, 1 the menu and 2 the game. Changes normally go
     * through setPendingState and the fade.
     */
    static byte screenState = 0;
    
    /**
     * A second call after start-up only reopens the menu. The null check keeps a second worker
     * thread from being started.
     */
    void startThread() {
        if (initialized) {
            openMainMenu();
            return;
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    /**
     * Order matters: the splash comes first, then the loading message. The logo is drawn once into
     * the back buffer so paint shows it behind the progress bar until the first menu frame.
     * initialized is set last, so keys are ignored for the whole load.
     */
    void initGraphics() {
        showLogo();
        showMessage("Starting");
        logoImage = loadImage("logo");
        
        backImage = Image.createImage(96, 65);
        backBuffer = backImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(backBuffer);
        // The logo is needed only for this one draw, so the reference is dropped right after it to
        // free memory.
        backBuffer.drawImage(logoImage, 96 / 2, 65 / 2, Graphics.HCENTER | Graphics.VCENTER);
        logoImage = null;
        System.gc();
        
        // loadGame may call readGameState, which can rebuild a track or result screen. It
        // therefore runs before initialized is set.
        loadGame();
        initGame();
        
        initialized = true;
        setProgress(100);
        clearMessage();
    }
    
    /**
     * Clearing gameThread ends the run loop after its current tick. The state is saved at once on
     * the calling thread.
     */
    public void stopGame() {
        gameThread = null;
        saveGame();
    }
    
    /**
     * Every hide of the canvas pauses the midlet.
     */
    protected void hideNotify() {
        midlet.pauseApp();
    }

    void gcAndOpenMenu() {
        System.gc();
        openMainMenu();
    }
    
    /**
     * A request for the current state does nothing.
     */
    void setScreenState(byte state) {
        if (screenState == state) {
            return;
        }
        screenState = state;
    }
    
    public void requestRepaint() {
        needsRepaint = true;
    }
    
    /**
     * Checks run in priority order: the splash, then "Please wait" while images are reloaded, then
     * nothing before initialization unless the state is 0. State 0 is allowed so the start-up logo
     * and progress bar show. Exceptions are swallowed so a failed draw does not break painting.
     */
    public void paint(Graphics g) {
        if (showingSplash) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 96, 65);
            if (splashImage != null) {
                g.drawImage(splashImage,
                    96 / 2,
                    65 / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (paused) {
            drawPleaseWait(g);
            return;
        }
        if (!initialized && screenState != 0) {
            return;
        }
        if (backBuffer == null) {
            return;
        }
        try {
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // drawPanel draws straight onto the display Graphics on top of the copied back image.
            // It does so only in the menu and only when the help text is open.
            if (screenState == 1) {
                drawPanel(g);
            }
            if (message != null) {
                drawProgress(g);
            }
        } catch (Exception e) {}
    }
    
    /**
     * Draws the current screen into the back buffer. Exceptions are dropped so one bad frame does
     * not stop the game loop.
     */
    void updateScreen() {
        try {
            if (screenState == 1) {
                drawMenu();
            } else if (screenState == 2) {
                drawScreen();
            }
        } catch (Exception ignored) {}
        needsRepaint = false;
    }
    
    /**
     * Draws into the back buffer and pushes it to the display synchronously. requestRepaint keeps
     * the next tick redrawing too.
     */
    void tick() {
        updateScreen();
        repaint();
        serviceRepaints();
        requestRepaint();
    }
    
    // action codes for the soft keys and the diagonal number keys
    static final int ACTION_SOFT_LEFT = 65536;
    /**
     * These action codes start at 65536, above the Canvas game action constants, so they can share
     * switch statements with UP, DOWN, LEFT, RIGHT and FIRE.
     */
    static final int ACTION_SOFT_RIGHT = 65537;
    static final int ACTION_UP_LEFT = 65538;
    static final int ACTION_DOWN_LEFT = 65539;
    static final int ACTION_UP_RIGHT = 65540;
    static final int ACTION_DOWN_RIGHT = 65541;
    
    /**
     * Keys 1, 3, 7 and 9 are checked before getGameAction so they yield the diagonal actions. Any
     * other key gets its game action, or 0 when it has none. getGameAction may throw for an
     * invalid key code, and every caller catches that.
     */
    int mapKeyCode(int keyCode) {
        int action = 0;
        if (keyCode == KEY_NUM1) {
            action = ACTION_UP_LEFT;
        } else if (keyCode == KEY_NUM3) {
            action = ACTION_UP_RIGHT;
        } else if (keyCode == KEY_NUM7) {
            action = ACTION_DOWN_LEFT;
        } else if (keyCode == KEY_NUM9) {
            action = ACTION_DOWN_RIGHT;
        } else {
            action = getGameAction(keyCode);
        }
        return action;
    }
    
    // cheat codes typed on the number keys
    static final int[] keySequences[] = {
        {4, 2, 6, 2, 5, 6, 6, 7, 3, 7},
        {4, 2, 6, 2, 9, 4, 6, 6, 3, 7}
    };
    /**
     * One counter per sequence, holding the index of the next digit that sequence expects.
     */
    static int[] keySequenceProgress = new int[keySequences.length];
    /**
     * Held-key flags indexed by keySlotOf: 0 up, 1 down, 2 left, 3 right, 4 fire. keyPressed and
     * keyReleased set them on the UI thread, and playerControls reads them every tick.
     */
    static boolean[] keysDown = {false, false, false, false, false};
    /**
     * Filled by keyPressed on the UI thread and drained by processKeyQueue on the worker thread.
     * At most 16 keys wait, and further presses are dropped.
     */
    static int[] keyQueue = new int[16];
    static volatile int keyQueueSize = 0;
    /**
     * Also drives the animations: the menu cursor sway, the blinking icons, the highscore cycling
     * and the car-select rocking.
     */
    static int tickCounter = 0; // increments every game tick
    static boolean paused = false;
    static Random random = new Random();
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * State of the lazily laid-out help text. lines holds the finished lines, text and textPos are
     * the cursor into the source, and lineBuffer and wordBuffer are the line and word being built,
     * measured with font.
     */
    static Vector lines = null;
    static int scrollOffset, scrollMax, lineHeight;
    static boolean scrolling;
    static int textLength;
    static String text;
    static StringBuffer lineBuffer;
    static StringBuffer wordBuffer;
    static int lineWidth;
    static int textPos;
    static int spaceWidth;
    static boolean textDone;
    /**
     * messageMode tells finishText where to go when the help text closes: back to the race for
     * MESSAGE_GAME, otherwise to the menu.
     */
    final static int MESSAGE_SIMPLE = 0;
    final static int MESSAGE_GAME = 1;
    static int messageMode = MESSAGE_SIMPLE;
    
    Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * When invoked, shows the midlet's main screen.
     */
    CommandListener backListener = new CommandListener() {
        public void commandAction(Command command, Displayable displayable) {
            MainMidlet.instance.show(MainMidlet.instance.mainScreen);
        }
    };
    
    /**
     * Runs on the worker thread through processKeyQueue. Every key first feeds the sequence
     * matcher. Soft keys are then turned into action codes, and the action is routed by
     * screenState.
     */
    public void handleKey(int keyCode) {
        if (!initialized) {
            return;
        }
        if (message != null) {
            return;
        }
        // Each sequence advances on its expected digit and resets to 0 on any other key,
        // non-digits included. The mismatching digit is not retried as a first digit. Example:
        // after 4 2 6 2 both sequences are at 4; a 5 moves sequence 0 to 5 and resets sequence 1.
        for (int i = 0; i < keySequenceProgress.length; i ++) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                if (keyCode - KEY_NUM0 == keySequences[i][keySequenceProgress[i]]) {
                    keySequenceProgress[i]++;
                    if (keySequenceProgress[i] == keySequences[i].length) {
                        onKeySequence(i);
                        keySequenceProgress[i] = 0;
                    }
                } else {
                    keySequenceProgress[i] = 0;
                }
            } else {
                keySequenceProgress[i] = 0;
            }
        }
        try {
            int action;
            // Key codes -6 and -7 are taken as the left and right soft keys and handled before
            // mapKeyCode.
            if (keyCode == -6) {
                action = ACTION_SOFT_LEFT;
            } else if (keyCode == -7) {
                action = ACTION_SOFT_RIGHT;
            } else {
                action = mapKeyCode(keyCode);
            }
            // A key with no action is dropped here, after it has already been counted by the
            // sequence matcher.
            if (action == 0) {
                return;
            }
            // On the start-up screen any key opens the menu.
            if (screenState == 0) {
                gcAndOpenMenu();
            } else if (screenState == 1) {
                handleMenuKey(action);
            } else if (screenState == 2) {
                handleRaceKey(action);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Maps a key to its keysDown slot, or -1 for any other action, including the diagonal codes.
     */
    int keySlotOf(int keyCode) {
        try {
            switch (mapKeyCode(keyCode)) {
                case UP:
                    return 0;

                case LEFT:
                    return 2;

                case RIGHT:
                    return 3;

                case DOWN:
                    return 1;

                case FIRE:
                    return 4;
            }
        } catch (Exception ignored) {}
        return -1;
    }
    
    /**
     * Runs on the UI thread and only clears the held flag; releases are not queued.
     */
    public void keyReleased(int keyCode) {
        int action = keySlotOf(keyCode);
        if (action >= 0) {
            keysDown[action] = false;
        }
    }

    /**
     * Synchronized with the compaction block in processKeyQueue so an append cannot interleave
     * with the shift. When 16 keys are already waiting, the new one is lost.
     */
    synchronized void queueKey(int keyCode) {
        if (keyQueueSize >= keyQueue.length) {
            return;
        }
        keyQueue[keyQueueSize] = keyCode;
        keyQueueSize++;
    }
    
    /**
     * The loop rereads the volatile size, so keys queued while earlier ones are handled are
     * processed in the same pass. Afterwards the handled i entries are removed under the lock, and
     * any key added after the loop ended is shifted to the front. i is incremented before
     * handleKey, so a key whose handling throws still counts as consumed.
     */
    void processKeyQueue() {
        int i = 0;
        try {
            while (i < keyQueueSize) {
                handleKey(keyQueue[i++]);
            }
        } catch (Exception ignored) {}
        synchronized (this) {
            keyQueueSize -= i;
            System.arraycopy(keyQueue, i, keyQueue, 0, keyQueueSize);
        }
    }
    
    /**
     * The first key during the splash only ends the splash and is not queued. Otherwise the held
     * flag is set at once so steering reacts next tick, and the key is queued for the worker
     * thread.
     */
    public void keyPressed(int keyCode) {
        if (showingSplash) {
            showingSplash = false;
            return;
        }
        try {
            int action = keySlotOf(keyCode);
            if (action >= 0) {
                keysDown[action] = true;
            }
            queueKey(keyCode);
        } catch (Exception ignored) {}
    }
    
    /**
     * Initialization runs on this thread before the loop. The inner loop polls the clock about
     * every 11 ms and ticks once more than 100 ms have passed; lastTime starts at 0, so the first
     * tick is immediate. An exception from a tick is swallowed and the loop goes on.
     */
    public void run() {
        initGraphics();
        long lastTime = 0;
        while (gameThread != null) {
            try {
                while (true) {
                    Thread.sleep(1);
                    long now = System.currentTimeMillis();
                    if (now > lastTime + 100L) {
                        lastTime = now;
                        onTick();
                        break;
                    }
                    Thread.sleep(10);
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Order per tick: count, handle queued keys, update logic, then redraw.
     */
    void onTick() {
        tickCounter++;
        
        processKeyQueue();
        
        // The start-up screen opens the menu on its own once tickCounter passes 40, about four
        // seconds after loading ends.
        if (screenState == 0) {
            if (tickCounter > 40) {
                gcAndOpenMenu();
            }
        } else if (screenState == 1 || screenState == 2) {
            if (screenState == 2) {
                updateScreenState();
            } else if (screenState == 1) {
                updateMenu();
            }
            if (needsRepaint) {
                tick();
            }
        }
        
        // Repaints every tick even when updateScreen did not run, so the back image and any
        // progress bar stay on the display.
        repaint();
        serviceRepaints();
    }
    
    void saveGame() {
        saveGameState();
    }
    
    void loadGame() {
        loadSave();
    }
    
    /**
     * Makes paint show "Please wait" and forces that frame out before slow image loading starts.
     * It is used by loadImagesForState and getDarkImage, which can run in the middle of drawing a
     * frame.
     */
    void pauseRendering() {
        paused = true;
        repaint();
        serviceRepaints();
        try {
            Thread.yield();
            Thread.sleep(1);
        } catch (Exception ignored) {}
    }
    
    void resumeRendering() {
        paused = false;
        repaint();
        serviceRepaints();
    }
    
    void drawPleaseWait(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawOutlinedText(g, "Please wait", 96/2, 65/2, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0x000000); 
    }
    
    /**
     * Empty: the sound number and loop flag are ignored, so every playSound call in this class has
     * no effect.
     */
    void playSound(int sound, boolean loop) {
        
    }
    
    void stopSound() {
        
    }
    
    /**
     * Masking the sign bit gives a non-negative value, so the result lies in [0, max). max of 0 or
     * less returns 0.
     */
    int randomInt(int max) {
        if (max <= 0) {
            return 0;
        }
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }
    
    /**
     * The remainder keeps the sign of nextInt, so the result lies in (-half, half); half 3 gives
     * -2..2. half of 0 or less returns 0.
     */
    int randomSigned(int half) {
        if (half <= 0) {
            return 0;
        }
        return random.nextInt() % half;
    }
    
    /**
     * Loads /res/<name>.png. Any failure returns null, so every getter built on this may hand back
     * null.
     */
    Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }
    
    void drawShadowText(Graphics g, String str, int x, int y, int anchor,
            int foreColor, int shadowColor) {
        // The shadow is drawn first, one pixel down and right, so the main text covers it.
        g.setColor(shadowColor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(foreColor);
        g.drawString(str, x, y, anchor);
    }
    
    void drawOutlinedText(Graphics g, String str, int x, int y, int anchor,
            int foreColor, int outlineColor) {
        // Eight copies in the outline colour at every one-pixel neighbour, then the text itself on
        // top: nine drawString calls in all.
        g.setColor(outlineColor);
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                if (ox == 0 && oy == 0) {
                    continue;
                }
                g.drawString(str, x + ox, y + oy, anchor);
            }
        }
        g.setColor(foreColor);
        g.drawString(str, x, y, anchor);
    }
    
    void drawSprite(Image image, int destX, int destY,
            int srcX, int srcY, int width, int height) {
        // Always targets the back buffer.
        drawSpriteClipped(backBuffer, image, destX, destY, srcX, srcY, width, height);
    }
    
    void drawSpriteClipped(Graphics g, Image image, int destX, int destY,
            int srcX, int srcY, int width, int height) {
        // Only sprites that start right of or below the screen are skipped. The clip limits
        // drawing to the destination rectangle, and the sheet is shifted by the source offset so
        // only that part shows. Example: dest x 20 with src x 14 draws the sheet at x 6, and
        // columns 14..20 land on 20..26. The clip is then reset to the full screen, so any clip
        // the caller set is lost.
        if (destX >= 96 || destY >= 65) {
            return;
        }
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 96, 65);
    }
    
    /**
     * Glyph order in the font sheet, laid out in rows of ten 7×7 cells.
     */
    static final String font_chars = "abcdefghijklmnopqrstuvwxyz.:/?0123456789";
    static Image fontImage;
    
    static Image darkImage;
    
    void drawChar(char c, int destX, int destY) {
        // Example: 'K' lowers to 'k' at index 10, which is sheet cell (0, 7); '0' at index 30
        // starts the fourth row. Characters not listed, such as space, draw nothing.
        int charIndex = font_chars.indexOf(Character.toLowerCase(c));
        if (charIndex < 0) {
            return;
        }
        int sheetX = (charIndex % 10) * 7;
        int sheetY = (charIndex / 10) * 7;
        drawSprite(fontImage, destX, destY,
                sheetX, sheetY, 7, 7);
    }
    
    // align: negative = left, 0 = centered, positive = right
    void drawText(String str, int destX, int destY, int align) {
        // A null string draws nothing. Each character advances 6 pixels while cells are 7 wide, so
        // neighbours overlap by one column. Unknown characters still take their 6 pixels.
        if (str == null) {
            return;
        }
        int len = str.length();
        int xx = destX;
        // Centred: 10 characters start 30 pixels left of destX. Right-aligned: 4 characters at x
        // 95 start at 71.
        if (align == 0) {
            xx -= len * 6 / 2;
        } else if (align > 0) {
            xx -= len * 6;
        }
        for (int i = 0; i < len; i++) {
            drawChar(str.charAt(i), xx, destY);
            xx += 6;
        }
    }
    
    /**
     * Resets the layout without laying out anything; layoutLines does that lazily as lines are
     * needed. Every paragraph starts with a two-space indent, and scrollMax is 0 until lines
     * exist.
     */
    void setText(String text) {
        textLength = text.length();
        RaceCanvas.text = text;
        lines = new Vector();
        lineHeight = font.getHeight() + 1;
        lineBuffer = new StringBuffer("  ");
        wordBuffer = new StringBuffer();
        lineWidth = measureBuffer(lineBuffer);
        textPos = 0;
        spaceWidth = font.charWidth(' ');
        scrollMax = lineHeight * lines.size();
        textDone = false;
    }
    
    /**
     * Lays out words until ensureCount lines exist or the text ends. Position textLength is read
     * as a virtual newline, so the last line is flushed. Words split at spaces and newlines; a
     * newline ends the paragraph and the next line starts with the indent. textDone stops further
     * calls once the source is used up.
     */
    void layoutLines(int ensureCount) {
        if (textDone) {
            return;
        }
        while (textPos <= textLength && lines.size() < ensureCount) {
            char c = (textPos != textLength) ? text.charAt(textPos) : '\n';
            if (c != ' ' && c !=  '\n') {
                wordBuffer.append(c);
            } else {
                final int wordWidth = measureBuffer(wordBuffer);
                if (lineWidth + spaceWidth + wordWidth >= 96) {
                    lines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = wordWidth;
                    wordBuffer = new StringBuffer();
                } else {
                    lineBuffer.append(
                            new StringBuffer(" ").append(wordBuffer).toString());
                    lineWidth = measureBuffer(lineBuffer);
                    wordBuffer = new StringBuffer();
                }
                // The word has already been placed above, so the newline only ends the current
                // line and starts an indented one.
                if (c ==  '\n') {
                    lines.addElement(new String(lineBuffer));
                    lineBuffer = new StringBuffer("  ");
                    lineWidth = measureBuffer(lineBuffer);
                    wordBuffer = new StringBuffer();
                }
            }
            textPos++;
        }
        // The scroll limit follows the lines laid out so far and grows as drawScrollText asks for
        // more.
        scrollMax = lineHeight * lines.size();
        if (textPos >= textLength) {
            textDone = true;
        }
    }
    
    /**
     * Width in pixels of the buffer's text in the small proportional font.
     */
    int measureBuffer(StringBuffer buf) {
        return font.stringWidth(new String(buf));
    }
    
    /**
     * scrollOffset -65 puts the first line one full screen below the top, so the text scrolls in
     * from the bottom. scrolling lets advanceScroll move it one pixel per tick.
     */
    void showText(String text) {
        setText(text);
        scrollOffset = -65;
        scrolling = true;
    }
    
    /**
     * Closes the help text: it goes back to the race when it was opened from there, otherwise to
     * the menu.
     */
    void finishText() {
        if (messageMode ==  MESSAGE_GAME) {
            openGameScreen();
        } else {
            switchToMenu();
        }
    }
    
    /**
     * Draws onto the display Graphics passed from paint.
     */
    void drawScrollText(Graphics g) {
        g.setClip(0, 0, 96, 65);
        g.setFont(font);
        final int lh = font.getHeight() + 1;
        // Lines needed to reach the screen bottom at this offset. Example: line height 12 and
        // offset 30 give (65 + 30) / 12 + 1 = 8 lines.
        int visibleLines = (65 + scrollOffset) / lh + 1;
        layoutLines(visibleLines);
        // Line i is drawn at y = i * lh - scrollOffset, so a growing offset moves the text up.
        // Every laid-out line is drawn, and the clip discards the off-screen ones.
        int lineOffset = -scrollOffset;
        for (int i = 0; i < lines.size(); i++) {
            drawShadowText(g, lineAt(i), 96 / 2,
                    lineOffset,
                    Graphics.TOP | Graphics.HCENTER, 0x000000, 0xC0C0C0); 
            lineOffset += lh;
        }
    }
    
    String lineAt(int i) {
        return (String)lines.elementAt(i);
    }
    
    /**
     * Moves one pixel per tick only while auto-scroll is on, but the end test runs regardless. It
     * returns true once the offset passes the height of the laid-out lines.
     */
    boolean advanceScroll() {
        if (scrolling) {
            scrollOffset++;
        }
        requestRepaint();
        return (scrollOffset > scrollMax);
    }
    
    void updateScroll() {
        if (advanceScroll()) {
            finishText();
        }
    }
    
    /**
     * UP and DOWN jump 32 pixels and stop auto-scrolling. A DOWN jump past scrollMax makes the
     * next advanceScroll return true, which closes the text. FIRE or either soft key closes it at
     * once.
     */
    void scrollByKey(int keyCode) {
        if (keyCode == UP && scrollOffset > -65) {
            scrollOffset -= 32;
            scrolling = false;
        } else if (keyCode == DOWN &&
                scrollOffset < scrollMax) {
            scrollOffset += 32;
            scrolling = false;
        } else if (keyCode == FIRE ||
                keyCode == ACTION_SOFT_RIGHT ||
                keyCode == ACTION_SOFT_LEFT) {
            finishText();
        }
    }
    
    /**
     * Opened lazily by loadSave or saveGameState, and shared by both.
     */
    static RecordStore recordStore = null;
    static String recordStoreName = "Speedmaniasave";
    
    /**
     * Creates the store when missing. On failure the field stays null, and the later store calls
     * then throw inside their own try blocks, so nothing is loaded or saved.
     */
    void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        } catch (RecordStoreException ignored) {
        }
    }
    
    /**
     * Returns -1 for an empty store. On any error it returns 0, which is not a valid record ID, so
     * the following getRecord or setRecord throws and is caught. Only one record is ever added,
     * because saveGameState adds only when none exists.
     */
    public int firstRecordId() {
        try {
            RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
            e.reset();
            int ret = -1;
            if (e.hasNextElement()) {
                ret = e.nextRecordId();
            }
            e.destroy();
            return ret;
        } catch (Exception ignored) {
            return 0;
        }
    }
    
    /**
     * True while a game is in progress: startGame sets it and resetToMenu clears it. It enables
     * Continue in the main menu and decides whether the full game state is written.
     */
    static boolean hasSave = false;
    
    /**
     * The read and write helpers use DataInput and DataOutput, which are big-endian. Array lengths
     * are fixed, and the element counts and order of calls are the record format, so reads must
     * mirror writes exactly.
     */
    void readInts(DataInputStream dis, int[] arr, int offset, int length)
            throws Exception {
        for (int i = 0; i < length; i++) {
            arr[offset + i] = dis.readInt();
        }
    }
    
    void writeInts(DataOutputStream dos, int[] arr, int offset, int length)
            throws Exception {
        for (int i = 0; i < length; i++) {
            dos.writeInt(arr[offset + i]);
        }
    }
    
    void readBytes(DataInputStream dis, byte[] arr, int offset, int length)
            throws Exception {
        for (int i = 0; i < length; i++) {
            arr[offset + i] = dis.readByte();
        }
    }
    
    void writeBytes(DataOutputStream dos, byte[] arr, int offset, int length)
            throws Exception {
        for (int i = 0; i < length; i++) {
            dos.writeByte(arr[offset + i]);
        }
    }
    
    /**
     * Only the first record of the store is used. A leading false means no game is saved, and only
     * the best laps follow it. Any read failure, including a record shorter than the fields
     * expected, also counts as no save.
     */
    boolean loadSave() {
        if (recordStore == null) {
            openRecordStore();
        }
        // -1 means no record; treated as no save with the best laps left at zero.
        int recordId = firstRecordId();
        if (recordId < 0) {
            return false;
        }
        try {
            byte[] data = recordStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The leading flag decides the layout of the rest of the record.
            hasSave = dis.readBoolean();
            if (!hasSave) {
                readInts(dis, bestTimes, 0, bestTimes.length);
                readBytes(dis, bestDrivers, 0, bestDrivers.length);
                return false;
            }
            // A full save holds the best laps inside the game state.
            readGameState(dis);
            return true;
        } catch (Exception ignored) {
        }
        hasSave = false;
        return false;
    }
    
    /**
     * The state is written to the first record if there is one, and to a new record otherwise.
     * Only the flag and the best laps are written when there is no game to keep. Store errors are
     * dropped, so the save is best effort.
     */
    public void saveGameState() {
        if (recordStore == null) {
            openRecordStore();
        }
        
        int recordId = firstRecordId();
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // The flag must come first, since loadSave reads it to choose the layout.
            dos.writeBoolean(hasSave);
            if (hasSave) {
                writeGameState(dos);
            } else {
                writeInts(dos, bestTimes, 0, bestTimes.length);
                writeBytes(dos, bestDrivers, 0, bestDrivers.length);
            }
            
            // The whole record is rebuilt each time and replaces the old one.
            byte[] buf = baos.toByteArray();
            int size = buf.length;
            
            if (recordId < 0) {
                recordStore.addRecord(buf, 0, size);
            } else {
                recordStore.setRecord(recordId, buf, 0, size);
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Cached images, each loaded on demand by its getter. loadImagesForState keeps only what the
     * current screen needs and drops the rest so memory can be reclaimed.
     */
    static Image widgetsImage;
    static Image menuImage;
    static Image cursorImage;
    static Image disabledImage;
    static Image mapImage;
    static Image arrowsImage;
    static Image[] trackImages = new Image[5];
    static Image shadowImage;
    static Image lightsImage;
    static Image[] gfxImages = new Image[3];
    static Image[] bgImages = new Image[5];
    static Image overlayImage;
    static Image damImage;
    static Image smokeImage;
    static Image ledsImage;
    static Image[] carImages = new Image[3];

    /**
     * A null image triggers a reload of the whole set for the current screen. If that set does not
     * include this image, or loading fails, the result is still null.
     */
    Image getWidgetsImage() {
        if (widgetsImage == null) {
            loadImagesForState();
        }
        return widgetsImage;
    }
    
    Image getMenuImage() {
        if (menuImage == null) {
            loadImagesForState();
        }
        return menuImage;
    }
    
    Image getCursorImage() {
        if (cursorImage == null) {
            loadImagesForState();
        }
        return cursorImage;
    }
    
    Image getDisabledImage() {
        if (disabledImage == null) {
            loadImagesForState();
        }
        return disabledImage;
    }
    
    Image getMapImage() {
        if (mapImage == null) {
            loadImagesForState();
        }
        return mapImage;
    }
    
    Image getArrowsImage() {
        if (arrowsImage == null) {
            loadImagesForState();
        }
        return arrowsImage;
    }
    
    Image getShadowImage() {
        if (shadowImage == null) {
            loadImagesForState();
        }
        return shadowImage;
    }
    
    Image getLightsImage() {
        if (lightsImage == null) {
            loadImagesForState();
        }
        return lightsImage;
    }
    
    Image getOverlayImage() {
        if (overlayImage == null) {
            loadImagesForState();
        }
        return overlayImage;
    }
    
    Image getDamImage() {
        if (damImage == null) {
            loadImagesForState();
        }
        return damImage;
    }
    
    Image getSmokeImage() {
        if (smokeImage == null) {
            loadImagesForState();
        }
        return smokeImage;
    }
    
    Image getLedsImage() {
        if (ledsImage == null) {
            loadImagesForState();
        }
        return ledsImage;
    }

    /**
     * index selects the track, 0..4, as for trackNames. gfxImages holds one sheet per detail
     * level, 0..2, and carImages one per selectable car, 0..2.
     */
    Image getTrackImage(int index) {
        if (trackImages[index] == null) {
            loadImagesForState();
        }
        return trackImages[index];
    }
    
    Image getGfxImage(int index) {
        if (gfxImages[index] == null) {
            loadImagesForState();
        }
        return gfxImages[index];
    }
    
    Image getBgImage(int index) {
        if (bgImages[index] == null) {
            loadImagesForState();
        }
        return bgImages[index];
    }
    
    Image getCarImage(int index) {
        if (carImages[index] == null) {
            loadImagesForState();
        }
        return carImages[index];
    }

    /**
     * Drops every reference in the array so the images can be collected.
     */
    void clearImages(Image[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }
    
    /**
     * Keeps only the entry at except, the one the next screen still needs.
     */
    void clearImagesExcept(Image[] arr, int except) {
        for (int i = 0; i < arr.length; i++) {
            if (i == except) {
                continue;
            }
            arr[i] = null;
        }
    }

    /**
     * Each branch first drops images the screen does not use, collects garbage, then loads what is
     * missing, so old and new sets are not both held at the peak. The whole swap happens behind
     * "Please wait". State 0 has no set and returns at once.
     */
    void loadImagesForState() {
        if (screenState == 0) {
            return;
        }
        pauseRendering();
        // Menu set: background, cursor, disabled overlay and the dark fade tile.
        if (screenState == 1) { // menu
            widgetsImage = null;
            mapImage = null;
            arrowsImage = null;
            shadowImage = null;
            lightsImage = null;
            overlayImage = null;
            damImage = null;
            smokeImage = null;
            ledsImage = null;
            clearImages(trackImages);
            clearImages(gfxImages);
            clearImages(bgImages);
            clearImages(carImages);
            System.gc();
            
            if (menuImage == null) {
                menuImage = loadImage("menu");
            }
            if (cursorImage == null) {
                cursorImage = loadImage("mcur");
            }
            if (disabledImage == null) {
                disabledImage = loadImage("mdis");
            }
            if (darkImage == null) {
                darkImage = loadImage("dark");
            }
        } else {    // game
        
        // Car select set: the chosen car and its shadow, arrows, widgets and the menu background.
        if (gameState == 0) {   // select car
            darkImage = null;
            mapImage = null;
            lightsImage = null;
            overlayImage = null;
            damImage = null;
            smokeImage = null;
            ledsImage = null;
            cursorImage = null;
            disabledImage = null;
            clearImages(trackImages);
            clearImages(gfxImages);
            clearImages(bgImages);
            clearImagesExcept(carImages, selectedCar);
            System.gc();
    
            if (carImages[selectedCar] == null) {
                carImages[selectedCar] = loadImage("car" + selectedCar);
            }
            if (arrowsImage == null) {
                arrowsImage = loadImage("arrows");
            }
            if (shadowImage == null) {
                shadowImage = loadImage("carsh");
            }
            if (widgetsImage == null) {
                widgetsImage = loadImage("widgets");
            }
            if (menuImage == null) {
                menuImage = loadImage("menu");
            }
        } else if (gameState == 1) {    // track preview
            darkImage = null;
            menuImage = null;
            shadowImage = null;
            lightsImage = null;
            overlayImage = null;
            damImage = null;
            smokeImage = null;
            ledsImage = null;
            cursorImage = null;
            disabledImage = null;
            clearImagesExcept(trackImages, trackIndex);
            clearImages(gfxImages);
            clearImages(bgImages);
            clearImages(carImages);
            System.gc();
            
            if (trackImages[trackIndex] == null) {
                trackImages[trackIndex] = loadImage("track" + trackIndex);
            }
            if (arrowsImage == null) {
                arrowsImage = loadImage("arrows");
            }
            if (widgetsImage == null) {
                widgetsImage = loadImage("widgets");
            }
            if (mapImage == null) {
                mapImage = loadImage("map");
            }
        } else if (gameState == 2) {    // main game
            darkImage = null;
            menuImage = null;
            arrowsImage = null;
            overlayImage = null;
            mapImage = null;
            cursorImage = null;
            disabledImage = null;
            clearImages(trackImages);
            clearImagesExcept(bgImages, trackIndex);
            clearImagesExcept(carImages, selectedCar);
            System.gc();
            
            if (bgImages[trackIndex] == null) {
                bgImages[trackIndex] = loadImage("bg" + trackIndex);
            }
            if (carImages[selectedCar] == null) {
                carImages[selectedCar] = loadImage("car" + selectedCar);
            }
            for (int i = 0; i < gfxImages.length; i ++) {
                if (gfxImages[i] == null) {
                    gfxImages[i] = loadImage("gfx" + i);
                }
            }
            if (arrowsImage == null) {
                arrowsImage = loadImage("arrows");
            }
            if (widgetsImage == null) {
                widgetsImage = loadImage("widgets");
            }
            if (shadowImage == null) {
                shadowImage = loadImage("carsh");
            }
            if (lightsImage == null) {
                lightsImage = loadImage("lights");
            }
            if (damImage == null) {
                damImage = loadImage("dam");
            }
            if (ledsImage == null) {
                ledsImage = loadImage("lapleds");
            }
            if (smokeImage == null) {
                smokeImage = loadImage("csmoke");
            }
        } else if (gameState == 3 || gameState == 4) {  // results
            shadowImage = null;
            lightsImage = null;
            overlayImage = null;
            damImage = null;
            smokeImage = null;
            ledsImage = null;
            mapImage = null;
            cursorImage = null;
            disabledImage = null;
            clearImages(trackImages);
            clearImages(gfxImages);
            clearImages(bgImages);
            clearImages(carImages);
            System.gc();

            if (arrowsImage == null) {
                arrowsImage = loadImage("arrows");
            }
            if (widgetsImage == null) {
                widgetsImage = loadImage("widgets");
            }
            if (menuImage == null) {
                menuImage = loadImage("menu");
            }
            if (darkImage == null) {
                darkImage = loadImage("dark");
            }
        }
        else if (gameState == 5 || gameState == 6) {    // champion, game over
            shadowImage = null;
            lightsImage = null;
            menuImage = null;
            smokeImage = null;
            ledsImage = null;
            mapImage = null;
            cursorImage = null;
            disabledImage = null;
            clearImages(trackImages);
            clearImages(gfxImages);
            clearImages(bgImages);
            clearImages(carImages);
            System.gc();
            if (arrowsImage == null) {
                arrowsImage = loadImage("arrows");
            }
            if (widgetsImage == null) {
                widgetsImage = loadImage("widgets");
            }
            if (overlayImage == null) {
                overlayImage = loadImage("f");
            }
            if (darkImage == null) {
                darkImage = loadImage("dark");
            }
            if (damImage == null) {
                damImage = loadImage("dam");
            }
        }

        } // if menu / game
        resumeRendering();
    }
    
    /**
     * When the dark tile is missing, every other image is dropped first so it can load. Images the
     * current screen still needs are then reloaded by their getters through loadImagesForState.
     */
    Image getDarkImage() {
        if (darkImage != null) {
            return darkImage;
        }
        pauseRendering();
        shadowImage = null;
        lightsImage = null;
        menuImage = null;
        damImage = null;
        smokeImage = null;
        ledsImage = null;
        mapImage = null;
        cursorImage = null;
        disabledImage = null;
        arrowsImage = null;
        widgetsImage = null;
        overlayImage = null;
        clearImages(trackImages);
        clearImages(gfxImages);
        clearImages(bgImages);
        clearImages(carImages);
        System.gc();

        if (darkImage == null) {
            darkImage = loadImage("dark");
        }

        resumeRendering();
        
        return darkImage;
    }
    
    /**
     * Detail level per road slice: i * 3 / 10 gives slices 0..3 level 0, 4..6 level 1 and 7..9
     * level 2. The level picks the scaled sprite sheet.
     */
    static int[] sliceDetails;

    /**
     * Runs during start-up after the save is read; it also loads the font sheet used by drawText.
     */
    void initGame() {
        sliceDetails = new int[10];
        for (int i = 0; i < 10; i ++) {
            sliceDetails[i] = i * 3 / 10;
        }
        fontImage = loadImage("font");
        setProgress(2);
    }
    
    // ########### movement algorithms ###########
    
    // quarter sine wave, 16.16 fixed point
    static int[] sineTable = {
        0, 1608, 3215, 4821, 6423, 8022, 9615, 11203, 12785,
        14358, 15923, 17478, 19023, 20557, 22077, 23585, 25079,
        26557, 28019, 29465, 30892, 32301, 33691, 35060, 36409,
        37735, 39039, 40319, 41574, 42805, 44010, 45189, 46340,
        47463, 48558, 49623, 50659, 51664, 52638, 53580, 54490,
        55367, 56211, 57021, 57796, 58537, 59243, 59913, 60546,
        61144, 61704, 62227, 62713, 63161, 63571, 63943, 64276,
        64570, 64826, 65042, 65220, 65358, 65456, 65516, 65536,
    };
    
    /**
     * The angle has 256 steps per turn, and only the low 8 bits count. The quarter table is
     * mirrored for the other quadrants. Example: 64 gives 65536 (1.0), 96 gives sineTable[32] =
     * 46340, and 200 gives -sineTable[56] = -64276.
     */
    public static int sineLookup(int val) {
        int index = val & 0xFF;
        if (index <= 64) {
            return sineTable[index];
        }
        if (index <= 128) {
            return sineTable[128 - index];
        }
        if (index <= 192) {
            return -sineTable[index - 128];
        }
        return -sineTable[256 - index];
    }
    
    /**
     * out × sin in 16.16 fixed point, computed in long to avoid overflow. Example: mulSine(64, 16)
     * = 16 and mulSine(192, 16) = -16.
     */
    public static int mulSine(int val, int out) {
        return (int)(((long)sineLookup(val) * out) >> 16);
    }
    
    // ########### animations ###########
    
    static final byte[] fadeOffsets = {
        0, 0, 1, 1, 1, 0, 0, 1,
    };    
    /**
     * Counts down from 4. While it is above 0, menu and game draw a fade step instead of their
     * screen and ignore keys. At 0 screenState switches to pendingState.
     */
    static byte fadeSteps = 0;
    static byte pendingState = -1;
    
    /**
     * Asking for the current state starts no fade.
     */
    void setPendingState(byte state) {
        if (state == screenState) {
            return;
        }
        pendingState = state;
        fadeSteps = 4;
    }
    
    void drawFade() {
        // fadeSteps 4, 3, 2, 1 draw steps 3, 2, 1, 0, so a fade lasts four frames.
        drawFadeStep((byte)(fadeSteps - 1));
    }
    
    /**
     * Step is 0..3 and selects a pixel offset pair from fadeOffsets. Each call covers the whole
     * screen with tiles of the dark image, then counts one fade step down.
     */
    void drawFadeStep(byte step) {
        final byte offx = fadeOffsets[step * 2 + 0];
        final byte offy = fadeOffsets[step * 2 + 1];
        final int dw = getDarkImage().getWidth();
        final int dh = getDarkImage().getHeight();
        // One extra tile per axis covers the remainder and the one-pixel shift. Example: a
        // 16-pixel tile needs 1 + 96 / 16 = 7 columns, which cover 112 pixels.
        final int hor = 1 + 96 / dw;
        final int ver = 1 + 65 / dh;
        for (int y = 0; y < ver; y++) {
            for (int x = 0; x < hor; x++) {
                backBuffer.drawImage(getDarkImage(), offx  + x * dw, offy + y * dh, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Also runs when screens darken their background with steps 0 and 1. With no fade running,
        // decrementFade returns at 0, so those calls change nothing.
        decrementFade();
    }
    
    void decrementFade() {
        if (fadeSteps == 0) {
            return;
        }
        fadeSteps--;
        if (fadeSteps == 0) {
            setScreenState(pendingState);
        }
    }
    
    boolean isFading() {
        return fadeSteps > 0;
    }

    // ########### menu ###########
    
    static String[] mainMenuItems = {
        "Continue",
        "New game",
        "Highscore",
        "Help",
    };
    
    static String[] raceMenuItems = {
        "Training",
        "Quick race",
        "Grand prix",
    };
        
    /**
     * Label and value pairs drawn as six menu rows. updateHighscore rewrites the odd slots each
     * frame.
     */
    static String[] infoLabels = {
        "Track:      ", "???",
        "Driver:     ", "???",
        "Best lap:   ", "???",
    };
        
    void updateHighscore() {
        // The shown track changes every 20 ticks and cycles through all five. Example: tick 130
        // gives 6 % 5 = 1. A best time of 0 means no lap yet.
        final int shownTrack = (tickCounter / 20) % trackNames.length;
        infoLabels[0 * 2 + 1] = "    " + trackNames[shownTrack];
        if (bestTimes[shownTrack] == 0) {   // no lap time yet
            infoLabels[1 * 2 + 1] = "    ........";
            infoLabels[2 * 2 + 1] = "    ........";
        } else {
            infoLabels[1 * 2 + 1] = "    " + driverNames[bestDrivers[shownTrack]];
            infoLabels[2 * 2 + 1] = "    " + formatTime(bestTimes[shownTrack]);
        }
    }
    
    /**
     * menuState 3 (help) returns null, so drawMenu draws no item list under the scrolling text.
     */
    String[] getMenuItems() {
        switch (menuState) {
            case 0:
                return mainMenuItems;
            case 1:
                return raceMenuItems;
            case 4:
                updateHighscore();
                return infoLabels;
        }
        return null;
    }
        
    /**
     * From state 0 the state switches at once, but setPendingState has already set fadeSteps, so
     * the menu's first four frames are still fade steps.
     */
    void switchToMenu() {
        stopSound();
        final byte prev = screenState;
        setPendingState((byte)1);
        if (prev ==  0) {
            setScreenState((byte)1);
        }
    }
    
    void openMainMenu() {
        switchToMenu();
        menuState = 0;
        // The cursor starts on Continue when a game is in progress, otherwise on New game.
        menuIndex = (byte)(hasSave ? 0 : 1);
    }
    
    /**
     * 0 is the main menu, 1 the race type, 3 the help text and 4 the highscore list. 2 appears
     * only in the soft key labels.
     */
    static byte menuState = 0;
    static byte menuIndex = 1;
    
    /**
     * Rows start at y 16 and are 7 apart: 16, 23, 30, 37.
     */
    static final int MANIA_Y1 = 16;
    static final int MANIA_Y2 = 7;
    
    /**
     * Runs in paint on the UI thread, over the copied back image.
     */
    void drawPanel(Graphics g) {
        if (menuState == 3) {
            drawScrollText(g);
        }
    }
    
    void drawMenu() {
        if (isFading()) {
            drawFade();
            return;
        }
        backBuffer.drawImage(getMenuImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
        final String[] items = getMenuItems();
        if (items != null) {
            int yy = MANIA_Y1;
            int baseX = 96 / 2;
            for (int i = 0; i < items.length; i++) {
                int offx = 0;
                if (i == menuIndex) {
                    backBuffer.drawImage(getCursorImage(),
                            0, yy - 1, Graphics.LEFT | Graphics.TOP);
                    // The selected row sways up to 16 pixels either way, one full swing every 256
                    // / 6 ≈ 43 ticks.
                    offx = mulSine(tickCounter * 6, 16);
                }
                drawText(items[i],
                    baseX + offx,
                    yy, 0);
                yy += MANIA_Y2;
            }
            // Without a game in progress, the disabled overlay covers the Continue row, the first
            // row at MANIA_Y1.
            if (menuState == 0 && !hasSave) {
                backBuffer.drawImage(getDisabledImage(), 96 / 2, MANIA_Y1,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (menuState == 3) {
            // Two fade steps darken the menu behind the help text. No fade is running here,
            // because the early return above handles that case.
            drawFadeStep((byte)0);
            drawFadeStep((byte)1);
        }
        
        String s0 = null, s1 = null;
        switch (menuState) {
            case 0:
                s0 = "Select";
                s1 = "Exit";
                break;
            
            case 1:
            // Intended fall-through: states 1 and 2 get both Select and Back, states 3 and 4 only
            // Back.
            case 2:
                s0 = "Select";
            case 3:
            case 4:
                s1 = "Back";
        }
        if (s0 != null) {
            // Soft key labels sit on the bottom row at y 58: left-aligned at x 0, right-aligned
            // ending at x 95.
            drawText(s0,
                    0,
                    65 - 6 - 1,
                    -1);
        }
        if (s1 != null) {
            drawText(s1,
                96 - 1,
                65 - 6 - 1,
                1);
        }
    }
    
    /**
     * Leaves the help text with the cursor on Help. When the text was opened from a race, it goes
     * back to the game screen.
     */
    void selectBack() {
        menuState = 0;
        menuIndex = 3;
        if (messageMode ==  MESSAGE_GAME) {
            openGameScreen();
        }
    }
    
    /**
     * Keys are ignored during a fade. Every key stops and starts a sound, and both calls have no
     * effect.
     */
    void handleMenuKey(int keyCode) {
        if (isFading()) {
            return;
        }
        stopSound();
        playSound(0, false);
        switch (menuState) {
            case 0: // main menu
                switch (keyCode) {
                    case FIRE:
                    case ACTION_SOFT_LEFT:
                        switch (menuIndex) {
                            case 0: // continue
                                openGameScreen();
                                break;

                            case 1: // new game
                                menuState = 1;
                                menuIndex = 0;
                                break;

                            case 2: // highscore
                                menuState = 4;
                                menuIndex = -1;
                                break;

                            case 3: // help
                                menuState = 3;
                                showText("Welcome to SpeedMania!\n" +
                                        "\n" +
                                        "The goal of the game, as you probably noticed, is to be the BEST!\n" +
                                        "You can drive in five different tracks. Beginners can start by training, impatients can start the quick race. Real pros are welcome to race in the GRAND PRIX!\n" +
                                        "Drivers, be carefull, don't damage too much your cars, you might have to finish the race earlier if you hit your car too many times. A damaged car also has worse performance.\n" +
                                        "To controll your car, use the cursor keys: LEFT and RIGHT -> turn, UP and DOWN -> accelerate and brake.\n" +
                                        "\n" +
                                        "What are you waiting?\n" +
                                        "Hit the road, buddy!\n" +
                                        "\n" +
                                        "!!! GO !!!\n"
                                );
                                messageMode = MESSAGE_SIMPLE;
                                break;
                        }
                        break;

                    case ACTION_SOFT_RIGHT:
                        midlet.quit();
                        break;

                    case UP:
                        // Wraps upward and skips Continue when no game is in progress. Example:
                        // from 1 (New game), (1 + 3) % 4 = 0, which without a save becomes 3
                        // (Help).
                        menuIndex = (byte)((menuIndex + mainMenuItems.length - 1) % mainMenuItems.length);
                        if (menuIndex == 0 && !hasSave) {
                            menuIndex = (byte)(mainMenuItems.length - 1);
                        }
                        break;

                    case DOWN:
                        // Wrapping down from 3 gives 0, which becomes 1 without a save.
                        menuIndex = (byte)((menuIndex + 1) % mainMenuItems.length);
                        if (menuIndex == 0 && !hasSave) {
                            menuIndex = 1;
                        }
                        break;
                }
                break;

            case 1: // race menu
                switch (keyCode) {
                    case FIRE:
                    case ACTION_SOFT_LEFT:
                        // The race menu row becomes raceMode: 0 training, 1 quick race, 2 grand
                        // prix.
                        startGame(menuIndex);
                        break;

                    case ACTION_SOFT_RIGHT:
                        menuState = 0;
                        menuIndex = 1;
                        break;

                    case UP:
                        menuIndex = (byte)((menuIndex + raceMenuItems.length - 1) % raceMenuItems.length);
                        break;

                    case DOWN:
                        menuIndex = (byte)((menuIndex + 1) % raceMenuItems.length);
                        break;
                }
                break;

            case 3: // scrolling text
                // The right soft key goes to selectBack and then also to scrollByKey, which calls
                // finishText.
                if (keyCode == ACTION_SOFT_RIGHT) {
                    selectBack();
                }
                scrollByKey(keyCode);
                break;

            case 4: // highscore menu
                if (keyCode == ACTION_SOFT_RIGHT) {
                    menuState = 0;
                    menuIndex = 2;
                }
                break;
        }
    }
    
    /**
     * Only the help text needs a per-tick update in the menu.
     */
    void updateMenu() {
        if (isFading()) {
            return;
        }
        if (menuState == 3) {
            updateScroll();
        }
    }
    
    // ########### game ###########
    
    static byte trackIndex = 0;
    static byte countdown = 0;
    static byte raceMode = 0;
    static byte gameState = 0;
    
    /**
     * Empty; called on every collision that involves the player.
     */
    void onCollision() {}
    
    static final String[] trackNames = {"Beach", "Desert", "The hills", "Mountains", "City"};
    /**
     * Marks a game in progress, draws the AI drivers, clears the points and fades to the game
     * screen. Grand prix always starts at the first track, while the other modes keep the last
     * track shown.
     */
    void startGame(byte mode) {
        hasSave = true;
        raceMode = mode;
        shuffleDrivers();
        openGameScreen();
        switch (raceMode) {
            case 2:
                trackIndex = 0;
                break;
            default:
                if (trackIndex >= trackNames.length) {
                    trackIndex = 0;
                }
                break;
        }
        openCarSelect();
    }
    
    void openCarSelect() {
        gameState = 0;
    }
    
    void openTrackSelect() {
        gameState = 1;
    }
    
    /**
     * The track must be built before initRace, which places cars using segmentCount and
     * trackLength. The single updateAllCars fills carGaps and moves the cars one step before the
     * first frame.
     */
    void startRace() {
        loadTrack(trackIndex);
        initRace();
        gameState = 2;
        countdown = 40;
        updateAllCars();
    }
    
    /**
     * After the fifth track the grand prix ends on the champion screen.
     */
    void nextTrack() {
        trackIndex++;
        if (trackIndex < trackNames.length) {
            openTrackSelect();
        } else {
            showChampion();
        }
    }
    
    void showResults() {
        prepareResults();
    }
    
    void showGameOver() {
        gameState = 6;
    }
    
    /**
     * Does nothing in training. Otherwise the player gets time 0, and each unfinished car gets an
     * estimate from its own time, so the player ranks first.
     */
    void winRace() {
        if (raceMode == 0) {
            return;
        }
        finishAsWinner();
        prepareResults();
    }
    
    /**
     * The player gets 5999, the largest time formatTime shows. Training has no results, so it goes
     * straight back to the menu.
     */
    void endWreckedRace() {
        finishAsWrecked();
        if (raceMode == 0) {
            resetToMenu();
        } else {
            prepareResults();
        }
    }
    
    void drawGameOver() {
        backBuffer.drawImage(getOverlayImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
        drawFadeStep((byte)0);
        drawFadeStep((byte)1);
        final int y0 = 25, y1 = 32;
        final int xc = 96 / 2;
        drawText("The race is", xc, y0, 0);
        drawText("Over for you!", xc, y1, 0);
    }
    
    /**
     * One line per car, "driver time", in time order.
     */
    void prepareResults() {
        sortByTime();
        clearResults();
        title = "Results";
        for (int i = 0; i < carSpeeds.length; i ++) {
            final short k = ranking[i];
            resultLines[i] = (new StringBuffer(
                    driverNames[carDrivers[k]])
                    .append(" ").append(formatTime(carTimes[k])))
                    .toString();
        }
        gameState = 3;
    }
    
    /**
     * Points by finishing place, 1st to 8th.
     */
    static final int[] pointsTable = {10, 5, 3, 2, 1, 0, 0, 0};
    
    /**
     * Used in grand prix only: adds this race's points by place, then shows the standings.
     */
    void addPoints() {
        sortByTime();
        for (int i = 0; i < carSpeeds.length; i ++) {
            final short k = ranking[i];
            carPoints[k] += pointsTable[i];
        }
        prepareStandings();
    }
    
    /**
     * Same lines as the results, but sorted by points, highest first.
     */
    void prepareStandings() {
        sortByPoints();
        clearResults();
        title = "Results";
        for (int i = 0; i < carSpeeds.length; i ++) {
            final short k = ranking[i];
            resultLines[i] = (new StringBuffer(
                    driverNames[carDrivers[k]])
                    .append(" ").append(formatPoints(carPoints[k])))
                    .toString();
        }
        gameState = 4;
    }
    
    void showChampion() {
        // Uses the ranking left by the last sort, which after standings is the points order. Car 0
        // is the player.
        final short k = ranking[0];
        clearResults();
        title = "Champion:";
        resultLines[0] = "................";
        resultLines[1] = driverNames[carDrivers[k]];
        resultLines[2] = "................";
        if (k == 0) {
            resultLines[4] = "Congratulations!";
            resultLines[5] = "You won!";
        } else {
            resultLines[4] = "Sorry!";
            resultLines[5] = "It is not you!";
        }
        gameState = 5;
    }
    
    void openGameScreen() {
        setPendingState((byte)2);
    }
    
    /**
     * Discards the game in progress, which disables Continue, and returns to the main menu.
     */
    void resetToMenu() {
        hasSave = false;
        menuIndex = 1;
        menuState = 0;
        switchToMenu();
    }
    
    /**
     * The left soft key goes to the main menu and keeps the game so Continue resumes it. The right
     * soft key opens the help text in race mode. It does not return, so the same key also reaches
     * the handlers below, none of which react to it.
     */
    void handleRaceKey(int keyCode) {
        if (isFading()) {
            return;
        }
        if (keyCode == ACTION_SOFT_LEFT) {
            menuState = 0;
            menuIndex = 0;
            stopSound();
            openMainMenu();
            return;
        }
        if (keyCode == ACTION_SOFT_RIGHT) {
            stopSound();
            menuState = 3;
            showText("Welcome to SpeedMania!\n" +
                    "\n" +
                    "The goal of the game, as you probably noticed, is to be the BEST!\n" +
                    "You can drive in five different tracks. Beginners can start by training, impatients can start the quick race. Real pros are welcome to race in the GRAND PRIX!\n" +
                    "Drivers, be carefull, don't damage too much your cars, you might have to finish the race earlier if you hit your car too many times. A damaged car also has worse performance.\n" +
                    "To controll your car, use the cursor keys: LEFT and RIGHT -> turn, UP and DOWN -> accelerate and brake.\n" +
                    "\n" +
                    "What are you waiting?\n" +
                    "Hit the road, buddy!\n" +
                    "\n" +
                    "!!! GO !!!\n"
            );
            messageMode = MESSAGE_GAME;
            switchToMenu();
        }
        switch (gameState) {
            case 0: // select car
                handleCarKey(keyCode);
                break;

            case 1: // select track
                handleTrackKey(keyCode);
                break;

            case 2: // main game
                handleDrivingKey(keyCode);
                break;
        }
        // FIRE or UP continues from the end screens. A quick race ends after its results, while
        // the other modes go on to the standings. The standings lead to the next track, the
        // champion screen to the menu, and game over to endWreckedRace.
        if (keyCode == FIRE || keyCode == UP) {   // continue
            if (gameState == 3) {   // results
                if (raceMode == 1) {
                    resetToMenu();
                } else {
                    addPoints();
                }
            } else if (gameState == 4) {    // standings
                nextTrack();
            } else if (gameState == 5) {    // champion
                resetToMenu();
            } else if (gameState == 6) {    // game over
                endWreckedRace();
            }
        }
    }
    
    /**
     * During a fade only the fade step is drawn.
     */
    void drawScreen() {
        if (isFading()) {
            drawFade();
            return;
        }
        switch (gameState) {
            case 0: // select car
                drawCarSelect();
                break;

            case 1: // select track
                drawTrackPreview();
                break;

            case 2: // main game
                drawRace();
                break;

            case 3:
            case 4:
            case 5:
                drawResultsScreen();
                break;
                
            case 6:
                drawGameOver();
                break;
        }
        // result screens blink their soft key icons
        if (gameState != 3 && gameState != 4 && gameState != 5 || (tickCounter / 4 & 1) != 0) {
            // The left icon is always drawn here. The right corner shows the damage indicator
            // during the race and on game over, otherwise the right icon. On result screens both
            // blink, on for four ticks and off for four.
            drawSprite(getWidgetsImage(), 0, 65 - 12, 32, 0, 12, 12);
            if (gameState != 2 && gameState != 6) {
                drawSprite(getWidgetsImage(), 96 - 12, 65 - 12, 44, 0, 12, 12);
            } else {
                drawDamage();
            }
        }
    }
    
    /**
     * The track preview pulses its marker, and the race runs the countdown and car physics.
     */
    void updateScreenState() {
        if (isFading()) {
            return;
        }
        switch (gameState) {
            case 1: // select track
                advancePulse();
                break;

            case 2: // main game
                updateCountdown();
                break;
        }
    }
    
    static byte selectedCar = 0;
    
    void drawCarSelect() {
        backBuffer.drawImage(getMenuImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
        // (tickCounter / 2) & 7 runs 0..7, and folding 5, 6, 7 into 3, 2, 1 gives the rocking
        // sequence 0 1 2 3 4 3 2 1, each frame held two ticks. Frames are 25 pixels apart in the
        // car and shadow sheets.
        int frame = (tickCounter / 2) & 7;
        
        if (frame >= 4) {
            frame = 8 - (frame);
        }
        
        backBuffer.setColor(0xC0C0C0);
        backBuffer.fillRect(0, 22, 96, 20);
        backBuffer.setColor(0x000000);
        backBuffer.drawLine(0, 22, 96, 22);
        backBuffer.drawLine(0, 42, 96, 42);
        
        final int cx = 35, cy = 25;
        final int shx = cx, shy = cy + 15 - 5;
        
        drawSprite(getCarImage(selectedCar), cx, cy, frame * 25, 0, 25, 15);
        drawSprite(getShadowImage(), shx, shy,
                frame * 25, 0, 25, 5);
        
        drawArrows(true, 56);
    }
    
    /**
     * Three cars wrap around; adding 2 modulo 3 steps back, so LEFT from car 0 gives car 2.
     * getCarImage reloads the newly chosen car on its next draw.
     */
    void handleCarKey(int keyCode) {
        if (keyCode == LEFT) {
            selectedCar = (byte)((selectedCar + 2) % 3);
        } else if (keyCode == RIGHT) {
            selectedCar = (byte)((selectedCar + 1) % 3);
        } else if (keyCode == FIRE || keyCode == UP) {
            openTrackSelect();
        }
    }
    
    // Collision damage goes into carDamage[0..3], each capped at 15, which is also the last index
    // of damageColors. Only indexes 0 and 1, the front, can end the race, and only once they are
    // already at 15 and hit again.
    void addDamage(int index) {
        if (carDamage[index] < 15) {
            carDamage[index]++;
        } else if (index < 2) {
            showGameOver();
        }
    }
    
    /**
     * Four triangles of three points each. Triangles 0 and 1 sit at the top of the icon, 2 and 3
     * at the bottom, with even indexes on the left. Coordinates are relative until drawDamage
     * moves them.
     */
    static int[] damageXs = {
        -2, 0, 2, 10, 8, 6,
        -2, 0, 2, 10, 8, 6,
    };
    static int[] damageYs = {
        0, -2, 2, 0, -2, 2,
        16, 18, 14, 16, 18, 14,
    };   
    
    /**
     * The damage triangles are built around 0 and are moved to the bottom-right corner on the
     * first call. After the move, damageXs[0] is positive, so they are not moved again.
     */
    void drawDamage()
    {
        if (damageXs[0] <= 0) {
            for (int i = 0; i < damageXs.length; i++) {
                damageXs[i] += 96 - 12;
                damageYs[i] += 65 - 20;
            }
        }
        // The damage image is drawn at (84, 45); the triangles are filled on top of it.
        backBuffer.drawImage(getDamImage(), 96 - 12, 65 - 20, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 4; i++) {
            // Each triangle is coloured by the damage value of one side, 0..15, taken from
            // damageColors.
            directGraphics.fillPolygon(
                    damageXs, i * 3, damageYs, i * 3, 3, damageColors[carDamage[i]]);
        }
    }
        
    /**
     * Cars are held while the countdown is above 10, so with 40 at start they wait 30 ticks. The
     * lights keep showing until it reaches 0. updateCars animates the scenery even before the
     * start.
     */
    void updateCountdown() {
        if (countdown > 0) {
            countdown--;
            if (countdown == 30 ||
                    countdown == 20) {
                playSound(2, false);
            } else if (countdown == 10) {
                playSound(3, false);
            }
        }
        updateCars();
        if (countdown > 10) {
            return;
        }
        
        // == race started ==
        updateAllCars();
        playerControls();
    }
    
    void handleDrivingKey(int keyCode) {}
    
    /**
     * Three lights drawn left to right. Each switches to the lit frame in the second sheet row
     * once the countdown reaches its threshold, and the third light uses the second column.
     */
    void drawCountdown() {
        int x = 30, y = 26;
        drawSprite(getLightsImage(), x, y,
                0, 12 * (countdown <= 30 ? 1 : 0), 12, 12);
        x += 12;
        drawSprite(getLightsImage(), x, y,
                0, 12 * (countdown <= 20 ? 1 : 0), 12, 12);
        x += 12;
        drawSprite(getLightsImage(), x, y,
                12, 12 * (countdown <= 10 ? 1 : 0), 12, 12);
    }
    
    void drawRace() {
        drawGame();
        if (countdown > 0) {
            drawCountdown();
        }
    }
    
    /**
     * The centre arrow is always shown. The side arrows appear only when the choice can change.
     */
    void drawArrows(boolean side, int y) {
        drawSprite(getArrowsImage(), 43, y,
                10, 0, 10, 10);
        if (side) {
            drawSprite(getArrowsImage(), 23, y,
                    0, 0, 10, 10);
            drawSprite(getArrowsImage(), 63, y,
                    20, 0, 10, 10);
        }
    }
    
    void drawTrackPreview() {
        // Map and track picture are both centred on the screen.
        final int px = (96 - getMapImage().getWidth()) / 2;
        final int py = (65 - getMapImage().getHeight()) / 2;
        final int trkx = (96 - getTrackImage(trackIndex).getWidth()) / 2;
        final int trky = (65 - getTrackImage(trackIndex).getHeight()) / 2;
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 96, 65);
        backBuffer.drawImage(getMapImage(), px, py, Graphics.LEFT | Graphics.TOP);
        
        final int ax = px + mapMarkers[trackIndex * 2 + 0];
        final int ay = py + mapMarkers[trackIndex * 2 + 1];
        backBuffer.setColor(0xFF0000);
        // A red dot at the track's map marker, radius 0..5 following pulse.
        backBuffer.fillArc(ax - pulse, ay - pulse,
                pulse * 2, pulse * 2, 0, 360);
        backBuffer.drawImage(getTrackImage(trackIndex), trkx, trky,
                Graphics.LEFT | Graphics.TOP);
        drawText(trackNames[trackIndex], 96 / 2, 0, 0);
        // In grand prix the track is fixed, so no side arrows.
        drawArrows(raceMode != 2, 56);
    }
    
    // position of each track's marker on the map
    final static short[] mapMarkers = {
        15, 50,
        11, 17,
        76, 44,
        75, 8,
        53, 51,
    };
    
    static int pulse = 0;
    
    /**
     * Cycles 0..5 once per tick during the track preview.
     */
    void advancePulse() {
        pulse = (pulse + 1) % FLASHING_LENGTH;
    }
    
    /**
     * In grand prix the track cannot be changed. UP or FIRE builds the track and starts the race.
     */
    void handleTrackKey(int keyCode) {
        if (raceMode != 2) {
            if (keyCode == LEFT) {
                trackIndex = (byte)((trackIndex + trackNames.length - 1) % trackNames.length);
            } else if (keyCode == RIGHT) {
                trackIndex = (byte)((trackIndex + 1) % trackNames.length);
            }
        }
        if (keyCode == UP || keyCode == FIRE) {
            startRace();
        }
    }
    
    // sprite rectangles in the gfx sheets: x, y, width, height
    static final short[] spriteRects = {
        0, 0, 20, 15,
        20, 0, 20, 15,
        20, 0, 20, 15,
        0, 15, 10, 10,
        0, 25, 10, 10,
        0, 35, 10, 10,
        10, 35, 10, 10,
        10, 15, 10, 20,
        20, 15, 10, 30,
        45, 15, 15, 15,
        30, 20, 10, 25,
        40, 15, 5, 30,
        55, 30, 5, 10,
        50, 30, 5, 10,
        50, 40, 5, 10,
        55, 40, 5, 5,
        30, 15, 10, 5,
    };
    
    static final int FLASHING_LENGTH = 6;

    /**
     * Scale in percent of each detail sheet, 0..2. The last entry, 0, only ends the search in
     * drawScaledSprite.
     */
    static final short[] detailScales = {100, 70, 40, 0};    
    
    void drawScaledSprite(byte index, int x, int y, int fading) {
        int detail;
        // Picks the smallest sheet whose scale still covers fading: above 70 gives 0, 41..70 gives
        // 1, 1..40 gives 2. 0 gives 3, which drawSpriteIndexed clamps to 2.
        for (detail = 0; detail < 3 && detailScales[detail + 1] >= fading; detail++) {
        }
        drawSpriteIndexed(index, x, y, detail);
    }
    
    void drawSpriteIndexed(byte index, int x, int y, int detail) {
        final short px = spriteRects[index * 4 + 0], py = spriteRects[index * 4 + 1],
                pw = spriteRects[index * 4 + 2], ph = spriteRects[index * 4 + 3];

        if (detail < 0) {
            detail = 0;
        } else if (detail >= 3) {
            detail = 2;
        }

        // The full-size rectangle is scaled with rounding. Example: sprite 0 (0,0,20,15) at 70%
        // becomes (0,0,14,11), and at 40% (0,0,8,6).
        final int ox = (px * detailScales[detail] + 50) / 100,
                oy = (py * detailScales[detail] + 50) / 100,
                ow = (pw * detailScales[detail] + 50) / 100,
                oh = (ph * detailScales[detail] + 50) / 100;
        // (x, y) is the sprite's bottom centre.
        final int xx = x - ow / 2,
                yy = y - oh;
        drawSprite(getGfxImage(detail), xx, yy, ox, oy, ow, oh);
    }
    
    /**
     * Four scenery cars crossing the beach background. carXs is the screen x 0..95, carDriftKinds
     * indexes driftSteps and driftSpeeds, and carLaneOffsets is a vertical jitter of ±4.
     */
    static short[] carXs = new short[4];
    static short[] carLaneOffsets = new short[4];
    static short[] carDriftKinds = new short[4];
    /**
     * Per track, the roadside sprite chance is 1 in N for each slot, and segmentTypes lists the
     * sprite indexes to pick from.
     */
    static final byte[] segmentChances = {
        5, 20, 3, 3, 6
    };
    static final byte[][] segmentTypes = {
        {5, 7},
        {6, 10},
        {5, 8, 5, 9},
        {5, 8, 9, 8},
        {12, 13, 14, 15},
    };
    /**
     * Only the nine segments from the camera base move. Each offset sprite there moves 128 left
     * per tick and wraps from below -1536 to +1536. Example: -1500 becomes -1628, which wraps to
     * 1536.
     */
    void moveOffsetSprites() {
        int k = cameraSegmentBase;
        for (int i = 0; i < 9; i ++) {
            if (segmentOffsetKinds[k] >= 0) {
                segmentOffsets[k] -= 128;
                if (segmentOffsets[k] < -MAX_SPRITE_OFFSET) {
                    segmentOffsets[k] = MAX_SPRITE_OFFSET;
                }
            }
            k++;
            if (k >= segmentCount) {
                k = 0;
            }
        }
    }
    
    /**
     * Random positions and kinds, with no jitter.
     */
    void initCars() {
        for (int i = 0; i < 4; i++) {
            carXs[i] = (short)randomInt(96);
            carDriftKinds[i] = (short)randomInt(3);
            carLaneOffsets[i] = 0;
        }
    }
    
    /**
     * Each car moves 3, 2 or 1 pixels per tick by kind, wrapping at 96. One tick in ten its jitter
     * changes by -2..2, clamped to ±4.
     */
    void moveCars() {
        for (int i = 0; i < 4; i++) {
            carXs[i] = (short)((carXs[i] + driftSteps[carDriftKinds[i]]) % 96);
            if (randomInt(10) == 0) {
                carLaneOffsets[i] += randomSigned(3);
                if (carLaneOffsets[i] < -4) {
                    carLaneOffsets[i] = -4;
                } else if (carLaneOffsets[i] > 4) {
                    carLaneOffsets[i] = 4;
                }
            }
        }
    }
    
    void drawCars() {
        int oy = 5;
        for (int i = 0; i < 4; i++) {
            // roadOffset lies in (-96, 0], so adding 192 keeps the sum non-negative before the
            // modulo. The cars therefore scroll at twice the background rate.
            int cx = (roadOffset * 2 + carXs[i] + 192) % 96;
            if (cx > 116) {
                cx -= 96;
            }
            // Rows start at y 5, 4 apart. The kind's speed (100, 85, 70) doubles as the scale, so
            // faster cars are drawn larger.
            drawScaledSprite((byte)16, cx, oy + carLaneOffsets[i],
                    driftSpeeds[carDriftKinds[i]]);
            oy += 4;
        }
    }
    
    /**
     * segmentCount is the index the new segment will get. The city track forces sprite 11 on every
     * eighth index starting at 4; other segments get a sprite with the track's 1-in-N chance.
     */
    byte pickSegmentType() {
        if (trackIndex == 4 &&
                segmentCount % 8 == 4) {
            return 11;
        }
        if (randomInt(segmentChances[trackIndex]) != 0) {
            return -1;
        }
        final byte[] types = segmentTypes[trackIndex];
        return types[randomInt(types.length)];
    }
    
    /**
     * Offset of the segment being built, set randomly per segment and possibly widened by
     * pickSegmentTypeB.
     */
    static int nextOffset = 0;
    
    /**
     * Pushes the magnitude of nextOffset up to at least limit while keeping its sign. For example,
     * -300 with limit 1024 becomes -1024, and 500 becomes 1024.
     */
    void pushOffsetOut(int limit) {
        if (nextOffset < 0) {
            if (nextOffset > -limit) {
                nextOffset = -limit;
            }
        } else {
            if (nextOffset < limit) {
                nextOffset = limit;
            }
        }
    }
    
    /**
     * Chooses the sprite for the free-offset slot. On track 1 there is a 1-in-16 chance of sprite
     * 6. Track 2 pushes the offset at least 1024 from the centre and then uses the random roadside
     * pick. Other tracks get none.
     */
    byte pickSegmentTypeB() {
        switch (trackIndex) {
        case 1:
            if (randomInt(16) == 0) {
                return 6;
            }
            break;
        
        case 2:
            pushOffsetOut(1024);
            return pickSegmentType();
        }
        return -1;
    }
    
    /**
     * Running width and heading handed to the next segment added.
     */
    static int nextWidth;
    static int nextHeading = 0;
    
    /**
     * nextWidth starts at 1024, so the first segment's value in segmentWidths, used as the road
     * width, is 1024.
     */
    void resetSegments() {
        segmentCount = 0;
        nextWidth = 1024;
        nextHeading = 0;
    }
    
    // road segments
    static int[] segmentCurves = new int[1024];
    static int[] segmentHeadings = new int[1024];
    static int[] segmentSlopes = new int[1024];
    static int[] segmentWidthSteps = new int[1024];
    static int[] segmentWidths = new int[1024];
    static byte[] segmentLeftKinds = new byte[1024];
    static byte[] segmentRightKinds = new byte[1024];
    static byte[] segmentOffsetKinds = new byte[1024];
    static int[] segmentOffsets = new int[1024];
    static int segmentCount = 0;
    static int trackLength = 0;
    /**
     * Lap period for the background scroll, set by loadTrack.
     */
    static int lapHeading = 2048;

    /**
     * A segment takes the running totals nextWidth and nextHeading as its road width and heading,
     * and then adds its own width step and curve to them for the next one.
     */
    void addSegment(int curve, int slope, int widthStep, byte leftKind,
            byte rightKind, byte offsetKind, int offset) {
        segmentCurves[segmentCount] = curve;
        segmentSlopes[segmentCount] = slope;
        segmentWidthSteps[segmentCount] = widthStep;
        segmentWidths[segmentCount] = nextWidth;
        segmentHeadings[segmentCount] = nextHeading;
        segmentLeftKinds[segmentCount] = leftKind;
        segmentRightKinds[segmentCount] = rightKind;
        segmentOffsetKinds[segmentCount] = offsetKind;
        segmentOffsets[segmentCount] = offset;
        // segmentCount is the index of the next segment.
        segmentCount++;
        nextWidth += widthStep;
        nextHeading += curve;
    }
    
    /**
     * Spreads one track piece evenly over length segments. Curve, slope and width change are
     * divided by integer division, so any remainder is lost. Example: {16, 1024, 0, 0} gives 16
     * segments with curve 64 each.
     */
    void buildSegments(final int length, final int curve,
            final int totalSlope, final int widthChange) {
        byte leftKind = -1;
        byte rightKind = -1;
        byte offsetKind = -1;
        // Strong curves force a roadside sprite: 4 on the right for curves of -256 or less, 3 on
        // the left for 256 or more. Since the kinds are reset after the first segment, only the
        // piece's first segment gets it.
        if (curve <= -256) {
            rightKind = 4;
        } else if (curve >= 256) {
            leftKind = 3;
        }
        final int dc = curve / length;
        final int ds = totalSlope / length;
        final int ld = widthChange / length;
        for (int i = 0; i < length; i++) {
            // pickSegmentTypeB may widen the random offset through pushOffsetOut before it is
            // stored as the segment offset.
            nextOffset = randomSigned(MAX_SPRITE_OFFSET);
            if (leftKind == -1) {
                leftKind = pickSegmentType();
            }
            if (rightKind == -1) {
                rightKind = pickSegmentType();
            }
            if (offsetKind == -1) {
                offsetKind = pickSegmentTypeB();
            }
            // An empty right side gets a second 1-in-8 chance.
            if (rightKind == -1 && randomInt(8) == 0) {
                rightKind = pickSegmentType();
            }
            addSegment(dc, ds, ld,
                    leftKind, rightKind, offsetKind, nextOffset);
            leftKind = -1;
            rightKind = -1;
            offsetKind = -1;
        }
    }

    /**
     * Segments are rebuilt from the piece table, and the roadside sprites are picked at random, so
     * reloading the same track gives the same road with different scenery. lapHeading is the
     * absolute total of all curves, the heading after one lap, or 2048 when the curves cancel out.
     * It is used as the lap period of the background scroll.
     */
    void loadTrack(int track) {
        final int[][] pieces = trackData[track];
        final int count = pieces.length;
        resetSegments();
        for (int i = 0; i < count; i++) {
            buildSegments(pieces[i][0], pieces[i][1],
                    pieces[i][2], pieces[i][3]);
        }
        // 256 position units per segment. Example: the first track has 36 pieces of 16 segments,
        // 576 segments, so trackLength = 147456.
        trackLength = (segmentCount << 8);
        lapHeading = nextHeading != 0 ? nextHeading : 2048;
        if (lapHeading < 0) {
            lapHeading = -lapHeading;
        }
        // Only track 0 has the scenery cars.
        switch (trackIndex) {
            case 0:
                initCars();
                break;
        }
    }

    // track pieces: segment count, curve, slope, width change
    static final int[][][] trackData = {{{16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 512, 0, 0}, {16, 1024, 0, 0},
            {16, -1024, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 512, 0, 0},
            {16, 1024, 0, 0}, {16, 1024, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, -1024, 0, 0}, {16, 1024, 0, 0},
            {16, -1024, 0, 0}, {16, -1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0},
            {16, 1024, 0, 0}, {16, 1024, 0, 0}, {16, 0, 0, 0}, {16, 1024, 0, 0}, {16, 1024, 0, 0}, {16, -512, 0, 0},
            {16, -1024, 0, 0}, {16, -512, 0, 0}, {16, 0, 0, 0}, {16, 1024, 0, 0}, {16, 1024, 0, 0}, {16, 0, 0, 0},
            {16, 0, 0, 0}},
            {{16, 0, 0, 0}, {16, 0, 0, 0}, {16, -512, 0, 0}, {16, -512, 0, 0}, {16, -512, 0, 0}, {16, 0, 0, 0},
            {16, 0, 0, 0}, {2, 0, 128, 0}, {2, 0, -128, 0}, {1, 0, -128, 0}, {2, 0, 128, 0}, {16, -512, 0, 0},
            {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, -512, 0, 0}, {16, -1024, 0, 0},
            {16, 0, 0, 0}, {16, -1024, 0, 0}, {16, 0, 0, 0}, {16, 1024, 0, 0}, {16, 1024, 0, 0}, {16, 0, 0, 0},
            {16, -1024, 0, 0}, {16, -512, 256, 0}, {16, 0, 256, 0}, {16, 0, 256, 0}, {16, 0, 256, 0}, {16, -1024, 0, 0},
            {16, 0, 0, 0}, {16, 0, 0, 0}, {16, -1024, 0, 0}, {16, -1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0},
            {16, 512, 0, 0}, {16, 1024, 0, 0}, {16, 1024, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, 0, -256, 0},
            {16, 0, -256, 0}, {16, 0, -256, 0}, {16, 0, -256, 0}, {16, -1024, 0, 0}, {16, 0, 0, 0}},
            {{16, 0, -256, 0}, {16, 0, -256, 0}, {16, 0, -256, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {2, 0, 128, 0},
            {2, 0, -128, 0}, {1, 0, -128, 0}, {2, 0, 128, 0}, {16, 0, 0, 0}, {16, 512, 0, 0}, {16, 1024, 0, 0},
            {16, 1024, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {2, 0, 128, 0}, {2, 0, -128, 0},
            {1, 0, -128, 0}, {2, 0, 128, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, -1024, 0, 0}, {16, -1024, 0, 0},
            {16, 0, 0, 0}, {16, 1024, 0, 0}, {16, 1024, 256, 0}, {16, 0, 256, 0}, {16, 0, 256, 0}, {16, 512, 256, 0},
            {16, 1024, 0, 0}, {16, 512, -256, 0}, {16, 0, -256, 0}, {16, 0, -256, 0}, {8, -1024, 0, 0},
            {8, -1024, 0, 0}, {16, 0, 256, 0}, {16, 0, 256, 0}, {16, 0, 256, 0}, {16, 0, 0, 0}, {16, -512, 0, 0},
            {16, -1024, 0, 0}, {16, -512, 0, 0}, {16, 512, 0, 0}, {16, 1024, 0, 0}, {16, 512, 0, 0}, {16, -512, 0, 0},
            {16, -1024, 0, 0}, {16, 0, -256, 0}},
            {{16, -512, 0, 0}, {16, 0, -256, 0}, {16, 0, -512, 0}, {16, 512, -512, 0}, {16, 512, -256, 0},
            {1, 0, 128, 0}, {1, 0, -128, 0}, {1, 0, -128, 0}, {1, 0, 128, 0}, {16, 512, 0, 0}, {16, 512, 0, 0},
            {16, 512, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, 512, 0, 0}, {16, 1024, 0, 0}, {8, 1024, 0, 0},
            {16, 512, -512, 0}, {16, 0, -256, 0}, {8, -1024, 0, 0}, {8, -1024, 0, 0}, {16, 0, 256, 0}, {16, 0, 512, 0},
            {8, 1024, 0, 0}, {8, 1024, 0, 0}, {16, 0, -256, 0}, {16, 0, -512, 0}, {8, -1024, 0, 0}, {8, -1024, 0, 0},
            {16, 0, 512, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 512, 0, 0}, {16, 1024, 0, 0}, {16, 1024, 0, 0},
            {16, 512, 0, 0}, {1, 0, 128, 0}, {1, 0, -128, 0}, {1, 0, -128, 0}, {1, 0, 128, 0}, {16, 0, -256, 0},
            {16, -512, -512, 0}, {8, -1024, 0, 0}, {16, -512, 256, 0}, {16, 0, 512, 0}, {16, -1024, 0, 0},
            {8, 1024, 0, 0}, {16, 1024, 256, 0}, {16, 1024, 512, 0}, {16, 1024, 256, 0}, {1, 0, 128, 0},
            {1, 0, -128, 0}, {1, 0, -128, 0}, {1, 0, 128, 0}, {16, 512, 0, 0}, {16, 0, 512, 0}, {16, 0, 256, 0}},
            {{16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0},
            {16, 0, 0, 0}, {16, 512, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0},
            {16, 1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 1024, 0, 0}, {16, 0, 0, 0},
            {16, 0, 0, 0}, {16, -1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 1024, 0, 0},
            {16, 0, 0, 0}, {16, 1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, -1024, 0, 0},
            {16, 0, 0, 0}, {16, -1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, -512, 0, 0}, {16, 0, 0, 0},
            {16, 512, 0, 0}, {16, 1024, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 0, 0, 0}, {16, 1024, 0, 0},
            {16, 0, 0, 0}}};

    /**
     * Offset sprites move within ±1536, six times the 256-unit lateral step.
     */
    static final int MAX_SPRITE_OFFSET = 512 * 3;
    
    /**
     * Kind k moves 3, 2 or 1 pixels per tick and is drawn at scale 100, 85 or 70.
     */
    static final short[] driftSteps = {3, 2, 1};
    static final short[] driftSpeeds = {100, 85, 70};

    /**
     * Wraps the last segment back to 0; segmentCount must be non-zero.
     */
    int nextSegment(int i) {
        return (i + 1) % segmentCount;
    }

    /**
     * Scratch quadrilateral shared by drawEdgeStrips and drawSide; each call fills it completely
     * before drawing.
     */
    static int[] polyXs = new int[4];
    static int[] polyYs = new int[4];

    /**
     * Camera state from computeCamera: cameraSegmentBase is the segment under the camera and
     * cameraFraction the position inside it, 0..255.
     */
    static int cameraSegment = 0;
    static int cameraIndex = 0;
    static int cameraSegmentBase = 0;
    static int cameraFraction = 0;
    
    /**
     * Scratch list of the cars standing on one slice's segment, sorted far to near before drawing.
     */
    static int[] visibleCars = new int[8];

    // per-track colors
    static final int[] spareColors = {9887728, 9431548, 13491180, 1883135, 74342};
    static final int[] borderColors = {8421504, 8421504, 8421504, 8421504, 8421504};
    static final int[] faceColors = {12632256, 12632256, 12632256, 12632256, 12632256};
    static final int[] horizonColors = {6465468, 16234882, 3291655, 7826010, 0};
    /**
     * These are ARGB values for directGraphics; drawRoadView masks off the alpha before passing
     * roadColors to setColor.
     */
    static final int[] roadColors = {-8355712, -2056080, -8355712, -8355712, -12566464};
    static final int[] spareGreyColors = {-4144960, -4144960, -4144960, -4144960, -4144960};
    static final int[] spareBlackColors = {-16777216, -16777216, -16777216, -16777216, -16777216};
    static final int[] rumbleColorsA = {-65536, -4161472, -4144960, -4144960, -65536};
    static final int[] rumbleColorsB = {-1, -4161408, -3092272, -3092272, -1};
    static final int[] stripeColorsA = {-4145088, -542334, -16740352, -8368064, -12566416};
    static final int[] stripeColorsB = {-5197760, -1593225, -15699968, -10469312, -13619120};
    static final int[] spareSideColors = {-5197696, -2056080, -16760832, -12570576, -13619136};

    /**
     * Two posts at the road edges, one pixel lower than the slice point.
     */
    void drawPostPair(int x, int y, int w, int detail) {
        y += 1;
        drawSpriteIndexed((byte)15, x - w / 2, y, detail);
        drawSpriteIndexed((byte)15, x + w / 2, y, detail);
    }
    
    /**
     * Tracks 0 and 4 get edge strips, 2 and 3 posts, and track 1 nothing.
     */
    void drawRoadEdges(int pa, int color, int detail) {
        switch (trackIndex) {
            case 0:
            case 4:
                drawEdgeStrips(pa, color, detail);
                break;
            case 2:
            case 3:
                drawEdgePosts(pa, color, detail);
                break;
        }
    }

    /**
     * One pair at the slice and one halfway to the next, so two pairs per slice.
     */
    void drawEdgePosts(
            int pa, int rumbleColor, int detail) {
        int dx0 = projXs[pa];
        int dy0 = projYs[pa];
        int dw0 = projWidths[pa];
        int dx1 = projXs[pa + 1];
        int dy1 = projYs[pa + 1];
        int dw1 = projWidths[pa + 1];
        int rx = (dx0 + dx1) / 2;
        int ry = (dy0 + dy1) / 2;
        int rw = (dw0 + dw1) / 2;
        drawPostPair(rx, ry, rw, detail);
        drawPostPair(dx0, dy0, dw0, detail);
    }
    
    /**
     * A strip of 1/16 road width outside each edge, spanning from slice pa to the farther slice pa
     * + 1. Example: a 64-pixel road gives 4-pixel strips.
     */
    void drawEdgeStrips(
            int pa, int color, int detail) {
        int dx1 = projXs[pa + 1];
        int dy1 = projYs[pa + 1];
        int dw1 = projWidths[pa + 1];
        int dx0 = projXs[pa];
        int dy0 = projYs[pa];
        int dw0 = projWidths[pa];
        int hdw1 = dw1 / 16;
        int hdw2 = dw0 / 16;
        polyXs[0] = dx1 - dw1 / 2 - hdw1;
        polyYs[0] = dy1;
        polyXs[1] = dx1 - dw1 / 2;
        polyYs[1] = dy1;
        polyXs[3] = dx0 - dw0 / 2 - hdw2;
        polyYs[3] = dy0;
        polyXs[2] = dx0 - dw0 / 2;
        polyYs[2] = dy0;
        directGraphics.fillPolygon(polyXs, 0, polyYs, 0, 4, color);
        polyXs[0] = dx1 + dw1 / 2 + hdw1;
        polyYs[0] = dy1;
        polyXs[1] = dx1 + dw1 / 2;
        polyYs[1] = dy1;
        polyXs[3] = dx0 + dw0 / 2 + hdw2;
        polyYs[3] = dy0;
        polyXs[2] = dx0 + dw0 / 2;
        polyYs[2] = dy0;
        directGraphics.fillPolygon(polyXs, 0, polyYs, 0, 4, color);
    }

    /**
     * Fills the ground from each screen edge to the road edge between two slices. It is skipped
     * when even the far edge is below the screen. A near edge below the screen is clipped to y 65
     * by interpolation: far y 50 and near y 80 give k 15 of 30, so x and width are taken halfway.
     */
    void drawSide(int pa, int color) {
        int segY0 = projYs[pa + 1];
        if (segY0 > 65) {
            return;
        }
        int segY1 = projYs[pa];
        int segX0 = projXs[pa + 1];
        int segW0 = projWidths[pa + 1];
        int segX1 = projXs[pa];
        int segW1 = projWidths[pa];
        if (segY1 > 65) {
            int dy = (segY1 - segY0);
            int k = (65 - segY0);
            segX1 = segX0 + (segX1 - segX0) * k / dy;
            segW1 = segW0 + (segW1 - segW0) * k / dy;
            segY1 = 65;
        }
        // the mountain track raises the outer edge of the side areas
        int cull = trackIndex != 3 ? 0 : 10;
        polyXs[0] = 0;
        polyYs[0] = segY0 - cull;
        polyXs[1] = segX0 - segW0 / 2;
        polyYs[1] = segY0;
        polyXs[3] = 0;
        polyYs[3] = segY1 - cull;
        polyXs[2] = segX1 - segW1 / 2;
        polyYs[2] = segY1;
        directGraphics.fillPolygon(polyXs, 0, polyYs, 0, 4, color);
        polyXs[0] = 96;
        polyYs[0] = segY0 - cull;
        polyXs[1] = segX0 + segW0 / 2;
        polyYs[1] = segY0;
        polyXs[3] = 96;
        polyYs[3] = segY1 - cull;
        polyXs[2] = segX1 + segW1 / 2;
        polyYs[2] = segY1;
        directGraphics.fillPolygon(polyXs, 0, polyYs, 0, 4, color);
    }
    
    // dark block with lit windows chosen by the bits of windows
    void drawBuilding(int x, int y, int width, int height,
            int scale, int windows, int rows, int columns) {
        backBuffer.setColor(0x202020);
        backBuffer.fillRect(x, y, width, height);
        // Windows are scale / 8 pixels square, on a columns × rows grid across scale pixels. Bit i
        // of windows lights window i in row-major order. Example: scale 24 and 3 columns give
        // window x offsets 1, 9, 17 with 3-pixel windows.
        int sz = scale / 8;
        backBuffer.setColor(0xFFFFE0);
        for (int i = 0; i < columns * rows; i++, windows >>= 1) {
            if ((windows & 1) == 0) {
                continue;
            }
            int ox = (i % columns) * scale / columns + sz / 2;
            int oy = (i / columns) * scale / rows + sz / 2;
            backBuffer.fillRect(x + ox, y + oy, sz, sz);
        }
    }
    
    /**
     * Whether a building stands beside a segment comes from arithmetic on its index, so the same
     * segments always have buildings. The window bits come from the segment's random offset.
     * Example: segment 11 gives 297 % 11 = 0 and 451 % 12 % 7 = 0, so buildings on both sides, the
     * left with 341 % 8 % 3 + 2 = 4 rows.
     */
    void drawBuildings(int i) {
        int ix1 = projXs[i + 1];
        int iy1 = projYs[i + 1];
        int inw1 = projWidths[i + 1];
        int ix0 = projXs[i];
        int iy0 = projYs[i];
        int inw0 = projWidths[i];
        int k = projSegments[i];
        int bits = segmentOffsets[k];
        int gh1 = k * 27 % 11 % 7;
        int gh2 = k * 41 % 12 % 7;
        int columns = 3;
        if (gh1 == 0) {
            int rows = k * 31 % 8 % 3 + 2;
            int height = (rows + 1) * 2 * inw1 / 8;
            // Buildings stand between one and two road widths from the centre, well outside the
            // road's half width.
            drawBuilding(ix1 - 2 * inw1, iy1 - height, inw1, height, inw1, bits, rows, columns);
        }
        if (gh2 == 0) {
            int rows = k * 33 % 7 % 3 + 2;
            int height = (rows + 1) * 2 * inw1 / 8;
            drawBuilding(ix1 + inw1, iy1 - height, inw1, height, inw1, bits, rows, columns);
        }
    }

    /**
     * A white band with 12 black cells alternating between its top and bottom halves.
     */
    void drawChecker(int x, int y, int width, int height) {
        backBuffer.setColor(0xFFFFFF);
        backBuffer.fillRect(x, y, width, height);
        int g = 12, f = 2;
        backBuffer.setColor(0x000000);
        int sw = width / g, sh = height / f;
        for (int j = 0; j < g; j ++) {
            int hx = x + width * j / g;
            backBuffer.fillRect(hx, y + (j & 1) * sh, sw, sh);
        }
    }

    /**
     * The gate spans 1.5 road widths and is 3/4 of the road width tall. The posts are 1/16 of the
     * road width, and the checker band takes the top fifth.
     */
    void drawStartGate(int x, int y, int width) {
        int height = width * 3 / 4;
        int w = width / 16;
        width = width * 3 / 2;
        int h2 = height / 5;
        backBuffer.setColor(borderColors[trackIndex]);
        backBuffer.fillRect(x - width / 2, y - height, w, height);
        backBuffer.fillRect(x + width / 2 - w, y - height, w, height);
        backBuffer.setColor(faceColors[trackIndex]);
        drawChecker(x - width / 2, y - height, width, h2);
    }
    
    /**
     * Fills the road colour from the horizon down. If the horizon lies below y 53, the band from
     * 53 to it gets the horizon colour.
     */
    void drawRoadView() {
        backBuffer.setColor(roadColors[trackIndex] & 0xFFFFFF);
        backBuffer.fillRect(0, horizonY, 96, 65 - horizonY);
        int k = 53;
        if (horizonY > k) {
            backBuffer.setColor(horizonColors[trackIndex]);
            backBuffer.fillRect(0, k, 96, horizonY - k);
        }
        // Stripe shade alternates per slice and is flipped by the segment parity, so stripes
        // appear to move. Example: with frameOffset 0, slice 8 is dark, 7 light, and so on down to
        // slice 0 dark.
        boolean dark = (frameOffset & 1) == 0;
        dark = !dark;
        // Far to near, so nearer ground, sprites and cars cover farther ones. Slice 9 serves only
        // as the far end of slice 8.
        for (int i = 8; i >= 0; i--) {
            carsDrawn = 0;
            dark = !dark;
            int detail = sliceDetails[i];
            // Ground, edges and buildings are drawn only for slices before the horizon slice;
            // farther ones are hidden behind a crest.
            if (i < horizonSlice) {
                int stripeColor = dark ? rumbleColorsA[trackIndex] : rumbleColorsB[trackIndex];
                drawSide(i, dark ? stripeColorsA[trackIndex] : stripeColorsB[trackIndex]);
                drawRoadEdges(i, stripeColor, detail);
                if (trackIndex == 4) {
                    drawBuildings(i);
                }
            }
            // Segment 0 carries the start gate.
            if (projSegments[i] == 0) {
                drawStartGate(projXs[i], projYs[i], projWidths[i]);
            }
            byte ra = segmentLeftKinds[projSegments[i]];
            byte rb = segmentRightKinds[projSegments[i]];
            byte rc = segmentOffsetKinds[projSegments[i]];
            if (ra >= 0) {
                // Left and right roadside sprites stand three projected 256-unit steps from the
                // centre. The offset sprite stands at offset / 256 steps.
                drawSpriteIndexed(ra, projXs[i] - projStepsX[i] * 3, projYs[i], detail);
            }
            if (rb >= 0) {
                drawSpriteIndexed(rb, projXs[i] + projStepsX[i] * 3, projYs[i], detail);
            }
            if (rc >= 0) {
                drawSpriteIndexed(rc, projXs[i] + projStepsX[i] * segmentOffsets[projSegments[i]] / 256, projYs[i], detail);
            }
            // Collects the cars on this slice's segment. Those further along the segment are
            // farther from the camera, so sorting by descending fraction draws them first.
            for (int c = 0; c < carSpeeds.length; c ++) {
                if (carSegments[c] == projSegments[i]) {
                    visibleCars[carsDrawn] = c;
                    carsDrawn++;
                }
            }
            if (carsDrawn > 1) {
                if (carsDrawn == 2) {
                    if (carFractions[visibleCars[0]] < carFractions[visibleCars[1]]) {
                        final int k2 = visibleCars[0];
                        visibleCars[0] = visibleCars[1];
                        visibleCars[1] = k2;
                    }
                } else {
                    for (int x = 0; x < carsDrawn - 1; x ++) {
                        for (int y = x + 1; y < carsDrawn; y ++) {
                            if (carFractions[visibleCars[x]] < carFractions[visibleCars[y]]) {
                                final int k2 = visibleCars[x];
                                visibleCars[x] = visibleCars[y];
                                visibleCars[y] = k2;
                            }
                        }
                    }
                }
            }
            for (int c = 0; c < carsDrawn; c ++) {
                drawCarAt(visibleCars[c], i);
            }
        }
    }
    
    static int carsDrawn;

    /**
     * Lowest screen y reached by any projected slice this frame. It is reset to 65 in
     * computeCamera and clips the background.
     */
    static int horizonY = 0;
    
    /**
     * Clipped to above the horizon. roadOffset is at most 0, so a second copy fills the gap on the
     * right. Example: offset -30 puts copies at -30 and 66.
     */
    void drawBackground() {
        Image image = getBgImage(trackIndex);
        final int bx = roadOffset, by = 0;
        backBuffer.setClip(0, 0, 96, horizonY);
        backBuffer.drawImage(image, bx, by, Graphics.LEFT | Graphics.TOP);
        if (bx + 96 < 96) {
            backBuffer.drawImage(image, bx + 96, by, Graphics.LEFT | Graphics.TOP);
        } else if (bx > 0) {
            backBuffer.drawImage(image, bx - 96, by, Graphics.LEFT | Graphics.TOP);
        }
        backBuffer.setClip(0, 0, 96, 65);
    }
    
    /**
     * The camera sits 128 units, half a segment, behind the player.
     */
    static int cameraOffset = 0;
    /**
     * Order: camera, background, scenery cars, road with sprites and cars, then the HUD on top.
     */
    void drawGame() {
        cameraOffset = carPositions[0] - 128;
        computeCamera(cameraOffset);
        drawBackground();
        switch (trackIndex) {
        case 0:
            drawCars();
            break;
        }
        drawRoadView();
        drawHud();
    }
    
    void updateCars() {
        switch (trackIndex) {
        // Track 0 falls through, so it moves its scenery cars and its offset sprites; track 1
        // moves only offset sprites.
        case 0:
            moveCars();
            
        case 1:
            moveOffsetSprites();
            break;
        }
    }
    
    /**
     * Per slice 0..9: projected screen x, y, road width and pixel size of 256 lateral units, the
     * segment shown, and the slice's world coordinates relative to the camera.
     */
    static int[] projXs = new int[10];
    static int[] projYs = new int[10];
    static int[] projWidths = new int[10];
    static int[] projStepsX = new int[10];
    static int[] projSegments = new int[10];
    static int[] sliceXs = new int[10];
    static int[] sliceYs = new int[10];
    static int[] sliceZs = new int[10];
    static int[] sliceWidths = new int[10];
    static int roadOffset = 0;
    static int frameOffset = 0;
    
    // perspective projection of a road point into screen space
    void projectPoint(int x, int y, int w, int zRel, int i) {
        // Camera distance 384 and eye height 512. The result is scaled by 25/256 and centred at x
        // 48 with the horizon line at y 20. Example: x 0, y 0, width 1024, zRel 0 project to x 48,
        // y 70, width 100 and step 25, so the nearest slice lies below the screen bottom.
        int d = zRel + 384;
        int dy = y - 512;
        projXs[i] = 384 * x / d;
        projYs[i] = 384 * dy / d;
        projWidths[i] = 384 * w / d;
        projStepsX[i] = 98304 / d;
        projXs[i] = 48 + (projXs[i] * 25 >> 8);
        projYs[i] = 20 - (projYs[i] * 25 >> 8);
        projWidths[i] = projWidths[i] * 25 >> 8;
        projStepsX[i] = projStepsX[i] * 25 >> 8;
        // The lowest y marks the horizon and the slice where it occurs.
        if (projYs[i] < horizonY) {
            horizonY = projYs[i];
            horizonSlice = i;
        }
    }
    
    static int horizonSlice = 0;

    /**
     * Turns the camera position into a base segment and a fraction, then steps ten slices 256 deep
     * each. Curve and slope are accumulated twice, so the road bends progressively. Example: curve
     * 64 everywhere and fraction 0 give x offsets 0, 63, 190, ...
     */
    void computeCamera(int oz) {
        // cameraOffset can be negative near the start, since the player begins just before the
        // line.
        for (; oz < 0; ) {
            oz += trackLength;
        }
        
        int k = (oz >> 8) % segmentCount;
        int l = nextSegment(k);
        int pz = oz & 0xFF;
        cameraFraction = pz;
        cameraSegmentBase = k;
        
        // The heading change to the next segment is wrapped into half a lap, so crossing the lap
        // seam gives no jump.
        int z = segmentHeadings[l] - segmentHeadings[k];
        
        while (z < -lapHeading / 2) {
            z += lapHeading;
        }
        while (z > lapHeading / 2) {
            z -= lapHeading;
        }
        
        // Heading interpolated within the segment by the fraction, then taken modulo the lap.
        roadOffset = (int)(segmentHeadings[k] + ((long)pz * z >> 8));
        roadOffset = roadOffset % lapHeading;
        // Maps the position within the lap onto one screen width of background scroll. With
        // lapHeading 2048 and 1024 travelled, this gives -48. The result stays in (-96, 0] only
        // while the remainder above is non-negative.
        roadOffset = (int)(-((long)roadOffset * 96 / lapHeading));
        
        horizonY = 65;

        int ox = 0, oy = 0;
        int ozz = 0;
        
        int v2x = (255 - pz) * segmentCurves[k] >> 8;
        int v2y = (255 - pz) * segmentSlopes[k] >> 8;
        int hy = -pz;
        
        // Parity of the base segment, which flips the road stripe shades.
        frameOffset = (k & 1) != 0 ? 1 : 0;
        
        for (int i = 0; i < 10; i++) {
            int w = segmentWidths[k];
            projSegments[i] = k;
            sliceXs[i] = ox;
            sliceYs[i] = oy;
            sliceZs[i] = hy;
            sliceWidths[i] = w;
            projectPoint(ox, oy, w, hy, i);
            ox += v2x;
            oy += v2y;
            k = nextSegment(k);
            v2x += segmentCurves[k];
            v2y += segmentSlopes[k];
            hy += 256;
        }
    }
    
    /**
     * Finished cars (negative speed) are not drawn. Only cars within 2560 units (ten segments)
     * ahead of the camera are shown, and scale falls linearly: 1280 away gives 50.
     */
    void drawCarAt(int index, int segIndex) {
        if (carSpeeds[index] < 0) {
            return;
        }
        int diff = wrapDistance(carPositions[index] - cameraOffset);
        int height = 2560;
        if (diff < 0 || diff > height) {
            return;
        }
        int scale = 100 - (100 * diff / height);
        if (scale > 100) {
            scale = 100;
        } else if (scale < 0) {
            scale = 0;
        }
        final int kb = carFractions[index];
        // The two nearest slices reproject the interpolated world point with the car's lateral
        // offset. Farther slices interpolate screen values instead.
        if (segIndex <= 1) {
            int x = sliceXs[segIndex] +
                    ((sliceXs[segIndex + 1] - sliceXs[segIndex]) * kb >> 8);
            int y = sliceYs[segIndex] +
                    ((sliceYs[segIndex + 1] - sliceYs[segIndex]) * kb >> 8);
            int z = sliceZs[segIndex] +
                    ((sliceZs[segIndex + 1] - sliceZs[segIndex]) * kb >> 8);
            projectCam(x + carLateral[index], y, z);
        } else {
            int pw = projStepsX[segIndex] +
                    ((projStepsX[segIndex + 1] - projStepsX[segIndex]) * kb >> 8);
            int px = projXs[segIndex] +
                    ((projXs[segIndex + 1] - projXs[segIndex]) * kb >> 8);
            projectedY = projYs[segIndex] +
                    ((projYs[segIndex + 1] - projYs[segIndex]) * kb >> 8);
            projectedX = px + (carLateral[index] * pw >> 8);
        }
        if (index == 0) {
            drawPlayerCar();
        } else {
            drawScaledSprite(carSprites[index], projectedX, projectedY, scale);
        }
    }
    
    static int[] carFractions = new int[8];
    
    static int[] carSegments = new int[8];
    static int[] carLaps = new int[8];
    static int[] carLapPositions = new int[8];
    
    /**
     * Positions count 1/256 of a segment across laps. Example: 576 segments and position 150000
     * give lap 1, segment 9, fraction 240 and lap position 2544.
     */
    void computeCarPos(int i) {
        carLaps[i] = (carPositions[i] >> 8) / segmentCount;
        carSegments[i] = (carPositions[i] >> 8) % segmentCount;
        carFractions[i] = carPositions[i] & 0xFF;
        carLapPositions[i] = carPositions[i] % trackLength;
    }
    
    /**
     * Brings the distance into [0, trackLength] by whole laps.
     */
    int wrapDistance(int dist) {
        while (dist < 0) {
            dist += trackLength;
        }
        while (dist > trackLength) {
            dist -= trackLength;
        }
        return dist;
    }
    
    /**
     * Off road the cap is 32; otherwise 256, one segment per tick.
     */
    int maxSpeed(int i) {
        if (carOffRoad[i] == 1) {
            return 32;
        }
        return 256;
    }
    
    // estimates the times of the unfinished cars from the player's time
    void estimateTimesFromPlayer() {
        for (int i = 1; i < carSpeeds.length; i ++) {
            if (carSpeeds[i] >= 0) {
                // Cars start just before the line, so the race covers five laps from roughly
                // trackLength to six laps. Each unfinished car's time is the player's time scaled
                // by 5 laps over the distance it covered. Example: 3000 ticks after four laps
                // gives 3750.
                carTimes[i] = (int)(((long)carTimes[0] * trackLength * 5) / (carPositions[i] - trackLength));                
                carSpeeds[i] = -1;
            }
        }
    }
    
    /**
     * The player finishing ends the race for every car; an AI car finishing stops only itself.
     */
    void markFinished(int index) {
        carSpeeds[index] = -1;
        if (index == 0) {
            estimateTimesFromPlayer();
        }
    }
    
    /**
     * Like estimateTimesFromPlayer, but each car scales its own elapsed time.
     */
    void estimateTimesFromOwn() {
        for (int i = 1; i < carSpeeds.length; i ++) {
            if (carSpeeds[i] >= 0) {
                carTimes[i] = (int)(((long)carTimes[i] * trackLength * 5) / (carPositions[i] - trackLength));
                carSpeeds[i] = -1;
            }
        }
    }
    
    /**
     * 5999 is the highest time formatTime shows, 9:59.9.
     */
    void finishAsWrecked() {
        estimateTimesFromOwn();
        carTimes[0] = 5999;
    }
    
    void finishAsWinner() {
        estimateTimesFromOwn();
        carTimes[0] = 0;
    }
    
    /**
     * Called when a car's lap count rises. Outside training a car stops once its lap count exceeds
     * 5. Lap times start at -1, so the crossing from the grid only starts timing. Any car, AI
     * included, can set the track's best lap, where 0 means none yet.
     */
    void finishCar(int index) {
        if (raceMode != 0) {
            if (carLaps[index] > 5) {
                markFinished(index);
            }
        }
        if (carLapTimes[index] > 0) {
            if (carLapTimes[index] < bestTimes[trackIndex] || bestTimes[trackIndex] == 0) {
                bestTimes[trackIndex] = carLapTimes[index];
                bestDrivers[trackIndex] = carDrivers[index];
            }
        }
        carLapTimes[index] = 0;
    }
    
    /**
     * Car indexes in the order of the last sortByTime or sortByPoints.
     */
    static short[] ranking = new short[8];
    
    /**
     * Swap sort, ascending by total time.
     */
    void sortByTime() {
        for (int i = 0; i < carSpeeds.length; i ++) {
            ranking[i] = (short)i;
        }
        for (int i = 0; i < carSpeeds.length - 1; i ++) {
            int dist = carTimes[ranking[i]];
            for (int k = i + 1; k < carSpeeds.length; k ++) {
                if (dist > carTimes[ranking[k]]) {
                    final short z = ranking[i]; ranking[i] = ranking[k]; ranking[k] = z;
                    dist = carTimes[ranking[i]];
                }
            }
        }
    }
    
    /**
     * Same sort, descending by points.
     */
    void sortByPoints() {
        for (int i = 0; i < carSpeeds.length; i ++) {
            ranking[i] = (short)i;
        }
        for (int i = 0; i < carSpeeds.length - 1; i ++) {
            int dist = carPoints[ranking[i]];
            for (int k = i + 1; k < carSpeeds.length; k ++) {
                if (dist < carPoints[ranking[k]]) {
                    final short z = ranking[i]; ranking[i] = ranking[k]; ranking[k] = z;
                    dist = carPoints[ranking[i]];
                }
            }
        }
    }
    
    void initRace() {
        // The grid occupies segments segmentCount - 9 through segmentCount - 2, one car per
        // segment, with the player rearmost. Example: 576 segments put the player at 567 and car 7
        // at 574. In training the AI cars are spread at random.
        final int compensate = (segmentCount - carSpeeds.length - 1) << 8;
        for (int i = 0; i < carSpeeds.length; i ++) {
            if (raceMode == 0 && i > 0) {
                carPositions[i] = randomInt(trackLength);
            } else {
                carPositions[i] = compensate + (i << 8);
            }
            computeCarPos(i);
            // Even cars start 256 right of centre, odd cars 256 left.
            carLateral[i] = ((i & 1) == 1 ? -1 : 1) << 8;
            carLift[i] = 0;
            carOffRoad[i] = 0;
            carFrame[i] = 2;
            carSpeeds[i] = 31;
            carSteer[i] = 0;
            carLapTimes[i] = -1;
            carTimes[i] = 0;
            carSprites[i] = (byte)randomInt(3);
        }
        for (int i = 0; i < carDamage.length; i ++) {
            carDamage[i] = 0;
        }
        resetTrail();
    }
    
    /**
     * k is the along-track gap, positive when i0 is ahead. Cars more than 192 apart sideways do
     * not touch.
     */
    void collideCars(int i0, int i1, int k) {
        int dlat = carLateral[i0] - carLateral[i1];
        if (dlat < 0) {
            dlat = -dlat;
        }
        if (dlat > 192) {
            // no crash
            return;
        }
        int carA, carB;
        carA = k >= 0 ? i0 : i1;
        carB = k >= 0 ? i1 : i0;
        // The car ahead takes the faster of the two speeds, and the car behind drops to half the
        // front car's old speed. Example: ahead 100, behind 200 gives ahead 200, behind 50.
        int sd = carSpeeds[carA] * 128 >> 8;
        int speedB = carSpeeds[carB];
        if (speedB > carSpeeds[carA]) {
            carSpeeds[carA] = speedB;
        }
        carSpeeds[carB] = sd;
        // Player damage goes to the rear (2 or 3) when the player is ahead and to the front (0 or
        // 1) when behind, with the side chosen by comparing lateral positions.
        if (carA == 0 || carB == 0) {
            onCollision();
            if (carA == 0) {
                addDamage(carLateral[carA] <= carLateral[carB] ? 3 : 2);
            } else {
                addDamage(carLateral[carA] <= carLateral[carB] ? 0 : 1);
            }
        }
    }
    
    /**
     * Lap time counts only after the first line crossing, while total time always counts. The road
     * width is read from the segment the car was on before moving.
     */
    void updateCar(int index) {
        if (carLapTimes[index] >= 0) {
            carLapTimes[index]++;
        }
        carTimes[index]++;
        final int oldLaps = carLaps[index];
        final int k = carSegments[index];
        int width = segmentWidths[k] >> 1;
        final int maxLat = (segmentWidths[k] + 256) >> 1;
        // Sideways push from the curve, rounded: curve × speed / 256. Example: curve 64 at speed
        // 256 gives 64.
        final int projLX = (segmentCurves[k] * carSpeeds[index] +
                    128) >> 8;
        final int projLY = (segmentSlopes[k] * carSpeeds[index] +
                    128) >> 8;
        carOffRoad[index] = 0;
        // The drivable half width is half of segmentWidths. Past it the car is marked off road and
        // limited to speed 32, and it is never allowed further out than (segment width + 256) / 2.
        if (carLateral[index] < -width) {
            if (carLateral[index] < -maxLat) {
                carLateral[index] = -maxLat;
            }
            carOffRoad[index] = 1;
        } else if (carLateral[index] > width) {
            if (carLateral[index] > maxLat) {
                carLateral[index] = maxLat;
            }
            carOffRoad[index] = 1;
        }
        if (carOffRoad[index] == 1 && carSpeeds[index] > maxSpeed(index)) {
            carSpeeds[index] = maxSpeed(index);
        }
        carPositions[index] += carSpeeds[index];
        computeCarPos(index);
        if (carSteer[index] != 0) {
            // Steering moves the car by steer × (64 + 2 × speed) / 256. Example: steer 48 at speed
            // 128 gives 48 × 320 >> 8 = 60.
            carLateral[index] += carSteer[index] *
                    (64 + 256 * carSpeeds[index] / 128) >> 8;
        }
        // curves push the car outwards
        carLateral[index] -= projLX;
        // Lift drops by 32 plus the slope push each tick and never goes below 0, so it rises only
        // over strong crests. Example: slope -128 at speed 256 adds 96.
        carLift[index] -= projLY + 32;
        if (carLift[index] < 0) {
            carLift[index] = 0;
        }
        if (carLaps[index] > oldLaps) {
            finishCar(index);
        }
    }
    
    /**
     * Steps: pairwise along-track gaps, collisions, AI steering, movement, then results once every
     * car has finished.
     */
    void updateAllCars() {
        for (int i = 0; i < carSpeeds.length; i ++) {
            for (int k = 0; k < carSpeeds.length; k ++) {
                if (i < k) {
                    // Gaps are wrapped into half a lap. Example: lap positions 1000 and 146000 on
                    // a 147456 lap give 2456, so car i is ahead.
                    int dist = carLapPositions[i] - carLapPositions[k];
                    if (dist < -trackLength / 2) {
                        dist += trackLength;
                    } else if (dist > trackLength / 2) {
                        dist -= trackLength;
                    }
                    carGaps[i][k] = dist;
                    carGaps[k][i] = -dist;
                }
            }
        }
        for (int i = 0; i < carSpeeds.length - 1; i ++) {
            if (carSpeeds[i] < 0) {
                continue;
            }
            for (int k = i + 1; k < carSpeeds.length; k ++) {
                if (carSpeeds[k] < 0) {
                    continue;
                }
                final int dist = carGaps[i][k];
                int switchDist = dist < 0 ? -dist : dist;
                // Active cars within half a segment along the track are tested for contact.
                if (switchDist <= 128) {
                    collideCars(i, k, dist);
                }
            }
        }
        for (int i = 1; i < carSpeeds.length; i ++) {
            if (carSpeeds[i] < 0) {
                continue;
            }
            steerAi(i);
        }
        int finished = 0;
        for (int i = 0; i < carSpeeds.length; i++) {
            if (carSpeeds[i] >= 0) {
                updateCar(i);
            } else {
                finished++;
            }
        }
        if (finished ==  carSpeeds.length) {
            showResults();
        }
    }
    
    /**
     * Rear damage, 0..30 in total, lowers acceleration from 4. Full rear damage gives 4 - 30 × 4 /
     * 45 = 2.
     */
    int accelPower() {
        int max = 4;
        final int v0 = carDamage[2] + carDamage[3];
        return max - v0 * max / 45;
    }

    /**
     * Front damage lowers steering the same way: full damage gives 12 - 8 = 4.
     */
    int steerPower() {
        int max = 12;
        final int v0 = carDamage[0] + carDamage[1];
        return max - v0 * max / 45;
    }

    /**
     * UP accelerates up to the speed cap and DOWN brakes by 8 down to 0. Left and right change
     * steering by steerPower while the limit of 48 has not been reached.
     */
    void playerControls() {
        if (carSpeeds[0] < 0) {
            return;
        }
        if (keysDown[0]) {
            carSpeeds[0] += accelPower();
            if (carSpeeds[0] > maxSpeed(0)) {
                carSpeeds[0] = maxSpeed(0);
            }
        }
        if (keysDown[1]) {
            carSpeeds[0] -= 8;
            if (carSpeeds[0] < 0) {
                carSpeeds[0] = 0;
            }
        }
        boolean normalize = true;
        // While carLift is non-zero the player cannot steer, so a car that has been lifted off
        // the ground has to land first.
        if (carLift[0] == 0) {
            if (keysDown[2]) {
                normalize = false;
                if (carSteer[0] > -48) {
                    carSteer[0] -= steerPower();
                }
            }
            if (keysDown[3]) {
                normalize = false;
                if (carSteer[0] < 48) {
                    carSteer[0] += steerPower();
                }
            }
        }
        // a damaged car pulls to one side
        int ty = (carDamage[1] - carDamage[0]) * 2;
        if (normalize) {
            if (carSteer[0] < ty) {
                carSteer[0] += 6;
                if (carSteer[0] > ty) {
                    carSteer[0] = ty;
                }
            } else if (carSteer[0] > ty) {
                carSteer[0] -= 6;
                if (carSteer[0] < ty) {
                    carSteer[0] = ty;
                }
            }
        }
        // Steering -48..48 picks sprite frames 0..4, with 2 straight ahead. Example: 16 gives
        // frame 3, and 48 gives 5, clamped to 4.
        carFrame[0] = 2 + carSteer[0] * 3 / 48;
        if (carFrame[0] < 0) {
            carFrame[0] = 0;
        } else if (carFrame[0] > 4) {
            carFrame[0] = 4;
        }
    }

    /**
     * The same projection as projectPoint, but its results go to projectedX, projectedY and
     * projectedScale for a single point.
     */
    void projectCam(int x, int y, int zRel) {
        int d = zRel + 384;
        int dy = y - 512;
        projectedX = 384 * x / d;
        projectedY = 384 * dy / d;
        projectedScale = 98304 / d;
        projectedX = 48 + (projectedX * 25 >> 8);
        projectedY = 20 - (projectedY * 25 >> 8);
        projectedScale = projectedScale * 25 >> 8;
    }
    
    static int projectedX, projectedY, projectedScale;

    /**
     * Screen point of the player car where the smoke trail starts.
     */
    short carScreenX, carScreenY;
    
    /**
     * The 25×15 sprite is roughly bottom-centred on the projected point. A lifted car rises by
     * lift × scale / 256 while its shadow stays on the road, shifted right by lift / 16. Example:
     * lift 256 at scale 25 raises it 25 pixels and shifts the shadow 16.
     */
    void drawPlayerCar() {
        carScreenX = (short)projectedX;
        carScreenY = (short)projectedY;
        drawTrail();
        int xo = projectedX - 12;
        int yo = projectedY - 15 + 1;
        if (carLift[0] > 0) {
            yo -= carLift[0] * projectedScale >> 8;
        }
        int sx = xo + (carLift[0] * 16 >> 8);
        int k = projectedY - 5;
        drawSprite(getShadowImage(), sx, k, carFrame[0] * 25, 0, 25, 5);
        drawSprite(getCarImage(selectedCar), xo, yo, carFrame[0] * 25, 0, 25, 15);
    }

    /**
     * Right-aligns to three characters.
     */
    String formatPoints(int n) {
        if (n < 10) {
            return (new StringBuffer("  ")).append(n).toString();
        } else if (n < 100) {
            return (new StringBuffer(" ")).append(n).toString();
        } else {
            return (new StringBuffer("")).append(n).toString();
        }
    }
    
    // tenths of a second as m:ss.t
    String formatTime(int timeDelta) {
        // Clamped to 0..5999 first. Example: 754 gives "1:15.4" from 754 / 600 = 1, 7 % 6 = 1, 75
        // % 10 = 5 and 4.
        if (timeDelta < 0) {
            timeDelta = 0;
        }
        if (timeDelta > 5999) {
            timeDelta = 5999;
        }
        return (new StringBuffer("")).append(timeDelta / 600)
                .append(":").append(timeDelta / 100 % 6).append(timeDelta / 10 % 10)
                .append(".").append(timeDelta % 10).toString();
    }
    
    /**
     * LEDs sit 4 pixels apart; the first laps are lit from sheet x 0, the rest from x 6.
     */
    void drawLapLeds(int x, int y, int laps, int lc) {
        for (int i = 0; i < lc; i ++) {
            int k = i >= laps ? 6 : 0;
            drawSprite(getLedsImage(), x, y, k, 0, 6, 12);
            x += 4;
        }
    }
    
    /**
     * An 8×16 box. A gap maps to rows at 96 units per pixel, so only cars within 767 units ahead
     * or behind show, those behind the player lower down. The player is blue and the others red.
     */
    void drawMiniMap() {
        backBuffer.setColor(0xC0C0C0);
        backBuffer.fillRect(2, 0, 8, 16);
        backBuffer.setColor(0x000000);
        backBuffer.drawRect(2, 0, 8, 16);
        for (int i = 0; i < carSpeeds.length; i ++) {
            int y = carGaps[0][i] * 16 / 1536;
            if (y > -8 && y < 8) {
                int c = i != 0 ? 0xFF0000 : 0x0000FF;
                int x = carLateral[i] * 16 / 1536;
                x += 5;
                y += 7;
                backBuffer.setColor(c);
                backBuffer.fillRect(x, y, 3, 3);
            }
        }
    }
    
    void drawHud() {
        if (raceMode != 0) {
            // Place is 1 plus the active cars further along than the player; finished cars are not
            // counted.
            int place = 1;
            final int k = carPositions[0];
            for (int i = 1; i < carSpeeds.length; i ++) {
                if (carSpeeds[i] >= 0 && carPositions[i] > k) {
                    place ++;
                }
            }
            int k2 = carLaps[0];
            if (k2 > 5) {
                k2 = 5;
            }
            drawText((new StringBuffer("")).append(place).append("/").append(8).toString(),
                    12, 12, -1);
            drawLapLeds(12, 0, k2, 5);
            drawMiniMap();
        }
        // Current lap on the top row and the track's best lap below it, both right-aligned.
        drawText(formatTime(carLapTimes[0]), 96 - 1, 0, 1);
        drawText(formatTime(bestTimes[trackIndex]), 96 - 1, 7, 1);
        // Speed 0..256 becomes a bar of 0..32 pixels. Example: 128 shows 16 filled pixels and 16
        // empty ones.
        int k = carSpeeds[0] * 32 / 256;
        if (k < 256) {
            drawSprite(getWidgetsImage(), 32 + k, 60, k, 0, 32 - k, 5);
        }
        if (k > 0) {
            drawSprite(getWidgetsImage(), 32, 60, 0, 5, k, 5);
        }
    }
    
    /**
     * Per track best lap in ticks, 0 meaning none, and the driverNames index of the driver who set
     * it. These are saved even when no game is in progress.
     */
    static int[] bestTimes = new int[5];
    static byte[] bestDrivers = new byte[5];
    
    /**
     * Scratch for steerAi: along-track gap, signed lateral offset and its size from the steering
     * car to each other car.
     */
    static int[] gapAhead = new int[8];
    static int[] gapOffset = new int[8];
    static int[] gapAbsOffset = new int[8];
    
    /**
     * Index 0 is the player. The names are padded to nine characters so the result columns line
     * up.
     */
    static final String[] driverNames = {"You      ", "J. Diesel", "Fire Mark", "Top Shot ", "Mad Ed   ", "Wheely   ",
            "Billy Gas", "SpeeDEric", "Full Gas ", "Bob Ped  ", "EricaWild", "Kathy Cat", "Jo Destro"};
    
    /**
     * Draws seven distinct AI names by retrying on a duplicate, which needs at least seven names
     * after index 0.
     */
    void shuffleDrivers() {
        carDrivers[0] = 0;
        for (int i = 1; i < carSpeeds.length; i ++) {
            check: while (true) {
                carDrivers[i] = (byte)(1 + randomInt(driverNames.length - 1));
                for (int k = 0; k < i; k ++) {
                    if (carDrivers[i] == carDrivers[k]) {
                        continue check;
                    }
                }
                break;
            }
        }
        for (int i = 0; i < carSpeeds.length; i ++) {
            carPoints[i] = 0;
        }
    }
    
    /**
     * Priorities: return toward the road, overtake the nearest car ahead, block the nearest car
     * behind, else take the line for the curve four segments ahead. Speed aims at 166 when at or
     * ahead of the player and 204 when behind.
     */
    void steerAi(int i) {
        int targeted = 0;
        int steerTo = 0;
        final int k = carSegments[i];
        int k2 = k + 4;
        if (k2 >= segmentCount) {
            k2 -= segmentCount;
        }
        // Usable half width keeps 192 units from each edge.
        int width = segmentWidths[k] / 2 - 192;
        final int maxSpeed = carPositions[i] >= carPositions[0] ? 166 : 204;
        if (carLateral[i] < -width) {
            targeted = 1;
            steerTo = width;
        } else if (carLateral[i] > width) {
            targeted = 1;
            steerTo = -width;
        }
        if (targeted == 0) {
            int dist = 0;
            for (int j = 0; j < carSpeeds.length; j ++) {
                if (j != i) {
                    gapAhead[j] = carGaps[j][i];
                    gapOffset[j] = carLateral[j] - carLateral[i];
                    gapAbsOffset[j] = gapOffset[j] >= 0 ? gapOffset[j] : -gapOffset[j];
                }
            }
            // overtake the nearest car ahead
            for (int j = 0; j < carSpeeds.length; j ++) {
                // A car ahead within 512 along and 384 across is passed on the side away from it,
                // switching sides when that would leave the usable width.
                if (j != i && gapAhead[j] > 0 && gapAhead[j] < 512
                        && (dist == 0 || gapAhead[j] <= dist) && gapAbsOffset[j] <= 384) {
                    targeted = 1;
                    if (gapOffset[j] > 0) {
                        steerTo = carLateral[j] - 384;
                        if (steerTo < -width) {
                            steerTo = carLateral[j] + 384;
                        }
                    } else {
                        steerTo = carLateral[j] + 384;
                        if (steerTo > width) {
                            steerTo = carLateral[j] - 384;
                        }
                    }
                    dist = gapAhead[j];
                }
            }
            // otherwise block the nearest car behind
            if (dist == 0) {
                for (int j = 0; j < carSpeeds.length; j ++) {
                    // A car behind within 512 and at least 96 across is blocked by moving onto its
                    // line.
                    if (j != i && gapAhead[j] > -512 && gapAhead[j] < 0
                            && (dist == 0 || gapAhead[j] >= dist) && gapAbsOffset[j] >= 96) {
                        steerTo = carLateral[j];
                        targeted = 1;
                        dist = gapAhead[j];
                    }
                }
            }
        }
        if (targeted == 0) {
            if (segmentCurves[k2] < 0) {
                steerTo = -width - segmentCurves[k2];
            } else if (segmentCurves[k2] > 0) {
                steerTo = width - segmentCurves[k2];
            } else {
                steerTo = 0;
            }
        }
        // Steering aims at 48 / 256 of the lateral error, moving 12 per tick within ±48. Example:
        // error 256 gives target 48.
        int target = (steerTo - carLateral[i]) * 48 >> 8;
        if (target < carSteer[i]) {
            carSteer[i] -= 12;
            if (carSteer[i] < -48) {
                carSteer[i] = -48;
            }
        } else if (target > carSteer[i]) {
            carSteer[i] += 12;
            if (carSteer[i] > 48) {
                carSteer[i] = 48;
            }
        }
        // Above the target speed the car slows by 8 per tick, below it speeds up by 4.
        if (carSpeeds[i] > maxSpeed) {
            carSpeeds[i] -= 8;
        }
        if (carSpeeds[i] < maxSpeed) {
            carSpeeds[i] += 4;
        }
    }
    
    // damage level colors, green to black
    final static int[] damageColors = {
        -16744448, -16728064, -16711936, -12517632,
        -8323328, -8323328, -4129024, -256,
        -16384, -32768, -49152, -65536,
        -4194304, -8388608, -12582912, -16777216,
    };
    
    /**
     * Up to six trail points; point 0 follows the car and older ones drift upward.
     */
    static short[] trailXs = new short[6];
    static short[] trailYs = new short[6];
    static short trailCount = 0;
    static final short trailWidth = 6;
    static short trailStep = 0;
    
    void resetTrail() {
        trailCount = 0;
        trailStep = 0;
    }
    
    // smoke trail grows with the car's damage
    void updateTrail() {
        short zg = (short)carDamage[0];
        if (carDamage[1] > zg) {
            zg = (short)carDamage[1];
        }
        // Length is (2 × worst front damage - 15) × 6 / 15, capped at 5. Damage 8 gives 0, 9 gives
        // 1 and 15 gives 5. The trail only grows during a race; resetTrail clears it for the next.
        short len = (short)((zg + zg - 15) * 6 / 15);
        if (len >= trailWidth) {
            len = trailWidth - 1;
        }
        trailStep = len;
        if (trailCount < trailStep) {
            trailCount++;
        }
        for (int i = trailCount - 1; i > 0; i--) {
            // Each older point copies its neighbour, drifting -3..3 sideways and rising 4..11
            // pixels.
            trailXs[i] = (short)(trailXs[i - 1] + randomSigned(4));
            trailYs[i] = (short)(trailYs[i - 1] - randomInt(8) - 4);
        }
        trailXs[0] = carScreenX;
        trailYs[0] = carScreenY;
    }

    /**
     * Called from drawPlayerCar, so the trail advances only on frames where the player car is
     * drawn. Point 0 is not drawn; older puffs use the smaller sheet rows.
     */
    void drawTrail() {
        updateTrail();
        for (int i = trailCount - 1; i > 0; i--) {
            int wg = (trailCount - i) * 4 / 6;
            if (wg < 0) {
                wg = 0;
            } else if (wg >= 4) {
                wg = 3;
            }
            drawSprite(getSmokeImage(), trailXs[i] - 6, trailYs[i] - 12, 0, wg * 12, 12, 12);
        }
    }
    
    /**
     * Up to ten centred lines drawn 7 apart from y 8; null entries draw nothing.
     */
    static String title;
    static String[] resultLines = new String[10];
    
    void clearResults() {
        title = null;
        for (int i = 0; i < resultLines.length; i++) {
            resultLines[i] = null;
        }
    }
    
    void drawResultsScreen() {
        if (gameState == 5) { // Champion
            backBuffer.drawImage(getOverlayImage(), 96 / 2, 65 / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {    // Results, Standings
            backBuffer.drawImage(getMenuImage(), 96 / 2, 65 / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawFadeStep((byte)0);
            drawFadeStep((byte)1);
        }

        drawText(title, 96 / 2, 0, 0);
        int yy = MANIA_Y1 - 8;
        for (int i = 0; i < resultLines.length; i++) {
            drawText(resultLines[i], 96 / 2, yy, 0);
            yy += MANIA_Y2;
        }
        // The arrows blink in step with the soft key icons in drawScreen.
        if ((tickCounter / 4 & 1) == 0) {
            return;
        }
        drawArrows(false, 56);
    }
    
    void onKeySequence(int sequence) {
        if (gameState == 2) {
            if (sequence == 0) { // end the race as crashed
                showGameOver();
            } else if (sequence == 1) { // skip to the results
                winRace();
            }
        }
    }
    
    /**
     * Index 0 is the player and 1..7 the AI cars. Positions are in 1/256 segment units, a negative
     * speed marks a finished car, and carDamage holds the player's four sides.
     */
    static int[] carLateral = new int[8];
    static int[] carLift = new int[8];
    static int[] carPositions = new int[8];
    static int[] carFrame = new int[8];
    static int[] carSpeeds = new int[8];
    static int[] carSteer = new int[8];
    static int[] carLapTimes = new int[8];
    static int[] carTimes = new int[8];
    static int[] carPoints = new int[8];
    static byte[] carOffRoad = new byte[8];
    static byte[] carDrivers = new byte[8];
    static byte[] carSprites = new byte[8];
    static byte[] carDamage = new byte[4];
    /**
     * Signed along-track gap, positive when the first car is ahead, with carGaps[k][i] =
     * -carGaps[i][k]. It is not saved; updateAllCars rebuilds it.
     */
    int[][] carGaps = new int[8][8];
    
    // Game save and load functions
    void readGameState(DataInputStream dis) throws Exception {
        countdown = dis.readByte();
        fadeSteps = dis.readByte();
        pendingState = dis.readByte();
        raceMode = dis.readByte();
        gameState = dis.readByte();
        trackIndex = dis.readByte();

        roadOffset = dis.readInt();
        cameraOffset = dis.readInt();
        cameraFraction = dis.readInt();
        cameraSegmentBase = dis.readInt();

        readInts(dis, bestTimes, 0, bestTimes.length);
        readBytes(dis, bestDrivers, 0, bestDrivers.length);
        
        readInts(dis, carLateral, 0, carLateral.length);
        readInts(dis, carLift, 0, carLift.length);
        readInts(dis, carPositions, 0, carPositions.length);
        readInts(dis, carFrame, 0, carFrame.length);
        readInts(dis, carSpeeds, 0, carSpeeds.length);
        readInts(dis, carSteer, 0, carSteer.length);
        readInts(dis, carLapTimes, 0, carLapTimes.length);
        readInts(dis, carTimes, 0, carTimes.length);
        readInts(dis, carPoints, 0, carPoints.length);
        readBytes(dis, carOffRoad, 0, carOffRoad.length);
        readBytes(dis, carDrivers, 0, carDrivers.length);
        readBytes(dis, carSprites, 0, carSprites.length);
        readBytes(dis, carDamage, 0, carDamage.length);
        
        selectedCar = dis.readByte();
        
        readInts(dis, projXs, 0, projXs.length);
        readInts(dis, projYs, 0, projYs.length);
        readInts(dis, projWidths, 0, projWidths.length);
        readInts(dis, projStepsX, 0, projStepsX.length);
        readInts(dis, projSegments, 0, projSegments.length);
        readInts(dis, sliceXs, 0, sliceXs.length);
        readInts(dis, sliceYs, 0, sliceYs.length);
        readInts(dis, sliceZs, 0, sliceZs.length);
        readInts(dis, sliceWidths, 0, sliceWidths.length);
        frameOffset = dis.readInt();
        horizonY = dis.readInt();
        horizonSlice = dis.readInt();
        readInts(dis, carFractions, 0, carFractions.length);
        readInts(dis, carSegments, 0, carSegments.length);
        readInts(dis, carLaps, 0, carLaps.length);
        readInts(dis, carLapPositions, 0, carLapPositions.length);
        
        // A saved race rebuilds its segments, keeping the road shape but drawing new scenery.
        // Result screens rebuild their text from the restored times and points.
        if (gameState == 2) {   // main game
            loadTrack(trackIndex);
        } else if (gameState == 3) { // results
            prepareResults();
                
        } else if (gameState == 4) {    // standings
            prepareStandings();
                
        } else if (gameState == 5) {    // champion
            showChampion();
        }
    }

    /**
     * Layout: byte fields, camera ints, best laps, per-car arrays, the chosen car, then projection
     * data. Changing any array length changes the layout, and a record in the old layout then
     * fails to read, which loadSave treats as no save.
     */
    void writeGameState(DataOutputStream dos) throws Exception {
        dos.writeByte(countdown);
        dos.writeByte(fadeSteps);
        dos.writeByte(pendingState);
        dos.writeByte(raceMode);
        dos.writeByte(gameState);
        dos.writeByte(trackIndex);
        
        dos.writeInt(roadOffset);
        dos.writeInt(cameraOffset);
        dos.writeInt(cameraFraction);
        dos.writeInt(cameraSegmentBase);

        writeInts(dos, bestTimes, 0, bestTimes.length);
        writeBytes(dos, bestDrivers, 0, bestDrivers.length);
        
        writeInts(dos, carLateral, 0, carLateral.length);
        writeInts(dos, carLift, 0, carLift.length);
        writeInts(dos, carPositions, 0, carPositions.length);
        writeInts(dos, carFrame, 0, carFrame.length);
        writeInts(dos, carSpeeds, 0, carSpeeds.length);
        writeInts(dos, carSteer, 0, carSteer.length);
        writeInts(dos, carLapTimes, 0, carLapTimes.length);
        writeInts(dos, carTimes, 0, carTimes.length);
        writeInts(dos, carPoints, 0, carPoints.length);
        writeBytes(dos, carOffRoad, 0, carOffRoad.length);
        writeBytes(dos, carDrivers, 0, carDrivers.length);
        writeBytes(dos, carSprites, 0, carSprites.length);
        writeBytes(dos, carDamage, 0, carDamage.length);
        
        dos.writeByte(selectedCar);
        
        writeInts(dos, projXs, 0, projXs.length);
        writeInts(dos, projYs, 0, projYs.length);
        writeInts(dos, projWidths, 0, projWidths.length);
        writeInts(dos, projStepsX, 0, projStepsX.length);
        writeInts(dos, projSegments, 0, projSegments.length);
        writeInts(dos, sliceXs, 0, sliceXs.length);
        writeInts(dos, sliceYs, 0, sliceYs.length);
        writeInts(dos, sliceZs, 0, sliceZs.length);
        writeInts(dos, sliceWidths, 0, sliceWidths.length);
        dos.writeInt(frameOffset);
        dos.writeInt(horizonY);
        dos.writeInt(horizonSlice);
        writeInts(dos, carFractions, 0, carFractions.length);
        writeInts(dos, carSegments, 0, carSegments.length);
        writeInts(dos, carLaps, 0, carLaps.length);
        writeInts(dos, carLapPositions, 0, carLapPositions.length);
    }
}
