/*
 * Checked exception that FileManipulator throws when the external cache directory is unavailable
 * or when a requested file in it does not exist.
 */
package com.norlaren.codex.io;

public class ExternalStorageMissingException extends Exception {
	private static final long serialVersionUID = 5968768825449115847L;
	
	public ExternalStorageMissingException() {
		super();
	}

	public ExternalStorageMissingException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ExternalStorageMissingException(String detailMessage) {
		super(detailMessage);
	}

	public ExternalStorageMissingException(Throwable throwable) {
		super(throwable);
	}

}
