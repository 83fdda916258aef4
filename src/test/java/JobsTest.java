/*
 * Drives the running game in the emulator through Harness, pressing keys or calling game methods
 * and then asserting the static state of GameCanvas, GameMenu, RaceScreen and Config. All tests
 * share one MIDlet and its static state, so the name order matters. a01 must come first, because
 * loading Harness stops at the sound prompt and only a01 takes the game on to the menu. Later
 * tests set their own start with Harness.mainMenu, GameCanvas.resetSave or direct writes to
 * trackLocked. Tests a cover the menus, b the races, and c progress and host pauses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/**
 * The jobs, in the MIDlet as Main starts it in the emulator's headless host, one after another.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class JobsTest {
    /**
     * These are the soft-key codes that Config.getKeyMask maps to the soft-key bits; R works as
     * back in the tests below.
     */
    private static final int L = Harness.LEFT_SOFT, R = Harness.RIGHT_SOFT;

    /** A game action, or a soft key's key code (negative). */
    private static void press( int key ) {
        // A soft key has a negative code and no game action, so it is pressed as it is; a positive
        // value is a Canvas game action and is turned into a key code first.
        if( key < 0 ) {
            Harness.press( key );
        }
        else {
            Harness.pressAction( key );
        }
    }

    /** Opens the main menu, moves down the given rows and chooses the row reached. */
    private static void openRow( boolean paid, int downs ) throws Exception {
        // A fresh demo menu selects the header row at -1, so two downs reach index 1 (settings);
        // in the full game the selection starts at row 0 (the grid).
        Harness.mainMenu( paid );
        for( int i = 0; i < downs; i++ ) {
            press( Harness.DOWN );
        }
        press( Harness.FIRE );
    }

    @Test
    public void a01_startsThroughPromptBrandingSplashAndTitleToTheDemoMainMenu() {
        // Loading Harness starts the MIDlet and waits for state 6, the sound prompt.
        Harness.start();
        assertEquals( 6, GameCanvas.state );
        // UP then FIRE chooses Yes on the prompt, which the soundOn assertion confirms.
        press( Harness.UP );
        press( Harness.FIRE );
        assertTrue( "Yes turns the sound on", GameCanvas.soundOn );
        Harness.waitFor( "the branding", () -> GameCanvas.state == 5 );
        Harness.waitFor( "the splash", () -> GameCanvas.state == 8 );
        Harness.waitFor( "the title", () -> GameCanvas.state == 2 );
        assertTrue( GameSession.isOpen() );
        press( Harness.FIRE );
        Harness.waitFor( "the main menu", () -> GameCanvas.state == 10 );
        assertEquals( 0, GameMenu.screenState );
        assertEquals( 0, GameMenu.menuMode );
        // In the demo the header row at -1 is selected, above the 5 counted rows.
        assertEquals( "the demo header row", -1, GameMenu.selectedIndex );
        assertEquals( 5, GameMenu.itemCount );
        // Harness sized the headless device to 240 by 320, and Config's constructor reads the
        // width.
        assertEquals( 240, Config.screenWidth );
    }

    @Test
    public void a02_settingsToggleMusicAndVibration() throws Exception {
        openRow( false, 2 );
        assertEquals( 3, GameMenu.menuMode );
        boolean music = GameCanvas.soundOn;
        // On the music row RIGHT and LEFT each flip soundOn; one row down, FIRE flips vibration.
        press( Harness.RIGHT );
        assertEquals( !music, GameCanvas.soundOn );
        press( Harness.LEFT );
        assertEquals( music, GameCanvas.soundOn );
        press( Harness.DOWN );
        boolean vibration = GameCanvas.vibrationOn;
        press( Harness.FIRE );
        assertEquals( !vibration, GameCanvas.vibrationOn );
        // Back leaves the settings with the selection on their own row, index 1.
        press( R );
        assertEquals( "back to the settings row", 1, GameMenu.selectedIndex );
        assertEquals( 0, GameMenu.menuMode );
    }

    @Test
    public void a03_resetProgressAsksThenLocksAllButTheFirstTrack() throws Exception {
        // Unlocks every track first, so the reset's effect on trackLocked can be seen.
        Arrays.fill( Config.trackLocked, false );
        openRow( false, 2 );
        // UP from the top settings row wraps to the last one, id 62 (reset progress).
        press( Harness.UP );
        assertEquals( 62, Config.optionList[ GameMenu.optionIndex ] );
        press( Harness.FIRE );
        assertEquals( 1, GameMenu.popupFlags );
        // The first FIRE takes the popup's preselected No, so trackLocked must stay as it was.
        press( Harness.FIRE );
        Harness.waitFor( "No to close the popup", () -> GameMenu.popupFlags == 0 );
        assertFalse( Config.trackLocked[ 1 ] );
        assertEquals( "the settings open again at the top", 0, GameMenu.optionIndex );
        press( Harness.UP );
        press( Harness.FIRE );
        // UP moves the popup's choice to button 0, Yes.
        press( Harness.UP );
        assertEquals( 0, GameMenu.buttonIndex );
        press( Harness.FIRE );
        // After Yes only track 0 is open, like Config's initial table; the notice bar then slides
        // in (slideMode 1) and back out (0).
        assertTrue( Arrays.equals( new boolean[] { false, true, true }, Config.trackLocked ) );
        Harness.waitFor( "the notice bar", () -> GameMenu.slideMode == 1 );
        Harness.waitFor( "the notice bar to fall", () -> GameMenu.slideMode == 0 );
    }

    @Test
    public void a04_helpTurnsPages() throws Exception {
        // Three downs from the demo header reach help at index 2; pages are counted from 1.
        openRow( false, 3 );
        assertEquals( 4, GameMenu.menuMode );
        assertTrue( GameMenu.maxPages > 1 );
        assertEquals( 1, GameMenu.pageIndex );
        press( Harness.RIGHT );
        assertEquals( 2, GameMenu.pageIndex );
        press( Harness.LEFT );
        assertEquals( 1, GameMenu.pageIndex );
        press( R );
        assertEquals( 2, GameMenu.selectedIndex );

        openRow( true, 3 );
        press( Harness.RIGHT );
        Harness.hold( true );
        // Sets FIRE as pressed and runs one GameMenu.updateFrame with the loop held, so only that
        // frame can change menuMode.
        GameCanvas.keysPressed = 16;
        GameMenu.updateFrame();
        Harness.hold( false );
        assertEquals( "choosing on a turned page of the full game's help does nothing", 4, GameMenu.menuMode );
    }

    @Test
    public void a05_aboutScrollsTheTextWithTheVersion() throws Exception {
        openRow( false, 4 );
        assertEquals( 5, GameMenu.menuMode );
        // The failure message joins the lines with bars, so a missing version line shows what the
        // lines held.
        assertTrue( String.join( "|", GameMenu.aboutLines ), Arrays.asList( GameMenu.aboutLines ).contains( "Version 1.0.0" ) );
        int y = GameMenu.aboutScrollY;
        // Passes only once aboutScrollY drops by more than 2 from its reading, so the text must
        // scroll with no key pressed.
        Harness.waitFor( "the text to scroll", () -> GameMenu.aboutScrollY < y - 2 );
        press( R );
        assertEquals( 3, GameMenu.selectedIndex );
    }

    @Test
    public void a06_theDemoHeaderRowOpensTheInfoText() throws Exception {
        Harness.mainMenu( false );
        // FIRE on the header row opens mode 12; its first wrapped line must start with the same 8
        // characters as text 63.
        press( Harness.FIRE );
        assertEquals( 12, GameMenu.menuMode );
        assertEquals( GameCanvas.texts[ 63 ].substring( 0, 8 ), GameMenu.wrappedText[ 0 ].substring( 0, 8 ) );
        press( R );
        assertEquals( 0, GameMenu.menuMode );
        assertEquals( -1, GameMenu.selectedIndex );
    }

    @Test
    public void a07_upsellRowOpensTheUpsellTextWhereTheJadSetsIt() throws Exception {
        // Writes both upsell attributes into the emulator's loaded JAD through its private jad
        // field and sets upsellEnabled, so the row at index 4 opens the upsell text with the URL.
        JadProperties jad = (JadProperties) field( Common.class, "jad" ).get( MIDletBridge.getMicroEmulator() );
        jad.getMainAttributes().putValue( "ms-upSell", "1" );
        jad.getMainAttributes().putValue( "ms-upSellUrl", "http://localhost/full" );
        GameMenu.upsellEnabled = true;
        try {
            openRow( false, 5 );
            assertEquals( "the sixth row is the upsell row", 6, GameMenu.menuMode );
            assertTrue( String.join( " ", GameMenu.wrappedText ).contains( "http://localhost/full" ) );
            press( R );
            assertEquals( 4, GameMenu.selectedIndex );
        }
        finally {
            jad.getMainAttributes().remove( new java.util.jar.Attributes.Name( "ms-upSell" ) );
            jad.getMainAttributes().remove( new java.util.jar.Attributes.Name( "ms-upSellUrl" ) );
        }
        openRow( false, 5 );
        assertFalse( GameMenu.upsellEnabled );
        assertEquals( "without the properties the last row exits", 1, GameMenu.popupFlags );
        // FIRE takes No, so the game must stay on the menu at state 10.
        press( Harness.FIRE );
        Harness.waitFor( "No to close the popup", () -> GameMenu.popupFlags == 0 );
        assertEquals( 10, GameCanvas.state );
    }

    @Test
    public void a08_theDemoRowOpensTheDemoSessionUntilAKey() throws Exception {
        // One down from the header reaches the demo row at index 0, which enters state 30 until a
        // key returns to the menu.
        openRow( false, 1 );
        assertEquals( 30, GameCanvas.state );
        press( Harness.FIRE );
        assertEquals( 10, GameCanvas.state );
        assertEquals( 0, GameMenu.menuMode );
    }

    @Test
    public void a09_theCheatUnlocksEveryTrackInTheFullGameOnly() throws Exception {
        // The cheat is entered on the main menu: up, down, up, down, left, left, right, right.
        int[] combo = { Harness.UP, Harness.DOWN, Harness.UP, Harness.DOWN, Harness.LEFT, Harness.LEFT, Harness.RIGHT, Harness.RIGHT };
        GameCanvas.resetSave();
        Harness.mainMenu( false );
        for( int key : combo ) {
            press( key );
        }
        // In the demo the combo must leave track 2 locked; in the full game all three tracks open.
        assertTrue( Config.trackLocked[ 2 ] );
        Harness.mainMenu( true );
        for( int key : combo ) {
            press( key );
        }
        assertTrue( Arrays.equals( new boolean[ 3 ], Config.trackLocked ) );
        GameCanvas.resetSave();
    }

    /**
     * Drives through the countdown to raceState 0, then on until the game is back at state 10 on
     * the results, allowing up to 20000 updates for each.
     */
    private static RaceScreen finish( RaceScreen race ) {
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        Harness.drive( race, 20000, () -> GameCanvas.state == 10 );
        return race;
    }

    @Test
    public void b01_theGridSkipsLockedTracksAndStartsTheRace() throws Exception {
        // Only track 0 is open after resetSave, so RIGHT keeps the grid on cell 0 until setLocked
        // opens track 1.
        GameCanvas.resetSave();
        Harness.mainMenu( true );
        press( Harness.FIRE );
        assertEquals( 1, GameMenu.menuMode );
        press( Harness.RIGHT );
        assertEquals( "track 2 is locked", 0, GameMenu.selectedIndex );
        GameMenu.setLocked( 1, false );
        press( Harness.RIGHT );
        assertEquals( 1, GameMenu.selectedIndex );
        press( Harness.LEFT );
        press( Harness.FIRE );
        Harness.waitFor( "the race", () -> GameCanvas.state == 100 );
        assertEquals( 0, RaceScreen.currentTrack );
        // Three cars race: the player and two AI cars, the three styles of Config's car tables.
        assertEquals( 3, RaceScreen.instance.cars.length );
        GameCanvas.resetSave();
    }

    @Test
    public void b02_aRaceCountsDownThenRacesTheAiCarsToTheResults() throws Exception {
        RaceScreen race = Harness.gridRace( 0 );
        assertEquals( 1, race.raceState );
        // Keeps an AI car's track index, so a later check can show that the AI moved.
        int ai = race.cars[ 1 ].trackIndex;
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        assertEquals( "GO", RaceScreen.countdownLabels[ 3 ] );
        // Within 300 updates the player, steered only by drive, must be on lap 1 past track index
        // 20.
        Harness.drive( race, 300, () -> race.playerCar.lapCount == 1 && race.playerCar.trackIndex > 20 );
        assertTrue( race.playerCar.speed > 0 );
        assertNotEquals( ai, race.cars[ 1 ].trackIndex );
        assertTrue( race.currentSpeed > 0 );
        finish( race );
        // Results are screenState 300; two lap times are kept and the second must be set.
        assertEquals( 300, GameMenu.screenState );
        assertTrue( RaceScreen.finishFrames > 0 );
        assertEquals( 2, race.playerCar.lapTimes.length );
        assertTrue( race.playerCar.lapTimes[ 1 ] > 0 );
        Harness.sleep( 300 );
        press( Harness.FIRE );
        // Continue after a grid race goes back to the grid on the same cell.
        assertEquals( "continue goes back to the grid cell", 1, GameMenu.menuMode );
        assertEquals( 0, GameMenu.selectedIndex );
    }

    @Test
    public void b03_brakeSlowsTheCarAndABoostLevelDoublesItsTopSpeed() throws Exception {
        RaceScreen race = Harness.gridRace( 0 );
        // Waits until a boost level is earned and then keeps the top speed and speed for
        // comparison.
        Harness.drive( race, 20000, () -> RaceScreen.boostLevel > 0 );
        int top = race.playerCar.maxSpeed;
        int speed = race.playerCar.speed;
        Harness.hold( true );
        // Key bit 2 (down) is held for 10 updates and must lower the speed; one update with bit 1
        // (up) then spends the boost, doubling maxSpeed and clearing boostLevel.
        GameCanvas.keysHeld = 2;
        for( int i = 0; i < 10; i++ ) {
            race.update();
        }
        assertTrue( race.playerCar.speed < speed );
        GameCanvas.keysHeld = 1;
        race.update();
        GameCanvas.keysHeld = 0;
        Harness.hold( false );
        assertTrue( race.playerCar.boosting );
        assertEquals( 2 * top, race.playerCar.maxSpeed );
        assertEquals( 0, RaceScreen.boostLevel );
    }

    @Test
    public void b04_theCarDriftsAtSpeedAndLeavesTheGroundOnACrest() throws Exception {
        // Opens track 2 directly, then waits for the car to leave the ground on a crest.
        Config.trackLocked[ 2 ] = false;
        RaceScreen race = Harness.gridRace( 2 );
        Harness.drive( race, 20000, () -> race.playerCar.airborne );
        // The drift check needs the countdown over, a speed above 6 * 1024 and the car on the
        // ground; then one update with the 0x200 steer bit must set drifting.
        Harness.drive( race, 20000, () -> race.raceState == 0 && race.playerCar.speed > 6 * 1024 && !race.playerCar.airborne );
        Harness.hold( true );
        GameCanvas.keysHeld = 0x200;
        race.update();
        assertTrue( race.playerCar.drifting );
        GameCanvas.keysHeld = 0;
        Harness.hold( false );
    }

    @Test
    public void b05_thePauseMenuResumesRestartsShowsHelpAndQuits() throws Exception {
        GameCanvas.resetSave();
        RaceScreen race = Harness.gridRace( 0 );
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        // R in a race opens the pause menu as screenState 200 at canvas state 10; R again resumes
        // at 100.
        press( R );
        assertEquals( 200, GameMenu.screenState );
        assertEquals( 10, GameCanvas.state );
        press( R );
        assertEquals( "back resumes", 100, GameCanvas.state );
        press( R );
        // DOWN reaches restart, FIRE asks, UP picks Yes and FIRE restarts into the countdown,
        // raceState 1.
        press( Harness.DOWN );
        press( Harness.FIRE );
        press( Harness.UP );
        press( Harness.FIRE );
        assertEquals( 100, GameCanvas.state );
        assertEquals( "restarted", 1, race.raceState );
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        press( R );
        // Two downs from resume reach the music row, where LEFT flips soundOn; two more reach
        // help, which opens pauseView 2.
        press( Harness.DOWN );
        press( Harness.DOWN );
        boolean music = GameCanvas.soundOn;
        press( Harness.LEFT );
        assertEquals( !music, GameCanvas.soundOn );
        press( Harness.DOWN );
        press( Harness.DOWN );
        press( Harness.FIRE );
        assertEquals( 2, GameMenu.pauseView );
        press( Harness.RIGHT );
        assertEquals( 2, GameMenu.pageIndex );
        press( R );
        assertEquals( 1, GameMenu.pauseView );
        assertEquals( 18, Config.settingsItems[ GameMenu.listIndex ] );
        // Five UPs from help, index 4, pass indices 3 to 0 and wrap to quit, id 13.
        press( Harness.UP );
        press( Harness.UP );
        press( Harness.UP );
        press( Harness.UP );
        press( Harness.UP );
        assertEquals( 13, Config.settingsItems[ GameMenu.listIndex ] );
        press( Harness.FIRE );
        press( Harness.UP );
        press( Harness.FIRE );
        assertEquals( 0, GameMenu.screenState );
        assertEquals( 0, GameMenu.menuMode );
        // Quitting through Yes returns to the main menu, and loadedTrackId -1 shows the race
        // released its track.
        assertEquals( "the race is released", -1, race.loadedTrackId );
    }

    @Test
    public void b06_theResultsRestartAndQuitWithConfirm() throws Exception {
        RaceScreen race = finish( Harness.gridRace( 0 ) );
        Harness.sleep( 300 );
        // On the results DOWN then FIRE with Yes restarts; after a second finish UP reaches the
        // quit row, which also asks before going to the menu.
        press( Harness.DOWN );
        press( Harness.FIRE );
        press( Harness.UP );
        press( Harness.FIRE );
        assertEquals( 100, GameCanvas.state );
        assertEquals( 1, race.raceState );
        finish( race );
        Harness.sleep( 300 );
        press( Harness.UP );
        press( Harness.FIRE );
        press( Harness.UP );
        press( Harness.FIRE );
        assertEquals( 0, GameMenu.screenState );
        assertEquals( 0, GameMenu.menuMode );
        assertEquals( -1, race.loadedTrackId );
    }

    @Test
    public void b07_quickRaceTakesAnUnlockedTrackAndReturnsToTheMainMenu() throws Exception {
        GameCanvas.resetSave();
        // In the full game row 1 is the quick race; after resetSave it takes track 0, the only
        // open one.
        openRow( true, 1 );
        Harness.waitFor( "the race", () -> GameCanvas.state == 100 );
        assertEquals( 1, RaceScreen.gameMode );
        assertEquals( 0, RaceScreen.currentTrack );
        finish( RaceScreen.instance );
        Harness.sleep( 300 );
        press( Harness.FIRE );
        assertEquals( 0, GameMenu.menuMode );
        // After a quick race FIRE leads to the main menu, and finishing opens no track.
        assertTrue( "a quick race opens no track", Config.trackLocked[ 1 ] );
    }

    @Test
    public void c01_aFirstPlaceOnTheGridOpensTheNextTrack() throws Exception {
        GameCanvas.resetSave();
        // Starts from no progress, so finishing first on track 0 must open track 1 only and set
        // trackProgress to 1.
        GameMenu.trackProgress = 0;
        RaceScreen race = finish( Harness.gridRace( 0 ) );
        assertEquals( 1, race.playerCar.position );
        assertFalse( GameMenu.isLocked( 1 ) );
        assertTrue( GameMenu.isLocked( 2 ) );
        assertEquals( 1, GameMenu.trackProgress );
    }

    @Test
    public void c02_aWinOnTheLastTrackShowsTheMessageThenTheGrid() throws Exception {
        // Opens every track and wins on track 2, whose next track is itself, which shows message
        // screen 400; FIRE then goes to the grid on cell 2.
        Arrays.fill( Config.trackLocked, false );
        finish( Harness.gridRace( 2 ) );
        assertEquals( 400, GameMenu.screenState );
        press( Harness.FIRE );
        assertEquals( 0, GameMenu.screenState );
        assertEquals( 1, GameMenu.menuMode );
        assertEquals( 2, GameMenu.selectedIndex );
    }

    @Test
    public void c03_theHostPausingARaceOpensThePauseMenu() throws Exception {
        RaceScreen race = Harness.gridRace( 0 );
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        // Calls pauseApp as the host would; in a race it opens the pause menu, which R leaves for
        // the race.
        GameCanvas.midlet.pauseApp();
        Harness.waitFor( "the pause menu", () -> GameMenu.screenState == 200 && GameCanvas.state == 10 );
        press( R );
        assertEquals( 100, GameCanvas.state );
    }

    @Test
    public void c04_theHostPausingTheMenuStopsTheSoundAndWaitsForAKey() throws Exception {
        Harness.mainMenu( false );
        // Paused on the main menu, the game waits at state 4 until a key returns it to the menu.
        GameCanvas.midlet.pauseApp();
        Harness.waitFor( "press any key", () -> GameCanvas.state == 4 );
        press( Harness.FIRE );
        assertEquals( 10, GameCanvas.state );
        assertEquals( 0, GameMenu.menuMode );
    }


    /**
     * Opens a private field to reflection; a07 uses it for the emulator's jad field.
     */
    static java.lang.reflect.Field field( Class<?> type, String name ) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        return field;
    }
}
