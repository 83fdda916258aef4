import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RaceCanvas extends Screen implements GameData {

    Vehicle[] objects = new Vehicle[200];
    int objectCount;
    private byte[] segmentCounts;
    private Vehicle[][] segmentObjects;
    Racer player;
    private int speed;
    boolean controlsLocked;
    Racer[] racers = new Racer[0];
    Racer[] rankedRacers;
    TrackObject[] gateObjects;
    private TrackObject[][] sideObjects;
    private int cameraX;
    private int cameraHeight;
    private int cameraZ;
    private int targetCameraHeight;
    private int cameraAngle;
    int lapStart;
    private int cameraHeightOffset;
    int cameraOffset;
    private int shakeX;
    int shakeY;
    private int bannerTimer;
    boolean introActive;
    private boolean bannerVisible;
    int raceState;
    int trackLength;
    int[][] trackPoints;
    short[] trackHeights;
    private short[] roadHeightsBase;
    short[] trackWidths;
    private byte[] trackFlags;
    private Sprite[] effects;
    private int effectCount;
    int levelIndex;
    boolean unlockedNewTrack;
    int gameMode;
    private int currentRaceMode;
    int lapCount = 2;
    private boolean raceLost;
    private boolean[] eventFlags;
    int carIndex;
    private int maxRpm;
    private int targetRpm;
    private int rpm;
    private int overtakeCount;
    private boolean revving;
    private int gear;
    int rampStart = -1;
    int rampEnd = -1;
    int rampMiddle = -1;
    private int rampSlope = 2;
    private Game roadTile;
    private Game roadTileAlt;
    private Game roadEdge;
    int paletteIndex;
    int transitionFlags;
    private int[] phaseScrollRates = new int[6];
    private int[] phaseLengths = new int[6];
    boolean[] phaseActive = new boolean[6];
    private int phaseStartSegment;
    private int phaseSegment;
    private byte[][] textures;
    private int[][] texturePalettes;
    private int[] shadedPalette;
    private int[] textureWidthBits;
    private int[] textureHeightBits;
    private int[] textureWidths;
    private int[] textureHeights;
    private static int[] pixelBuffer;
    private static int[] scaleBuffer;
    Sprite hornSprite;
    Sprite siren;
    private Sprite countdownSprite;
    Sprite warning;
    private Game finishMenu;
    private Game smokeImage;
    private Game retryMenu;
    private Game exitMenu;
    private byte[] decodedPixels;
    private int[] decodedPalette;
    private int decodedWidth;
    private int decodedHeight;
    private byte[] objectTypes;
    private byte[][] objectParams;
    private Sprite[] objectSprites;
    private int[][] segmentObjectMasks;
    private TrackObject[][] segmentTrackObjects;
    private Sprite[] racerSprites;
    private int bannerWidth;
    private int bannerHeight;
    private int bannerWorldHeight;
    private int bannerScreenHeight;
    private int bannerTop;
    private int bannerLeftWorld;
    private int bannerRightWorld;
    private int bannerLeft;
    private int bannerRight;
    private int bannerClipLeft;
    private int bannerClipRight;
    private int bannerClipWidth;
    private int bannerClipTop;
    private int bannerClipBottom;
    private int bannerClipHeight;
    private int[] bannerPixels;
    int frameCount;
    static RaceCanvas instance;
    private String[] positionLabels = {
        "1", "1", "2", "3", "4", "5", "6"
    };
    private static int countdownTicks;
    private static int countdownMax = 5;
    private String lapText;
    String lastLapTime;
    String bestLapTime;
    private FontRenderer bigFont;
    private FontRenderer smallFont;
    private FontRenderer timeFont;
    private Game gearPanel;
    private Game hudBackground;
    private Game throttlePanel;
    private Game[] steerIcons;
    private Game speedUnit;
    private Game speedBarLeft;
    private Game speedBarFill;
    private Game[] brakeIcons;
    private Game[] startIcons;
    private Game[] bonusDigits;
    private Game[] rankIcons;
    private Game[] nitroIcons;
    private Game[] crashIcons;
    private Game[] rampIcons;
    public static int loadStage;
    public long lastLapStamp;
    public long bestLapStamp;
    private int raceTimer;
    private int snowCount;
    private int snowDelta;
    private int[] snowX = new int[100];
    private int[] snowY = new int[100];
    private int[] snowDrift = new int[100];
    private byte[] snowSize = new byte[100];
    private boolean snowInitialized;
    public int finishPosition;
    public int score;
    public int rankIndex;
    public int timeBonus;
    public int bonusLevel;
    private int nitroCharge;
    public int nitroLevel;
    public long raceStartTime;
    public long boostTime;
    public long raceElapsed;
    public long brakeTime;
    public long turboTime;
    public long brakeElapsed;
    public long nitroTime;
    private long crashTime;
    private int startIconX;
    private int boostIconX;
    private int brakeIconX;
    private int turboIconX;
    private int nitroIconX;
    private int crashIconX;
    private int collisionCount;
    private int racerCollisions;
    public int bonusCount;
    private int leadFrames;

    public RaceCanvas() {
        pixelBuffer = new int[76800];
        scaleBuffer = new int[38400];
        Game.pixelBuffer = pixelBuffer;
        Game.scaleBuffer = scaleBuffer;
        Trig.sinTable = new short[360];
        // integrates a quarter sine wave step by step
        int velocity = 1024 * 57;
        int position = 0;
        for (int angle = 0; angle <= 90; angle++) {
            int value = position / 57;
            Trig.sinTable[angle] = (short) value;
            velocity -= value;
            position += velocity / 57;
        }
        // Fills 91..180 by mirroring the first quadrant, since sin(90 + a) equals sin(90 - a).
        for (int angle = 1; angle <= 90; angle++) {
            Trig.sinTable[angle + 90] = Trig.sinTable[90 - angle];
        }
        // Fills 181..359 as the negation of 1..179. Index 180 keeps the mirrored value of index 0.
        for (int angle = 1; angle < 180; angle++) {
            Trig.sinTable[angle + 180] = (short) (-Trig.sinTable[angle]);
        }
        Trig.initTables(10);
        // A 20 by 20 arctangent lookup. The entry at row r and column c holds the angle in whole
        // degrees whose tangent is (r + 1) / (c + 1), so row 19, column 0 is the steepest slope.
        Trig.atanTable = new byte[400];
        int entry = 0;
        for (int row = 0; row < 20; row++) {
            for (int column = 0; column < 20; column++) {
                // The ratio is in 10-bit fixed point. For example, row 1 and column 3 give (2 <<
                // 10) / 4 = 512, that is 0.5.
                int ratio = (row + 1 << 10) / (column + 1);
                // Converts the tangent to a sine with t / sqrt(1 + t*t), so the arcsine polynomial
                // below can be used.
                int sine = Trig.div(ratio, Trig.sqrt(Trig.ONE + Trig.mul(ratio, ratio)));
                boolean negative = false;
                if (sine < 0) {
                    negative = true;
                    sine = -sine;
                }
                int root = Trig.sqrt(Trig.ONE - sine);
                // Polynomial arcsine approximation: asin(s) = pi/2 - sqrt(1 - s) * poly(s). It is
                // only evaluated for non-negative s, and the sign is restored afterwards.
                int polynomial = Trig.mul(Trig.mul(Trig.mul(Trig.ASIN_C3, sine) + Trig.ASIN_C2, sine) - Trig.ASIN_C1,
                        sine) + Trig.ASIN_C0;
                int angle = Trig.PI / 2 - Trig.mul(root, polynomial);
                if (negative) {
                    angle = -angle;
                }
                // Converts radians to degrees and drops the 10 fractional bits. The result must
                // fit in a byte, which holds because the angles stay below 90.
                Trig.atanTable[entry] = (byte) (Trig.mul(angle, Trig.RAD_TO_DEG) + 5 >> 10);
                entry++;
            }
        }
        // Static back references let Vehicle code and other screens reach the single active race.
        instance = this;
        Vehicle.race = this;
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(GameData.SKY_COLORS[levelIndex]);
        graphics.fillRect(0, 0, 240, 80);
        graphics.setColor(GameData.GROUND_COLORS[levelIndex]);
        graphics.fillRect(0, 80, 240, 240);
        Game.debugStage = "4";
        Game.debugStage = "5";
        drawBackdrop(graphics);
        Game.debugStage = "6";
        int lastSegment = lapStart + 20 - 2;
        int cos = Trig.cos(cameraAngle);
        int sin = Trig.sin(cameraAngle);
        int prevLeft = 0;
        int prevRight = 0;
        int prevY = 0;
        int prevDepth = 0;
        int prevGroundY = 0;
        // segments are drawn back to front
        for (int index = lastSegment; index >= lapStart; index--) {
            int segment = index;
            // Wraps indices past the end of the loop. Only trackPoints.length - 1 segments are
            // used here. The final point is treated as the closing point of the circuit.
            if (index >= trackPoints.length - 1) {
                segment -= trackPoints.length - 1;
            }
            int dx = trackPoints[segment][0] - cameraX;
            int dz = cameraZ - trackPoints[segment][1];
            // Heights are stored in whole units and shifted into the 10-bit fixed-point space of
            // the camera.
            int dy = cameraHeight - (trackHeights[segment] << 10);
            // The ground plane sits at a fixed height of 10 units (10240 in fixed point), whatever
            // the road height is.
            int groundDy = cameraHeight - 10240;
            // Rotates the offset into camera space by cameraAngle. The results are back in 10-bit
            // fixed point after the shift.
            int viewX = dx * cos - dz * sin >> 10;
            int depth;
            // Depth is clamped to at least 1.0 (1024), so points at or behind the camera never
            // divide by zero or flip sign in the projection below.
            if ((depth = dx * sin + dz * cos >> 10) < 1024) {
                depth = 1024;
            }
            // Half the road width on each side of the centreline, converted to fixed point.
            int leftX = viewX - (trackWidths[segment] << 10 >> 1);
            int rightX = viewX + (trackWidths[segment] << 10 >> 1);
            // Perspective projection with focal factor 180. The screen centre is x = 120 and the
            // horizon line is y = 230. For example, viewX 10240 at depth 10240 lands at 120 + 180
            // = 300, which is off the right edge.
            int left = leftX * 180 / depth + 120 + shakeX;
            int right = rightX * 180 / depth + 120 + shakeX;
            int y = dy * 180 / depth + 230 + shakeY;
            int leftMask = segmentMask(segment, 0);
            int rightMask = segmentMask(segment, 1);
            int groundY = groundDy * 180 / depth + 230 + shakeY;
            // On the first iteration there is no farther segment yet, so the prev* values are
            // unset. Every paint step that joins two segments is skipped for it.
            if (index != lastSegment && left < 240 && right >= 0 && (trackFlags[segment] & 4) == 0
                    && !hasFlag(leftMask, 14)) {
                int fog;
                graphics.setColor(shade(GameData.GROUND_COLORS[paletteIndex],
                        (fog = Math.min(640 - (depth >> 10), 640)) + 150 > 640 ? 640 : fog + 150, 640));
                graphics.fillRect(0, prevGroundY, 240, groundY - prevGroundY);
            }
            if (index != lastSegment) {
                if (prevY < Screen.screenHeight && y > 0) {
                    int texture;
                    // The low 4 bits of the segment flags choose the road texture. Out-of-range or
                    // failed texture slots fall back to texture 0, so texture 0 must always load.
                    if ((texture = trackFlags[segment] & 0xf) >= textures.length || textures[texture] == null) {
                        texture = 0;
                    }
                    int textureWidth = textureWidths[texture];
                    int textureHeight = textureHeights[texture];
                    byte[] texels = textures[texture];
                    int[] palette = texturePalettes[texture];
                    int fog = Math.min(640 - (depth >> 10), 640);
                    // Re-shades the whole palette for every segment so that distant road darkens
                    // with fog. The alpha byte is forced to opaque because drawPixels takes ARGB.
                    for (int color = 0; color < palette.length; color++) {
                        shadedPalette[color] = shade(palette[color], fog, 640) | 0xff000000;
                    }
                    drawRoadSurface(graphics, shadedPalette, texels, textureWidth, textureHeight, prevLeft, prevRight,
                            left, right, prevY, y);
                    Game.debugStage = "7";
                    // Bit 13 of a side's object mask marks a tunnel on that side. A tunnel is
                    // "capped" at the segment where the previous segment has no tunnel, which
                    // draws the entrance face.
                    if (hasFlag(leftMask, 13) || hasFlag(rightMask, 13)) {
                        int previous;
                        // The previous segment of segment 0 wraps to the last usable segment,
                        // length - 2.
                        if ((previous = segment - 1) < 0) {
                            previous = trackPoints.length - 2;
                        }
                        int sides = 0;
                        int capped = 0;
                        if (hasFlag(leftMask, 13)) {
                            sides = 1;
                            if (!hasFlag(segmentMask(previous, 0), 13)) {
                                capped = 1;
                            }
                        }
                        if (hasFlag(rightMask, 13)) {
                            sides |= 2;
                            if (!hasFlag(segmentMask(previous, 1), 13)) {
                                capped = 1;
                            }
                        }
                        drawTunnel(graphics, sides, prevDepth >> 10, depth >> 10, prevY, prevRight, prevLeft, y, right,
                                left, capped);
                    }
                    Game.debugStage = "77";
                    // The wall is only drawn on a side whose edge widens toward the viewer, which
                    // is where it faces the camera.
                    for (int side = 0; side < 2; side++) {
                        try {
                            if (side == 0 && left < prevLeft || side == 1 && right > prevRight) {
                                drawWall(graphics, side, 4, 15, left, prevLeft, right, prevRight, y + 2, prevY + 2,
                                        depth, prevDepth);
                            }
                        } catch (Exception e) {
                        }
                    }
                    Game.debugStage = "8";
                    // Segment 3 always carries the start banner, in place of any other track
                    // objects placed there.
                    if (segment == 3) {
                        drawStartBanner(graphics, depth, y, rightX, leftX);
                    } else if (segmentTrackObjects != null && segment >= 0 && segment < segmentTrackObjects.length) {
                        int count = segmentTrackObjects[segment].length;
                        for (int k = 0; k < count; k++) {
                            try {
                                TrackObject object;
                                int objectX = (object = segmentTrackObjects[segment][k]).side == 0 ? left : right;
                                // Types 1 and 12 (12 only when its state is 0) draw frame 0 with
                                // both params as screen offsets. Type 16 plays an animation
                                // sequence chosen by its state and is hidden in state 2. Every
                                // other type is not drawn here.
                                if (object.type != 1 && (object.type != 12 || object.state != 0)) {
                                    if (object.type == 16 && object.state != 2) {
                                        int sequence = object.state;
                                        byte step = object.params[1];
                                        drawTrackObject(graphics, object.side, object.sprite,
                                                object.sprite.sequences[sequence][step], objectX, y, depth,
                                                object.params[0], (byte) 0);
                                    }
                                } else {
                                    drawTrackObject(graphics, object.side, object.sprite, 0, objectX, y, depth,
                                            object.params[0], object.params[1]);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                Game.debugStage = "88";
                // When the farther segment projected below the screen bottom, the near-road pass
                // above was skipped, but walls can still reach into view. They are drawn here
                // without the 2-pixel offset.
                if (prevY > Screen.screenHeight) {
                    for (int side = 0; side < 2; side++) {
                        try {
                            if (side == 0 && left < prevLeft || side == 1 && right > prevRight) {
                                drawWall(graphics, side, 4, 15, left, prevLeft, right, prevRight, y, prevY, depth,
                                        prevDepth);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                int slot;
                // Slots hold vehicles bucketed by segment relative to lapStart. update() fills
                // them, so this only reads what the last update stored.
                if ((slot = index - lapStart) < segmentCounts.length) {
                    for (int k = 0; k < segmentCounts[slot]; k++) {
                        try {
                            Vehicle vehicle;
                            // The player gets the full treatment: smoke, shadow, blinking, boost
                            // flames and the timed speed burst. Other vehicles are only scaled
                            // relative to the player's depth.
                            if ((vehicle = segmentObjects[slot][k]) == player) {
                                int spriteLeft = vehicle.screenX - (vehicle.sprite.getWidth() >> 1);
                                int spriteTop = vehicle.screenY - vehicle.sprite.getHeight();
                                if (player.smoking) {
                                    // attachPoints pairs from index 9 to 16 are offsets from the
                                    // top-left of the sprite for four smoke puffs. Indices 17 to
                                    // 20 are the exhaust points.
                                    byte[] points = player.attachPoints;
                                    smokeImage.draw(graphics, spriteLeft + points[9], spriteTop + points[10]);
                                    smokeImage.draw(graphics, spriteLeft + points[11], spriteTop + points[12]);
                                    smokeImage.draw(graphics, spriteLeft + points[13], spriteTop + points[14]);
                                    smokeImage.draw(graphics, spriteLeft + points[15], spriteTop + points[16]);
                                }
                                warning.x = vehicle.screenX - (warning.getWidth() >> 1);
                                // Sets the visibility rule for the frame. While blinking, the car
                                // shows for 2 of every 4 frames. In state 3 it shows on even timer
                                // values and always once the timer runs out. blinkTimer is
                                // decremented as a side effect of this test.
                                if ((!player.blinking || player.blinking && player.blinkTimer-- % 4 < 2)
                                        && (player.state != 3 || player.state == 3
                                        && (player.stateTimer > 5 && player.stateTimer % 2 == 0
                                        || player.stateTimer < 4 && player.stateTimer > 0
                                        && player.stateTimer % 2 == 0 || player.stateTimer <= 0))) {
                                    if (player.blinkTimer < 0) {
                                        player.blinking = false;
                                    }
                                    if (!player.airborne) {
                                        warning.y = vehicle.screenY + GameData.CAR_SHADOW_OFFSETS[carIndex];
                                        warning.draw(graphics, shakeX, shakeY);
                                    } else {
                                        // In the air the shadow (the warning sprite) stays
                                        // projected at ground level, so it sits lower than the car
                                        // by the projected lift.
                                        int lift = (player.posY - player.groundHeight) * 180 / player.depth;
                                        warning.y = vehicle.screenY + GameData.CAR_SHADOW_OFFSETS[carIndex] + lift;
                                        warning.draw(graphics, shakeX, shakeY);
                                    }
                                    vehicle.draw(graphics, shakeX, shakeY);
                                    if (player.boosting) {
                                        // Speed lines are one-shot. Each flagged line is drawn
                                        // once and then cleared, so the Player code must set it
                                        // again on each frame.
                                        for (int line = 0; line < 20; line++) {
                                            if (player.speedLines[line][0] == 1) {
                                                graphics.setColor(16777215);
                                                graphics.drawLine(player.speedLines[line][1],
                                                        player.speedLines[line][2], player.speedLines[line][3],
                                                        player.speedLines[line][4]);
                                                player.speedLines[line][0] = 0;
                                            }
                                        }
                                    }
                                }
                                if (((Player) vehicle).boosting) {
                                    if (!hornSprite.finished) {
                                        hornSprite.x = spriteLeft + player.attachPoints[17]
                                                - (hornSprite.getWidth() >> 1);
                                        hornSprite.y = spriteTop + player.attachPoints[18] - 4;
                                        hornSprite.draw(graphics, shakeX, shakeY);
                                        // Car 5 has a second exhaust, at attachPoints 19 and 20.
                                        if (carIndex == 5) {
                                            hornSprite.x = spriteLeft + player.attachPoints[19]
                                                    - (hornSprite.getWidth() >> 1);
                                            hornSprite.y = spriteTop + player.attachPoints[20] - 4;
                                            hornSprite.draw(graphics, shakeX, shakeY);
                                        }
                                        // Animations only advance while the game is in state 101,
                                        // so a paused frame redraws without moving on.
                                        if (Game.state == 101) {
                                            hornSprite.nextFrame();
                                        }
                                    } else {
                                        siren.x = spriteLeft + player.attachPoints[17] - (siren.getWidth() >> 1);
                                        siren.y = spriteTop + player.attachPoints[18] - 4;
                                        siren.draw(graphics, shakeX, shakeY);
                                        if (carIndex == 5) {
                                            siren.x = spriteLeft + player.attachPoints[19] - (siren.getWidth() >> 1);
                                            siren.y = spriteTop + player.attachPoints[20] - 4;
                                            siren.draw(graphics, shakeX, shakeY);
                                        }
                                        if (Game.state == 101) {
                                            siren.nextFrame();
                                        }
                                    }
                                }
                                // State 3 counts stateTimer down during paint. At 5 it multiplies
                                // speed stats for a burst and locks the controls. At 4 it divides
                                // them back. The two steps must stay paired or the stats will
                                // drift.
                                if (player.state == 3 && player.stateTimer > 0) {
                                    player.stateTimer--;
                                    if (player.stateTimer == 5) {
                                        controlsLocked = true;
                                        player.topSpeed = player.topSpeed * 6;
                                        player.speed = player.topSpeed;
                                        player.acceleration = player.acceleration * 6;
                                        player.handling = player.handling * 12;
                                    } else if (player.stateTimer == 4) {
                                        controlsLocked = false;
                                        player.topSpeed = player.topSpeed / 6;
                                        player.speed = player.topSpeed;
                                        player.acceleration = player.acceleration / 6;
                                        player.handling = player.handling / 12;
                                    }
                                }
                            } else {
                                // Scale is in 10-bit fixed point relative to the player. A car at
                                // twice the player's depth gets 512, that is half size.
                                int scale = (player.depth << 10) / vehicle.depth;
                                vehicle.drawScaled(graphics, shakeX, shakeY, scale);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            Game.debugStage = "9";
            prevLeft = left;
            prevRight = right;
            prevY = y;
            prevDepth = depth;
            prevGroundY = groundY;
        }
        try {
            // Effects are drawn newest first. A single broken effect is skipped and does not stop
            // the others.
            for (int i = effectCount - 1; i >= 0; i--) {
                Game.debugStage = "9-" + i;
                try {
                    effects[i].draw(graphics, 0, 0);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        Game.debugStage = "10";
        if (gameMode == 1) {
            drawSnow(graphics);
            // Every 100 frames snow density moves by snowDelta. It reverses at 0 and at 100, so it
            // sweeps back and forth, capped by the 100 flake slots.
            if (frameCount % 100 == 0) {
                snowCount += snowDelta;
                if (snowCount < 0) {
                    snowCount = 0;
                    snowDelta = -snowDelta;
                } else if (snowCount > 100) {
                    snowCount = 100;
                    snowDelta = -snowDelta;
                }
            }
        }
        Game.debugStage = "11";
        try {
            gearPanel.draw(graphics, 2, 6);
            // Rank tiers by score: under 1000, under 3000, under 6000, and 6000 or more. Later,
            // finishRace stores the rank into trackRanks.
            if (score < 1000) {
                rankIndex = 0;
            } else if (score < 3000) {
                rankIndex = 1;
            } else if (score < 6000) {
                rankIndex = 2;
            } else if (score >= 6000) {
                rankIndex = 3;
            }
            int rankY = 6 + gearPanel.height + 10;
            rankIcons[rankIndex].drawAnchored(graphics,
                    2 + (gearPanel.width >> 1) - (rankIcons[rankIndex].width >> 1), rankY, 20);
            lapText = " / " + racers.length;
            char[] chars;
            // The position label is right-aligned just left of the " / N" text, using the big
            // font's width for that text. positionLabels has an extra "1" at index 0, so a
            // position of 0 still shows 1.
            smallFont.drawString(graphics, positionLabels[player.position],
                    238 - bigFont.charsWidth(chars = lapText.toCharArray(), 0, chars.length), 25, 0, 0, 240, 320, 24);
            bigFont.drawString(graphics, lapText, 238, 25, 0, 0, 240, 320, 24);
            // Shows the second ramp icon only while the player is strictly inside a ramp span.
            int inRamp = player.segment > rampStart && player.segment < rampEnd ? 1 : 0;
            rampIcons[inRamp].drawTransformed(graphics, 120, rankY + rankIcons[rankIndex].height, 33, 0);
            for (int lap = 1; lap <= lapCount; lap++) {
                long time;
                if (player.lap > lap) {
                    // Lap times count update ticks at 90 ms each. For example, 1000 ticks is 90000
                    // ms, shown as "01:30:00", where the last field is hundredths.
                    time = player.lapTimes[lap - 1] * 90L;
                } else if (player.lap == lap) {
                    time = player.lapTime * 90L;
                } else {
                    time = 0L;
                }
                long minutes = time / 60000L;
                long seconds = (time - minutes * 60000L) / 1000L;
                long hundredths = (time - minutes * 60000L - seconds * 1000L) / 10L;
                String text = minutes < 10L ? "0" + minutes : Long.toString(minutes);
                text = text + ":";
                text = seconds < 10L ? text + "0" + seconds : text + Long.toString(seconds);
                text = text + ":";
                text = hundredths < 10L ? text + "0" + hundredths : text + Long.toString(hundredths);
                timeFont.drawString(graphics, Game.getText(570360206) + lap, 238,
                        30 + ((Game.lineHeight + 2) * lap << 1), 0, 0, 240, 320, 10);
                timeFont.drawString(graphics, text, 238, 30 + (Game.lineHeight + 2) * ((lap << 1) + 1), 0, 0, 240,
                        320, 10);
                // lastLapTime takes lap 1 and bestLapTime takes whichever later lap is drawn last.
                // These are the strings other screens read.
                if (lap == 1) {
                    lastLapTime = text;
                } else {
                    bestLapTime = text;
                }
            }
            // Speed is in 10-bit fixed point. 15 units map to 200 km/h, so speed 15 << 10 shows
            // "200".
            int kmh = (player.speed >> 10) * 200 / 15;
            bigFont.drawString(graphics, Integer.toString(kmh), 238 - speedUnit.width - 30, 306, 0, 0, 240, 320, 40);
            speedUnit.drawTransformed(graphics, 238 - speedUnit.width - 30, 306, 36, 0);
            int barWidth = 120 - speedUnit.width - 8;
            // The main bar fills linearly up to 200 km/h. Above that, the overdrive strip further
            // below fills from 200 to 300.
            int filled = kmh >= 200 ? barWidth - 1 : kmh * (barWidth - 1) / 200;
            graphics.setColor(16777215);
            graphics.fillRect(121, 309, barWidth, 3);
            graphics.setColor(10356480);
            graphics.drawRect(120, 308, barWidth, 4);
            graphics.setColor(2547181);
            graphics.fillRect(121, 309, filled, 3);
            speedBarLeft.draw(graphics, 120 + barWidth + 2, 312 - speedBarLeft.height + 1);
            Game.saveClip(graphics);
            // The overdrive strip is clipped to the share above 200 km/h. For example, 250 km/h
            // shows half of speedBarFill's width. It is 0 at or below 200.
            int overdrive = Math.max(0, kmh >= 300 ? speedBarFill.width : (kmh - 200) * speedBarFill.width / 100);
            graphics.setClip(120 + barWidth + 2, 312 - speedBarLeft.height + 1, overdrive, speedBarFill.height);
            speedBarFill.draw(graphics, 120 + barWidth + 2, 312 - speedBarLeft.height + 1);
            Game.restoreClip(graphics);
            int gaugeY = 320 - hudBackground.height - 10;
            hudBackground.draw(graphics, 2, gaugeY);
            int gaugeWidth = throttlePanel.width;
            int gaugeHeight = throttlePanel.height;
            // The nitro gauge fills from the bottom in steps of 400 out of 1600, one step per
            // overtake. The extra << 8 and >> 8 only carry precision through the division.
            int charged = (nitroCharge * gaugeHeight << 8) / 1600 >> 8;
            Game.saveClip(graphics);
            graphics.setClip(2, gaugeY + gaugeHeight - charged, gaugeWidth, charged);
            throttlePanel.draw(graphics, 2, gaugeY);
            Game.restoreClip(graphics);
            Game.saveClip(graphics);
            // Nitro levels 1 and 2 reveal more of the blinking steer icon by clipping at different
            // heights inside the gauge.
            if (nitroLevel == 1) {
                graphics.setClip(2, gaugeY + 85, gaugeWidth, gaugeY + 105);
                steerIcons[frameCount % 2].draw(graphics, 2, gaugeY);
            } else if (nitroLevel == 2) {
                graphics.setClip(2, gaugeY + 65, gaugeWidth, gaugeY + 105);
                steerIcons[frameCount % 2].draw(graphics, 2, gaugeY);
            }
            drawBonusIcons(graphics);
            // In race mode 4, a 10-second countdown is shown while the two stamps differ. The two
            // stamps are equal whenever the tracked opponent is not directly ahead.
            if (Game.raceMode == 4 && raceState != 2 && bestLapStamp != lastLapStamp) {
                long remaining = 10000L - raceTimer * 90L;
                int remainingSeconds = 0;
                int remainingHundredths = 0;
                if (remaining > 0L) {
                    remainingSeconds = (int) (remaining / 1000L);
                    remainingHundredths = (int) (remaining % 1000L / 10L);
                }
                String pad = remainingHundredths < 10 ? "0" : "";
                smallFont.drawString(graphics, remainingSeconds + " " + pad + remainingHundredths, 120, 160, 0, 0,
                        240, 320, 3);
            }
            if (bannerVisible) {
                Sprite banner = countdownSprite;
                banner.x = 120;
                banner.y = 160;
                banner.x -= banner.getWidth() >> 1;
                banner.y -= banner.getHeight() >> 1;
                countdownSprite.draw(graphics, 0, 0);
                if (Game.state == 101) {
                    countdownSprite.nextFrame();
                }
            }
            // After the race ends, the red and white line grows for countdownMax frames and then
            // gives way to the result menu. Only modes 0 and 1 use the plain finish menu.
            if (raceState == 2) {
                // countdownTicks is static and is only reset to 0 by finishRace in modes 0 and 1.
                if (++countdownTicks > countdownMax) {
                    if (Game.raceMode != 0 && Game.raceMode != 1) {
                        if (raceLost) {
                            exitMenu.drawAnchored(graphics, 120, 160, 3);
                            return;
                        }
                        retryMenu.drawAnchored(graphics, 120, 160, 3);
                        return;
                    }
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 160, (240 - finishMenu.width) / 2, 4);
                    graphics.fillRect((240 + finishMenu.width) / 2, 160, (240 + finishMenu.width) / 2, 4);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 161, (240 - finishMenu.width) / 2, 2);
                    graphics.fillRect((240 + finishMenu.width) / 2, 161, (240 + finishMenu.width) / 2, 2);
                    finishMenu.drawAnchored(graphics, 120, 160, 3);
                    return;
                }
                int lineWidth = 240 * countdownTicks / countdownMax;
                graphics.setColor(16711680);
                graphics.fillRect((240 - lineWidth) / 2, 160, lineWidth, 4);
                graphics.setColor(16777215);
                graphics.fillRect((240 - lineWidth) / 2, 161, lineWidth, 2);
            }
        } catch (Exception e) {
        }
    }

    private void drawBackdrop(Graphics graphics) {
        // Bit 0 of transitionFlags marks the backdrop transition in progress. Exactly one of the
        // six phases is drawn at a time, in order.
        if ((transitionFlags & 1) == 1) {
            if (phaseActive[0]) {
                // Scroll offset is the distance travelled since the phase began, in 32-unit
                // segment steps less what remains of the current segment, times the phase's 10-bit
                // rate.
                int offset = ((player.segment - phaseSegment + 1 << 5) - (player.segmentRemaining >> 10))
                        * phaseScrollRates[0] >> 10;
                drawRoad(graphics, roadEdge, offset, offset, true);
                drawRoad(graphics, roadTile, offset, 240);
            } else if (phaseActive[1]) {
                int offset = ((player.segment - phaseSegment + 1 << 5) - (player.segmentRemaining >> 10))
                        * phaseScrollRates[1] >> 10;
                drawRoad(graphics, roadEdge, offset, offset, true);
                drawRoad(graphics, roadEdge, offset, Screen.screenHeight - offset, false);
            } else if (phaseActive[2]) {
                int offset = ((player.segment - phaseSegment + 1 << 5) - (player.segmentRemaining >> 10))
                        * phaseScrollRates[2] >> 10;
                drawRoad(graphics, roadEdge, offset, Screen.screenHeight - offset, false);
                drawRoad(graphics, roadTile, 0, offset, 240);
            } else if (phaseActive[3]) {
                int offset = ((player.segment - phaseSegment + 1 << 5) - (player.segmentRemaining >> 10))
                        * phaseScrollRates[3] >> 10;
                drawRoad(graphics, roadTileAlt, offset, offset, true);
                drawRoad(graphics, roadTile, offset, roadTile.height, 240);
            } else if (phaseActive[4]) {
                // Phase 4 uses the rate of phase 3. update() makes these two equal, so the result
                // is the same either way.
                int offset = ((player.segment - phaseSegment + 1 << 5) - (player.segmentRemaining >> 10))
                        * phaseScrollRates[3] >> 10;
                drawRoad(graphics, roadTileAlt, offset, offset, true);
                drawRoad(graphics, roadTileAlt, offset, Screen.screenHeight - offset, false);
            } else if (phaseActive[5]) {
                int offset = ((player.segment - phaseSegment + 1 << 5) - (player.segmentRemaining >> 10))
                        * phaseScrollRates[5] >> 10;
                drawRoad(graphics, roadTileAlt, offset, Screen.screenHeight - offset, false);
                drawRoadShifted(graphics, roadTile, 0, roadTile.height - offset, 240);
            }
        } else {
            drawRoad(graphics, roadTile, 0, 240);
        }
    }

    // textures one road slice between two projected track segments
    private void drawRoadSurface(Graphics graphics, int[] palette, byte[] texels, int textureWidth,
            int textureHeight, int prevLeft, int prevRight, int left, int right, int prevY, int y) {
        // The slice covers the union of the far and near edges, clipped to the screen.
        int minLeft = Math.min(prevLeft, left);
        int maxRight = Math.max(prevRight, right);
        int rows = y - prevY;
        int clipLeft = Math.max(0, minLeft);
        int clipRight = Math.min(240, maxRight);
        int width = clipRight - clipLeft;
        int clipTop = Math.max(0, prevY);
        int clipBottom = Math.min(Screen.screenHeight, y);
        int height = clipBottom - clipTop;
        // The size must stay below 76800 (240 * 320), the length of pixelBuffer. Slices of zero
        // height or zero width are skipped, so rows is never zero below.
        if (minLeft < 240 && maxRight > 0 && prevY < Screen.screenHeight && y > 0 && width > 0 && height > 0
                && width * height < 76800) {
            // Edges and texture rows step in 10-bit fixed point per screen row, from the far edge
            // to the near one.
            int leftStep = (left - prevLeft << 10) / rows;
            int rightStep = (right - prevRight << 10) / rows;
            int leftEdge = prevLeft << 10;
            int rightEdge = prevRight << 10;
            int rowStep = (textureHeight << 10) / rows;
            int textureRow = 0;
            int out = 0;
            // When the slice starts above the screen, the first -prevY rows are skipped, so
            // interpolation starts at the first visible row.
            if (prevY < 0) {
                leftEdge += leftStep * -prevY;
                rightEdge += rightStep * -prevY;
                textureRow = rowStep * -prevY;
            }
            for (int row = 0; row < height; row++) {
                int from = leftEdge >> 10;
                int to = rightEdge >> 10;
                if (from < 240 && to > 0) {
                    int visibleFrom = from > 0 ? from : 0;
                    int visibleTo = to < 240 ? to : 240;
                    int start = visibleFrom - clipLeft + out;
                    int end = visibleTo - clipLeft + out;
                    // Texel position is in 16-bit fixed point. Each row samples one texture row
                    // stretched across the projected road width.
                    int texel = (textureRow >> 10) * textureWidth << 16;
                    // The road can be wider than the screen, so the start is advanced by the
                    // off-screen part on the left and the visible pixels keep their texture
                    // position.
                    int texelStep = (to != from) ? (textureWidth << 16) / (to - from) : 0;
                    if (from < 0) {
                        texel += -from * texelStep;
                    }
                    // Pixels outside the road span inside the clip rectangle are written as 0,
                    // fully transparent, so the ground drawn earlier shows through.
                    for (int p = out; p < start; p++) {
                        pixelBuffer[p] = 0;
                    }
                    int rowEnd = out + width;
                    for (int p = end; p < rowEnd; p++) {
                        pixelBuffer[p] = 0;
                    }
                    for (int p = start; p < end; p++) {
                        pixelBuffer[p] = palette[texels[texel >> 16] & 0xff];
                        texel += texelStep;
                    }
                } else {
                    int rowEnd = out + width;
                    for (int p = out; p < rowEnd; p++) {
                        pixelBuffer[p] = 0;
                    }
                }
                out += width;
                leftEdge += leftStep;
                rightEdge += rightStep;
                textureRow += rowStep;
            }
            Trig.drawPixels(graphics, pixelBuffer, clipLeft, clipTop, width, height);
        }
    }

    private void drawTunnel(Graphics graphics, int sides, int prevDepth, int depth, int prevY, int prevRight,
            int prevLeft, int y, int right, int left, int capped) {
        // Tunnel wall height and roof inset shrink with depth. For example, depth 90 gives a
        // height of 100 pixels and an inset of 16.
        int height = 9000 / depth;
        int prevHeight = 9000 / prevDepth;
        int inset = 1440 / depth;
        int prevInset = 1440 / prevDepth;
        // Because of operator precedence this is depth << (10 - player.depth) >> 10. The fade
        // feeds into shade() as 640 - fade.
        int fade = depth << 10 - player.depth >> 10;
        graphics.setColor(shade(GameData.WALL_COLORS[paletteIndex][1], 640 - fade, 640));
        if ((sides & 1) != 0) {
            Trig.fillQuad(graphics, Math.min(left, prevLeft), y - height, Math.min(left, prevLeft), y,
                    Math.max(left, prevLeft), prevY - prevHeight, Math.max(left, prevLeft), prevY);
        }
        if ((sides & 2) != 0) {
            Trig.fillQuad(graphics, Math.min(right, prevRight), prevY - prevHeight, Math.min(right, prevRight), prevY,
                    Math.max(right, prevRight), y - height, Math.max(right, prevRight), y);
        }
        graphics.setColor(shade(GameData.WALL_COLORS[paletteIndex][2], 640 - fade, 640));
        Trig.fillTrapezoid(graphics, prevLeft + prevInset, prevRight - prevInset, prevY - prevHeight, left + inset,
                right - inset, y - height);
        graphics.setColor(shade(GameData.WALL_COLORS[paletteIndex][1], 640 - fade, 640));
        Trig.fillQuad(graphics, left, y - height + inset, left + inset, y - height, prevLeft,
                prevY - prevHeight + prevInset, prevLeft + prevInset, prevY - prevHeight);
        Trig.fillQuad(graphics, right, y - height + inset, right - inset, y - height, prevRight,
                prevY - prevHeight + prevInset, prevRight - prevInset, prevY - prevHeight);
        // The entrance face is drawn only where the tunnel begins (capped) and the segment is
        // beyond the nearest depth unit.
        if (depth > 1 && capped == 1) {
            graphics.setColor(shade(GameData.WALL_COLORS[paletteIndex][0], 640 - fade, 640));
            if ((sides & 1) != 0) {
                graphics.fillRect(0, y - height - (height >> 1), right, height >> 1);
                graphics.fillRect(0, y - height, left, height);
            }
            if ((sides & 2) != 0) {
                graphics.fillRect(left, y - height - (height >> 1), 240, height >> 1);
                graphics.fillRect(right, y - height, 240 - right, height);
            }
            Trig.fillTriangle(graphics, left, y - height + inset, left + inset, y - height, left, y - height);
            Trig.fillTriangle(graphics, right, y - height + inset, right - inset, y - height, right, y - height);
        }
    }

    private void drawStartBanner(Graphics graphics, int depth, int y, int rightX, int leftX) {
        bannerWorldHeight = 92160;
        // The banner is 90 world units tall and extends 25 units past each road edge, projected
        // like the road itself.
        bannerScreenHeight = bannerWorldHeight * 180 / depth;
        bannerTop = y - bannerScreenHeight;
        bannerLeftWorld = leftX - 25600;
        bannerRightWorld = rightX + 25600;
        bannerLeft = bannerLeftWorld * 180 / depth + 120 + shakeX;
        bannerRight = bannerRightWorld * 180 / depth + 120 + shakeX;
        if (bannerPixels != null) {
            bannerClipLeft = Math.max(0, bannerLeft);
            bannerClipRight = Math.min(240, bannerRight);
            bannerClipWidth = bannerClipRight - bannerClipLeft;
            bannerClipTop = Math.max(0, bannerTop);
            bannerClipBottom = Math.min(320, y);
            bannerClipHeight = bannerClipBottom - bannerClipTop;
            // The banner is skipped when its clipped box is 10 pixels or less on either side, or
            // when its top is at or above the screen top.
            if (bannerClipHeight > 10 && bannerClipWidth > 10 && bannerClipTop > 0) {
                int columnStep = (bannerWidth << 16) / (bannerRight - bannerLeft + 1);
                int rowStep = (bannerHeight << 16) / (y - bannerTop + 1);
                int skipX = bannerClipLeft - bannerLeft;
                int skipY = bannerClipTop - bannerTop;
                // The clipped box must fit in pixelBuffer. Nearest-neighbour sampling uses 16-bit
                // fixed-point steps across the projected size.
                if (bannerClipWidth * bannerClipHeight < pixelBuffer.length) {
                    for (int column = 0; column < bannerClipWidth; column++) {
                        for (int row = 0; row < bannerClipHeight; row++) {
                            int source = ((row + skipY) * rowStep >> 16) * bannerWidth
                                    + ((column + skipX) * columnStep >> 16);
                            try {
                                pixelBuffer[row * bannerClipWidth + column] = bannerPixels[source];
                            } catch (Exception e) {
                                // Samples that fall outside bannerPixels are filled with opaque
                                // red and do not abort the draw.
                                pixelBuffer[row * bannerClipWidth + column] = -65536;
                            }
                        }
                    }
                    Trig.drawPixels(graphics, pixelBuffer, bannerClipLeft, bannerClipTop, bannerClipWidth,
                            bannerClipHeight);
                }
            }
        }
    }

    private void drawSnow(Graphics graphics) {
        // The first call only seeds the flakes and draws nothing. Later calls move and draw the
        // first snowCount flakes.
        if (!snowInitialized) {
            for (int i = 0; i < 100; i++) {
                snowX[i] = Trig.random(100) * 240 / 100;
                snowY[i] = Trig.random(100) * 320 / 100;
                snowDrift[i] = Trig.random(2);
                snowSize[i] = (byte) Trig.random(2);
            }
            snowInitialized = true;
            snowDelta = 20;
            snowCount = 20;
        } else {
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < snowCount; i++) {
                snowX[i] += snowDrift[i];
                // Flakes fall faster with speed. The wrap adds the screen size before the modulo,
                // so small negative drift stays on screen.
                snowY[i] += (speed >> 4) + 2;
                snowY[i] = (snowY[i] + 320) % 320;
                snowX[i] = (snowX[i] + 240) % 240;
                if (snowSize[i] != 0) {
                    graphics.drawLine(snowX[i], snowY[i], snowX[i], snowY[i]);
                } else {
                    graphics.drawRect(snowX[i], snowY[i], 1, 1);
                }
            }
        }
    }

    private void drawBonusIcons(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (raceStartTime != 0L) {
            int frame = 0;
            // Each bonus icon slides in from x = 240 by 30 pixels per frame, stops at 4, and then
            // blinks between its two frames.
            if (startIconX > 4) {
                startIconX -= 30;
                if (startIconX < 4) {
                    startIconX = 4;
                }
            } else {
                frame = frameCount % 2;
            }
            startIcons[frame].draw(graphics, 4, 112);
        }
        if (boostTime != 0L) {
            if (boostIconX > 4) {
                boostIconX -= 30;
                if (boostIconX < 4) {
                    boostIconX = 4;
                }
            }
            // The boost and turbo variants reuse frame 0 of the start and brake icons and add the
            // digit for bonusLevel.
            startIcons[0].draw(graphics, 4, 112);
            bonusDigits[bonusLevel].draw(graphics, boostIconX, 128);
        }
        if (brakeTime != 0L) {
            int frame = 0;
            if (brakeIconX > 4) {
                brakeIconX -= 30;
                if (brakeIconX < 4) {
                    brakeIconX = 4;
                }
            } else {
                frame = frameCount % 2;
            }
            brakeIcons[frame].draw(graphics, 4, 64);
        }
        if (turboTime != 0L) {
            if (turboIconX > 4) {
                turboIconX -= 30;
                if (turboIconX < 4) {
                    turboIconX = 4;
                }
            }
            brakeIcons[0].draw(graphics, 4, 64);
            bonusDigits[bonusLevel].draw(graphics, turboIconX, 80);
        }
        if (nitroTime != 0L) {
            int frame = 0;
            if (nitroIconX > 4) {
                nitroIconX -= 30;
                if (nitroIconX < 4) {
                    nitroIconX = 4;
                }
            } else {
                frame = frameCount % 2;
            }
            nitroIcons[frame].drawAnchored(graphics, 236, 170, 24);
        }
        if (crashTime != 0L) {
            int frame = 0;
            if (crashIconX > 4) {
                crashIconX -= 30;
                if (crashIconX < 4) {
                    crashIconX = 4;
                }
            } else {
                frame = frameCount % 2;
            }
            crashIcons[frame].drawAnchored(graphics, 236, 145, 24);
        }
    }

    public final void update() {
        // Restarts the track music whenever sound is on and the wrong track, or no track, is
        // playing.
        if (Game.state == 101 && Game.soundEnabled
                && (!Game.musicPlaying || Game.currentMusic != GameData.TRACK_MUSIC[levelIndex])) {
            Game.playMusic(GameData.TRACK_MUSIC[levelIndex], true);
        }
        frameCount++;
        raceTimer++;
        // Player flag bit 2 starts 5 frames of screen shake. The shake alternates x between +2 and
        // -2 and y between +1 and -1.
        if ((player.flags & 2) != 0) {
            cameraOffset = 5;
        }
        if (cameraOffset-- > 0) {
            if (shakeX <= 0) {
                shakeX = 2;
            } else if (shakeX > 0) {
                shakeX = -2;
            }
            if (shakeY <= 0) {
                shakeY = 1;
            } else if (shakeY > 0) {
                shakeY = -1;
            }
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        // A ramp ends once the view start reaches rampEnd. Clearing the ramp lets the scan below
        // find the next ramp marker.
        if (lapStart == rampEnd) {
            rampStart = -1;
            rampEnd = -1;
            rampMiddle = -1;
        }
        int endSegment = lapStart + 20;
        // Heights are rewritten from 4 segments past the later of lapStart and rampStart, up to
        // rampEnd. The climb steepens with the distance into the ramp.
        int rampBase = lapStart - rampStart >= 0 ? lapStart : rampStart;
        short height = 10;
        short climb = 0;
        for (int index = lapStart; index < endSegment; index++) {
            int segment = index;
            if (index >= trackPoints.length) {
                segment -= trackPoints.length;
            }
            if (segment >= rampBase + 4 && segment <= rampEnd) {
                trackHeights[segment] = height;
                if (segment - lapStart < 8) {
                    climb += (short) rampSlope;
                } else {
                    climb += (short) (rampSlope * (segment - rampBase));
                }
                height += climb;
            }
            // Past the ramp end, the following road keeps its original heights but is raised by
            // the height the ramp reached, so the track stays continuous.
            if (lapStart <= rampEnd && segment > rampEnd) {
                trackHeights[segment] = (short) (roadHeightsBase[index] + height - 10);
                height += climb;
            }
        }
        // The backdrop transition starts when the player reaches a ramp start. Rates are set so
        // each phase scrolls one full tile height over its share of the ramp length.
        if ((transitionFlags & 1) != 1 && player.segment == rampStart) {
            // Phase shares in percent of the ramp length. They sum to 100.
            int[] ratios = {20, 10, 20, 20, 10, 20};
            int length = rampEnd - rampStart << 5;
            phaseStartSegment = rampStart;
            phaseSegment = rampStart;
            phaseScrollRates[0] = (roadTile.height * 100 << 10) / (length * ratios[0]);
            phaseScrollRates[1] = phaseScrollRates[0];
            phaseScrollRates[2] = (roadTile.height * 100 << 10) / (length * ratios[2]);
            phaseScrollRates[3] = (roadTile.height * 100 << 10) / (length * ratios[3]);
            phaseScrollRates[4] = phaseScrollRates[3];
            phaseScrollRates[5] = (roadTile.height * 100 << 10) / (length * ratios[5]);
            // Phase ends are cumulative and held in 10-bit fixed point. For example, a ramp of 10
            // segments is 320 units, and phase 0 ends at 64 units.
            phaseLengths[0] = length * ratios[0] / 100 << 10;
            for (int phase = 1; phase < 6; phase++) {
                phaseLengths[phase] = phaseLengths[phase - 1] + (length * ratios[phase] / 100 << 10);
            }
            transitionFlags |= 1;
            phaseActive[0] = true;
        }
        if ((transitionFlags & 1) == 1) {
            for (int phase = 0; phase < 6; phase++) {
                int travelled = player.segment - phaseStartSegment << 5;
                if (phaseActive[phase] && travelled >= phaseLengths[phase] >> 10) {
                    // Once the last phase has run its length, the transition is cleared and the
                    // backdrop returns to the plain tile.
                    if (phase == 5) {
                        clearSteering();
                        break;
                    }
                    // Hands over to the next phase and restarts its scroll from the current
                    // segment.
                    phaseActive[phase] = !phaseActive[phase];
                    phaseActive[phase + 1] = true;
                    phaseSegment = player.segment;
                }
            }
        }
        // The depth buckets are rebuilt from scratch every update, after the vehicles have moved.
        for (int i = 0; i < 20; i++) {
            segmentCounts[i] = 0;
        }
        if (Game.state == 101) {
            for (int i = effectCount - 1; i >= 0; i--) {
                Sprite effect = effects[i];
                effect.nextFrame();
                if (effect.finished && effect.oneShot) {
                    effects[i] = null;
                    // Removes the finished one-shot effect by shifting later entries down one
                    // slot. Index 59 is the last slot of the 60-entry array, so it is nulled and
                    // not copied from past the end.
                    for (int k = i; k < effectCount; k++) {
                        if (k == 59) {
                            effects[k] = null;
                        } else {
                            effects[k] = effects[k + 1];
                        }
                    }
                    effectCount--;
                }
            }
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i].update();
        }
        // Gear logic shifts up when the engine would exceed maxRpm by more than 5%. For example,
        // with maxRpm 2000 it shifts up above 2100. It shifts down when the lower gear would stay
        // under maxRpm.
        targetRpm = player.speed * ((Player) player).gearRatios[gear];
        if (targetRpm > maxRpm + maxRpm / 20) {
            if (gear < ((Player) player).gearRatios.length - 1) {
                gear++;
                targetRpm = player.speed * ((Player) player).gearRatios[gear];
            }
        } else {
            int lowerRpm;
            if (gear >= 1 && (lowerRpm = player.speed * ((Player) player).gearRatios[gear - 1]) < maxRpm) {
                targetRpm = lowerRpm;
                gear--;
            }
        }
        // During the intro, or while revving before the start, the engine target alternates
        // between maxRpm and a random 90 to 94% of it, until the car is moving at 80% revs.
        if (introActive || revving) {
            if (player.speed > 0 && targetRpm >= maxRpm * 80 / 100) {
                revving = false;
            }
            if (targetRpm == maxRpm) {
                targetRpm = maxRpm * (Trig.random(5) + 90) / 100;
            } else {
                targetRpm = maxRpm;
            }
        }
        int rpmStep;
        // The needle closes half the gap to the target each frame, with a minimum step of one.
        // When it already equals the target it steps down one and then back up.
        if ((rpmStep = targetRpm - rpm >> 1) == 0) {
            if (targetRpm > rpm) {
                rpmStep = 1;
            } else {
                rpmStep = -1;
            }
        }
        rpm += rpmStep;
        if (raceState == 0) {
            int aheadIndex = -1;
            // Finds the racer directly ahead of the player before positions are recomputed, so an
            // overtake can be detected afterwards.
            for (int i = 0; i < racers.length; i++) {
                if (racers[i].position == player.position - 1) {
                    aheadIndex = i;
                    break;
                }
            }
            // In mode 4, the timer only runs while racer 1 is directly ahead. Keeping it there for
            // more than 10 s (about 111 ticks of 90 ms) loses the race.
            if (Game.raceMode == 4) {
                if (aheadIndex == 1) {
                    bestLapStamp = System.currentTimeMillis();
                    if (raceTimer * 90L > 10000L) {
                        finishRace(true);
                    }
                } else {
                    raceTimer = 0;
                    lastLapStamp = System.currentTimeMillis();
                    bestLapStamp = lastLapStamp;
                }
            }
            // A racer's position is 1 plus the number of racers ahead: more laps, a further
            // segment, or less left of the same segment. Ties share a position.
            for (int i = 0; i < racers.length; i++) {
                Racer racer = racers[i];
                racer.position = 1;
                for (int k = 0; k < racers.length; k++) {
                    Racer other;
                    if (i != k && ((other = racers[k]).lap > racer.lap || other.lap == racer.lap
                            && (other.segment > racer.segment || other.segment == racer.segment
                            && other.segmentRemaining < racer.segmentRemaining))) {
                        racer.position++;
                    }
                }
            }
            // The racer that was directly ahead is now behind, so the player overtook it.
            if (aheadIndex != -1 && racers[aheadIndex].position > player.position) {
                overtakeCount++;
                onOvertake();
                crashTime = System.currentTimeMillis();
            }
            if (player.position == 1) {
                leadFrames++;
            }
        }
        for (int i = 0; i < racers.length; i++) {
            Vehicle first = racers[i];
            if (first.active) {
                for (int k = i + 1; k < racers.length; k++) {
                    Vehicle second = racers[k];
                    if (second.active) {
                        int gap;
                        // Only pairs within one segment of each other are tested. Pairs near the
                        // start and end of the loop are also tested, since they are adjacent
                        // across the wrap.
                        if ((gap = Math.abs(first.segment - second.segment)) <= 1
                                || gap >= Vehicle.race.trackLength - 2) {
                            // Each car's centre is shifted by its width along its heading before
                            // the distance test.
                            int firstX = first.posX + (first.width * Trig.sin(first.angle) >> 10);
                            int firstZ = first.posZ - (first.width * Trig.cos(first.angle) >> 10);
                            int secondX = second.posX + (second.width * Trig.sin(second.angle) >> 10);
                            int secondZ = second.posZ - (second.width * Trig.cos(second.angle) >> 10);
                            int direction;
                            int distance;
                            // The distance is recovered by dividing by whichever of sin and cos
                            // has the larger magnitude for this direction, so the divisor never
                            // comes near zero.
                            if ((direction = Trig.angle(firstX, firstZ, secondX, secondZ)) >= 45 && direction < 135
                                    || direction >= 225 && direction < 315) {
                                distance = (secondX - firstX << 10) / Trig.sin(direction);
                            } else {
                                distance = (firstZ - secondZ << 10) / Trig.cos(direction);
                            }
                            int overlap;
                            // A non-positive overlap means the two circles intersect. The push is
                            // the overlap vector.
                            if ((overlap = distance - ((first.width >> 1) + (second.width >> 1))) <= 0) {
                                int contactX = firstX + (distance / 2 * Trig.sin(direction) >> 10);
                                int contactZ = firstZ - (distance / 2 * Trig.cos(direction) >> 10);
                                int pushX = overlap * Trig.sin(direction) >> 10;
                                int pushZ = -overlap * Trig.cos(direction) >> 10;
                                // The push is split by mass. The lighter car moves more. For
                                // example, masses 1 and 3 move the first car 3/4 of the push and
                                // the second 1/4.
                                int firstPushX = pushX * second.mass / (first.mass + second.mass);
                                int firstPushZ = pushZ * second.mass / (first.mass + second.mass);
                                first.collide(second, contactX, contactZ, firstPushX, firstPushZ);
                                second.collide(first, contactX, contactZ, -(pushX - firstPushX),
                                        -(pushZ - firstPushZ));
                                // Only counts a penalty when the player is the first of the pair.
                                // When the player is the second, no penalty is counted.
                                if (first == Vehicle.race.player) {
                                    Vehicle.race.onRacerCollision();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawing and bucketing start one segment behind the player, so the player's own segment
        // is always in view.
        lapStart = player.segment - 1;
        if (lapStart < 0) {
            lapStart += trackPoints.length - 1;
        }
        cameraAngle = (player.angle + 360) % 360;
        // The eye sits 32 units behind the player along the heading and 13 units above it.
        int eyeX = player.posX - 32 * Trig.sin(cameraAngle);
        int eyeHeight = player.posY + 13312;
        int eyeZ = player.posZ + 32 * Trig.cos(cameraAngle);
        if (!player.airborne) {
            // On a ramp the camera dips up to 8 units in the first half and recovers in the
            // second. On ordinary slopes it lags by up to 2 units. In the air it sinks up to 8
            // units.
            if (lapStart > rampStart && lapStart < rampEnd) {
                if (lapStart < rampMiddle) {
                    cameraHeightOffset -= 128;
                    if (cameraHeightOffset < -8192) {
                        cameraHeightOffset = -8192;
                    }
                } else {
                    cameraHeightOffset += 128;
                    if (cameraHeightOffset > 0) {
                        cameraHeightOffset = 0;
                    }
                }
            } else if (targetCameraHeight < eyeHeight) {
                cameraHeightOffset -= 128;
                if (cameraHeightOffset < -2048) {
                    cameraHeightOffset = -2048;
                }
            } else if (targetCameraHeight > eyeHeight) {
                cameraHeightOffset += 128;
                if (cameraHeightOffset > 0) {
                    cameraHeightOffset = 0;
                }
            } else if (cameraHeightOffset > 0) {
                cameraHeightOffset -= 128;
            } else if (cameraHeightOffset < 0) {
                cameraHeightOffset += 128;
            }
        } else {
            cameraHeightOffset -= 128;
            if (cameraHeightOffset < -8192) {
                cameraHeightOffset = -8192;
            }
        }
        targetCameraHeight = eyeHeight;
        cameraX = eyeX;
        cameraZ = eyeZ;
        cameraHeight = eyeHeight + cameraHeightOffset;
        // With no ramp active, the 20 visible segments are scanned for a type-9 marker whose first
        // param is the ramp length in segments. The last marker found wins.
        if (rampStart < 0) {
            int end = lapStart + 20;
            for (int index = lapStart; index < end; index++) {
                int segment = index;
                if (index >= trackPoints.length) {
                    segment -= trackPoints.length;
                }
                TrackObject object;
                if (segmentTrackObjects != null && segmentTrackObjects[segment].length > 0
                        && (object = segmentTrackObjects[segment][0]).type == 9) {
                    int length = object.params[0] & 0xff;
                    rampStart = segment;
                    rampEnd = segment + length;
                    rampMiddle = rampStart + length / 2;
                }
            }
        }
        for (int i = 0; i < objectCount; i++) {
            Vehicle vehicle;
            // A vehicle is in view if its segment is within 20 of lapStart, counting across the
            // wrap of the track.
            if ((vehicle = objects[i]).segment + (Vehicle.race.trackLength - 1 - Vehicle.race.lapStart) < 20
                    || vehicle.segment < Vehicle.race.lapStart + 20 && vehicle.segment >= Vehicle.race.lapStart) {
                int dx = vehicle.posX - Vehicle.race.cameraX;
                int dz = Vehicle.race.cameraZ - vehicle.posZ;
                int viewX = dx * Trig.cos(Vehicle.race.cameraAngle) - dz * Trig.sin(Vehicle.race.cameraAngle) >> 10;
                if (vehicle == Vehicle.race.player) {
                    // The player is pinned at a depth of 32 units, so other cars and track objects
                    // scale relative to it.
                    vehicle.depth = 32768;
                } else {
                    vehicle.depth = dx * Trig.sin(Vehicle.race.cameraAngle)
                            + dz * Trig.cos(Vehicle.race.cameraAngle) >> 10;
                    if (vehicle.depth < 1024) {
                        vehicle.depth = 1024;
                    }
                }
                int dy = Vehicle.race.cameraHeight - vehicle.posY;
                vehicle.screenX = viewX * 180 / vehicle.depth + 120;
                vehicle.screenY = dy * 180 / vehicle.depth + 230;
                int slot;
                if ((slot = vehicle.segment - Vehicle.race.lapStart) < 0) {
                    slot += Vehicle.race.trackLength - 1;
                }
                // Slot is one less than the segment offset and clamped at 0. The vehicle then
                // draws in the same pass as the road slice that ends at its segment.
                if (--slot < 0) {
                    slot = 0;
                }
                Vehicle.race.insertObject(slot, vehicle);
                vehicle.updateAnimation();
            }
        }
        if (bannerVisible && --bannerTimer <= 0) {
            bannerVisible = false;
        }
        if (raceState == 1) {
            // The race leaves the intro when the countdown banner reaches 5 frames left. The
            // banner stays at 5 because it was already decremented this frame.
            if (bannerTimer == 5) {
                introActive = false;
                cameraHeightOffset = 0;
                bannerTimer = 5;
                raceState = 0;
            }
        } else if (raceState == 2 && player.speed <= 0) {
            Game.setState(44);
            return;
        }
        speed = Math.abs(player.speed * 200 / 15360);
        if (raceState == 0) {
            // The race finishes on completing lapCount laps. In mode 4, a finish behind first
            // place counts as lost.
            if (lapCount > 0 && player.lap >= lapCount + 1) {
                if (Game.raceMode == 4 && player.position > 1) {
                    finishRace(true);
                } else {
                    finishRace(false);
                }
            }
            long now = System.currentTimeMillis();
            if (raceStartTime != 0L) {
                raceElapsed = now - raceStartTime;
            }
            if (brakeTime != 0L) {
                brakeElapsed = now - brakeTime;
                brakeElapsed /= 100L;
            }
            // A boost or turbo notice clears after 1 s, or as soon as the matching start or brake
            // timer is running.
            if (boostTime != 0L && (now - boostTime > 1000L || raceStartTime != 0L)) {
                startIconX = 240;
                boostIconX = 240;
                boostTime = 0L;
            }
            if (turboTime != 0L && (now - turboTime > 1000L || brakeTime != 0L)) {
                brakeIconX = 240;
                turboIconX = 240;
                turboTime = 0L;
            }
            if (nitroTime != 0L && now - nitroTime > 1000L) {
                nitroIconX = 240;
                nitroTime = 0L;
            }
            if (crashTime != 0L && now - crashTime > 1000L) {
                crashIconX = 240;
                crashTime = 0L;
            }
        }
    }

    // keeps each segment's vehicle list sorted far to near
    private void insertObject(int slot, Vehicle vehicle) {
        // The list stays sorted by descending depth, far to near, so drawing in index order paints
        // nearer cars last. Each slot holds at most 7 vehicles.
        byte count = segmentCounts[slot];
        int position;
        for (position = 0; position < count; position++) {
            if (vehicle.depth > segmentObjects[slot][position].depth) {
                break;
            }
        }
        if (position < count) {
            System.arraycopy(segmentObjects[slot], position, segmentObjects[slot], position + 1, count - position);
            segmentObjects[slot][position] = vehicle;
            segmentCounts[slot]++;
        } else {
            segmentObjects[slot][segmentCounts[slot]++] = vehicle;
        }
    }

    private void onRacerCollision() {
        racerCollisions++;
        // Each car-to-car hit costs 20 points of time bonus, floored at 0.
        if (timeBonus - 20 >= 0) {
            timeBonus -= 20;
        } else {
            timeBonus = 0;
        }
    }

    private void drawRoad(Graphics g, Game image, int y, int unused) {
        int tiles = 240 / image.width;
        if (240 % image.width != 0) {
            tiles++;
        }
        // Tiles scroll horizontally with the camera angle. A full 360-degree turn scrolls by the
        // whole tiled strip. The modulo keeps the start within one tile to the left of 0.
        for (int x = -((tiles * image.width << 10) / 360 * cameraAngle >> 10) % image.width; x < 240;
                x += image.width) {
            image.draw(g, x, y);
        }
    }

    /**
     * Tiles a vertical span of the given length either upward from y or downward from it. The last
     * partial tile is drawn shifted so the run ends exactly at the span edge.
     */
    private void drawRoad(Graphics g, Game image, int y, int length, boolean upwards) {
        if (upwards) {
            int end = y - length;
            for (; y > end; y -= image.height) {
                if (y - image.height < end) {
                    drawRoadShifted(g, image, end, image.height - y + end, 240);
                } else {
                    drawRoad(g, image, y - image.height, 240);
                }
            }
        } else {
            int end = y + length;
            for (; y < end; y += image.height) {
                if (y + image.height > end) {
                    drawRoadShifted(g, image, y, 0, 240);
                } else {
                    drawRoad(g, image, y, 240);
                }
            }
        }
    }

    private void drawRoad(Graphics g, Game image, int y, int visibleHeight, int unused) {
        int tiles = 240 / image.width;
        if (240 % image.width != 0) {
            tiles++;
        }
        for (int x = -((tiles * image.width << 10) / 360 * cameraAngle >> 10) % image.width; x < 240;
                x += image.width) {
            image.setMask((byte[]) null, 3);
            // Draws at most the image height, so callers can request a taller span.
            image.drawRegion(g, 0, image.width, visibleHeight > image.height ? image.height : visibleHeight, 1, x, y,
                    0);
        }
    }

    private void drawRoadShifted(Graphics g, Game image, int y, int shift, int unused) {
        int tiles = 240 / image.width;
        if (240 % image.width != 0) {
            tiles++;
        }
        for (int x = -((tiles * image.width << 10) / 360 * cameraAngle >> 10) % image.width; x < 240;
                x += image.width) {
            image.draw(g, x, y - shift);
        }
    }

    /**
     * Loading runs in stages, one per call, driven by loadStage from outside. The stages must run
     * in order 0 to 8, because later stages use the player, the racers and the fonts from earlier
     * ones.
     */
    public final void load() {
        try {
            currentRaceMode = Game.raceMode;
            int mode = currentRaceMode;
            int theme = gameMode;
            if (loadStage == 0) {
                unload();
            } else if (loadStage == 1) {
                roadTile = new Game(Game.loadResource(GameData.BACKGROUND_IMAGES[gameMode * 3]));
                roadTileAlt = new Game(Game.loadResource(GameData.BACKGROUND_IMAGES[gameMode * 3 + 1]));
                roadEdge = new Game(Game.loadResource(GameData.BACKGROUND_IMAGES[gameMode * 3 + 2]));
                segmentCounts = new byte[20];
                segmentObjects = new Vehicle[20][7];
            } else if (loadStage == 2) {
                // The racer sprite cache is created here, before stage 3 calls createRacer with
                // opponents.
                racerSprites = new Sprite[10];
                Game bannerImage = new Game(Game.loadResource(570818873));
                int[] pixels = new int[bannerImage.width * bannerImage.height];
                // The start banner is kept as raw ARGB pixels for the per-pixel scaling in
                // drawStartBanner.
                bannerImage.image.getRGB(pixels, 0, bannerImage.width, 0, 0, bannerImage.width, bannerImage.height);
                bannerPixels = pixels;
                bannerWidth = bannerImage.width;
                bannerHeight = bannerImage.height;
                textures = new byte[5][];
                texturePalettes = new int[5][];
                shadedPalette = new int[256];
                textureWidths = new int[5];
                textureHeights = new int[5];
                textureWidthBits = new int[5];
                textureHeightBits = new int[5];
                for (int index = 0; index < 5; index++) {
                    try {
                        // 8-bit BMP: header, palette at 54, bottom-up padded rows
                        byte[] bitmap = Game.loadResource(GameData.ROAD_TEXTURES[theme * 5 + index]);
                        int width = (bitmap[19] & 0xff) << 8 | bitmap[18] & 0xff;
                        int height = (bitmap[23] & 0xff) << 8 | bitmap[22] & 0xff;
                        decodedWidth = width;
                        decodedHeight = height;
                        decodedPixels = new byte[width * height];
                        decodedPalette = new int[256];
                        int dataEnd = ((bitmap[13] & 0xff) << 32 | (bitmap[12] & 0xff) << 16
                                | (bitmap[11] & 0xff) << 8 | bitmap[10] & 0xff) + decodedPixels.length;
                        // BMP rows are padded to a multiple of 4 bytes. For example, width 30 has
                        // a stride of 32.
                        int stride = width;
                        if (width % 4 != 0) {
                            stride += 4 - width % 4;
                        }
                        int paletteOffset = 54;
                        for (int color = 0; color < 256; color++) {
                            decodedPalette[color] = 0xff000000 | (bitmap[paletteOffset + 2] & 0xff) << 16
                                    | (bitmap[paletteOffset + 1] & 0xff) << 8 | bitmap[paletteOffset] & 0xff;
                            paletteOffset += 4;
                        }
                        int[] usedColors = new int[256];
                        int usedCount = 0;
                        // Rows are stored bottom-up, so reading starts at the last stored row and
                        // walks backwards.
                        int rowStart = dataEnd - stride;
                        int column = 0;
                        // Remaps pixels to a compact palette of only the colours actually used, in
                        // order of first appearance. The texture palette then has exactly
                        // usedCount entries.
                        for (int p = 0; p < decodedPixels.length; p++) {
                            int color = decodedPalette[bitmap[rowStart + column] & 0xff];
                            byte colorIndex = 0;
                            int k;
                            for (k = 0; k < usedCount; k++) {
                                if (color == usedColors[k]) {
                                    colorIndex = (byte) k;
                                    break;
                                }
                            }
                            if (k >= usedCount) {
                                usedColors[usedCount] = color;
                                colorIndex = (byte) usedCount;
                                usedCount++;
                            }
                            decodedPixels[p] = colorIndex;
                            if (++column >= width) {
                                column = 0;
                                rowStart -= stride;
                            }
                        }
                        decodedPalette = new int[usedCount];
                        System.arraycopy(usedColors, 0, decodedPalette, 0, usedCount);
                        textures[index] = decodedPixels;
                        decodedPixels = null;
                        texturePalettes[index] = decodedPalette;
                        decodedPalette = null;
                        textureWidths[index] = decodedWidth;
                        textureHeights[index] = decodedHeight;
                        // Floor of log2 for each texture dimension. For example, 64 gives 6.
                        textureWidthBits[index] = log2(textureWidths[index]);
                        textureHeightBits[index] = log2(textureHeights[index]);
                    } catch (Exception e) {
                    }
                }
            } else if (loadStage == 3) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(0);
                buffer.append(':');
                buffer.append(0);
                buffer.append(0);
                buffer.append('.');
                buffer.append(0);
                buffer.append(0);
                buffer.toString();
                new StringBuffer().append("").append(0).toString();
                eventFlags = new boolean[8];
                for (int i = 0; i < eventFlags.length; i++) {
                    eventFlags[i] = false;
                }
                // The player is always the first racer added, so racers[0] is the player and
                // opponents start at index 1.
                player = createRacer(carIndex, true);
                addRacer(player);
            } else if (loadStage == 4) {
                if (mode == 0 || mode == 1 || mode == 3) {
                    // Modes 0 and 1 field 5 opponents and mode 3 fields 2. An opponent that would
                    // share the player's car index uses car 5 instead.
                    int opponents = mode == 3 ? 2 : 5;
                    for (int i = 0; i < opponents; i++) {
                        Racer racer = createRacer(i != carIndex ? i : 5, false);
                        addRacer(racer);
                        if (i == 0) {
                            // Opponent skill is 0 for the first, 1 for the second, and 2 for the
                            // rest.
                            racer.setSkill(0);
                        } else if (i == 1) {
                            racer.setSkill(1);
                        } else {
                            racer.setSkill(2);
                        }
                    }
                }
                if (mode == 4) {
                    int pick;
                    // Mode 4 adds a single rival with a random car, bumped to the next car if it
                    // matches the player's.
                    Racer racer = createRacer((pick = Trig.random(5)) == carIndex ? (carIndex + 1) % 5 : pick, false);
                    addRacer(racer);
                    racer.setSkill(1);
                }
            } else if (loadStage == 5) {
                for (int i = 0; i < racers.length; i++) {
                    Vehicle vehicle;
                    if ((vehicle = racers[i]) != player) {
                        // Opponents take the player's collision width so that collision tests are
                        // symmetric.
                        vehicle.width = player.width;
                    }
                }
                hornSprite = createSprite(570818875, 0);
                siren = createSprite(570818876, 0);
                siren.setAnimation(0, 0);
                smokeImage = new Game(Game.loadResource(570818874));
                countdownSprite = createSprite(570818877, 1);
                countdownSprite.setAnimation(0, 1);
                warning = createSprite(570818878, 0);
                if (Game.raceMode != 4 && Game.raceMode != 3) {
                    finishMenu = new Game(Game.loadResource(587137505));
                } else {
                    retryMenu = new Game(Game.loadResource(587137551));
                    exitMenu = new Game(Game.loadResource(587137476));
                }
            } else if (loadStage == 6) {
                byte[] data = Game.loadResource(587792644 + levelIndex);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                // Each segment record holds two ints (x, z), then single bytes for width, height
                // and flags.
                trackLength = stream.readShort();
                trackPoints = new int[trackLength][2];
                trackHeights = new short[trackLength];
                roadHeightsBase = new short[trackLength];
                trackWidths = new short[trackLength];
                trackFlags = new byte[trackLength];
                for (int i = 0; i < trackLength; i++) {
                    trackPoints[i][0] = stream.readInt();
                    trackPoints[i][1] = stream.readInt();
                    trackWidths[i] = (short) stream.read();
                    trackHeights[i] = (short) stream.read();
                    roadHeightsBase[i] = trackHeights[i];
                    trackFlags[i] = (byte) stream.read();
                    // Widths are stored at 3/4 scale. For example, 60 becomes 80.
                    trackWidths[i] = (short) ((trackWidths[i] << 2) / 3);
                }
                readTrack(stream);
                stream.close();
            } else if (loadStage == 7) {
                // maxRpm is the player's top speed in its highest gear, so the gear logic in
                // update() caps near it.
                maxRpm = player.topSpeed
                        * ((Player) player).gearRatios[((Player) player).gearRatios.length - 1];
                bigFont = new FontRenderer(571212245, 587989476);
                smallFont = new FontRenderer(571212254, 587989508);
                timeFont = new FontRenderer(571212301, 587989456);
                rampIcons = new Game[2];
                rampIcons[0] = new Game(Game.loadImage(570687971));
                rampIcons[1] = new Game(Game.loadImage(570687970));
                hudBackground = new Game(Game.loadResource(570687945));
                throttlePanel = new Game(Game.loadResource(570688006));
                new Game(Game.loadResource(570688009));
                steerIcons = new Game[2];
                steerIcons[0] = new Game(Game.loadImage(570687997));
                steerIcons[1] = new Game(Game.loadImage(570687998));
                speedUnit = new Game(Game.loadImage(570688007));
                speedBarLeft = new Game(Game.loadImage(570687943));
                speedBarFill = new Game(Game.loadImage(570687944));
                rankIcons = new Game[4];
                Game rankStrip;
                int iconWidth = (rankStrip = new Game(Game.loadImage(570688014))).width / 4;
                int iconHeight = rankStrip.height;
                rankIcons[0] = new Game(rankStrip, 0, 0, iconWidth, iconHeight);
                rankIcons[1] = new Game(rankStrip, iconWidth, 0, iconWidth, iconHeight);
                rankIcons[2] = new Game(rankStrip, iconWidth << 1, 0, iconWidth, iconHeight);
                rankIcons[3] = new Game(rankStrip, iconWidth * 3, 0, iconWidth, iconHeight);
                gearPanel = new Game(Game.loadResource(587137482));
                brakeIcons = new Game[2];
                brakeIcons[0] = new Game(Game.loadImage(587137539));
                brakeIcons[1] = new Game(Game.loadImage(587137541));
                startIcons = new Game[2];
                startIcons[0] = new Game(Game.loadResource(587137525));
                startIcons[1] = new Game(Game.loadResource(587137524));
                bonusDigits = new Game[3];
                bonusDigits[0] = new Game(Game.loadImage(587137564));
                bonusDigits[1] = new Game(Game.loadImage(587137532));
                bonusDigits[2] = new Game(Game.loadImage(587137478));
                nitroIcons = new Game[2];
                nitroIcons[0] = new Game(Game.loadImage(587137515));
                nitroIcons[1] = new Game(Game.loadImage(587137516));
                crashIcons = new Game[2];
                crashIcons[0] = new Game(Game.loadImage(587137527));
                crashIcons[1] = new Game(Game.loadImage(587137526));
            } else if (loadStage == 8) {
                // Keeps a separate copy of the starting order, and reset() then places everyone on
                // the grid.
                rankedRacers = new Racer[racers.length];
                System.arraycopy(racers, 0, rankedRacers, 0, racers.length);
                reset();
            }
            try {
                // Each stage pauses briefly after collecting garbage, to spread loading across
                // calls.
                System.gc();
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable thrown) {
            // Rethrows any failure, checked ones included, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public final void reset() {
        cameraOffset = 0;
        shakeX = 0;
        shakeY = 0;
        // Reset puts the race back into the intro: engine revving, countdown banner for 45 frames,
        // race state 1.
        revving = true;
        targetRpm = 0;
        gear = 0;
        effectCount = 0;
        effects = new Sprite[60];
        for (int i = 0; i < objectCount; i++) {
            objects[i].reset();
        }
        bannerTimer = 45;
        introActive = true;
        bannerVisible = true;
        controlsLocked = false;
        raceState = 1;
        countdownSprite.setAnimation(0, 1);
        speed = 0;
        overtakeCount = 0;
        lastLapStamp = 0L;
        bestLapStamp = 0L;
        cameraHeightOffset = 0;
        // Opponents fill the grid from the line back, alternating between -15 and +15. The player
        // starts behind them and in last position.
        if (currentRaceMode == 0 || currentRaceMode == 1 || currentRaceMode == 3) {
            int opponents = currentRaceMode == 3 ? 2 : 5;
            for (int i = 0; i < opponents; i++) {
                Player opponent = racers[i + 1];
                if ((i & 1) == 0) {
                    opponent.placeOnGrid(trackLength - 2 - i, -15);
                } else {
                    opponent.placeOnGrid(trackLength - 2 - i, 15);
                }
            }
            player.placeOnGrid(trackLength - 2 - opponents, 15);
            player.position = opponents + 1;
        }
        if (currentRaceMode == 4) {
            player.placeOnGrid(trackLength - 2, 15);
            racers[1].placeOnGrid(trackLength - 2 - 1, -15);
        }
        finishPosition = 0;
        timeBonus = 1000;
        score = 0;
        raceStartTime = 0L;
        raceElapsed = 0L;
        brakeTime = 0L;
        brakeElapsed = 0L;
        collisionCount = 0;
        racerCollisions = 0;
        bonusCount = 0;
        leadFrames = 0;
        nitroCharge = 0;
        nitroLevel = 0;
        nitroTime = 0L;
        crashTime = 0L;
        turboTime = 0L;
        boostTime = 0L;
        startIconX = 240;
        boostIconX = 240;
        brakeIconX = 240;
        turboIconX = 240;
        nitroIconX = 240;
        crashIconX = 240;
        clearSteering();
        // Runs one update so the camera, the buckets and the ramp scan are valid before the first
        // paint.
        update();
    }

    public final void unload() {
        // A missing track means nothing is loaded, so repeated unloads return early.
        if (trackPoints == null) {
            return;
        }
        trackPoints = null;
        trackHeights = null;
        trackWidths = null;
        trackFlags = null;
        player = null;
        racers = new Racer[0];
        rankedRacers = null;
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        effects = null;
        effectCount = 0;
        textures = null;
        textureWidths = null;
        textureHeights = null;
        textureWidthBits = null;
        textureHeightBits = null;
        roadTile = null;
        roadTileAlt = null;
        roadEdge = null;
        segmentCounts = null;
        segmentObjects = null;
        effects = null;
        racerSprites = null;
        bigFont = null;
        smallFont = null;
        timeFont = null;
        steerIcons = null;
        speedBarLeft = null;
        speedBarFill = null;
        bonusDigits = null;
        steerIcons = null;
        nitroIcons = null;
        crashIcons = null;
        gearPanel = null;
        hudBackground = null;
        throttlePanel = null;
        speedUnit = null;
        rankIcons = null;
        if (brakeIcons != null) {
            for (int i = 0; i < brakeIcons.length; i++) {
                brakeIcons[i] = null;
            }
            brakeIcons = null;
        }
        if (startIcons != null) {
            for (int i = 0; i < startIcons.length; i++) {
                startIcons[i] = null;
            }
            startIcons = null;
        }
        hornSprite = null;
        siren = null;
        countdownSprite = null;
        finishMenu = null;
        smokeImage = null;
        segmentTrackObjects = null;
        objectSprites = null;
        objectTypes = null;
        objectParams = null;
        bannerPixels = null;
        rampIcons = null;
        warning = null;
        System.gc();
    }

    public final void addRacer(Racer racer) {
        // Grows the array by one on every add. racers and objects both keep the order in which
        // racers were added.
        Racer[] grown = new Racer[racers.length + 1];
        System.arraycopy(racers, 0, grown, 0, racers.length);
        grown[racers.length] = racer;
        racers = grown;
        // objects holds at most 200 entries.
        objects[objectCount++] = racer;
    }

    public final void addEffect(Sprite effect) {
        if (effectCount < 60) {
            effects[effectCount++] = effect;
        }
    }

    private static Sprite createSprite(int id, int variant) {
        try {
            int index = 0;
            // Looks up the id's position in SPRITE_IDS, searching from the end. An unknown id
            // falls back to index 0. The variant argument is not used.
            for (int i = GameData.SPRITE_IDS.length - 1; i >= 0; i--) {
                if (id == GameData.SPRITE_IDS[i]) {
                    index = i;
                    break;
                }
            }
            String name = Integer.toString(index);
            return new Sprite(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ends any backdrop transition and clears bit 0 of transitionFlags, so a new ramp can start
     * one.
     */
    private void clearSteering() {
        for (int i = 0; i < 6; i++) {
            phaseActive[i] = false;
            phaseLengths[i] = 0;
            phaseScrollRates[i] = 0;
        }
        phaseStartSegment = -1;
        phaseSegment = -1;
        transitionFlags &= ~1;
    }

    private void readTrack(DataInputStream stream) throws IOException {
        int length = trackPoints.length;
        segmentObjectMasks = new int[length][2];
        gateObjects = new TrackObject[length];
        sideObjects = new TrackObject[length][2];
        int typeCount;
        // Each object type entry holds a type byte, a sprite name for types 1 and 12, then a
        // parameter block, kept as the type's params.
        String[] names = new String[typeCount = stream.read()];
        objectSprites = new Sprite[typeCount];
        objectTypes = new byte[typeCount];
        objectParams = new byte[typeCount][];
        for (int i = 0; i < typeCount; i++) {
            byte type = stream.readByte();
            objectTypes[i] = type;
            if (type != 1 && type != 12) {
                objectSprites[i] = null;
            } else {
                names[i] = stream.readUTF();
                int spriteIndex = Integer.parseInt(names[i]);
                objectSprites[i] = createSprite(GameData.SPRITE_IDS[spriteIndex], 1);
            }
            int paramLength = stream.readUnsignedByte();
            objectParams[i] = new byte[paramLength];
            stream.readFully(objectParams[i]);
        }
        segmentTrackObjects = new TrackObject[length][];
        for (int i = 0; i < length; i++) {
            // Each segment entry holds a count byte, then per object a type index and a side of 0
            // (left) or 1 (right), with extra bytes depending on the type.
            int count = stream.read();
            segmentTrackObjects[i] = new TrackObject[count];
            for (int k = 0; k < count; k++) {
                int typeId = stream.read();
                Sprite sprite = objectSprites[typeId];
                byte type = objectTypes[typeId];
                int side = stream.read();
                TrackObject object = new TrackObject(sprite, type, side);
                try {
                    switch (object.type) {
                        case 1:
                        case 10:
                        case 11:
                        case 12:
                            object.params[0] = stream.readByte();
                            object.params[1] = stream.readByte();
                            break;
                        case 9:
                            object.params[0] = stream.readByte();
                            break;
                        case 15:
                        case 16:
                            object.params[0] = stream.readByte();
                            object.params[1] = 0;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                segmentTrackObjects[i][k] = object;
                // Type 12 objects are also indexed per segment as gates, and type 10 objects per
                // segment and side.
                if (type == 12) {
                    gateObjects[i] = object;
                } else if (type == 10) {
                    sideObjects[i][side] = object;
                }
                // Sets bit 'type' in the side's mask, so hasFlag can test for an object type with
                // no list scan. Types must be below 32.
                segmentObjectMasks[i][side] |= 1 << type;
            }
        }
    }

    private Racer createRacer(int index, boolean own) {
        Sprite sprite;
        if (own) {
            sprite = createSprite(570753343 + index, 0);
        } else {
            // Opponents with the same car share one cached sprite. The player's sprite is never
            // cached.
            if (racerSprites[index] == null) {
                racerSprites[index] = createSprite(570753343 + index, 2);
            }
            sprite = racerSprites[index];
        }
        return new Racer(sprite, index);
    }

    private int segmentMask(int segment, int side) {
        return segmentObjectMasks[segment][side];
    }

    private int shade(int color, int brightness, int max) {
        // In game mode 1 colours fade toward white, as in snow. Brightness at or below 200 gives
        // pure white, and brightness at or above 520 gives the colour unchanged.
        if (gameMode == 1) {
            int fade = brightness;
            fade -= 200;
            if (fade <= 0) {
                return -1;
            }
            if (fade >= 320) {
                return color;
            }
            int red;
            int green;
            int blue;
            return 0xff000000 | ((red = color >> 16 & 0xff) + (255 - red) * (320 - fade) / 320 & 0xff) << 16
                    | ((green = color >> 8 & 0xff) + (255 - green) * (320 - fade) / 320 & 0xff) << 8
                    | (blue = color & 0xff) + (255 - blue) * (320 - fade) / 320 & 0xff;
        }
        // In other modes each channel is scaled linearly toward black by brightness out of 640.
        // For example, 320 halves each channel. The result has no alpha byte.
        if (brightness <= 0) {
            return 0;
        }
        if (brightness >= 640) {
            return color;
        }
        return (color >> 16 & 0xff) * brightness / 640 << 16 | (color >> 8 & 0xff) * brightness / 640 << 8
                | (color & 0xff) * brightness / 640;
    }

    private void drawTrackObject(Graphics g, int side, Sprite sprite, int frame, int x, int y, int depth,
            byte offsetX, byte offsetY) {
        // Object scale is relative to the player's depth, times 4, in 10-bit fixed point. Scales
        // below 1.0 are doubled and capped at 1.0.
        int scale = (player.depth << 10) / depth;
        int size = scale << 2;
        if (frame >= sprite.frames.length) {
            return;
        }
        // The param offsets are in world units and are projected to screen pixels at this depth.
        int shiftX = (offsetX * 180 << 10) / depth;
        int shiftY = (offsetY * 180 << 10) / depth;
        Game image = sprite.frames[frame];
        if (size < 1024 && (size <<= 1) > 1024) {
            size = 1024;
        }
        if (size < 1024) {
            Game frameImage = sprite.frames[frame];
            int clamped = size;
            if (clamped > 1536) {
                clamped = 1536;
            }
            frameImage.image.getRGB(Game.scaleBuffer, 0, frameImage.width, frameImage.offsetX, frameImage.offsetY,
                    frameImage.width, frameImage.height);
            frameImage.scaledWidth = frameImage.width * clamped >> 10;
            frameImage.scaledHeight = frameImage.height * clamped >> 10;
            Game.scalePixels(Game.scaleBuffer, frameImage.width, frameImage.height, Game.pixelBuffer,
                    frameImage.scaledWidth, frameImage.scaledHeight, frameImage.scaledWidth, 0, 0);
        } else {
            image.scaledWidth = image.width;
            image.scaledHeight = image.height;
        }
        int top = y - image.scaledHeight + shiftY;
        // Left-side objects hang outward to the left of the road edge, and right-side objects to
        // the right of it.
        if (side == 0) {
            image.drawScaled(g, x - image.scaledWidth - shiftX, top);
            return;
        }
        image.drawScaled(g, x + shiftX, top);
    }

    private static int log2(int value) {
        int bits = 0;
        // Floor of log2. Values of 0 and 1 both give 0.
        while ((value >>= 1) > 0) {
            bits++;
        }
        return bits;
    }

    // textures the side wall between two segments column by column
    private void drawWall(Graphics g, int side, int textureIndex, int wallHeight, int left, int prevLeft, int right,
            int prevRight, int y, int prevY, int depth, int prevDepth) {
        // The wall rises 15 units above the road at each end, projected at that end's depth.
        int top = y - 15360 * 180 / depth;
        int prevTop = prevY - 15360 * 180 / prevDepth;
        int startX = side == 0 ? left : right;
        int endX = side == 0 ? prevLeft : prevRight;
        int bottom = y;
        int prevBottom = prevY;
        int textureWidth = textureWidths[4];
        int textureHeight = textureHeights[4];
        byte[] texels = textures[4];
        int[] palette = texturePalettes[4];
        boolean flipped;
        // The columns are always walked left to right. When the near end is on the right, the ends
        // are swapped and the texture is read backwards, so its orientation stays fixed in the
        // world.
        if (flipped = startX > endX) {
            int swap = startX;
            startX = endX;
            endX = swap;
            swap = top;
            top = prevTop;
            prevTop = swap;
            swap = bottom;
            bottom = prevBottom;
            prevBottom = swap;
        }
        int columns = endX - startX;
        int minTop = Math.min(top, prevTop);
        int maxBottom = Math.max(bottom, prevBottom);
        int clipLeft = Math.max(0, startX);
        int clipRight = Math.min(240, endX);
        int width = clipRight - clipLeft;
        int clipTop = Math.max(0, minTop);
        int clipBottom = Math.min(Screen.screenHeight, maxBottom);
        int height = clipBottom - clipTop;
        if (startX < 240 && endX > 0 && minTop < Screen.screenHeight && maxBottom > 0 && width > 0 && height > 0
                && width * height < 76800) {
            // Top, bottom and texture column step per screen column, in 10-bit and 16-bit fixed
            // point.
            int topStep = (prevTop - top << 10) / columns;
            int bottomStep = (prevBottom - bottom << 10) / columns;
            int texelStep = (textureWidth << 16) / columns;
            int skip;
            int texel = (skip = startX >= 0 ? 0 : -startX) * texelStep;
            if (flipped) {
                texel = (textureWidth - 1 << 16) - texel;
            }
            int topEdge = (top << 10) + skip * topStep;
            int bottomEdge = (bottom << 10) + skip * bottomStep;
            for (int column = 0; column < width; column++) {
                int from = topEdge >> 10;
                int to = bottomEdge >> 10;
                if (from < Screen.screenHeight && to > 0) {
                    int visibleFrom = from > 0 ? from : 0;
                    int visibleTo = to < Screen.screenHeight ? to : Screen.screenHeight;
                    int start = visibleFrom - clipTop;
                    int end = visibleTo - clipTop;
                    // Each column stretches the full texture height over its projected span. Rows
                    // above the screen are skipped through rowSkip.
                    int rowStep = (textureHeight << 16) / (to - from);
                    int rowSkip = from >= 0 ? 0 : -from;
                    for (int row = 0; row < start; row++) {
                        pixelBuffer[row * width + column] = 0;
                    }
                    for (int row = end; row < height; row++) {
                        pixelBuffer[row * width + column] = 0;
                    }
                    int row = start;
                    int step = 0;
                    while (row < end) {
                        pixelBuffer[row * width + column] = palette[texels[((step + rowSkip) * rowStep >> 16)
                                * textureWidth + (texel >> 16)] & 0xff];
                        row++;
                        step++;
                    }
                } else {
                    for (int row = 0; row < height; row++) {
                        pixelBuffer[row * width + column] = 0;
                    }
                }
                topEdge += topStep;
                bottomEdge += bottomStep;
                if ((texel += flipped ? -texelStep : texelStep) < 0) {
                    texel = 0;
                }
            }
            Trig.drawPixels(g, pixelBuffer, clipLeft, clipTop, width, height);
        }
    }

    private static boolean hasFlag(int mask, int bit) {
        if ((mask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Scoring: 2000, 1000 or 500 for places 1 to 3, plus the remaining time bonus, plus 2000 if no
     * rival has a faster lap. For example, a win with a full bonus of 1000 and the fastest lap
     * gives 5000.
     */
    public final void finishRace(boolean lost) {
        raceState = 2;
        controlsLocked = true;
        raceLost = lost;
        bannerTimer = 30;
        finishPosition = player.position;
        if (finishPosition == 1) {
            score += 2000;
        } else if (finishPosition == 2) {
            score += 1000;
        } else if (finishPosition == 3) {
            score += 500;
        }
        score += timeBonus;
        int bestLap = Integer.MAX_VALUE;
        // lapTimes must hold at least lapCount entries for every racer.
        for (int i = 0; i < lapCount; i++) {
            if (bestLap > player.lapTimes[i]) {
                bestLap = player.lapTimes[i];
            }
        }
        boolean fastestLap = true;
        for (int j = 0; j < racers.length; j++) {
            Player racer;
            if ((racer = racers[j]) != player) {
                for (int k = 0; k < lapCount; k++) {
                    if (bestLap > racer.lapTimes[k]) {
                        fastestLap = false;
                        break;
                    }
                }
                if (!fastestLap) {
                    break;
                }
            }
        }
        if (fastestLap) {
            score += 2000;
        }
        if (Game.raceMode == 0 || Game.raceMode == 1) {
            countdownTicks = 0;
        }
        // Progress is only unlocked and saved outside session types 1 and 2.
        if (Game.sessionType != 1 && Game.sessionType != 2) {
            if (Game.raceMode == 0 && player.position <= GameData.REQUIRED_POSITIONS[levelIndex]) {
                // Finishing at or above the required place in mode 0 advances the next track,
                // which wraps at 7. It unlocks the next track and any car tied to this one.
                Game.nextTrack = (Game.nextTrack + 1) % 7;
                if (levelIndex < 6 && Game.unlockedTracks[levelIndex + 1] != 1) {
                    unlockedNewTrack = true;
                    int car;
                    if ((car = GameData.TRACK_REWARDS[levelIndex]) != -1) {
                        Game.unlockedCars[car] = 1;
                    }
                    if (levelIndex < 6) {
                        Game.unlockedTracks[levelIndex + 1] = 1;
                    }
                } else if (levelIndex == 6) {
                    unlockedNewTrack = true;
                }
            }
            if (Game.raceMode == 1) {
                Game.completedTracks[levelIndex] = 1;
                Game.trackRanks[levelIndex] = (byte) rankIndex;
            }
            Game.saveProgress();
        }
    }

    public final void startRace() {
        // The first call stamps the start time. Later calls keep it.
        if (raceStartTime != 0L) {
            return;
        }
        raceStartTime = System.currentTimeMillis();
    }

    public final void onOvertake() {
        // Each overtake adds 400 charge. Four fill the gauge, which then empties and raises
        // nitroLevel, up to 2.
        nitroCharge += 400;
        if (nitroCharge >= 1600) {
            nitroCharge = 0;
            nitroLevel++;
            if (nitroLevel > 2) {
                nitroLevel = 2;
            }
        }
    }

    public final void onCollision() {
        collisionCount++;
        // Each other collision costs 10 points of time bonus, floored at 0.
        if (timeBonus - 10 >= 0) {
            timeBonus -= 10;
            return;
        }
        timeBonus = 0;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
