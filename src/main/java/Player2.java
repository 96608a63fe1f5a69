/*
 * Simulates one basketball player on the court and decides both how that player moves and what it
 * does with the ball. Each tick, update picks a movement path and turns targetHeading into
 * velocity, which applyVelocity projects into nextPos. advance then commits nextPos to pos, clamps
 * it, and lets updateFrame choose the animation and fire frame events, which release passes,
 * shots, layups and dunks. AI offense follows the static play tables, indexed by playSet, playStep
 * and courtSlot and loaded by loadPlayStep, while defenders shadow markedPlayer. Players reach
 * each other through the teammates and opponents arrays, which must be filled before any update,
 * and they share ball, score, phase and message state through Basketball.match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Player2 {

    // Positions are fixed point: court units shifted left by 10 bits.
    private static final int[][] courtStartOffsets = {
            { -2, -20, 0, 0, 0 },
            { 8, 4, 0, 0, 0 },
            { -8, -6, 0, 0, 0 },
            { 4, 13, 0, 0, 0 },
            { -1, -3, 0, 0, 0 }
    };
    /**
     * resetToKickoff reads this table with y negated against direction, so slot 3 with direction 1
     * lands at x 3072, y -40960, on the side opposite the attacked basket.
     */
    private static final int[][] startPositionsTable = {
            { 0, 20, 0, 0, 0 },
            { 8, 30, 0, 0, 0 },
            { -8, 30, 0, 0, 0 },
            { 3, 40, 0, 0, 0 },
            { -3, 40, 0, 0, 0 }
    };
    // Play tables: [step][courtSlot] = { targetX, targetY, waitTicks, stepAction, stepTarget, arriveRadius }
    private static final int[][][] catchTableA = {
            { { 2, 14, 0, 4, 0, 0 },
                    { 16, 20, 0, 0, 0, 99999 },
                    { -14, 20, 0, 0, 0, 99999 },
                    { 8, 30, 0, 0, 0, 99999 },
                    { -8, 30, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 38, 0, 0, 0, 0 },
                    { -16, 38, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 14 selects this table and playSet 13 selects catchTableA, which has the same rows.
     * Within a row, loadPlayStep turns the first two columns into target, stepAction goes to
     * runStepAction, and an arriveRadius of 99999 lets a non-carrier count as arrived as soon as
     * waitTicks runs out. A radius of 0 needs the player within one unit on both axes instead.
     */
    private static final int[][][] catchTableB = {
            { { 2, 14, 0, 4, 0, 0 },
                    { 16, 20, 0, 0, 0, 99999 },
                    { -14, 20, 0, 0, 0, 99999 },
                    { 8, 30, 0, 0, 0, 99999 },
                    { -8, 30, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 38, 0, 0, 0, 0 },
                    { -16, 38, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 11. loadPlayStep takes the y sign from the match target y instead of direction, so
     * each player mirrors toward the ball's half; a target y of exactly 0 falls back to direction.
     */
    private static final int[][][] passTableA = {
            { { 16, 30, 0, 0, 0, 0 },
                    { 0, 42, 0, 4, 0, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 } },
            { { 16, 30, 0, 0, 0, 0 },
                    { 8, 50, 5, 0, 0, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 0, 0, 0, 0, 99999 },
                    { -8, 0, 0, 0, 0, 99999 } },
            { { 16, 30, 0, 0, 0, 0 },
                    { 8, 50, 0, 2, 0, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 0, 0, 0, 0, 99999 },
                    { -8, 0, 0, 0, 0, 99999 } },
            { { 16, 30, 0, 0, 0, 99999 },
                    { 8, 45, 0, 0, 0, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 0, 0, 0, 0, 99999 },
                    { -8, 0, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 15, which isInSpecialAction treats as special, so a user-controlled player also
     * follows this table through updateMove. Slot 1 waits 10 ticks at step 1, and at step 2 it
     * runs stepAction 7, holding the ball until passBall is called.
     */
    private static final int[][][] passTableB = {
            { { 16, 30, 0, 0, 0, 0 },
                    { 0, 42, 0, 4, 0, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 } },
            { { 16, 30, 0, 0, 0, 0 },
                    { 8, 50, 10, 0, 0, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 0, 0, 0, 0, 99999 },
                    { -8, 0, 0, 0, 0, 99999 } },
            { { 16, 30, 0, 0, 0, 0 },
                    { 8, 50, 0, 7, -99, 0 },
                    { -14, 30, 0, 0, 0, 99999 },
                    { 8, 0, 0, 0, 0, 99999 },
                    { -8, 0, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 16 flips x and y by the signs of the match's saved position, and adds the saved y
     * through adjustOffset whenever saved x is non-zero. Slot 1 waits 20 ticks at step 0, then
     * passes to the nearest teammate in its heading (stepTarget -999).
     */
    private static final int[][][] shootTableA = {
            { { 15, -10, 0, 0, 0, 0 },
                    { 27, 0, 20, 4, 0, 0 },
                    { 14, 10, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 } },
            { { 15, -10, 0, 0, 0, 0 },
                    { 27, 0, 0, 2, -999, 0 },
                    { 14, 10, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 } },
            { { 15, -10, 0, 0, 0, 0 },
                    { 22, 0, 0, 0, 0, 0 },
                    { 14, 10, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 17, also a special action, so user control does not bypass it. Compared with
     * shootTableA, slot 1 makes no pass at step 1 and ends with stepAction 7, holding the ball at
     * step 2.
     */
    private static final int[][][] shootTableB = {
            { { 15, -10, 0, 0, 0, 0 },
                    { 27, 0, 20, 4, 0, 0 },
                    { 14, 10, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 } },
            { { 15, -10, 0, 0, 0, 0 },
                    { 27, 0, 0, 0, 0, 0 },
                    { 14, 10, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 } },
            { { 15, -10, 0, 0, 0, 0 },
                    { 27, 0, 0, 7, -999, 0 },
                    { 14, 10, 0, 0, 0, 99999 },
                    { -8, 15, 0, 0, 0, 99999 },
                    { 8, 15, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 0, which resetAction selects. At the last step slot 1 uses stepAction 6: it shoots
     * if shouldShoot agrees, else passes to court slot 0.
     */
    private static final int[][][] dribbleTableA = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 20, 40, 0, 0, 0, 0 },
                    { 5, 10, 0, 0, 0, 0 },
                    { -15, 15, 0, 0, 0, 0 },
                    { -20, 40, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 20, 40, 0, 0, 0, 0 },
                    { 5, 10, 10, 4, 0, 0 },
                    { -15, 15, 0, 0, 0, 0 },
                    { -20, 40, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 20, 30, 0, 0, 0, 0 },
                    { -2, 40, 0, 0, 0, 0 },
                    { -15, 25, 0, 0, 0, 0 },
                    { -20, 40, 0, 0, 0, 0 },
                    { -10, 15, 0, 0, 0, 99999 } },
            { { 20, 30, 0, 0, 0, 0 },
                    { -2, 40, 0, 6, 0, 0 },
                    { -15, 25, 0, 0, 0, 0 },
                    { -20, 40, 0, 0, 0, 0 },
                    { -10, 15, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 1. At step 3 slot 2 breaks off (stepAction 4) and slot 3 posts up (stepAction 3); at
     * step 4 slot 2 shoots on arrival instead.
     */
    private static final int[][][] dribbleTableB = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { -15, 10, 0, 0, 0, 0 },
                    { 18, 24, 0, 4, 0, 0 },
                    { -16, 10, 0, 0, 0, 0 },
                    { 0, 14, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { -15, 10, 0, 0, 0, 0 },
                    { 18, 24, 0, 0, 0, 0 },
                    { 8, 12, 0, 0, 0, 0 },
                    { 0, 14, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { -15, 10, 0, 0, 0, 0 },
                    { 18, 24, 0, 0, 0, 0 },
                    { 8, 12, 0, 4, 0, 0 },
                    { 0, 14, 0, 3, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { -15, 10, 0, 0, 0, 0 },
                    { 18, 24, 0, 0, 0, 0 },
                    { 8, 12, 0, 1, 0, 0 },
                    { 0, 14, 0, 3, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 2. Every arriveRadius here is 0, so every slot must come within one unit of its
     * target before its step counts as done.
     */
    private static final int[][][] reboundTableA = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 0 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 0 } },
            { { 5, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { -15, 40, 0, 4, 0, 0 },
                    { -10, 35, 0, 3, 0, 0 } },
            { { 5, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { -15, 40, 0, 1, 0, 0 },
                    { -10, 35, 0, 3, 0, 0 } }
    };
    /**
     * playSet 3. Slot 3 moves to (5, 25) at step 1, breaks off there at step 2 and shoots at step
     * 3.
     */
    private static final int[][][] reboundTableB = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 5, 25, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 5, 25, 0, 4, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 5, 25, 0, 1, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 4. Slot 2 breaks off at step 1, and slot 4 breaks off and then shoots from (-8, 30)
     * in the last two steps.
     */
    private static final int[][][] layupTableA = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 4, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -8, 30, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -20, 25, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -8, 30, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -20, 25, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -8, 30, 0, 4, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -20, 25, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -8, 30, 0, 1, 0, 99999 } }
    };
    /**
     * playSet 5. Slots 1 and 3 take turns: break off, post up, shoot if shouldShoot agrees, then
     * slot 3 shoots from (12, 40).
     */
    private static final int[][][] layupTableB = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 4, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 12, 25, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 0 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 2, 25, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 12, 25, 0, 3, 0, 0 },
                    { -10, 35, 0, 0, 0, 0 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 2, 25, 0, 5, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 12, 25, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 0 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 2, 25, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 12, 40, 0, 1, 0, 0 },
                    { -10, 35, 0, 0, 0, 0 } }
    };
    /**
     * playSet 6. Slot 4 breaks off from (-20, 35) at step 1, then slot 1 does so from (-5, 16) in
     * the last two steps.
     */
    private static final int[][][] dunkTable = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 12, 0, 0, 0, 0 },
                    { -5, 16, 0, 0, 0, 0 },
                    { 0, 20, 0, 0, 0, 0 },
                    { 0, 25, 0, 0, 0, 0 },
                    { -20, 35, 0, 4, 0, 0 } },
            { { 0, 12, 0, 0, 0, 0 },
                    { -5, 16, 0, 4, 0, 0 },
                    { 0, 20, 0, 0, 0, 0 },
                    { 0, 25, 0, 0, 0, 0 },
                    { -20, 35, 0, 0, 0, 99999 } },
            { { 0, 12, 0, 0, 0, 0 },
                    { -5, 16, 0, 4, 0, 0 },
                    { 0, 20, 0, 0, 0, 0 },
                    { 0, 25, 0, 0, 0, 0 },
                    { -20, 35, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 7. Slot 1 breaks off at step 1 and slot 0 does so at step 2, from (0, 30).
     */
    private static final int[][][] stealTable = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 4, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 30, 0, 4, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } }
    };
    /**
     * playSet 8, six steps long. The break-off passes from slot 0 to 1, then slot 1 shoots if
     * shouldShoot agrees, and the last two steps go back to slots 0 and 2.
     */
    private static final int[][][] blockTable = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 16, 20, 0, 0, 0, 0 },
                    { -16, 20, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 4, 0, 0 },
                    { 22, 38, 0, 0, 0, 0 },
                    { -22, 38, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 22, 38, 0, 4, 0, 0 },
                    { -22, 38, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 22, 38, 0, 5, 0, 0 },
                    { -22, 38, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 4, 0, 0 },
                    { 22, 38, 0, 0, 0, 0 },
                    { -22, 38, 0, 0, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 22, 38, 0, 0, 0, 0 },
                    { -22, 38, 0, 4, 0, 0 },
                    { 10, 35, 0, 0, 0, 0 },
                    { -10, 35, 0, 0, 0, 99999 } }
    };
    /**
     * Default of loadPlayStep, used for any playSet without its own case, such as 9, 10 or 12. In
     * steps 1 and 3 slot 0 waits 2 ticks and passes to a pickPassTarget choice (-99), while the
     * other slots shoot or else pass that way. A playStep past the last row throws inside
     * loadPlayStep, which catches it and leaves the previous target in place.
     */
    private static final int[][][] fakeTable = {
            { { 0, 10, 0, 0, 0, 0 },
                    { 20, 20, 0, 0, 0, 0 },
                    { -20, 20, 0, 0, 0, 0 },
                    { 15, 40, 0, 0, 0, 0 },
                    { -15, 40, 0, 0, 0, 99999 } },
            { { 0, 10, 2, 2, -99, 0 },
                    { 20, 20, 0, 6, -99, 0 },
                    { -20, 20, 0, 6, -99, 0 },
                    { 15, 40, 0, 6, -99, 0 },
                    { -15, 40, 0, 6, -99, 0 } },
            { { 0, 10, 0, 0, 0, 0 },
                    { 20, 20, 0, 0, 0, 0 },
                    { -20, 20, 0, 0, 0, 0 },
                    { 15, 40, 0, 0, 0, 0 },
                    { -15, 40, 0, 0, 0, 0 } },
            { { 0, 10, 2, 2, -99, 0 },
                    { 20, 20, 0, 6, -99, 0 },
                    { -20, 20, 0, 6, -99, 0 },
                    { 15, 40, 0, 6, -99, 0 },
                    { -15, 40, 0, 6, -99, 0 } }
    };
    // Sprite sheet rectangles per frame: { x, y, width, height }
    private static final int[][] frameRects = {
            { 0, 0, 32, 33 }, { 32, 0, 22, 34 }, { 54, 0, 32, 34 },
            { 86, 0, 32, 37 }, { 118, 0, 22, 38 }, { 140, 0, 27, 38 },
            { 167, 0, 25, 39 }, { 192, 0, 12, 40 }, { 204, 0, 26, 40 },
            { 230, 0, 38, 40 }, { 268, 0, 18, 41 }, { 286, 0, 19, 41 },
            { 305, 0, 20, 41 }, { 325, 0, 21, 41 }, { 336, 41, 28, 41 },
            { 324, 41, 12, 42 }, { 311, 41, 13, 42 }, { 295, 41, 16, 42 },
            { 279, 41, 16, 42 }, { 262, 41, 17, 42 }, { 244, 40, 18, 42 },
            { 226, 40, 18, 42 }, { 208, 40, 18, 42 }, { 189, 40, 19, 42 },
            { 170, 39, 19, 42 }, { 151, 39, 19, 42 }, { 131, 38, 20, 42 },
            { 110, 38, 21, 42 }, { 87, 37, 23, 42 }, { 63, 37, 24, 42 },
            { 35, 34, 28, 42 }, { 22, 34, 13, 43 }, { 6, 33, 16, 43 },
            { 0, 76, 17, 43 }, { 17, 77, 18, 43 }, { 35, 76, 19, 43 },
            { 54, 79, 19, 43 }, { 73, 79, 29, 43 }, { 102, 80, 20, 44 },
            { 122, 80, 12, 45 }, { 134, 80, 16, 46 }, { 150, 81, 17, 46 },
            { 167, 81, 20, 46 }, { 187, 82, 22, 46 }, { 209, 82, 25, 46 },
            { 234, 83, 31, 46 }, { 265, 83, 14, 47 }, { 279, 83, 15, 47 },
            { 294, 83, 16, 47 }, { 310, 83, 24, 47 }, { 334, 83, 12, 48 },
            { 346, 82, 15, 48 }, { 348, 130, 16, 48 }, { 330, 131, 18, 48 },
            { 312, 130, 18, 48 }, { 290, 130, 22, 48 }, { 265, 130, 25, 48 },
            { 253, 129, 12, 49 }, { 231, 129, 22, 50 }, { 208, 128, 23, 50 },
            { 179, 128, 29, 50 }, { 166, 127, 13, 51 }, { 150, 127, 16, 51 },
            { 127, 126, 23, 51 }, { 116, 125, 11, 52 }, { 90, 124, 26, 54 },
            { 74, 122, 16, 55 }, { 63, 122, 11, 56 }, { 50, 122, 13, 56 },
            { 39, 119, 11, 57 }, { 26, 120, 13, 57 }, { 12, 120, 14, 57 }
    };
    // Per frame anchor and draw offsets
    private static final int[][] frameAnchors = {
            { 13, 30, 16, -18 }, { 15, 29, 0, -20 }, { 21, 30, 9, -19 },
            { 22, 30, -21, -20 }, { 14, 33, -6, -16 }, { 20, 32, -3, -20 },
            { 13, 35, 3, -6 }, { 7, 44, -2, -45 }, { 10, 32, -6, -19 },
            { 22, 33, -21, -20 }, { 13, 39, -7, -17 }, { 12, 39, -6, -18 },
            { 13, 37, 4, -22 }, { 13, 38, -1, -31 }, { 16, 38, -11, -6 },
            { 8, 39, -6, -8 }, { 8, 39, -3, -18 }, { 10, 50, 3, -51 },
            { 9, 39, -4, -18 }, { 11, 39, -4, -17 }, { 10, 39, 3, -18 },
            { 11, 39, -5, -21 }, { 12, 39, 4, -21 }, { 11, 39, -5, -17 },
            { 11, 39, 6, -7 }, { 13, 39, -11, -21 }, { 13, 39, 4, -16 },
            { 13, 38, -11, -20 }, { 16, 39, -9, -28 }, { 14, 39, 7, -28 },
            { 18, 33, -14, -20 }, { 8, 39, -3, -18 }, { 11, 39, -4, -28 },
            { 11, 39, -9, -5 }, { 11, 39, 3, -17 }, { 11, 39, -6, -22 },
            { 11, 38, 4, -6 }, { 21, 39, -12, -32 }, { 12, 39, -5, -3 },
            { 5, 45, -10, -52 }, { 10, 46, 2, -46 }, { 11, 46, 0, -54 },
            { 15, 46, -7, -53 }, { 15, 46, -13, -53 }, { 10, 46, -16, -56 },
            { 15, 39, 11, -26 }, { 7, 47, 1, -47 }, { 8, 47, -2, -49 },
            { 9, 47, -9, -52 }, { 14, 40, 1, -34 }, { 4, 48, -2, -55 },
            { 9, 48, 1, -54 }, { 10, 48, -4, -47 }, { 6, 48, -4, -51 },
            { 11, 48, -4, -47 }, { 11, 48, -1, -48 }, { 10, 48, -13, -58 },
            { 0, 49, 17, -54 }, { 7, 50, 0, -50 }, { 8, 50, -3, -51 },
            { 13, 50, -6, -51 }, { 9, 51, -8, -50 }, { 7, 51, -1, -50 },
            { 13, 51, -13, -50 }, { 6, 52, -5, -51 }, { 12, 54, 10, -55 },
            { 8, 55, 1, -54 }, { 5, 56, -1, -56 }, { 6, 56, -2, -56 },
            { 6, 57, -1, -57 }, { 7, 57, 1, -57 }, { 8, 57, 0, -57 }
    };
    /**
     * updateFrame indexes this table by state and adds (heading + 2) % 8 scaled by
     * frameSize[state] / 8. For state 1, heading 0 gives 8 + 2 = sequence 10, and for state 6 it
     * gives 8 + 2 * 4 / 8 = 9. The largest reachable index is 92 + 3 = 95, the last frameSeq row.
     */
    private static final int[] frameBase = {
            0, 8, 8, 16, 24, 32, 8, 48, 52, 60, 64, 72, 76, 80, 32, 84, 92, 92
    };
    /**
     * Holds 8 for states with one sequence per heading and 4 for states that pair headings; it
     * must divide the eight headings evenly for the offset above to stay in range.
     */
    private static final int[] frameSize = {
            8, 8, 8, 8, 8, 8, 4, 4, 8, 4, 8, 4, 4, 4, 4, 8, 4, 4
    };
    // Frame sequences, each terminated by -1
    private static final int[][] frameSeq = {
            { 31, 31, 31, 31, 31, 31, 16, 16, 16, 16, -1 },
            { 34, 34, 34, 34, 34, 34, 20, 20, 20, 20, -1 },
            { 26, 26, 26, 26, 26, 26, 23, 23, 23, 23, -1 },
            { 34, 34, 34, 34, 34, 34, 20, 20, 20, 20, -1 },
            { 31, 31, 31, 31, 31, 31, 16, 16, 16, 16, -1 },
            { 18, 18, 18, 18, 18, 18, 19, 19, 19, 19, -1 },
            { 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, -1 },
            { 18, 18, 18, 18, 18, 18, 19, 19, 19, 19, -1 },
            { 25, 14, 27, -1 },
            { 25, 14, 27, -1 },
            { 22, 36, 12, -1 },
            { 25, 14, 27, -1 },
            { 25, 14, 27, -1 },
            { 25, 14, 27, -1 },
            { 21, 38, 35, -1 },
            { 25, 14, 27, -1 },
            { 69, 69, 69, 61, 61, 61, 61, -1 },
            { 71, 71, 71, 54, 54, 54, 54, -1 },
            { 70, 70, 70, 46, 46, 46, 46, -1 },
            { 71, 71, 71, 54, 54, 54, 54, -1 },
            { 69, 69, 69, 61, 61, 61, 61, -1 },
            { 67, 67, 67, 64, 64, 64, 64, -1 },
            { 68, 68, 68, 62, 62, 62, 62, -1 },
            { 67, 67, 67, 64, 64, 64, 64, -1 },
            { 32, 32, 32, 15, 15, 15, -1 },
            { 32, 32, 32, 15, 15, 15, -1 },
            { 29, 29, 29, 24, 24, 24, -1 },
            { 32, 32, 32, 15, 15, 15, -1 },
            { 32, 32, 32, 15, 15, 15, -1 },
            { 32, 32, 32, 15, 15, 15, -1 },
            { 28, 28, 28, 33, 33, 33, -1 },
            { 32, 32, 32, 15, 15, 15, -1 },
            { 5, -1 },
            { 2, -1 },
            { 0, -1 },
            { 2, -1 },
            { 5, -1 },
            { 30, -1 },
            { 9, -1 },
            { 30, -1 },
            { 5, -1 },
            { 2, -1 },
            { 0, -1 },
            { 2, -1 },
            { 5, -1 },
            { 30, -1 },
            { 9, -1 },
            { 30, -1 },
            { 63, 63, 63, -1 },
            { 52, 52, 52, -1 },
            { 63, 63, 63, -1 },
            { 66, 66, 66, -1 },
            { 43, 43, 43, 43, 44, 44, 44, -1 },
            { 42, 42, 42, 42, 39, 39, 39, -1 },
            { 51, 51, 51, 51, 41, 41, 41, -1 },
            { 42, 42, 42, 42, 39, 39, 39, -1 },
            { 43, 43, 43, 43, 44, 44, 44, -1 },
            { 48, 48, 48, 48, 56, 56, 56, -1 },
            { 53, 53, 53, 53, 50, 50, 50, -1 },
            { 48, 48, 48, 48, 56, 56, 56, -1 },
            { 37, 37, -1 },
            { 13, 13, -1 },
            { 37, 37, -1 },
            { 49, 49, -1 },
            { 60, 60, 60, 60, 60, 58, -1 },
            { 65, 65, 65, 65, 65, 57, -1 },
            { 17, 17, 17, 17, 17, 40, -1 },
            { 65, 65, 65, 65, 65, 57, -1 },
            { 60, 60, 60, 60, 60, 58, -1 },
            { 59, 59, 59, 59, 59, 55, -1 },
            { 7, 7, 7, 7, 7, 47, -1 },
            { 59, 59, 59, 59, 59, 55, -1 },
            { 37, 37, 37, -1 },
            { 13, 13, 13, -1 },
            { 37, 37, 37, -1 },
            { 49, 49, 49, -1 },
            { 4, 4, 45, 45, 4, -1 },
            { 6, 45, 45, 4, 6, -1 },
            { 4, 4, 45, 45, 4, -1 },
            { 45, 45, 4, 4, 6, -1 },
            { 3, 3, 3, 3, -1 },
            { 1, 1, 1, 1, -1 },
            { 3, 3, 3, 3, -1 },
            { 8, 8, 8, 8, -1 },
            { 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, -1 },
            { 57, 57, 57, 57, 57, 57, 57, 57, 57, 57, -1 },
            { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, -1 },
            { 57, 57, 57, 57, 57, 57, 57, 57, 57, 57, -1 },
            { 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, -1 },
            { 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, -1 },
            { 47, 47, 47, 47, 47, 47, 47, 47, 47, 47, -1 },
            { 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, -1 },
            { 63, 63, 63, -1 },
            { 52, 52, 52, -1 },
            { 63, 63, 63, -1 },
            { 66, 66, 66, -1 }
    };
    // Three-point line: for each court x tile, the y tile beyond which a shot counts as two points
    private static final int[] zoneBounds = {
            14, 14, 14, 14, 15, 15, 15, 16, 16, 17, 18, 19, 20, 21, 22, 24, 27, 30, 34,
            40, 99, 99, 99, 99, 99, 99, 99, 99, 99
    };
    /**
     * Set true when the state 15 animation ends. While false, an airborne running player is
     * switched into state 15 by applyVelocity; startDunk clears it.
     */
    private boolean dunkFinished;
    /**
     * Written by startPostMove as +1 or -1 to mark which way the state 10 slide travels;
     * applyVelocity uses these to stop at x 0 and at the rim line.
     */
    private byte slideDirX;
    private byte slideDirY;
    /**
     * Written only through setZone, which updateAction calls for human-team attackers.
     */
    public byte zone;
    /**
     * Feeds straightSpeed and diagonalSpeed, and the speed edge in updateUserPlayer's marker roll
     * against the defender.
     */
    private byte speed;
    private byte skill;
    private byte threePointSkill;
    private byte dunkSkill = 0;
    private byte role;
    private byte jump;
    private byte height;
    /**
     * The eight stat counters are saved as one byte each, so saveState and loadState give back the
     * same value for 0 to 127.
     */
    private byte twoPointAttempts;
    private byte threePointAttempts;
    private byte twoPointMade;
    private byte threePointMade;
    private byte steals;
    private byte assists;
    private byte turnovers;
    private byte blocks;
    private String firstName;
    private String lastName;
    /**
     * Exclusive within a team: setSelected(true) clears it on all four teammates.
     */
    public boolean userControlled;
    public boolean humanTeam;
    /**
     * True while an animation-driven action runs, such as a pass, shot, grab, steal, contest or
     * break-free. updateMove does nothing while it is set, and updateFrame clears it when the
     * sequence ends.
     */
    private boolean busy;
    public boolean hasBall;
    private boolean onOffense;
    private boolean headingLocked;
    /**
     * Exclusive across all ten players through setAwaitingPass. During phase 6 tryCatchBall lets
     * only this player catch, and update holds the player in state 0 while it is set.
     */
    private boolean awaitingPass;
    private boolean atTarget;
    /**
     * Marks the teammate the carrier will pass to through passBall or passToFree. setCovering and
     * setHasBall keep at most one per team, and updateMarker hands it to a non-carrier on a human
     * offense when nobody has it.
     */
    private boolean covering;
    private boolean chasesBall;
    private boolean contacted;
    /**
     * Set by defenders in updateUserPlayer and tryPressureCarrier. updateUserPlayer reads it on a
     * user carrier to start the steal-marker roll.
     */
    private boolean underPressure;
    private boolean shootAfterCatch;
    /**
     * startSlowdown sets this for 2000 elapsed units; applyVelocity halves movement until
     * slowTimer reaches 0.
     */
    private boolean slowed;
    private int slowTimer;
    /**
     * 0 to 4. Selects the play table column, the start spots and helper roles, and maps to
     * teammate indexes through adjustIndex.
     */
    private int courtSlot;
    /**
     * Set by setDefense. When it is 0, an AI defender whose guard point lies in its own attacking
     * half is sent back to its kickoff spot instead.
     */
    private int depth;
    private int playSet;
    /**
     * loadedStep records which playStep was last loaded into target. updateAction reloads whenever
     * the two differ, and setPlay writes -99 to force a reload.
     */
    private int playStep;
    private int loadedStep;
    /**
     * Counts down once per updateAction tick from the step's waitTicks column. A step cannot
     * complete while it is positive, and busy or holding players keep renewing it at 2.
     */
    private int waitTicks;
    private int stepAction;
    private int stepTarget;
    /**
     * basketDx and basketDy are fixed-point offsets and basketDistance is the rounded distance in
     * units from sqrtApprox. updateDistanceToBasket, computeTarget and distanceSqTo all overwrite
     * them with different basket points, so read them right after the call that set them.
     */
    private int basketDistance;
    private int basketDx;
    private int basketDy;
    /**
     * +1 or -1, the sign of the attacked basket's y. The rim sits at 41984, which is 41 units
     * shifted by 10 bits.
     */
    private int direction;
    /**
     * Manhattan distance in units, refreshed by updateCourtDistance at the start of update. Other
     * players compare it to decide who is nearer the basket.
     */
    private int courtDistance;
    /**
     * Screen offsets taken from frameAnchors columns 2 and 3. handY is shifted into fixed point
     * when a shot or layup sets the ball's release height.
     */
    private int handX;
    private int handY;
    private int frameId;
    private int frameIndex;
    /**
     * Motion and animation state, used to index frameBase and frameSize (0 to 17). States 3, 8, 9
     * and 10 fire ball events from handleFrameEvent, 7 and 16 are set by tryGrab and startContest,
     * 13 by trySteal, and 15 by startDunk and applyVelocity.
     */
    private int state;
    private int headingTimer;
    private int markerTimer;
    private boolean faceBasket;
    /**
     * Lowered by elapsed in advance. A user carrier under pressure starts the steal-marker roll
     * only when it is negative, then resets it to 3000.
     */
    private int stealCooldown;
    /**
     * While positive, updateMove does nothing but count it down and maybe pass out. A failed steal
     * sets it to the carrier's height, and stopOnContact sets it to twice the contact's average
     * height.
     */
    private int reactionTimer;
    private int basketHeading;
    private int targetHeading;
    /**
     * All three hold indexes 0 to 7 from getDirectionIndex. heading drives the sprite,
     * targetHeading drives velocity, and basketHeading is set by turnToBasket.
     */
    private int heading;
    /**
     * Speed 5 gives 7 * 14000 / 12 = 8166 straight and 7 * 10000 / 12 = 5833 diagonal. Each
     * diagonal component is about 0.71 of straight, so both kinds of step cover similar ground.
     */
    private int straightSpeed;
    private int diagonalSpeed;
    /**
     * Squared units. updateMove counts a step done once the distance squared to target drops below
     * it, provided waitTicks has run out and the player is not holding the ball.
     */
    private int arriveRadius;
    /**
     * Each holds three fixed-point components, x, y and z. The z entry of target is written only
     * by setDestination.
     */
    private int[] nextPos;
    private int[] pos;
    private int[] velocity;
    private int[] target;
    /**
     * lastPasser is set when this player becomes the awaited receiver. assistTimer is set to 12 on
     * catch, counts down while holding, and decides in shootBall whether lastPasser gets an
     * assist.
     */
    private Player2 lastPasser;
    private int assistTimer;
    /**
     * Four teammates and five opponents. setSelected, setCovering, setHasBall, setAwaitingPass and
     * most AI loops walk every entry, so all must be set before play.
     */
    private Player2[] teammates;
    private Player2[] opponents;
    private Player2 markedPlayer;
    private Player2 passTarget;
    private Player2 contactPlayer;
    private int teamIndex;
    private Sprite sprite;
    /**
     * Reused argument buffers for Widget.formatString, so showing a message does not allocate a
     * new array.
     */
    String[] messageArgs = new String[2];
    /**
     * getDisplayName compares firstName by reference against the strings at these ids.
     */
    private static final int[] firstNameStringIds = { 1217, 1218, 1219, 1220, 1221 };
    int[] frameSequence = null;
    int[] directionVector = new int[2];
    int[] passOrder = new int[4];
    String[] stealArgs = new String[1];
    /**
     * Static, so shared by all players. tryGrab pushes the grabbing side's time 250 ms ahead,
     * updateTime refreshes currentTime, and canActNow compares the two, giving each side a grab
     * lockout.
     */
    public static long cpuGrabTime;
    public static long humanGrabTime;
    public static long currentTime;
    String[] shotArgs = new String[2];
    String[] blockArgs = new String[1];
    String[] tipArgs = new String[1];

    static {
        cpuGrabTime = 0L;
        humanGrabTime = 0L;
        currentTime = 0L;
    }

    /**
     * Only allocates arrays and sets starting values; the image and flag arguments are not stored.
     * loadedStep -99 makes the first updateAction load a play step.
     */
    Player2(Image image, Image secondImage, boolean flag, boolean humanTeam) {
        this.sprite = new Sprite();
        this.frameIndex = 0;
        this.frameId = 0;
        this.reactionTimer = 0;
        this.humanTeam = humanTeam;
        this.hasBall = false;
        this.heading = 0;
        this.loadedStep = -99;
        this.opponents = new Player2[5];
        this.teammates = new Player2[4];
        this.nextPos = new int[3];
        this.pos = new int[3];
        this.velocity = new int[3];
        this.target = new int[3];
    }

    /**
     * The only method that writes the z component of target.
     */
    public final void setDestination(int x, int y, int z) {
        this.target[0] = x;
        this.target[1] = y;
        this.target[2] = z;
    }

    final void setImages(Image image, Image shadowImage) {
        this.sprite.setImages(image, shadowImage);
    }

    final int getCourtSlot() {
        return this.courtSlot;
    }

    /**
     * Also zeroes all stat counters, so calling it after loadState would wipe the loaded stats.
     */
    final void setAttributes(byte speed, byte skill, byte threePointSkill, byte dunkSkill, byte role, byte jump, byte height,
            byte extra, String firstName, String lastName) {
        this.speed = speed;
        this.skill = skill;
        this.threePointSkill = threePointSkill;
        this.dunkSkill = dunkSkill;
        this.role = role;
        this.jump = jump;
        this.height = height;
        this.twoPointAttempts = 0;
        this.threePointAttempts = 0;
        this.twoPointMade = 0;
        this.threePointMade = 0;
        this.steals = 0;
        this.assists = 0;
        this.turnovers = 0;
        this.blocks = 0;
        this.firstName = firstName;
        this.lastName = lastName;
        // Speed 0 gives 2333 straight and 1666 diagonal.
        this.straightSpeed = (this.speed + 2) * 14000 / 12;
        this.diagonalSpeed = (this.speed + 2) * 10000 / 12;
    }

    /**
     * The recursive calls pass false, so they stop after one level. All four teammates must be set
     * first.
     */
    final void setSelected(boolean userControlled) {
        this.userControlled = userControlled;
        if (userControlled) {
            for (int i = 0; i < 4; i++) {
                this.teammates[i].setSelected(false);
            }
        }
    }

    final int getCourtDistance() {
        return this.courtDistance;
    }

    /**
     * Covering is exclusive within the team, in the same way as setSelected.
     */
    final void setCovering(boolean covering) {
        this.covering = covering;
        if (this.covering) {
            for (int i = 0; i < 4; i++) {
                this.teammates[i].setCovering(false);
            }
        }
    }

    final void setFrame(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * Parks the player at its own position with the step marked done, and switches to playSet 0
     * step 0. loadedStep is left as it was.
     */
    final void resetAction() {
        this.playStep = 0;
        this.playSet = 0;
        this.waitTicks = 0;
        this.atTarget = true;
        this.target[0] = this.pos[0];
        this.target[1] = this.pos[1];
        this.covering = false;
    }

    final Player2 getMarkedPlayer() {
        return this.markedPlayer;
    }

    final int getReactionTimer() {
        return this.reactionTimer;
    }

    final void setReactionTimer(int reactionTimer) {
        this.reactionTimer = reactionTimer;
    }

    final void setTeamIndex(int teamIndex) {
        this.teamIndex = teamIndex;
    }

    final int getTeamIndex() {
        return this.teamIndex;
    }

    final int getStealRating() {
        return this.role;
    }

    final int getState() {
        return this.state;
    }

    final void setTeammate(int index, Player2 player) {
        this.teammates[index] = player;
    }

    final void setOpponent(int index, Player2 player) {
        this.opponents[index] = player;
    }

    final void setMarkedPlayer(Player2 markedPlayer) {
        this.markedPlayer = markedPlayer;
    }

    /**
     * Any value other than 2 counts as a made three.
     */
    final void addPoints(int points) {
        if (points == 2) {
            this.twoPointMade++;
            return;
        }
        this.threePointMade++;
    }

    /**
     * Giving the ball out cascades over both teams. The carrier's side goes on offense and the
     * other side on defense, and every other player's hasBall is cleared. The recursive calls pass
     * false, so they go no further than clearing covering on defenders.
     */
    final void setHasBall(boolean hasBall) {
        this.hasBall = hasBall;
        if (!this.onOffense) {
            this.covering = false;
        }
        if (hasBall) {
            String message;
            switch (Basketball.randomInt() & 1) {
                case 0:
                    this.messageArgs[0] = this.firstName;
                    this.messageArgs[1] = this.lastName;
                    message = Widget.formatString(Basketball.strings.getString(1122), 2, this.messageArgs, 0, null);
                    break;
                default:
                    this.messageArgs[0] = this.lastName;
                    message = Widget.formatString(Basketball.strings.getString(1123), 1, this.messageArgs, 0, null);
                    break;
            }
            // The announcement is skipped only for slot 1 of a team that is inbounding.
            if (!Basketball.match.isInbounding(this.teamIndex) || this.courtSlot != 1) {
                Basketball.match.showMessage(message);
            }
            this.covering = false;
            this.onOffense = hasBall;
            // setOffense is called before setHasBall(false), so each teammate already counts as on
            // offense and keeps its covering flag.
            for (int i = 0; i < 4; i++) {
                this.teammates[i].setOffense(hasBall);
                this.teammates[i].setHasBall(!hasBall);
            }
            for (int i = 0; i < 5; i++) {
                this.opponents[i].setOffense(!hasBall);
                this.opponents[i].setHasBall(!hasBall);
            }
        }
    }

    final void setOffense(boolean onOffense) {
        this.onOffense = onOffense;
    }

    final void setDefense(int depth) {
        this.depth = depth;
    }

    /**
     * The -99 write forces updateAction to reload even when playStep is unchanged.
     */
    final void setPlay(int playSet) {
        this.playSet = playSet;
        this.loadedStep = -99;
    }

    final void setStepDone(boolean atTarget) {
        this.atTarget = atTarget;
    }

    /**
     * A new playStep differs from loadedStep, so updateAction loads the new row on its next tick.
     */
    final void setStep(int playStep) {
        this.playStep = playStep;
        this.covering = false;
    }

    final String getFirstName() {
        return this.firstName;
    }

    final String getLastName() {
        return this.lastName;
    }

    final int getTwoPointAttempts() {
        return this.twoPointAttempts;
    }

    final int getTwoPointers() {
        return this.twoPointMade;
    }

    final int getThreePointAttempts() {
        return this.threePointAttempts;
    }

    final int getSkill() {
        return this.skill;
    }

    final int getThreePointers() {
        return this.threePointMade;
    }

    final int getSteals() {
        return this.steals;
    }

    final int getBlocks() {
        return this.blocks;
    }

    final int getTurnovers() {
        return this.turnovers;
    }

    final int getAssists() {
        return this.assists;
    }

    final boolean isCovering() {
        return this.covering;
    }

    final boolean isBusy() {
        return this.busy;
    }

    /**
     * A user player outside a special play counts as done, so play sequencing never waits on the
     * human.
     */
    final boolean isStepDone() {
        if (this.userControlled && !this.isInSpecialAction()) {
            return true;
        }
        return this.atTarget;
    }

    /**
     * PlaySets 15 and 17 select passTableB and shootTableB.
     */
    final boolean isInSpecialAction() {
        switch (this.playSet) {
            case 15:
            case 17:
                return true;
            default:
                return false;
        }
    }

    final int getX() {
        return this.pos[0];
    }

    final int getY() {
        return this.pos[1];
    }

    final int getZ() {
        return this.pos[2];
    }

    final int getHandX() {
        return this.handX;
    }

    final int getHandY() {
        return this.handY;
    }

    final int getNextX() {
        return this.nextPos[0];
    }

    final int getNextY() {
        return this.nextPos[1];
    }

    final boolean isAwaitingPass() {
        return this.awaitingPass;
    }

    final void setChasesBall(boolean chasesBall) {
        this.chasesBall = chasesBall;
    }

    final void setSlot(int courtSlot) {
        this.courtSlot = courtSlot;
    }

    final int getStepAction() {
        return this.stepAction;
    }

    final int getDirection() {
        return this.direction;
    }

    /**
     * Returns the same field as getCourtDistance.
     */
    final int getDistanceToTarget() {
        return this.courtDistance;
    }

    /**
     * setAwaitingPass clears the flag on everyone else, so this receiver is the only one marked.
     */
    final void setPassTarget(Player2 passTarget) {
        this.passTarget = passTarget;
        passTarget.setAwaitingPass(true, this);
    }

    /**
     * Uses courtStartOffsets; z is left as it is, and target matches the position so the player
     * starts arrived.
     */
    final void resetPosition() {
        this.pos[0] = courtStartOffsets[this.courtSlot][0] << 10;
        // The multiply happens before the shift: direction -1 and offset -20 give 20 << 10 =
        // 20480.
        this.pos[1] = this.direction * courtStartOffsets[this.courtSlot][1] << 10;
        this.nextPos[0] = this.pos[0];
        this.nextPos[1] = this.pos[1];
        this.target[0] = this.pos[0];
        this.target[1] = this.pos[1];
    }

    final void setPosition(int x, int y, int z) {
        this.pos[0] = x;
        this.pos[1] = y;
        this.pos[2] = z;
    }

    /**
     * An AI call without force only retargets, and snaps heading unless startPostMove locked it. A
     * user or forced call sets both headings, restarts the 8-frame turn delay and unlocks.
     */
    final void setInput(int heading, int targetHeading, boolean force) {
        if (!this.userControlled && !force) {
            this.targetHeading = targetHeading;
            if (!this.headingLocked) {
                this.headingTimer = 8;
                this.heading = targetHeading;
            }
            return;
        }
        this.heading = heading;
        this.targetHeading = targetHeading;
        this.headingTimer = 8;
        this.headingLocked = false;
    }

    final void setDirection(int direction) {
        this.direction = direction;
    }

    final void setMotion(int state) {
        this.state = state;
    }

    final Sprite getSprite() {
        return this.sprite;
    }

    final int getHeight() {
        return this.height;
    }

    /**
     * Integer division: height 7 and jump 4 give 5.
     */
    final int getAverageHeight() {
        return (this.height + this.jump) / 2;
    }

    /**
     * firstName is returned only when it is the same String object as one of the five listed
     * strings, otherwise lastName.
     */
    final String getDisplayName() {
        for (int i = 0; i < 5; i++) {
            if (Basketball.strings.getString(firstNameStringIds[i]) == this.firstName) {
                return this.firstName;
            }
        }
        return this.lastName;
    }

    /**
     * Runs before advance each tick: it sets velocity and nextPos, and advance commits them.
     */
    final void update(int elapsed) {
        this.updateCourtDistance();
        // The timer runs only while this player holds the ball and is zeroed otherwise. After a
        // catch sets 12, a shot three ticks later still sees 9 and credits the assist.
        this.assistTimer = this.hasBall && this.assistTimer > 0 ? this.assistTimer - 1 : 0;
        if (this.userControlled && !this.isInSpecialAction()) {
            this.updateUserPlayer();
        } else {
            this.updateMove();
        }
        // A player waiting for a pass stands still, since state 0 leads to clearVelocity below.
        if (this.awaitingPass) {
            this.state = 0;
        }
        // States 1 and 12 take velocity from targetHeading. States 8 and 10 keep the velocity set
        // by startShot or startPostMove, and every other state stops horizontally; z velocity is
        // left alone.
        if (this.state != 1 && this.state != 12) {
            if (this.state != 10 && this.state != 8) {
                this.clearVelocity();
            }
        } else {
            this.getDirectionVector(this.targetHeading, this.velocity);
        }
        this.applyVelocity(elapsed);
    }

    /**
     * Committing first means the frame and sprite use the position clamped this tick.
     */
    final void advance(int elapsed) {
        this.commitPosition();
        this.stealCooldown -= elapsed;
        this.updateFrame();
        // States 0 and 1 collapse to holding (4) or idle (0), so updateMove must set state 1 again
        // each tick to keep running.
        if (this.state == 1 || this.state == 0) {
            if (this.hasBall) {
                this.state = 4;
                return;
            }
            this.state = 0;
        }
    }

    /**
     * Picks the frame sequence for state and heading, updates hand offsets and the sprite, fires
     * handleFrameEvent, and then steps frameIndex or ends the sequence.
     */
    final void updateFrame() {
        try {
            int currentState = this.state;
            // The eight headings are rotated by 2 and scaled down for four-frame states: heading 6
            // in state 6 gives facing 0 and offset 0.
            int frameCount = frameSize[currentState];
            int facing = (this.heading + 2) % 8;
            int facingOffset = facing * frameCount / 8;
            int sequenceIndex = frameBase[currentState] + facingOffset;
            this.frameSequence = frameSeq[sequenceIndex];
            this.sprite.flipped = false;
            // Headings 1 to 3 face the sprite the other way, so the sheet needs frames for one
            // side only.
            if (this.heading > 0 && this.heading < 4) {
                this.sprite.flipped = true;
            }
            this.updateMarker();
            if (this.state == 13 && this.frameIndex > 23) {
                this.busy = false;
                this.state = 0;
            }
            // Wraps to 0 on the -1 terminator or past 23, which keeps the index valid when a state
            // change swaps in a shorter sequence.
            if (this.frameSequence[this.frameIndex] == -1 || this.frameIndex > 23) {
                this.frameIndex = 0;
            }
            // Fires for the frame about to be shown. The release methods it calls check hasBall,
            // so once the ball is gone a second visit to the same frame does nothing.
            this.handleFrameEvent(this.frameIndex);
            this.frameId = this.frameSequence[this.frameIndex];
            // The anchor x offset is mirrored with the sprite, so the hand stays on the correct
            // side.
            this.handX = !this.sprite.flipped ? -frameAnchors[this.frameId][2] : frameAnchors[this.frameId][2];
            // Flipped running frames shift the hand 10 further.
            if (this.state == 1 && this.sprite.flipped) {
                this.handX += 10;
            }
            // Negated so a positive handY means above the feet.
            this.handY = -frameAnchors[this.frameId][3];
            this.sprite.setFrame(frameRects[this.frameId][0], frameRects[this.frameId][1],
                    frameRects[this.frameId][2], frameRects[this.frameId][3], frameAnchors[this.frameId][0],
                    frameAnchors[this.frameId][1], this.heading);
            this.sprite.setPosition(this.pos[0], this.pos[1], this.pos[2]);
            if (this.state == 11 && this.shootAfterCatch) {
                this.shootAfterCatch = false;
                this.triggerAction();
            }
            if (this.frameIndex > this.frameSequence.length) {
                this.frameIndex = 0;
            }
            // Steps on while the next entry is a frame. Otherwise the end-of-sequence rules below
            // run and the index returns to 0.
            if (this.frameSequence[this.frameIndex + 1] != -1) {
                this.frameIndex++;
            } else {
                // The dunk animation ending sets dunkFinished and leaves cue 1 on the match.
                if (this.state == 15) {
                    this.dunkFinished = true;
                    Basketball.match.pendingCue = 1;
                }
                // A jump shot holds its last frame until the player is back within 1000 of the
                // floor.
                if (this.state == 3 && this.pos[2] <= 1000) {
                    this.state = 0;
                }
                // A grab still in the air returns early, holding the last frame and skipping the
                // heading update.
                if (this.state == 7 && this.pos[2] > 1000) {
                    return;
                }
                // Any busy action returns to idle when its sequence ends, and busy is cleared just
                // below.
                if (this.busy) {
                    this.state = 0;
                }
                if (this.state == 11 || this.state == 6) {
                    this.state = 0;
                }
                this.busy = false;
                this.frameIndex = 0;
                this.headingLocked = false;
            }
            // Heading only catches up to targetHeading after headingTimer, set to 8 by setInput,
            // counts down. This delays turns by up to 8 frames.
            if (this.headingTimer <= 0) {
                this.headingLocked = false;
                this.heading = this.targetHeading;
            } else {
                this.headingTimer--;
            }
        } catch (Exception e) {
            // Any index or table error restarts the sequence rather than stopping the tick.
            this.frameIndex = 0;
        }
    }

    final void updateMarker() {
        // Marker precedence runs as follows: a user player shows 5 with the ball or 0 without,
        // then a covering human attacker, then an AI carrier. Remaining players clear the marker
        // unless they guard the user player. markedPlayer must be set for players that reach the
        // third test.
        if (this.userControlled) {
            if (this.hasBall) {
                this.sprite.setMarker(5);
            } else {
                this.sprite.setMarker(0);
            }
        } else if (this.covering && this.humanTeam && this.onOffense) {
            this.sprite.setMarker(3);
        } else if (!this.humanTeam && this.hasBall) {
            this.sprite.setMarker(1);
        } else if (!this.markedPlayer.userControlled) {
            this.sprite.setMarker(-99);
        } else if (!this.userControlled && !this.hasBall && this.onOffense) {
            this.sprite.setMarker(-99);
        }
        // On a human offense, the first non-carrier processed while nobody covers claims covering.
        // setCovering(true) then clears it on the other four.
        if (!this.covering && this.humanTeam && this.onOffense) {
            boolean coverFound = false;
            for (int i = 0; i < 4; i++) {
                if (this.teammates[i].covering) {
                    coverFound = true;
                }
            }
            if (!coverFound && !this.hasBall) {
                this.setCovering(true);
                this.sprite.setMarker(3);
            }
        }
    }

    /**
     * Only x and y; z keeps falling under applyVelocity's gravity.
     */
    final void clearVelocity() {
        this.velocity[0] = 0;
        this.velocity[1] = 0;
    }

    /**
     * Velocity is per 1024 elapsed units: 8166 over 100 units moves 816600 >> 10 = 797, about 0.78
     * units.
     */
    final void applyVelocity(int elapsed) {
        if (this.slowed) {
            // Slowed players cover half the distance until slowTimer, counted in the same elapsed
            // units, runs out.
            this.nextPos[0] = this.pos[0] + (this.velocity[0] * elapsed / 2 >> 10);
            this.nextPos[1] = this.pos[1] + (this.velocity[1] * elapsed / 2 >> 10);
            this.slowTimer -= elapsed;
            if (this.slowTimer <= 0) {
                this.slowTimer = 0;
                this.slowed = false;
            }
        } else {
            this.nextPos[0] = this.pos[0] + (this.velocity[0] * elapsed >> 10);
            this.nextPos[1] = this.pos[1] + (this.velocity[1] * elapsed >> 10);
        }
        // During the dunk the player is pinned at height 14000, and z velocity is left alone.
        if (this.state == 15) {
            this.nextPos[2] = 14000;
        }
        if (this.state != 15) {
            this.nextPos[2] = this.pos[2] + (this.velocity[2] * elapsed >> 10);
            // The state 10 slide falls a little slower than other jumps.
            int gravity = this.state == 10 ? 11000 : 12000;
            if (this.pos[2] > 0) {
                // A running player who leaves the floor is turned into the dunk state once per
                // dunk, and its x and y freeze for that tick.
                if (this.state == 1 && !this.dunkFinished) {
                    this.state = 15;
                    this.frameIndex = 0;
                    this.nextPos[0] = this.pos[0];
                    this.nextPos[1] = this.pos[1];
                }
                // Gravity only acts while above the floor; clampPosition raises any negative z
                // back to 0.
                this.velocity[2] -= gravity * 8 * elapsed >> 10;
            }
        }
        // Sliding into the basket line: stop at the rim's y coordinate
        if (this.state == 10) {
            // slideDirX is +1 when starting at negative x, so crossing to the other sign stops the
            // slide at x 0.
            if (this.nextPos[0] * this.slideDirX > 0) {
                this.nextPos[0] = 0;
            }
            if (this.pos[1] > 0) {
                // A slide toward the positive basket is clamped when it would pass 41984 in the
                // direction slideDirY records, and its y speed is zeroed.
                if (this.nextPos[1] > 41984 && this.slideDirY == 1) {
                    this.velocity[1] = 0;
                    this.nextPos[1] = 41984;
                } else if (this.nextPos[1] < 41984 && this.slideDirY == -1) {
                    this.velocity[1] = 0;
                    this.nextPos[1] = 41984;
                }
                // Once falling, the player is snapped onto the rim line.
                if (this.velocity[2] < 0 && this.nextPos[1] != 41984) {
                    this.nextPos[1] = 41984;
                    return;
                }
            } else {
                if (this.nextPos[1] > -41984 && this.slideDirY == 1) {
                    this.velocity[1] = 0;
                    this.nextPos[1] = -41984;
                } else if (this.nextPos[1] < -41984 && this.slideDirY == -1) {
                    this.velocity[1] = 0;
                    this.nextPos[1] = -41984;
                }
                if (this.velocity[2] < 0 && this.nextPos[1] != -41984) {
                    this.nextPos[1] = -41984;
                }
            }
        }
    }

    /**
     * Runs from advance after update has written nextPos.
     */
    final void commitPosition() {
        this.pos[0] = this.nextPos[0];
        this.pos[1] = this.nextPos[1];
        this.pos[2] = this.nextPos[2];
        this.clampPosition();
    }

    /**
     * Ties each release to one animation frame: a jump shot at frame 2, a layup, a pass and a turn
     * at frame 1, and the dunk start at frame 5.
     */
    final void handleFrameEvent(int frame) {
        switch (this.state) {
            case 3:
                if (frame == 2) {
                    this.shootBall();
                    return;
                }
                break;
            case 8:
                if (frame == 1) {
                    this.releaseLayup();
                    return;
                }
                break;
            case 9:
                if (frame == 1) {
                    this.throwBall();
                    return;
                }
                break;
            case 10:
                if (frame == 5) {
                    this.startDunk();
                    return;
                }
                break;
            case 12:
                if (frame == 1) {
                    // A successful break-free faces and runs at the basket.
                    if (this.faceBasket) {
                        this.heading = this.basketHeading;
                        this.targetHeading = this.basketHeading;
                        return;
                    }
                    // Otherwise the sprite faces the basket while targetHeading points away, and
                    // heading swings round once headingTimer runs out.
                    this.heading = this.basketHeading;
                    this.targetHeading = (this.basketHeading + 4) % 8;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A user attacker only rolls the defender's steal marker. A user defender contests shots, and
     * presses the carrier when it stands nearer the carrier's target basket than the carrier does.
     */
    final void updateUserPlayer() {
        if (this.onOffense) {
            // Runs at most once per 3000 elapsed units while a defender presses.
            if (this.stealCooldown < 0 && this.underPressure) {
                this.stealCooldown = 3000;
                this.distanceSqTo(this.direction);
                this.updateDistanceToBasket();
                if (this.basketDistance > 6 && this.basketDistance < 25) {
                    // Speed 8 against 3 gives 5, capped to 4 and shifted to 9. The marker then
                    // goes up on a roll up to 63 plus twice skill, 75 for skill 6.
                    int speedEdge = this.speed - this.markedPlayer.speed;
                    if (speedEdge > 4) {
                        speedEdge = 4;
                    } else if (speedEdge < -5) {
                        speedEdge = -5;
                    }
                    speedEdge += 5;
                    int roll = Basketball.randomInt() % 100;
                    if (roll <= speedEdge * 7 + (this.skill << 1)) {
                        this.markedPlayer.sprite.setMarker(6);
                    }
                }
            }
            return;
        }
        // The marked player taking a shot, layup or dunk (states 3, 8, 10) triggers a contest.
        if (this.markedPlayer.getState() == 3 || this.markedPlayer.getState() == 8
                || this.markedPlayer.getState() == 10) {
            this.startContest();
        }
        // Both distances are squared units to the basket the carrier attacks.
        Player2 carrier = Basketball.match.getBallHolder();
        if (carrier != null && carrier.getState() != 3
                && carrier.distanceSqTo(carrier.direction) > this.distanceSqTo(carrier.direction)) {
            int dx = Basketball.abs(carrier.getX() - this.pos[0] >> 10);
            int dy = Basketball.abs(carrier.getY() - this.pos[1] >> 10);
            int distanceSq = dx * dx + dy * dy;
            carrier.underPressure = false;
            // Inside about 9 units (distance squared under 80), a running defender switches to
            // state 6. Otherwise a defender not in an action turns toward the carrier and goes to
            // state 5.
            if (distanceSq < 80) {
                if (this.state == 1) {
                    this.state = 6;
                } else if (!this.busy) {
                    this.moveToward(carrier.getX(), carrier.getY(), false, false);
                    this.state = 5;
                }
                carrier.underPressure = true;
            }
        }
    }

    /**
     * The marker is replaced when its timer is 0 or the marker differs; the timer is only written
     * here.
     */
    final void showMarker(int marker, int duration) {
        if (this.markerTimer == 0 || marker != this.sprite.getMarker()) {
            this.sprite.setMarker(marker);
            this.markerTimer = duration;
        }
    }

    /**
     * The AI movement path: it picks a target by match phase, walks toward it and decides when the
     * current step is done.
     */
    final void updateMove() {
        // Renewing waitTicks keeps a step from completing while an action animation runs.
        if (this.busy) {
            this.waitTicks = 2;
            return;
        }
        // An attacker without the ball drops the timer at once; others count it down one per tick,
        // and a carrier may pass out.
        if (this.reactionTimer > 0) {
            if (this.onOffense && !this.hasBall) {
                this.reactionTimer = 0;
            } else {
                this.reactionTimer--;
            }
            this.tryPassOut();
            return;
        }
        // Phase 0 follows the ball, 1 and 7 chase it, 2 turns toward the basket at -direction, and
        // 3, 5 and 8 run the set play or the defense.
        switch (Basketball.match.getPhase()) {
            case 0:
                this.followBall();
                break;
            case 1:
            case 7:
                this.updateChaseBall();
                break;
            case 2:
                // Only the heading changes here; target stays as it was.
                this.moveToward(0, 41984 * -this.direction, false, true);
                break;
            case 3:
            case 5:
            case 8:
                if (this.onOffense) {
                    this.updateAction();
                    break;
                }
                this.updateOffBall();
                break;
            default:
                break;
        }
        // Within one unit on both axes, or during an action, the player stops; arrival still waits
        // for waitTicks.
        int dx = Basketball.abs(this.target[0] - this.pos[0]) >> 10;
        int dy = Basketball.abs(this.target[1] - this.pos[1]) >> 10;
        if (dx <= 1 && dy <= 1 || this.busy) {
            if (this.waitTicks <= 0) {
                this.atTarget = true;
            }
            return;
        }
        this.state = 1;
        this.moveToward(this.target[0], this.target[1], false, true);
        // A carrier never arrives through arriveRadius, so it has to reach the point itself.
        if (dx * dx + dy * dy < this.arriveRadius && this.waitTicks <= 0 && !this.hasBall) {
            this.atTarget = true;
        }
    }

    /**
     * Runs the attacker's play step each tick: count down the wait, load the step when it changed,
     * then act and decide unless an action is running.
     */
    final void updateAction() {
        this.waitTicks--;
        if (this.waitTicks > 0) {
            this.atTarget = false;
        }
        if (this.humanTeam) {
            this.setZone(this, true);
        }
        // The comparison also reloads after setPlay writes -99.
        if (this.loadedStep != this.playStep) {
            this.loadPlayStep();
        }
        if (!this.busy) {
            this.runStepAction();
            this.updateDecision();
        }
        // An idle attacker turns toward the match target point.
        if (this.state == 0) {
            this.moveToward(Basketball.match.getTargetX(), Basketball.match.getTargetY(), false, true);
        }
    }

    /**
     * The zone boundaries come from GameScreen2.zoneRects. The bands are checked from the smallest
     * y: zone 0, then 1 to 3 split on x, then 4 to 7.
     */
    final void setZone(Player2 player, boolean force) {
        // The result is written to the player passed in, which updateAction sets to this player.
        int tileY = player.getY() >> 10;
        int tileX = player.getX() >> 10;
        if (tileY < GameScreen2.zoneRects[1][1]) {
            player.zone = 0;
            return;
        }
        if (tileY < GameScreen2.zoneRects[4][1]) {
            if (tileX < GameScreen2.zoneRects[2][0]) {
                player.zone = 1;
                return;
            }
            if (tileX < GameScreen2.zoneRects[3][0]) {
                player.zone = 2;
                return;
            }
            player.zone = 3;
            return;
        }
        if (tileX < GameScreen2.zoneRects[5][0]) {
            player.zone = 4;
            return;
        }
        if (tileX < GameScreen2.zoneRects[6][0]) {
            player.zone = 5;
            return;
        }
        if (tileX < GameScreen2.zoneRects[7][0]) {
            player.zone = 6;
            return;
        }
        player.zone = 7;
    }

    /**
     * stepAction codes: 1 shoot, 2 pass to stepTarget, 3 post up once at target, 4 break off when
     * not holding, 5 shoot if shouldShoot, 6 shoot or else pass, 7 hold the ball in place.
     */
    final void runStepAction() {
        switch (this.stepAction) {
            case 1:
                if (this.hasBall) {
                    this.triggerAction();
                    return;
                }
                break;
            case 2:
                if (this.hasBall) {
                    this.passTo(this.stepTarget);
                    return;
                }
                break;
            case 3:
                // Posting up puts the player into state 5 on arrival. handleContact then stops
                // defenders who bump them, and pass selection skips any teammate with stepAction
                // 3.
                if (this.atTarget) {
                    this.state = 5;
                    return;
                }
                break;
            case 4:
                if (!this.hasBall) {
                    // AI players hold for two ticks so the pass has time to arrive before the step
                    // can complete.
                    if (!this.humanTeam) {
                        this.waitTicks = 2;
                    }
                    this.breakPlay();
                    return;
                }
                break;
            case 5:
                if (this.hasBall && this.shouldShoot()) {
                    this.triggerAction();
                    return;
                }
                break;
            case 6:
                if (this.hasBall) {
                    if (this.shouldShoot()) {
                        this.triggerAction();
                        return;
                    }
                    this.passTo(this.stepTarget);
                    return;
                }
                break;
            case 7:
                // Renewed every tick, so the play stalls until the ball leaves. passBall and
                // passBallNow allow a pass from a special play only in this action.
                if (this.hasBall) {
                    this.waitTicks = 2;
                    this.atTarget = false;
                    return;
                }
                this.atTarget = true;
                break;
            default:
                break;
        }
    }

    /**
     * This is an AI carrier's order of preference: the clock or a close shot comes first, then fast break
     * or shoot, then random shoot or pass. Plays with a stepAction skip the last two.
     */
    final void updateDecision() {
        if (this.hasBall && !Basketball.match.isInbounding(this.teamIndex)) {
            if (this.tryClockOrCloseShot()) {
                return;
            }
            if (this.stepAction == 0) {
                if (this.tryBreakOrShoot()) {
                    return;
                }
                if (this.atTarget && this.tryShootOrPass()) {
                    return;
                }
            }
        } else if (this.isOpenLane()) {
            // Reached by non-carriers and by carriers whose team is inbounding; an open lane
            // claims covering for this player.
            this.setCovering(true);
        }
    }

    final boolean tryClockOrCloseShot() {
        if (this.tryClockShot()) {
            return true;
        }
        if (this.tryCloseShot()) {
            return true;
        }
        return false;
    }

    final boolean tryBreakOrShoot() {
        if (this.tryFastBreak()) {
            return true;
        }
        if (this.tryShoot()) {
            return true;
        }
        return false;
    }

    /**
     * On rolls 0 to 4 the carrier drives, on 5 to 8 a player other than slot 0 shoots, and
     * otherwise it passes. passToFree returns false after a pickPassTarget pass, so the method can
     * report false after starting a pass.
     */
    final boolean tryShootOrPass() {
        switch (Basketball.randomInt() % 20) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.headForBasket();
                return true;
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.courtSlot != 0) {
                    this.triggerAction();
                    return true;
                }
                break;
            default:
                break;
        }
        if (this.passToFree()) {
            return true;
        }
        return false;
    }

    /**
     * A one-in-four chance per tick while the carrier is recovering from contact. It returns true
     * even when no pass could start.
     */
    final boolean tryPassOut() {
        if (this.hasBall && this.reactionTimer > 0 && !Basketball.match.isInbounding(this.teamIndex)
                && (Basketball.randomInt() & 3) == 0) {
            this.passToFree();
            return true;
        }
        return false;
    }

    /**
     * Opponents count as ahead when they are deeper toward the attacked basket than this player or
     * past 35 units. With 0 or 1 ahead the carrier drives.
     */
    final boolean tryFastBreak() {
        int aheadCount = 0;
        int ownDepth = this.pos[1] * this.direction;
        for (int i = 0; i < 5; i++) {
            int opponentDepth = this.opponents[i].getY() * this.direction;
            if (opponentDepth > ownDepth || opponentDepth > 35840) {
                aheadCount++;
            }
        }
        if (aheadCount <= 1) {
            this.headForBasket();
            return true;
        }
        return false;
    }

    /**
     * Shoots when either clock drops below 3000.
     */
    final boolean tryClockShot() {
        if (Basketball.match.shotClock >= 3000 && Basketball.match.gameClock >= 3000) {
            return false;
        }
        this.triggerAction();
        return true;
    }

    /**
     * courtDistance is a Manhattan distance, so the carrier must be within 8 units summed over
     * both axes.
     */
    final boolean tryCloseShot() {
        if (this.courtDistance < 8 && this.shouldShoot()) {
            this.triggerAction();
            return true;
        }
        return false;
    }

    /**
     * True only past 13000 toward the attacked basket with every opponent at least 9 units away,
     * Manhattan.
     */
    final boolean isOpenLane() {
        if (this.pos[1] * this.direction < 13000) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if ((Basketball.abs(this.pos[0] - this.opponents[i].getX()) >> 10)
                    + (Basketball.abs(this.pos[1] - this.opponents[i].getY()) >> 10) < 9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rolls above 35 shoot. A lower roll drives instead and returns false, and because
     * headForBasket clears atTarget, updateDecision skips tryShootOrPass that tick.
     */
    final boolean tryShoot() {
        if (!this.isOpenLane()) {
            return false;
        }
        if (Basketball.randomInt() % 100 > 35) {
            this.triggerAction();
            return true;
        }
        this.headForBasket();
        return false;
    }

    /**
     * Turns the row for playSet, playStep and courtSlot into target and the step fields, and
     * records loadedStep so it is not reloaded each tick.
     */
    final void loadPlayStep() {
        try {
            int referenceX = 0;
            int referenceY = 0;
            int[] step;
            // Plays 11 and 15 mirror by the match target y, and 16 and 17 by the saved position.
            // All others use direction alone.
            switch (this.playSet) {
                case 0:
                    step = dribbleTableA[this.playStep][this.courtSlot];
                    break;
                case 1:
                    step = dribbleTableB[this.playStep][this.courtSlot];
                    break;
                case 2:
                    step = reboundTableA[this.playStep][this.courtSlot];
                    break;
                case 3:
                    step = reboundTableB[this.playStep][this.courtSlot];
                    break;
                case 4:
                    step = layupTableA[this.playStep][this.courtSlot];
                    break;
                case 5:
                    step = layupTableB[this.playStep][this.courtSlot];
                    break;
                case 6:
                    step = dunkTable[this.playStep][this.courtSlot];
                    break;
                case 7:
                    step = stealTable[this.playStep][this.courtSlot];
                    break;
                case 8:
                    step = blockTable[this.playStep][this.courtSlot];
                    break;
                case 11:
                    step = passTableA[this.playStep][this.courtSlot];
                    referenceY = Basketball.match.getTargetY();
                    break;
                case 13:
                    step = catchTableA[this.playStep][this.courtSlot];
                    break;
                case 14:
                    step = catchTableB[this.playStep][this.courtSlot];
                    break;
                case 15:
                    step = passTableB[this.playStep][this.courtSlot];
                    referenceY = Basketball.match.getTargetY();
                    break;
                case 16:
                    step = shootTableA[this.playStep][this.courtSlot];
                    referenceX = Basketball.match.getSavedPos(0);
                    referenceY = Basketball.match.getSavedPos(1);
                    break;
                case 17:
                    step = shootTableB[this.playStep][this.courtSlot];
                    referenceX = Basketball.match.getSavedPos(0);
                    referenceY = Basketball.match.getSavedPos(1);
                    break;
                default:
                    step = fakeTable[this.playStep][this.courtSlot];
                    break;
            }
            // Only the signs of the reference point are used for x and y; its size comes back only
            // through adjustOffset.
            int signX = 1;
            if (referenceX < 0) {
                signX = -1;
            }
            int signY = 1;
            if (referenceY < 0) {
                signY = -1;
            }
            this.target[0] = signX * (step[0] << 10);
            this.target[1] = signY * (step[1] << 10);
            // Without a y reference the row is mirrored by direction: dribbleTableA step 0, slot 1
            // with direction -1 gives (16384, -20480).
            this.target[1] *= referenceY == 0 ? this.direction : 1;
            // Shoot plays add the saved y, flipped by adjustOffset if the sum would pass 50 units.
            this.target[1] += referenceX != 0 ? this.adjustOffset(referenceY) : 0;
            this.waitTicks = step[2];
            this.stepAction = step[3];
            this.stepTarget = step[4];
            this.arriveRadius = step[5];
            // loadedStep is written last, so a failed table read leaves it unchanged and the row
            // is tried again next tick.
            this.loadedStep = this.playStep;
            // While the play timer runs outside phase 5, slots 2 to 4 are sent to y -20 units
            // whatever the row says.
            if (GameScreen2.playTimer > 0 && this.courtSlot > 1 && Basketball.match.getPhase() != 5) {
                this.target[1] = -20480;
            }
        } catch (Exception e) {
            // A playStep or courtSlot beyond the table ends here, keeping the previous target and
            // step fields.
            return;
        }
    }

    /**
     * Step y 10 units plus saved y 46080 gives 56320, more than 51200, so -46080 is returned and
     * target y becomes -35840.
     */
    final int adjustOffset(int offset) {
        if (Basketball.abs(this.target[1] + offset) > 51200) {
            return -offset;
        }
        return offset;
    }

    /**
     * Off-ball defense. Help defense comes first, then shadowing the marked player, and only slot
     * 0 adapts to the ball while the play timer runs or the ball is loose.
     */
    final void updateOffBall() {
        // A true result means this player is pressing the carrier, so the rest is skipped.
        if (this.tryHelpDefense()) {
            return;
        }
        // Human-team defenders and any defender with no play running shadow their marked player.
        // The moveToward call only turns them toward that player.
        if (GameScreen2.playTimer <= 0 && !GameScreen2.ballLoose || this.humanTeam) {
            this.moveToDefense();
            this.moveToward(this.markedPlayer.getX(), this.markedPlayer.getY(), false, true);
            return;
        }
        // Slots 1 to 4 of an AI team keep their current target while a play runs.
        if (this.courtSlot == 0) {
            Player2 carrier = Basketball.match.getBallHolder();
            if (carrier != null) {
                // When the ball is in the positive half, slot 0 stands midway between the carrier
                // and the other of attack slots 0 and 1. Carrier (4096, 20480) and partner (12288,
                // 30720) give (8192, 25600).
                if (Basketball.match.getTargetY() > 0) {
                    Player2 partner;
                    if (carrier.getCourtSlot() == 0) {
                        partner = Basketball.match.getPlayer(Basketball.match.getAttackTeam(), 1);
                    } else {
                        partner = Basketball.match.getPlayer(Basketball.match.getAttackTeam(), 0);
                    }
                    int carrierX = carrier.getX();
                    int carrierY = carrier.getY();
                    int partnerX = partner.getX();
                    int partnerY = partner.getY();
                    int halfDy = Basketball.abs(carrierY - partnerY) >> 1;
                    int halfDx = Basketball.abs(carrierX - partnerX) >> 1;
                    int minX = partnerX > carrierX ? carrierX : partnerX;
                    int minY = partnerY > carrierY ? carrierY : partnerY;
                    this.target[1] = minY + halfDy;
                    this.target[0] = minX + halfDx;
                    return;
                }
                // When the carrier is slot 0, slot 0 switches to marking attack slot 1 before
                // taking up position.
                if (carrier.getCourtSlot() == 0) {
                    this.setMarkedPlayer(Basketball.match.getPlayer(Basketball.match.getAttackTeam(), 1));
                    this.moveToDefense();
                    return;
                }
                this.moveToDefense();
                return;
            }
            this.moveToDefense();
        }
    }

    /**
     * Slots 3 and 4 help only against a carrier they do not mark, and only when it is within 8
     * units or its own defender is stunned.
     */
    final boolean tryHelpDefense() {
        Player2 carrier;
        if ((this.courtSlot == 3 || this.courtSlot == 4) && (carrier = Basketball.match.getBallHolder()) != null
                && carrier != this.markedPlayer
                && (carrier.getDistanceToTarget() < 8 || carrier.getMarkedPlayer().getReactionTimer() > 0)) {
            // With the carrier far off, the helper goes to its help spot, tries to press, and
            // reports true.
            if (carrier.getDistanceToTarget() >= 8) {
                this.setHelpTarget();
                this.tryPressureCarrier(carrier);
                this.moveToward(carrier.getX(), carrier.getY(), false, true);
                return true;
            }
            // Near the basket only target is adjusted and false is returned, so updateOffBall
            // still runs and may overwrite it.
            this.moveTowardPoint(carrier.getX(), carrier.getY());
        }
        return false;
    }

    /**
     * Loose-ball chase for players flagged by setChasesBall.
     */
    final void updateChaseBall() {
        updateTime();
        if (!this.chasesBall) {
            return;
        }
        // Above 33 units and falling, the ball is worth going for; otherwise the chaser heads for
        // the match target point.
        if (Basketball.match.getBallZ() > 33792 && Basketball.match.getBallVelZ() < 0) {
            int ballX = Basketball.match.getBallX();
            int ballY = Basketball.match.getBallY();
            int dx = Basketball.abs(ballX - this.pos[0] >> 10);
            int dy = Basketball.abs(ballY - this.pos[1] >> 10);
            // A grab starts within about 2.4 units (distance squared under 6).
            if (dx * dx + dy * dy < 6) {
                this.tryGrab();
            } else {
                this.target[0] = ballX;
                this.target[1] = ballY;
            }
        } else {
            this.target[0] = Basketball.match.getTargetX();
            this.target[1] = Basketball.match.getTargetY();
        }
        // The heading always follows the match target point, even when target is set to the ball
        // itself.
        this.moveToward(Basketball.match.getTargetX(), Basketball.match.getTargetY(), false, true);
    }

    final void followBall() {
        this.target[0] = Basketball.match.getTargetX();
        this.target[1] = Basketball.match.getTargetY();
    }

    /**
     * Contests when the shooter is within about 9 units and this player is nearer the basket by
     * courtDistance.
     */
    final void checkBlock(Player2 other) {
        int dx = Basketball.abs(other.getX() - this.pos[0] >> 10);
        int dy = Basketball.abs(other.getY() - this.pos[1] >> 10);
        int otherState;
        if (dx * dx + dy * dy < 80 && this.courtDistance < other.getCourtDistance()
                && ((otherState = other.getState()) == 3 || otherState == 8 || otherState == 10)) {
            this.startContest();
        }
    }

    /**
     * Computes a guard point 5 units (5120) from the marked player along its line to the basket,
     * then applies per-team adjustments.
     */
    final void moveToDefense() {
        int dx = Basketball.abs(this.markedPlayer.getX() - 0);
        int dy = Basketball.abs(this.markedPlayer.getY() - 41984 * this.markedPlayer.getDirection());
        if (dx == 0) {
            dx = 1;
        }
        if (dy == 0) {
            dy = 1;
        }
        int gapY;
        int gapX;
        // The larger axis gets the full 5120 and the other is scaled. Marked player at (10240,
        // 20480) with direction 1 has dx 10240, dy 21504, giving gap x 2438 and gap y 5120.
        if (dy > dx) {
            gapY = 5120;
            gapX = 5120 * dx / Basketball.abs(dy);
        } else {
            gapX = 5120;
            gapY = 5120 * dy / Basketball.abs(dx);
        }
        int guardX;
        // The x gap is applied toward the centre line: x 10240 becomes 7802.
        if (this.markedPlayer.getX() > 0) {
            guardX = this.markedPlayer.getX() - Basketball.abs(gapX);
        } else {
            guardX = this.markedPlayer.getX() + Basketball.abs(gapX);
        }
        int guardY;
        // The y gap is applied toward the basket the marked player attacks: 20480 with direction 1
        // becomes 25600.
        if (this.markedPlayer.getY() > 0) {
            if (this.markedPlayer.getDirection() == -1) {
                guardY = this.markedPlayer.getY() - Basketball.abs(gapY);
            } else {
                guardY = this.markedPlayer.getY() + Basketball.abs(gapY);
            }
        } else if (this.markedPlayer.getDirection() == -1) {
            guardY = this.markedPlayer.getY() - Basketball.abs(gapY);
        } else {
            guardY = this.markedPlayer.getY() + Basketball.abs(gapY);
        }
        // The guard point's y is kept within 45 units.
        if (guardY > 46080) {
            guardY = 46080;
        } else if (guardY < -46080) {
            guardY = -46080;
        }
        this.target[0] = guardX;
        this.target[1] = guardY;
        // On the human team only slot 4 changes its target, dropping to the rim at (0, -43008) and
        // checking for a block when the carrier is beyond -30 units. Human defenders skip the
        // adjustments below.
        if (this.humanTeam) {
            if (Basketball.match.getBallHolder() != null && !this.onOffense
                    && Basketball.match.getBallHolder().getY() < -30720 && this.courtSlot == 4) {
                this.target[0] = 0;
                this.target[1] = -43008;
                this.checkBlock(Basketball.match.getBallHolder());
            }
            return;
        }
        // With depth 0, an AI defender whose guard point lies in its own attacking half goes back
        // to its kickoff spot.
        if (this.depth == 0 && guardY * this.direction > 0) {
            this.resetToKickoff();
            return;
        }
        // moveTowardPoint replaces the guard point with a point offset from it toward the defended
        // basket.
        this.moveTowardPoint(guardX, guardY);
        if (this.markedPlayer.hasBall) {
            this.tryPressureCarrier(this.markedPlayer);
        }
        // Near the lane, inside 10 units of x and beyond 28 units of y, the defender stands just
        // behind the marked player. Outside it, the defender stays out of the centre strip and
        // matches the marked player's y deep in the corners.
        if (!this.humanTeam) {
            if (this.markedPlayer.getX() > -10240 && this.markedPlayer.getX() < 10240) {
                if (Basketball.abs(this.markedPlayer.getY()) > 28672) {
                    this.target[0] = this.markedPlayer.getX();
                    this.target[1] = this.markedPlayer.getY() + 1000;
                    return;
                }
            } else {
                if (Basketball.abs(guardX) < 10240 && Basketball.abs(this.markedPlayer.getX()) > 10240) {
                    this.target[0] = guardX < 0 ? -10240 : 10240;
                }
                if (Basketball.abs(guardY) > 28672 && Basketball.abs(this.markedPlayer.getY()) > 28672) {
                    this.target[1] = this.markedPlayer.getY();
                }
            }
        }
    }

    // Maps a vector to one of eight headings
    final int getDirectionIndex(int dx, int dy) {
        // 0 is -x, 2 is +y, 4 is +x and 6 is -y, with odd values diagonal. An axis wins when one
        // component is more than twice the other: (10, 3) gives 4 and (3, 3) gives 3, and (0, 0)
        // gives 7.
        int index;
        if (dx > 0) {
            if (dy > 0) {
                if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                    index = 4;
                } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                    index = 2;
                } else {
                    index = 3;
                }
            } else if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                index = 4;
            } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                index = 6;
            } else {
                index = 5;
            }
        } else if (dy > 0) {
            if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                index = 0;
            } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                index = 2;
            } else {
                index = 1;
            }
        } else if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
            index = 0;
        } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
            index = 6;
        } else {
            index = 7;
        }
        return index;
    }

    /**
     * The heading from the point to the basket at -direction is looked up, and its speed vector is
     * used as the offset.
     */
    final void moveTowardPoint(int x, int y) {
        this.getDirectionVector(this.getDirectionIndex(0 - x, 41984 * -this.direction - y), this.directionVector);
        // The offset is 3/8 of the speed vector; straightSpeed 8166 moves the point 3062, about 3
        // units, toward that basket.
        this.target[0] = x + 3 * this.directionVector[0] / 8;
        this.target[1] = y + 3 * this.directionVector[1] / 8;
    }

    /**
     * Clears the other player's underPressure, then presses when within about 9 units and nearer
     * the basket. The result is true whenever that range test passes, whether the player presses
     * or contests.
     */
    final boolean tryPressureCarrier(Player2 other) {
        int dx = Basketball.abs(other.getX() - this.pos[0] >> 10);
        int dy = Basketball.abs(other.getY() - this.pos[1] >> 10);
        int distanceSq = dx * dx + dy * dy;
        other.underPressure = false;
        // A shooter in state 3, 8 or 10 is contested instead of pressed.
        if (distanceSq < 80 && this.courtDistance < other.getCourtDistance()) {
            int otherState = other.getState();
            if (otherState != 3 && otherState != 8 && otherState != 10) {
                if (this.state != 5 || this.state != 6) {
                    other.underPressure = true;
                    this.state = 5;
                }
            } else {
                this.startContest();
            }
            return true;
        }
        return false;
    }

    /**
     * Under 8 units with dunkSkill 5 and distance 3, a roll of 0 to 4 dunks (10) and anything else
     * lays up (8). From 8 units or more the player takes a jump shot (3).
     */
    final int pickShotType(int distance) {
        if (distance < 8) {
            if (this.dunkSkill > distance) {
                if (Basketball.randomInt() % 10 < this.dunkSkill) {
                    return 10;
                }
                return 8;
            }
            return 8;
        }
        return 3;
    }

    /**
     * The make or miss is fixed at release: the shot scores when a 0 to 99 roll beats chance.
     * chance grows with nearby defenders' average heights and with AI handicaps, and falls for a
     * trailing side.
     */
    final boolean decideShot() {
        int roll = Basketball.randomInt() % 100;
        int chance = 0;
        int trailingBonus = 0;
        int scoreDeficit = Basketball.match.getTotalScore(this.markedPlayer.getTeamIndex())
                - Basketball.match.getTotalScore(this.teamIndex);
        // A side trailing by more than 5 points loses 5, 10 or 15 points from chance, which
        // makes its shots easier to score.
        if (scoreDeficit > 15) {
            trailingBonus = 15;
        } else if (scoreDeficit > 10) {
            trailingBonus = 10;
        } else if (scoreDeficit > 5) {
            trailingBonus = 5;
        }
        // Opponents within 5 units on each axis for the human team, or 4 for the AI, count when at
        // least as near the basket.
        int pressure = 0;
        int rangeX = this.humanTeam ? 5 : 4;
        int rangeY = this.humanTeam ? 5 : 4;
        for (int i = 0; i < 5; i++) {
            int dx = Basketball.abs(this.pos[0] - this.opponents[i].getX()) >> 10;
            int dy = Basketball.abs(this.pos[1] - this.opponents[i].getY()) >> 10;
            if (dx <= rangeX && dy <= rangeY && this.opponents[i].getCourtDistance() <= this.courtDistance) {
                pressure += this.opponents[i].getAverageHeight() * (this.humanTeam ? 4 : 4);
            }
        }
        int tileX = Basketball.abs(this.pos[0]) >> 10;
        int tileY = Basketball.abs(this.pos[1]) >> 10;
        // A shot counts as two points only inside the three-point line and within 27 units of the
        // basket. tileX indexes zoneBounds, which reaches 28 units, the widest clampPosition allows.
        int points = zoneBounds[tileX] < tileY && this.basketDistance <= 27 ? 2 : 3;
        // The AI loses 1 skill point on threes and 4 on twos; the human team loses none.
        int handicap = this.humanTeam ? 0 : points == 3 ? 1 : 4;
        switch (this.state) {
            case 3:
                if (points == 3) {
                    chance = this.computeMissChance(this.threePointSkill - 2 - handicap, 22, pressure) - trailingBonus;
                    break;
                }
                chance = this.computeMissChance(this.skill - handicap, 8, pressure) - trailingBonus;
                break;
            case 8:
                // Layups ignore range and pressure: skill 7 with no handicap gives 6, so rolls
                // above 6 score.
                chance = (10 - this.skill - handicap) * 2 - trailingBonus;
                break;
            default:
                break;
        }
        // A human two-pointer with skill 7 and no pressure has chance 18, so rolls 19 to 99 score.
        if (roll > chance) {
            return true;
        }
        return false;
    }

    /**
     * Beyond 30 units the miss chance rises by 80. Each rating point below 10 adds 6.
     */
    final int computeMissChance(int rating, int range, int pressure) {
        return (this.basketDistance > 30 ? 80 : 0) + (10 - rating) * 6 + pressure;
    }

    /**
     * AI willingness to shoot. It counts only opponents strictly nearer the basket within 3 units
     * on each axis, and it never shoots from beyond 30 units.
     */
    final boolean shouldShoot() {
        int roll = Basketball.randomInt() % 100;
        this.updateDistanceToBasket();
        int pressure = 0;
        for (int i = 0; i < 5; i++) {
            int dx = Basketball.abs(this.pos[0] - this.opponents[i].getX()) >> 10;
            int dy = Basketball.abs(this.pos[1] - this.opponents[i].getY()) >> 10;
            if (dx < 4 && dy < 4 && this.courtDistance < this.opponents[i].getCourtDistance()) {
                pressure += this.opponents[i].getAverageHeight() * 4;
            }
        }
        if (this.basketDistance > 30) {
            return false;
        }
        int missChance;
        if (this.basketDistance > 27) {
            missChance = this.computeMissChance(this.threePointSkill - 2, 22, pressure);
        } else if (this.basketDistance > 22) {
            missChance = this.computeMissChance(this.threePointSkill - 2, 22, pressure);
        } else {
            missChance = this.computeMissChance(this.threePointSkill - 2, 22, pressure);
        }
        // Slot 0 needs a roll 20 higher than the others before it shoots.
        if (roll > missChance + (this.courtSlot == 0 ? 20 : 0)) {
            return true;
        }
        return false;
    }

    /**
     * Sets basketDx and basketDy toward an aim point just in front of the rim, shifted 1000 toward
     * the player's side once they are more than 2000 off centre. startPostMove uses this for its
     * slide.
     */
    final void computeTarget() {
        int basketY = 39984;
        int aimX = 0;
        if (this.direction == -1) {
            basketY = -basketY;
        }
        if (this.pos[0] > 2000) {
            aimX = 1000;
        } else if (this.pos[0] < -2000) {
            aimX = -1000;
        }
        this.basketDx = aimX - this.pos[0];
        this.basketDy = basketY - this.pos[1];
        int tileX = this.basketDx >> 10;
        int tileY = this.basketDy >> 10;
        this.basketDistance = Basketball.sqrtApprox(tileX * tileX + tileY * tileY);
    }

    /**
     * Uses the rim on the attacked side: at (0, 20480) with direction 1 the offset is 21 units and
     * the distance 21.
     */
    final void updateDistanceToBasket() {
        this.basketDx = 0 - this.pos[0];
        this.basketDy = this.direction * 41984 - this.pos[1];
        int tileX = this.basketDx >> 10;
        int tileY = this.basketDy >> 10;
        this.basketDistance = Basketball.sqrtApprox(tileX * tileX + tileY * tileY);
    }

    /**
     * Squared units to the rim on the given side. It overwrites basketDx and basketDy as a side
     * effect.
     */
    final int distanceSqTo(int side) {
        this.basketDx = 0 - this.pos[0];
        this.basketDy = side * 41984 - this.pos[1];
        int tileX = this.basketDx >> 10;
        int tileY = this.basketDy >> 10;
        return tileX * tileX + tileY * tileY;
    }

    /**
     * This is a Manhattan distance in units to the attacked basket on offence, or to the defended
     * basket on defence. Other players' checks compare this value to decide who is nearer the
     * basket.
     */
    final int updateCourtDistance() {
        int tileX = Basketball.abs(0 - this.pos[0]) >> 10;
        int tileY;
        if (this.onOffense) {
            tileY = Basketball.abs(this.direction * 41984 - this.pos[1]) >> 10;
        } else {
            tileY = Basketball.abs(-this.direction * 41984 - this.pos[1]) >> 10;
        }
        // Offense with direction 1 at (5120, 30720) gives 5 + 11 = 16.
        this.courtDistance = tileX + tileY;
        return this.courtDistance;
    }

    /**
     * Maps a court slot to a teammate index by skipping this player's own slot: from slot 1, slot
     * 3 maps to index 2. passBall and passToFree apply the reverse mapping.
     */
    final int adjustIndex(int slot) {
        int index = slot;
        if (slot > this.courtSlot) {
            index--;
        }
        return index;
    }

    /**
     * Fills out with the speed vector for a heading; any index outside 0 to 7 leaves out as it
     * was.
     */
    final void getDirectionVector(int headingIndex, int[] out) {
        switch (headingIndex) {
            case 0:
                out[0] = -1 * this.straightSpeed;
                out[1] = 0 * this.straightSpeed;
                return;
            case 1:
                out[0] = -1 * this.diagonalSpeed;
                out[1] = 1 * this.diagonalSpeed;
                return;
            case 2:
                out[0] = 0 * this.straightSpeed;
                out[1] = 1 * this.straightSpeed;
                return;
            case 3:
                out[0] = 1 * this.diagonalSpeed;
                out[1] = 1 * this.diagonalSpeed;
                return;
            case 4:
                out[0] = 1 * this.straightSpeed;
                out[1] = 0 * this.straightSpeed;
                return;
            case 5:
                out[0] = 1 * this.diagonalSpeed;
                out[1] = -1 * this.diagonalSpeed;
                return;
            case 6:
                out[0] = 0 * this.straightSpeed;
                out[1] = -1 * this.straightSpeed;
                return;
            case 7:
                out[0] = -1 * this.diagonalSpeed;
                out[1] = -1 * this.diagonalSpeed;
                break;
            default:
                break;
        }
    }

    /**
     * With preferHeading, it picks the nearest teammate within one heading step of facing,
     * wrapping round 7 and 0. If none qualifies, it picks the nearest of all, and index 0 is the
     * default. Teammates posting up (stepAction 3) are never chosen.
     */
    final Player2 findNearestTeammate(boolean preferHeading, int facing, int x, int y) {
        int bestDistance = 99999;
        int best = 0;
        boolean fallback = true;
        if (preferHeading) {
            for (int i = 0; i < 4; i++) {
                if (this.teammates[i].getStepAction() != 3) {
                    int dx = this.teammates[i].getX() - x >> 10;
                    int dy = this.teammates[i].getY() - y >> 10;
                    int turn;
                    int distanceSq;
                    // A difference of -1 to 1, or beyond ±6 (wrapping round 7 and 0), counts as
                    // within one step.
                    if (((turn = this.getDirectionIndex(dx, dy) - facing) < 2 && turn > -2 || turn > 6 || turn < -6)
                            && (distanceSq = dx * dx + dy * dy) < bestDistance) {
                        best = i;
                        bestDistance = distanceSq;
                        fallback = false;
                    }
                }
            }
        }
        // Only runs when no teammate qualified by heading, so bestDistance is still 99999 here.
        if (fallback) {
            for (int i = 0; i < 4; i++) {
                if (this.teammates[i].getStepAction() != 3) {
                    int dx = this.teammates[i].getX() - x >> 10;
                    int dy = this.teammates[i].getY() - y >> 10;
                    int distanceSq;
                    if ((distanceSq = dx * dx + dy * dy) < bestDistance) {
                        best = i;
                        bestDistance = distanceSq;
                    }
                }
            }
        }
        return this.teammates[best];
    }

    /**
     * A teammate is free when not posting up and either the passer is in its own half or the
     * teammate is in the attacking half.
     */
    final boolean isFreeTeammate(int index) {
        if (this.teammates[index].getStepAction() != 3
                && (this.pos[1] * this.direction < 0 || this.teammates[index].getY() * this.direction > 0)) {
            return true;
        }
        return false;
    }

    final Player2 pickPassTarget() {
        this.passOrder[0] = 0;
        this.passOrder[1] = 1;
        this.passOrder[2] = 2;
        this.passOrder[3] = 3;
        // Sort teammates by skill, best first
        for (int pass = 0; pass < 4; pass++) {
            // Four bubble passes over four entries sort by skill, highest first; ties keep index
            // order.
            for (int i = 0; i < 3; i++) {
                if (this.teammates[this.passOrder[i]].getSkill() < this.teammates[this.passOrder[i + 1]].getSkill()) {
                    int swap = this.passOrder[i];
                    this.passOrder[i] = this.passOrder[i + 1];
                    this.passOrder[i + 1] = swap;
                }
            }
        }
        // Rolls above 60 try the best player, then 31 to 60 the second, and so on. A teammate who
        // is not free passes the choice down, so roll 45 with the second not free goes to the
        // third.
        int roll = Basketball.randomInt() % 100;
        if (roll > 60 && this.isFreeTeammate(this.passOrder[0])) {
            return this.teammates[this.passOrder[0]];
        }
        if (roll > 30 && this.isFreeTeammate(this.passOrder[1])) {
            return this.teammates[this.passOrder[1]];
        }
        if (roll > 10 && this.isFreeTeammate(this.passOrder[2])) {
            return this.teammates[this.passOrder[2]];
        }
        if (roll > 0 && this.isFreeTeammate(this.passOrder[3])) {
            return this.teammates[this.passOrder[3]];
        }
        // A roll of 0, or nobody free, leaves no target, and passTo then makes no pass.
        return null;
    }

    /**
     * Runs at most once per GameScreen2.actionTaken cycle. With shotPoints 3 only a 20% giveaway is
     * possible. With jump 7, rolls 4 to 9 knock the ball out and a roll of 3 tips it away. In play
     * state 9 the threshold is capped at 8, so a roll of 8 or 9 always knocks it out.
     */
    final boolean tryBlockOrTip() {
        int roll = Basketball.randomInt() % 10;
        if (GameScreen2.actionTaken) {
            return false;
        }
        // The flag is set before the outcome, so a failed try still uses up the cycle.
        GameScreen2.actionTaken = true;
        if (Basketball.match.getShotPoints() == 3 && roll < 2) {
            this.tipBall();
            return true;
        }
        if (Basketball.match.getShotPoints() == 3) {
            return false;
        }
        if (Basketball.match.getPhase() == 9) {
            int threshold = 10 - this.jump;
            if (threshold > 8) {
                threshold = 8;
            }
            if (roll + 1 > threshold) {
                this.blockBall();
                return true;
            }
            return false;
        }
        if (roll > 10 - this.jump) {
            this.blockBall();
            return true;
        }
        if (roll > 10 - this.jump - 1) {
            this.tipBall();
            return true;
        }
        return false;
    }

    /**
     * Contact needs an opponent, neither team inbounding, next positions within 3 units on both
     * axes, and the other player roughly ahead of targetHeading. contactPlayer is recorded even
     * when there is no contact.
     */
    final boolean checkContact(Player2 other) {
        int ownX = this.nextPos[0];
        int otherX = other.getNextX();
        this.contactPlayer = other;
        if (other.getTeamIndex() != this.teamIndex && !Basketball.match.isInbounding(this.teamIndex)
                && !Basketball.match.isInbounding(other.getTeamIndex())) {
            if (ownX + 3072 >= otherX && ownX - 3072 <= otherX) {
                int ownY = this.nextPos[1];
                int otherY = other.getNextY();
                int turn;
                if (ownY + 3072 >= otherY && ownY - 3072 <= otherY
                        && ((turn = this.getDirectionIndex(otherX - ownX, otherY - ownY) - this.targetHeading) < 2 && turn > -2
                                || turn >= 6 || turn <= -6)) {
                    this.handleContact(other);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    final boolean tryCatchBall() {
        // Catching is allowed in phases 0, 2, 5, 6 and 8, and not while passing, shooting, laying
        // up or sliding.
        int playState = Basketball.match.getPhase();
        if (playState != 0 && playState != 6 && playState != 5
                && playState != 2 && playState != 8 || this.state == 9 || this.state == 10 || this.state == 8
                || this.state == 3) {
            return false;
        }
        // Phase 5 lets only slot 1 of the inbounding offense catch.
        if (playState == 5 && (this.courtSlot != 1 || !Basketball.match.isInbounding(this.teamIndex) || !this.onOffense)) {
            return false;
        }
        if (playState == 6 && !this.awaitingPass) {
            return false;
        }
        int ballX = Basketball.match.getTargetX();
        int ballY = Basketball.match.getTargetY();
        int ballZ = Basketball.match.getBallZ();
        // The catch box is 3.5 units on each axis around the match target point.
        if (this.pos[0] + 3072 > ballX - 512 && this.pos[0] - 3072 < ballX + 512 && this.pos[1] + 3072 > ballY - 512
                && this.pos[1] - 3072 < ballY + 512) {
            // A contesting player (state 16) with vertical reach up to 90 units gets a block or
            // tip attempt on a rising ball instead of a catch.
            if (this.state == 16) {
                if (this.pos[2] + 92160 > ballZ - 512 && Basketball.match.getBallVelZ() > 0) {
                    this.tryBlockOrTip();
                }
            } else if (this.pos[2] + 28672 > ballZ - 512 && this.pos[2] - 28672 < ballZ - 512) {
                // Catching starts the 12-tick assist window for lastPasser.
                this.assistTimer = 12;
                this.catchBall();
                return true;
            }
        }
        return false;
    }

    /**
     * Limits are about 24 by 47 units, widened to 28 by 50 for an inbounding team. Height is kept
     * at 0 or above.
     */
    final void clampPosition() {
        int limitX = 24600;
        int limitY = 48128;
        if (Basketball.match.isInbounding(this.teamIndex)) {
            limitX = 28672;
            limitY = 51200;
        }
        if (this.pos[2] < 0) {
            this.pos[2] = 0;
        }
        if (Basketball.abs(this.pos[0]) > limitX) {
            if (this.pos[0] > 0) {
                this.pos[0] = limitX;
            } else {
                this.pos[0] = -limitX;
            }
        }
        if (Basketball.abs(this.pos[1]) > limitY) {
            if (this.pos[1] > 0) {
                this.pos[1] = limitY;
            } else {
                this.pos[1] = -limitY;
            }
        }
        // Keep the ball carrier in the attacking half
        if (!GameScreen2.inBackcourt && this.hasBall && Basketball.match.getBallHolder() != null) {
            int side = Basketball.match.getTeamDirection(GameScreen2.attackTeam);
            if (!Basketball.match.isInbounding(GameScreen2.homeTeam) && !Basketball.match.isInbounding(GameScreen2.awayTeam)) {
                if (side == 1 && this.pos[1] < 0) {
                    // The carrier is put back one fixed-point step (1/1024 unit) on the attacking
                    // side of centre; this is skipped while either team inbounds.
                    this.pos[1] = 1;
                    return;
                }
                if (side == -1 && this.pos[1] > 0) {
                    this.pos[1] = -1;
                }
            }
        }
    }

    /**
     * Rolls of 7 to 9, 30%, let the other player try a steal. The result is true whenever the try
     * starts, even if the steal fails.
     */
    final boolean rollSteal(Player2 other) {
        if (Basketball.abs(Basketball.randomInt() % 10) > 6) {
            other.trySteal();
            return true;
        }
        return false;
    }

    /**
     * Responds to an action input: the carrier shoots, and others grab in phases 0, 1 and 7. It
     * reports false only for a free player outside those phases.
     */
    final boolean tryAction() {
        int playState = Basketball.match.getPhase();
        if (!this.busy && !this.isInSpecialAction()) {
            if (this.hasBall) {
                this.triggerAction();
            } else {
                if (playState != 1 && playState != 0 && playState != 7) {
                    return false;
                }
                // In phase 1 a player not chasing hands the grab to any chasing teammate.
                if (playState == 1 && !this.chasesBall) {
                    for (int i = 0; i < 4; i++) {
                        if (this.teammates[i].chasesBall) {
                            this.teammates[i].tryGrab();
                        }
                    }
                } else {
                    this.tryGrab();
                }
            }
            return true;
        }
        // A busy or special-action player reports true, so the input counts as used.
        return true;
    }

    /**
     * With force the busy and special-play checks are skipped. Without a covering teammate,
     * receiver stays -999, and passTo picks the nearest teammate in the heading.
     */
    final void passBall(boolean force) {
        if (!force) {
            if (this.busy) {
                return;
            }
            if (this.isInSpecialAction() && this.stepAction != 7) {
                return;
            }
        }
        if (this.hasBall) {
            int receiver = -999;
            for (int i = 0; i < 4; i++) {
                if (this.teammates[i].isCovering()) {
                    // The covering receiver's defender is slowed for 2000 elapsed units to free
                    // the pass.
                    this.teammates[i].slowMarkedPlayer();
                    // Teammate index i at or above this player's slot is court slot i + 1.
                    if (i >= this.courtSlot) {
                        receiver = i + 1;
                    } else {
                        receiver = i;
                    }
                    break;
                }
            }
            this.passTo(receiver);
        }
    }

    /**
     * Same as passBall without force.
     */
    final void passBallNow() {
        if (this.busy) {
            return;
        }
        if (this.isInSpecialAction() && this.stepAction != 7) {
            return;
        }
        if (this.hasBall) {
            int receiver = -999;
            for (int i = 0; i < 4; i++) {
                if (this.teammates[i].isCovering()) {
                    this.teammates[i].slowMarkedPlayer();
                    if (i >= this.courtSlot) {
                        receiver = i + 1;
                    } else {
                        receiver = i;
                    }
                    break;
                }
            }
            this.passTo(receiver);
        }
    }

    /**
     * Acts only when the defender's sprite shows its flag. The defender tries a steal, its marker
     * is cleared, and the carrier tries to break free.
     */
    final void tryBeatFlaggedDefender(boolean flag) {
        if (this.markedPlayer != null && this.onOffense) {
            if (this.markedPlayer.sprite.flagShown) {
                if (this.markedPlayer.sprite.flagShown) {
                    this.markedPlayer.trySteal();
                }
                this.markedPlayer.sprite.setMarker(-99);
                this.tryBreakFree();
            }
        }
    }

    /**
     * On an AI team the carrier passes to this player's court slot. This player then claims
     * covering.
     */
    final void breakPlay() {
        if (!this.humanTeam) {
            for (int i = 0; i < 4; i++) {
                if (this.teammates[i].hasBall) {
                    this.teammates[i].passTo(this.courtSlot);
                }
            }
        }
        this.setCovering(true);
    }

    /**
     * Making one player the receiver clears the flag on all nine others; their recursive calls
     * pass false, so they stop there.
     */
    final void setAwaitingPass(boolean awaitingPass, Player2 passer) {
        this.awaitingPass = awaitingPass;
        if (this.awaitingPass) {
            this.lastPasser = passer;
            for (int i = 0; i < 4; i++) {
                this.teammates[i].setAwaitingPass(false, null);
            }
            for (int i = 0; i < 5; i++) {
                this.opponents[i].setAwaitingPass(false, null);
            }
        }
    }

    /**
     * The ball leaves on frame 1 of the state 9 animation, through handleFrameEvent and throwBall.
     */
    final void startPassTo() {
        this.passTarget.setAwaitingPass(true, this);
        this.state = 9;
        this.frameIndex = 0;
        this.busy = true;
        this.moveToward(this.passTarget.getX(), this.passTarget.getY(), true, true);
    }

    final void throwBall() {
        if (!this.hasBall) {
            return;
        }
        int dx = this.passTarget.getX() - this.pos[0];
        int dy = this.passTarget.getY() - this.pos[1];
        int tileX = dx >> 10;
        int tileY = dy >> 10;
        // A 21-unit pass takes 2 + 21 / 7 = 5 ticks, so each tick carries a fifth of the offset,
        // scaled by 8.
        int flightTicks = 2 + Basketball.sqrtApprox(tileX * tileX + tileY * tileY) / 7;
        int startX = this.pos[0];
        int startY = this.pos[1];
        int velocityX = dx / flightTicks * 8;
        int velocityY = dy / flightTicks * 8;
        Basketball.match.setBallVel(velocityX, velocityY, 0);
        // The pass starts 20 units up at the passer's feet position.
        Basketball.match.setBallPos(startX, startY, 20480);
        Basketball.match.setBallHolder(null);
        // Phase 6 lets tryCatchBall accept only the awaited receiver.
        Basketball.match.setPhase(6);
        this.hasBall = false;
        this.moveToward(this.passTarget.getX(), this.passTarget.getY(), true, true);
    }

    final void triggerAction() {
        if (this.busy) {
            return;
        }
        this.startShot();
    }

    /**
     * -99 picks by skill and roll, -999 picks the nearest teammate in the current heading, and any
     * other value is a court slot.
     */
    final void passTo(int slot) {
        if (this.busy) {
            return;
        }
        if (!this.hasBall) {
            return;
        }
        // No pass is made while more than 1000 off the floor.
        if (this.pos[2] > 1000) {
            return;
        }
        if (slot == -99) {
            this.passTarget = this.pickPassTarget();
            if (this.passTarget == null) {
                return;
            }
        } else if (slot == -999) {
            this.passTarget = this.findNearestTeammate(true, this.heading, this.pos[0], this.pos[1]);
        } else {
            int index = this.adjustIndex(slot);
            this.passTarget = this.teammates[index];
            // A carrier in the attacking half cannot pass to a teammate back across centre.
            if (this.pos[1] * this.direction > 0 && this.passTarget.getY() * this.direction < 0) {
                return;
            }
        }
        this.startPassTo();
    }

    /**
     * Fails at once when busy, when the carrier's team inbounds, or beyond about 9 units.
     * Otherwise the steal animation plays whatever the roll.
     */
    final boolean trySteal() {
        if (!this.busy && !Basketball.match.isInbounding(this.markedPlayer.getTeamIndex())) {
            Player2 carrier = Basketball.match.getBallHolder();
            if (carrier == null) {
                return false;
            }
            int dx = Basketball.abs(carrier.getX() - this.pos[0] >> 10);
            int dy = Basketball.abs(carrier.getY() - this.pos[1] >> 10);
            if (dx * dx + dy * dy > 80) {
                return false;
            }
            int roll = Basketball.randomInt() % 10;
            int carrierHeight = carrier.getHeight();
            // Defender average height 5 against carrier height 6 gives 7.
            int threshold = 6 - this.getAverageHeight() + carrierHeight;
            this.target[0] = this.pos[0];
            this.target[1] = this.pos[1];
            this.state = 13;
            this.frameIndex = 0;
            this.busy = true;
            // Steals in the defender's own half add 2, and a carrier within 20 units of its basket
            // lowers the bar by 2. With a result of 7, only rolls 8 and 9 steal.
            int adjusted = threshold + (carrier.getY() * this.direction > 0 ? 0 : 2);
            if (roll > adjusted + (carrier.getCourtDistance() < 20 ? -2 : 0)) {
                Basketball.match.addTurnovers(this.markedPlayer.getTeamIndex(), 1);
                Basketball.match.setBallStolen(this.markedPlayer.getTeamIndex(), true);
                // Steal messages are shown only when Basketball.language is 0; the steal counts
                // either way.
                if (Basketball.language == 0) {
                    this.stealArgs[0] = this.getDisplayName();
                    switch (Basketball.randomInt() & 1) {
                        case 0:
                            Basketball.match.showMessage(Widget.formatString(Basketball.strings.getString(1125), 1, this.stealArgs, 0, null));
                            break;
                        default:
                            Basketball.match.showMessage(Widget.formatString(Basketball.strings.getString(1124), 1, this.stealArgs, 0, null));
                            break;
                    }
                }
                // catchBall switches to the catch state, so busy is set again to keep the
                // stealer's action running.
                Basketball.match.pendingCue = 3;
                this.steals++;
                this.catchBall();
                this.busy = true;
            } else {
                // A failed steal stuns the defender for as many ticks as the carrier's height.
                this.setReactionTimer(carrierHeight);
            }
            return true;
        }
        return false;
    }

    /**
     * Freezes the player in place and jumps into state 16, where tryCatchBall becomes a block
     * attempt.
     */
    final void startContest() {
        if (this.busy) {
            return;
        }
        this.target[0] = this.pos[0];
        this.target[1] = this.pos[1];
        this.state = 16;
        this.frameIndex = 0;
        this.busy = true;
        this.setJumpSpeed();
    }

    public static final void updateTime() {
        currentTime = System.currentTimeMillis();
    }

    /**
     * A side may grab only after its lockout time, checked against currentTime from the last
     * updateTime.
     */
    public final boolean canActNow() {
        if (this.humanTeam) {
            if (humanGrabTime < currentTime) {
                return true;
            }
            return false;
        }
        if (cpuGrabTime < currentTime) {
            return true;
        }
        return false;
    }

    /**
     * Starts a grab jump if within about 9 units of the match target point, or from anywhere for
     * the user player.
     */
    final void tryGrab() {
        if (this.busy) {
            return;
        }
        if (!this.canActNow()) {
            return;
        }
        int ballX = Basketball.match.getTargetX();
        int ballY = Basketball.match.getTargetY();
        int dx = Basketball.abs(this.pos[0] - ballX >> 10);
        int dy = Basketball.abs(this.pos[1] - ballY >> 10);
        if (dx * dx + dy * dy < 80 || this.userControlled) {
            this.target[0] = this.pos[0];
            this.target[1] = this.pos[1];
            this.state = 7;
            this.frameIndex = 0;
            this.busy = true;
            // The 250 ms lockout is per side, so one side's grab does not delay the other.
            if (this.humanTeam) {
                humanGrabTime = System.currentTimeMillis() + 250L;
            } else {
                cpuGrabTime = System.currentTimeMillis() + 250L;
            }
            this.setJumpSpeed();
        }
    }

    /**
     * Contact against the carrier. An AI carrier breaks free when the roll beats 6 - height + the
     * contact's average height; a user carrier always breaks free. While the match cooldown
     * runs, AI carriers get no new contact result.
     */
    final void tryBreakFree() {
        if (!this.hasBall) {
            return;
        }
        int roll = Basketball.randomInt() % 10;
        // With no contact player, the contact height counts as 0: height 6 gives 0 and rolls above
        // 0 break free.
        int contactHeight = this.contactPlayer != null ? this.contactPlayer.getAverageHeight() : 0;
        int threshold = 6 - this.height + contactHeight;
        this.state = 12;
        this.frameIndex = 0;
        Player2 victim = this.contactPlayer != null ? this.contactPlayer : this.markedPlayer;
        // The break animation has already started, but an AI carrier gets no result during the
        // cooldown.
        if (!this.humanTeam && Basketball.match.cooldown > 0) {
            return;
        }
        if (!this.userControlled) {
            Basketball.match.cooldown = 600;
        }
        // Success faces the basket and drives if already in the attacking half. The user player
        // also clears the victim's marker.
        if (roll > threshold && !this.userControlled || this.userControlled) {
            this.busy = true;
            this.contacted = false;
            this.faceBasket = true;
            this.turnToBasket();
            if (this.pos[1] * this.direction > 0) {
                this.headForBasket();
            }
            if (this.userControlled) {
                victim.showMarker(-99, 0);
                return;
            }
        } else {
            // Failure goes back to holding, and the defender's frame is set to 6.
            this.busy = false;
            this.state = 4;
            this.frameIndex = 0;
            this.faceBasket = false;
            victim.setFrame(6);
        }
    }

    /**
     * Chooses the shot from distance, freezes the player in place, announces it, sets jump or
     * slide speed, and turns toward the rim.
     */
    final void startShot() {
        this.updateDistanceToBasket();
        // updateDistanceToBasket runs first because pickShotType and shootBall read
        // basketDistance.
        this.state = this.pickShotType(this.basketDistance);
        this.target[0] = this.pos[0];
        this.nextPos[0] = this.pos[0];
        this.target[1] = this.pos[1];
        this.nextPos[1] = this.pos[1];
        // One of four message variants; dunks and layups use all four, while jump shots share the
        // last message for variants 2 and 3.
        int variant = Basketball.randomInt() & 3;
        String message;
        switch (this.state) {
            case 3:
                if (Basketball.language == 0) {
                    this.shotArgs[0] = this.getDisplayName();
                    switch (variant) {
                        case 0:
                            message = Widget.formatString(Basketball.strings.getString(1135), 1, this.shotArgs, 0, null);
                            break;
                        case 1:
                            message = Widget.formatString(Basketball.strings.getString(1136), 1, this.shotArgs, 0, null);
                            break;
                        default:
                            message = Widget.formatString(Basketball.strings.getString(1137), 1, this.shotArgs, 0, null);
                            break;
                    }
                    Basketball.match.showMessage(message);
                }
                this.setJumpSpeed();
                break;
            case 8:
                if (Basketball.language == 0) {
                    this.shotArgs[0] = this.firstName;
                    this.shotArgs[1] = this.lastName;
                    switch (variant) {
                        case 0:
                            message = Widget.formatString(Basketball.strings.getString(1131), 2, this.shotArgs, 0, null);
                            break;
                        case 1:
                            message = Widget.formatString(Basketball.strings.getString(1132), 2, this.shotArgs, 0, null);
                            break;
                        case 2:
                            message = Widget.formatString(Basketball.strings.getString(1133), 2, this.shotArgs, 0, null);
                            break;
                        default:
                            message = Widget.formatString(Basketball.strings.getString(1134), 2, this.shotArgs, 0, null);
                            break;
                    }
                    Basketball.match.showMessage(message);
                }
                // The layup keeps two thirds of the run speed, and update leaves velocity alone in
                // state 8.
                this.getDirectionVector(this.targetHeading, this.velocity);
                this.velocity[0] = 2 * this.velocity[0] / 3;
                this.velocity[1] = 2 * this.velocity[1] / 3;
                this.setJumpSpeed();
                break;
            case 10:
                if (Basketball.language == 0) {
                    this.shotArgs[0] = this.getDisplayName();
                    switch (variant) {
                        case 0:
                            message = Widget.formatString(Basketball.strings.getString(1127), 1, this.shotArgs, 0, null);
                            break;
                        case 1:
                            message = Widget.formatString(Basketball.strings.getString(1128), 1, this.shotArgs, 0, null);
                            break;
                        case 2:
                            message = Widget.formatString(Basketball.strings.getString(1129), 1, this.shotArgs, 0, null);
                            break;
                        default:
                            message = Widget.formatString(Basketball.strings.getString(1130), 1, this.shotArgs, 0, null);
                            break;
                    }
                    Basketball.match.showMessage(message);
                }
                // The dunk approach slides toward the rim; startDunk follows at frame 5.
                this.startPostMove();
                break;
            default:
                break;
        }
        // The forced turn overrides any heading lock.
        this.moveToward(0, 41984 * this.direction, true, true);
        this.busy = true;
        this.frameIndex = 0;
    }

    /**
     * Called on frame 2 of a jump shot. At 20 units, flight takes 9 + 5 = 14 ticks. The release
     * height adds 4000 and the frame's draw offset. The result is decided now, before the ball
     * flies, and passed to the match through setShotGoesIn.
     */
    final void shootBall() {
        if (!this.hasBall) {
            return;
        }
        // Uses basketDistance from startShot, so it reflects the spot where the shot began.
        int flightTicks = 9 + this.basketDistance / 4;
        int startX = this.pos[0];
        int startY = this.pos[1];
        int startZ = this.pos[2] + 4000 + (this.handY << 10);
        int velocityX = this.basketDx / flightTicks * 8;
        int velocityY = this.basketDy / flightTicks * 8;
        // With 14 ticks, -714 * 8 = -5712 plus 84000 gives an upward speed of 78288.
        int velocityZ = -10000 / flightTicks * 8 + 12000 * flightTicks / 2;
        boolean scores = this.decideShot();
        Basketball.match.setBallVel(velocityX, velocityY, velocityZ);
        Basketball.match.setBallPos(startX, startY, startZ);
        Basketball.match.setBallHolder(null);
        Basketball.match.setPhase(2);
        Basketball.match.setShotGoesIn(scores);
        // Shots from beyond 22 units are highlighted.
        Basketball.match.setHighlightShot(this.basketDistance > 22);
        int tileX = Basketball.abs(startX) >> 10;
        int tileY = Basketball.abs(startY) >> 10;
        // The points are recomputed from the release spot, the same way decideShot computes them.
        int points = zoneBounds[tileX] < tileY && this.basketDistance <= 27 ? 2 : 3;
        // A made shot within 12 ticks of catching a pass credits the passer through addAssist,
        // which increments assists.
        if (scores && this.assistTimer > 0 && this.lastPasser != null) {
            this.lastPasser.addAssist();
        }
        if (points >= 3) {
            Basketball.match.setShotPoints(3);
            this.threePointAttempts++;
        } else {
            Basketball.match.setShotPoints(2);
            this.twoPointAttempts++;
        }
        // The ball is gone, so a later visit to frame 2 returns early.
        this.hasBall = false;
    }

    final void addAssist() {
        this.assists++;
    }

    final void addTurnover() {
        this.turnovers++;
    }

    /**
     * Launches the state 10 slide: horizontal speed covers the offset to computeTarget's aim point
     * in about 5 ticks, with a fixed upward speed. The slide directions and heading lock are then
     * recorded for applyVelocity.
     */
    final void startPostMove() {
        this.moveToward(0, 41984 * this.direction, true, true);
        this.computeTarget();
        // An offset of 10240 gives 10240 / 5 * 8 = 16384.
        int velocityX = this.basketDx / 5 * 8;
        int velocityY = this.basketDy / 5 * 8;
        int velocityZ = 9824 + 27500;
        this.velocity[0] = velocityX;
        this.velocity[1] = velocityY;
        this.velocity[2] = velocityZ;
        // slideDirY is +1 when y must grow to reach the rim line and -1 past it.
        if (this.pos[1] < 0) {
            if (this.pos[1] > -41984) {
                this.slideDirY = 1;
            } else {
                this.slideDirY = -1;
            }
        } else if (this.pos[1] < 41984) {
            this.slideDirY = 1;
        } else {
            this.slideDirY = -1;
        }
        if (this.pos[0] < 0) {
            this.slideDirX = 1;
        } else {
            this.slideDirX = -1;
        }
        // Locked so AI setInput calls cannot turn the player mid-slide.
        this.headingLocked = true;
    }

    /**
     * Takes the ball at the match target point and announces it, cascading offense and defense
     * through setHasBall.
     */
    final void catchBall() {
        int ballX = Basketball.match.getTargetX();
        int ballY = Basketball.match.getTargetY();
        this.state = 11;
        this.frameIndex = 0;
        this.moveToward(ballX, ballY, true, true);
        Basketball.match.setBallHolder(this);
        this.setHasBall(true);
    }

    /**
     * The dunk counts as an attempt before the result is known. The ball is placed at the rim, 400
     * units up, and phase 4 is set.
     */
    final void startDunk() {
        if (!this.hasBall) {
            return;
        }
        this.headingLocked = false;
        this.moveToward(0, this.direction * 41984, true, true);
        this.state = 15;
        this.dunkFinished = false;
        this.frameIndex = 0;
        this.busy = true;
        this.twoPointAttempts++;
        // A small upward speed keeps the z update running without a real jump.
        this.velocity[2] = 1;
        Basketball.match.setShotPoints(2);
        Basketball.match.setBallHolder(null);
        Basketball.match.setPhase(4);
        Basketball.match.setBallPos(0, this.direction * 41984, 409600);
        Basketball.match.setHighlightShot(true);
        this.hasBall = false;
        GameScreen2.playSfx((byte) 2, false);
    }

    /**
     * Like shootBall but aims at a rim height of 72704 and always counts 2 points without
     * highlight.
     */
    final void releaseLayup() {
        if (!this.hasBall) {
            return;
        }
        this.updateDistanceToBasket();
        // At 4 units this is 8 + 1 = 9 ticks.
        int flightTicks = 8 + this.basketDistance / 4;
        int startX = this.pos[0];
        int startY = this.pos[1];
        int startZ = this.pos[2] + (this.handY << 10);
        int velocityX = this.basketDx / flightTicks * 8;
        int velocityY = this.basketDy / flightTicks * 8;
        // The vertical speed covers the rise to 72704 plus the 12000 per tick gravity drop over
        // half the flight.
        int velocityZ = (72704 - startZ) / flightTicks * 8 + 12000 * flightTicks / 2;
        boolean scores = this.decideShot();
        Basketball.match.setShotPoints(2);
        Basketball.match.setBallVel(velocityX, velocityY, velocityZ);
        Basketball.match.setBallPos(startX, startY, startZ);
        Basketball.match.setBallHolder(null);
        Basketball.match.setPhase(2);
        Basketball.match.setShotGoesIn(scores);
        Basketball.match.setHighlightShot(false);
        this.twoPointAttempts++;
        this.hasBall = false;
    }

    /**
     * The kickoff spot is on the side opposite the attacked basket.
     */
    final void resetToKickoff() {
        this.target[0] = startPositionsTable[this.courtSlot][0] << 10;
        this.target[1] = -this.direction * startPositionsTable[this.courtSlot][1] << 10;
    }

    /**
     * Only headings change; target, velocity and state are left as they are. With faceTarget
     * false, the current heading is passed as targetHeading, which decides the direction of
     * movement.
     */
    final void moveToward(int x, int y, boolean force, boolean faceTarget) {
        int headingIndex = this.getDirectionIndex(x - this.pos[0], y - this.pos[1]);
        if (faceTarget) {
            this.setInput(headingIndex, headingIndex, force);
            return;
        }
        this.setInput(headingIndex, this.heading, force);
    }

    /**
     * Jump 6 gives 23000.
     */
    final void setJumpSpeed() {
        this.velocity[2] = 20000 + this.jump * 500;
    }

    /**
     * Reverses the ball horizontally, halves its vertical speed and makes it loose (phase 1),
     * which updateMove treats as a chase.
     */
    final void blockBall() {
        Basketball.match.setShotGoesIn(false);
        Basketball.match.setBallVel(-Basketball.match.getBallVelX(), -Basketball.match.getBallVelY(),
                Basketball.match.getBallVelZ() / 2);
        Basketball.match.setLastToucher(this);
        // Makes the ball loose, so updateMove sends chasers after it.
        Basketball.match.setPhase(1);
        String message = null;
        int variant = Basketball.randomInt() & 3;
        if (Basketball.language == 0) {
            this.blockArgs[0] = this.getDisplayName();
            switch (variant) {
                case 0:
                    message = Widget.formatString(Basketball.strings.getString(1138), 1, this.blockArgs, 0, null);
                    break;
                case 1:
                    message = Widget.formatString(Basketball.strings.getString(1139), 1, this.blockArgs, 0, null);
                    break;
                case 2:
                    message = Widget.formatString(Basketball.strings.getString(1140), 1, this.blockArgs, 0, null);
                    break;
                default:
                    message = Widget.formatString(Basketball.strings.getString(1141), 1, this.blockArgs, 0, null);
                    break;
            }
        }
        Basketball.match.pendingCue = 8;
        if (message != null) {
            Basketball.match.showMessage(message);
        }
        this.blocks++;
    }

    /**
     * Halves the ball's horizontal velocity, keeps its vertical speed, and also credits a
     * block.
     */
    final void tipBall() {
        Basketball.match.setShotGoesIn(false);
        Basketball.match.setBallVel(Basketball.match.getBallVelX() / 2, Basketball.match.getBallVelY() / 2,
                Basketball.match.getBallVelZ());
        Basketball.match.setPhase(1);
        Basketball.match.setLastToucher(this);
        String message = null;
        if (Basketball.language == 0) {
            this.tipArgs[0] = this.getDisplayName();
            switch (Basketball.randomInt() & 1) {
                case 0:
                    message = Widget.formatString(Basketball.strings.getString(1142), 1, this.tipArgs, 0, null);
                    break;
                default:
                    message = Widget.formatString(Basketball.strings.getString(1143), 1, this.tipArgs, 0, null);
                    break;
            }
        }
        Basketball.match.pendingCue = 7;
        if (message != null) {
            Basketball.match.showMessage(message);
        }
        this.blocks++;
    }

    /**
     * Snaps all three headings to the attacked rim.
     */
    final void turnToBasket() {
        this.basketHeading = this.getDirectionIndex(0 - this.pos[0], 41984 * this.direction - this.pos[1]);
        this.targetHeading = this.basketHeading;
        this.heading = this.basketHeading;
    }

    /**
     * Cancels this tick's move. A contact player with average height 5 stuns for 10 ticks.
     */
    final void stopOnContact() {
        this.nextPos[0] = this.pos[0];
        this.nextPos[1] = this.pos[1];
        this.nextPos[2] = this.pos[2];
        this.reactionTimer = this.contactPlayer != null ? this.contactPlayer.getAverageHeight() * 2 : 0;
    }

    /**
     * Contact is ignored while shooting, laying up, sliding, contesting, grabbing or breaking
     * free.
     */
    final void handleContact(Player2 other) {
        if (this.state != 10 && this.state != 8 && this.state != 16 && this.state != 7 && this.state != 3
                && this.state != 12) {
            this.contacted = true;
            if (this.hasBall) {
                // An AI carrier not yet stunned passes if slot 0, or else tries to break free.
                if (!this.userControlled && this.reactionTimer == 0) {
                    if (this.courtSlot == 0) {
                        this.passTo(-99);
                        return;
                    }
                    this.tryBreakFree();
                    return;
                }
                // A user or stunned carrier risks a 30% steal try, and otherwise stops.
                if (!this.rollSteal(other)) {
                    this.stopOnContact();
                    return;
                }
            } else if (this.onOffense) {
                // A post-up stops the defender; other attackers shift their target 5000 toward
                // centre.
                if (this.stepAction == 3) {
                    other.stopOnContact();
                    return;
                }
                this.nudgeTarget();
            }
        }
    }

    /**
     * Reports true only when a covering teammate received the pass. The fallback to pickPassTarget
     * reports false even when it passes.
     */
    final boolean passToFree() {
        for (int i = 0; i < 4; i++) {
            if (this.teammates[i].isCovering()) {
                int slot;
                if (i >= this.courtSlot) {
                    slot = i + 1;
                } else {
                    slot = i;
                }
                this.passTo(slot);
                return true;
            }
        }
        this.passTo(-99);
        return false;
    }

    /**
     * A target at x 0 moves to +5000.
     */
    final void nudgeTarget() {
        this.target[0] = this.target[0] > 0 ? this.target[0] - 5000 : this.target[0] + 5000;
        this.target[1] = this.target[1];
    }

    /**
     * Slot 3 helps at x -4000 and slot 4 at +4000, 38 units toward the defended basket.
     */
    final void setHelpTarget() {
        this.target[0] = this.courtSlot == 3 ? -4000 : 4000;
        this.target[1] = -this.direction * 38 << 10;
    }

    /**
     * Clearing atTarget keeps the current step from completing until the drive ends.
     */
    final void headForBasket() {
        this.atTarget = false;
        this.target[0] = 0;
        this.target[1] = 41984 * this.direction;
    }

    final void slowMarkedPlayer() {
        this.markedPlayer.startSlowdown();
    }

    /**
     * The timer counts down in elapsed units inside applyVelocity.
     */
    final void startSlowdown() {
        this.slowed = true;
        this.slowTimer = 2000;
    }

    /**
     * Writes 8 stat bytes, 11 booleans and 37 ints, 167 bytes in all, which is the size handed to
     * RecordStoreBuffer. Ratings, names, links and timers such as slowTimer are not saved, so
     * setAttributes must run before loadState.
     */
    final boolean saveState() {
        try {
            // Any field added here needs a matching read in loadState in the same position and a
            // new size in both methods.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(167);
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(this.twoPointAttempts);
            out.write(this.threePointAttempts);
            out.write(this.twoPointMade);
            out.write(this.threePointMade);
            out.write(this.steals);
            out.write(this.assists);
            out.write(this.turnovers);
            out.write(this.blocks);
            out.writeBoolean(this.userControlled);
            out.writeBoolean(this.humanTeam);
            out.writeBoolean(this.busy);
            out.writeBoolean(this.hasBall);
            out.writeBoolean(this.onOffense);
            out.writeBoolean(this.headingLocked);
            out.writeBoolean(this.awaitingPass);
            out.writeBoolean(this.atTarget);
            out.writeBoolean(this.covering);
            out.writeBoolean(this.chasesBall);
            out.writeBoolean(this.contacted);
            out.writeInt(this.courtSlot);
            out.writeInt(this.depth);
            out.writeInt(this.playSet);
            out.writeInt(this.playStep);
            out.writeInt(this.loadedStep);
            out.writeInt(this.waitTicks);
            out.writeInt(this.stepAction);
            out.writeInt(this.stepTarget);
            out.writeInt(this.basketDistance);
            out.writeInt(this.basketDx);
            out.writeInt(this.basketDy);
            out.writeInt(this.direction);
            out.writeInt(this.courtDistance);
            out.writeInt(this.handX);
            out.writeInt(this.handY);
            out.writeInt(this.frameId);
            out.writeInt(this.frameIndex);
            out.writeInt(this.state);
            out.writeInt(this.headingTimer);
            out.writeInt(this.reactionTimer);
            out.writeInt(this.basketHeading);
            out.writeInt(this.targetHeading);
            out.writeInt(this.heading);
            out.writeInt(this.straightSpeed);
            out.writeInt(this.diagonalSpeed);
            out.writeInt(this.arriveRadius);
            out.writeInt(this.nextPos[0]);
            out.writeInt(this.nextPos[1]);
            out.writeInt(this.nextPos[2]);
            out.writeInt(this.pos[0]);
            out.writeInt(this.pos[1]);
            out.writeInt(this.pos[2]);
            out.writeInt(this.velocity[0]);
            out.writeInt(this.velocity[1]);
            out.writeInt(this.velocity[2]);
            out.writeInt(this.target[0]);
            out.writeInt(this.target[1]);
            // write(int) keeps only the low 8 bits of each stat byte.
            RecordStoreBuffer.write(bytes.toByteArray(), 167);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads fields in exactly saveState's order. An exception returns false and leaves the fields
     * read so far changed.
     */
    final boolean loadState() {
        try {
            byte[] data = new byte[167];
            RecordStoreBuffer.read(data, 167);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // read returns 0 to 255, so the byte cast turns values above 127 negative.
            this.twoPointAttempts = (byte) in.read();
            this.threePointAttempts = (byte) in.read();
            this.twoPointMade = (byte) in.read();
            this.threePointMade = (byte) in.read();
            this.steals = (byte) in.read();
            this.assists = (byte) in.read();
            this.turnovers = (byte) in.read();
            this.blocks = (byte) in.read();
            this.userControlled = in.readBoolean();
            this.humanTeam = in.readBoolean();
            this.busy = in.readBoolean();
            this.hasBall = in.readBoolean();
            this.onOffense = in.readBoolean();
            this.headingLocked = in.readBoolean();
            this.awaitingPass = in.readBoolean();
            this.atTarget = in.readBoolean();
            this.covering = in.readBoolean();
            this.chasesBall = in.readBoolean();
            this.contacted = in.readBoolean();
            this.courtSlot = in.readInt();
            this.depth = in.readInt();
            this.playSet = in.readInt();
            this.playStep = in.readInt();
            this.loadedStep = in.readInt();
            this.waitTicks = in.readInt();
            this.stepAction = in.readInt();
            this.stepTarget = in.readInt();
            this.basketDistance = in.readInt();
            this.basketDx = in.readInt();
            this.basketDy = in.readInt();
            this.direction = in.readInt();
            this.courtDistance = in.readInt();
            this.handX = in.readInt();
            this.handY = in.readInt();
            this.frameId = in.readInt();
            this.frameIndex = in.readInt();
            this.state = in.readInt();
            this.headingTimer = in.readInt();
            this.reactionTimer = in.readInt();
            this.basketHeading = in.readInt();
            this.targetHeading = in.readInt();
            this.heading = in.readInt();
            this.straightSpeed = in.readInt();
            this.diagonalSpeed = in.readInt();
            this.arriveRadius = in.readInt();
            this.nextPos[0] = in.readInt();
            this.nextPos[1] = in.readInt();
            this.nextPos[2] = in.readInt();
            this.pos[0] = in.readInt();
            this.pos[1] = in.readInt();
            this.pos[2] = in.readInt();
            this.velocity[0] = in.readInt();
            this.velocity[1] = in.readInt();
            this.velocity[2] = in.readInt();
            this.target[0] = in.readInt();
            this.target[1] = in.readInt();
            in.close();
            return true;
        } catch (Exception e) {
            // A short or unreadable record ends here with false.
            return false;
        }
    }
}
