package com.valvonex.bitmapview.client;

/**
 * A context provided for the execution of a session operation.
 */
public abstract class SessionTask
{
	/** Executes the session operation. */
	public abstract void execute(CommitTextField status);
}
