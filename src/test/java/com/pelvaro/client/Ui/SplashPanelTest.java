package com.pelvaro.client.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SplashPanelTest {

    @Test
    public void copyrightLinesShowBelowTheLogoBeforeAnyTitleIsSet() {
        Canvas canvas = new Canvas();
        canvas.setSize(640, 480);
        canvas.setFont(new Font("Dialog", Font.PLAIN, 12));
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        new SplashPanel(canvas).paint(g);
        g.dispose();

        // the logo box ends at (480 - 149) / 2 + 149 = 314; the version text sits at the bottom
        int black = 0;
        for (int y = 315; y < 400; y++)
            for (int x = 0; x < 640; x++)
                if ((image.getRGB(x, y) & 0xffffff) == 0)
                    black++;
        assertTrue(black > 0);
    }

    @Test
    public void parentWithoutAFontPaintsTheSplash() {
        Canvas canvas = new Canvas();
        canvas.setSize(640, 480);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        new SplashPanel(canvas).paint(g);
        g.dispose();

        // the frame drawn around the panel
        assertEquals(Color.lightGray.getRGB(), image.getRGB(0, 0));
    }
}
