/*
 * End-to-end tests for one LineCircles_Shuffle sketch, started once for the whole class and shared
 * by every test. Each test posts key or mouse events to the sketch's event queue, then polls its
 * public fields from the test thread until the animation thread has acted. Most tests call
 * postpone first, so an automatic shuffle cannot replace the lines mid-test. The one test that
 * calls Draw itself first stops the loop with pause and restarts it afterwards.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs one sketch the way its main starts it; needs a display (xvfb-run -a where there is none). */
public class LineCircles_ShuffleTest {
  static LineCircles_Shuffle sketch;

  @BeforeClass
  public static void start() {
    sketch = new LineCircles_Shuffle();
    PApplet.runSketch(new String[]{"--full-screen", "--bgcolor=#666666", "--hide-stop", "LineCircles_Shuffle"}, sketch);
    // Waiting for more than 30 frames, for up to 30 s, means setup and the first draws are
    // finished before any test reads fields.
    waitFor(() -> sketch.frameCount > 30, 30000, "the sketch draws frames");
  }

  /**
   * Polls every 100 ms and fails the test once the deadline passes. The condition is checked
   * before the clock, so a condition that turns true on the last poll still passes.
   */
  static void waitFor(BooleanSupplier condition, long timeoutMillis, String what) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while(!condition.getAsBoolean()){
      if(System.currentTimeMillis() > end)fail("timed out waiting until " + what);
      try{ Thread.sleep(100); }catch(InterruptedException e){ throw new RuntimeException(e); }
    }
  }

  static void waitFrames(int frames) {
    // Counts from the current frame. For example, a start of 100 with frames 5 waits until
    // frameCount exceeds 105.
    int start = sketch.frameCount;
    waitFor(() -> sketch.frameCount > start + frames, 10000, "frames go on");
  }

  static void press(char key) {
    // postEvent queues the press for the sketch's own thread instead of handling it on the test
    // thread.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, 0));
  }

  /** Presses c and waits until the sketch has handled it, so no shuffle can come for 1000 s. */
  static void postpone() {
    press('c');
    // The key counts as handled only once lastMillis lies more than 900 s ahead of millis().
    waitFor(() -> sketch.lastMillis > sketch.millis() + 900000, 10000, "c is handled");
  }

  /** Stops the animation thread, so that the test thread alone draws. */
  static void pause() {
    sketch.noLoop();
    // A one-element array lets the lambda keep the previous count. The first poll compares against
    // -1, so two equal polls 100 ms apart are needed.
    int[] last = {-1};
    waitFor(() -> { int f = sketch.frameCount; boolean still = f == last[0]; last[0] = f; return still; },
            10000, "the sketch stops drawing");
  }

  static void assertNear(PVector expected, PVector actual, float within) {
    assertTrue(expected + " ~ " + actual, PVector.dist(expected, actual) <= within);
  }

  @Test
  public void startsFullScreenAndDraws() {
    assertEquals("Line Circles", sketch.frame.getTitle());
    assertEquals(sketch.displayWidth, sketch.width);
    assertEquals(sketch.displayHeight, sketch.height);
    // The shuffle is expected to yield between 3 and 23 lines.
    assertTrue(sketch.lines.length >= 3 && sketch.lines.length <= 23);
    postpone();
    waitFor(() -> {
      sketch.loadPixels();
      for(int p : sketch.pixels)if(sketch.brightness(p) > 0)return true;
      return false;
    }, 30000, "the canvas holds lit pixels");
  }

  @Test
  public void keyCShufflesAfterTheFade() {
    postpone();
    LineCircles_Shuffle.Line[] before = sketch.lines;
    boolean polar = sketch.usePolar;
    long pressed = System.currentTimeMillis();
    press('C');
    waitFor(() -> sketch.lines != before, 10000, "a shuffle makes new lines");
    // With fadeTime 2, for example, at least 1800 ms must pass before the lines change.
    assertTrue(System.currentTimeMillis() - pressed >= 900 * sketch.fadeTime);
    // Each shuffle is expected to flip usePolar.
    assertEquals(!polar, sketch.usePolar);
  }

  @Test
  public void keyLowerCPostponesShuffling() {
    // A half-second timer would shuffle within the 3 s window unless postponing works.
    sketch.shuffleTimer = 0.5f;
    postpone();
    LineCircles_Shuffle.Line[] before = sketch.lines;
    long end = System.currentTimeMillis() + 3000;
    waitFor(() -> {
      // Asserting inside the condition fails at once if the lines are replaced.
      assertSame("no shuffle while postponed", before, sketch.lines);
      return System.currentTimeMillis() > end;
    }, 5000, "3 s have passed");
  }

  @Test
  public void keySSavesAScreenshotAtTheFade() {
    File dir = new File("/Screenshots");
    // Names present beforehand are remembered, so only the new screenshot is counted.
    Set<String> old = dir.exists() ? Set.of(dir.list()) : Set.of();
    postpone();
    press('S');
    waitFor(() -> sketch.saveThis, 10000, "S is handled");
    press('C');
    waitFor(() -> !sketch.saveThis, 10000, "the screenshot is saved");
    File[] made = dir.listFiles((folder, name) -> !old.contains(name));
    assertEquals(1, made.length);
    assertTrue(made[0].getName().matches("HarmonographGrab_[-_0-9]+\\.png"));
    assertTrue(made[0].length() > 0);
    // Deleting the file leaves the directory as it was found.
    assertTrue(made[0].delete());
  }

  @Test
  public void keyMMakesTheCentreFollowTheMouse() {
    postpone();
    PVector target = new PVector(sketch.width/4, sketch.height/3);
    // The move sets the mouse position before m turns following on.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0,
                                    (int)target.x, (int)target.y, 0, 0));
    press('m');
    waitFor(() -> PVector.dist(sketch.centerPos, target) < 1, 30000, "the centre reaches the mouse");
    press('m');
    waitFor(() -> PVector.dist(sketch.centerPos, target) > 1, 10000, "the centre moves on its own");

    // With no swing in the radius, the mouse is followed at once and the centre stays a number.
    sketch.radiusAmp = 0;
    press('m');
    waitFrames(5);
    assertNear(target, sketch.mousePos, 0.5f);
    assertNear(target, sketch.centerPos, 0.5f);
    press('m');
    waitFor(() -> !sketch.useMouse, 10000, "m is handled");
  }

  @Test
  public void lineDrawReturnsTheSweptArea() {
    // Draw is then called only by the test thread.
    pause();
    try{
      sketch.drawLength = 300;
      LineCircles_Shuffle.Line line = sketch.new Line(new PVector(100, 100), 0, sketch.color(0.5f, 1, 1, 0.03f), 1);
      assertEquals(0, line.Draw(), 0);
      line.drawAngle = 0.01f;
      // The swept area is 0.5·L²·sin(angle): 0.5·300²·sin(0.01) ≈ 450.
      assertEquals(0.5*300*300*Math.sin(0.01), line.Draw(), 0.05);

      // A flat slice: the start moves along the line's own direction.
      line = sketch.new Line(new PVector(0, 0), 0.5f, 0, 1);
      line.Draw();
      // The start moves one unit along angle 0.5, so the swept slice has no area.
      line.startPos.set(PApplet.cos(0.5f), PApplet.sin(0.5f));
      assertEquals(0, line.Draw(), 0);
    }finally{
      // Looping is restored even if an assertion fails, so later tests still get frames.
      sketch.loop();
    }
  }

  @Test
  public void perlinNoiseMovesTheCentre() {
    postpone();
    sketch.xAmp = sketch.yAmp = 500;
    sketch.rAmp = 300;
    sketch.tAmp = 1;
    sketch.xFreq = sketch.yFreq = sketch.rFreq = sketch.tFreq = 0.01f;
    sketch.usePerlin = true;
    try{
      waitFrames(2);
      // get copies the vector, so later movement of the centre doesn't change first.
      PVector first = sketch.centerPos.get();
      waitFrames(20);
      assertTrue(Float.isFinite(sketch.centerPos.x) && Float.isFinite(sketch.centerPos.y));
      assertTrue(PVector.dist(first, sketch.centerPos) > 0);
    }finally{
      // Perlin motion is turned off again so it cannot affect later tests.
      sketch.usePerlin = false;
    }
  }
}
