/*
 * Six spinning and animating states, listed from idle to animating.
 */
package app.ui.spin;

public enum SpinState
{
    IDLE,
    SPINNING,
    END_SPINNING,
    END_SPINNING_START_ANIMATING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING;
}
