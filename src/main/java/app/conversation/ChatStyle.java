/*
 * Two chat display styles, looked up by name after capitalising its first letter.
 */
package app.conversation;

public enum ChatStyle {
    Messaging(), 
    Flatten();
    
    public static final ChatStyleCompanion Companion = new ChatStyleCompanion();
    
    public static final class ChatStyleCompanion
    {
        private ChatStyleCompanion() {
        }
        
        /**
         * "flatten" maps to Flatten, but "FLATTEN" stays unchanged and makes valueOf throw
         * IllegalArgumentException.
         */
        public final ChatStyle fromName(final String name) {
            return ChatStyle.valueOf(kotlin.text.StringsKt.capitalize(name));
        }
    }
}
