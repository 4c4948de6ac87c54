/*
 * Binds chat_list, whose single view is a ListView that serves as both the root and messageList.
 * No id lookup is done, so bind cannot report a missing view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.co.akademia.missionjapanese.R;

/**
 * Holds the views of chat_list, whose root is the message list itself.
 */
public final class ChatListBinding {
  private final ListView rootView;

  public final ListView messageList;

  private ChatListBinding(ListView rootView, ListView messageList) {
    this.rootView = rootView;
    this.messageList = messageList;
  }

  public ListView getRoot() {
    return rootView;
  }

  public static ChatListBinding bind(View rootView) {
    // A root of any other type throws ClassCastException rather than the NullPointerException the
    // other bindings throw.
    ListView messageList = (ListView) rootView;
    return new ChatListBinding(messageList, messageList);
  }

  public static ChatListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The returned view is the ListView itself, because attach is false during inflation; it is
    // added to parent afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
