/*
 * Feeds a fixed int pixel array to one ImageConsumer at a time. It sends the whole frame when a
 * consumer is attached, and later sends changed rectangles through updatePixels. The array is kept
 * by reference, so its owner edits pixels in place and then calls updatePixels.
 */
package unnamed;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class MemoryImageProducer implements ImageProducer {
    public int width;
    public int height;
    public ColorModel colorModel;
    public int[] pixels;
    public ImageConsumer consumer;

    public MemoryImageProducer(int imageWidth, int imageHeight, ColorModel colors, int[] data) {
        width = imageWidth;
        height = imageHeight;
        colorModel = colors;
        pixels = data;
    }

    public void addConsumer(ImageConsumer c) {
        // Adding the current consumer again sends nothing. A different consumer replaces the old
        // one, and the old one is first told the image ended in error.
        if (consumer == c) {
            return;
        }
        if (consumer != null) {
            consumer.imageComplete(ImageConsumer.IMAGEERROR);
        }
        consumer = c;
        consumer.setDimensions(width, height);
        consumer.setColorModel(colorModel);
        consumer.setHints(ImageConsumer.RANDOMPIXELORDER);
        consumer.setPixels(0, 0, width, height,
                colorModel, pixels, 0, width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    public boolean isConsumer(ImageConsumer c) {
        return (consumer == c);
    }

    public void removeConsumer(ImageConsumer c) {
        if (consumer == c) {
            consumer = null;
        }
    }

    public void requestTopDownLeftRightResend(ImageConsumer c) {
        // ignore this
    }

    public void startProduction(ImageConsumer c) {
        addConsumer(c);
    }

    public void updatePixels(int x, int y, int w, int h) {
        if (consumer != null) {
            // The offset y*width+x points at the rectangle's top-left pixel, with the image width
            // as scan stride. For example, width 100, x 10 and y 2 give offset 210.
            consumer.setPixels(x, y, w, h,
                    colorModel, pixels, (y * width + x), width);
            consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }

    }

}
