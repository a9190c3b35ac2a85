/*
 * Checked exception with nothing beyond Exception's defaults and a fixed serial version.
 */
package com.norlaren.codex.exception;

public class ServerOfflineException extends Exception {

	private static final long serialVersionUID = 6713169239363264797L;

}
