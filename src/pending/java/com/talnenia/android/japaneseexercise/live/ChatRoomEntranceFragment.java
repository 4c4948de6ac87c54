// Placeholder, not the app's screen: the real ChatRoomEntranceFragment (src/main/java, same package) is not in the
// build yet (live rooms, issue 14). matching/lounge/JoinRequestFragment names it for its log tag; this file goes when
// the real one comes in.
package com.talnenia.android.japaneseexercise.live;

import androidx.fragment.app.Fragment;

public class ChatRoomEntranceFragment extends Fragment {
}
