/*
 * Entry point the platform drives: startApp creates and shows the single MainCanvas and starts its
 * loop thread, and destroyApp reports the end to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows one MainCanvas and runs its frame loop on a thread of its own; the loop
 * calls destroyApp when it ends.
 */
public final class Kiel extends MIDlet {
   /**
    * Set in the constructor, so any code can reach the running MIDlet.
    */
   public static Kiel instance;
   private MainCanvas canvas;

   public Kiel() {
      instance = this;
   }

   protected void startApp() {
      // startApp runs again after a pause, which keeps the running canvas
      if (this.canvas == null) {
         this.canvas = new MainCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      }

   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
