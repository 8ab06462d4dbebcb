package com.brireto.app.ui.result

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is a shared, allocation-free composable slot; the integer passed first is its group
 * key and must stay unique within this object.
 */
internal object `ComposableSingletons$ResultScreenKt` {
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -102439094,
      false,
      {
        // The mask 0b1011 keeps the force and stability bits, and equality with 0b0010 means
        // "unchanged", the only case where the body may be skipped.
        composer: Composer,
        changed: Int ->
        if ((changed and 0b1011) == 0b0010 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
      }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1360217214, false, {
            composer: Composer,
            changed: Int ->
            if ((changed and 0b1011) == 0b0010 && composer.skipping) {
              composer.skipToGroupEnd()
            } else {
              // contentDescription is null because the icon sits next to label text, so a screen
              // reader would otherwise read the meaning twice.
              Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null, modifier =
                  Modifier.size(16.dp))
            }
          }) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(735618337, false, {
            composer: Composer,
            changed: Int ->
            if ((changed and 0b1011) == 0b0010 && composer.skipping) {
              composer.skipToGroupEnd()
            } else {
              // 19.5 sp is scaled by the user's font size setting, so the label can grow past its
              // nominal size.
              Text(text = "指标叠加", fontSize = 19.5.sp)
            }
          }) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(50780601, false, {
            composer: Composer,
            changed: Int ->
            if ((changed and 0b1011) == 0b0010 && composer.skipping) {
              composer.skipToGroupEnd()
            } else {
              // Kept at 16 dp to match the other icon, so the two labelled items line up.
              Icon(imageVector = Icons.Default.Image, contentDescription = null, modifier =
                  Modifier.size(16.dp))
            }
          }) as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-190916712, false, {
            composer: Composer,
            changed: Int ->
            if ((changed and 0b1011) == 0b0010 && composer.skipping) {
              composer.skipToGroupEnd()
            } else {
              Text(text = "原图", fontSize = 19.5.sp)
            }
          }) as Function2<Composer, Int, Unit>
}
