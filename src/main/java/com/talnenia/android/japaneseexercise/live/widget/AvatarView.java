/*
 * Shows a member either as an avatar picture or as live video in the same frame. Both set
 * overloads go through updateView, which picks the bitmap or a default person icon and decides
 * which of the two children is visible. It also moves the video renderer between streams, using
 * the stream field to remember which stream currently renders into the canvas so each add has a
 * matching remove. setVideoEnable gates video for later updates.
 */
package com.talnenia.android.japaneseexercise.live.widget;

import member.Member;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.AppUtils;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaStream;

import jp.co.akademia.missionjapanese.R;

public class AvatarView extends FrameLayout {
    private static String className = AvatarView.class.getSimpleName();

    private ImageView  avatarImage;
    private Canvas     videoCanvas;
    private boolean    videoEnabled;
    /**
     * Stream whose renderer is attached to videoCanvas, or null when none is attached. updateView
     * compares against it so the same stream is not attached twice.
     */
    private MediaStream stream;

    public AvatarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.avatar_view, this);
        avatarImage = view.findViewById(R.id.avatar_image);
        videoCanvas = view.findViewById(R.id.video_canvas);
        videoCanvas.scaling = Canvas.ScalingEnum.ASPECT_FIT;
        videoEnabled = true;
    }

    private void updateView(@Nullable String loginName,
                            @Nullable MediaStream stream,
                            boolean show_video,
                            Boolean aspect_fill)
    {
        Bitmap avatar = AppUtils.loadAvatarAsset(this.getContext(), loginName);
        if (avatar == null) {
            avatarImage.setImageResource(R.drawable.baseline_person_black_48);
        } else {
            avatarImage.setImageBitmap(avatar);
        }
        // Video needs all four conditions, so a stream with zero video tracks falls back to the
        // avatar image.
        if (videoEnabled && show_video && stream != null && stream.getVideoTracks() != 0) {
            avatarImage.setVisibility(GONE);
            videoCanvas.setVisibility(VISIBLE);
            // Detaching the previous stream first keeps only one stream attached to the canvas.
            if (this.stream != stream) {
                if (this.stream != null) {
                    this.stream.removeVideoRenderer(videoCanvas, 0);
                }
                stream.addVideoRenderer(videoCanvas, 0);
                videoCanvas.requestLayout();
                this.stream = stream;
            }
        } else {
            videoCanvas.setVisibility(GONE);
            avatarImage.setVisibility(VISIBLE);
            if (this.stream != null) {
                this.stream.removeVideoRenderer(videoCanvas, 0);
                this.stream = null;
            }
        }
        // Null leaves the current scaling unchanged, and the login-name overload always passes
        // null.
        if (aspect_fill != null) {
            videoCanvas.scaling = aspect_fill ? Canvas.ScalingEnum.ASPECT_FILL : Canvas.ScalingEnum.ASPECT_FIT;
            videoCanvas.requestLayout();
        }
    }

    public Canvas getVideoCanvas() {
        return videoCanvas;
    }

    /**
     * Update the avatar
     * @param member
     */
    public void set(@NonNull Member member) {
        String loginName = member.getLoginName();
        MediaStream stream = member.getStream();
        boolean is_sharing = member.isSharing();
        // Fill is used only when it is preferred and fit is not forced. For example, a member who
        // prefers fill but has fit forced gets ASPECT_FIT.
        boolean fill_screen = !member.isFitForced() && member.isFillPreferred();
        // isSharing is passed as show_video, so video appears only while the member is sharing.
        updateView(loginName, stream, is_sharing, fill_screen);
    }

    /**
     * Update the avatar
     * @param loginName
     */
    public void set(@Nullable String loginName) {
        // No stream is given, so any attached stream is detached and the avatar is shown.
        updateView(loginName, null, false, null);
    }

    public void setVideoEnable(boolean enabled) {
        // Only the flag changes here. The visible child switches at the next set call, because
        // updateView reads videoEnabled.
        if (videoEnabled == enabled) return;
        videoEnabled = enabled;
        invalidate();
    }
}
