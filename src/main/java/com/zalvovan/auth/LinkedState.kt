package com.zalvovan.auth

/** What a credential leads to: link it to the current player, keep the current player, or load a new or existing one. */
enum class LinkedState {
    /**
     * The four outcomes besides NONE are the player choices a credential can lead to.
     */
    NONE, LINK_CURRENT_PLAYER, PRESERVE_CURRENT_PLAYER, LOAD_NEW_PLAYER, LOAD_EXIST_PLAYER
}
