// Placeholder, not the app's dialog: the real ConversationDialogFragment (src/main/java, same
// package; the chatbot selection, issue 12) is not in the build yet. app.courses.
// MissionDescriptionFragment, which is built, shows it; this file goes when the real one comes in.
package app.conversation;

import androidx.fragment.app.DialogFragment;

public final class ConversationDialogFragment extends DialogFragment {

    public interface SelectionListener {
        void onDialogClosed(ConversationDialogFragment fragment);
        void onChatbotSelected(DialogScenario chatbot);
    }

    public void setDescription(String description) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setVideoUrl(String videoUrl) {
    }

    public void setListener(SelectionListener listener) {
    }
}
