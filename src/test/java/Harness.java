import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once, the way the emulator does, and drives it by key presses.
 */
public final class Harness {
    static {
        Headless.main( new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "target/rally.jad", "Main" } );
        waitFor( "the sound prompt", new Condition() {
            public boolean holds() {
                return GameCanvas.state == 6;
            }
        } );
    }

    public interface Condition {
        boolean holds();
    }

    public static void start() {
    }

    public static void waitFor( String what, Condition condition ) {
        long end = System.currentTimeMillis() + 20000;
        while( !condition.holds() ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError( "timed out waiting for " + what );
            }
            sleep( 20 );
        }
    }

    public static void sleep( long millis ) {
        try {
            Thread.sleep( millis );
        }
        catch( InterruptedException e ) {
        }
    }

    /** Presses and releases a key, then waits until the game has read it. */
    public static void press( int keyCode ) {
        GameCanvas.instance.keyPressed( keyCode );
        GameCanvas.instance.keyReleased( keyCode );
        waitFor( "the key to be read", new Condition() {
            public boolean holds() {
                return GameCanvas.keysPressed == 0;
            }
        } );
        sleep( 150 );
    }

    public static int action( int gameAction ) {
        return GameCanvas.instance.getKeyCode( gameAction );
    }

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int FIRE = Canvas.FIRE;

    public static void pressAction( int gameAction ) {
        press( action( gameAction ) );
    }

    /** Opens the main menu afresh, in the full version when paid, with the loop held meanwhile. */
    public static void mainMenu( boolean paid ) throws Exception {
        hold( true );
        setPaid( paid );
        GameMenu.clearPopup();
        GameMenu.menuMode = 0;
        GameCanvas.enterMainMenu();
        GameCanvas.clearKeys();
        hold( false );
        waitFor( "the main menu", () -> GameCanvas.state == 10 );
    }

    /** Holds the game loop (true) or lets it run again. */
    public static void hold( boolean held ) {
        GameCanvas.updatesPaused = held;
        sleep( 150 );
    }

    /** Starts a race from the grid on the given cell, in the full version. */
    public static RaceScreen gridRace( int cell ) throws Exception {
        mainMenu( true );
        pressAction( FIRE );
        GameMenu.selectedIndex = cell;
        pressAction( FIRE );
        waitFor( "the race", () -> GameCanvas.state == 100 );
        return RaceScreen.instance;
    }

    /**
     * Runs the race's own updates with the loop held, steering the player back to the middle of
     * the road, until the condition holds.
     */
    public static void drive( RaceScreen race, int maxUpdates, Condition until ) {
        hold( true );
        boolean there = until.holds();
        for( int i = 0; i < maxUpdates && !there; i++ ) {
            RacingCar car = race.playerCar;
            GameCanvas.keysHeld = car.lateralOffset > 6000 ? 4 : car.lateralOffset < -6000 ? 8 : 0;
            race.update();
            there = until.holds();
        }
        GameCanvas.keysHeld = 0;
        hold( false );
        if( !there ) {
            throw new AssertionError( "the race did not get there" );
        }
    }

    /** Switches the demo stand-in to the full version; only tests do this. */
    public static void setPaid( boolean paid ) throws Exception {
        Field field = GameSession.class.getDeclaredField( "paid" );
        field.setAccessible( true );
        field.setBoolean( null, paid );
        GameSession.open( 1 );
    }
}
