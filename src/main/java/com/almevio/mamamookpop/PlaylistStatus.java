/*
 * Lists the states a playlist manager's last task can end in. Loading, expanding and saving each
 * have a running, a finished and an error form.
 */
package com.almevio.mamamookpop;

/**
 * Status of a playlist manager's last task. Names are persisted through name()/valueOf, so
 * never rename them.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
