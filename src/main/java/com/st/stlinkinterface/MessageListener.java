package com.st.stlinkinterface;

/**
 * Receives the messages that the drivers and the upgrade steps report.
 */
public interface MessageListener {

	/**
	 * StLinkUpgrader implements this by passing each message on to the tool's own log.
	 */
	void log(String message);
}
