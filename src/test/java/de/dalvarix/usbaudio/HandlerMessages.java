/*
 * Collects the obj of every message handled on the main looper into a list for tests to inspect.
 * Under Robolectric the main looper runs queued messages only when idled, so texts() first runs
 * everything pending and only then returns the list.
 */
package de.dalvarix.usbaudio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * A handler on the main looper, as an app gives one to the library, that keeps the text of every
 * message it handles.
 */
public final class HandlerMessages extends Handler
{
	private final ArrayList texts = new ArrayList();

	public HandlerMessages()
	{
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message message)
	{
		// Stores obj as it is, in arrival order, whatever its type.
		texts.add(message.obj);
	}

	/**
	 * @return the texts of the messages posted so far, once the main looper has handled them
	 */
	public ArrayList texts()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return texts;
	}
}
