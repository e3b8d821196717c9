/*
 * Replacement for the i18n library's logger (the library is not served): looks a message key up
 * in the type's resource bundle (@I18NResourceBundle) or the default one, else logs the key and
 * its arguments, and writes through log4j 1.2. A Throwable given first or last is logged with its
 * stack trace.
 */
package mazz.i18n;

import mazz.i18n.annotation.I18NResourceBundle;

import org.apache.log4j.Level;

public class Logger {
	private static boolean dumpLogKeys = false;
	private static boolean dumpStackTraces = true;

	private final org.apache.log4j.Logger log;
	private final String baseName;

	Logger(Class<?> type) {
		log = org.apache.log4j.Logger.getLogger(type);
		I18NResourceBundle bundle = type.getAnnotation(I18NResourceBundle.class);
		baseName = bundle == null ? null : bundle.baseName();
	}

	public static void setDumpLogKeys(boolean dump) {
		dumpLogKeys = dump;
	}

	public static void setDumpStackTraces(Boolean dump) {
		dumpStackTraces = dump != null && dump;
	}

	public String getMsgString(String key, Object... args) {
		String text = Msg.format(baseName != null ? baseName : Msg.getBundleBaseNameDefault(), key, args);
		return dumpLogKeys ? "{" + key + "} " + text : text;
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public void trace(String key, Object... args) {
		log(Level.TRACE, null, key, args);
	}

	public void debug(String key, Object... args) {
		log(Level.DEBUG, null, key, args);
	}

	public void info(String key, Object... args) {
		log(Level.INFO, null, key, args);
	}

	public void warn(String key, Object... args) {
		log(Level.WARN, null, key, args);
	}

	public void warn(Throwable t, String key, Object... args) {
		log(Level.WARN, t, key, args);
	}

	public void error(String key, Object... args) {
		log(Level.ERROR, null, key, args);
	}

	public void error(Throwable t, String key, Object... args) {
		log(Level.ERROR, t, key, args);
	}

	public void fatal(String key, Object... args) {
		log(Level.FATAL, null, key, args);
	}

	private void log(Level level, Throwable t, String key, Object... args) {
		if (!log.isEnabledFor(level)) {
			return;
		}
		if (t == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			t = (Throwable) args[args.length - 1];
		}
		log.log(level, getMsgString(key, args), dumpStackTraces ? t : null);
	}
}
