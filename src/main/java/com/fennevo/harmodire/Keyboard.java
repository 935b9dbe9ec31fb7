/*
 * Models a 29-key keyboard from note 53 to 81, with 17 white and 12 black keys, and maps each note
 * to a drawing rectangle inside the surface size given to SetRect. GetNoteRect places a key by its
 * index in the white or black note table. NoteFind hit-tests a point by asking GetNoteRect for
 * every note in turn, so both depend on the last SetRect call. Two separate sets hold selected and
 * highlighted notes, and each is read back as an int array.
 */
package com.fennevo.harmodire;

import android.graphics.Rect;

import java.util.HashSet;

public class Keyboard {

    private final int WhiteKeyNumber = 17;
    private final int BlackKeyNumber = 12;
    private final int lowestNote = 53;
    private final int highestNote = 81;
    private final int totalNoteNumber = highestNote - lowestNote + 1;
    private final int[] WhiteKeyNotes = {53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72, 74, 76, 77, 79, 81};
    private final int[] BlackKeyNotes = {54, 56, 58, 61, 63, 66, 68, 70, 73, 75, 78, 80};

    private int RectWidth = 100;
    private int RectHeight = 100;
    /**
     * Keys fill the band from upperRatio times the height down to lowerRatio times the height; at
     * 1.0 that band reaches the bottom edge.
     */
    private double lowerRatio = 1.0;
    private double upperRatio = 0.5;
    private HashSet selectedNotes = new HashSet();
    private HashSet highlightNotes = new HashSet();

    /**
     * The ratio replaces upperRatio, so it sets where the keys begin; 0.5 leaves the top half of
     * the surface free.
     */
    public void SetRect(int width, int height, float ratio) {
        this.RectWidth = width;
        this.RectHeight = height;
        this.upperRatio = ratio;
    }

    public Rect GetNoteRect(int note) {
        int x = 0, y = 0, w = 0, h = 0, n = 0;
        int xn = 0;
        if (isWhite(note)) {
            for (xn = 0; xn < WhiteKeyNumber; xn++) {
                if (WhiteKeyNotes[xn] == note) {
                    break;
                }
            }
            // With a width of 1700 and a height of 400 at ratio 0.5, each white key is 100 wide
            // and 200 tall from y = 200, so note 60 at index 4 gets the rectangle 400,200 to
            // 500,400.
            w = (int) ((double) RectWidth / WhiteKeyNumber);
            h = (int) (RectHeight * (lowerRatio - upperRatio));
            x = xn * w;
            y = (int) (RectHeight * upperRatio);
        } else {
            for (xn = 0; xn < BlackKeyNumber; xn++) {
                if (BlackKeyNotes[xn] == note) {
                    break;
                }
            }
            // Black keys are 80% of a white key's width and the top 60% of its height. On the same
            // 1700 by 400 surface, note 61 is 80 wide and 120 tall; the first white key above it
            // is 62 at index 5, so its centre is at 500 and it spans 460 to 540.
            w = (int) ((double) RectWidth / WhiteKeyNumber * 0.8);
            h = (int) (RectHeight * (lowerRatio - upperRatio) * 0.6);
            y = (int) (RectHeight * upperRatio);
            // black key sits centered on the boundary before the next higher white key
            n = 0;
            for (int i = 0; i < WhiteKeyNumber; i++) {
                if (note < WhiteKeyNotes[i] && i != 0) {
                    n = i;
                    break;
                }
            }
            double xx = (double) n * RectWidth / WhiteKeyNumber;
            x = (int) xx - w / 2;
        }

        Rect returnRect = new Rect();
        returnRect.set(x, y, x + w, y + h);
        return returnRect;
    }

    public boolean isWhite(int note) {
        for (int i = 0; i < WhiteKeyNumber; i++) {
            if (note == WhiteKeyNotes[i]) {
                return true;
            }
        }
        return false;
    }

    public int LowestNote() {
        return lowestNote;
    }

    public int HighestNote() {
        return highestNote;
    }

    public int TotalNoteNumber() {
        return totalNoteNumber;
    }

    /**
     * Black keys are drawn over the white keys, so where they overlap the black key is matched.
     * Returns 0 when no key contains the point.
     */
    public int NoteFind(int x, int y) {
        int found = 0;
        for (int i = lowestNote; i <= highestNote; i++) {
            Rect r = GetNoteRect(i);
            if (r.contains(x, y)) {
                // A black key is returned at once because it lies over the white keys; a white key
                // is only kept, and the scan goes on in case a black key also holds the point.
                if (isWhite(i) == false) {
                    return i;
                }
                if (found == 0) {
                    found = i;
                }
            }
        }
        return found;
    }

    public void AddSelection(int note) {
        selectedNotes.add(new Integer(note));
    }

    public void RemoveSelection(int note) {
        selectedNotes.remove(new Integer(note));
    }

    public boolean IsSelected(int note) {
        return selectedNotes.contains(new Integer(note));
    }

    public void ClearSelection() {
        selectedNotes.clear();
    }

    /**
     * The order of the result follows the set's iteration order, not pitch order.
     */
    public int[] SelectedNotes() {
        Object[] selectNotesArray = selectedNotes.toArray();
        int[] returnArray = new int[selectNotesArray.length];
        for (int i = 0; i < selectNotesArray.length; i++) {
            returnArray[i] = (Integer) selectNotesArray[i];
        }
        return returnArray;
    }

    public void AddHighlight(int note) {
        // Notes of zero or below are ignored; any other note is moved by whole octaves into
        // 53..81, so 84 becomes 72 and 40 becomes 64. The range spans 29 notes, more than an
        // octave, so the loops always land inside it.
        if (note > 0) {
            while(note > highestNote)
                note-=12;
            while(note<lowestNote)
                note+=12;
            highlightNotes.add(new Integer(note));
        }
    }

    public void RemoveHighlight(int note) {
        highlightNotes.remove(new Integer(note));
    }

    public boolean IsHighlighted(int note) {
        return highlightNotes.contains(new Integer(note));
    }

    public void ClearHighlight() {
        highlightNotes.clear();
    }

    public int[] HighlightNotes() {
        Object[] highlightNotesArray = highlightNotes.toArray();
        int[] returnArray = new int[highlightNotesArray.length];
        for (int i = 0; i < highlightNotesArray.length; i++) {
            returnArray[i] = (Integer) highlightNotesArray[i];
        }
        return returnArray;
    }
}
