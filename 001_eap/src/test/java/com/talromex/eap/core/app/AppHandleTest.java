package com.talromex.eap.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Reads the settings folder eap-home/ that the build points EAP_HOME at. */
public class AppHandleTest {

	@Test
	public void readsSettingsAndDatasourcesOfAModule() {
		AppHandle console = AppHandle.getHandle("console");
		// The second argument is returned only when the key is absent, as NO_SUCH_KEY shows.
		assertEquals("localfs", console.getProperty("BLOB_TYPE", "fdfs"));
		assertEquals("x", console.getProperty("NO_SUCH_KEY", "x"));
		assertEquals("videoweb", console.getDatasourceName());
		// the one-argument form answers only while the module is deployed
		assertEquals("", console.getProperty("BLOB_TYPE"));
		AppHandle.setDeployed("console");
		try {
			assertEquals("localfs", console.getProperty("BLOB_TYPE"));
		} finally {
			// Undeploying in finally leaves the module undeployed again for other tests, even if
			// the assertion fails.
			AppHandle.setUndeployed("console");
		}
	}

	@Test
	public void aModuleWithNoDatasourceIsRefused() {
		try {
			AppHandle.getHandle("nosuchmodule").getDatasourceName();
			fail();
		} catch (RuntimeException e) {
			// The message names videoweb even though this module defines no datasource.
			assertEquals("JNDI 数据源未定义异常：应用 nosuchmodule 数据源 videoweb", e.getMessage());
		}
	}
}
