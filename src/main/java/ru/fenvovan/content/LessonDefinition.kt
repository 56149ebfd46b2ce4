/*
 * Describes one lesson as an immutable serializable record: a starting circuit document, the
 * components and numeric parameter ranges a learner may use, the tests, constraints and fixture
 * circuits that judge a result, plus prompts, hints and a transfer variant.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ModelProfile

/**
 * When decoding, properties with defaults may be absent from the input and take their default;
 * every other property is required.
 */
@Serializable
data class LessonDefinition(
    val id: String,
    val title: String,
    val moduleId: String,
    val version: Int = 1,
    val modelProfile: ModelProfile,
    val objective: String,
    val mode: String,
    val prerequisiteSkills: List<String>,
    val initialDocument: CircuitDocument,
    val availableComponents: List<String>,
    val allowedParameterRanges: Map<String, NumericRange>,
    val learnerPrompt: String,
    val predictionPrompt: String = "",
    val completionRules: List<String>,
    val functionalTests: List<TestScenario>,
    val constraints: List<LessonConstraint>,
    val hintLevels: List<String>,
    val explanationRules: List<String>,
    val positiveFixtures: List<CircuitDocument>,
    val negativeFixtures: List<CircuitDocument>,
    val transferVariant: TransferVariant,
    val behaviorRule: String = "SCENARIOS",
    val controlIds: List<String> = emptyList(),
    val observedDevice: String = "L1",
    val faultCase: FaultCase? = null,
)
