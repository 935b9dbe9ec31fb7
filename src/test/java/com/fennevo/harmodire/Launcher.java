/*
 * Runs the app without a device by starting the Host test through JUnit from main: the "x,y"
 * arguments travel to it in a system property, and Host creates the surface, replays each tap,
 * waits for frames and writes the last one to target/frame.png. Failure traces are printed, and
 * the exit code is 0 only when the run succeeded.
 */
package com.fennevo.harmodire;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as the host: MainActivity, a 1280x720 surface for its
 * SurfaceMainView, the taps given as "x,y" arguments, and the last frame written to a PNG.
 */
public class Launcher {

    public static void main(String[] args) {
        // runClasses takes no arguments for the test, so the taps are passed through a system
        // property instead.
        System.setProperty("harmodire.taps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Host extends HostedViewTest {
        @Test
        public void run() throws Exception {
            createSurface();
            // Splitting on runs of whitespace; with no arguments the string is empty and split
            // yields one empty token, which the check below skips.
            for (String tap : System.getProperty("harmodire.taps").trim().split("\\s+")) {
                if (tap.isEmpty()) {
                    continue;
                }
                String[] xy = tap.split(",");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                System.out.println("Tapped " + tap);
            }

            Bitmap frame = holder.awaitFrames(3);
            File png = new File("target/frame.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Last frame: " + png);

            // destroySurface clears the created flag, so the @After call does nothing more.
            destroySurface();
            controller.pause().stop().destroy();
        }
    }
}
