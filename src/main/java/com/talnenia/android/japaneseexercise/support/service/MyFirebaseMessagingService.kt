/*
 * Receives FCM data messages and shows them as local notifications, and registers new push tokens.
 * onMessageReceived reads title, body and channel from the data payload and falls back to default
 * values when they are missing. It then sends "main" messages to showMainNotification and "sub"
 * messages to showSubNotification. Both notifications open TopActivity and differ only in channel,
 * priority and sound. onNewToken registers the device and creates the notification channels.
 */
package com.talnenia.android.japaneseexercise.support.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import app.core.NotificationChannels
import app.core.NotificationChannels.Companion.ChannelType

import com.talnenia.android.japaneseexercise.top.TopActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.UUID

import jp.co.akademia.missionjapanese.R

/**
 * FCMサービス
 */
internal
class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {

    }

    /**
     * Turns blank strings into null, so they fall through ?: chains. For example, "  " returns
     * null and "Hi" returns "Hi".
     */
    private fun nonBlankOrNull(value:String?): String? {
        if (value == null) return null
        if (value.isBlank()) return null
        return value
    }

    /**
     * Androidのメイン通知を表示する
     */
    private fun showMainNotification(title:String, message:String) {
        val intent = Intent(this, TopActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing TopActivity to the front instead of
            // stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above. Request code 0 with
        // an equal intent yields the same PendingIntent each time.
        val pendingIntent:PendingIntent =
            PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_IMMUTABLE)

        // Uses the main channel id, which createChannels in onNewToken sets up.
        val builder = NotificationCompat.Builder(this, ChannelType.Main.getChannelId()).apply {
            setContentTitle(title)
            setContentText(message)
            setSmallIcon(R.drawable.notification_icon)
            setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.app_icon))
            setColor(
                ResourcesCompat.getColor(resources, R.color.red, null))
            setContentIntent(pendingIntent)
            // Auto cancel removes the notification once the user taps it.
            setAutoCancel(true)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification:Notification = builder.build()
        // A random id means each notification is added as a new one rather than replacing the
        // last.
        val notificationId = UUID.randomUUID().hashCode()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Androidのサブ通知を表示する
     */
    private fun showSubNotification(title:String, message:String) {
        val intent = Intent(this, TopActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_IMMUTABLE)

        // Same as the main notification but on the sub channel, with low priority and no explicit
        // sound.
        val builder = NotificationCompat.Builder(this, ChannelType.Sub.getChannelId()).apply {
            setContentTitle(title)
            setContentText(message)
            setSmallIcon(R.drawable.notification_icon)
            setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.app_icon))
            setColor(
                ResourcesCompat.getColor(resources, R.color.red, null))
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setPriority(NotificationCompat.PRIORITY_LOW)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification:Notification = builder.build()
        val notificationId = UUID.randomUUID().hashCode()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Firebaseのリモート通知受信時の処理.<br>
     *
     * Pushによるサーバーからの通知を受け取りローカル通知として作成する.<br>
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Falls back to the app name when "title" is missing or blank.
        val title = nonBlankOrNull(message.data["title"]) ?: getResources().getString(R.string.app_name)
        // Tries "body", then "message", then a fixed string. For example, {"body": "", "message":
        // "Hi"} gives "Hi".
        val body = nonBlankOrNull(message.data["body"]) ?:
        nonBlankOrNull(message.data["message"]) ?:
        getString(R.string.remote_notification_blank_message)
        // A missing channel means "main". Any other value, including "", matches no branch and
        // shows nothing.
        val channel = message.data["channel"] ?: "main"

        when (channel) {
            "main" -> showMainNotification(title, body)
            "sub" -> showSubNotification(title, body)
            else -> {}
        }
    }

    /**
     * Firebaseへの登録時の処理.<br>
     *
     * Pushデバイス一覧に登録する.<br>
     * 通知チャンネルを作成する.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("MyFirebaseMessage", "New Token: $token")

        val notificationChannels = NotificationChannels(this)
        // The token is registered first, then the channels are created.
        notificationChannels.registerDevice(token)
        notificationChannels.createChannels()
    }
}
