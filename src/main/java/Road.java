/*
 * Builds and draws the race track scene; the shared state lives mostly in RaceScreen.instance.
 * initRoad loads four road textures, each re-encoded as a byte index array plus a short palette,
 * and load reads the roadside records and their per-point placements from a stream. The static
 * fields pixelIndex, palette, width and height carry decodePalette's output to loadRoadImages.
 * update moves the camera behind the player car, advance ticks the roadside sprites, and paint
 * draws the background and then the road, signs and cars from far to near. RaceScreen.instance
 * must exist before initRoad, and trackX must be sized before load.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Trackside scene renderer: reads the terrain line segments, draws roadside sprites,
 * and positions the camera behind the player car.
 */
public final class Road {

    /**
     * Indexed pixels of the last decoded image; loadRoadImages takes it and resets it to null.
     */
    public static byte[] pixelIndex;
    public static short[] palette;

    /**
     * Size of the image most recently decoded by decodePalette.
     */
    public static int width;
    public static int height;
    /**
     * Record type per scene record: 1 means a named sprite, and any other value is stored as a
     * level code by setLevel.
     */
    public byte[] types;
    /**
     * Sprite per scene record, or null when the record is not type 1 or its sprite failed to load.
     */
    public Sprite[] objects;
    /**
     * The length-prefixed bytes that follow each record in the scene stream.
     */
    public byte[][] sectionData;
    /**
     * Per track point, the last non-sprite record type placed on side 0 (frontLevels) or on any
     * other side (backLevels); zero when none.
     */
    public byte[] frontLevels;
    public byte[] backLevels;
    /**
     * Per track point, flat triples of (record index, x offset, y offset), appended in stream
     * order.
     */
    public byte[][] leftSprites;
    public byte[][] rightSprites;

    /**
     * Set to the most recently constructed Road; readScene writes through it.
     */
    public static Road instance;
    /**
     * Cache of AI car sprites indexed by car id, so AI ids must be 0 to 3.
     */
    public Sprite[] cars;

    public Road () {
        instance=this;
    }

    /**
     * Writes the texture tables into RaceScreen.instance, so that object must already exist.
     */
    public final void initRoad (int numCars, int carOffset) throws Exception {
        cars=new Sprite[4];
        loadRoadImages();
    }

    public final void load (DataInputStream in) throws Exception {
        readScene(in);
    }

    public final RacingCar getCar (int carID, boolean containsCar) {
        return new RacingCar(loadCar(carID, containsCar), carID);
    }

    /**
     * Player sprites (flag true) are loaded fresh on each call; AI sprites are loaded once and
     * then reused from cars.
     */
    private Sprite loadCar (int id, boolean flag) {
        if (flag) {
            return RaceScreen.loadSprite("car"+id, 0);
        }
        if (cars[id]==null) {
            cars[id]=RaceScreen.loadSprite("ai_car"+id, 2);
        }

        return cars[id];
    }
    public final void update () {
        updateCamera();
    }

    public static void prepare () {
        RaceScreen.instance.updateSpeed();
    }

    /**
     * Finished items are removed before the remaining objects are updated.
     */
    public final void advance () {
        RaceScreen.instance.removeDoneItems();
        updateObjects();
    }

    /**
     * Walks from the last slot to the first and skips slots left null by readScene.
     */
    private void updateObjects () {
        for (int i=objects.length-1; i>-1; i--) {
            if (objects[i]==null) {
                continue;
            }

            objects[i].update();
        }
    }

    /**
     * The background goes first so that the road strips and sprites overwrite it.
     */
    public final void paint (Graphics g) {
        RaceScreen.instance.renderBackground(g);
        drawRoad(g);
    }

    /**
     * Dereferences cars and objects, so it needs initRoad and load to have run and must not be
     * called twice.
     */
    public final void dispose () {
        for (int i=0; i<cars.length; i++) {
            cars[i]=null;
        }

        cars=null;
        for (int i=0; i<objects.length; i++) {
            objects[i]=null;
        }

        objects=null;
        pixelIndex=null;
        palette=null;
        types=null;
        sectionData=null;
        leftSprites=null;
        rightSprites=null;
        frontLevels=null;
        backLevels=null;
    }

    /**
     * Projects track points prevTrack+8 down to prevTrack-behind twice. The first pass fills
     * ground bands and the second draws textured road strips, roadside signs, backdrops and cars.
     * Going far to near lets nearer items overwrite farther ones.
     */
    private void drawRoad (Graphics g) {
        int shakeTimer=RaceScreen.instance.shakeTimer;
        final int shakeDirection=RaceScreen.instance.shakeDirection;
        int shakeY=RaceScreen.instance.shakeY;

        final int prevTrack=RaceScreen.instance.focusIndex;
        int rotationAngle=RaceScreen.instance.cameraHeading;

        int[] trackX=RaceScreen.instance.trackX, trackY=RaceScreen.instance.trackY;
        short[] trackWidths=RaceScreen.instance.trackWidths, trackHeights=RaceScreen.instance.trackHeights;

        final int cameraX=RaceScreen.instance.cameraX, cameraHeight=RaceScreen.instance.cameraHeight,
                cameraY=RaceScreen.instance.cameraY;

        int centerX=RaceScreen.halfWidth;
        final int groundLevel=RaceScreen.panelTop, horizonLevel=RaceScreen.panelBottom;
        byte[] trackFlags=RaceScreen.instance.trackFlags;
        byte[][] textures=RaceScreen.instance.textures;
        int[] textureWidths=RaceScreen.instance.textureWidths, textureHeights=RaceScreen.instance.textureHeights,
                textureWidthBits=RaceScreen.instance.textureWidthBits;
        short[][] texturePalettes=RaceScreen.instance.texturePalettes;
        short[] stripPixels=RaceScreen.instance.stripPixels;
        byte[] rowCarCounts=RaceScreen.instance.rowCarCounts;
        RacingCar[][] rowCars=RaceScreen.instance.rowCars;

        RacingCar playerCar;
        // Bit 2 of the player's hitFlags forces a shake for this frame only; the local copy is not
        // written back.
        if (((playerCar=RaceScreen.instance.playerCar).hitFlags&2)!=0) {
            shakeTimer=3;
        }

        // ── Impact screen shake ─────────────────────────────────────────────
        int shakeX;
        // Shake direction is opposite to the sign of shakeDirection; with no shake, shakeY is
        // ignored too.
        if (shakeTimer>0) {
            shakeX=(shakeDirection<0) ? 2 : -2;
        }

        else {
            shakeX=0;
            shakeY=0;
        }

        // Also cover the segments passed since the previous frame
        int behind=0;
        // lastFocusIndex holds last frame's focusIndex, so points skipped when the camera jumped
        // several segments are drawn as well.
        if (RaceScreen.instance.lastFocusIndex!=0&&RaceScreen.instance.lastFocusIndex+1<prevTrack) {
            // Example: lastFocusIndex 10 and prevTrack 14 give behind 3, so the loops reach down
            // to point 11. A lastFocusIndex of 0 turns this off.
            behind=prevTrack-(RaceScreen.instance.lastFocusIndex+1);
        }

        // ── Draw ground on both sides of the road ───────────────────────────
        int cos=RaceScreen.cos(rotationAngle), sin=RaceScreen.sin(rotationAngle);
        // Top of the next ground band; the first, farthest point only sets it.
        int prevY=0;
        // Indices wrap modulo length-1, so the last trackX entry is never read. Example: length
        // 101 and i 103 give idx 3.
        for (int i=prevTrack+8; i>=prevTrack-behind; i--) {
            int idx=i;
            if (idx>=trackX.length-1) {
                idx -= (trackX.length-1);
            }

            // Transform world → screen
            int dx=(trackX[idx]-cameraX), dy=(cameraY-trackY[idx]),
                    dh=(cameraHeight-(trackHeights[idx]<<10)),
                    rx=(dx*cos-dy*sin)>>10,
                    ry=((dx*sin+dy*cos)>>10);
            // Clamping depth to at least 1024 (1.0 in 10-bit fixed point) keeps points near or
            // behind the camera from dividing by zero or flipping sides.
            if (ry<1024) {
                ry=1024;
            }
            // Road half-width is trackWidths*512, i.e. half of it in 10-bit fixed point.
            int lx=(rx-(((trackWidths[idx]<<10)>>1))),
                    rxx=(rx+(((trackWidths[idx]<<10)>>1)));
            // Perspective divide: lateral offset times 85 over depth, centred on halfWidth and
            // moved by the shake.
            lx=((lx*85)/ry+centerX+shakeX);
            rxx=((rxx*85)/ry+centerX+shakeX);
            int ty=((dh*85)/ry+groundLevel+shakeY);

            // A band needs a previous point, so the farthest point is skipped, as is any point
            // whose road lies wholly off screen.
            if (i!=prevTrack+8&&lx<Config.screenWidth&&rxx>=0) {
                // Fill ground below horizon
                int gc=Config.colors[RaceScreen.themeIndex];
                // Brightness is 640-(ry>>10)+150, capped at 640. Example: ry>>10 = 300 gives
                // 490/640 of the theme colour. Depths of 150 or less get full colour, and depths
                // of 790 or more go black.
                int m=640-(ry>>10), darkFactor=Math.min(m, 640);
                int groundCol=blendColor(gc, (darkFactor+150>640) ? 640 : darkFactor+150, 640);
                g.setColor(groundCol);
                // Fills from the previous band's top to this point's screen row across the full
                // width.
                g.fillRect(0, prevY, Config.screenWidth, ty-prevY);
            }

            prevY=ty;
        }

        // ── Draw road segments (painter's algorithm: far → near) ────────────
        int prevLX=0, prevRX=0, prevTY=0;
        // Repeats the first pass's projection so that each strip pairs this point with the farther
        // previous one.
        for (int i=prevTrack+8; i>=prevTrack-behind; i--) {
            int idx=i;
            if (i>=trackX.length-1) {
                idx -= (trackX.length-1);
            }

            int dx=(trackX[idx]-cameraX), dy=(cameraY-trackY[idx]),
                    dh=(cameraHeight-(trackHeights[idx]<<10)),
                    rx=(dx*cos-dy*sin)>>10,
                    ry=((dx*sin+dy*cos)>>10);
            if (ry<1024) {
                ry=1024;
            }
            int lx=(rx-(((trackWidths[idx]<<10)>>1))),
                    rxx=(rx+(((trackWidths[idx]<<10)>>1)));
            lx=((lx*85)/ry+centerX+shakeX);
            rxx=((rxx*85)/ry+centerX+shakeX);
            int ty=((dh*85)/ry+groundLevel+shakeY);

            // Levels 10, 11 and 12 are record types that readScene stored through setLevel.
            int topLevel=getLevel(idx, 0), bottomLevel=getLevel(idx, 1);
            boolean isUpHill=(topLevel==10||bottomLevel==10),
                    isDownHill=(((topLevel==11||bottomLevel==11))||
                            ((topLevel==12||bottomLevel==12))) ? true : false;

            if (i!=prevTrack+8) {
                // A strip is textured only while its far edge is above panelBottom.
                if (prevTY<horizonLevel) {
                    int segHeight=ty-prevTY;
                    // The low four bits of trackFlags pick the texture; a slot that failed to load
                    // falls back to texture 0.
                    int texIdx=trackFlags[idx]&0xF;
                    if (textures[texIdx]==null) {
                        texIdx = 0;
                    }

                    int texW=textureWidths[texIdx], texH=textureHeights[texIdx],
                            texWBits=textureWidthBits[texIdx];
                    byte[] texData=textures[texIdx];
                    short[] texPalette=texturePalettes[texIdx];

                    if (!isUpHill&&!isDownHill) {
                        Math.min(640-(ry>>10), 640);
                    }
                    else {
                        Math.min(640-(ry>>10), 640);
                    }

                    // The previous point gives the strip's top (far) edges and this point gives
                    // its bottom edges.
                    int leftX=lx, rightX=rxx, prevLeftX=prevLX, prevRightX=prevRX;
                    // The pixel span is the union of this and the previous edges, clamped to the
                    // screen; rows are packed back to back in stripPixels, spanW pixels each,
                    // so segHeight*spanW must fit its size.
                    int cx=0,  rowStartL=Math.max(0, Math.min(leftX, prevLeftX)),
                            rowEndR=Math.min(Config.screenWidth,    Math.max(rightX, prevRightX)),
                            spanW=rowEndR-rowStartL;
                    // Edges move in 16.16 fixed point. Example: segHeight 10, prevLeftX 40 and
                    // leftX 20 give dxL of -2<<16, so the left edge moves 2 pixels left per row.
                    if (segHeight>0&&spanW>0) {
                        int dxL=((leftX-prevLeftX)<<16)/segHeight,
                                dxR=((rightX-prevRightX)<<16)/segHeight;
                        int currLX=prevLeftX<<16,  currRX=prevRightX<<16;
                        // Steps the texture row so that all texH rows fit into segHeight screen
                        // rows.
                        int dTX=((texH<<16)/segHeight);
                        int currTX=(0<<16);
                        for (int row=0; row<segHeight; row++) {
                            int screenRow=prevTY+row;
                            if (screenRow>=horizonLevel) {
                                break;
                            }

                            int xS=currLX>>16,  xE=currRX>>16;
                            if (xS<Config.screenWidth&&xE>=0) {
                                // Row offset is the texture row shifted by texWBits, a floor log2,
                                // so it matches texW only when the width is a power of two.
                                int texLine=(currTX>>16)<<texWBits<<16;
                                int stt=(xS>0) ? xS : 0, endd=(xE<Config.screenWidth) ? xE : Config.screenWidth;
                                // Texture columns per screen pixel, so the full texture width
                                // spans the row from xS to xE.
                                int dTS=(xE!=xS) ? ((texW<<16)/(xE-xS)) : 0;
                                // When the left edge is clipped at 0, the texture coordinate skips
                                // the hidden pixels.
                                if (stt>xS) {
                                    texLine += ((stt-xS)*dTS);
                                }

                                // Offsets of this row inside its spanW-wide slot in stripPixels;
                                // the pixels around the road are set to 0.
                                int s=(stt-rowStartL)+cx;
                                int e=(endd-rowStartL)+cx;
                                for (int k=cx; k<s; k++) {
                                    stripPixels[k]=0;
                                }

                                for (int k=e; k<spanW+cx; k++) {
                                    stripPixels[k]=0;
                                }

                                for (int k=s; k<e; k++) {
                                    stripPixels[k]=texPalette[texData[texLine>>16]&0xFF];
                                    texLine += dTS;
                                }
                            }
                            // cx moves on for every row, even an off-screen one, so each row stays
                            // spanW entries apart for drawStrip.
                            cx += spanW;
                            currLX += dxL;
                            currRX += dxR;
                            currTX += dTX;
                        }
                        // The drawn height stops at panelBottom, matching the rows that break out
                        // of the loop above.
                        int bottomY=prevTY+segHeight;
                        if (bottomY>=horizonLevel) {
                            bottomY = horizonLevel;
                        }

                        Config.drawStrip(g, stripPixels, 0, spanW, rowStartL, prevTY, spanW,
                                bottomY-prevTY);
                    }
                }

                // Point 0 never gets roadside sprites.
                if (idx!=0) {
                    // Left side sprites
                    for (int j=0, len=leftSprites[idx].length/3; j<len; j++) {
                        // Left signs are placed from the left road edge lx and right signs from
                        // the right edge rxx; each triple gives the record index and signed
                        // offsets.
                        drawSign(g, 0, leftSprites[idx][j*3]&0xFF, lx, ty, ry, leftSprites[idx][j*3+1],
                                leftSprites[idx][j*3+2]);
                    }

                    // Right side sprites
                    for (int j=0, len=rightSprites[idx].length/3; j<len; j++) {
                        drawSign(g, 1, rightSprites[idx][j*3]&0xFF, rxx, ty, ry, rightSprites[idx][j*3+1],
                                rightSprites[idx][j*3+2]);
                    }
                }

                // ── Draw car at this position ───────────────────────────────────
                int pos;
                // pos counts from the nearest drawn point, so pos 0 is prevTrack-behind.
                // rowCarCounts[pos] is how many cars rowCars[pos] holds.
                if (behind==0) {
                    pos=i-prevTrack;
                }
                else {
                    pos=i-prevTrack+behind;
                }

                // Without wrap this is the final, nearest point, so pending items go over every
                // road strip but under that point's cars.
                if (idx==prevTrack-behind) {
                    drawBackdrops(g);
                }

                // The player is drawn at its own scale. Running AI cars are scaled against the
                // player: player scale 2048 and car scale 4096 give 512.
                if (pos<rowCarCounts.length) {
                    for (int j=0; j<rowCarCounts[pos]; j++) {
                        RacingCar car;
                        if (((car=rowCars[pos][j])==playerCar)) {
                            car.paint(g, shakeX, shakeY);
                        }

                        else if ((car.running)) {
                            car.paint(g, shakeX, shakeY,
                                    (playerCar.scale<<10)/car.scale);
                        }
                    }
                }
            }

            // The current edges become the far edges of the next, nearer strip.
            prevLX=lx;
            prevRX=rxx;
            prevTY=ty;
        }
    }
    private int getLevel (int i, int side) {
        if (side==0) {
            return frontLevels[i];
        }
        return backLevels[i];
    }
    /**
     * Loads road<theme>_0 to _3.png. A failed load leaves that slot null and is silently skipped,
     * and drawRoad then uses slot 0.
     */
    private void loadRoadImages () throws Exception {
        RaceScreen.instance.textures=new byte[4][];
        RaceScreen.instance.texturePalettes=new short[4][];
        RaceScreen.instance.textureWidths=new int[4];
        RaceScreen.instance.textureHeights=new int[4];
        RaceScreen.instance.textureWidthBits=new int[4];
        RaceScreen.instance.textureHeightBits=new int[4];
        for (int i=0; i<4; i++) {
            try {
                decodePalette(ResourceLoader.readBytes("road"+RaceScreen.themeIndex+"_"+i+".png"));
                RaceScreen.instance.textures[i]=pixelIndex;
                // The statics are cleared after hand-off so the next decode cannot alias this
                // texture's arrays.
                pixelIndex=null;
                RaceScreen.instance.texturePalettes[i]=palette;
                palette=null;
                RaceScreen.instance.textureWidths[i]=width;
                RaceScreen.instance.textureHeights[i]=height;
                RaceScreen.instance.textureWidthBits[i]=bitLength(RaceScreen.instance.textureWidths[i]);
                RaceScreen.instance.textureHeightBits[i]=bitLength(RaceScreen.instance.textureHeights[i]);
            }

            catch (Exception e) {
            }
        }

        // Holds a quarter screen of rows, so a strip's segHeight times spanW must fit here.
        RaceScreen.instance.stripPixels=
                new short[Config.screenWidth*(Config.screenHeight/4)];
    }

    /**
     * Stream format: a record count, then per record a type byte, a UTF name if the type is 1, and
     * a length byte plus that many data bytes. Then per track point come an item count and items
     * of (record index, side byte), followed by two signed offset bytes when the record is a
     * sprite.
     */
    private void readScene (DataInputStream in) throws Exception {
        int count=RaceScreen.instance.trackX.length;
        int numSprites=in.read();
        String[] spriteNames=new String[numSprites];
        objects=new Sprite[numSprites];
        types=new byte[numSprites];
        sectionData=new byte[numSprites][];
        for (int i=0; i<numSprites; i++) {
            byte type=in.readByte();
            types[i]=type;
            if (type==1) {
                spriteNames[i]=in.readUTF();
                // Mode 1 sprites are anchored at origin 0,0 so that drawSign's offsets place them
                // from the road edge.
                objects[i]=RaceScreen.loadSprite(spriteNames[i], 1);
                if (objects[i]!=null) {
                    objects[i].name=spriteNames[i];
                    objects[i].setOrigin(0, 0);
                }
            }

            else {
                objects[i]=null;
            }

            byte[] data;
            int length=in.readUnsignedByte();
            data=sectionData[i]=new byte[length];
            // A stream that ends early throws here and the error is swallowed, so the rest of this
            // record's data stays zero.
            try {
                in.readFully(data);
            }

            catch (IOException e) {}
        }

        GameCanvas.throttleFrame();
        // Each point starts with an empty array so that appending by copy needs no null check.
        instance.leftSprites=new byte[count][0];
        instance.rightSprites=new byte[count][0];
        frontLevels=new byte[count];
        backLevels=new byte[count];
        for (int i=0; i<count; i++) {
            int segment=i;
            int numItems=in.read();
            for (int j=0; j<numItems; j++) {
                int idx=in.read();
                int side=in.read();
                byte type;
                if ((type=types[idx])==1) {
                    // The offsets are read even when the sprite failed to load, which keeps the
                    // stream aligned.
                    final byte sx=in.readByte(), sy=in.readByte();
                    if (objects[idx]!=null) {
                        byte[][] items=((side==0) ? leftSprites : rightSprites);
                        byte[] items2=new byte[items[segment].length+3];
                        System.arraycopy(items[segment], 0, items2, 0, items[segment].length);
                        items2[items[segment].length]=(byte) idx;
                        items2[items[segment].length+1]=sx;
                        items2[items[segment].length+2]=sy;
                        items[segment]=items2;
                    }
                }

                else {
                    // A later level record on the same side overwrites an earlier one.
                    setLevel(segment, type, side);
                }
            }
        }
    }

    /**
     * Scales each 8-bit channel of 0xRRGGBB by num/denom and drops any bits above 24. Example:
     * 0x808080 with 320/640 gives 0x404040.
     */
    private static int blendColor (int c1, int num, int denom) {
        if (num<=0) {
            return 0;
        }

        if (num>=denom) {
            return c1;
        }

        return ((((c1>>16)&0xFF)*num/denom)<<16)|((((c1>>8)&0xFF)*num/
                denom)<<8)|((((c1)&0xFF)*num/denom));
    }
    /**
     * The scale argument is the projected depth ry. Size is the player scale divided by depth,
     * times 1.5. Example: player scale 1024 at depth 2048 gives 512, then 768.
     */
    private void drawSign (Graphics g, int side, int idx, int screenX, int screenY, int scale,
                           byte px, byte py) {
        int size=((((RaceScreen.instance.playerCar.scale<<10)/scale)*3)/
                2);
        if (objects[idx]==null) {
            return;
        }
        Sprite sprite;
        if ((sprite=objects[idx]).name.equals("england_house1")||sprite.name.equals("england_house2")) {
            size *= 2;
        }

        // Offsets are projected like road points, multiplied by 85 and divided by depth.
        int cnt=sprite.frames.length, szX=(px*85<<10)/scale,
                szY=(py*85<<10)/scale;
        // The scale is set on every frame of the sprite, then the frame chosen by the current
        // sequence is drawn.
        for (int i=0; i<cnt; i++) {
            sprite.frames[i].setScale(size);
        }

        Frame cur=sprite.frames[sprite.sequences[sprite.sequence][sprite.frame]];
        screenY -= cur.offsetY;
        screenY += szY;
        // Left signs shift left by their frame offset and projected x, and right signs shift right
        // by projected x only, so both move away from the road.
        if (side==0) {
            screenX -= cur.offsetX;
            screenX -= szX;
            cur.draw(g, screenX, screenY);
        }

        else {
            screenX += szX;
            cur.draw(g, screenX, screenY);
        }
    }
    /**
     * Draws pendingItems from index pendingCount-1 down to 0.
     */
    private static void drawBackdrops (Graphics g) {
        int numSprites=RaceScreen.instance.pendingCount;
        Sprite[] sprites=RaceScreen.instance.pendingItems;
        for (int i=numSprites-1; i>=0; i--) {
            sprites[i].draw(g);
        }
    }

    /**
     * Collects distinct pixel values in first-seen order using a linear search. Example: A,B,A,C
     * gives palette A,B,C and indices 0,1,0,2. More than 256 distinct colours overflow the colors
     * array. Indices of 128 or more are stored as negative bytes, which drawRoad reads back with
     * &0xFF.
     */
    private static void decodePalette (byte[] data) throws Exception {
        Frame anim=new Frame(data, null);
        width=anim.width;
        height=anim.height;
        Object raw=anim.pixels;
        short[] pal=(short[]) raw;
        short[] colors=new short[256];
        pixelIndex=new byte[pal.length];
        int total=0;
        res:
        for (int i=0; i<pal.length; i++) {
            short pix=pal[i];
            int p=0;
            for (p=0; p<total; p++) {
                if (pix==colors[p]) {
                    pixelIndex[i]=(byte) p;
                    continue res;
                }
            }

            colors[total]=pix;
            pixelIndex[i]=(byte) total;
            total++;
        }

        palette=new short[total];
        System.arraycopy(colors, 0, palette, 0, total);
    }

    /**
     * Floor of log2 for p of 1 or more, and 0 for smaller values; 64 gives 6 and 100 also gives 6.
     */
    private static int bitLength (int p) {
        int c=0;
        while ((p >>= 1)>0) {
            c++;
        }

        return c;
    }
    private void setLevel (int id, byte level, int side) {
        if (side==0) {
            frontLevels[id]=level;
        }

        else {
            backLevels[id]=level;
        }
    }
    /**
     * Places the camera 36 units behind the car along its heading, 15360 above groundHeight, with a
     * lagging vertical offset.
     */
    private static void updateCamera () {
        RacingCar car=RaceScreen.instance.playerCar;
        int[] sections=RaceScreen.instance.trackX;

        // Remember the previous segment index and take the one behind the player car
        RaceScreen.instance.lastFocusIndex=RaceScreen.instance.focusIndex;
        // The focus point is one behind the car, wrapping modulo length-1. With trackIndex 0 and
        // length 101 it is 99.
        RaceScreen.instance.focusIndex=car.trackIndex-1;
        if (RaceScreen.instance.focusIndex<0) {
            RaceScreen.instance.focusIndex += (sections.length-1);
        }

        // Get car orientation
        RaceScreen.instance.cameraHeading=car.heading;
        // Brings any heading above -360 into the range 0 to 359.
        RaceScreen.instance.cameraHeading=(car.heading+360)%360;

        // Camera position behind and above the car
        final int cameraX=(car.posX-(36*RaceScreen.sin(RaceScreen.instance.cameraHeading))),
                baseHeight=(car.groundHeight+15360),
                cameraY=(car.posY+(36*RaceScreen.cos(RaceScreen.instance.cameraHeading)));

        // ── Vertical camera lag ─────────────────────────────────────────────
        if (RaceScreen.instance.raceState==1) {
            // During state 1 the camera starts raised by (countdownTicks-15)<<10 and comes down as
            // ticks run out. Example: 20 ticks give 5120, and 15 or fewer give 0.
            RaceScreen.instance.cameraLag=((RaceScreen.instance.countdownTicks-15)<<10);
            if (RaceScreen.instance.cameraLag<0) {
                RaceScreen.instance.cameraLag=0;
            }
        }

        else if (RaceScreen.instance.cameraBaseHeight<baseHeight) {
            // Rising ground lowers the lag by 256 per frame to a floor of -2048, so the camera
            // height trails the climb. Falling ground raises it to at most 2048, and level ground
            // eases it back to 0 in steps of 256.
            RaceScreen.instance.cameraLag -= 256;
            if (RaceScreen.instance.cameraLag<-2048) {
                RaceScreen.instance.cameraLag=-2048;
            }
        }

        else {
            if (RaceScreen.instance.cameraBaseHeight>baseHeight) {
                RaceScreen.instance.cameraLag += 256;
                if (RaceScreen.instance.cameraLag>2048) {
                    RaceScreen.instance.cameraLag=2048;
                }
            }

            else {
                if (RaceScreen.instance.cameraLag>0) {
                    RaceScreen.instance.cameraLag -= 256;
                }

                else if (RaceScreen.instance.cameraLag<0) {
                    RaceScreen.instance.cameraLag += 256;
                }
            }
        }

        // Stored so that the next frame can tell whether the ground rose or fell.
        RaceScreen.instance.cameraBaseHeight=baseHeight;
        RaceScreen.instance.cameraX=cameraX;
        RaceScreen.instance.cameraY=cameraY;
        RaceScreen.instance.cameraHeight=baseHeight+RaceScreen.instance.cameraLag;
    }

    public static void loadCarAssets () {
        RaceScreen.instance.boostSprite=RaceScreen.loadSprite("car_jet", 0);
    }

    public static final int[] speeds={
            30, 15, 60, 25, 90, 35
    };

    static {
        int[][] palettes={
                {
                        (0x7A7F72), (0x4C5353), (0x293233)
                },

                {
                        (0x7A7F72), (0x4C5353), (0x293233)
                },

                {
                        (0x7A7F72), (0x4C5353), (0x293233)
                },

                {
                        (0x7A7F72), (0x4C5353), (0x293233)
                },

                {
                        (0x7A7F72), (0x4C5353), (0x293233)
                },
        };

        int[] colors={
                (0x5A5B5D), (0x5A5B5D), (0x8A8B8E)
        };
    }
}
