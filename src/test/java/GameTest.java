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
public class GameTest {
    private static final int L = Harness.LEFT_SOFT, R = Harness.RIGHT_SOFT;

    /** A game action, or a soft key's key code (negative). */
    private static void press( int key ) {
        if( key < 0 ) {
            Harness.press( key );
        }
        else {
            Harness.pressAction( key );
        }
    }

    @Test
    public void a01_startsThroughPromptBrandingSplashAndTitleToTheDemoMainMenu() {
        Harness.start();
        assertEquals( 6, GameCanvas.state );
        press( Harness.UP );
        press( Harness.FIRE );
        assertTrue( "Yes turns the sound on", GameCanvas.firstChoice );
        Harness.waitFor( "the branding", () -> GameCanvas.state == 5 );
        Harness.waitFor( "the splash", () -> GameCanvas.state == 8 );
        Harness.waitFor( "the title", () -> GameCanvas.state == 2 );
        assertTrue( GameSession.isOpen() );
        press( Harness.FIRE );
        Harness.waitFor( "the main menu", () -> GameCanvas.state == 10 );
        assertEquals( 0, GameMenu.screenState );
        assertEquals( 0, GameMenu.menuMode );
        assertEquals( "the demo header row", -1, GameMenu.selectedIndex );
        assertEquals( 5, GameMenu.itemCount );
        assertEquals( 240, Config.screenWidth );
    }

    @Test
    public void a02_settingsToggleMusicAndVibration() throws Exception {
        Harness.mainMenu( false );
        press( Harness.DOWN );
        press( Harness.DOWN );
        press( Harness.FIRE );
        assertEquals( 3, GameMenu.menuMode );
        boolean music = GameCanvas.firstChoice;
        press( Harness.RIGHT );
        assertEquals( !music, GameCanvas.firstChoice );
        press( Harness.LEFT );
        assertEquals( music, GameCanvas.firstChoice );
        press( Harness.DOWN );
        boolean vibration = GameCanvas.sfxOn;
        press( Harness.FIRE );
        assertEquals( !vibration, GameCanvas.sfxOn );
        press( R );
        assertEquals( "back to the settings row", 1, GameMenu.selectedIndex );
        assertEquals( 0, GameMenu.menuMode );
    }

    @Test
    public void a03_resetProgressAsksThenLocksAllButTheFirstTrack() throws Exception {
        Arrays.fill( Config.unlocks, false );
        Harness.mainMenu( false );
        press( Harness.DOWN );
        press( Harness.DOWN );
        press( Harness.FIRE );
        press( Harness.UP );
        assertEquals( 62, Config.optionList[ GameMenu.optionIndex ] );
        press( Harness.FIRE );
        assertEquals( 1, GameMenu.popupFlags );
        press( Harness.FIRE );
        Harness.waitFor( "No to close the popup", () -> GameMenu.popupFlags == 0 );
        assertFalse( Config.unlocks[ 1 ] );
        assertEquals( "the settings open again at the top", 0, GameMenu.optionIndex );
        press( Harness.UP );
        press( Harness.FIRE );
        press( Harness.UP );
        assertEquals( 0, GameMenu.buttonIndex );
        press( Harness.FIRE );
        assertTrue( Arrays.equals( new boolean[] { false, true, true }, Config.unlocks ) );
        Harness.waitFor( "the notice bar", () -> GameMenu.slideMode == 1 );
        Harness.waitFor( "the notice bar to fall", () -> GameMenu.slideMode == 0 );
    }

    @Test
    public void a04_helpTurnsPages() throws Exception {
        Harness.mainMenu( false );
        for( int i = 0; i < 3; i++ ) {
            press( Harness.DOWN );
        }
        press( Harness.FIRE );
        assertEquals( 4, GameMenu.menuMode );
        assertTrue( GameMenu.maxPages > 1 );
        assertEquals( 1, GameMenu.pageIndex );
        press( Harness.RIGHT );
        assertEquals( 2, GameMenu.pageIndex );
        press( Harness.LEFT );
        assertEquals( 1, GameMenu.pageIndex );
        press( R );
        assertEquals( 2, GameMenu.selectedIndex );
    }

    @Test
    public void a05_aboutScrollsTheTextWithTheVersion() throws Exception {
        Harness.mainMenu( false );
        for( int i = 0; i < 4; i++ ) {
            press( Harness.DOWN );
        }
        press( Harness.FIRE );
        assertEquals( 5, GameMenu.menuMode );
        assertTrue( Arrays.asList( GameMenu.aboutLines ).contains( "Version 1.0.0" ) );
        int y = GameMenu.aboutScrollY;
        Harness.waitFor( "the text to scroll", () -> GameMenu.aboutScrollY < y - 2 );
        press( R );
        assertEquals( 3, GameMenu.selectedIndex );
    }

    @Test
    public void a06_theDemoHeaderRowOpensTheInfoText() throws Exception {
        Harness.mainMenu( false );
        press( Harness.FIRE );
        assertEquals( 12, GameMenu.menuMode );
        assertEquals( GameCanvas.texts[ 63 ].substring( 0, 8 ), GameMenu.wrappedText[ 0 ].substring( 0, 8 ) );
        press( R );
        assertEquals( 0, GameMenu.menuMode );
        assertEquals( -1, GameMenu.selectedIndex );
    }

    @Test
    public void a07_upsellRowOpensTheUpsellTextWhereTheJadSetsIt() throws Exception {
        JadProperties jad = (JadProperties) field( Common.class, "jad" ).get( MIDletBridge.getMicroEmulator() );
        jad.getMainAttributes().putValue( "ms-upSell", "1" );
        jad.getMainAttributes().putValue( "ms-upSellUrl", "http://localhost/full" );
        GameMenu.upsellEnabled = true;
        try {
            Harness.mainMenu( false );
            assertEquals( 6, GameMenu.itemCount );
            for( int i = 0; i < 5; i++ ) {
                press( Harness.DOWN );
            }
            press( Harness.FIRE );
            assertEquals( 6, GameMenu.menuMode );
            assertTrue( String.join( " ", GameMenu.wrappedText ).contains( "http://localhost/full" ) );
            press( R );
            assertEquals( 4, GameMenu.selectedIndex );
        }
        finally {
            jad.getMainAttributes().remove( new java.util.jar.Attributes.Name( "ms-upSell" ) );
            jad.getMainAttributes().remove( new java.util.jar.Attributes.Name( "ms-upSellUrl" ) );
        }
        Harness.mainMenu( false );
        assertFalse( GameMenu.upsellEnabled );
        for( int i = 0; i < 5; i++ ) {
            press( Harness.DOWN );
        }
        press( Harness.FIRE );
        assertEquals( "without the properties the last row exits", 1, GameMenu.popupFlags );
        press( Harness.FIRE );
        Harness.waitFor( "No to close the popup", () -> GameMenu.popupFlags == 0 );
        assertEquals( 10, GameCanvas.state );
    }

    @Test
    public void a08_theDemoRowOpensTheDemoSessionUntilAKey() throws Exception {
        Harness.mainMenu( false );
        press( Harness.DOWN );
        press( Harness.FIRE );
        assertEquals( 30, GameCanvas.state );
        press( Harness.FIRE );
        assertEquals( 10, GameCanvas.state );
        assertEquals( 0, GameMenu.menuMode );
    }

    @Test
    public void a09_theCheatUnlocksEveryTrackInTheFullGameOnly() throws Exception {
        int[] combo = { Harness.UP, Harness.DOWN, Harness.UP, Harness.DOWN, Harness.LEFT, Harness.LEFT, Harness.RIGHT, Harness.RIGHT };
        GameCanvas.resetSave();
        Harness.mainMenu( false );
        for( int key : combo ) {
            press( key );
        }
        assertTrue( Config.unlocks[ 2 ] );
        Harness.mainMenu( true );
        for( int key : combo ) {
            press( key );
        }
        assertTrue( Arrays.equals( new boolean[ 3 ], Config.unlocks ) );
        GameCanvas.resetSave();
    }

    static java.lang.reflect.Field field( Class<?> type, String name ) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        return field;
    }
}
