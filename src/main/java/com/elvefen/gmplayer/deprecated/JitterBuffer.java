/*
 * Holds RTP packets in arrival order and paces their release. It stays unready until the timestamp
 * span between the newest written packet and the queue head exceeds the configured delay. It then
 * suggests a wait before each read, shorter when the backlog grows and longer when it drains.
 * write() and read() record the newest and last-released timestamps that ready() and
 * GetNextInterval() compare, and the concurrent queue lets one thread write while another reads.
 */
package com.elvefen.gmplayer.deprecated;

import android.util.Log;

import com.elvefen.gmplayer.RtpPacket;

import java.util.concurrent.ConcurrentLinkedQueue;

public class JitterBuffer{
    private ConcurrentLinkedQueue<RtpPacket> queue;
    /**
     * Target backlog in RTP timestamp units: j_size milliseconds times the clock rate, e.g. 200 ms
     * at 90000 Hz gives 18000; SetOffset can enlarge it.
     */
    private long jitter_length;
    private int Jitter_size;
    private boolean ready;
    private int pre_sq;
    /**
     * Timestamp and sequence number of the packet last returned by read(); zero until the first
     * read, and reset() leaves them as they are.
     */
    private long pre_ts;
    private long latest_ts;
    private long offset;
    private int sample_rate;
    private String TAG = "JitterBuffer";


    public JitterBuffer(int j_size, int s_rate){
        queue = new ConcurrentLinkedQueue<RtpPacket>();
        Jitter_size = j_size;
        sample_rate = s_rate;
        ready = false;
        jitter_length = s_rate*j_size/1000;
    }

    public void write(RtpPacket rtpPacket){
        queue.offer(rtpPacket);
        latest_ts = rtpPacket.getTimestamp();
    }

    /**
     * The offset is in microseconds: at 48000 Hz an offset of 500000 adds 24000 units to
     * jitter_length, which shifts the pacing bands of GetNextInterval but not the start threshold
     * in ready().
     */
    public void SetOffset(long off_set){
        offset = off_set;
        jitter_length += ((long)sample_rate)*off_set/1000000;
    }

    public void reset(){
        queue.clear();
        // With Jitter_size at zero, ready() turns true as soon as a packet with a later timestamp
        // than the head has been written.
        Jitter_size = 0;
        ready = false;
    }

    public RtpPacket read(){
        RtpPacket rtp;
        if(queue.isEmpty()){
            rtp = null;
        }else{
            rtp = queue.poll();
            if(rtp!=null) {
                pre_sq = rtp.getSequenceNumber();
                pre_ts = rtp.getTimestamp();
            }
        }
        return rtp;
    }

    public  int size(){
        if(queue.isEmpty()){
            return 0;
        }else{
            return queue.size();
        }
    }

    public RtpPacket peek(){
        return queue.peek();
    }

    /**
     * Hysteresis: once true, it stays true until the queue fully drains, so playback does not
     * pause on each small dip in the backlog.
     */
    public boolean ready(){
        if (!ready){
            RtpPacket rtpPacket = peek();
            if(rtpPacket==null) return ready;
            long header_ts = rtpPacket.getTimestamp();
            if((latest_ts-header_ts) > (sample_rate*Jitter_size/1000)){
                Log.i(TAG,"Start to play!!");
                ready = true;
            }
        }else if(queue.isEmpty()){
            ready = false;
            Log.i(TAG,"queue Empty()");
        }
        return ready;
    }

    public int GetNextInterval(){
        long next_interval = 0;
        RtpPacket rtpPacket = peek();
        if (rtpPacket==null) return 0;
        long now_ts=rtpPacket.getTimestamp();
        int now_sq=rtpPacket.getSequenceNumber();
        // Backlog span, in timestamp units, between the head and the newest written packet.
        long tatal_ts = latest_ts-now_ts;

        // A head sharing the previous timestamp, such as further packets of one frame, gets
        // interval zero and is released right away.
        if(pre_ts!=0 && pre_ts!=now_ts) {
            long ts_step = now_ts - pre_ts;
            int sq_step = now_sq - pre_sq;
            if(sq_step!=0) {
                // Timestamp step per packet, e.g. previous ts 1000 seq 10 and head ts 1160 seq 11
                // give 160.
                next_interval = Math.abs(ts_step / sq_step);
            }else{
                next_interval = 0;
            }

            // A backlog above target shortens the wait, down to half beyond twice the target. A
            // backlog below target stretches it, up to 1.4 times at 60% or less. Between 90% and
            // 105% the step is kept unchanged.
            if (tatal_ts>jitter_length*2){
                next_interval=5*next_interval/10;
            }else if(tatal_ts > jitter_length*1.8){
                next_interval=55*next_interval/100;
            }else if(tatal_ts > jitter_length*1.6){
                next_interval=60*next_interval/100;
            }else if(tatal_ts > jitter_length*1.5){
                next_interval=65*next_interval/100;
            }else if(tatal_ts > jitter_length*1.4){
                next_interval=70*next_interval/100;
            }else if(tatal_ts > jitter_length*1.35){
                next_interval=75*next_interval/100;
            }else if(tatal_ts > jitter_length*1.3){
                next_interval=80*next_interval/100;
            }else if(tatal_ts > jitter_length*1.25){
                next_interval=85*next_interval/100;
            }else if(tatal_ts > jitter_length*1.15){
                next_interval=90*next_interval/100;
            }else if(tatal_ts > jitter_length*1.05){
                next_interval=95*next_interval/100;
            }else if(tatal_ts <= jitter_length*6/10){
                next_interval=14*next_interval/10;
            }else if(tatal_ts <= jitter_length*7/10){
                next_interval=13*next_interval/10;
            }else if(tatal_ts <= jitter_length*8/10){
                next_interval=12*next_interval/10;
            }else if(tatal_ts <= jitter_length*9/10){
                next_interval=11*next_interval/10;
            }
            // timestamp units to microseconds
            next_interval = next_interval * 1000 * 1000 / sample_rate ;
            // Worked: a step of 160 halved to 80 at 8000 Hz gives 10000 µs; any result over one
            // second is replaced with 20000 µs.
            if (next_interval > 1000000){
                next_interval = 20000;
            }
        }
        return (int)next_interval;
    }

}
