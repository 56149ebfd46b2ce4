/*
 * Holds fixed pieces of board UI as stored composable lambdas: text labels for editing actions,
 * zoom controls, a wire-choice prompt and cancel buttons, plus a magnifier icon drawn on a canvas.
 * Each value is created once, when the object is initialised, and then reused wherever it is
 * passed. Values typed with a RowScope receiver can only be invoked inside a row scope. The others
 * take no receiver.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object BoardLabels {
  internal val propertiesMenuLabel: @Composable () -> Unit = {
    Text(text = "Свойства")
  }

  internal val rotateMenuLabel: @Composable () -> Unit = {
    Text(text = "Повернуть")
  }

  internal val deleteMenuLabel: @Composable () -> Unit = {
    Text(text = "Удалить")
  }

  internal val addPartLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Добавить деталь")
  }

  /**
   * Smaller 12 sp text tinted with ink, the only label here with a custom size.
   */
  internal val overviewZoomInLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Обзор · Увеличить",
      color = ink,
      fontSize = 12.sp,
    )
  }

  // Magnifier glyph: a ring with a diagonal handle on a light rounded tile.
  internal val magnifierIcon: @Composable () -> Unit = {
    Box(modifier = Modifier.size(32.dp).background(color = Color.White.copy(alpha = 0.92f), shape = RoundedCornerShape(10.dp)), contentAlignment = Alignment.Companion.Center) {
      // All geometry below is a fraction of this 19 dp canvas, so the glyph scales with it. The
      // ring centre sits at 7.6 dp on each axis, with a radius of about 5.9 dp.
      Canvas(modifier = Modifier.size(19.dp)) {
        val c = Offset(size.width * 0.4f, size.height * 0.4f);
        val r = size.width * 0.31f;
        // The stroke width is 1.6 dp turned into pixels by multiplying by density. At density 2,
        // for example, that gives 3.2 px.
        drawCircle(
          color = Color(0xFF45556A),
          radius = r,
          center = c,
          style = Stroke(width = 1.6.dp.value * density),
        );
        // The handle starts at 0.64 of the canvas (about 12.2 dp), just past the ring's diagonal
        // edge at about 11.8 dp. It ends at 0.94 (about 17.9 dp) and has round caps.
        drawLine(
          color = Color(0xFF45556A),
          start = Offset(size.width * 0.64f, size.height * 0.64f),
          end = Offset(size.width * 0.94f, size.height * 0.94f),
          strokeWidth = 1.8.dp.value * density,
          cap = StrokeCap.Companion.Round,
        )
      }
    }
  }

  internal val zoomOutLabel: @Composable () -> Unit = {
    Text(text = "Уменьшить")
  }

  internal val zoomInLabel: @Composable () -> Unit = {
    Text(text = "Увеличить")
  }

  internal val fitAllLabel: @Composable () -> Unit = {
    Text(text = "Вместить схему")
  }

  internal val actualSizeLabel: @Composable () -> Unit = {
    Text(text = "1:1")
  }

  /**
   * The minus and plus labels take a row receiver and ink colour, unlike the plain zoom labels
   * above.
   */
  internal val zoomOutGlyph: @Composable RowScope.() -> Unit = {
    Text(
      text = "−",
      color = ink,
    )
  }

  internal val zoomInGlyph: @Composable RowScope.() -> Unit = {
    Text(
      text = "+",
      color = ink,
    )
  }

  internal val cancelConnectionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val wireChoiceTitle: @Composable () -> Unit = {
    Text(text = "Какой провод выбрать?")
  }

  internal val cancelChoiceLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }
}
