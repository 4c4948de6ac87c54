package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chatbot preferences, kept on the device in the "Settings" preferences file (which
 * MJApp's reset clears). Shown by the settings screen and the chat settings dialog, read by the
 * chat screens.
 */
public final class ChatbotSettings {
    private static final String FILE = "Settings";
    private static final String SPEED = "speed_mode";
    private static final String THRESHOLD = "match_threshold";
    private static final String HINT = "hint_mode";
    private static final String AUTO_MIC = "auto_mic";
    private static final String AUTO_SPEAK = "auto_speak";
    private static final String REMOVE_CORRECT_ANSWER = "remove_correct_answer";

    /** How fast the chatbot's text is shown (characters per second). */
    public enum SpeedMode { SLOW, NORMAL, FAST }

    /** How much of the expected answer must be spoken before it is submitted, in percent. */
    public enum MatchThreshold {
        LOOSE(60f), NORMAL(80f), EXACTLY(100f);

        private final float value;

        MatchThreshold(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    /** How much of the hint is shown. */
    public enum HintMode {
        OFF(0), PARTIAL(1), ALL(2);

        public static final Companion Companion = new Companion();
        private final int value;

        HintMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static final class Companion {
            private Companion() {
            }

            /** The mode of this value; an unknown value gives PARTIAL. */
            public HintMode fromValue(int value) {
                for (HintMode mode : HintMode.values()) {
                    if (mode.value == value) {
                        return mode;
                    }
                }
                return PARTIAL;
            }
        }
    }

    private final SharedPreferences preferences;

    public ChatbotSettings(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private <T extends Enum<T>> T read(String key, Class<T> type, T fallback) {
        String name = preferences.getString(key, fallback.name());
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public SpeedMode getSpeedMode() {
        return read(SPEED, SpeedMode.class, SpeedMode.NORMAL);
    }

    public void setSpeedMode(SpeedMode mode) {
        preferences.edit().putString(SPEED, mode.name()).apply();
    }

    public MatchThreshold getMatchThreshold() {
        return read(THRESHOLD, MatchThreshold.class, MatchThreshold.NORMAL);
    }

    public void setMatchThreshold(MatchThreshold threshold) {
        preferences.edit().putString(THRESHOLD, threshold.name()).apply();
    }

    /** The threshold an answer is submitted at; the chosen match threshold. */
    public MatchThreshold getSubmitThreshold() {
        return getMatchThreshold();
    }

    public HintMode getHintMode() {
        return read(HINT, HintMode.class, HintMode.PARTIAL);
    }

    public void setHintMode(HintMode mode) {
        preferences.edit().putString(HINT, mode.name()).apply();
    }

    /** Whether the microphone starts by itself once the chatbot has spoken. */
    public boolean getAutoMic() {
        return preferences.getBoolean(AUTO_MIC, false);
    }

    public void setAutoMic(boolean on) {
        preferences.edit().putBoolean(AUTO_MIC, on).apply();
    }

    public boolean isAutoRecord() {
        return getAutoMic();
    }

    /** The settings screen's first switch (mic_on_switch). */
    public boolean isFirstToggleOn() {
        return getAutoMic();
    }

    public void setFirstToggleOn(boolean on) {
        setAutoMic(on);
    }

    /** Whether hints are read aloud. */
    public boolean getAutoSpeak() {
        return preferences.getBoolean(AUTO_SPEAK, false);
    }

    public void setAutoSpeak(boolean on) {
        preferences.edit().putBoolean(AUTO_SPEAK, on).apply();
    }

    /** The settings screen's second switch (speak_hint_switch). */
    public boolean isSecondToggleOn() {
        return getAutoSpeak();
    }

    public void setSecondToggleOn(boolean on) {
        setAutoSpeak(on);
    }

    /** Whether the chat screen speaks the hint (the expected answer) too: the auto-speak switch. */
    public boolean isRemoveCorrectAnswer() {
        return getAutoSpeak();
    }
}
