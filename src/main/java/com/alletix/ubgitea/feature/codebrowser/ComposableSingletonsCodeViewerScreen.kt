/*
 * Holds fixed composable lambdas for the code viewer's toolbar, search bar, word navigation, pane
 * swap and outline panels. Each lambda is built once as a property of a singleton object, so every
 * caller gets the same instance. Most are icon or text slots that pair a drawable with a localized
 * string resource. A few wrap ToolButton or IconButton and take the click handler as their only
 * parameter, so all state stays with the caller.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.components.UBIcon

/**
 * The suppression covers the literal dp sizes used by the word, clear and swap icons below.
 */
@Suppress("MagicNumber")
public object ComposableSingletonsCodeViewerScreen {
  /**
   * The click handler arrives as the lambda's parameter instead of being captured, so one stored
   * lambda works with any screen state. The third positional argument, false, is passed to
   * ToolButton unchanged.
   */
  internal val fontSizeToolButton: @Composable (onOpen: () -> Unit) -> Unit =
      { onOpen ->
          ToolButton(icon = R.drawable.ic_ub_text_size, labelRes = R.string.codeviewer_tool_font_size,
              false, onClick = onOpen)
      }

  /**
   * Same shape as the font size tool button, but with the copy drawable and label.
   */
  internal val copyToolButton: @Composable (onCopy: () -> Unit) -> Unit =
      { onCopy ->
      ToolButton(icon = R.drawable.ic_ub_copy, labelRes = R.string.codeviewer_tool_copy,
          false, onClick = onCopy)
  }

  internal val backIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_back, contentDescription = stringResource(R.string.shell_back))
      }

  internal val searchIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_search, contentDescription = stringResource(R.string.codeviewer_tool_search))
      }

  internal val outlineIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_list, contentDescription = stringResource(R.string.codeviewer_tool_outline))
      }

  internal val fontSizeIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_text_size, contentDescription =
              stringResource(R.string.codeviewer_tool_font_size))
      }

  /**
   * Uses fontSizeIcon as its content, so its look and accessibility text follow that icon.
   */
  internal val fontSizeIconButton: @Composable (onOpen: () -> Unit) -> Unit =
      { onOpen ->
          IconButton(onOpen,
              content = fontSizeIcon)
      }

  /**
   * Reuses the back arrow drawable with its own description, so screen readers announce closing
   * search rather than navigating back.
   */
  internal val closeSearchIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_back, contentDescription =
              stringResource(R.string.codeviewer_search_close))
      }

  internal val searchPlaceholder: @Composable () -> Unit =
      {
          Text(text = stringResource(R.string.codeviewer_search_hint))
      }

  /**
   * The match arrows keep UBIcon's default size, unlike the word navigation icons below, which set
   * 20.dp, and the clear icon, which sets 18.dp.
   */
  internal val previousMatchIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_chevron_up, contentDescription =
              stringResource(R.string.codeviewer_search_previous))
      }

  internal val nextMatchIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_chevron_down, contentDescription =
              stringResource(R.string.codeviewer_search_next))
      }

  internal val previousWordIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_chevron_up, contentDescription =
              stringResource(R.string.codeviewer_word_previous), size = 20.dp)
      }

  internal val nextWordIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_chevron_down, contentDescription =
              stringResource(R.string.codeviewer_word_next), size = 20.dp)
      }

  internal val clearWordIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_close, contentDescription =
              stringResource(R.string.codeviewer_word_clear), size = 18.dp)
      }

  /**
   * The icon gets a null description because the bold label beside it already carries the text.
   * The row is padded 14.dp across and 6.dp down, with 6.dp between icon and label, both centred
   * vertically.
   */
  internal val swapPanesLabel: @Composable () -> Unit =
      {
          Row(modifier =  Modifier.padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement =
              Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, content =
              { UBIcon(res = R.drawable.ic_ub_swap_vertical, contentDescription = null, size = 16.dp)
                  Text(text = stringResource(R.string.codeviewer_pane_swap),
                      style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
              })
      }

  internal val closeOutlineIcon: @Composable () -> Unit =
      {
          UBIcon(res = R.drawable.ic_ub_close, contentDescription =
              stringResource(R.string.codeviewer_outline_close))
      }

  /**
   * The placeholder text is read from resources at composition, so it follows the current locale.
   */
  internal val goToLinePlaceholder: @Composable () -> Unit =
      {
          Text(text = stringResource(R.string.codeviewer_outline_hint))
      }

  /**
   * Declared with a RowScope receiver so it fits content slots that expect row content, unlike the
   * plain label lambdas above.
   */
  internal val goToLineLabel: @Composable RowScope.() -> Unit =
      {
          Text(text = stringResource(R.string.codeviewer_outline_go), fontWeight =
              FontWeight.Bold)
      }
}
