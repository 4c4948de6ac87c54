/*
 * Radio button that wraps its context in a Material theme overlay, honors an explicit buttonTint
 * attribute, and can otherwise tint itself from theme colors. The constructor reads
 * useMaterialThemeColors. onAttachedToWindow then applies the theme tint only if no tint is set
 * yet. setUseMaterialThemeColors can switch the theme tint on or off at any later time. The theme
 * tint list is built on first use and cached on the instance.
 */
package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class ThemedTintButton extends AppCompatRadioButton {
	private static final int DEF_STYLE_RES;
	/**
	 * The four state sets, in order, are enabled-checked, enabled-unchecked, disabled-checked and
	 * disabled-unchecked; a negative attribute means that state is absent.
	 * getMaterialThemeColorsTintList fills its colors array by these same indices.
	 */
	private static final int[][] ENABLED_CHECKED_STATES;
	private ColorStateList materialThemeColorsTintList;
	private boolean useMaterialThemeColors;

	static {
		DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;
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
		// Uses the theme's radioButtonStyle attribute as the default style when none is given.
		this(context, attrs, R.attr.radioButtonStyle);
	}

	public ThemedTintButton(Context context, AttributeSet attrs, int defStyleAttr) {
		// The context passed to super may be replaced by MaterialThemeOverlay.wrap, so getContext() is read back
		// afterwards and all attribute lookups use the context the view actually holds.
		super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs,
				defStyleAttr);
		context = getContext();
		TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialRadioButton, defStyleAttr,
				DEF_STYLE_RES);
		// An explicit buttonTint sets the tint at once, and that tint later stops
		// onAttachedToWindow from applying theme colors.
		if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
			CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialRadioButton_buttonTint));
		}

		useMaterialThemeColors = attributes
				.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
		// Both values are read before this point; the TypedArray must not be used after it is
		// recycled.
		attributes.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		// Built once and then reused, so theme colors are read only on the first call for this
		// view.
		if (materialThemeColorsTintList == null) {
			int checkedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
			int uncheckedColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
			int baseColor = MaterialColors.getColor(this, R.attr.colorSurface);

			int[][] states = ENABLED_CHECKED_STATES;
			int[] colors = new int[states.length];
			// layer draws the second color over the base at the given alpha: checked at full
			// strength, enabled-unchecked at 54%, and both disabled states at 38%.
			colors[0] = MaterialColors.layer(baseColor, checkedColor, 1.0F);
			colors[1] = MaterialColors.layer(baseColor, uncheckedColor, 0.54F);
			colors[2] = MaterialColors.layer(baseColor, uncheckedColor, 0.38F);
			colors[3] = MaterialColors.layer(baseColor, uncheckedColor, 0.38F);
			materialThemeColorsTintList = new ColorStateList(states, colors);
		}
		return materialThemeColorsTintList;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Theme colors are applied only when no tint is set yet, so a tint from attribute buttonTint or
		// set in code wins.
		if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null)
			setUseMaterialThemeColors(true);
	}

	public void setUseMaterialThemeColors(boolean use) {
		useMaterialThemeColors = use;
		// Passing false sets the tint to null; it does not bring back an earlier buttonTint.
		CompoundButtonCompat.setButtonTintList(this,
				(use) ? getMaterialThemeColorsTintList() : null);
	}
}
