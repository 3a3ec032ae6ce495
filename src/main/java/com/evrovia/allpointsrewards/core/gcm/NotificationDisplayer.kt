/*
 * Turns an FCM data payload into a posted notification. showNotification reads the text, image,
 * priority and importance keys, makes sure the default channel exists through NotificationHelper,
 * builds the notification with a big-picture or big-text style, and posts it under a fresh id from
 * NotificationHelper. buildPendingIntent picks the screen opened on tap from EntityType and
 * Service, and builds its parent stack with TaskStackBuilder.
 */
package com.evrovia.allpointsrewards.core.gcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.evrovia.allpointsrewards.core.debug.DebugLogger
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.Locale

object NotificationDisplayer {

    fun showNotification(context: Context, bundle: Map<String, String?>) {
        DebugLogger().logMessage()
        // Only a "silent" value equal to "true", ignoring case, suppresses the notification; a
        // missing key gives false.
        if (bundle["silent"].toBoolean()) return

        val title = bundle["title"]?.takeIf { it.isNotEmpty() }
        // A non-empty mp_message wins over val. For example, mp_message "" and val "Hi" give the
        // message "Hi", and with no title the content title is also "Hi".
        val withVal = bundle["mp_message"]?.takeIf { it.isNotEmpty() } ?: bundle["val"]
        val message = withVal.orEmpty()
        val contentTitle = title ?: message
        val photoUrl = bundle["imageUrl"]
        // A missing or empty priority or importance becomes "DEFAULT", which both mappings below
        // turn into the default level.
        val priority = bundle["priority"]?.takeIf { it.isNotEmpty() } ?: "DEFAULT"
        val importance = bundle["importance"]?.takeIf { it.isNotEmpty() } ?: "DEFAULT"

        // On Android O and later the channel must exist before notify, so it is created for every
        // message, with lights and vibration on.
        NotificationHelper.createNotificationChannel(context, importance, NotificationChannelType.DEFAULT, true, true)

        val mBuilder = NotificationCompat.Builder(context, NotificationChannelType.DEFAULT.getChannelId())
            .setColor(ContextCompat.getColor(context, R.color.toolbar))
            .setTicker(contentTitle)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(contentTitle)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(buildPendingIntent(context, bundle, title, message))
            .setDefaults(-1)

        var photoToBeAdded: Bitmap? = null
        // Picasso's get() downloads synchronously on the calling thread, so this blocks until the
        // image loads or fails. Only IOException is caught, and a failed load leaves the big-text
        // style in use.
        if (photoUrl?.isNotEmpty() == true) try {
            photoToBeAdded = Picasso.get()
                .load(photoUrl.nullIfBlank())
                .get()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (photoToBeAdded != null) {
            mBuilder.setStyle(NotificationCompat.BigPictureStyle().setSummaryText(message).bigPicture(photoToBeAdded))
        } else {
            mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        // Matching ignores case, so "high" gives PRIORITY_HIGH, and unknown values give
        // PRIORITY_DEFAULT. Devices below Android O use this priority in place of channel
        // importance.
        mBuilder.setPriority(
            when (priority.uppercase(Locale.ROOT)) {
                "MAX" -> NotificationCompat.PRIORITY_MAX
                "HIGH" -> NotificationCompat.PRIORITY_HIGH
                "LOW" -> NotificationCompat.PRIORITY_LOW
                "MIN" -> NotificationCompat.PRIORITY_MIN
                else -> NotificationCompat.PRIORITY_DEFAULT
            }
        )

        // Each notification gets a new id, so earlier ones stay shown and are not replaced.
        NotificationManagerCompat
            .from(context)
            .notify(NotificationHelper.nextNotificationId(), mBuilder.build())
    }

    /**
     * Every branch passes fromNotificationClick, isStackCleared and the title and message as
     * extras. The title is null when the payload had no non-empty title.
     */
    private fun buildPendingIntent(context: Context, bundle: Map<String, String?>, title: String?, message: String?): PendingIntent? {
        // A missing EntityId becomes "0", whose hashCode, 48, is then the request code. Service
        // defaults to "ONISVC", which takes the MyRewardsDetailsScreen path.
        val entityId = bundle["EntityId"] ?: "0"
        val service = bundle["Service"] ?: "ONISVC"

        // EntityType is compared in lower case, so "PlaceDetails" and "placedetails" match alike;
        // a missing or unknown type opens the dashboard.
        return when ((bundle["EntityType"] ?: "").lowercase(Locale.ROOT)) {
            "placedetails" -> {
                // The request code comes from the entity id, so each place, deal or reward keeps
                // its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras for the same entity.
                TaskStackBuilder.create(context).addNextIntentWithParentStack(
                    Intent(context, PlacesDetailScreen::class.java)
                        .putExtra("placeId", entityId)
                        .putExtra("fromNotificationClick", true)
                        .putExtra("notificationTitle", title)
                        .putExtra("notificationMessage", message)
                        .putExtra("isStackCleared", true)
                ).getPendingIntent(entityId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)
            }

            "deal" -> {
                TaskStackBuilder.create(context).addNextIntentWithParentStack(
                    Intent(context, DealDetailScreen::class.java)
                        .putExtra("dealId", entityId)
                        .putExtra("fromNotificationClick", true)
                        .putExtra("notificationTitle", title)
                        .putExtra("notificationMessage", message)
                        .putExtra("isStackCleared", true)
                ).getPendingIntent(entityId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)
            }

            "rewarddetails" -> {
                // Only a Service of "api2", in any case, opens RewardDetailActivity. Every other
                // value, the default included, opens MyRewardsDetailsScreen with an InfoID extra.
                if (service.equals("api2", ignoreCase = true)) {
                    TaskStackBuilder.create(context).addNextIntentWithParentStack(
                        Intent(context, RewardDetailActivity::class.java)
                            .putExtra("rewardId", entityId)
                            .putExtra("fromNotificationClick", true)
                            .putExtra("notificationTitle", title)
                            .putExtra("notificationMessage", message)
                            .putExtra("isStackCleared", true)
                    ).getPendingIntent(entityId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)
                } else {
                    TaskStackBuilder.create(context).addNextIntentWithParentStack(
                        Intent(context, MyRewardsDetailsScreen::class.java)
                            .putExtra("rewardId", entityId)
                            .putExtra("InfoID", "4")
                            .putExtra("fromNotificationClick", true)
                            .putExtra("notificationTitle", title)
                            .putExtra("notificationMessage", message)
                            .putExtra("isStackCleared", true)
                    ).getPendingIntent(entityId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)
                }
            }

            else -> {
                // Every dashboard intent uses request code 0, so with FLAG_UPDATE_CURRENT a newer
                // dashboard notification overwrites the extras of an older one that is still
                // shown.
                TaskStackBuilder.create(context).addNextIntentWithParentStack(
                    Intent(
                        context,
                        MyDashboardScreen::class.java
                    ).putExtra("navigateToDashboard", true)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .putExtra("fromNotificationClick", true)
                        .putExtra("notificationTitle", title)
                        .putExtra("notificationMessage", message)
                        .putExtra("isStackCleared", true)
                ).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
    }

}
