import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// hands the applet's pixel array to its image, one whole frame at each startProduction
class anfy implements ImageProducer
{
  int width;
  int height;
  ColorModel model;
  int[] pixels;
  int offset;
  int scansize;
  ImageConsumer consumer;

  anfy(int width, int height, ColorModel model, int[] pixels, int offset, int scansize)
  {
    this.width = width;
    this.height = height;
    this.model = model;
    this.pixels = pixels;
    this.offset = offset;
    this.scansize = scansize;
  }

  public ImageConsumer getConsumer()
  {
    return this.consumer;
  }

  public void addConsumer(ImageConsumer consumer)
  {
    // Only one consumer is held, so adding another replaces the previous one.
    this.consumer = consumer;
  }

  public boolean isConsumer(ImageConsumer consumer)
  {
    return consumer == this.consumer;
  }

  public void removeConsumer(ImageConsumer consumer)
  {
    if (consumer == this.consumer) this.consumer = null;
  }

  public void startProduction(ImageConsumer consumer)
  {
    // A null consumer resends the frame to the one already held.
    if (consumer != null) addConsumer(consumer);
    ImageConsumer target = this.consumer;
    if (target == null) return;
    target.setDimensions(this.width, this.height);
    target.setColorModel(this.model);
    // These hints tell the consumer that the whole frame arrives in one pass, in order.
    target.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
    // Pixel (x, y) is read from pixels[offset + y * scansize + x]; for example, with offset 0 and
    // scansize 40, pixel (3, 2) is element 83.
    target.setPixels(0, 0, this.width, this.height, this.model, this.pixels, this.offset, this.scansize);
    // the image stays open for the next frame
    target.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  // every frame is already sent top-down, left to right
  public void requestTopDownLeftRightResend(ImageConsumer consumer)
  {
  }
}
