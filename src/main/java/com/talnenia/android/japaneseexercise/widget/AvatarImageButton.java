/*
 * Image button that shows a PNG chosen by name from the app's "avatar" asset folder and lays
 * itself out as an equal-width cell in a GridLayout. Both constructors run initView, which sets
 * the theme's press feedback, the padding, the scaling and the grid layout params. setAvatar
 * decodes the asset and stores the name only once decoding succeeds. getImageBitmap decodes the
 * asset again from the stored name on each call. The static helpers list the folder's file names,
 * and the same names with their extensions removed.
 */
package com.talnenia.android.japaneseexercise.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.gridlayout.widget.GridLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

public class AvatarImageButton extends AppCompatImageButton {
    /**
     * Only setAvatar sets this, after a bitmap has loaded, so it is null until then.
     */
    private String avatarName = null;

    public AvatarImageButton(Context context) {
        super(context);
        initView(context);
    }

    public AvatarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Opens "avatar/<name>.png" and decodes it. Returns null when opening fails (the failure is
     * logged) or when decodeStream cannot decode the data. try-with-resources closes the stream in
     * either case.
     */
    private Bitmap loadAvatarBitmap(final String avatarName) {
        final AssetManager assets = getResources().getAssets();

        Bitmap bitmap = null;
        try (InputStream is = assets.open("avatar/" + avatarName + ".png", AssetManager.ACCESS_BUFFER)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @NonNull
    public static String[] listAvatarFiles(final @NonNull Context context) {
        final AssetManager assets = context.getResources().getAssets();
        String[] avatarsFilename = new String[0];
        try {
            avatarsFilename = assets.list("avatar");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return avatarsFilename;
    }

    @NonNull
    public static String[] listAvatarNames(final @NonNull Context context) {
        final String[] avatarsFilename = listAvatarFiles(context);

        final ArrayList<String> avatarNames = new ArrayList<>();
        for (final String filename : avatarsFilename) {
            // Keeps the text before the first dot, so "cat.png" and "cat.v2.png" both give "cat".
            avatarNames.add(filename.split("\\.")[0]);
        }

        return avatarNames.toArray(new String[0]);
    }

    private void initView(@NonNull final Context context) {
        final TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a resource id, so the button
        // shows the theme's own press highlight.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        final int backgroundResourceId = typedValue.resourceId;

        setBackgroundResource(backgroundResourceId);
        setContentDescription(context.getString(R.string.label_avatar));
        setPadding(3, 3, 3, 3);
        setScaleType(ImageView.ScaleType.FIT_CENTER);

        final GridLayout.LayoutParams layoutParams =
                new GridLayout.LayoutParams();
        // An undefined start with weight 1 lets GridLayout place the cell itself and share spare
        // width evenly among weighted cells. The height is a fixed 200 pixels.
        layoutParams.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1f);
        layoutParams.height = 200;
        setLayoutParams(layoutParams);
    }

    @Nullable
    public String getAvatarName() {
        return avatarName;
    }

    @Nullable
    public Bitmap getImageBitmap() {
        return loadAvatarBitmap(getAvatarName());
    }

    /**
     * A null name, or a name whose asset fails to decode, leaves the current name and image
     * unchanged.
     */
    public void setAvatar(@Nullable final String avatarName) {
        if (avatarName == null) {
            return;
        }

        final Bitmap bitmap = loadAvatarBitmap(avatarName);
        if (bitmap == null) {
            return;
        }

        this.avatarName = avatarName;
        setImageBitmap(bitmap);
    }
}
