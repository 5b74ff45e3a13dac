/*
 * Parses an AVI file's RIFF tree into per-track format details and a sample index, then serves
 * samples from the movi data one at a time in a MediaExtractor-like way. init() opens the file and
 * must run first: read_riff and read_list walk the chunks, and parse_avih, parse_strh, parse_strf
 * and parse_idx1 fill mAviInfo, mTrackInfo and the parallel per-sample arrays. check_file_info
 * then picks the video and audio track indices, and set_sample_time assigns timestamps. Afterwards
 * callers either step each track separately through the synchronized per-track methods, which keep
 * one cursor per track, or walk all samples in file order with the package-private cursor. Sample
 * bytes are read on demand by seeking to an index offset added to the movi position.
 */
package com.elvefen.gmplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Holds one open RandomAccessFile and all parsed state. Public methods synchronize on the
 * instance, so a seek and the reads after it in read_sample_data are not interleaved with another
 * public call.
 */
public class AVIExtractor {

    private static final String LOG_TAG = "AVIExtractor";
    private static final int TIME_SCALE = 1000;
    /**
     * 262144 bytes. A chunk length read from the movi data outside 1..this value makes
     * read_sample_data report no sample (-1 or null) instead of allocating.
     */
    private static final int MAX_SAMPLE_SIZE = 256 << 10;// 256KB
    private static final String AVIST_VIDEO = "vids"; // vids, video stream
    private static final String AVIST_AUDIO = "auds"; // auds, audio stream
    /**
     * Compared for equality with the whole idx1 flags word in parse_idx1, so an entry whose flags
     * carry any other bits besides this one is stored as non-key.
     */
    private static final int AVIIF_KEYFRAME = 0x00000010; // index flag, key frame
    /**
     * The handler and tag constants are compared with fourcc and format fields read little-endian
     * by convert_bytes_to_int, so the first character of a fourcc is the lowest byte.
     */
    private static final int CODEC_HANDLER_H264_LOWER = 0x34363268; // h264, lower case
    private static final int CODEC_HANDLER_H264_UPPER = 0x34363248; // H264, upper case
    private static final int CODEC_HANDLER_PCMU = 0x756D6370; // pcmu, lower case
    private static final int CODEC_HANDLER_AUDIO_DEFAULT = 0x00000001; // audio, default
    private static final int FORMAT_TAG_PCMU = 0x00000007; // PCMU
    private static final int FORMAT_TAG_AAC = 0x000000FF; // AAC

    private ArrayList<TrackInfo> mTrackInfo = new ArrayList<TrackInfo>();
    private RandomAccessFile mFile;
    private AviInfo mAviInfo;
    private String mUri;
    /**
     * File position of the movi tag, set by read_list; sample offsets from idx1 are added to it.
     * It stays -1 until a movi LIST is seen, and check_file_info rejects that.
     */
    private int m_media_data_header_offset = -1;
    /**
     * Number of idx1 entries (16 bytes each). The five m_sample_ arrays below are parallel, all
     * this long, with one slot per index entry in file order.
     */
    private int m_total_sample_count = 0;
    /**
     * Stream number parsed from the first two ASCII digits of each entry's chunk ID. It is
     * compared directly with positions in mTrackInfo, which holds the strh chunks in the order
     * they appear.
     */
    private int[] m_sample_stream;
    private boolean[] m_sample_flag_key;
    private int[] m_sample_offset;
    private int[] m_sample_length;
    private long[] m_sample_time;
    /**
     * Cursor over all samples in file order, used by the package-private methods; reaching
     * m_total_sample_count means end.
     */
    private int m_current_sample_index = -1;
    /**
     * Per-track cursors: the index into the parallel arrays of that track's current sample, or -1
     * once find_next_sample finds no further one.
     */
    private int m_current_video_sample_index = -1;
    private int m_current_audio_sample_index = -1;
    /**
     * Positions in mTrackInfo of the video and audio tracks, set by check_file_info. They are -1
     * when absent, so the audio one stays -1 for a single-stream file.
     */
    private int m_video_stream = -1;
    private int m_audio_stream = -1;

    /**
     * Only stores the path; nothing is opened or parsed until init().
     */
    public AVIExtractor(String uri) {
        this.mUri = uri;
    }
    
    /**
     * Values from the avih main header. streamCount is checked against the number of parsed strh
     * tracks; the other fields are only logged.
     */
    public static class AviInfo {
        /*--------< begin of avih >--------*/
        public int streamCount;
        public int frameCount;
        public int frameInterval;
        public int width;
        public int height;
        /*--------< end of avih >--------*/
        
        public AviInfo(int streamCount, int frameCount, int frameInterval, int width, int height) {
            this.streamCount = streamCount;
            this.frameCount = frameCount;
            this.frameInterval = frameInterval;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Runs once per open file: the mFile null check makes a second call a no-op. The steps depend
     * on their order: check_file_info needs the tracks and the index, and init_current_position
     * and set_sample_time need the video and audio indices it sets. Any IOException closes the
     * file before it is rethrown.
     */
    synchronized public void init() throws IOException {
        try {
            if (mFile == null) {
                mFile = new RandomAccessFile(mUri, "r");
                read_file_info();
                check_file_info();
                init_current_position();
                set_sample_time();
                Log.i(LOG_TAG, "extract AVI succsessfully");
                show_log();
            }
        } catch (IOException e) {
            release();
            throw e;
        }
    }

    synchronized public void release() {
        try {
            if (mFile != null) {
                mFile.close();
                mFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the current sample of the given track into buffer at its position and returns the
     * byte count. It returns -1 when the file is closed, when the track is neither the video nor
     * the audio track, when the track has no more samples, when the stored length is outside
     * 1..MAX_SAMPLE_SIZE, or when reading fails. If buffer has less room than the sample, put
     * throws BufferOverflowException, which is logged, and -1 is returned. The cursor is not
     * advanced.
     */
    synchronized public int readSampleData(ByteBuffer buffer, int track) {
        int result = -1;
        try {
            if (mFile != null) {
                if (track == m_video_stream) {
                    if (m_current_video_sample_index >= 0) {
                        result = read_sample_data(buffer, m_sample_offset[m_current_video_sample_index] + m_media_data_header_offset);
                    }
                } else if (track == m_audio_stream) {
                    if (m_current_audio_sample_index >= 0) {
                        result = read_sample_data(buffer, m_sample_offset[m_current_audio_sample_index] + m_media_data_header_offset);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Read sample failed!");
        } catch (BufferOverflowException e) {
            Log.e(LOG_TAG, "Sample buffer is full!");
        }
        return result;
    }
    
    /**
     * Same lookup as the ByteBuffer variant, but returns a new array holding the sample, or null
     * in the same cases.
     */
    synchronized public byte[] readSampleData(int track) {
        byte[] sample_data = null;
        try {
            if (mFile != null) {
                if (track == m_video_stream) {
                    if (m_current_video_sample_index >= 0) {
                        sample_data = read_sample_data(m_sample_offset[m_current_video_sample_index] + m_media_data_header_offset);
                    }
                } else if (track == m_audio_stream) {
                    if (m_current_audio_sample_index >= 0) {
                        sample_data = read_sample_data(m_sample_offset[m_current_audio_sample_index] + m_media_data_header_offset);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Read sample failed!");
        } catch (BufferOverflowException e) {
            Log.e(LOG_TAG, "Sample buffer is full!");
        }
        return sample_data;
    }

    /**
     * Returns the timestamp in microseconds that set_sample_time computed for the track's current
     * sample. It is -1 for an unknown track or once the track has run out.
     */
    synchronized public long getSampleTime(int track) {
        long sample_time = -1;
        if (track == m_video_stream) {
            if (m_current_video_sample_index >= 0) {
                sample_time = m_sample_time[m_current_video_sample_index];
            }
        } else if (track == m_audio_stream) {
            if (m_current_audio_sample_index >= 0) {
                sample_time = m_sample_time[m_current_audio_sample_index];
            }
        }
        return sample_time;
    }
    
    /**
     * Starts from BUFFER_FLAG_KEY_FRAME and clears it to 0 for a non-key sample. -1 marks an
     * unknown or exhausted track, the same end marker the other per-track getters use.
     */
    synchronized public int getSampleFlags(int track) {
        int flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        if (track == m_video_stream) {
            if (m_current_video_sample_index < 0) {
                flags = -1;
            } else {
                if (!m_sample_flag_key[m_current_video_sample_index]) {
                    flags = 0;
                }
            }
        } else if (track == m_audio_stream) {
            if (m_current_audio_sample_index < 0) {
                flags = -1;
            } else {
                if (!m_sample_flag_key[m_current_audio_sample_index]) {
                    flags = 0;
                }
            }
        } else {
            flags = -1;
        }
        return flags;
    }
    
    /**
     * Moves the track's cursor to the next index entry of the same stream, skipping entries of the
     * other stream. Once the cursor becomes -1 the guard keeps it there, so the track stays at its
     * end.
     */
    synchronized public void advance(int track) {
        if (track == m_video_stream) {
            if (m_current_video_sample_index >= 0) {
                m_current_video_sample_index = find_next_sample(m_current_video_sample_index + 1, m_video_stream);
            }
        } else if (track == m_audio_stream) {
            if (m_current_audio_sample_index >= 0) {
                m_current_audio_sample_index = find_next_sample(m_current_audio_sample_index + 1, m_audio_stream);
            }
        }
    }
    
    synchronized public int getTrackCount() {
        return mTrackInfo.size();
    }

    /**
     * Bounds-checked; returns null for an out-of-range index instead of throwing.
     */
    synchronized public TrackInfo getTrackInfo(int index) {
        TrackInfo track_info;
        if (index < mTrackInfo.size() && index >= 0) {
            track_info = mTrackInfo.get(index);
        } else {
            track_info = null;
        }
        return track_info;
    }
    
    /**
     * The position in mTrackInfo doubles as the stream index, so m_video_stream indexes it
     * directly. The result is null while m_video_stream is -1, that is, before a successful init.
     */
    synchronized public  TrackInfo getVideoTrackInfo() {
        TrackInfo track_info;
        if (m_video_stream >= 0) {
            track_info = mTrackInfo.get(m_video_stream);
        } else {
            track_info = null;
        }
        return track_info;
    }
    
    synchronized public  TrackInfo getAudioTrackInfo() {
        TrackInfo track_info;
        if (m_audio_stream >= 0) {
            track_info = mTrackInfo.get(m_audio_stream);
        } else {
            track_info = null;
        }
        return track_info;
    }
    
    synchronized public int getVideoTrack() {
        return m_video_stream;
    }
    
    synchronized public int getAudioTrack() {
        return m_audio_stream;
    }
    
    /**
     * Package-private interleaved reader. It reads whatever sample the file-order cursor points
     * at, of either stream, and returns -1 at the end or on failure; getSampleTrackIndex tells
     * which track the sample belongs to.
     */
    int readSampleData(ByteBuffer buffer) {
        int result = -1;
        try {
            if (m_current_sample_index < m_total_sample_count) {
                result = read_sample_data(buffer, m_sample_offset[m_current_sample_index] + m_media_data_header_offset);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Read sample failed!");
        } catch (BufferOverflowException e) {
            Log.e(LOG_TAG, "Sample buffer is full!");
        }
        return result;
    }

    /**
     * Returns the stream number from the index entry, which matches the position in mTrackInfo
     * used by getTrackInfo.
     */
    int getSampleTrackIndex() {
        int track_index = -1;
        if (m_current_sample_index < m_total_sample_count) {
            track_index = m_sample_stream[m_current_sample_index]; 
        }
        return track_index;
    }

    long getSampleTime() {
        long sample_time = -1;
        if (m_current_sample_index < m_total_sample_count) {
            sample_time = m_sample_time[m_current_sample_index]; 
        }
        return sample_time;
    }

    int getSampleFlags() {
        int flags = -1;
        if (m_current_sample_index < m_total_sample_count) {
            flags = m_sample_flag_key[m_current_sample_index] ? 1 : 0; 
        }
        return flags;
    }

    /**
     * Stops at m_total_sample_count, which the getters above treat as end of stream.
     */
    void advance() {
        if (m_current_sample_index < m_total_sample_count) {
            m_current_sample_index += 1;
        }
    }
    
    private void read_file_info() throws IOException {
        Log.i(LOG_TAG, "parse file start");
        read_riff();
        Log.i(LOG_TAG, "parse file done");
    }
    
    /**
     * Validates that parsing found the movi data, a non-empty index, an avih header, and one strh
     * per declared stream (1 or 2). Then the last track whose mime starts with "video" and the
     * last whose mime starts with "audio" become m_video_stream and m_audio_stream. A one-stream
     * file must be video; a two-stream file must have one of each.
     */
    private void check_file_info() throws IOException {
        Log.i(LOG_TAG, "check file start");
        if (m_media_data_header_offset < 0) {
            String error = "Media data not found.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        } else if (m_total_sample_count <= 0) {
            String error = "Index not found.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        } else if (mAviInfo == null) {
            String error = "AVI info not found.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        } else if ((mAviInfo.streamCount < 1) || (mAviInfo.streamCount > 2)) {
            String error = "Stream count must be 1-2.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        } else if (mAviInfo.streamCount != mTrackInfo.size()) {
            String error = "Track info not match.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }

        for (int track = 0; track < mTrackInfo.size(); track++) {
            // get video track index
            if (mTrackInfo.get(track).mime.startsWith("video")) {
                m_video_stream = track;
            }
            // get audio track index
            else if (mTrackInfo.get(track).mime.startsWith("audio")) {
                m_audio_stream = track;
            }
        }

        if (mAviInfo.streamCount == 1) {
            if (m_video_stream == -1) {
                String error = "Video info not found.";
                Log.e(LOG_TAG, error);
                throw new IOException(error);
            } else {
                Log.i(LOG_TAG, "check file done, video stream = " + m_video_stream);
            }
        } else {
            if (m_video_stream == -1) {
                String error = "Video info not found.";
                Log.e(LOG_TAG, error);
                throw new IOException(error);
            } else if (m_audio_stream == -1) {
                String error = "Audio info not found.";
                Log.e(LOG_TAG, error);
                throw new IOException(error);
            } else {
                Log.i(LOG_TAG, "check file done, video stream = " + m_video_stream + ", audio stream = " + m_audio_stream);
            }
        }
    }

    /**
     * Puts the interleaved cursor at entry 0 and each per-track cursor at the first entry of its
     * stream. The audio cursor stays -1 when there is no audio track, and the per-track methods
     * read that as end.
     */
    private void init_current_position() {
        m_current_sample_index = 0;
        m_current_video_sample_index = find_next_sample(0, m_video_stream);
        if (m_audio_stream >= 0) {
            m_current_audio_sample_index = find_next_sample(0, m_audio_stream);
        }
    }

    /**
     * Derives timestamps from index order, not from any time stored in the file. Each video entry
     * gets sequence × video interval, so the first one is 0. Each audio entry gets the time of the
     * last video entry plus the idx1 byte lengths × audio interval of the audio entries before it
     * since that frame. Example with a 40000 µs video interval and 125 µs audio: video at 0, then
     * two 320-byte audio entries at 0 and 40000, then the next video at 40000. Entries of any
     * other stream get -1.
     */
    private void set_sample_time() {
        Log.i(LOG_TAG, "set sample time start");
        // Starting at -1 means audio entries that come before the first video entry get negative
        // times, e.g. -40000 with a 40000 µs video interval.
        int sequence = -1;
        int video_interval = getVideoTrackInfo().sampleInterval;
        int audio_interval = getAudioTrackInfo() != null ? getAudioTrackInfo().sampleInterval : 0;
        long time = sequence * video_interval;
        long shift = 0;

        for (int sample_index = 0; sample_index < m_total_sample_count; sample_index++) {
            if (m_sample_stream[sample_index] == m_video_stream) {
                sequence += 1;
                shift = 0;
                time = (long) sequence * video_interval;
                m_sample_time[sample_index] = time;
            } else if (m_sample_stream[sample_index] == m_audio_stream) {
                time += shift;
                m_sample_time[sample_index] = time;
                shift = (long) m_sample_length[sample_index] * audio_interval;
            } else {
                m_sample_time[sample_index] = -1;
            }
        }
        Log.i(LOG_TAG, "set sample time done");
    }
    
    /**
     * Debug dump of the parsed header and tracks; it changes no state.
     */
    private void show_log() {
        Log.d(LOG_TAG, "--------< AVI information >--------");
        Log.d(LOG_TAG, "stream count = " + mAviInfo.streamCount);
        Log.d(LOG_TAG, "frame count = " + mAviInfo.frameCount);
        Log.d(LOG_TAG, "frame interval = " + mAviInfo.frameInterval);
        Log.d(LOG_TAG, "video width = " + mAviInfo.width);
        Log.d(LOG_TAG, "video height = " + mAviInfo.height);
        Log.d(LOG_TAG, "--------------< end >--------------");

        for (int track_index = 0; track_index < mTrackInfo.size(); track_index++) {
            TrackInfo track_info = mTrackInfo.get(track_index);
            Log.d(LOG_TAG, "--------< track " + track_index + " information >--------");
            Log.d(LOG_TAG, "mime = " + track_info.mime);
            Log.d(LOG_TAG, "sampleCount = " + track_info.sampleCount);
            Log.d(LOG_TAG, "sampleInterval = " + track_info.sampleInterval);
            Log.d(LOG_TAG, "duration = " + track_info.duration);
            Log.d(LOG_TAG, "maxInputSize = " + track_info.maxInputSize);
            Log.d(LOG_TAG, "width = " + track_info.width);
            Log.d(LOG_TAG, "height = " + track_info.height);
            Log.d(LOG_TAG, "pixelWidthHeightRatio = " + track_info.pixelWidthHeightRatio);
            Log.d(LOG_TAG, "channelCount = " + track_info.channelCount);
            Log.d(LOG_TAG, "sampleRate = " + track_info.sampleRate);
            Log.d(LOG_TAG, "----------------< end >----------------");
        }
    }

    /**
     * Reads the 12-byte RIFF header and requires the RIFF tag and the AVI form type. The declared
     * size counts from after the size field, so it includes the 4-byte form type; subtracting 12 -
     * 8 leaves the bytes of the child chunks (a size of 1000 gives 996). read_list must consume
     * exactly that many bytes, or parsing fails.
     */
    private void read_riff() throws IOException {
        int riff_read_quota = 0;
        byte[] buffer_4 = new byte[4];
        mFile.readFully(buffer_4);
        riff_read_quota += buffer_4.length;
        String header = new String(buffer_4);
        mFile.readFully(buffer_4);
        riff_read_quota += buffer_4.length;
        int length = convert_bytes_to_int(buffer_4);
        mFile.readFully(buffer_4);
        riff_read_quota += buffer_4.length;
        String name = new String(buffer_4);
        if ((header.equals("RIFF") == false) || (name.equals("AVI ") == false)) {
            String error = "Not a AVI file.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
        length -= (riff_read_quota - 8);
        if (length <= 0) {
            String error = "Parsing AVI failed by invalid length: " + length + ".";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
        Log.d(LOG_TAG, "read RIFF " + length);

        riff_read_quota = read_list(length);
        if (riff_read_quota != length || riff_read_quota == -1) {
            String error = "Parsing AVI failed.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
    }

    /**
     * Walks chunks until list_read_quota bytes are consumed, counting every byte it reads or skips
     * in list_read_length. LIST chunks named hdrl or strl are descended into recursively, while
     * movi and other LISTs are skipped. The known plain chunks are read whole and handed to their
     * parse_ methods. Returns the quota on success and -1 on a bad length, a short skip, or a
     * total that does not land exactly on the quota. The parse_ methods and readFully report
     * problems by throwing instead.
     */
    private int read_list(int list_read_quota) throws IOException {
        int list_read_length = 0;
        byte[] buffer_4 = new byte[4];

        while (list_read_length < list_read_quota) {
            mFile.readFully(buffer_4);
            list_read_length += buffer_4.length;
            String name = new String(buffer_4);
            mFile.readFully(buffer_4);
            list_read_length += buffer_4.length;
            int length = convert_bytes_to_int(buffer_4);

            if (name.equals("LIST")) {
                mFile.readFully(buffer_4); // get "LIST" name
                list_read_length += buffer_4.length;
                // A LIST size includes its 4-byte name, which was just read, so the remainder is
                // the body.
                length -= 4;
                String list_name = new String(buffer_4);

                if (length <= 0) {
                    Log.e(LOG_TAG, "Unexpected length " + length + " on LIST " + list_name + ".");
                    list_read_length = -1;
                    break;
                } else {
                    Log.d(LOG_TAG, "read LIST " + list_name + " " + length);
                }

                if (list_name.equals("movi")) {
                    // At the top level, list_read_length counts bytes after the 12-byte RIFF
                    // header, and the 12 bytes of this LIST header were just counted. So 12 +
                    // list_read_length - 4 is the file position of the movi tag, where idx1
                    // offsets start. Example: a LIST header at file byte 2048 makes
                    // list_read_length 2048 and the offset 2056.
                    m_media_data_header_offset = list_read_length + 12 - 4;
                    Log.d(LOG_TAG, "skip LIST movi");
                    // The media data is not read here; samples are fetched later by
                    // read_sample_data.
                    int skiped_length = mFile.skipBytes(length);
                    if (skiped_length < length) {
                        list_read_length = -1;
                        break;
                    }
                    list_read_length += skiped_length;
                } else if (list_name.equals("hdrl") || list_name.equals("strl")) {
                    // The nested call returns either its full quota or -1, so anything short of
                    // length means the sublist failed.
                    int return_length = read_list(length);
                    if (return_length >= length) {
                        list_read_length += return_length;
                    } else {
                        list_read_length = -1;
                        break;
                    }
                } else {
                    Log.d(LOG_TAG, "skip unused LIST " + list_name);
                    int skiped_length = mFile.skipBytes(length);
                    if (skiped_length < length) {
                        list_read_length = -1;
                        break;
                    }
                    list_read_length += skiped_length;
                }
            } else {
                if (length <= 0) {
                    Log.e(LOG_TAG, "Unexpected length " + length + " on " + name + ".");
                    list_read_length = -1;
                    break;
                } else if (length > mFile.length() - mFile.getFilePointer()) {
                    Log.e(LOG_TAG, "Length " + length + " on " + name + " exceeds file size.");
                    list_read_length = -1;
                    break;
                } else {
                    Log.d(LOG_TAG, "read chunk " + name + " " + length);
                }

                if (name.equals("avih")) {
                    byte[] buffer = new byte[length];
                    mFile.readFully(buffer);
                    list_read_length += buffer.length;
                    parse_avih(buffer);
                } else if (name.equals("strh")) {
                    byte[] buffer = new byte[length];
                    mFile.readFully(buffer);
                    list_read_length += buffer.length;
                    parse_strh(buffer);
                } else if (name.equals("strf")) {
                    byte[] buffer = new byte[length];
                    mFile.readFully(buffer);
                    list_read_length += buffer.length;
                    list_read_length += mFile.skipBytes(length & 1); // an odd chunk is padded to even size
                    parse_strf(buffer);
                } else if (name.equals("idx1")) {
                    byte[] buffer = new byte[length];
                    mFile.readFully(buffer);
                    list_read_length += buffer.length;
                    parse_idx1(buffer);
                } else {
                    Log.d(LOG_TAG, "skip unused chunk " + name);
                    // RIFF chunks are word aligned, so an odd length is followed by one pad byte.
                    // That byte must be skipped too, or the next header would be read one byte
                    // early.
                    int padded_length = length + (length & 1);
                    int skiped_length = mFile.skipBytes(padded_length);
                    if (skiped_length < padded_length) {
                        list_read_length = -1;
                        break;
                    }
                    list_read_length += skiped_length;
                }
            }
        }

        // A last chunk that runs past the quota also ends up here as -1.
        if (list_read_length != list_read_quota) {
            list_read_length = -1;
        }
        return list_read_length;
    }

    /**
     * Reads little-endian fields of the 56-byte main header at fixed offsets: microseconds per
     * frame at byte 0, total frames at 16, stream count at 24, width at 32 and height at 36.
     */
    private void parse_avih(byte[] data) throws IOException {
        if (data.length < 56) {
            String error = "Broken chunk(avih): incorrect length.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
        
        byte[] buffer_4 = new byte[4];
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        input.readFully(buffer_4);
        int dwMicroSecPerFrame = convert_bytes_to_int(buffer_4); // us per frame
        input.skip(12);
        input.readFully(buffer_4);
        int dwTotalFrames = convert_bytes_to_int(buffer_4); // frame count
        input.skip(4);
        input.readFully(buffer_4);
        int dwStreams = convert_bytes_to_int(buffer_4); // stream count
        input.skip(4);
        input.readFully(buffer_4);
        int dwWidth = convert_bytes_to_int(buffer_4); // video width
        input.readFully(buffer_4);
        int dwHeight = convert_bytes_to_int(buffer_4); // video height
        input.close();
        
        mAviInfo = new AviInfo(dwStreams,  dwTotalFrames, dwMicroSecPerFrame, dwWidth, dwHeight);
    }

    /**
     * Reads fixed offsets of the 56-byte stream header: type at 0, handler at 4, scale at 20, rate
     * at 24, length at 32, suggested buffer size at 36, and 16-bit width and height at 52 and 54.
     * Only types and handlers known to get_mime are accepted, and a zero scale, rate or length
     * also throws, which keeps the division in TrackInfo defined. Each accepted header appends one
     * TrackInfo, so track positions follow the order of the strh chunks.
     */
    private void parse_strh(byte[] data) throws IOException {
        if (data.length < 56) {
            String error = "Broken chunk(strh): incorrect length.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
        
        byte[] buffer_2 = new byte[2];
        byte[] buffer_4 = new byte[4];
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        input.readFully(buffer_4);
        String fccType = new String(buffer_4);
        input.readFully(buffer_4);
        int fccHandler = convert_bytes_to_int(buffer_4);
        input.skip(12);
        input.readFully(buffer_4);
        int dwScale = convert_bytes_to_int(buffer_4);
        input.readFully(buffer_4);
        int dwRate = convert_bytes_to_int(buffer_4);
        input.skip(4);
        input.readFully(buffer_4);
        int dwLength = convert_bytes_to_int(buffer_4);
        input.readFully(buffer_4);
        int dwSuggestedBufferSize = convert_bytes_to_int(buffer_4);
        input.skip(12);
        input.readFully(buffer_2);
        int dwWidth = convert_bytes_to_int(buffer_2);
        input.readFully(buffer_2);
        int dwHeight = convert_bytes_to_int(buffer_2);
        input.close();
        
        String mime = get_mime(fccType, fccHandler);
        if (mime != null && dwScale > 0 && dwRate > 0 && dwLength > 0) {
            if (mime.startsWith("video")) {
                mTrackInfo.add(new TrackInfo(mime, dwScale, dwRate, dwLength, dwSuggestedBufferSize, dwWidth, dwHeight));
            } else if (mime.startsWith("audio")) {
                mTrackInfo.add(new TrackInfo(mime, dwScale, dwRate, dwLength, dwSuggestedBufferSize));
            }
        } else {
            String error = "Broken chunk(strh): unexpected content.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
    }

    /**
     * Reads the format tag, channel count and sample rate from the start of the format block. They
     * are applied to the most recently added track, the one whose strh preceded this strf. For a
     * video track the block is read and then ignored.
     */
    private void parse_strf(byte[] data) throws IOException {
        if (data.length < 16) {
            String error = "Broken chunk(strf): incorrect length.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
        
        byte[] byte_2 = new byte[2];
        byte[] byte_4 = new byte[4];
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        input.readFully(byte_2);
        int wFormatTag = convert_bytes_to_int(byte_2);
        input.readFully(byte_2);
        int nChannels = convert_bytes_to_int(byte_2);
        input.readFully(byte_4);
        int nSamplesPerSec = convert_bytes_to_int(byte_4);
        input.close();
        
        if (mTrackInfo.size() > 0) {
            TrackInfo current_track_info = mTrackInfo.get(mTrackInfo.size() - 1);
            if (current_track_info.mime.startsWith("audio")) {
                current_track_info.setAudioInfo(wFormatTag, nChannels, nSamplesPerSec);
            }
        } else {
            String error = "Broken chunk(strf): corresponding strh not found.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }
    }

    /**
     * Each 16-byte entry holds a chunk ID, flags, offset and length. Only the two leading ASCII
     * characters of the ID are kept, parsed as a decimal stream number (the characters 0 and 1
     * give 1); a non-numeric prefix throws.
     */
    private void parse_idx1(byte[] data) throws IOException {
        byte[] byte_stream = new byte[2];
        byte[] byte_flag = new byte[4];
        byte[] byte_offset = new byte[4];
        byte[] byte_length = new byte[4];
        // Integer division ignores trailing bytes that do not make up a full entry.
        m_total_sample_count = data.length / 16;
        if (m_total_sample_count > 0) {
            m_sample_stream = new int[m_total_sample_count];
            m_sample_flag_key = new boolean[m_total_sample_count];
            m_sample_offset = new int[m_total_sample_count];
            m_sample_length = new int[m_total_sample_count];
            m_sample_time = new long[m_total_sample_count];
        } else {
            String error = "Broken chunk(idx1): empty index.";
            Log.e(LOG_TAG, error);
            throw new IOException(error);
        }

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        for (int sample_index = 0; sample_index < m_total_sample_count; sample_index++) {
            input.readFully(byte_stream);
            input.skip(2); // skip the two-character chunk type
            input.readFully(byte_flag);
            input.readFully(byte_offset);
            input.readFully(byte_length);

            int stream;
            try {
                stream = Integer.parseInt(new String(byte_stream));
            } catch (NumberFormatException e) {
                stream = -1;
            }
            if (stream < 0) {
                input.close();
                String error = "Broken chunk(idx1): invalid stream number.";
                Log.e(LOG_TAG, error);
                throw new IOException(error);
            }
            m_sample_stream[sample_index] = stream;
            m_sample_flag_key[sample_index] = convert_bytes_to_int(byte_flag) == AVIIF_KEYFRAME ? true : false;
            m_sample_offset[sample_index] = convert_bytes_to_int(byte_offset);
            m_sample_length[sample_index] = convert_bytes_to_int(byte_length);
        }
        input.close();
    }

    /**
     * Maps a stream type and handler to a mime, or returns null for anything unsupported, which
     * makes parse_strh throw. Audio with the default handler gets the bare prefix "audio", which
     * passes the startsWith checks; setAudioInfo replaces it only for the PCMU format tag.
     */
    private String get_mime(String fccType, int fccHandler) {
        String mime = null;

        if (fccType.equals(AVIST_VIDEO)) {
            switch (fccHandler) {
            case CODEC_HANDLER_H264_LOWER:
            case CODEC_HANDLER_H264_UPPER:
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                break;
            default:
                break;
            }
        } else if (fccType.equals(AVIST_AUDIO)) {
            switch (fccHandler) {
            case CODEC_HANDLER_PCMU:
                mime = MediaFormat.MIMETYPE_AUDIO_G711_MLAW;
                break;
            case CODEC_HANDLER_AUDIO_DEFAULT: // refined later by the strf format tag
                mime = "audio";
                break;
            default:
                break;
            }
        }
        return mime;
    }
    
    /**
     * The index offset points at the sample chunk's header. The 4-byte ID is skipped, and the
     * 4-byte length that follows is taken as the sample size instead of the idx1 length. The
     * payload is copied into buffer at its current position, advancing that position.
     */
    private int read_sample_data(ByteBuffer buffer, int offset) throws IOException, BufferOverflowException {
        int result = -1;
        byte[] buffer_4 = new byte[4];        
        mFile.seek(offset);
        mFile.skipBytes(4);
        mFile.readFully(buffer_4);
        result = convert_bytes_to_int(buffer_4);
        if (result > 0 && result <= MAX_SAMPLE_SIZE) {
            byte[] sample_data = new byte[result];
            mFile.readFully(sample_data);
            buffer.put(sample_data);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Uses the same chunk layout as above; returns null for a length outside 1..MAX_SAMPLE_SIZE.
     */
    private byte[] read_sample_data(int offset) throws IOException, BufferOverflowException {
        byte[] sample_data = null;
        byte[] buffer_4 = new byte[4];        
        int length = 0;
        mFile.seek(offset);
        mFile.skipBytes(4);
        mFile.readFully(buffer_4);
        length = convert_bytes_to_int(buffer_4);
        if (length > 0 && length <= MAX_SAMPLE_SIZE) {
            sample_data = new byte[length];
            mFile.readFully(sample_data);
        }
        return sample_data;
    }

    /**
     * Scans linearly from current_index for the next entry of the given stream and returns -1 when
     * none remains. Callers pass the previous index + 1, so each step costs at most the distance
     * to the next matching entry.
     */
    private int find_next_sample(int current_index, int track) {
        int track_index = -1;
        for (int i = current_index; i < m_total_sample_count; i++) {
            if (m_sample_stream[i] == track) {
                track_index = i;
                break;
            }
        }
        return track_index;
    }

    /**
     * Little-endian: byte i is shifted by 8·i bits, so {0x10,0,0,0} gives 16 and the two-byte
     * {0x01,0x02} gives 513. Four bytes with the top bit set in the last one give a negative int.
     */
    private int convert_bytes_to_int(byte[] data) {
        int value = 0;

        for (int i = 0; i < data.length; i++) {
            int temp = (data[i] & 0xFF) << (i * 8);
            value += temp;
        }

        return value;
    }

    /**
     * Per-stream format built from strh and, for audio, completed by strf. Optional fields hold
     * NO_VALUE (-1) when the file's value is absent or not positive.
     */
    public static class TrackInfo {
        private static final int NO_VALUE = -1;
        
        public String mime;
        public int sampleCount;
        public int sampleInterval; // unit: us, 1us = 1000ns = 0.001ms
        public long duration; // unit: us, 1us = 1000ns = 0.001ms
        public int maxInputSize;
        public int width;
        public int height;
        public float pixelWidthHeightRatio;
        public int formatTag;
        public int channelCount;
        public int sampleRate;

        public TrackInfo(String mime,
                         int dwScale,
                         int dwRate,
                         int dwLength,
                         int dwSuggestedBufferSize,
                         int width,
                         int height) {
            this.mime = mime;
            this.sampleCount = dwLength;
            // Scale/rate is seconds per sample, converted to whole microseconds by integer
            // division: scale 1 with rate 25 gives 40000, and with rate 8000 gives 125.
            this.sampleInterval = 1000000 * dwScale / dwRate;
            // Counts one interval more than the sample count: 250 samples of 40000 µs give
            // 10040000.
            this.duration = (long) sampleInterval * (this.sampleCount + 1);
            this.maxInputSize = checkOptionalValue(dwSuggestedBufferSize);

            this.width = checkOptionalValue(width);
            this.height = checkOptionalValue(height);
            // Computed from the raw arguments, so a zero or negative side gives NO_VALUE.
            this.pixelWidthHeightRatio = checkWidthHeightRatio(width, height);

            this.formatTag = NO_VALUE;
            this.channelCount = NO_VALUE;
            this.sampleRate = NO_VALUE;
        }
        
        public TrackInfo(String mime,
                         int dwScale,
                         int dwRate,
                         int dwLength,
                         int dwSuggestedBufferSize) {
            this.mime = mime;
            this.sampleCount = dwLength;
            this.sampleInterval = 1000000 * dwScale / dwRate;
            this.duration = (long) sampleInterval * (this.sampleCount + 1);
            this.maxInputSize = checkOptionalValue(dwSuggestedBufferSize);

            this.width = NO_VALUE;
            this.height = NO_VALUE;
            this.pixelWidthHeightRatio = NO_VALUE;

            this.formatTag = NO_VALUE;
            this.channelCount = NO_VALUE;
            this.sampleRate = NO_VALUE;
        }

        /**
         * Called by parse_strf after the track's strh has been parsed. Only the PCMU tag changes
         * the mime; other tags are stored as they are.
         */
        public void setAudioInfo(int formatTag, int channelCount, int sampleRate) {
            this.formatTag = checkOptionalValue(formatTag); // format tag
            if (this.formatTag == FORMAT_TAG_PCMU) { // if PCMU, overwrite mime
                this.mime = MediaFormat.MIMETYPE_AUDIO_G711_MLAW;
            }
            this.channelCount = checkOptionalValue(channelCount);
            this.sampleRate = checkOptionalValue(sampleRate);
        }
        
        private int checkOptionalValue(int value) {
            return value <= 0 ? NO_VALUE : value;
        }
        
        private float checkWidthHeightRatio(int width, int height) {
            return width > 0 && height > 0 ? (float)width / (float)height : NO_VALUE;
        }
    }
}
