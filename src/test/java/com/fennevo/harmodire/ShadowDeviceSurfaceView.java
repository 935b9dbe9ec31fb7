package com.fennevo.harmodire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView, as a device does it: Robolectric's holder never creates a
 * surface and its lockCanvas returns null. This one draws on a Bitmap and keeps each posted frame.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

    private final DeviceSurfaceHolder holder = new DeviceSurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public DeviceSurfaceHolder getDeviceHolder() {
        return holder;
    }

    public static class DeviceSurfaceHolder extends FakeSurfaceHolder {
        private Bitmap surface;
        private Bitmap lastFrame;
        private int frames;

        /** Gives the surface, then tells the callbacks that it was created and sized. */
        public void create(int width, int height) {
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        public void destroy() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceDestroyed(this);
            }
            surface = null;
        }

        @Override
        public Canvas lockCanvas() {
            return surface == null ? null : new Canvas(surface);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = surface.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
            notifyAll();
        }

        /** Waits until the drawing thread has posted count more frames; returns the last. */
        public synchronized Bitmap awaitFrames(int count) throws InterruptedException {
            int target = frames + count;
            long end = System.currentTimeMillis() + 10000;
            while (frames < target && System.currentTimeMillis() < end) {
                wait(100);
            }
            return lastFrame;
        }
    }
}
