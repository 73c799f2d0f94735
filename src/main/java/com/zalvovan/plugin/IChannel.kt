/*
 * A channel exposes its name, code and idKey, checks its configuration, signs in on request or
 * automatically, signs out, and links a player through setChannel. The remaining methods take
 * activity results, permission results, configuration changes and lifecycle events passed to the
 * plug-in.
 */
package com.zalvovan.plugin

import android.content.Intent
import com.zalvovan.Session

/**
 * A sign-in channel plug-in, registered with ChannelManager under its name and code.
 */
interface IChannel {
    val name: String
    val code: String
    val idKey: String

    fun provideOption(): Boolean
    fun provideCancelOption(): Boolean
    fun initialize()
    fun checkConfiguration(): Boolean
    fun print()
    fun signIn(connectToChannelListener: Session.ConnectToChannelListener)
    fun autoSignIn(channelSignInListener: Session.ChannelSignInListener)
    fun signOut(listener: Session.DisconnectFromChannelListener?)
    fun setChannel(playerId: String, targetPlayerID: String, gameToken: String, connectToChannelListener: Session.ConnectToChannelListener)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?)
    fun onConfigurationChanged(newConfig: android.content.res.Configuration?)
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
}
