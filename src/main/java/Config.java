import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Screen, keys, sound and the game's tables. GameCanvas extends it; the screen size is read in
 * the constructor, before RaceScreen and GameMenu load, since their static fields read it.
 */
public abstract class Config extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static boolean debugMode = false;
    private static Config canvas;

    /**
     * Fonts by index; TextRenderer style n uses fonts[fontIndices[2n]] in colour fontIndices[2n+1].
     */
    public static final Font[] fonts = {
        Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ),
        Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ),
        Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ),
        Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ),
        Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL )
    };
    public static final int[] fontIndices = {
        2, 0xffffff, // 0 panel titles
        1, 0xffffff, // 1 menu rows
        0, 0x000000, // 2 body text
        4, 0xffffff, // 3 counters and small labels
        3, 0xeebf00, // 4 finish banner
        2, 0xeebf00, // 5 highlighted rows
        3, 0xffffff, // 6 position and speed
        4, 0xffffff, // 7 race time and laps
        3, 0xeebf00  // 8 countdown
    };

    /** Text ids of the settings rows: music, vibration, debug, reset progress. */
    public static final int[] optionList = { 21, 22, 23, 62 };
    /** Text ids of the pause rows: resume, restart, music, vibration, help, debug, flash, quit. */
    public static final int[] settingsItems = { 42, 43, 21, 22, 18, 23, 61, 13 };
    /** Panel borders: top, inner top, bottom, side. */
    public static final int[] panelInsets = { 2, 2, 2, 2 };

    // Tracks, by track number.
    public static final int[] trackFlags = { 16, 0, 16 };
    public static final int[] levelTracks = { 0, 1, 2 };
    public static final String[] trackFiles = { "forest", "canyon", "hills" };
    public static final int[] nextTracks = { 1, 2, 2 };
    public static final int[] trackThemes = { 0, 1, 0 };
    public static final String[] trackNames = { "Forest Ring", "Canyon Run", "Hill Loop" };
    public static final int[] trackNameIndex = { 0, 1, 2 };
    /** True while a track is locked. */
    public static final boolean[] trackLocked = { false, true, true };

    // Cars, by style: 0 the player, 1 and 2 the AI cars.
    public static final int[] topSpeeds = { 200, 185, 190 };
    public static final int[] gearRatios = { 10, 10, 10 };
    /** Drift width, brake strength, steering stiffness. */
    public static final int[] carHandling = { 12, 4, 10 };
    public static final int[][] segmentTables = { { 6, 4, 3, 2 }, { 6, 4, 3, 2 }, { 6, 4, 3, 2 } };

    // Themes.
    public static final int[] skyHeights = { 150, 150 };
    public static final int[] skyColors = { 0x6aaef0, 0xf0c890 };
    public static final int[] groundColors = { 0x3a7a2a, 0xb08040 };
    public static final int[] colors = groundColors;

    private static final Player[] players = new Player[16];
    private static Player music;
    private static int[] stripBuffer = new int[0];

    protected Config() {
        setFullScreenMode( true );
        canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 left and 128 right soft key (mirrored by
     * softKeysSwapped); keys 1 and 7 steer as 0x100 and 0x400, keys 3 and 9 as 0x200 and 0x800.
     */
    public int getKeyMask( int keyCode ) {
        switch( keyCode ) {
            case -6:
                return GameCanvas.softKeysSwapped ? 128 : 64;
            case -7:
                return GameCanvas.softKeysSwapped ? 64 : 128;
            case KEY_NUM1:
                return 0x100;
            case KEY_NUM3:
                return 0x200;
            case KEY_NUM7:
                return 0x400;
            case KEY_NUM9:
                return 0x800;
        }
        switch( getGameAction( keyCode ) ) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    public static void refresh() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Command 0 prepares the sound, 1 stops every player, 2 resumes the music stopped last and
     * returns 0 while it cannot be started yet. Every other call returns 1.
     */
    public static int stopSound( int command ) {
        if( command == 1 ) {
            for( int i = 0; i < players.length; i++ ) {
                try {
                    if( players[ i ] != null ) {
                        players[ i ].stop();
                    }
                }
                catch( Exception e ) {
                }
            }
        }
        else if( command == 2 && music != null && GameCanvas.soundOn ) {
            try {
                music.start();
            }
            catch( Exception e ) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Command 4 prefetches track s<track>.wav, 3 plays it while sound is on. Tracks 0 (menu), 10
     * (pause) and 14 (race) are music and loop, and GameCanvas.musicTrack keeps the last one
     * asked for; the others are effects. A failing player is skipped.
     */
    public static void playSound( int command, int track ) {
        boolean isMusic = track == 0 || track == 10 || track == 14;
        if( command == 3 && isMusic ) {
            GameCanvas.musicTrack = track;
        }
        try {
            if( players[ track ] == null ) {
                InputStream in = ResourceLoader.getStream( "s" + track + ".wav" );
                players[ track ] = Manager.createPlayer( in, "audio/x-wav" );
                players[ track ].realize();
            }
            Player player = players[ track ];
            if( command == 4 ) {
                player.prefetch();
                return;
            }
            if( !GameCanvas.soundOn ) {
                return;
            }
            player.stop();
            player.setMediaTime( 0 );
            if( isMusic ) {
                if( music != null && music != player ) {
                    music.stop();
                }
                music = player;
                player.setLoopCount( -1 );
            }
            player.start();
        }
        catch( Exception e ) {
        }
    }

    public static void vibrate( int millis ) {
        if( GameCanvas.vibrationOn ) {
            GameCanvas.display.vibrate( millis );
        }
    }

    public static void addScore( int points ) {
        RaceScreen.points += points;
    }

    /**
     * Draws w x h pixels in the 16-bit ARGB 4444 form of Frame.pixels; 0 is transparent.
     */
    public static void drawStrip( Graphics g, short[] pixels, int offset, int scanlength, int x, int y, int w, int h ) {
        if( stripBuffer.length < w * h ) {
            stripBuffer = new int[ w * h ];
        }
        for( int row = 0; row < h; row++ ) {
            for( int col = 0; col < w; col++ ) {
                int p = pixels[ offset + row * scanlength + col ];
                int c = ( p & 0xf000 ) << 16 | ( p & 0xf00 ) << 12 | ( p & 0xf0 ) << 8 | ( p & 0xf ) << 4;
                stripBuffer[ row * w + col ] = c | c >>> 4;
            }
        }
        g.drawRGB( stripBuffer, 0, w, x, y, w, h, true );
    }
}
