/*
 * Sets up two notification channels on Android O and later and registers the device token with a
 * remote API. The main channel has high importance and public lock-screen visibility; the sub
 * channel has low importance and private visibility. Channel IDs come from string resources
 * through `ChannelType`. Registration runs in a background task, and the token is stored in
 * AppPreferences only when the server replies with success.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import api.ApiClient
import support.AsyncTaskCoroutine
import com.talnenia.android.japaneseexercise.MJApp
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject
import java.lang.ref.WeakReference
import jp.co.akademia.missionjapanese.R

/**
 * The context is nullable; each channel method returns without doing anything when it is null.
 */
internal class NotificationChannels(private val context: Context?) {

    fun createChannels() {
        createMainChannel()
        createSubChannel()
    }

    fun createMainChannel() {
        context ?: return
        // Notification channels only exist from API O; below that this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            NotificationChannel(
                ChannelType.Main.getChannelId(),
                context.getString(R.string.remote_notification_channel_main_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    fun createSubChannel() {
        context ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            NotificationChannel(
                ChannelType.Sub.getChannelId(),
                context.getString(R.string.remote_notification_channel_sub_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    fun registerDevice(instanceId: String) {
        DeviceRegistrationTask(context, instanceId).execute()
    }

    /**
     * Holds the context weakly, so a pending request does not keep it alive.
     */
    private class DeviceRegistrationTask(context: Context?, private val instanceId: String) : AsyncTaskCoroutine<String, String>() {

        private val contextRef = WeakReference(context)
        private var apiUrl = "https://service.example/api/v1/device.json"

        /**
         * Yields "Null" when the context is gone or the URL does not parse, "Success" or "Failure"
         * from the JSON `success` field, and "Error" when any exception is thrown.
         */
        override fun doInBackground(vararg params: String): String {
            val context = contextRef.get() ?: return "Null"
            val url = apiUrl.toHttpUrlOrNull()?.newBuilder()
                ?.build() ?: return "Null"
            // The request is a form POST carrying the token and the platform, with the API key
            // from AppPreferences as a header.
            val request = Request.Builder()
                .url(url)
                .addHeader("apikey", AppPreferences.getApiKey(context))
                .post(
                    FormBody.Builder()
                        .add("device_token", instanceId)
                        .add("platform", "android")
                        .build()
                )
                .build()
            try {
                val response = ApiClient.instance.client.newCall(request).execute()
                // A missing body, a non-JSON reply or an absent `success` field all throw and end
                // up as "Error".
                val json = JSONObject(response.body!!.string())
                return if (json.getBoolean("success")) "Success" else "Failure"
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "Error"
        }

        override fun onPostExecute(result: String?) {
            // The token is saved only after a confirmed success, and only if the context is still
            // reachable.
            if (result == "Success") {
                contextRef.get()?.let { context ->
                    AppPreferences.setFcmToken(context, instanceId)
                }
            }
        }
    }

    companion object {
        enum class ChannelType {
            Main, Sub;

            /**
             * Both channel methods and any other caller get the same resource-defined ID for each
             * type; it is read through the application context on every call.
             */
            fun getChannelId(): String {
                val context = MJApp.getContext()
                return when (this) {
                    Main -> context.getString(R.string.notification_channel_id_main_channel)
                    Sub -> context.getString(R.string.notification_channel_id_sub_channel)
                }
            }
        }
    }
}
