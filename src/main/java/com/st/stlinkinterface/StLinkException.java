package com.st.stlinkinterface;

/**
 * An error of the driver or of the upgrade steps, carrying its error code. Unchecked, so that it
 * passes through methods that declare nothing.
 */
public class StLinkException extends RuntimeException {

	private final long errorCode;

	/**
	 * The message shows the code in decimal, while the upgrade steps log it in hex.
	 */
	public StLinkException(long errorCode) {
		super("ST-Link error " + errorCode);
		this.errorCode = errorCode;
	}

	public final long getErrorCode() { return errorCode; }
}
