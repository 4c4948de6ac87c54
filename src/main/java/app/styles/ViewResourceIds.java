/*
 * Three view resource ids kept as compile-time constants.
 */
package app.styles;

public final class ViewResourceIds {

	public static final int FIRST_VIEW_ID = 2131296821;

	public static final int SECOND_VIEW_ID = 2131297382;

	public static final int THIRD_VIEW_ID = 2131297578;

}
