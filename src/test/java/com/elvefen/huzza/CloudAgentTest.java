/*
 * Feeds byte chunks straight to CloudAgent.huzzaDataHandler and checks what its callback reports:
 * a parsed CloudAgentCommand on success, or the raw bytes on failure. Both go into one queue, so
 * the element's type tells which callback ran. Fragments are kept per peer until a whole command
 * is present.
 */
package com.elvefen.huzza;

import static org.junit.Assert.*;

import com.elvefen.huzza.plugin.CloudAgent;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudAgentTest {
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	/**
	 * Tests poll with a timeout, so a callback that never comes fails the assertion after 5 s
	 * instead of hanging.
	 */
	private final CloudAgent agent = new CloudAgent(new CloudAgent.Callback() {
		@Override
		public void onParseCloudAgentCommandSuccess(String peerId, int componentId, CloudAgentCommand command) {
			results.add(command);
		}

		@Override
		public void onParseCloudAgentCommandFailure(String peerId, int componentId, byte[] data) {
			results.add(data);
		}
	});

	@Test
	public void commandSplitAcrossChunksIsReassembled() throws Exception {
		byte[] data = CloudAgentCommand.builder(51, 25, "get", "{\"remote_switch\":\"1\",\"mode\":\"0\"}",
				null, "20240105", null, null, null, 0);
		agent.huzzaDataHandler("cam1", 1, Arrays.copyOfRange(data, 0, 10));
		agent.huzzaDataHandler("cam1", 1, Arrays.copyOfRange(data, 10, 30));
		agent.huzzaDataHandler("cam1", 1, Arrays.copyOfRange(data, 30, data.length));

		CloudAgentCommand command = (CloudAgentCommand) results.poll(5, TimeUnit.SECONDS);
		assertEquals(51, command.cmdType);
		assertEquals(25, command.classes);
		assertEquals("get", command.cmd);
		assertEquals("{\"remote_switch\":\"1\",\"mode\":\"0\"}", command.val);
		assertEquals("20240105", command.time);
		assertNull(command.pid);
		assertEquals(0, command.code);
		// Nothing further arrives within 200 ms: the three chunks yield exactly one command and no
		// failure report.
		assertNull(results.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void twoPeersFragmentsInterleavedAndTwoCommandsInOneChunk() throws Exception {
		byte[] a = CloudAgentCommand.builder(1, 10, "motion_event", "{\"id\":7}", null, null, null, null, null, 0);
		byte[] b = CloudAgentCommand.builder(51, 25, "notify", "{\"mode\":\"1\"}", null, null, null, null, null, 0);
		// cam1's first 12 bytes wait while cam2's command arrives whole in two chunks. So cam2's
		// notify is reported first, and cam1's event only after its remainder arrives.
		agent.huzzaDataHandler("cam1", 1, Arrays.copyOfRange(a, 0, 12));
		agent.huzzaDataHandler("cam2", 1, Arrays.copyOfRange(b, 0, 9));
		agent.huzzaDataHandler("cam2", 1, Arrays.copyOfRange(b, 9, b.length));
		agent.huzzaDataHandler("cam1", 1, Arrays.copyOfRange(a, 12, a.length));
		assertEquals("notify", ((CloudAgentCommand) results.poll(5, TimeUnit.SECONDS)).cmd);
		assertEquals("motion_event", ((CloudAgentCommand) results.poll(5, TimeUnit.SECONDS)).cmd);

		// Both commands in one chunk must come out as two callbacks, in order.
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		agent.huzzaDataHandler("cam1", 1, both);
		assertEquals("{\"id\":7}", ((CloudAgentCommand) results.poll(5, TimeUnit.SECONDS)).val);
		assertEquals("{\"mode\":\"1\"}", ((CloudAgentCommand) results.poll(5, TimeUnit.SECONDS)).val);
	}

	@Test
	public void chunkWithoutCommandHeaderIsReportedAsFailure() throws Exception {
		// Bytes that do not start a command come back unchanged through the failure callback.
		byte[] stray = {0x00, 0x01, 0x00, 0x00, 0x00, 0x0F};
		agent.huzzaDataHandler("cam1", 1, stray);
		assertArrayEquals(stray, (byte[]) results.poll(5, TimeUnit.SECONDS));
	}
}
