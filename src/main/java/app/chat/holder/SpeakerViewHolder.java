/*
 * Renders one speaker tile: avatar, name, mic indicator and a short-lived speech balloon. setEntry
 * shows each chat entry once per entry id. It fills and colours the balloon, hides it after three
 * seconds, broadcasts the entry's sound locally and plays its named avatar motion. setMicOn,
 * setTalking and setSharing store flags and, only when a value changes, recompute the mic icon,
 * colour, pulse animation and container state. setSizeMode picks one of three tile widths, and
 * every tile keeps a 16:9 shape.
 */
package app.chat.holder;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppUtils;

import app.chat.model.ChatEntry;

import com.talnenia.android.japaneseexercise.live.widget.AvatarContainerLayout;
import com.talnenia.android.japaneseexercise.live.widget.AvatarView;
import com.talnenia.android.japaneseexercise.widget.BalloonView;

import java.util.Random;

import jp.co.akademia.missionjapanese.R;

public class SpeakerViewHolder extends RecyclerView.ViewHolder {
    private static String TAG = "b";
    /**
     * updateMicState compares the new state with the one last shown to decide whether switching
     * the mic on should pulse.
     */
    private enum MicState{
        TALKING,
        ON,
        OFF
    }


    public final AvatarView avatar;
    private final AvatarContainerLayout avatarContainer;
    public final ImageView micIndicator;
    public final TextView nameText;
    private final BalloonView balloon2;
    private final TextView balloonText;

    /**
     * Main-thread handler used for the delayed balloon close.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 1 means medium and 2 means wide; any other value gives the small size in updateSize.
     */
    private int sizeMode;
    private boolean micOn;
    private boolean talking;
    private boolean sharing;
    /**
     * Starts null, which updateMicState treats as neither OFF nor ON.
     */
    private MicState micState;

    /**
     * Last entry shown. setEntry compares ids against it, and the balloon timer checks that it is
     * still current.
     */
    private ChatEntry currentEntry;


    public SpeakerViewHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        avatar = itemView.findViewById(R.id.avatar_view);
        nameText = itemView.findViewById(R.id.name_text);
        micIndicator = itemView.findViewById(R.id.mic_indicator);
        avatarContainer = itemView.findViewById(R.id.canvas_container);

        // 10dp of elevation, for example 20px at density 2.
        avatarContainer.setElevation(dm.density * 10);

        balloon2 = itemView.findViewById(R.id.balloon_view);
        balloon2.setVisibility(View.GONE);


        balloonText = (TextView) balloon2.findViewById(R.id.message_text);

        // Applied directly because setSizeMode(0) would return early, since the mode is already 0.
        sizeMode=0;
        updateSize();
        // With all flags false this shows the OFF icon without animating.
        updateMicState();


    }
    private void showEntry(ChatEntry entry){
        Log.d(TAG, "do action: "  + entry.getAction() +  " <" + entry.getId() + ">");
        Context context = itemView.getContext();
        Resources resources = context.getResources();

        currentEntry = entry;

        // Null or whitespace-only text hides the balloon.
        String text = entry.getText();
        if(text == null){
            text = "";
        }
        text = text.trim();


        if(TextUtils.isEmpty(text)){
            balloon2.setVisibility(View.GONE);
        }else{
            balloon2.setVisibility(View.VISIBLE);
            balloonText.setText(text);

            Integer bgColor = entry.getBalloonColor();
            // Falls back to the default other-speaker colour when the entry has none.
            if(bgColor == null){
                bgColor = resources.getColor(R.color.timeline_balloon_bg_others_talk);
            }

            {
                // A fresh drawable per entry, so one entry's colour never changes another
                // balloon's background.
                GradientDrawable background = new GradientDrawable();
                background.setColor(bgColor);
                balloon2.setBackground(background);
            }


            final int textColor;
            // Black text on light backgrounds and white on dark ones, so the text stays readable.
            if(AppUtils.isLightColor(bgColor)){
                textColor = Color.BLACK;
            }else{
                textColor = Color.WHITE;
            }
            balloonText.setTextColor(textColor);

            String entryId = entry.getId();
            // The close fires after 3000ms only if no other entry has been shown since. A timer
            // from an older entry finds a different current id and leaves the newer balloon open.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String tmp = currentEntry !=null ? currentEntry.getId() : null;
                    if(tmp.equals(entryId)){
                        Log.d(TAG, "balloon close <" + entryId + ">");
                        balloon2.setVisibility(View.GONE);
                    }
                }
            }, 3000) ;
        }

        {
            // Sound and motion play whether or not there is balloon text. The callees ignore null
            // values.
            String sound = currentEntry.getSound();
            sendPlaySound(sound);
        }

        {
            String motion = currentEntry.getMotion();
            playMotion(motion);
        }
    }

    /**
     * Scales the mic icon from 1 up to 2 at 250ms and back to 1 at 500ms, on both axes.
     */
    private void animateMicChange(){
        Log.d(TAG, "mic status change animation");
        float scale = 2.0f;
        Keyframe kf1 = Keyframe.ofFloat(0.0f, 1.0f);
        Keyframe kf2 = Keyframe.ofFloat(0.5f, scale);
        Keyframe kf3 = Keyframe.ofFloat(1.0f, 1.0f);

        PropertyValuesHolder holderX = PropertyValuesHolder.ofKeyframe("scaleX", kf1, kf2, kf3);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofKeyframe("scaleY", kf1, kf2, kf3);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(micIndicator, holderX, holderY);
        anim.setDuration(500);

        anim.start();
    }

    /**
     * Only "nod", "hide", "shake" and "rotate" are recognised; any other name does nothing.
     */
    private void playMotion(String motion){
        if(motion == null)return;

        switch (motion){
            case "nod": nodMotion(); break;
            case "hide": hideMotion(); break;
            case "shake": shakeMotion(); break;
            case "rotate": rotateMotion(); break;
        }
    }

    /**
     * Sends a local, in-process broadcast with action CHAT_ROOM_PLAY_SOUND and the sound name in
     * the "sound" extra. Playback is left to whichever receiver listens for it.
     */
    private void sendPlaySound(String sound){
        if(sound==null)return;
        Log.d(TAG, "send a play sound event");
        Context context = itemView.getContext();
        Intent intent = new Intent("CHAT_ROOM_PLAY_SOUND");
        intent.putExtra("sound", sound);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Alpha fades to 0.1 by 750ms and 0.05 by 1500ms, holds until 2700ms, then returns to fully
     * opaque at 3000ms.
     */
    private void hideMotion(){
        Log.d(TAG, "motion hide");

        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe("alpha", Keyframe.ofFloat(0.0f, 1.0f), Keyframe.ofFloat(0.25f, 0.1f), Keyframe.ofFloat(0.5f, 0.05f), Keyframe.ofFloat(0.9f, 0.05f), Keyframe.ofFloat(1.0f, 1.0f));

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(avatarContainer, holder);
        animator.setDuration(3000);

        animator.start();
    }


    /**
     * Two upward bobs of a quarter of the tile width. For example, a 400px tile lifts by 100px at
     * 125ms and 375ms within 500ms.
     */
    private void nodMotion(){
        Log.d(TAG, "motion nod");
        float w = 0.25f  *  itemView.getWidth();

        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(
                "translationY",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.25f, -w),
                Keyframe.ofFloat(0.5f,  0.0f),
                Keyframe.ofFloat(0.75f,-w),
                Keyframe.ofFloat(1.0f, 0.0f)
        );

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(avatarContainer, holder);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Picks the direction with an even chance.
     */
    private void rotateMotion(){
        Random random = new Random();
        if(random.nextBoolean()){
            rotateRight();
        }else{
            rotateLeft();
        }
    }
    private void rotateLeft(){
        Log.d(TAG, "motion rotate left");
        // The pivot sits 30% down the container, for example 54px on a 180px container, and the
        // view makes a full turn in 400ms.
        avatarContainer.setPivotY(avatarContainer.getHeight() * 0.3f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(avatarContainer,"rotation",0,-360);
        animator.setDuration(400);
        animator.start();
    }
    private void rotateRight(){
        Log.d(TAG, "motion rotate right");
        avatarContainer.setPivotY(avatarContainer.getHeight() * 0.3f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(avatarContainer,"rotation",0,360);
        animator.setDuration(400);
        animator.start();
    }

    private void shakeMotion(){
        Log.d(TAG,"motion shake");
        // Moves right, left, right by 15% of the tile width, for example 60px on a 400px tile, and
        // settles at 0 after 400ms.
        float w = 0.15f * itemView.getWidth();
        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe("translationX",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.25f, w),
                Keyframe.ofFloat(0.5f, -w),
                Keyframe.ofFloat(0.75f, w),
                Keyframe.ofFloat(1.0f, 0.0f)
        );


        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(avatarContainer, holder);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Mode 1 gives 160dp width and 11sp text, mode 2 gives 80% of the display width and 14sp text,
     * and any other mode gives 97.77778dp width and 9sp text.
     */
    private void updateSize(){
        Context context = itemView.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        int w;
        float textSize;

        switch(sizeMode){
            default:
                w = (int)(97.77778f * dm.density);
                textSize=9;
                break;
            case 1:
                w = (int)(160*dm.density);
                textSize=11;
                break;
            case 2:
                WindowManager wm = (WindowManager) itemView.getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                w=(int) (displayMetrics.widthPixels * 0.8);
                textSize=14;
                break;
        }
        itemView.getLayoutParams().width = w;
        // Height is the width divided by 16/9. For example, 160dp at density 2 is 320px wide and
        // 180px tall.
        itemView.getLayoutParams().height = (int)(itemView.getLayoutParams().width/ (16.0f / 9.0f));
        // The mic indicator is a square of 10% of the tile width, for example 32px on a 320px
        // tile.
        micIndicator.getLayoutParams().width = (int) ((w * 0.1));
        micIndicator.getLayoutParams().height = micIndicator.getLayoutParams().width;

        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        balloonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
    /**
     * The mic defaults to OFF when it is off, whether or not the speaker is talking.
     */
    private void updateMicState(){
        int color;
        int resId;
        MicState newState=MicState.OFF;

        Context context = itemView.getContext();
        Resources resources = context.getResources();
        color = androidx.core.content.res.ResourcesCompat.getColor(resources, R.color.mic_indicator_off, null);
        resId = R.drawable.baseline_mic_off_black_24;
        // Pulses on every call while the mic is on and talking, including calls caused only by a
        // change in the sharing flag.
        if(micOn && talking){
            color = androidx.core.content.res.ResourcesCompat.getColor(resources, R.color.mic_indicator_talking, null);
            resId = R.drawable.baseline_mic_black_24;
            newState = MicState.TALKING;
            animateMicChange();
        }else if (micOn) {
            color = androidx.core.content.res.ResourcesCompat.getColor(resources, R.color.mic_indicator_on, null);
            resId = R.drawable.baseline_mic_black_24;
            newState = MicState.ON;
            // animate only when the microphone is switched on from off
            if(micState == MicState.OFF){
                animateMicChange();
            }
        }

        micIndicator.setImageResource(resId);
        micIndicator.setColorFilter(color);

        micState=newState;

        // The container gets the sharing and talking flags in every state, so talking is passed on
        // even while the mic is off.
        avatarContainer.setIsSharing(sharing);
        avatarContainer.setIsTalking(talking);
        avatarContainer.refreshDrawableState();

    }


    /**
     * An equal value is ignored, so layout is only recomputed on a real change.
     */
    public void setSizeMode(int size){
        if(sizeMode == size )return;
        sizeMode = size;
        updateSize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Only a change triggers updateMicState, so repeating the same value causes no extra pulse.
     */
    public void setMicOn(boolean on) {
        if(micOn == on)return;
        micOn = on;
        updateMicState();
    }

    public void setSharing(boolean sharing){
        if(this.sharing == sharing)return;
        this.sharing = sharing;
        updateMicState();
    }
    public void setTalking(boolean talking){
        if(this.talking == talking)return;
        this.talking = talking;
        updateMicState();
    }

    /**
     * Null entries and repeats of the current id are ignored, so rebinding does not replay the
     * sound, motion or balloon.
     */
    public void setEntry(ChatEntry entry){
        if(entry == null)return;
        if(currentEntry !=null && currentEntry.getId().equals(entry.getId()))return;

        showEntry(entry);
    }

}
