/*
 * Loads backend.properties from the classpath once, when the class is first used, and serves its
 * values as trimmed strings, ints or booleans. A JVM system property with the same key takes
 * precedence over the file. A missing file or a read error is only logged, and every key then
 * reads as empty unless it is set as a system property. The class also groups the enum constants
 * used as status, action and operation names.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PCHelperConstant {

	private static Logger logger = LogManager.getLogger(PCHelperConstant.class);

	private static final String SETTINGS_FILE = "backend.properties";

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
			// When the file is not on the classpath, in is null and load throws
			// NullPointerException, which the catch turns into a log line instead of failing class
			// loading.
			SETTINGS.load(in);
		} catch (IOException | NullPointerException e) {
			logger.error("...could not read " + SETTINGS_FILE + "...." + e.getMessage());
		}
	}

	public enum BACKUP_STATUS {
		ABORTED, QUEUED, SCANNING
	}

	public enum EVENTHUB_ACTION {
		START_BACKUP
	}

	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	public enum RETRY_POLICY_OPERATION {
		GRAPHCALLS
	}

	public enum REVISION_STATUS {
		DELETED
	}

	private PCHelperConstant() {
	}

	// a -D system property overrides the settings file
	public static String getSetting(String key) {
		// A missing key gives "" rather than null, and the value is trimmed, so " 5 " reads as
		// "5".
		return System.getProperty(key, SETTINGS.getProperty(key, "")).trim();
	}

	private static int getIntSetting(String key) {
		String value = getSetting(key);
		// An empty or missing key reads as 0; any other non-numeric text, such as "ten", throws
		// NumberFormatException to the caller.
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public static String getComponentName() {
		return getSetting("component.name");
	}

	public static int getThreadLimit() {
		return getIntSetting("thread.limit");
	}

	public static int getCrawlThreadsLimit() {
		return getIntSetting("crawl.threads.limit");
	}

	public static int getPGOverloadLimit() {
		return getIntSetting("pg.overload.limit");
	}

	public static boolean isBrevityLogging() {
		// parseBoolean is true only for "true" in any letter case; empty, missing or other text
		// reads as false.
		return Boolean.parseBoolean(getSetting("brevity.logging"));
	}

	public static String getServiceRoot() {
		return getSetting("graph.service.root");
	}

	public static String getAuthority() {
		return getSetting("login.authority");
	}

	public static String getEwsUrl() {
		return getSetting("ews.url");
	}
}
