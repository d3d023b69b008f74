/*
 * MIDlet entry point: builds the BallGame screen when constructed, then on start makes it the
 * current display and starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Flintoff extends MIDlet {
    
    public BallGame screen;
    public Display display;
    
    public Flintoff(){
        System.gc();
        screen = new BallGame(this);
    }
    
    public void startApp() {
        display = Display.getDisplay(this);
        if(screen!=null){
            display.setCurrent(screen);
            screen.startThread();
        }
    }
    
    /**
     * Pausing and destroying do nothing, so the game thread is not stopped here.
     */
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }

}
