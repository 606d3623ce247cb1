/*
 * Moves the UI back to the main tabs screen, with the pager set to page 1.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/**
 * 将主标签页滚动到索引 1 并切换到主标签界面
 */
internal class MainTabsScroll(
    private val mainTabsPagerState: PagerState,
    private val currentScreenState: MutableState<Screen>
) {
    suspend fun invokeSuspend() {
        // Jumps to the page without animation before the screen value changes.
        mainTabsPagerState.requestScrollToPage(1)
        currentScreenState.value = Screen.MainTabs
    }
}
