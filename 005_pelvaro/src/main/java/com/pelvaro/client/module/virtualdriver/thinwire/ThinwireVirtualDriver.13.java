package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.UiResources;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

public final class ThinwireVirtualDriver
    implements VirtualDriver, Paintable, MouseListener, MouseMotionListener, Runnable,
               ImageProducer, TimerUser, UiResources, ModeChangeListener,
               KeyListener {

    // rounds a 13-bit fixed-point value to the nearest int
    private static final int FIX13_TO_INT(int x) {
        // 0x1000 is half of 1<<13, so halves round up; e.g. 12288 (1.5) gives 2.
        return (x + 0x1000) >> 13;
    }

    private static final void SCALE_COEF(int []coef, int off) {
        // off below 3 scales coef[2..3] up; above 3 shifts them down, flooring.
        int delta = off - 3;
        coef[0] <<= 3;
        coef[1] <<= 3;
        if (delta < 0) {
            coef[2] <<= -delta;
            coef[3] <<= -delta;
        }
        else {
            coef[2] >>= delta;
            coef[3] >>= delta;
        }
    }

    private static final void BUTTERFLY(int []coef) {
        // butterfly for an array of 4 coefficients
        int a3 = coef[2], b4 = coef[3];
        // coef[0] must use coef[1] before it is overwritten.
        coef[0] = coef[0] + coef[1]; coef[1] = coef[1] + a3;
        coef[2] = coef[2] + a3 - b4; coef[3] = a3;
    }

    private static final void POLYLIFT(int []coef) {
        coef[1] = coef[1] + coef[1] + coef[2];
        coef[3] <<= 2;
        coef[2] = (coef[2] << 3) - coef[3];
    }

    /**
     * Exact inverse of POLYLIFT when no overflow occurred. coef[2] must be restored first, using
     * the still-scaled coef[3], before coef[1] and coef[3] use it.
     */
    private static final void POLYLIFT_INV(int []coef) {
        coef[2] = (coef[2] + coef[3]) >> 3;
        coef[1] = (coef[1] - coef[2]) >> 1;
        coef[3] >>= 2;
    }
}
