/*
 * Runs one pacing thread per media stream, each draining its own JitterBuffer and handing packets
 * to a Listener at the intervals that buffer suggests. Callers push packets with
 * queueVideo/queueAudio from any thread while the workers sleep, read and dispatch. stop() sets a
 * shared flag, clears both buffers and interrupts the workers. The audio thread and audio queueing
 * run only if audio was enabled before start(), and onStop fires when both running flags are
 * false, from the worker that exits last.
 */
package com.elvefen.gmplayer.deprecated;

import com.elvefen.gmplayer.RtpPacket;

public class JitterBufferHandler {
    private JitterBuffer m_video_buffer;
    private JitterBuffer m_audio_buffer;
    private Thread m_video_thread;
    private Thread m_audio_thread;
    private Listener mListener;
    /**
     * Shared stop flag, volatile so that both workers see stop() without locking.
     */
    private volatile boolean m_stop_thread = false;
    private volatile boolean m_video_thread_running = false;
    private volatile boolean m_audio_thread_runnung = false;
    /**
     * Read by start() to decide whether the audio thread runs, so setAudioEnabled must be called
     * before start().
     */
    private boolean m_enable_audio = false;
    private Object mLock = new Object();

    public JitterBufferHandler(Listener listener){
        mListener = listener;
    }

    public void setAudioEnabled(boolean audioEnabled){
        m_enable_audio = audioEnabled;
    }

    public void start(int jitter, int videoRate, int audioRate){
        m_video_buffer = new JitterBuffer(jitter, videoRate);
        m_video_thread = new Thread("VideoJitter"){
            @Override
            public void run() {
                m_video_thread_running = true;
                int video_latency = 0;

                while(!m_stop_thread){
                    try {
                        if(m_video_buffer.ready()){
                            long video_time = System.nanoTime() / 1000;
                            int next_interval = m_video_buffer.GetNextInterval();
                            // Subtracting the overshoot measured after the previous dispatch keeps
                            // sleep errors from adding up over many packets.
                            next_interval -= video_latency;
                            if(next_interval>0) {
                                // next_interval is in microseconds: 12345 becomes sleep(12 ms,
                                // 345000 ns).
                                this.sleep(next_interval / 1000, (next_interval % 1000)*1000);
                            }
                            RtpPacket v_packet = m_video_buffer.read();
                            if(v_packet==null) {
                                sleep(100);
                                continue;
                            }
                            mListener.onDispatchVideo(v_packet);
                            // Overshoot is elapsed microseconds minus the planned wait, plus one,
                            // floored at zero; e.g. 10400 µs elapsed for a 10000 µs wait gives
                            // 401.
                            video_latency = (int)(System.nanoTime() / 1000 - video_time - next_interval);
                            video_latency+=1;
                            if (video_latency<0) video_latency = 0;
                        }else{
                            // Polls every 100 ms while the buffer is still filling.
                            sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Held under mLock so the two exiting workers see each other's running flag
                // consistently when deciding who calls onStop.
                synchronized (mLock) {
                    m_video_thread_running = false;
                    checkThreadState();
                }
            }
        };
        m_video_thread.start();

        m_audio_buffer = new JitterBuffer(jitter, audioRate);
        m_audio_thread = new Thread("AudioJitter"){
            @Override
            public void run() {
                m_audio_thread_runnung = true;
                int audio_latency = 0;

                while(!m_stop_thread){
                    try {
                        // Same pacing loop as the video thread, driven by the audio buffer's clock
                        // rate.
                        if(m_audio_buffer.ready()){
                            long audio_time = System.nanoTime() / 1000;
                            int next_interval = m_audio_buffer.GetNextInterval();
                            next_interval -= audio_latency;
                            if(next_interval>0) {
                                this.sleep(next_interval / 1000, (next_interval % 1000)*1000);
                            }
                            RtpPacket a_packet = m_audio_buffer.read();
                            if(a_packet==null) {
                                sleep(100);
                                continue;
                            }
                            mListener.onDispatchAudio(a_packet);
                            audio_latency = (int)(System.nanoTime() / 1000 - audio_time - next_interval);
                            audio_latency+=1;
                            if (audio_latency<0) audio_latency = 0;
                        }else{
                            sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (mLock) {
                    m_audio_thread_runnung = false;
                    checkThreadState();
                }
            }
        };

        // With audio disabled this thread never starts and its running flag stays false, so the
        // video thread's exit alone triggers onStop.
        if(m_enable_audio) {
            m_audio_thread.start();
        }
    }

    /**
     * Must follow start(), since it uses the buffers and threads created there.
     */
    public void stop(){
        m_stop_thread = true;
        m_video_buffer.reset();
        m_audio_buffer.reset();
        m_video_thread.interrupt();
        m_audio_thread.interrupt();
    }

    public void queueVideo(RtpPacket packet){
        m_video_buffer.write(packet);
    }

    public void queueAudio(RtpPacket packet){
        if(m_enable_audio) {
            m_audio_buffer.write(packet);
        }
    }

    public void setAudioOffset(long offset){
        if(m_enable_audio) {
            m_audio_buffer.SetOffset(offset);
        }
    }

    private void checkThreadState(){
        if(!m_video_thread_running && !m_audio_thread_runnung){
            mListener.onStop();
        }
    }

    /**
     * Dispatch callbacks run on the worker threads, and onStop on the worker that exits last, not
     * on the caller's thread.
     */
    public interface Listener{
        void onDispatchVideo(RtpPacket packet);
        void onDispatchAudio(RtpPacket packet);
        void onStop();
    }
}
