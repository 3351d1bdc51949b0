/*
 * Binder that returns the service instance it was built with, so a client in the same process can
 * call that service directly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;
	
	public LocalBinder(T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
