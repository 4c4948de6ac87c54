/*
 * Which transition edges apply: none, start, end or both.
 */
package app.ui.spin;

public enum TransitionEdge
{
    NONE,
    START,
    END,
    BOTH;
}
