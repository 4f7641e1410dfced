/*
 * Shows a RobotBattleCanvas and runs a background thread that polls two static flags on it: a
 * redraw request triggers a delayed repaint, and a quit request shuts the MIDlet down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ken extends MIDlet implements Runnable {
    private Display display;
    private RobotBattleCanvas canvas = new RobotBattleCanvas();
    private Thread thread;

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);

        thread = new Thread(this);
        thread.start();
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    public void run() {
        try{
            // Repaint whenever the canvas asks for it, until it requests to quit
            for (;;) {
               if (RobotBattleCanvas.redrawNeeded) {
                  // The 95 ms pause limits repaints to roughly ten per second.
                  Thread.sleep(95);
                  // The flag is cleared before repainting, so a request set during the paint
                  // triggers another pass.
                  RobotBattleCanvas.redrawNeeded = false;
                  canvas.repaint();
               }
               if (RobotBattleCanvas.quitRequested) {
                  destroyApp(false);
                  notifyDestroyed();
                  return;
               }
            }
        }catch(Exception e){
            // Any exception, such as an interrupted sleep, ends the loop without calling
            // notifyDestroyed.
            System.out.println(e);
        }
        
    }
}
