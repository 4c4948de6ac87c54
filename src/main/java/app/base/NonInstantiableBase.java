/*
 * Abstract MainCoroutineDispatcher base whose public constructor ignores its marker argument and
 * calls the private one.
 */
package app.base;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class NonInstantiableBase extends MainCoroutineDispatcher {
	private NonInstantiableBase() {
	}

	public NonInstantiableBase(DefaultConstructorMarker throwable) {
		this();
	}
}
