/*
 * Runs the game on its own thread and acts as the screen that draws it. Each pass of run handles a
 * pending pause, advances the current screen by the integer state, then calls tick and sleeps so
 * that a pass lasts at least 60 ms. paint switches on the same state to draw that screen. Startup
 * goes from initialize (0) to the sound prompt (6), the branding images (5), the splash (8) and
 * the title (2), then hands over to GameMenu; a race runs in state 100. Key events set bit masks
 * that the update methods take with wasPressed, and saved progress lives in slot records of the
 * "dirt" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Config implements Runnable, CommandListener {
    /**
     * Flips on every pass while state is 100 and is false otherwise; while it is true, run skips
     * both tick and the sleep, so during a race they happen on every second pass only.
     */
    public static boolean toggle = false;
    /**
     * Set by handlePause and cleared once Config.stopSound(2) returns nonzero inside updateState.
     */
    private boolean resumePending;
    /**
     * Checked at the top of each run pass; handlePause clears it, so one request is handled once.
     */
    public static boolean pauseRequested;
    public static boolean running;
    /**
     * While true, updateState and tick are skipped, but run still sleeps whenever toggle is false.
     */
    public static boolean updatesPaused;
    /**
     * -1 means leaving state 4 starts no track.
     */
    public static int musicTrack = -1;
    public static boolean vibrationOn = true;
    public static boolean soundOn = true;
    private RaceScreen game;
    public static Display display;
    public static Main midlet;
    public static GameCanvas instance;
    public static Random random = new Random();
    /**
     * Grows once per updateState that completes; drawTitle blinks its prompt on bit value 4, so
     * the prompt shows for 4 passes and then hides for 4.
     */
    public static int frameCount;
    /**
     * Millisecond clock cut to int; both the branding and splash timers measure from it.
     */
    private int lastBrandMillis;
    public static Frame[] uiImages;
    /**
     * Screen selector shared by updateState and paint: 0 init, 2 title, 3 loading (only inside
     * throttleFrame), 4 wait for key, 5 branding, 6 sound prompt, 7 language menu, 8 splash, 10
     * menu, 30 session, 40 loading then menu, 100 race.
     */
    public static int state = -1;
    /**
     * The state that state 4 returns to when a key is pressed.
     */
    public static int menuTarget;
    /**
     * While true, state 10 neither updates nor paints GameMenu; startGame holds it while building
     * the race.
     */
    public static boolean busy = false;
    public static int brandIndex;
    private static Frame brandImage;
    /**
     * Highlighted row, shared by the sound prompt and the language menu.
     */
    private int selection;
    private static Frame screenImage;
    private String[] languageFiles;
    private String[] languageNames;
    /**
     * When true, drawSoftKeys mirrors the left and right soft key images.
     */
    public static boolean softKeysSwapped;
    public static long lastFrameTime;
    private static Frame[] spinnerFrames;
    private static int spinnerIndex;
    /**
     * Stored as the first int of save slot 0; initialize adds one after any load.
     */
    private static int progress;
    public static String[] texts;
    /**
     * Bits of keys that are down now; keyReleased clears them.
     */
    public static int keysHeld;
    /**
     * Bits of keys pressed since they were last consumed; they stay set after release until
     * wasPressed, anyKeyPressed or clearKeys clears them.
     */
    public static int keysPressed;
    /**
     * Key masks that comboEntered expects in this order, one press per entry.
     */
    public static final int[] comboMasks = {
        1,
        2,
        1,
        2,
        4,
        4,
        8,
        8
    };
    public static int comboIndex;

    /**
     * instance is set before the thread starts, so readTexts can use instance.getClass() once the
     * loop reaches initialize.
     */
    public GameCanvas( Main midlet ) {
        GameCanvas.midlet = midlet;
        GameCanvas.instance = this;
        display = Display.getDisplay( midlet );
        display.setCurrent( this );
        Thread thread = new Thread( this );
        thread.start();
    }

    /**
     * Every exception inside a pass is swallowed, so the loop only ends when running turns false,
     * after which sound stops and the MIDlet is destroyed.
     */
    public final void run() {
        running = true;
        state = 0;

        while( running ) {
            long startTime = System.currentTimeMillis();
            try {
                if( pauseRequested ) {
                    handlePause();
                }
                if( !updatesPaused ) {
                    updateState();

                    if( !toggle ) {
                        tick();
                    }

                }
                if( !toggle ) {
                    // A pass that took 25 ms sleeps 35 ms; one of 60 ms or more does not sleep.
                    long elapsed = System.currentTimeMillis() - startTime;
                    if( elapsed < 60L ) {
                        Thread.sleep( 60L - elapsed );
                    }
                }
            }
            catch( Exception ex ) {
            }
        }
        Config.stopSound( 1 );
        midlet.destroyApp( true );
        midlet.notifyDestroyed();
    }

    private void updateState()
    {
        try {
            // The retry runs before the state switch, every pass, regardless of the screen.
            if( resumePending ) {
                // resumePending stays set while soundCommand(2) returns 0, so the command is
                // retried every frame.
                resumePending = Config.stopSound( 2 ) == 0;
            }
            if( state != 100 ) {
                toggle = false;
            }
            else {
                toggle = !toggle;
            }
            switch( state ) {

                case 0:
                    initialize();
                    break;
                case 2:
                    updateTitle();
                    break;
                case 4:
                    // Any key leaves for menuTarget, restarting track musicTrack when one is set.
                    if( anyKeyPressed() ) {
                        state = menuTarget;
                        if( musicTrack != -1 ) {
                            Config.playSound( 3, musicTrack );
                        }
                    }
                    break;
                case 5:
                    updateBranding( false );
                    break;
                case 6:
                    updateSoundPrompt();
                    break;
                case 7:
                    updateLanguageMenu();
                    break;
                case 8:
                    updateSplash();
                    break;
                case 10:
                    if( !busy ) {
                        GameMenu.updateFrame();
                    }
                    break;
                case 30:
                    GameSession.update();
                    break;
                case 40:
                    state = 10;
                    break;
                case 100:
                    // wasPressed is evaluated first, so a press of mask 128 during a raceState
                    // other than 0 is consumed and game.update runs instead.
                    if( wasPressed( 128 ) && game.raceState == 0 ) {
                        GameMenu.suspendRace();
                        GameMenu.changeState( 200 );
                        Config.stopSound( 1 );
                    }
                    else {
                        game.update();
                    }
                    break;
            }

            // Skipped when any case throws, since the catch below swallows the error.
            frameCount++;
        }
        catch( Throwable t ) {
        }
    }

    public final void paint( Graphics g )
    {
        // Nothing is drawn before run starts or after it stops; states without a case here, such
        // as 0, leave the screen untouched.
        if( !running ) {
            return;
        }
        try {

            switch( state ) {

                case 2:
                    drawTitle( g );
                    break;
                case 3:
                case 40:
                    drawLoading( g );
                    break;
                case 4:
                    clearScreen( g, 0 );
                    // Anchor 17 is Graphics TOP|HCENTER, so the prompt is centred horizontally
                    // around the vertical middle of the screen.
                    TextRenderer.drawText( 1, g, texts[ 55 ], Config.screenWidth >> 1, ( Config.screenHeight - TextRenderer.fontHeights[ 0 ] ) >> 1, 17 );
                    break;
                case 5:
                    drawBranding( g );
                    break;
                case 6:
                    drawSoundPrompt( g );
                    break;
                case 7:
                    drawLanguageMenu( g );
                    break;
                case 8:
                    drawSplash( g );
                    break;
                case 10:
                    if( !busy ) {
                        GameMenu.paint( g );
                    }
                    break;
                case 30:
                    GameSession.draw( g );
                    break;
                case 100:
                    game.render( g );
                    break;
            }
        }
        catch( Throwable t ) {
        }
    }

    /**
     * Runs once from state 0 and leaves state set to 6 through enterSoundPrompt, so the sound
     * prompt follows directly and the language menu (7) is not entered from here.
     */
    private void initialize()
        throws Exception
    {
        if( Config.debugMode ) {
            TextRenderer.loadFont( 0 );
            TextRenderer.loadFont( 1 );
            TextRenderer.loadFont( 4 );
            TextRenderer.loadFont( 2 );
            TextRenderer.loadFont( 3 );
        }
        // drawSoftKeys reads entries 0 to 2 of uiImages, so this split must give at least three
        // frames.
        uiImages = new Frame( ResourceLoader.loadResource( 65537 ) ).splitFrames( 3 );
        Config.stopSound( 0 );
        Config.playSound( 4, 0 );
        Config.playSound( 4, 14 );
        Config.playSound( 4, 10 );

        String prop;
        prop = this.getAppProperty2( "ms-skPos" );
        // Without the property, softKeysSwapped keeps its previous value.
        if( prop != null ) {
            softKeysSwapped = prop.equals( "1" );
        }

        GameSession.open( 1 );
        // Slot 0 is loaded only when no session is open.
        if( !GameSession.isOpen() ) {
            loadSave( 0 );
        }
        progress++;
        loadTextFile( "lang.dat" );
        enterSoundPrompt();
        // The about text is built from text 29 with its first "%U" replaced by the MIDlet-Version
        // property, then wrapped to screenWidth - 26 pixels in font 2.
        prop = this.getFormattedText( 29, this.getAppProperty2( "MIDlet-Version" ) );

        int maxWidth = Config.screenWidth - 6;
        GameMenu.aboutHeight = TextRenderer.textHeight( 2, prop, maxWidth - 20 );
        GameMenu.aboutLines = wrapText( prop, maxWidth - 20, 2 );
    }

    /**
     * Runs on the calling thread while busy hides the menu; each throttleFrame between steps draws
     * one loading-screen frame so the spinner moves during the slow work.
     */
    public final void startGame()
    {
        busy = true;
        throttleFrame();

        Config.stopSound( 1 );
        throttleFrame();
        System.gc();
        throttleFrame();
        try {
            if( game == null ) {
                // The RaceScreen is created once and reused by restart on later games.
                game = new RaceScreen();
            }
            throttleFrame();
            game.restart();
        }
        catch( Exception e ) {
            // A failed restart is only printed; state still becomes 100 below.
            e.printStackTrace();
        }
        Config.playSound( 3, 14 );

        throttleFrame();
        busy = false;
        // state changes last, so the race is not updated before restart has run.
        state = 100;
    }

    private void startBranding() {
        // brandIndex 0 makes the forced call below load the first branding image right away.
        brandIndex = 0;
        clearKeys();
        state = 5;
        updateBranding( true );
    }

    private static void clearBrandImage() {
        brandImage = null;
    }

    /**
     * Shows the images named "brand" plus 0, 1, 2 and so on, each for a little over 2000 ms. Key
     * mask 64 skips to the splash, and the first missing or unreadable image ends the sequence;
     * with two images present, the third attempt at about 4 s goes to the splash.
     */
    private void updateBranding( boolean forceReset )
    {
        boolean loadFailed = false;
        if( !forceReset && wasPressed( 64 ) ) {
            loadFailed = true;
        }
        else if( (int)System.currentTimeMillis() - lastBrandMillis > 2000 || forceReset ) {
            try {
                brandImage = null;
                byte[] data = ResourceLoader.readBytes( "brand" + brandIndex + ".png" );
                if( data != null ) {
                    brandImage = new Frame( data );
                }
                if( brandImage == null ) {
                    loadFailed = true;
                }
                brandIndex++;
                lastBrandMillis = (int)System.currentTimeMillis();
            }
            catch( Exception e ) {
                loadFailed = true;
            }
        }
        if( loadFailed ) {
            clearBrandImage();
            startSplash();
        }
    }

    private static void drawBranding( Graphics g )
    {
        clearScreen( g, 0 );
        if( brandImage != null ) {
            brandImage.draw( g, ( Config.screenWidth - brandImage.width ) >> 1, ( Config.screenHeight - brandImage.height ) >> 1 );
        }
    }

    public static void clearScreen( Graphics g, int color )
    {
        g.setColor( color );
        g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
    }

    /**
     * Also entered from updateLanguageMenu after a language is chosen.
     */
    private void enterSoundPrompt() {
        state = 6;
        // Opens with option 1 highlighted, so an immediate confirm leaves soundOn false.
        selection = 1;
    }

    /**
     * Selection wraps between 0 and 1. soundOn becomes true only when option 0 is confirmed.
     */
    private void updateSoundPrompt()
    {
        // Masks 16 and 64 confirm; 1 moves up and 2 moves down, wrapping so that both keys toggle
        // between the two rows.
        if( wasPressed( 16 ) || wasPressed( 64 ) ) {
            soundOn = selection == 0;
            startBranding();
        }
        else if( wasPressed( 1 ) ) {
            selection = --selection < 0 ? 1 : selection;
        }
        else if( wasPressed( 2 ) ) {
            selection = ++selection > 1 ? 0 : selection;
        }
    }

    private void drawSoundPrompt( Graphics g )
    {
        clearScreen( g, 0 );
        g.setColor( 0x4a4a4a );
        g.setColor( 0x6b6b6b );
        g.setColor( 0x4e8e );
        int startY = 36;
        // Panel height grows with centerY and the height of font 2, so the two option rows below
        // stay inside it on any screen size.
        int height = Config.centerY + TextRenderer.fontHeights[ 2 ] - 40 + TextRenderer.fontHeights[ 2 ] + 8 + 6 + 1;
        g.fillRect( 2, startY, Config.screenWidth - 4, height );
        g.setColor( 0x90ff );
        g.fillRect( 4, startY + 2, Config.screenWidth - 4 - 2 - 2, TextRenderer.fontHeights[ 2 ] + 4 + 0 );
        drawFontText( g, 6, texts[ 2 ], 0x1e36, 0xeebf00, Config.screenWidth >> 1, startY + 6, 17 );

        g.setColor( 0xa9daff );
        height = Config.centerY + TextRenderer.fontHeights[ 2 ] - 40 - 2 + 6 + 1;
        g.fillRect( 4, startY + 4 + TextRenderer.fontHeights[ 2 ] + 4, Config.screenWidth - 4 - 2 - 2, height );
        g.setColor( 0x90ff );
        g.drawRect( 5, startY + 4 + TextRenderer.fontHeights[ 2 ] + 5, Config.screenWidth - 4 - 2 - 2 - 3, height - 3 );
        // Rows are fontHeights[2] + 4 apart; with a font height of 10, selection 1 puts the
        // highlight at centerY + 14.
        int selectedY = Config.centerY + ( TextRenderer.fontHeights[ 2 ] + 4 ) * selection;
        g.setColor( 0xeebf00 );
        g.fillRect( 8, selectedY, Config.screenWidth - 4 - 2 - 2 - 3 - 3 - 3, TextRenderer.fontHeights[ 2 ] + 2 );
        // Anchor 33 is BOTTOM|HCENTER, so text 53 ends just above the second row while text 54
        // (anchor 17, TOP|HCENTER) starts inside it.
        TextRenderer.drawText( 2, g, 53, Config.centerX, Config.centerY + TextRenderer.fontHeights[ 2 ] + 2, 33 );

        TextRenderer.drawText( 2, g, 54, Config.centerX, Config.centerY + TextRenderer.fontHeights[ 2 ] + 6, 17 );

        g.setColor( 0x4580 );
        // The two outlines use the same row spacing as selectedY, so the highlight always lands
        // inside one of them.
        g.drawRect( 8, ( Config.centerY - 1 ), Config.screenWidth - 4 - 2 - 2 - 3 - 3 - 3, TextRenderer.fontHeights[ 2 ] + 2 );
        g.drawRect( 8, ( Config.centerY - 1 ) + TextRenderer.fontHeights[ 2 ] + 2 + 2, Config.screenWidth - 4 - 2 - 2 - 3 - 3 - 3, TextRenderer.fontHeights[ 2 ] + 2 );
        drawSoftKeys( g, 2 );
    }

    private void startSplash() {
        state = 8;
        // Restarts the shared timer so the splash gets its own 2000 ms.
        lastBrandMillis = (int)System.currentTimeMillis();
        clearKeys();
        try {
            // On failure screenImage keeps its earlier value.
            screenImage = new Frame( ResourceLoader.loadResource( 65538 ) );
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to the title on key mask 64 or once more than 2000 ms have passed since startSplash.
     */
    private void updateSplash()
    {
        boolean skipIntro = false;
        if( wasPressed( 64 ) ) {
            skipIntro = true;
        }
        else if( (int)System.currentTimeMillis() - lastBrandMillis > 2000 ) {
            skipIntro = true;
        }
        if( skipIntro ) {
            startTitle();
        }
    }

    private static void drawSplash( Graphics g )
    {
        clearScreen( g, 0 );
        // Anchor 17 centres the image at the top; the wrapped text 30 starts one font-3 line below
        // its bottom edge.
        screenImage.drawAnchored( g, Config.centerX, 2, 17 );
        TextRenderer.drawWrappedText( 3, g, 30, Config.centerX, 4 + screenImage.height + TextRenderer.fontHeights[ 3 ], Config.screenWidth, 17 );
    }

    private static void startTitle() {
        Config.playSound( 3, 0 );
        clearKeys();
        state = 2;
        try {
            // The splash image is replaced by the title image here.
            screenImage = new Frame( ResourceLoader.loadResource( 65536 ) );
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private void updateTitle()
    {
        // Any key frees the title image and hands control to GameMenu.
        if( anyKeyPressed() ) {
            clearScreenImage();
            if( GameSession.isOpen() ) {
            }
            enterMainMenu();
        }
    }

    private static void drawTitle( Graphics g )
    {
        clearScreen( g, 0 );
        int y = TextRenderer.fontHeights[ 0 ];
        // Anchor 3 is HCENTER|VCENTER, centring the image on the screen.
        screenImage.drawAnchored( g, Config.centerX, Config.centerY, 3 );

        if( GameSession.isOpen() ) {
            TextRenderer.drawText( 5, g, texts[ 64 ], Config.screenWidth >> 1, y, 17 );
        }
        // Blinks using frameCount, which only advances when updateState completes.
        if( ( frameCount & 4 ) != 0 ) {
            TextRenderer.drawText( 5, g, texts[ 55 ], Config.screenWidth >> 1, Config.screenHeight - ( y << 1 ), 17 );
        }
    }

    private static void clearScreenImage() {
        screenImage = null;
    }

    public static void enterMainMenu() {
        GameMenu.resetMenu();
        GameMenu.changeState( 0 );
    }

    private void clearLanguageFiles() {
        languageFiles = null;
    }

    private static void loadTextFile( String s ) {
        // The leading "/" makes getResourceAsStream look from the root of the application
        // resources.
        readTexts( "/" + s );
    }

    private void updateLanguageMenu()
    {
        // Loads the chosen file into texts before the prompt draws, then drops the file list;
        // languageNames is kept.
        if( wasPressed( 16 ) || wasPressed( 64 ) ) {
            loadTextFile( languageFiles[ selection ] );
            enterSoundPrompt();
            clearLanguageFiles();

            // Rebuilds the about lines in the newly loaded language, as initialize does.
            String version = this.getFormattedText( 29, this.getAppProperty2( "MIDlet-Version" ) );
            int maxWidth = Config.screenWidth - 6;
            GameMenu.aboutHeight = TextRenderer.textHeight( 2, version, maxWidth - 20 );
            GameMenu.aboutLines = wrapText( version, maxWidth - 20, 2 );
        }
        else if( wasPressed( 1 ) ) {
            // Wraps over languageNames.length; with three names, moving up from 0 gives 2.
            selection = --selection < 0 ? languageNames.length - 1 : selection;
        }
        else if( wasPressed( 2 ) ) {
            selection = ++selection > languageNames.length - 1 ? 0 : selection;
        }
    }

    private void drawLanguageMenu( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
        int itemCount = languageNames.length;
        Font font = g.getFont();
        int itemHeight = font.getHeight() + 2;
        // With three items and a font height of 12, itemHeight is 14, the inner box is 3*14 + 2*2
        // + 4 = 50 pixels and the outer one 54, centred vertically.
        int boxHeight = itemCount * itemHeight + ( itemCount - 1 ) * 2 + 4;
        int boxTotalHeight = boxHeight + 2 + 2;
        int boxY = ( Config.screenHeight - boxTotalHeight ) >> 1;
        g.setColor( 0x4e8e );
        g.fillRect( ( Config.screenWidth - 100 ) >> 1, boxY, 100, boxTotalHeight );
        g.setColor( 0xa9daff );
        g.fillRect( ( Config.screenWidth - 94 ) >> 1, boxY + 2, 94, boxHeight );
        for( int i = 0; i < itemCount; i++ ) {
            // Items sit 2 pixels apart inside a 2-pixel border, so item i starts at boxY + 4 + i *
            // (itemHeight + 2).
            int itemY = boxY + 2 + 2 + i * ( itemHeight + 2 );
            if( i == selection ) {
                g.setColor( 0xeebf00 );
                g.fillRect( ( Config.screenWidth - 84 ) >> 1, itemY, 84, itemHeight );
            }

            g.setColor( 0x4e8e );
            g.drawRect( ( Config.screenWidth - 84 ) >> 1, itemY, 84, itemHeight );
            g.drawString( languageNames[ i ], ( Config.screenWidth - font.stringWidth( languageNames[ i ] ) ) >> 1, itemY + ( ( itemHeight - font.getHeight() ) >> 1 ), 20 );
        }
        drawSoftKeys( g, 2 );
    }

    /**
     * Bit 1 draws image 1 at the right (left when swapped), otherwise bit 4 draws image 2 there;
     * bit 2 draws image 0 at the left (right when swapped), otherwise bit 8 draws image 2 there.
     * All positions use the width of image 0.
     */
    public static void drawSoftKeys( Graphics g, int buttons )
    {
        int margin = Config.screenWidth - uiImages[ 0 ].width - 1;
        int y = Config.screenHeight - uiImages[ 0 ].height;
        if( ( buttons & 0x10 ) != 0 ) {
            // Shifting a negative value rounds down, so for an image 15 pixels high y grows by 8
            // and the icons move down by about half their height.
            y -= ( 0 - uiImages[ 0 ].height ) >> 1;
        }
        if( ( buttons & 1 ) != 0 ) {
            uiImages[ 1 ].draw( g, softKeysSwapped ? 1 : margin, y );
        }
        else if( ( buttons & 4 ) != 0 ) {
            uiImages[ 2 ].draw( g, softKeysSwapped ? 2 : margin - 1, y );
        }

        if( ( buttons & 2 ) != 0 ) {
            uiImages[ 0 ].draw( g, softKeysSwapped ? margin : 1, y );
        }
        else if( ( buttons & 8 ) != 0 ) {
            uiImages[ 2 ].draw( g, softKeysSwapped ? margin : 1, y );
        }
    }

    public static int getSoftKeyHeight() {
        return uiImages[ 0 ].height;
    }

    // Draws one frame of the loading screen, at most once every 10 ms
    public static void throttleFrame() {
        if( System.currentTimeMillis() - lastFrameTime < 10L ) {
            try {
                Thread.sleep( System.currentTimeMillis() - lastFrameTime );
            }
            catch( InterruptedException e ) {
            }
        }
        if( System.currentTimeMillis() - lastFrameTime >= 10L ) {
            // state is swapped to 3 around tick so paint takes the drawLoading case, then restored
            // so the caller keeps its screen.
            int prevState = state;
            state = 3;
            tick();
            state = prevState;
            // The spinner has 8 frames and advances one per drawn frame.
            spinnerIndex = ( spinnerIndex + 1 ) % 8;
            lastFrameTime = System.currentTimeMillis();
        }
    }

    private static void drawLoading( Graphics g )
    {
        clearScreen( g, 0 );
        if( spinnerFrames != null ) {
            // The spinner's bottom-right corner sits one frame width in from the screen's
            // bottom-right corner.
            int spinnerSize = spinnerFrames[ 0 ].width << 1;
            spinnerFrames[ spinnerIndex ].draw( g, Config.screenWidth - spinnerSize, Config.screenHeight - spinnerSize );
        }
        // Before any text file is loaded, "..." is shown instead of text 52.
        TextRenderer.drawText( 5, g, texts == null ? "..." : texts[ 52 ], Config.screenWidth >> 1, ( Config.screenHeight - TextRenderer.fontHeights[ 1 ] ) >> 1, 17 );
    }

    public final void commandAction( Command c, Displayable d ) {
    }

    /**
     * Record IDs start at 1, so slot n is record n+1, which holds only while records were added in
     * slot order. Slot 0 is read in the order saveGame writes it: int progress, boolean vibrationOn, one
     * boolean per Config.trackLocked entry, int GameMenu.trackProgress.
     */
    private static void loadSave( int mode ) {
        String storeName = "dirt";
        int slot = mode;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( storeName, true );
            // A missing record leaves every field at its current value.
            if( store.getNumRecords() > slot ) {
                byte[] data = store.getRecord( slot + 1 );
                ByteArrayInputStream bais = new ByteArrayInputStream( data );
                DataInputStream dis = new DataInputStream( bais );
                // Fields read before an exception keep their new values. A record written with a
                // different trackLocked length shifts every later field.
                if( slot == 0 ) {
                    progress = dis.readInt();
                    vibrationOn = dis.readBoolean();
                    for( int i = 0; i < Config.trackLocked.length; i++ ) {
                        Config.trackLocked[ i ] = dis.readBoolean();
                    }
                    GameMenu.trackProgress = dis.readInt();
                }
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        }
        catch( Exception e ) {
            // On failure the store is closed quietly; fields already read keep their new values.
            closeStore( store );
        }
    }

    /**
     * Writes the same field layout loadSave reads for slot 0; any other slot gets an empty record.
     * Returns false on any exception.
     */
    public static boolean saveGame( int mode )
    {
        String storeName = "dirt";
        int slot = mode;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( storeName, true );

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            if( slot == 0 ) {
                dos.writeInt( progress );
                dos.writeBoolean( vibrationOn );
                for( int i = 0; i < Config.trackLocked.length; i++ ) {
                    dos.writeBoolean( Config.trackLocked[ i ] );
                }
                dos.writeInt( GameMenu.trackProgress );
            }

            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // addRecord is used whenever there are not yet more records than the slot number, so
            // the first save of slot 0 creates record 1.
            if( store.getNumRecords() <= slot ) {
                store.addRecord( data, 0, data.length );
            }
            else {
                store.setRecord( slot + 1, data, 0, data.length );
            }
            store.closeRecordStore();
            return true;
        }
        catch( Exception e ) {
            closeStore( store );
            return false;
        }
    }

    /**
     * Closing errors are swallowed, including the NullPointerException when opening the store had
     * failed and store is still null.
     */
    private static void closeStore( RecordStore store )
    {
        try {
            store.closeRecordStore();
        }
        catch( Exception e ) {
        }
    }

    private static void deleteStore( String storeName )
    {
        try {
            RecordStore.deleteRecordStore( storeName );
        }
        catch( Exception e ) {
        }
    }

    /**
     * Deletes the whole "dirt" store, then sets every trackLocked entry to true except the one at
     * Config.levelTracks[0]. In-memory progress, vibrationOn and trackProgress are left as they are.
     */
    public static void resetSave()
    {
        String storeName = "dirt";

        deleteStore( "dirt" );
        // Once the loop has passed the last entry, only the track at levelTracks[0] is unlocked
        // and the method returns.
        int i = 0;
        do {
            if( i >= Config.trackLocked.length ) {
                Config.trackLocked[ Config.levelTracks[ 0 ] ] = false;
                return;
            }

            Config.trackLocked[ i ] = true;
            i++;
        } while( true );
    }

    /**
     * Expects an int count followed by that many strings in DataInput UTF format. On an error
     * after the array is made, the rest of its entries stay null.
     */
    private static void readTexts( String s ) {
        try {
            InputStream in = instance.getClass().getResourceAsStream( s );
            DataInputStream dis = new DataInputStream( in );
            texts = new String[ dis.readInt() ];
            for( int i = 0; i < texts.length; i++ ) {
                texts[ i ] = dis.readUTF();
            }
            dis.close();
        }
        catch( Exception exception ) {
        }
    }

    public static String getText( int index )
    {
        // Only indexes past the end get the placeholder.
        if( index < texts.length ) {
            return texts[ index ];
        }
        else {
            return "No text: " + index;
        }
    }

    public static String getFormattedText( int index, String replacement ) {
        return replaceToken( getText( index ), "%U", replacement );
    }

    /**
     * Replaces only the first occurrence; "v%U" with "X" gives "vX", and text without the token
     * comes back unchanged.
     */
    private static String replaceToken( String text, String token, String replacement )
    {
        int start = 0;
        String result;
        if( ( start = text.indexOf( token ) ) != -1 ) {
            result = text.substring( 0, start ) + replacement + text.substring( start + token.length() );
        }
        else {
            result = text;
        }
        return result;
    }

    /**
     * Each line is grown word by word through findBreak until it would exceed maxWidth in the
     * given font, then falls back to the last break that fit. A '\n' always ends a line, and a
     * single word wider than maxWidth is cut at its widest fitting prefix; if no prefix fits, the
     * whole word stays on the line.
     */
    public static String[] wrapText( String text, int maxWidth, int font )
    {
        Vector lines = new Vector();
        int i = 0;
        int length = text.length();
        String line = null;
        int breakIndex;
        do {
            breakIndex = i;
            // The next newline caps every break tried for this line.
            int newlineIndex = text.indexOf( '\n', breakIndex );
            do {
                int lastValidBreak = breakIndex;
                String prevLine = line;
                // For "aa bb cc", breaks are tried at 3, 6 and 8; if "aa bb cc" is too wide, the
                // line ends at 6 as "aa bb" and the next starts with "cc".
                breakIndex = findBreak( text, breakIndex );
                if( newlineIndex > -1 && newlineIndex < breakIndex ) {
                    breakIndex = newlineIndex;
                }
                line = text.substring( i, breakIndex ).trim();
                if( TextRenderer.measureWidth( font, line ) > maxWidth ) {
                    if( lastValidBreak == i ) {
                        // a single word is too wide: cut it at the widest prefix that fits
                        for( int charIndex = line.length() - 1; charIndex > 0; charIndex-- ) {
                            String partial = line.substring( 0, charIndex );
                            if( TextRenderer.measureWidth( font, partial ) <= maxWidth ) {
                                breakIndex = lastValidBreak + charIndex;
                                line = partial;
                                break;
                            }
                        }
                        break;
                    }
                    // Steps back to the previous break and its text.
                    breakIndex = lastValidBreak;
                    line = prevLine;
                    break;
                }
                if( breakIndex == newlineIndex ) {
                    // Moves past the newline so it does not start the next line.
                    breakIndex++;
                    break;
                }
            } while( breakIndex < length );
            lines.addElement( line );
            i = breakIndex;
        } while( breakIndex < length );
        String result[] = new String[ lines.size() ];
        lines.copyInto( result );
        return result;
    }

    /**
     * Returns the index just past the next space, or the end of the string. A wide character is a
     * break of its own: one at id returns id + 1, and one later in the word ends the word before
     * it.
     */
    private static int findBreak( String s, int id )
    {
        char c = s.charAt( id );
        if( isWideChar( c ) ) {
            return id + 1;
        }
        int i;
        // This advances id only while the space found sits at index 0, which can only happen when
        // id starts at 0.
        for( ; ( i = s.indexOf( ' ', id ) ) == 0; id++ ) {
        }

        int j = i;
        if( j == -1 ) {
            j = s.length();
        }
        else {
            j++;
        }
        for( i = id + 1; i < j; i++ ) {
            if( isWideChar( s.charAt( i ) ) ) {
                return i;
            }
        }
        return j;
    }

    private static boolean isWideChar( int c )
    {
        // Characters in [11904, 44032), [63744, 64256) or [65280, 65504) count as wide; any other
        // value is not.
        if( ( c < 11904 || c >= 44032 ) && ( c < 63744 || c >= 64256 ) && ( c < 65280 || c >= 65504 ) ) {
            return false;
        }
        else {
            return true;
        }
    }

    public static String getAppProperty2( String key )
    {
        String value;
        if( ( value = midlet.getAppProperty( key ) ) != null ) {
            // Surrounding whitespace is removed; an absent property gives null.
            return value.trim();
        }
        else {
            return null;
        }
    }

    public static int getIntProperty( String key )
    {
        // Missing or unparsable values give 0; the value is not trimmed, so surrounding spaces
        // also give 0.
        String val = midlet.getAppProperty( key );
        try {
            if( val != null ) {
                return Integer.valueOf( val ).intValue();
            }
            else {
                return 0;
            }
        }
        catch( Exception exception ) {
            return 0;
        }
    }

    public static int randomSigned( int range ) {
        // The result has the sign of nextInt and lies between -(range-1) and range-1; a range of 0
        // throws ArithmeticException.
        return random.nextInt() % range;
    }

    public static int randomIndex( int range ) {
        // Result lies in 0 to range-1.
        return Math.abs( random.nextInt() % range );
    }

    public static boolean wasPressed( int mask ) {
        if( ( keysPressed & mask ) != 0 ) {
            // A match clears every pressed bit, not only mask, so one press is taken by at most
            // one check and later checks in the same pass see nothing.
            keysPressed = 0;
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean anyKeyPressed() {
        if( keysPressed != 0 ) {
            keysPressed = 0;
            return true;
        }
        else {
            return false;
        }
    }

    public static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
    }

    public final void keyPressed( int keyCode )
    {
        synchronized( this ) {
            try {
                // The mask is added to both sets, so a press that is released before the next
                // update still counts once.
                int mask = getKeyMask( keyCode );
                keysHeld |= mask;
                keysPressed |= mask;
            }
            catch( Exception exception ) {
            }
        }
    }

    public final void keyReleased( int keyCode )
    {
        synchronized( this ) {
            try {
                int mask = getKeyMask( keyCode );
                // Only the held bits are cleared; a pending press stays until consumed.
                keysHeld &= ~mask;
            }
            catch( Exception exception ) {
            }
        }
    }

    public final void keyRepeated( int keyCode )
    {
        synchronized( this ) {
        }
    }

    private static void tick() {
        Config.refresh();
    }

    private void handlePause()
    {
        // Pressed keys are dropped so input from before the pause does not act after it.
        pauseRequested = false;
        clearKeys();
        // During race states 0 or 1 the race is suspended into menu state 200. Otherwise sound
        // stops, resumePending is set unless the menu already shows state 200, and state 4 waits
        // for a key.
        if( state == 100 && ( game.raceState == 0 || game.raceState == 1 ) ) {
            GameMenu.suspendRace();
            Config.stopSound( 1 );
            GameMenu.changeState( 200 );
        }
        else {
            Config.stopSound( 1 );
            if( GameMenu.screenState != 200 ) {
                resumePending = true;
            }
            // Any key then returns to the screen it left, with its music.
            if( state != 4 ) {
                menuTarget = state;
                state = 4;
            }
        }
    }

    /**
     * Replaces one PNG chunk with the bytes of palette. The chunk is found by its four type bytes;
     * when they are absent the type is taken to sit at offset 37. palette is inserted as-is, so it
     * must be a complete chunk with its own length, type and CRC fields.
     */
    public static byte[] replacePngPalette( byte[] data, byte[] palette )
    {
        int i = 37;
        for( int j = 0; j < data.length - 4; j++ ) {
            if( data[ j ] == 80 && data[ j + 1 ] == 76 && data[ j + 2 ] == 84 && data[ j + 3 ] == 69 ) {
                i = j;
                break;
            }
        }

        int offset = i - 4;
        // Big-endian chunk length stored in the four bytes before the type.
        int length = ( data[ offset ] & 0xff ) << 24 | ( data[ offset + 1 ] & 0xff ) << 16 | ( data[ offset + 2 ] & 0xff ) << 8 | data[ offset + 3 ] & 0xff;
        // chunk length field plus type, length and CRC fields
        length += 12;
        // With the type at 37 and a stored length of 48, the old chunk spans 60 bytes from offset
        // 33, so a 60-byte palette keeps the array size the same.
        byte newData[] = new byte[ ( data.length - length ) + palette.length ];
        System.arraycopy( data, 0, newData, 0, i - 4 );
        System.arraycopy( palette, 0, newData, i - 4, palette.length );
        System.arraycopy( data, ( i - 4 ) + length, newData, ( i - 4 ) + palette.length, data.length - ( ( i - 4 ) + length ) );
        return newData;
    }

    public static void quit() {
        // Clearing running also ends the run loop.
        running = false;
        Config.stopSound( 1 );
        midlet.destroyApp( true );
        midlet.notifyDestroyed();
    }

    public static void drawOutlinedText( Graphics g, String text, int x, int y, int anchor )
    {
        // Black copies offset by one pixel in four directions form the outline, and the white text
        // on top is drawn last.
        g.setColor( 0 );
        g.drawString( text, x, y - 1, anchor );
        g.drawString( text, x - 1, y, anchor );
        g.drawString( text, x + 1, y, anchor );
        g.drawString( text, x, y + 1, anchor );
        g.setColor( 0xffffff );
        g.drawString( text, x, y, anchor );
    }

    public static void drawFontText( Graphics g, int fontIndex, String text, int outlineColor, int color, int x, int y, int anchor )
    {
        g.setColor( outlineColor );
        // Only even entries of fontIndices are used here; the font stays set on g afterwards.
        int index = Config.fontIndices[ fontIndex << 1 ];
        g.setFont( Config.fonts[ index ] );
        g.drawString( text, x, y - 1, anchor );
        g.drawString( text, x - 1, y, anchor );
        g.drawString( text, x + 1, y, anchor );
        g.drawString( text, x, y + 1, anchor );
        g.setColor( color );
        g.drawString( text, x, y, anchor );
    }

    /**
     * A press that matches the next mask advances comboIndex, and any other press starts over.
     * Returns true once after all 8 masks match in order, then resets; keysPressed is read without
     * being cleared.
     */
    public static boolean comboEntered()
    {
        if( ( keysPressed & comboMasks[ comboIndex ] ) != 0 ) {
            comboIndex++;
        }
        else if( keysPressed != 0 ) {
            comboIndex = 0;
        }
        if( comboIndex >= comboMasks.length ) {
            comboIndex = 0;
            return true;
        }
        else {
            return false;
        }
    }
}
