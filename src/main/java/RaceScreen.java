/*
 * Runs a single race. It loads a track's point data and cars, steps and ranks the cars each frame,
 * and drives the countdown, racing and finish states. It also draws the road and HUD, and supplies
 * whole-degree sine and angle lookups backed by fixed-point helpers. restart calls loadTrack,
 * which builds the Road, reads the track file and ends in resetRace; resetRace places the cars and
 * runs one update. After that, update advances cars, assigns positions, checks drafting and
 * collisions and tracks progress, while render draws the result. Much of the state is static and
 * shared with RacingCar through RacingCar.world and instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen {
    public static boolean debugMode = false;
    public byte[] rowCarCounts;
    /**
     * Cars per row, each row kept in descending scale order by insertCar; only the first
     * rowCarCounts[row] entries of a row are valid.
     */
    public RacingCar[][] rowCars;
    public RacingCar playerCar;
    public boolean showResults;
    /**
     * Starts empty and addCar appends to it, so after loadTrack the player is cars[0] and any
     * rivals follow as cars[1] and cars[2].
     */
    public RacingCar[] cars = new RacingCar[0];
    /**
     * Distance to the car one place ahead as found by findDraftTarget, or -1 when no such car is
     * close enough.
     */
    public int draftDistance;
    public int cameraLag;
    /**
     * Frame counter that resetRace sets to 67 and update counts down while the countdown shows;
     * startFinish reuses it as a 45-frame delay before the results menu.
     */
    public int countdownTicks;
    public boolean countdownActive;
    public boolean showCountdown;
    /**
     * Values used here: 1 during the start countdown, 0 while racing, 2 until the player's
     * lapCount turns positive, 3 after the finish line, and 4 during the finish flash started by
     * setFinished.
     */
    public int raceState;
    /**
     * Player speed in display units, set at the end of update from the absolute value of speed *
     * 200 / 12288.
     */
    public int currentSpeed;
    /**
     * Number of track points read from the track file, which is also the length of trackX, trackY,
     * trackHeights, trackWidths and trackFlags.
     */
    public int trackLength;
    public int[] trackX;
    public int[] trackY;
    public short[] trackHeights;
    public short[] trackWidths;
    public byte[] trackFlags;
    public Sprite dustSprite;
    public Sprite smokeSprite;
    public Sprite boostSprite;
    /**
     * Holds up to 20 sprites packed into the first pendingCount slots; removeItem shifts later
     * entries down so there are no gaps.
     */
    public Sprite[] pendingItems;
    public int pendingCount;
    /**
     * -1 means nothing is loaded; loadTrack compares these with the request to decide whether a
     * reset alone is enough.
     */
    public int loadedTrackId = -1;
    public int loadedLevel = -1;
    public static int gameMode = 0;
    public static int currentTrack = 0;
    public static int currentLevel = 0;
    public static int cupIndex = 0;
    public int totalLaps = 0;
    public boolean[] unlockedFlags;
    public static int baseSpeed;
    public int loadedSpeed;
    public DataOutputStream recordOutput;
    public DataInputStream recordInput;
    /**
     * Car maximum speed times the last segmentData entry; updateSpeed steers speedTarget against
     * it.
     */
    public int targetSpeed;
    public int speedTarget;
    public int speedBase;
    public boolean autoAccelerate;
    /**
     * Index into playerCar.segmentData chosen by updateSpeed, moved by at most one per call.
     */
    public int placeIndex;
    public static int finishPosition;
    public static int bestLapTime;
    public static int finishFrames;
    /** The race score that Config.addScore adds to, shown with the results. */
    public static int points;
    public static int topSpeed;
    public int totalSpeedSum;
    public int speedSamples;
    /**
     * While nonzero, update only waits for a key: -1 resumes the race, and any other value leaves
     * to GameCanvas state 40.
     */
    private int pendingState;
    public static Road trackScene;
    public static RaceScreen instance;
    /**
     * Filled boost slots drawn by renderBoostBars; advanceBoost adds one each time boostCounter
     * reaches 22.
     */
    public static int boostLevel = 0;
    public static int lastDistToNext;
    public static int lastTrackIndex;
    /**
     * Player distance that updateProgress sums from changes in distToNext; lastDistToNext and
     * lastTrackIndex keep the previous frame's values, and -1 in lastTrackIndex means no previous
     * frame.
     */
    public static int distanceTravelled;
    public static int driftDistance;
    public static int bestDriftDistance;
    public static int boostCounter = 0;
    public static boolean lastDrifting;
    public int shakeTimer;
    public int shakeDirection;
    public int shakeY;
    private static int countdownStyle = 0;
    /**
     * Text ids for positions 1 to 4, read at position - 1 by renderStatus.
     */
    public static int[] positionTextIds = {37, 38, 39, 40};
    /**
     * [0] and [1] hold the leader's frameCount when its bar marker hit y 90 and y 68. [2] holds
     * the player's gap to that time, or minus the player's frameCount while no gap is known.
     */
    private static int[] timeSplits = {0, 0, 0};
    /**
     * Frames left before the next split check; set to 30 after the player passes a split mark.
     */
    private static int splitCooldown;
    /**
     * The player's last bar marker y, reset to 112 and moved by computeRowY only upward and only
     * in small steps.
     */
    private int lastBarY;
    public int lastFocusIndex = -1;
    public int focusIndex;
    public int cameraX;
    public int cameraHeight;
    public int cameraY;
    public int cameraBaseHeight;
    public int cameraHeading;
    public int hudAlpha;
    public static final byte[] trackTimeTable = {5, 0, 0, 0, 0, 0};
    public Frame background;
    public static int themeIndex = 0;
    public static final int screenHeight = Config.screenHeight - 0 - 0;
    public static final int halfWidth = Config.screenWidth >> 1;
    /**
     * Top of the 42 px panel: 42 px above the bottom on screens taller than 65 px, otherwise fixed
     * at 16. A 208 px screen gives 166, making panelBottom 208 and panelMiddle 171.
     */
    public static final int panelTop = 0 + (screenHeight > 65 ? screenHeight - 42 : 16);
    public static final int panelBottom = panelTop + 42;
    public static final int panelMiddle = panelTop + 5;
    /**
     * Subtraction binds tighter than the shift, so this is (screenWidth - 54) / 2: 61 on a 176 px
     * wide screen.
     */
    public static final int centreX = Config.screenWidth - 54 >> 1;
    public static final String[] countdownLabels;
    public byte[][] textures;
    public int[] textureWidthBits;
    public int[] textureHeightBits;
    public int[] textureWidths;
    public int[] textureHeights;
    public short[][] texturePalettes;
    public short[] stripPixels;
    /**
     * 360 entries, one per whole degree, filled by initSinTable.
     */
    private static short[] sinTable;
    /**
     * 20 by 20 whole-degree angles filled by initAtanTable and read by angleBetween.
     */
    private static byte[] atanTable;
    /**
     * Fraction bits of the fixed-point helpers. The static block sets 13, but the constructor's
     * initAtanTable switches to 10 and leaves it there, so fixedSqrt callers such as carDistance
     * work at 10 bits.
     */
    public static int fixedShift;
    private static int fixedMask;
    private static int fixedRadToDeg;
    private static int fixedScale;
    public static int fixedOne;
    public static int fixedPi;
    private static int fixedCoefA;
    private static int fixedCoefB;
    private static int fixedCoefC;
    private static int fixedCoefD;
    private static final int[] sinCoefs;
    private static int[] sinCoefsScaled;
    private static final int[] atanCoefs;
    private static int[] atanCoefsScaled;
    public static boolean raceLost;
    private int finishTimer;
    public int finishPlace;

    public RaceScreen() {
        // initAtanTable calls initFixed(10), so after construction all fixed-point helpers run
        // with 10 fraction bits. Setting RacingCar.world and instance lets the cars and other code
        // reach this race statically.
        initSinTable();
        initAtanTable();
        RacingCar.world = this;
        instance = this;
    }

    public final void render(Graphics graphics) {
        // Layers are drawn in order: the road clipped to the race area, the HUD on top with the
        // full clip, and the finish flash last so it covers everything while raceState is 4.
        GameCanvas.clearScreen(graphics, 0);
        graphics.setClip(0, 0, Config.screenWidth, screenHeight);
        trackScene.paint(graphics);
        renderHud(graphics);
        if (raceState == 4) {
            renderFinish(graphics);
        }
    }

    private void renderHud(Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        renderStatus(graphics);
        String string = "";
        if (playerCar.speed > 0) {
            new StringBuffer().append(string).append(placeIndex >= 0 ? placeIndex + 1 : 1).toString();
        } else if (playerCar.speed >= 0) {
            new StringBuffer().append(string).append(0).toString();
        }
        renderLapInfo(graphics);
        renderBoostBars(graphics);
        // Tracks without flag 16 show the position text after the finish in the bottom 14 px
        // strip, centred vertically; a 10 px font lands at y = screenHeight - 12.
        if ((Config.trackFlags[currentTrack] & 16) == 0 && raceState == 3) {
            TextRenderer.drawText(3, graphics, new StringBuffer().append(GameCanvas.texts[31]).append(playerCar.position).toString(), 2,
                    (Config.screenHeight - 14) + ((14 - TextRenderer.fontHeights[3]) >> 1) - 0, 20);
        }
        if (showCountdown) {
            renderCountdown(graphics, countdownStyle);
        }
        if (raceState == 3) {
            // In GameCanvas state 100, text 36 is drawn above centre and text 36 + finishPosition
            // at centre, so first place uses text 37, the same id as positionTextIds[0].
            if (GameCanvas.state == 100) {
                TextRenderer.drawText(4, graphics, 36, Config.centerX, Config.centerY - TextRenderer.fontHeights[4], 3);
                TextRenderer.drawText(4, graphics, 36 + finishPosition, Config.centerX, Config.centerY, 3);
            }
        }
    }

    private void renderStatus(Graphics graphics) {
        // position is 1..4, one per positionTextIds entry.
        TextRenderer.drawText(6, graphics, positionTextIds[playerCar.position - 1], 2, 2, 20);
        // frameCount is converted to milliseconds at 15 frames per second, so 45 frames become
        // 3000 ms, shown as 0:03.00 right-aligned under the lap line.
        TextRenderer.drawText(7, graphics,
                new StringBuffer().append(GameCanvas.texts[32]).append("   ").append(formatTimeFull((playerCar.frameCount * 1000) / 15, true, false)).toString(),
                Config.screenWidth - 2, 2 + TextRenderer.fontHeights[3], 24);
        // The lap counter reads -/- unless the track has flag 16. There lapCount is capped at
        // totalLaps, so a lapCount of 3 with 2 laps shows 2/2 after the finish.
        String string = "-/-";
        if ((Config.trackFlags[currentTrack] & 16) != 0) {
            string = new StringBuffer().append(Math.min(playerCar.lapCount, totalLaps)).append("/").append(totalLaps).toString();
        }
        TextRenderer.drawText(7, graphics, new StringBuffer().append(GameCanvas.texts[33]).append("  ").append(string).toString(), Config.screenWidth - 2, 2, 24);
    }

    private void advanceBoost(int i) {
        // Adds points to boostCounter and turns each 22 points into one boostLevel. The overflow
        // is dropped: 20 plus 4 gives one more level and a counter of 0, not 2. While raceState is
        // 1 the counter is cleared instead. Callers add 4 for an overtake, 2 for drifting and 1
        // for distance.
        if (raceState == 1) {
            boostCounter = 0;
            return;
        }
        boostCounter += i;
        if (boostCounter / 22 >= 1) {
            boostCounter = 0;
            boostLevel++;
        }
    }

    private static void renderBoostBars(Graphics graphics) {
        // The counter bar grows 3 px per point up from y 112 inside a 66 px frame, so 22 points
        // would fill it exactly; because advanceBoost resets at 22, the bar peaks at 63 px. Level
        // squares sit in the outlines at y 104 and 94: level index 0 fills from y 105 and index 1
        // from y 95.
        graphics.setColor(10356480);
        graphics.drawRect(5, 46, 4, 66);
        graphics.setColor(65535);
        if (boostCounter != 0) {
            graphics.fillRect(6, 112 - (3 * boostCounter), 3, 3 * boostCounter);
        }
        graphics.setColor(10356480);
        graphics.drawRect(11, 104, 4, 8);
        graphics.drawRect(11, 94, 4, 8);
        graphics.setColor(16776960);
        for (int i = 0; i < boostLevel; i++) {
            graphics.fillRect(12, 112 - (8 << i) - ((i - 1) << 1) - 1, 3, 7);
        }
    }

    private void renderLapInfo(Graphics graphics) {
        // The speed text is anchored bottom right, just above the height of uiImages[0]; soft keys
        // appear only while racing.
        TextRenderer.drawText(6, graphics, new StringBuffer().append("").append(currentSpeed).append(GameCanvas.texts[57]).toString(), Config.screenWidth - 2,
                Config.screenHeight - GameCanvas.uiImages[0].height - 0, 40);
        if (raceState == 0) {
            GameCanvas.drawSoftKeys(graphics, 4);
        }
    }

    /**
     * Y of a car's marker on the 66 px bar, from 112 at the bottom up to 46. On flag-16 tracks
     * each completed lap lifts it 66 / totalLaps, and a higher trackIndex lifts it within the lap.
     * Example: totalLaps 2, lapCount 1, trackLength 100, trackIndex 50 gives 46 + 33 + 16 = 95. A
     * car with no laps sits at 112.
     */
    private int computeRowY(RacingCar racingCar) {
        int i2 = 0;
        // Tracks without flag 16 are run once from start to end, with +5 over 10 for rounding.
        // With trackLength 100, trackIndex 25 gives 46 + 49 = 95 and trackIndex 75 gives 46 + 16 =
        // 62.
        if ((Config.trackFlags[currentTrack] & 16) == 0) {
            i2 = 46 + ((66 * (((trackLength - racingCar.trackIndex) * 10) + 5)) / (trackLength * 10));
        } else if (racingCar.lapCount > 0) {
            i2 = 46 + (((totalLaps - racingCar.lapCount) * 66) / totalLaps);
            // The within-lap part is never less than 1, so the marker never sits exactly on a lap
            // boundary.
            i2 += Math.max(((66 / totalLaps) * (((trackLength - racingCar.trackIndex) * 10) + 5)) / (trackLength * 10), 1);
        } else {
            i2 = 46 + 66;
        }
        // A lapCount above totalLaps makes the lap term negative, and the marker would rise above
        // the frame without this clamp.
        if (i2 < 46) {
            i2 = 46;
        }
        // The player's marker only moves up, and by at most 4 px per call; a drop or a larger jump
        // keeps lastBarY. With lastBarY 100, a new 94 stays at 100, while a new 97 is taken.
        if (racingCar == playerCar) {
            if (i2 > this.lastBarY || this.lastBarY - i2 > 4) {
                i2 = this.lastBarY;
            } else {
                this.lastBarY = i2;
            }
        }
        return i2;
    }

    public final void update() {
        // While pendingState is set, the race is frozen and the frame only watches for a key
        // press.
        if (pendingState != 0) {
            if (GameCanvas.anyKeyPressed()) {
                if (pendingState == -1) {
                    pendingState = 0;
                    return;
                } else {
                    GameCanvas.state = 40;
                    return;
                }
            }
            return;
        }
        // rowCarCounts holds per-row car counts for insertCar, so it is cleared before cars
        // register again this frame.
        for (int i = 0; i < rowCarCounts.length; i++) {
            rowCarCounts[i] = 0;
        }
        // Each frame advances the scene and then moves every car. Ranking comes next because
        // findDraftTarget reads the new positions.
        trackScene.advance();
        for (int i2 = 0; i2 < cars.length; i2++) {
            cars[i2].update();
        }
        Road.prepare();
        assignPlaces();
        draftDistance = findDraftTarget();
        if (draftDistance != -1) {
            // Event flag 512 is set on the player whenever a drafting target exists this frame.
            playerCar.eventFlags |= 512;
        }
        // Each unordered pair of active, ready cars collides once, called on the car that comes
        // earlier in cars.
        for (int i4 = 0; i4 < cars.length; i4++) {
            RacingCar racingCar = cars[i4];
            if (racingCar.active && racingCar.ready) {
                for (int i5 = i4 + 1; i5 < cars.length; i5++) {
                    RacingCar racingCar2 = cars[i5];
                    if (racingCar2.active && racingCar2.ready) {
                        racingCar.collideWith(racingCar2);
                    }
                }
            }
        }
        trackScene.update();
        // Screen positions are worked out after the scene update, once movement and collisions for
        // the frame are settled.
        for (int i6 = 0; i6 < cars.length; i6++) {
            cars[i6].updateScreenPos();
        }
        if (showCountdown) {
            // Sounds play on every 15th tick. Ticks 0, -15 and -30 play sound 3 with argument 2,
            // and -45 plays argument 3, the tick where the GO label appears.
            if (countdownTicks % 15 == 0) {
                if (countdownTicks == -45) {
                    Config.playSound(3, 3);
                } else if (countdownTicks < 1) {
                    Config.playSound(3, 2);
                }
            }
            countdownTicks--;
            if (countdownTicks <= -60) {
                showCountdown = false;
            }
        }
        if (raceState == 1) {
            // Tick 14 or a press of key 16 cuts the intro: cameraLag is zeroed and any higher tick
            // count drops to 13, just inside the 15-tick window where labels are drawn.
            if (countdownTicks == 14 || GameCanvas.wasPressed(16)) {
                cameraLag = 0;
                if (countdownTicks > 13) {
                    countdownTicks = 13;
                }
            }
            // The decrement above runs first, so the same tick that hides the countdown also
            // starts racing.
            if (countdownTicks == -60) {
                countdownActive = false;
                raceState = 0;
            }
        } else if (raceState == 2) {
            if (playerCar.lapCount > 0) {
                showResults = false;
                raceState = 0;
            }
        } else if (raceState == 3) {
            countdownTicks--;
            // After the 45 finish ticks the results menu opens. Only a win on the last levelTracks
            // entry in mode 0 goes to menu state 400; every other finish sets up the tabs and goes
            // to state 300.
            if (countdownTicks == 0) {
                if (gameMode == 0) {
                    if (currentTrack == Config.levelTracks[Config.levelTracks.length - 1]) {
                        if (!raceLost) {
                            GameMenu.changeState(400);
                            return;
                        } else {
                            GameMenu.setupTabLayout();
                            GameMenu.changeState(300);
                            return;
                        }
                    }
                    GameMenu.setupTabLayout();
                    GameMenu.changeState(300);
                    return;
                }
                GameMenu.setupTabLayout();
                GameMenu.changeState(300);
                return;
            }
        }
        // Speed 6144 gives 6144 * 200 / 12288 = 100, and the absolute value shows reversing as a
        // positive speed.
        currentSpeed = Math.abs((playerCar.speed * 200) / 12288);
        updateProgress();
    }

    public final void renderBackground(Graphics graphics) {
        // The sky band is at least twice 2 + fontHeights[3] tall, so the two status lines at the
        // top sit on sky colour. The tiled strip comes below it and the ground colour fills the
        // rest.
        int i = Math.max(Config.skyHeights[themeIndex], (2 + TextRenderer.fontHeights[3]) << 1);
        graphics.setColor(Config.skyColors[themeIndex]);
        graphics.fillRect(0, 0, Config.screenWidth, i);
        tileBackground(graphics, background, 0 + i, Config.screenWidth);
        graphics.setColor(Config.groundColors[themeIndex]);
        graphics.fillRect(0, background.height + i, Config.screenWidth, (Config.screenHeight - background.height) - i);
    }

    private void renderCountdown(Graphics graphics, int i) {
        if (countdownTicks < 15) {
            // The label's y slides from 10 at tick 14 down to 60 by tick 9, falling 10 px per tick
            // until the 60 px cap, then stays there.
            int i2 = 60 - (60 - ((15 - countdownTicks) * 10) > 0 ? 60 - ((15 - countdownTicks) * 10) : 0);
            if (countdownTicks > 0) {
                GameCanvas.drawFontText(graphics, 8, countdownLabels[0], 7734, 15646464, Config.centerX, i2, 17);
            }
            // Integer division truncates toward zero. Ticks 0 to -14 give 0 and label 3, -15 to
            // -29 give 2, -30 to -44 give 1, and -45 to -59 give GO.
            int i3 = countdownTicks / 15;
            switch (i) {
                case 0:
                    if (countdownTicks <= 0) {
                        GameCanvas.drawFontText(graphics, 8, countdownLabels[-i3], 7734, 15646464, Config.centerX, i2, 17);
                        return;
                    }
                    return;
                case 1:
                    // Style 1 flashes each label only during the first 3 ticks of its 15-tick
                    // second, and shows nothing once the quotient reaches -4.
                    if (i3 > 0 || i3 <= -4) {
                        return;
                    }
                    if (Math.abs(countdownTicks % 15) < 3) {
                        GameCanvas.drawFontText(graphics, 8, countdownLabels[-i3], 7734, 15646464, Config.centerX, i2, 17);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private void tileBackground(Graphics graphics, Frame frame, int i, int i2) {
        // Scrolls the tiled strip with cameraHeading, so a full 360 degree turn moves it by the
        // strip's whole tiled width. For example, 64 px tiles on a 176 px screen need 3 tiles, or
        // 192 px, which is 546 per degree at 10 fraction bits. Heading 90 then shifts the strip 47
        // px, and drawing starts at x = -47.
        int i3 = i2 / frame.width;
        if (i2 % frame.width != 0) {
            i3++;
        }
        int i4 = i3 * frame.width;
        int i5 = (i4 << 10) / 360;
        int i6 = (i5 * cameraHeading) >> 10;
        int i7 = -(i6 % frame.width);
        while (i7 < Config.screenWidth) {
            frame.draw(graphics, i7, i);
            i7 += frame.width;
        }
    }

    public final void restart() {
        try {
            // Any exception from loadTrack is printed and not rethrown.
            loadTrack(currentTrack, currentLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTrack(int i, int i2) throws Exception {
        // With the same track, level and car speed as last time, the loaded data is reused and
        // only the race is reset.
        if (loadedTrackId == i && loadedLevel == i2 && loadedSpeed == baseSpeed) {
            resetRace();
            return;
        }
        // Anything loaded earlier is released first. On the first load both ids are still -1, so
        // release, which disposes trackScene, is skipped.
        if (loadedTrackId != -1 || loadedLevel != -1) {
            release();
        }
        GameCanvas.throttleFrame();
        trackScene = new Road();
        GameCanvas.throttleFrame();
        GameCanvas.throttleFrame();
        ResourceLoader.openPack(65537);
        GameCanvas.throttleFrame();
        trackScene.initRoad(currentTrack, i2);
        GameCanvas.throttleFrame();
        // Tracks with flag 16 are raced for 2 laps, all others for 1.
        if ((Config.trackFlags[currentTrack] & 16) != 0) {
            totalLaps = 2;
        } else {
            totalLaps = 1;
        }
        unlockedFlags = new boolean[4];
        for (int i3 = 0; i3 < unlockedFlags.length; i3++) {
            unlockedFlags[i3] = false;
        }
        loadedSpeed = baseSpeed;
        GameCanvas.throttleFrame();
        // The player is added first and so becomes cars[0]. Levels 3 and 5 add two rivals as
        // cars[1] and cars[2], and resetRace places them by those indexes.
        playerCar = trackScene.getCar(baseSpeed, true);
        addCar(playerCar);
        GameCanvas.throttleFrame();
        if (i2 == 3 || i2 == 5) {
            for (int i4 = 0; i4 < 2; i4++) {
                addCar(trackScene.getCar(randomLane(), false));
            }
        }
        GameCanvas.throttleFrame();
        for (int i5 = 0; i5 < cars.length; i5++) {
            RacingCar racingCar = cars[i5];
            if (racingCar != playerCar) {
                racingCar.applyDrag();
                // Rivals take the player's carWidth, which findDraftTarget also uses as its
                // sideways tolerance.
                racingCar.carWidth = playerCar.carWidth;
            }
        }
        System.gc();
        GameCanvas.throttleFrame();
        Road.loadCarAssets();
        System.gc();
        GameCanvas.throttleFrame();
        background = new Frame(new StringBuffer().append("bg").append(themeIndex).append("_0.png").toString());
        GameCanvas.throttleFrame();
        DataInputStream dataInputStream = new DataInputStream(ResourceLoader.getStream(new StringBuffer().append("L").append(Config.trackFiles[i]).toString()));
        GameCanvas.throttleFrame();
        // A short count, then for each point two ints and three bytes. The first byte is scaled by
        // width / 240 into trackWidths, the second by height / 320 into trackHeights; 120 on a 176 px wide
        // screen gives 88. trackScene.load reads the rest of the stream, so this order must hold.
        trackLength = dataInputStream.readShort();
        trackX = new int[trackLength];
        trackY = new int[trackLength];
        trackHeights = new short[trackLength];
        trackWidths = new short[trackLength];
        trackFlags = new byte[trackLength];
        for (int i6 = 0; i6 < trackLength; i6++) {
            trackX[i6] = dataInputStream.readInt();
            trackY[i6] = dataInputStream.readInt();
            trackWidths[i6] = (short) (dataInputStream.read() * Config.screenWidth / 240);
            trackHeights[i6] = (short) (dataInputStream.read() * Config.screenHeight / 320);
            trackFlags[i6] = (byte) dataInputStream.read();
        }
        GameCanvas.throttleFrame();
        trackScene.load(dataInputStream);
        dataInputStream.close();
        ResourceLoader.closePack();
        GameCanvas.throttleFrame();
        rowCarCounts = new byte[20];
        rowCars = new RacingCar[10][7];
        // updateSpeed steps placeIndex toward the entry whose product with the current speed stays
        // near this value.
        targetSpeed = playerCar.maxSpeed * playerCar.segmentData[playerCar.segmentData.length - 1];
        loadedTrackId = i;
        loadedLevel = i2;
        GameCanvas.throttleFrame();
        // 20 slots match the limit that addItem enforces.
        pendingItems = new Sprite[20];
        GameCanvas.throttleFrame();
        resetRace();
        System.currentTimeMillis();
    }

    // Sine table in degrees, scaled so that 90 degrees is about 1024.
    private static void initSinTable() {
        sinTable = new short[360];
        // A difference recurrence steps one degree at a time, using 57 for the degrees in one
        // radian. i holds the cosine and i2 the sine, both scaled by 1024 * 57, and each is
        // corrected by the other's current value.
        int i = 1024 * 57;
        int i2 = 0;
        for (int i3 = 0; i3 <= 90; i3++) {
            int i4 = i2 / 57;
            sinTable[i3] = (short) i4;
            i -= i4;
            i2 += i / 57;
        }
        // 91 to 180 mirror 0 to 89, and 181 to 359 are the negated 1 to 179, from sin(180 - a) =
        // sin(a) and sin(180 + a) = -sin(a).
        for (int i5 = 1; i5 <= 90; i5++) {
            sinTable[i5 + 90] = sinTable[90 - i5];
        }
        for (int i6 = 1; i6 < 180; i6++) {
            sinTable[i6 + 180] = (short) (-sinTable[i6]);
        }
    }

    public static int sin(int i) {
        // Input is in whole degrees and is wrapped into 0 to 359 before the lookup, so sin(450)
        // reads index 90 and sin(-90) reads index 270.
        if (i >= 360) {
            i %= 360;
        } else if (i < 0) {
            if (i < -360) {
                i %= 360;
            }
            i += 360;
        }
        return sinTable[i];
    }

    public static int cos(int i) {
        // Shifts by 90 degrees and then wraps as sin does, so cos(0) reads sinTable[90].
        int i2 = i + 90;
        if (i2 >= 360) {
            i2 %= 360;
        } else if (i2 < 0) {
            if (i2 < -360) {
                i2 %= 360;
            }
            i2 += 360;
        }
        return sinTable[i2];
    }

    // 20x20 lookup of angles in degrees for the ratio of two deltas.
    private static void initAtanTable() {
        // Builds the table at 10 fraction bits and leaves that precision set for later fixed-point
        // calls. Row r, column c holds atan((r + 1) / (c + 1)) shifted down to whole degrees, so
        // entry [0][0] comes out near 45.
        initFixed(10);
        atanTable = new byte[400];
        int i = 0;
        for (int i2 = 0; i2 < 20; i2++) {
            for (int i3 = 0; i3 < 20; i3++) {
                int fixedAtan = fixedAtan(((i2 + 1) << 10) / (i3 + 1));
                atanTable[i] = (byte) ((fixedToDegrees(fixedAtan) + 5) >> 10);
                i++;
            }
        }
    }

    private static void initFixed(int i) {
        // Shifts outside 0 to 13 are ignored. The constants are written at 16 fraction bits and
        // shifted down, so at 10 bits fixedOne is 1024 and fixedPi is 3216. fixedMask and
        // fixedRadToDeg are set last because toFixed and fixedDiv read the new fixedShift; at 10
        // bits fixedRadToDeg comes out as 58688.
        if (i > 13 || i < 0) {
            return;
        }
        fixedShift = i;
        fixedPi = 205887 >> (16 - i);
        fixedOne = 1 << i;
        fixedCoefA = -1228 >> (16 - i);
        fixedCoefB = 4866 >> (16 - i);
        fixedCoefC = 13901 >> (16 - i);
        fixedCoefD = 102939 >> (16 - i);
        for (int i2 = 0; i2 < sinCoefs.length; i2++) {
            sinCoefsScaled[i2] = sinCoefs[i2] >> (16 - i);
        }
        for (int i3 = 0; i3 < atanCoefs.length; i3++) {
            atanCoefsScaled[i3] = atanCoefs[i3] >> (16 - i);
        }
        fixedMask = fixedOne - 1;
        fixedRadToDeg = fixedDiv(toFixed(180), fixedPi);
    }

    private static int toFixed(int i) {
        if (i < 0) {
            return -((-i) << fixedShift);
        }
        return i << fixedShift;
    }

    private static int fixedDiv(int i, int i2) {
        // Divides magnitudes and restores the sign at the end. The dividend is shifted up until
        // its top bit is bit 30 and the divisor's trailing zero bits are dropped; the quotient is
        // then shifted by fixedShift minus both shifts. At 10 bits, 184320 / 3216 shifts by 13 and
        // 4, divides 1509949440 by 201 and shifts right by 7, giving 58688. A zero divisor returns
        // the largest magnitude with the dividend's sign.
        int i3 = 0;
        int i4 = 0;
        if (i == 0) {
            return 0;
        }
        if (i2 == 0) {
            if (i < 0) {
                return Integer.MIN_VALUE + 1;
            }
            return Integer.MAX_VALUE;
        }
        if (i < 0) {
            i3 = 1;
            i = -i;
        }
        if (i2 < 0) {
            i4 = 1;
            i2 = -i2;
        }
        int i5 = 0;
        int i6 = 0;
        while ((i & (1 << (30 - i5))) == 0) {
            i5++;
        }
        while ((i2 & (1 << i6)) == 0) {
            i6++;
        }
        int i7 = fixedShift - (i5 + i6);
        int i8 = (i << i5) / (i2 >> i6);
        int i9 = i7 > 0 ? i8 << i7 : i8 >> (-i7);
        if ((i3 ^ i4) == 1) {
            i9 = -i9;
        }
        return i9;
    }

    /**
     * x / sqrt(1 + x*x) always lies strictly between -1 and 1, which keeps the sqrt(1 - x) inside
     * fixedAsin non-negative.
     */
    private static int fixedAtan(int i) {
        return fixedAsin(fixedDiv(i, fixedSqrt(fixedOne + fixedMul(i, i))));
    }

    private static int fixedMul(int i, int i2) {
        // Splits each magnitude into whole and fraction parts and adds four partial products, so
        // no intermediate holds a full 2 * fixedShift bit product. At 10 bits, 1536 times 2048
        // (1.5 times 2.0) gives 2048 + 1024 + 0 + 0 = 3072, which is 3.0.
        int i3 = 0;
        int i4 = 0;
        if (i == 0 || i2 == 0) {
            return 0;
        }
        if (i < 0) {
            i3 = 1;
            i = -i;
        }
        if (i2 < 0) {
            i4 = 1;
            i2 = -i2;
        }
        int i5 = (((i >> fixedShift) * (i2 >> fixedShift)) << fixedShift) + ((i & fixedMask) * (i2 >> fixedShift)) + ((i >> fixedShift) * (i2 & fixedMask)) + (((i & fixedMask) * (i2 & fixedMask)) >> fixedShift);
        if ((i3 ^ i4) == 1) {
            i5 = -i5;
        }
        return i5;
    }

    // Newton iteration, eight steps.
    public static int fixedSqrt(int i) {
        // Starts from (x + 1) / 2 in fixed point, and each step averages the guess with x divided
        // by it. At 10 bits, 4096 (4.0) goes 2560, then 2099, and on toward 2048.
        int i2 = (i + fixedOne) >> 1;
        for (int i3 = 0; i3 < 8; i3++) {
            i2 = (i2 + fixedDiv(i, i2)) >> 1;
        }
        return i2;
    }

    private static int fixedAsin(int x) {
        // Approximates asin(x) as pi/2 minus sqrt(1 - x) times a cubic in x built from fixedCoefA
        // to fixedCoefD. It works on |x| and puts the sign back at the end, so the input must lie
        // between -1 and 1 in fixed point.
        int negative = 0;
        if (x < 0) {
            negative = 1;
            x = -x;
        }
        int root = fixedSqrt(fixedOne - x);
        int partial = fixedMul(fixedCoefA, x);
        int partial2 = fixedMul(partial + fixedCoefB, x) - fixedCoefC;
        int halfPi = fixedPi / 2;
        int angle = halfPi - fixedMul(root, fixedMul(partial2, x) + fixedCoefD);
        if (negative != 0) {
            return -angle;
        }
        return angle;
    }

    /**
     * fixedRadToDeg is toFixed(180) / fixedPi at the shift initFixed last set.
     */
    private static int fixedToDegrees(int i) {
        return fixedMul(i, fixedRadToDeg);
    }

    public static int angleBetween(int i, int i2, int i3, int i4) {
        // Works on the delta (i - i3, i2 - i4). Deltas along an axis return 0, 90, 180 or 270
        // directly. Otherwise both parts are nonzero, so each share of |dx| + |dy| scaled to 20
        // lies in 0 to 19 and stays within the table; the quadrant picks the base angle and which
        // share is the row. For dx -10 and dy 10, the shares are 10 and 10, giving entry 210,
        // about 45 degrees.
        int i5 = 1;
        int i6 = 1;
        int i7 = i - i3;
        int i8 = i2 - i4;
        if (i7 == 0) {
            return i8 >= 0 ? 0 : 180;
        }
        if (i8 == 0) {
            return i7 >= 0 ? 270 : 90;
        }
        if (i8 < 0) {
            i6 = 0;
        }
        if (i7 < 0) {
            i5 = 0;
        }
        int abs = Math.abs(i7);
        int abs2 = Math.abs(i8);
        int i9 = abs + abs2;
        int i10 = (abs * 20) / i9;
        int i11 = (abs2 * 20) / i9;
        if (i5 == 0 && i6 != 0) {
            return atanTable[(i10 * 20) + i11];
        }
        if (i5 == 0) {
            return 90 + atanTable[(i11 * 20) + i10];
        }
        if (i6 == 0) {
            return 180 + atanTable[(i10 * 20) + i11];
        }
        return 270 + atanTable[(i11 * 20) + i10];
    }

    private void assignPlaces() {
        // Finds, from last frame's ranks, the car one place ahead of the player. This runs before
        // the recount so that an overtake can be detected afterwards.
        int i = -1;
        int i2 = 0;
        while (true) {
            if (i2 >= cars.length) {
                break;
            }
            if (cars[i2].position == playerCar.position - 1) {
                i = i2;
                break;
            }
            i2++;
        }
        // Ranks are frozen once the finish has begun.
        if (raceState == 3) {
            return;
        }
        // A car's position is 1 plus the number of cars ahead of it: more laps first, then a
        // higher trackIndex, then a smaller distToNext. Tied cars share a position. The result
        // goes to each car's position field.
        for (int i3 = 0; i3 < cars.length; i3++) {
            RacingCar racingCar = cars[i3];
            racingCar.position = 1;
            for (int i4 = 0; i4 < cars.length; i4++) {
                if (i3 != i4) {
                    RacingCar racingCar2 = cars[i4];
                    if (racingCar2.lapCount > racingCar.lapCount || (racingCar2.lapCount == racingCar.lapCount && (racingCar2.trackIndex > racingCar.trackIndex || (racingCar2.trackIndex == racingCar.trackIndex && racingCar2.distToNext < racingCar.distToNext)))) {
                        racingCar.position++;
                    }
                }
            }
        }
        // That car now ranks behind the player, so the player has overtaken it and earns 4 boost
        // points. For example, last frame the player was 3rd and the rival 2nd, and now the rival
        // is 3rd and the player 2nd.
        if (i != -1 && cars[i].position > playerCar.position) {
            advanceBoost(4);
        }
    }

    /**
     * Looks for the car one race position ahead of the player. It must be
     * on the same or the next track index and within one carWidth sideways. Returns the distance
     * to that car if it is at most 49152, otherwise -1.
     */
    private int findDraftTarget() {
        for (int i = 0; i < cars.length; i++) {
            RacingCar racingCar = cars[i];
            if (racingCar != playerCar && racingCar.position == playerCar.position - 1 && (racingCar.trackIndex == playerCar.trackIndex
                    || racingCar.trackIndex == RacingCar.nextIndex(playerCar.trackIndex))
                    && Math.abs(racingCar.lateralOffset - playerCar.lateralOffset) <= playerCar.carWidth) {
                int carDistance = carDistance(playerCar, racingCar);
                if (carDistance <= 49152) {
                    return carDistance;
                }
            }
        }
        return -1;
    }

    public static String formatTime(int i, boolean z) {
        // Takes frames, not milliseconds: 90 frames at 15 per second become 6000 ms, shown as
        // 0:06.00 with minutes or 06.00 without. Zero or a negative count shows the placeholder.
        if (i <= 0) {
            return "-:--.--";
        }
        return formatTimeFull((i * 1000) / 15, z, false);
    }

    private void updateProgress() {
        RacingCar racingCar;
        if (raceState != 0) {
            return;
        }
        // The leader among cars[0] to cars[2] stamps its frameCount when its bar marker is exactly
        // at y 90 or 68. When the player's marker reaches the same y, the gap is stored and split
        // checks pause for 30 frames.
        if (splitCooldown <= 0) {
            int i = 0;
            while (true) {
                if (i >= 3) {
                    break;
                }
                racingCar = cars[i];
                if (racingCar.position != 1) {
                    i++;
                } else {
                    int leaderRow = computeRowY(racingCar);
                    if (leaderRow == 46 + 22) {
                        timeSplits[1] = racingCar.frameCount;
                    } else if (leaderRow == 46 + 44) {
                        timeSplits[0] = racingCar.frameCount;
                    }
                    break;
                }
            }
            int playerRow = computeRowY(playerCar);
            if (playerRow == 46 + 22) {
                timeSplits[2] = playerCar.frameCount - timeSplits[1];
                splitCooldown = 30;
            } else if (playerRow == 46 + 44) {
                timeSplits[2] = playerCar.frameCount - timeSplits[0];
                splitCooldown = 30;
            }
            if (timeSplits[2] == 0) {
                timeSplits[2] = -playerCar.frameCount;
            }
        } else {
            splitCooldown--;
        }
        // Speed statistics for the results: the top speed, plus a sum and sample count for an
        // average.
        if (currentSpeed > topSpeed) {
            topSpeed = currentSpeed;
        }
        totalSpeedSum += currentSpeed;
        speedSamples++;
        // Right after resetRace lastTrackIndex is -1, so the first frame only records a baseline.
        // Within a segment the step is the drop in distToNext, and across a boundary each segment
        // counts as 32768 long. For example, 1000 left in the old segment and 30000 left in the
        // new one gives 1000 + 2768 = 3768.
        if (lastTrackIndex != -1) {
            int step = 0;
            if (playerCar.trackIndex == lastTrackIndex) {
                step = lastDistToNext - playerCar.distToNext;
            } else {
                step = lastDistToNext + (32768 - playerCar.distToNext);
            }
            int travelledBefore = distanceTravelled;
            distanceTravelled += step;
            // One point each time the total crosses a multiple of 245760, but only while not
            // boosting and below level 2; going from 245000 to 246000 crosses the first one.
            if (!playerCar.boosting && boostLevel < 2 && (travelledBefore / 245760) + 1 <= distanceTravelled / 245760) {
                advanceBoost(1);
            }
            // While drifting, 2 points per 61440 travelled. When a drift ends, its length replaces
            // bestDriftDistance if longer, then resets.
            if (playerCar.drifting) {
                int driftBefore = driftDistance;
                driftDistance += step;
                if (!playerCar.boosting && boostLevel < 2 && (driftBefore / 61440) + 1 <= driftDistance / 61440) {
                    advanceBoost(2);
                }
            } else if (lastDrifting) {
                if (driftDistance > bestDriftDistance) {
                    bestDriftDistance = driftDistance;
                }
                driftDistance = 0;
            }
        }
        lastDistToNext = playerCar.distToNext;
        lastTrackIndex = playerCar.trackIndex;
        lastDrifting = playerCar.drifting;
        if (totalLaps <= 0) {
            return;
        }
        // Single-run tracks finish two points before the end, and a trackIndex below 0 starts the
        // finish flash instead; flag 16 tracks finish once lapCount passes totalLaps.
        if ((Config.trackFlags[currentTrack] & 16) == 0) {
            if (playerCar.trackIndex >= trackLength - 2) {
                checkFinish();
            } else if (playerCar.trackIndex < 0) {
                setFinished(0);
            }
        } else if (playerCar.lapCount >= totalLaps + 1) {
            checkFinish();
        }
    }

    /**
     * In mode 0, a non-first finish sets raceLost. A first-place finish, outside demo, unlocks
     * nextTracks[currentTrack] once and caps GameMenu.trackProgress at the last levelTracks index.
     */
    private void checkFinish() {
        if (gameMode == 0) {
            if (playerCar.position != 1) {
                startFinish(true);
                return;
            }
            startFinish(false);
            if (!GameSession.isDemo()) {
                int i = Config.nextTracks[currentTrack];
                if (GameMenu.isLocked(i)) {
                    GameMenu.setLocked(i, false);
                    GameMenu.trackProgress = GameMenu.trackProgress + 1 > Config.levelTracks.length - 1 ? Config.levelTracks.length - 1 : GameMenu.trackProgress + 1;
                    return;
                }
                return;
            }
            return;
        }
        // Outside mode 0, only level 5 can be lost, by finishing below first place; every other
        // level ends as a win.
        if (currentLevel == 5) {
            startFinish(playerCar.position > 1);
        } else {
            startFinish(false);
        }
    }

    private void startFinish(boolean lost) {
        raceState = 3;
        showResults = true;
        raceLost = lost;
        // 45 ticks give 3 seconds at 15 frames per second before update opens the results menu.
        countdownTicks = 3 * 15;
        finishPosition = playerCar.position;
        // The best lap starts from lapTimes[0] and takes any later entry that is both smaller and
        // positive.
        bestLapTime = playerCar.lapTimes[0];
        for (int i = 1; i < playerCar.lapTimes.length; i++) {
            if (bestLapTime > playerCar.lapTimes[i] && playerCar.lapTimes[i] > 0) {
                bestLapTime = playerCar.lapTimes[i];
            }
        }
        finishFrames = playerCar.frameCount;
        if (lost) {
            Config.playSound(3, 7);
        } else {
            Config.playSound(3, 6);
        }
    }

    public final void resetRace() {
        shakeTimer = 0;
        // Boost, distance and drift progress are static, so they must be cleared here for each new
        // race.
        boostLevel = 0;
        lastDistToNext = 0;
        lastTrackIndex = -1;
        lastDrifting = false;
        distanceTravelled = 0;
        driftDistance = 0;
        bestDriftDistance = 0;
        boostCounter = 0;
        autoAccelerate = true;
        speedTarget = 0;
        placeIndex = 0;
        lastBarY = 46 + 66;
        pendingCount = 0;
        playerCar.reset();
        for (int i = 0; i < cars.length; i++) {
            cars[i].reset();
        }
        // Labels only appear below tick 15, so the first 52 frames show the scene alone unless
        // tick 14 or key 16 cuts the intro.
        countdownTicks = 67;
        countdownActive = true;
        showCountdown = true;
        showResults = false;
        raceState = 1;
        topSpeed = 0;
        totalSpeedSum = 0;
        speedSamples = 0;
        currentSpeed = 0;
        speedBase = 0;
        if (raceState == 2) {
            playerCar.placeOnTrack(trackLength - 15, 0);
            playerCar.resetSpeed();
        } else if (currentLevel == 3 || currentLevel == 5) {
            // Levels 3 and 5 have rivals in cars[1] and cars[2]. On flag 16 tracks the player
            // starts at trackLength - 4, cars[1] at trackLength - 2 with offset -15, and cars[2]
            // at trackLength - 3. When cupIndex equals GameMenu.offsets[0], cars[2] takes
            // trackLength - 4 and the player moves to trackLength - 3.
            if ((Config.trackFlags[currentTrack] & 16) != 0) {
                playerCar.placeOnTrack((trackLength - 2) - 2, 15);
                for (int i2 = 0; i2 < 2; i2++) {
                    RacingCar racingCar = cars[i2 + 1];
                    if (i2 > 0 && cupIndex == GameMenu.offsets[0]) {
                        racingCar.placeOnTrack((trackLength - 2) - 2, 15);
                        playerCar.placeOnTrack((trackLength - 2) - 1, 15);
                    } else if ((i2 & 1) == 0) {
                        racingCar.placeOnTrack((trackLength - 2) - 0, -15);
                    } else {
                        racingCar.placeOnTrack((trackLength - 2) - 1, 15);
                    }
                }
            } else {
                // On single-run tracks the rivals start not ready at point 1 with offsets -15 and
                // 15, and the player starts behind them at point 0; all of them begin with
                // lapCount 1.
                for (int i3 = 0; i3 < 2; i3++) {
                    RacingCar racingCar2 = cars[i3 + 1];
                    racingCar2.ready = false;
                    racingCar2.lapCount = 1;
                    if ((i3 & 1) == 0) {
                        racingCar2.placeOnTrack(1, -15);
                    } else {
                        racingCar2.placeOnTrack(1, 15);
                    }
                }
                playerCar.lapCount = 1;
                playerCar.placeOnTrack(0, 0);
            }
        } else if ((Config.trackFlags[currentTrack] & 16) != 0) {
            playerCar.placeOnTrack(trackLength - 2, 0);
        } else {
            playerCar.lapCount = 1;
            playerCar.placeOnTrack(0, 0);
        }
        // One update right after placement ranks the cars and sets screen positions before the
        // first render.
        GameCanvas.clearKeys();
        update();
    }

    public final void release() {
        // Returns the object to the unloaded state, and the -1 ids make the next loadTrack rebuild
        // everything. Record streams are closed with errors ignored. trackScene.dispose runs at
        // the end, so trackScene must already exist.
        loadedTrackId = -1;
        loadedLevel = -1;
        trackX = null;
        trackY = null;
        trackHeights = null;
        trackWidths = null;
        trackFlags = null;
        dustSprite = null;
        smokeSprite = null;
        if (recordInput != null) {
            try {
                recordInput.close();
            } catch (Exception unused) {
            }
            recordInput = null;
        }
        if (recordOutput != null) {
            try {
                recordOutput.close();
            } catch (Exception unused2) {
            }
            recordOutput = null;
        }
        for (int i = 0; i < cars.length; i++) {
            cars[i] = null;
        }
        playerCar = null;
        cars = new RacingCar[0];
        pendingItems = null;
        pendingCount = 0;
        textures = null;
        textureWidths = null;
        textureHeights = null;
        textureWidthBits = null;
        textureHeightBits = null;
        background = null;
        rowCarCounts = null;
        rowCars = null;
        pendingItems = null;
        unlockedFlags = null;
        trackScene.dispose();
        System.gc();
    }

    private static String formatTimeFull(int i, boolean z, boolean z2) {
        // Input is milliseconds, cut to hundredths. For 75430 ms that is 7543 hundredths, 75 s and
        // 43 hundredths, or 1 minute and 15 s: 1:15.43 with z and 15.43 without, as minutes are
        // not folded back into seconds. z2 adds an hours field only when there is at least one
        // hour.
        int i2 = (i / 10) / 100;
        int i3 = (i / 10) - (i2 * 100);
        int i4 = i2 / 60;
        int i5 = i2 - (i4 * 60);
        StringBuffer stringBuffer = new StringBuffer();
        if (z2) {
            int i6 = i4 / 60;
            if (i6 > 0) {
                i4 -= i6 * 60;
                stringBuffer.append(i6);
                stringBuffer.append(':');
            }
        }
        if (z) {
            stringBuffer.append(i4);
            stringBuffer.append(':');
        }
        if (i5 < 10) {
            stringBuffer.append(0);
        }
        stringBuffer.append(i5);
        stringBuffer.append('.');
        if (i3 < 10) {
            stringBuffer.append(0);
        }
        stringBuffer.append(i3);
        return stringBuffer.toString();
    }

    private void addCar(RacingCar racingCar) {
        // Grows the array by one and appends, keeping insertion order so the player stays at index
        // 0.
        RacingCar[] racingCarArr = new RacingCar[cars.length + 1];
        System.arraycopy(cars, 0, racingCarArr, 0, cars.length);
        racingCarArr[cars.length] = racingCar;
        cars = racingCarArr;
    }

    private static int randomLane() {
        return GameCanvas.randomIndex(2) + 1;
    }

    /**
     * locked is indexed by levelTracks position and needs at least levelTracks.length entries. If the
     * drawn slot is taken, the top slot of the range is used when free; otherwise the range
     * shrinks by one. If every slot is set, the last draw wins.
     */
    public static int pickUnlocked(boolean[] locked) {
        int randomIndex = -1;
        for (int length = Config.levelTracks.length; length > 0; length--) {
            randomIndex = GameCanvas.randomIndex(length);
            if (!locked[randomIndex]) {
                break;
            }
            if (!locked[length - 1]) {
                randomIndex = length - 1;
                break;
            }
        }
        return Config.levelTracks[randomIndex];
    }

    private static int carDistance(RacingCar racingCar, RacingCar racingCar2) {
        // Each squared delta is taken as d * (d >> 10), about d squared over 1024, to keep it
        // small. fixedSqrt at the 10 bits set by the constructor then returns roughly the plain
        // distance. For example, deltas 3072 and 4096 give 9216 + 16384 = 25600, whose root is
        // 5120.
        int i = racingCar.posX - racingCar2.posX;
        int i2 = racingCar.posY - racingCar2.posY;
        return fixedSqrt((i * (i >> 10)) + (i2 * (i2 >> 10)));
    }

    public final void addItem(Sprite sprite) {
        // Sprites beyond the 20th are ignored without notice.
        if (pendingCount < 20) {
            pendingItems[pendingCount++] = sprite;
        }
    }

    private void removeItem(int i) {
        // Shifts every later item down one slot so the list stays packed; slot 19 has no
        // successor, so it is cleared instead.
        pendingItems[i] = null;
        for (int i2 = i; i2 < pendingCount; i2++) {
            if (i2 == 19) {
                pendingItems[i2] = null;
            } else {
                pendingItems[i2] = pendingItems[i2 + 1];
            }
        }
        pendingCount--;
    }

    public final void insertCar(RacingCar racingCar, int row) {
        // Keeps the row sorted with larger scale first, and a new car goes after any existing cars
        // of equal scale. For example, scales 8 and 5 with 6 inserted give 8, 6, 5.
        byte count = rowCarCounts[row];
        for (int i = 0; i < count; i++) {
            if (racingCar.scale > rowCars[row][i].scale) {
                System.arraycopy(rowCars[row], i, rowCars[row], i + 1, count - i);
                rowCars[row][i] = racingCar;
                rowCarCounts[row]++;
                return;
            }
        }
        rowCars[row][rowCarCounts[row]++] = racingCar;
    }

    public final void updateSpeed() {
        int i;
        // speedTarget is speed times segmentData[placeIndex]. Above targetSpeed plus 5 percent,
        // placeIndex steps up one entry; otherwise it steps down when the lower entry still keeps
        // the product under targetSpeed. With targetSpeed 1000, a product of 1060 exceeds 1050 and
        // steps up.
        speedTarget = playerCar.speed * playerCar.segmentData[placeIndex];
        if (speedTarget > targetSpeed + (targetSpeed / 20)) {
            if (placeIndex < playerCar.segmentData.length - 1) {
                placeIndex++;
                speedTarget = playerCar.speed * playerCar.segmentData[placeIndex];
            }
        } else if (placeIndex >= 1 && (i = playerCar.speed * playerCar.segmentData[placeIndex - 1]) < targetSpeed) {
            speedTarget = i;
            placeIndex--;
        }
        // During the countdown or auto acceleration, the computed value is replaced by
        // targetSpeed, or by 90 plus randomIndex(5) percent of it when the product already equals
        // targetSpeed. Auto acceleration ends once a moving player's product reaches 80 percent of
        // targetSpeed.
        if (countdownActive || autoAccelerate) {
            if (playerCar.speed > 0) {
                playerCar.eventFlags |= 4096;
                if (speedTarget >= (targetSpeed * 80) / 100) {
                    autoAccelerate = false;
                }
            }
            if (speedTarget == targetSpeed) {
                speedTarget = (targetSpeed * (90 + GameCanvas.randomIndex(5))) / 100;
            } else {
                speedTarget = targetSpeed;
            }
        }
    }

    public final void removeDoneItems() {
        // Walks backwards so that removeItem's shift only moves items already visited. Each sprite
        // is updated, then dropped once it is both finished and removable.
        for (int i = pendingCount - 1; i >= 0; i--) {
            Sprite sprite = pendingItems[i];
            sprite.update();
            if (sprite.finished && sprite.removable) {
                removeItem(i);
            }
        }
    }

    public static Sprite loadSprite(String str, int i) {
        // With a nonzero mode, every frame is loaded up front; any exception returns null, which
        // callers must check for.
        try {
            Sprite sprite = new Sprite(str, i);
            if (i != 0) {
                for (int i2 = 0; i2 < sprite.frames.length; i2++) {
                    sprite.frames[i2].load();
                }
            }
            return sprite;
        } catch (Exception unused) {
            return null;
        }
    }

    public final void setFinished(int i) {
        // Starts the finish flash. renderFinish counts finishTimer down from 20 once per draw and
        // returns raceState to 0 once it passes -20, which takes 41 draws.
        raceState = 4;
        finishTimer = 20;
        finishPlace = i;
    }

    private void renderFinish(Graphics graphics) {
        int abs = Math.abs(finishTimer * 10);
        // Fills with whatever colour the graphics object currently has, and the countdown advances
        // per render rather than per update.
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        finishTimer--;
        if (finishTimer == 0) {
            return;
        }
        if (finishTimer < -20) {
            raceState = 0;
        }
    }

    static {
        int[] rankOffsets = {1, 16, 31, 46};
        int[] panelColors = {0, 6446429, 7696496, 4012602};
        int[] greyShades = {1775640, 3748916, 6446429};
        int[] redShades = {11469571, 12850196, 16724787};
        int[] greenShades = {3773192, 4434698, 7733033};
        countdownLabels = new String[]{"3", "2", "1", "GO"};
        fixedShift = 0;
        fixedMask = 0;
        // The coefficient series are written at 16 fraction bits. initFixed fills the scaled
        // copies and runs here with 13 bits, until a RaceScreen constructor switches to 10.
        sinCoefs = new int[]{43690, 26214, 18724, 14563, 11916, 10036, 9698};
        sinCoefsScaled = new int[sinCoefs.length];
        atanCoefs = new int[]{10922, -182, 4};
        atanCoefsScaled = new int[atanCoefs.length];
        fixedScale = 1;
        for (int i = 0; i < 4; i++) {
            fixedScale *= 10;
        }
        initFixed(13);
    }
}
