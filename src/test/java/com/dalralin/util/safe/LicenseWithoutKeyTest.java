package com.dalralin.util.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPairGenerator;

import org.apache.xmlrpc.client.XmlRpcClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.GlobalUtil;
import com.dalralin.ServiceWrapper;
import com.dalralin.util.key.Activation;

/**
 * With no key file in the conf dir, the licence that ServiceWrapper loads at start refuses
 * everything the server asks of it. The activation client, which would fetch a key, is tried here
 * too.
 */
public class LicenseWithoutKeyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String savedConfigDir;

	@Before
	public void startOnScratchConfDir() throws Exception {
		// GlobalUtil.configDir is static, so it is saved here and restored after each test.
		// Otherwise the scratch folder would leak into other tests.
		savedConfigDir = GlobalUtil.configDir;
		File confDir = folder.newFolder("conf");
		GlobalUtil.configDir = confDir.getPath();
		// start() loads the licence from an empty conf dir, and the service must still report
		// itself started.
		ServiceWrapper.getInstance().start();
	}

	@After
	public void restoreConfDir() {
		GlobalUtil.configDir = savedConfigDir;
	}

	@Test
	public void noKeyAllowsNothing() {
		assertTrue(ServiceWrapper.getInstance().isStarted());
		// This is the licence that start() created; without a key it exists but is not valid.
		LicenseManager license = LicenseManager.getExistingInstance();
		assertNotNull(license);
		assertFalse(license.isValid());

		// Main.ensureDefaultAgent / assignDefaultAgent
		assertFalse(license.isOptionOne());
		assertFalse(license.isOptionTwo() || license.isOptionThree() || license.isOptionFour());
		assertFalse(license.isDemoMode());
		assertEquals(0, license.getFeatureCount());
		assertFalse(license.isEnabled());

		// DataProtectionPolicyTask.canRunPolicy: no allowed devices and not ready
		LicenseLimits limits = LicenseLimits.getInstance();
		// With no key, every limit reads as zero or absent: no devices, no expiry and no expiry
		// date.
		assertEquals(0, limits.getAllowedDevices());
		assertFalse(license.isReady());
		assertFalse(limits.isWithinLimits());
		assertFalse(limits.isLicenseValid());
		assertFalse(limits.hasExpiry());
		assertNull(limits.getExpiryDate());
	}

	@Test
	public void unwrittenClientKeyStoreIsReported() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		File file = new File(folder.getRoot(), "client.keystore");
		// Its certificate cannot be made (the issuer name is hidden), so nothing is written.
		try {
			SelfSignedKeyStoreUtil.createKeyStoreWithPassword("client", file.getPath(), generator.generateKeyPair(), "secret");
			fail("no key store written, none reported");
		} catch (RuntimeException e) {
			// A failed call must leave no partial key store file behind.
			assertFalse(file.exists());
		}
	}

	@Test
	public void checkedProxyAnswersObjectMethodsItself() {
		XmlRpcProxyFactory factory = new XmlRpcProxyFactory(new XmlRpcClient());
		// Even with checking on, the proxy must answer toString and hashCode itself. The client
		// here has no server configured.
		factory.setChecked(true);
		Object proxy = factory.createProxy(Activation.class);
		assertNotNull(proxy.toString());
		// hashCode must return the same value on repeated calls to the same proxy.
		assertEquals(proxy.hashCode(), proxy.hashCode());
	}
}
