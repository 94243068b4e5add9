package com.pelvaro.client.widgets;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ImageCanvasTest {

    /** A canvas made before its image has loaded takes the given 5x5; once the image's 20x10 is
     * known its preferred size (with padding 2 on each side) follows. */
    @Test
    public void preferredSizeFollowsTheLoadedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        Image image = Toolkit.getDefaultToolkit().createImage(png.toByteArray());
        ImageCanvas canvas = new ImageCanvas(image, 5, 5, 2, false);
        for (int i = 0; i < 100 && (canvas.imageWidth != 20 || canvas.imageHeight != 10); i++) {
            Thread.sleep(50);
        }
        EventQueue.invokeAndWait(() -> { });
        assertEquals(new Dimension(24, 14), canvas.getPreferredSize());
    }
}
