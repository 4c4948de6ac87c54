/*
 * Six placement positions: top, bottom and four corners, with no behavior attached.
 */
package app.ui.spin;

public enum Placement
{
    TOP,
    BOTTOM,
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM;
}
