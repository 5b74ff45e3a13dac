/*
 * Reassembles CloudAgentCommand packets that reach it whole or in pieces, and reports each parsed
 * command or unusable chunk through a Callback. Callers hand in (peerId, componentId, bytes)
 * through huzzaDataHandler, which posts them to a private HandlerThread. All parsing and all
 * fragment state is handled on that one thread, in arrival order. A chunk that parses alone is
 * delivered at once. A chunk that looks like the truncated start of a command opens a recovery
 * task for its (peerId, componentId) pair, and later chunks for that pair are buffered until their
 * total length matches the length the header declared.
 */
package com.elvefen.huzza.plugin;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.elvefen.huzza.utility.TLV;
import com.elvefen.huzza.utility.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CloudAgent {
    private static final String TAG = "CloudAgent";
    private static final boolean DEBUG = false;
    private static final String THREAD_NAME = "CloudAgentThread";

    /**
     * Values for Message.what; handleMessage switches on them and ignores any other value.
     */
    private static final int ACTION_PARSE_DATA = 0;
    private static final int ACTION_SHOW_COMMAND_RECOVER_INFO = 1;

   /**
    * The thread is started in the constructor and the handler is bound to its looper, so every
    * posted message runs on this thread.
    */
   private HandlerThread mThread;
   private Handler mHandler;
   /**
    * Never null after construction: a null argument is replaced by DEFAULT_CALLBACK, so the inner
    * classes can call it without checks.
    */
   private Callback mCallback;

   /**
    * No-op callback used when the constructor receives null, so results are silently discarded.
    */
   private static Callback DEFAULT_CALLBACK = new Callback() {

       @Override
        public void onParseCloudAgentCommandSuccess(String peerId, int componentId, CloudAgentCommand cloudAgentCommand) {
            // do nothing
        }

        @Override
        public void onParseCloudAgentCommandFailure(String peerId, int componentId, byte[] data) {
            // do nothing
        }
   };

    /**
     * Both methods are invoked on the CloudAgentThread, not on the thread that called
     * huzzaDataHandler. A failure call carries the raw bytes of one rejected chunk.
     */
    public interface Callback {
        void onParseCloudAgentCommandSuccess(String peerId, int componentId, CloudAgentCommand cloudAgentCommand);

        void onParseCloudAgentCommandFailure(String peerId, int componentId, byte[] data);
    }

    /**
     * Immutable carrier for one huzzaDataHandler call, passed to the handler thread through
     * Message.obj.
     */
    private class HuzzaData {
        public final String peerId;
        public final int componentId;
        public final byte[] data;

        HuzzaData(String peerId, int componentId, byte[] data) {
            // These checks run in huzzaDataHandler on the caller's thread, so a null argument
            // throws there and nothing is posted.
            if (peerId == null) {
                Log.e(TAG, "peerId shoud not be null");
                throw new IllegalArgumentException("peerId shoud not be null");
            }

            if (data == null) {
                Log.e(TAG, "data shoud not be null");
                throw new IllegalArgumentException("data shoud not be null");
            }

            this.peerId = peerId;
            this.componentId = componentId;
            this.data = data;
        }
    }

    /**
     * Holds the reassembly state shared by all peers. Fragments of every pair sit in one list in
     * arrival order, and the task list holds at most one task per (peerId, componentId), because
     * add creates a task only when getTaskLocation finds none.
     */
    private class CloudAgentCommandFragmentRecover {
        /**
         * Both lists are touched only from handler-thread code paths, so they are used without
         * locking.
         */
        private List<RecoverTask> mTaskList = new ArrayList<RecoverTask>();
        private List<FragmentData> mFragmentDataList = new ArrayList<FragmentData>();

        /**
         * One buffered chunk. createTime is recorded only for display in the task list dump.
         */
        private class FragmentData {
            public final String peerId;
            public final int componentId;
            public final byte[] data;
            public final long createTime;

            public FragmentData(String peerId, int componentId, byte[] data) {
                this.peerId = peerId;
                this.componentId = componentId;
                this.data = data;
                this.createTime = System.currentTimeMillis();
            }
        }

        /**
         * Tracks one pair being reassembled. Its expected total length always comes from the first
         * fragment of that pair still in mFragmentDataList.
         */
        private class RecoverTask {
            public final String mPeerId;
            public final int mComponentId;
            /**
             * Header-declared value length plus TLV.HEADER_LENGTH, i.e. the full byte count the
             * reassembled command must have.
             */
            private int mExpectRecoverDataLength;
            private long mCreateTime;

            public RecoverTask(String peerId, int componentId) {
                if (peerId == null) {
                    throw new IllegalArgumentException("peerId should not be null.");
                }
                mPeerId = peerId;
                mComponentId = componentId;
                if (updateTaskInfo() == false) {
                    throw new IllegalArgumentException("data is not found, please ensure data has added to mFragmentDataList.");
                }
            }

            /**
             * Scans the shared list for the earliest fragment of this pair and reloads the
             * expected length and time from it. Returns false when none remains, which callers
             * treat as "drop the task".
             */
            private boolean updateTaskInfo() {
                for (FragmentData fragmentData : mFragmentDataList) {
                    if (fragmentData.peerId.equals(mPeerId) && fragmentData.componentId == mComponentId) {
                        // Copies the L_LENGTH bytes starting at offset T_LENGTH into a fresh
                        // buffer and decodes them. For example, a length field reading 20 makes
                        // the task wait for 20 + TLV.HEADER_LENGTH bytes in total.
                        mExpectRecoverDataLength = Util.byteToInt(ByteBuffer.allocate(TLV.L_LENGTH).put(fragmentData.data, TLV.T_LENGTH, TLV.L_LENGTH).array()) + TLV.HEADER_LENGTH;
                        mCreateTime = fragmentData.createTime;
                        return true;
                    }
                }

                Log.e(TAG, "fragmentData is not found in the list, you can remove this task");
                return false;
            }

            /**
             *  <p>
             *  Drop all fragment packet until find the next CloudAgentCommand header
             *  </p>
             *  @return true : find the next header
             */
            public boolean dropPerviousDataUtilFindNextCloudAgentCommandHeader() {
                // Step one: walk from the front of the shared list to this pair's earliest
                // fragment, report it as a failure and remove it. The header check below runs on
                // every fragment visited, including other pairs' fragments, and only logs; it
                // never stops the loop.
                for (int i = 0; i < mFragmentDataList.size(); i++) {
                    FragmentData fragmentData = mFragmentDataList.get(i);
                    if (!isFirstFragmentDataOfCloudAgentCommand(fragmentData.data)) {
                        Log.e(TAG, "First drop data is not cloud agent command header, it should not be happened.\n" +
                                "Please help to report this bug to author, thanks.");
                        Log.e(TAG, "peerId = " + mPeerId + ", componentId = " + mComponentId);
                        Util.showByteArray(fragmentData.data, "ErrorData");
                        showTaskList();
                        showFragmentDataList();
                    }

                    if (fragmentData.peerId.equals(mPeerId) && fragmentData.componentId == mComponentId) {
                        mCallback.onParseCloudAgentCommandFailure(mPeerId, mComponentId, fragmentData.data);
                        mFragmentDataList.remove(i);
                        break;
                    }
                }

                // Step two: remove and report this pair's following fragments until one that
                // passes isFirstFragmentDataOfCloudAgentCommand is reached; that one becomes the
                // new start of the task.
                for (int i = 0; i < mFragmentDataList.size(); i++) {
                    FragmentData fragmentData = mFragmentDataList.get(i);
                    if (fragmentData.peerId.equals(mPeerId) && fragmentData.componentId == mComponentId) {
                        if (isFirstFragmentDataOfCloudAgentCommand(fragmentData.data)) {
                            break;
                        }

                        mCallback.onParseCloudAgentCommandFailure(mPeerId, mComponentId, fragmentData.data);
                        // Decrementing i keeps the loop on the element that shifted into the
                        // removed slot.
                        mFragmentDataList.remove(i--);
                    }
                }

                // Re-reads the expected length from the surviving header fragment, or returns
                // false if every fragment of the pair was dropped.
                return updateTaskInfo();
            }
        }

        /**
         * Appends first, because the RecoverTask constructor and recover both look the fragment up
         * in mFragmentDataList.
         */
        public void add(String peerId, int componentId, byte[] data) {
            if (peerId == null) {
                throw new IllegalArgumentException("peerId should not be null");
            }

            if (data == null) {
                throw new IllegalArgumentException("data should not be null");
            }

            FragmentData fragmentData = new FragmentData(peerId, componentId, data);
            mFragmentDataList.add(fragmentData);

            // A new task is not checked for completion here. Callers open a task only with a chunk
            // isFirstFragmentDataOfCloudAgentCommand accepted, and such a chunk is shorter than
            // its declared length.
            if (!taskIsExist(peerId, componentId)) {
                mTaskList.add(new RecoverTask(peerId, componentId));
            } else {
                recover(peerId, componentId);
            }
        }

        /**
         * Compares the pair's buffered byte total with the task's expected length. Equal means
         * concatenate and parse, smaller means wait for more chunks, larger means discard leading
         * chunks and try again.
         */
        private void recover(String peerId, int componentId) {
            // 1. check CloudAgentCommand is exist in task list
            int taskLocation = getTaskLocation(peerId, componentId);
            if (taskLocation < 0) {
                Log.w(TAG, "recover(): task is not exist");
                return;
            }

            RecoverTask task = mTaskList.get(taskLocation);

            // 2. check data length is equals expection recover data length.
            int dataLength = 0;
            // Sums only this pair's fragments; fragments of other pairs interleaved in the list
            // are skipped.
            for(int i= 0; i < mFragmentDataList.size(); i++) {
                FragmentData fragmentData = mFragmentDataList.get(i);
                if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
                    dataLength += fragmentData.data.length;
                }
            }

            if (dataLength == 0) {
                Log.w(TAG, "recover(): is no fragment data in list");
                return;
            }

            // Example: an expected length of 30 with chunks of 8, 8, 8 and 6 bytes reaches this
            // branch on the fourth chunk.
            if (dataLength == task.mExpectRecoverDataLength) {
                try {
                    // data is found, try to recover the CloudAgentCommand.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(task.mExpectRecoverDataLength);
                    for (FragmentData fragmentData : mFragmentDataList) {
                        if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
                            byteBuffer.put(fragmentData.data);
                        }
                    }

                    // parser CloudAgent command
                    List<CloudAgentCommand> cloudAgentCommandList = CloudAgentCommand.parser(byteBuffer.array());

                    // recover success
                    for (CloudAgentCommand cloudAgentCommand : cloudAgentCommandList) {
                        mCallback.onParseCloudAgentCommandSuccess(peerId, componentId, cloudAgentCommand);
                    }
                } catch (TLV.TlvException e) {
                    // recover fail
                    for (FragmentData fragmentData : mFragmentDataList) {
                        // On a parse error every chunk of the pair is reported separately, so the
                        // callback sees the original pieces rather than the joined buffer.
                        if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
                            mCallback.onParseCloudAgentCommandFailure(peerId, componentId, fragmentData.data);
                        }
                    }
                }

                // remove used fragment data
                for (int i = 0; i < mFragmentDataList.size(); i++) {
                    FragmentData fragmentData = mFragmentDataList.get(i);
                    if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
                        // Fragments are cleared whether parsing succeeded or not, so the next
                        // chunk for this pair starts from an empty state.
                        mFragmentDataList.remove(i--);
                    }
                }

                // taskLocation is still valid because nothing above changed mTaskList.
                mTaskList.remove(taskLocation);
            } else if (dataLength < task.mExpectRecoverDataLength) {
                return;
            } else if (dataLength > task.mExpectRecoverDataLength) {
                // Maybe this potential problem
                // 1. two task has the same peerId and componentId
                // 2. save the wrong data

                /*
                 * If this potential problem is happend
                 * Step 1. Drop those data until find a cloud agent command header
                 * Step 2. Parser those data
                 *
                 */

                if (task.dropPerviousDataUtilFindNextCloudAgentCommandHeader() == false) {
                    // No header fragment is left for this pair, so the task is dropped; its
                    // removed chunks were already reported as failures.
                    mTaskList.remove(taskLocation);
                } else {
                    // dataLength still holds the total from before the drop. When it exceeds the
                    // newly loaded expected length, recover runs again and recomputes the sum over
                    // what remains; otherwise the task waits for more chunks.
                    if (dataLength > task.mExpectRecoverDataLength) {
                        recover(peerId, componentId);
                    }
                }
            }
        }

        /**
         *  <p>
         *  Remove task and call callback function when cannot recover one CloudAgentCommand.
         *  <p>
         */
        public void removeTaskAndReturnFailureCallback(String peerId, int componentId) {
            // Used when a complete packet arrives for a pair with a pending task. The pending
            // chunks are reported as failures in order and discarded with the task.
            if (peerId == null) {
                Log.w(TAG, "removeTaskAndReturnFailureCallback(): peerId shoud not be null");
                return;
            }

            // No task means no buffered fragments for this pair, so there is nothing to report.
            int taskLocation = getTaskLocation(peerId, componentId);
            if (taskLocation < 0) {
                return;
            }

            for (int i = 0; i < mFragmentDataList.size(); i++) {
                FragmentData fragmentData = mFragmentDataList.get(i);
                if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
                    mCallback.onParseCloudAgentCommandFailure(peerId, componentId, fragmentData.data);
                    mFragmentDataList.remove(i--);
                }
            }

            mTaskList.remove(taskLocation);
        }

        /**
         * True when a reassembly is in progress for the pair; parseData uses this to route
         * unparsable chunks.
         */
        public boolean taskIsExist(String peerId, int componentId) {
            return getTaskLocation(peerId, componentId) >= 0;
        }

        /**
         * Linear search returning the list index, or -1 for a null peerId or no match.
         */
        public int getTaskLocation(String peerId, int componentId) {
            if (peerId == null) {
                Log.w(TAG, "getTaskLocation(): peerId should not be null.");
                return -1;
            }

            for (int i = 0; i < mTaskList.size(); i++) {
                RecoverTask task = mTaskList.get(i);
                if (task.mPeerId.equals(peerId) && task.mComponentId == componentId) {
                    return i;
                }
            }

            return -1;
        }

        public void showTaskList() {
            Log.i(TAG, "====== CloudAgentCommand RecoverTask List =======");
            if (mTaskList.isEmpty()) {
                Log.i(TAG, "Task List is Empty");
            } else {
                int index = 0;
                for (RecoverTask task : mTaskList) {
                    // Peer ID padded to 10 characters, component, expected byte count and fragment
                    // creation time in epoch milliseconds.
                    Log.i(TAG, String.format("%3d. %10s,%3d,%4d bytes, %d ms", index, task.mPeerId, task.mComponentId, task.mExpectRecoverDataLength, task.mCreateTime));
                    index++;
                }
            }
        }

        public void showFragmentDataList() {
            Log.i(TAG, "====== CloudAgentCommand FragmentData List ======");

            if (mFragmentDataList.isEmpty()) {
                Log.i(TAG, "Fragment Data List is Empty");
            } else {
                int index = 0;
                for (FragmentData fragmentData : mFragmentDataList) {
                    Log.i(TAG, String.format("%3d. %10s,%3d,%4d bytes", index, fragmentData.peerId, fragmentData.componentId, fragmentData.data.length));
                    index++;
                }
            }
        }
    }

    private CloudAgentCommandFragmentRecover mCloudAgentCommandRecover = new CloudAgentCommandFragmentRecover();

    /**
     * The anonymous Handler is an inner class holding a reference to this CloudAgent, which the
     * annotation accepts.
     */
    @SuppressLint("HandlerLeak")
    public  CloudAgent(Callback callback) {
        // The recover field is already initialised at this point, as field initialisers run before
        // the constructor body.
        mCallback = (callback == null ? DEFAULT_CALLBACK : callback);

        // The thread must be started before getLooper is called, because HandlerThread returns no
        // looper for a thread that is not alive.
        mThread = new HandlerThread(THREAD_NAME);
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Both actions run here on the CloudAgentThread, so parsing and the debug dumps
                // never overlap.
                switch(msg.what) {
                case ACTION_PARSE_DATA:
                    HuzzaData huzzaData = (HuzzaData) msg.obj;
                    parseData(huzzaData.peerId, huzzaData.componentId, huzzaData.data);
                    break;
                case ACTION_SHOW_COMMAND_RECOVER_INFO:
                    mCloudAgentCommandRecover.showTaskList();
                    mCloudAgentCommandRecover.showFragmentDataList();
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * Returns right away; parsing happens later on the handler thread in the order calls were
     * made. Message.obtain reuses a pooled message.
     */
    public void huzzaDataHandler(String peerId, int componentId, byte[] data) {
        Message msg = Message.obtain();
        msg.what = ACTION_PARSE_DATA;
        msg.obj = new HuzzaData(peerId, componentId, data);
        mHandler.sendMessage(msg);
    }

    /**
     * Dumps are queued behind earlier data, so they show the state after all previously submitted
     * chunks.
     */
    public void showCommandRecoverInfo() {
        Message msg = Message.obtain();
        msg.what = ACTION_SHOW_COMMAND_RECOVER_INFO;
        mHandler.sendMessage(msg);
    }

    /**
     * Decides per chunk: parse it whole, add it to a pending reassembly, start a new one, or
     * reject it.
     */
    private void parseData(String peerId, int componentId, byte[] data) {
        try {
            List<CloudAgentCommand> cloudAgentCommandList = CloudAgentCommand.parser(data);
            // A chunk that parses alone replaces any half-built command of the same pair; the
            // stale fragments are reported as failures before the new commands are delivered.
            mCloudAgentCommandRecover.removeTaskAndReturnFailureCallback(peerId, componentId);

            for (CloudAgentCommand cloudAgentCommand : cloudAgentCommandList) {
                mCallback.onParseCloudAgentCommandSuccess(peerId, componentId, cloudAgentCommand);
            }
        } catch (TLV.TlvException e) {
            // While a task is open, every unparsable chunk of the pair is buffered, even one that
            // does not look like a header.
            if (mCloudAgentCommandRecover.taskIsExist(peerId, componentId)) {
                mCloudAgentCommandRecover.add(peerId, componentId, data);
            } else {
                // Without a task, only a truncated command header can start reassembly; anything
                // else is an immediate failure.
                if (isFirstFragmentDataOfCloudAgentCommand(data)) {
                    mCloudAgentCommandRecover.add(peerId, componentId, data);
                } else {
                    mCallback.onParseCloudAgentCommandFailure(peerId, componentId, data);
                }
            }
        }
    }

    /**
     *  <p>
     *  return true when data is format of cloud agent command and is partial cloud agent command
     * <p>
     *  @param data
     *  @return true : data is first fragment data of cloud agent command.
     */
    private boolean isFirstFragmentDataOfCloudAgentCommand(byte[] data) {
        // Accepts a chunk only when it carries the command prefix, is not a complete TLV by
        // itself, and declares a value longer than the bytes it holds.
        if (data == null) {
            Log.w(TAG, "Data should not be null");
            return false;
        }

        // Shorter than the header means the length field cannot be read, so the chunk cannot open
        // a task.
        if (data.length < TLV.HEADER_LENGTH) {
            return false;
        }

        // Reads the first two bytes as the prefix and compares them with CloudAgentCommand.PREFIX.
        if (Util.byteToInt(new byte[] {data[0], data[1]}) != CloudAgentCommand.PREFIX) {
            return false;
        }

        if(TLV.isTlvFormat(data)) {
            return false;
        }

        // Example: with a declared value length of 20, a chunk of TLV.HEADER_LENGTH + 8 bytes is a
        // first fragment, while one of TLV.HEADER_LENGTH + 20 bytes fails the check below and
        // returns false.
        int valueLength = Util.byteToInt(ByteBuffer.allocate(TLV.L_LENGTH).put(data, TLV.T_LENGTH, TLV.L_LENGTH).array());
        // A zero value length is rejected, since such a command cannot span several chunks.
        if (valueLength > 0 &&
           (valueLength + TLV.HEADER_LENGTH) > data.length) {
            return true;
        }

        return false;
    }

    /**
     * Feeds scripted sequences through huzzaDataHandler and dumps the recovery state after each;
     * results appear only in the log and through the callback.
     */
    public void unitTest() {
        // packet 1 : one simple command
        byte[] data = CloudAgentCommand.builder(0, 0, "test", "test", null, null, null, null, null, -1);
        Util.showByteArray(data, "test");
        huzzaDataHandler("600000123", 0, data);
        showCommandRecoverInfo();

        // packet 2 : three simple command
        huzzaDataHandler("600000123", 0, ByteBuffer.allocate(data.length * 3).put(data).put(data).put(data).array());
        showCommandRecoverInfo();

        // Splits one command into 8-byte chunks. The loop runs expectPacketCount + 1 times and the
        // last chunk carries the remainder; for example a 30-byte command gives 3, then chunks of
        // 8, 8, 8 and 6.
        int packetSize = 8;
        int expectPacketCount = data.length / packetSize;

        // packet 3 : split packet from data 1 to 8 byte in a packet
        for (int i = 0; i <= expectPacketCount; i++) {
            int realPacketSize = ((i == expectPacketCount) ? data.length % packetSize : packetSize);
            byte[] packet = ByteBuffer.allocate(realPacketSize).put(data, i * packetSize, realPacketSize).array();
            huzzaDataHandler("600000123", 0, packet);
        }
        showCommandRecoverInfo();

        // packet 4 : interleaved two packet
        for (int i = 0; i <= expectPacketCount; i++) {
            int realPacketSize = ((i == expectPacketCount) ? data.length % packetSize : packetSize);
            byte[] packet = ByteBuffer.allocate(realPacketSize).put(data, i * packetSize, realPacketSize).array();
            // The same chunks go to two peer IDs in turn, giving two tasks whose fragments
            // interleave in the shared list but are summed per pair.
            huzzaDataHandler("600000123", 0, packet);
            huzzaDataHandler("700000131", 0, packet);
        }
        showCommandRecoverInfo();

        // packet 5 : test drop data
        // structure : <drop data> + <previous data> + <previous data> + <drop data> + <drop data>

        // drop data error : a too short cloud agent command
        huzzaDataHandler("600000123", 0, new byte[] {(byte) 0xFF, (byte) 0xFF});

        // drop data error : wrong cloud agent command header
        huzzaDataHandler("600000123", 0, new byte[] {0x00, 0x01, 0x00, 0x00, 0x00});
        // These chunks start with a different prefix, so with no task open they are reported as
        // failures rather than buffered.
        huzzaDataHandler("600000123", 0, new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x0F});

        // previous data : a cloud agent command header
        huzzaDataHandler("600000123", 0, new byte[] {(byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x0F});

        // previout data error : he format is cloud agent command header,
        // but its value_lenth is not equals the length of previous data.
        huzzaDataHandler("600000123", 0, new byte[] {(byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x0F});

        // Sent after a header chunk has opened a task, so these are buffered until the total
        // exceeds the expected length and the drop logic runs.
        huzzaDataHandler("600000123", 0, new byte[] {(byte) 0xFF, (byte) 0xFF});
        huzzaDataHandler("600000123", 0, new byte[] {0x00, 0x01, 0x00, 0x00, 0x00});
        huzzaDataHandler("600000123", 0, new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x0F});

        for (int i = 0; i <= expectPacketCount; i++) {
            int realPacketSize = ((i == expectPacketCount) ? data.length % packetSize : packetSize);
            byte[] packet = ByteBuffer.allocate(realPacketSize).put(data, i * packetSize, realPacketSize).array();
            huzzaDataHandler("600000123", 0, packet);
        }
        showCommandRecoverInfo();

        // packet 6 : test drop data
        // structure : <previous data> + <drop data> + <previous data> + <previous data>

        huzzaDataHandler("600000123", 0, new byte[] {(byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x4F});
        // A header chunk is followed by a full split command, so the pair's total overshoots the
        // length that header declared and the leading chunks are discarded.
        for (int i = 0; i <= expectPacketCount; i++) {
            int realPacketSize = ((i == expectPacketCount) ? data.length % packetSize : packetSize);
            byte[] packet = ByteBuffer.allocate(realPacketSize).put(data, i * packetSize, realPacketSize).array();
            huzzaDataHandler("600000123", 0, packet);
        }

        // A whole command that parses on its own clears any task still pending for the pair before
        // being delivered.
        huzzaDataHandler("600000123", 0, data);
        showCommandRecoverInfo();

        // packet 7: test componentId is wrong.
        // structure : correct + correct + correct + wrong componentId + correct

        for (int i = 0; i<= expectPacketCount; i++) {
            int realPacketSize = ((i == expectPacketCount) ? data.length % packetSize : packetSize);
            byte[] packet = ByteBuffer.allocate(realPacketSize).put(data, i * packetSize, realPacketSize).array();
            huzzaDataHandler("600000123", 0, packet);

            if (i == 3) {
                // A complete three-command packet for component 99 arrives in the middle of the
                // split stream. It parses directly and leaves the component 0 task untouched,
                // since tasks are matched on both peerId and componentId.
                huzzaDataHandler("600000123", 99, ByteBuffer.allocate(data.length * 3).put(data).put(data).put(data).array());
            }
        }
        showCommandRecoverInfo();

        // FIXME : other case may be
        // 1. correct first packet of two command is huzzaDataHandlered, but latter packet is dropped.
    }

}
