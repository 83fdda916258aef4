import javax.microedition.midlet.MIDlet;

/**
 * Top-level MIDlet. Delegates to the common {@link GameCanvas} engine.
 */
public class Main extends MIDlet {

    private GameCanvas engine=new GameCanvas(this);

    public void startApp() {}

    /**
     * Pausing only raises the static pause flag; the engine object itself stays alive.
     */
    public void pauseApp() {
        if (engine!=null) {
            GameCanvas.pauseRequested=true;
        }
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.saveGame(0);
        GameCanvas.running=false;
    }

}
