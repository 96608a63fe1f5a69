/*
 * Runs one basketball match on a 176-pixel-wide screen. It owns ten players, the ball, two end
 * sprites and two rims as fifteen drawable bodies, and it owns the score bar, clocks, message
 * strip and banners. drawSelf measures the wall-clock time since the last paint and calls tick,
 * which moves the players, steps the ball physics, the camera and the rim animation, and counts
 * down the game, shot, possession and inbound clocks. Each expired clock or rule break calls a
 * reset method that hands the ball to the other team and starts a new team play. Ball position,
 * phase and several flags are static and shared with the player code through Basketball.match.
 * Saving and loading run as numbered steps through RecordStoreBuffer.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen2 extends Widget
{
    /**
     * Eight rectangles, each given as x offset, y offset, width and height. Together they span x
     * -25 to 25 and y 0 to 52, in a top strip, a middle row of three and a bottom row of four.
     */
    public static final int[][] zoneRects =
        {
            {
                -25, 0, 50, 14
            }, {
                -25, 14, 12, 19
            }, {
                -13, 14, 26, 14
            }, {
                13, 14, 12, 19
            }, {
                -25, 33, 12, 14
            }, {
                -13, 33, 13, 19
            }, {
                0, 33, 13, 19
            }, {
                13, 33, 12, 14
            }
        };
    /**
     * Eighteen steps, one per tick of the scoring animation. updateAnimTick moves animStep from 0
     * up to 17, so the table must keep at least 18 entries.
     */
    private static final int[] rimAnimFrames =
        {
            0, 1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 3, 3, 3, 4, 4, 4
        };
    /**
     * Each row holds the six leading arguments of Sprite.setFrame, in the same order as the ball's
     * own frame (54, 0, 7, 7, 3, 3). Rows are chosen through rimAnimFrames.
     */
    private static final int[][] rimFrames =
        {
            {
                10, 54, 9, 11, 4, 0
            }, {
                10, 24, 9, 12, 4, 2
            }, {
                19, 24, 9, 11, 4, 0
            }, {
                10, 36, 9, 14, 4, 0
            }, {
                19, 36, 10, 18, 4, 0
            }
        };
    /**
     * Source rectangles inside courtImage, given as x, y, width and height, one per off-screen
     * side 0 to 7 as numbered in updateActiveArrow. paintActiveArrow reads all four values.
     */
    private static final int[][] arrowFrames =
        {
            {
                0, 0, 8, 12
            }, {
                8, 0, 10, 10
            }, {
                18, 0, 12, 9
            }, {
                30, 0, 10, 10
            }, {
                0, 12, 8, 12
            }, {
                8, 12, 10, 11
            }, {
                18, 12, 12, 8
            }, {
                30, 12, 10, 10
            }
        };

    private String bannerText;
    /**
     * The cue is set to 5 by a made basket and to 2 by a rebound catch. showPendingCue turns 1, 2,
     * 3, 5, 7, 8 and 9 into a banner on the next tick and then resets it to 0, so each cue fires
     * only once.
     */
    public int pendingCue;
    /**
     * Milliseconds the banner stays on screen. paintBanner runs only while this is positive. For
     * sliding styles the countdown does not start until the slide has finished.
     */
    private int bannerTime;
    private int bannerStyle;
    /**
     * Slide offset in pixels shifted left by 10, so paintBanner draws at an offset of bannerScroll
     * >> 10. It counts down to 0. Style 9 also uses small negative values as a pause counter.
     */
    private int bannerScroll;
    private int bannerOffsetB;
    private int bannerOffsetA;
    private int bannerPosA;
    private int bannerSplitIndex;
    /**
     * Style 9 only: true while the text is sliding in from the right toward x bannerOffsetA, false
     * while it uses the bannerPosA slide and pause.
     */
    private boolean bannerDone;
    /**
     * This makes the intro banner in tickTime appear only once per tip-off. setupTipOff clears it.
     */
    private boolean msgShown = false;
    /**
     * Set on the first FIRE press and cleared on release. tick adds elapsed time to holdTime only
     * while it is set.
     */
    private boolean holdPending;
    /**
     * Milliseconds FIRE has been held. A release at 350 or less counts as a tap in handleEvent.
     * Above 350, updatePlayerInput repeats the hold action each tick.
     */
    private int holdTime;
    /**
     * This holds the scorer message built at animStep 5. paintMessage shows it only after the
     * current message has run out.
     */
    private boolean queuedMessagePending;
    private String queuedMessage;
    /**
     * This asks drawSelf to open transitionScreen as soon as no banner is showing. The
     * end-of-period or end-of-game banner is therefore always seen first.
     */
    private boolean transitionPending;
    private int transitionScreen;
    /**
     * tick does nothing unless this is true. Only resume sets it. stop and changeScreen clear it.
     */
    private boolean running;
    /**
     * True when the user plays players 0 to 4 (team 0), false when the user plays 5 to 9. It also
     * decides who won in endGame.
     */
    private boolean userSide;
    private boolean arrowShown;
    private boolean checkedFlag;
    private boolean menuShown;
    private boolean gameOver;
    private boolean ballOutOfCourt;
    public static boolean inBackcourt;
    /**
     * Set by handleBasketScored and cleared by checkCrowdCheer on any tick when the cheer
     * condition does not hold.
     */
    private boolean cheerArmed;
    private boolean loadedFlag;
    /**
     * Set through setPaused. When it is true, resume opens the result screen (50) or screen 42
     * instead of going back to play.
     */
    private boolean confirmPending;
    /**
     * Wall-clock time of the last paint. It starts at 0, so the first elapsed value is very large,
     * and tick caps it at 150 ms.
     */
    private long lastPaintTime;
    /**
     * 1 after a period start or an out-of-bounds reset, 0 after a basket. With 1,
     * isGameClockActive stops the game clock during the inbound play. With 0, the clock stops only
     * in the last two minutes.
     */
    private int resetMode;
    /**
     * Starts at 6000 in handleSetup and counts down together with the game clock. It is clamped at
     * 0 and never goes negative.
     */
    private int timeoutClock;
    private int bannerWait;
    private int arrowX;
    private int arrowY;
    /**
     * Index 0 to 7 into arrowFrames. It is set together with arrowX and arrowY by
     * updateActiveArrow.
     */
    private int arrowIndex;
    /**
     * Position 0 to 17 in rimAnimFrames while animMode is 2.
     */
    private int animStep;
    /**
     * 2 while the rim animation after a basket plays, 0 otherwise. While it is non-zero,
     * paintBodies hides a held ball.
     */
    private int animMode;
    public int messageTime;
    /**
     * Last direction pressed, numbered clockwise from 0 right: 1 down-right, 2 down, 3 down-left,
     * 4 left, 5 up-left, 6 up, 7 up-right. It decides whether UP or DOWN turns into a diagonal.
     */
    private int inputState;
    /**
     * Each direction flag uses two bits. A press sets 3. updatePlayerInput clears bit 1 after
     * feeding the input, and key release clears bit 2. A held key keeps sending input through bit
     * 2. A tap released before the next tick still gets exactly one input through bit 1.
     */
    private int pressUp;
    private int pressUpRight;
    private int pressRight;
    private int pressDownRight;
    private int pressDown;
    private int pressDownLeft;
    private int pressLeft;
    private int pressUpLeft;
    /**
     * Double-tap state: 0 idle, 1 first press, 2 released, 3 second press. tapKey is the key being
     * tracked. tapTimer is the milliseconds left, counted down in tickClocks.
     */
    private int tapMode;
    private int tapKey;
    private int tapTimer;
    /**
     * Set to 5000 by setupTipOff. While it is positive, tick runs only the intro step tickTime,
     * and key events are ignored while it is above 512.
     */
    private int introTimer;
    /**
     * Ticks, counted down from 4 after a direction key is released. Until it reaches zero,
     * updatePlayerInput keeps calling setMotion(1) so the player does not stop at once.
     */
    private int releaseTimer;
    /**
     * 1 to 4 are regular periods and 5 upward are overtime. checkGameEnd stops adding periods at
     * 15, which also keeps statSlot inside the 16 teamStats slots.
     */
    public int period;
    /**
     * Milliseconds left in the period. It is set by updateTimeLimit and counted down in tickClocks
     * while isGameClockActive. It can go below zero while checkGameEnd waits for the ball.
     */
    public int gameClock;
    /**
     * Seconds part (0 to 59) of gameClock. When it changes, dirty bit 4 is set so the clock is
     * redrawn only once per second.
     */
    public int displayedSeconds;
    public int shotClock;
    public int possessionClock;
    public int inboundClock;
    /**
     * Decreased by each tick's step. It is only saved and restored with the court state.
     */
    public int cooldown;
    /**
     * Bit mask for drawSelf. Any non-zero value makes it tick and paint. Bit 1 redraws the team
     * bar and bit 4 redraws the game clock. stop and the release methods set it to 0, which halts
     * the match loop.
     */
    private int dirtyMask;
    /**
     * +1 or -1 is the y direction the attacking team plays toward, and 0 when attackTeam is -99. A
     * ball with y * sideSign < 0 is in the attack's backcourt.
     */
    private int sideSign;
    private int reserved1;
    private int reserved2;
    /**
     * Fill colour for the top bar and the remaining period pips. It keeps its default value
     * because nothing here assigns it.
     */
    private int accentColor;
    /**
     * Indices into bodies in painting order. sortDrawOrder re-sorts it in place each paint.
     */
    private int drawOrder[];
    /**
     * Team start index (0 or 5) of the team that won the opening tip. startQuarter uses it to pick
     * who inbounds each new period.
     */
    private int tipWinnerStart;
    public String messageText;
    /**
     * Fifteen drawables: 0 to 9 are the players' sprites and 10 is the ball. 11 and 12 are sprites
     * at each end at height 60416. 13 and 14 are the rims at height 72704, animated by
     * updateAnimTick.
     */
    private Sprite bodies[];
    /**
     * The player the user controls. switchToNearestPlayer and checkPossession move the selection
     * to another player.
     */
    private Player2 activePlayer;
    /**
     * Slots 0 to 4 belong to team 0 and slots 5 to 9 to team 1, matching teamStart.
     */
    private Player2 players[];
    public static int homeTeam;
    public static int awayTeam;
    /**
     * The team with the ball, or -99 for none. Every tick updatePhysics copies ballTeam into it.
     */
    public static int attackTeam;
    public static int userTeam;
    private BitmapFont font;
    private Image skinImageA;
    private Image skinImageB;
    private Image courtImage;
    private Image messageImage;
    /**
     * Set on about a quarter of missed shots and cleared whenever a team secures the ball or a
     * basket is made.
     */
    public static boolean ballLoose;
    public static int playTimer;
    Player playerA;
    Player playerB;
    public static boolean actionTaken;
    /**
     * This decides the result of the next shot before the ball reaches the rim.
     * restorePlayersAfterLoad clears it.
     */
    private static boolean shotGoesIn;
    private static boolean inCourt;
    /**
     * This lets checkCrowdCheer play the cheer for a basket whatever the score margin.
     */
    private static boolean highlightShot;
    /**
     * While this is true, checkShotClock resets the shot clock every tick.
     */
    private static boolean resetNeeded;
    /**
     * Last code passed to setReboundZone. assignReboundChasers compares it with each player's
     * zone.
     */
    private static byte reboundZone;
    private static int shotPoints;
    /**
     * Ball state as used here: 0 loose after landing or a tip, 1 rebound off a miss, 3 held, 4
     * made basket, 5 inbound, 6 flight without gravity, 7 tip-off. checkGameEnd and checkShotClock
     * also treat 2 and 8 as phases to wait through.
     */
    private static int phase;
    /**
     * Point where the ball first left the court. resetAfterOutOfBounds inbounds from here. The
     * timing resets put a fake sideline point here.
     */
    private static int savedPos[];
    /**
     * Predicted landing point used to steer rebound chasers. predictBallTarget sets it, and
     * moveBall also writes the pre-step x and y into it.
     */
    private static int targetPos[];
    /**
     * Only the height entry is used. It holds the ball's z before the current move, so
     * crossedRimHeight can see a downward crossing.
     */
    private static int prevBallPos[] = new int[3];
    /**
     * Ball x, y and height in fixed point (1024 per unit). The court spans about ±25600 in x and
     * ±48129 in y, and the rims sit at y ±41984, height 72704.
     */
    private static int ballPos[];
    /**
     * Velocity per 1024 ms. moveBall adds vel * elapsedMs >> 10 to each axis.
     */
    private static int ballVel[];
    public Player mainPlayer;
    private Player altPlayer;
    private Sprite ballSprite;
    /**
     * Last player to hold or tip the ball. The scorer credit and the out-of-bounds turnover both
     * go through it.
     */
    private Player2 lastToucher;
    /**
     * Player carrying the ball, or null. A non-null holder puts the ball into phase 3, where it
     * follows the holder's hand.
     */
    private Player2 ballHolder;
    /**
     * Team of the ball's current owner. It is copied to attackTeam each tick.
     */
    private int ballTeam;
    /**
     * One row per team id (30 rows). Each number is appended to "/Primary" or "/Trim" to name an
     * .ACT palette. For team id 7 as home the palettes are /Primary24.ACT and /Trim5.ACT, and as
     * away /Primary8.ACT and /Trim5.ACT.
     */
    private static final byte skinTable[][] =
        {
            {
                24, 1, 1, 24
            }, {
                24, 2, 2, 24
            }, {
                24, 3, 3, 24
            }, {
                24, 4, 4, 22
            }, {
                24, 5, 5, 23
            }, {
                24, 6, 6, 17
            }, {
                24, 7, 7, 24
            }, {
                24, 5, 8, 5
            }, {
                24, 11, 6, 11
            }, {
                24, 10, 10, 25
            }, {
                24, 23, 6, 23
            }, {
                24, 7, 11, 7
            }, {
                23, 12, 12, 23
            }, {
                24, 7, 13, 7
            }, {
                24, 10, 22, 10
            }, {
                24, 14, 14, 22
            }, {
                24, 22, 21, 22
            }, {
                24, 6, 6, 25
            }, {
                24, 15, 15, 14
            }, {
                24, 3, 16, 3
            }, {
                24, 7, 17, 24
            }, {
                24, 22, 22, 4
            }, {
                24, 12, 12, 25
            }, {
                24, 22, 22, 24
            }, {
                24, 20, 20, 22
            }, {
                24, 22, 22, 25
            }, {
                24, 19, 19, 24
            }, {
                24, 20, 20, 22
            }, {
                24, 6, 6, 7
            }, {
                24, 21, 21, 22
            }
        };
    /**
     * Scratch list for pickNearestPlayer. It is sized for the four teammates other than the
     * current player.
     */
    Player2 nearby[] = new Player2[4];
    Graphics messageGraphics = null;
    /**
     * Index 0 horn, 1 swish, 2 brick, 3 cheer, as loaded by loadSounds.
     */
    static Sound sounds[];
    public static boolean sfxMuted = false;
    int intArgs[] = new int[1];
    String stringArgs[] = new String[1];
    /**
     * Scratch for resolveLooseBall: up to three players near a loose ball and their running totals
     * of steal ratings.
     */
    Player2 candidates[] = new Player2[3];
    int candidateWeights[] = new int[3];
    /**
     * Camera offset from the base point (102, 21). moveCamera either copies the target offset
     * directly or eases toward it.
     */
    private int camDx;
    private int camDy;
    private int cameraSide;
    /**
     * 0 snaps the camera to its target. 2 eases a quarter of the way each tick until the offset is
     * small, then drops back to 0.
     */
    private int cameraMode = 0;
    private int camX;
    private int camY;
    private Sprite camTarget;
    private Image courtBase;
    private Image crowdImage;
    /**
     * Number of steps in each of the 18 team plays, indexed by play number. setTeamPlay copies the
     * value into teamStepCount.
     */
    private static final int[] playStepCounts =
        {
            5, 5, 4, 4, 5, 5, 4, 3, 6, 4, 1, 4, 1, 2, 2, 3, 3, 3
        };
    /**
     * Roster row of each team's rebound chaser, or -1 to pick one afresh. A miss clears both
     * entries.
     */
    public int[] reboundChaser;
    private int[] teamStart;
    public int spareTimer;
    private boolean[] teamUseSaved;
    private boolean[] ballStolen;
    private int[] teamDefense;
    private int[] teamPending;
    private int[] teamTurnovers;
    private int[] teamPlay;
    private int[] teamStep;
    private int[] teamStepCount;
    /**
     * Points per team in 16 slots, one per period through statSlot. getTotalScore adds all slots.
     */
    private int[][] teamStats;
    private int statSlot;
    private String[] teamNames;
    private String[] coachNames;
    private String[] cityNames;
    /**
     * Row per team index (0 or 1) with five players, filled from players by setupTeam.
     */
    private Player2[][] teamRoster;

    /**
     * Creates the ball sprite and allocates the static ball arrays. Every ball getter and setter
     * needs it to run first, and handleSetup calls it before placing the ball in bodies[10].
     */
    public final void initBall()
    {
        ballSprite = new Sprite();
        ballSprite.setFrame(54, 0, 7, 7, 3, 3, 0);
        savedPos = new int[2];
        targetPos = new int[2];
        ballPos = new int[3];
        ballVel = new int[3];
        ballPos[0] = 0;
        ballPos[1] = 0;
        ballPos[2] = 0;
        phase = 0;
        inCourt = true;
        highlightShot = false;
        resetNeeded = false;
    }

    private int getReboundZone()
    {
        return reboundZone;
    }

    private void setImages(Image image, Image image1)
    {
        ballSprite.setImages(image, image1);
    }

    final int getPhase()
    {
        return phase;
    }

    final void setLastToucher(Player2 holder)
    {
        lastToucher = holder;
    }

    final void setBallVel(int x, int y, int z)
    {
        ballVel[0] = x;
        ballVel[1] = y;
        ballVel[2] = z;
    }

    final void setBallPos(int x, int y, int z)
    {
        ballPos[0] = x;
        ballPos[1] = y;
        ballPos[2] = z;
    }

    /**
     * A null holder leaves the phase unchanged, so the caller sets it. A real holder also takes
     * over ballTeam and lastToucher and stops the per-tick shot-clock reset.
     */
    final void setBallHolder(Player2 holder)
    {
        if (null != holder)
        {
            phase = 3;
            ballTeam = holder.getTeamIndex();
        }
        ballHolder = holder;
        if (null != ballHolder)
        {
            setLastToucher(ballHolder);
            resetNeeded = false;
        }
    }

    final void setSavedPos(int x, int y)
    {
        savedPos[0] = x;
        savedPos[1] = y;
    }

    final int getSavedPos(int index)
    {
        return savedPos[index];
    }

    final void setPhase(int newPhase)
    {
        phase = newPhase;
        // Any explicit phase change also clears actionTaken.
        actionTaken = false;
    }

    final int getBallX()
    {
        return ballPos[0];
    }

    final int getBallY()
    {
        return ballPos[1];
    }

    final int getBallZ()
    {
        return ballPos[2];
    }

    final int getBallVelZ()
    {
        return ballVel[2];
    }

    final int getBallVelX()
    {
        return ballVel[0];
    }

    final int getBallVelY()
    {
        return ballVel[1];
    }

    final int getTargetX()
    {
        return targetPos[0];
    }

    final int getTargetY()
    {
        return targetPos[1];
    }

    final void setShotPoints(int points)
    {
        shotPoints = points;
    }

    public final int getShotPoints()
    {
        return shotPoints;
    }

    final Player2 getBallHolder()
    {
        return ballHolder;
    }

    /**
     * Adds shotPoints to the last toucher. Nothing is credited when no one has touched the ball.
     */
    private void creditShooter()
    {
        if (null != lastToucher)
        {
            lastToucher.addPoints(shotPoints);
        }
    }

    private boolean isHighlightShot()
    {
        return highlightShot;
    }

    final void setHighlightShot(boolean value)
    {
        highlightShot = value;
    }

    /**
     * In phase 3 the ball copies the holder's position, offset by 1 in x and y. The sprite anchor
     * moves to the holder's hand: hand x plus 3, or minus hand x when the holder's sprite is
     * flipped. The game has no separate carried-ball physics.
     */
    private void updateBallFollow(int elapsedTicks)
    {
        ballPos[0] = ballHolder.getX() + 1;
        ballPos[1] = ballHolder.getY() + 1;
        ballPos[2] = ballHolder.getZ();

        Sprite ballAnim = ballHolder.getSprite();

        int animX = !ballAnim.flipped ? ballHolder.getHandX() + 3 : -ballHolder.getHandX();
        int animY = ballHolder.getHandY();
        ballSprite.setFrame(54, 0, 7, 7, animX, animY, 0);
    }

    final void setShotGoesIn(boolean value)
    {
        shotGoesIn = value;
    }

    /**
     * Integrates one step. For example, x velocity 18000 over a 50 ms tick moves the ball 18000*50
     * >> 10 = 878. Gravity is skipped in phase 6. The height before the move goes to prevBallPos
     * so checkBallEvents can detect a downward rim crossing.
     */
    private void moveBall(int elapsedTicks)
    {
        targetPos[0] = ballPos[0];
        ballPos[0] += ballVel[0] * elapsedTicks >> 10;
        targetPos[1] = ballPos[1];
        ballPos[1] += ballVel[1] * elapsedTicks >> 10;
        prevBallPos[2] = ballPos[2];
        ballPos[2] += ballVel[2] * elapsedTicks >> 10;
        if (phase != 6)
        {
            applyGravity(elapsedTicks);
        }
        checkBallEvents();
        // Restores the centred frame, because updateBallFollow moved the anchor to the holder's
        // hand.
        ballSprite.setFrame(54, 0, 7, 7, 3, 3, 0);
    }

    /**
     * Per-tick ball update. The bounds test runs on the position from the previous step. A held
     * ball follows the holder. A made ball (phase 4) stays where checkBallEvents put it until
     * handleBasketScored moves it. Any exception is swallowed, so one bad step leaves the ball
     * where it was.
     */
    final void stepBall(int elapsedTicks)
    {
        try
        {
            checkBounds();
            switch (phase)
            {
                default:
                    moveBall(elapsedTicks);
                    // The marker value differs between a held ball (-99) and a free ball (2).
                    ballSprite.setMarker(2);
                    break;

                case 3:
                    updateBallFollow(elapsedTicks);
                    ballSprite.setMarker(-99);
                    break;

                case 4:
                    ballSprite.setMarker(2);
                    break;
            }
            ballSprite.setPosition(ballPos[0], ballPos[1], ballPos[2]);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The ball is out when |x| + 512 exceeds 25600, so beyond 25088. For example, x = 25100 gives
     * 25612 and counts as out. It is also out when |y| exceeds 48129. Returning to the court sets
     * inCourt again, so the next exit saves a new position.
     */
    private boolean checkBounds()
    {
        if (Basketball.abs(ballPos[0]) + 512 > 25600)
        {
            // Only the first out-of-court position is saved. Later steps while the ball is still
            // out leave it unchanged, so resetAfterOutOfBounds inbounds from where the ball actually
            // left.
            if (inCourt)
            {
                savedPos[0] = ballPos[0];
                savedPos[1] = ballPos[1];
            }
            inCourt = false;
        }
        else
        if (Basketball.abs(ballPos[1]) > 48129)
        {
            if (inCourt)
            {
                savedPos[0] = ballPos[0];
                savedPos[1] = ballPos[1];
            }
            inCourt = false;
        }
        else
        {
            inCourt = true;
        }
        return inCourt;
    }

    /**
     * Tests the rim and the zone behind it with absolute coordinates, so both ends use the same
     * numbers.
     */
    private void checkBallEvents()
    {
        int absX = Basketball.abs(ballPos[0]);
        int absY = Basketball.abs(ballPos[1]);
        int absZ = Basketball.abs(ballPos[2]);
        if (inRimZone(absX, absY, absZ))
        {
            // shotGoesIn (set through setShotGoesIn) decides the outcome before the ball
            // reaches the rim. True means the shot goes in; false means a miss and a rebound.
            if (shotGoesIn)
            {
                ballLoose = false;
                // String 1112 is used for rolls 0 and 2, so it appears twice as often as 1113 or
                // 1114.
                switch (Basketball.randomInt() % 4)
                {
                    case 0:
                        Basketball.match.showMessage(Basketball.strings.getString(1112));
                        break;

                    case 1:
                        Basketball.match.showMessage(Basketball.strings.getString(1113));
                        break;

                    case 2:
                        Basketball.match.showMessage(Basketball.strings.getString(1112));
                        break;

                    default:
                        Basketball.match.showMessage(Basketball.strings.getString(1114));
                        break;
                }
                phase = 4;
                // 400 * 1024 = 409600 lifts the ball above the 101376 ceiling of inDunkZone, so
                // the test below does not also bounce it. Phase 4 then keeps it there during the
                // rim animation.
                ballPos[2] = 400 * 1024;
                playSfx((byte) 1, false);
                Basketball.match.pendingCue = 5;
            }
            else
            {
                switch (Basketball.randomInt() % 5)
                {
                    case 0:
                        Basketball.match.showMessage(Basketball.strings.getString(1115));
                        break;

                    case 1:
                        Basketball.match.showMessage(Basketball.strings.getString(1116));
                        break;

                    case 2:
                        Basketball.match.showMessage(Basketball.strings.getString(1117));
                        break;

                    case 3:
                        Basketball.match.showMessage(Basketball.strings.getString(1118));
                        break;

                    default:
                        Basketball.match.showMessage(Basketball.strings.getString(1119));
                        break;
                }
                // Each miss chooses one of two rebound directions (rebound zones 5 and 6) with
                // roughly even odds. Clearing reboundChaser makes assignReboundChasers pick fresh chasers
                // for each team.
                int roll2 = Basketball.randomInt() % 100;
                reboundChaser[0] = -1;
                reboundChaser[1] = -1;
                if (roll2 < 50)
                {
                    setReboundZone(5);
                }
                else
                {
                    setReboundZone(6);
                }
                // Rolls 76 to 99 mark the rebound as loose, which is about a quarter of misses.
                if (Basketball.randomInt() % 100 > 75)
                {
                    ballLoose = true;
                }
                phase = 1;
                // The rebound target is predicted from the velocity that setReboundZone just
                // assigned. Calling it before setReboundZone would aim at the old trajectory.
                predictBallTarget();
                playSfx((byte) 2, false);
            }
            // While this stays true, checkShotClock resets the shot clock every tick.
            // setBallHolder clears it once somebody catches the ball.
            resetNeeded = true;
        }
        // A ball past |y| 43520 between heights 60416 and 101376 near the middle bounces back. The
        // y speed is reversed at three fifths (20000 becomes -12000), and y is put back on the
        // 43520 line. The landing point is then predicted again.
        if (inDunkZone(absX, absY, absZ))
        {
            int dir = 1;
            if (ballPos[1] < 0)
            {
                dir = -1;
            }
            ballVel[1] = -(3 * ballVel[1] / 5);
            ballPos[1] = dir * 43520;
            predictBallTarget();
        }
    }

    /**
     * Zones 4 and 5 push the ball by x -4 and zones 6 and 7 by +4, each with upward speed 55.
     * These are shifted into fixed point, so code 5 with positive y speed gives (-4096, 0, 56320).
     * The sign flips when y speed is zero or negative. Any other code stops the ball, and the y
     * speed always becomes zero.
     */
    final void setReboundZone(int code)
    {
        reboundZone = (byte) code;
        int dx = 0;
        int dy = 0;
        int dz = 0;
        switch (code)
        {
            default:
                break;

            case 4:
            case 5:
                dx = -4;
                dz = 55;
                break;

            case 6:
            case 7:
                dx = 4;
                dz = 55;
                break;
        }
        if (ballVel[1] > 0)
        {
            setBallVel(dx << 10, 0, dz << 10);
        }
        else
        {
            setBallVel(-dx << 10, 0, dz << 10);
        }
    }

    /**
     * Inside when |x| is under 10240, |y| is beyond 43520 and the height is between 60416 and
     * 101376.
     */
    private boolean inDunkZone(int absX, int absY, int absZ)
    {
        return absX > -10240 && absX < 10240 && absY > 43520 && absZ > 60416 && absZ < 101376;
    }

    /**
     * Inside when |x| is under 2048, |y| is between 39936 and 44032, and the ball has just come
     * down through the rim height.
     */
    private boolean inRimZone(int absX, int absY, int absZ)
    {
        return absX > -2048 && absX < 2048 && absY > 39936 && absY < 44032 && crossedRimHeight(absZ);
    }

    /**
     * Only a fall through 72704 in this step counts, so a ball rising past the rim never scores or
     * misses.
     */
    private boolean crossedRimHeight(int absZ)
    {
        if (prevBallPos[2] > 72704 && ballPos[2] <= 72704)
        {
            return true;
        }
        return false;
    }

    /**
     * Projects x and y forward by three quarters of the velocity times the factor from
     * Basketball.sqrtApprox(6). Height is not predicted.
     */
    private void predictBallTarget()
    {
        int steps = Basketball.sqrtApprox(6);
        targetPos[0] = ballPos[0] + 3 * ballVel[0] * steps / 4;
        targetPos[1] = ballPos[1] + 3 * ballVel[1] * steps / 4;
    }

    /**
     * Gravity of 96000 per 1024 ms. A 50 ms tick removes 96000*50 >> 10 = 4687 from the upward
     * speed while the ball is above ground. Below ground, a fall slower than 48000 stops all
     * motion. A faster fall bounces with three fifths of each speed, so -60000 becomes 36000.
     */
    private void applyGravity(int elapsedTicks)
    {
        int gravity = 96000;
        if (ballPos[2] > 0)
        {
            ballVel[2] -= gravity * elapsedTicks >> 10;
        }
        if (ballPos[2] < 0)
        {
            if (ballVel[2] >= -(gravity / 2))
            {
                ballVel[2] = 0;
                ballVel[0] = 0;
                ballVel[1] = 0;
            }
            else
            {
                ballVel[2] = -(3 * ballVel[2] / 5);
                ballVel[0] = ballVel[0] * 3 / 5;
                ballVel[1] = ballVel[1] * 3 / 5;
            }
            // A bounce ends a rebound or flight as a loose ball (phase 0), but an inbound ball
            // stays in phase 5.
            if (phase != 5)
            {
                phase = 0;
            }
            ballPos[2] = 0;
        }
    }

    /**
     * Writes 2 booleans (1 byte each) and 12 ints into exactly 50 bytes, the block size saveStep
     * reserves for the ball. The order must match loadState.
     */
    final boolean saveState()
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(50);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeBoolean(shotGoesIn);
            out.writeBoolean(inCourt);
            out.writeInt(shotPoints);
            out.writeInt(phase);
            out.writeInt(savedPos[0]);
            out.writeInt(savedPos[1]);
            out.writeInt(targetPos[0]);
            out.writeInt(targetPos[1]);
            out.writeInt(ballPos[0]);
            out.writeInt(ballPos[1]);
            out.writeInt(ballPos[2]);
            out.writeInt(ballVel[0]);
            out.writeInt(ballVel[1]);
            out.writeInt(ballVel[2]);
            RecordStoreBuffer.write(byteStream.toByteArray(), 50);
            out.close();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Reads the 50-byte block in the same order saveState wrote it. The ball arrays must already
     * exist from initBall. Any read failure returns false and leaves the fields read so far
     * changed.
     */
    final boolean loadState()
    {
        try
        {
            byte buffer[] = new byte[50];
            RecordStoreBuffer.read(buffer, 50);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(byteStream);
            shotGoesIn = in.readBoolean();
            inCourt = in.readBoolean();
            shotPoints = in.readInt();
            phase = in.readInt();
            savedPos[0] = in.readInt();
            savedPos[1] = in.readInt();
            targetPos[0] = in.readInt();
            targetPos[1] = in.readInt();
            ballPos[0] = in.readInt();
            ballPos[1] = in.readInt();
            ballPos[2] = in.readInt();
            ballVel[0] = in.readInt();
            ballVel[1] = in.readInt();
            ballVel[2] = in.readInt();
            in.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * The screen registers itself with Widget.roots and starts with the camera at (102, -20).
     * Players and team data come later from handleSetup.
     */
    GameScreen2(boolean userSide)
    {
        running = false;
        dirtyMask = 0;
        period = 1;
        animStep = 0;
        animMode = 0;
        this.userSide = userSide;
        checkedFlag = false;

        bodies = new Sprite[15];
        drawOrder = new int[15];
        players = new Player2[10];

        camX = 102;
        camY = -20;

        transitionPending = false;
        visible = true;
        Widget.roots.addElement(this);
    }

    public final int getAttackTeam()
    {
        return attackTeam;
    }

    /**
     * Loads both rosters, builds the ten players and the team tables, places the ball, end sprites
     * and rims, and links every player to four teammates and five opponents. It always returns
     * true once the loop finishes.
     */
    final public boolean handleSetup(int homeId, int awayId)
    {
        PlayoffScreen.loadTeam(homeId, 0);
        PlayoffScreen.loadTeam(awayId, 1);
        for (int k = 0; k < 10; k++)
        {
            if (k < 5)
            {
                players[k] = new Player2(skinImageA, courtImage, true, userSide);
            }
            else
            {
                players[k] = new Player2(skinImageB, courtImage, false, !userSide);
            }
            if (players[k] == null)
            {
                return false;
            }
            bodies[k] = players[k].getSprite();
        }

        // Team indices are fixed: home is 0 and owns slots 0 to 4, away is 1 and owns slots 5 to
        // 9.
        homeTeam = 0;
        awayTeam = 1;
        allocateTeamArrays();
        setupTeam(homeTeam, 0, 0, players);
        setupTeam(awayTeam, 5, 1, players);

        if (userSide)
        {
            userTeam = homeTeam;
        }
        else
        {
            userTeam = awayTeam;
        }
        // The ball must exist before bodies[10] refers to its sprite.
        initBall();
        bodies[10] = ballSprite;
        bodies[11] = new Sprite();
        // The two end sprites differ only in the sign of the third frame value and in their y
        // position (±43032).
        bodies[11].setFrame(0, 24, -10, 40, 5, 40, 0);
        bodies[11].setPosition(0, -43032, 60416);
        bodies[12] = new Sprite();
        bodies[12].setFrame(0, 24, 10, 40, 5, 40, 0);
        bodies[12].setPosition(0, 43032, 60416);
        bodies[13] = new Sprite();
        bodies[13].setFrame(rimFrames[0][0], rimFrames[0][1], rimFrames[0][2], rimFrames[0][3], rimFrames[0][4], rimFrames[0][5], 0);
        bodies[13].setPosition(0, -41984, 72704);
        bodies[14] = new Sprite();
        bodies[14].setFrame(rimFrames[0][0], rimFrames[0][1], rimFrames[0][2], rimFrames[0][3], rimFrames[0][4], rimFrames[0][5], 0);
        bodies[14].setPosition(0, 41984, 72704);
        // For player 2, teammates 0, 1, 3 and 4 fill slots 0 to 3, and opponents 5 to 9 fill slots
        // 0 to 4. Team 0 faces +1 and team 1 faces -1.
        for (int i = 0; i < 5; i++)
        {
            int teammateSlot = 0;
            int opponentSlot = 0;
            for (int j = 0; j < 5; j++)
            {
                if (j == i)
                {
                    continue;
                }
                players[i + 0].setTeammate(teammateSlot, players[j + 0]);
                players[i + 5].setTeammate(teammateSlot, players[j + 5]);
                teammateSlot++;
            }

            for (int j = 0; j < 5; j++)
            {
                players[i + 0].setOpponent(opponentSlot, players[j + 5]);
                players[i + 5].setOpponent(opponentSlot, players[j + 0]);
                opponentSlot++;
            }

            players[i + 0].setDirection(1);
            players[i + 5].setDirection(-1);
        }

        // The draw order starts as identity. sortDrawOrder keeps re-sorting last frame's order,
        // which is usually close to sorted already.
        for (int i = 0; i < 15; i++)
        {
            drawOrder[i] = i;
        }

        loadedFlag = false;
        timeoutClock = 6000;
        return true;
    }

    /**
     * Each palette entry takes four bytes at (paletteBase + i) * 4: the entry's own index, then
     * three bytes read from the file. For example, paletteBase 75 and i 0 write 75 at byte 300.
     * Reading starts at the beginning of the file, so a trim file's first 50 colours land in
     * entries 75 to 124. An IOException leaves the remaining entries unchanged.
     */
    private static void readActFile(byte buffer[], String path, int paletteBase, int colorCount)
    {
        try
        {
            InputStream stream = path.getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(stream);
            for (int i = 0; i < colorCount; i++)
            {
                int pos = (paletteBase << 2) + (i << 2);
                buffer[pos] = (byte) (i + paletteBase);
                dataInputStream.read(buffer, pos + 1, 3);
            }

            dataInputStream.close();
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Loads the two team spritesheets using PNG files and custom color palette
     * data.
     */
    final boolean loadImages()
    {
        try
        {
            byte colorPalette[] = new byte[1024];
            // The full base palette is written first, then the primary palette overwrites entries
            // 0 to 74 and the trim palette 75 to 124.
            readActFile(colorPalette, "/Shifty.ACT", 0, 256);
            // Columns 0 and 1 of skinTable colour team A (row homeTeamId). Columns 2 and 3 colour
            // team B (row awayTeamId). Both ids must be below 30.
            readActFile(colorPalette, "/Primary" + skinTable[Basketball.homeTeamId][0] + ".ACT", 0, 75);
            readActFile(colorPalette, "/Trim" + skinTable[Basketball.homeTeamId][1] + ".ACT", 75, 50);
            // The team image is built from the shared /player.png with the 256-entry palette just
            // assembled.
            skinImageA = new PngImage("/player.png", colorPalette, 256).toImage();
            if (skinImageA == null)
            {
                return false;
            }

            // The same palette buffer is reused, so it is refilled from the base file before team
            // B's colours. Otherwise team A's entries outside 0 to 124 would remain.
            readActFile(colorPalette, "/Shifty.ACT", 0, 256);
            readActFile(colorPalette, "/Primary" + skinTable[Basketball.awayTeamId][2] + ".ACT", 0, 75);
            readActFile(colorPalette, "/Trim" + skinTable[Basketball.awayTeamId][3] + ".ACT", 75, 50);
            skinImageB = new PngImage("/player.png", colorPalette, 256).toImage();
            // Returns true only when both images were built. A failure on team A returns false
            // before team B is tried.
            if (skinImageB != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            System.out.println("Caught exception e = " + e);
            return false;
        }

        return false;
    }

    /**
     * Loads team images and the court base. The result comes only from loadCourtImage.
     */
    final boolean loadSprites()
    {
        loadImages();
        if (!loadCourtImage())
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the crowd image, font, sounds and court sheet while moving the loading bar, then
     * creates the 352 by 10 message image. showMessage draws into messageGraphics, so it must not
     * run before this method.
     */
    final boolean loadCourt()
    {
        loadCrowdImage();
        Basketball.canvas.progressMax = 0x10;
        Basketball.canvas.progress = 10;
        Basketball.canvas.advanceProgress();
        Basketball.canvas.advanceProgress();
        font = Widget.getFont(0xffffff, false);
        Basketball.canvas.advanceProgress();
        loadSounds();
        Basketball.canvas.advanceProgress();
        Basketball.canvas.advanceProgress();
        courtImage = Basketball.loadImage("/courtstuff2.png");
        Basketball.canvas.advanceProgress();
        messageImage = Image.createImage(0x160, 10);
        messageGraphics = messageImage.getGraphics();
        Basketball.canvas.progress = 0;
        return true;
    }

    /**
     * Gives the loaded images to the players, the ball and the four end sprites, then sets dirty
     * bits 1, 2 and 4. drawSelf ticks and paints only while dirtyMask is non-zero, so this is what
     * starts the match loop.
     */
    final void startRendering()
    {
        for (int i = 0; i < 5; i++)
        {
            players[i + 0].setImages(skinImageA, courtImage);
            players[i + 5].setImages(skinImageB, courtImage);
        }

        setImages(courtImage, courtImage);
        for (int j = 11; j < 15; j++)
        {
            bodies[j].setImages(courtImage, courtImage);
        }

        dirtyMask |= 7;
    }

    public final boolean isRunning()
    {
        return running;
    }

    /**
     * Halts the loop and drops every sprite and player reference. dirtyMask ends at 0, so drawSelf
     * stops before it can touch the nulled players.
     */
    final void stop()
    {
        running = false;
        GameScreen.setRepaintEnabled(false);
        releaseAssets();
        clearAllImages();
        for (int i = 11; i < 15; i++)
        {
            bodies[i] = null;
        }

        for (int j = 0; j < 10; j++)
        {
            players[j] = null;
        }

        dirtyMask = 0;
        System.gc();
    }

    final void clearSkinImages()
    {
        skinImageB = null;
        skinImageA = null;
    }

    final void clearAllImages()
    {
        dirtyMask = 0;
        clearSkinImages();
        releaseCourtImage();
        System.gc();
    }

    /**
     * Drops the message and court images and closes the four media players, then clears dirtyMask.
     */
    final void releaseAssets()
    {
        messageImage = null;
        courtImage = null;

        Basketball.closePlayer(mainPlayer);
        Basketball.closePlayer(altPlayer);
        Basketball.closePlayer(playerB);
        Basketball.closePlayer(playerA);
        releaseCrowdImage();
        dirtyMask = 0;
        System.gc();
    }

    final boolean isGameOver()
    {
        return gameOver;
    }

    public final int getHomeTeam()
    {
        return homeTeam;
    }

    public final int getAwayTeam()
    {
        return awayTeam;
    }

    /**
     * Sets up the opening tip-off, then opens screen 41 through changeScreen. That stops ticking
     * until resume sets running again.
     */
    public final void startGame()
    {
        setupOpeningTipOff();
        period = 1;
        sideSign = 1;
        changeScreen(41);
        confirmPending = false;
        updateTimeLimit();
    }

    /**
     * The user's slot 4 player is selected. All players are reset to their start spots facing
     * their own direction, and starting frames j % 4 give neighbours different poses. The away
     * point player (slot 9) is set to chase the ball.
     */
    final void setupOpeningTipOff()
    {
        setupTipOff();
        if (userSide)
        {
            activePlayer = players[4];
        }
        else
        {
            activePlayer = players[9];
        }
        activePlayer.setSelected(true);
        for (int i = 0; i < 5; i++)
        {
            players[i + 0].setDirection(1);
            players[i + 5].setDirection(-1);
        }

        for (int j = 0; j < 10; j++)
        {
            players[j].resetAction();
            players[j].setOffense(false);
            players[j].resetPosition();
            players[j].setFrame(j % 4);
        }

        players[9].setChasesBall(true);
        setStatSlot(period);
        ballTeam = awayTeam;
        resetShotClock();
        updateTimeLimit();
    }

    /**
     * Starts the next period with an inbound instead of a tip. With tipWinnerStart 0, periods 2
     * and 4 go to the away team and periods 3 and 5 to the home team. With tipWinnerStart 5 it is
     * the other way round.
     */
    final void startQuarter()
    {
        ballLoose = false;
        resetMode = 1;
        int tipStart = tipWinnerStart;
        // From period 3 on, every odd period flips tipStart between the two team
        // start indices 0 and 5, alternating possession each time.
        if (period == 3 || period == 5 || period == 7 || period == 9 || period == 11
                || period == 13 || period == 15)
        {
            tipStart = tipStart == 5 ? 0 : 5;
        }
        if (tipStart == 0)
        {
            // Start index 0 belongs to the home team, so a home tip winner means the away team
            // gets this inbound.
            attackTeam = awayTeam;
        }
        else
        {
            attackTeam = homeTeam;
        }
        for (int i = 0; i < 10; i++)
        {
            players[i].resetAction();
            players[i].setOffense(false);
            players[i].setHasBall(false);
            players[i].resetPosition();
        }

        // Only the attacking five are switched to offence. The loop above put everyone on defence.
        int start = getTeamStart(attackTeam);
        for (int i = start; i < start + 5; i++)
        {
            players[i].setOffense(true);
        }

        sideSign = getTeamDirection(attackTeam);
        setBallVel(0, 0, 0);
        // The ball starts 8 units off-centre at 50 units behind the attacking team (51200), with
        // nobody holding it. Phase 5 marks it for the inbound play. The play finds the ball's end
        // through targetPos, and a 5-second call gives the other team the ball where savedPos
        // says it left the court: both are set to this spot, not left from the last period.
        setBallPos(8192, -sideSign * 51200, 0);
        predictBallTarget();
        setSavedPos(8192, -sideSign * 51200);
        setBallHolder(null);
        setPhase(5);
        inBackcourt = true;
        ballTeam = attackTeam;
        if (attackTeam == userTeam)
        {
            // The user's team gets inbound play 15 and the computer team play 11. Both count as
            // inbound states in isInbounding.
            setTeamPlay(attackTeam, 15);
        }
        else
        {
            setTeamPlay(attackTeam, 11);
        }
        setTeamStep(attackTeam, 1);
        setStatSlot(period);
        resetPossessionClock();
        resetInboundClock();
        resetShotClock();
        updateTimeLimit();
    }

    /**
     * Game times up to 180000 ms apply to every period. Longer game times apply to regular
     * periods, but overtime (period above 4) is cut to 300000. For example, a 600000 ms game gives
     * 600000 per quarter and 300000 per overtime.
     */
    final void updateTimeLimit()
    {
        if (Basketball.gameTime > 180000)
        {
            if (period > 4)
            {
                gameClock = 300000;
            }
            else
            {
                gameClock = Basketball.gameTime;
            }
        }
        else
        {
            gameClock = Basketball.gameTime;
        }
    }

    /**
     * With no confirmation pending, play resumes and focus returns here. With one pending, the
     * result screen (50) or screen 42 opens instead, and the match stays stopped.
     */
    final void resume()
    {
        if (!confirmPending)
        {
            Basketball.menuSelection = -99;
            GameScreen.setRepaintEnabled(true);
            Widget.setFocus(this);
            running = true;
            menuShown = false;
            return;
        }

        if (gameOver)
        {
            changeScreen(50);
        }
        else
        {
            changeScreen(42);
        }
        confirmPending = false;
    }

    /**
     * Releases everything and clears Basketball.match. Later calls through Basketball.match would
     * find nothing, so this must be the last call on the match.
     */
    public final void finishGame()
    {
        dirtyMask = 0;
        stop();
        destroy();
        Basketball.match = null;
    }

    /**
     * Frees the images and returns to screen 6. Cleared input flags keep a held key from moving a
     * player later.
     */
    public final void restartGame()
    {
        System.gc();
        dirtyMask = 0;
        clearAllImages();
        changeScreen(6);
        clearInputFlags();
    }

    final void setPaused(boolean value)
    {
        confirmPending = value;
    }

    /**
     * Two passes: the first rewrites LEFTSOFTKEY as a FIRE press, and the second handles the
     * event. Key handling returns 1 to mark the event as used.
     */
    public final int handleEvent(int type, int action, int keyCode)
    {
        switch (type)
        {
            // LEFTSOFTKEY is handled as a press of FIRE (the hold/fire key), and RIGHTSOFTKEY as the
            // restart command below.
            case LEFTSOFTKEY:
                type = KEYDOWN;
                action = Canvas.FIRE;
                keyCode = 0;
                break;

            default:
                break;
        }
        switch (type)
        {
            case ITEMSELECTED:
                switch (action)
                {
                    case 1087:
                        Basketball.stopSound();
                        restartGame();
                        return 1;
                }
                return 1;

            case KEYDOWN:
                // Keys are ignored for most of the 5000 ms intro. Only the last 512 ms accept
                // input.
                if (introTimer > 512)
                {
                    return 1;
                }
                // The # key calls a play: the attack's list while the user's team has the ball,
                // the defence's while it defends. The match runs on under the list.
                if (keyCode == Canvas.KEY_POUND)
                {
                    Basketball.screen = new PlayoffScreen(userTeam == attackTeam ? 48 : 49);
                    return 1;
                }
                switch (action)
                {
                    // UP after any up direction gives straight up. After left, down-left or
                    // up-left with pressUp clear it gives up-left. After right, down-right or down
                    // it gives up-right. While pressUp still has a bit set it changes nothing. For
                    // example, holding LEFT (state 4) and pressing UP gives up-left, state 5.
                    case Canvas.UP:
                        if (inputState != 7 && inputState != 5 && inputState != 6)
                        {
                            if (inputState <= 5 && inputState >= 3 || pressUp != 0)
                            {
                                if (inputState <= 1 && inputState >= 7 || pressUp != 0)
                                {
                                    break;
                                }
                                pressUpLeft = 3;
                                inputState = 5;
                                break;
                            }
                            pressUpRight = 3;
                            inputState = 7;
                            break;
                        }
                        pressUp = 3;
                        pressUpRight = 0;
                        pressUpLeft = 0;
                        inputState = 6;
                        break;

                    case Canvas.LEFT:
                        pressLeft = 3;
                        inputState = 4;
                        break;

                    case Canvas.RIGHT:
                        pressRight = 3;
                        inputState = 0;
                        break;

                    // DOWN mirrors UP. After a down direction it gives straight down. After left
                    // or up-left it gives down-left. After right, up or up-right it gives
                    // down-right.
                    case Canvas.DOWN:
                        if (inputState != 1 && inputState != 3 && inputState != 2)
                        {
                            if (inputState <= 5 && inputState >= 3 || pressDown != 0)
                            {
                                if (inputState <= 1 && inputState >= 7 || pressDown != 0)
                                {
                                    break;
                                }
                                pressDownLeft = 3;
                                inputState = 3;
                                break;
                            }
                            pressDownRight = 3;
                            inputState = 1;
                            break;
                        }
                        pressDown = 3;
                        pressDownRight = 0;
                        pressDownLeft = 0;
                        inputState = 2;
                        break;

                    // Only the first press starts timing, so key repeat does not restart holdTime.
                    case Canvas.FIRE:
                        if (!holdPending)
                        {
                            holdPending = true;
                            holdTime = 0;
                        }
                        break;
                }
                // The game action is tried first, then the raw key code, so numeric keys also
                // count for double-tap detection.
                if (!handleKeyPress(action))
                {
                    handleKeyPress(keyCode);
                }
                return 1;

            case KEYUP:
                if (introTimer > 512)
                {
                    return 1;
                }
                switch (action)
                {
                    // Action 0 with key code -6 falls through into the FIRE release handling.
                    case 0:
                        if (keyCode != -6)
                        {
                            break;
                        }
                        // action 0 with key code -6 is handled like the fire key
                    case Canvas.FIRE:
                        holdPending = false;
                        // A release within 350 ms is a tap: it passes, or it tries an action and
                        // switches player if none applies. Longer holds are handled in
                        // updatePlayerInput.
                        if (holdTime <= 350)
                        {
                            // A tap while holding the ball passes at once, except in player state
                            // 10. Without the ball, a failed action hands control to another
                            // player.
                            if (activePlayer.hasBall)
                            {
                                if (activePlayer.getState() != 10)
                                {
                                    activePlayer.passBallNow();
                                }
                            }
                            else if (!activePlayer.tryAction())
                            {
                                switchToNearestPlayer();
                            }
                        }
                        break;

                    case Canvas.UP:
                        // Masking with 0xfffffffd clears bit value 2, the held bit. A single input
                        // still pending in bit value 1 is kept.
                        pressUp &= 0xfffffffd;
                        pressUpRight &= 0xfffffffd;
                        pressUpLeft &= 0xfffffffd;
                        releaseTimer = 4;
                        break;

                    case Canvas.LEFT:
                        pressLeft &= 0xfffffffd;
                        pressUpLeft &= 0xfffffffd;
                        pressDownLeft &= 0xfffffffd;
                        releaseTimer = 4;
                        // Recording the released key lets handleKeyRelease move the double-tap to
                        // its released state.
                        tapKey = action;
                        break;

                    case Canvas.RIGHT:
                        pressRight &= 0xfffffffd;
                        pressDownRight &= 0xfffffffd;
                        pressUpRight &= 0xfffffffd;
                        releaseTimer = 4;
                        tapKey = action;
                        break;

                    case Canvas.DOWN:
                        pressDown &= 0xfffffffd;
                        pressDownRight &= 0xfffffffd;
                        pressDownLeft &= 0xfffffffd;
                        releaseTimer = 4;
                        break;
                }
                switch (keyCode)
                {
                    // Key code -7 on release works like a FIRE tap, but it uses passBall(true).
                    // While holding the ball in state 10 inside the court it does nothing.
                    case -7:
                        holdPending = false;
                        if (holdTime <= 350)
                        {
                            if (activePlayer.hasBall)
                            {
                                if (activePlayer.getState() == 10 && inCourt)
                                {
                                    break;
                                }
                                activePlayer.passBall(true);
                                break;
                            }
                            if (!activePlayer.tryAction())
                            {
                                switchToNearestPlayer();
                            }
                        }
                        break;

                    default:
                        break;
                }
                handleKeyRelease(action, keyCode);
                return 1;

            // The right soft key goes through the same path as menu item 1087: sound stops and the
            // game restarts.
            case RIGHTSOFTKEY:
                return handleEvent(ITEMSELECTED, 1087, 0);

            default:
                return super.handleEvent(type, action, keyCode);
        }
    }

    /**
     * Returns true when the key counts as a direction (arrows and 1 to 9 except 5). In that case a
     * first press starts a 500 ms double-tap window. Otherwise it returns false so the caller can
     * try the raw key code.
     */
    final boolean handleKeyPress(int keyCode)
    {
        // Double-tap detection: tapMode 1 marks a first press, 2 a release within 500 ms
        // (tapTimer, decremented in tickClocks), and 3 a second press of the same key. tapKey 0
        // never matches.
        if (tapTimer > 0 && tapKey == keyCode && tapMode == 2)
        {
            tapMode = 3;
            return true;
        }

        switch (keyCode)
        {
            default:
                return false;

            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                tapMode = 1;
                tapTimer = 500;
                tapKey = keyCode;
                break;
        }
        return true;
    }

    /**
     * A release of the tracked key during the window advances the tap to state 2. Any other
     * release clears tracking completely.
     */
    final void handleKeyRelease(int action, int keyCode)
    {
        if (tapTimer > 0 && tapMode == 1 && (tapKey == action || tapKey == keyCode))
        {
            tapMode = 2;
            return;
        }

        tapMode = 0;
        tapTimer = 0;
        tapKey = 0;
    }

    /**
     * Feeds pending directions to the controlled player once per tick, unless it is busy. Up-ish
     * and down-ish directions also try to beat a flagged defender (true for up, false for down),
     * and plain left and right do not.
     */
    private void updatePlayerInput()
    {
        if (activePlayer.isBusy())
        {
            return;
        }

        boolean hasInput = false;
        if (pressUp > 0)
        {
            activePlayer.setInput(0, 0, true);
            activePlayer.tryBeatFlaggedDefender(true);
            pressUp &= 0xfffffffe;
            hasInput = true;
        }
        if (pressUpRight > 0)
        {
            activePlayer.setInput(1, 1, true);
            activePlayer.tryBeatFlaggedDefender(true);
            pressUpRight &= 0xfffffffe;
            hasInput = true;
        }
        if (pressRight > 0)
        {
            activePlayer.setInput(2, 2, true);
            pressRight &= 0xfffffffe;
            hasInput = true;
        }
        if (pressDownRight > 0)
        {
            activePlayer.setInput(3, 3, true);
            activePlayer.tryBeatFlaggedDefender(false);
            pressDownRight &= 0xfffffffe;
            hasInput = true;
        }
        if (pressDown > 0)
        {
            activePlayer.setInput(4, 4, true);
            activePlayer.tryBeatFlaggedDefender(false);
            pressDown &= 0xfffffffe;
            hasInput = true;
        }
        if (pressDownLeft > 0)
        {
            activePlayer.setInput(5, 5, true);
            activePlayer.tryBeatFlaggedDefender(false);
            pressDownLeft &= 0xfffffffe;
            hasInput = true;
        }
        if (pressLeft > 0)
        {
            activePlayer.setInput(6, 6, true);
            pressLeft &= 0xfffffffe;
            hasInput = true;
        }
        if (pressUpLeft > 0)
        {
            activePlayer.setInput(7, 7, true);
            activePlayer.tryBeatFlaggedDefender(true);
            pressUpLeft &= 0xfffffffe;
            hasInput = true;
        }
        // Movement continues for up to four ticks after the last release through releaseTimer,
        // unless a special action is running.
        if ((releaseTimer > 0 || hasInput) && !activePlayer.isInSpecialAction()
                && !activePlayer.isBusy())
        {
            activePlayer.setMotion(1);
        }
        releaseTimer = releaseTimer > 0 ? releaseTimer - 1 : 0;
        // A hold longer than 350 ms tries the player's action every tick. Without the ball, a
        // failed action starts a contest instead.
        if (holdPending && holdTime > 350)
        {
            if (activePlayer.hasBall)
            {
                activePlayer.tryAction();
                return;
            }

            if (!activePlayer.tryAction())
            {
                activePlayer.startContest();
            }
        }
    }

    /**
     * Selection moves to the best-placed teammate on the user's team, and the old player is
     * deselected first.
     */
    private void switchToNearestPlayer()
    {
        activePlayer.setSelected(false);
        activePlayer = pickNearestPlayer(getTeamStart(userTeam), activePlayer);
        activePlayer.setSelected(true);
    }

    /**
     * Only teammates ahead of the ball in the attack direction (y * sideSign greater than the
     * ball's) are considered. The closest by squared distance in whole units wins, so dx 3 and dy
     * 4 give 25. With none ahead, the teammate from findNearestTeammate is used.
     */
    final Player2 pickNearestPlayer(int start, Player2 current)
    {
        int count = 0;
        int cx = getBallX();
        int cy = getBallY();
        for (int i = 0; i < 5; i++)
        {
            if (players[start + i] != current && players[start + i].getY() * sideSign > cy * sideSign)
            {
                nearby[count] = players[start + i];
                count++;
            }
        }
        Player2 best = current.findNearestTeammate(false, 0, cx, cy);
        int bestDist = 100000;
        for (int i = 0; i < count; i++)
        {
            int dx = nearby[i].getX() - cx >> 10;
            int dy = nearby[i].getY() - cy >> 10;
            int dist = dx * dx + dy * dy;
            if (dist < bestDist)
            {
                best = nearby[i];
                bestDist = dist;
            }
        }

        return best;
    }

    /**
     * Returns the team whose direction equals side. Any other value gives the away team.
     */
    private int getTeamFacing(int side)
    {
        if (getTeamDirection(homeTeam) == side)
        {
            return homeTeam;
        }
        return awayTeam;
    }

    /**
     * Insertion sort that puts bodies with larger depth first, so nearer bodies are painted over
     * farther ones.
     */
    private void sortDrawOrder()
    {
        for (int i = 1; i < 15; i++)
        {
            int body = drawOrder[i];
            int j;
            for (j = i; j > 0 && bodies[drawOrder[j - 1]].getDepth() < bodies[body].getDepth(); j--)
            {
                drawOrder[j] = drawOrder[j - 1];
            }

            drawOrder[j] = body;
        }
    }

    /**
     * Null only ends the current message. Text is rendered once into messageImage and lasts 2000
     * ms. Text wider than the 176-pixel screen is drawn from x 0, and shorter text is drawn at x
     * 88 with alignment 2.
     */
    public final void showMessage(String str)
    {
        if (str == null)
        {
            messageTime = 0;
            return;
        }

        messageText = str;
        messageTime = 2000;
        messageGraphics.setClip(0, 0, 352, 10);
        messageGraphics.setColor(0);
        messageGraphics.fillRect(0, 0, 352, 10);
        if (font.stringWidth(messageText, -1) > 176)
        {
            font.drawString(messageGraphics, 0, 1, messageText, -1, 0);
            return;
        }
        else
        {
            font.drawString(messageGraphics, 88, 1, messageText, -1, 2);
            return;
        }
    }

    /**
     * Sets the text and the layout numbers for one banner style. It lasts 3000 ms after any slide,
     * or 5000 ms for style 8. Styles not listed are drawn still and centred.
     */
    final void setBanner(String text, int style)
    {
        bannerText = text;
        bannerStyle = style;
        bannerTime = 3000;
        BitmapFont bannerFont = Widget.getFont(0, true);
        switch (bannerStyle)
        {
            default:
                bannerScroll = 0;
                bannerOffsetB = 0;
                break;

            // Style 8 uses three lines: the first slides in from the left, the second from the
            // right, and the third appears centred once both have arrived.
            case 8:
                bannerOffsetB = 1 + bannerText.indexOf('\n');
                bannerSplitIndex = 1 + bannerText.indexOf('\n', bannerOffsetB + 1);
                bannerPosA = (176 - bannerFont.stringWidth(bannerText, bannerSplitIndex)) / 2;
                bannerOffsetA = bannerPosA + bannerFont.stringWidth(bannerText, bannerOffsetB);
                if (bannerOffsetA > 88)
                {
                    bannerScroll = bannerOffsetA << 10;
                }
                else
                {
                    bannerScroll = 176 - bannerOffsetA << 10;
                }
                bannerTime = 5000;
                break;

            // Two lines slide in from opposite sides. With posA 30 and offsetA 50, the scroll
            // becomes (176 - 30) << 10. The first line starts at -116 and the second at 196, just
            // off each edge.
            case 3:
                bannerSplitIndex = 1 + bannerText.indexOf('\n');
                bannerPosA = (176 - bannerFont.stringWidth(bannerText, bannerSplitIndex)) / 2;
                bannerOffsetA = (176 - bannerFont.stringWidth(bannerText.substring(bannerSplitIndex), -1)) / 2;
                if (bannerPosA < bannerOffsetA)
                {
                    bannerScroll = 176 - bannerPosA << 10;
                }
                else
                {
                    bannerScroll = 176 - bannerOffsetA << 10;
                }
                break;

            // 180224 is 176 << 10, so the text starts one screen width to the right and slides to
            // x 0.
            case 9:
                bannerPosA = 176;
                bannerOffsetA = 0;
                bannerScroll = 180224;
                bannerDone = true;
                break;

            // Two still lines, each centred by its own width. For example, widths 100 and 60 give
            // x 38 and 58.
            case 7:
                bannerSplitIndex = 1 + bannerText.indexOf('\n');
                bannerPosA = bannerFont.stringWidth(bannerText, bannerSplitIndex);
                bannerOffsetB = bannerFont.stringWidth(bannerText, -1) - bannerPosA;
                bannerPosA = (176 - bannerPosA) / 2;
                bannerOffsetB = (176 - bannerOffsetB) / 2;
                break;

            // Text 100 pixels wide gives posA 38 and offsetA 138. Since 138 > 88, the scroll is
            // 138 << 10, so the text starts at 38 - 138 = -100, fully off the left edge. At 250
            // per ms it arrives in about 565 ms.
            case 4:
                bannerPosA = (176 - bannerFont.stringWidth(bannerText, -1)) / 2;
                bannerOffsetA = bannerPosA + bannerFont.stringWidth(bannerText, -1);
                if (bannerOffsetA > 88)
                {
                    bannerScroll = bannerOffsetA << 10;
                }
                else
                {
                    bannerScroll = 176 - bannerOffsetA << 10;
                }
                break;

            // Style 10 sets up no banner. It reuses the message strip to redraw messageText in the
            // white font.
            case 10:
            {
                font = Widget.getFont(0xffffff, false);
                font.drawString(messageGraphics, 0, 0, messageText, -1, 0);
                return;
            }
        }
    }

    /**
     * Each listed size is the exact number of bytes read for that file. A failure in one file is
     * printed and the rest still load.
     */
    static final void loadSounds()
    {
        try
        {
            sounds = new Sound[4];
            loadSound((byte) 0, 9258, "/horn.wav");
            loadSound((byte) 1, 7604, "/swish.wav");
            loadSound((byte) 2, 8046, "/brick.wav");
            loadSound((byte) 3, 17530, "/cheer.wav");
            return;
        }
        catch (Exception exception)
        {
            System.out.println(exception.getMessage());
        }
    }

    /**
     * readFully throws when the resource holds fewer bytes than size. The error is printed and the
     * Sound is still built from the partly filled array.
     */
    static final void loadSound(byte index, int size, String path)
    {
        InputStream stream = path.getClass().getResourceAsStream(path);
        DataInputStream in = new DataInputStream(stream);
        byte data[] = new byte[size];
        try
        {
            in.readFully(data);
            in.close();
        }
        catch (Exception ex)
        {
            System.out.println("IOException:" + ex);
        }
        try
        {
            sounds[index] = new Sound(data, Sound.FORMAT_WAV);
            return;
        }
        catch (Exception ex)
        {
            System.out.println("Sound Not Loaded");
            return;
        }
    }

    /**
     * Does nothing when sound is off or effects are muted. The effect is stopped first so a replay
     * restarts it. The play count is 1 for a single play and 0 for the looping case.
     */
    public static final void playSfx(byte index, boolean loop)
    {
        if (!Basketball.soundOn)
        {
            return;
        }
        if (sfxMuted)
        {
            return;
        }

        stopSfx(index);
        try
        {
            if (!loop)
            {
                sounds[index].play(1);
            }
            else
            {
                sounds[index].play(0);
            }
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    static final void stopSfx(int soundIndex)
    {
        sounds[soundIndex].stop();
    }

    public static final void collectGarbage()
    {
        System.gc();
        Thread.yield();
    }

    /**
     * When the attacking team is flagged as robbed, possession flips to the defence.
     */
    final void checkStolenBall()
    {
        if (attackTeam != -99 && isBallStolen(attackTeam))
        {
            giveBallToDefence();
        }
    }

    /**
     * Game loop step. Elapsed time is capped at 150 ms, so a stall does not throw the ball across
     * the court, but holdTime still gets the full time. During the intro only timers, camera and
     * banner run. After it, players move before the ball, and the clocks run before possession
     * checks. When the game has just ended, the possession and cue checks are skipped. Exceptions
     * are swallowed.
     */
    final void tick(int ticks, int dt)
    {
        try
        {
            if (!running || menuShown)
            {
                return;
            }

            int step = ticks;
            if (ticks > 150)
            {
                step = 150;
            }
            if (holdPending)
            {
                holdTime += ticks;
            }
            if (introTimer > 0)
            {
                tickTime(step);
                if (bannerTime > 0)
                {
                    updateBanner(step);
                }
            }
            else
            {
                // While a screen change is waiting, play freezes but the banner keeps animating,
                // which lets drawSelf see it end.
                if (!transitionPending)
                {
                    updatePlayers(step);
                    checkStolenBall();
                    updatePhysics(step);
                    updateCamera(step);
                    updateAnimTick(step);
                    if (tickClocks(step))
                    {
                        return;
                    }
                    checkPossession();
                    showPendingCue(step);
                }
                if (bannerTime > 0)
                {
                    updateBanner(step);
                }
            }
            // Input is applied even during the intro and during a pending transition.
            updatePlayerInput();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Moves the banner's slide toward 0: style 3 by 300 per ms, styles 4 and 8 by 250, style 9 by
     * 200. For example, a 50 ms step moves style 3 by 15000 >> 10 = 14 pixels. While a slide is in
     * progress the method returns early, so bannerTime starts counting only after the text
     * arrives.
     */
    final void updateBanner(int step)
    {
        switch (bannerStyle)
        {
            default:
                break;

            case 3:
                if (0 != bannerScroll)
                {
                    int delta = 300 * step;
                    if (delta >= bannerScroll)
                    {
                        bannerScroll = 0;
                        break;
                    }
                    bannerScroll -= delta;
                    return;
                }
                break;

            case 4:
            case 8:
                if (0 != bannerScroll)
                {
                    int delta = 250 * step;
                    if (delta >= bannerScroll)
                    {
                        bannerScroll = 0;
                        break;
                    }
                    bannerScroll -= delta;
                    return;
                }
                break;

            case 9:
                if (0 <= bannerScroll)
                {
                    int delta = 200 * step;
                    if (!bannerDone)
                    {
                        if (delta >= bannerScroll)
                        {
                            bannerScroll = -2;
                            break;
                        }
                        bannerScroll -= delta;
                        return;
                    }
                    if (delta >= bannerScroll)
                    {
                        bannerScroll = 0;
                        break;
                    }
                    bannerScroll -= delta;
                    return;
                }
                // In the style 9 pause, after a slide the scroll is set to -2 and then falls by
                // each step. Below -500 it becomes -1, and on the next tick bannerDone is set and
                // the text slides in again from 176 pixels.
                if (!bannerDone)
                {
                    if (bannerScroll < -500)
                    {
                        bannerScroll = -1;
                        break;
                    }
                    if (bannerScroll < -1)
                    {
                        bannerScroll -= step;
                        break;
                    }
                    if (bannerScroll == -1)
                    {
                        bannerDone = true;
                        bannerScroll = 180224;
                    }
                }
                break;
        }
        if (bannerTime > step)
        {
            bannerTime -= step;
            return;
        }

        bannerTime = 0;
    }

    /**
     * Intro step: counts down introTimer and shows the seconds left, for example 4999 as 4. It
     * shows the intro banner once, walks every player toward centre court, and clears direction
     * flags so presses during the intro cause no movement.
     */
    final void tickTime(int step)
    {
        introTimer -= step;
        intArgs[0] = introTimer / 1000;
        updateTimeLimit();
        showMessage(Widget.formatString(Basketball.strings.getString(1121), 0, null, 1, intArgs));
        updateCamera(step);
        showPendingCue(step);
        if (!msgShown)
        {
            msgShown = true;
            setBanner(Basketball.strings.getString(1239), 4);
        }
        for (int i = 0; i < 10; i++)
        {
            players[i].advance(step);
            players[i].moveToward(0, 0, true, true);
            players[i].setChasesBall(false);
        }

        // Only the two point players (4 and 9) chase the ball during the intro.
        players[4].setChasesBall(true);
        players[9].setChasesBall(true);
        clearInputFlags();
    }

    /**
     * While the user's team holds the ball, the user always controls the holder.
     */
    final void checkPossession()
    {
        if (ballTeam == userTeam && getPhase() == 3)
        {
            activePlayer.setSelected(false);
            activePlayer = getBallHolder();
            activePlayer.setSelected(true);
        }
        updateActiveArrow();
    }

    /**
     * A free ball is followed directly with easing (mode 2). A held ball is followed through the
     * holder's sprite, and the current mode is kept.
     */
    final void updateCamera(int step)
    {
        switch (getPhase())
        {
            default:
                camTarget = ballSprite;
                cameraMode = 2;
                break;

            case 3:
                camTarget = getBallHolder().getSprite();
                break;
        }

        moveCamera(step);
    }

    /**
     * Runs the ball step and then the possession rules that depend on position.
     */
    final void updatePhysics(int step)
    {
        stepBall(step);
        ballOutOfCourt = false;
        // A ball behind the attacking team's half (y*sideSign < 0) gives possession away, unless
        // inBackcourt is still set. That flag is set at inbounds and cleared below once the
        // holder brings the ball forward.
        if (getBallY() * sideSign < 0)
        {
            if (!inBackcourt)
            {
                resetAfterBackcourt();
            }
        }
        else if (getPhase() == 3 && attackTeam != -99 && !isInbounding(attackTeam))
        {
            inBackcourt = false;
        }
        // An inbound play starts with the ball outside the court, so while the attack is
        // inbounding this counts only for the inbound clock and does not reset.
        if (!inCourt)
        {
            resetShotClock();
            ballOutOfCourt = true;
            if (attackTeam == -99 || !isInbounding(attackTeam))
            {
                resetAfterOutOfBounds();
                return;
            }
        }
        checkCrowdCheer();
        // Phases 1 (rebound) and 7 (tip-off) send the nearest players to the ball and let players
        // in state 7 jump to grab or tip the ball.
        if (getPhase() == 1 || getPhase() == 7)
        {
            inBackcourt = true;
            assignReboundChasers();
            resolveLooseBall();
        }
        // Possession settles into attackTeam and sideSign every tick, and a change of direction
        // turns the camera.
        attackTeam = ballTeam;
        sideSign = attackTeam != -99 ? getTeamDirection(attackTeam) : 0;
        setCameraSide(sideSign);
    }

    /**
     * The cheer can play only on an away-team inbound right after a basket, and after each basket
     * the away team inbounds because the home team scored. For example, 50 to 48 with 90 s left
     * gives margin 2 and a cheer. With 3 minutes left the same score gives 17 and no cheer unless
     * the shot was a highlight.
     */
    final boolean checkCrowdCheer()
    {
        if (getPhase() == 5 && attackTeam == awayTeam && cheerArmed)
        {
            // Crowd cheer rule: a margin of 3 points or fewer counts as close. With more than two
            // minutes left, 15 is added to the margin, so early in a period only a highlight shot
            // triggers the cheer.
            int margin = Basketball.abs(getTotalScore(homeTeam) - getTotalScore(awayTeam));
            if (gameClock > 120000)
            {
                margin += 15;
            }
            if (isHighlightShot() || margin <= 3)
            {
                playSfx((byte) 3, false);
                return true;
            }
        }
        cheerArmed = false;
        return false;
    }

    /**
     * The inbound clock runs while the ball is held outside the court, so only while the inbounder
     * has it.
     */
    final boolean isInboundClockRunning()
    {
        if (ballOutOfCourt && getPhase() == 3)
        {
            return true;
        }
        return false;
    }

    /**
     * The backcourt clock runs while the ball is held inside the court in the attack's backcourt,
     * outside an inbound play.
     */
    final boolean isPossessionClockRunning()
    {
        if (inBackcourt && !ballOutOfCourt && getPhase() == 3 && !isInbounding(attackTeam))
        {
            return true;
        }
        return false;
    }

    /**
     * The shot clock runs whenever a team attacks outside an inbound play, including during loose
     * balls and shots.
     */
    final boolean isShotClockRunning()
    {
        if (attackTeam != -99 && !isInbounding(attackTeam))
        {
            return true;
        }
        return false;
    }

    /**
     * The game clock stops for an inbound after a period start or an out-of-bounds reset
     * (resetMode 1). After a basket it keeps running, except in the last two minutes.
     */
    final boolean isGameClockActive()
    {
        if (attackTeam != -99 && isInbounding(attackTeam) && (resetMode == 1 || gameClock < 120000))
        {
            return false;
        }
        return true;
    }

    /**
     * Counts all clocks down by the step and then applies their rules in a fixed order: inbound,
     * backcourt, shot clock, then period end. It returns true only when the game has ended, so
     * tick can stop at once.
     */
    final boolean tickClocks(int step)
    {
        if (isGameClockActive())
        {
            gameClock -= step;
            timeoutClock -= timeoutClock > 0 ? step : 0;
            if (timeoutClock < 0)
            {
                timeoutClock = 0;
            }
        }

        tapTimer -= step;
        // Seconds inside the current minute: 95300 ms gives 35300 / 1000 = 35, shown as 1:35.
        int seconds = gameClock % 60000 / 1000;
        if (displayedSeconds != seconds)
        {
            displayedSeconds = seconds;
            dirtyMask |= 4;
        }

        shotClock -= isShotClockRunning() ? step : 0;
        possessionClock -= isPossessionClockRunning() ? step : 0;
        inboundClock -= isInboundClockRunning() ? step : 0;
        cooldown -= step;
        int shown = shotClock / 1000;
        if (shown < 0)
        {
            shown = 0;
        }

        if (shotClock < gameClock)
        {
            String shownSeconds = "" + shown / 10 + shown % 10;
        }

        checkInboundClock();
        checkPossessionClock();
        checkShotClock();
        if (checkGameEnd())
        {
            return true;
        }
        return false;
    }

    final void checkInboundClock()
    {
        if (ballOutOfCourt && attackTeam != -99 && isInbounding(attackTeam) && inboundClock <= 0)
        {
            resetAfterFiveSeconds();
        }
    }

    final void checkPossessionClock()
    {
        if (inBackcourt && possessionClock <= 0)
        {
            resetAfterTenSeconds();
        }
    }

    /**
     * The period ends once the clock is at 750 ms or less. The rules wait while the ball is in
     * phase 2, 4, 7 or 8 or higher than 2048. Periods 1 and 3 go to the next period, 2 to half
     * time, and later periods continue only on a tie, up to period 15. A tie at 15 ends the game.
     */
    final boolean checkGameEnd()
    {
        if (gameClock <= 750)
        {
            switch (getPhase())
            {
                case 2:
                case 4:
                case 7:
                case 8:
                    break;

                default:
                    if (getBallZ() <= 2048)
                    {
                        if (period == 1 || period == 3)
                        {
                            endPeriod();
                        }
                        else if (period == 2)
                        {
                            endHalf();
                        }
                        else if (getTotalScore(homeTeam) == getTotalScore(awayTeam) && period < 15)
                        {
                            endPeriod();
                        }
                        else
                        {
                            endGame();
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * With the reset value 24200 and expiry at 750, an attack gets 23450 ms. The horn always
     * sounds. In phases 2, 4 and 8 the clock only restarts and the ball is not turned over.
     */
    final void checkShotClock()
    {
        if (shotClock <= 750)
        {
            playSfx((byte) 0, false);
            resetShotClock();
            switch (getPhase())
            {
                case 2:
                case 4:
                case 8:
                    return;

                default:
                    resetAfterShotClock();
                    return;
            }
        }
        if (resetNeeded)
        {
            resetShotClock();
        }
    }

    /**
     * Turns the pending cue into a banner once and clears it. Cues 4 and 6 show nothing. It also
     * counts messageTime down by the step and bannerWait down by one each tick.
     */
    final void showPendingCue(int step)
    {
        switch (pendingCue)
        {
            default:
                break;

            case 1:
                Basketball.match.setBanner(Basketball.strings.getString(1232), 3);
                break;

            case 2:
                Basketball.match.setBanner(Basketball.strings.getString(1233), 9);
                break;

            case 3:
                Basketball.match.setBanner(Basketball.strings.getString(1234), 9);
                break;

            case 5:
                Basketball.match.setBanner(Basketball.strings.getString(1235), 9);
                break;

            case 7:
                Basketball.match.setBanner(Basketball.strings.getString(1236), 9);
                break;

            case 8:
                Basketball.match.setBanner(Basketball.strings.getString(1237), 9);
                break;

            case 9:
                Basketball.match.setBanner(Basketball.strings.getString(1238), 9);
                break;
        }
        pendingCue = 0;
        messageTime -= step;
        bannerWait--;
    }

    /**
     * Advances the attack's play steps and updates every player. The ball holder checks contact
     * against every player whose humanTeam flag differs. A catch by a defender who was not the
     * pass target, outside an inbound, is a turnover.
     */
    final void updatePlayers(int step)
    {
        if (attackTeam != -99)
        {
            checkTeamReady(attackTeam);
        }
        for (int i = 0; i < 10; i++)
        {
            players[i].update(step);
        }

        for (int j = 0; j < 10; j++)
        {
            if (players[j].hasBall)
            {
                for (int k = 0; k < 10; k++)
                {
                    if (k != j && players[j].humanTeam != players[k].humanTeam
                            && (players[j].humanTeam && !players[k].humanTeam || !players[j].humanTeam && players[k].humanTeam))
                    {
                        players[j].checkContact(players[k]);
                    }
                }
            }
            if (players[j].tryCatchBall())
            {
                if (!players[j].isAwaitingPass())
                {
                    if (attackTeam != -99 && !isInbounding(attackTeam) && players[j].getTeamIndex() != attackTeam)
                    {
                        giveBallToDefence();
                    }
                }
                else
                {
                    players[j].setAwaitingPass(false, null);
                }
            }
            players[j].advance(step);
        }
    }

    /**
     * The rim animation advances one entry per tick, not per millisecond, so its speed follows the
     * frame rate. At step 5 the basket is scored and the scorer message is queued (language 0
     * only). After step 17 the animation resets to frame 0. The rim at the negative y end is used
     * for a ball with y < 0.
     */
    final void updateAnimTick(int step)
    {
        if (getPhase() == 4)
        {
            animMode = 2;
        }
        if (animMode == 2)
        {
            int index = 14;
            if (getBallY() < 0)
            {
                index = 13;
            }
            if (animStep < 17)
            {
                if (animStep == 5)
                {
                    Player2 scorer = lastToucher;
                    if (Basketball.language == 0 && scorer != null)
                    {
                        stringArgs[0] = scorer.getDisplayName();
                        intArgs[0] = getShotPoints();
                        queuedMessage = Widget.formatString(Basketball.strings.getString(1120), 1, stringArgs, 1, intArgs);
                        queuedMessagePending = true;
                    }
                    handleBasketScored();
                }
                animStep++;
            }
            else
            {
                animStep = 0;
                animMode = 0;
            }
            // rimAnimFrames values are rows of rimFrames (0–4), and every entry must stay below 5.
            int frame = rimAnimFrames[animStep];
            bodies[index].setFrame(rimFrames[frame][0], rimFrames[frame][1], rimFrames[frame][2],
                    rimFrames[frame][3], rimFrames[frame][4], rimFrames[frame][5], 0);
        }
    }

    /**
     * Places the off-screen marker for the controlled player. A sprite at x 190, y 100 and height
     * 20 gives point (176, 120) and side 2. paintActiveArrow then pulls it in by the frame size to
     * (164, 111).
     */
    final void updateActiveArrow()
    {
        if (activePlayer == null)
        {
            return;
        }
        Sprite sprite = activePlayer.getSprite();
        int drawX = sprite.getScreenX();
        int drawY = sprite.getScreenY();
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int x = drawX;
        int y = drawY;
        int pos = 0;
        boolean outside = false;
        // The screen area is 176 wide and runs from 12 to 198 in height. Off-screen sides are
        // numbered clockwise from the top: 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom,
        // 5 bottom-left, 6 left, 7 top-left. That number indexes arrowFrames.
        if (drawX > 176)
        {
            x = 176;
            y += height;
            outside = true;
            pos = 2;
        }
        else if (drawX + width < 0)
        {
            x = 0;
            y += height;
            outside = true;
            pos = 6;
        }
        if (drawY > 198)
        {
            y = 198;
            outside = true;
            if (pos == 2)
            {
                pos = 3;
            }
            else if (pos == 6)
            {
                pos = 5;
            }
            else
            {
                pos = 4;
            }
        }
        else if (drawY + height < 12)
        {
            y = 12;
            outside = true;
            if (pos == 2)
            {
                pos = 1;
            }
            else if (pos == 6)
            {
                pos = 7;
            }
            else
            {
                pos = 0;
            }
        }
        arrowShown = outside;
        arrowX = x;
        arrowY = y;
        arrowIndex = pos;
    }

    /**
     * Picks one chaser per team for a rebound and sends it to the predicted target. Once chosen, a
     * chaser is kept until the next miss resets reboundChaser. Team rows 0 and 1 are handled the
     * same way.
     */
    final void assignReboundChasers()
    {
        int bestDist = 9999999;
        int bestIndex = -1;
        if (reboundChaser[0] == -1)
        {
            for (int i = 0; i < 5; i++)
            {
                Player2 player = teamRoster[0][i];
                // The first roster player whose zone equals the current rebound zone chases
                // the ball. If nobody matches, the player nearest the predicted target is used
                // instead. reboundChaser stays set until the next miss clears it.
                if (player.zone == Basketball.match.getReboundZone())
                {
                    reboundChaser[0] = i;
                    player.setChasesBall(true);
                    player.setDestination(Basketball.match.getTargetX(), Basketball.match.getTargetY(), 0);
                    break;
                }
                // Distances are squared in whole units (>> 10), so a player 3 units across and 4
                // along scores 25.
                int px = player.getX();
                int py = player.getY();
                int dx = Basketball.match.getTargetX() - px >> 10;
                int dy = Basketball.match.getTargetY() - py >> 10;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist)
                {
                    bestIndex = i;
                    bestDist = dist;
                }
            }
        }
        if (reboundChaser[0] == -1)
        {
            reboundChaser[0] = bestIndex;
            teamRoster[0][bestIndex].setChasesBall(true);
            teamRoster[0][bestIndex].setDestination(Basketball.match.getTargetX(), Basketball.match.getTargetY(), 0);
        }
        int bestDist2 = 9999999;
        int bestIndex2 = -1;
        if (reboundChaser[1] == -1)
        {
            for (int i = 0; i < 5; i++)
            {
                Player2 player = teamRoster[1][i];
                // This is the same choice for the second team. The extra reboundChaser check stops a
                // second match once a chaser is chosen.
                if (player.zone == Basketball.match.getReboundZone() && reboundChaser[1] == -1)
                {
                    reboundChaser[1] = i;
                    player.setChasesBall(true);
                    player.setDestination(Basketball.match.getTargetX(), Basketball.match.getTargetY(), 0);
                    break;
                }
                int px = player.getX();
                int py = player.getY();
                int dx = Basketball.match.getTargetX() - px >> 10;
                int dy = Basketball.match.getTargetY() - py >> 10;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist2)
                {
                    bestIndex2 = i;
                    bestDist2 = dist;
                }
            }
        }
        if (reboundChaser[1] == -1)
        {
            reboundChaser[1] = bestIndex2;
            teamRoster[1][bestIndex2].setChasesBall(true);
            teamRoster[1][bestIndex2].setDestination(Basketball.match.getTargetX(), Basketball.match.getTargetY(), 0);
        }
    }

    /**
     * Up to three players in state 7 within distance under 4 units (squared under 16) compete for
     * the ball, weighted by steal rating. Ratings 20, 30 and 50 give running totals 20, 50 and
     * 100, and a roll of 35 picks the second player.
     */
    final void resolveLooseBall()
    {
        int total = 0;
        int cx = getBallX();
        int cy = getBallY();
        for (int i = 0; i < 10 && total < 3; i++)
        {
            if (players[i].getState() == 7)
            {
                int px = players[i].getX();
                int py = players[i].getY();
                int dx = cx - px >> 10;
                int dy = cy - py >> 10;
                int dist = dx * dx + dy * dy;
                if (dist < 16)
                {
                    candidates[total] = players[i];
                    total++;
                }
            }
        }
        if (total > 0)
        {
            int mode = 0;
            if (getPhase() == 7)
            {
                mode = 1;
            }
            int sum = 0;
            for (int i = 0; i < total; i++)
            {
                candidateWeights[i] = i > 0 ? candidateWeights[i - 1] : 0;
                candidateWeights[i] += candidates[i].getStealRating();
                sum = candidateWeights[i];
            }

            // The roll is spread over the summed steal ratings, so players with higher ratings are
            // picked more often: candidate i wins a roll from the total before him up to his own.
            int roll = Basketball.randomInt() % sum;
            int lo = 0;
            int pick = 0;
            for (int i = 0; i < total; i++)
            {
                if (roll < candidateWeights[i] && roll >= lo)
                {
                    pick = i;
                }
                lo = candidateWeights[i];
            }

            // On a tip-off the winner knocks the ball with x -3000 and y -18000 times their
            // direction and a small lift, and the ball becomes loose. Otherwise the winner catches
            // it, and a defender's catch swaps possession.
            if (mode == 1)
            {
                setPhase(0);
                setLastToucher(candidates[pick]);
                int vx = candidates[pick].getDirection() * -3000;
                int vy = candidates[pick].getDirection() * -18000;
                setBallVel(vx, vy, 3000);
            }
            else
            {
                pendingCue = 2;
                candidates[pick].setHasBall(true);
                candidates[pick].catchBall();
                setBallHolder(candidates[pick]);
                if (candidates[pick].getTeamIndex() != attackTeam)
                {
                    giveBallToDefence();
                }
                else
                {
                    ballLoose = false;
                }
            }
            if (mode == 1)
            {
                tipWinnerStart = getTeamStart(candidates[pick].getTeamIndex());
            }
        }
    }

    /**
     * Home plays toward +1 in periods 1 and 2 and toward -1 afterwards. Away is the opposite. This
     * matches the direction swap done by endHalf.
     */
    final int getDirectionSignAt(int team)
    {
        if (team == homeTeam)
        {
            if (period < 3)
            {
                return 1;
            }
            return -1;
        }
        if (period < 3)
        {
            return -1;
        }
        return 1;
    }

    /**
     * Turns an out-of-bounds ball, or one of the timing calls that reuse this method, into an
     * inbound for the other side.
     */
    final void resetAfterOutOfBounds()
    {
        setBanner(Basketball.strings.getString(1240), 7);
        setBallVel(0, 0, 0);
        setBallHolder(null);
        setPhase(5);
        // lastToucher holds the last player to touch the ball, so their team gets the inbound.
        attackTeam = lastToucher.getTeamIndex();
        // The turnover is charged to the toucher's team. swapAttackTeam then reverses sideSign and
        // gives attackTeam to the team facing the new way, so the other team inbounds.
        addTurnovers(attackTeam, 1);
        sideSign = getDirectionSignAt(attackTeam);
        swapAttackTeam();
        ballTeam = attackTeam;
        ballLoose = false;

        int outX = getSavedPos(0);
        int outY = getSavedPos(1);
        // An exit past the end line inbounds under the basket at (0, ±41984) with plays 15 or 11.
        // A sideline exit inbounds at the exit point with plays 16 or 17. For example, an exit at
        // (5000, 49000) places the ball at (0, 41984).
        if (Basketball.abs(outY) >= 48128)
        {
            int dir = 1;
            if (outY < 0)
            {
                dir = -1;
            }
            setBallVel(0, 0, 0);
            setBallPos(0, dir * 41984, 0);
            setBallHolder(null);
            setPhase(5);
            if (attackTeam == userTeam)
            {
                setTeamPlay(attackTeam, 15);
            }
            else
            {
                setTeamPlay(attackTeam, 11);
            }
        }
        else
        {
            setBallPos(outX, outY, 0);
            if (attackTeam == userTeam)
            {
                setTeamPlay(attackTeam, 17);
            }
            else
            {
                setTeamPlay(attackTeam, 16);
            }
        }
        inBackcourt = true;
        resetPossessionClock();
        resetInboundClock();
        resetShotClock();
        resetMode = 1;
        clearInputFlags();
    }

    /**
     * The five-second call reuses the out-of-bounds path with the exit point kept from the
     * original exit, then shows its own banner.
     */
    final void resetAfterFiveSeconds()
    {
        clearInputFlags();
        resetAfterOutOfBounds();
        setBanner(Basketball.strings.getString(1241), 7);
    }

    /**
     * Players in state 4 are stopped before the reset so they do not carry on their run after the
     * turnover.
     */
    final void resetAfterBackcourt()
    {
        for (int i = 0; i < 10; i++)
        {
            if (players[i].getState() == 4)
            {
                players[i].setMotion(0);
            }
        }

        clearInputFlags();
        // All three reset paths fake a sideline exit at x 25 units and y = -sideSign*5<<10. For
        // example, sideSign 1 gives -5120, just inside the defending half. The following banner
        // replaces the one resetAfterOutOfBounds set.
        setSavedPos(25600, -sideSign * 5 << 10);
        resetAfterOutOfBounds();
        setBanner(Basketball.strings.getString(1242), 7);
    }

    final void resetAfterTenSeconds()
    {
        for (int i = 0; i < 10; i++)
        {
            if (players[i].getState() == 4)
            {
                players[i].setMotion(0);
            }
        }

        clearInputFlags();
        setSavedPos(25600, -sideSign * 5 << 10);
        resetAfterOutOfBounds();
        setBanner(Basketball.strings.getString(1243), 7);
    }

    /**
     * Input is cleared before the turnover. Players in state 4 are stopped afterwards, once the
     * new plays are set.
     */
    final void resetAfterShotClock()
    {
        clearInputFlags();
        setSavedPos(25600, -sideSign * 5 << 10);
        resetAfterOutOfBounds();
        for (int i = 0; i < 10; i++)
        {
            if (players[i].getState() == 4)
            {
                players[i].setMotion(0);
            }
        }
        setBanner(Basketball.strings.getString(1244), 7);
    }

    /**
     * The conceding team's first two players are moved to centre court when they stand on the half
     * away from the basket just scored. The index uses slot 5 unless the away team scored.
     */
    final void recallConcedingPlayers()
    {
        int index = 5;
        if (awayTeam == attackTeam)
        {
            index = 0;
        }
        if (players[index].getY() * -sideSign > 0)
        {
            players[index].setPosition(0, 0, 0);
        }
        if (players[index + 1].getY() * -sideSign > 0)
        {
            players[index + 1].setPosition(0, 0, 0);
        }
    }

    /**
     * Sets every player's reaction timer to 0.
     */
    final void clearReactionTimers()
    {
        for (int i = 0; i < 10; i++)
        {
            players[i].setReactionTimer(0);
        }
    }

    /**
     * Called at animStep 5 of the rim animation. It credits the points, gives the ball to the
     * other team for an inbound under the scored basket at height 67704, and restarts every clock.
     */
    final void handleBasketScored()
    {
        dirtyMask |= 7;
        // The scoring team is the one attacking the end given by sideSign. It is worked out before
        // swapAttackTeam gives the ball to the other side.
        attackTeam = getTeamFacing(sideSign);
        creditShooter();
        ballLoose = false;
        recallConcedingPlayers();
        // The value held in shotPoints is credited both to the shooter (creditShooter) and to this
        // team's stat slot for the current period.
        addStat(attackTeam, getShotPoints());
        setBallVel(0, 0, 0);
        setBallPos(0, sideSign * 41984, 67704);
        setBallHolder(null);
        setPhase(5);
        swapAttackTeam();
        ballTeam = attackTeam;
        clearReactionTimers();
        if (attackTeam == userTeam)
        {
            setTeamPlay(attackTeam, 15);
        }
        else
        {
            setTeamPlay(attackTeam, 11);
        }
        resetPossessionClock();
        resetInboundClock();
        resetShotClock();
        // cheerArmed arms checkCrowdCheer for the following inbound. resetMode 0 lets the clock
        // keep running, unless the game is in the last two minutes.
        cheerArmed = true;
        resetMode = 0;
    }

    final void resetInboundClock()
    {
        // This is 7 seconds, counted only while isInboundClockRunning holds. When it runs out,
        // checkInboundClock hands the ball over.
        inboundClock = 7000;
    }

    final void resetPossessionClock()
    {
        // This is 10 seconds, counted only while isPossessionClockRunning holds. When it runs out with
        // inBackcourt set, checkPossessionClock hands the ball over.
        possessionClock = 10000;
    }

    final void resetShotClock()
    {
        // 24200 ms with expiry at 750 gives the attack 23450 ms.
        shotClock = 24200;
    }

    /**
     * Returns the user's chosen play number: 0 to 9 as attack, or the defence number plus 10 as
     * defence, the same split selectPlay uses.
     */
    final int getSelectedPlay()
    {
        if (userTeam == attackTeam)
        {
            return getTeamPending(userTeam);
        }
        else
        {
            return getTeamDefense(userTeam) + 10;
        }
    }

    /**
     * Slots below 10 choose an attack play and are accepted only while the user attacks. Slots
     * from 10 up choose defence slot - 10 only while the user defends, so selectPlay(12) while
     * defending sets defence 2. Any other call is ignored.
     */
    final void selectPlay(int slot)
    {
        if (userTeam == attackTeam && slot < 10)
        {
            setTeamPlay(userTeam, slot);
            setTeamPending(userTeam, slot);
            return;
        }
        if (userTeam != attackTeam && slot >= 10)
        {
            setTeamDefense(userTeam, slot - 10);
        }
    }

    /**
     * Swaps possession after a steal or defensive catch. The new attack gets play 13 when the ball
     * is roughly at or past centre in its direction (y * sideSign > -5), and play 14 when it is
     * deep in its backcourt.
     */
    final void giveBallToDefence()
    {
        clearInputFlags();
        swapAttackTeam();
        attackTeam = ballTeam;
        sideSign = getTeamDirection(attackTeam);
        setCameraSide(sideSign);
        setBallStolen(homeTeam, false);
        setBallStolen(awayTeam, false);
        if (getBallY() * sideSign > -5)
        {
            setTeamPlay(attackTeam, 13);
        }
        else
        {
            setTeamPlay(attackTeam, 14);
        }
        if (getBallY() * sideSign < 0)
        {
            inBackcourt = true;
        }
        resetShotClock();
        resetPossessionClock();
    }

    /**
     * Ends a period and starts the next one. The banner depends on the period ending: a fourth
     * period tied gets banner 1246 in style 4, an overtime 1245, and others 1247. Screen 42 opens
     * once the banner ends.
     */
    final void endPeriod()
    {
        if (period == 2)
        {
            for (int i = 0; i < 5; i++)
            {
                players[i + 0].setDirection(-1);
                players[i + 5].setDirection(1);
            }
        }
        if (period > 4)
        {
            Basketball.match.setBanner(Basketball.strings.getString(1245), 3);
        }
        else if (period == 4)
        {
            Basketball.match.setBanner(Basketball.strings.getString(1246), 4);
        }
        else
        {
            Basketball.match.setBanner(Basketball.strings.getString(1247), 3);
        }
        clearInputFlags();
        period++;
        startQuarter();
        setStatSlot(period);
        transitionPending = true;
        transitionScreen = 42;
    }

    /**
     * Players change direction before startQuarter runs, because startQuarter reads each team's
     * direction for sideSign and the ball spot.
     */
    final void endHalf()
    {
        for (int i = 0; i < 5; i++)
        {
            players[i + 0].setDirection(-1);
            players[i + 5].setDirection(1);
        }

        Basketball.match.setBanner(Basketball.strings.getString(1248), 3);
        period++;
        startQuarter();
        setStatSlot(period);
        transitionPending = true;
        transitionScreen = 42;
        clearInputFlags();
    }

    /**
     * Records the result and asks for the result screen (50) once the banner ends. The user's team
     * is team 0 when userSide is true, and a tie counts as a loss here.
     */
    final void endGame()
    {
        Basketball.match.setBanner(Basketball.strings.getString(1249), 3);
        if (PlayoffScreen.inPlayoffs)
        {
            Basketball.lastAwayScore = getTotalScore(1);
            Basketball.lastHomeScore = getTotalScore(0);
            Basketball.hasPlayoffs = false;
        }
        if (getTotalScore(1) > getTotalScore(0) && !userSide || getTotalScore(0) > getTotalScore(1)
                && userSide)
        {
            Basketball.wins++;
            Basketball.ties += 3;
        }
        else
        {
            Basketball.losses++;
        }
        gameOver = true;
        transitionPending = true;
        transitionScreen = 50;
    }

    /**
     * Puts the ball at centre court, 25 units up and rising at 55000, in the tip-off phase. Clocks
     * restart and the 5000 ms intro begins.
     */
    final void setupTipOff()
    {
        ballSprite.setPosition(0, 0, 0);
        setBallVel(0, 0, 55000);
        setBallPos(0, 0, 25600);
        setBallHolder(null);
        setPhase(7);
        msgShown = false;
        resetPossessionClock();
        resetInboundClock();
        resetShotClock();
        inBackcourt = true;
        introTimer = 5000;
    }

    /**
     * Hands the attack to the other team: the old attackers drop offence and the ball, and
     * sideSign flips. With no attacking team (-99), the attack comes from ballTeam instead, or
     * nothing happens if that is -99 too. Pending passes are cancelled except in phase 6.
     */
    final void swapAttackTeam()
    {
        if (getPhase() != 6)
        {
            for (int i = 0; i < 10; i++)
            {
                players[i].setAwaitingPass(false, null);
            }
        }
        if (attackTeam != -99)
        {
            int start = getTeamStart(attackTeam);
            for (int i = start; i < start + 5; i++)
            {
                players[i].resetAction();
                players[i].setOffense(false);
                players[i].setHasBall(false);
            }

            sideSign = -sideSign;
            setCameraSide(sideSign);
            attackTeam = getTeamFacing(sideSign);
        }
        else
        {
            attackTeam = ballTeam;
            if (attackTeam == -99)
            {
                return;
            }
            sideSign = getTeamDirection(attackTeam);
        }
        ballTeam = attackTeam;
        if (getBallY() * sideSign < 0)
        {
            inBackcourt = true;
        }
        int start = getTeamStart(attackTeam);
        for (int i = start; i < start + 5; i++)
        {
            players[i].resetAction();
            players[i].setOffense(true);
        }
    }

    /**
     * Clears every direction flag and the double-tap and release state, so no earlier press
     * carries into the new situation.
     */
    final void clearInputFlags()
    {
        pressUp = 0;
        pressUpRight = 0;
        pressRight = 0;
        pressDownRight = 0;
        pressDown = 0;
        pressDownLeft = 0;
        pressLeft = 0;
        pressUpLeft = 0;
        tapTimer = 0;
        tapKey = 0;
        tapMode = 0;
        releaseTimer = 0;
    }

    /**
     * Stops ticking and replaces the current screen. The old screen is closed and garbage
     * collected before the new one is built.
     */
    final void changeScreen(int screenId)
    {
        running = false;
        menuShown = true;
        GameScreen.setRepaintEnabled(false);
        if (Basketball.screen != null)
        {
            Basketball.screen.close();
        }
        transitionPending = false;
        Basketball.screen = null;
        collectGarbage();
        Basketball.screen = new PlayoffScreen(screenId);
    }

    /**
     * Ticks and paints in one call using the wall-clock time between paints, so nothing happens
     * while dirtyMask is 0. Layers go court, bodies, score bar, clocks, arrow, pips, message and
     * banner. A pending screen change fires only when no banner is showing.
     */
    public final void drawSelf(Graphics graphics)
    {
        try
        {
            long now = System.currentTimeMillis();
            long elapsed = now - lastPaintTime;
            lastPaintTime = now;
            if (dirtyMask != 0)
            {
                tick((int) elapsed, 125);

                try
                {
                    paintCourtBg(graphics);
                    paintBodies(graphics);

                    graphics.setClip(0, 11, 176, 1);
                    graphics.setColor(12135953);
                    graphics.fillRect(0, 11, 176, 1);

                    // Bit 1 redraws the team bar and bit 4 redraws the clock. Both are cleared
                    // after drawing, and startRendering sets them again.
                    if ((dirtyMask & 1) > 0 || menuShown)
                    {
                        paintTopBar(graphics);
                        dirtyMask &= ~1;
                    }

                    if ((dirtyMask & 4) > 0)
                    {
                        paintGameClock(graphics);
                        dirtyMask &= ~4;
                    }

                    paintClock(graphics);
                    paintActiveArrow(graphics);
                    paintPeriodPips(graphics);
                    paintMessage(graphics);
                    if (bannerTime > 0)
                    {
                        paintBanner(graphics);
                    }
                    else if (transitionPending)
                    {
                        changeScreen(transitionScreen);
                    }

                    // Draw menu words
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    // The strip below y 198 holds the soft-key label 1222, drawn at the right
                    // edge.
                    graphics.fillRect(0, 198, 176, 208);
                    font.drawString(graphics, 176, 199, Basketball.strings.getString(1222), -1, 4);
                    font.drawString(graphics, 0, 199, "", -1, 0);
                }
                catch (Exception e)
                {
                    System.out.println("Got Exception in game paint. e = " + e);
                }
            }
        }
        catch (Exception e1)
        {
            System.out.println("got exception in game paint2 e = " + e1);
        }
    }

    /**
     * Four pips at x 79, 84, 89 and 94. Periods reached are white and the rest use accentColor, so
     * period 2 shows two white pips. In overtime a box starting at x 98 covers any further pips
     * and shows the overtime number followed by string 1250.
     */
    final void paintPeriodPips(Graphics g)
    {
        g.setClip(0x48, 11, 32, 2);
        g.drawImage(courtImage, 41, -22, 0);
        g.setColor(0);
        g.setClip(0x4e, 13, 20, 6);
        g.fillRect(0x4e, 13, 20, 6);

        for (int i = 0; i < period; i++)
        {
            g.setColor(0xffffff);
            g.fillRect(79 + i * 5, 14, 3, 4);
        }

        for (int k = period; k < 4; k++)
        {
            g.setColor(accentColor);
            g.fillRect(79 + k * 5, 14, 3, 4);
        }

        if (period > 4)
        {
            g.setColor(accentColor);
            g.setClip(98, 11, 25, 8);
            g.fillRect(98, 11, 25, 8);
            String overtimeLabel = "" + (period - 4) + Basketball.strings.getString(1250);
            font.drawString(g, 98, 11, overtimeLabel, -1, 0);
        }
    }

    final void paintClock(Graphics g)
    {
        // Only the most urgent countdown shows. The order is: shot clock under 11 s, inbound clock
        // under 3 s, possession clock under 4 s, and the game clock under 10 s.
        if (isShotClockRunning() && shotClock < 11000 && gameClock > shotClock)
        {
            // The shot clock is hidden when the game clock would run out first.
            paintCountdown(g, shotClock / 1000);
        }
        else if (isInboundClockRunning() && inboundClock < 3000)
        {
            paintCountdown(g, inboundClock / 1000);
        }
        else if (isPossessionClockRunning() && possessionClock < 4000)
        {
            paintCountdown(g, possessionClock / 1000);
        }
        else if (isGameClockActive() && gameClock < 10000)
        {
            int seconds = gameClock / 1000;
            paintCountdown(g, seconds > 0 ? seconds : 0);
        }
    }

    /**
     * Redraws the clock area from courtImage and then draws minutes and seconds. Minutes use
     * alignment 4 and ":ss" uses 0 at the same x 86, so the colon sits at 86. A negative gameClock
     * gives negative seconds, which are shown as 0.
     */
    final void paintGameClock(Graphics g)
    {
        g.setClip(72, 0, 32, 13);
        g.drawImage(courtImage, 41, -22, 0);

        int minutes = gameClock / 60000;
        int tens = displayedSeconds / 10;
        int ones = displayedSeconds % 10;
        if (tens < 0)
        {
            tens = 0;
        }
        if (ones < 0)
        {
            ones = 0;
        }
        g.setClip(0, 0, 176, 198);
        String s = "" + minutes;
        font.drawString(g, 86, 3, s, -1, 4);
        s = ":" + tens + ones;
        font.drawString(g, 86, 3, s, -1, 0);
    }

    /**
     * A red box under the clock with the number drawn centred at x 87.
     */
    final void paintCountdown(Graphics g, int time)
    {
        g.setColor(0xff0000);
        g.setClip(84, 19, 8, 7);
        g.fillRect(84, 19, 8, 7);
        String timeString = "" + time;
        g.setClip(0, 0, 176, 198);
        font.drawString(g, 87, 19, timeString, -1, 2);
    }

    /**
     * Away team name and score on the left half (score right-aligned at 70), home on the right
     * (score at the 175 edge).
     */
    final void paintTopBar(Graphics g)
    {
        g.setClip(0, 0, 176, 11);
        g.setColor(accentColor);
        g.fillRect(0, 0, 176, 11);
        font.drawString(g, 105, 2, getTeamName(homeTeam), -1, 0);
        String score = "" + getTotalScore(homeTeam);
        font.drawString(g, 175, 2, score, -1, 4);
        font.drawString(g, 0, 2, getTeamName(awayTeam), -1, 0);
        score = "" + getTotalScore(awayTeam);
        font.drawString(g, 70, 2, score, -1, 4);
    }

    /**
     * Draws the matching slice of courtImage at the point found by updateActiveArrow, only when
     * the player is off-screen.
     */
    final void paintActiveArrow(Graphics g)
    {
        if (!arrowShown)
        {
            return;
        }
        int x = arrowX;
        int y = arrowY;
        int srcX = arrowFrames[arrowIndex][0];
        int srcY = arrowFrames[arrowIndex][1];
        int iconWidth = arrowFrames[arrowIndex][2];
        int iconHeight = arrowFrames[arrowIndex][3];
        // The arrow is pulled back inside the right or bottom edge by its own width or height.
        // This works because updateActiveArrow clamped the point to the screen border.
        if (x > 0)
        {
            x -= iconWidth;
        }
        if (y > 12)
        {
            y -= iconHeight;
        }

        // The play area shrinks by 14 pixels while a message strip is shown, so the arrow never
        // draws over it.
        g.setClip(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
        g.clipRect(x, y, iconWidth, iconHeight);
        g.drawImage(courtImage, x - srcX, y - srcY, 0);
    }

    /**
     * Shows the message strip while messageTime is positive. During its first 250 ms bannerWait is
     * held at 6.
     */
    final void paintMessage(Graphics g)
    {
        if (messageTime <= 0)
        {
            if (queuedMessagePending)
            {
                // A message queued by the scoring animation is shown only once the current message
                // has expired.
                showMessage(queuedMessage);
                queuedMessagePending = false;
            }
            return;
        }
        if ((messageTime + 250) >= 2000)
        {
            bannerWait = 6;
        }
        g.setClip(0, 184, 176, 14);
        g.setColor(12135953);
        g.fillRect(0, 184, 176, 1);
        g.setColor(0);
        g.fillRect(0, 185, 176, 12);
        g.drawImage(messageImage, 0, 186, 0);
        g.setClip(0, 197, 176, 1);
        g.setColor(12135953);
        g.fillRect(0, 197, 176, 1);
    }

    /**
     * Copies each player's position into its sprite, then draws shadows and bodies in depth order.
     * A held ball is hidden while its holder is in state 8, 10 or 12 or while the rim animation
     * runs.
     */
    final void paintBodies(Graphics g)
    {
        sortDrawOrder();
        int camXLocal = camX;
        int camYLocal = camY;
        for (int i = 0; i < 10; i++)
        {
            bodies[i].setPosition(players[i].getX(), players[i].getY(), players[i].getZ());
        }

        for (int j = 0; j < 15; j++)
        {
            Player2 holder = Basketball.match.getBallHolder();
            if (drawOrder[j] != 10 || holder == null
                    || holder.getState() != 10 && holder.getState() != 8 && holder.getState() != 12 && animMode == 0)
            {
                bodies[drawOrder[j]].drawShadow(g, camXLocal, camYLocal);
                bodies[drawOrder[j]].draw(g, camXLocal, camYLocal);
            }
        }
    }

    /**
     * 99 is the vertical middle of the 198-pixel play area. Sliding styles add or subtract
     * bannerScroll >> 10 from the resting x, and style 9 draws inside the top 44 pixels.
     */
    final void paintBanner(Graphics g)
    {
        BitmapFont bannerFont = Widget.getFont(0, true);
        g.setClip(0, 0, 176, 198);
        int halfLine = bannerFont.getHeight() / 2;
        switch (bannerStyle)
        {
            default:
                bannerFont.drawString(g, 88, 99, bannerText, -1, 10);
                break;

            case 10:
                return;

            case 4:
            {
                int shift = bannerScroll >> 10;
                bannerFont.drawString(g, bannerPosA - shift, 99, bannerText, -1, 8);
                break;
            }

            case 8:
            {
                int shift = bannerScroll >> 10;
                bannerFont.drawString(g, bannerPosA - shift, (198 - bannerFont.getHeight()) / 2, bannerText, bannerOffsetB, 8);
                bannerFont.drawString(g, bannerOffsetA + shift, (198 - bannerFont.getHeight()) / 2,
                        bannerText.substring(bannerOffsetB), bannerSplitIndex - (bannerOffsetB + 1), 8);
                if (bannerScroll == 0)
                {
                    bannerFont.drawString(g, 88, (198 + bannerFont.getHeight()) / 2,
                            bannerText.substring(bannerSplitIndex), -1, 10);
                }
                break;
            }

            case 9:
            {
                int shift = bannerScroll >> 10;
                if (!bannerDone)
                {
                    bannerFont.drawString(g, bannerPosA - shift, (44 - bannerFont.getHeight()) / 2, bannerText, -1, 8);
                }
                else
                {
                    bannerFont.drawString(g, bannerOffsetA + shift, (44 - bannerFont.getHeight()) / 2, bannerText, -1, 8);
                }
                break;
            }

            case 7:
            case 6:
                bannerFont.drawString(g, bannerPosA, 99 - halfLine, bannerText, bannerSplitIndex, 8);
                bannerFont.drawString(g, bannerOffsetB, 99 + halfLine, bannerText.substring(bannerSplitIndex), -1, 8);
                break;

            case 3:
            {
                int shift = bannerScroll >> 10;
                bannerFont.drawString(g, bannerPosA - shift, (198 - bannerFont.getHeight()) / 2, bannerText, bannerSplitIndex, 8);
                bannerFont.drawString(g, bannerOffsetA + shift, (198 + bannerFont.getHeight()) / 2,
                        bannerText.substring(bannerSplitIndex), -1, 8);
                break;
            }
        }
    }

    /**
     * Opens the save store: playoff saves go to posave.dat, created if missing, and other matches
     * need an existing savegame.dat. The saved-match flag is written as false at byte 2155 before
     * any data, so an interrupted save is not marked valid. writeSaveMarker sets it afterwards.
     */
    final boolean beginSave()
    {
        if (PlayoffScreen.playoffMatch)
        {
            Basketball.hasPlayoffs = true;
            Basketball.screen.savePlayoffs();

            if (!RecordStoreBuffer.open("posave.dat", false))
            {
                if (!RecordStoreBuffer.open("posave.dat", true))
                    return false;
            }
        }
        else
        {
            Basketball.hasSavedMatch = false;
            if (!RecordStoreBuffer.open("savegame.dat", false))
            {
                return false;
            }
        }
        RecordStoreBuffer.seek(0, 2155);
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeBoolean(Basketball.hasSavedMatch);
            RecordStoreBuffer.write(byteStream.toByteArray(), 1);
            out.close();
        }
        catch (Exception exception)
        {
            System.err.print("StartSaveGame() Exception: " + exception + ", Closing Buffer.");
            RecordStoreBuffer.close();
            return false;
        }
        RecordStoreBuffer.seek(0, 0);
        Basketball.taskStep = 0;
        return true;
    }

    final boolean saveStep()
    {
        // One save block is written per call. Offsets are: court state at 0 (154 bytes), ball at
        // 154 (50), home team at 204, away team at 288, and player n at 372 + 167n. Player 9
        // therefore starts at 1875.
        if (Basketball.taskStep == 0)
        {
            // Step 0 uses the position 0 set by beginSave, so it makes no seek of its own.
            saveCourtState();
        }
        else if (Basketball.taskStep == 1)
        {
            RecordStoreBuffer.seek(0, 20 + 4 + 130);
            saveState();
        }
        else if (Basketball.taskStep == 2)
        {
            RecordStoreBuffer.seek(0, 20 + 4 + 130 + 50);
            saveTeam(homeTeam);
        }
        else if (Basketball.taskStep == 3)
        {
            RecordStoreBuffer.seek(0, 20 + 4 + 130 + 50 + 84);
            saveTeam(awayTeam);
        }
        else
        {
            RecordStoreBuffer.seek(0, 20 + 4 + 130 + 50 + 84 + 84 + 167 * (Basketball.taskStep - 4));
            // Player 9's block ends at 2042, before the marker byte at 2155.
            players[Basketball.taskStep - 4].saveState();
        }
        Basketball.taskStep++;
        return true;
    }

    /**
     * Marks the save complete, or saves the playoff state, and closes the store. Errors while
     * writing the marker are ignored, but the store is still closed.
     */
    final void writeSaveMarker()
    {
        try
        {
            if (PlayoffScreen.playoffMatch)
            {
                Basketball.hasPlayoffs = true;
                Basketball.screen.savePlayoffs();
            }
            else
            {
                Basketball.hasSavedMatch = true;
            }
            RecordStoreBuffer.seek(0, 2155);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeBoolean(Basketball.hasSavedMatch);
            RecordStoreBuffer.write(byteStream.toByteArray(), 1);
            out.close();
        }
        catch (Exception ex)
        {
        }
        RecordStoreBuffer.close();
    }

    /**
     * 2 ints, 6 booleans and 19 ints take 90 bytes, and 64 bytes of message text make the 154-byte
     * block. The order must match loadCourtState. A null messageText makes it throw and return
     * false.
     */
    final boolean saveCourtState()
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(154);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeInt(Basketball.homeTeamId);
            out.writeInt(Basketball.awayTeamId);
            out.writeBoolean(userSide);
            out.writeBoolean(arrowShown);
            out.writeBoolean(checkedFlag);
            out.writeBoolean(menuShown);
            out.writeBoolean(ballOutOfCourt);
            out.writeBoolean(inBackcourt);
            out.writeInt(introTimer);
            out.writeInt(tipWinnerStart);
            out.writeInt(arrowX);
            out.writeInt(arrowY);
            out.writeInt(arrowIndex);
            out.writeInt(animStep);
            out.writeInt(animMode);
            out.writeInt(messageTime);
            out.writeInt(period);
            out.writeInt(gameClock);
            out.writeInt(displayedSeconds);
            out.writeInt(shotClock);
            out.writeInt(possessionClock);
            out.writeInt(inboundClock);
            out.writeInt(cooldown);
            out.writeInt(dirtyMask);
            out.writeInt(sideSign);
            out.writeInt(reserved1);
            out.writeInt(reserved2);
            // Each char is stored as its low byte, padded with zeros to 64. A messageText longer than
            // 64 makes the write throw, and the method returns false.
            char chars[] = messageText.toCharArray();
            byte bytes[] = new byte[64];
            for (int i = 0; i < messageText.length(); i++)
            {
                bytes[i] = (byte) chars[i];
            }

            out.write(bytes, 0, 64);
            RecordStoreBuffer.write(byteStream.toByteArray(), 154);
            out.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Opens the same store as beginSave. A normal match creates savegame.dat if it is missing, but
     * a playoff load fails without posave.dat.
     */
    final boolean beginLoad()
    {
        if (PlayoffScreen.playoffMatch)
        {
            if (!RecordStoreBuffer.open("posave.dat", false))
            {
                return false;
            }
        }
        else if (!RecordStoreBuffer.open("savegame.dat", false) && !RecordStoreBuffer.open("savegame.dat", true))
        {
            return false;
        }
        RecordStoreBuffer.seek(0, 0);
        return true;
    }

    /**
     * Load steps start at 1: court state, ball, home team, away team, then players 0 to 9 at steps
     * 5 to 14. No seek is made between blocks, so the order must match saveStep.
     */
    final boolean loadStep()
    {
        if (Basketball.taskStep == 1)
        {
            loadCourtState();
        }
        else if (Basketball.taskStep == 2)
        {
            loadState();
        }
        else if (Basketball.taskStep == 3)
        {
            loadTeam(homeTeam);
        }
        else if (Basketball.taskStep == 4)
        {
            loadTeam(awayTeam);
        }
        else
        {
            players[Basketball.taskStep - 5].loadState();
        }
        Basketball.taskStep++;
        return true;
    }

    /**
     * Closes the store and then rebuilds possession from the loaded players.
     */
    final void endLoad()
    {
        RecordStoreBuffer.close();
        restorePlayersAfterLoad();
    }

    final void restorePlayersAfterLoad()
    {
        // After loading, possession is rebuilt from whichever player has hasBall. Players in
        // state 9 get their pass target back (the player awaiting a pass). If nobody holds the
        // ball, the home team attacks.
        attackTeam = homeTeam;
        setLastToucher(getPlayer(homeTeam, 0));
        activePlayer = players[getTeamStart(userTeam) + 4];
        activePlayer.setSelected(true);
        for (int i = 0; i < 10; i++)
        {
            if (players[i].getState() == 9)
            {
                for (int j = 0; j < 10; j++)
                {
                    if (players[j].isAwaitingPass())
                    {
                        players[i].setPassTarget(players[j]);
                    }
                }
            }
            if (players[i].hasBall)
            {
                setBallHolder(players[i]);
                attackTeam = players[i].getTeamIndex();
            }
        }

        setStatSlot(period);
        // After a load the next shot is not forced in, and inBackcourt is set.
        shotGoesIn = false;
        inBackcourt = true;
    }

    /**
     * Reads the 154-byte court block. Team ids go back into Basketball, and the 64 message bytes
     * are turned back into text with PlayoffScreen.readCString.
     */
    final boolean loadCourtState()
    {
        try
        {
            byte buffer[] = new byte[154];
            RecordStoreBuffer.read(buffer, 154);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(byteStream);
            Basketball.homeTeamId = in.readInt();
            Basketball.awayTeamId = in.readInt();
            userSide = in.readBoolean();
            arrowShown = in.readBoolean();
            checkedFlag = in.readBoolean();
            menuShown = in.readBoolean();
            ballOutOfCourt = in.readBoolean();
            inBackcourt = in.readBoolean();
            introTimer = in.readInt();
            tipWinnerStart = in.readInt();
            arrowX = in.readInt();
            arrowY = in.readInt();
            arrowIndex = in.readInt();
            animStep = in.readInt();
            animMode = in.readInt();
            messageTime = in.readInt();
            period = in.readInt();
            gameClock = in.readInt();
            displayedSeconds = in.readInt();
            shotClock = in.readInt();
            possessionClock = in.readInt();
            inboundClock = in.readInt();
            cooldown = in.readInt();
            dirtyMask = in.readInt();
            sideSign = in.readInt();
            reserved1 = in.readInt();
            reserved2 = in.readInt();
            byte nameBytes[] = new byte[64];
            in.read(nameBytes, 0, 64);
            messageText = PlayoffScreen.readCString(nameBytes, 64);
            in.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Builds the court base from /smcourt.png with a two-entry palette buffer. It always reports
     * success.
     */
    private boolean loadCourtImage()
    {
        byte colorPalette[] = new byte[8];
        courtBase = new PngImage("/smcourt.png", colorPalette, 2).toImage();
        return true;
    }

    final boolean loadCrowdImage()
    {
        crowdImage = Basketball.loadImage("/crowd.png");
        return true;
    }

    final void releaseCrowdImage()
    {
        crowdImage = null;
    }

    private void releaseCourtImage()
    {
        courtBase = null;
    }

    /**
     * Renders court background and crowd.
     */
    private void paintCourtBg(Graphics g)
    {
        // The court image moves opposite the camera. With camY between -37 and -20, its top lands
        // between y 33 and 50.
        int x = -camX;
        int y = 13 - camY;
        g.setClip(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
        g.setColor(0);
        g.fillRect(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
        g.drawImage(courtBase, x, y, 0);
        if (y > -5)
        {
            // Crowd tiles 30 pixels wide repeat from x % 30, 43 pixels above the court. With camX
            // 102 they start at -12, 18, 48 and so on.
            for (int tx = x % 30; tx < 176; tx += 30)
            {
                g.drawImage(crowdImage, tx, y - 43, 0);
            }
        }
    }

    /**
     * Aims the view at the target, shifted toward the attacking end by 90 in x and 25 in y, with
     * each shift limited to 40 and 60. Mode 0 takes the offset at once. Mode 2 moves a quarter of
     * the way per tick, for example 0 toward 80 gives 20, then 35, until camDx² + camDy² drops
     * under 500. The result is clamped to x 0 to 204 and y -37 to -20.
     */
    private void moveCamera(int step)
    {
        int viewX = camTarget.getViewX();
        int viewY = camTarget.getViewY();
        int dx = cameraSide * 90 - viewX;
        int dy = cameraSide * 25 - viewY;
        int tx = viewX + (Basketball.abs(dx) < 40 ? dx : dx > 0 ? 40 : -40);
        int ty = viewY - (Basketball.abs(dy) < 60 ? dy : dy > 0 ? 60 : -60);
        if (cameraMode == 0)
        {
            camDx = tx;
            camDy = ty - camDx / 5 * cameraSide;
        }
        else if (cameraMode == 2)
        {
            int dist = camDx * camDx + camDy * camDy;
            if (dist < 500)
            {
                cameraMode = 0;
            }
            camDx = (3 * camDx + tx) / 4;
            camDy = (3 * camDy + ty) / 4;
        }
        camX = 102 + camDx;
        camY = 21 + camDy;
        if (camX < 0)
        {
            camX = 0;
        }
        if (camX > 204)
        {
            camX = 204;
        }
        if (camY < -20 - 17)
        {
            camY = -20 - 17;
        }
        if (camY > -20)
        {
            camY = -20;
        }
    }

    /**
     * Changing ends switches to the eased mode, so the camera glides across instead of jumping.
     */
    private void setCameraSide(int side)
    {
        if (cameraSide != side)
        {
            cameraSide = side;
            cameraMode = 2;
        }
    }

    /**
     * Allocates every per-team table with two rows. It must run before setupTeam fills them.
     */
    private void allocateTeamArrays()
    {
        teamStart = new int[2];
        teamUseSaved = new boolean[2];
        ballStolen = new boolean[2];
        teamDefense = new int[2];
        teamPending = new int[2];
        teamTurnovers = new int[2];
        teamPlay = new int[2];
        teamStep = new int[2];
        teamStepCount = new int[2];
        teamStats = new int[2][16];
        teamNames = new String[2];
        coachNames = new String[2];
        cityNames = new String[2];
        teamRoster = new Player2[2][5];
        reboundChaser = new int[2];
    }

    /**
     * Fills one team from Basketball's tables at the same team index. Each player marks the
     * opponent in the same slot, starts play 0 and defence 0, and the team's stats, turnovers and
     * steal flag are zeroed.
     */
    private void setupTeam(int team, int start, int count, Player2 players[])
    {
        teamStart[team] = start;
        int opponentStart = 0;
        if (start == 0)
        {
            opponentStart = 5;
        }
        teamNames[team] = Basketball.teamNames[team];
        coachNames[team] = Basketball.coachNames[team];
        cityNames[team] = Basketball.cityNames[team];
        for (int i = 0; i < 5; i++)
        {
            teamRoster[team][i] = players[i + start];
            teamRoster[team][i].setAttributes(Basketball.speeds[team][i], Basketball.shootingSkills[team][i],
                    Basketball.threePointSkills[team][i], Basketball.dunkSkills[team][i],
                    Basketball.roles[team][i], Basketball.jumps[team][i],
                    Basketball.heights[team][i], (byte) 0, Basketball.firstNames[team][i],
                    Basketball.lastNames[team][i]);
            teamRoster[team][i].setSlot(i);
            teamRoster[team][i].setMarkedPlayer(players[i + opponentStart]);
            teamRoster[team][i].setPlay(0);
            teamRoster[team][i].setDefense(0);
            teamRoster[team][i].setTeamIndex(team);
        }

        for (int j = 0; j < 16; j++)
        {
            teamStats[team][j] = 0;
        }

        ballStolen[team] = false;
        teamTurnovers[team] = 0;
        teamUseSaved[team] = false;
    }

    final int getQuarterScore(int team, int slot)
    {
        return teamStats[team][slot];
    }

    /**
     * Adds all 16 period slots.
     */
    final int getTotalScore(int team)
    {
        int total = 0;
        for (int i = 0; i < 16; i++)
        {
            total += teamStats[team][i];
        }
        return total;
    }

    /**
     * Made shots times 100 divided by attempts, rounded down, so 7 of 15 gives 46. No attempts
     * gives 0.
     */
    final int getShootingPercent(int team, int row)
    {
        int shots = teamRoster[team][row].getTwoPointAttempts() + teamRoster[team][row].getThreePointAttempts();
        int made = teamRoster[team][row].getTwoPointers() + teamRoster[team][row].getThreePointers();
        if (shots == 0)
        {
            return 0;
        }
        return made * 100 / shots;
    }

    final int getTeamShootingPercent(int team)
    {
        int shots = 0;
        int made = 0;
        for (int i = 0; i < 5; i++)
        {
            shots += teamRoster[team][i].getTwoPointAttempts() + teamRoster[team][i].getThreePointAttempts();
            made += teamRoster[team][i].getTwoPointers() + teamRoster[team][i].getThreePointers();
        }
        if (shots == 0)
        {
            return 0;
        }
        return made * 100 / shots;
    }

    final int getTurnovers(int team)
    {
        return teamTurnovers[team];
    }

    /**
     * Counts only two- and three-point baskets.
     */
    final int getPlayerPoints(int team, int row)
    {
        return teamRoster[team][row].getTwoPointers() * 2 + teamRoster[team][row].getThreePointers() * 3;
    }

    final int getTeamStart(int team)
    {
        return teamStart[team];
    }

    final int getTeamDirection(int team)
    {
        return teamRoster[team][0].getDirection();
    }

    final String getTeamName(int team)
    {
        return teamNames[team];
    }

    final String getCoachName(int team)
    {
        return coachNames[team];
    }

    final String getCityName(int team)
    {
        return cityNames[team];
    }

    final Player2 getPlayer(int team, int row)
    {
        return teamRoster[team][row];
    }

    /**
     * Only a strictly higher total replaces the leader, so the earlier row wins ties. With no
     * points, row 0 is returned.
     */
    final Player2 getTopScorer(int team)
    {
        int best = 0;
        Player2 top = teamRoster[team][0];
        for (int i = 0; i < 5; i++)
        {
            int score = teamRoster[team][i].getTwoPointers() * 2 + teamRoster[team][i].getThreePointers() * 3;
            if (score > best)
            {
                best = score;
                top = teamRoster[team][i];
            }
        }

        return top;
    }

    /**
     * Same rule as getTopScorer, using blocks plus steals.
     */
    final Player2 getTopDefender(int team)
    {
        int best = 0;
        Player2 top = teamRoster[team][0];
        for (int i = 0; i < 5; i++)
        {
            int score = teamRoster[team][i].getBlocks() + teamRoster[team][i].getSteals();
            if (score > best)
            {
                best = score;
                top = teamRoster[team][i];
            }
        }

        return top;
    }

    final boolean isBallStolen(int team)
    {
        return ballStolen[team];
    }

    final void setBallStolen(int team, boolean value)
    {
        ballStolen[team] = value;
    }

    /**
     * Plays 11, 15, 16 and 17 are the inbound plays set by the reset methods. Clock rules and
     * turnovers treat the team as inbounding while it runs one of them.
     */
    final boolean isInbounding(int team)
    {
        switch (teamPlay[team])
        {
            default:
                return false;

            case 11:
            case 15:
            case 16:
            case 17:
                return true;
        }
    }

    final void setStatSlot(int slot)
    {
        statSlot = slot;
    }

    /**
     * Adds points to the slot of the current period, which is at most 15 and so inside the 16
     * slots.
     */
    final void addStat(int team, int value)
    {
        teamStats[team][statSlot] += value;
        collectGarbage();
    }

    final void addTurnovers(int team, int value)
    {
        teamTurnovers[team] += value;
    }

    /**
     * Sets the team's step and gives it to all five players.
     */
    final void setTeamStep(int team, int step)
    {
        teamStep[team] = step;
        for (int i = 0; i < 5; i++)
        {
            teamRoster[team][i].setStep(teamStep[team]);
        }
    }

    /**
     * Moves the team on once all five players report their step done. Play 7 with 3 steps goes 0,
     * 1, 2 and then picks a new play, which restarts at step 0. Every player then gets the step
     * and has its done flag cleared.
     */
    final void checkTeamReady(int team)
    {
        int ready = 1;
        for (int i = 0; i < 5; i++)
        {
            if (!teamRoster[team][i].isStepDone())
            {
                ready = 0;
                break;
            }
        }

        if (ready != 0)
        {
            if (teamStep[team] < teamStepCount[team] - 1)
            {
                teamStep[team]++;
            }
            else
            {
                pickTeamPlay(team);
            }
            for (int i = 0; i < 5; i++)
            {
                teamRoster[team][i].setStep(teamStep[team]);
                teamRoster[team][i].setStepDone(false);
            }
        }
    }

    /**
     * Uses the pending user play when teamUseSaved is set, otherwise a random play from 0 to 9.
     */
    final void pickTeamPlay(int team)
    {
        if (teamUseSaved[team])
        {
            setTeamPlay(team, teamPending[team]);
            return;
        }
        else
        {
            setTeamPlay(team, Basketball.randomInt() % 10);
            return;
        }
    }

    final void setTeamPending(int team, int value)
    {
        teamPending[team] = value;
    }

    final void setTeamPlay(int team, int state)
    {
        // While the ball is being inbounded (phase 5), a team already in state 15 or 11 keeps that
        // state. Any new state requested during the inbound is ignored, but for the sideline
        // inbound (16, 17) that resetAfterOutOfBounds starts: a team can be left in 15 or 11 from an
        // earlier inbound, whose play takes the inbounder under the basket, away from the ball.
        if ((teamPlay[team] == 15 || teamPlay[team] == 11)
                && Basketball.match.getPhase() == 5 && state != 16 && state != 17)
        {
            state = teamPlay[team];
        }
        teamPlay[team] = state;
        // The state indexes playStepCounts, so it must be between 0 and 17. It also sets how many
        // steps the play cycles through before checkTeamReady picks a new one.
        teamStepCount[team] = playStepCounts[state];
        // A new play always starts at step 0, and every player drops its current action.
        teamStep[team] = 0;
        for (int i = 0; i < 5; i++)
        {
            teamRoster[team][i].resetAction();
            teamRoster[team][i].setPlay(state);
            teamRoster[team][i].setStepDone(false);
        }
    }

    /**
     * Stores the defence and passes it to all five players.
     */
    final void setTeamDefense(int team, int value)
    {
        teamDefense[team] = value;
        for (int i = 0; i < 5; i++)
        {
            teamRoster[team][i].setDefense(value);
        }
    }

    final int getTeamPending(int team)
    {
        return teamPending[team];
    }

    final int getTeamDefense(int team)
    {
        return teamDefense[team];
    }

    /**
     * 21 ints make exactly the 84-byte team block. The order must match loadTeam.
     */
    final boolean saveTeam(int team)
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(84);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeInt(teamStart[team]);
            out.writeInt(teamTurnovers[team]);
            out.writeInt(teamPlay[team]);
            out.writeInt(teamStep[team]);
            out.writeInt(teamStepCount[team]);
            for (int i = 0; i < 16; i++)
            {
                out.writeInt(teamStats[team][i]);
            }

            RecordStoreBuffer.write(byteStream.toByteArray(), 84);
            out.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Reads the 84-byte team block in saveTeam's order. On a failure it returns false with the
     * fields read so far already changed.
     */
    final boolean loadTeam(int team)
    {
        try
        {
            byte buffer[] = new byte[84];
            RecordStoreBuffer.read(buffer, 84);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(byteStream);
            teamStart[team] = in.readInt();
            teamTurnovers[team] = in.readInt();
            teamPlay[team] = in.readInt();
            teamStep[team] = in.readInt();
            teamStepCount[team] = in.readInt();
            for (int i = 0; i < 16; i++)
            {
                teamStats[team][i] = in.readInt();
            }

            in.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
