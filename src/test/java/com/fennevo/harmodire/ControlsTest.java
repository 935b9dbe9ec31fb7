/*
 * Works each control through touch events at the rects the view laid out, read by reflection, and
 * checks the state left in the keyboard, the synthesizer and Harmony. Most tests only lay out the
 * controls; the two sound tests create the whole surface and fill one-second buffers themselves,
 * measuring them with pitch(). Frequencies follow Harmony.GetFrequency from A = 440.
 */
package com.fennevo.harmodire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.MotionEvent;

import org.junit.Test;

/** The controls, each through taps at its rects after surfaceChanged. */
public class ControlsTest extends HostedViewTest {

    @Test
    public void touchSelectsKeysAndTheBlackKeyWinsOverTheWhiteOne() {
        layOut();
        Rect white = view.keyboard.GetNoteRect(69);
        // Five pixels above the key bottom lies below the black keys, so this selects A itself,
        // which sounds exactly at the tuning.
        touch(MotionEvent.ACTION_DOWN, white.exactCenterX(), white.bottom - 5);
        assertTrue(view.keyboard.IsSelected(69));
        assertEquals(440.0f, view.harmony.GetFrequency(69), 0.01f);

        Rect black = view.keyboard.GetNoteRect(54);
        // Moving onto the black key replaces the earlier selection instead of adding to it.
        touch(MotionEvent.ACTION_MOVE, black.left + 15, black.centerY());
        assertTrue(view.keyboard.IsSelected(54));
        assertFalse(view.keyboard.IsSelected(53) || view.keyboard.IsSelected(69));
        touch(MotionEvent.ACTION_DOWN, black.right - 5, black.centerY());
        assertTrue(view.keyboard.IsSelected(54));
        // Without hold, lifting the finger clears every selected note.
        touch(MotionEvent.ACTION_UP, black.right - 5, black.centerY());
        assertEquals(0, view.keyboard.SelectedNotes().length);

        // Twenty pixels below the black key the same x falls on white key 53.
        tap(black.left + 15, black.bottom + 20);
        touch(MotionEvent.ACTION_DOWN, black.left + 15, black.bottom + 20);
        assertTrue(view.keyboard.IsSelected(53));
    }

    @Test
    public void holdKeepsTheSelectionAndTapsToggleNotes() {
        layOut();
        tapNote(60);
        // Without hold the tap's release drops the note again.
        assertFalse(view.keyboard.IsSelected(60));

        tap(rect("holdAreaRect"));
        tapNote(60);
        tapNote(64);
        assertTrue(view.keyboard.IsSelected(60) && view.keyboard.IsSelected(64));
        // With hold a second tap on 60 turns it off and leaves 64.
        tapNote(60);
        assertFalse(view.keyboard.IsSelected(60));
        assertTrue(view.keyboard.IsSelected(64));
    }

    @Test
    public void volumeBarSetsTheSynthesizerAndTheMusicStream() {
        layOut();
        AudioManager audio = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        tap(rect("volumeRects", 2));
        // Volume rect index i gives level 8 - i, and the stream gets the same share by integer
        // division: with a maximum of 15, 6 * 15 / 8 = 11.
        assertEquals(6, view.synthe.GetVolume());
        assertEquals(6 * max / 8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Rect top = rect("volumeRects", 0);
        // A move alone, with no new down, still sets the level.
        touch(MotionEvent.ACTION_MOVE, top.exactCenterX(), top.exactCenterY());
        assertEquals(8, view.synthe.GetVolume());
        Rect area = rect("volumeAreaRect");
        // Two pixels above the area's bottom edge maps to level 0.
        tap(area.exactCenterX(), area.bottom - 2);
        assertEquals(0, view.synthe.GetVolume());
    }

    @Test
    public void toneChoosesTheWaveAndOneCycleWalksTheWholeTable() {
        // The whole surface is needed here, since layOut starts no synthesizer.
        createSurface();
        tap(rect("soundSelectedCircleRect", 1));
        assertEquals(1, view.synthe.GetSoundType());
        tap(rect("soundSelectedCircleRect", 2));
        assertEquals(2, view.synthe.GetSoundType());
        tap(rect("soundSelectedCircleRect", 0));
        assertEquals(0, view.synthe.GetSoundType());

        Rect key = view.keyboard.GetNoteRect(69);
        touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.bottom - 5);
        view.synthe.Stop();

        // 44100 samples is one second at the rate pitch() divides by.
        short[] second = new short[44100];
        view.synthe.CreateNext(second);
        assertEquals(440.0, pitch(second), 0.1);
    }

    @Test
    public void aNoteHeldForElevenMinutesStillSoundsAtItsPitch() {
        createSurface();
        tap(rect("holdAreaRect"));
        // Two octave steps raise A5 (81, 880 Hz) to 3520 Hz.
        tap(rect("octaveRightAreaRect"));
        tap(rect("octaveRightAreaRect"));
        tapNote(81);
        view.synthe.Stop();

        short[] second = new short[44100];
        // 660 one-second buffers, eleven minutes, come before the buffer that is measured.
        for (int s = 0; s < 11 * 60; s++) {
            view.synthe.CreateNext(second);
        }
        view.synthe.CreateNext(second);
        assertEquals(3520.0, pitch(second), 1.0);
    }

    /** The frequency that the rising zero crossings in one second of samples give. */
    private static double pitch(short[] second) {
        // The rises are one period apart, so rises - 1 periods span last - first samples: 11 rises
        // 1000 samples apart give 10 * 44100 / 1000 = 441 Hz.
        int first = -1, last = -1, rises = 0;
        for (int i = 1; i < second.length; i++) {
            if (second[i - 1] < 0 && second[i] >= 0) {
                // Only the first rise sets first; every rise moves last.
                first = first < 0 ? i : first;
                last = i;
                rises++;
            }
        }
        return (rises - 1) * 44100.0 / (last - first);
    }

    @Test
    public void transposeChangesTheSoundingPitch() {
        layOut();
        tap(rect("transposeSelectedCircleRect", 1));
        assertEquals(1, view.harmony.GetTransposeInt());
        // B flat sounds two semitones below written: 60 sounds as 58, 440 * 2^(-11/12) = 233.08
        // Hz; E flat sounds nine below, 51, giving 155.56 Hz.
        assertEquals(233.08f, view.harmony.GetFrequency(60), 0.01f);
        tap(rect("transposeSelectedCircleRect", 3));
        assertEquals(155.56f, view.harmony.GetFrequency(60), 0.01f);
        tap(rect("transposeSelectedCircleRect", 0));
        assertEquals(261.63f, view.harmony.GetFrequency(60), 0.01f);
    }

    @Test
    public void arrowsMoveATuningByATenthOfAHertz() {
        layOut();
        tap(rect("tuningUpRect"));
        // One tap adds 0.1 Hz, and 81 is an octave above A, so 2 * 440.1 = 880.2.
        assertEquals(440.1f, view.harmony.GetTuning(), 0.001f);
        assertEquals(880.2f, view.harmony.GetFrequency(81), 0.01f);
        tap(rect("tuningDownRect"));
        tap(rect("tuningDownRect"));
        assertEquals("A = 439.9 Hz", String.format("A = %3.1f Hz", view.harmony.GetTuning()));
    }

    @Test
    public void rootPopupChoosesManualOrAutoAndCommitsOnClose() {
        layOut();
        // While the popup is open the root reads 0; the net two steps up reach Harmony only when a
        // tap outside closes it.
        tap(rect("rootAreaRect"));
        assertTrue((Boolean) field("isRootNoteEditing"));
        tap(rect("rootSelectionManualCircleRect"));
        tap(rect("rootSelectionUpRect"));
        tap(rect("rootSelectionUpRect"));
        tap(rect("rootSelectionDownRect"));
        tap(rect("rootSelectionUpRect"));
        assertEquals(0, view.harmony.GetRootNote());
        // The point (10, 700) lies outside the popup, so this tap closes it and commits the
        // choice.
        tap(10, 700);
        assertFalse((Boolean) field("isRootNoteEditing"));
        assertEquals(2, view.harmony.GetRootNote());

        tap(rect("rootAreaRect"));
        tap(rect("rootSelectionAutoCircleRect"));
        tap(10, 700);
        assertEquals(-1, view.harmony.GetRootNote());
    }

    @Test
    public void temperamentsTuneFromTheRoot() {
        layOut();
        tap(rect("temperamentSelectedCircleRect", 1));
        assertEquals(1, view.harmony.GetTemperamentType());
        // The just major third, 5/4, is 386.3 cents, 13.7 below equal temperament's 400.
        assertEquals(-13.7f, view.harmony.GetNoteTuning(4), 0.05f);
        tap(rect("holdAreaRect"));
        // A C# E has root A, so the temperament is laid from pitch class 9: C# four above sounds
        // 220 * 5/4 = 275, E seven above 220 * 3/2 = 330.
        tapNote(57);
        tapNote(61);
        tapNote(64);
        assertEquals(220.0f, view.harmony.GetFrequency(57), 0.01f);
        assertEquals(275.0f, view.harmony.GetFrequency(61), 0.01f);
        assertEquals(330.0f, view.harmony.GetFrequency(64), 0.01f);

        tap(rect("temperamentSelectedCircleRect", 2));
        // Meantone's note one above the root lies seven narrowed fifths up: 7 * 696.58 = 4876.05
        // cents, less 4800 is 76.05, 24.0 below equal; eight above is eight fifths, 772.6 cents,
        // 27.4 below.
        assertEquals(-24.0f, view.harmony.GetNoteTuning(1), 0.05f);
        assertEquals(-27.4f, view.harmony.GetNoteTuning(8), 0.05f);
        tap(rect("temperamentSelectedCircleRect", 0));
        assertEquals(277.18f, view.harmony.GetFrequency(61), 0.01f);
    }

    @Test
    public void centEditorChangesCustomsThatPersist() {
        createSurface();
        // Tapping five pixels right of and above a note's stored position opens the cent editor
        // for that note.
        int[] xs = (int[]) field("temperamentNoteXPos");
        int[] ys = (int[]) field("temperamentNoteYPos");
        tap(xs[4] + 5, ys[4] - 5);
        tap(rect("centUpRect"));
        // Type 0 is fixed, so the up arrow leaves its value at 0; only customs change.
        assertEquals(0.0f, view.harmony.GetNoteTuning(4), 0.0f);
        tap(rect("okRect"));

        // Type 3 is custom 1.
        tap(rect("temperamentSelectedCircleRect", 3));
        Rect panel = rect("temperamentAreaRect");
        tap(panel.left + 5, ys[1] - 5);
        assertEquals(1, field("temperamentEditingNote"));
        tap(rect("okRect"));
        tap(xs[4] + 5, ys[4] - 5);
        assertEquals(4, field("temperamentEditingNote"));
        tap(rect("centUpRect"));
        tap(rect("centUpRect"));
        tap(rect("centUpRect"));
        tap(rect("centDownRect"));
        tap(rect("okRect"));
        // Three ups and one down net 0.2 cents, so each step is 0.1.
        assertEquals(0.2f, view.harmony.GetNoteTuning(4), 0.001f);
        destroySurface();

        // A fresh activity and surface reload the customs saved before, so custom 1 keeps 0.2.
        startActivity();
        createSurface();
        view.harmony.SetTemperamentType(3);
        assertEquals(0.2f, view.harmony.GetNoteTuning(4), 0.001f);
        tap(xs[4] + 5, ys[4] - 5);
        tap(rect("resetRect"));
        assertEquals(0.0f, view.harmony.GetNoteTuning(4), 0.0f);
    }

    @Test
    public void octaveArrowsShiftBySteppedOctavesWithinTwo() {
        layOut();
        tap(rect("octaveRightAreaRect"));
        // Each step right doubles the frequency until the shift reaches 2 (1760 Hz); five steps
        // left stop at -2, 440 / 4 = 110.
        assertEquals(880.0f, view.harmony.GetFrequency(69), 0.01f);
        tap(rect("octaveRightAreaRect"));
        tap(rect("octaveRightAreaRect"));
        assertEquals(1760.0f, view.harmony.GetFrequency(69), 0.01f);
        for (int i = 0; i < 5; i++) {
            tap(rect("octaveLeftAreaRect"));
        }
        assertEquals(110.0f, view.harmony.GetFrequency(69), 0.01f);
    }
}
