/*
 * Holds a single resource id as a compile-time constant.
 */
package app.resources.ids;

public final class SingleResourceIds {

	public static final int RESOURCE_ID = 2131231233;

}
