/*
 * Provides two extension functions on LessonDefinition. The first, acceptsSavedCondition, decides
 * whether saved progress can be reused: it accepts an exact version match, or one of three
 * migrations keyed by lesson id, current version, stored version and alternateVariant. The second,
 * forTransfer, builds a copy of the lesson from its transfer variant. The two functions are
 * independent and can be called in any order.
 */
package ru.fenvovan.content

// A saved condition from another lesson version is accepted only for the listed version migrations.
fun LessonDefinition.acceptsSavedCondition(storedVersion: Int?, alternateVariant: Boolean?): Boolean =
    storedVersion == version ||
    when (id) {
        "M07-03" -> version == 3 && storedVersion == 2 && alternateVariant == true
        "M07-07" -> version == 4 && storedVersion == 3 && alternateVariant == false
        "M10-05" -> version == 3 && storedVersion == 2 && alternateVariant == false
        else -> false
    }

/**
 * Variant fields that the code reads without a fallback always replace the base ones: title,
 * initialDocument, scenarios, completionRules and prompt. positiveFixtures becomes a one-element
 * list holding the variant document. Nullable variant fields fall back to the base lesson, except
 * objective, which falls back to the variant title. hintLevels falls back to three generic Russian
 * hints, and explanationRules falls back to an empty list instead of the base rules. Mode
 * "DIAGNOSIS" is kept, and any other mode, for example "PRACTICE", becomes "TRANSFER".
 */
fun LessonDefinition.forTransfer(): LessonDefinition = copy(
    title = transferVariant.title,
    mode = if (mode == "DIAGNOSIS") mode else "TRANSFER",
    objective = transferVariant.objective ?: transferVariant.title,
    initialDocument = transferVariant.initialDocument,
    positiveFixtures = listOf(transferVariant.document),
    functionalTests = transferVariant.scenarios,
    completionRules = transferVariant.completionRules,
    faultCase = transferVariant.faultCase ?: faultCase,
    constraints = transferVariant.constraints ?: constraints,
    behaviorRule = transferVariant.behaviorRule ?: behaviorRule,
    controlIds = transferVariant.controlIds ?: controlIds,
    availableComponents = transferVariant.availableComponents ?: availableComponents,
    allowedParameterRanges = transferVariant.allowedParameterRanges ?: allowedParameterRanges,
    observedDevice = transferVariant.observedDevice ?: observedDevice,
    learnerPrompt = transferVariant.prompt,
    hintLevels = transferVariant.hintLevels ?: listOf(
        "Сверьте текущую схему с условием этого варианта. Обозначения и соединения основного упражнения могут отличаться.",
        "Разделите проверку на питание, рабочий путь нагрузки и условия управления. Меняйте одно условие за раз.",
        "Используйте режимы и точки измерения из текущего условия. Сохраните нужные показания до изменения схемы; монтаж выполняйте при выключенном источнике."
    ),
    explanationRules = transferVariant.explanationRules ?: emptyList()
)
