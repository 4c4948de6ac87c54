/*
 * Binds each DialogScenario to a list row for the conversation picker: its name, its description
 * and two status icons, one for the user-start run and one for the bot-start run.
 * ConversationDialogFragment passes in its own chatbots list, so the rows show whatever that
 * fragment puts in the list once the adapter is notified.
 */
package app.conversation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

public final class ChatbotListAdapter extends ArrayAdapter<DialogScenario> {
   private LayoutInflater inflater;

   @Override
   public View getView(int pos, View view, @NonNull ViewGroup parent) {
      // A recycled row is reused as it is. The fields below are set again on each bind, so values
      // from the previous scenario are overwritten.
      if (view == null) {
         view = inflater.inflate(R.layout.list_conversation, null, true);
      }

      DialogScenario chatbot = getItem(pos);
      if (chatbot != null) {
         TextView title = view.findViewById(R.id.conversation_title);
         if (title != null) {
            title.setText(chatbot.getName());
         }

         TextView notes = view.findViewById(R.id.conversation_notes);
         if (notes != null) {
            notes.setText(chatbot.getDescription());
         }

         LinearLayout layout = view.findViewById(R.id.user_first_role_area);
         // Single-role scenarios hide the user-start status area. The explicit VISIBLE branch
         // matters because a recycled row may have been hidden by an earlier single-role scenario.
         if (chatbot.isOnlySingleRole()) {
            layout.setVisibility(View.GONE);
         }
         else {
            layout.setVisibility(View.VISIBLE);
         }

         // 開始役割ごとに最初の履歴を取得
         ArrayList<ScenarioHistory> userFirstList = new ArrayList<>();
         // Only the first history with role 1 decides the user-start icon, and only the first with
         // role 2 decides the bot-start icon. Later histories of the same role are ignored.
         for (ScenarioHistory history : chatbot.getHistories()) {
            if (history.getRole() == 1) {
               userFirstList.add(history);
            }
         }
         ScenarioHistory userFirstScn = (ScenarioHistory) CollectionsKt.firstOrNull(userFirstList);

         ArrayList<ScenarioHistory> botFirstList = new ArrayList<>();
         for (ScenarioHistory history : chatbot.getHistories()) {
            if (history.getRole() == 2) {
               botFirstList.add(history);
            }
         }
         ScenarioHistory botScn = (ScenarioHistory) CollectionsKt.firstOrNull(botFirstList);

         ImageView userImg = view.findViewById(R.id.user_first_role_status);
         ImageView botImg = view.findViewById(R.id.bot_first_role_status);

         // Userスタートの結果を設定
         if (userFirstScn != null && userFirstScn.isCompleted()) {
            userImg.setImageResource(R.drawable.icon_complete);
         }
         else {
            userImg.setImageResource(R.drawable.icon_incomplete);
         }

         // Botスタートの結果を設定
         if (botScn != null && botScn.isCompleted()) {
            botImg.setImageResource(R.drawable.icon_complete);
         }
         else {
            botImg.setImageResource(R.drawable.icon_incomplete);
         }
      }

      return view;
   }

   public ChatbotListAdapter(Activity activity,
                             ArrayList<DialogScenario> items) {
      // Text view id 0 is passed because getView above fills the whole row itself and never relies
      // on the default single-TextView binding.
      super(activity, R.layout.list_conversation, 0, items);

      LayoutInflater layoutInflater = activity.getLayoutInflater();
      inflater = layoutInflater;
   }
}
