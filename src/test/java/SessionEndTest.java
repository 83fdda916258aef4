import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Runs last (the tests run in name order): exit ends the MIDlet that the other tests share.
 */
public class SessionEndTest {
    @Test
    public void z01_exitAsksThenSavesAndEnds() throws Exception {
        GameCanvas.resetSave();
        Harness.mainMenu( false );
        Harness.pressAction( Harness.UP );
        Harness.pressAction( Harness.FIRE );
        Harness.pressAction( Harness.UP );
        Harness.pressAction( Harness.FIRE );
        Harness.waitFor( "the loop to end", () -> !GameCanvas.running );
        RecordStore store = RecordStore.openRecordStore( "dirt", false );
        assertEquals( 4 + 1 + 3 + 4, store.getRecord( 1 ).length );
        store.closeRecordStore();
    }
}
