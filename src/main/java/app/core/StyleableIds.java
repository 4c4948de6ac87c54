package app.core;

import jp.co.akademia.missionjapanese.R;

/**
 * Attribute arrays the custom views read by index (declared in res/values/attrs.xml).
 */
public final class StyleableIds {
    private StyleableIds() {
    }

    public static final int[] BalloonView = R.styleable.BalloonView;
    public static final int[] TranslationRequestView = R.styleable.TranslationRequestView;
    public static final int[] TranslationCertaintyMessageView = R.styleable.TranslationCertaintyMessageView;
}
