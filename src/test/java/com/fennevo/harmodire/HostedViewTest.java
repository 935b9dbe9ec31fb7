/*
 * Base for the hosted tests: before each test it starts MainActivity afresh, finds its
 * SurfaceMainView by walking the window's view tree, and takes the shadow's device holder. A test
 * then either only lays out the controls or creates the whole surface, and helpers turn taps into
 * down and up touch events and read the view's private fields by name. After each test the surface
 * is destroyed only if this test created it.
 */
package com.fennevo.harmodire;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;

/**
 * Starts MainActivity as the app joins itself and reaches its SurfaceMainView through a
 * device-like surface of 1280x720, touched at the controls' own rects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostedViewTest {

    ActivityController<MainActivity> controller;
    SurfaceMainView view;
    ShadowDeviceSurfaceView.DeviceSurfaceHolder holder;
    private boolean created;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = FindMainView(controller.get().getWindow().getDecorView());
        holder = ((ShadowDeviceSurfaceView) Shadow.extract(view)).getDeviceHolder();
    }

    @After
    public void destroySurface() {
        if (created) {
            created = false;
            holder.destroy();
        }
    }

    /**
     * Depth-first over the children; returns null when no view in the tree is a SurfaceMainView.
     */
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

    /** Lays out the controls only: no drawing or audio thread runs. */
    void layOut() {
        // Calling surfaceChanged directly gives the controls their rects at 1280x720 without
        // creating the surface.
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
    }

    /** Creates the whole surface: customs and volume loaded, synthesizer and drawing started. */
    void createSurface() {
        created = true;
        holder.create(1280, 720);
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; each event goes through the view's
        // dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tap(Rect rect) {
        tap(rect.exactCenterX(), rect.exactCenterY());
    }

    /** Taps near the bottom of a key, below the black keys for a white one. */
    void tapNote(int note) {
        Rect key = view.keyboard.GetNoteRect(note);
        // Five pixels above the key's bottom edge.
        tap(key.exactCenterX(), key.bottom - 5);
    }

    Rect rect(String name) {
        return (Rect) field(name);
    }

    Rect rect(String name, int index) {
        return ((Rect[]) field(name))[index];
    }

    Object field(String name) {
        try {
            Field field = SurfaceMainView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or read fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
