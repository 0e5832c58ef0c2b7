/*
 * Tests a Processing sketch both live and in isolation. Live tests launch it through its main,
 * wait on its animation thread by polling frameCount, drive it with mouse events posted to the AWT
 * queue, and read the pixels it draws. stop() disposes each sketch and its frame after a test.
 * Unit tests build an unstarted sketch with bare() and call createStuff, Ball.move and timer
 * directly. Every polling helper shares waitFor's 20-second deadline.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

import processing.core.PGraphicsJava2D;
import processing.core.PVector;

public class LOGOGRAMMESTest {
  LOGOGRAMMES sketch;

  // Starts the sketch through its own main and finds it in the frame that main opened.
  void start() throws Exception {
    LOGOGRAMMES.main(new String[0]);
    waitFor(() -> {
      for (Frame f : Frame.getFrames()) {
        for (Component c : ((JFrame) f).getContentPane().getComponents()) {
          // Frame.getFrames can still list frames from earlier tests, so only a showing,
          // unfinished sketch is taken.
          if (c instanceof LOGOGRAMMES && f.isShowing() && !((LOGOGRAMMES) c).finished) sketch = (LOGOGRAMMES) c;
        }
      }
      // Waiting for more than two frames means draw has run before any test reads the sketch's
      // state.
      return sketch != null && sketch.frameCount > 2;
    });
  }

  void waitFor(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      // Once the deadline passes, this assertion fails the test instead of letting it poll forever
      // every 50 ms.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  void post(int id) {
    // The event lands at (700, 400), the centre of the 1400x800 sketch, as a single left-button
    // click with no modifiers.
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(sketch, id,
      System.currentTimeMillis(), 0, 700, 400, 1, false, MouseEvent.BUTTON1));
  }

  // Waits for a state that the animation thread sets, then for frames it draws after it.
  void waitDrawn(BooleanSupplier done) throws Exception {
    waitFor(done);
    int f = sketch.frameCount;
    // The count is taken only after the state is seen, so more than two further frames guarantees
    // a full frame drawn after the change.
    waitFor(() -> sketch.frameCount > f + 2);
  }

  void click() throws Exception {
    post(MouseEvent.MOUSE_PRESSED);
    post(MouseEvent.MOUSE_RELEASED);
    waitDrawn(() -> !sketch.premiere);
  }

  // Waits until the sketch shows a pixel of the glyphs' yellow (blue under 60) or, with blue over
  // 150, of the caption's white, within the given rows; read off the animation thread, a frame may be
  // half drawn.
  void shows(boolean white, int top, int bottom) throws Exception {
    waitFor(() -> {
      sketch.loadPixels();
      int[] px = sketch.pixels;
      // Each row is 1400 pixels, so rows 35 to 55 scan indices 49000 to 76999. The end is clamped
      // to the array length.
      for (int i = top * 1400; i < Math.min(bottom * 1400, px.length); i++) {
        // The red channel is bits 16 to 23 and the blue channel is the low byte.
        if ((px[i] >> 16 & 255) > 100 && (white ? (px[i] & 255) > 150 : (px[i] & 255) < 60)) return true;
      }
      return false;
    });
  }

  @After
  public void stop() throws Exception {
    if (sketch != null) {
      sketch.dispose();
      EventQueue.invokeAndWait(() -> sketch.frame.dispose());
    }
  }

  @Test
  public void mainOpensTitleScreenInPresentMode() throws Exception {
    start();
    assertEquals(1400, sketch.width);
    assertEquals(800, sketch.height);
    // In present mode the frame fills the screen while the sketch stays 1400x800. The robot
    // therefore samples the surrounding grey at screen point (5, 5).
    assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), sketch.frame.getSize());
    assertEquals(new Color(0x666666), new Robot().getPixelColor(5, 5));
    assertTrue(sketch.premiere);
    shows(false, 300, 500);
  }

  @Test
  public void onlyAMouseReleaseStartsThePiece() throws Exception {
    start();
    sketch.delai = 2000;
    post(MouseEvent.MOUSE_PRESSED);
    int f = sketch.frameCount;
    // Even after the raised delay has passed, a press alone must leave the title screen up.
    waitFor(() -> sketch.frameCount > f + 5 && sketch.millis() > sketch.debut + 2000);
    assertTrue(sketch.premiere);
    click();
    assertEquals(0, sketch.n);
    assertTrue(sketch.demarre);
  }

  @Test
  public void pieceSetsTweetInTheLoadedFontAndDrawsGlyphsAtTheBalls() throws Exception {
    start();
    click();
    assertSame(sketch.font, sketch.letter.textFont);
    assertFalse(sketch.ballCollection.isEmpty());
    assertTrue(Arrays.asList(sketch.tableauL).contains(sketch.leTxt));
    shows(false, 0, 800);
  }

  @Test
  public void phasesAlternateAPauseUnderTheCaptionWithANewPiece() throws Exception {
    start();
    click();
    Object old = sketch.ballCollection.get(0);
    sketch.delai = 3000;
    waitFor(() -> !sketch.demarre);
    assertEquals(1, sketch.n);
    // During the pause the caption's white appears in rows 35 to 55, while glyphs are still drawn
    // below row 60.
    shows(true, 35, 55);
    shows(false, 60, 800);
    waitDrawn(() -> sketch.demarre);
    assertNotSame(old, sketch.ballCollection.get(0));
  }

  // A sketch that is not started, with what setup() gives createStuff().
  LOGOGRAMMES bare() {
    LOGOGRAMMES s = new LOGOGRAMMES();
    s.width = 1400;
    s.height = 800;
    s.g = new PGraphicsJava2D();
    s.letter = s.createGraphics(1400, 800, LOGOGRAMMES.JAVA2D);
    s.font = s.loadFont("ImprintMT-Shadow-250.vlw");
    s.ballCollection = new ArrayList();
    // This string sentinel shows whether createStuff replaced the list's contents.
    s.ballCollection.add("old");
    return s;
  }

  @Test
  public void createStuffReplacesTheBallsWithOnesOnDarkPixelsOnly() {
    LOGOGRAMMES s = bare();
    s.createStuff();
    assertFalse(s.ballCollection.contains("old"));
    assertTrue(s.ballCollection.size() > 0 && s.ballCollection.size() <= s.num);
    for (Object o : s.ballCollection) {
      PVector org = ((LOGOGRAMMES.Ball) o).org;
      // A ball's origin must sit on a pixel of the letter buffer darker than full brightness, at
      // index x + y * 1400.
      assertTrue(s.brightness(s.letter.pixels[(int) org.x + (int) org.y * 1400]) < 255);
    }
  }

  @Test
  public void moveKeepsTheBallOnItsCircle() {
    LOGOGRAMMES s = new LOGOGRAMMES();
    s.theta = 0.7f;
    LOGOGRAMMES.Ball b = s.new Ball(new PVector(100, 200), new PVector(107, 200), 7, -1, 0.3f);
    b.move();
    // The origin (100, 200) and location (107, 200) start 7 apart, matching the radius argument.
    assertEquals(7, b.loc.dist(b.org), 1e-3);
  }

  @Test
  public void timerSwitchesOnlyOnceDelaiHasPassed() {
    LOGOGRAMMES s = bare();
    // The sketch switches at 10100 ms but not at 9900 ms, so the default delay lies between the
    // two.
    s.debut = s.millis() - 9900;
    s.timer();
    assertTrue(s.demarre);
    s.debut = s.millis() - 10100;
    s.timer();
    assertFalse(s.demarre);
    assertEquals(1, s.n);
    assertEquals(s.millis(), s.debut, 100);
    // Moving debut 20 seconds back triggers the next switch, which starts a new piece and rebuilds
    // the balls.
    s.debut -= 20000;
    s.timer();
    assertTrue(s.demarre);
    assertFalse(s.ballCollection.contains("old"));
  }
}
