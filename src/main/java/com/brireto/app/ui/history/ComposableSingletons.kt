package com.brireto.app.ui.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

/**
 * Holds composable lambdas that capture nothing, so each is built once and shared across
 * recompositions instead of being reallocated.
 */
internal object `ComposableSingletons$HistoryScreenKt` {
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      344876100,
      false,
      {
        composer: Composer,
        changed: Int ->
        if ((changed and 0b1011) == 0b0010 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          Text(
              text = "历史记录",
              fontWeight = FontWeight.Bold,
          )
        }
      }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1619716765,
      false,
      {
        composer: Composer,
        changed: Int ->
        if ((changed and 0b1011) == 0b0010 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // The auto-mirrored arrow flips in right-to-left layouts, so the back icon always points
          // toward the start edge.
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
      }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(369474150, false, {
            composer: Composer,
            changed: Int ->
            if ((changed and 0b1011) == 0b0010 && composer.skipping) {
              composer.skipToGroupEnd()
            } else {
              // The tint is read from the theme at composition time, so the delete icon follows
              // light and dark schemes.
              Icon(
                  imageVector = Icons.Default.Delete,
                  contentDescription = "删除",
                  tint = MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
          }) as Function2<Composer, Int, Unit>
}
