/*
 * Starts Main under Robolectric on a 480x800 mdpi screen with native graphics, opening the PDF
 * named by the pdf system property as an ACTION_VIEW intent, then prints the page count and the
 * enabled toolbar buttons and saves a picture of the window.
 */
package de.melrobex.signosign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Not a test (surefire skips the name): the app's start, hosted by Robolectric, for RunApp. Opens the PDF named by
 * -Dpdf as another app's ACTION_VIEW intent and writes the screen to -Dpng (default main.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppHost {
    @Test
    public void launch() throws Exception {
        // The pdf property is required: without it getProperty returns null and new File(null)
        // throws a NullPointerException, while png falls back to main.png in the working
        // directory.
        File pdf = new File(System.getProperty("pdf")).getAbsoluteFile();
        File png = new File(System.getProperty("png", "main.png")).getAbsoluteFile();
        Main main = MainDriver.open(pdf);
        System.out.println("[app] started " + main.getComponentName().flattenToShortString() + " with " + pdf);
        System.out.println("[app] pages   = " + MainDriver.doc(main).getPageCount());
        System.out.println("[app] buttons = " + MainDriver.enabledButtons(main));
        MainDriver.screen(main, png);
        System.out.println("[app] screen  = " + png);
    }
}
