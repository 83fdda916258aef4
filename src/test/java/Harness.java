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

    /** Switches the demo stand-in to the full version; only tests do this. */
    public static void setPaid( boolean paid ) throws Exception {
        Field field = GameSession.class.getDeclaredField( "paid" );
        field.setAccessible( true );
        field.setBoolean( null, paid );
        GameSession.open( 1 );
    }
}
