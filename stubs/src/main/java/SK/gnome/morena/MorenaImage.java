/*
 * Stand-in for the TWAIN library's SK.gnome.morena package, which no registry serves: an image
 * taken from a source, produced for Toolkit.createImage.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainSource;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MorenaImage implements ImageProducer {

    private ImageProducer producer;

    private int status = ImageConsumer.IMAGEERROR;

    /**
     * Takes the next page of the source.
     */
    public MorenaImage(MorenaSource source) throws MorenaException {
        File page = ((TwainSource) source).nextPage();
        if (page == null) {
            return;
        }
        try {
            BufferedImage image = ImageIO.read(page);
            if (image != null) {
                producer = image.getSource();
                status = ImageConsumer.STATICIMAGEDONE;
            }
        } catch (IOException e) {
            // an unreadable page leaves the status failed
        }
    }

    public int getStatus() {
        return status;
    }

    public void addConsumer(ImageConsumer consumer) {
        producer.addConsumer(consumer);
    }

    public boolean isConsumer(ImageConsumer consumer) {
        return producer.isConsumer(consumer);
    }

    public void removeConsumer(ImageConsumer consumer) {
        producer.removeConsumer(consumer);
    }

    public void startProduction(ImageConsumer consumer) {
        producer.startProduction(consumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        producer.requestTopDownLeftRightResend(consumer);
    }
}
