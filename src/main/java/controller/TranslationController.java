package controller;

import android.content.Context;

/** Tells its listener when text input is to be blocked while a translation is being worked on. */
public class TranslationController {
    public interface Listener {
        void onInputBlocked(boolean blocked);
    }

    private final Context context;
    private Listener listener;

    public TranslationController(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
