/*
 * Plays a chord of any number of frequencies as 16-bit mono audio at 44100 Hz. It sums lookups
 * into one of three single-cycle wave tables and streams the result to an AudioTrack from a
 * background thread. Start creates the track if none exists and launches run, which fills and
 * writes one block at a time through CreateNext until Stop clears isPlaying and joins the thread.
 * SetNotes may swap the frequencies while playing, and Release frees the track so the next Start
 * builds a new one.
 */
package com.fennevo.harmodire;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.google.analytics.tracking.android.EasyTracker;

public class Synthesizer implements Runnable{

    private AudioTrack audioTrack;
    private int samplingRate = 44100;
    private int bufferSize;
    private int bufferLength = 1024;
    private int volume;
    private final int maxVolume = 8;
    private volatile boolean isPlaying;
    private Thread play_thread;
    private float[] noteFreqs;
    private int soundType;
    private float[][] soundBuffer;
    private double phase;
    private double phaseDiff;
    private Context context;

    public Synthesizer(Context _context){
        CreateBuffer();
        context = _context;
    }

    /**
     * Sets the device's music stream volume instead of scaling samples: a value of 4 with a stream
     * maximum of 15 gives 4 * 15 / 8 = 7 after integer division.
     */
    public void SetVolume(int value){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        volume = value;
        int indexVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume * indexVolume)/ maxVolume, 0);


    }

    public int GetVolume(){
        return volume;
    }

    public void SetSoundType(int value){
        soundType = value;
    }

    public int GetSoundType(){
        return soundType;
    }

    /**
     * A copy is kept, so later changes to the caller's array don't reach the play thread.
     */
    public void SetNotes(float[] freqSet){
        if(noteFreqs==null){
            noteFreqs = freqSet.clone();
        }else{
            synchronized (noteFreqs){
                noteFreqs = freqSet.clone();
            }
        }

    }

    private void CreateAudio(){
        // getMinBufferSize counts bytes, so run's blocks of bufferSize / 8 shorts fill a quarter
        // of this buffer, since each short takes 2 bytes.
        bufferSize = 2 * AudioTrack.getMinBufferSize(
                samplingRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                samplingRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
    }

    private void CreateBuffer(){
        // Each table holds exactly one cycle in 1024 samples and is picked by soundType: 0 for
        // sine, 1 for sawtooth, 2 for the harmonic mix. The harmonic weights 0.2, 0.5 and 0.3 add
        // up to 1, and the clamps keep every entry within -1 to 1.
        soundBuffer = new float[3][];
        for(int i=0;i<3;i++){
            soundBuffer[i] = new float[bufferLength];
        }
        for(int i=0;i<bufferLength;i++){
            soundBuffer[0][i]=(float)Math.sin(i * 2.0 * Math.PI / bufferLength);//sine tone
            soundBuffer[1][i]=i*2.0f / bufferLength - 1.0f;//saw tooth
            soundBuffer[2][i]=(float)(0.2 * (Math.sin(i * 2.0 * Math.PI / bufferLength))
                    + 0.5 * (Math.sin(i * 4.0 * Math.PI / bufferLength))
                    + 0.3 * (Math.sin(i * 6.0 * Math.PI / bufferLength)));//mix of harmonics
            if(soundBuffer[0][i]>1.0f){
                soundBuffer[0][i]=1.0f;
            }else if(soundBuffer[0][i]<-1.0f){
                soundBuffer[0][i]=-1.0f;
            }
            if(soundBuffer[1][i]>1.0f){
                soundBuffer[1][i]=1.0f;
            }else if(soundBuffer[1][i]<-1.0f){
                soundBuffer[1][i]=-1.0f;
            }
            if(soundBuffer[2][i]>1.0f){
                soundBuffer[2][i]=1.0f;
            }else if(soundBuffer[2][i]<-1.0f){
                soundBuffer[2][i]=-1.0f;
            }
        }
    }

    public void Start() {
        // The track is kept across Stop, so a stopped synthesizer restarts on the same track until
        // Release.
        if(audioTrack==null){
            CreateAudio();
        }
        if(audioTrack!=null){
            isPlaying=true;
            audioTrack.play();
            play_thread = new Thread(this);
            play_thread.start();
        }
    }

    public void Stop(){
        isPlaying=false;
        // The play thread leaves its loop after its current write, before the track is stopped
        // and released.
        try {
            play_thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
            audioTrack.stop();
    }

    public void Release(){
        audioTrack.release();
        audioTrack = null;
    }

    public void run(){
        try {
            // In stream mode, write waits for room in the track's buffer, which paces this loop to
            // the playback rate.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            short[] tempBuffer = new short[this.bufferSize/8];
            phaseDiff = 1.0 / samplingRate;
            while (isPlaying) {
                CreateNext(tempBuffer);
                audioTrack.write(tempBuffer, 0, tempBuffer.length);
                // Once phase passes 100 it is cut back to its fraction, but only while no note
                // sounds: cutting whole seconds shifts a note whose frequency is not a whole number
                // by a fraction of a cycle, which clicks. Double precision holds phase * frequency
                // in the meantime.
                if(phase>100 && (noteFreqs == null || noteFreqs.length == 0)) {
                    phase -= Math.floor(phase);
                }
            }
        }catch(Exception ex){
            try {
                EasyTracker.getTracker().sendException("SynthesizerPlayThread", ex, true);
            }catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    public void CreateNext(short[] buffer) {
        // With no notes the block is all zeros and the phase stays still, which is what lets run
        // trim it.
        if (noteFreqs == null || noteFreqs.length == 0 || soundBuffer == null || soundBuffer.length == 0) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;//mute because note freq is not specified
            }
        } else {
            synchronized (noteFreqs) {
                float[] noteFreqsRefer = noteFreqs.clone();
                // Each note adds at most 1 in magnitude, so dividing by the note count keeps the
                // sum within -1 to 1: two notes both at 1 give 2 * 0.5 = 1, which becomes 32767.
                double volumeCoef = 1.0 / noteFreqsRefer.length;
                float[] buff = soundBuffer[soundType];

                for (int i = 0; i < buffer.length; i++) {
                    double processing = 0;
                    for (int j = 0; j < noteFreqsRefer.length; j++) {
                        // tmp is the number of cycles played, and one cycle walks the whole table.
                        // At phase 0.01 and 440 Hz, tmp = 4.4, and 4.4 * 1024 = 4505.6, which wraps
                        // to index 409. The position is cast to long, as a held note's tmp * 1024
                        // passes the int range within minutes.
                        double tmp = phase * noteFreqsRefer[j];
                        int index = (int) (((long) (tmp * bufferLength)) % bufferLength);
                        processing += buff[index];
                    }
                    // Every note in the block reads the same phase, which advances once per output
                    // sample.
                    phase += phaseDiff;

                    buffer[i] = (short)(32767 * processing * volumeCoef);
                }
            }
        }
    }
}
