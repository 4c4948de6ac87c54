package app.ui.spin;

/**
 * There are only two directions, so a switch over this needs just CW and CCW.
 */
public enum RotationDirection
{
    CW, // clockwise
    CCW; // counterclockwise
}
