package com.elvefen.huzza;

import static org.junit.Assert.*;

import com.elvefen.huzza.manager.EasyHuzzaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyHuzzaManagerTest {
	@Test
	public void startsThroughTheEngineStandIn() {
		EasyHuzzaManager.start(RuntimeEnvironment.getApplication());
		EasyHuzzaManager.setAPIKeySecret("key", "secret");
		EasyHuzzaManager.setSMServerURL("http://127.0.0.2:8080");
		assertEquals("secret", HuzzaDefine.API_SECRET);
		assertEquals("http://127.0.0.2:8080", HuzzaDefine.DATABASE_SERVER_IP);
		assertNull(EasyHuzzaManager.getToken());
		EasyHuzzaManager.logout();
	}
}
