/*
 * JUnit checks on the game classes while the shared MIDlet runs, started once through Harness
 * before any test. Each test sets up the screen or race it needs through Harness, changes static
 * or race fields directly, and checks what the game code makes of them, mostly between
 * Harness.hold(true) and hold(false). Private methods such as advanceBoost, computeRowY,
 * decodePalette and loadSave are reached by reflection through call. The tests share static state
 * (track locks, menu stacks, the "dirt" record store), so each test sets or resets what it reads
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on, on the classes as the running MIDlet holds them.
 */
public class RulesTest {
    static {
        // Runs once when the class loads, so every test finds the MIDlet already running.
        Harness.start();
    }

    /**
     * Looks the method up among those declared on the given class itself, not its superclasses,
     * and lifts access checks; pass null as target for a static method. An exception thrown inside
     * the method reaches the test wrapped in InvocationTargetException.
     */
    private static Object call( Object target, Class<?> type, String name, Class<?>[] types, Object... args ) throws Exception {
        Method method = type.getDeclaredMethod( name, types );
        method.setAccessible( true );
        return method.invoke( target, args );
    }

    @Test
    public void wrappingKeepsLinesWithinTheWidthBreaksAtNewlinesAndCutsOverWideWords() {
        // Width 60 in font 2: each line must measure at most 60, the newline must start a line of
        // its own, and the lines before it, joined by single spaces, must give back the first
        // paragraph, so breaks fall only at spaces and drop them.
        String[] lines = GameCanvas.wrapText( "one two three four five six seven\nnext", 60, 2 );
        for( String line : lines ) {
            assertTrue( line, TextRenderer.measureWidth( 2, line ) <= 60 );
        }
        assertEquals( "next", lines[ lines.length - 1 ] );
        assertEquals( "one two three four five six seven", String.join( " ", java.util.Arrays.copyOf( lines, lines.length - 1 ) ) );
        // A single 26-letter word wider than 40 has no space to break at, so it must be cut across
        // lines with no letter lost or added.
        String[] cut = GameCanvas.wrapText( "abcdefghijklmnopqrstuvwxyz", 40, 2 );
        assertTrue( cut.length > 1 );
        assertEquals( "abcdefghijklmnopqrstuvwxyz", String.join( "", cut ) );
    }

    @Test
    public void helpPagesCoverTheWholeTextAndNoMore() throws Exception {
        Harness.mainMenu( false );
        Harness.hold( true );
        GameMenu.setMode( 4, false );
        // Wrapped text height must fit in maxPages pages yet need more than maxPages - 1, so
        // maxPages is the smallest count that covers it; for example, 250 pixels of text with a
        // content height of 100 gives 3.
        int height = GameMenu.wrappedText.length * TextRenderer.fontHeights[ 2 ];
        assertTrue( height <= GameMenu.maxPages * GameMenu.contentHeight );
        assertTrue( height > ( GameMenu.maxPages - 1 ) * GameMenu.contentHeight );
        Harness.hold( false );
    }

    @Test
    public void popupButtonsWrapAndTheExitPopupStartsOnNo() throws Exception {
        Harness.mainMenu( false );
        for( int i = 0; i < 5; i++ ) {
            Harness.pressAction( Harness.DOWN );
        }
        // The popup opens with button 1 (No) chosen; DOWN and UP each wrap between the two
        // buttons.
        Harness.pressAction( Harness.FIRE );
        assertEquals( 1, GameMenu.buttonIndex );
        Harness.pressAction( Harness.DOWN );
        assertEquals( 0, GameMenu.buttonIndex );
        Harness.pressAction( Harness.UP );
        assertEquals( 1, GameMenu.buttonIndex );
        Harness.pressAction( Harness.UP );
        assertEquals( 0, GameMenu.buttonIndex );
        Harness.pressAction( Harness.DOWN );
        // Choosing No only closes the popup; the menu row chosen before it stays at 4.
        Harness.pressAction( Harness.FIRE );
        Harness.waitFor( "the popup to close", () -> GameMenu.popupFlags == 0 );
        assertEquals( 4, GameMenu.selectedIndex );
    }

    @Test
    public void backPopsThePageAndRowPushedWithItOnly() throws Exception {
        Harness.mainMenu( true );
        Harness.pressAction( Harness.DOWN );
        Harness.pressAction( Harness.DOWN );
        // Opening a page from row 2 pushes one entry on each stack, and the soft key pops both, so
        // the row comes back as 2.
        Harness.pressAction( Harness.FIRE );
        assertEquals( 1, GameMenu.pageStackSP );
        assertEquals( 1, GameMenu.selectionStackSP );
        Harness.press( Harness.RIGHT_SOFT );
        assertEquals( 0, GameMenu.pageStackSP );
        assertEquals( 2, GameMenu.selectedIndex );
        // With empty stacks on the main menu, back changes neither the mode nor the row.
        Harness.press( Harness.RIGHT_SOFT );
        assertEquals( "back on the main menu stays there", 0, GameMenu.menuMode );
        assertEquals( 2, GameMenu.selectedIndex );
    }

    @Test
    public void fixedPointMathsAndTime() throws Exception {
        Harness.gridRace( 0 );
        // Ten fraction bits, so 1.0 is 1024: 4096 is 4.0 and its root 2.0 is 2048; 25600 is 25.0
        // and its root 5.0 is 5120.
        assertEquals( 10, RaceScreen.fixedShift );
        assertEquals( 2048, RaceScreen.fixedSqrt( 4096 ) );
        assertEquals( 5120, RaceScreen.fixedSqrt( 25600 ) );
        // Angles are in degrees; sine is odd, repeats every 360 degrees and reaches about 1024 at
        // 90.
        assertEquals( 0, RaceScreen.sin( 0 ) );
        assertEquals( RaceScreen.sin( 90 ), RaceScreen.cos( 0 ) );
        assertTrue( Math.abs( RaceScreen.sin( 90 ) - 1024 ) < 8 );
        assertEquals( -RaceScreen.sin( 30 ), RaceScreen.sin( -30 ) );
        assertEquals( RaceScreen.sin( 90 ), RaceScreen.sin( 450 ) );
        // Pointing from (5,10) towards (5,0) gives 0, and the other three axis directions give
        // 180, 270 and 90.
        assertEquals( 0, RaceScreen.angleBetween( 5, 10, 5, 0 ) );
        assertEquals( 180, RaceScreen.angleBetween( 5, 0, 5, 10 ) );
        assertEquals( 270, RaceScreen.angleBetween( 10, 5, 0, 5 ) );
        assertEquals( 90, RaceScreen.angleBetween( 0, 5, 10, 5 ) );
        int diagonal = RaceScreen.angleBetween( 0, 10, 10, 0 );
        assertTrue( String.valueOf( diagonal ), diagonal > 30 && diagonal < 60 );
        // 1252 formats as 1 minute 23.46 seconds, and a time of 0 shows only dashes.
        assertEquals( "1:23.46", RaceScreen.formatTime( 1252, true ) );
        assertEquals( "-:--.--", RaceScreen.formatTime( 0, true ) );
    }

    @Test
    public void trackFilesLoadPointsWidthsScenesAndLevels() throws Exception {
        // The lock array is shared state that other tests set, so track 2 is unlocked here first.
        Config.trackLocked[ 2 ] = false;
        RaceScreen race = Harness.gridRace( 2 );
        Harness.hold( true );
        // 121 points whose last repeats the first, closing the loop.
        assertEquals( 121, race.trackLength );
        assertEquals( race.trackX[ 0 ], race.trackX[ 120 ] );
        assertEquals( 40, race.trackWidths[ 5 ] );
        assertEquals( 52, race.trackHeights[ 14 ] );
        assertEquals( 2, race.trackFlags[ 0 ] & 0xf );
        assertEquals( 3, RaceScreen.trackScene.objects.length );
        assertEquals( "tree", RaceScreen.trackScene.objects[ 0 ].name );
        assertEquals( "each entry keeps its block as the file holds it", 0, RaceScreen.trackScene.sectionData[ 0 ].length );
        assertEquals( 3, RaceScreen.trackScene.leftSprites[ 2 ].length );
        assertEquals( 10, RaceScreen.trackScene.frontLevels[ 10 ] );
        assertEquals( 11, RaceScreen.trackScene.frontLevels[ 14 ] );
        assertEquals( 5, race.playerCar.profile.length );
        assertEquals( -40, race.playerCar.profile[ 0 ] );
        Harness.hold( false );
    }

    @Test
    public void placesLapsAndCollisions() throws Exception {
        RaceScreen race = Harness.gridRace( 0 );
        // The race starts in its countdown; state 0 is the running race.
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        Harness.hold( true );
        RacingCar player = race.playerCar, first = race.cars[ 1 ], second = race.cars[ 2 ];
        // The second argument is a sideways offset; here second, at point 30 but a lap ahead, must
        // outrank first at point 50.
        player.placeOnTrack( 10, 0 );
        first.placeOnTrack( 50, -15 );
        second.placeOnTrack( 30, 15 );
        player.lapCount = first.lapCount = second.lapCount = 1;
        second.lapCount = 2;
        race.update();
        assertEquals( "more laps rank first", 1, second.position );
        assertEquals( 2, first.position );
        assertEquals( 3, player.position );

        int time = player.lapTime;
        // Two points before the end at speed 12000, at most ten updates are allowed to cross point
        // 0.
        player.placeOnTrack( race.trackLength - 2, 0 );
        player.speed = 12000;
        for( int i = 0; i < 10 && player.lapCount == 1; i++ ) {
            race.update();
        }
        assertEquals( "crossing point 0 closes a lap", 2, player.lapCount );
        assertTrue( player.lapTimes[ 0 ] >= time );

        first.placeOnTrack( 40, 0 );
        second.placeOnTrack( 40, 2 );
        // Sum of the x and y gaps, compared after the collision to show the cars were pushed
        // apart.
        int apart = Math.abs( first.posX - second.posX ) + Math.abs( first.posY - second.posY );
        assertTrue( first.collideWith( second ) );
        assertTrue( Math.abs( first.posX - second.posX ) + Math.abs( first.posY - second.posY ) > apart );
        // 30 apart across the road: no contact.
        first.placeOnTrack( 40, -15 );
        second.placeOnTrack( 40, 15 );
        assertFalse( "cars side by side with room do not touch", first.collideWith( second ) );

        short width = race.trackWidths[ 11 ];
        // Width at point 11 is narrowed to 20 and restored right after the update, so later tests
        // see the file's widths; roadWidth is already computed by then.
        race.trackWidths[ 11 ] = 20;
        player.placeOnTrack( 10, 0 );
        player.speed = 0;
        race.update();
        race.trackWidths[ 11 ] = width;
        // At point 10 with speed 0, roadWidth must still be the width of point 10 in fixed point,
        // within 1.0.
        assertEquals( "the width narrows evenly towards the next point", race.trackWidths[ 10 ] << 10, player.roadWidth, 1024 );
        first.speed = 0;
        first.drifting = false;
        race.update();
        // Integer steps in this order: gearRatio times maxSpeed, divided by topSpeed, then by 10,
        // then scaled by 20/23.
        assertEquals( "opponents keep 20/23 of their rate at cup 0", ( first.gearRatio * first.maxSpeed / first.topSpeed / 10 ) * 20 / 23, first.acceleration );
        Harness.hold( false );
    }

    @Test
    public void boostPointsRaiseALevelAt22AndAreClearedInTheCountdown() throws Exception {
        RaceScreen race = Harness.gridRace( 0 );
        Harness.hold( true );
        Class<?>[] one = { int.class };
        // Still in the countdown after gridRace, so adding 4 leaves the counter at 0.
        call( race, RaceScreen.class, "advanceBoost", one, 4 );
        assertEquals( "cleared during the countdown", 0, RaceScreen.boostCounter );
        race.raceState = 0;
        RaceScreen.boostLevel = 0;
        call( race, RaceScreen.class, "advanceBoost", one, 20 );
        assertEquals( 20, RaceScreen.boostCounter );
        // 20 plus 4 is 24, past 22: the level rises to 1 and the counter drops to 0, not to the
        // surplus 2.
        call( race, RaceScreen.class, "advanceBoost", one, 4 );
        assertEquals( 0, RaceScreen.boostCounter );
        assertEquals( 1, RaceScreen.boostLevel );
        // Leaves a fresh race behind for the next test.
        race.restart();
        Harness.hold( false );
    }

    @Test
    public void aSprintMeasuresProgressAndFinishesAtTheFarEnd() throws Exception {
        Config.trackLocked[ 1 ] = false;
        RaceScreen race = Harness.gridRace( 1 );
        Harness.drive( race, 20000, () -> race.raceState == 0 );
        Harness.hold( true );
        Class<?>[] car = { RacingCar.class };
        race.cars[ 1 ].trackIndex = 0;
        // computeRowY reads only trackIndex here: 112 at point 0 and about 79 at half the length,
        // so a 33-row rise by halfway.
        int start = (Integer) call( race, RaceScreen.class, "computeRowY", car, race.cars[ 1 ] );
        race.cars[ 1 ].trackIndex = race.trackLength / 2;
        int half = (Integer) call( race, RaceScreen.class, "computeRowY", car, race.cars[ 1 ] );
        assertEquals( 112, start );
        assertEquals( 46 + 33, half, 1 );
        race.playerCar.placeOnTrack( 40, 0 );
        race.cars[ 1 ].placeOnTrack( 40, 2 );
        race.update();
        // The same two-apart placement that collides on a circuit sets neither of bits 0xc0 in a
        // sprint.
        assertEquals( "sprint opponents do not collide", 0, ( race.playerCar.eventFlags | race.cars[ 1 ].eventFlags ) & 0xc0 );
        Harness.hold( false );
        int[] at = new int[ 1 ];
        // Records the player's last point seen; in a sprint the race must reach state 3 at
        // trackLength - 2.
        Harness.drive( race, 30000, () -> {
            at[ 0 ] = race.playerCar.trackIndex;
            return race.raceState == 3;
        } );
        assertEquals( race.trackLength - 2, at[ 0 ] );
    }

    @Test
    public void roadTexturesKeepManyColoursAndANarrowRoadIsDrawn() throws Exception {
        BufferedImage image = new BufferedImage( 200, 1, BufferedImage.TYPE_INT_RGB );
        for( int i = 0; i < 200; i++ ) {
            // 200 pixels with red (i % 16) * 17 and green (i / 16) * 17, so every pixel has a
            // different colour.
            image.setRGB( i, 0, ( i % 16 ) * 17 << 16 | ( i / 16 ) * 17 << 8 );
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );
        call( null, Road.class, "decodePalette", new Class<?>[] { byte[].class }, (Object) png.toByteArray() );
        assertEquals( 200, Road.palette.length );
        // Masked with 0xff because index 199 does not fit a signed byte.
        assertEquals( 199, Road.pixelIndex[ 199 ] & 0xff );

        RaceScreen race = Harness.gridRace( 0 );
        Harness.hold( true );
        short[] widths = race.trackWidths.clone();
        // Every width set to 1; the check is that rendering to a 240 by 320 image completes, after
        // which the widths are restored.
        java.util.Arrays.fill( race.trackWidths, (short) 1 );
        race.render( Image.createImage( 240, 320 ).getGraphics() );
        System.arraycopy( widths, 0, race.trackWidths, 0, widths.length );
        Harness.hold( false );
    }

    @Test
    public void theSaveRecordHoldsProgressSoundLocksAndTrackOrder() throws Exception {
        GameCanvas.resetSave();
        GameCanvas.vibrationOn = true;
        GameMenu.trackProgress = 2;
        assertTrue( GameCanvas.saveGame( 0 ) );
        RecordStore store = RecordStore.openRecordStore( "dirt", false );
        byte[] record = store.getRecord( 1 );
        store.closeRecordStore();
        // 12 bytes: an int, vibration at byte 4, three lock flags at bytes 5 to 7 (track 0 open, 1
        // and 2 locked), and an int whose low byte, 11, is progress 2.
        assertEquals( 12, record.length );
        assertEquals( 1, record[ 4 ] );
        assertArrayEquals( new byte[] { 0, 1, 1 }, java.util.Arrays.copyOfRange( record, 5, 8 ) );
        assertEquals( 2, record[ 11 ] );

        GameMenu.trackProgress = 0;
        Config.trackLocked[ 2 ] = false;
        // Loading overwrites both changes from the record.
        call( null, GameCanvas.class, "loadSave", new Class<?>[] { int.class }, 0 );
        assertTrue( Config.trackLocked[ 2 ] );
        assertEquals( 2, GameMenu.trackProgress );
    }

    @Test
    public void aMissingStoreChangesNothingAndAShortRecordKeepsWhatWasRead() throws Exception {
        GameCanvas.resetSave();
        GameCanvas.vibrationOn = true;
        // With no record store, loading leaves vibration and the default locks as they were.
        call( null, GameCanvas.class, "loadSave", new Class<?>[] { int.class }, 0 );
        assertTrue( GameCanvas.vibrationOn );
        assertFalse( Config.trackLocked[ 0 ] );
        assertTrue( Config.trackLocked[ 1 ] );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        // An int, vibration off and track 0 locked, then the record ends: those values are read
        // and progress keeps its value of 1.
        out.writeInt( 7 );
        out.writeBoolean( false );
        out.writeBoolean( true );
        GameMenu.trackProgress = 1;
        RecordStore store = RecordStore.openRecordStore( "dirt", true );
        store.addRecord( bytes.toByteArray(), 0, bytes.size() );
        store.closeRecordStore();
        call( null, GameCanvas.class, "loadSave", new Class<?>[] { int.class }, 0 );
        assertFalse( GameCanvas.vibrationOn );
        assertTrue( "read before the record ran out", Config.trackLocked[ 0 ] );
        assertEquals( "left as it was", 1, GameMenu.trackProgress );
    }
}
