/*
 * Groups integer attribute-id arrays together with small mode and state constants. Several arrays
 * mix framework-range ids with app-range ids.
 */
package app.styles;

public final class StyleableAttrIds {
	public static final int[] ATTRS_EXTRA = new int[] { 16843173, 16844052 };
	public static final int[] ATTRS_LARGE = new int[] { 16843165, 16843166,
			16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
			16844048, 16844049, 16844050, 16844051 };
	public static final int ATTRS_PRIMARY[] = new int[] {
			16843173, 16843551, 16844359,
			2130968632, 2130969231
	};
	public static final int[] ATTRS_QUATERNARY = new int[] { 16842755, 16842960, 16842961 };
	public static final int[] ATTRS_SECONDARY = new int[] {
			2130969123, 2130969124,
			2130969125, 2130969126,
			2130969127, 2130969128,
			2130969129
	};
	/**
	 * Holds the same first and last entries as ATTRS_QUATERNARY, without its middle one.
	 */
	public static final int[] ATTRS_SMALL = new int[] { 16842755, 16842961 };
	public static final int[] ATTRS_TERTIARY = new int[] {
			16844082, 16844083,
			16844095, 16844143,
			16844144, 2130969121,
			2130969131, 2130969132,
			2130969133, 2130969841
	};
	/**
	 * Mode and state values overlap: MODE_OFF and STATE_NONE are both 0, and MODE_ON and
	 * STATE_SELECTED are both 1.
	 */
	public static final int MODE_AUTO = 2;
	public static final int MODE_OFF = 0;
	public static final int MODE_ON = 1;
	public static final int STATE_NONE = 0;
	public static final int STATE_SELECTED = 1;
}
