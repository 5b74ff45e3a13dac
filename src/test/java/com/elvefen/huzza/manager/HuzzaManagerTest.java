/*
 * Checks that when one HuzzaManager listener removes itself while an event is being delivered, the
 * listener added after it still gets that event. The test creates an account on Cloud.server and
 * logs in through EasyHuzzaManager. The two listeners are dynamic proxies, so they can answer any
 * Listener method.
 */
package com.elvefen.huzza.manager;

import static org.junit.Assert.*;

import com.elvefen.huzza.Cloud;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's events as HuzzaManager hands them to its listeners (EasyHuzzaManager's among them). */
@RunWith(RobolectricTestRunner.class)
public class HuzzaManagerTest {
	/**
	 * Names of the callback methods that the recording listener heard, in order. It is polled with
	 * a ten-second wait so the test does not depend on when the event arrives.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@Test
	public void aListenerThatRemovesItselfInItsCallbackLetsTheNextOneHearTheEvent() throws Exception {
		Cloud.start();
		Cloud.server.addAccount("me", "me@example.com", "secret1");
		EasyHuzzaManager.start(RuntimeEnvironment.getApplication());
		HuzzaManager.Listener once = listener(true);
		HuzzaManager.Listener next = listener(false);
		HuzzaManager.addCallback(once);
		HuzzaManager.addCallback(next);
		try {
			EasyHuzzaManager.login("Me", "secret1");
			assertEquals("onLoginSuccess", heard.poll(10, TimeUnit.SECONDS));
		} finally {
			// Only next is removed here, because once has already removed itself when it heard its
			// first event.
			HuzzaManager.removeCallback(next);
			Cloud.logout();
		}
	}

	/** A listener that tells heard each event it hears, or that removes itself at its first event. */
	private HuzzaManager.Listener listener(boolean once) {
		return (HuzzaManager.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HuzzaManager.Listener.class }, (proxy, method, args) -> {
					// Equality is by identity, so removeCallback can find this very proxy. Every
					// other call answers null, which suits void callbacks.
					if (method.getName().equals("equals")) {
						return proxy == args[0];
					} else if (once) {
						// Removes itself while the event is still being handed out and records
						// nothing, so anything in heard came from next.
						HuzzaManager.removeCallback((HuzzaManager.Listener) proxy);
					} else {
						heard.add(method.getName());
					}
					return null;
				});
	}
}
