import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.TextArea;

// the applet's information window, and the check of its registered hosts
class Lware extends Frame
{
  Applet applet;
  TextArea message;

  Lware(Applet applet, String title)
  {
    super(title);
    this.applet = applet;
    this.message = new TextArea(6, 40);
    this.message.setEditable(false);
    add("Center", this.message);
    // Sizes the frame to fit the text area of 6 rows and 40 columns.
    pack();
  }

  public boolean handleEvent(Event event)
  {
    if (event.id == Event.WINDOW_DESTROY) {
      // Closing only hides the window, so the same frame can be shown again later.
      hide();
      return true;
    }
    return super.handleEvent(event);
  }

  // mode 1: shows text as the window's message; mode 0: the host that a host-list entry registers
  String dr(String text, int mode, boolean local)
  {
    if (mode == 1) {
      this.message.setText(text);
      return text;
    }
    // no entry registers a host
    return null;
  }

  void dck()
  {
    hide();
  }
}
