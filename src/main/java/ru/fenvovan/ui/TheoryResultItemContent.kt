/*
 * Adds one review card to a lazy list for each indexed answer record. Each card looks up its
 * question in TheoryCourse by questionId, and in exam mode it also looks up the unit by unitId.
 * The card then shows, top to bottom, the verdict, the prompt, the given answer and the feedback.
 * Wrong answers also get the correct solution and a button whose click handler is built from
 * onMaterial and the record.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.domain.TheoryAnswerRecord

/**
 * Answer review cards of the theory result list: one card per answered question
 * with the verdict, the given answer, feedback and, for wrong answers, the
 * correct solution and a link to the material.
 */
internal fun LazyListScope.theoryResultItems(
    results: List<IndexedValue<TheoryAnswerRecord>>,
    exam: Boolean,
    onMaterial: (String) -> Unit,
) {
    // The IndexedValue is destructured into a zero-based index and the record, so index 2 is
    // labelled "3.". No key is given to items here.
    items(results) { (index, r) ->
        val q = TheoryCourse.question(r.questionId)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The verdict checks correct first and only then safetyCritical, so a correct
                // safety-critical answer still reads as correct. The colour is primary only for
                // correct answers, and both wrong labels use the error colour.
                LearningText(
                    "${index + 1}. ${if (r.correct) "Верно" else if (r.safetyCritical) "Опасная ошибка" else "Нужно исправить"}",
                    color = if (r.correct) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The unit title is shown only when exam is true.
                if (exam) {
                    LearningText(
                        TheoryCourse.unit(r.unitId).title,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // The prompt is set larger than the other body text, at 17sp with 23sp line
                // height, and linkTerms is enabled.
                LearningText(
                    q.prompt,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, lineHeight = 23.sp),
                    linkTerms = true,
                )
                // Numeric questions have no matching option, so the raw answer with its unit is shown.
                val answerText = q.options.firstOrNull { it.id == r.answer }?.text
                    ?: "${r.answer} ${q.numeric?.unit ?: ""}"
                LearningText(
                    "Ваш ответ: $answerText",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // When the answer matches an option id, that option's feedback is shown.
                // Otherwise, as for numeric answers, the question's general explanation is used
                // instead.
                LearningText(
                    q.options.firstOrNull { it.id == r.answer }?.feedback ?: q.explanation,
                    style = MaterialTheme.typography.bodyMedium,
                    linkTerms = true,
                )
                if (!r.correct) {
                    // The text comes from the option whose id is correctOptionId. If no option
                    // matches, it falls back to the numeric expected value followed by its unit.
                    val correctText = q.options.firstOrNull { it.id == q.correctOptionId }?.text
                        ?: "${q.numeric?.expected} ${q.numeric?.unit}"
                    LearningText(
                        "Правильное решение: $correctText",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The material button appears only for wrong answers. Its onClick is a
                // TheoryResultMaterialAction created from onMaterial and this record.
                if (!r.correct) {
                    TextButton(
                        onClick = TheoryResultMaterialAction(onMaterial, r),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Text("Открыть материал")
                    }
                }
            }
        }
    }
}
