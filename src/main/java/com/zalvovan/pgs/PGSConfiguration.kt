/*
 * Holds the useGooglePlayGames flag, which is loaded once when the object is first used by parsing
 * res/xml/nmconfiguration.xml through the application context. If there is no context, the
 * resource is missing, or parsing throws, the flag stays false.
 */
package com.zalvovan.pgs

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import org.xmlpull.v1.XmlPullParser

object PGSConfiguration {
    private const val TAG = "PGSConfiguration"

    fun useGooglePlayGames(): Boolean { return useGooglePlayGames }

    private var useGooglePlayGames: Boolean = false

    /**
     * Property initializers and init blocks run in textual order, so this block must stay below
     * the field declaration; otherwise that initializer would reset the parsed value to false.
     */
    init {
        initWithXml()
    }

    private fun initWithXml() {
        val context = ActivityManager.getInstance().getApplicationContext()
        if (context != null) {
            // getIdentifier returns 0 when the app package has no xml resource with this name.
            val id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName())
            if (id == 0) {
                Log.e(ConfigurationImpl.TAG, "res/xml/nmconfiguration.xml file is not found")
                return
            }
            val xmlParser = context.getResources().getXml(id)
            loadXml(xmlParser)
        } else {
            android.util.Log.e(ConfigurationImpl.TAG, "context is null")
        }
    }

    private fun loadXml(xmlParser: XmlPullParser) {
        try {
            var type = xmlParser.getEventType()
            // nodeName holds the name of the most recent start tag, and each text event is matched
            // against it.
            var nodeName: String? = null
            while (type != XmlPullParser.END_DOCUMENT) {
                when (type) {
                    XmlPullParser.START_TAG -> {
                        nodeName = xmlParser.getName()
                    }
                    XmlPullParser.TEXT -> {
                        // Kotlin's nullable equals returns false while no start tag has been seen,
                        // so text before the first tag is ignored.
                        if (nodeName.equals("useGooglePlayGames", ignoreCase = true)) {
                            // parseBoolean gives true only for "true" in any letter case; values
                            // such as "1" or "yes" give false.
                            useGooglePlayGames = java.lang.Boolean.parseBoolean(xmlParser.getText())
                        }
                    }
                }

                type = xmlParser.next()
            }
        } catch (e: Exception) {
            Log.w(ConfigurationImpl.TAG, "nmconfiguration.xml file parsing fail")
            e.printStackTrace()
        }
        android.util.Log.d(TAG, "PGSConfiguration parsing completed. useGooglePlayGames is " + useGooglePlayGames)
    }

}
