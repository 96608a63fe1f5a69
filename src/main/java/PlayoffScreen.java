/*
 * Runs the game's menu, dialog and overlay screens as one Widget subclass, and also keeps a
 * sixteen-team playoff bracket. The static screenId chooses the behaviour of the constructor,
 * handleEvent, onTimer and drawSelf. Navigation closes the current screen and assigns a new
 * PlayoffScreen to Basketball.screen, whose constructor sets the texts, soft keys and timer for
 * that id. The bracket lives in static parallel arrays of 15 series slots: setupPlayoffs seeds
 * round 0, simulateRound plays one game per open series and folds in the user's real score,
 * advanceRound pairs the winners into the next round, and savePlayoffs/loadPlayoffs copy it all to
 * a 442-byte record. Starting, saving and loading a match are split into steps run on timer ticks,
 * driven by Basketball.taskStep and Basketball.ready.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PlayoffScreen extends Widget
{
    /**
     * Layout names passed to the Widget constructor, indexed by screen id. The number given to new
     * PlayoffScreen(id) is the index here, so 3 is Main, 34 Playoffs and 51 LangConfirm, and every
     * per-screen switch in this class uses these same numbers.
     */
    private static final String[] screenNames = new String[] { "Splash1", "Splash2", "Splash3", "Main", "Options", "GameOptions", "Pause", "EndHalf", "EndGame", "Results", "NormScrnSel", "ScrnSelSide", "SelTeamRats", "PlayerStats", "SelTeamStats", "PlayerStats", "AreYouSure", "Help1", "Help2", "Help3", "Credits1", "AreYouSave", "SaveError", "SavingGame", "SaveSuccess", "AreYouLoad", "LoadError", "LoadingGame", "LoadSuccess", "StartingGame", "SystemError", "FileAccessErr", "LoadOrNewGame", "AreYouExit", "Playoffs", "NewRosters", "UserProfile", "ShopTHQ", "About", "Legal", "ErasePro", "StartOverlay", "EndQtrOverlay", "ShotOverlay", "OBOverlay", "InbVOverlay", "BkCrtOverlay", "HfCrtOverlay", "SelPlayOverlay", "SelDfndOverlay", "EndGameOvrl", "LangConfirm" };
    /**
     * String ids for the eight roster stat column headers. showRosterStats picks two adjacent
     * entries by Basketball.statColumn, so the length must stay equal to the column count of 8
     * that handleStatsKey uses.
     */
    private static final int[] rosterLabelIds = new int[] { 1170, 1171, 1172, 1173, 1174, 1175, 1176, 1177 };
    /**
     * String ids for the eleven match stat headers used by showMatchPlayerStats. The length
     * matches the column count of 11 that handleStatsKey uses on screen 15.
     */
    private static final int[] statLabelIds = new int[] { 1178, 1179, 1180, 1181, 1182, 1183, 1184, 1185, 1186, 1187, 1188 };
    /**
     * Position codes shown for stat 0. setStatCell indexes this array by row, so rows must stay in
     * 0..4.
     */
    public static final String[] positionCodes = new String[] { "PG", "SG", "SF", "PF", "C" };
    /**
     * Pairs of string ids for the soft key labels. drawSelf draws element 0 at x 176 and element 1
     * at x 0, except on screen 51, where element 1 is drawn at both places.
     */
    private static final int[][] softKeyLabels = new int[][] { { 1007, 1205 }, { 1007, 1279 }, { 1087, 1279 }, { 1087, 1087 }, { 1087, 1205 }, { 1280, 1279 }, { 1222, 1205 }, { 1284, 1283 }, { 1205, 1281 }, { 1087, 1281 }, { 1087, 1282 }, { 1087, 1286 }, { 1007, 1285 } };
    /**
     * Row of softKeyLabels for each screen, parallel to screenNames with 52 entries. The
     * constructor copies the entry into Basketball.softKeyIndex; for example, screen 34 uses row
     * 2.
     */
    private static final int[] screenSoftKeyIndex = new int[] { 0, 0, 0, 1, 2, 2, 2, 2, 8, 2, 2, 2, 2, 4, 2, 4, 2, 11, 2, 9, 4, 2, 8, 4, 8, 2, 8, 4, 8, 4, 8, 8, 2, 7, 2, 2, 2, 10, 2, 4, 7, 5, 2, 6, 6, 6, 6, 6, 6, 6, 8, 2 };
    /**
     * Per-series game scores, indexed [series slot][game number 0..6]. Slots 0..7 are round 0,
     * 8..11 round 1, 12..13 round 2 and 14 the final, as roundOffsets lays them out. They are
     * saved as single bytes and read back unsigned, so a stored score keeps the range 0..255.
     */
    private static int[][] gameScoresHome;
    private static int[][] gameScoresAway;
    /**
     * Team ids per series in bracket order. firstTeamIds holds the team from the even slot of the
     * level before and secondTeamIds the one from the odd slot, whichever of them is home.
     */
    private static byte[] firstTeamIds;
    private static byte[] secondTeamIds;
    /**
     * Home and away team ids per series. simulateGame receives them, and they decide which of
     * homeSeriesWins or awaySeriesWins a game result goes to.
     */
    private static byte[] seriesHomeTeams;
    private static byte[] seriesAwayTeams;
    /**
     * Winner id and winner seed rank of each decided series. advanceRound reads them in pairs to
     * fill the next round.
     */
    private static byte[] roundWinnerIds;
    private static byte[] roundWinnerSeeds;
    /**
     * Seed ranks of the home and away team. A lower number is the better seed, and advanceRound
     * gives home court to the lower one.
     */
    private static byte[] homeSeedRanks;
    private static byte[] awaySeedRanks;
    /**
     * Series wins per side. A series ends when either count reaches (seriesLength >> 1) + 1.
     */
    private static byte[] homeSeriesWins;
    private static byte[] awaySeriesWins;
    /**
     * seriesLength is copied from roundLengths. gamesPlayedInSeries is the next free index into
     * the game score rows and grows by one for each game recorded.
     */
    private static byte[] seriesLength;
    private static byte[] gamesPlayedInSeries;
    /**
     * True once a series has a winner; simulateRound skips series that are done.
     */
    private static boolean[] seriesDone;
    /**
     * Marks a bracket in progress. Screen 34 builds a new bracket only while this is false.
     */
    public static boolean inPlayoffs = false;
    /**
     * Set once the user's series is lost. From then on simulateRound and the bracket FIRE handler
     * play out the remaining rounds without the user.
     */
    private static boolean userEliminated = false;
    /**
     * When set, save and load use the playoff stores posave.dat and playoffs.dat instead of
     * savegame.dat.
     */
    public static boolean playoffMatch = false;
    /**
     * True when every series of the current round was decided by the end of the last simulateRound
     * pass.
     */
    private static boolean roundComplete;
    /**
     * userTeamId is the user's team id. championId stays -1 until the final is decided.
     */
    private static byte userTeamId;
    private static byte championId;
    /**
     * An absolute series slot (roundOffsets[round] + i), compared with roundStart + i in
     * simulateRound.
     */
    private static byte userSeriesIndex;
    /**
     * roundIndex 0..3 is the round being played, and it reaches 4 only when the final is decided.
     * seriesCount halves from 8 to 1 as the rounds advance.
     */
    private static byte roundIndex;
    private static byte seriesCount;
    /**
     * Team ids per round in bracket order, two per series: rows 0..3 use 16, 8, 4 and 2 entries.
     * drawBracket places the logos of later rounds from these rows.
     */
    private static byte[][] roundTeamIds;
    /**
     * The 16 team ids in seed slot order. Slots 0..7 fill the left half of the bracket and slots
     * 8..15 the right half.
     */
    private static byte[] seedOrder;
    /**
     * Starting scroll position of the bracket view, chosen so the user's team is in view. Screen
     * 34 copies it to scrollX and scrollY.
     */
    private static int bracketX;
    private static int bracketY;
    /**
     * Bracket logo images indexed by team id. loadTeamLogos fills only the entries of teams in
     * seedOrder, and clearTeamLogos empties all 30.
     */
    private static Image[] teamLogos = new Image[30];
    /**
     * Fixed team ids that setupPlayoffs copies into seedOrder in slot order.
     */
    private static final byte[] playoffTeamIds = new byte[] { 13, 22, 9, 5, 24, 26, 6, 25, 17, 14, 3, 29, 10, 1, 21, 7 };
    /**
     * Seed ranks read in pairs by a series' position within its half, giving the home and away
     * ranks of the first round.
     */
    private static final byte[] firstRoundOrder = new byte[] { 1, 8, 4, 5, 3, 6, 2, 7 };
    /**
     * Series length per round. With 7, winsNeeded is (7 >> 1) + 1 = 4, and up to 7 scores fit each
     * row of gameScoresHome and gameScoresAway.
     */
    private static final byte[] roundLengths = new byte[] { 7, 7, 7, 7 };
    /**
     * First series slot of each round in the 15-slot arrays. Round r uses slots roundOffsets[r] up
     * to roundOffsets[r + 1] - 1, and entry 4 is 15, one past the last slot.
     */
    private static final byte[] roundOffsets = new byte[] { 0, 8, 12, 14, 15 };
    /**
     * Rating pairs for team ids 0..29 plus one extra row at index 30. simulateGame adds column 0
     * of one team to column 1 of the other and subtracts column 0 of row 30.
     */
    private static final int[][] teamStrengths = new int[][] { { 1895, 2088 }, { 2094, 2066 }, { 1922, 2061 }, { 1934, 1944 }, { 2005, 1957 }, { 2126, 2037 }, { 1999, 1991 }, { 1953, 1821 }, { 1967, 2055 }, { 1957, 1883 }, { 1913, 1917 }, { 1960, 1966 }, { 2034, 2059 }, { 1943, 1878 }, { 2098, 1952 }, { 2010, 2053 }, { 1989, 1983 }, { 1843, 1920 }, { 1810, 1954 }, { 1995, 2048 }, { 2074, 2100 }, { 2036, 2063 }, { 2288, 2119 }, { 1913, 1991 }, { 2115, 2086 }, { 2044, 1793 }, { 2081, 2001 }, { 2067, 2089 }, { 1941, 2021 }, { 2085, 2079 }, { 2070, 2070 } };
    /**
     * The running MIDlet, cast to MIDlet for getAppProperty and platformRequest.
     */
    public static Basketball game;
    /**
     * View flags of screen 35; every handler that leaves that screen clears both.
     */
    private static boolean showPlayerStats = false;
    private static boolean showTrophy = false;
    /**
     * Set on screen 25 when either playoff store can be opened.
     */
    private static boolean hasSaveFile = false;
    /**
     * True when team selection was entered through command 1200. Command 1046 then opens the
     * bracket instead of the player stats.
     */
    private static boolean playoffTeamSelect = false;
    /**
     * showOverlay shows the play-or-simulate box over the bracket. simulateSelected is the box's
     * current choice, which LEFT and RIGHT flip.
     */
    private static boolean showOverlay = false;
    private static boolean simulateSelected;
    /**
     * Id of the current screen. It is static, so it is shared by all instances and every
     * constructor overwrites it; a handler that has opened the next screen therefore returns at
     * once.
     */
    private static int screenId;
    /**
     * Scroll direction held on the bracket: 0 none, 1 up, 2 down, 3 left, 4 right. It is set on
     * KEYDOWN, cleared on KEYUP and applied once per paint by drawBracket.
     */
    private static int pendingDirection;
    /**
     * scrollX and scrollY move the bracket within 0..344 and 0..236. resultsScrollX and
     * resultsScrollY move the results panel, capped by resultsMaxScrollY from the previous paint.
     */
    private static int scrollX;
    private static int resultsScrollX;
    private static int scrollY;
    private static int resultsScrollY;
    private static int resultsMaxScrollY;
    /**
     * tickerStep picks the ticker message (0 scoring, 1 defense, anything else team stats).
     * tickerX is the left edge of the text and moves 5 px per tick.
     */
    private static int tickerStep;
    private static int tickerX;
    private static String tickerText;
    /**
     * Font for the soft key labels and for all text this class draws; the constructor creates it.
     */
    public BitmapFont textRenderer;
    /**
     * eraseProfileLabels and the three word arrays below are indexed by Basketball.language, 0..4.
     */
    public static final String[] eraseProfileLabels = new String[] { "ERASE PROFILE", "Effacer Profil", "Profil loschen", "Elimina profilo", "Borrar perfil" };
    public static boolean fromMainMenu = true;
    public static final String[] tapVerbs = new String[] { "Tap", "Cogner", "Hahn", "Batti", "Palmear" };
    public static final String[] holdVerbs = new String[] { "Hold", "Tenir", "Halten", "Tenere", "Agarrar" };
    public static final String[] atWords = new String[] { "AT", "A", "AN", "A", "EN" };
    /**
     * Logo resource paths indexed by team id 0..29, used by both the bracket cache and the two
     * match logo slots.
     */
    private static final String[] logoPaths = new String[] { "/hawkslogo.png", "/celticslogo.png", "/bobcatslogo.png", "/bullslogo.png", "/cavslogo.png", "/mavslogo.png", "/nuggetslogo.png", "/pistonslogo.png", "/warriors.png", "/rockets.png", "/pacers.png", "/clippers.png", "/lakers.png", "/grizzlogo.png", "/heatlogo.png", "/buckslogo.png", "/twolveslogo.png", "/netslogo.png", "/hornetslogo.png", "/knickslogo.png", "/magiclogo.png", "/76erslogo.png", "/sunslogo.png", "/blazerslogo.png", "/kingslogo.png", "/spurslogo.png", "/sonicslogo.png", "/raptorslogo.png", "/jazzlogo.png", "/wizardslogo.png" };
    /**
     * Source rectangles {x, y, width, height} inside Basketball.interfaceImage; drawScrollArrows
     * uses entries 1 and 3.
     */
    private static final int[][] arrowRects = new int[][] { { 88, 62, 7, 12 }, { 76, 62, 11, 8 }, { 95, 62, 7, 12 }, { 76, 70, 11, 8 } };
    
    /**
     * Creates the bracket arrays, then either restores them from playoffs.dat or seeds a new first
     * round, and loads the logos. progressMax 43 counts the steps: 2 after allocation, then 1 + 16
     * + 8 while seeding (27 in all), then up to 16 from loadTeamLogos, one per seeded team.
     */
    final void setupPlayoffs() {
        try {
            Basketball.canvas.progressMax = 43;
            Basketball.canvas.progress = 0;
            // All arrays are allocated fresh, so any bracket already in memory is dropped before
            // the load or the reseed. The 15 slots hold 8 + 4 + 2 + 1 series.
            seedOrder = new byte[16];
            gameScoresHome = new int[15][7];
            gameScoresAway = new int[15][7];
            firstTeamIds = new byte[15];
            secondTeamIds = new byte[15];
            seriesHomeTeams = new byte[15];
            seriesAwayTeams = new byte[15];
            roundWinnerIds = new byte[15];
            roundWinnerSeeds = new byte[15];
            homeSeedRanks = new byte[15];
            awaySeedRanks = new byte[15];
            homeSeriesWins = new byte[15];
            awaySeriesWins = new byte[15];
            seriesLength = new byte[15];
            gamesPlayedInSeries = new byte[15];
            seriesDone = new boolean[15];
            roundTeamIds = new byte[5][16];
            Basketball.canvas.advanceProgress();
            userEliminated = false;
            userSeriesIndex = 0;
            roundComplete = false;
            roundIndex = 0;
            seriesCount = 8;
            // -1 means no champion yet. The constructor of screen 3 deletes the saves only when
            // roundIndex is 4 and championId is no longer -1.
            championId = -1;
            Basketball.canvas.advanceProgress();
            // A saved bracket overwrites the defaults just set, including userTeamId, which the
            // caller set before calling this method.
            if (this.loadPlayoffs()) {
                // Jumps the progress bar to 27, the count the new-bracket path reaches before
                // loading logos.
                Basketball.canvas.progress = 27;
                this.loadTeamLogos();
                Basketball.canvas.progress = 0;
            }
            else {
                Basketball.canvas.advanceProgress();
                int userFoundInSeed = 0;
                // Both start at 0, the top-left of the bracket. That view is kept for a user team
                // in slot 0 or 1, and for an unseeded team placed in slot 0.
                PlayoffScreen.bracketX = 0;
                PlayoffScreen.bracketY = 0;
                // Copies the fixed seeding. If the user's team is part of it, the view is placed
                // by its slot: slots 8..15 are the right half at x 344, and each pair of slots in
                // a half is one first-round block, which gives the y values below.
                for (byte i = 0; i < 16; ++i) {
                    if (PlayoffScreen.userTeamId == PlayoffScreen.playoffTeamIds[i]) {
                        if (i >= 8) {
                            PlayoffScreen.bracketX = 344;
                        }
                        // Example: index 13 gives inHalf = 5, so bracketX = 344 and bracketY = 176.
                        final int inHalf = i % 8;
                        if (inHalf <= 1) {
                            PlayoffScreen.bracketY = 0;
                        }
                        else if (inHalf <= 3) {
                            PlayoffScreen.bracketY = 80;
                        }
                        else if (inHalf <= 5) {
                            PlayoffScreen.bracketY = 176;
                        }
                        else if (inHalf <= 7) {
                            // 266 is above the bound of 236 that drawBracket clamps scrollY to, so
                            // the first paint pulls the view back to 236.
                            PlayoffScreen.bracketY = 266;
                        }
                        userFoundInSeed = 1;
                    }
                    PlayoffScreen.seedOrder[i] = PlayoffScreen.playoffTeamIds[i];
                    Basketball.canvas.advanceProgress();
                }
                // A user team outside the fixed seeding takes the first slot of its conference
                if (userFoundInSeed == 0) {
                    // teamDivisions[1] above 3 places an unseeded user team in slot 0. Otherwise it
                    // goes to slot 8, and the view starts on the right half. This overwrites
                    // whichever fixed team held that slot.
                    if (Basketball.teamDivisions[1] > 3) {
                        PlayoffScreen.seedOrder[0] = PlayoffScreen.userTeamId;
                    }
                    else {
                        PlayoffScreen.bracketX = 344;
                        PlayoffScreen.seedOrder[8] = PlayoffScreen.userTeamId;
                    }
                }
                // Series j pairs seeds 2j and 2j+1. For the seed ranks, inHalf wraps j back to 0..3
                // in the second half, so both halves use the same 1v8, 4v5, 3v6, 2v7 order from
                // firstRoundOrder.
                for (int j = 0; j < seriesCount; ++j) {
                    // One progress step per first-round series, 8 in all.
                    Basketball.canvas.advanceProgress();
                    int inHalf = j;
                    if (j > 3) {
                        inHalf -= 4;
                    }
                    PlayoffScreen.seriesDone[j] = false;
                    PlayoffScreen.seriesLength[j] = PlayoffScreen.roundLengths[0];
                    PlayoffScreen.gamesPlayedInSeries[j] = 0;
                    PlayoffScreen.homeSeedRanks[j] = PlayoffScreen.firstRoundOrder[inHalf * 2];
                    PlayoffScreen.awaySeedRanks[j] = PlayoffScreen.firstRoundOrder[inHalf * 2 + 1];
                    // seriesAwayTeams and seriesHomeTeams take the even and odd seed slots, while firstTeamIds
                    // and secondTeamIds take the even and odd slots in order. The drawing code
                    // compares seriesHomeTeams with firstTeamIds to tell which way a score reads, so this
                    // crossing must stay as it is.
                    PlayoffScreen.seriesAwayTeams[j] = PlayoffScreen.seedOrder[j * 2];
                    PlayoffScreen.seriesHomeTeams[j] = PlayoffScreen.seedOrder[j * 2 + 1];
                    PlayoffScreen.roundTeamIds[PlayoffScreen.roundIndex][j << 1] = PlayoffScreen.firstTeamIds[j] = PlayoffScreen.seedOrder[j << 1];
                    PlayoffScreen.roundTeamIds[PlayoffScreen.roundIndex][(j << 1) + 1] = PlayoffScreen.secondTeamIds[j] = PlayoffScreen.seedOrder[(j << 1) + 1];
                    // The user is in exactly one seed slot, so this finds exactly one series. For
                    // slot 13, userSeriesIndex becomes 13 / 2 = 6.
                    if (PlayoffScreen.seedOrder[j * 2] == PlayoffScreen.userTeamId || PlayoffScreen.seedOrder[j * 2 + 1] == PlayoffScreen.userTeamId) {
                        PlayoffScreen.userSeriesIndex = (byte)j;
                    }
                }
                // Logos are loaded only after seedOrder is final, because loadTeamLogos reads it.
                this.loadTeamLogos();
                Basketball.canvas.progress = 0;
            }
        }
        catch (final Exception e) {
            // A failure here is printed, and the method still goes on to reset the progress bar.
            System.err.println("" + e);
        }
        Basketball.canvas.progress = 0;
    }
    
    /**
     * Refills the bracket logo cache. Each of the 30 entries is dropped first and reloaded only if
     * its team id appears in seedOrder, so later rounds, which use only seeded teams, need no
     * further images. System.gc runs after each drop so the old image can be reclaimed before the
     * next load.
     */
    final void loadTeamLogos() {
        for (int i = 0; i < 30; ++i) {
            PlayoffScreen.teamLogos[i] = null;
            System.gc();
            for (int j = 0; j < 16; ++j) {
                if (PlayoffScreen.seedOrder[j] == i) {
                    PlayoffScreen.teamLogos[i] = Basketball.loadImage(PlayoffScreen.logoPaths[i]);
                    Basketball.canvas.advanceProgress();
                }
            }
        }
    }
    
    /**
     * Drops all 30 bracket logos. releaseMenuImages calls it before a match loads to free memory.
     */
    public static final void clearTeamLogos() {
        for (int x = 0; x < 30; ++x) {
            PlayoffScreen.teamLogos[x] = null;
        }
    }
    
    /**
     * Advances the current round by one game per open series. The user's series takes
     * Basketball.lastHomeScore and lastAwayScore when they are not zero, and every other game
     * comes from simulateGame. A call normally makes one pass; more becomes 2 when the user's
     * series is decided, and the loop then repeats until every series of the round is decided.
     * Once the user is eliminated, the method also advances and keeps simulating round after round
     * until the final is decided.
     */
    final void simulateRound() {
        int more = 1;
        while (more > 0) {
            PlayoffScreen.roundComplete = true;
            for (int i = 0; i < seriesCount; ++i) {
                final int roundStart = roundOffsets[roundIndex];
                if (!seriesDone[roundStart + i]) {
                    // The user's series is simulated like any other when both last scores are 0,
                    // which is the case when the user chose to simulate rather than play.
                    if (userTeamId != seriesHomeTeams[roundStart + i] && userTeamId != seriesAwayTeams[roundStart + i] || Basketball.lastAwayScore == 0 && Basketball.lastHomeScore == 0) {
                        if (simulateGame(seriesHomeTeams[roundStart + i], seriesAwayTeams[roundStart + i], i)) {
                            homeSeriesWins[roundStart + i]++;
                        }
                        else {
                            // A false result from simulateGame is an away win.
                            awaySeriesWins[roundStart + i]++;
                        }
                    }
                    else {
                        // The user's own game result is recorded from the last played match
                        if (Basketball.lastAwayScore > Basketball.lastHomeScore) {
                            awaySeriesWins[roundStart + i]++;
                        }
                        else {
                            homeSeriesWins[roundStart + i]++;
                        }
                        // The scores go to the slot of the current game number, before
                        // gamesPlayedInSeries is incremented below. The shared last scores are
                        // then zeroed so the same result is not counted again on a later call.
                        PlayoffScreen.gameScoresAway[roundStart + i][PlayoffScreen.gamesPlayedInSeries[roundStart + i]] = Basketball.lastAwayScore;
                        PlayoffScreen.gameScoresHome[roundStart + i][PlayoffScreen.gamesPlayedInSeries[roundStart + i]] = Basketball.lastHomeScore;
                        Basketball.lastHomeScore = 0;
                        Basketball.lastAwayScore = 0;
                    }
                    PlayoffScreen.gamesPlayedInSeries[roundStart + i]++;
                    // Example: a seriesLength of 7 gives 7 >> 1 = 3, plus 1, so 4 wins take the
                    // series.
                    final int winsNeeded = (PlayoffScreen.seriesLength[roundStart + i] >> 1) + 1;
                    if (PlayoffScreen.homeSeriesWins[roundStart + i] < winsNeeded && PlayoffScreen.awaySeriesWins[roundStart + i] < winsNeeded) {
                        // roundComplete starts true each pass and is cleared by any series still
                        // undecided. After the loop it is true only if every series in the round
                        // is done.
                        if (PlayoffScreen.roundComplete) {
                            PlayoffScreen.roundComplete = false;
                        }
                    }
                    else {
                        final boolean homeWon = PlayoffScreen.homeSeriesWins[roundStart + i] >= winsNeeded;
                        // userSeriesIndex is absolute, so the round offset is added to i before
                        // comparing. The test runs once, when the user's series ends, and sets
                        // userEliminated if the winning side is not the user's team.
                        if (!PlayoffScreen.userEliminated && roundStart + i == PlayoffScreen.userSeriesIndex) {
                            if (homeWon && PlayoffScreen.userTeamId != PlayoffScreen.seriesHomeTeams[roundStart + i] || !homeWon && PlayoffScreen.userTeamId != PlayoffScreen.seriesAwayTeams[roundStart + i]) {
                                PlayoffScreen.userEliminated = true;
                            }
                            more = 2;
                        }
                        // The winner's id and seed rank are kept for advanceRound, using the same
                        // 4-win test to pick the side.
                        PlayoffScreen.roundWinnerIds[roundStart + i] = ((PlayoffScreen.homeSeriesWins[roundStart + i] >= winsNeeded) ? PlayoffScreen.seriesHomeTeams[roundStart + i] : PlayoffScreen.seriesAwayTeams[roundStart + i]);
                        PlayoffScreen.roundWinnerSeeds[roundStart + i] = ((PlayoffScreen.homeSeriesWins[roundStart + i] >= winsNeeded) ? PlayoffScreen.homeSeedRanks[roundStart + i] : PlayoffScreen.awaySeedRanks[roundStart + i]);
                        PlayoffScreen.seriesDone[roundStart + i] = true;
                        // With one series left this is the final. roundIndex moves to 4, past the
                        // last round, which the bracket screen reads as the end of the playoffs.
                        if (PlayoffScreen.seriesCount == 1) {
                            ++PlayoffScreen.roundIndex;
                            PlayoffScreen.championId = PlayoffScreen.roundWinnerIds[roundStart + i];
                        }
                    }
                }
            }
            // The loop repeats only while more is 2 and the round is still open. The extra passes
            // finish the other series after the user's series has ended.
            if (more != 2 || PlayoffScreen.roundComplete) {
                more = 0;
            }
            // An eliminated user no longer plays, so a finished round is advanced here at once.
            // more is set to 2 again so the next round is played out in the same call.
            if (PlayoffScreen.roundComplete && PlayoffScreen.seriesCount > 1 && PlayoffScreen.userEliminated) {
                this.advanceRound();
                if (PlayoffScreen.userEliminated) {
                    more = 2;
                }
            }
        }
    }
    
    /**
     * Opens the next round from the winners of the round just finished. Series i of the new round
     * takes the winners of series 2i and 2i + 1 of the round before. The winner with the lower
     * seed rank is home, and on equal ranks the winner of 2i + 1 is home. Example: winners seeded
     * 1 and 4 give a series with seed 1 at home. The method also finds the user's new series slot.
     */
    final void advanceRound() {
        try {
            // roundIndex and seriesCount change first, so prev and next below are the old and new
            // round offsets. Going from round 0 to round 1 they are 0 and 8, with 4 new series.
            ++PlayoffScreen.roundIndex;
            PlayoffScreen.seriesCount >>= 1;
            final int prev = PlayoffScreen.roundOffsets[PlayoffScreen.roundIndex - 1];
            final int next = PlayoffScreen.roundOffsets[PlayoffScreen.roundIndex];
            for (byte i = 0; i < PlayoffScreen.seriesCount; ++i) {
                // topSeed is true when the winner of the even series has the better, lower seed
                // rank.
                final boolean topSeed = PlayoffScreen.roundWinnerSeeds[prev + (i << 1)] < PlayoffScreen.roundWinnerSeeds[prev + (i << 1) + 1];
                PlayoffScreen.seriesHomeTeams[next + i] = (topSeed ? PlayoffScreen.roundWinnerIds[prev + (i << 1)] : PlayoffScreen.roundWinnerIds[prev + (i << 1) + 1]);
                PlayoffScreen.seriesAwayTeams[next + i] = (topSeed ? PlayoffScreen.roundWinnerIds[prev + (i << 1) + 1] : PlayoffScreen.roundWinnerIds[prev + (i << 1)]);
                PlayoffScreen.homeSeedRanks[next + i] = (topSeed ? PlayoffScreen.roundWinnerSeeds[prev + (i << 1)] : PlayoffScreen.roundWinnerSeeds[prev + (i << 1) + 1]);
                PlayoffScreen.awaySeedRanks[next + i] = (topSeed ? PlayoffScreen.roundWinnerSeeds[prev + (i << 1) + 1] : PlayoffScreen.roundWinnerSeeds[prev + (i << 1)]);
                // roundTeamIds and firstTeamIds/secondTeamIds keep bracket order: the winner of
                // series 2i is the first entry. They do not follow home/away order, and
                // drawBracket relies on this to place logos.
                PlayoffScreen.roundTeamIds[PlayoffScreen.roundIndex][i << 1] = PlayoffScreen.firstTeamIds[next + i] = PlayoffScreen.roundWinnerIds[prev + (i << 1)];
                PlayoffScreen.roundTeamIds[PlayoffScreen.roundIndex][(i << 1) + 1] = PlayoffScreen.secondTeamIds[next + i] = PlayoffScreen.roundWinnerIds[prev + (i << 1) + 1];
                PlayoffScreen.seriesDone[next + i] = false;
                PlayoffScreen.seriesLength[next + i] = PlayoffScreen.roundLengths[PlayoffScreen.roundIndex];
                PlayoffScreen.gamesPlayedInSeries[next + i] = 0;
                // userSeriesIndex moves only when the user's team reached this round. After
                // elimination it keeps the old slot, which simulateRound no longer tests.
                if (PlayoffScreen.seriesHomeTeams[next + i] == PlayoffScreen.userTeamId || PlayoffScreen.seriesAwayTeams[next + i] == PlayoffScreen.userTeamId) {
                    PlayoffScreen.userSeriesIndex = (byte)(next + i);
                }
            }
        }
        catch (final Exception e) {
            System.err.println("Advance Round Exception: " + e);
        }
    }
    
    /**
     * Writes the whole bracket state to playoffs.dat in a fixed order that loadPlayoffs reads back
     * field for field. The record is 442 bytes: a 21-byte header (4 booleans, 3 ints and 5 bytes),
     * then 15 series of 27 bytes each (12 bytes, 14 score bytes and one boolean), then the 16 seed
     * ids. 21 + 405 + 16 = 442.
     */
    final void savePlayoffs() {
        try {
            // The store is first opened with false, and with true only if that fails. If both
            // fail, nothing is saved.
            if (!RecordStoreBuffer.open("playoffs.dat", false)) {
                if (!RecordStoreBuffer.open("playoffs.dat", true)) {
                    return;
                }
            }
            // Must equal the number of bytes written below and the buffer size loadPlayoffs reads.
            final int recordSize = 442;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(recordSize);
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(Basketball.hasPlayoffs);
            out.writeInt(Basketball.playoffState);
            out.writeBoolean(PlayoffScreen.userEliminated);
            out.writeBoolean(PlayoffScreen.playoffMatch);
            out.writeBoolean(PlayoffScreen.roundComplete);
            out.writeByte(PlayoffScreen.userTeamId);
            out.writeByte(PlayoffScreen.championId);
            out.writeByte(PlayoffScreen.userSeriesIndex);
            out.writeByte(PlayoffScreen.roundIndex);
            out.writeByte(PlayoffScreen.seriesCount);
            out.writeInt(PlayoffScreen.bracketX);
            out.writeInt(PlayoffScreen.bracketY);
            // Rounds of 8, 4, 2 and 1 series are written at their roundOffsets, which covers each
            // of the 15 slots once.
            int seriesInRound = 8;
            for (int round = 0; round < 4; ++round) {
                final int roundStart = PlayoffScreen.roundOffsets[round];
                for (int series = 0; series < seriesInRound; ++series) {
                    out.writeByte(PlayoffScreen.firstTeamIds[roundStart + series]);
                    out.writeByte(PlayoffScreen.secondTeamIds[roundStart + series]);
                    out.writeByte(PlayoffScreen.seriesHomeTeams[roundStart + series]);
                    out.writeByte(PlayoffScreen.seriesAwayTeams[roundStart + series]);
                    out.writeByte(PlayoffScreen.roundWinnerIds[roundStart + series]);
                    out.writeByte(PlayoffScreen.roundWinnerSeeds[roundStart + series]);
                    out.writeByte(PlayoffScreen.homeSeedRanks[roundStart + series]);
                    out.writeByte(PlayoffScreen.awaySeedRanks[roundStart + series]);
                    out.writeByte(PlayoffScreen.homeSeriesWins[roundStart + series]);
                    out.writeByte(PlayoffScreen.awaySeriesWins[roundStart + series]);
                    out.writeByte(PlayoffScreen.seriesLength[roundStart + series]);
                    out.writeByte(PlayoffScreen.gamesPlayedInSeries[roundStart + series]);
                    for (int gameIndex = 0; gameIndex < 7; ++gameIndex) {
                        // writeByte keeps the low 8 bits of each score, and loadPlayoffs reads
                        // them back unsigned.
                        out.writeByte(PlayoffScreen.gameScoresHome[roundStart + series][gameIndex]);
                        out.writeByte(PlayoffScreen.gameScoresAway[roundStart + series][gameIndex]);
                    }
                    out.writeBoolean(PlayoffScreen.seriesDone[roundStart + series]);
                }
                seriesInRound >>= 1;
            }
            for (int seed = 0; seed < 16; ++seed) {
                out.writeByte(PlayoffScreen.seedOrder[seed]);
            }
            // The array is taken before the stream is closed. This is complete because
            // DataOutputStream writes each value straight through to the ByteArrayOutputStream.
            RecordStoreBuffer.write(bytes.toByteArray(), recordSize);
            out.close();
            RecordStoreBuffer.close();
        }
        catch (final Exception e) {
            System.err.println("Saving Playoffs Exception: " + e);
        }
    }
    
    /**
     * Removes both playoff stores, the bracket (playoffs.dat) and the saved playoff match
     * (posave.dat), and clears Basketball.hasPlayoffs. Each store is opened to test that it exists
     * and closed again before deletion, because RecordStore.deleteRecordStore fails on a store
     * that is still open. Errors are ignored.
     */
    final void deletePlayoffSaves() {
        try {
            if (RecordStoreBuffer.open("playoffs.dat", false)) {
                RecordStoreBuffer.close();
                RecordStore.deleteRecordStore("playoffs.dat");
            }
            if (RecordStoreBuffer.open("posave.dat", false)) {
                RecordStoreBuffer.close();
                RecordStore.deleteRecordStore("posave.dat");
            }
            Basketball.hasPlayoffs = false;
        }
        catch (final Exception e) {}
    }
    
    /**
     * Reads playoffs.dat in the exact order that savePlayoffs writes it, and returns false only
     * when the store cannot be opened. roundTeamIds is not stored; it is rebuilt from firstTeamIds
     * and secondTeamIds, which hold the same bracket-order ids. The arrays must already exist, as
     * setupPlayoffs allocates them before calling this method.
     */
    final boolean loadPlayoffs() {
        try {
            if (!RecordStoreBuffer.open("playoffs.dat", false)) {
                return false;
            }
            final byte[] record = new byte[442];
            RecordStoreBuffer.read(record, 442);
            final ByteArrayInputStream bais = new ByteArrayInputStream(record);
            final DataInputStream in = new DataInputStream(bais);
            // hasPlayoffs and playoffState are restored together with the bracket. This lets
            // command 1076 test hasPlayoffs right after setupPlayoffs.
            Basketball.hasPlayoffs = in.readBoolean();
            Basketball.playoffState = in.readInt();
            PlayoffScreen.userEliminated = in.readBoolean();
            PlayoffScreen.playoffMatch = in.readBoolean();
            PlayoffScreen.roundComplete = in.readBoolean();
            PlayoffScreen.userTeamId = in.readByte();
            PlayoffScreen.championId = in.readByte();
            PlayoffScreen.userSeriesIndex = in.readByte();
            PlayoffScreen.roundIndex = in.readByte();
            PlayoffScreen.seriesCount = in.readByte();
            PlayoffScreen.bracketX = in.readInt();
            PlayoffScreen.bracketY = in.readInt();
            int seriesInRound = 8;
            for (int round = 0; round < 4; ++round) {
                final int roundStart = PlayoffScreen.roundOffsets[round];
                for (int series = 0; series < seriesInRound; ++series) {
                    PlayoffScreen.firstTeamIds[roundStart + series] = in.readByte();
                    PlayoffScreen.secondTeamIds[roundStart + series] = in.readByte();
                    PlayoffScreen.seriesHomeTeams[roundStart + series] = in.readByte();
                    PlayoffScreen.seriesAwayTeams[roundStart + series] = in.readByte();
                    PlayoffScreen.roundWinnerIds[roundStart + series] = in.readByte();
                    PlayoffScreen.roundWinnerSeeds[roundStart + series] = in.readByte();
                    PlayoffScreen.homeSeedRanks[roundStart + series] = in.readByte();
                    PlayoffScreen.awaySeedRanks[roundStart + series] = in.readByte();
                    PlayoffScreen.homeSeriesWins[roundStart + series] = in.readByte();
                    PlayoffScreen.awaySeriesWins[roundStart + series] = in.readByte();
                    PlayoffScreen.seriesLength[roundStart + series] = in.readByte();
                    PlayoffScreen.gamesPlayedInSeries[roundStart + series] = in.readByte();
                    for (int gameIndex = 0; gameIndex < 7; ++gameIndex) {
                        // Unsigned reads give back scores of 0..255 from the single bytes
                        // savePlayoffs wrote.
                        PlayoffScreen.gameScoresHome[roundStart + series][gameIndex] = in.readUnsignedByte();
                        PlayoffScreen.gameScoresAway[roundStart + series][gameIndex] = in.readUnsignedByte();
                    }
                    PlayoffScreen.seriesDone[roundStart + series] = in.readBoolean();
                    PlayoffScreen.roundTeamIds[round][series << 1] = PlayoffScreen.firstTeamIds[roundStart + series];
                    PlayoffScreen.roundTeamIds[round][(series << 1) + 1] = PlayoffScreen.secondTeamIds[roundStart + series];
                }
                seriesInRound >>= 1;
            }
            for (int seed = 0; seed < 16; ++seed) {
                PlayoffScreen.seedOrder[seed] = in.readByte();
            }
            in.close();
            RecordStoreBuffer.close();
        }
        catch (final Exception e) {
            System.err.println("Load Playoffs Exception: " + e);
        }
        // The store is closed again on every path, including after an exception.
        RecordStoreBuffer.close();
        return true;
    }
    
    /**
     * Plays one simulated game between two team ids, stores its score in the series' current game
     * slot, and returns true if the home side won. Each side's strength is its own column-0 rating
     * plus the opponent's column-1 rating, minus column 0 of row 30. Example: away team 0 and home
     * team 1 give 1895 + 2066 - 2070 = 1891 for away and 2094 + 2088 - 2070 = 2112 for home.
     */
    final boolean simulateGame(final int homeTeam, final int awayTeam, final int series) {
        int awayTotal = 0;
        int homeTotal = 0;
        final int awayStrength = PlayoffScreen.teamStrengths[awayTeam][0] + PlayoffScreen.teamStrengths[homeTeam][1] - PlayoffScreen.teamStrengths[30][0];
        final int homeStrength = PlayoffScreen.teamStrengths[homeTeam][0] + PlayoffScreen.teamStrengths[awayTeam][1] - PlayoffScreen.teamStrengths[30][0];
        for (int k = 0; k < 48; ++k) {
            // Each of the 48 steps adds a roll of up to twice the strength, divided by 100. Home
            // adds a small extra random term and away subtracts one, which favours home. For
            // non-negative random values, a strength near 2000 averages about 20 per step: about
            // 960 in total, or 96 points after the division by 10.
            final int awayRoll = Basketball.randomInt() % (awayStrength * 2) - Basketball.randomInt() % 63;
            final int homeRoll = Basketball.randomInt() % (homeStrength * 2) + Basketball.randomInt() % 63;
            awayTotal += awayRoll / 100;
            homeTotal += homeRoll / 100;
        }
        int awayPoints = awayTotal / 10;
        int homePoints = homeTotal / 10;
        // No ties: one side gets a few extra points
        if (awayPoints == homePoints) {
            if (Basketball.randomInt() % 2 == 0) {
                // The tie breaker adds 1..7 points to one side when the random values are
                // non-negative, so the game has a winner.
                homePoints += Basketball.randomInt() % 7 + 1;
            }
            else {
                awayPoints += Basketball.randomInt() % 7 + 1;
            }
        }
        // The score goes to the slot at gamesPlayedInSeries, which simulateRound increments only
        // after this method returns.
        final int roundStart = PlayoffScreen.roundOffsets[PlayoffScreen.roundIndex];
        PlayoffScreen.gameScoresHome[roundStart + series][PlayoffScreen.gamesPlayedInSeries[roundStart + series]] = homePoints;
        PlayoffScreen.gameScoresAway[roundStart + series][PlayoffScreen.gamesPlayedInSeries[roundStart + series]] = awayPoints;
        return homePoints > awayPoints;
    }
    
    /**
     * Builds the screen for the given id from the resource file, sets the static screenId and soft
     * keys, starts the timer, fills localised labels and runs per-screen setup, then registers
     * itself in Widget.roots and shows itself. Because screenId is static, a handler that
     * constructs a screen already sees the new id afterwards.
     */
    PlayoffScreen(final int screenId) {
        // The layout named screenNames[screenId] is loaded from /Basketball.rsg.
        super(null, "/Basketball.rsg", PlayoffScreen.screenNames[screenId], false);
        switch (screenId) {
            case 3: {
                // The main menu and the side-select screen record which of them was entered last,
                // which the later navigation choices test.
                PlayoffScreen.fromMainMenu = true;
                break;
            }
            case 11: {
                PlayoffScreen.fromMainMenu = false;
                break;
            }
        }
        PlayoffScreen.screenId = screenId;
        // softKeyIndex is written only when it differs from the screen's entry; drawSelf reads the
        // labels from the tables by screenId.
        if (Basketball.softKeyIndex != PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId]) {
            Basketball.softKeyIndex = PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId];
        }
        // startTimer runs before the switch below. Splash screens get their 4 s callback in the
        // switch instead.
        this.startTimer();
        final Enumeration e = this.children.elements();
        while (e.hasMoreElements()) {
            final Widget child = (Widget)e.nextElement();
            // Children with ids 1000..1320 are localised text. Their id is also their string id in
            // Basketball.strings.
            if (child.index >= 1000 && child.index <= 1320) {
                child.setText(Basketball.strings.getString(child.index));
            }
        }
        switch (PlayoffScreen.screenId) {
            case 1: {
                // Case 1 has no break, so after loading the menu images screen 1 also gets the 4 s
                // splash setup it shares with screens 0 and 2.
                loadMenuImages();
            }
            case 0:
            case 2: {
                this.color = 0;
                GameScreen.scheduleCallback(this, 4000);
                // Screen 2 also loads the language. onTimer then moves on to screen 3 or, on a
                // first run, to screen 51.
                if (PlayoffScreen.screenId == 2) {
                    Basketball.loadLanguage();
                }
                break;
            }
            case 3: {
                // Reaching the main menu after a decided final deletes the playoff saves, so the
                // next playoff run starts fresh. Entering the main menu also leaves playoff mode
                // and calls Basketball.saveGame.
                if (PlayoffScreen.roundIndex == 4 && PlayoffScreen.championId != -1) {
                    this.deletePlayoffSaves();
                }
                PlayoffScreen.playoffMatch = false;
                PlayoffScreen.inPlayoffs = false;
                this.color = 17036;
                Basketball.saveGame();
                break;
            }
            case 4: {
                this.color = 17036;
                // Item 1011, the game time, is disabled while a match exists.
                if (Basketball.match != null) {
                    final Widget item = this.findChild(1011);
                    item.flags |= Widget.INACTIVE | Widget.UNSELECTABLE;
                }
                break;
            }
            case 6: {
                // For a finished match, item 1016 gets string 1022, and the items whose handlers
                // resume the match (1017) or open the save prompt (1020) are disabled.
                if (Basketball.match.isGameOver()) {
                    Widget item = this.findChild(1016);
                    item.setText(Basketball.strings.getString(1022));
                    item = this.findChild(1017);
                    item.flags |= Widget.INACTIVE | Widget.UNSELECTABLE;
                    item = this.findChild(1020);
                    item.flags |= Widget.INACTIVE | Widget.UNSELECTABLE;
                }
                this.color = 17036;
                break;
            }
            case 9: {
                this.color = 17036;
                this.buildGameSummary();
                break;
            }
            case 10:
            case 12: {
                // Both team screens start with the away side selected. They load the away team
                // into side 1 and the home team into side 0, which drawTeamSelect, showTeamRatings
                // and showRosterStats read.
                Basketball.quickPlay = false;
                this.color = 17036;
                Basketball.awaySelected = true;
                loadTeam(Basketball.awayTeamId, 1);
                loadTeam(Basketball.homeTeamId, 0);
                Widget label = this.findChild(233);
                Basketball.awayTeamLabel = "" + Basketball.coachNames[1] + " " + Basketball.teamNames[1];
                label.setText(Basketball.awayTeamLabel);
                label = this.findChild(234);
                Basketball.title = "" + Basketball.coachNames[0] + " " + Basketball.teamNames[0];
                // When label 234 exists the case ends here, so showTeamRatings runs only for a
                // layout without that label.
                if (label != null) {
                    label.setText(Basketball.title);
                    break;
                }
                this.showTeamRatings();
                break;
            }
            case 11: {
                this.color = 17036;
                Basketball.mode = 0;
                break;
            }
            case 13: {
                this.color = 17036;
                // The stats screens start at row 0 and stat column 0.
                Basketball.selectedRow = 0;
                Basketball.statColumn = 0;
                this.showRosterStats();
                break;
            }
            case 14: {
                Basketball.mode = 0;
                this.color = 17036;
                this.showTeamStats();
                break;
            }
            case 15: {
                this.color = 17036;
                Basketball.selectedRow = 0;
                Basketball.statColumn = 0;
                this.showMatchPlayerStats();
                break;
            }
            case 23:
            case 27: {
                this.color = 17036;
                break;
            }
            case 25: {
                this.color = 17036;
                // Either playoff store makes this a playoff load: playoffMatch is set and item
                // 1075 shows string 1201.
                PlayoffScreen.hasSaveFile = false;
                if (RecordStoreBuffer.open("posave.dat", false)) {
                    PlayoffScreen.hasSaveFile = true;
                }
                else if (RecordStoreBuffer.open("playoffs.dat", false)) {
                    PlayoffScreen.hasSaveFile = true;
                }
                RecordStoreBuffer.close();
                if (PlayoffScreen.hasSaveFile) {
                    PlayoffScreen.playoffMatch = true;
                    final Widget item = this.findChild(1075);
                    item.setText(Basketball.strings.getString(1201));
                }
                break;
            }
            case 28: {
                Basketball.ready = false;
                break;
            }
            case 29: {
                this.color = 17036;
                PlayoffScreen.showOverlay = false;
                break;
            }
            case 34: {
                // A new bracket is built only on the first entry. userTeamId comes from
                // awayTeamId, the id that screen 12 changes.
                if (!PlayoffScreen.inPlayoffs) {
                    PlayoffScreen.inPlayoffs = true;
                    PlayoffScreen.userTeamId = (byte)Basketball.awayTeamId;
                    this.setupPlayoffs();
                    PlayoffScreen.showOverlay = false;
                    Basketball.showResults = false;
                    PlayoffScreen.playoffMatch = true;
                    PlayoffScreen.scrollX = PlayoffScreen.bracketX;
                    PlayoffScreen.scrollY = PlayoffScreen.bracketY;
                }
                // Both last scores at 0 means no match has just finished. Otherwise the user's
                // result is folded into the bracket below.
                if (Basketball.lastAwayScore == 0 && Basketball.lastHomeScore == 0) {
                    if (Basketball.showTeamInfo) {
                        Basketball.showResults = true;
                        PlayoffScreen.resultsScrollX = 0;
                        PlayoffScreen.resultsScrollY = 0;
                    }
                }
                else {
                    // savePlayoffs runs before simulateRound, so the record written here holds the
                    // bracket as it stood before this game's result. Going back from screen 34
                    // saves again.
                    this.savePlayoffs();
                    this.loadTeamLogos();
                    Basketball.showResults = true;
                    this.simulateRound();
                    Basketball.hasPlayoffs = false;
                    PlayoffScreen.showOverlay = false;
                    PlayoffScreen.resultsScrollX = 0;
                    PlayoffScreen.resultsScrollY = 0;
                    PlayoffScreen.scrollX = PlayoffScreen.bracketX;
                    PlayoffScreen.scrollY = PlayoffScreen.bracketY;
                }
                // Whenever the bracket opens during playoffs, the view returns to the user's
                // starting position.
                if (Basketball.screen != null && PlayoffScreen.inPlayoffs) {
                    PlayoffScreen.scrollX = PlayoffScreen.bracketX;
                    PlayoffScreen.scrollY = PlayoffScreen.bracketY;
                }
                Basketball.canvas.progress = 0;
                break;
            }
            case 35: {
                this.color = 17036;
                break;
            }
            case 36: {
                this.color = 17036;
                final Widget item = this.findChild(1203);
                // The erase label comes straight from eraseProfileLabels by language, not from the
                // string table.
                item.setText(PlayoffScreen.eraseProfileLabels[Basketball.language]);
                Basketball.repaintCanvas();
                break;
            }
            case 41:
            case 42:
            case 50: {
                // The overlay screens start the ticker at step 0 on a transparent background.
                PlayoffScreen.tickerStep = 0;
                this.color = Widget.TRANSPARENCY;
                this.updateTicker();
                break;
            }
            case 43:
            case 44:
            case 45:
            case 46:
            case 47: {
                break;
            }
            case 48:
            case 49: {
                // Focus starts on the currently selected play. handleEvent maps item ids 242..254
                // to play numbers 0..12.
                this.setFocus(Basketball.match.getSelectedPlay() + 242);
                break;
            }
            case 51: {
                this.setFocus(Basketball.languageMenuIndex(Basketball.language));
                break;
            }
            default: {
                this.color = 17036;
                break;
            }
        }
        this.textRenderer = Widget.getFont(16777215, false);
        Widget.roots.addElement(this);
        this.show();
        if (LangConfirm) {
            for (int i = 0; i < Basketball.language; ++i) {
                this.moveFocus(0, 1);
            }
        }
    }
    
    /**
     * Schedules the first UPDATE callback. Play-select overlays 48 and 49 get 4000 ms; splash
     * screens 0..2 get none here because the constructor schedules theirs; every other screen gets
     * 125 ms, which drives the step-by-step save, load and start tasks and the ticker.
     */
    final void startTimer() {
        switch (PlayoffScreen.screenId) {
            case 0:
            case 1:
            case 2: {
                break;
            }
            case 48:
            case 49: {
                // A play list waits 4 s for the user's choice, as a splash does, then takes the
                // focused play.
                GameScreen.scheduleCallback(this, 4000);
                break;
            }
            default: {
                GameScreen.scheduleCallback(this, 125);
                break;
            }
        }
    }
    
    public final int getScreenId() {
        return PlayoffScreen.screenId;
    }
    
    /**
     * Drops both cached match logos, so drawTeamLogo reloads them for the current team ids on the
     * next paint.
     */
    private static void releaseMatchLogos() {
        Basketball.matchLogos[0] = null;
        Basketball.matchLogos[1] = null;
        System.gc();
    }
    
    /**
     * Saves the language and reloads the strings only when the chosen language differs from the
     * loaded one. langError, which onTimer sets on a first run, sends the user on to the main
     * menu; otherwise the options screen opens.
     */
    public final void applyLanguage() {
        if (Basketball.language != Basketball.loadedLanguage) {
            Basketball.saveLanguage();
            Basketball.initStrings();
        }
        if (Basketball.langError) {
            Basketball.langError = false;
            Basketball.screen = new PlayoffScreen(3);
        }
        else {
            Basketball.screen = new PlayoffScreen(4);
        }
    }
    
    /**
     * Routes every widget event for the current screen: ITEMSELECTED commands by item id, KEYDOWN
     * and KEYUP for screens with their own input, UPDATE ticks to onTimer, and soft keys per
     * screen. A handled event usually closes this screen, opens the next one through
     * Basketball.screen and returns 1. Anything left over goes to Widget.handleEvent.
     */
    public final int handleEvent(int type, int code, final int keyCode) {
        // On the exit prompt, a FIRE key with keyCode 0 quits directly.
        if (PlayoffScreen.screenId == 33 && type == Widget.KEYDOWN && code == Canvas.FIRE && keyCode == 0) {
            this.close();
            Basketball.screen = null;
            Basketball.canvas.quitGame();
            return 1;
        }
        // A RIGHTSOFTKEY event is handled as the back command 1087.
        if (type == Widget.RIGHTSOFTKEY) {
            type = Widget.ITEMSELECTED;
            code = 1087;
        }
        // While the screen is hidden, key, command, timer and LEFTSOFTKEY events are swallowed.
        if (!visible && (type == Widget.LEFTSOFTKEY || type == Widget.ITEMSELECTED || type == Widget.KEYDOWN || type == Widget.UPDATE)) {
            return 1;
        }
        // The pound, 1 and 3 keys are consumed, so Widget's default handling never sees them.
        if (type == Widget.KEYDOWN && keyCode == Canvas.KEY_POUND) {
            return 1;
        }
        if (type == Widget.KEYDOWN && keyCode == Canvas.KEY_NUM1) {
            return 1;
        }
        if (type == Widget.KEYDOWN && keyCode == Canvas.KEY_NUM3) {
            return 1;
        }
        // oldScreen keeps the id from before any new screen replaces the static field; the splash
        // key handler uses it.
        final int oldScreen = PlayoffScreen.screenId;
        switch (type) {
            case Widget.LOSTABILITY: {
                // LOSTABILITY frees the match logos; drawTeamLogo reloads them when they are
                // needed again.
                releaseMatchLogos();
                break;
            }
            case Widget.ITEMSELECTED: {
                switch (code) {
                    case 242:
                    case 243:
                    case 244:
                    case 245:
                    case 246:
                    case 247:
                    case 248:
                    case 249:
                    case 250:
                    case 251:
                    case 252:
                    case 253:
                    case 254: {
                        // Ids 242..254 are the play list items, so 242 selects play 0.
                        Basketball.match.selectPlay(code - 242);
                        this.close();
                        Basketball.screen = null;
                        return 1;
                    }
                    // Language items 901..905 close this screen and apply the language;
                    // applyLanguage then opens the next screen.
                    case 901:
                    case 902:
                    case 903:
                    case 904:
                    case 905: {
                        this.close();
                        this.applyLanguage();
                        return 1;
                    }
                    case 1002: {
                        this.close();
                        // If a saved match exists and its store opens, the load-or-new prompt
                        // comes first. The store is opened only to test that it exists and is
                        // closed again.
                        if (Basketball.hasSavedMatch && RecordStoreBuffer.open("savegame.dat", false)) {
                            Basketball.screen = new PlayoffScreen(32);
                            RecordStoreBuffer.close();
                            return 1;
                        }
                        Basketball.screen = new PlayoffScreen(10);
                        return 1;
                    }
                    case 1003: {
                        this.close();
                        // Quick play picks two random teams and goes straight to side selection.
                        this.pickRandomTeams();
                        Basketball.screen = new PlayoffScreen(11);
                        return 1;
                    }
                    case 1004: {
                        this.close();
                        // Load goes through confirmation screen 25, whose constructor checks for
                        // the playoff stores.
                        Basketball.screen = new PlayoffScreen(25);
                        return 1;
                    }
                    case 1005: {
                        this.close();
                        PlayoffScreen.playoffTeamSelect = false;
                        // Normal team selection clears the playoff path flag, so command 1046
                        // leads to player stats.
                        Basketball.screen = new PlayoffScreen(12);
                        return 1;
                    }
                    case 1006: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(4);
                        return 1;
                    }
                    case 1007: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(33);
                        return 1;
                    }
                    case 1009: {
                        Basketball.soundOn = !Basketball.soundOn;
                        if (Basketball.soundOn) {
                            Basketball.stopSoundIf(true);
                        }
                        else {
                            Basketball.stopSoundIf(false);
                        }
                        return 1;
                    }
                    case 1010: {
                        Basketball.showHelp = !Basketball.showHelp;
                        Basketball.saveGame();
                        Basketball.repaintCanvas();
                        return 1;
                    }
                    case 1011: {
                        // Cycles the game time between 180000 and 300000. Any other stored value,
                        // such as 420000, resets to 180000. The change is saved at once.
                        switch (Basketball.gameTime) {
                            case 180000: {
                                Basketball.gameTime = 300000;
                                break;
                            }
                            case 300000: {
                                Basketball.gameTime = 180000;
                                break;
                            }
                            default: {
                                Basketball.gameTime = 180000;
                                break;
                            }
                        }
                        Basketball.saveGame();
                        Basketball.repaintCanvas();
                        return 1;
                    }
                    case 1012: {
                        // Leaving from the main menu is recorded in Basketball.fromMainMenu, which
                        // the back handler uses to return there. Commands 1014, 1204, 1208 and
                        // 1209 do the same.
                        if (PlayoffScreen.screenId == 3) {
                            Basketball.fromMainMenu = true;
                        }
                        this.close();
                        Basketball.screen = new PlayoffScreen(17);
                        return 1;
                    }
                    case 1013: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(51);
                        return 1;
                    }
                    case 1014: {
                        if (PlayoffScreen.screenId == 3) {
                            Basketball.fromMainMenu = true;
                        }
                        this.close();
                        Basketball.screen = new PlayoffScreen(38);
                        return 1;
                    }
                    case 1017: {
                        // Resuming frees the menu images before the match reloads its sprites and
                        // restarts rendering. The same sequence appears wherever a menu returns to
                        // play.
                        this.close();
                        Basketball.screen = null;
                        releaseMenuImages();
                        Basketball.match.loadSprites();
                        Basketball.match.startRendering();
                        Basketball.match.resume();
                        return 1;
                    }
                    case 1018: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(14);
                        return 1;
                    }
                    case 1020: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(21);
                        return 1;
                    }
                    case 1021: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(16);
                        return 1;
                    }
                    case 1031: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(11);
                        return 1;
                    }
                    case 1033: {
                        // In mode 0 this command does nothing. Otherwise help opens with ready set
                        // and taskStep at 0, so backing out of help returns to side selection, and
                        // a later start runs stepStartGame from its first step.
                        if (Basketball.mode == 0) {
                            return 1;
                        }
                        this.close();
                        Basketball.taskStep = 0;
                        Basketball.ready = true;
                        Basketball.screen = new PlayoffScreen(17);
                        return 1;
                    }
                    case 1045: {
                        this.close();
                        // finishGame runs before the next screen opens. In playoffs the main menu
                        // follows; otherwise the end-of-game screen opens.
                        Basketball.match.finishGame();
                        if (PlayoffScreen.inPlayoffs) {
                            Basketball.screen = new PlayoffScreen(3);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(8);
                        }
                        return 1;
                    }
                    case 1046: {
                        this.close();
                        // On the playoff path, inPlayoffs is cleared so screen 34 builds a new
                        // bracket, and showTeamInfo makes that screen open its team intro panel.
                        if (!PlayoffScreen.playoffTeamSelect) {
                            Basketball.screen = new PlayoffScreen(13);
                            Basketball.showTeamInfo = false;
                        }
                        else {
                            PlayoffScreen.inPlayoffs = false;
                            Basketball.showTeamInfo = true;
                            Basketball.screen = new PlayoffScreen(34);
                        }
                        return 1;
                    }
                    case 1052: {
                        this.close();
                        // From help, ready together with PlayoffScreen.fromMainMenu false means
                        // help came from side selection, so the match starts on screen 29.
                        // Otherwise page 19 of help opens.
                        if (Basketball.ready && !PlayoffScreen.fromMainMenu) {
                            Basketball.screen = new PlayoffScreen(29);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(19);
                        }
                        return 1;
                    }
                    case 1058: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(19);
                        return 1;
                    }
                    case 1061:
                    case 1087:
                    case 1196: {
                        // Back/cancel: each screen returns to its parent menu
                        toPreviousMenu: {
                            toMainMenu: {
                                switch (PlayoffScreen.screenId) {
                                    case 0:
                                    case 1:
                                    case 2: {
                                        // Back on a splash screen quits the game.
                                        Basketball.canvas.quitGame();
                                        return 1;
                                    }
                                    case 3: {
                                        this.close();
                                        // Back on the main menu asks whether to exit.
                                        Basketball.screen = new PlayoffScreen(33);
                                        return 1;
                                    }
                                    case 4: {
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(3);
                                        return 1;
                                    }
                                    case 5: {
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(6);
                                        return 1;
                                    }
                                    case 6:
                                    case 7: {
                                        // From pause or end-of-half, a finished match goes to the
                                        // results screen; otherwise play resumes.
                                        if (Basketball.match.isGameOver()) {
                                            this.close();
                                            Basketball.screen = new PlayoffScreen(9);
                                            return 1;
                                        }
                                        this.close();
                                        Basketball.screen = null;
                                        releaseMenuImages();
                                        Basketball.match.loadSprites();
                                        Basketball.match.startRendering();
                                        Basketball.match.resume();
                                        return 1;
                                    }
                                    case 8: {
                                        this.close();
                                        // In playoffs the bracket logos are reloaded before the
                                        // main menu opens.
                                        if (PlayoffScreen.inPlayoffs) {
                                            this.loadTeamLogos();
                                            Basketball.screen = new PlayoffScreen(3);
                                            return 1;
                                        }
                                        Basketball.screen = new PlayoffScreen(3);
                                        return 1;
                                    }
                                    case 9: {
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(6);
                                        return 1;
                                    }
                                    case 10: {
                                        this.close();
                                        // Without the game-save store, back goes to the main menu.
                                        if (Basketball.hasSavedMatch) {
                                            if (RecordStoreBuffer.open("savegame.dat", false)) {
                                                Basketball.screen = new PlayoffScreen(32);
                                                RecordStoreBuffer.close();
                                                return 1;
                                            }
                                        }
                                        Basketball.screen = new PlayoffScreen(3);
                                        return 1;
                                    }
                                    case 11: {
                                        this.close();
                                        // Back from side selection goes to the main menu after
                                        // quick play, otherwise to team selection.
                                        if (Basketball.quickPlay) {
                                            Basketball.screen = new PlayoffScreen(3);
                                        }
                                        else {
                                            Basketball.screen = new PlayoffScreen(10);
                                        }
                                        return 1;
                                    }
                                    case 12: {
                                        this.close();
                                        // Back from screen 12 returns to options outside the
                                        // playoffs, and to the main menu when in them.
                                        if (!PlayoffScreen.playoffMatch && !PlayoffScreen.inPlayoffs) {
                                            Basketball.screen = new PlayoffScreen(4);
                                        }
                                        else {
                                            Basketball.screen = new PlayoffScreen(3);
                                        }
                                        return 1;
                                    }
                                    case 13: {
                                        // Back from player stats returns to the ratings screen.
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(12);
                                        return 1;
                                    }
                                    case 14:
                                    case 16: {
                                        // matchPaused means the stats or confirm screen was opened
                                        // from within play, so back resumes play; otherwise it
                                        // returns to the pause menu. The flag is cleared either
                                        // way.
                                        if (!Basketball.matchPaused) {
                                            this.close();
                                            Basketball.screen = new PlayoffScreen(6);
                                        }
                                        else {
                                            this.close();
                                            Basketball.screen = null;
                                            releaseMenuImages();
                                            Basketball.match.loadSprites();
                                            Basketball.match.startRendering();
                                            Basketball.match.resume();
                                        }
                                        Basketball.matchPaused = false;
                                        return 1;
                                    }
                                    case 15: {
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(14);
                                        return 1;
                                    }
                                    case 17: {
                                        // ready marks help as opened from side selection. Without
                                        // it, help returns through break toPreviousMenu.
                                        if (Basketball.ready) {
                                            this.close();
                                            Basketball.screen = new PlayoffScreen(11);
                                            return 1;
                                        }
                                        break toPreviousMenu;
                                    }
                                    case 19: {
                                        // Back on help page 19 goes to page 17.
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(17);
                                        return 1;
                                    }
                                    // Credits and legal return to the About screen, 38.
                                    case 20:
                                    case 39: {
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(38);
                                        return 1;
                                    }
                                    // These prompt screens break out of the switch and so return
                                    // to the pause menu.
                                    case 21:
                                    case 22:
                                    case 24: {
                                        break;
                                    }
                                    case 23: {
                                        // Cancelling a save, load or match start in progress
                                        // (screens 23, 27 and 29) only clears ready. The next tick
                                        // of stepSaveGame, stepLoadGame or stepStartGame sees this
                                        // and aborts.
                                        Basketball.ready = false;
                                        return 1;
                                    }
                                    case 25: {
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(3);
                                        return 1;
                                    }
                                    case 27: {
                                        Basketball.ready = false;
                                        return 1;
                                    }
                                    case 28: {
                                        // Back on the load success screen clears the playoff or
                                        // normal saved-match flag, saves settings, and then breaks
                                        // out to the pause menu.
                                        try {
                                            if (PlayoffScreen.inPlayoffs) {
                                                Basketball.hasPlayoffs = false;
                                            }
                                            else {
                                                Basketball.hasSavedMatch = false;
                                            }
                                            Basketball.saveGame();
                                            break;
                                        }
                                        catch (final Exception e) {
                                            break;
                                        }
                                    }
                                    case 29: {
                                        Basketball.ready = false;
                                        return 1;
                                    }
                                    case 34: {
                                        // Back on the bracket first saves it, then closes the
                                        // overlay or the results panel if one is open. Only when
                                        // neither is open does it leave for the main menu.
                                        this.savePlayoffs();
                                        if (PlayoffScreen.showOverlay) {
                                            PlayoffScreen.showOverlay = false;
                                            return 1;
                                        }
                                        if (Basketball.showResults) {
                                            Basketball.showResults = false;
                                            return 1;
                                        }
                                        break toMainMenu;
                                    }
                                    case 35: {
                                        // Leaving screen 35 clears its two view flags and returns
                                        // to options.
                                        this.close();
                                        PlayoffScreen.showPlayerStats = false;
                                        PlayoffScreen.showTrophy = false;
                                        Basketball.screen = new PlayoffScreen(4);
                                        return 1;
                                    }
                                    case 36:
                                    case 37:
                                    case 38: {
                                        break toPreviousMenu;
                                    }
                                    case 40: {
                                        // Back on the erase confirmation returns to the profile
                                        // screen.
                                        this.close();
                                        Basketball.screen = new PlayoffScreen(36);
                                        return 1;
                                    }
                                    // Back on the start overlay pauses the match and opens confirm
                                    // screen 16 with matchPaused set, so that screen's back
                                    // resumes play.
                                    case 41: {
                                        this.close();
                                        Basketball.matchPaused = true;
                                        Basketball.match.setPaused(true);
                                        Basketball.match.clearInputFlags();
                                        Basketball.stopSound();
                                        Basketball.screen = new PlayoffScreen(16);
                                        return 1;
                                    }
                                    // Back on the quarter and game-end overlays pauses the match
                                    // and opens the pause menu.
                                    case 50:
                                    case 42: {
                                        this.close();
                                        Basketball.match.setPaused(true);
                                        Basketball.match.clearInputFlags();
                                        Basketball.stopSound();
                                        Basketball.screen = new PlayoffScreen(6);
                                        return 1;
                                    }
                                    // Back on the in-play overlays only closes them, returning to
                                    // the match.
                                    case 43:
                                    case 44:
                                    case 45:
                                    case 46:
                                    case 47:
                                    case 48:
                                    case 49: {
                                        this.close();
                                        Basketball.screen = null;
                                        return 1;
                                    }
                                    case 51: {
                                        this.close();
                                        this.applyLanguage();
                                        return 1;
                                    }
                                    default: {
                                        break toMainMenu;
                                    }
                                }
                                this.close();
                                Basketball.screen = new PlayoffScreen(6);
                                return 1;
                            }
                            this.close();
                            Basketball.screen = new PlayoffScreen(3);
                            return 1;
                        }
                        this.close();
                        if (Basketball.fromMainMenu) {
                            Basketball.fromMainMenu = false;
                            Basketball.screen = new PlayoffScreen(3);
                        }
                        else if (Basketball.match != null) {
                            Basketball.screen = new PlayoffScreen(5);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(4);
                        }
                        return 1;
                    }
                    case 1066: {
                        this.close();
                        // beginSave decides between the saving screen 23, driven by stepSaveGame,
                        // and the save error screen 22.
                        if (Basketball.match.beginSave()) {
                            Basketball.ready = true;
                            Basketball.screen = new PlayoffScreen(23);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(22);
                        }
                        return 1;
                    }
                    case 1076: {
                        this.close();
                        // When resuming playoffs, the bracket is rebuilt first. Without a saved
                        // game (hasPlayoffs, read back with the bracket) in its store, the bracket
                        // screen opens. Otherwise the game header is read and loading continues.
                        if (PlayoffScreen.playoffMatch) {
                            PlayoffScreen.inPlayoffs = true;
                            this.setupPlayoffs();
                            if (!Basketball.hasPlayoffs || !RecordStoreBuffer.open("posave.dat", false)) {
                                Basketball.screen.close();
                                Basketball.screen = new PlayoffScreen(34);
                                return 1;
                            }
                            RecordStoreBuffer.close();
                        }
                        // readSaveHeader reads the team ids and side from the chosen store.
                        // Setting ready and taskStep to 0 then lets stepLoadGame run from its
                        // first step.
                        if (!this.readSaveHeader()) {
                            Basketball.screen = new PlayoffScreen(26);
                        }
                        else {
                            Basketball.ready = true;
                            Basketball.taskStep = 0;
                            Basketball.screen = new PlayoffScreen(27);
                        }
                        return 1;
                    }
                    case 1089: {
                        this.close();
                        // Item 1089 restarts from the first splash screen.
                        Basketball.screen = new PlayoffScreen(0);
                        return 1;
                    }
                    // Both resume commands clear ready before the match restarts rendering.
                    case 1090:
                    case 1189: {
                        this.close();
                        Basketball.ready = false;
                        Basketball.screen = null;
                        Basketball.match.loadSprites();
                        Basketball.match.startRendering();
                        Basketball.match.resume();
                        return 1;
                    }
                    case 1091: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(15);
                        return 1;
                    }
                    case 1092: {
                        // Opening team stats from play pauses the match and sets matchPaused, so
                        // back from the stats resumes play.
                        this.close();
                        Basketball.matchPaused = true;
                        Basketball.match.clearInputFlags();
                        Basketball.match.setPaused(true);
                        Basketball.screen = new PlayoffScreen(14);
                        return 1;
                    }
                    case 1192: {
                        this.close();
                        // From a playoff load prompt, this choice deletes both playoff saves and
                        // opens team selection; otherwise normal team selection opens.
                        if (PlayoffScreen.playoffMatch) {
                            this.deletePlayoffSaves();
                            Basketball.screen = new PlayoffScreen(12);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(10);
                        }
                        return 1;
                    }
                    case 1195: {
                        this.close();
                        Basketball.screen = null;
                        Basketball.canvas.quitGame();
                        return 1;
                    }
                    // With a match, this goes to game options. Without one, it returns to the main
                    // menu if Basketball.fromMainMenu is set, clearing the mark, and otherwise
                    // opens the options screen.
                    case 1197: {
                        this.close();
                        if (Basketball.match != null) {
                            Basketball.screen = new PlayoffScreen(5);
                        }
                        else if (Basketball.fromMainMenu) {
                            Basketball.fromMainMenu = false;
                            Basketball.screen = new PlayoffScreen(3);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(4);
                        }
                        return 1;
                    }
                    case 1198: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(5);
                        return 1;
                    }
                    // Starting the playoffs marks the playoff path and sets playoffMatch. If
                    // either playoff store exists, the load prompt appears; otherwise team
                    // selection opens.
                    case 1200: {
                        this.close();
                        PlayoffScreen.playoffTeamSelect = true;
                        boolean saveFound = false;
                        if (RecordStoreBuffer.open("posave.dat", false)) {
                            saveFound = true;
                        }
                        else if (RecordStoreBuffer.open("playoffs.dat", false)) {
                            saveFound = true;
                        }
                        RecordStoreBuffer.close();
                        PlayoffScreen.playoffMatch = true;
                        if (saveFound) {
                            Basketball.screen = new PlayoffScreen(25);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(12);
                        }
                        return 1;
                    }
                    case 1202: {
                        this.close();
                        Basketball.screen = new PlayoffScreen(35);
                        return 1;
                    }
                    // Item 1203 chains options (4) to the profile (36) to the erase confirmation
                    // (40).
                    case 1203: {
                        if (PlayoffScreen.screenId == 4) {
                            this.close();
                            Basketball.screen = new PlayoffScreen(36);
                            return 1;
                        }
                        if (PlayoffScreen.screenId == 36) {
                            this.close();
                            Basketball.screen = new PlayoffScreen(40);
                            return 1;
                        }
                        return 1;
                    }
                    case 1204: {
                        // From the main menu this opens screen 37. On screen 37 it quits and then
                        // asks the platform to open the URL in the ShopURL application property,
                        // ignoring any error.
                        if (PlayoffScreen.screenId == 3) {
                            Basketball.fromMainMenu = true;
                            this.close();
                            Basketball.screen = new PlayoffScreen(37);
                        }
                        else if (PlayoffScreen.screenId == 37) {
                            Basketball.canvas.quitGame();
                            final String url = ((MIDlet)PlayoffScreen.game).getAppProperty("ShopURL");
                            try {
                                ((MIDlet)PlayoffScreen.game).platformRequest(url);
                            }
                            catch (final Exception ee) {}
                        }
                        return 1;
                    }
                    // This case breaks instead of returning, so after the new screen is set the
                    // event also reaches Widget.handleEvent.
                    case 1206: {
                        this.close();
                        PlayoffScreen.showPlayerStats = false;
                        PlayoffScreen.showTrophy = false;
                        Basketball.screen = new PlayoffScreen(4);
                        Basketball.repaintCanvas();
                        break;
                    }
                    case 1208: {
                        if (PlayoffScreen.screenId == 3) {
                            Basketball.fromMainMenu = true;
                        }
                        this.close();
                        Basketball.screen = new PlayoffScreen(39);
                        return 1;
                    }
                    case 1209: {
                        if (PlayoffScreen.screenId == 3) {
                            Basketball.fromMainMenu = true;
                        }
                        this.close();
                        Basketball.screen = new PlayoffScreen(20);
                        return 1;
                    }
                    // After a finished playoff match the bracket opens with its logos reloaded,
                    // and the constructor of screen 34 then folds in the score.
                    case 1216: {
                        this.close();
                        Basketball.match.finishGame();
                        if (PlayoffScreen.inPlayoffs) {
                            this.loadTeamLogos();
                            Basketball.screen = new PlayoffScreen(34);
                        }
                        else {
                            Basketball.screen = new PlayoffScreen(3);
                        }
                        return 1;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case Widget.KEYDOWN: {
                switch (PlayoffScreen.screenId) {
                    // Splash screens advance on FIRE, 0 to 1 and 1 to 2 through oldScreen + 1;
                    // other keys are swallowed.
                    case 0:
                    case 1: {
                        if (code != Canvas.FIRE) {
                            return 1;
                        }
                        this.close();
                        Basketball.screen = new PlayoffScreen(oldScreen + 1);
                        return 1;
                    }
                    case 2: {
                        if (code != Canvas.FIRE) {
                            return 1;
                        }
                        this.close();
                        // After the last splash, a first run goes to language selection and later
                        // runs go to the main menu.
                        Basketball.screen = new PlayoffScreen(Basketball.firstRun ? 51 : 3);
                        return 1;
                    }
                    case 10:
                    case 12: {
                        this.handleTeamSelectKey(code);
                        break;
                    }
                    case 11: {
                        this.handleSideKey(code);
                        break;
                    }
                    case 13:
                    case 15: {
                        this.handleStatsKey(code);
                        break;
                    }
                    case 14: {
                        this.handleTeamToggleKey(code);
                        break;
                    }
                    case 34: {
                        if (code == Canvas.FIRE) {
                            // When the user is out or the final is decided and no results panel is
                            // open, FIRE acts as back.
                            if (PlayoffScreen.userEliminated && !Basketball.showResults || PlayoffScreen.roundIndex == 4 && !Basketball.showResults) {
                                this.handleEvent(Widget.ITEMSELECTED, 1087, 0);
                                return 1;
                            }
                            // The first FIRE opens the play-or-simulate box with the cursor at
                            // (96, 64); drawCursor then eases it toward the selected label.
                            if (!PlayoffScreen.showOverlay && !Basketball.showResults) {
                                PlayoffScreen.simulateSelected = false;
                                PlayoffScreen.showOverlay = true;
                                Basketball.cursorX = 96;
                                Basketball.cursorY = 64;
                                break;
                            }
                            // Closing the results panel moves the bracket on. An eliminated user
                            // has the rest simulated to the end with playoffMatch cleared;
                            // otherwise a finished round advances; otherwise nothing else changes
                            // until the next FIRE.
                            if (Basketball.showResults) {
                                Basketball.showResults = false;
                                Basketball.showTeamInfo = false;
                                if (PlayoffScreen.userEliminated) {
                                    PlayoffScreen.playoffMatch = false;
                                    while (PlayoffScreen.roundIndex != 4) {
                                        this.simulateRound();
                                    }
                                    break;
                                }
                                if (PlayoffScreen.roundComplete && PlayoffScreen.seriesCount > 1) {
                                    this.advanceRound();
                                    break;
                                }
                                if (PlayoffScreen.roundIndex == 4 && PlayoffScreen.championId == PlayoffScreen.userTeamId) {}
                                break;
                            }
                            // simulateSelected true means simulate the user's game instead of playing
                            // it.
                            if (PlayoffScreen.simulateSelected) {
                                Basketball.showResults = true;
                                this.simulateRound();
                                PlayoffScreen.showOverlay = false;
                                PlayoffScreen.resultsScrollX = 0;
                                PlayoffScreen.resultsScrollY = 0;
                                break;
                            }
                            // To play the game, the loop looks through every series of the round,
                            // and only the user's series sets the match teams and mode: 1 when the
                            // user is home, 0 when away. Zeroing the last scores lets screen 34
                            // tell later whether a game was finished.
                            final int offset = PlayoffScreen.roundOffsets[PlayoffScreen.roundIndex];
                            for (int i = 0; i < PlayoffScreen.seriesCount; ++i) {
                                if (PlayoffScreen.userTeamId == PlayoffScreen.seriesHomeTeams[offset + i]) {
                                    Basketball.mode = 1;
                                    Basketball.homeTeamId = PlayoffScreen.seriesHomeTeams[offset + i];
                                    Basketball.awayTeamId = PlayoffScreen.seriesAwayTeams[offset + i];
                                }
                                else if (PlayoffScreen.userTeamId == PlayoffScreen.seriesAwayTeams[offset + i]) {
                                    Basketball.mode = 0;
                                    Basketball.homeTeamId = PlayoffScreen.seriesHomeTeams[offset + i];
                                    Basketball.awayTeamId = PlayoffScreen.seriesAwayTeams[offset + i];
                                }
                            }
                            Basketball.lastHomeScore = 0;
                            Basketball.lastAwayScore = 0;
                            // StartingGame, screen 29, then loads the match over several ticks
                            // through stepStartGame.
                            this.close();
                            Basketball.taskStep = 0;
                            Basketball.ready = true;
                            Basketball.screen = new PlayoffScreen(29);
                            break;
                        }
                        // All other keys become scroll or choice changes.
                        this.handleBracketKey(type, code);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case Widget.KEYUP: {
                switch (PlayoffScreen.screenId) {
                    case 34: {
                        // KEYUP clears the held scroll direction.
                        this.handleBracketKey(type, code);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case Widget.UPDATE: {
                // UPDATE carries the timer callback; code and keyCode are passed on as onTimer's
                // two arguments.
                this.onTimer(code, keyCode);
                break;
            }
            case Widget.LEFTSOFTKEY: {
                switch (PlayoffScreen.screenId) {
                    // The left soft key does nothing on these screens.
                    case 13:
                    case 15:
                    case 20:
                    case 39: {
                        return 1;
                    }
                    case 33: {
                        this.close();
                        Basketball.screen = null;
                        Basketball.canvas.quitGame();
                        return 1;
                    }
                    case 34: {
                        // LEFTSOFTKEY on the bracket acts like a select key.
                        return this.handleEvent(Widget.KEYDOWN, Canvas.FIRE, 0);
                    }
                    case 35: {
                        // The left soft key on screen 35 runs command 1206.
                        return this.handleEvent(Widget.ITEMSELECTED, 1206, 0);
                    }
                    case 40: {
                        // Confirming the profile erase resets the win, loss and tie counts and
                        // returns to the profile screen.
                        Basketball.wins = 0;
                        Basketball.losses = 0;
                        Basketball.ties = 0;
                        this.close();
                        Basketball.screen = new PlayoffScreen(36);
                        return 1;
                    }
                    case 51: {
                        this.close();
                        this.applyLanguage();
                        return 1;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Events that were not handled, and cases that only break, reach the Widget base handler.
        return super.handleEvent(type, code, keyCode);
    }
    
    /**
     * Turns bracket keys into state for drawBracket. While neither panel is open, the arrows set
     * pendingDirection, which stays set until KEYUP and moves the view 25 px on every paint. With
     * the overlay or the results open, LEFT and RIGHT flip simulateSelected instead; UP and DOWN
     * scroll the results panel but are ignored while the overlay shows.
     */
    final void handleBracketKey(final int eventType, final int key) {
        switch (eventType) {
            case Widget.KEYDOWN: {
                switch (key) {
                    case Canvas.UP: {
                        if (PlayoffScreen.showOverlay) {
                            return;
                        }
                        PlayoffScreen.pendingDirection = 1;
                        return;
                    }
                    case Canvas.LEFT: {
                        if (!PlayoffScreen.showOverlay && !Basketball.showResults) {
                            PlayoffScreen.pendingDirection = 3;
                            return;
                        }
                        PlayoffScreen.simulateSelected = !PlayoffScreen.simulateSelected;
                        return;
                    }
                    case Canvas.RIGHT: {
                        if (!PlayoffScreen.showOverlay && !Basketball.showResults) {
                            PlayoffScreen.pendingDirection = 4;
                            return;
                        }
                        PlayoffScreen.simulateSelected = !PlayoffScreen.simulateSelected;
                        return;
                    }
                    case Canvas.DOWN: {
                        if (PlayoffScreen.showOverlay) {
                            return;
                        }
                        PlayoffScreen.pendingDirection = 2;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case Widget.KEYUP: {
                PlayoffScreen.pendingDirection = 0;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Cycles team selection through ids 0..29. Basketball.awaySelected chooses which side is changed.
     */
    private void handleTeamSelectKey(final int key) {
        boolean side0Changed = false;
        boolean side1Changed = false;
        switch (key) {
            case Canvas.UP:
            case Canvas.DOWN: {
                // On screen 12 only the away side can be changed, so UP and DOWN do not switch
                // sides there.
                if (PlayoffScreen.screenId != 12) {
                    Basketball.awaySelected = !Basketball.awaySelected;
                }
                break;
            }
            case Canvas.LEFT: {
                if (Basketball.awaySelected) {
                    // Adding 29 before the modulo keeps the value non-negative: id 0 steps to (0 +
                    // 29) % 30 = 29.
                    Basketball.awayTeamId = (Basketball.awayTeamId + 30 - 1) % 30;
                    side1Changed = true;
                    break;
                }
                Basketball.homeTeamId = (Basketball.homeTeamId + 30 - 1) % 30;
                side0Changed = true;
                break;
            }
            case Canvas.RIGHT: {
                if (Basketball.awaySelected) {
                    Basketball.awayTeamId = (Basketball.awayTeamId + 1) % 30;
                    side1Changed = true;
                    break;
                }
                Basketball.homeTeamId = (Basketball.homeTeamId + 1) % 30;
                side0Changed = true;
                break;
            }
            default: {
                break;
            }
        }
        if (side0Changed) {
            loadTeam(Basketball.homeTeamId, 0);
            final Widget label = this.findChild(234);
            Basketball.title = "" + Basketball.coachNames[0] + " " + Basketball.teamNames[0];
            label.setText(Basketball.title);
        }
        if (side1Changed) {
            loadTeam(Basketball.awayTeamId, 1);
            final Widget label = this.findChild(233);
            Basketball.awayTeamLabel = "" + Basketball.coachNames[1] + " " + Basketball.teamNames[1];
            label.setText(Basketball.awayTeamLabel);
        }
        // Ratings are refreshed only on screen 12, and they always show side 1.
        if (PlayoffScreen.screenId == 12) {
            this.showTeamRatings();
        }
        // Dropping the cached match logos makes the next paint load the logos of the new teams.
        releaseMatchLogos();
        Basketball.repaintCanvas();
    }
    
    /**
     * LEFT and RIGHT move Basketball.mode within -1..1. drawSideArrows draws the arrows for each
     * value, screen 11 starts at 0, and command 1033 does nothing while the mode is 0.
     */
    private void handleSideKey(final int key) {
        switch (key) {
            case Canvas.LEFT: {
                Basketball.mode = ((Basketball.mode > -1) ? (Basketball.mode - 1) : Basketball.mode);
                break;
            }
            case Canvas.RIGHT: {
                Basketball.mode = ((Basketball.mode < 1) ? (Basketball.mode + 1) : Basketball.mode);
                break;
            }
            default: {
                break;
            }
        }
        Basketball.repaintCanvas();
    }
    
    /**
     * Picks two different random team ids for quick play and loads them into sides 0 and 1 with
     * their labels. If both picks are the same, home becomes the next id, with 29 wrapping to 0.
     */
    private void pickRandomTeams() {
        Basketball.quickPlay = true;
        Basketball.homeTeamId = Basketball.randomInt() % 30;
        Basketball.awayTeamId = Basketball.randomInt() % 30;
        if (Basketball.awayTeamId == Basketball.homeTeamId) {
            Basketball.homeTeamId = (Basketball.awayTeamId + 1) % 30;
        }
        loadTeam(Basketball.homeTeamId, 0);
        Basketball.title = "" + Basketball.coachNames[0] + " " + Basketball.teamNames[0];
        loadTeam(Basketball.awayTeamId, 1);
        Basketball.awayTeamLabel = "" + Basketball.coachNames[1] + " " + Basketball.teamNames[1];
    }
    
    /**
     * Builds the results ticker from the winner's top scorer, the winner's top defender and the
     * loser's top scorer, each sentence from a localised template, then nests the three into
     * template 221 with the winner's team name. When the totals are equal, the away team counts as
     * the winner.
     */
    private void buildGameSummary() {
        final Widget tickerLabel = this.findChild(222);
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        int winningTeam = awayTeam;
        int losingTeam = homeTeam;
        if (Basketball.match.getTotalScore(awayTeam) < Basketball.match.getTotalScore(homeTeam)) {
            winningTeam = homeTeam;
            losingTeam = awayTeam;
        }
        final Player2 scorer = Basketball.match.getTopScorer(winningTeam);
        final Player2 defender = Basketball.match.getTopDefender(winningTeam);
        final Player2 loserScorer = Basketball.match.getTopScorer(losingTeam);
        // made counts baskets, while points counts points (2 per two, 3 per three). Example: 5
        // twos and 2 threes give 7 and 16.
        final int made = scorer.getTwoPointers() + scorer.getThreePointers();
        final int shots = scorer.getTwoPointAttempts() + scorer.getThreePointAttempts();
        final int points = scorer.getTwoPointers() * 2 + scorer.getThreePointers() * 3;
        final int stl = defender.getSteals();
        final int blk = defender.getBlocks();
        final String[] words = new String[4];
        final int[] numbers = new int[3];
        words[0] = scorer.getFirstName();
        words[1] = scorer.getLastName();
        // pluralKey picks the singular string for a count of exactly 1 and the following id for
        // any other count.
        words[2] = Basketball.strings.getString(pluralKey(1151, points));
        numbers[0] = made;
        numbers[1] = shots;
        numbers[2] = points;
        final String summary1 = Widget.formatString(Basketball.strings.getString(1158), 3, words, 3, numbers);
        words[0] = defender.getFirstName();
        words[1] = defender.getLastName();
        words[2] = Basketball.strings.getString(pluralKey(1145, blk));
        words[3] = Basketball.strings.getString(pluralKey(1147, stl));
        numbers[0] = blk;
        numbers[1] = stl;
        final String summary2 = Widget.formatString(Basketball.strings.getString(1159), 4, words, 2, numbers);
        final int loserPoints = loserScorer.getTwoPointers() * 2 + loserScorer.getThreePointers() * 3;
        words[0] = Basketball.match.getTeamName(losingTeam);
        words[1] = loserScorer.getFirstName();
        words[2] = loserScorer.getLastName();
        words[3] = Basketball.strings.getString(pluralKey(1151, loserPoints));
        numbers[0] = loserPoints;
        final String summary3 = Widget.formatString(Basketball.strings.getString(1160), 4, words, 1, numbers);
        words[0] = Basketball.match.getTeamName(winningTeam);
        words[1] = summary1;
        words[2] = summary2;
        words[3] = summary3;
        PlayoffScreen.tickerText = Widget.formatString(Basketball.strings.getString(221), 4, words, 0, null);
        tickerLabel.setText(PlayoffScreen.tickerText);
    }
    
    /**
     * Reads the 9-byte head of the chosen save store: two int team ids and a side flag. The
     * playoff save is used when playoffMatch is set, the normal save otherwise. It returns false
     * if the store is missing or the read fails.
     */
    private boolean readSaveHeader() {
        if (PlayoffScreen.playoffMatch) {
            if (!RecordStoreBuffer.open("posave.dat", false)) {
                return false;
            }
        }
        else if (!RecordStoreBuffer.open("savegame.dat", false)) {
            return false;
        }
        RecordStoreBuffer.seek(0, 0);
        try {
            final byte[] record = new byte[9];
            RecordStoreBuffer.read(record, 9);
            final ByteArrayInputStream bais = new ByteArrayInputStream(record);
            final DataInputStream in = new DataInputStream(bais);
            Basketball.homeTeamId = in.readInt();
            Basketball.awayTeamId = in.readInt();
            final boolean userSide = in.readBoolean();
            // mode becomes 1 when the saved flag is true and 0 otherwise, and stepLoadGame passes
            // it to the match constructor.
            Basketball.mode = 0;
            if (userSide) {
                Basketball.mode = 1;
            }
            in.close();
            RecordStoreBuffer.close();
            return true;
        }
        catch (final Exception e) {
            return false;
        }
    }
    
    /**
     * Loads each missing menu image once while moving a 4-step progress bar. It returns true only
     * when the background, interface, header and trophy images are all present; the image loaded
     * after the trophy is not part of that test. Images already loaded are kept, so repeated calls
     * load nothing new.
     */
    public static final boolean loadMenuImages() {
        try {
            Basketball.canvas.progressMax = 4;
            if (Basketball.menuBackground == null) {
                Basketball.menuBackground = Basketball.loadImage("/menuBg.png");
            }
            Basketball.canvas.advanceProgress();
            if (Basketball.interfaceImage == null) {
                Basketball.interfaceImage = Basketball.loadImage("/interface.png");
            }
            Basketball.canvas.advanceProgress();
            if (Basketball.menuHeader == null) {
                Basketball.menuHeader = Basketball.loadImage("/menuHdr.png");
            }
            Basketball.canvas.advanceProgress();
            if (Basketball.trophy == null) {
                Basketball.trophy = Basketball.loadImage("/trophy.png");
            }
            if (Basketball.nokiaLogo == null) {
                Basketball.nokiaLogo = Basketball.loadImage("/nokia.png");
            }
            Basketball.canvas.advanceProgress();
            Basketball.canvas.progress = 0;
            if (Basketball.menuBackground != null && Basketball.menuHeader != null && Basketball.trophy != null && Basketball.interfaceImage != null) {
                return true;
            }
            return false;
        }
        catch (final Exception e) {
            return false;
        }
    }
    
    /**
     * Frees every menu image and both logo caches before a match loads. hasMenuImages,
     * loadTeamLogos and drawTeamLogo reload them when a menu is shown again.
     */
    public static final void releaseMenuImages() {
        Basketball.interfaceImage = null;
        Basketball.menuHeader = null;
        Basketball.menuBackground = null;
        Basketball.trophy = null;
        Basketball.nokiaLogo = null;
        releaseMatchLogos();
        clearTeamLogos();
        System.gc();
    }
    
    /**
     * Repaints after every timer tick except on splash screens; repaint errors are ignored.
     */
    private void repaintIfMenu() {
        switch (PlayoffScreen.screenId) {
            case 0:
            case 1:
            case 2: {
                break;
            }
            default: {
                try {
                    Basketball.repaintCanvas();
                }
                catch (final Exception e) {}
                break;
            }
        }
    }
    
    /**
     * Handles the timer tick for the current screen. Splash screens advance (0, 1, 2, then 3, or
     * 51 with langError set on a first run); the save, load and start screens run one task step;
     * animated screens repaint; the in-play overlays close. Play lists 48 and 49 pick the focused
     * item when their 4 s wait ends.
     */
    final void onTimer(final int elapsed, final int delay) {
        switch (PlayoffScreen.screenId) {
            case 0: {
                this.close();
                Basketball.screen = new PlayoffScreen(1);
                break;
            }
            case 1: {
                this.close();
                Basketball.screen = new PlayoffScreen(2);
                break;
            }
            case 2: {
                this.close();
                if (!Basketball.firstRun) {
                    Basketball.screen = new PlayoffScreen(3);
                    break;
                }
                Basketball.langError = true;
                Basketball.screen = new PlayoffScreen(51);
                break;
            }
            case 23: {
                this.stepSaveGame();
                break;
            }
            case 27: {
                this.stepLoadGame();
                break;
            }
            case 29: {
                this.stepStartGame();
                break;
            }
            case 34:
            case 35: {
                Basketball.repaintCanvas();
                break;
            }
            case 41:
            case 42:
            case 50: {
                this.scrollTicker();
                Basketball.repaintCanvas();
                break;
            }
            case 43:
            case 44:
            case 45:
            case 46:
            case 47: {
                this.close();
                Basketball.screen = null;
                break;
            }
            case 48:
            case 49: {
                // Uses the same ITEMSELECTED path as a key press, so a focused id of 242..254
                // selects a play.
                this.handleEvent(Widget.ITEMSELECTED, Basketball.screen.getFocusedIndex(), 0);
                break;
            }
            default: {
                break;
            }
        }
        this.repaintIfMenu();
    }
    
    /**
     * Match start is split over three ticks by taskStep (0, 4, 8), with a progress bar, so that
     * each tick does a share of the loading. Leaving ready false aborts the start and frees the
     * match.
     */
    private void stepStartGame() {
        Basketball.canvas.progressMax = 16;
        if (!Basketball.ready) {
            this.close();
            // Aborting stops and destroys any match already built, then returns to the bracket in
            // playoffs or to side selection otherwise.
            if (Basketball.match != null) {
                Basketball.match.stop();
                Basketball.match.destroy();
                Basketball.match = null;
            }
            Basketball.canvas.progress = 0;
            if (PlayoffScreen.inPlayoffs) {
                this.loadTeamLogos();
                Basketball.screen = new PlayoffScreen(34);
            }
            else {
                Basketball.screen = new PlayoffScreen(11);
            }
        }
        else if (Basketball.taskStep == 0) {
            try {
                Basketball.canvas.advanceProgress();
                releaseMenuImages();
                Basketball.canvas.advanceProgress();
                // Mode 1, the user at home, is passed to the match constructor.
                Basketball.match = new GameScreen2(Basketball.mode == 1);
                Basketball.canvas.advanceProgress();
                Widget.refresh(Basketball.screen);
                Basketball.canvas.advanceProgress();
                // A failed setup opens the system error screen 30 and returns without advancing
                // taskStep.
                if (!Basketball.match.handleSetup(Basketball.homeTeamId, Basketball.awayTeamId)) {
                    Basketball.screen = new PlayoffScreen(30);
                    return;
                }
                Basketball.canvas.advanceProgress();
                // taskStep moves on only if every earlier step succeeded. After an exception, the
                // same step runs again on the next tick.
                Basketball.taskStep += 4;
                Basketball.canvas.advanceProgress();
            }
            catch (final Exception ex) {}
        }
        else if (Basketball.taskStep == 4) {
            try {
                Basketball.canvas.advanceProgress();
                Basketball.canvas.advanceProgress();
                if (!Basketball.match.loadCourt()) {
                    Basketball.screen = new PlayoffScreen(30);
                    return;
                }
                Widget.refresh(Basketball.screen);
                Basketball.canvas.advanceProgress();
                Basketball.canvas.advanceProgress();
                Basketball.taskStep += 4;
                // The progress bar has reached 10 of its 16 steps (6 in the first step, 4 here)
                // when it is reset.
                Basketball.canvas.progress = 0;
            }
            catch (final Exception ex2) {}
        }
        else if (Basketball.taskStep == 8) {
            // The last step closes the screen before the sprites load, then starts rendering and
            // the game. A sprite failure opens screen 30.
            this.close();
            Basketball.screen = null;
            if (!Basketball.match.loadSprites()) {
                Basketball.screen = new PlayoffScreen(30);
                return;
            }
            Basketball.match.startRendering();
            Basketball.match.startGame();
        }
    }
    
    /**
     * Saving runs one step per tick until taskStep reaches 14. Clearing ready aborts and closes
     * the store.
     */
    private void stepSaveGame() {
        Basketball.canvas.progressMax = 14;
        if (!Basketball.ready) {
            RecordStoreBuffer.close();
            Basketball.canvas.progress = 0;
            // Aborting a save returns to the pause menu.
            Basketball.screen.close();
            Basketball.screen = new PlayoffScreen(6);
        }
        else if (Basketball.taskStep == 14) {
            Basketball.match.writeSaveMarker();
            Basketball.canvas.progress = 0;
            Basketball.screen.close();
            Basketball.screen = new PlayoffScreen(24);
        }
        else {
            // Each tick runs one save step of the match and moves the bar one step; at step 14 the
            // marker is written and the save success screen 24 opens.
            Basketball.match.saveStep();
            Basketball.canvas.advanceProgress();
        }
    }
    
    /**
     * Loading sets up the match on the first tick and then runs one step per tick until taskStep
     * reaches 15.
     */
    private void stepLoadGame() {
        try {
            Basketball.canvas.progressMax = 21;
            if (!Basketball.ready) {
                RecordStoreBuffer.close();
                if (Basketball.match != null) {
                    Basketball.match.stop();
                    Basketball.match.destroy();
                    Basketball.match = null;
                }
                this.close();
                Basketball.canvas.progress = 0;
                // Aborting frees the half-built match and returns to the load-or-new prompt,
                // screen 32.
                Basketball.screen = new PlayoffScreen(32);
            }
            else {
                if (Basketball.taskStep == 0) {
                    // The first tick builds the whole match at once, and beginLoad then starts the
                    // stepwise load.
                    releaseMenuImages();
                    Basketball.match = new GameScreen2(Basketball.mode == 1);
                    Widget.refresh(Basketball.screen);
                    Basketball.match.handleSetup(Basketball.homeTeamId, Basketball.awayTeamId);
                    Basketball.match.loadCourt();
                    Basketball.match.loadSprites();
                    Basketball.match.clearInputFlags();
                    Basketball.match.beginLoad();
                    // taskStep becomes 1 here, so on this same tick the first loadStep also runs
                    // below.
                    ++Basketball.taskStep;
                }
                if (Basketball.taskStep == 15) {
                    Basketball.match.endLoad();
                    Basketball.screen.close();
                    // At step 15 endLoad runs and the load success screen 28 opens.
                    Basketball.screen = new PlayoffScreen(28);
                    Basketball.canvas.progress = 0;
                }
                else {
                    Basketball.match.loadStep();
                    Basketball.canvas.advanceProgress();
                }
            }
        }
        catch (final Exception e) {}
    }
    
    /**
     * Paints the current screen. Nothing is drawn until hasMenuImages succeeds; then the widget
     * tree is drawn, then the screen's own art on top, and last the black strip from y 198 with
     * both soft key labels on every screen from 3 up. Splash and in-play screens draw only a 10 px
     * strip at the bottom.
     */
    public final void drawSelf(final Graphics g) {
        if (!this.hasMenuImages()) {
            return;
        }
        super.drawSelf(g);
        switch (PlayoffScreen.screenId) {
            case 0:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 198, 176, 10);
                break;
            }
            case 1: {
                g.setClip(0, 0, 176, 208);
                g.setColor(16777215);
                g.fillRect(0, 198, 176, 10);
                break;
            }
            case 2: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 198, 176, 10);
                break;
            }
            case 4: {
                this.drawBackground(g);
                break;
            }
            case 8:
            case 22:
            case 24:
            case 26:
            case 28: {
                this.drawBackground(g);
                break;
            }
            case 9: {
                this.drawBackground(g);
                this.drawResultLogos(g);
                break;
            }
            case 10: {
                this.drawBackground(g);
                this.drawMatchup(g);
                break;
            }
            case 11: {
                this.drawBackground(g);
                this.drawTeamSelect(g);
                this.drawSideArrows(g);
                break;
            }
            case 12:
            case 14: {
                this.drawBackground(g);
                this.drawTeamInfoLogo(g);
                break;
            }
            case 13:
            case 15: {
                this.drawBackground(g);
                this.drawStatTable(g);
                break;
            }
            case 17:
            case 18: {
                this.drawBackground(g);
                this.drawControls(g);
                break;
            }
            case 19:
            case 20:
            case 39: {
                this.drawBackground(g);
                this.drawScrollArrows(g, 5, 37, 158);
                break;
            }
            case 23:
            case 27: {
                this.drawBackground(g);
                break;
            }
            case 29: {
                this.drawBackground(g);
                break;
            }
            case 34: {
                this.drawBackground(g);
                this.drawBracket(g);
                break;
            }
            case 35: {
                this.drawBackground(g);
                if (!PlayoffScreen.showPlayerStats || PlayoffScreen.showTrophy) {}
                break;
            }
            case 36: {
                this.drawBackground(g);
                this.drawProfileStats(g);
                break;
            }
            case 41:
            case 42:
            case 50: {
                this.drawScorePanel(g);
                this.drawQuarterScores(g);
                this.drawTicker(g);
                break;
            }
            default: {
                this.drawBackground(g);
                break;
            }
        }
        g.setClip(0, 0, 176, 208);
        // Only screens from 3 up show soft key labels, taken from the row that screenSoftKeyIndex
        // gives for the screen.
        if (PlayoffScreen.screenId >= 3)
        {
            g.setColor(0);
            g.fillRect(0, 198, 176, 208);
            // The language screen shows element 1 of its row at both soft key positions.
            if(PlayoffScreen.screenId == 51)
            {
            this.textRenderer.drawString(g, 176, 199, Basketball.strings.getString(PlayoffScreen.softKeyLabels[PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId]][1]), -1, 4);
            this.textRenderer.drawString(g, 0, 199, Basketball.strings.getString(PlayoffScreen.softKeyLabels[PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId]][1]), -1, 0);
            }
            else
            {
            this.textRenderer.drawString(g, 176, 199, Basketball.strings.getString(PlayoffScreen.softKeyLabels[PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId]][0]), -1, 4);
            this.textRenderer.drawString(g, 0, 199, Basketball.strings.getString(PlayoffScreen.softKeyLabels[PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId]][1]), -1, 0);
            }
        }
    }
    
    /**
     * Splash and in-play overlay screens draw without menu images. Every other screen loads them
     * on demand and paints only if the header image then exists.
     */
    final boolean hasMenuImages() {
        switch (PlayoffScreen.screenId) {
            case 0:
            case 1:
            case 2:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50: {
                return true;
            }
            default: {
                if (Basketball.menuHeader == null) {
                    loadMenuImages();
                }
                return Basketball.menuHeader != null;
            }
        }
    }
    
    /**
     * Shows wins, losses, win percentage and ties. With no games the divisor is raised to 1, so
     * the percentage is 0 rather than a division by zero. Example: 3 wins and 1 loss give 3 * 100
     * / 4 = 75.
     */
    final void drawProfileStats(final Graphics g) {
        String line = "" + Basketball.strings.getString(1212) + " " + Basketball.wins;
        this.textRenderer.drawString(g, 10, 80, line, -1, 0);
        line = "" + Basketball.strings.getString(1213) + " " + Basketball.losses;
        this.textRenderer.drawString(g, 10, 94, line, -1, 0);
        int played = Basketball.wins + Basketball.losses;
        if (played <= 0) {
            played = 1;
        }
        final int winPercent = Basketball.wins * 100 / played;
        line = "" + Basketball.strings.getString(1214) + " " + winPercent;
        this.textRenderer.drawString(g, 10, 108, line, -1, 0);
        line = "" + Basketball.strings.getString(1215) + " " + Basketball.ties;
        this.textRenderer.drawString(g, 10, 122, line, -1, 0);
    }
    
    /**
     * Draws the 38 px logo of a team id at (x, y) on a black square, clipped to the scrolling
     * bracket area or, while results show, to the results panel. Afterwards it leaves the clip set
     * for what is drawn next: the bracket area, or the panel area when results show.
     */
    final void drawBracketLogo(final Graphics g, final int team, final int x, final int y, final int style, final int anchor) {
        g.setClip(0, 0, 176, 198);
        if (!Basketball.showResults) {
            g.clipRect(0, 22, 176, 166);
        }
        else {
            g.clipRect(22, 42, 132, 143);
        }
        g.setColor(0);
        g.fillRect(x, y, 38, 38);
        g.clipRect(x, y, 38, 38);
        g.drawImage(PlayoffScreen.teamLogos[team], x, y, 0);
        g.setClip(0, 0, 176, 198);
        if (!Basketball.showResults) {
            g.clipRect(0, 22, 176, 166);
            return;
        }
        g.clipRect(18, 44, 140, 132);
        g.setColor(16754225);
    }
    
    /**
     * Paints the playoff screen on a 520 px wide virtual bracket scrolled by scrollX and scrollY.
     * It applies the held scroll step and the clamps, draws the connecting lines, the logos and
     * series scores of each round reached so far, the champion box and the trophy. On top it draws
     * the play-or-simulate box, the scroll hints, or the results panel with the team intro, the
     * elimination message, the latest scores or the title message.
     */
    final void drawBracket(final Graphics g) {
        try {
            int roundStart = PlayoffScreen.roundOffsets[PlayoffScreen.roundIndex];
            g.setColor(16777215);
            // One 25 px step per paint while a direction is held. While the results panel is open,
            // UP and DOWN move the panel instead of the bracket.
            if (PlayoffScreen.pendingDirection == 2) {
                if (Basketball.showResults) {
                    PlayoffScreen.resultsScrollY += 25;
                }
                else {
                    PlayoffScreen.scrollY += 25;
                }
            }
            else if (PlayoffScreen.pendingDirection == 1) {
                if (Basketball.showResults) {
                    PlayoffScreen.resultsScrollY -= 25;
                }
                else {
                    PlayoffScreen.scrollY -= 25;
                }
            }
            else if (PlayoffScreen.pendingDirection == 4) {
                PlayoffScreen.scrollX += 25;
            }
            else if (PlayoffScreen.pendingDirection == 3) {
                PlayoffScreen.scrollX -= 25;
            }
            // scrollY is clamped to 0..236 after the step.
            if (PlayoffScreen.scrollY < 0) {
                PlayoffScreen.scrollY = 0;
            }
            else if (PlayoffScreen.scrollY > 236) {
                PlayoffScreen.scrollY = 236;
            }
            if (PlayoffScreen.scrollX < 0) {
                PlayoffScreen.scrollX = 0;
            }
            else if (PlayoffScreen.scrollX + 176 > 520) {
                // The view is 176 px wide, so 520 - 176 = 344 is the largest scrollX.
                PlayoffScreen.scrollX = 344;
            }
            // The results panel scrolls until its last row meets a 115 px window (160 - 45).
            // resultsMaxScrollY comes from the previous paint.
            if (PlayoffScreen.resultsScrollY + 160 - 45 > PlayoffScreen.resultsMaxScrollY) {
                PlayoffScreen.resultsScrollY = PlayoffScreen.resultsMaxScrollY - 160 + 45;
            }
            else if (PlayoffScreen.resultsScrollY < 0) {
                PlayoffScreen.resultsScrollY = 0;
            }
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 22, 176, 166);
            g.setColor(16777215);
            // First-round lines: in each of the four blocks, a stub from each logo row (y 49 and
            // 89) meets a vertical at x 76, and the mirrored set on the right half meets one at x
            // 444. Blocks are 100 px apart.
            int newY = 49;
            for (int i = 0; i < 4; ++i) {
                g.fillRect(46 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 30, 2);
                g.fillRect(76 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 2, 42);
                g.fillRect(444 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 30, 2);
                g.fillRect(444 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 2, 42);
                newY += 40;
                g.fillRect(46 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 30, 2);
                g.fillRect(444 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 30, 2);
                newY += 60;
            }
            // Second-round lines join pairs of first-round blocks at x 136 on the left and x 384
            // on the right.
            newY = 69;
            for (int i = 0; i < 2; ++i) {
                g.fillRect(76 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 60, 2);
                g.fillRect(136 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 2, 102);
                g.fillRect(384 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 60, 2);
                g.fillRect(384 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 2, 102);
                newY += 100;
                g.fillRect(76 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 60, 2);
                g.fillRect(384 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 60, 2);
                newY += 100;
            }
            // These lines link the second-round verticals to the semifinal verticals at x 196 and
            // 324, and those to the final's lines around x 256.
            g.fillRect(136 - PlayoffScreen.scrollX, 119 - PlayoffScreen.scrollY, 60, 2);
            g.fillRect(324 - PlayoffScreen.scrollX, 119 - PlayoffScreen.scrollY, 60, 2);
            g.fillRect(196 - PlayoffScreen.scrollX, 119 - PlayoffScreen.scrollY, 2, 202);
            g.fillRect(324 - PlayoffScreen.scrollX, 119 - PlayoffScreen.scrollY, 2, 202);
            g.fillRect(136 - PlayoffScreen.scrollX, 319 - PlayoffScreen.scrollY, 60, 2);
            g.fillRect(324 - PlayoffScreen.scrollX, 319 - PlayoffScreen.scrollY, 60, 2);
            g.fillRect(196 - PlayoffScreen.scrollX, 169 - PlayoffScreen.scrollY, 60, 2);
            g.fillRect(256 - PlayoffScreen.scrollX, 169 - PlayoffScreen.scrollY, 2, 202);
            g.fillRect(256 - PlayoffScreen.scrollX, 269 - PlayoffScreen.scrollY, 70, 2);
            newY = 30;
            for (int i = 0; i < 4; ++i) {
                // First-round logos come from seriesHomeTeams/seriesAwayTeams slot i (left half) and slot i+4
                // (right half).
                roundStart = PlayoffScreen.roundOffsets[0];
                this.drawBracketLogo(g, PlayoffScreen.seriesHomeTeams[roundStart + i], 8 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                this.drawBracketLogo(g, PlayoffScreen.seriesHomeTeams[roundStart + i + 4], 474 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                newY += 40;
                g.setClip(0, 0, 176, 198);
                g.clipRect(0, 22, 176, 166);
                // First-round scores read home wins first and are drawn between the two logos of
                // each block.
                String score = "" + PlayoffScreen.homeSeriesWins[roundStart + i] + "-" + PlayoffScreen.awaySeriesWins[roundStart + i];
                this.textRenderer.drawString(g, 8 - PlayoffScreen.scrollX + 38 + 2, newY - PlayoffScreen.scrollY - 1 - 5, score, score.length(), 0);
                score = "" + PlayoffScreen.homeSeriesWins[roundStart + i + 4] + "-" + PlayoffScreen.awaySeriesWins[roundStart + i + 4];
                this.textRenderer.drawString(g, 456 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY - 2 - 5, score, score.length(), 0);
                this.drawBracketLogo(g, PlayoffScreen.seriesAwayTeams[roundStart + i], 8 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                this.drawBracketLogo(g, PlayoffScreen.seriesAwayTeams[roundStart + i + 4], 474 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                newY += 60;
            }
            newY = 49;
            int scoreY = 119;
            // Later rounds are drawn only once reached. Round 1 logos come from roundTeamIds in
            // bracket order, entries 0..3 on the left and 4..7 on the right.
            if (PlayoffScreen.roundIndex >= 1) {
                roundStart = PlayoffScreen.roundOffsets[1];
                final byte[] roundTeams = PlayoffScreen.roundTeamIds[1];
                for (int i = 0; i < 2; ++i) {
                    g.setColor(16777215);
                    this.drawBracketLogo(g, roundTeams[i << 1], 87 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                    this.drawBracketLogo(g, roundTeams[(i << 1) + 4], 395 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                    g.setClip(0, 0, 176, 198);
                    g.clipRect(0, 22, 176, 166);
                    // homeFirst tests whether the first bracket team is home, so the left score
                    // always reads that team's wins first.
                    final boolean homeFirst = PlayoffScreen.seriesHomeTeams[roundStart + i] == PlayoffScreen.firstTeamIds[roundStart + i];
                    final int wins = homeFirst ? PlayoffScreen.homeSeriesWins[roundStart + i] : PlayoffScreen.awaySeriesWins[roundStart + i];
                    final int losses = homeFirst ? PlayoffScreen.awaySeriesWins[roundStart + i] : PlayoffScreen.homeSeriesWins[roundStart + i];
                    String score = "" + wins + "-" + losses;
                    this.textRenderer.drawString(g, 87 - PlayoffScreen.scrollX + 8, scoreY - PlayoffScreen.scrollY - 5, score, score.length(), 0);
                    score = "" + PlayoffScreen.homeSeriesWins[roundStart + i + 2] + "-" + PlayoffScreen.awaySeriesWins[roundStart + i + 2];
                    this.textRenderer.drawString(g, 415 - PlayoffScreen.scrollX, scoreY - PlayoffScreen.scrollY - 5, score, score.length(), 0);
                    scoreY += 200;
                    newY += 100;
                    this.drawBracketLogo(g, roundTeams[(i << 1) + 1], 87 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                    this.drawBracketLogo(g, roundTeams[(i << 1) + 5], 395 - PlayoffScreen.scrollX, newY - PlayoffScreen.scrollY, 0, 0);
                    newY += 100;
                }
            }
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 22, 176, 166);
            this.textRenderer.drawString(g, 335 - PlayoffScreen.scrollX - 250, 220 - PlayoffScreen.scrollY - 6, Basketball.strings.getString(1252), -1, 0);
            this.textRenderer.drawString(g, 335 - PlayoffScreen.scrollX + 60, 220 - PlayoffScreen.scrollY - 6, Basketball.strings.getString(1251), -1, 0);
            if (PlayoffScreen.roundIndex >= 2) {
                roundStart = PlayoffScreen.roundOffsets[2];
                final byte[] roundTeams = PlayoffScreen.roundTeamIds[2];
                // Semifinal logos: entries 0 and 1 on the left at y 100 and 300, entries 2 and 3
                // on the right.
                this.drawBracketLogo(g, roundTeams[0], 147 - PlayoffScreen.scrollX, 100 - PlayoffScreen.scrollY, 0, 0);
                this.drawBracketLogo(g, roundTeams[2], 335 - PlayoffScreen.scrollX, 100 - PlayoffScreen.scrollY, 0, 0);
                g.setClip(0, 0, 176, 198);
                g.clipRect(0, 22, 176, 166);
                final boolean homeFirst = PlayoffScreen.seriesHomeTeams[roundStart] == PlayoffScreen.firstTeamIds[roundStart];
                final boolean homeFirst2 = PlayoffScreen.seriesHomeTeams[roundStart + 1] == PlayoffScreen.firstTeamIds[roundStart + 1];
                final int wins2 = homeFirst ? PlayoffScreen.homeSeriesWins[roundStart] : PlayoffScreen.awaySeriesWins[roundStart];
                final int losses2 = homeFirst ? PlayoffScreen.awaySeriesWins[roundStart] : PlayoffScreen.homeSeriesWins[roundStart];
                final String score2 = "" + wins2 + "-" + losses2;
                this.textRenderer.drawString(g, 147 - PlayoffScreen.scrollX + 8, 220 - PlayoffScreen.scrollY - 5, score2, score2.length(), 0);
                final int wins3 = homeFirst2 ? PlayoffScreen.homeSeriesWins[roundStart + 1] : PlayoffScreen.awaySeriesWins[roundStart + 1];
                final int losses3 = homeFirst2 ? PlayoffScreen.awaySeriesWins[roundStart + 1] : PlayoffScreen.homeSeriesWins[roundStart + 1];
                final String score3 = "" + wins3 + "-" + losses3;
                this.textRenderer.drawString(g, 355 - PlayoffScreen.scrollX, 220 - PlayoffScreen.scrollY - 5, score3, score3.length(), 0);
                this.drawBracketLogo(g, roundTeams[1], 147 - PlayoffScreen.scrollX, 300 - PlayoffScreen.scrollY, 0, 0);
                this.drawBracketLogo(g, roundTeams[3], 335 - PlayoffScreen.scrollX, 300 - PlayoffScreen.scrollY, 0, 0);
            }
            // Final logos: the first finalist at (207, 149) and the second at (275, 249).
            if (PlayoffScreen.roundIndex >= 3) {
                roundStart = PlayoffScreen.roundOffsets[3];
                final byte[] roundTeams = PlayoffScreen.roundTeamIds[3];
                this.drawBracketLogo(g, roundTeams[0], 207 - PlayoffScreen.scrollX, 149 - PlayoffScreen.scrollY, 0, 0);
                this.drawBracketLogo(g, roundTeams[1], 275 - PlayoffScreen.scrollX, 249 - PlayoffScreen.scrollY, 0, 0);
                g.setClip(0, 0, 176, 198);
                g.clipRect(0, 22, 176, 166);
                String score4;
                // The final's score is shown from the user's conference side, using the same
                // teamDivisions[1] test that placed an unseeded user team.
                if (Basketball.teamDivisions[1] > 3) {
                    score4 = "" + PlayoffScreen.homeSeriesWins[roundStart] + "-" + PlayoffScreen.awaySeriesWins[roundStart];
                }
                else {
                    score4 = "" + PlayoffScreen.awaySeriesWins[roundStart] + "-" + PlayoffScreen.homeSeriesWins[roundStart];
                }
                this.textRenderer.drawString(g, 256 - PlayoffScreen.scrollX, 309 - PlayoffScreen.scrollY - 198, score4, score4.length(), 0);
            }
            // With the final decided, the champion's logo replaces the empty box. Language 3
            // reverses the two title words, and language 4 also puts "de la " before the second
            // word.
            if (PlayoffScreen.roundIndex >= 4) {
                // Soft keys are reset to this screen's row while the finished bracket shows.
                Basketball.softKeyIndex = PlayoffScreen.screenSoftKeyIndex[PlayoffScreen.screenId];
                this.drawBracketLogo(g, PlayoffScreen.championId, 237 - PlayoffScreen.scrollX, 359 - PlayoffScreen.scrollY, 0, 0);
                final String league = Basketball.strings.getString(1253);
                final String champions = Basketball.strings.getString(1254);
                String line1;
                String line2;
                if (Basketball.language == 3) {
                    line1 = champions;
                    line2 = league;
                }
                else if (Basketball.language == 4) {
                    line1 = champions;
                    line2 = "de la " + league;
                }
                else {
                    line1 = league;
                    line2 = champions;
                }
                this.textRenderer.drawString(g, 237 - PlayoffScreen.scrollX + 19 - 1, 369 - PlayoffScreen.scrollY + 30, line1, -1, 2);
                this.textRenderer.drawString(g, 237 - PlayoffScreen.scrollX + 19 - 1, 369 - PlayoffScreen.scrollY + 42, line2, -1, 2);
            }
            else {
                // Before the final is decided, an empty framed box with string 1255 stands where
                // the champion's logo will go.
                final String league = Basketball.strings.getString(1253);
                final String champions = Basketball.strings.getString(1254);
                String line1;
                String line2;
                if (Basketball.language == 3) {
                    line1 = champions;
                    line2 = league;
                }
                else if (Basketball.language == 4) {
                    line1 = champions;
                    line2 = "de la " + league;
                }
                else {
                    line1 = league;
                    line2 = champions;
                }
                g.setColor(16777215);
                g.fillRect(237 - PlayoffScreen.scrollX, 359 - PlayoffScreen.scrollY, 38, 38);
                g.setColor(0);
                g.fillRect(237 - PlayoffScreen.scrollX + 1, 359 - PlayoffScreen.scrollY + 1, 36, 36);
                this.textRenderer.drawString(g, 237 - PlayoffScreen.scrollX + 19 - 1, 369 - PlayoffScreen.scrollY + 2, Basketball.strings.getString(1255), -1, 2);
                this.textRenderer.drawString(g, 237 - PlayoffScreen.scrollX + 19 - 1, 369 - PlayoffScreen.scrollY + 30, line1, -1, 2);
                this.textRenderer.drawString(g, 237 - PlayoffScreen.scrollX + 19 - 1, 369 - PlayoffScreen.scrollY + 42, line2, -1, 2);
            }
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 22, 176, 166);
            // The trophy is drawn inside the bracket and scrolls with it.
            g.drawImage(Basketball.trophy, 234 - PlayoffScreen.scrollX, 184 - PlayoffScreen.scrollY, 0);
            if (PlayoffScreen.showOverlay) {
                // Play-or-simulate choice for the user's next game
                g.setClip(0, 0, 176, 198);
                g.clipRect(28, 59, 120, 80);
                g.setColor(16777215);
                g.fillRect(28, 59, 120, 80);
                g.setColor(1118464);
                g.fillRect(30, 61, 116, 76);
                // Languages 1 and 2 shift the left label 5 px to the right.
                int realign = 0;
                if (Basketball.language == 2 || Basketball.language == 1) {
                    realign = 5;
                }
                this.textRenderer.drawString(g, 48 + realign, 121, Basketball.strings.getString(1256), -1, 2);
                this.textRenderer.drawString(g, 122, 121, Basketball.strings.getString(1257), -1, 2);
                // Away logo on the left, home on the right. The cursor sits under the left label
                // when simulateSelected is true.
                this.drawBracketLogo(g, PlayoffScreen.seriesAwayTeams[PlayoffScreen.userSeriesIndex], 33, 69, 0, 0);
                this.drawBracketLogo(g, PlayoffScreen.seriesHomeTeams[PlayoffScreen.userSeriesIndex], 105, 69, 0, 0);
                if (PlayoffScreen.simulateSelected) {
                    this.drawCursor(g, 52, 123);
                    return;
                }
                this.drawCursor(g, 124, 123);
                return;
            }
            // Each arrow hint appears only while the view can still scroll that way, matching the
            // clamps above.
            if (!Basketball.showResults) {
                if (PlayoffScreen.scrollY > 0) {
                    g.setClip(83, 22, 11, 8);
                    g.drawImage(Basketball.interfaceImage, 7, -40, 0);
                }
                if (PlayoffScreen.scrollY < 236) {
                    g.setClip(83, 188, 11, 8);
                    g.drawImage(Basketball.interfaceImage, 7, 118, 0);
                }
                if (PlayoffScreen.scrollX > 0) {
                    g.setClip(2, 109, 7, 12);
                    g.drawImage(Basketball.interfaceImage, -93, 47, 0);
                }
                if (PlayoffScreen.scrollX + 176 < 520) {
                    g.setClip(163, 109, 7, 12);
                    g.drawImage(Basketball.interfaceImage, 75, 47, 0);
                }
                return;
            }
            // The results panel is a fixed 140 by 160 box that does not scroll with the bracket.
            g.setClip(18, 29, 140, 160);
            g.setColor(0);
            g.fillRect(18, 29, 140, 160);
            g.setColor(10644);
            g.fillRect(22, 33, 132, 152);
            // The results panel shows, in order of priority: the team intro after team selection,
            // the elimination message, the round's latest scores, or the title message when the
            // user is champion.
            if (Basketball.showTeamInfo) {
                g.setClip(0, 0, 176, 198);
                this.textRenderer.drawString(g, 88, 47, Basketball.strings.getString(1258), -1, 2);
                this.drawBracketLogo(g, PlayoffScreen.userTeamId, 69, 64, 0, 0);
                this.textRenderer.drawString(g, 88, 114, Basketball.strings.getString(1259), -1, 2);
                this.textRenderer.drawString(g, 88, 124, Basketball.strings.getString(1260), -1, 2);
                this.textRenderer.drawString(g, 88, 144, Basketball.strings.getString(1261), -1, 2);
                this.textRenderer.drawString(g, 88, 154, Basketball.strings.getString(1262), -1, 2);
                this.textRenderer.drawString(g, 88, 164, Basketball.strings.getString(1263), -1, 2);
                return;
            }
            if (PlayoffScreen.userEliminated) {
                g.setClip(0, 0, 176, 198);
                this.textRenderer.drawString(g, 88, 47, Basketball.strings.getString(1264), -1, 2);
                this.drawBracketLogo(g, PlayoffScreen.userTeamId, 69, 64, 0, 0);
                this.textRenderer.drawString(g, 88, 114, Basketball.strings.getString(1265), -1, 2);
                this.textRenderer.drawString(g, 88, 124, Basketball.strings.getString(1266), -1, 2);
                this.textRenderer.drawString(g, 88, 144, Basketball.strings.getString(1267), -1, 2);
                this.textRenderer.drawString(g, 88, 154, Basketball.strings.getString(1268), -1, 2);
                return;
            }
            if (PlayoffScreen.roundIndex != 4 || PlayoffScreen.championId != PlayoffScreen.userTeamId) {
                // Latest game results of the round
                this.textRenderer.drawString(g, 88, 34, Basketball.strings.getString(1274), -1, 2);
                int line = 39;
                for (int i = 0; i < PlayoffScreen.seriesCount; ++i) {
                    // Only series whose two teams differ are shown as a matchup.
                    if (PlayoffScreen.seriesAwayTeams[roundStart + i] != PlayoffScreen.seriesHomeTeams[roundStart + i]) {
                        g.setClip(0, 0, 176, 198);
                        g.clipRect(22, 33, 132, 152);
                        this.drawBracketLogo(g, PlayoffScreen.seriesHomeTeams[roundStart + i], 18 - PlayoffScreen.resultsScrollX + 5, 29 - PlayoffScreen.resultsScrollY + line, 0, 0);
                        // Each row shows the last recorded game, at gamesPlayedInSeries - 1, with
                        // home on the left and away on the right; rows are 48 px apart.
                        final String homeScore = "" + PlayoffScreen.gameScoresHome[roundStart + i][PlayoffScreen.gamesPlayedInSeries[roundStart + i] - 1];
                        this.textRenderer.drawString(g, 18 - PlayoffScreen.resultsScrollX + 38 + 15, 29 - PlayoffScreen.resultsScrollY + line + 19 - 5, homeScore, homeScore.length(), 0);
                        this.drawBracketLogo(g, PlayoffScreen.seriesAwayTeams[roundStart + i], 18 - PlayoffScreen.resultsScrollX + 75, 29 - PlayoffScreen.resultsScrollY + line, 0, 0);
                        final String awayScore = "" + PlayoffScreen.gameScoresAway[roundStart + i][PlayoffScreen.gamesPlayedInSeries[roundStart + i] - 1];
                        this.textRenderer.drawString(g, 18 - PlayoffScreen.resultsScrollX + 38 + 85, 29 - PlayoffScreen.resultsScrollY + line + 19 - 5, awayScore, awayScore.length(), 0);
                        line += 48;
                        // A 2 px separator under each row uses the colour left by the last drawing
                        // call.
                        g.fillRect(22, line - PlayoffScreen.resultsScrollY + 15 + 6, 132, 2);
                    }
                }
                // resultsMaxScrollY is the top of the last row, at least 132. Example: 8 rows
                // leave line at 39 + 8 * 48 = 423, giving 375, so the results scroll up to 375 -
                // 115 = 260.
                if (line - 48 > 132) {
                    PlayoffScreen.resultsMaxScrollY = line - 48;
                    return;
                }
                PlayoffScreen.resultsMaxScrollY = 132;
                return;
            }
            // Reached only when the final is decided and the user's team is champion.
            g.setClip(0, 0, 176, 198);
            this.textRenderer.drawString(g, 88, 47, Basketball.strings.getString(1269), -1, 2);
            this.drawBracketLogo(g, PlayoffScreen.userTeamId, 69, 64, 0, 0);
            this.textRenderer.drawString(g, 88, 114, Basketball.strings.getString(1270), -1, 2);
            this.textRenderer.drawString(g, 88, 124, Basketball.strings.getString(1271), -1, 2);
            this.textRenderer.drawString(g, 88, 144, Basketball.strings.getString(1272), -1, 2);
            this.textRenderer.drawString(g, 88, 154, Basketball.strings.getString(1273), -1, 2);
            // Showing the title message clears hasPlayoffs.
            Basketball.hasPlayoffs = false;
        }
        catch (final Exception e) {
            System.err.println("Playoff Bracket Paint Exception: " + e);
        }
    }
    
    /**
     * Moves the shared cursor toward the target by 18, 12 or 6 px horizontally and 150, 100 or 50
     * px vertically, snapping once it is close, then draws a 16 px sprite from the interface sheet
     * there. Example from (96, 64) to (124, 123): x goes 108, 114, 120, 124 and y goes 114, 123
     * over successive paints.
     */
    final void drawCursor(final Graphics g, final int targetX, final int targetY) {
        boolean atTarget = false;
        if (Basketball.cursorX == targetX && Basketball.cursorY == targetY) {
            atTarget = true;
        }
        // Ease the cursor toward its target
        if (!atTarget) {
            final int dx = targetX - Basketball.cursorX;
            final int dy = targetY - Basketball.cursorY;
            if (dx < -31) {
                Basketball.cursorX -= 18;
            }
            else if (dx < -18) {
                Basketball.cursorX -= 12;
            }
            else if (dx < -6) {
                Basketball.cursorX -= 6;
            }
            else if (dx > 31) {
                Basketball.cursorX += 18;
            }
            else if (dx > 18) {
                Basketball.cursorX += 12;
            }
            else if (dx > 6) {
                Basketball.cursorX += 6;
            }
            else {
                Basketball.cursorX = targetX;
            }
            if (dy < -250) {
                Basketball.cursorY -= 150;
            }
            else if (dy < -150) {
                Basketball.cursorY -= 100;
            }
            else if (dy < -50) {
                Basketball.cursorY -= 50;
            }
            else if (dy > 250) {
                Basketball.cursorY += 150;
            }
            else if (dy > 150) {
                Basketball.cursorY += 100;
            }
            else if (dy > 50) {
                Basketball.cursorY += 50;
            }
            else {
                Basketball.cursorY = targetY;
            }
        }
        g.setClip(Basketball.cursorX, Basketball.cursorY, 16, 16);
        g.drawImage(Basketball.interfaceImage, Basketball.cursorX - 21, Basketball.cursorY - 78, 0);
    }
    
    /**
     * Draws the control help page from pieces of the interface sheet. Each piece clips a small
     * rectangle and draws the whole sheet shifted so the wanted part falls inside it; the pieces
     * are then labelled with the localised hold and tap verbs.
     */
    private void drawControls(final Graphics g) {
        g.setClip(38, 54, 14, 13);
        g.drawImage(Basketball.interfaceImage, 2, 9, 0);
        g.setClip(38, 81, 14, 13);
        g.drawImage(Basketball.interfaceImage, 2, 22, 0);
        g.setClip(98, 52, 14, 13);
        g.drawImage(Basketball.interfaceImage, 87, 8, 0);
        g.setClip(154, 53, 14, 13);
        g.drawImage(Basketball.interfaceImage, 143, -12, 0);
        g.setClip(0, 0, 176, 198);
        this.textRenderer.drawString(g, 132, 55, Basketball.strings.getString(1275), -1, 2);
        g.setClip(98, 79, 14, 13);
        g.drawImage(Basketball.interfaceImage, 87, 35, 0);
        g.setClip(154, 80, 14, 13);
        g.drawImage(Basketball.interfaceImage, 143, 15, 0);
        g.setClip(0, 0, 176, 198);
        this.textRenderer.drawString(g, 131, 82, Basketball.strings.getString(1276), -1, 2);
        g.setClip(13, 138, 26, 14);
        g.drawImage(Basketball.interfaceImage, -37, 94, 0);
        g.setClip(53, 137, 26, 16);
        g.drawImage(Basketball.interfaceImage, 3, 73, 0);
        g.setClip(95, 138, 26, 14);
        g.drawImage(Basketball.interfaceImage, 45, 94, 0);
        g.setClip(135, 137, 26, 16);
        g.drawImage(Basketball.interfaceImage, 85, 73, 0);
        g.setClip(0, 0, 176, 198);
        this.textRenderer.drawString(g, 26, 153, PlayoffScreen.holdVerbs[Basketball.language], -1, 2);
        this.textRenderer.drawString(g, 66, 154, PlayoffScreen.tapVerbs[Basketball.language], -1, 2);
        this.textRenderer.drawString(g, 108, 153, PlayoffScreen.holdVerbs[Basketball.language], -1, 2);
        this.textRenderer.drawString(g, 148, 154, PlayoffScreen.tapVerbs[Basketball.language], -1, 2);
    }
    
    /**
     * Fills the area above the soft key strip with black, draws the header and tiles the
     * background in 32 px squares from y 19: six rows (19 to 179) by six columns (0 to 160).
     */
    private void drawBackground(final Graphics g) {
        g.setClip(0, 0, 176, 198);
        g.setColor(0);
        g.fillRect(0, 0, 176, 198);
        g.drawImage(Basketball.menuHeader, 0, 0, 0);
        for (int y = 19; y < 198; y += 32) {
            for (int x = 0; x < 176; x += 32) {
                g.drawImage(Basketball.menuBackground, x, y, 0);
            }
        }
    }
    
    /**
     * Draws the ticker text at tickerX in an 11 px strip from y 187; scrollTicker moves it.
     */
    private void drawTicker(final Graphics g) {
        g.setClip(0, 187, 176, 11);
        g.setColor(0);
        g.fillRect(0, 187, 176, 11);
        this.textRenderer.drawString(g, PlayoffScreen.tickerX, 188, PlayoffScreen.tickerText, -1, 0);
    }
    
    /**
     * Writes the coach names as column heads, then for quarters 1 to 4 the home score, the quarter
     * number and the away score on rows 11 px apart from y 59, lining up with drawScoreGrid.
     */
    private void drawQuarterScores(final Graphics g) {
        g.setClip(0, 0, 176, 198);
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        String text = Basketball.match.getCoachName(homeTeam);
        this.textRenderer.drawString(g, 44, 48, text, text.length(), 0);
        text = Basketball.match.getCoachName(awayTeam);
        this.textRenderer.drawString(g, 98, 48, text, text.length(), 0);
        for (int i = 1; i < 5; ++i) {
            text = "" + Basketball.match.getQuarterScore(homeTeam, i);
            this.textRenderer.drawString(g, 60, 59 + 11 * (i - 1), text, text.length(), 2);
            text = "" + Basketball.match.getQuarterScore(awayTeam, i);
            this.textRenderer.drawString(g, 114, 59 + 11 * (i - 1), text, text.length(), 2);
            text = "" + i;
            this.textRenderer.drawString(g, 87, 59 + 11 * (i - 1), text, text.length(), 2);
        }
    }
    
    /**
     * Draws the panel and its grid, then a logo image that is loaded on first use.
     */
    private void drawScorePanel(final Graphics g) {
        Widget.drawPanel(g, 38, 42, 100, 100, 255, 0);
        this.drawScoreGrid(g, 38, 42);
        if (Basketball.nokiaLogo == null) {
            Basketball.nokiaLogo = Basketball.loadImage("/nokia.png");
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(Basketball.nokiaLogo, 8, 148, 0);
    }
    
    /**
     * Sets the option item texts from the current settings: 1009 sound on or off, 1010 help on or
     * off, and 1011 one string for each of four game times. An unknown time leaves the text
     * unchanged.
     */
    final void updateLabel(final Widget widget, final int widgetId) {
        if (widgetId == 1009) {
            if (Basketball.soundOn) {
                widget.setText(Basketball.strings.getString(1162));
            }
            else {
                widget.setText(Basketball.strings.getString(1163));
            }
        }
        else if (widgetId == 1010) {
            if (Basketball.showHelp) {
                widget.setText(Basketball.strings.getString(1168));
            }
            else {
                widget.setText(Basketball.strings.getString(1169));
            }
        }
        else if (widgetId == 1011) {
            switch (Basketball.gameTime) {
                case 180000: {
                    widget.setText(Basketball.strings.getString(1164));
                    break;
                }
                case 300000: {
                    widget.setText(Basketball.strings.getString(1165));
                    break;
                }
                case 420000: {
                    widget.setText(Basketball.strings.getString(1166));
                    break;
                }
                case 720000: {
                    widget.setText(Basketball.strings.getString(1167));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    private void drawScoreGrid(final Graphics g, int x, int y) {
        g.setColor(16777215);
        x += 5;
        y += 3;
        for (int i = 0; i < 6; ++i) {
            g.setClip(x, y + i * 11, 90, 1);
            g.fillRect(x, y + i * 11, 90, 1);
        }
        g.setClip(x, y, 1, 55);
        g.fillRect(x, y, 1, 55);
        x += 35;
        g.setClip(x, y, 1, 55);
        g.fillRect(x, y, 1, 55);
        x += 19;
        g.setClip(x, y, 1, 55);
        g.fillRect(x, y, 1, 55);
        x += 35;
        g.setClip(x, y, 1, 55);
        g.fillRect(x, y, 1, 55);
    }
    
    /**
     * Draws a 1 px outline of w by h. The side lines start one pixel down, so the top row is not
     * drawn twice.
     */
    private static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + 1, 1, h - 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x + w - 1, y + 1, 1, h - 1);
    }
    
    /**
     * Fills a rectangle with its four corner pixels left out, because the top and bottom rows are
     * 2 px shorter. Example: with w 40, x and x + 39 stay empty on those rows.
     */
    public static final void fillRoundRect(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x + 1, y, w - 2, 1);
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y + h - 1, w - 2, 1);
    }
    
    /**
     * Draws both match logos on 40 px boxes that leave a 1 px border, with box colours chosen by
     * which team won, and frames the stats area below. When the totals are equal the away team
     * counts as the winner.
     */
    private void drawResultLogos(final Graphics g) {
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        int winningTeam = awayTeam;
        if (Basketball.match.getTotalScore(awayTeam) < Basketball.match.getTotalScore(homeTeam)) {
            winningTeam = homeTeam;
        }
        fillRoundRect(g, 32, 44, 40, 40, (winningTeam == homeTeam) ? 16777215 : 0);
        this.drawTeamLogo(g, Basketball.awayTeamId, 33, 45, 0, Basketball.awaySelected);
        fillRoundRect(g, 104, 44, 40, 40, (winningTeam == awayTeam) ? 16777215 : 0);
        this.drawTeamLogo(g, Basketball.homeTeamId, 105, 45, 1, !Basketball.awaySelected);
        drawFrame(g, 11, 90, 154, 100, 16750899);
    }
    
    private void drawMatchup(final Graphics g) {
        this.drawTeamSelect(g);
    }
    
    /**
     * Draws the logo frame and team logo for the ratings and stats screens. The frame image holds
     * two 52 px wide variants, and shifting it by 52 inside the 52 px clip shows the second
     * variant when the away side is selected.
     */
    private void drawTeamInfoLogo(final Graphics g) {
        int frameOffset = 0;
        if (Basketball.awaySelected) {
            frameOffset = 52;
        }
        final Image frameImage = Basketball.loadImage("/logoFrame.png");
        g.setClip(20, 59, 52, 50);
        g.drawImage(frameImage, 20 - frameOffset, 59, 0);
        this.drawTeamLogo(g, Basketball.awayTeamId, 27, 65, 0, Basketball.awaySelected);
        if (PlayoffScreen.screenId != 12 && Basketball.mode != 0) {
            this.drawTeamLogo(g, Basketball.homeTeamId, 27, 65, 1, true);
            return;
        }
        this.drawTeamLogo(g, Basketball.awayTeamId, 27, 65, 0, true);
    }
    
    /**
     * Draws the two team panels, with the vs image in language 0 and the localised word from
     * atWords otherwise. Screen 10 stacks the away panel top left and the home panel bottom right
     * with coach and team names, each frame showing its selected variant. Other screens place both
     * frames side by side.
     */
    private void drawTeamSelect(final Graphics g) {
        final Image frameImage = Basketball.loadImage("/logoFrame.png");
        g.setClip(0, 0, 176, 198);
        if (Basketball.language == 0) {
            g.drawImage(Basketball.loadImage("/vs.png"), 77, 99, 0);
        }
        else {
            this.textRenderer.drawString(g, 88, 99, PlayoffScreen.atWords[Basketball.language], -1, 2);
        }
        if (PlayoffScreen.screenId == 10) {
            int topFrameOffset = 0;
            if (Basketball.awaySelected) {
                topFrameOffset = 52;
            }
            g.setClip(26, 55, 52, 50);
            g.drawImage(frameImage, 26 - topFrameOffset, 55, 0);
            this.drawTeamLogo(g, Basketball.awayTeamId, 33, 61, 0, Basketball.awaySelected);
            final String topCoach = Basketball.coachNames[1];
            final String topTeam = Basketball.teamNames[1];
            g.setClip(0, 0, 176, 198);
            this.textRenderer.drawString(g, 78, 61, topCoach, -1, 0);
            this.textRenderer.drawString(g, 78, 73, topTeam, -1, 0);
            int bottomFrameOffset = 0;
            if (!Basketball.awaySelected) {
                bottomFrameOffset = 52;
            }
            g.setClip(98, 112, 52, 50);
            g.drawImage(frameImage, 98 - bottomFrameOffset, 112, 0);
            this.drawTeamLogo(g, Basketball.homeTeamId, 105, 118, 1, !Basketball.awaySelected);
            final String bottomCoach = Basketball.coachNames[0];
            final String bottomTeam = Basketball.teamNames[0];
            g.setClip(0, 0, 176, 198);
            this.textRenderer.drawString(g, 98, 118, bottomCoach, -1, 4);
            this.textRenderer.drawString(g, 98, 130, bottomTeam, -1, 4);
            return;
        }
        g.setClip(26, 74, 52, 50);
        g.drawImage(frameImage, 26, 74, 0);
        this.drawTeamLogo(g, Basketball.awayTeamId, 33, 80, 0, Basketball.awaySelected);
        g.setClip(98, 74, 52, 50);
        g.drawImage(frameImage, 98, 74, 0);
        this.drawTeamLogo(g, Basketball.homeTeamId, 105, 80, 1, !Basketball.awaySelected);
    }
    
    /**
     * Draws a logo from one of two cached match slots, loading it from logoPaths on first use. The
     * slot is not keyed by team, so after a team change releaseMatchLogos must run before the new
     * logo appears.
     */
    private void drawTeamLogo(final Graphics g, final int team, final int tX, final int tY, final int logoSlot, final boolean selected) {
        if (Basketball.matchLogos[logoSlot] == null) {
            Basketball.matchLogos[logoSlot] = Basketball.loadImage(PlayoffScreen.logoPaths[team]);
        }
        g.setClip(tX, tY, 38, 38);
        g.drawImage(Basketball.matchLogos[logoSlot], tX, tY, 0);
    }
    
    /**
     * Draws the up arrow at (tX, tY) and the down arrow height px lower, each centred on tX, by
     * clipping to the arrowRects entry and shifting the interface sheet by its source corner.
     * Example tX 5, tY 37, height 158: up at (0, 37), down at (0, 191). Screen 20 shows no arrows
     * in languages other than 0.
     */
    private void drawScrollArrows(final Graphics g, final int tX, final int tY, final int height) {
        if (Basketball.language != 0 && PlayoffScreen.screenId == 20) {
            return;
        }
        final int subX1 = PlayoffScreen.arrowRects[1][0];
        final int subY1 = PlayoffScreen.arrowRects[1][1];
        final int subW1 = PlayoffScreen.arrowRects[1][2];
        final int subH1 = PlayoffScreen.arrowRects[1][3];
        final int x1 = tX - subW1 / 2;
        final int y1 = tY;
        g.setClip(0, 0, 176, 198);
        g.clipRect(x1, y1, subW1, subH1);
        g.drawImage(Basketball.interfaceImage, x1 - subX1, y1 - subY1, 0);
        final int subX2 = PlayoffScreen.arrowRects[3][0];
        final int subY2 = PlayoffScreen.arrowRects[3][1];
        final int subW2 = PlayoffScreen.arrowRects[3][2];
        final int subH2 = PlayoffScreen.arrowRects[3][3];
        final int x2 = tX - subW2 / 2;
        final int y2 = tY + height - subH2 / 2;
        g.setClip(0, 0, 176, 198);
        g.clipRect(x2, y2, subW2, subH2);
        g.drawImage(Basketball.interfaceImage, x2 - subX2, y2 - subY2, 0);
    }
    
    /**
     * Places the upper and lower side arrows by Basketball.mode; -1, 0 and 1 each have their own x
     * positions.
     */
    private void drawSideArrows(final Graphics g) {
        int upperX;
        int lowerX;
        if (Basketball.mode == 1) {
            upperX = 118;
            lowerX = 42;
        }
        else if (Basketball.mode == -1) {
            upperX = 45;
            lowerX = 112;
        }
        else {
            upperX = 82;
            lowerX = 77;
        }
        g.setClip(upperX, 56, 13, 18);
        g.drawImage(Basketball.interfaceImage, upperX - 76, 12, 0);
        g.setClip(lowerX, 125, 24, 18);
        g.drawImage(Basketball.interfaceImage, lowerX - 89, 81, 0);
    }
    
    /**
     * Draws a header row and five player rows 13 px apart from y 74, with column dividers at x 86
     * and 122 and the left and right arrows. Row i is highlighted when selectedRow is i - 1,
     * because row 0 is the header.
     */
    private void drawStatTable(final Graphics g) {
        for (int i = 0; i < 6; ++i) {
            int color = 6579044;
            final int top = 74 + 13 * i;
            if (i == 0) {
                color = 12135953;
            }
            else if (Basketball.selectedRow == i - 1) {
                color = 12350736;
            }
            fillRoundRect(g, 16, top, 144, 11, color);
            g.setColor(14737520);
            g.setClip(86, top, 1, 11);
            g.fillRect(86, top, 1, 11);
            g.setClip(122, top, 1, 11);
            g.fillRect(122, top, 1, 11);
        }
        g.setClip(2, 109, 7, 12);
        g.drawImage(Basketball.interfaceImage, -93, 47, 0);
        g.setClip(163, 109, 7, 12);
        g.drawImage(Basketball.interfaceImage, 75, 47, 0);
    }
    
    /**
     * Moves the ticker 5 px left per tick. Once the text is past the left edge by an estimated 5
     * px per character, it switches to the next message. Example: a 40-character text changes
     * after tickerX drops below -200.
     */
    private void scrollTicker() {
        PlayoffScreen.tickerX -= 5;
        if (PlayoffScreen.tickerX < PlayoffScreen.tickerText.length() * -5) {
            ++PlayoffScreen.tickerStep;
            this.updateTicker();
        }
    }
    
    /**
     * Resets tickerX to the right edge, 176, and builds the next message. Screen 41 always shows
     * template 1144 with both team names and the away city. Other screens cycle scoring, defense
     * and team stats; the last sets tickerStep to -1 so the increment in scrollTicker brings it
     * back to 0.
     */
    private void updateTicker() {
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        final String[] names = new String[3];
        names[0] = Basketball.match.getTeamName(homeTeam);
        names[1] = Basketball.match.getTeamName(awayTeam);
        names[2] = Basketball.match.getCityName(awayTeam);
        PlayoffScreen.tickerX = 176;
        switch (PlayoffScreen.screenId) {
            case 41: {
                PlayoffScreen.tickerText = Widget.formatString(Basketball.strings.getString(1144), 3, names, 0, null);
                break;
            }
            default: {
                switch (PlayoffScreen.tickerStep) {
                    case 0: {
                        this.buildScoringTicker();
                        break;
                    }
                    case 1: {
                        this.buildDefenseTicker();
                        break;
                    }
                    default: {
                        this.buildTeamStatTicker();
                        PlayoffScreen.tickerStep = -1;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    // Singular string id for a count of one, the following plural id otherwise
    private int pluralKey(final int singularId, final int count) {
        if (count != 1) {
            return singularId + 1;
        }
        return singularId;
    }
    
    /**
     * Builds two sentences, away then home, each naming that team's top scorer with points and
     * shot attempts. Points count 2 per two-pointer and 3 per three-pointer, and each count picks
     * its singular or plural word.
     */
    private void buildScoringTicker() {
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        final Player2 away = Basketball.match.getTopScorer(awayTeam);
        final Player2 home = Basketball.match.getTopScorer(homeTeam);
        final int awayShots = away.getThreePointAttempts() + away.getTwoPointAttempts();
        final int awayPoints = away.getTwoPointers() * 2 + away.getThreePointers() * 3;
        final int homeShots = home.getThreePointAttempts() + home.getTwoPointAttempts();
        final int homePoints = home.getTwoPointers() * 2 + home.getThreePointers() * 3;
        final String[] words = new String[5];
        words[0] = away.getFirstName();
        words[1] = away.getLastName();
        words[2] = Basketball.match.getTeamName(awayTeam);
        words[3] = Basketball.strings.getString(this.pluralKey(1151, awayPoints));
        words[4] = Basketball.strings.getString(this.pluralKey(1153, awayShots));
        final int[] numbers = new int[2];
        numbers[0] = awayPoints;
        numbers[1] = awayShots;
        final String leader1 = Widget.formatString(Basketball.strings.getString(1155), 5, words, 2, numbers);
        words[0] = home.getFirstName();
        words[1] = home.getLastName();
        words[2] = Basketball.match.getTeamName(homeTeam);
        words[3] = Basketball.strings.getString(this.pluralKey(1151, homePoints));
        words[4] = Basketball.strings.getString(this.pluralKey(1153, homeShots));
        numbers[0] = homePoints;
        numbers[1] = homeShots;
        final String leader2 = Widget.formatString(Basketball.strings.getString(1156), 5, words, 2, numbers);
        PlayoffScreen.tickerText = leader1 + leader2;
    }
    
    /**
     * Builds the same two-sentence shape as the scoring ticker from each team's top defender, with
     * blocks and steals.
     */
    private void buildDefenseTicker() {
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        final Player2 away = Basketball.match.getTopDefender(awayTeam);
        final Player2 home = Basketball.match.getTopDefender(homeTeam);
        final int awayBlock = away.getBlocks();
        final int awaySteal = away.getSteals();
        final int homeBlock = home.getBlocks();
        final int homeSteal = home.getSteals();
        final String[] words = new String[5];
        words[0] = away.getFirstName();
        words[1] = away.getLastName();
        words[2] = Basketball.match.getTeamName(awayTeam);
        words[3] = Basketball.strings.getString(this.pluralKey(1145, awayBlock));
        words[4] = Basketball.strings.getString(this.pluralKey(1147, awaySteal));
        final int[] numbers = new int[2];
        numbers[0] = awayBlock;
        numbers[1] = awaySteal;
        final String leader1 = Widget.formatString(Basketball.strings.getString(1149), 5, words, 2, numbers);
        words[0] = home.getFirstName();
        words[1] = home.getLastName();
        words[2] = Basketball.match.getTeamName(homeTeam);
        words[3] = Basketball.strings.getString(this.pluralKey(1145, homeBlock));
        words[4] = Basketball.strings.getString(this.pluralKey(1147, homeSteal));
        numbers[0] = homeBlock;
        numbers[1] = homeSteal;
        final String leader2 = Widget.formatString(Basketball.strings.getString(1150), 5, words, 2, numbers);
        PlayoffScreen.tickerText = leader1 + leader2;
    }
    
    /**
     * Builds one sentence with both team names and shooting percentages from template 1157.
     */
    private void buildTeamStatTicker() {
        final int awayTeam = Basketball.match.getAwayTeam();
        final int homeTeam = Basketball.match.getHomeTeam();
        final int awayPercent = Basketball.match.getTeamShootingPercent(awayTeam);
        final int homePercent = Basketball.match.getTeamShootingPercent(homeTeam);
        final String[] words = new String[2];
        words[0] = Basketball.match.getTeamName(awayTeam);
        words[1] = Basketball.match.getTeamName(homeTeam);
        final int[] numbers = new int[2];
        numbers[0] = awayPercent;
        numbers[1] = homePercent;
        PlayoffScreen.tickerText = Widget.formatString(Basketball.strings.getString(1157), 2, words, 2, numbers);
    }
    
    /**
     * UP and DOWN cycle the selected row through 0..4, and LEFT and RIGHT cycle the first shown
     * stat over 8 roster or 11 match columns, wrapping both ways; the table is then refilled.
     * Example with 8 columns: column 7 plus RIGHT gives 0.
     */
    private void handleStatsKey(final int key) {
        int columnCount = 8;
        if (PlayoffScreen.screenId == 15) {
            columnCount = 11;
        }
        switch (key) {
            case Canvas.UP: {
                Basketball.selectedRow = ((Basketball.selectedRow > 0) ? (Basketball.selectedRow - 1) : 4);
                break;
            }
            case Canvas.LEFT: {
                Basketball.statColumn = ((Basketball.statColumn > 0) ? (Basketball.statColumn - 1) : (columnCount - 1));
                break;
            }
            case Canvas.RIGHT: {
                Basketball.statColumn = ((Basketball.statColumn < columnCount - 1) ? (Basketball.statColumn + 1) : 0);
                break;
            }
            case Canvas.DOWN: {
                Basketball.selectedRow = ((Basketball.selectedRow < 4) ? (Basketball.selectedRow + 1) : 0);
                break;
            }
            default: {
                break;
            }
        }
        if (PlayoffScreen.screenId == 15) {
            this.showMatchPlayerStats();
        }
        else {
            this.showRosterStats();
        }
        Basketball.repaintCanvas();
    }
    
    /**
     * LEFT and RIGHT flip mode between 0 and 1, switching showTeamStats between home and away;
     * from -1, the first press gives 0.
     */
    private void handleTeamToggleKey(final int key) {
        switch (key) {
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                Basketball.mode = (Basketball.mode + 1) % 2;
                break;
            }
            default: {
                break;
            }
        }
        this.showTeamStats();
        Basketball.repaintCanvas();
    }
    
    /**
     * Shows side 1's offense, defense and overall ratings, and also keeps the strings in
     * Basketball fields.
     */
    private void showTeamRatings() {
        Widget label = this.findChild(238);
        Basketball.label = "" + Basketball.teamOffense[1];
        label.setText(Basketball.label);
        label = this.findChild(239);
        Basketball.hint = "" + Basketball.teamDefense[1];
        label.setText(Basketball.hint);
        label = this.findChild(240);
        Basketball.helpText = "" + Basketball.teamOverall[1];
        label.setText(Basketball.helpText);
    }
    
    /**
     * Shows city and name, total score, shooting percentage and turnovers of the home team when
     * mode is 0 or less, and of the away team when mode is positive.
     */
    private void showTeamStats() {
        final GameScreen2 match = Basketball.match;
        int whichTeam = match.getHomeTeam();
        if (Basketball.mode > 0) {
            whichTeam = match.getAwayTeam();
        }
        Widget label = this.findChild(233);
        Basketball.title = "" + match.getCityName(whichTeam) + " " + match.getTeamName(whichTeam);
        label.setText(Basketball.title);
        label = this.findChild(258);
        Basketball.label = "" + match.getTotalScore(whichTeam);
        label.setText(Basketball.label);
        label = this.findChild(259);
        Basketball.hint = "" + match.getTeamShootingPercent(whichTeam);
        label.setText(Basketball.hint);
        label = this.findChild(260);
        Basketball.helpText = "" + match.getTurnovers(whichTeam);
        label.setText(Basketball.helpText);
    }
    
    /**
     * Stat 0 shows the position code for the row, and the other stats show values[stat].
     * row must be 0..4 because it indexes positionCodes.
     */
    private void setStatCell(final Widget cell, final int[] values, final int stat, final int row, final int column) {
        switch (stat) {
            case 0: {
                Basketball.statTexts[column][row] = PlayoffScreen.positionCodes[row];
                break;
            }
            default: {
                Basketball.statTexts[column][row] = "" + values[stat];
                break;
            }
        }
        // The text is kept in Basketball.statTexts, in column 0 or 1 for the two halves of the
        // table, before it is shown.
        cell.setText(Basketball.statTexts[column][row]);
    }
    
    /**
     * Fills the two stat columns for the five players of the match team chosen by mode (0 home,
     * otherwise away), showing stat statColumn and the one after it, wrapping at 11. Example:
     * statColumn 10 shows stats 10 and 0. Values for all 11 stats are gathered per row, and
     * setStatCell picks the two shown.
     */
    private void showMatchPlayerStats() {
        final int firstStat = Basketball.statColumn;
        final int secondStat = (Basketball.statColumn + 1) % 11;
        this.findChild(261).setText(Basketball.strings.getString(1278));
        final Widget titleLabel = this.findChild(233);
        final GameScreen2 match = Basketball.match;
        int team;
        if (Basketball.mode == 0) {
            titleLabel.setText(Basketball.title);
            team = match.getHomeTeam();
        }
        else {
            titleLabel.setText(Basketball.title);
            team = match.getAwayTeam();
        }
        this.findChild(241).setText(Basketball.strings.getString(PlayoffScreen.statLabelIds[firstStat]));
        this.findChild(242).setText(Basketball.strings.getString(PlayoffScreen.statLabelIds[secondStat]));
        for (int row = 0; row < 5; ++row) {
            final int[] values = new int[11];
            values[0] = row;
            values[1] = match.getPlayerPoints(team, row);
            values[2] = match.getShootingPercent(team, row);
            values[3] = match.getPlayer(team, row).getThreePointers();
            values[4] = match.getPlayer(team, row).getTwoPointers();
            values[5] = match.getPlayer(team, row).getTwoPointAttempts();
            values[6] = match.getPlayer(team, row).getThreePointAttempts();
            values[7] = match.getPlayer(team, row).getBlocks();
            values[8] = match.getPlayer(team, row).getTurnovers();
            values[9] = match.getPlayer(team, row).getAssists();
            values[10] = match.getPlayer(team, row).getSteals();
            final Widget nameCell = this.findChild(243 + row);
            // Names show as the first initial, a dot and a space, then the last name.
            Basketball.playerLabels[row] = "" + match.getPlayer(team, row).getFirstName().charAt(0) + ". " + match.getPlayer(team, row).getLastName();
            nameCell.setText(Basketball.playerLabels[row]);
            this.setStatCell(this.findChild(248 + row), values, firstStat, row, 0);
            this.setStatCell(this.findChild(253 + row), values, secondStat, row, 1);
        }
    }
    
    /**
     * Fills the same table from the roster loaded into side 1, with 8 stats wrapping at 8; stat 0
     * shows the position code.
     */
    private void showRosterStats() {
        final int firstStat = Basketball.statColumn;
        final int secondStat = (Basketball.statColumn + 1) % 8;
        this.findChild(261).setText(Basketball.strings.getString(1277));
        this.findChild(233).setText(Basketball.awayTeamLabel);
        this.findChild(241).setText(Basketball.strings.getString(PlayoffScreen.rosterLabelIds[firstStat]));
        this.findChild(242).setText(Basketball.strings.getString(PlayoffScreen.rosterLabelIds[secondStat]));
        for (int row = 0; row < 5; ++row) {
            final int[] values = new int[8];
            values[0] = row;
            values[1] = Basketball.speeds[1][row];
            values[2] = Basketball.shootingSkills[1][row];
            values[3] = Basketball.threePointSkills[1][row];
            values[4] = Basketball.dunkSkills[1][row];
            values[5] = Basketball.roles[1][row];
            values[6] = Basketball.jumps[1][row];
            values[7] = Basketball.heights[1][row];
            final Widget nameCell = this.findChild(243 + row);
            Basketball.playerLabels[row] = "" + Basketball.firstNames[1][row].charAt(0) + ". " + Basketball.lastNames[1][row];
            nameCell.setText(Basketball.playerLabels[row]);
            this.setStatCell(this.findChild(248 + row), values, firstStat, row, 0);
            this.setStatCell(this.findChild(253 + row), values, secondStat, row, 1);
        }
    }
    
    /**
     * Decodes up to length bytes, stopping at the first zero byte, with the platform's default
     * encoding. Example: the bytes 'A', 'B', 0 give "AB".
     */
    public static final String readCString(final byte[] bytes, final int length) {
        int i;
        for (i = 0; i < length && bytes[i] != 0; ++i) {}
        return new String(bytes, 0, i);
    }
    
    /**
     * Loads team data into the given side. It uses the edited roster store if one exists, otherwise
     * the bundled file. Each team takes 272 bytes: 4 rating bytes, three 16-byte names, then 5
     * players of 44 bytes (7 stats, 1 skipped byte, a skipped int, two 16-byte names). 4 + 48 + 5
     * × 44 = 272. Any failure leaves the earlier values in place.
     */
    public static final void loadTeam(final int team, final int side) {
        RecordStore rs = null;
        try {
            try {
                // A missing roster store leaves rs null, which selects the bundled file.
                rs = RecordStore.openRecordStore("roster", false);
            }
            catch (final Exception e) {}
            InputStream stream;
            // Edited rosters come from the record store, otherwise the bundled stats file
            if (rs == null) {
                stream = "/bball.stats".getClass().getResourceAsStream("/bball.stats");
            }
            else {
                // A store with no records returns without loading, keeping the values loaded
                // earlier.
                if (0 == rs.getNumRecords()) {
                    rs.closeRecordStore();
                    return;
                }
                final byte[] data = new byte[rs.getSize()];
                final int records = rs.getNumRecords();
                // Record ids start at 1. Record r is copied to offset (r - 1) * 2048, so when each
                // record holds 2048 bytes the records form one continuous team table.
                for (int record = 1; record < records + 1; ++record) {
                    final byte[] recordData = rs.getRecord(record);
                    final ByteArrayInputStream recordBytes = new ByteArrayInputStream(recordData);
                    final DataInputStream recordIn = new DataInputStream(recordBytes);
                    recordIn.readFully(data, (record - 1) * 2048, rs.getRecordSize(record));
                }
                stream = new ByteArrayInputStream(data);
                rs.closeRecordStore();
            }
            final DataInputStream structuredStream = new DataInputStream(stream);
            final byte[] nameBytes = new byte[16];
            // skip moves to the team's block: team 3 starts at 3 * 272 = 816.
            structuredStream.skip(team * 272);
            Basketball.teamDivisions[side] = structuredStream.read();
            Basketball.teamOffense[side] = structuredStream.read();
            Basketball.teamDefense[side] = structuredStream.read();
            Basketball.teamOverall[side] = structuredStream.read();
            structuredStream.read(nameBytes, 0, 16);
            Basketball.teamNames[side] = readCString(nameBytes, 16);
            structuredStream.read(nameBytes, 0, 16);
            Basketball.coachNames[side] = readCString(nameBytes, 16);
            structuredStream.read(nameBytes, 0, 16);
            Basketball.cityNames[side] = readCString(nameBytes, 16);
            for (int i = 0; i < 5; ++i) {
                Basketball.speeds[side][i] = (byte)structuredStream.read();
                Basketball.shootingSkills[side][i] = (byte)structuredStream.read();
                Basketball.threePointSkills[side][i] = (byte)structuredStream.read();
                Basketball.dunkSkills[side][i] = (byte)structuredStream.read();
                Basketball.roles[side][i] = (byte)structuredStream.read();
                Basketball.jumps[side][i] = (byte)structuredStream.read();
                Basketball.heights[side][i] = (byte)structuredStream.read();
                // The skipped byte and int are read past without being stored in any field.
                structuredStream.read();
                structuredStream.readInt();
                structuredStream.read(nameBytes, 0, 16);
                Basketball.firstNames[side][i] = readCString(nameBytes, 16);
                structuredStream.read(nameBytes, 0, 16);
                Basketball.lastNames[side][i] = readCString(nameBytes, 16);
            }
            structuredStream.close();
        }
        catch (final Exception e2) {
            return;
        }
    }
}
