/*
 * Registers Android notification channels: either the single default channel or the custom
 * channels described by NotificationCustomSettings. createChannel picks the channel for one
 * incoming payload and returns its ID for the notification to use. It falls back to the default
 * channel when no matching custom setting with a channel ID is found. updateCustomChannels applies
 * the whole custom setting list inside the load callback, creating or refreshing channels. It then
 * deletes the channels marked as removed and, when only custom channels are used, the default one.
 * Each channel created here gets private lockscreen visibility, green lights and vibration.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.zalvovan.pushnotification.PushNotificationPayload

class NotificationChannelManager {
    companion object {
        fun createChannel(context: Context, payload: PushNotificationPayload): String {
            // The empty callback means this call does not react to the load. The lookup below uses
            // whatever settings NotificationCustomSettings holds at that point.
            NotificationCustomSettings.loadCustomSettings(context, createChannelCallback = {})

            var channelId: String = ""
            val notificationSettings =
                NotificationCustomSettings.getNotificationSettingsFromChannelId(payload.pushSendType, payload.customChannelID)
            if (notificationSettings != null && notificationSettings.channelId.isNotEmpty()) {
                channelId = createCustomChannel(context, notificationSettings)
            }

            // channelId stays empty only when no setting matched or the matched setting's
            // channelId was empty, because createCustomChannel returns the non-empty ID it was
            // given.
            if (channelId.isEmpty()) {
                channelId = createDefaultChannel(context)
            }

            return channelId
        }

        fun createDefaultChannel(context: Context): String {
            // The fixed ID lets repeated calls register the same channel instead of adding new
            // ones. It is also the ID deleted when only custom channels are used.
            val channelId = "default"

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelName: CharSequence = NotificationUtils.getApplicationName(context)

            val notificationChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = ""
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                lightColor = Color.GREEN
                enableLights(true)
                enableVibration(true)
            }

            notificationManager.createNotificationChannel(notificationChannel)
            return channelId
        }

        fun updateCustomChannels(context: Context) {
            NotificationCustomSettings.loadCustomSettings(context, createChannelCallback = {
                val customChannelSettings = NotificationCustomSettings.getAllNotificationSettings()
                if (customChannelSettings.size > 0) {
                    // Below this target, only channels the device already has are refreshed.
                    // Others are created later by createChannel when a payload's settings name
                    // them.
                    if (isTargetingMoreThanTiramisu(context)) {
                        // Tiramisu 이상 타겟팅이면 모든 커스텀 채널 생성
                        for (channelSetting: NotificationCustomSettings.NotificationSettings in customChannelSettings) {
                            createCustomChannel(context, channelSetting)
                        }
                    }
                    else {
                        // 이미 생성된 채널 중 커스텀 설정이 있는 채널만 갱신
                        val notificationManager =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        val notificationChannels = notificationManager.notificationChannels
                        // Each existing channel is compared with every setting, so a channel whose
                        // ID matches is registered again from that setting's current values.
                        for (notificationChannel: NotificationChannel in notificationChannels) {
                            for (channelSetting: NotificationCustomSettings.NotificationSettings in customChannelSettings) {
                                if (notificationChannel.id == channelSetting.channelId) {
                                    createCustomChannel(context, channelSetting)
                                }
                            }
                        }
                    }

                    // 삭제된 ChannelId 에 대한 채널 삭제 처리
                    val removeChannelIdList = NotificationCustomSettings.getRemovedChannelIdList()
                    if (removeChannelIdList.isNotEmpty()) {
                        deleteNotificationChannel(context, removeChannelIdList)
                    }
                    // 커스텀 채널만 사용하는 경우 Default 채널 삭제
                    if (NotificationCustomSettings.useOnlyCustomChannels()) {
                        val deleteChannelIdList: ArrayList<String> = arrayListOf()
                        deleteChannelIdList.add("default")
                        deleteNotificationChannel(context, deleteChannelIdList)
                    }
                }
            })
        }

        private fun isTargetingMoreThanTiramisu(context: Context): Boolean {
            // Checks the app's target SDK, not the SDK version the device is running.
            return context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
        }

        /**
         * The channel name and description come from the setting's device-language fields, and the
         * importance is passed through unchanged.
         */
        private fun createCustomChannel(context: Context, notificationSettings: NotificationCustomSettings.NotificationSettings): String {
            val notificationChannel = NotificationChannel(
                notificationSettings.channelId,
                notificationSettings.channelNameByDeviceLanguage,
                notificationSettings.importance
            ).apply {
                description = notificationSettings.channelDescriptionByDeviceLanguage
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                lightColor = Color.GREEN
                enableLights(true)
                enableVibration(true)
                setShowBadge(notificationSettings.showBadge)
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            return notificationSettings.channelId
        }

        private fun deleteNotificationChannel(context: Context, deleteChannelIdList: ArrayList<String>) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (channelId: String in deleteChannelIdList) {
                notificationManager.deleteNotificationChannel(channelId)
            }
        }
    }
}
