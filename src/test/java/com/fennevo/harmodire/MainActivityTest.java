/*
 * Checks MainActivity's start, the surface's create and destroy cycle, and drawn frames. Volume
 * tests set the music stream before the surface exists and compare it after destruction; drawing
 * tests sample frame pixels at each key's rect, taken from the keyboard.
 */
package com.fennevo.harmodire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start, the surface's life, drawing and the keyboard highlight. */
public class MainActivityTest extends HostedViewTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void startsLandscapeWithTheViewTheBannerAndNoMenu() {
        MainActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNull(activity.getSupportActionBar());
        assertNull(ShadowToast.getLatestToast());

        // The view is child 0 of its FrameLayout and the banner child 1, pinned to the bottom.
        FrameLayout layout = (FrameLayout) view.getParent();
        assertSame(view, layout.getChildAt(0));
        AdView banner = (AdView) layout.getChildAt(1);
        assertEquals(android.view.Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(320, field("deviceDip"));

        // The menu key is consumed and no options menu is made.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onCreateOptionsMenu(null));
    }

    @Test
    public void surfaceKeepsTheVolumeAndPutsTheStreamBack() {
        AudioManager audio = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stream is set to 3 before the surface exists, so afterwards it can be checked to
        // have gone back to 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        createSurface();
        // Creating the surface sets level 4 and puts the stream at 4/8 of its maximum.
        assertEquals(4, view.synthe.GetVolume());
        assertEquals(4 * max / 8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Rect 1 sets level 7, which destroying the surface stores under "Volume" and the next
        // creation reads back.
        tap(rect("volumeRects", 1));
        destroySurface();
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(view.getContext()).getInt("Volume", 0));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        createSurface();
        assertEquals(7, view.synthe.GetVolume());
    }

    @Test
    public void drawsSelectedKeysOrangeOverTheKeyImage() throws Exception {
        createSurface();
        tap(rect("holdAreaRect"));
        tapNote(60);

        Bitmap frame = holder.awaitFrames(2);
        int selected = pixel(frame, 60);
        int other = pixel(frame, 62);
        // The selected key has high red with lower blue and green; an unselected white key stays
        // near white in all three.
        assertTrue(Color.red(selected) > 230 && Color.blue(selected) < 180 && Color.green(selected) < 230);
        assertTrue(Color.red(other) > 230 && Color.green(other) > 230 && Color.blue(other) > 230);
    }

    @Test
    public void highlightFoldsIntoTheKeyboardAndDrawsGreen() throws Exception {
        createSurface();
        // 93 and 41 are read back as 81 and 53, each moved one octave onto the keys.
        view.keyboard.AddHighlight(93);
        view.keyboard.AddHighlight(41);
        assertTrue(view.keyboard.IsHighlighted(81) && view.keyboard.IsHighlighted(53));

        int highlighted = pixel(holder.awaitFrames(2), 81);
        // Green must exceed red by more than 10, with blue kept low.
        assertTrue(Color.green(highlighted) > Color.red(highlighted) + 10 && Color.blue(highlighted) < 180);

        view.keyboard.RemoveHighlight(81);
        assertFalse(view.keyboard.IsHighlighted(81));
        view.keyboard.ClearHighlight();
        assertEquals(0, view.keyboard.HighlightNotes().length);
    }

    private int pixel(Bitmap frame, int note) {
        Rect key = view.keyboard.GetNoteRect(note);
        // Twenty pixels above the key bottom, below the black keys for a white key.
        return frame.getPixel(key.centerX(), key.bottom - 20);
    }
}
