// Stand-in for the applet host (a browser's Java plug-in, or appletviewer), which Java 17 no longer has.
// It reads a page, puts the applet named by its <applet> tag into a Frame, and is the applet's
// AppletStub and AppletContext; status lines and followed links are printed on standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends WindowAdapter implements AppletStub, AppletContext
{
  static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  URL page;
  Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  Applet applet;
  Frame frame;

  // reads the page, creates its applet and shows it in a Frame of the tag's size, not yet started
  AppletViewer(String pageName) throws Exception
  {
    File file = new File(pageName);
    this.page = file.getAbsoluteFile().toURI().toURL();
    String html = Files.readString(file.toPath());
    Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + pageName);
    Map<String, String> attributes = attributes(tag.group(1));
    Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      if (p.containsKey("name")) this.parameters.put(p.get("name"), p.getOrDefault("value", ""));
    }
    String code = attributes.get("code").replaceFirst("\\.class$", "");
    this.applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
    this.applet.setStub(this);
    int width = Integer.parseInt(attributes.get("width"));
    int height = Integer.parseInt(attributes.get("height"));
    this.frame = new Frame(code);
    this.frame.addWindowListener(this);
    this.frame.add(this.applet, BorderLayout.CENTER);
    this.frame.addNotify();
    Insets insets = this.frame.getInsets();
    this.frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
    this.applet.setSize(width, height);
    this.frame.setVisible(true);
    this.frame.validate();
  }

  static Map<String, String> attributes(String text)
  {
    Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find()) {
      String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
      map.put(m.group(1), value);
    }
    return map;
  }

  public static void main(String[] args) throws Exception
  {
    AppletViewer viewer = new AppletViewer(args[0]);
    viewer.applet.init();
    viewer.applet.start();
  }

  public void windowClosing(WindowEvent event)
  {
    this.applet.stop();
    this.applet.destroy();
    System.exit(0);
  }

  /**
   * Always true in this stub; a real AppletStub reports the applet as active only between start
   * and stop.
   */
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return this.page; }

  public URL getCodeBase()
  {
    try {
      return new URL(this.page, ".");
    } catch (Exception e) {
      return null;
    }
  }

  public String getParameter(String name) { return this.parameters.get(name); }
  public AppletContext getAppletContext() { return this; }
  /**
   * The resize request is ignored here, while a real host resizes the applet.
   */
  public void appletResize(int width, int height) { }

  /**
   * Gives null instead of a playable AudioClip as a real applet context would.
   */
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  /**
   * Null here, while a real context returns an Enumeration of the page's applets.
   */
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { System.out.println("showDocument: " + url); }
  public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " in " + target); }
  public void showStatus(String status) { System.out.println("status: " + status); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
