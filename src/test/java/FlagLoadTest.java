/*
 * Tests drive FlagLoad through an AppletViewer subclass that records status lines and followed
 * links instead of printing them. Each test builds a page with page(), which sets host and applet.
 * Most tests then call init and sometimes start. They check the applet's fields, paint it into an
 * off-screen image with shown(), or capture the real screen. JUnit builds a fresh instance for
 * each test, so the statuses and documents lists start empty every time. close() runs after each
 * test, stopping the applet before the frame is disposed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// FlagLoad in its host stand-in, on a page whose one parameter N is also the name of a striped image
public class FlagLoadTest
{
  /**
   * Stripe colours for the generated picture, one third of its height each; with imageSize 30,
   * rows 0 to 9 are TOP, 10 to 19 MIDDLE and 20 to 29 BOTTOM.
   */
  static final int TOP = 0xff0000;
  static final int MIDDLE = 0x00ff00;
  static final int BOTTOM = 0x0000ff;

  /**
   * Each test gets its own folder for the page and the image, so file names like "2" and
   * "index.html" never clash between tests; the timeout fails a test whose applet never returns
   * instead of hanging the build.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  @Rule public Timeout timeout = Timeout.seconds(60);

  /**
   * Synchronized because status lines can be added from threads other than the test's, such as the
   * init thread in startWaitsForTheCreditsParameter, while the test reads the list.
   */
  List<String> statuses = Collections.synchronizedList(new ArrayList<>());
  List<String> documents = new ArrayList<>();
  AppletViewer host;
  FlagLoad applet;

  // a width x height applet on a page giving value, beside a stripes image of imageSize (none when 0)
  FlagLoad page(String value, int width, int height, int imageSize) throws Exception
  {
    // A size of 0 writes no picture at all, which is how startReportsAMissingImage gets a page
    // without its image.
    if (imageSize > 0) {
      BufferedImage image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < imageSize; y++)
        for (int x = 0; x < imageSize; x++)
          image.setRGB(x, y, y < imageSize / 3 ? TOP : y < 2 * imageSize / 3 ? MIDDLE : BOTTOM);
      // The picture is saved under the parameter's own value, so with "2" it sits beside
      // index.html as the file named 2.
      ImageIO.write(image, "png", folder.newFile(value));
    }
    File page = folder.newFile("index.html");
    // A null value leaves out the param tag entirely, so the applet finds no value on the page.
    String param = value == null ? "" : "<param name=\"\" value=\"" + value + "\">";
    Files.writeString(page.toPath(), "<applet code=FlagLoad.class width=" + width + " height=" + height + ">" + param + "</applet>");
    // The viewer shows the frame but calls neither init nor start; each test decides how far the
    // applet runs, and this subclass keeps status lines and links for the asserts.
    this.host = new AppletViewer(page.getPath()) {
      public void showStatus(String status) { statuses.add(status); }
      public void showDocument(URL url) { documents.add(url.toString()); }
    };
    this.applet = (FlagLoad)this.host.applet;
    return this.applet;
  }

  @After
  public void close()
  {
    // Either field is still null when page() failed before setting it, so each step is guarded on
    // its own.
    if (this.applet != null) this.applet.stop();
    if (this.host != null) this.host.frame.dispose();
  }

  BufferedImage shown()
  {
    // Paints through the applet's own paint into an image of its scaled size, so the drawing can
    // be read without a screen capture.
    BufferedImage shot = new BufferedImage(this.applet.scaledWidth, this.applet.scaledHeight, BufferedImage.TYPE_INT_RGB);
    this.applet.paint(shot.getGraphics());
    return shot;
  }

  static boolean drawn(BufferedImage image)
  {
    // Alpha is masked off, so any pixel that is not black counts as drawn.
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++)
        if ((image.getRGB(x, y) & 0xffffff) != 0) return true;
    return false;
  }

  @Test
  public void startWaitsForTheCreditsParameter() throws Exception
  {
    // Without the parameter init is expected to block, so it runs on a daemon thread that may stay
    // alive after the test; join waits at most 1.5 s, and the asserts check that it is still
    // running, made no window yet, and posted a status.
    page(null, 80, 60, 0);
    Thread init = new Thread(this.applet::init);
    init.setDaemon(true);
    init.start();
    init.join(1500);
    assertTrue(init.isAlive());
    assertNull(this.applet.window);
    assertFalse(this.statuses.isEmpty());
  }

  @Test
  public void startSamplesTheFlagAndFillsTheBackground() throws Exception
  {
    // An 80 x 60 applet beside a 30 x 30 picture; the corner cells must sample the top and bottom
    // stripes.
    page("2", 80, 60, 30).init();
    assertTrue(this.applet.localMode);
    assertEquals(new URL(this.host.page, "2"), this.applet.linkUrl);
    assertFalse(this.applet.window.isShowing());
    assertEquals(TOP, this.applet.cellColors[0][0] & 0xffffff);
    assertEquals(BOTTOM, this.applet.cellColors[this.applet.cols - 1][this.applet.rows - 1] & 0xffffff);
    // the image is not of the view's size, so the background stays the colour (N, N, N)
    assertEquals(0x020202, this.applet.colorBuffer[0]);
  }

  @Test
  public void startReportsAMissingImage() throws Exception
  {
    page("2", 80, 60, 0).init();
    // The status names the missing file, here "2".
    assertTrue(this.statuses.contains("2"));
  }

  @Test
  public void framesWaveTheFlagOnTheScreen() throws Exception
  {
    page("2", 80, 60, 30).init();
    this.applet.start();
    // Robot needs a real display, so this test cannot pass headless; two captures 300 ms apart
    // must differ, and so must the pixel array, while the point (20, 10) must show the top stripe.
    Robot robot = new Robot();
    Rectangle area = new Rectangle(this.applet.getLocationOnScreen(), this.applet.size());
    Thread.sleep(500);
    int[] before = this.applet.pixels.clone();
    BufferedImage first = robot.createScreenCapture(area);
    Thread.sleep(300);
    BufferedImage second = robot.createScreenCapture(area);
    assertFalse(Arrays.equals(before, this.applet.pixels));
    assertNotEquals(Arrays.toString(first.getRGB(0, 0, 80, 60, null, 0, 80)), Arrays.toString(second.getRGB(0, 0, 80, 60, null, 0, 80)));
    assertEquals(TOP, first.getRGB(20, 10) & 0xffffff);
  }

  @Test
  public void scaleDrawsTheViewEnlarged() throws Exception
  {
    page("2", 80, 60, 30).init();
    // The view is half the applet's size in each direction, 80 x 60 giving 40 x 30.
    assertEquals(40, this.applet.viewWidth);
    assertEquals(30, this.applet.viewHeight);
    // Turning scrolling off keeps text out of the frame, so only the flag is compared.
    this.applet.scrolling = false;
    this.applet.drawFlag22();
    this.applet.producefixed();
    BufferedImage shot = shown();
    // below the overlay, each view pixel fills 2 x 2 of the frame
    for (int y = 34; y < 60; y++)
      for (int x = 0; x < 80; x++)
        assertEquals(this.applet.pixels[y / 2 * 40 + x / 2] & 0xffffff, shot.getRGB(x, y) & 0xffffff);
  }

  /**
   * The 30 x 30 overlay placed at (50, 30) must reach (79, 59) with its bottom stripe, so it is
   * drawn at its own size, not doubled like the view.
   */
  @Test
  public void overlayIsDrawnAtItsPosition() throws Exception
  {
    page("2", 80, 60, 30).init();
    this.applet.scrolling = false;
    this.applet.gifX = 50;
    this.applet.gifY = 30;
    BufferedImage shot = shown();
    assertEquals(TOP, shot.getRGB(50, 30) & 0xffffff);
    assertEquals(BOTTOM, shot.getRGB(79, 59) & 0xffffff);
  }

  @Test
  public void backgroundPictureOfTheViewSizeReplacesTheColour() throws Exception
  {
    // A 60 x 60 applet has a 30 x 30 view, the picture's own size, so the picture fills
    // colorBuffer: index 0 holds the top stripe and index 899, the last, holds the bottom one.
    page("2", 60, 60, 30).init();
    assertEquals(TOP, this.applet.colorBuffer[0] & 0xffffff);
    assertEquals(BOTTOM, this.applet.colorBuffer[30 * 30 - 1] & 0xffffff);
  }

  @Test
  public void textFileIsReadAsOneLineOrAsLines() throws Exception
  {
    page("2", 80, 60, 0);
    Files.writeString(folder.newFile("text").toPath(), "one\r\ntwo\nthree\n");
    // Mode 0 joins the file into one string with a space for each line break, so "\r\n" gives two
    // spaces after "one"; mode 1 splits it into lines without their breaks.
    this.applet.GetTheString("text", 0);
    assertEquals("one  two three ", this.applet.text);
    this.applet.GetTheString("text", 1);
    assertArrayEquals(new String[] { "one", "two", "three" }, this.applet.lines);
  }

  @Test
  public void horizontalTextScrollsLeftWithItsWaveAndWraps() throws Exception
  {
    page("2", 80, 60, 30).init();
    assertEquals(0, this.applet.scrollMode);
    BufferedImage image = new BufferedImage(80, 60 + this.applet.clipHeight, BufferedImage.TYPE_INT_RGB);
    this.applet.horizscroll(image.getGraphics());
    // After one step textX is 78, two left of 80, which is the applet's width and the place it
    // wraps back to; waveOffset moves along with it.
    assertEquals(78, this.applet.textX);
    assertEquals(358, this.applet.waveOffset);
    // Puts the text just one pixel short of leaving on the left, so the next step passes the edge
    // and wraps to the right edge at 80.
    this.applet.textX = 1 - this.applet.textWidth;
    this.applet.horizscroll(image.getGraphics());
    assertEquals(80, this.applet.textX);
  }

  @Test
  public void verticalAndZoomTextDrawTheirLinesAndAdvance() throws Exception
  {
    page("2", 80, 60, 30).init();
    this.applet.lines = new String[] { "AB", "CD" };
    this.applet.foreground = Color.white;
    this.applet.scrollSpeed = 1;

    this.applet.font = new Font("Dialog", Font.BOLD, 20);
    this.applet.lineX = new int[] { 0, 0 };
    this.applet.lineSpacing = 20;
    this.applet.lineY = 40;
    BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
    this.applet.vertscroll(image.getGraphics());
    // With scrollSpeed 1, one vertical step moves lineY from 40 to 41.
    assertEquals(41, this.applet.lineY);
    assertTrue(drawn(image));

    this.applet.fonts = new Font[] { new Font("Dialog", Font.BOLD, 10), new Font("Dialog", Font.BOLD, 20) };
    this.applet.fontCount = 2;
    this.applet.scrollMode = 2;
    image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
    this.applet.zoomscroll(image.getGraphics());
    assertTrue(drawn(image));
    // In mode 2 two calls leave fontIndex at 0 with lineIndex moved to 1; mode 3 then gives
    // fontIndex 1 and lineIndex 0.
    this.applet.zoomscroll(image.getGraphics());
    assertEquals(0, this.applet.fontIndex);
    assertEquals(1, this.applet.lineIndex);

    this.applet.scrollMode = 3;
    this.applet.zoomscroll(image.getGraphics());
    assertEquals(1, this.applet.fontIndex);
    assertEquals(0, this.applet.lineIndex);
  }

  @Test
  public void mouseShowsTheStatusAndFollowsTheLink() throws Exception
  {
    page("2", 80, 60, 30).init();
    // Entering shows the parameter as the status and leaving clears it; a single press follows the
    // link to file 2 exactly once.
    this.applet.dispatchEvent(new MouseEvent(this.applet, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
    assertEquals("2", this.statuses.get(this.statuses.size() - 1));
    this.applet.dispatchEvent(new MouseEvent(this.applet, MouseEvent.MOUSE_EXITED, 0, 0, 5, 5, 0, false));
    assertEquals("", this.statuses.get(this.statuses.size() - 1));
    this.applet.dispatchEvent(new MouseEvent(this.applet, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
    assertEquals(List.of(new URL(this.host.page, "2").toString()), this.documents);
    // an unregistered page opens the information window instead
    this.applet.localMode = false;
    this.applet.dispatchEvent(new MouseEvent(this.applet, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
    assertTrue(this.applet.window.isShowing());
    this.applet.destroy();
  }

  @Test
  public void hostListEntriesRegisterNoHost() throws Exception
  {
    page("2", 80, 60, 30).init();
    // Mode 0 of dr gives null for any host, so no entry registers one.
    assertNull(this.applet.window.dr("example.com", 0, false));
  }

  @Test
  public void stopEndsTheThreadAndDestroyFreesTheImages() throws Exception
  {
    page("2", 80, 60, 30).init();
    this.applet.start();
    Thread thread = this.applet.thread;
    Thread.sleep(200);
    this.applet.stop();
    // The thread must finish within 2 s of stop; after destroy the window field is null and
    // painting fails on the freed buffer.
    thread.join(2000);
    assertFalse(thread.isAlive());
    this.applet.destroy();
    assertNull(this.applet.window);
    // the off-screen buffer is gone, so nothing more can be drawn
    assertThrows(NullPointerException.class, () -> shown());
  }

  @Test
  public void eachEffectModeWritesItsOwnPatternAndThePhaseWraps() throws Exception
  {
    page("2", 80, 60, 30).init();
    FlagLoad a = this.applet;
    // The eight drawing modes in order, each with the 3 x 3 block around the cell's centre that it
    // must fill, read row by row.
    Runnable[] modes = { a::drawFlag, a::drawFlag22, a::drawFlagPts, a::drawFlagPts2, a::drawFlagTr, a::drawFlag33, a::drawFlag33buc2, a::drawFlag33buc3 };
    String[] patterns = { "000010000", "110110000", "010111010", "010101010", "000111010", "111111111", "101010101", "101000101" };
    // One column and one inner row with cellColors {{0, 7}}, so each mode must draw the value 7,
    // and the pattern marks where a 7 landed: "000010000" is the centre alone, "111111111" the
    // whole block.
    a.cols = 1;
    a.innerRows = 1;
    a.cellColors = new int[][] { { 0, 7 } };
    for (int mode = 0; mode < 8; mode++) {
      Arrays.fill(a.pixels, 0);
      modes[mode].run();
      String pattern = "";
      for (int dy = -1; dy <= 1; dy++)
        for (int dx = -1; dx <= 1; dx++)
          pattern += a.pixels[(a.cellY + dy) * a.viewWidth + a.cellX + dx] == 7 ? "1" : "0";
      assertEquals("mode " + (mode + 1), patterns[mode], pattern);
    }
    // Starting at 254, one drawFlag call must bring phase back to 0.
    a.phase = 254;
    a.drawFlag();
    assertEquals(0, a.phase);
  }
}
