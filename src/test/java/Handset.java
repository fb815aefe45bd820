/*
 * Drives the game from JUnit through one emulator shared by every test in the JVM: start() boots
 * it and keeps the shown canvas in a static field. Key presses and the waits all watch
 * MainCanvas's ticks and state fields. The reflection helpers at the end carry every read, write
 * and call into the game.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a player does: the MIDlet Kiel in MicroEmulator with the handset stand-in,
 * one emulator per test JVM. The game's classes live in the emulator's MIDlet class loader, so its
 * fields and methods are reached by reflection.
 */
public class Handset {
   public static final int UP = -1;
   public static final int DOWN = -6;
   public static final int LEFT = -2;
   public static final int RIGHT = -5;
   public static final int SELECT = -20;
   public static final int SOFT_LEFT = -21;
   public static final int SOFT_RIGHT = -22;
   public static final int KEY_0 = 48;
   public static MIDlet midlet;
   public static Object canvas;

   /** Starts the game once and returns its MainCanvas. */
   public static Object start() throws Exception {
      if (canvas == null) {
         // With --rms memory, saved games live in memory, so each JVM starts with empty save
         // slots.
         Headless.main(new String[]{"--rms", "memory", "--device", "device/device.xml", "Kiel"});
         long end = System.currentTimeMillis() + 30000;
         // Polls every 50 ms for up to 30 s; on timeout canvas stays null and null is returned.
         while (canvas == null && System.currentTimeMillis() < end) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
               canvas = Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(50);
         }
      }
      return canvas;
   }

   /** Starts the game if needed and answers the sound prompt, leaving the main menu on screen. */
   public static void toMenu() throws Exception {
      start();
      // State 2 is accepted too, for when an earlier test already answered the prompt.
      waitState(1, 2);
      if (state() == 1) {
         press(SOFT_LEFT);
      }
      waitState(2);
   }

   /** Holds a key while two frames pass, as a quick tap does. */
   public static void press(int keyCode) throws Exception {
      // The handlers run on the test thread, not through the platform's key events.
      call(canvas, "keyPressed", keyCode);
      frames(2);
      call(canvas, "keyReleased", keyCode);
      frames(1);
   }

   /** Waits until the frame counter has moved `count` times. */
   public static void frames(int count) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      Object last = get(canvas, "ticks");
      while (count > 0 && System.currentTimeMillis() < end) {
         Thread.sleep(5);
         // Compares boxed values, so two frames between polls count as one and the wait only grows
         // longer; after 10 s it returns without failing.
         if (!get(canvas, "ticks").equals(last)) {
            last = get(canvas, "ticks");
            count--;
         }
      }
   }

   public static void press(int... keyCodes) throws Exception {
      for (int keyCode : keyCodes) {
         press(keyCode);
      }
   }

   public static int state() throws Exception {
      return ((Number) get(canvas, "state")).intValue();
   }

   /**
    * Waits up to 20 s for MainCanvas to reach one of the states and run two frames in it (entering
    * a state may hold the frame that changed it, as creating a music player does).
    */
   public static void waitState(int... states) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         for (int wanted : states) {
            // A match also needs ticks of at least 2; after 20 s the AssertionError names the
            // state last seen.
            if (state() == wanted && ((Number) get(canvas, "ticks")).longValue() >= 2) {
               return;
            }
         }
         Thread.sleep(20);
      }
      throw new AssertionError("MainCanvas stayed in state " + state());
   }

   /** From the main menu: new game, the story skipped, on the battlefield. Returns the campaign. */
   public static Object newGame() throws Exception {
      toMenu();
      set(canvas, "menuIndex", 5);
      // Item 5 is new game; SOFT_RIGHT is pressed whether state 9 or state 5 came first.
      press(SELECT);
      waitState(9, 5);
      press(SOFT_RIGHT);
      waitState(5);
      return get(canvas, "campaign");
   }

   /** Stops (true) or restarts the frame loop, so a test can set up a battle between frames. */
   public static void pause(boolean paused) throws Exception {
      set(canvas, "paused", paused);
      // Gives the loop thread time to see the flag before the caller goes on.
      Thread.sleep(120);
   }

   public static Class<?> gameClass(String name) throws Exception {
      // The running game's classes must come from the canvas's class loader to be the same classes
      // it uses.
      return canvas.getClass().getClassLoader().loadClass(name);
   }

   private static Field field(Object target, String name) throws Exception {
      Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
      // Only fields declared on the class itself are found; a Class target means a static field.
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   public static Object get(Object target, String name) throws Exception {
      return field(target, name).get(target instanceof Class ? null : target);
   }

   public static void set(Object target, String name, Object value) throws Exception {
      Field field = field(target, name);
      if (field.getType() == short.class) {
         // Field.set does not narrow an Integer into a short, so that is done here first.
         value = ((Number) value).shortValue();
      }
      field.set(target instanceof Class ? null : target, value);
   }

   /** Calls a method, static when target is a Class, found by its name and number of arguments. */
   public static Object call(Object target, String name, Object... args) throws Exception {
      Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
      for (Method method : type.getDeclaredMethods()) {
         // The first method with this name and argument count wins, and overloads of equal count
         // are not told apart. A thrown exception comes wrapped in InvocationTargetException.
         if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
            method.setAccessible(true);
            return method.invoke(target instanceof Class ? null : target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }
}
