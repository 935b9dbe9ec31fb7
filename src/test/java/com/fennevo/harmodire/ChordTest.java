/*
 * Checks chord naming from touch to symbol: notes are held by tapping keys with hold on, then the
 * view's private DrawChord is called by reflection on a canvas that collects text instead of
 * painting. Each assertion compares the joined drawn strings with the expected symbol, and every
 * play taps its notes again so the next one starts empty.
 */
package com.fennevo.harmodire;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;

import java.lang.reflect.Method;

/** Held notes named as a chord and drawn as its symbol. */
public class ChordTest extends HostedViewTest {

    @Test
    public void heldNotesAreNamedAndDrawnAsAChord() throws Exception {
        layOut();
        // Hold must be on, or each tap's release would drop its note before the chord is read.
        tap(rect("holdAreaRect"));
        assertEquals("C", play(60, 64, 67));
        assertEquals("Cm", play(60, 63, 67));
        assertEquals("C7", play(60, 64, 67, 70));
        assertEquals("CM7", play(60, 64, 67, 71));
        assertEquals("Cm7", play(60, 63, 67, 70));
        assertEquals("Cdim", play(60, 63, 66));
        assertEquals("Cdim7", play(60, 63, 66, 69));
        assertEquals("Caug", play(60, 64, 68));
        assertEquals("Csus4", play(60, 65, 67));
        assertEquals("C6", play(60, 64, 67, 69));
        assertEquals("Cadd 9", play(60, 64, 67, 74));
        assertEquals("C9", play(60, 64, 67, 70, 74));
        assertEquals("C7\u266D9", play(60, 64, 67, 70, 73));
        // In E G C only C has a third and a fifth above it (E has a third but no fifth, G
        // neither), so inversions still name C.
        assertEquals("C", play(64, 67, 72));
        assertEquals("C", play(67, 72, 76));
        // No pitch class here has a third or a sus4 above it, so FindRoot returns -1 and the root
        // is NoChord.
        assertEquals("N.C.", play(60, 61, 62));
        // 66 and 78 share one pitch class, so the single-class branch takes it as the root.
        assertEquals("F\u266F", play(66, 78));
        assertEquals("", play());
    }

    @Test
    public void rootChoiceFollowsFifthThenLowestNoteOrTheManualRoot() throws Exception {
        layOut();
        tap(rect("holdAreaRect"));
        // A and C both have a third and fifth held, so the lowest note, A at 57, wins.
        assertEquals("Am7", play(57, 60, 64, 67));
        // Both A and C qualify with fifths, and C at 60 is lower than A at 69, so this reads C6,
        // not Am7.
        assertEquals("C6", play(60, 64, 67, 69));
        // C has only a third, so C is the root; major third with six semitones and no seven gives
        // the flatted fifth.
        assertEquals("C(\u266D5)", play(60, 64, 66));
        // With root A fixed, C E G are three, seven and ten semitones above it: minor third,
        // fifth, minor seventh.
        view.harmony.SetRootNote(9);
        assertEquals("Am7", play(60, 64, 67));
        // F is eight above A with no seventh held, so it is a minor sixth.
        assertEquals("Am\u266D6", play(60, 64, 65));
    }

    /** Holds the notes, reads the chord symbol as drawn, then releases them again. */
    private String play(int... notes) throws Exception {
        for (int note : notes) {
            tapNote(note);
        }
        StringBuilder drawn = new StringBuilder();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        };
        Method drawChord = SurfaceMainView.class.getDeclaredMethod("DrawChord", Canvas.class, Chord.class, Paint.class, int.class, float.class, float.class);
        drawChord.setAccessible(true);
        drawChord.invoke(view, canvas, field("currentChord"), new Paint(), 60, 0f, 100f);
        // Under hold a second tap toggles each note off again.
        for (int note : notes) {
            tapNote(note);
        }
        return drawn.toString();
    }
}
