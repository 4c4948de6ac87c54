/*
 * Binds members from a pluggable AvatarDataSource into avatar tiles in a RecyclerView and reports
 * taps to an AvatarClickListener. The adapter holds no data of its own: the item count and each
 * Member come from the data source, and with no source set it shows nothing. It keeps the
 * RecyclerView it is attached to so that its single click handler can map a tapped view back to an
 * adapter position. It clears that reference on detach.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.akademia.missionjapanese.R;

import app.chat.holder.SpeakerViewHolder;
import app.chat.model.ChatEntry;
import member.Member;

/**
 * アバタークラス
 */
public class AvatarAdapter  extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener{

    private static final String TAG = AvatarAdapter.class.getSimpleName();

    /**
     * アバタークリックリスナー
     */
    public interface AvatarClickListener {
        /**
         * Receives the adapter, the tapped position and the Member that the data source returns
         * for that position.
         */
        void onAvatarClicked(AvatarAdapter adapter, int position, Member member);
    }

    /**
     * データソース
     */
    public interface AvatarDataSource {
        int getCount();
        Member getMember(int index);
        /**
         * Looked up by a member's profile id while binding; a null result or a hidden entry means
         * setEntry is not called for that row.
         */
        ChatEntry getProfile(String profileId);
    }

    private Context context;
    private AvatarDataSource dataSource;
    private AvatarClickListener clickListener;
    private RecyclerView recyclerView;

    public AvatarAdapter(Context context) {
        this.context = context;
    }

    @Override
    public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_avatar, parent, false);
        // The adapter itself is the click listener for every tile; onClick works out which tile
        // was tapped through the RecyclerView.
        view.setOnClickListener(this);
        return new SpeakerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpeakerViewHolder holder, int position) {
        if (dataSource == null) {
            return; // do nothing if null
        }
        Member member = dataSource.getMember(position);
        holder.avatar.set(member);
        // A null or empty name shows the no_name string instead.
        if (TextUtils.isEmpty(member.getName())) {
            holder.nameText.setText(R.string.no_name);
        } else {
            holder.nameText.setText(member.getName());
        }
        holder.setSharing(member.isSharing());
        holder.setTalking(member.isTalking());
        holder.setMicOn(member.isMicOn());
        holder.setSizeMode(member.getSizeMode());

        ChatEntry entry = dataSource.getProfile(member.getProfileId());
        if (entry != null && !entry.isHidden()) {
            holder.setEntry(entry);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick can turn a tapped view into an adapter position.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void setDataSource(AvatarDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int getItemCount() {
        if (this.dataSource == null) {
            return 0;
        }
        return this.dataSource.getCount();
    }

    public void setClickListener(AvatarClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public void onClick(View view) {
        // Clicks are ignored while the adapter is not attached or no listener is set.
        if (recyclerView == null) {
            return;
        }
        if (clickListener == null) {
            return;
        }

        // A negative result means the view has no current adapter position, for example while it
        // is being removed, so the tap is dropped.
        int index = recyclerView.getChildAdapterPosition(view);
        if (index < 0) {
            return;
        }

        Member member = dataSource.getMember(index);
        clickListener.onAvatarClicked(this, index, member);
        // Layout is requested only after the listener has run.
        recyclerView.requestLayout();
    }
}
