/*
 * Replacement for the i18n library's message class (the library is not served): a message key
 * looked up in the default resource bundle, where one exists, and formatted with its arguments.
 */
package mazz.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {
	private static String bundleBaseNameDefault;

	private final String text;

	private Msg(String text) {
		this.text = text;
	}

	public static void setBundleBaseNameDefault(String baseName) {
		bundleBaseNameDefault = baseName;
	}

	public static Msg createMsg(String key, Object... args) {
		return new Msg(format(bundleBaseNameDefault, key, args));
	}

	/** The bundle's text for the key, else the key followed by its arguments. */
	static String format(String baseName, String key, Object... args) {
		if (baseName != null && key != null && key.length() > 0) {
			try {
				String pattern = ResourceBundle.getBundle(baseName).getString(key);
				return MessageFormat.format(pattern, args);
			} catch (MissingResourceException e) {
				// no bundle or no such key: fall through
			}
		}
		return (args == null || args.length == 0) ? String.valueOf(key) : key + " " + Arrays.toString(args);
	}

	static String getBundleBaseNameDefault() {
		return bundleBaseNameDefault;
	}

	@Override
	public String toString() {
		return text;
	}
}
