package com.fennevo.harmodire;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Harmony {

    /**
     * The instrument whose written notes the keyboard shows. The order gives GetTransposeInt.
     */
    public enum TransposeType { C, Bb, F, Eb }

    /**
     * Sounding pitch minus written pitch, in semitones, in TransposeType order.
     */
    private final int[] transposeSemitones = {0, -2, -7, -9};
    private final int maxOctaveShift = 2;
    private final int customNumber = 3;
    private final int fixedTemperamentNumber = 3;
    /**
     * Equal, just intonation, meantone, then the three customs: cents from equal temperament for
     * 0 to 11 semitones above the root.
     */
    private float[][] temperaments = new float[fixedTemperamentNumber + customNumber][12];

    private TransposeType transpose = TransposeType.C;
    private float tuning = 440.0f;
    private int octave = 0;
    private int temperamentType = 0;
    /**
     * 0 to 11 for a manual root, -1 for automatic.
     */
    private int rootNote = -1;
    /**
     * The pitch class that the temperament is laid from.
     */
    private int tuningRoot = 0;

    public Harmony() {
        // Just intonation from its ratios over the root.
        int[] numerators = {1, 16, 9, 6, 5, 4, 45, 3, 8, 5, 9, 15};
        int[] denominators = {1, 15, 8, 5, 4, 3, 32, 2, 5, 3, 5, 8};
        for (int n = 0; n < 12; n++) {
            temperaments[1][n] = (float)(Cents((double)numerators[n] / denominators[n]) - 100 * n);
        }
        // Quarter-comma meantone: eleven fifths a quarter of a syntonic comma narrow, from E flat
        // (three below the root) to G sharp (eight above).
        double fifth = Cents(1.5) - Cents(81.0 / 80.0) / 4;
        for (int k = -3; k <= 8; k++) {
            double cents = k * fifth;
            cents -= 1200 * Math.floor(cents / 1200);
            int n = ((7 * k) % 12 + 12) % 12;
            temperaments[2][n] = (float)(cents - 100 * n);
        }
    }

    private static double Cents(double ratio) {
        return 1200 * Math.log(ratio) / Math.log(2);
    }

    public void SetTranspose(TransposeType type) {
        transpose = type;
    }

    public int GetTransposeInt() {
        return transpose.ordinal();
    }

    /**
     * The frequency of A (note 69) in Hz.
     */
    public void SetTuning(float frequency) {
        tuning = frequency;
    }

    public float GetTuning() {
        return tuning;
    }

    public void IncrementOctave() {
        if (octave < maxOctaveShift) {
            octave++;
        }
    }

    public void DecrementOctave() {
        if (octave > -maxOctaveShift) {
            octave--;
        }
    }

    /**
     * 0 equal, 1 just intonation, 2 meantone, 3 to 5 custom 1 to 3.
     */
    public void SetTemperamentType(int type) {
        temperamentType = type;
    }

    public int GetTemperamentType() {
        return temperamentType;
    }

    /**
     * Cents from equal temperament for the note n semitones above the root.
     */
    public float GetNoteTuning(int n) {
        return temperaments[temperamentType][n];
    }

    /**
     * Only the custom temperaments change; the fixed ones stay as they are.
     */
    public void SetNoteTuning(int n, float cent) {
        if (temperamentType >= fixedTemperamentNumber) {
            temperaments[temperamentType][n] = cent;
        }
    }

    public void SaveCustoms(Context context) {
        SharedPreferences datafile = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = datafile.edit();
        for (int c = 0; c < customNumber; c++) {
            for (int n = 0; n < 12; n++) {
                e.putFloat(CustomKey(c, n), temperaments[fixedTemperamentNumber + c][n]);
            }
        }
        e.commit();
    }

    public void LoadCustoms(Context context) {
        SharedPreferences datafile = PreferenceManager.getDefaultSharedPreferences(context);
        for (int c = 0; c < customNumber; c++) {
            for (int n = 0; n < 12; n++) {
                temperaments[fixedTemperamentNumber + c][n] = datafile.getFloat(CustomKey(c, n), 0.0f);
            }
        }
    }

    private String CustomKey(int custom, int n) {
        return "Custom" + (custom + 1) + "_" + n;
    }

    /**
     * -1 finds the root from the held notes; 0 (C) to 11 fixes it, in written pitch.
     */
    public void SetRootNote(int note) {
        rootNote = note;
    }

    public int GetRootNote() {
        return rootNote;
    }

    /**
     * Names the held notes as a chord. The temperament is then laid from the manual root, else
     * the chord's root, else the lowest held note.
     */
    public Chord SetNotes(int[] notes) {
        Chord chord = new Chord(notes, rootNote);
        int chordRoot = chord.GetRoot().ordinal() - Chord.RootNote.C.ordinal();

        if (rootNote >= 0) {
            tuningRoot = rootNote;
        } else if (chordRoot >= 0 && chordRoot < 12) {
            tuningRoot = chordRoot;
        } else if (notes.length > 0) {
            int lowest = notes[0];
            for (int i = 1; i < notes.length; i++) {
                lowest = Math.min(lowest, notes[i]);
            }
            tuningRoot = lowest % 12;
        }
        return chord;
    }

    /**
     * The sounding frequency of a written note: transposed, shifted by octaves, and raised by its
     * temperament's cents above the root. In equal temperament at A = 440, note 60 is 261.63 Hz.
     */
    public float GetFrequency(int note) {
        int sounding = note + transposeSemitones[transpose.ordinal()] + 12 * octave;
        int interval = ((note - tuningRoot) % 12 + 12) % 12;
        double cents = 100 * (sounding - 69) + GetNoteTuning(interval);
        return (float)(tuning * Math.pow(2, cents / 1200));
    }
}
