/*
 * Exercises ServerFacade's server-wide settings inside a throwaway directory from
 * FacadeLayers.start. For the life of the class, GlobalUtil.configDir points at a fresh conf
 * subdirectory, and it is put back afterwards. One test round-trips the quota and history settings
 * through the properties file. Another deploys a minimal war under a temporary jetty.home, moves
 * the web server between free ports, stops it by disabling HTTP, and then runs it on SSL with a
 * keystore made by keytool. The last test checks the file system and storage disk listings against
 * the real host.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.GlobalUtil;
import com.dalralin.JettyWrapper;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.nat.NativeDisk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerFacadeTest {
	private static File dir;
	/**
	 * Holds the value GlobalUtil.configDir had before this class ran, so restore can put it back.
	 */
	private static String configDir;

	@BeforeClass
	public static void layers() throws Exception {
		dir = FacadeLayers.start();
		configDir = GlobalUtil.configDir;
		// configDir is a static global that ServerFacade reads. Pointing it at a uniquely named
		// directory keeps every properties and Jetty file this class writes out of the real config
		// location.
		GlobalUtil.configDir = new File(dir, FacadeLayers.unique("conf")).getPath();
		new File(GlobalUtil.configDir).mkdirs();
	}

	@AfterClass
	public static void restore() {
		// Puts the global back so test classes run later in the same JVM see the original config
		// directory.
		GlobalUtil.configDir = configDir;
	}

	@Test
	public void readsAndWritesServerProperties() throws Exception {
		// The conf directory is brand new, so no properties file exists yet and these values are
		// the getter's defaults.
		ServerProperties defaults = ServerFacade.getServerProperties();
		assertEquals(Integer.valueOf(20), defaults.getSoftQuota());
		assertEquals(Integer.valueOf(10), defaults.getHardQuota());
		assertEquals(Integer.valueOf(100), defaults.getTaskHistoryLimit());
		assertEquals("0.0.0.0", defaults.getServerAllowIP());

		defaults.setSoftQuota(30);
		defaults.setHardQuota(15);
		ServerFacade.setServerProperties(defaults);
		// The file is read back raw rather than through the facade, so the check also covers the
		// stored key name soft-quota.
		Properties file = load(ServerFacade.getServerPropertiesFilePath());
		assertEquals("30", file.getProperty("soft-quota"));
		assertEquals("15", ServerFacade.getServerProperties().getHardQuota().toString());

		// This replaces the whole file with one unparsable value. The getter lets the
		// NumberFormatException through rather than falling back to the default of 10.
		write(ServerFacade.getServerPropertiesFilePath(), "hard-quota=ten\n");
		try {
			ServerFacade.getServerProperties();
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void restartsTheWebServerOnNewSettings() throws Exception {
		// The war holds only an empty web.xml and an index.html. That is enough for Jetty to
		// deploy it as the /hello context that status requests.
		File home = new File(dir, FacadeLayers.unique("jetty"));
		new File(home, "webapps").mkdirs();
		ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(home, "webapps/hello.war")));
		war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
		war.write("<web-app/>".getBytes());
		war.putNextEntry(new ZipEntry("index.html"));
		war.write("hello".getBytes());
		war.close();
		// jetty.home is a JVM-wide system property and is never cleared here, so it stays set for
		// the rest of the run.
		System.setProperty("jetty.home", home.getPath());
		// With no file, HTTP is on at port 80 and SSL (which needs a keystore) off.
		JettyProperties properties = ServerFacade.getJettyProperties();
		assertTrue(properties.isHttpEnabled());
		assertEquals(Integer.valueOf(80), properties.getHttpPort());
		assertFalse(properties.isSslEnabled());
		assertEquals(GlobalUtil.configDir + "/keystore", properties.getSslKeystorePath());

		int first = freePort(), second = freePort();
		properties.setHttpPort(first);
		// The settings are saved before the server has ever started. Re-reading them through the
		// getter shows the new port was stored.
		ServerFacade.changeJettyProperties(properties, false);
		assertEquals(Integer.valueOf(first), ServerFacade.getJettyProperties().getHttpPort());
		JettyWrapper jetty = JettyWrapper.getInstance();
		jetty.start();
		try {
			assertEquals(200, status(first));
			properties.setHttpPort(second);
			// With true, the running server is restarted on the new settings. It must now answer
			// on the second port, no longer accept connections on the first, and the config file
			// must hold the new http-port.
			ServerFacade.changeJettyProperties(properties, true);
			assertTrue(jetty.isStarted());
			assertEquals(200, status(second));
			assertFalse(answers(first));
			assertEquals(String.valueOf(second), load(ServerFacade.getJettyConfigFilePath()).getProperty("http-port"));

			// With both protocols off the web server does not start again.
			properties.setHttpEnabled(false);
			// HTTP is now off, and SSL is still off from the defaults, so the restart leaves the
			// server stopped.
			ServerFacade.changeJettyProperties(properties, true);
			assertFalse(jetty.isStarted());
			assertFalse(answers(second));

			// SSL opens the keystore with the password that the settings give, also after a restart.
			File keystore = new File(dir, FacadeLayers.unique("keystore"));
			// keytool from the running JDK writes an RSA key pair under the alias jetty into a new
			// keystore. An exit code of 0 means it succeeded.
			assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keyalg", "RSA", "-alias", "jetty", "-dname", "CN=localhost", "-keystore",
					keystore.getPath(), "-storepass", "secret", "-keypass", "secret").start().waitFor());
			int ssl = freePort();
			// Writing the file by hand replaces every key, so after this only SSL is enabled.
			write(ServerFacade.getJettyConfigFilePath(), "http-enabled=false\nssl-enabled=true\nssl-port=" + ssl
					+ "\nssl-keystore=" + keystore.getPath() + "\nssl-keystore-password=secret\n");
			jetty.start();
			assertTrue(answers(ssl));
			// The settings go back out through getJettyProperties and a restart. The keystore path
			// and password read from the hand-written file must survive that round trip for the
			// SSL port to answer again.
			ServerFacade.changeJettyProperties(ServerFacade.getJettyProperties(), true);
			assertTrue(jetty.isStarted());
			assertTrue(answers(ssl));
		} finally {
			// If an assertion fails midway, this stops the server so its ports are not left bound
			// for later tests.
			if (jetty.isStarted()) {
				jetty.shutdown();
			}
		}
	}

	@Test
	public void listsFileSystemsAndStorageDisks() throws Exception {
		// Expecting "/" among the root paths assumes a Unix-like host. getRootPath must return a
		// prefix of the temporary directory's path.
		assertTrue(ServerFacade.getRootFilesystemPaths().contains("/"));
		assertEquals(ServerFacade.getRootFilesystems().size(), ServerFacade.getRootFilesystemPaths().size());
		assertTrue(dir.getPath().startsWith(ServerFacade.getRootPath(dir.getPath())));
		// The disk safe has no agent and sits on a fresh volume. Its full path, like the working
		// directory, must be listed among the storage disk paths.
		DiskSafePointer pointer = FacadeLayers.diskSafe(null, FacadeLayers.volume());
		assertTrue(ServerFacade.getStorageDiskPaths().contains(pointer.getFullDiskSafePath()));
		assertTrue(ServerFacade.getStorageDiskPaths().contains(new File(".").getAbsolutePath()));
		NativeDisk disk = ServerFacade.getStorageDisk(pointer.getFullDiskSafePath());
		assertTrue(disk.getCapacityBytes() >= disk.getFreeBytes());
		// One path that no longer exists (another test's row) makes the whole list fail.
		boolean allExist = true;
		for (String path : ServerFacade.getStorageDiskPaths()) {
			allExist &= new File(path).exists();
		}
		// Both outcomes are accepted, but each must match allExist. A complete list must contain
		// this disk and means every path existed; a RuntimeException means at least one path was
		// gone.
		try {
			assertTrue(ServerFacade.getStorageDisks().contains(disk));
			assertTrue(allExist);
		} catch (RuntimeException e) {
			assertFalse(allExist);
		}
		assertTrue(ServerFacade.pathExistsOnServer(pointer.getFullDiskSafePath()));
		assertFalse(ServerFacade.pathExistsOnServer(new File(dir, "absent").getPath()));
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS choose an unused port. The socket is closed before the number is
		// returned, so the server under test can bind it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static boolean answers(int port) {
		try {
			// This is only a TCP connect with no handshake, so it works for both the HTTP and SSL
			// ports. Any IOException, such as a refused connection, counts as nothing listening.
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The status of a GET of the webapp's page. */
	private static int status(int port) throws IOException {
		return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello/index.html").openConnection()).getResponseCode();
	}

	private static Properties load(String path) throws IOException {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(path);
		properties.load(in);
		in.close();
		return properties;
	}

	private static void write(String path, String text) throws IOException {
		// FileWriter truncates the file, so callers replace its whole content rather than adding
		// keys.
		FileWriter writer = new FileWriter(path);
		writer.write(text);
		writer.close();
	}
}
