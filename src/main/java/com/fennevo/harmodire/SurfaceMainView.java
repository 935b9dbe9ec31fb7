/*
 * Runs a piano keyboard and a row of control panels on one SurfaceView: touches pick keys and
 * change settings, and a background thread redraws everything about every 30 ms. Each touch event
 * rebuilds the key selection, passes it to Harmony, which returns the Chord to show, and sends
 * Harmony's frequency for each selected note to Synthesizer. The surface callbacks set the call
 * order: surfaceCreated loads the saved settings and starts the synthesizer and drawing thread,
 * surfaceChanged builds every panel Rect scaled from a 1280-unit design width, and
 * surfaceDestroyed saves settings, stops sound and waits for the thread to exit. Those Rects, the
 * hold flag and the two popup flags are shared by the touch handler on the UI thread and the
 * drawing thread, and the popup flags send taps to the popup drawn over the panels.
 */
package com.fennevo.harmodire;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Registers itself as its own holder callback and is also the Runnable for the drawing thread, so
 * the lifecycle, touch and drawing code all share the fields below.
 */
public class SurfaceMainView
extends SurfaceView
implements SurfaceHolder.Callback, Runnable {

	/**
	 * One paint reused for every filled shape; each panel sets its color just before drawing, so
	 * the order of setColor calls in DrawButtons decides what each shape gets.
	 */
	private Paint rectPaint;
	private Paint textPaint;

	private Thread drawingThread;
	private Bitmap whiteKeyImage;
	private Bitmap blackKeyImage;
	private Bitmap volumeImage;

	/**
	 * One circle per sound type, row n centered in the nth third of the sound type panel.
	 */
	private Rect[] soundSelectedCircleRect;
	private Rect holdCircleRect;

	/**
	 * Volume bars from top (index 0) to bottom (index 7); a volume of v lights the bottom v bars.
	 */
	private Rect[] volumeRects; 
	private Rect volumeIconRect; 
	private Rect volumeAreaRect; 
	private Rect soundTypeAreaRect; 
	private Rect holdAreaRect; 
	private Rect transposeAreaRect; 
	private Rect[] transposeSelectedCircleRect; 
	private Rect tuningAreaRect; 
	private Rect tuningDownRect; 
	private Rect tuningUpRect; 
	private Rect rootAreaRect; 
	/**
	 * Text size of the root label, 36 design units scaled by the view width.
	 */
	private int rootFontSie; 
	private Rect chordAreaRect; 
	private Rect temperamentAreaRect; 
	private Rect temperamentSelectionAreaRect; 
	private Rect[] temperamentSelectedCircleRect; 
	private Rect octaveLeftAreaRect; 
	private Rect octaveLeftArrowRect; 
	private Rect octaveRightAreaRect; 
	private Rect octaveRightArrowRect; 
	private Rect centAreaRect;
	private Rect centUpRect;
	private Rect centDownRect;
	private Rect resetRect;
	private Rect okRect;
	private Rect rootSelectionAreaRect;
	private Rect rootSelectionAutoCircleRect;
	private Rect rootSelectionManualCircleRect;
	private Rect rootSelectionUpRect;
	private Rect rootSelectionDownRect;

	/**
	 * Absolute baseline y of the tuning text, not an offset from the tuning panel's top.
	 */
	private int tuningYPos;
	private int rootStringXPos;
	private int temperamentStringXPos;
	/**
	 * Label x for each semitone 0 to 11; onTouchEvent also uses these values as the edges of each
	 * note's touch zone, so moving a label moves its zone too.
	 */
	private int[] temperamentNoteXPos;
	/**
	 * Label baseline per semitone: notes 1, 3, 6, 8 and 10 sit in the upper row, the rest in the
	 * lower row.
	 */
	private int[] temperamentNoteYPos;

	private int centFontSize;
	private int rootSelectionFontSize;
	private int soundTypeFontSize;
	private int transposeTypeFontSize;
	private int temperamentTypeFontSize;
	private int temperamentFontSize;
	private int tuningFontSize;

	/**
	 * Written by onTouchEvent and read by the drawing thread each frame; it stays null until the
	 * first touch, and no chord is drawn while it is null.
	 */
	private Chord currentChord;

	/**
	 * When true, key selections survive between touch events and a tap on a selected key removes
	 * it instead of adding it.
	 */
	private boolean isHold;

	Keyboard keyboard;
	Harmony harmony;
	Synthesizer synthe;

	/**
	 * Design width that all layout numbers refer to; viewRate = viewWidth / 1280, so on a
	 * 640-pixel-wide view a 74-unit panel becomes 37 pixels.
	 */
	private int FixedWidth = 1280;
	private int viewWidth;
	/**
	 * Counts that size the Rect arrays and divide panels into equal rows; each must match the
	 * number of options the drawing and touch code handle.
	 */
	private int volumeRectNum = 8;
	private int soundTypeNum = 3;
	private int transposeTypeNum = 4;
	private int temperamentNoteNum = 12;

	/**
	 * True while the cent popup for one temperament note is open; taps then go only to its
	 * buttons.
	 */
	private boolean isTemperamentNoteEditing = false;
	private int temperamentEditingNote;
	/**
	 * True while the root popup is open; it takes taps only when the cent popup is closed.
	 */
	private boolean isRootNoteEditing = false;
	/**
	 * Pending manual root (0 to 11, or -1 when the popup opened in automatic mode); it reaches
	 * Harmony only when the popup closes in manual mode.
	 */
	private int rootEditingNote;
	private int temperamentTypeNum = 6;

	/**
	 * Music stream volume read in surfaceCreated and written back in surfaceDestroyed.
	 */
	private int originalVolume;

	/**
	 * Loop condition of the drawing thread; volatile so the thread sees the false written by
	 * surfaceDestroyed on another thread.
	 */
	private volatile boolean Attached;

	/**
	 * Screen density in dots per inch; 160 makes one dip one pixel until SetDIP is called.
	 */
	private int deviceDip;

	private SurfaceHolder Holder;
	private Context context;

	/**
	 * Creates the keyboard, harmony and synthesizer models and registers for surface callbacks;
	 * nothing is drawn or played until surfaceCreated runs.
	 */
	public SurfaceMainView(Context _context) {
		super(_context);
		deviceDip = 160; 
		keyboard = new Keyboard();
		harmony = new Harmony();
		context = _context;
		synthe = new Synthesizer(context);
		Holder = getHolder();
		if(Holder != null){
			Holder.addCallback(this);
		}
	}

	/**
	 * Sets the density used by ConvertToPix; it only affects layout computed by the next
	 * surfaceChanged.
	 */
	public void SetDIP(int dip) {
		deviceDip = dip;
	}

	/**
	 * Multiplies before dividing so integer truncation happens once: at 320 dpi, 50 dip gives 320
	 * * 50 / 160 = 100 pixels.
	 */
	private int ConvertToPix(int dip) {
		return deviceDip * dip / 160;
	}

	/**
	 * Handles every pointer of the event with the same action, then always recomputes the chord
	 * and the synthesizer's frequencies from the whole selection. It returns true even on null
	 * input or an exception so the view keeps receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int n;

		if (event == null){
			return true;
		}

		try {
			// Without hold, the selection is rebuilt from scratch from the pointers in this event,
			// so a lifted finger loses its note because no pointer adds it back.
			if (isHold == false){
				keyboard.ClearSelection();
			}

			// getAction is compared unmasked below, so only the plain action values in the cases
			// are handled for each pointer.
			for (n = 0; n < event.getPointerCount(); n++){
				int x = (int)event.getX(n);
				int y = (int)event.getY(n);

				switch (event.getAction()){
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:

					// NoteFind returns 0 when the point is on no key, which is why 0 is skipped
					// here and below.
					if ((isTemperamentNoteEditing == false) && (isRootNoteEditing == false)){
						int note = keyboard.NoteFind(x, y);

						if ((note != 0) && (isHold == false)){
							keyboard.RemoveSelection(note);
						}
					}

					break;
				case MotionEvent.ACTION_MOVE:
					if ((isTemperamentNoteEditing == false) && (isRootNoteEditing == false)){
						// Dragging over the volume panel sets the volume live, with the same bar
						// mapping as a tap.
						if (volumeAreaRect.contains(x, y) == true){
							int volume = 0;

							// The last bar counted from the bottom whose bottom edge lies below y
							// wins: touching inside bar index 5 matches bars 7, 6 and 5 (m = 0 to
							// 2), giving volume 3; a touch above bar 0's bottom gives 8 and one
							// below bar 7 gives 0.
							for (int m = 0; m < volumeRectNum; m++){
								int rectM = volumeRectNum - m - 1;

								if (y < volumeRects[rectM].bottom){
									volume = m + 1;
								}
							}
							synthe.SetVolume(volume);
						}

						// Dragging adds keys only without hold; with hold, movement would
						// otherwise select every key it passes.
						if (isHold == false){
							int note = keyboard.NoteFind(x, y);
							if (note != 0){
								keyboard.AddSelection(note); 
							}
						}
					}
					break;
				case MotionEvent.ACTION_DOWN:
					if (isTemperamentNoteEditing == true){
						if (centUpRect.contains(x, y) == true){
							// Each tap on the cent arrows moves the edited note by 0.1, and reset
							// sets it back to 0.
							harmony.SetNoteTuning(temperamentEditingNote, harmony.GetNoteTuning(temperamentEditingNote) + 0.1f);
						} else if (centDownRect.contains(x, y) == true){
							harmony.SetNoteTuning(temperamentEditingNote, harmony.GetNoteTuning(temperamentEditingNote) - 0.1f);
						} else if (resetRect.contains(x, y) == true){
							harmony.SetNoteTuning(temperamentEditingNote, 0.0f);
						} else if (okRect.contains(x, y) == true){
							isTemperamentNoteEditing = false;
						}
					} else if (isRootNoteEditing == true){
						// Inside the root popup, rows are tested from top to bottom: automatic
						// circle, manual circle, then the arrows; any other tap, in or out of the
						// popup, closes it.
						if (rootSelectionAreaRect.contains(x, y) == true){
							// -1 selects automatic root detection
							if (y < (rootSelectionAutoCircleRect.centerY() + rootSelectionManualCircleRect.centerY()) / 2){
								harmony.SetRootNote(-1);
							} else if (y < rootSelectionUpRect.top){
								// Choosing manual sets the root to C at once and restarts the
								// pending note from 0.
								harmony.SetRootNote(0);
								rootEditingNote = 0;
							} else if (rootSelectionUpRect.contains(x, y) == true){
								// The arrows only change the pending note, clamped to 0 to 11; the
								// shown root changes when the popup closes.
								if (rootEditingNote < 11){
									rootEditingNote++;
								}
							} else if (rootSelectionDownRect.contains(x, y) == true){
								if (rootEditingNote > 0){
									rootEditingNote--;
								}
							} else {
								// The pending note is applied only when Harmony is in manual mode,
								// so closing in automatic mode keeps -1.
								isRootNoteEditing = false;
								if (harmony.GetRootNote() != -1){
									harmony.SetRootNote(rootEditingNote);
								}
							}
						} else {
							// Tapping outside the popup closes it the same way as an empty spot
							// inside it.
							isRootNoteEditing = false;
							if (harmony.GetRootNote() != -1){
								harmony.SetRootNote(rootEditingNote);
							}
						}
					} else {
						// Main panel: a key tap and a panel tap are tested independently, though
						// the panels sit outside the keyboard area built by Keyboard.
						int note = keyboard.NoteFind(x, y);

						if (note != 0){
							// A tapped key is toggled off only with hold; without hold the
							// selection was just cleared, so the key is always added.
							if (keyboard.IsSelected(note) == true && isHold == true){
								keyboard.RemoveSelection(note);
							} else {
								keyboard.AddSelection(note); 
							}
						}

						if (volumeAreaRect.contains(x, y) == true){
							int volume = 0;

							for (int m = 0; m < volumeRectNum; m++){
								int rectM = volumeRectNum - m - 1;

								if (y < volumeRects[rectM].bottom){
									volume = m + 1;
								}
							}
							synthe.SetVolume(volume);
						} else if (soundTypeAreaRect.contains(x, y) == true){
							// Splits the panel into equal rows: with a height of 190 and a touch
							// 130 pixels below the top, 130 * 3 / 190 = 2. Rect.contains excludes
							// the bottom edge, so the index stays within 0 to 2.
							int type = (y - soundTypeAreaRect.top) * soundTypeNum / soundTypeAreaRect.height();

							synthe.SetSoundType(type);
						} else if (holdAreaRect.contains(x, y) == true){
							// Each tap inside the hold panel flips hold; the next event's
							// ClearSelection then depends on the new value.
							isHold = !isHold;
						} else if (transposeAreaRect.contains(x, y) == true){
							// Row order here (C, B flat, F, E flat) must match the labels and
							// GetTransposeInt order used when drawing the circles.
							int transpose = (y - transposeAreaRect.top) * transposeTypeNum / transposeAreaRect.height();

							switch (transpose){
							case 0:
								harmony.SetTranspose(Harmony.TransposeType.C);
								break;
							case 1:
								harmony.SetTranspose(Harmony.TransposeType.Bb);
								break;
							case 2:
								harmony.SetTranspose(Harmony.TransposeType.F);
								break;
							case 3:
								harmony.SetTranspose(Harmony.TransposeType.Eb);
								break;
							}
						} else if (tuningAreaRect.contains(x, y) == true){
							// Each arrow tap moves the A reference by 0.1 Hz; taps elsewhere in
							// the tuning panel do nothing.
							if (tuningDownRect.contains(x, y) == true){
								harmony.SetTuning(harmony.GetTuning() - 0.1f);
							} else if (tuningUpRect.contains(x, y) == true){
								harmony.SetTuning(harmony.GetTuning() + 0.1f);
							}
						} else if (rootAreaRect.contains(x, y) == true){
							// Opens the root popup with the pending note copied from the current
							// root, which is -1 in automatic mode.
							isRootNoteEditing = true;
							rootEditingNote = harmony.GetRootNote();
						} else if (temperamentAreaRect.contains(x, y) == true){
							int selectedNote;

							// Upper row holds the black keys, lower row the white keys
							if (y < temperamentAreaRect.centerY()){
								// Labels are drawn starting at temperamentNoteXPos, so each note's
								// zone runs from its own label's x to the next label's x in the
								// same row, and each row's first zone from the panel's left edge.
								// Notes 1, 3, 6, 8 and 10 form the upper row, matching
								// temperamentNoteYPos.
								if (x < temperamentNoteXPos[3]){
									selectedNote = 1;
								} else if (x < temperamentNoteXPos[6]){
									selectedNote = 3;
								} else if (x < temperamentNoteXPos[8]){
									selectedNote = 6;
								} else if (x < temperamentNoteXPos[10]){
									selectedNote = 8;
								} else {
									selectedNote = 10;
								}
							} else {
								if (x < temperamentNoteXPos[2]){
									selectedNote = 0;
								} else if (x < temperamentNoteXPos[4]){
									selectedNote = 2;
								} else if (x < temperamentNoteXPos[5]){
									selectedNote = 4;
								} else if (x < temperamentNoteXPos[7]){
									selectedNote = 5;
								} else if (x < temperamentNoteXPos[9]){
									selectedNote = 7;
								} else if (x < temperamentNoteXPos[11]){
									selectedNote = 9;
								} else {
									selectedNote = 11;
								}
							}
							// Opens the cent popup for the chosen semitone; later taps change only
							// that note until OK is pressed.
							isTemperamentNoteEditing = true;
							temperamentEditingNote = selectedNote;
						} else if (temperamentSelectionAreaRect.contains(x, y) == true){
							// Same equal-row split as the sound types, over six temperament rows.
							int index = (y - temperamentSelectionAreaRect.top) * temperamentTypeNum / temperamentSelectionAreaRect.height();
							harmony.SetTemperamentType(index);
						} else if (octaveLeftAreaRect.contains(x, y) == true){
							// Octave buttons sit in the strip below the keyboard and only change
							// Harmony; the keys themselves are not rebuilt here.
							harmony.DecrementOctave();
						} else if (octaveRightAreaRect.contains(x, y) == true){
							harmony.IncrementOctave();
						}
					}
					break;
				}
			}

			// Runs after every event, popups included, so tuning, transpose and temperament
			// changes reach notes that are already sounding.
			int [] selectedNotes = keyboard.SelectedNotes();

			// Harmony both records the notes and returns the chord that the drawing thread shows
			// next.
			currentChord = harmony.SetNotes(selectedNotes);

			// One frequency per selected note, in the same order; an empty selection sends an
			// empty array.
			float [] selectedFreqs = new float[selectedNotes.length];
			for (n=0; n<selectedNotes.length; n++){
				selectedFreqs[n] = harmony.GetFrequency(selectedNotes[n]);
			}
			synthe.SetNotes(selectedFreqs);

		} catch (Exception e) {
			// Errors are reported as non-fatal, and a failure to report is only printed, so a bad
			// touch never reaches the framework.
			try {
				EasyTracker.getTracker().sendException("onTouchEvent", e, false);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		return true;
	}

	/**
	 * Needs to run before the drawing thread exists: it records the music volume, loads custom
	 * tunings, restores the saved volume (4 if none was saved) and starts the synthesizer.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		try{
			AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			// Saved so surfaceDestroyed can restore the system volume that the synthesizer's own
			// volume setting may have changed.
			originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

			harmony.LoadCustoms(getContext());
			SharedPreferences datafile = PreferenceManager.getDefaultSharedPreferences(getContext());
			synthe.SetVolume(datafile.getInt("Volume", 4));
			synthe.Start();

			// Attached must be true before the thread starts, or its loop would exit on the first
			// check.
			Attached = true;
			drawingThread = new Thread(this);
			drawingThread.start();

		} catch (Exception e) {
			try {
				EasyTracker.getTracker().sendException("surfaceCreated", e, true);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	}

	/**
	 * Recomputes every Rect, font size and label position from the new size; nothing is scaled at
	 * draw time. At 1280 wide, viewRate is 1 and margin 10, and the top panels run left to right:
	 * volume 10 to 84, sound type 94 to 289, transpose 299 to 503, tuning 513 to 815, root and
	 * chord 825 to 1070, temperament types 1080 to 1270.
	 */
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {

		try {
			viewWidth = width;
			// Reserves a 50-dip strip at the bottom for the octave buttons; the panels and
			// keyboard share the height above it.
			int viewHeight = height - ConvertToPix(50);

			float viewRate = (float)viewWidth / FixedWidth;

			// The keyboard computes its own key Rects from this size; NoteFind and GetNoteRect
			// depend on this call.
			keyboard.SetRect(viewWidth, viewHeight, 0.5f);

			int margin = (int)(10 * viewRate);
			int rightEdge = viewWidth - margin;
			int topEdge = (int)(10 * viewRate);
			// Panels end a margin above half of viewHeight.
			int bottomEdge = (int)(viewHeight * 0.5 - margin);

			volumeAreaRect = new Rect();
			volumeAreaRect.set(margin, topEdge, (int)(margin + 74f * viewRate), bottomEdge);

			volumeRects = new Rect[volumeRectNum]; 
			int volumeRectLeft = volumeAreaRect.left + volumeAreaRect.width() / 4;
			int volumeRectRight = volumeAreaRect.right - volumeAreaRect.width() / 4;
			// The 15-pixel offset is not scaled, unlike the bar sizes: eight bars of 15 with gaps
			// of 10 span 190 units at viewRate 1.
			int volumeRectTop = volumeAreaRect.top + 15;
			int volumeRectHeight = (int)(15f * viewRate);
			int volumeRectMargin = (int)(10f * viewRate);

			for (int n = 0; n < volumeRectNum; n++) {
				volumeRects[n] = new Rect();
				int top = volumeRectTop + (volumeRectHeight + volumeRectMargin) * n;
				volumeRects[n].set(volumeRectLeft, top, volumeRectRight, top + volumeRectHeight);
			}

			volumeIconRect = new Rect();
			// Speaker icon box, 50 units tall, a margin above the bottom of the volume panel.
			volumeIconRect.set(volumeRectLeft, (int)(bottomEdge - margin - 50f * viewRate), volumeRectRight, bottomEdge - margin);

			soundTypeFontSize = (int)(28f * viewRate);

			soundTypeAreaRect = new Rect();
			soundTypeAreaRect.set(volumeAreaRect.right + margin, topEdge, (int)(volumeAreaRect.right + margin + 195 * viewRate), (int)(topEdge + 190 * viewRate));

			soundSelectedCircleRect = new Rect[soundTypeNum];
			int circleHeight = (int)(22f * viewRate);

			for (int n = 0; n < soundTypeNum; n++) { 
				soundSelectedCircleRect[n] = new Rect();

				// Centers each circle in its third: with top 10 and height 190, centers fall near
				// 41, 105 and 168.
				int centerY = (int)(soundTypeAreaRect.top + soundTypeAreaRect.height() * (n + 0.5) / soundTypeNum);

				soundSelectedCircleRect[n].set((int)(soundTypeAreaRect.left + 20f * viewRate), centerY - circleHeight / 2, 
						(int)(soundTypeAreaRect.left + 20f * viewRate + circleHeight), centerY + circleHeight / 2);
			} 

			holdAreaRect = new Rect();
			// The hold panel fills the space under the sound type panel, so its height depends on
			// the screen height.
			holdAreaRect.set(soundTypeAreaRect.left, soundTypeAreaRect.bottom + margin, soundTypeAreaRect.right, bottomEdge);

			holdCircleRect = new Rect();
			// Shares the sound circles' x range so the hold circle and label line up with them.
			holdCircleRect.set(soundSelectedCircleRect[0].left, holdAreaRect.centerY() - circleHeight / 2, 
					soundSelectedCircleRect[0].right, holdAreaRect.centerY() + circleHeight / 2);

			transposeTypeFontSize = (int)(28f * viewRate);

			transposeAreaRect = new Rect();
			transposeAreaRect.set(soundTypeAreaRect.right + margin, topEdge, (int)(soundTypeAreaRect.right + margin + 204 * viewRate), (int)(topEdge + 150 * viewRate));

			transposeSelectedCircleRect = new Rect[transposeTypeNum]; 
			int transposeCircleLeft = (int)(transposeAreaRect.left + 107 * viewRate);
			int transposeCircleRight = transposeCircleLeft + circleHeight;

			for (int n = 0; n < transposeTypeNum; n++) { 
				// Same row split as the touch mapping in onTouchEvent, so each circle sits in the
				// row that selects it.
				int centerY = (int)(transposeAreaRect.height() * (n + 0.5f) / transposeTypeNum + transposeAreaRect.top);

				transposeSelectedCircleRect[n] = new Rect();
				transposeSelectedCircleRect[n].set(transposeCircleLeft, centerY - circleHeight / 2, transposeCircleRight, centerY + circleHeight / 2);
			}

			tuningFontSize = (int)(36f * viewRate);

			tuningAreaRect = new Rect();
			tuningAreaRect.set(transposeAreaRect.right + margin, topEdge, (int)(transposeAreaRect.right + margin + 302 * viewRate), transposeAreaRect.bottom);
			// At viewRate 1 this is 42.25 + 36, giving a baseline at y = 78.
			tuningYPos = (int)(42.25f * viewRate + tuningFontSize);

			tuningDownRect = new Rect();
			// Down arrow on the left, up arrow on the right, both in the same band of the tuning
			// panel.
			tuningDownRect.set((int)(tuningAreaRect.left + 59 * viewRate), (int)(tuningAreaRect.top + 96 * viewRate), (int)(tuningAreaRect.left + 145 * viewRate), (int)(tuningAreaRect.top + 139 * viewRate));

			tuningUpRect = new Rect();
			tuningUpRect.set((int)(tuningAreaRect.left + 162 * viewRate), tuningDownRect.top, (int)(tuningAreaRect.left + 248 * viewRate), tuningDownRect.bottom);

			rootFontSie = (int)(36f * viewRate);
			rootAreaRect = new Rect();
			rootAreaRect.set(tuningAreaRect.right + margin, topEdge, (int)(tuningAreaRect.right + margin + 245 * viewRate), (int)(topEdge + 72 * viewRate));
			rootStringXPos = rootAreaRect.left + rootAreaRect.width() / 8;
			chordAreaRect = new Rect();
			// The chord panel fills the space under the root panel down to the tuning panel's
			// bottom.
			chordAreaRect.set(rootAreaRect.left, rootAreaRect.bottom + margin, rootAreaRect.right, tuningAreaRect.bottom);

			temperamentAreaRect = new Rect();
			// The per-note temperament panel spans from the transpose panel's left edge to the
			// root panel's right edge, under them.
			temperamentAreaRect.set(transposeAreaRect.left, transposeAreaRect.bottom + margin, rootAreaRect.right, bottomEdge);

			temperamentNoteXPos = new int[temperamentNoteNum]; 
			temperamentNoteYPos = new int[temperamentNoteNum]; 
			temperamentFontSize = (int)(32 * viewRate);
			// At viewRate 1 the font is 32, so the rows have baselines at 186 + 21 = 207 and 246 +
			// 21 = 267.
			int temperamentUpperYPos = (int)(186 * viewRate) + temperamentFontSize * 2 / 3;
			int temperamentLowerYPos = (int)(246 * viewRate) + temperamentFontSize * 2 / 3;

			// Fixed design x positions; at viewRate 1 they span 323 to 979, inside the temperament
			// panel's 299 to 1070.
			temperamentNoteXPos[0] = (int)(323 * viewRate);  
			temperamentNoteXPos[1] = (int)(363 * viewRate);
			temperamentNoteXPos[2] = (int)(412 * viewRate); 
			temperamentNoteXPos[3] = (int)(477 * viewRate);
			temperamentNoteXPos[4] = (int)(523 * viewRate);
			temperamentNoteXPos[5] = (int)(624 * viewRate);
			temperamentNoteXPos[6] = (int)(684 * viewRate);
			temperamentNoteXPos[7] = (int)(743 * viewRate);
			temperamentNoteXPos[8] = (int)(807 * viewRate);
			temperamentNoteXPos[9] = (int)(861 * viewRate);
			temperamentNoteXPos[10] = (int)(920 * viewRate);
			temperamentNoteXPos[11] = (int)(979 * viewRate);

			temperamentNoteYPos[0] = temperamentLowerYPos;
			temperamentNoteYPos[1] = temperamentUpperYPos;
			temperamentNoteYPos[2] = temperamentLowerYPos;
			temperamentNoteYPos[3] = temperamentUpperYPos;
			temperamentNoteYPos[4] = temperamentLowerYPos;
			temperamentNoteYPos[5] = temperamentLowerYPos;
			temperamentNoteYPos[6] = temperamentUpperYPos;
			temperamentNoteYPos[7] = temperamentLowerYPos;
			temperamentNoteYPos[8] = temperamentUpperYPos;
			temperamentNoteYPos[9] = temperamentLowerYPos;
			temperamentNoteYPos[10] = temperamentUpperYPos;
			temperamentNoteYPos[11] = temperamentLowerYPos;

			octaveLeftAreaRect = new Rect();
			// Octave buttons are 100 units wide at the two ends of the bottom strip.
			octaveLeftAreaRect.set(margin, viewHeight + margin, (int)(margin + 100 * viewRate), height - margin);
			octaveLeftArrowRect = new Rect();
			// The arrow occupies the middle half of its button in each direction.
			octaveLeftArrowRect.set(octaveLeftAreaRect.centerX() - octaveLeftAreaRect.width() / 4, octaveLeftAreaRect.centerY() - octaveLeftAreaRect.height() / 4,
					octaveLeftAreaRect.centerX() + octaveLeftAreaRect.width() / 4, octaveLeftAreaRect.centerY() + octaveLeftAreaRect.height() / 4);

			octaveRightAreaRect = new Rect();
			octaveRightAreaRect.set((int)(viewWidth - margin - 100 * viewRate), octaveLeftAreaRect.top, viewWidth - margin, octaveLeftAreaRect.bottom);
			octaveRightArrowRect = new Rect();
			octaveRightArrowRect.set(octaveRightAreaRect.centerX() - octaveRightAreaRect.width() / 4, octaveRightAreaRect.centerY() - octaveRightAreaRect.height() / 4,
					octaveRightAreaRect.centerX() + octaveRightAreaRect.width() / 4, octaveRightAreaRect.centerY() + octaveRightAreaRect.height() / 4);

			temperamentSelectionAreaRect = new Rect();
			// Takes all the remaining width up to the right margin.
			temperamentSelectionAreaRect.set(rootAreaRect.right + margin, topEdge, rightEdge, bottomEdge);

			temperamentSelectedCircleRect = new Rect[temperamentTypeNum]; 

			temperamentTypeFontSize = (int)(28 * viewRate);

			int temperamentCircleLeft = temperamentSelectionAreaRect.left + margin;
			int temperamentCircleRight = temperamentCircleLeft + circleHeight;
			// Labels start one margin right of the circles.
			temperamentStringXPos = temperamentCircleRight + margin;

			for (int n = 0; n < temperamentTypeNum; n++) { 
				// Each center is placed three quarters of the way through each sixth of the panel
				// height, counted from y = 0.
				int centerY = (int)(temperamentSelectionAreaRect.height() * (n + 0.75) / temperamentTypeNum);

				temperamentSelectedCircleRect[n] = new Rect();
				temperamentSelectedCircleRect[n].set(temperamentCircleLeft, centerY - circleHeight / 2, temperamentCircleRight, centerY + circleHeight / 2);
			}

			centAreaRect = new Rect();
			// The popup Rects below are at fixed design positions, not derived from the panels, so
			// they keep their place over the temperament area whatever else moves.
			centAreaRect.set((int)(546 * viewRate), (int)(269 * viewRate), (int)(899 * viewRate), (int)(432 * viewRate));

			centUpRect = new Rect();
			centDownRect = new Rect();

			centUpRect.set((int)(616 * viewRate), (int)(276 * viewRate), (int)(702 * viewRate), (int)(319 * viewRate));
			centDownRect.set(centUpRect.left, (int)(382 * viewRate), centUpRect.right, (int)(425 * viewRate));

			resetRect = new Rect();
			okRect = new Rect();

			resetRect.set((int)(764 * viewRate), (int)(283 * viewRate), (int)(882 * viewRate), (int)(340 * viewRate));
			okRect.set(resetRect.left, (int)(357 * viewRate), resetRect.right, (int)(414 * viewRate));

			centFontSize = (int)(36 * viewRate);

			rootSelectionAreaRect = new Rect();
			// The root popup box holds the automatic and manual circles at the top and the up and
			// down arrows below them.
			rootSelectionAreaRect.set((int)(928 * viewRate), (int)(177 * viewRate), (int)(1142 * viewRate), (int)(423 * viewRate));

			rootSelectionAutoCircleRect = new Rect();
			rootSelectionAutoCircleRect.set((int)(943 * viewRate), (int)(193 * viewRate), (int)(943 * viewRate) + circleHeight, (int)(193 * viewRate) + circleHeight);

			rootSelectionManualCircleRect = new Rect();
			rootSelectionManualCircleRect.set(rootSelectionAutoCircleRect.left, (int)(237 * viewRate), rootSelectionAutoCircleRect.right, (int)(237 * viewRate) + circleHeight);

			rootSelectionUpRect = new Rect();
			rootSelectionUpRect.set((int)(1001 * viewRate), (int)(289 * viewRate), (int)(1070 * viewRate), (int)(324 * viewRate));
			rootSelectionDownRect = new Rect();
			rootSelectionDownRect.set(rootSelectionUpRect.left, (int)(373 * viewRate), rootSelectionUpRect.right, (int)(408 * viewRate));

			rootSelectionFontSize = (int)(42 * viewRate);

		} catch (Exception e) {
			try {
				EasyTracker.getTracker().sendException("surfaceChanged", e, true);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	}

	/**
	 * Saves custom tunings and the volume, shuts down audio, restores the system volume and then
	 * blocks until the drawing thread ends, so no frame is drawn after this returns.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			harmony.SaveCustoms(getContext());

			SharedPreferences datafile = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor e = datafile.edit();
			// The key must match the one read in surfaceCreated.
			e.putInt("Volume", synthe.GetVolume());
			e.commit();

			synthe.Stop();
			synthe.Release();

			// Clearing this ends the drawing loop at its next check; it has to happen before the
			// wait below, which would otherwise not end.
			Attached = false;

			AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			// Flags value 0 asks for no volume panel or sound while restoring the stored level.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

			// Wait until the drawing thread has left its loop
			while(drawingThread.isAlive());

		} catch (Exception e) {
			try {
				EasyTracker.getTracker().sendException("surfaceDestroyed", e, true);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	}

	/**
	 * Drawing thread body: it builds paints and decodes bitmaps once, then loops while Attached,
	 * drawing background, keys, panels and chord into a locked canvas. A failure inside one frame
	 * is reported and the loop continues; a failure outside it is reported as fatal and ends the
	 * thread.
	 */
	public void run() {

		try {
			Paint backgroundPaint = new Paint();

			int[] gradientColor = new int[3];
			float[] gradientPositions = new float[3];

			// Dark at both ends with a lighter band, using the same positions each time the
			// gradient is rebuilt.
			gradientColor[0] = Color.rgb(50, 51, 51);
			gradientColor[1] = Color.rgb(118, 119, 119);
			gradientColor[2] = gradientColor[0];
			gradientPositions[0] = 0;
			gradientPositions[1] = 0.3f;
			gradientPositions[2] = 1.0f;

			// The width the background gradient was last built for. The thread can start before
			// surfaceChanged has set viewWidth, so the gradient is built in the loop.
			int gradientWidth = -1;

			rectPaint = new Paint();
			textPaint = new Paint();
			// Separate paint for the chord name because DrawChord changes its text size many times
			// per call.
			Paint chordPaint = new Paint();
			rectPaint.setAntiAlias(true);
			textPaint.setAntiAlias(true);
			chordPaint.setAntiAlias(true);
			chordPaint.setColor(Color.rgb(191, 26, 32));

			Resources rsc = getResources();
			// Decoded once and scaled into each key's or icon's Rect every frame.
			whiteKeyImage = BitmapFactory.decodeResource(rsc, R.drawable.piano_white);
			blackKeyImage = BitmapFactory.decodeResource(rsc, R.drawable.piano_black);
			volumeImage = BitmapFactory.decodeResource(rsc, R.drawable.speeker);

			while (Attached) {
				if (gradientWidth != viewWidth) {
					gradientWidth = viewWidth;
					// A horizontal dark, light, dark gradient with the light stop at 30% of viewWidth.
					LinearGradient backgroundGradient = new LinearGradient(0, 0, gradientWidth, 0
							, gradientColor
							, gradientPositions
							, Shader.TileMode.REPEAT);

					backgroundPaint.setShader(backgroundGradient);
				}

				// lockCanvas can return null while the surface is not ready; then nothing is drawn
				// and the loop tries again.
				Canvas canvas = Holder.lockCanvas();

				long start = System.currentTimeMillis();

				if(canvas != null) {
					try{
						canvas.drawPaint(backgroundPaint);

						DrawPiano(canvas);

						DrawButtons(canvas);

						if (currentChord != null){
							// Chord text is 80% of the chord panel's height, starting 10% in from
							// its left, with its baseline 75% of the way down.
							DrawChord(canvas, currentChord, chordPaint, (int)(chordAreaRect.height() * 0.8f), chordAreaRect.left + chordAreaRect.width() * 0.1f, chordAreaRect.top + chordAreaRect.height() * 0.75f);
						}
					} catch (Exception e) {
						try {
							EasyTracker.getTracker().sendException("DrawingThread", e, false);
						} catch (Exception ex) {
							System.out.println(ex.getMessage());
						}
					} finally{
						// Posting in finally releases the canvas even when drawing threw, so the
						// next lockCanvas can succeed.
						Holder.unlockCanvasAndPost(canvas);  
					}

					// Limit drawing to one frame per 30 ms
					try {
						// A frame that took 12 ms is followed by 18 ms of sleep; a frame of 30 ms
						// or more gets none.
						long end = System.currentTimeMillis();
						long duration = end - start;
						if (duration < 30){
							Thread.sleep(30 - duration);
						}
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}
		} catch(Exception e){
			// Reported as fatal because leaving the outer try also ends the drawing thread.
			try {
				EasyTracker.getTracker().sendException("DrawingThread_Fatal", e, true);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	}

	/**
	 * Draws every panel from the Rects built in surfaceChanged and the current synthesizer and
	 * Harmony state, then the open popup, if any, last so it covers the panels. It draws nothing
	 * if the resources are null.
	 */
	private void DrawButtons(Canvas canvas) {
		int n;
		float viewRate = (float)viewWidth / FixedWidth;
		Resources res = getResources();
		if (res != null){
			rectPaint.setStyle(Paint.Style.FILL);

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(volumeAreaRect, rectPaint);
			// Bars with an index of at least 8 - volume are lit: volume 3 lights bars 5 to 7, and
			// volume 8 lights all of them, including the two red ones at the top.
			int volumeStart = volumeRectNum - synthe.GetVolume();
			for (n = 0; n < volumeRectNum; n++){
				// The top two bars use red shades, the rest blue.
				if (n < 2){
					if (n >= volumeStart){
						rectPaint.setColor(GetRedIndicatorSelected());
					} else {
						rectPaint.setColor(GetRedIndicatorNotSelected());
					} 
				} else {
					if (n >= volumeStart){
						rectPaint.setColor(GetBlueIndicatorSelected());
					} else {
						rectPaint.setColor(GetBlueIndicatorNotSelected());
					}
				}
				canvas.drawRect(volumeRects[n], rectPaint);
			}
			// The whole bitmap is the source, scaled into the icon box.
			Rect volumeOriginalRect = new Rect();
			volumeOriginalRect.set(0, 0, volumeImage.getWidth(), volumeImage.getHeight());
			canvas.drawBitmap(volumeImage, volumeOriginalRect, volumeIconRect, null);

			rectPaint.setColor(GetRectBackgroundFillColor());
			textPaint.setColor(GetFontColor());

			textPaint.setTextSize(soundTypeFontSize);

			// Shared x for the sound type and hold labels so they line up.
			int textXPos = soundSelectedCircleRect[0].right + (int)(20f * viewRate);
			canvas.drawRect(soundTypeAreaRect, rectPaint);
			for (n = 0; n < soundTypeNum; n++){
				if (n == synthe.GetSoundType()){
					rectPaint.setColor(GetBlueIndicatorSelected());
				} else {
					rectPaint.setColor(GetCircleNotSelectedFillColor());
				}
				canvas.drawCircle(soundSelectedCircleRect[n].centerX(), soundSelectedCircleRect[n].centerY(), soundSelectedCircleRect[n].width() / 2, rectPaint);

				// Label is the tone string followed by the row number, so row 0 reads as that
				// string plus "1".
				String toneString = res.getString(R.string.tone);

				if (toneString == null){
					toneString = "Tone";
				}

				String soundTypeString = toneString + String.format("%d", n + 1);
				canvas.drawText(soundTypeString, textXPos, soundSelectedCircleRect[n].centerY() + soundTypeFontSize / 3, textPaint);
			}

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(holdAreaRect, rectPaint);
			if (isHold){
				rectPaint.setColor(GetBlueIndicatorSelected());
			} else {
				rectPaint.setColor(GetCircleNotSelectedFillColor());
			}
			canvas.drawCircle(holdCircleRect.centerX(), holdCircleRect.centerY(), holdCircleRect.width() / 2, rectPaint);
			canvas.drawText(res.getString(R.string.hold), textXPos, holdCircleRect.centerY() + soundTypeFontSize / 3, textPaint);

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(transposeAreaRect, rectPaint);

			textPaint.setTextSize(transposeTypeFontSize);

			// Width is measured at full size; only the text size changes if it would overlap.
			int textWidth = (int)textPaint.measureText(res.getString(R.string.transpose));

			// Shrink the label if it would overlap the selection circles
			if (transposeSelectedCircleRect[0].left < transposeAreaRect.left + textWidth + (int)(10 * viewRate)){
				textPaint.setTextSize(transposeTypeFontSize * 2 / 3);
			}

			// The baseline uses the full font size even when the label was shrunk.
			canvas.drawText(res.getString(R.string.transpose), transposeAreaRect.left + (int)(10 * viewRate), transposeAreaRect.top + (int)(10 * viewRate) + transposeTypeFontSize, textPaint);

			for (n = 0; n < transposeTypeNum; n++){
				// The lit circle is the one whose index equals GetTransposeInt, so labels must
				// stay in the touch mapping's order.
				if (n == harmony.GetTransposeInt()){
					rectPaint.setColor(GetBlueIndicatorSelected());
				} else {
					rectPaint.setColor(GetCircleNotSelectedFillColor());
				}
				canvas.drawCircle(transposeSelectedCircleRect[n].centerX(), transposeSelectedCircleRect[n].centerY(), transposeSelectedCircleRect[n].width() / 2, rectPaint);

				String transposeString = "C";

				switch (n){
				case 0:
					transposeString = "C";
					break;
				case 1:
					transposeString = "B\u266D";
					break;
				case 2:
					transposeString = "F";
					break;
				case 3:
					transposeString = "E\u266D";
					break;
				}

				canvas.drawText(transposeString, transposeSelectedCircleRect[n].right + (10f * viewRate), transposeSelectedCircleRect[n].centerY() + transposeTypeFontSize / 3, textPaint);
			}

			rectPaint.setColor(GetRectBackgroundFillColor());
			textPaint.setTextSize(tuningFontSize);
			canvas.drawRect(tuningAreaRect, rectPaint);
			// One decimal place, for example 440.0 becomes "A = 440.0 Hz", centered across the
			// tuning panel.
			String tuningString = String.format("A = %3.1f Hz", harmony.GetTuning());

			float tuningStringWidth = textPaint.measureText(tuningString);

			canvas.drawText(tuningString, tuningAreaRect.centerX() - tuningStringWidth / 2.0f, tuningYPos, textPaint);

			Path triPath = new Path();

			// GetArrowColor(false) returns the bright color; the down triangle has its point at
			// the bottom, the up triangle at the top.
			rectPaint.setColor(GetArrowColor(false));
			triPath.moveTo(tuningDownRect.left, tuningDownRect.top);  
			triPath.lineTo(tuningDownRect.right, tuningDownRect.top); 
			triPath.lineTo(tuningDownRect.centerX(), tuningDownRect.bottom); 
			canvas.drawPath(triPath, rectPaint);

			triPath.reset(); 
			triPath.moveTo(tuningUpRect.centerX(), tuningUpRect.top);  
			triPath.lineTo(tuningUpRect.right, tuningUpRect.bottom); 
			triPath.lineTo(tuningUpRect.left, tuningUpRect.bottom); 
			canvas.drawPath(triPath, rectPaint);

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(rootAreaRect, rectPaint);
			String rootText = res.getString(R.string.root) + ":";
			// A root of -1 shows the localized automatic label.
			String noteString = getNoteString(res, harmony.GetRootNote());

			textPaint.setTextSize(rootFontSie);
			canvas.drawText(rootText + noteString, rootStringXPos, rootAreaRect.centerY() + rootFontSie/3, textPaint);

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(chordAreaRect, rectPaint);

			rectPaint.setColor(GetRectBackgroundFillColor());
			textPaint.setTextSize(temperamentTypeFontSize);
			canvas.drawRect(temperamentSelectionAreaRect, rectPaint);
			// The lit circle is the index from GetTemperamentType; rows 3 to 5 reuse one custom
			// label with a number appended.
			for (n = 0; n < temperamentTypeNum; n++){
				if (n == harmony.GetTemperamentType()){
					rectPaint.setColor(GetBlueIndicatorSelected());
				} else {
					rectPaint.setColor(GetCircleNotSelectedFillColor());
				}

				canvas.drawCircle(temperamentSelectedCircleRect[n].centerX(), temperamentSelectedCircleRect[n].centerY(), temperamentSelectedCircleRect[n].width() / 2, rectPaint);

				String temperamentTitle = ""; 

				switch (n){
				case 0:
					temperamentTitle = res.getString(R.string.equal);
					break;
				case 1:
					temperamentTitle = res.getString(R.string.just_intonation);
					break;
				case 2:
					temperamentTitle = res.getString(R.string.meantone);
					break;
				case 3:
					temperamentTitle = res.getString(R.string.custom) + "1";
					break;
				case 4:
					temperamentTitle = res.getString(R.string.custom) + "2";
					break;
				case 5:
					temperamentTitle = res.getString(R.string.custom) + "3";
					break;
				}
				canvas.drawText(temperamentTitle, temperamentStringXPos, temperamentSelectedCircleRect[n].centerY() + temperamentFontSize / 3, textPaint);
			}

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(temperamentAreaRect, rectPaint);
			textPaint.setTextSize(temperamentFontSize);
			// One cent value per semitone, at the positions computed in surfaceChanged.
			for (n = 0; n < temperamentNoteNum; n++){
				float cent = harmony.GetNoteTuning(n);

				String centString;

				// Negative values keep their own minus sign; zero and positive values get "+", so
				// 0 shows as "+0.0".
				if (cent < 0){
					centString = String.format("%2.1f", cent);
				} else {
					centString = String.format("+%2.1f", cent);
				}

				canvas.drawText(centString, temperamentNoteXPos[n], temperamentNoteYPos[n], textPaint);
			}

			rectPaint.setColor(GetRectBackgroundFillColor());
			canvas.drawRect(octaveLeftAreaRect, rectPaint);
			canvas.drawRect(octaveRightAreaRect, rectPaint);

			// The left triangle points left and the right one right, each inside the middle half
			// of its button.
			rectPaint.setColor(GetCircleNotSelectedFillColor());
			Path leftArrowPath = new Path();
			leftArrowPath.moveTo(octaveLeftArrowRect.left, octaveLeftArrowRect.centerY());  
			leftArrowPath.lineTo(octaveLeftArrowRect.right, octaveLeftArrowRect.top); 
			leftArrowPath.lineTo(octaveLeftArrowRect.right, octaveLeftArrowRect.bottom); 
			canvas.drawPath(leftArrowPath, rectPaint);

			Path arrowPath = new Path();
			arrowPath.moveTo(octaveRightArrowRect.left, octaveRightArrowRect.top);  
			arrowPath.lineTo(octaveRightArrowRect.left, octaveRightArrowRect.bottom); 
			arrowPath.lineTo(octaveRightArrowRect.right, octaveRightArrowRect.centerY()); 
			canvas.drawPath(arrowPath, rectPaint);

			// The popup dims the whole frame with a translucent dark fill (alpha 76 of 255) before
			// drawing its box; the cent popup is checked first, matching the touch handler.
			if (isTemperamentNoteEditing == true){
				canvas.drawColor(Color.argb(76, 50, 51, 51));
				rectPaint.setColor(GetRectBackgroundFillColor());
				canvas.drawRect(centAreaRect, rectPaint);

				rectPaint.setColor(GetArrowColor(false));
				arrowPath.reset();
				arrowPath.moveTo(centUpRect.centerX(), centUpRect.top);  
				arrowPath.lineTo(centUpRect.left, centUpRect.bottom); 
				arrowPath.lineTo(centUpRect.right, centUpRect.bottom); 
				canvas.drawPath(arrowPath, rectPaint);
				arrowPath.reset();
				arrowPath.moveTo(centDownRect.left, centDownRect.top);  
				arrowPath.lineTo(centDownRect.right, centDownRect.top); 
				arrowPath.lineTo(centDownRect.centerX(), centDownRect.bottom); 
				canvas.drawPath(arrowPath, rectPaint);

				// Shows the value being edited, which changes with each arrow tap.
				float cent = harmony.GetNoteTuning(temperamentEditingNote);

				String drawnString;

				if (cent < 0){
					drawnString = String.format("%2.1f", cent);
				} else {
					drawnString = String.format("+%2.1f", cent);
				}

				drawnString = drawnString + " " + res.getString(R.string.cent);

				textPaint.setTextSize(centFontSize);
				int labelWidth = (int)textPaint.measureText(drawnString);
				// Centered on the up arrow's x and vertically at the popup's middle, between the
				// two arrows.
				canvas.drawText(drawnString, centUpRect.centerX() - labelWidth / 2, centAreaRect.centerY() + centFontSize / 3, textPaint);

				// Reset and OK share one gray fill and are labeled with fixed English text.
				rectPaint.setColor(Color.rgb(170, 170, 170));
				canvas.drawRect(resetRect, rectPaint);
				canvas.drawRect(okRect, rectPaint);
				labelWidth = (int)textPaint.measureText("Reset");
				canvas.drawText("Reset", resetRect.centerX() - labelWidth / 2, resetRect.centerY() + centFontSize / 3, textPaint);
				labelWidth = (int)textPaint.measureText("OK");
				canvas.drawText("OK", okRect.centerX() - labelWidth / 2, okRect.centerY() + centFontSize / 3, textPaint);
			} else if (isRootNoteEditing == true){
				canvas.drawColor(Color.argb(76, 50, 51, 51));
				rectPaint.setColor(GetRectBackgroundFillColor());
				canvas.drawRect(rootSelectionAreaRect, rectPaint);
				textPaint.setTextSize(rootSelectionFontSize);
				canvas.drawText(res.getString(R.string.auto), rootSelectionAutoCircleRect.right + (10f * viewRate), rootSelectionAutoCircleRect.centerY() + rootSelectionFontSize / 3, textPaint);
				canvas.drawText(res.getString(R.string.manual), rootSelectionManualCircleRect.right + (10f * viewRate), rootSelectionManualCircleRect.centerY() + rootSelectionFontSize / 3, textPaint);

				// The manual circle is lit only for a root from 0 to 11; -1 lights the automatic
				// circle.
				if (harmony.GetRootNote() >= 0 && harmony.GetRootNote() < 12){
					rectPaint.setColor(GetCircleNotSelectedFillColor());
					canvas.drawCircle(rootSelectionAutoCircleRect.centerX(), rootSelectionAutoCircleRect.centerY(), rootSelectionAutoCircleRect.width() / 2, rectPaint);

					rectPaint.setColor(GetBlueIndicatorSelected());
					canvas.drawCircle(rootSelectionManualCircleRect.centerX(), rootSelectionManualCircleRect.centerY(), rootSelectionManualCircleRect.width() / 2, rectPaint);
				} else {
					rectPaint.setColor(GetBlueIndicatorSelected());
					canvas.drawCircle(rootSelectionAutoCircleRect.centerX(), rootSelectionAutoCircleRect.centerY(), rootSelectionAutoCircleRect.width() / 2, rectPaint);

					rectPaint.setColor(GetCircleNotSelectedFillColor());
					canvas.drawCircle(rootSelectionManualCircleRect.centerX(), rootSelectionManualCircleRect.centerY(), rootSelectionManualCircleRect.width() / 2, rectPaint);
				}

				rectPaint.setColor(GetArrowColor(false));
				arrowPath.reset();
				arrowPath.moveTo(rootSelectionUpRect.centerX(), rootSelectionUpRect.top);  
				arrowPath.lineTo(rootSelectionUpRect.left, rootSelectionUpRect.bottom); 
				arrowPath.lineTo(rootSelectionUpRect.right, rootSelectionUpRect.bottom); 
				canvas.drawPath(arrowPath, rectPaint);
				arrowPath.reset();
				arrowPath.moveTo(rootSelectionDownRect.left, rootSelectionDownRect.top);  
				arrowPath.lineTo(rootSelectionDownRect.right, rootSelectionDownRect.top); 
				arrowPath.lineTo(rootSelectionDownRect.centerX(), rootSelectionDownRect.bottom); 
				canvas.drawPath(arrowPath, rectPaint);

				// Shows the pending note, not Harmony's root, using the same names as
				// getNoteString; -1 shows the automatic label.
				switch (rootEditingNote){
				case 0:
					noteString = "C";
					break;
				case 1:
					noteString = "C\u266F/D\u266D";
					break;
				case 2:
					noteString = "D";
					break;
				case 3:
					noteString = "D\u266F/E\u266D";
					break;
				case 4:
					noteString = "E";
					break;
				case 5:
					noteString = "F";
					break;
				case 6:
					noteString = "F\u266F/G\u266D";
					break;
				case 7:
					noteString = "G";
					break;
				case 8:
					noteString = "G\u266F/A\u266D";
					break;
				case 9:
					noteString = "A";
					break;
				case 10:
					noteString = "A\u266F/B\u266D";
					break;
				case 11:
					noteString = "B";
					break;
				default:
					noteString = res.getString(R.string.auto);
					break;
				}

				int labelWidth = (int)textPaint.measureText(noteString);
				// Centered horizontally in the popup, halfway between the up and down arrows.
				canvas.drawText(noteString, rootSelectionAreaRect.centerX() - labelWidth / 2, (rootSelectionUpRect.bottom + rootSelectionDownRect.top) / 2 + rootSelectionFontSize / 3, textPaint);
			}
		}
	}

	/**
	 * Maps semitones 0 to 11, starting at C, to names, with both spellings for the black keys; any
	 * other value, including -1, gives the localized automatic label.
	 */
	private String getNoteString(Resources res, int note) {
		String noteString;
		switch (note){
		case 0:
			noteString = "C";
			break;
		case 1:
			noteString = "C\u266F/D\u266D";
			break;
		case 2:
			noteString = "D";
			break;
		case 3:
			noteString = "D\u266F/E\u266D";
			break;
		case 4:
			noteString = "E";
			break;
		case 5:
			noteString = "F";
			break;
		case 6:
			noteString = "F\u266F/G\u266D";
			break;
		case 7:
			noteString = "G";
			break;
		case 8:
			noteString = "G\u266F/A\u266D";
			break;
		case 9:
			noteString = "A";
			break;
		case 10:
			noteString = "A\u266F/B\u266D";
			break;
		case 11:
			noteString = "B";
			break;
		default:
			noteString = res.getString(R.string.auto);
			break;
		}
		return noteString;
	}

	/**
	 * Draws the keys in two passes so black keys overlap white ones, tinting selected keys orange
	 * and highlighted keys green at half alpha so the key image shows through; a key can carry
	 * both tints. Any exception ends piano drawing for that frame without being reported.
	 */
	private void DrawPiano(Canvas canvas) {
		try {
			Paint selectedPaint = new Paint();
			selectedPaint.setColor(Color.rgb(245, 182, 56));
			selectedPaint.setAlpha(128);
			Paint highlightPaint = new Paint();
			highlightPaint.setColor(Color.rgb(147, 195, 30));
			highlightPaint.setAlpha(128);

			int note;

			// White keys first so that the black keys are drawn on top
			for (note = keyboard.LowestNote(); note <= keyboard.HighestNote(); note++){
				boolean isWhite = keyboard.isWhite(note);
				Rect keyRect = keyboard.GetNoteRect(note);
				boolean isSelected = keyboard.IsSelected(note);
				boolean isHighlited = keyboard.IsHighlighted(note);

				if (isWhite == true){
					Rect originalRect = new Rect();
					originalRect.set(0, 0, whiteKeyImage.getWidth(), whiteKeyImage.getHeight());
					canvas.drawBitmap(whiteKeyImage, originalRect, keyRect, null);
					if (isSelected == true){
						canvas.drawRect(keyRect, selectedPaint);
					}
					if (isHighlited == true){
						canvas.drawRect(keyRect, highlightPaint);
					}
				}
			}

			// Second pass over the same note range, drawing only the black keys.
			for (note = keyboard.LowestNote(); note <= keyboard.HighestNote(); note++){
				boolean isWhite = keyboard.isWhite(note);
				Rect keyRect = keyboard.GetNoteRect(note);
				boolean isSelected = keyboard.IsSelected(note);
				boolean isHighlited = keyboard.IsHighlighted(note);

				if (isWhite == false){
					Rect originalRect = new Rect();
					originalRect.set(0, 0, blackKeyImage.getWidth(), blackKeyImage.getHeight());
					canvas.drawBitmap(blackKeyImage, originalRect, keyRect, null);
					if (isSelected == true){
						canvas.drawRect(keyRect, selectedPaint);
					}
					if (isHighlited == true){
						canvas.drawRect(keyRect, highlightPaint);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a chord symbol starting at xPos on baseline yPos and returns the x where drawing
	 * ended. The root letter is full size; a sharp sign and fifth changes (dim, aug, flat 5) are
	 * raised at smaller sizes, while minor and sus4 sit on the baseline at half size. Tensions at
	 * a third of the size go to two lines, upper at yPos - chordSize / 2 and lower at yPos, each
	 * one placed on whichever line currently ends further left.
	 */
	private int DrawChord(Canvas canvas, Chord foundChord, Paint paint, int chordSize, float xPos, float yPos) {
		int drawWidth = (int)xPos;

		Chord.RootNote root = foundChord.GetRoot();

		paint.setTextSize(chordSize);

		// With chordSize 100, the two tension lines sit 25 above and 25 below yPos - 25, and
		// entries are separated by 30.
		int tensionYPosOffset = chordSize / 4;
		int margin = chordSize * 3 / 10;

		// A None root draws nothing, and the method returns xPos truncated.
		if (root != Chord.RootNote.None){
			String rootText;
			boolean sharp = false;
			boolean NC = false;

			// Any root not listed, other than None, draws "N.C." alone.
			switch (root){
			default:
				rootText = "N.C.";
				NC = true;
				break;
			case C:
				rootText = "C";
				break;
			case D:
				rootText = "D";
				break;
			case E:
				rootText = "E";
				break;
			case F:
				rootText = "F";
				break;
			case G:
				rootText = "G";
				break;
			case A:
				rootText = "A";
				break;
			case B:
				rootText = "B";
				break;
			case CSharp:
				rootText = "C";
				break;
			case DSharp:
				rootText = "D";
				break;
			case FSharp:
				rootText = "F";
				break;
			case GSharp:
				rootText = "G";
				break;
			case ASharp:
				rootText = "A";
				break;
			}

			// Sharp roots reuse the natural letter above and add a raised sharp sign below.
			if ((root == Chord.RootNote.CSharp) ||
					(root == Chord.RootNote.DSharp) ||
					(root == Chord.RootNote.FSharp) ||
					(root == Chord.RootNote.GSharp) ||
					(root == Chord.RootNote.ASharp)){
				sharp = true;
			}

			// Both tension lines start one margin after the root letter.
			drawWidth = (int)(paint.measureText(rootText) + xPos);

			int tensionUpperPos = drawWidth + margin;
			int tensionLowerPos = drawWidth + margin;

			if (NC == false){
				canvas.drawText(rootText, xPos, yPos, paint);

				if (sharp == true){
					paint.setTextSize(chordSize * 2 / 3);
					canvas.drawText("\u266F", drawWidth, yPos - chordSize / 2, paint);
					drawWidth = (int)(drawWidth + paint.measureText("\u266F"));
					tensionUpperPos = drawWidth + margin;
				}

				// A changed fifth is raised like the sharp and pushes the upper line's start
				// right.
				if (foundChord.GetFifth() == Chord.Fifth.Diminished){
					paint.setTextSize(chordSize / 3);
					canvas.drawText("dim", drawWidth, yPos - chordSize / 2, paint);
					drawWidth = (int) (drawWidth + paint.measureText("dim"));
					tensionUpperPos = drawWidth + margin;
				} else if (foundChord.GetFifth() == Chord.Fifth.Augmented){
					paint.setTextSize(chordSize / 3);
					canvas.drawText("aug", drawWidth, yPos - chordSize / 2, paint);
					drawWidth = (int)(drawWidth + paint.measureText("aug"));
					tensionUpperPos = drawWidth + margin;
				} else if (foundChord.GetFifth() == Chord.Fifth.Flatted){
					paint.setTextSize(chordSize / 3);
					canvas.drawText("(\u266D5)", drawWidth, yPos - chordSize / 2, paint);
					drawWidth = (int)(drawWidth + paint.measureText("(\u266D5)"));
					tensionUpperPos = drawWidth + margin;
				} else {
					// Minor and sus4 extend the baseline and push only the lower line's start, so
					// following tensions tend to go to the upper line.
					if (foundChord.GetThird() != Chord.Third.None){
						if (foundChord.GetThird() == Chord.Third.Minor){
							paint.setTextSize(chordSize / 2);
							canvas.drawText("m", drawWidth, yPos, paint);
							drawWidth = (int)(drawWidth + paint.measureText("m"));
						}

						if (foundChord.GetThird() == Chord.Third.Sus4){
							paint.setTextSize(chordSize / 2);
							canvas.drawText("sus4", drawWidth, yPos, paint);
							drawWidth = (int)(drawWidth + paint.measureText("sus4"));
						}
					}

					tensionLowerPos = drawWidth + margin;
				}

				int tensionYPosTemp = (int)(yPos - chordSize / 4);

				// A seventh is checked first; the sixth is drawn only when there is no seventh.
				if (foundChord.GetSeventh() != Chord.Seventh.None){
					paint.setTextSize(chordSize / 3);
					String seventh = "";
					if (foundChord.GetSeventh() == Chord.Seventh.Major){
						seventh = "M7";
					} else if (foundChord.GetSeventh() == Chord.Seventh.Minor){
						if (foundChord.DrawSeven() == true){
							seventh = "7";
						}
					}

					// Nothing is drawn for the seventh, major included, unless DrawSeven returns
					// true.
					if (foundChord.DrawSeven() == true){
						// The upper line is used when the lower line ends further right; on a tie
						// the lower line is used.
						if (tensionLowerPos > tensionUpperPos){
							canvas.drawText(seventh, tensionUpperPos, tensionYPosTemp - tensionYPosOffset, paint);
							drawWidth = Math.max(drawWidth, (int)(tensionUpperPos + paint.measureText(seventh)));
							tensionUpperPos = drawWidth + margin;
						} else {
							canvas.drawText(seventh, tensionLowerPos, tensionYPosTemp + tensionYPosOffset, paint);
							drawWidth = Math.max(drawWidth, (int)(tensionLowerPos + paint.measureText(seventh)));
							tensionLowerPos = drawWidth + margin;
						}
					}
				} else if (foundChord.GetSixth() != Chord.Sixth.None){
					// Major sixth shows "6", minor sixth a flat sign before it, on whichever line
					// is shorter.
					paint.setTextSize(chordSize / 3);
					if (foundChord.GetSixth() == Chord.Sixth.Major){
						if (tensionLowerPos > tensionUpperPos){
							canvas.drawText("6", tensionUpperPos, tensionYPosTemp - tensionYPosOffset, paint);
							drawWidth = Math.max(drawWidth, (int)(tensionUpperPos + paint.measureText("6")));
							tensionUpperPos = drawWidth + margin;
						} else {
							canvas.drawText("6", tensionLowerPos, tensionYPosTemp + tensionYPosOffset, paint);
							drawWidth = Math.max(drawWidth, (int) (tensionLowerPos + paint.measureText("6")));
							tensionLowerPos = drawWidth + margin;
						}
					} else if (foundChord.GetSixth() == Chord.Sixth.Minor){
						if (tensionLowerPos > tensionUpperPos){
							canvas.drawText("\u266D6", tensionUpperPos, tensionYPosTemp - tensionYPosOffset, paint);
							drawWidth = Math.max(drawWidth, (int)(tensionUpperPos + paint.measureText("\u266D6")));
							tensionUpperPos = drawWidth + margin;
						} else {
							canvas.drawText("\u266D6", tensionLowerPos, tensionYPosTemp + tensionYPosOffset, paint);
							drawWidth = Math.max(drawWidth, (int) (tensionLowerPos + paint.measureText("\u266D6")));
							tensionLowerPos = drawWidth + margin;
						}
					}
				}

				// After a ninth, the line's next start is set to the end of the text with no
				// margin, so an eleventh or thirteenth on the same line follows right after it.
				if (foundChord.GetNinth() != Chord.Tension.None){
					String ninth = "";
					if (foundChord.GetNinth() == Chord.Tension.Major){
						ninth = "9";
					} else if (foundChord.GetNinth() == Chord.Tension.Minor){
						ninth = "\u266D9";
					} else if (foundChord.GetNinth() == Chord.Tension.AddMajor){
						ninth = "add 9";
					} else if (foundChord.GetNinth() == Chord.Tension.AddMinor){
						ninth = "add \u266D9";
					}

					paint.setTextSize(chordSize / 3);

					if (tensionLowerPos > tensionUpperPos){
						canvas.drawText(ninth, tensionUpperPos, tensionYPosTemp - tensionYPosOffset, paint);
						// drawWidth is replaced here rather than maxed, so the return value is the
						// end of the last text drawn.
						drawWidth = (int)(tensionUpperPos + paint.measureText(ninth));
						tensionUpperPos = drawWidth;
					} else {
						canvas.drawText(ninth, tensionLowerPos, tensionYPosTemp + tensionYPosOffset, paint);
						drawWidth = (int)(tensionLowerPos + paint.measureText(ninth));
						tensionLowerPos = drawWidth;
					}
				}

				// Same line choice as the ninth for perfect, flat and sharp elevenths.
				if (foundChord.GetEleventh() != Chord.Tension.None){
					String eleventh = "";
					if (foundChord.GetEleventh() == Chord.Tension.Perfect){
						eleventh = "11";
					} else if (foundChord.GetEleventh() == Chord.Tension.Diminished){
						eleventh = "\u266D11";
					} else if (foundChord.GetEleventh() == Chord.Tension.Augmented){
						eleventh = "\u266F11";
					}

					paint.setTextSize(chordSize / 3);

					if (tensionLowerPos > tensionUpperPos){
						canvas.drawText(eleventh, tensionUpperPos, tensionYPosTemp - tensionYPosOffset, paint);
						drawWidth = (int)(tensionUpperPos + paint.measureText(eleventh));
						tensionUpperPos = drawWidth;
					} else {
						canvas.drawText(eleventh, tensionLowerPos, tensionYPosTemp + tensionYPosOffset, paint);
						drawWidth = (int)(tensionLowerPos + paint.measureText(eleventh));
						tensionLowerPos = drawWidth;
					}
				}

				// The thirteenth is the last entry, so neither line start is updated after it.
				if (foundChord.GetThirteenth() != Chord.Tension.None){
					String thirteenth = "";
					if (foundChord.GetThirteenth() == Chord.Tension.Major){
						thirteenth = "13";
					} else if (foundChord.GetThirteenth() == Chord.Tension.Minor){
						thirteenth = "\u266D13";
					}
					paint.setTextSize(chordSize / 3);

					if (tensionLowerPos > tensionUpperPos){
						canvas.drawText(thirteenth, tensionUpperPos, tensionYPosTemp - tensionYPosOffset, paint);
						drawWidth = (int)(tensionUpperPos + paint.measureText(thirteenth));
					} else {
						canvas.drawText(thirteenth, tensionLowerPos, tensionYPosTemp + tensionYPosOffset, paint);
						drawWidth =(int)(tensionLowerPos + paint.measureText(thirteenth));
					}
				}
			} else {
				// "N.C." is drawn at the current text size, with no tensions.
				canvas.drawText(rootText, xPos, yPos, paint);
			}
		}
		// The only caller here, run, ignores the returned width.
		return drawWidth;
	}

	/**
	 * Fixed palette used by the panels: light fill for panel backgrounds, gray for unselected
	 * circles, dark text matching the gradient's ends.
	 */
	public int GetRectBackgroundFillColor(){
		return Color.rgb(238, 238, 238);
	}

	public int GetCircleNotSelectedFillColor(){
		return Color.rgb(170, 170, 170);
	}

	public int GetFontColor(){
		return Color.rgb(50, 51, 51);
	}

	/**
	 * Returns the bright color when tapped is false and the dark one when true; every call in this
	 * view passes false.
	 */
	public int GetArrowColor(boolean tapped){
		int bright = Color.rgb(245, 182, 56);
		int dark = Color.rgb(122, 91, 28);

		if (tapped == false){
			dark = bright;
		}

		return dark;
	}

	/**
	 * Red shades for the top two volume bars and blue shades for all other indicators, each in a
	 * lit and an unlit form.
	 */
	public int GetRedIndicatorNotSelected(){
		return Color.rgb(249, 207, 195);
	}

	public int GetRedIndicatorSelected(){
		return Color.rgb(237, 114, 99);
	}

	public int GetBlueIndicatorNotSelected(){
		return Color.rgb(210, 231, 244);
	}

	public int GetBlueIndicatorSelected(){
		return Color.rgb(116, 187, 222);
	}
}
