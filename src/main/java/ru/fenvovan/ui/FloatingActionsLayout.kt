/*
 * Stacks a content area above an optional block of actions, and supplies button color sets tied to
 * a base color that defaults to the theme background. The actions are measured first, and the
 * content box takes only the height left over, so the actions stay fully shown.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

@Composable
internal fun FloatingActionsLayout(
    modifier: Modifier = Modifier,
    showActions: Boolean = true,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight 1 gives this box the leftover height. Clipping stops tall content from drawing
        // over the actions below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }

        // When this is false, the content box gets the whole column height.
        if (showActions) {
            actions()
        }
    }
}

/**
 * Example: onSurface at 12% alpha is blended onto baseColor, so disabled buttons get an opaque
 * tint.
 */
@Composable
internal fun floatingButtonColors(
    baseColor: Color = MaterialTheme.colorScheme.background,
): ButtonColors = ButtonDefaults.buttonColors(
    // Disabled container is the translucent on-surface tint blended over the base color
    disabledContainerColor = MaterialTheme.colorScheme.onSurface
        .copy(alpha = 0.12f)
        .compositeOver(baseColor),
)

/**
 * Both enabled and disabled containers are painted with baseColor.
 */
@Composable
internal fun floatingOutlinedButtonColors(
    baseColor: Color = MaterialTheme.colorScheme.background,
): ButtonColors = ButtonDefaults.outlinedButtonColors(
    containerColor = baseColor,
    disabledContainerColor = baseColor,
)

@Composable
internal fun floatingTextButtonColors(
    baseColor: Color = MaterialTheme.colorScheme.background,
): ButtonColors = ButtonDefaults.textButtonColors(
    containerColor = baseColor,
    disabledContainerColor = baseColor,
)
