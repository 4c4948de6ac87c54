/*
 * Three label formats: text, percent and value, with no behavior attached.
 */
package app.ui.spin;

public enum LabelFormat
{
    TEXT,
    PERCENT,
    VALUE;
}
