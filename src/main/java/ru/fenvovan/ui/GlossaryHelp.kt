/*
 * Lets learners open glossary explanations from inside any screen. LearningHelpHost publishes a
 * term-opening callback through composition locals. LearningText turns glossary matches in its
 * text into clickable links that call that callback. TermHelpButton and GlossaryIndex call the
 * same callback. The host decides whether to ask for confirmation first, because the active task
 * may be running without help, and then shows a term dialog whose links move between terms along a
 * back trail. Outside a host the default callback does nothing, so these widgets open no dialogs
 * there.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.fenvovan.content.GlossaryMatchCache
import ru.fenvovan.content.GlossaryMatcher
import ru.fenvovan.content.TheoryGlossary
import ru.fenvovan.domain.TheoryStage
import ru.fenvovan.presentation.TheoryController

/**
 * The default is a no-op, so links and buttons outside LearningHelpHost do nothing when tapped.
 * The host supplies openTerm, and inside the term dialog a second provider replaces it with trail
 * navigation.
 */
private val LocalTermHelp = staticCompositionLocalOf<(String) -> Unit> { {} }
/**
 * Holds the id of the term whose dialog encloses the text, and is null elsewhere. LearningText
 * passes it to rememberTermHighlights.
 */
private val LocalExplainedTerm = staticCompositionLocalOf<String?> { null }
/**
 * Collects aliases from all enclosing PlainGlossaryAliases calls. LearningText reads it when
 * computing highlights.
 */
private val LocalPlainGlossaryAliases = staticCompositionLocalOf<Set<String>> { emptySet() }

/**
 * Adds screen-specific plain-text aliases to the glossary matching used inside [content].
 */
@Composable
fun PlainGlossaryAliases(aliases: Set<String>, content: @Composable () -> Unit) {
    // Nested calls add up. An outer {"a"} and an inner {"b"} give {"a","b"} to the inner content,
    // and the union is rebuilt only when either set changes.
    val current = LocalPlainGlossaryAliases.current
    val combined = remember(current, aliases) { current + aliases }
    CompositionLocalProvider(
        LocalPlainGlossaryAliases provides combined,
        content = content,
    )
}

/**
 * Wraps content with the term-help callback and a shared match cache. It also draws two dialogs
 * driven by saved ids: a confirmation for confirmTermId and the term explanation for termId.
 */
@Composable
fun LearningHelpHost(
    controller: TheoryController,
    screenKey: String = "app",
    content: @Composable () -> Unit,
) {
    // openTerm and the confirmation dialog both read this state, and each controller emission
    // recomposes the host.
    val state by controller.state.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    // One cache exists per host instance. It is provided as LocalTermMatchCache to all content
    // below.
    val matchCache = remember { GlossaryMatchCache() }
    // The open term, the pending confirmation and the trail are saved with rememberSaveable, so a
    // restored screen reopens the same dialog.
    var termId by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmTermId by rememberSaveable { mutableStateOf<String?>(null) }
    var termTrail by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // runCatching turns a failing GlossaryMatcher.term lookup, such as a restored id that no
    // longer resolves, into null.
    val explained = remember(termId) { termId?.let { id -> runCatching { GlossaryMatcher.term(id) }.getOrNull() } }
    val confirmingTerm = confirmTermId
    val safeConfirmingTerm = remember(confirmingTerm) {
        confirmingTerm?.let { id -> runCatching { GlossaryMatcher.term(id) }.getOrNull() }
    }
    // Saved trail entries that still resolve to a glossary term.
    val knownTrail = remember(termTrail) {
        termTrail.filter { id -> runCatching { GlossaryMatcher.term(id) }.isSuccess }
    }

    // If a saved id fails to resolve, this clears it so no dialog stays pending. For termId the
    // trail is cleared as well. The effect reruns whenever either id changes.
    LaunchedEffect(termId, confirmTermId) {
        if (termId != null && explained == null) {
            termId = null
            termTrail = emptyList()
        }
        if (confirmTermId != null && safeConfirmingTerm == null) confirmTermId = null
    }

    // Every entry from ordinary content hides the keyboard and starts a fresh trail.
    val openTerm: (String) -> Unit = { requestedTermId ->
        keyboard?.hide()
        termTrail = emptyList()
        val active = state.ledger.active
        when {
            // The term opens directly when no task is active, the task is in CHECK, or help was
            // already used. Otherwise confirmation is asked first. For example, with the stage not
            // CHECK and helpUsed false, only confirmTermId is set.
            active == null || active.stage == TheoryStage.CHECK || active.helpUsed -> termId = requestedTermId
            else -> confirmTermId = requestedTermId
        }
    }

    CompositionLocalProvider(
        LocalTermHelp provides openTerm,
        LocalTermMatchCache provides matchCache,
    ) {
        TermHighlightScope(screenKey) {
            content()
        }

        // Both checks are needed. An id that fails to resolve shows nothing until the effect above
        // clears it.
        if (confirmingTerm != null && safeConfirmingTerm != null) {
            val saving = state.saving
            val saveError = state.error
            // Dismissal is blocked while a save is running. The confirm button also stays disabled
            // while saveError is set, until retry clears it.
            AlertDialog(
                onDismissRequest = { if (!state.saving) confirmTermId = null },
                confirmButton = {
                    TextButton(
                        enabled = !saving && saveError == null,
                        onClick = {
                            controller.useMaterial {
                                // The term opens only inside the callback handed to
                                // controller.useMaterial. The confirmation stays up until the
                                // controller runs that callback.
                                termId = confirmingTerm
                                confirmTermId = null
                            }
                        },
                    ) { Text(if (state.saving) "Сохраняем…" else "Показать пояснение") }
                },
                dismissButton = {
                    TextButton(enabled = !state.saving, onClick = { confirmTermId = null }, content = GlossaryHelpLabels.declineTermLabel)
                },
                title = GlossaryHelpLabels.confirmTermTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "Сейчас вы решаете без подсказок. Если открыть пояснение, попытка " +
                                "сохранится как тренировка. Для зачёта затем нужно ответить ещё " +
                                "раз самостоятельно.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The controller's error text is shown next to a retry button, which calls
                        // controller.retry.
                        if (saveError != null) {
                            Text(
                                saveError,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            TextButton(
                                enabled = !state.saving,
                                onClick = { controller.retry() },
                                content = GlossaryHelpLabels.retrySaveLabel,
                            )
                        }
                    }
                },
            )
        }

        // A resolved termId shows the explanation dialog. Inside it, a link to another term pushes
        // the current one onto the trail and switches to the new term. A link to the shown term
        // itself is ignored.
        explained?.let { term ->
            CompositionLocalProvider(
                LocalTermHelp provides { nextTermId ->
                    if (nextTermId != term.id) {
                        // The trail is built from knownTrail, so entries that no longer resolve
                        // are dropped. With trail [a] and b showing, tapping c gives trail [a,b]
                        // with c showing, and Back then gives b with [a].
                        termTrail = knownTrail + term.id
                        termId = nextTermId
                    }
                },
                LocalExplainedTerm provides term.id,
            ) {
                // The scope key includes the term id, so each explained term gets its own scope.
                TermHighlightScope("term:${term.id}") {
                    // Every way of leaving the dialog clears both the id and the trail, so the
                    // next opening starts clean.
                    Dialog(onDismissRequest = {
                        termId = null
                        termTrail = emptyList()
                    }) {
                        Surface(shape = RoundedCornerShape(14.dp)) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                val textScroll = rememberScrollState()
                                // The same scroll state outlives term switches, so it is reset to
                                // the top whenever the shown term changes.
                                LaunchedEffect(term.id) { textScroll.scrollTo(0) }
                                // weight(fill = false) lets the text area shrink to its content,
                                // and heightIn caps it at 330dp, beyond which it scrolls. The hint
                                // and Close button below stay outside the scrolled area.
                                Column(
                                    modifier = Modifier
                                        .weight(1f, fill = false)
                                        .heightIn(max = 330.dp)
                                        .verticalScroll(textScroll),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // The back button appears only when at least one earlier term
                                    // still resolves.
                                    if (knownTrail.isNotEmpty()) {
                                        TextButton(
                                            modifier = Modifier.heightIn(min = 36.dp),
                                            contentPadding = PaddingValues(0.dp),
                                            onClick = {
                                                // Go back to the previous term and drop it from the trail.
                                                val targetId = knownTrail.last()
                                                termId = targetId
                                                termTrail = knownTrail.dropLast(1)
                                            },
                                            content = GlossaryHelpLabels.previousTermLabel,
                                        )
                                    }
                                    Text(
                                        term.label,
                                        style = MaterialTheme.typography.titleMedium.copy(
                                            fontSize = 18.sp,
                                            lineHeight = 24.sp,
                                        ),
                                    )
                                    // Links are enabled, so glossary words in the explanation
                                    // route through the dialog's trail-building provider.
                                    LearningText(
                                        term.meaning,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodyMedium,
                                        linkTerms = true,
                                    )
                                    LearningText(
                                        "Пример: ${term.example}",
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            fontSize = 13.sp,
                                            lineHeight = 19.sp,
                                        ),
                                        linkTerms = true,
                                    )
                                    if (term.caution.isNotBlank()) {
                                        // The caution paragraph is optional and is skipped when
                                        // blank.
                                        LearningText(
                                            term.caution,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                            linkTerms = true,
                                        )
                                    }
                                }
                                // Hint that the explanation continues below.
                                if (textScroll.canScrollForward) {
                                    // canScrollForward is true while part of the explanation lies
                                    // below the visible area.
                                    Text(
                                        "Пояснение можно прокрутить ↓",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                TextButton(
                                    modifier = Modifier.align(Alignment.End).heightIn(min = 44.dp),
                                    onClick = {
                                        termId = null
                                        termTrail = emptyList()
                                    },
                                    content = GlossaryHelpLabels.closeTermLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// A space between a number and a following unit; replaced by a non-breaking
// space so the value and its unit stay on one line.
private val numberUnitGap = Regex(
    "(?<=\\d) (?=(?:кВт·ч|Вт·ч|кВт|Вт|кВА|ВА|мВ|кВ|В|мА|кА|А|МОм|кОм|мОм|Ом|кГц|Гц|мм²|м²|мм|см|мс|с|м)(?![\\p{L}\\p{N}_]))",
)

/**
 * Mirrors the parameters of Material Text. It always keeps numbers together with their units. When
 * linkTerms is set and the text is not cut with an ellipsis, it also turns glossary matches into
 * clickable spans.
 */
@Composable fun LearningText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
    linkTerms: Boolean = false,
) {
    val protectedText = remember(text) { text.replace(numberUnitGap, "\u00A0") }
    // Plain text when term links are off, or when the caller truncates with an ellipsis.
    if (
        !linkTerms ||
        (maxLines < Int.MAX_VALUE && overflow == TextOverflow.Ellipsis)
    ) {
        // Text needs a non-null onTextLayout, so a missing callback becomes an empty lambda.
        Text(
            protectedText,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontStyle = fontStyle,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textDecoration = textDecoration,
            textAlign = textAlign,
            lineHeight = lineHeight,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines,
            minLines = minLines,
            onTextLayout = onTextLayout ?: {},
            style = style,
        )
    } else {
        // The link listeners are created inside remember, so they read the callback through this
        // state. That way they always call the latest provider without rebuilding the annotated
        // string.
        val onTerm = rememberUpdatedState(LocalTermHelp.current)
        val linkColor = MaterialTheme.colorScheme.primary
        val currentTermId = LocalExplainedTerm.current
        val localAliases = LocalPlainGlossaryAliases.current
        // Highlights depend on the text, the term currently being explained, the link flag and the
        // accumulated aliases.
        val highlighted = rememberTermHighlights(
            protectedText,
            currentTermId,
            linkTerms,
            localAliases,
        )
        // The annotated string is rebuilt only when the text, the link colour or the highlight
        // result changes.
        val annotated = remember(protectedText, linkColor, highlighted) {
            buildAnnotatedString {
                append(protectedText)
                // Each match becomes an underlined span in the primary colour over its start–end
                // range, tagged with its term id.
                highlighted.matches.forEach { match ->
                    addLink(
                        LinkAnnotation.Clickable(
                            tag = match.termId,
                            styles = TextLinkStyles(
                                SpanStyle(
                                    color = linkColor,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                            linkInteractionListener = {
                                if (highlighted.isCurrentOwner(match.termId)) {
                                    // The callback fires only when isCurrentOwner accepts the
                                    // match's term id.
                                    onTerm.value(match.termId)
                                }
                            },
                        ),
                        match.start,
                        match.end,
                    )
                }
            }
        }
        Text(
            annotated,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontStyle = fontStyle,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textDecoration = textDecoration,
            textAlign = textAlign,
            lineHeight = lineHeight,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines,
            minLines = minLines,
            onTextLayout = onTextLayout ?: {},
            style = style,
        )
    }
}

/**
 * The default label is looked up directly through GlossaryMatcher.term on each composition. The
 * tap goes through LocalTermHelp, so confirmation and trail rules apply as for links.
 */
@Composable fun TermHelpButton(id: String, label: String = GlossaryMatcher.term(id).label) {
    val openTerm = LocalTermHelp.current
    TextButton(
        onClick = { openTerm(id) },
        modifier = Modifier.heightIn(min = 44.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        // Shows the label followed by " ?".
        Text("$label ?", style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Lists glossary terms for a search query. Each card opens its term through the same help
 * callback.
 */
@Composable fun GlossaryIndex(query: String) {
    val openTerm = LocalTermHelp.current
    val normalizedQuery = query.trim()
    // Matching and the substring filter below both use the trimmed query.
    val exactSpanMatches = rememberCachedTermMatches(normalizedQuery)
    // Also match the upper-cased query so short identifiers typed in lower case are found.
    val identifierMatches = rememberCachedTermMatches(
        normalizedQuery.uppercase(Locale.ROOT),
    )
    // The key is the raw query, so inputs that differ only in surrounding spaces recompute the
    // same result.
    val terms = remember(query, exactSpanMatches, identifierMatches) {
        // Matches by case-insensitive substring in the label, meaning or any alias. An empty query
        // is contained in every string, so it lists every term.
        val textMatches = TheoryGlossary.terms.filter { term ->
            listOf(term.label, term.meaning, *term.aliases.toTypedArray())
                .any { it.contains(normalizedQuery, ignoreCase = true) }
        }
        // A component, lesson or breaker match covering the whole query is
        // shown alone instead of the substring results.
        val exactOwner = (exactSpanMatches + identifierMatches).firstOrNull { match ->
            match.start == 0 &&
                match.end == normalizedQuery.length &&
                (
                    match.termId.startsWith("component:") ||
                        match.termId.startsWith("lesson:") ||
                        match.termId.startsWith("breaker:")
                )
        }
        // Only the first qualifying match is used, and exact-span matches are checked before the
        // upper-cased ones. For example, " qf1 " is trimmed to "qf1" and upper-cased to "QF1". A
        // match spanning 0 to 3 whose id starts with "breaker:" alone is shown.
        if (exactOwner != null) {
            listOf(GlossaryMatcher.term(exactOwner.termId))
        } else {
            // sortedBy is stable. Terms whose label or alias equals the query move to the front,
            // and all others keep glossary order.
            textMatches.sortedBy { term ->
                if (term.aliases.any { it.equals(normalizedQuery, ignoreCase = true) } ||
                    term.label.equals(normalizedQuery, ignoreCase = true)
                ) 0 else 1
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The message shows only when neither the owner match nor the substring filter found
        // anything.
        if (terms.isEmpty()) {
            Text(
                "Понятие не найдено. Попробуйте полное название или обозначение.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        terms.forEach { term ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                onClick = { openTerm(term.id) },
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(term.label, style = MaterialTheme.typography.titleMedium)
                        // The summary uses plain Text cut to two lines, so it carries no term
                        // links. Tapping the card opens the full explanation.
                        Text(
                            term.meaning,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    Text(
                        "?",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}
