/*
 * Describes an outcome as a StatusLevel with a message, an optional numeric error code and an
 * optional cause. The three constructors cover a plain message, a message with a code, and a
 * thrown exception.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.facade.StatusLevel;

import it.actalis.ellips.capi.core.CapiException;

public class Status {
	private StatusLevel level;
	private String description;
	/**
	 * -1 means no code was given; it stays -1 unless a code is passed or the exception is a
	 * CapiException.
	 */
	private int errorCode = -1;
	private Throwable exception;

	public Status(StatusLevel level, String description){
		this.level = level;
		this.description = description;
	}

	public Status(StatusLevel level, String description, int errorCode){
		this.level = level;
		this.description = description;
		this.errorCode = errorCode;
	}

	public Status(StatusLevel level, Throwable exception){
		this.level = level;
		// The description comes from getMessage, which may be null.
		this.description = exception.getMessage();
		if(exception instanceof CapiException)
			this.errorCode = ((CapiException) exception).getErrorCode();
		this.exception = exception;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public StatusLevel getLevel() {
		return level;
	}

	public void setLevel(StatusLevel level) {
		this.level = level;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Throwable getException() {
		return exception;
	}
}
