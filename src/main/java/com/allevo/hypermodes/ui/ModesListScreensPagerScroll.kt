/*
 * Animates a pager to the given page, suspending until the scroll ends.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
