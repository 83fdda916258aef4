import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughPromptBrandingSplashAndTitleToTheMainMenu() {
        Harness.start();
        assertEquals( 6, GameCanvas.state );
        Harness.pressAction( Harness.FIRE );
        Harness.waitFor( "the splash", () -> GameCanvas.state == 8 );
        Harness.waitFor( "the title", () -> GameCanvas.state == 2 );
        assertTrue( GameSession.isOpen() );
        Harness.pressAction( Harness.FIRE );
        Harness.waitFor( "the main menu", () -> GameCanvas.state == 10 );
        assertEquals( 0, GameMenu.screenState );
        assertEquals( 0, GameMenu.menuMode );
        assertEquals( -1, GameMenu.selectedIndex );
    }
}
