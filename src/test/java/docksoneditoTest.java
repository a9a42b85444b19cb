/*
 * Tests a Processing sketch that shows an intro, plays a poem from data/edito.wav on a click and
 * moves particles with what the line-in hears. One shared sketch serves the tests that only read
 * its state or work on its particles. The audio tests each write a generated tone into a temporary
 * folder and start their own sketch there. One runs it in place and the other in a separate JVM so
 * that it can exit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

// Run under stubs/devices: the sketches draw on Xvfb and the line-in hears the player.
class docksoneditoTest {
  /**
   * Started once before all tests and read by several of them, so no test should leave it changed
   * in ways another one checks.
   */
  static docksonedito intro;

  @BeforeAll
  static void startIntro() throws Exception {
    intro = start("docksonedito");
  }

  @AfterAll
  static void stopIntro() {
    intro.noLoop();
  }

  /**
   * The last argument names the sketch class and any earlier ones are options. It polls every 100
   * ms, at most 300 times (30 s), until three frames are drawn, and fails otherwise.
   */
  static docksonedito start(String... args) throws Exception {
    docksonedito sketch = new docksonedito();
    PApplet.runSketch(args, sketch);
    for (int i = 0; i < 300 && sketch.frameCount < 3; i++) Thread.sleep(100);
    assertTrue(sketch.frameCount >= 3, "the sketch draws no frames");
    return sketch;
  }

  // A 440 Hz tone, 16-bit, 44.1 kHz, written as data/edito.wav in dir.
  static void tone(File dir, float seconds) throws Exception {
    new File(dir, "data").mkdirs();
    // For example, 30 seconds gives 1,323,000 samples and twice that many bytes.
    int n = (int) (44100 * seconds);
    byte[] b = new byte[2 * n];
    for (int i = 0; i < n; i++) {
      short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
      // Low byte first, to match the little-endian signed format below. The 12000 amplitude stays
      // under the 32767 limit of a short.
      b[2 * i] = (byte) s;
      b[2 * i + 1] = (byte) (s >> 8);
    }
    // The length counts frames, and a mono 16-bit frame is two bytes, hence n and not b.length.
    AudioInputStream wav = new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(44100, 16, 1, true, false), n);
    AudioSystem.write(wav, AudioFileFormat.Type.WAVE, new File(dir, "data/edito.wav"));
  }

  @Test
  void startShowsTheIntroAndPlaysNothingBeforeAClick() {
    assertTrue(intro.premiere);
    assertNotNull(intro.police);
    assertEquals("Liberation Sans", intro.police.getName());
    assertFalse(intro.player.isPlaying());
  }

  @Test
  void clickPlaysThePoemAndTheLineInMovesTheParticles(@TempDir File dir) throws Exception {
    tone(dir, 30);
    // The sketch path makes the sketch read data/edito.wav from dir.
    docksonedito sketch = start("--sketch-path=" + dir, "docksonedito");
    try {
      // The loop pauses for the click, so that a click that plays nothing fails here, not in exit().
      sketch.noLoop();
      sketch.mouseReleased();
      assertTrue(sketch.player.isPlaying(), "the click plays nothing");
      sketch.loop();
      // Waits up to 10 s for the measured frequency to come within 30 Hz of the tone.
      for (int i = 0; i < 100 && Math.abs(sketch.frequency - 440) > 30; i++) Thread.sleep(100);
      assertEquals(440, sketch.frequency, 30);
      assertTrue(sketch.avg > 1, "avg stays at its silent value, 0");
      // Twenty floats of f, read half a second apart, must differ if the particles move.
      float[] before = new float[20], after = new float[20];
      sketch.f.get(0, before);
      Thread.sleep(500);
      sketch.f.get(0, after);
      assertFalse(Arrays.equals(before, after));
    } finally {
      // Stops this sketch's loop so that it does no more drawing while later tests run.
      sketch.noLoop();
    }
  }

  @Test
  void theSketchEndsByItselfWhenThePoemEnds(@TempDir File dir) throws Exception {
    tone(dir, 1);
    String java = System.getProperty("java.home") + "/bin/java";
    // A separate JVM, run in dir where tone wrote the file, lets the sketch exit without ending
    // the test JVM.
    Process sketch = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "docksonedito")
      .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      // Present mode covers the screen and centres the white 1024x768 sketch on it, above the other
      // tests' windows: click once the intro is up there.
      Robot robot = new Robot();
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      int x = screen.width / 2, y = screen.height / 2;
      // Waits up to 60 s. The probe at 500 and 370 pixels from the centre lies just inside the 512
      // by 384 half-size of the sketch.
      for (int i = 0; i < 600 && (robot.getPixelColor(0, 0).equals(Color.BLACK)
        || !robot.getPixelColor(x - 500, y - 370).equals(Color.WHITE)); i++) Thread.sleep(100);
      robot.mouseMove(x, y);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // The tone lasts one second, so 30 s leaves a wide margin for the sketch to exit with status
      // 0.
      assertTrue(sketch.waitFor(30, TimeUnit.SECONDS), "the sketch is still running");
      assertEquals(0, sketch.exitValue());
    } finally {
      sketch.destroyForcibly();
    }
  }

  @Test
  void moveTurnsTheSpeedBackAtEachEdge() {
    // Placed 5 px from the right edge with xspeed 2, so only xspeed must flip, to -2.
    docksonedito.particle right = intro.new particle(intro.width - 5, 300, 10, 10, 1, 0, 0);
    right.xspeed = 2;
    right.yspeed = 1;
    right.move();
    assertEquals(-2, right.xspeed);
    assertEquals(1, right.yspeed);
    docksonedito.particle top = intro.new particle(300, 5, 10, 10, 1, 0, 0);
    top.xspeed = 1;
    top.yspeed = -2;
    top.move();
    assertEquals(1, top.xspeed);
    assertEquals(2, top.yspeed);
  }

  @Test
  void initParticlesLaysTwoFloatsOfPositionAndFourOfColourToAParticle() {
    int last = intro.numparticles - 1;
    docksonedito.particle pt = intro.particles[last];
    pt.xpos = 12;
    pt.ypos = 34;
    pt.col = intro.color(10, 20, 30, 40);
    // Rebuilds f and c from the particles array. The last particle checks the stride: two floats
    // of f and four of c per particle, and the colour channels come back as 10, 20, 30, 40.
    intro.initParticles();
    float[] xy = new float[2], rgba = new float[4];
    intro.f.get(2 * last, xy);
    intro.c.get(4 * last, rgba);
    assertArrayEquals(new float[] {12, 34}, xy);
    assertArrayEquals(new float[] {10, 20, 30, 40}, rgba);
  }
}
