package app.base;

import nb.d_2;

import vb.q1_2;

public abstract class NonInstantiableBase extends q1_2 {
	/**
	 * Private, so it is reachable only by chaining from this class's own constructors.
	 */
	private NonInstantiableBase() {
	}

	/**
	 * The argument is ignored; it only selects this constructor.
	 */
	public NonInstantiableBase(d_2 throwable) {
		this();
	}
}
