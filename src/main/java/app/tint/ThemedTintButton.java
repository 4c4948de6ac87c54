package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.u_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.t_2;

import app.resources.b_2;
import app.resources.k_2;
import app.resources.l_2;

import x8.c_2;

public class ThemedTintButton extends u_2 {
	private static final int DEF_STYLE_RES;
	private static final int[][] ENABLED_CHECKED_STATES;
	private ColorStateList materialThemeColorsTintList;
	private boolean useMaterialThemeColors;

	static {
		DEF_STYLE_RES = k_2.w;
		// @formatter:off
		ENABLED_CHECKED_STATES = new int[][] { 
			{ 
				android.R.attr.state_enabled, 
				android.R.attr.state_checked 
			}, 
			{ 
				android.R.attr.state_enabled, 
				-android.R.attr.state_checked }, 
			{                            
				-android.R.attr.state_enabled, 
				android.R.attr.state_checked }, 
			{ 
				-android.R.attr.state_enabled, 
				-android.R.attr.state_checked } 
		};
		// @formatter:on
	}

	public ThemedTintButton(Context context, AttributeSet attrs) {
		this(context, attrs, b_2.D);
	}

	public ThemedTintButton(Context context, AttributeSet attrs, int defStyleAttr) {
		// The context passed to super may be replaced by c9.a_2.c, so getContext() is read back
		// afterwards and all attribute lookups use the context the view actually holds.
		super(c9.a_2.c(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs,
				defStyleAttr);
		context = getContext();
		TypedArray attributes = t_2.h(context, attrs, l_2.V3, defStyleAttr,
				DEF_STYLE_RES);
		if (attributes.hasValue(l_2.W3)) {
			d_2.c(this, c_2.a(context, attributes, l_2.W3));
		}

		useMaterialThemeColors = attributes
				.getBoolean(l_2.X3, false);
		// The array is recycled after the last read, so it must not be touched afterwards.
		attributes.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		// Built once and cached, so theme colors resolved on first use are not refreshed later.
		if (materialThemeColorsTintList == null) {
			int checkedColor = p8.a_2.d(this, b_2.j);
			int uncheckedColor = p8.a_2.d(this, b_2.l);
			int baseColor = p8.a_2.d(this, b_2.o);

			int[][] states = ENABLED_CHECKED_STATES;
			int[] colors = new int[states.length];
			// Each index matches the same row of ENABLED_CHECKED_STATES, and reordering either one
			// mismatches the colors. Both disabled rows share 0.38.
			colors[0] = p8.a_2.h(baseColor, checkedColor, 1.0F);
			colors[1] = p8.a_2.h(baseColor, uncheckedColor, 0.54F);
			colors[2] = p8.a_2.h(baseColor, uncheckedColor, 0.38F);
			colors[3] = p8.a_2.h(baseColor, uncheckedColor, 0.38F);
			materialThemeColorsTintList = new ColorStateList(states, colors);
		}
		return materialThemeColorsTintList;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Theme colors are applied only when no tint is set yet, so a tint from attribute W3 or
		// set in code wins.
		if (useMaterialThemeColors && d_2.b(this) == null)
			setUseMaterialThemeColors(true);
	}

	public void setUseMaterialThemeColors(boolean use) {
		useMaterialThemeColors = use;
		// Passing false clears the tint to null rather than restoring the attribute tint.
		d_2.c(this,
				(use) ? getMaterialThemeColorsTintList() : null);
	}
}
