/*
 * Composes a single lazy-list entry: it reads the AutomationAction at index and shows it through
 * ActionOptionCard. It passes an ActionItemsSub1Select callback that the composer keeps, rebuilt
 * only if onActionSelected, the action or onDismiss differs from the last pass.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.allevo.hypermodes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ActionItemsSub1Content(private val items: List<Any?>, private val onActionSelected: (AutomationAction) -> Unit, private val onDismiss: () -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)179@8971L22:LazyDsl.kt#428nma")
    // Mark whether scope and index changed since the last composition
    var dirty = changed
    if (changed and 0b0110 == 0) dirty = changed or if (composer.changed(scope)) 0b0100 else 0b0010
    // Index bits follow the scope pattern: 0b00100000 for changed and 0b00010000 for unchanged,
    // set only when the caller left 0b00110000 clear.
    if (changed and 0b00110000 == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
    // With changed 0, bit 0b10000000 can never be set, so the masked value can't equal 0b10010010
    // and the first argument is always true.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:179)")
      val action = items[index] as AutomationAction
      composer.startReplaceGroup(-1988724173)
      sourceInformation(composer, "CN(action)*284@12970L156,282@12853L307:AutomationActionPickerDialog.kt#k4w742")
      sourceInformationMarkerStart(composer, 767135193, "CC(remember):AutomationActionPickerDialog.kt#9igjgp")
      val invalid = composer.changed(onActionSelected) or composer.changed(action) or composer.changed(onDismiss)
      var remembered = composer.rememberedValue()
      // On first composition the slot is Composer.Empty, so a callback is always created then;
      // later passes reuse it unless an input changed.
      if (invalid || remembered === Composer.Empty) {
        remembered = ActionItemsSub1Select(onActionSelected, action, onDismiss)
        composer.updateRememberedValue(remembered)
      }
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      ActionOptionCard(action, onClick, composer, 0)
      // Ends the replace group started above; removing either call leaves the composer's groups
      // unbalanced.
      composer.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    } else composer.skipToGroupEnd()
  }
}
