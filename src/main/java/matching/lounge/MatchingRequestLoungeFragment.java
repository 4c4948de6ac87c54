/*
 * Shows one matching request's lounge and keeps it current over a WebSocket. When the base class
 * reports the request loaded, a socket is opened and the listener subscribes to the request's
 * MatchingChannel. Each server message goes through handleMessage, which may replace the request
 * and update the canceled, platformId and alertMessage fields, then posts a redraw to the main
 * thread, where showRequest turns that state into button and banner visibility. User choices from
 * dialogs go back over the same socket as cancel, leave or match commands, back navigation asks
 * canPop first, and once a platform id is known the platform button opens the chat room.
 */
package matching.lounge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.action.CancelAction;
import app.action.LeaveAction;
import app.action.MatchAction;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.BaseDrawerActivity;

import audio.SoundPlayer;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.talnenia.android.japaneseexercise.live.ChatRoomActivity;

import applicant.ApplicantMember;

import request.ChannelIdentifier;
import request.CommandRequest;
import request.JsonRequest;

import jp.co.akademia.missionjapanese.R;

import matching.MatchingRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state fields below are written on the socket's callback thread in handleMessage and read on
 * the main thread by showRequest, which runs through the posted refreshView.
 */
public class MatchingRequestLoungeFragment extends RequestDetailsFragment implements BaseDrawerActivity.BackHandler {
    private static final String TAG4 = MatchingRequestLoungeFragment.class.getSimpleName();

    private Button matchButton;
    private Button platformButton;
    private TextView alertMessageView;

    private SoundPlayer notifier;

    private WebSocket webSocket;
    /**
     * Set only when a "canceled" message arrives and never reset here, so once set it permanently
     * allows popping and wins over every other banner.
     */
    private boolean canceled;
    /**
     * Holds a socket failure text or the match text; createConnection clears it, and showRequest
     * shows it only when neither canceled nor platformId applies.
     */
    private String alertMessage;
    /**
     * Zero or less means no match yet; any positive value marks the lounge as matched and is the
     * room id passed to the chat room.
     */
    private int platformId;

    private void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    @Override
    public boolean canPop() {
        // Back is allowed straight away when nothing is loaded, the lounge was canceled or a match
        // exists; otherwise a dialog is shown and false blocks the pop until the user confirms.
        if (getRequest() == null) {
            return true;
        } else if (canceled) {
            return true;
        } else if (platformId > 0) {
            return true;
        } else if (getRequest().getOwner().getId() == AppPreferences.getUserId(requireContext())) {
            showCancelDialog();
            return false;
        }
        showLeaveDialog();
        return false;
    }

    @Override
    int getLayoutResId() {
        return R.layout.fragment_matching_request_lounge;
    }

    @Override
    protected void clearDetails() {
        super.clearDetails();
        alertMessageView.setVisibility(View.GONE);
        matchButton.setVisibility(View.GONE);
        platformButton.setVisibility(View.GONE);
    }

    @Override
    protected void onRequestLoaded() {
        // Opens the lounge socket; createConnection returns early when one already exists, so
        // repeated loads do not open a second connection.
        createConnection();
    }


    @Override
    protected void showRequest() {
        super.showRequest();

        MatchingRequest request = getRequest();
        if (request == null) return;

        // Only a positive id is copied, so a later request update without a platform id does not
        // erase a match already received over the socket.
        if (request.getPlatformId() > 0) {
            platformId = request.getPlatformId();
        }

        // Only the owner sees the match button; it is shown dimmed and disabled until the request
        // reports it is matchable.
        if (request.getOwner().getId() == AppPreferences.getUserId(requireContext())) {
            matchButton.setVisibility(View.VISIBLE);
            if (request.isMatchable()) {
                matchButton.setEnabled(true);
                matchButton.setAlpha(1f);
            } else {
                matchButton.setEnabled(false);
                matchButton.setAlpha(0.66f);
            }
        } else {
            matchButton.setVisibility(View.GONE);
        }

        // Banner priority is canceled, then matched, then any stored alert text; for example a
        // matched lounge that later gets canceled shows the cancel text.
        if (canceled) {
            alertMessageView.setVisibility(View.VISIBLE);
            alertMessageView.setText(R.string.matching_request_lounge_alert_cancel);
        } else if (platformId > 0) {
            alertMessageView.setVisibility(View.VISIBLE);
            alertMessageView.setText(R.string.matching_request_lounge_alert_match);
        } else if (alertMessage != null) {
            alertMessageView.setVisibility(View.VISIBLE);
            alertMessageView.setText(alertMessage);
        } else {
            alertMessageView.setVisibility(View.GONE);
        }

        if (platformId > 0) platformButton.setVisibility(View.VISIBLE);
        (platformId > 0 ? matchButton : platformButton).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle recoverState) {
        super.onCreate(recoverState);

        // The sound player lives from onCreate until onDestroyView releases it, and handleMessage
        // plays its join and leave sounds.
        notifier = new SoundPlayer(requireContext());
        notifier.setUp();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_matching_request_lounge, menu);
    }

    private void showCancelDialog() {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.matching_request_lounge_cancel_dialog_message)
                .setPositiveButton(R.string.matching_request_lounge_cancel_dialog_cancel_action, (dialog, which) -> cancelMatching())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showLeaveDialog() {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.matching_request_lounge_leave_dialog_message)
                .setPositiveButton(R.string.matching_request_lounge_leave_dialog_leave_action, (dialog, which) -> leaveLounge())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showMatchDialog() {
        MatchingRequest request = getRequest();
        if (request == null) return;

        // The dialog text is formatted with the current member count, so confirming a match covers
        // that many members.
        String message = getString(R.string.matching_request_lounge_match_dialog_message, request.getMembers().size());

        new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> requestMatch())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Cancel, leave and match send the same MESSAGE command on the same channel and request id,
     * differing only in the action. Without a connection nothing is sent. On a JSONException
     * nothing is sent and the error is only logged.
     */
    private void sendCancelRequest() {
        if (webSocket == null) return;
        try {
            ChannelIdentifier identifier = new ChannelIdentifier("MatchingChannel", getRequestId());
            CancelAction action = new CancelAction();
            JsonRequest request = new CommandRequest(CommandRequest.Command.MESSAGE, identifier, action);
            Log.d(TAG4, "send: " + request.toJson());
            webSocket.send(request.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendLeaveRequest() {
        if (webSocket == null) return;
        try {
            ChannelIdentifier identifier = new ChannelIdentifier("MatchingChannel", getRequestId());
            LeaveAction action = new LeaveAction();
            JsonRequest request = new CommandRequest(CommandRequest.Command.MESSAGE, identifier, action);
            Log.d(TAG4, "send: " + request.toJson());
            webSocket.send(request.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendMatchRequest() {
        if (webSocket == null) return;
        try {
            ChannelIdentifier identifier = new ChannelIdentifier("MatchingChannel", getRequestId());
            MatchAction action = new MatchAction();
            JsonRequest request = new CommandRequest(CommandRequest.Command.MESSAGE, identifier, action);
            Log.d(TAG4, "send: " + request.toJson());
            webSocket.send(request.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void cancelMatching() {
        sendCancelRequest();
    }

    private Interceptor buildRequestInterceptor() {
        // Added as an application interceptor, so the Origin header is also put on the socket's
        // upgrade request.
        return chain -> addOriginHeader(chain);
    }

    // Adds the site origin (without the trailing slash) to every request
    private static Response addOriginHeader(Interceptor.Chain chain) throws java.io.IOException {
        return chain.proceed(chain.request().newBuilder().addHeader("Origin", "https://learningapp.example/".substring(0, 27)).build());
    }

    private void refreshView() {
        showRequest();
    }

    private void leaveLounge() {
        sendLeaveRequest();
    }

    private void requestMatch() {
        sendMatchRequest();
    }

    private void minimizeLounge() {
        Bundle boostUpRequestIfMinimized = new Bundle();
        boostUpRequestIfMinimized.putBoolean("SHOW_REQUEST_LOUNGE", false);
        // A listener on the parent fragment manager under the key "REQUEST_LOUNGE" receives
        // SHOW_REQUEST_LOUNGE set to false; the socket stays open because nothing here closes it.
        getParentFragmentManager().setFragmentResult("REQUEST_LOUNGE", boostUpRequestIfMinimized);
        notifyJoined();
    }

    public static MatchingRequestLoungeFragment newInstance(int appId, int requestId) {
        MatchingRequestLoungeFragment fragment = new MatchingRequestLoungeFragment();
        newArguments(fragment, appId, requestId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        matchButton = view.findViewById(R.id.match_button);
        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMatchDialog();
            }
        });
        platformButton = view.findViewById(R.id.platform_button);
        platformButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatRoomIfMatched();
            }
        });
        alertMessageView = view.findViewById(R.id.alert_message_view);
        // Runs after the three views are looked up, because clearDetails hides them and would fail
        // on null fields.
        clearDetails();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        notifier.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lounge's socket ends with the fragment (1000: normal closure).
        if (webSocket != null) webSocket.close(1000, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_minimize) {
            minimizeLounge();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startChatRoom(Context context, int roomId) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra("appId", getAppId());
        intent.putExtra("noMenu", true);
        intent.putExtra("roomId", roomId);
        intent.putExtra("roomName", "");
        context.startActivity(intent);
    }

    private void openChatRoomIfMatched() {
        // The button is only visible once matched, but the guard keeps a zero or negative id from
        // being sent as a room id.
        if (platformId <= 0)return;
        startChatRoom(requireContext(), platformId);
    }


    private void createConnection() {
        if (webSocket != null) {
            return;
        }
        // The user id, when known, goes to the cable endpoint as a user_id cookie, and with none
        // the request is sent without a cookie.
        final Request.Builder builder = new Request.Builder().url(AppUtils.cableUrl());
        final Request request;
        if (getUserId() != null) {
            request = builder.addHeader("Cookie", String.format("user_id=%s", getUserId())).build();
        } else {
            request = builder.build();
        }
        OkHttpClient httpClient = new OkHttpClient().newBuilder().addInterceptor(buildRequestInterceptor()).build();
        webSocket = httpClient.newWebSocket(request, new LoungeSocketListener());
        // The connect call is already enqueued, so shutting the executor down lets it finish but
        // accepts no new tasks on that dispatcher.
        httpClient.dispatcher().executorService().shutdown();
        // A fresh connection drops any error text from an earlier socket failure.
        alertMessage = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.fragment_matching_request_lounge);
    }

    private void handleMessage(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        String responseType;
        // Ping and disconnect frames end here with no state change and no redraw; any other type
        // falls through to the message body.
        if (root.has("type")) {
            responseType = root.getString("type");
            switch (responseType) {
                case "ping":
                case "disconnect":
                    return;
            }
        }
        if (!root.has("message")) {
            return;
        }
        JSONObject message = root.getJSONObject("message");
        // A request in the message replaces the shown one; if it fails to parse, the error is only
        // logged and the action is still handled.
        if (message.has("request")) {
            try {
                String requestData = message.getString("request");
                Log.d(TAG4, "request data: " + requestData);
                MatchingRequest request = new MatchingRequest(new JSONObject(requestData));
                setRequest(request);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Stays 0 when the message names no user, so the own-user checks below treat it as another
        // member unless the stored id is also 0.
        int userId = 0;
        if (message.has("user")) {
            String userData = message.getString("user");
            Log.d(TAG4, "user data: " + userData);
            userId = new ApplicantMember(new JSONObject(userData)).getId();
        }
        final Vibrator vib = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A message without an action throws here, which onMessage only logs, so no redraw is
        // posted for it.
        String action = message.getString("action");
        Log.d(TAG4, "received action: " + action);

        // Actions map to 0 joined, 1 left, 2 canceled, 3 matched and 4 refreshed; any other string
        // gets -1 and, like refreshed, only triggers the redraw.
        int kind = 0;
        switch (action) {
            case "joined":
                kind = 0;
                break;
            case "left":
                kind = 1;
                break;
            case "canceled":
                kind = 2;
                break;
            case "matched":
                kind = 3;
                break;
            case "refreshed":
                kind = 4;
                break;
            default:
                kind = -1;
                break;
        }

        switch (kind) {
            case 0:
                // Sound and a 300 ms vibration are only for other members joining, not for this
                // user's own join echo.
                if (userId != AppPreferences.getUserId(requireContext())) {
                    notifier.playJoined();
                    vib.vibrate(300);
                }
                break;
            case 1:
                if (userId != AppPreferences.getUserId(requireContext())) {
                    notifier.playLeft();
                    vib.vibrate(300);
                } else {
                    // When the one who left is this user, notifyJoined is called instead of the
                    // sound and vibration.
                    notifyJoined();
                }
                break;
            case 2:
                canceled = true;
                // Every member is marked canceled, but notifyJoined is called only when this user
                // owns the request.
                if (getRequest().getOwner().getId() == AppPreferences.getUserId(requireContext())) {
                    notifyJoined();
                }
                break;
            case 3:
                // The platform id must be present on a matched message, otherwise getInt throws
                // and the whole message is dropped with only a log entry.
                platformId = message.getInt("platform_id");
                alertMessage = getString(R.string.matching_request_lounge_alert_match);
                break;
            case 4:
            default:
                break;
        }

        // Views may only be touched on the main thread, so the redraw is posted there after the
        // state fields are updated.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(this::refreshView);
    }

    private final class LoungeSocketListener extends WebSocketListener {
        /**
         * Opening alone joins nothing; the SUBSCRIBE command for MatchingChannel and this request
         * id makes the server start sending lounge messages.
         */
        @Override public void onOpen(WebSocket webSocket, Response response) {
            Log.d("Lounge WS", "web socket is opened!");
            try {
                ChannelIdentifier identifier = new ChannelIdentifier("MatchingChannel", getRequestId());
                JsonRequest request = new CommandRequest(CommandRequest.Command.SUBSCRIBE, identifier);
                Log.d("Lounge WS", "send: " + request.toJson());
                webSocket.send(request.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            Log.d("Lounge WS", "onMessage: " + text);
            try { handleMessage(text); } catch (JSONException e) { e.printStackTrace(); }
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            // Clearing the field lets a later createConnection open a new socket, and makes the
            // send methods skip sending until then.
            MatchingRequestLoungeFragment.this.webSocket = null;
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e("Lounge WS", "WS ERROR: " + t.getMessage());
            // The failure text is stored without posting a redraw, so it appears on the next
            // showRequest, unless canceled or matched takes priority.
            MatchingRequestLoungeFragment.this.setAlertMessage(t.getMessage());
            MatchingRequestLoungeFragment.this.webSocket = null;
        }
    }
}
