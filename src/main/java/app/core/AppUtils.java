/*
 * Static helpers for device checks (camera, network, headset), UTC ISO-8601 and local date parsing
 * and formatting, bitmap scaling, encoding, saving and downloading, view tinting and color
 * brightness, and URLs for the service host. The UTC date methods all build a fresh formatter
 * through createUtcFormat, and the local-time formatters go through formatInLocalZone, so no
 * SimpleDateFormat instance is shared between calls or threads. describeDaysBetween relies on
 * daysBetween, and formatDateTime relies on parseLocalDateTime and currentLocale.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.akademia.missionjapanese.R;

import kotlin.text.Regex;

public class AppUtils {
    public static boolean hasCamera(Context context)
    {
        // FEATURE_CAMERA_ANY counts front, back and external cameras alike. The result is logged
        // under the tag "Utils".
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Log.d("Utils", "this device has a camera.");
            return true;
        } else {
            Log.d("Utils", "no camera on this device.");
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        NetworkCapabilities networkCapabilities;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            for (Network network : connectivityManager.getAllNetworks()) {
                networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    // One network with the INTERNET capability is enough, and once the flag is set
                    // it stays true for the rest of the loop. The capability does not prove that
                    // the network has been validated as reachable.
                    if (available || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        available = true;
                    }
                }
            }
        }
        return available;
    }

    public static boolean isHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // From API 23 the output device list is scanned. Older releases fall back to the wired and
        // A2DP flags of AudioManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }

    public static boolean isValidEmail(String email) {
        Regex emailPattern = new Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}");
        if (email == null) {
            return false;
        }
        return emailPattern.matches(email);
    }

    public static Date parseDate(String dateTime, boolean optionalMillis) {
        try {
            // A ParseException is rethrown unchecked through sneakyThrow. With optionalMillis
            // true, the pattern requires ".SSS" milliseconds before the Z.
            return createUtcFormat(optionalMillis).parse(dateTime);
        } catch (ParseException e) {
            throw sneakyThrow(e);
        }
    }

    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // BigInteger drops leading zero digits, so the hex string can be shorter than 32
            // characters. Any failure, including null input, returns null.
            return new BigInteger(1, digest.digest(input.getBytes("UTF-8"))).toString(16);
        }
        catch (Exception currentTag) {
            currentTag.getStackTrace();
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {

        // Passes dontUpscale as true, so this variant only ever shrinks an image.
        return scaleBitmapOptionalUpscale(bitmap, maxWidth, maxHeight, true);
    }

    public static Bitmap scaleBitmapOptionalUpscale(Bitmap bitmap, int maxWidth, int maxHeight, boolean dontUpscale) {
        double wRatio = ((double) maxWidth) / ((double) bitmap.getWidth());
        double hRatio = ((double) maxHeight) / ((double) bitmap.getHeight());
        // The smaller ratio fits both bounds while keeping the aspect ratio. For example, 400x200
        // into 100x100 gives ratios 0.25 and 0.5, so 0.25 is used and the result is 100x50.
        if (wRatio >= hRatio) {
            wRatio = hRatio;
        }
        // With dontUpscale set and a ratio above 1, the same Bitmap instance is returned
        // unchanged. Sizes are truncated to int.
        if (!dontUpscale || wRatio <= 1.0d) {
            return Bitmap.createScaledBitmap(bitmap,
                    (int) (((double) bitmap.getWidth()) * wRatio), (int) (((double) bitmap.getHeight()) * wRatio), true);
        }
        return bitmap;
    }

    /** Returns false when the file could not be written. */
    public static boolean saveBitmap(File fileToSave, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        // The stream is closed on exit either way. The result is false if compress reports failure
        // or writing throws.
        try (FileOutputStream out = new FileOutputStream(fileToSave)) {
            boolean saved = bitmap.compress(compressFormat, quality, out);
            out.flush();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String describeDaysBetween(Context ctx, Date date, Date otherDate) {
        long days = daysBetween(date, otherDate);
        // daysBetween truncates, so any gap under 24 hours in either direction counts as
        // "recently".
        if (days == 0) {
            return ctx.getResources().getString(R.string.util_time_distance_word_recently);
        }
        // A positive count means otherDate is later, so date lies in the past relative to it.
        if (days > 0) {
            return ctx.getResources().getString(R.string.util_time_distance_word_n_days_ago, days);
        }
        // The negative count is negated before display, e.g. -3 shows as 3.
        return ctx.getResources().getString(R.string.util_time_distance_word_n_days_later, -days);
    }

    public static String describeDaysFromNow(Context ctx, Date date) {
        return describeDaysBetween(ctx, date, new Date());
    }

    public static void tintButton(Context ctx, int color, ImageButton button) {
        // color is a color resource ID, and 0 means "leave the view as it is". SRC_IN repaints
        // every drawn pixel in that color and keeps its alpha.
        if (color == 0) {
            return;
        }
        int resolvedColor = ResourcesCompat.getColor(ctx.getResources(), color, null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            button.setColorFilter(new BlendModeColorFilter(resolvedColor, BlendMode.SRC_IN));
        } else {
            button.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintImageView(Context context, int color, ImageView imageView) {
        // Same steps as tintButton, applied to an ImageView.
        if (color == 0) {
            return;
        }
        int resolvedColor = ResourcesCompat.getColor(context.getResources(), color, null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            imageView.setColorFilter(new BlendModeColorFilter(resolvedColor, BlendMode.SRC_IN));
        } else {
            imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public static Bitmap decodeBase64Bitmap(final String image) {
        // Drops everything up to the first comma, such as a data-URI header. With no comma,
        // indexOf gives -1, so the whole string is decoded. The result is null if the bytes are
        // not an image.
        final String source = image.substring(image.indexOf(',') + 1);
        final byte[] bytes = Base64.decode(source, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap downloadBitmap(String urlStr) throws IOException {
        // Connect and read each time out after 30 s. getInputStream throws IOException for error
        // status codes, and the connection is always disconnected after the stream closes.
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }

    public static String bitmapToDataUri(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        // Base64 flag 0 is DEFAULT, which inserts line breaks in long output.
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
    }

    // Perceived brightness of a color on a 0-255 scale
    public static int luminance(int color) {
        // Uses the weights 0.299, 0.587 and 0.114 scaled by 1000, with integer division. Pure red
        // gives 255*299/1000 = 76.
        return ((Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114)) / 1000;
    }

    public static int rgbFromHex(String red, String green, String blue) {
        // Each part is parsed as hex, so "ff", "80", "00" gives rgb(255, 128, 0).
        return Color.rgb(Integer.parseInt(red, 16), Integer.parseInt(green, 16), Integer.parseInt(blue, 16));
    }

    public static boolean isLightColor(int color) {
        // The comparison is strict, so a luminance of exactly 128 counts as dark.
        return luminance(color) > 128;
    }

    public static String formatIsoDate(Date date) {
        return formatIsoDateOptionalMillis(date, false);
    }

    public static Bitmap loadAvatarAsset(Context context, String key) {
        // A missing asset returns null without logging. Other read errors are logged and also
        // return null.
        if (key == null || TextUtils.isEmpty(key)) {
            return null;
        }
        AssetManager assets = context.getResources().getAssets();
        try (InputStream in = assets.open("avatar/" + key + ".png", 3)) {
            return BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException ignored) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatIsoDateOptionalMillis(Date date, boolean optionalMillis) {
        // The 'Z' in the pattern is literal, and the output is in UTC because createUtcFormat sets
        // that zone.
        return createUtcFormat(optionalMillis).format(date);
    }

    public static String formatDateTime(Context context, String dateTimeString) {
        // Output is the locale's short date followed by 24-hour time. The result is "-" when the
        // input is null, "-" or cannot be parsed.
        Locale locale = currentLocale(context);
        DateFormat localFormat = android.text.format.DateFormat.getDateFormat(context);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", locale);
        Date date = parseLocalDateTime(context, dateTimeString);
        if (date != null) {
            return String.format(locale, "%s %s", localFormat.format(date), timeFormat.format(date));
        }
        return "-";
    }

    public static long daysBetween(Date date, Date otherDate) {
        // The millisecond difference divided by one day, truncated toward zero: +36 h gives 1 and
        // -36 h gives -1.
        return (otherDate.getTime() - date.getTime()) / 86400000;
    }

    public static String formatLocalDateTime(Date date) {
        return formatInLocalZone(date, java.text.DateFormat.getDateTimeInstance());
    }

    public static String apiUrl(String path) {
        // path is appended as given, so it must not start with "/" to avoid a double slash.
        return "https://service.example/api/" + path;
    }

    public static String currentTimestamp() {
        // Seventeen digits, year down to milliseconds, in the local zone.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
    }

    // Name of the method that called the current one
    public static String callerMethodName() {
        // The fixed index assumes a direct call. Putting another method in between shifts which
        // frame is read.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    public static String apiV2Url(Integer currentAppId, String path) {
        // path is appended directly, so it should start with "/": (5, "/users") gives
        // ".../api/v2/apps/5/users".
        if (currentAppId == null) {
            return "https://service.example/api/v2" + path;
        }
        return "https://service.example/api/v2/apps/" + currentAppId + path;
    }

    // Class name of the method that called the current one
    public static String callerClassName() {
        return Thread.currentThread().getStackTrace()[3].getClassName();
    }

    public static String cableUrl() {
        try {
            URI uri = new URI("https://service.example/");
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("wss");
            builder.authority(uri.getAuthority());
            builder.path("/cable");
            return builder.build().toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date parseDate(String dateTime) {
        return parseDate(dateTime, false);
    }

    private static SimpleDateFormat createUtcFormat(boolean optionalMillis) {
        SimpleDateFormat simpleDateFormat;
        if (optionalMillis) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        } else {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        }
        // Because 'Z' is quoted as a literal, setting UTC is what makes parsing and formatting
        // treat the time as UTC.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    private static String formatInLocalZone(Date date, DateFormat format) {
        // Changes the time zone of the format object passed in, and the caller's object keeps that
        // change.
        format.setTimeZone(Calendar.getInstance().getTimeZone());
        return format.format(date);
    }

    public static Locale currentLocale(Context context) {
        Configuration configuration;
        if (context != null) {
            int i = android.os.Build.VERSION.SDK_INT;
            configuration = context.getResources().getConfiguration();
            // From API 24 the first entry of the locale list is used. A null context falls back to
            // the JVM default locale.
            if (i >= 24) {
                return configuration.getLocales().get(0);
            }
            return configuration.locale;
        }
        return Locale.getDefault();
    }

    public static Date parseLocalDateTime(Context context, String dateTimeString) {
        Locale locale = currentLocale(context);
        SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss (z)", locale);
        if (dateTimeString == null || dateTimeString.equals("-")) {
            return null;
        }
        // The pattern expects text like "dd-MM-yyyy HH:mm:ss (zone)". Using ParsePosition makes a
        // failed parse return null instead of throwing.
        return localFormat.parse(dateTimeString, new ParsePosition(0));
    }

    public static String getStorageDirectory(Context context) {
        String packageName = context.getPackageName();
        String destination = context.getFilesDir().getPath();
        try {
            if (Environment.getExternalStorageState().equals("mounted")) {
                // When external storage is mounted, files go under a folder named after the last
                // segment of the package name, so "a.b.app" gives "app". Otherwise the internal
                // files directory is used.
                destination = context.getExternalFilesDir(packageName.substring(packageName.lastIndexOf('.') + 1)).toString();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return destination;
    }

    public static String lastPathSegment(String fileUrl) {
        String[] segments = fileUrl.split("/");
        // split drops trailing empty strings, so "x/file.png" and "x/file.png/" both give
        // "file.png".
        return segments[segments.length - 1];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so callers need no throws clause.
        // The method never returns normally; the return type only lets callers write "throw".
        throw (T) thrown;
    }

    /** parseDate that declares the ParseException it throws. */
    public static Date parseDateOptionalMillis(String dateTime, boolean optionalMillis) throws ParseException {
        return parseDate(dateTime, optionalMillis);
    }

    /** The time of day in the local zone, such as "14:05". */
    public static String formatTime(Date date) {
        return formatInLocalZone(date, new SimpleDateFormat("HH:mm", Locale.getDefault()));
    }
}
