package com.zalvovan.uiview.contents

// The Globals of contents whose result codes WebViewResult names; each has its own contents code.

object NoticeGlobal : Contents.Global() {
    /**
     * These codes tell the kinds apart in WebViewResult, so each must stay distinct.
     */
    override val contentsCode = 1
    override val contentsName = "notice"
}

object ForumGlobal : Contents.Global() {
    override val contentsCode = 2
    override val contentsName = "forum"
}

object ChannelConnectGlobal : Contents.Global() {
    override val contentsCode = 3
    override val contentsName = "channelconnect"
}

object SelfCertificationGlobal : Contents.Global() {
    override val contentsCode = 4
    override val contentsName = "selfcertification"
}
