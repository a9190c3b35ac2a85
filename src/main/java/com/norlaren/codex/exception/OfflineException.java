/*
 * Checked exception that the fragments throw or wrap when fetched data is missing, and report
 * through the shared error helper.
 */
package com.norlaren.codex.exception;

public class OfflineException extends Exception {

	private static final long serialVersionUID = 4210314804073575966L;

	public OfflineException() {
	}

	public OfflineException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public OfflineException(String detailMessage) {
		super(detailMessage);
	}

	public OfflineException(Throwable throwable) {
		super(throwable);
	}

}
