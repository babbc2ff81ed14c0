/*
 * Captures microphone audio as raw 16-bit mono PCM at 44.1 kHz into a caller-named file, and
 * tracks how loud the latest chunk was. startRecord builds one shared AudioRecord on first use,
 * raises the shared m_IsRecording flag and starts a background thread. That thread reads samples,
 * writes each one to the file and stores a peak level in m_maxAmplitude. endRecord stops the
 * recorder and lowers the flag, which ends the thread's loop, and getLowPassResults lets other
 * threads poll the level while recording runs.
 */
package com.lanrazo.casino;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioUtility
{
    static Context        m_context  = null;
    static MediaRecorder  m_MediaRecorder = null;
    /**
     * Peak level of the last non-empty read in dBFS: 0 at full scale, negative below it, and
     * negative infinity for a silent chunk. It starts at 0 and keeps its last value after
     * recording ends.
     */
    static double         m_maxAmplitude = 0;
    
    static TimerTask m_task = null;
    static Timer m_timer = null;
    
    public final static int QUALITY = 2;
    public final static int MODE = 1;
    public final static int BITRATE = 128;
    
    public static final int NUM_CHANNELS = 1;
    public static final int SAMPLE_RATE = 44100;
    
    static String m_filename;
    static File m_RawFile;
    static File m_EncodedFile;
    
    static AudioRecord m_AudioRecorder;
    /**
     * The caller's thread writes this flag and the writer thread polls it, so volatile makes a
     * cleared flag visible there and lets the loop end.
     */
    static volatile boolean m_IsRecording = false;
    /**
     * Sized once in createAudioRecorder and reused by every read of the writer thread.
     */
    static short[] m_buffer;

    public static void init(Context context)
    {
    	m_context = context;
    }
    
    public static boolean startRecord(String filename)
    {
    	Log.d("mark", "AudioUtility.startRecord: " + filename);
    	m_filename = filename;
    	// The recorder is built once and reused for later recordings, so its format stays the same
    	// across files.
    	if (m_AudioRecorder == null)
    		createAudioRecorder();
    	m_IsRecording = true;
    	// Recording is started before the writer thread begins reading from the recorder.
    	m_AudioRecorder.startRecording();
    	m_RawFile = new File(filename);
    	startBufferedWrite(m_RawFile);
        
        return true;
    }
    
    /**
     * Must follow startRecord, because m_AudioRecorder is null until then. The writer thread sees
     * the cleared flag after its current read, then flushes and closes the file.
     */
    public static void endRecord()
    {
    	m_AudioRecorder.stop();
    	m_IsRecording = false;
    }
   
    /**
     * Returns the dBFS peak of the most recent chunk: for example, about -6.02 when the loudest
     * sample is 16384.
     */
    public static double getLowPassResults() 
    {
        return m_maxAmplitude;
    }
    
    private static void createAudioRecorder()
    {
        // getMinBufferSize gives a size in bytes, but the same number is used as the length of the
        // short array, so each read asks for up to that many samples.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        m_buffer = new short[bufferSize];
        m_AudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, 
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 
                bufferSize);
    }
    
    private static void createMediaRecord(String filename)
    {
        m_MediaRecorder = new MediaRecorder();
        
        m_MediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
        m_MediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);  
        m_MediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);  

        File aacFile = new File(filename);
  
        if(aacFile.exists())  
        {                  
        	aacFile.delete(); 
        }  
     
        m_MediaRecorder.setOutputFile(filename);
    }
    
    private static void startBufferedWrite(final File file) 
    {
        Thread writeThread = new Thread(new Runnable() 
        {

            @Override
            public void run() 
            {
                DataOutputStream output = null;
                try 
                {
                    // DataOutputStream writes each short big-endian, two bytes per sample, so the
                    // file is headerless big-endian PCM; the buffered stream batches these many
                    // small writes.
                    output = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(file)));
                    while (m_IsRecording) 
                    {
                        // readSize is the number of shorts copied or a negative error code; on an
                        // error code the loop body writes nothing and the level keeps its old
                        // value.
                        int readSize = m_AudioRecorder.read(m_buffer, 0,
                                m_buffer.length);
                        // Because the peak starts at 0, a chunk of all-zero samples gives
                        // log10(0), which is negative infinity; a peak of 3277 gives about -20 dB.
                        int peak = 0;
                        for (int i = 0; i < readSize; i++) 
                        {
                            // Math.abs works on the int-promoted sample, so -32768 becomes 32768
                            // instead of overflowing, and that peak maps to 0 dB.
                            peak = Math.max(peak, Math.abs(m_buffer[i]));
                            output.writeShort(m_buffer[i]);
                        }
                        // get max amplitude of the samples just read, in dB below full scale
                        if (readSize > 0)
                            m_maxAmplitude = 20*Math.log10(peak/32768.0);
                    }
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                } 
                finally 
                {
                    // Flush and close run even after an IOException, and close is still attempted
                    // when flush fails.
                    if (output != null) 
                    {
                        try 
                        {
                            output.flush();
                        } 
                        catch (IOException e) 
                        {
                            e.printStackTrace();
                        } 
                        finally 
                        {
                            try 
                            {
                                output.close();
                            } 
                            catch (IOException e) 
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        writeThread.start();
    }

    private static File getFile(final String suffix) 
    {
        Time time = new Time();
        time.setToNow();
        return new File(Environment.getExternalStorageDirectory(), time.format("%Y%m%d%H%M%S") + "." + suffix);
    }
}
