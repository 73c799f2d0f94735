/*
 * Builds and posts one notification per push payload, then posts or refreshes a group summary for
 * the same group key. showNotification is the only entry point: it loads the stored character name
 * and resolves channel settings into fields, and the text helpers and makeGroupNotification then
 * read those fields. The helpers therefore only give correct results after showNotification has
 * set both fields for the current payload. Each payload's text is built from either its
 * character-specific variant or its plain variant, then rendered as HTML into the title, text and
 * expanded style.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal class NotificationController {
    /**
     * Replaced on every showNotification call and later read by makeGroupNotification, so the
     * summary takes its color from the settings of the most recent payload.
     */
    private var notificationSettings: NotificationCustomSettings.NotificationSettings? = null

    private val TAG = "NotificationController"

    //캐릭터 이름
    private var characterName = ""

    //알림 표시
    fun showNotification(
        context: Context,
        payload: PushNotificationPayload,
        clickIntent: PendingIntent? = null,
        dismissIntent: PendingIntent? = null
    ) {
        //빈 화면 표시되지 않도록 예외처리
        if (payload.message.isEmpty()) {
            // Returns before anything is posted, so an empty plain message suppresses both the
            // child and the summary, even if the character message has text.
            return
        }
        //캐릭터 이름 조회
        characterName = PushNotificationDataManager(context).loadPushCharacterName()

        //카테고리 생성
        val channelId = NotificationChannelManager.createChannel(context, payload)

        //카테고리 커스텀 셋팅
        notificationSettings =
            NotificationCustomSettings.getNotificationSettingsFromChannelId(payload.pushSendType, channelId)
                ?: NotificationCustomSettings.defaultNotificationSettings

        //서버에서 내려온 메세지 버퍼 생성
        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        //알림창에 타이틀 셋팅
        val title = getCharacterText(payload, TextType.TITLE)
        // Title and message may carry HTML markup, which fromHtml renders into styled text.
        notificationBuilder.setContentTitle(fromHtml(title))
        //알림창 메시지 셋팅
        val message = getCharacterText(payload, TextType.MESSAGE)
        notificationBuilder.setContentText(fromHtml(message))
        //알림 아이콘 생성
        notificationBuilder.setSmallIcon(getSmallIconResourceId(context))

        //알림 아이콘 카테고리에 대한 커스텀 설정
        notificationBuilder.setPriority(
            notificationSettings?.priority ?: NotificationCompat.PRIORITY_MAX
        )
        // A color is set only when the resolved settings provide one; otherwise the builder keeps
        // its own default.
        notificationSettings?.let {
            Log.d(TAG, "use customNotificationSettings : $it")
            it.notificationIconColor?.let { notificationIconColor ->
                notificationBuilder.setColor(notificationIconColor)
            }
        }

        // Combined bit flags ask the system to use its default sound, vibration and light for this
        // notification.
        val notificationDefaults = (Notification.DEFAULT_SOUND
                or Notification.DEFAULT_VIBRATE
                or Notification.DEFAULT_LIGHTS)

        notificationBuilder.setDefaults(notificationDefaults)
            .setAutoCancel(true)

        // The shared group key ties this child to the summary built below. GROUP_ALERT_CHILDREN
        // lets the child alert while the summary stays silent.
        notificationBuilder.setGroup(payload.groupKey).setGroupAlertBehavior(
            NotificationCompat.GROUP_ALERT_CHILDREN
        )
        //아이콘 이미지 예외처리
        payload.largeIconBitmap?.let {
            notificationBuilder.setLargeIcon(it)
        }
        //빅타이틀, 빅메시지가 없는 경우 타이틀, 메시지로 대처
        var bigTitleText = getCharacterText(payload, TextType.BIG_TITLE)
        // Example: if the big title resolves to "", the expanded view reuses the collapsed title;
        // the same fallback applies to the message below.
        if (bigTitleText.isEmpty()) {
            bigTitleText = getCharacterText(payload, TextType.TITLE)
        }
        var bigMessageText = getCharacterText(payload, TextType.BIG_MESSAGE)
        if (bigMessageText.isEmpty()) {
            bigMessageText = getCharacterText(payload, TextType.MESSAGE)
        }

        var notificationStyle: NotificationCompat.Style? = null
        payload.imageBitmap?.let {
            // An attached image selects the picture style. The cast picks the Bitmap overload of
            // bigLargeIcon, and passing null hides the large icon while the notification is
            // expanded.
            notificationStyle = NotificationCompat.BigPictureStyle()
                .bigPicture(it)
                .bigLargeIcon(null as Bitmap?)
                .setBigContentTitle(fromHtml(bigTitleText))
                .setSummaryText(fromHtml(bigMessageText))
        }
        // With no image, the expanded view falls back to showing the full message as big text.
        if (notificationStyle == null) {
            notificationStyle = NotificationCompat.BigTextStyle()
                .setBigContentTitle(fromHtml(bigTitleText))
                .bigText(fromHtml(bigMessageText))
        }

        notificationBuilder.setStyle(notificationStyle)

        //클릭 의도 셋팅
        clickIntent?.let { notificationBuilder.setContentIntent(it) }
        //해제 의도 셋팅
        dismissIntent?.let { notificationBuilder.setDeleteIntent(it) }

        //서버에서 내려온 payload값 기반으로 빌드실행
        val notification = notificationBuilder.build()

        //알림매니저 생성 후 셋팅
        val notificationManager = NotificationManagerCompat.from(context)
        // Each payload carries its own notificationID, so separate pushes appear as separate
        // entries.
        notificationManager.notify(payload.notificationID, notification)

        //그룹 알림 생성 후 셋팅
        val groupNotification = makeGroupNotification(context, payload, channelId)
        // The summary is posted under groupID after the child, and posting it again under the same
        // ID replaces the earlier summary.
        notificationManager.notify(payload.groupID, groupNotification)
    }

    //그룹 알림 생성
    private fun makeGroupNotification(
        context: Context,
        pushNotificationPayload: PushNotificationPayload,
        channelId: String
    ): Notification {
        // The summary shows the application name as both its title and its text.
        val applicationName = NotificationUtils.getApplicationName(context)

        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        notificationBuilder.setContentTitle(applicationName)
        //알림창 메시지 셋팅
        notificationBuilder.setContentText(applicationName)
        //알림 아이콘 생성
        notificationBuilder.setSmallIcon(getSmallIconResourceId(context))

        notificationBuilder
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setGroup(pushNotificationPayload.groupKey)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)

        //알림 아이콘 카테고리에 대한 커스텀 설정
        notificationSettings?.let {
            it.groupNotificationIconColor?.let { groupNotificationIconColor ->
                notificationBuilder.setColor(
                    groupNotificationIconColor
                )
            }
        }

        return notificationBuilder.build()
    }

    //기본 아이콘 설정
    private fun getSmallIconResourceId(context: Context): Int {
        // Looks up a drawable named push_icon by name; getIdentifier returns 0 when the drawable
        // is not present, so the app's launcher icon is used instead.
        val iconId =
            context.resources.getIdentifier("push_icon", "drawable", context.packageName)

        return if (iconId != 0) iconId
        else context.applicationInfo.icon
    }

    /**
     *  Html 변환
     */
    private fun fromHtml(source: String): Spanned {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    }

    private enum class TextType {
        TITLE, MESSAGE, BIG_TITLE, BIG_MESSAGE
    }

    /**
    검색할 char set이 없거나 캐릭터이름이저장 되지 않은경우 false
    이 외에는 무조건 true
    determines whether can use charactorName
     */
    private fun canUseCharacterText(placeholder: String, characterText: String): Boolean {
        // Returns true only when a character name is stored and the character text is non-empty
        // and contains the placeholder; every other case falls back to the plain text.
        if (characterName.isNotEmpty()) {
            if (characterText.isNotEmpty() && characterText.contains(placeholder)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * 캐릭터 이름 변경이 가능하도록 데이터 치환
     */
    private fun getCharacterText(pushNotificationPayload: PushNotificationPayload, type: TextType) : String {
        // Example: with characterName "Rin" and characterTitle "Hi NMG_KEY_CHARACTER", TITLE gives
        // "Hi Rin". With no stored name, it returns payload.title unchanged.
        return when(type){
            TextType.TITLE->{
                if (canUseCharacterText("NMG_KEY_CHARACTER", pushNotificationPayload.characterTitle))
                    pushNotificationPayload.characterTitle.replace("NMG_KEY_CHARACTER",characterName)
                else pushNotificationPayload.title
            }
            TextType.MESSAGE->{
                if (canUseCharacterText("NMG_KEY_CHARACTER", pushNotificationPayload.characterMessage))
                    pushNotificationPayload.characterMessage.replace("NMG_KEY_CHARACTER",characterName)
                else pushNotificationPayload.message
            }
            TextType.BIG_TITLE->{
                if (canUseCharacterText("NMG_KEY_CHARACTER", pushNotificationPayload.characterBigTitle))
                    pushNotificationPayload.characterBigTitle.replace("NMG_KEY_CHARACTER",characterName)
                else pushNotificationPayload.bigTitle
            }
            TextType.BIG_MESSAGE->{
                if (canUseCharacterText("NMG_KEY_CHARACTER", pushNotificationPayload.characterBigMessage))
                    pushNotificationPayload.characterBigMessage.replace("NMG_KEY_CHARACTER",characterName)
                else pushNotificationPayload.bigMessage
            }
        }
    }
}
