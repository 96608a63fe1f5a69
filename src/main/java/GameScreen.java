import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that hosts a {@link Basketball} instance, drives a timer,
 * renders a loading progress bar, and funnels input/callbacks to the widgets.
 */
public final class GameScreen extends FullCanvas {

    /** Reference to the singleton GameScreen instance. */
    public static GameScreen instance = null;

    /** Current repaint state: determines if timer ticks trigger repaint. */
    private static boolean repaintEnabled = false;

    /** Underlying game state controller. */
    public Basketball game;

    private Timer timer;

    /** Timestamp recorded by markHidden(). */
    private static long hiddenSince;

    /** Simple progress bar state. */
    public int progress = 0;
    public int progressMax = 1;

    /** Scheduled callback slots (max 8). */
    private static int pendingCount = 0;
    private static int[] pendingDelays = new int[8];
    private static long[] pendingTimes = new long[8];
    private static Widget[] pendingTargets = new Widget[8];

    /**
     * Records the current time for a later call to skipHiddenTime().
     */
    public static final void markHidden() {
        hiddenSince = System.currentTimeMillis();
    }

    /**
     * Shifts every pending callback's timestamp forward by the time elapsed
     * since markHidden(), so that interval does not count towards the delays.
     */
    public static final void skipHiddenTime() {
        // The elapsed time is cast to int, so an interval longer than about 24 days would
        // overflow.
        int elapsed = (int)(System.currentTimeMillis() - hiddenSince);
        for (int i = 0; i < pendingCount; i++) {
            // Pushing the start time forward means a paused interval is not charged against any
            // pending delay.
            pendingTimes[i] += elapsed; 
        }
    }

    GameScreen(Basketball game) {
        instance = this;
        this.game = game;
        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            public final void run() {
                try {
                    // Callbacks run on the timer thread, not the UI thread; any RuntimeException
                    // is swallowed so one failing widget cannot cancel the Timer.
                    GameScreen.processCallbacks();
                    if (GameScreen.isRepaintEnabled()) {
                        GameScreen.this.repaint();
                    }
                } catch (RuntimeException e) {}
            }
        };
        // The task fires every 125 ms after an initial 125 ms delay, so callback delays are
        // effectively rounded up to the next tick.
        this.timer.schedule(task, 125, 125);
    }

    public final void advanceProgress() {
        progress++;
        // The repaint is serviced synchronously so each progress step is visible during blocking
        // loading work.
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
    }

    private void drawProgressBar(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int y = h - 30;

        g.setColor(0x000000);
        // The clip is narrowed to the bar's own rectangle, so the whole bar area is redrawn and
        // nothing else is touched.
        g.setClip(5, y - 10, w - 10, 10);
        g.fillRect(5, y - 10, w - 10, 10);

        g.setColor(0xFFFFFF);
        g.fillRect(7, y - 8, w - 14, 6);

        // Multiplying before dividing keeps precision, e.g. a width of 176 gives 162 * 3 / 10 = 48
        // pixels at progress 3 of 10; progressMax must not be zero.
        int barWidth = (w - 14) * progress / progressMax;
        if (barWidth > w - 14) barWidth = w - 14;

        g.setColor(0xFF0000);
        g.fillRect(7, y - 8, barWidth, 6);
    }

    public final void paint(Graphics g) {
        // Any non-zero progress replaces widget painting entirely with the loading bar.
        if (progress > 0) {
            drawProgressBar(g);
        } else {
            Widget.paintRoots(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Key codes -6 and -7 are the soft keys; they bypass game-action mapping and send their
        // own event codes.
        if (keyCode == -6) {
            Widget.dispatchEvent(null, Widget.LEFTSOFTKEY, 0, 0);
            return;
        }
        if (keyCode == -7) {
            Widget.dispatchEvent(null, Widget.RIGHTSOFTKEY, 0, 0);
            return;
        }
        Widget.dispatchEvent(null, Widget.KEYDOWN, getGameAction(keyCode), keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Widget.dispatchEvent(null, Widget.KEYUP, getGameAction(keyCode), keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        Widget.dispatchEvent(null, Widget.KEYREPEAT, getGameAction(keyCode), keyCode);
    }

    public static final void setRepaintEnabled(boolean repaintEnabled) {
        GameScreen.repaintEnabled = repaintEnabled;
    }

    public final void quitGame() {
        if (null != this.game) this.game.quit();
    }

    /**
     * Schedules a delayed callback for a widget (max 8 pending).
     * 
     * @param widget Target widget.
     * @param delay Delay in milliseconds.
     */
    public static final void scheduleCallback(Widget widget, int delay) {
        // When all 8 slots are full, the request is dropped silently with no error to the caller.
        if (pendingCount >= 8) return;
        pendingTimes[pendingCount] = System.currentTimeMillis();
        pendingDelays[pendingCount] = delay;
        pendingTargets[pendingCount++] = widget;
    }
    /**
     * Fires all due callbacks and updates their timestamps.
     */
    private static void runDueCallbacks() {
        if (pendingCount == 0) return;

        long now = System.currentTimeMillis();
        for (int i = 0; i < pendingCount; i++) {
            long elapsed = now - pendingTimes[i];
            // The test is strictly greater, so a callback fires only after its delay has fully
            // passed, and then repeats with the timer reset to now.
            if (elapsed > pendingDelays[i]) {
                // Event UPDATE receives the measured elapsed time and the nominal delay, so the
                // target can see how late it ran.
                pendingTargets[i].handleEvent(Widget.UPDATE,
                                               (int)elapsed,
                                               pendingDelays[i]);
                pendingTimes[i] = now;
            }
        }
    }

    /**
     * Removes all scheduled callbacks for the specified widget.
     * 
     * @param widget Target widget whose callbacks are cancelled.
     */
    public static final void cancelCallback(Widget widget) {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingTargets[i] == widget) {
                int rem = pendingCount - (i + 1);
                if (rem > 0) {
                    System.arraycopy(pendingDelays, i + 1, 
                                     pendingDelays, i,
                                     rem);
                    System.arraycopy(pendingTimes, i + 1, 
                                     pendingTimes, i,
                                     rem);
                    System.arraycopy(pendingTargets, i + 1,
                                     pendingTargets, i, 
                                     rem);
                }
                // The index steps back so the entry shifted into slot i is tested too; every
                // callback for the widget is removed, not just the first.
                i--;
                pendingCount--;
            }
        }
    }

    public final void hideNotify() {
        if (game != null) game.handleHide();
    }

    public final void showNotify() {}

    /**
     * Runs due callbacks.
     * Called by the timer task.
     */
    static final void processCallbacks() {
        runDueCallbacks();
    }

    static final boolean isRepaintEnabled() {
        return repaintEnabled;
    }
}
