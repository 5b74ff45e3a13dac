/*
 * Calls HuzzaDefaultParser.parseMessage directly on hand-built commands. A motion_event command
 * comes back as an EVENT whose message is the command's value, while a notify command yields null,
 * leaving it for EasyHuzzaManager to pass on unclassified.
 */
package com.elvefen.huzza;

import static org.junit.Assert.*;

import com.elvefen.huzza.manager.HuzzaDefaultParser;
import com.elvefen.huzza.manager.HuzzaMessage;
import com.elvefen.huzza.manager.HuzzaMessageParser;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import org.junit.Test;

public class HuzzaDefaultParserTest {
	private final HuzzaDefaultParser parser = new HuzzaDefaultParser();

	@Test
	public void eventCommandIsAnEvent() {
		HuzzaMessageParser.MessageResult result = parser.parseMessage(
				new CloudAgentCommand(1, 10, "motion_event", "{\"id\":7}", null, null, null, null, null, 0));
		assertEquals(HuzzaMessage.Type.EVENT, result.type);
		assertEquals("{\"id\":7}", ((HuzzaMessage.Value.Event) result.object).message);
	}

	@Test
	public void remoteLiveStatusIsLeftUnclassified() {
		// EasyHuzzaManager passes an unclassified command on as type 146 (remote-live status)
		assertNull(parser.parseMessage(new CloudAgentCommand(51, 25, "notify",
				"{\"remote_switch\":\"1\",\"mode\":\"1\"}", null, null, null, null, null, 0)));
	}
}
