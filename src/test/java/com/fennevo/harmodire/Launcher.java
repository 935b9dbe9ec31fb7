package com.fennevo.harmodire;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as the host: MainActivity, a 1280x720 surface for its
 * SurfaceMainView, the taps given as "x,y" arguments, and the last frame written to a PNG.
 */
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("harmodire.taps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static SurfaceMainView FindMainView(View view) {
        if (view instanceof SurfaceMainView) {
            return (SurfaceMainView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceMainView found = FindMainView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowDeviceSurfaceView.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            SurfaceMainView view = FindMainView(controller.get().getWindow().getDecorView());
            ShadowDeviceSurfaceView.DeviceSurfaceHolder holder = ((ShadowDeviceSurfaceView) Shadow.extract(view)).getDeviceHolder();
            holder.create(1280, 720);

            for (String tap : System.getProperty("harmodire.taps").trim().split("\\s+")) {
                if (tap.isEmpty()) {
                    continue;
                }
                String[] xy = tap.split(",");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                System.out.println("Tapped " + tap);
            }

            Bitmap frame = holder.awaitFrames(3);
            File png = new File("target/frame.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Last frame: " + png);

            holder.destroy();
            controller.pause().stop().destroy();
        }
    }
}
