package ai.vallera.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Media strip item: thumbnail (with a play marker for videos) and caption.
 */
class MediaItem(

    private val items: List<Media>,

    private val playing: MutableState<Pair<String, String>?>,

) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
      `$this$items`: LazyItemScope,
      index: Int,
      `$composer`: Composer,
      `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
    var `$dirty` = `$changed`
    // Only asks the composer about the scope when the caller left its bits unset; 4 marks it
    // changed, 2 unchanged.
    if ((`$changed` and 0x6) == 0) {
      `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
    }
    // Same for index: 32 marks it changed, 16 unchanged.
    if ((`$changed` and 0x30) == 0) {
      `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
    }
    // 146 means neither the scope nor the index changed, so a skipping composer keeps the last
    // card.
    if ((`$dirty` and 0x93) == 146 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // index must be valid for items, or this throws.
      val media = items[index]
      `$composer`.startReplaceGroup(-1852098822)
      // One width drives both the column and the thumbnail, so the caption column matches the
      // image.
      val cardWidth = 220
      val widthModifier = Modifier.width(cardWidth.dp)
      `$composer`.startReplaceGroup(355897489)
      val mediaChanged = `$composer`.changed(media)
      var remembered = `$composer`.rememberedValue()
      // The click handler is rebuilt only when media changes. A reused handler would still point
      // at the item it was created for.
      if (mediaChanged || remembered === Composer.Empty) {
        remembered = PlayMedia(media, playing)
        `$composer`.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      `$composer`.endReplaceGroup()
      val columnModifier = widthModifier.clickable(onClick = onClick)

      // Column
      sourceInformationMarkerStart(`$composer`, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
      val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, `$composer`, 0)
      sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      val columnKeyHash = `$composer`.compoundKeyHash
      val columnLocals = `$composer`.currentCompositionLocalMap
      val columnMaterialized = `$composer`.materializeModifier(columnModifier)
      val columnConstructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      // The node tree needs a ComposeUiNode applier; any other applier fails here.
      if (`$composer`.applier !is Applier<*>) {
        invalidApplier()
      }
      `$composer`.startReusableNode()
      // On first composition a node is created; later passes reuse the existing one.
      if (`$composer`.inserting) {
        `$composer`.createNode(columnConstructor)
      } else {
        `$composer`.useNode()
      }
      // Updater.set writes a value only on insert or when it differs from the stored one.
      Updater<ComposeUiNode>(`$composer`).apply {
        set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
        set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
        set(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
        set(columnMaterialized, ComposeUiNode.SetModifier)
      }
      sourceInformationMarkerStart(`$composer`, -384784025, "C88@4444L9:Column.kt#2w3rfo")

      // Thumbnail box
      val boxModifier = Modifier.width(cardWidth.dp).height(138.dp).clip(RoundedCornerShape(10.dp))
      // Thumbnail box is 220 by 138 dp; the clip keeps the image inside its 10dp rounded corners.
      sourceInformationMarkerStart(`$composer`, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
      val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
      sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      val boxKeyHash = `$composer`.compoundKeyHash
      val boxLocals = `$composer`.currentCompositionLocalMap
      val boxMaterialized = `$composer`.materializeModifier(boxModifier)
      val boxConstructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      if (`$composer`.applier !is Applier<*>) {
        invalidApplier()
      }
      `$composer`.startReusableNode()
      if (`$composer`.inserting) {
        `$composer`.createNode(boxConstructor)
      } else {
        `$composer`.useNode()
      }
      Updater<ComposeUiNode>(`$composer`).apply {
        set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
        set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
        set(boxKeyHash, ComposeUiNode.SetCompositeKeyHash)
        set(boxMaterialized, ComposeUiNode.SetModifier)
      }
      sourceInformationMarkerStart(`$composer`, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
      val boxScope: BoxScope = BoxScopeInstance
      // Videos show their poster image, and other items show their own file or URL.
      EventImage(if (media.kind == "video") media.posterFile else media.file,
          if (media.kind == "video") media.poster else media.url,
          Modifier.fillMaxSize(), null, `$composer`, 384, 8)
      // Grouping the optional play marker keeps slot positions stable when an item switches
      // between video and other kinds.
      `$composer`.startReplaceGroup(392781073)
      if (media.kind == "video") {
        Text(text = "\u25b6", modifier = with(boxScope) { Modifier.align(Alignment.Center) },
            color = CB.paper, fontSize = 22.sp, fontStyle = null, fontWeight = null, fontFamily = null,
            letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0,
            softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null,
            composer = `$composer`, changed = 0xc06, mask0 = 0x0, mask1 = 0x1fff0)
      }
      `$composer`.endReplaceGroup()
      // These closing calls mirror the box's opening markers in reverse; their counts must match
      // or the composer's groups go out of step.
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      // The caption below the thumbnail is translated and held to one line.
      sourceInformationMarkerEnd(`$composer`)

      // Caption
      Text(text = tr(key = media.caption), modifier = null, color = CB.mut, fontSize = 10.sp,
          fontStyle = null, fontWeight = FontWeight.SemiBold, fontFamily = null, letterSpacing = 0L,
          textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false,
          maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`,
          changed = 0x30c00, mask0 = 0xc00, mask1 = 0x1dfd2)
      // Closes the column node and its markers, in reverse order of how they were opened.
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
