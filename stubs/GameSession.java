import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the distributor's demo (try-and-buy) service, which this build cannot reach. It
 * always answers unpaid, so the game runs as the demo. Its screen (state 30) says so and hands
 * back to the main menu on a key.
 */
public final class GameSession {
    /** The service's answer; nothing in the game sets it. */
    private static boolean paid;
    private static boolean open;

    public static void open( int id ) {
        open = !paid;
    }

    /** True while the demo session is open. */
    public static boolean isOpen() {
        return open;
    }

    public static boolean isDemo() {
        return !paid;
    }

    public static void update() {
        if( GameCanvas.anyKeyPressed() ) {
            end( false );
        }
    }

    public static void draw( Graphics g ) {
        GameCanvas.clearScreen( g, 0 );
        TextRenderer.drawText( 5, g, GameCanvas.texts[ 64 ], Config.centerX, Config.centerY, 3 );
        TextRenderer.drawText( 1, g, GameCanvas.texts[ 55 ], Config.centerX, Config.centerY + TextRenderer.fontHeights[ 5 ], 17 );
    }

    /**
     * Back to the main menu, whether the player quit or the demo ran out.
     */
    public static void end( boolean quit ) {
        GameMenu.clearPopup();
        GameMenu.clearPageStack();
        GameMenu.clearSelectionStack();
        GameMenu.changeState( 0 );
        GameMenu.setMode( 0, false );
    }
}
