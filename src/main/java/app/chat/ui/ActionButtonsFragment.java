/*
 * Shows a chat action's buttons in a grid. newInstance stores the ChatAction as a parcelable
 * argument, onCreate reads it back into the actions field, and onCreateView binds its getActions()
 * list to a GridView through ActionButtonAdapter. Arguments are kept by the framework when it
 * recreates the fragment, so instances should come from newInstance.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.chat.adapter.ActionButtonAdapter;
import app.chat.model.ChatAction;
import jp.co.akademia.missionjapanese.R;

public class ActionButtonsFragment extends Fragment {
    private static final String TAG = ActionButtonsFragment.class.getSimpleName();

    /**
     * Set only in onCreate, so it is null before that and stays null when no arguments were
     * supplied.
     */
    private ChatAction actions;

    public static ActionButtonsFragment newInstance(ChatAction actions) {
        ActionButtonsFragment fragment = new ActionButtonsFragment();
        Bundle args = new Bundle();
        // The "actions" key must match the one read back in onCreate.
        args.putParcelable("actions", actions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            actions = getArguments().getParcelable("actions");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_chat_room_action_buttons, container, false);
        GridView actionButtons = view.findViewById(R.id.action_buttons_view);
        // Relies on onCreate having found arguments; actions is left null otherwise.
        actionButtons.setAdapter(new ActionButtonAdapter(getContext(), actions.getActions()));
        return view;
    }
}
