/*
 * Holds one serializable exercise variant: a title and prompt, two circuit documents, test
 * scenarios and completion rules, plus optional limits, controls and hints.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.CircuitDocument

/**
 * With kotlinx serialization, any field that has a default may be missing from the input: the
 * nullable fields then decode as null, and requiresRebuild decodes as true.
 */
@Serializable
data class TransferVariant(
    val title: String,
    val prompt: String,
    val document: CircuitDocument,
    val initialDocument: CircuitDocument,
    val scenarios: List<TestScenario>,
    val completionRules: List<String>,
    val requiresRebuild: Boolean = true,
    val faultCase: FaultCase? = null,
    val objective: String? = null,
    val constraints: List<LessonConstraint>? = null,
    val behaviorRule: String? = null,
    val controlIds: List<String>? = null,
    val availableComponents: List<String>? = null,
    val allowedParameterRanges: Map<String, NumericRange>? = null,
    val observedDevice: String? = null,
    val hintLevels: List<String>? = null,
    val explanationRules: List<String>? = null
)
