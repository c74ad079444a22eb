package com.zenranex.app.ui.metric

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the saved flash UI.
object `ComposableSingletons$SavedFlashKt` {
  /**
   * Both lambdas draw nothing and live in this object, so every caller shares one instance.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -184429872, false,
      { composer: Composer, changed: Int ->
        if ((changed and 11) == 2 && composer.skipping) {
          // The body is empty either way; skipping only moves the composer past this group.
          composer.skipToGroupEnd()
        }
      }) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
      composableLambdaInstance(
      685374865, false,
      { scope: AnimatedVisibilityScope, composer: Composer, changed: Int ->
        if ((changed and 81) == 16 && composer.skipping) {
          // Same as above, with the visibility scope unused.
          composer.skipToGroupEnd()
        }
      }) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>
}
