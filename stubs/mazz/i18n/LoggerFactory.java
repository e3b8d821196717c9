/*
 * Replacement for the i18n library's logger factory (the library is not served): hands out
 * loggers that write through log4j 1.2.
 */
package mazz.i18n;

public class LoggerFactory {
	public enum LoggerType {
		LOG4J
	}

	private static LoggerType loggerType = LoggerType.LOG4J;

	public static Logger getLogger(Class<?> type) {
		return new Logger(type);
	}

	public static void resetLoggerType(LoggerType type) {
		loggerType = type;
	}
}
