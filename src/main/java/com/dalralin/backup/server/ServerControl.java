package com.dalralin.backup.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.RsaKeyUtil;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Sets up the server's own key pair, which agents and the licence key check use.
 */
public final class ServerControl {

	private static final Logger logger = LoggerFactory.getLogger(ServerControl.class);

	@I18NMessage("Generating the server key pair in {0}")
	public static final String GENERATING_SERVER_KEY = "Messages.Main.generating-server-key";

	@I18NMessage("Could not write the server key file {0}")
	public static final String SERVER_KEY_WRITE_ERROR = "Errors.Main.could-not-write-server-key-file";

	/** The file in the conf dir holding the server's private key (PKCS#8 PEM). */
	public static final String PRIVATE_KEY_FILE_NAME = "server.key";

	private ServerControl() {
	}

	/**
	 * Creates the server key pair in <code>confDir</code> if there is none, then points the
	 * system property RsaKeyUtil.KEY_FILE_PROPERTY at it, where
	 * RsaKeyUtil.loadKeyPairFromProperty reads it.
	 */
	public static void initializePrivateKeyFile(File confDir) throws ActivationException {
		File keyFile = new File(confDir, PRIVATE_KEY_FILE_NAME);
		// An existing file is kept as it is, so the key pair survives restarts. If a directory has
		// this name, the write below fails and becomes an ActivationException.
		if (!keyFile.isFile()) {
			logger.info(GENERATING_SERVER_KEY, keyFile.getAbsolutePath());
			KeyPair keyPair = RsaKeyUtil.generateDefaultKeyPair();
			// Only the private key is written; the public half is not stored here.
			String pem = RsaKeyUtil.encodePkcs8Pem(keyPair.getPrivate());
			try {
				// PEM text is plain ASCII. Files.write creates the file or truncates an existing
				// one.
				Files.write(keyFile.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				throw new ActivationException(e, SERVER_KEY_WRITE_ERROR, keyFile.getAbsolutePath());
			}
		}
		// Set on every call, also when the file already existed, and always as an absolute path,
		// so it does not depend on the relative conf dir.
		System.setProperty(RsaKeyUtil.KEY_FILE_PROPERTY, keyFile.getAbsolutePath());
	}
}
