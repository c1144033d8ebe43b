/*
 * Draws a waving-flag animation. init samples a source image into a grid of cell colours, builds a
 * sine table from the margin parameter, and backs a pixel array with an image producer. Each pass
 * of run copies the background into pixels and plots every cell at a sine-shifted position using
 * the drawFlag variant picked by effectMode. It then pushes the pixels into frameImage, scales
 * that into an offscreen image, overlays an optional GIF and scrolling text, blits the result and
 * paces itself. The fields pixels, phase and offGraphics are shared across these steps, and init
 * must finish before start creates the thread. A host list read in init sets localMode, which
 * decides whether a click follows the link or shows the Lware window.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FlagLoad extends Applet implements Runnable, ImageObserver
{
  /**
   * Producer used only when MemoryImageSource animation is unavailable; setupImageSource creates
   * it, and producefixed restarts its production on every frame.
   */
  anfy pixelSource;
  /**
   * Set to null by setupImageSource when setAnimated cannot be used, so exactly one of imageSource
   * and pixelSource ends up feeding frameImage.
   */
  MemoryImageSource imageSource;
  /**
   * True once setAnimated succeeded; producefixed then calls newPixels, and CheckAniGIF only waits
   * for GIF frames when this is set.
   */
  boolean animated = false;

  Toolkit toolkit;
  /**
   * Milliseconds slept after every frame in waitsync, in addition to its own 10 ms minimum pacing.
   */
  int frameDelay;
  long lastFrameTime; // frame timing control

  Thread thread;
  /**
   * Built and hidden in init; mouseDown shows it when localMode is false, and run and init pass
   * strings through its dr method.
   */
  Lware window;
  /**
   * Counts frames since the last forced collection; run resets it to 0 when it reaches gcInterval.
   */
  int frameCount;
  /**
   * Frames between System.gc calls, clamped to at least 0; frameCount is 1 after the first
   * increment, so 0 does not match on the next frame.
   */
  int gcInterval;
  int threadPriority;
  /**
   * View size times scale, which can be smaller than the applet; a 301-pixel width at scale 2
   * gives viewWidth 150 and scaledWidth 300.
   */
  int scaledWidth;
  int scaledHeight;
  int[] colorBuffer;  // background pixels, copied into pixels every frame
  Frame frame;

  /**
   * Optional overlay drawn over each frame at gifX, gifY in offscreen coordinates; an animated GIF
   * is synchronised frame by frame in prepaniframe.
   */
  private Image gifImage;
  int gifX;
  int gifY;
  /**
   * Clamped to 1..8 in init; the whole view is computed at applet size divided by this and
   * stretched back when drawn.
   */
  int scale = 1;
  /**
   * The three channel values are shifted into 0xRRGGBB without masking, so each must stay within
   * 0..255 to keep the channels apart.
   */
  int red;
  int green;
  int blue;
  String scaleText;
  String redText;
  String greenText;
  String blueText;
  String modeText;
  String speedText;
  String unusedText;
  String offsetText;
  String marginText;
  String stepText;
  String gcText;
  String priorityText;

  /**
   * Row-major frame buffer of viewWidth by viewHeight RGB values; both image producers read it
   * directly, so the draw methods write into the image source.
   */
  int[] pixels;
  private Image sourceImage;
  /**
   * Image built on the producer over pixels; it is refreshed through producefixed rather than
   * re-created.
   */
  private Image frameImage;
  /**
   * Sized scaledWidth by scaledHeight plus clipHeight; the extra rows below the frame are scratch
   * space for the wavy text in horizscroll.
   */
  private Image offscreenImage;
  private Graphics offGraphics;

  /**
   * 256 entries, so every sine index is masked with 0xFF and phase wraps with & 255.
   */
  int sineTableSize;
  int sineTableMax;

  /**
   * Values 1..8 pick a plotting pattern in run; any other value leaves only the background on
   * screen.
   */
  int effectMode;
  /**
   * Added to phase once per frame; larger values make the wave travel faster.
   */
  int speed;
  int cellSize;  // flag segment size/step
  /**
   * Parameter offset plus 122, used as the per-column and per-row phase step into the sine table.
   */
  int angleStep;
  int cols;    // flag cells across
  int rows;    // flag cells down
  /**
   * Two fewer than rows; the draw loops run from innerRows down to 1, so cellColors row 0 and the
   * final rows are never plotted.
   */
  int innerRows;
  /**
   * Sine amplitude and base offset, which shift each cell by between 2 and 2*margin+2 pixels.
   */
  int margin;
  /**
   * Position of the most recently plotted cell; the draw methods write it as a field on every
   * cell.
   */
  int cellX;
  int cellY;
  int phase;
  int viewWidth;
  int viewHeight;

  int[] sineTable;
  /**
   * Indexed [col][row] with one sampled source pixel per cell; the extra column and row beyond
   * cols and rows stay 0.
   */
  int[][] cellColors;

  /**
   * Set by imageUpdate when a new GIF frame arrives and cleared by prepaniframe once it has waited
   * for it.
   */
  boolean imageReady = false;
  boolean gifAnimated = false;
  final String emptyText = decode("");

  /**
   * Becomes true when the page protocol or host passes the checks in init or matches the host
   * list; mouseDown follows the link only in this case.
   */
  boolean localMode = false;
  URL linkUrl;
  boolean linkNewWindow = false;

  /**
   * Pixel count of the view, used as the length of the per-frame background copy.
   */
  int viewArea;

  String frameDelayText;
  int colorIndex;
  int scrollIndex;
  int pixelOffset;
  /**
   * Text area sizes are the unscaled applet size, because the text is drawn onto the scaled
   * offscreen image.
   */
  int textAreaWidth;
  int textAreaHeight;
  /**
   * Baseline position of the horizontal text; textX moves left by scrollSpeed each frame.
   */
  int textX;
  int textY;
  int textWidth;
  int lineHeight;
  int maxDescent;

  String text;
  /**
   * Pixels per frame in modes 0 and 1, and font indices per frame in the zoom modes.
   */
  int scrollSpeed;
  boolean scrolling;
  boolean shadow;

  Color foreground;
  Color shadowColor;
  Font font;
  int waveAmplitude;
  int waveSpeed;
  int waveFrequency;
  int waveOffset;

  /**
   * Both tables have textAreaWidth+360 entries, so waveOffset, which stays within 0..360, plus any
   * column index up to textAreaWidth-1 stays in range.
   */
  int[] waveUp;
  int[] waveDown;

  /**
   * Lines of the text file used by scroll modes 1 to 3; null means loading failed and scrolling
   * stays off.
   */
  String[] lines;
  /**
   * 0 scrolls horizontally, 1 scrolls vertically, 2 zooms each line in and 3 zooms each line out.
   */
  int scrollMode;
  /**
   * Number of fonts, with sizes from fontSizeMin up to fontSizeMax-1.
   */
  int fontCount;
  Font[] fonts;
  int fontSizeMin;
  int fontSizeMax;
  /**
   * Height of the bounce applied to the horizontal text; 0 keeps it on textY.
   */
  private int swayAmplitude;
  int textYCurrent;
  int swayPhase;
  int swaySpeed;
  int lineY;
  int lineSpacing;
  int[] lineX;
  int fontIndex;
  int lineIndex;
  float centerX;
  float centerY;
  /**
   * Height of the scratch strip below the frame that holds one line of wavy text; stays 0 unless
   * waving is enabled.
   */
  int clipHeight;
  int clipBottom;

  String hoverText;

  public static int debugFlag = 0;

  /**
   * Only an update for gifImage whose flags equal FRAMEBITS exactly flags a new frame. Returning
   * true keeps AWT delivering updates for every image.
   */
  public boolean imageUpdate(Image image, int infoFlags, int x, int y, int width, int height)
  {
    if (image == this.gifImage) {
      if (infoFlags == FRAMEBITS) {
        this.imageReady = true;
      }
      return true;
    }

    return true;
  }

  /**
   * Hides the window, flushes both images and disposes the offscreen graphics. Each field is then
   * set to null so later calls see nothing to release.
   */
  public void destroy()
  {
    if (this.window != null)
      this.window.hide();
    this.window = null;
    if (this.gifImage != null) {
      this.gifImage.flush();
    }
    this.gifImage = null;
    if (this.offscreenImage != null) {
      this.offscreenImage.flush();
    }
    this.offscreenImage = null;
    if (this.offGraphics != null) {
      this.offGraphics.dispose();
    }
    this.offGraphics = null;
    System.gc();
  }

  /**
   * For an animated GIF this spins until imageUpdate reports a fresh frame and then clears the
   * flag, so each call waits for a new frame before drawing. imageUpdate is not synchronized, so
   * it can still set the flag while this method holds the monitor.
   */
  public synchronized void prepaniframe()
  {
    if (this.gifAnimated) {
      notifyAll();
      while (!this.imageReady) {
        Thread.yield();
        try {
          Thread.sleep(8L);
        }
        catch (InterruptedException e) {
        }
      }
      this.imageReady = false;
    }
    this.offGraphics.drawImage(this.gifImage, this.gifX, this.gifY, this);
  }

  /**
   * Starts decoding the GIF. When animated is set, it gives the GIF about 300 ms in three sleeps
   * and reports whether a frame arrived; otherwise it returns false, and prepaniframe then draws
   * without waiting.
   */
  public synchronized boolean CheckAniGIF()
  {
    prepareImage(this.gifImage, this);
    if (this.animated) {
      for (int i = 0; i < 3; i++) {
        notifyAll();
        Thread.yield();
        try {
          Thread.sleep(100L);
        }
        catch (InterruptedException e) {
        }
      }
      return this.imageReady;
    }
    return false;
  }

  // never returns: keeps showing the status message
  private final void pollStatus()
  {
    while (true)
    {
      // Sleeping between writes keeps the status line refreshed without a busy loop; init reaches
      // this method and never returns from it.
      showStatus(decode(""));

      try {
        Thread.sleep(500L);
      }
      catch (InterruptedException e) {
      }
    }
  }

  /**
   * Shifts value down by offset and wraps anything below low to the top of the range before
   * casting to byte; with value 5, offset 10, low 0 and span 255, shifted is -5 and the result is
   * 255-4=251.
   */
  byte wrapIndex(int value, int offset, int low, int span)
  {
    int shifted = value - offset;
    if (shifted >= low) return (byte)shifted;
    return (byte)(span - (low - shifted - 1));
  }

  /**
   * Retries fetchImage once when it throws NoSuchMethodError.
   */
  Image loadImage(String name)
  {
    try
    {
      return fetchImage(name);
    }
    catch (NoSuchMethodError e)
    {
      return fetchImage(name);
    }
  }

  /**
   * Resolves name against the document base and first reads a class resource named by the full URL
   * string into memory. If that yields no image, it falls back to up to five network loads, each
   * checked by a MediaTracker. A failure shows a status message for about six seconds and returns
   * null; otherwise it blocks until the image width is known.
   */
  synchronized Image fetchImage(String name) {
    URL url = null;
    Image image = null;
    try {
      url = new URL(getDocumentBase(), name);
    }
    catch (MalformedURLException e) {
      return null;
    }
    try
    {
      InputStream in = getClass().getResourceAsStream(url.toString());
      if (in != null)
      {
        // The resource is buffered in 512-byte reads so Toolkit.createImage can decode it from one
        // byte array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[512];
        boolean done = false;
        byte[] data;
        try {
          while (!done) {
            int read = in.read(buffer, 0, 512);
            if (read != -1)
            {
              out.write(buffer, 0, read);
              out.flush();
            }
            else
            {
              done = true;
            }
          }
          data = out.toByteArray();
          out.close();
          in.close();
        } catch (IOException e) {
          data = null;
          in.close();
        }
        System.gc();

        if (data != null) {
          image = getToolkit().createImage(data);
          prepareImage(image, this);
        }
      }
    } catch (NoSuchMethodError e) {
    } catch (SecurityException e) {
    } catch (IOException e) {
    }
    if (image == null)
    {
      int attempt = 0;
      while (attempt < 5) {
        try {
          // Even attempts use the default toolkit and odd attempts use the applet's getImage, so a
          // failing path is followed by the other one.
          if (attempt % 2 == 0) {
            image = Toolkit.getDefaultToolkit().getImage(url);
          }
          else {
            image = getImage(url);
          }
          attempt++;

          MediaTracker tracker = new MediaTracker(this);
          notifyAll();
          Thread.yield();
          try
          {
            tracker.addImage(image, 0);
            tracker.waitForID(0);
          } catch (InterruptedException e) {
            image = null;
          }
          // An error from the tracker discards the image so the loop tries again; success sets
          // attempt past the limit of 5 to leave the loop.
          if (tracker.isErrorID(0)) {
            image = null;
          }
          else
          {
            attempt = 6;
          }
        }
        catch (NullPointerException e)
        {
          System.gc();
        }
      }
    }
    if (image == null) {
      // 25 messages 250 ms apart keep the failure visible for about six seconds before null is
      // returned.
      for (int n = 0; n < 25; n++) {
        showStatus(decode("") + name + decode(""));
        try {
          Thread.sleep(250L);
        }
        catch (InterruptedException e) {
        }
      }
      return image;
    }
    // getWidth returns -1 until the size is known; callers rely on the width for PixelGrabber, so
    // this waits until it is non-negative.
    while (image.getWidth(this) < 0) {
      notifyAll();
      Thread.yield();
      try {
        Thread.sleep(100L);
      }
      catch (InterruptedException e) {
      }
    }
    return image;
  }

  public void init()
  {
    // addNotify gives the applet a peer early, which createImage and getGraphics later in init
    // need.
    setLayout(null);
    addNotify();
    this.toolkit = getToolkit();

    this.hoverText = getParameter(decode(""));

    // A missing registration parameter, or one without the decoded prefix, enters pollStatus,
    // which never returns, so init never completes.
    String registration = getParameter(decode(""));
    if (registration == null) {
      pollStatus();
    }
    else if (!registration.startsWith(decode(""))) {
      pollStatus();
    }
    // The window is created hidden here and shown only by mouseDown when localMode is false.
    this.window = new Lware(this, decode(""));
    this.window.hide();

    String protocol;
    try
    {
      protocol = getDocumentBase().getProtocol();
    }
    catch (SecurityException e)
    {
      // When the document base cannot be read, a decoded default protocol is used instead.
      protocol = decode("");
    }
    String host;
    try {
      host = getDocumentBase().getHost();
    }
    catch (SecurityException e) {
      host = "";
    }
    host.toLowerCase();
    protocol.toLowerCase();

    String linkParam;
    // some protocols and hosts are accepted without checking the host list
    if (protocol.equals(decode("")) || host.length() < 1 || host.startsWith(decode("")) || host.equals(decode(""))) {
      this.localMode = true;
      linkParam = getParameter(decode(""));
    }
    else {
      // A host with the decoded prefix loses its first four characters before it is compared with
      // the list.
      if (host.startsWith(decode(""))) {
        host = host.substring(4);
      }
      int length = host.length();
      if (length > 0) {
        char[] chars = new char[length];
        host.getChars(0, length, chars, 0);
        // every fifth character that is '0' becomes '1' before the comparison
        for (int i = 0; i < length; i += 5) {
          if (chars[i] == '0') chars[i] = '1';
        }
        host = new String(chars);
      }

      // The list is used only when it is longer than five characters.
      String hostList = getParameter(decode(""));
      if (hostList != null && hostList.length() > 5)
      {
        hostList.toLowerCase();

        // entries of the host list are separated by '+'
        int count = 1;
        try {
          for (int i = 0; i < hostList.length(); i++) {
            if (hostList.charAt(i) == '+') count++;
          }
        }
        catch (StringIndexOutOfBoundsException e) {
        }

        // Each element holds the exclusive end index of one entry; the last always ends at the
        // string length.
        int[] ends = new int[count];
        if (count == 1) {
          ends[0] = hostList.length();
        }
        else {
          int index = 0;
          try {
            for (int i = 0; i < hostList.length(); i++) {
              if (hostList.charAt(i) == '+') {
                ends[index] = i;
                index++;
              }
            }
          }
          catch (StringIndexOutOfBoundsException e) {
          }
          ends[index] = hostList.length();
        }

        String[] hosts = new String[count];
        int start = 0;
        // Each entry starts one past the previous '+', so adjacent '+' characters produce empty
        // entries.
        for (int i = 0; i < count; i++) {
          try {
            hosts[i] = hostList.substring(start, ends[i]);
          } catch (StringIndexOutOfBoundsException e) {
          }
          start = ends[i] + 1;
        }

        // Every entry is passed through this.window.dr with mode 0, and any result equal to the
        // adjusted host sets localMode.
        for (int i = 0; i < count; i++) {
          if (host.equals(this.window.dr(hosts[i], 0, this.localMode))) {
            this.localMode = true;
          }
        }
      }

      linkParam = getParameter(decode(""));
    }

    if (linkParam != null) {
      // A link parameter equal to the decoded value leaves linkUrl null; a malformed URL also
      // leaves it null, so clicks then do nothing in local mode.
      if (!linkParam.equalsIgnoreCase(decode("")))
      {
        try {
          this.linkUrl = new URL(getDocumentBase(), linkParam);
        } catch (MalformedURLException e) {
          this.linkUrl = null;
        }
      }
    }
    String target = getParameter(decode(""));
    // Opening the link in another window requires this parameter to match the decoded value,
    // ignoring case.
    if (target != null && target.equalsIgnoreCase(decode(""))) {
      this.linkNewWindow = true;
    }

    Container parent = getParent();
    // The cursor is set on the enclosing Frame, so the walk continues up through all container
    // parents until one is a Frame.
    while (!(parent instanceof Frame)) {
      parent = parent.getParent();
    }
    this.frame = ((Frame)parent);
    // The wait cursor stays until run replaces it with the hand or default cursor.
    this.frame.setCursor(Frame.WAIT_CURSOR);

    String gifName = getParameter(decode(""));
    if ((gifName != null) && (!gifName.equalsIgnoreCase(decode(""))))
    {
      // The GIF offset parameters are read only when the overlay image actually loaded.
      this.gifImage = loadImage(gifName);
      if (this.gifImage != null) {
        String position = getParameter(decode(""));
        if (position == null) position = "";
        this.gifX = Integer.valueOf(position).intValue();
        position = getParameter(decode(""));
        if (position == null) position = "";
        this.gifY = Integer.valueOf(position).intValue();
      }
    }

    this.frameDelayText = getParameter(decode(""));
    if (this.frameDelayText == null) this.frameDelayText = decode("");
    this.frameDelay = Integer.valueOf(this.frameDelayText).intValue();

    this.scaleText = getParameter(decode(""));
    if (this.scaleText == null) this.scaleText = "1";

    this.redText = getParameter(decode(""));
    if (this.redText == null) this.redText = "";

    this.greenText = getParameter(decode(""));
    if (this.greenText == null) this.greenText = "";

    this.blueText = getParameter(decode(""));
    if (this.blueText == null) this.blueText = decode("");

    this.modeText = getParameter(decode(""));
    if (this.modeText == null) this.modeText = "";

    this.speedText = getParameter(decode(""));
    if (this.speedText == null) this.speedText = "";

    this.offsetText = getParameter(decode(""));
    if (this.offsetText == null) this.offsetText = "";

    this.marginText = getParameter(decode(""));
    if (this.marginText == null) this.marginText = "";

    this.stepText = getParameter(decode(""));
    if (this.stepText == null) this.stepText = "";
    this.cellSize = Integer.valueOf(this.stepText).intValue();

    this.gcText = getParameter(decode(""));
    if (this.gcText == null) this.gcText = "0";
    this.priorityText = getParameter(decode(""));
    if (this.priorityText == null) this.priorityText = String.valueOf(Thread.NORM_PRIORITY);
    // The priority is clamped to the Thread range, so a value of 20 becomes MAX_PRIORITY.
    this.gcInterval = Integer.valueOf(this.gcText).intValue();
    this.threadPriority = Integer.valueOf(this.priorityText).intValue();
    if (this.gcInterval < 0) this.gcInterval = 0;
    if (this.threadPriority > Thread.MAX_PRIORITY) {
      this.threadPriority = Thread.MAX_PRIORITY;
    }
    else if (this.threadPriority < Thread.MIN_PRIORITY) {
      this.threadPriority = Thread.MIN_PRIORITY;
    }
    // The scale is clamped to 1..8, so a parameter of 12 gives 8 and 0 gives 1.
    this.scale = Integer.valueOf(this.scaleText).intValue();
    if (this.scale > 8) {
      this.scale = 8;
    }
    else if (this.scale < 1) {
      this.scale = 1;
    }
    this.red = Integer.valueOf(this.redText).intValue();
    this.green = Integer.valueOf(this.greenText).intValue();
    this.blue = Integer.valueOf(this.blueText).intValue();

    this.effectMode = Integer.valueOf(this.modeText).intValue();
    this.speed = Integer.valueOf(this.speedText).intValue();
    // The offset parameter is shifted by 122 before use as the phase step.
    this.angleStep = (Integer.valueOf(this.offsetText).intValue() + 122);
    this.margin = Integer.valueOf(this.marginText).intValue();

    // stepText is reused for the source image name; cellSize was already parsed from its earlier
    // value.
    this.stepText = getParameter(decode(""));
    this.sourceImage = loadImage(this.stepText);

    // Returning here leaves sourceImage null, so start never creates the animation thread.
    if (this.sourceImage == null) {
      showStatus(decode(""));
      return;
    }

    int width = this.sourceImage.getWidth(this);
    int height = this.sourceImage.getHeight(this);
    int[] sourcePixels = new int[width * height];
    // All source pixels are grabbed as default-model ARGB ints into a row-major array of width by
    // height.
    PixelGrabber grabber = new PixelGrabber(this.sourceImage, 0, 0, width, height, sourcePixels, 0, width);
    try {
      grabber.grabPixels();
    }
    catch (InterruptedException e)
    {
    }

    Dimension dimension = size();
    this.viewWidth = (dimension.width / this.scale);
    this.viewHeight = (dimension.height / this.scale);
    this.viewArea = (this.viewWidth * this.viewHeight);

    // The margin and small constants reserve room for the sine shift of up to 2*margin+2 and the
    // one-pixel neighbours; at viewWidth 200, margin 10 and cellSize 4 this gives 44 columns with
    // a largest x of 4*43+22=194.
    int usableWidth = this.viewWidth - this.margin * 2 - 3;
    int usableHeight = this.viewHeight - this.margin * 2 - 2;

    this.cols = (usableWidth / this.cellSize);
    this.rows = (usableHeight / this.cellSize);
    this.innerRows = (usableHeight / this.cellSize - 2);
    this.scaledWidth = (this.viewWidth * this.scale);
    this.scaledHeight = (this.viewHeight * this.scale);

    this.cellColors = new int[this.cols + 1][this.rows + 1];

    float sourceX = 0.0F;

    float sourceY = 0.0F;
    // The steps spread the cells across the source; with width 101 and 10 cols the step is 10, and
    // because sourceX is advanced before sampling, col 0 reads x 10 and col 9 reads x 100.
    float sourceXStep = (float)(width - 1) / this.cols;
    float sourceYStep = (float)(height - 1) / this.rows;

    // sample the source image once per flag cell
    for (int row = 0; row < this.rows; row++) {
      // The row offset uses the truncated y, so each cell row samples one exact source row.
      int rowStart = (int)sourceY * width;
      for (int col = 0; col < this.cols; col++) {
        sourceX += sourceXStep;
        this.cellColors[col][row] = sourcePixels[(int)sourceX + rowStart];
      }
      sourceY += sourceYStep;
      sourceX = 0.0F;
    }

    this.colorBuffer = new int[this.viewArea];
    for (this.colorIndex = 0; this.colorIndex < this.viewArea; this.colorIndex++) {
      // The fill packs the parameters as 0xRRGGBB; red 255, green 128 and blue 0 give 0xFF8000.
      this.colorBuffer[this.colorIndex] = (this.red << 16 | this.green << 8 | this.blue);
    }

    String backgroundName = getParameter(decode(""));
    if (backgroundName == null) backgroundName = decode("");
    if (!backgroundName.equalsIgnoreCase(decode(""))) {
      Image background = loadImage(backgroundName);
      // The background image replaces the solid fill only when its size matches the unscaled view
      // exactly; otherwise it is ignored.
      if ((background != null) && (background.getWidth(this) == this.viewWidth) && (background.getHeight(this) == this.viewHeight))
      {
        PixelGrabber backgroundGrabber = new PixelGrabber(background, 0, 0, this.viewWidth, this.viewHeight, this.colorBuffer, 0, this.viewWidth);
        try
        {
          backgroundGrabber.grabPixels();
        } catch (InterruptedException e) {
        }
      }
    }
    // With waveCount 4, the 256 entries span angles 0 to 4π, which is two full sine periods.
    int waveCount = 4;

    this.sineTableSize = 256;
    this.sineTableMax = (this.sineTableSize - 1);
    this.sineTable = new int[this.sineTableSize];
    double entryAngle = Math.PI / this.sineTableMax;
    int base = this.margin + 2;
    for (int i = 0; i < this.sineTableSize; i++) {
      // Entries equal margin+2 plus margin*sin, so with margin 10 the values run from 2 to 22, and
      // entry 32 is about 22.
      this.sineTable[i] = ((int)(Math.sin(i * waveCount * entryAngle) * this.margin + base));
    }

    this.pixels = new int[this.viewWidth * this.viewHeight];
    try {
      // A NoSuchMethodError gets one retry of setupImageSource.
      setupImageSource();
    } catch (NoSuchMethodError e) {
      setupImageSource();
    }
    // scrollinitial must run before the offscreen image is created, because it sets clipHeight,
    // which extends the image with the wavy-text strip.
    scrollinitial();
    this.offscreenImage = createImage(this.scaledWidth, this.scaledHeight + this.clipHeight);
    this.offGraphics = this.offscreenImage.getGraphics();
  }

  void setupImageSource()
  {
    // The DirectColorModel masks 0xFF0000, 0xFF00 and 0xFF read 24-bit RGB, so the alpha byte in
    // grabbed ARGB colours is ignored.
    this.imageSource = new MemoryImageSource(this.viewWidth, this.viewHeight, new DirectColorModel(24, 16711680, 65280, 255), this.pixels, 0, this.viewWidth);
    String property;
    try
    {
      // If the property cannot be read, a decoded default is used, and the prefix test below then
      // decides whether animated production is attempted.
      property = System.getProperty(decode(""));
    }
    catch (SecurityException | IllegalArgumentException e) {
      property = decode("");
    }
    if (!property.startsWith(decode(""))) {
      try {
        // A runtime without these MemoryImageSource methods throws NoSuchMethodError, which leaves
        // animated false and selects the anfy fallback.
        this.imageSource.setAnimated(true);

        this.imageSource.setFullBufferUpdates(true);
        this.frameImage = createImage(this.imageSource);
        this.imageSource.newPixels();
        this.animated = true;
      } catch (NoSuchMethodError e) {
        this.animated = false;
      }
    }
    if (!this.animated) {
      this.imageSource = null;
      this.pixelSource = new anfy(this.viewWidth, this.viewHeight, new DirectColorModel(24, 16711680, 65280, 255), this.pixels, 0, this.viewWidth);
      this.frameImage = createImage(this.pixelSource);
    }
  }

  public void start()
  {
    // Starts only when no thread is running and init loaded the source image.
    if (this.thread == null && this.sourceImage != null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  public void stop() {
    if ((this.thread != null) && (this.thread.isAlive())) this.thread.stop();
    this.thread = null;
  }

  public void run() {
    // Applies the clamped priority from init and clears the status line before the first frame.
    this.thread.setPriority(this.threadPriority);
    showStatus("");
    System.gc();
    this.lastFrameTime = System.currentTimeMillis();
    Graphics graphics = getGraphics();
    // Animated-GIF detection runs once, on the animation thread, before the loop starts waiting on
    // frames.
    if ((this.gifImage != null) && (!this.gifAnimated))
      this.gifAnimated = CheckAniGIF();
    // The hand cursor signals a clickable link; without linkUrl the default cursor replaces the
    // wait cursor set in init.
    if (this.linkUrl != null)
      this.frame.setCursor(Frame.HAND_CURSOR);
    else {
      this.frame.setCursor(Frame.DEFAULT_CURSOR);
    }
    this.window.dr(decode(""), 1, this.localMode);

    while (this.thread != null)
    {
      try {
        // Copying the background over pixels erases the previous frame's cells, because the draw
        // methods only write cell pixels.
        System.arraycopy(this.colorBuffer, 0, this.pixels, 0, this.viewArea);
      }
      catch (ArrayIndexOutOfBoundsException e) {
        stop();
      }
      catch (ArrayStoreException e) {
        stop();
      }
      switch (this.effectMode)
      {
      case 1:
        drawFlag();
        break;
      case 2:
        drawFlag22();
        break;
      case 3:
        drawFlagPts();
        break;
      case 4:
        drawFlagPts2();
        break;
      case 5:
        drawFlagTr();
        break;
      case 6:
        drawFlag33();
        break;
      case 7:
        drawFlag33buc2();
        break;
      case 8:
        drawFlag33buc3();
        break;
      default:
        break;
      }

      // Every gcInterval frames a collection is forced and the counter restarts.
      this.frameCount += 1;
      if (this.frameCount == this.gcInterval) {
        System.gc();
        this.frameCount = 0;
      }

      try
      {
        // The new pixels must reach frameImage before it is drawn into the offscreen image below.
        producefixed();
      } catch (NoSuchMethodError e) {
      }
      if (this.scale == 1) {
        this.offGraphics.drawImage(this.frameImage, 0, 0, this);
      }
      else
      {
        // At scale above 1, prepscaled waits until the scaled version of frameImage is ready, so
        // drawImage does not draw a partial frame.
        prepscaled();
        this.offGraphics.drawImage(this.frameImage, 0, 0, this.scaledWidth, this.scaledHeight, this);
      }

      if (this.gifImage != null) {
        // The GIF and then the text are drawn after the flag, so they appear on top of it.
        prepaniframe();
      }

      if (this.scrolling) {
        scrolltext(this.offGraphics);
      }
      graphics.drawImage(this.offscreenImage, 0, 0, this);

      // waitsync sets the frame rate; without it the loop would run as fast as the thread allows.
      waitsync();
    }
  }

  /**
   * Animated sources push the changed buffer with newPixels; the fallback restarts production for
   * its current consumer.
   */
  public final void producefixed()
  {
    try
    {
      if (this.animated) {
        this.imageSource.newPixels();
      }
      else
        this.pixelSource.startProduction(this.pixelSource.getConsumer());
    }
    catch (NoSuchMethodError e)
    {
    }
  }

  /**
   * Requests the scaled rendering of frameImage and spins until checkImage reports FRAMEBITS,
   * ALLBITS, ERROR or ABORT, which are the bits in 0xF0.
   */
  public synchronized void prepscaled() {
    int status = 0;

    prepareImage(this.frameImage, this.scaledWidth, this.scaledHeight, this);
    notifyAll();

    // wait until the scaled frame is complete or failed
    for (; (status & 0xF0) == 0;
      status = checkImage(this.frameImage, this.scaledWidth, this.scaledHeight, this)) {
      Thread.yield();
    }
  }

  /**
   * Flushes the toolkit and sleeps the rest of a 10 ms minimum frame, or 1 ms if the frame took
   * longer, then stamps the time and sleeps frameDelay. lastFrameTime is stamped before that
   * second sleep, so with frameDelay 20 the next elapsed time exceeds 10 and the first sleep is 1
   * ms, giving a period of about 20 ms plus drawing time plus 1.
   */
  public synchronized void waitsync()
  {
    Thread.yield();
    this.toolkit.sync();
    long remaining = 10L - (System.currentTimeMillis() - this.lastFrameTime);
    if (remaining > 0L)
    {
      try {
        Thread.sleep(remaining);
      }
      catch (InterruptedException e) {
      }
    }
    else
    {
      try {
        Thread.sleep(1L);
      }
      catch (InterruptedException e) {
      }
    }
    this.lastFrameTime = System.currentTimeMillis();
    try {
      Thread.sleep(this.frameDelay);
    }
    catch (InterruptedException e) {
    }
  }

  /**
   * Repaints the current frame without advancing the animation; nothing is drawn until
   * setupImageSource has created frameImage.
   */
  public final void paint(Graphics graphics) {
    if (this.frameImage != null) {
      if (this.scale == 1) {
        this.offGraphics.drawImage(this.frameImage, 0, 0, this);
      }
      else {
        prepscaled();
        this.offGraphics.drawImage(this.frameImage, 0, 0, this.scaledWidth, this.scaledHeight, this);
      }

      if (this.gifImage != null) {
        prepaniframe();
      }

      if (this.scrolling) {
        scrolltext(this.offGraphics);
      }
      graphics.drawImage(this.offscreenImage, 0, 0, this);
    }
  }

  /**
   * Skips the default clear-to-background in update, so every repaint draws the full offscreen
   * image without flicker.
   */
  public final void update(Graphics graphics) {
    paint(graphics);
  }

  public final void drawFlag() // one pixel per flag cell
  {
    int[] sine = this.sineTable;
    int[] target = this.pixels;
    int width = this.viewWidth;

    for (int col = 0; col < this.cols; col++) {
      // Columns differ in phase by angleStep for x and by 4 for y, so each column waves out of
      // step with its neighbours.
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      // Rows are visited from innerRows down to 1.
      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        // With phase 0, angleStep 122, col 1 and row 2, the x index is (122+244)&255=110 and the y
        // index is (4+244+2)&255=250.
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        target[this.cellY * width + this.cellX] = colors[row];
      }

    }

    // The phase advances by speed and wraps within the 256-entry table.
    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * Same wave as drawFlag, but each cell fills a 2x2 block from its position up and to the left.
   */
  public final void drawFlag22()
  {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int center = this.pixelOffset;
        int up = this.pixelOffset - width;
        int left = this.pixelOffset - 1;
        int upLeft = this.pixelOffset - width - 1;
        int color = colors[row];
        target[upLeft] = color;
        target[left] = color;
        target[up] = color;
        target[center] = color;
      }

    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * Same wave, with each cell plotted as a plus shape of its position and its four direct
   * neighbours.
   */
  public final void drawFlagPts()
  {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int center = this.pixelOffset;
        int up = this.pixelOffset - width;
        int left = this.pixelOffset - 1;
        int right = this.pixelOffset + 1;
        int down = this.pixelOffset + width;
        int color = colors[row];
        target[down] = color;
        target[right] = color;
        target[left] = color;
        target[up] = color;
        target[center] = color;
      }

    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * Plus shape as in drawFlagPts but without the centre pixel.
   */
  public final void drawFlagPts2()
  {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int up = this.pixelOffset - width;
        int left = this.pixelOffset - 1;
        int right = this.pixelOffset + 1;
        int down = this.pixelOffset + width;
        int color = colors[row];
        target[down] = color;
        target[right] = color;
        target[left] = color;
        target[up] = color;
      }

    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * Plots the centre and its left, right and lower neighbours, leaving out the pixel above.
   */
  public final void drawFlagTr()
  {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int center = this.pixelOffset;
        int left = this.pixelOffset - 1;
        int right = this.pixelOffset + 1;
        int down = this.pixelOffset + width;
        int color = colors[row];
        target[down] = color;
        target[right] = color;
        target[left] = color;
        target[center] = color;
      }

    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * Fills the full 3x3 block around each cell.
   */
  public final void drawFlag33()
  {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;
    // Subtracting width-1 moves one row up and one column right; width+1 reaches the diagonal on
    // the other side.
    int rowLess = width - 1;
    int rowMore = width + 1;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int center = this.pixelOffset;
        int upRight = this.pixelOffset - rowLess;
        int up = this.pixelOffset - width;
        int upLeft = this.pixelOffset - rowMore;
        int left = this.pixelOffset - 1;
        int right = this.pixelOffset + 1;
        int downLeft = this.pixelOffset + rowLess;
        int down = this.pixelOffset + width;
        int downRight = this.pixelOffset + rowMore;
        int color = colors[row];
        target[downRight] = color;
        target[down] = color;
        target[downLeft] = color;
        target[right] = color;
        target[left] = color;
        target[upLeft] = color;
        target[up] = color;
        target[upRight] = color;
        target[center] = color;
      }
    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * 3x3 ring around each cell without the centre pixel.
   */
  public final void drawFlag33buc()
  {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;
    int rowLess = width - 1;
    int rowMore = width + 1;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int upRight = this.pixelOffset - rowLess;
        int up = this.pixelOffset - width;
        int upLeft = this.pixelOffset - rowMore;
        int left = this.pixelOffset - 1;
        int right = this.pixelOffset + 1;
        int downLeft = this.pixelOffset + rowLess;
        int down = this.pixelOffset + width;
        int downRight = this.pixelOffset + rowMore;
        int color = colors[row];
        target[downRight] = color;
        target[down] = color;
        target[downLeft] = color;
        target[right] = color;
        target[left] = color;
        target[upLeft] = color;
        target[up] = color;
        target[upRight] = color;
      }

    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * X shape of the centre and its four diagonal neighbours.
   */
  public final void drawFlag33buc2() {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;
    int rowLess = width - 1;
    int rowMore = width + 1;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int center = this.pixelOffset;
        int upRight = this.pixelOffset - rowLess;
        int upLeft = this.pixelOffset - rowMore;
        int downLeft = this.pixelOffset + rowLess;
        int downRight = this.pixelOffset + rowMore;
        int color = colors[row];
        target[downRight] = color;
        target[downLeft] = color;
        target[upLeft] = color;
        target[upRight] = color;
        target[center] = color;
      }
    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * X shape made of the four diagonals only.
   */
  public final void drawFlag33buc3() {
    int[] sine = this.sineTable; int[] target = this.pixels; int width = this.viewWidth;
    int rowLess = width - 1;
    int rowMore = width + 1;

    for (int col = 0; col < this.cols; col++) {
      int waveX = this.phase + this.angleStep * col;
      int baseX = this.cellSize * col;
      int waveY = this.phase + (col << 2);
      int[] colors = this.cellColors[col];

      for (int row = this.innerRows; row > 0; row--) {
        int rowAngle = this.angleStep * row;
        this.cellX = (baseX + sine[(waveX + rowAngle & 0xFF)]);
        this.cellY = (this.cellSize * row + sine[(waveY + rowAngle + row & 0xFF)]);
        this.pixelOffset = (this.cellY * width + this.cellX);
        int upRight = this.pixelOffset - rowLess;
        int upLeft = this.pixelOffset - rowMore;
        int downLeft = this.pixelOffset + rowLess;
        int downRight = this.pixelOffset + rowMore;
        int color = colors[row];
        target[downRight] = color;
        target[downLeft] = color;
        target[upLeft] = color;
        target[upRight] = color;
      }

    }

    this.phase += this.speed; this.phase &= 255;
  }

  /**
   * Turns scrolling on only when the text file loads, then reads the font, colours and
   * mode-specific geometry. A style matching none of the values leaves scrollMode unchanged, and
   * it starts at 0.
   */
  public void scrollinitial()
  {
    this.scrolling = false;

    String textFile = getParameter(decode(""));

    if (textFile != null && !textFile.equalsIgnoreCase(decode("")))
    {
      String style = getParameter(decode(""));

      if (style == null) style = decode("");

      if (style.equals(decode(""))) this.scrollMode = 0;
      else if (style.equals(decode(""))) this.scrollMode = 1;
      else if (style.equals(decode(""))) this.scrollMode = 2;
      else if (style.equals(decode(""))) this.scrollMode = 3;

      if (this.scrollMode == 0) {
        // Mode 0 reads the file as one line; the other modes split it into lines.
        GetTheString(textFile, 0);

        if (this.text != null)
          this.scrolling = true;
      }
      else {
        GetTheString(textFile, 1);

        if (this.lines != null) {
          this.scrolling = true;
        }
      }
    }

    if (this.scrolling) {
      String rate = getParameter(decode(""));
      if (rate == null) rate = "";
      this.scrollSpeed = Integer.valueOf(rate).intValue();

      String face = getParameter(decode(""));
      if (face == null) face = decode("");

      // The style follows Font constants: plain 0, bold adds 1 and italic adds 2.
      int fontStyle = 0;

      if (decode("").equalsIgnoreCase(getParameter(decode("")))) {
        fontStyle++;
      }

      String italic = getParameter(decode(""));
      if (italic == null) italic = decode("");
      if (italic.equalsIgnoreCase(decode(""))) fontStyle += 2;

      String sizeText = getParameter(decode(""));
      if (sizeText == null) sizeText = decode("");
      int fontSize = Integer.valueOf(sizeText).intValue();
      this.font = new Font(face, fontStyle, fontSize);

      if (decode("").equalsIgnoreCase(getParameter(decode("")))) {
        this.shadow = true;
      }
      else {
        this.shadow = false;
      }

      this.foreground = new Color(Integer.valueOf(getParameter(decode(""))).intValue(), Integer.valueOf(getParameter(decode(""))).intValue(), Integer.valueOf(getParameter(decode(""))).intValue());

      this.shadowColor = new Color(Integer.valueOf(getParameter(decode(""))).intValue(), Integer.valueOf(getParameter(decode(""))).intValue(), Integer.valueOf(getParameter(decode(""))).intValue());

      // The text geometry uses the full applet size, because text is drawn onto the scaled
      // offscreen image.
      this.textAreaWidth = size().width;
      this.textAreaHeight = size().height;

      if (this.scrollMode == 0) {
        String value = getParameter(decode(""));
        if (value == null) value = "";
        this.textY = Integer.valueOf(value).intValue();
        if (this.textY < 0) this.textY = 0;

        value = getParameter(decode(""));
        if (value == null) value = "";
        this.swayAmplitude = Integer.valueOf(value).intValue();
        value = getParameter(decode(""));
        if (value == null) value = "";
        this.swaySpeed = Integer.valueOf(value).intValue();
        value = getParameter(decode(""));
        if (value == null) value = "";
        this.waveAmplitude = Integer.valueOf(value).intValue();
        value = getParameter(decode(""));
        if (value == null) value = "";
        this.waveSpeed = Integer.valueOf(value).intValue();
        value = getParameter(decode(""));
        if (value == null) value = "";
        this.waveFrequency = Integer.valueOf(value).intValue();

        FontMetrics metrics = getGraphics().getFontMetrics(this.font);

        this.textWidth = metrics.stringWidth(this.text);

        this.lineHeight = metrics.getHeight();

        this.maxDescent = metrics.getMaxDescent();

        this.textX = this.textAreaWidth;

        // The baseline is clamped so the line fits; with lineHeight 16, maxDescent 4 and height
        // 100, textY stays within 12..96.
        if (this.textY < this.lineHeight - this.maxDescent) {
          this.textY = (this.lineHeight - this.maxDescent);
        }
        else if (this.textY > this.textAreaHeight - this.maxDescent) {
          this.textY = (this.textAreaHeight - this.maxDescent);
        }

        if (this.waveAmplitude != 0) {
          this.waveUp = new int[this.textAreaWidth + 360];
          this.waveDown = new int[this.textAreaWidth + 360];

          for (int k = 0; k < this.textAreaWidth + 360; k++) {
            // waveUp is the strip top for each column; with amplitude 5 and frequency 2, column 45
            // reads sin(90°)=1, giving 5-lineHeight-maxDescent+textY.
            this.waveUp[k] = ((int)(this.waveAmplitude * Math.sin((double)this.waveFrequency * k * Math.PI / 180.0D)) - this.lineHeight - this.maxDescent + this.textY);

            // waveDown is the negative offset that copies a column from the scratch strip back to
            // its waveUp position.
            this.waveDown[k] = (this.waveUp[k] - this.scaledHeight);
          }
          this.waveOffset = 360;
          // The strip is one pixel taller than lineHeight plus maxDescent; init adds this height
          // below the frame.
          this.clipHeight = (this.lineHeight + this.maxDescent + 1);

          this.clipBottom = (this.clipHeight - 1);
        }
      }
      else if (this.scrollMode == 1) {
        String value = getParameter(decode(""));
        if (value == null) value = decode("");
        int spacing = Integer.valueOf(value).intValue();
        FontMetrics metrics = getGraphics().getFontMetrics(this.font);
        // Each line takes font height plus the spacing parameter; lineX centres every line in the
        // text area.
        this.lineSpacing = (metrics.getHeight() + spacing);
        this.lineX = new int[this.lines.length];
        for (int i = 0; i < this.lines.length; i++) {
          this.lineX[i] = ((this.textAreaWidth - metrics.stringWidth(this.lines[i])) / 2);
        }
        // Starting lineY at -lineSpacing places the first baseline one line below the bottom edge.
        this.lineY = (-this.lineSpacing);
      }
      else if (this.scrollMode >= 2)
      {
        String value = getParameter(decode(""));
        if (value == null) value = "";
        this.fontSizeMin = Integer.valueOf(value).intValue();
        value = getParameter(decode(""));
        if (value == null) value = decode("");
        this.fontSizeMax = Integer.valueOf(value).intValue();
        // fontCount is max minus min, so min 10 and max 40 give 30 fonts of sizes 10 to 39.
        this.fontCount = (this.fontSizeMax - this.fontSizeMin);
        this.font = null;
        this.fonts = new Font[this.fontCount];
        int size = this.fontSizeMin;

        for (int i = 0; i < this.fontCount; i++) {
          this.fonts[i] = new Font(face, fontStyle, size++);
        }
        this.centerX = (this.textAreaWidth / 2.0F); this.centerY = (this.textAreaHeight / 2.0F);
        // Zoom-out starts with the largest font and zoom-in with the smallest.
        if (this.scrollMode == 3)
          this.fontIndex = (this.fontCount - 1);
        else
          this.fontIndex = 0;
      }
    }
  }

  /**
   * Any mode other than 0 or 1 uses zoomscroll.
   */
  public void scrolltext(Graphics graphics)
  {
    switch (this.scrollMode)
    {
    case 0:
      horizscroll(graphics);
      break;
    case 1:
      vertscroll(graphics);
      break;
    default:
      zoomscroll(graphics);
    }
  }

  public void vertscroll(Graphics graphics)
  {
    graphics.setFont(this.font);
    // lineY grows each frame and is subtracted from the height, so the lines move upward.
    this.lineY += this.scrollSpeed;
    // Scrolling restarts once the last line has left the top; with height 100, three lines and
    // spacing 20 it resets when lineY passes 160, where the last line sits at -20.
    if (this.lineY > this.textAreaHeight + this.lines.length * this.lineSpacing) {
      this.lineY = (-this.lineSpacing);
    }
    if (this.shadow) {
      for (int i = 0; i < this.lines.length; i++) {
        String line = this.lines[i];

        int x = this.lineX[i];
        int y = this.textAreaHeight - this.lineY + i * this.lineSpacing;

        // The shadow goes one pixel down and right before the foreground, so the foreground covers
        // it.
        graphics.setColor(this.shadowColor);
        graphics.drawString(line, x + 1, y + 1);

        graphics.setColor(this.foreground);
        graphics.drawString(line, x, y);
      }
      return;
    }

    graphics.setColor(this.foreground);

    for (int i = 0; i < this.lines.length; i++)
      graphics.drawString(this.lines[i], this.lineX[i], this.textAreaHeight - this.lineY + i * this.lineSpacing);
  }

  public void zoomscroll(Graphics graphics)
  {
    String line = this.lines[this.lineIndex];

    graphics.setFont(this.fonts[this.fontIndex]);
    FontMetrics metrics = graphics.getFontMetrics(this.fonts[this.fontIndex]);
    // The line is centred horizontally, and a quarter of the font height below centre puts the
    // baseline near the vertical middle.
    int x = (int)(this.centerX - metrics.stringWidth(line) / 2.0F);
    int y = (int)(this.centerY + metrics.getHeight() / 4.0F);
    if (this.shadow) {
      graphics.setColor(this.shadowColor);
      graphics.drawString(line, x + 1, y + 1);
    }
    graphics.setColor(this.foreground);
    graphics.drawString(line, x, y);

    if (this.scrollMode == 3) {
      // With speed 1, zoom-out draws indices fontCount-1 down to 2, then returns to the largest
      // font and moves to the next line.
      this.fontIndex -= this.scrollSpeed;
      if (this.fontIndex <= 1) {
        this.fontIndex = (this.fontCount - 1);
        this.lineIndex += 1;
        if (this.lineIndex >= this.lines.length)
          this.lineIndex = 0;
      }
    }
    else {
      // Zoom-in draws indices from 0 up to fontCount-1, then wraps to 0 and moves to the next
      // line.
      this.fontIndex += this.scrollSpeed;
      if (this.fontIndex >= this.fontCount) {
        this.fontIndex = 0;
        this.lineIndex += 1;
        if (this.lineIndex >= this.lines.length)
          this.lineIndex = 0;
      }
    }
  }

  public void horizscroll(Graphics graphics) {
    graphics.setFont(this.font);
    if (this.swayAmplitude == 0) this.textYCurrent = this.textY;
    else {
      this.swayPhase += this.swaySpeed;
      // The bounce subtracts |amplitude*sin(swayPhase*π/90)|, so the text only rises; swayPhase 45
      // with amplitude 10 lifts it 10 pixels, and the cycle lasts 90 phase units.
      this.textYCurrent = (this.textY - (int)Math.abs(this.swayAmplitude * Math.sin(this.swayPhase / 90.0D * Math.PI)));
    }
    if (this.waveAmplitude != 0) {
      // move the text strip below the frame, draw the text there and copy it back column by column
      for (int i = 0; i < this.textAreaWidth; i++) {
        int y = this.waveUp[(this.waveOffset + i)];

        // Each column moves a clipHeight-tall slice, starting at its wave height, down into the
        // strip at scaledHeight, so the background of every column ends up level.
        graphics.copyArea(i, y, 1, this.clipHeight, 0, this.scaledHeight - y);
      }

      if (this.shadow) {
        graphics.setColor(this.shadowColor);
        // Text is drawn into the level strip, with its baseline lineHeight below the frame bottom.
        graphics.drawString(this.text, this.textX + 1, this.scaledHeight + this.lineHeight + 1);
      }

      graphics.setColor(this.foreground);
      graphics.drawString(this.text, this.textX, this.scaledHeight + this.lineHeight);

      for (int k = 0; k < this.textAreaWidth; k++) {
        // Each column is copied back up by its waveDown offset, which shifts the text vertically
        // along the sine.
        graphics.copyArea(k, this.scaledHeight, 1, this.clipBottom, 0, this.waveDown[(this.waveOffset + k)]);
      }

      // Lowering the offset makes the wave travel; adding 360 brings it back into range.
      this.waveOffset -= this.waveSpeed;
      if (this.waveOffset < 0) this.waveOffset += 360;
    }
    else {
      if (this.shadow) {
        graphics.setColor(this.shadowColor);
        graphics.drawString(this.text, this.textX + 1, this.textYCurrent + 1);
      }

      graphics.setColor(this.foreground);
      graphics.drawString(this.text, this.textX, this.textYCurrent);
    }

    // Once the whole text has left the left edge, it restarts at the right edge.
    this.textX -= this.scrollSpeed;
    if (this.textX < -this.textWidth) this.textX = this.textAreaWidth;
  }

  /**
   * Retries the loader once when it throws NoSuchMethodError.
   */
  public void GetTheString(String name, int mode)
  {
    try {
      GetTheString1(name, mode);
    }
    catch (NoSuchMethodError e) {
      GetTheString1(name, mode);
    }
  }

  /**
   * Reads the whole resource at the URL into memory. Mode 0 stores it in text; any other mode
   * stores one string per line in lines. A malformed URL or read error returns without changing
   * either field.
   */
  public void GetTheString1(String name, int mode) {
    try {
      URL url = new URL(getDocumentBase(), name);
      try {
        DataInputStream in = new DataInputStream(url.openStream());
        if (in != null) {
          ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
          byte[] buffer = new byte[512];
          int total = 0;
          boolean done = false;
          try {
            while (!done) {
              int read = in.read(buffer, 0, 512);
              if (read == -1) {
                done = true;
              } else {
                out.write(buffer, 0, read);
                out.flush();
                total += read;
              }
            }
            byte[] data = out.toByteArray();

            out.close();
            in.close();
            System.gc();
            if (mode == 0) {
              // single line: line breaks become spaces
              for (int j = 0; j < total; j++) {
                byte b = data[j];
                if ((b == 13) || (b == 10)) data[j] = 32;
              }
              try {
                this.text = new String(data);
                return;
              } catch (NoSuchMethodError e) {
                // This constructor sets the high byte of every char to 0, so each byte maps to one
                // char.
                this.text = new String(data, 0);
                return;
              }
            }

            // count is one more than the number of lines: "a\nb" has one LF and no final LF,
            // giving count 3 and two lines, and "a\nb\n" also gives two.
            int count = 1;
            for (int k = 0; k < total; k++) if (data[k] == 10) count++;
            if (total > 0 && data[total - 1] != 10) count++;
            this.lines = new String[count - 1];
            int[] starts = new int[count + 1];
            int[] lengths = new int[count + 1];
            starts[0] = 0;
            int line = 0;
            byte previous = 0;

            for (int k = 0; k < total; k++) {
              byte current = data[k];
              if (current == 10) {
                starts[(line + 1)] = (k + 1);
                if (previous == 13) lengths[line] = (k - starts[line] - 1); else {
                  lengths[line] = (k - starts[line]);
                }
                line++;
              }
              previous = current;
            }
            // Any bytes after the last LF form the final line; a file ending in LF gives this
            // spare slot a length of 0.
            lengths[line] = (total - starts[line]);

            try {
              for (int k = 0; k < count - 1; k++) {
                try {
                  this.lines[k] = new String(data, starts[k], lengths[k]);
                }
                catch (NoSuchMethodError e) {
                  this.lines[k] = new String(data, 0, starts[k], lengths[k]);
                }
              }
              return;
            } catch (StringIndexOutOfBoundsException e) {
              // Setting lines to null tells scrollinitial that loading failed, so scrolling stays
              // off.
              this.lines = null;
              return;
            }
          } catch (IOException e) {
            in.close();
            return;
          }
        }
      } catch (IOException e) {
        return;
      }
    }
    catch (MalformedURLException e) {
    }
  }

  /**
   * Shows the parameter text while the pointer is over the applet; mouseExit clears it.
   */
  public final boolean mouseEnter(Event event, int x, int y)
  {
    showStatus(this.hoverText);
    return true;
  }

  public final boolean mouseExit(Event event, int x, int y) {
    showStatus("");
    return true;
  }

  /**
   * Outside local mode a click shows the window at 100,100 and focuses it. In local mode it calls
   * window.dck and then opens linkUrl, in the named target when linkNewWindow is set. Every path
   * returns true.
   */
  public final boolean mouseDown(Event event, int x, int y) {
    if (!this.localMode) {
      this.window.show();
      try {
        this.window.move(100, 100);
      } catch (Exception e) {
      }
      this.window.toFront();
      this.window.requestFocus();
      return true;
    }
    if (this.linkUrl == null) {
      return true;
    }
    try {
      this.window.dck();
      if (this.linkNewWindow) {
        getAppletContext().showDocument(this.linkUrl, getParameter(decode("")));
        return true;
      }
      getAppletContext().showDocument(this.linkUrl);
    } catch (Exception e) {
    }

    return true;
  }

  /**
   * XORs each char with one of five fixed values chosen by its index mod 5; because XOR undoes
   * itself, the same routine both encodes and decodes a string.
   */
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    int length = chars.length;

    for (int j = 0; j < length; j++) {
      int index = j;

      char ch = chars[index];
      int key;

      switch (j % 5) {
      case 0:
        key = 52;
        break;
      case 1:
        key = 120;
        break;
      case 2:
        key = 113;
        break;
      case 3:
        key = 81;
        break;
      default:
        key = 123;
      }

      chars[index] = ((char)(ch ^ key));
    }

    return new String(chars);
  }
}
