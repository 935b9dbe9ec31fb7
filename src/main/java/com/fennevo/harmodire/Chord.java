package com.fennevo.harmodire;

public class Chord {

    /**
     * C to B follow pitch classes 0 to 11, one place after None. NoChord marks notes that make no
     * chord and is drawn as N.C.
     */
    public enum RootNote { None, C, CSharp, D, DSharp, E, F, FSharp, G, GSharp, A, ASharp, B, NoChord }
    public enum Third { None, Major, Minor, Sus4 }
    public enum Fifth { Perfect, Diminished, Augmented, Flatted }
    public enum Seventh { None, Major, Minor }
    public enum Sixth { None, Major, Minor }
    public enum Tension { None, Major, Minor, AddMajor, AddMinor, Perfect, Diminished, Augmented }

    private RootNote root = RootNote.None;
    private Third third = Third.None;
    private Fifth fifth = Fifth.Perfect;
    private Seventh seventh = Seventh.None;
    private Sixth sixth = Sixth.None;
    private Tension ninth = Tension.None;
    private Tension eleventh = Tension.None;
    private Tension thirteenth = Tension.None;

    /**
     * Names the notes, in any order, as a chord. rootNote 0 to 11 names the intervals above that
     * pitch class; -1 finds the root among the notes.
     */
    public Chord(int[] notes, int rootNote) {
        boolean[] pitchClasses = new boolean[12];
        int classCount = 0;
        for (int i = 0; i < notes.length; i++) {
            int pitchClass = notes[i] % 12;
            if (pitchClasses[pitchClass] == false) {
                pitchClasses[pitchClass] = true;
                classCount++;
            }
        }

        if (classCount == 0) {
            return;
        }

        if (rootNote < 0) {
            if (classCount == 1) {
                rootNote = notes[0] % 12;
            } else {
                rootNote = FindRoot(notes, pitchClasses);
            }
            if (rootNote < 0) {
                root = RootNote.NoChord;
                return;
            }
        }
        root = RootNote.values()[RootNote.C.ordinal() + rootNote];

        // has[i] tells whether the pitch class i semitones above the root is held
        boolean[] has = new boolean[12];
        for (int i = 0; i < 12; i++) {
            has[i] = pitchClasses[(rootNote + i) % 12];
        }

        if (has[4]) {
            third = Third.Major;
        } else if (has[3]) {
            third = Third.Minor;
        } else if (has[5] && has[7]) {
            third = Third.Sus4;
        }

        if (third == Third.Minor && has[6] && !has[7]) {
            fifth = Fifth.Diminished;
        } else if (third == Third.Major && has[6] && !has[7]) {
            fifth = Fifth.Flatted;
        } else if (third == Third.Major && has[8] && !has[7]) {
            fifth = Fifth.Augmented;
        }

        boolean diminishedSeventh = false;
        if (has[11]) {
            seventh = Seventh.Major;
        } else if (has[10]) {
            seventh = Seventh.Minor;
        } else if (fifth == Fifth.Diminished && has[9]) {
            // the diminished seventh, drawn as dim7
            seventh = Seventh.Minor;
            diminishedSeventh = true;
        }

        // 9 and 8 are a sixth without a seventh and a thirteenth with one. 8 is the fifth of an
        // augmented triad, 9 the seventh of a diminished seventh chord.
        boolean majorSixth = has[9] && !diminishedSeventh;
        boolean minorSixth = has[8] && fifth != Fifth.Augmented;
        if (seventh == Seventh.None) {
            if (majorSixth) {
                sixth = Sixth.Major;
            } else if (minorSixth) {
                sixth = Sixth.Minor;
            }
        } else {
            if (majorSixth) {
                thirteenth = Tension.Major;
            } else if (minorSixth) {
                thirteenth = Tension.Minor;
            }
        }

        if (has[2]) {
            ninth = (seventh == Seventh.None) ? Tension.AddMajor : Tension.Major;
        } else if (has[1]) {
            ninth = (seventh == Seventh.None) ? Tension.AddMinor : Tension.Minor;
        }

        if (has[5] && (third == Third.Major || third == Third.Minor)) {
            eleventh = Tension.Perfect;
        } else if (has[6] && has[7] && fifth == Fifth.Perfect) {
            eleventh = Tension.Augmented;
        }
    }

    /**
     * The root is a held pitch class with a major or minor third above it, or a sus4 (fourth and
     * fifth, no third). One that also has its fifth wins, then the lowest note. Returns -1 when no
     * note qualifies.
     */
    private static int FindRoot(int[] notes, boolean[] pitchClasses) {
        int found = -1;
        int foundNote = Integer.MAX_VALUE;
        boolean foundFifth = false;
        for (int i = 0; i < notes.length; i++) {
            int p = notes[i] % 12;
            boolean hasThird = pitchClasses[(p + 4) % 12] || pitchClasses[(p + 3) % 12];
            boolean hasFifth = pitchClasses[(p + 7) % 12];
            boolean sus4 = !hasThird && pitchClasses[(p + 5) % 12] && hasFifth;
            if (!hasThird && !sus4) {
                continue;
            }
            if ((hasFifth && !foundFifth) || (hasFifth == foundFifth && notes[i] < foundNote)) {
                found = p;
                foundNote = notes[i];
                foundFifth = hasFifth;
            }
        }
        return found;
    }

    public RootNote GetRoot() {
        return root;
    }

    public Third GetThird() {
        return third;
    }

    public Fifth GetFifth() {
        return fifth;
    }

    public Seventh GetSeventh() {
        return seventh;
    }

    public Sixth GetSixth() {
        return sixth;
    }

    public Tension GetNinth() {
        return ninth;
    }

    public Tension GetEleventh() {
        return eleventh;
    }

    public Tension GetThirteenth() {
        return thirteenth;
    }

    /**
     * False only for a minor seventh with a major ninth, so that the ninth alone names it: C E G
     * B flat D reads C9.
     */
    public boolean DrawSeven() {
        return !(seventh == Seventh.Minor && ninth == Tension.Major);
    }
}
