package ru.fenvovan.data

import kotlinx.serialization.Serializable

/**
 * Доменная модель персональных настроек пользователя. Просто данный класс
 * значений.
 */
@Serializable
data class UserSettings(
    /** Предпочитаемая тема оформления. */
    val theme: ThemePreference = ThemePreference.LIGHT,
    /** Множитель масштабирования текста; 1.0 - масштаб по умолчанию. */
    val textScale: Float = 1.0f,
    /** Включение режима высокого контраста. */
    val highContrast: Boolean = false,
    /** Включение звуков. */
    val soundEnabled: Boolean = false,
    /** Включение анимаций. */
    val animationsEnabled: Boolean = true,
    /** Включение структурированного редактора. */
    val structuredEditor: Boolean = false,
) {
    /** Возвращает эти же настройки, если масштаб текста конечен и лежит в 1.0..2.0, иначе бросает исключение. */
    fun validated(): UserSettings {
        // Both bounds are inclusive, so 1.0 and 2.0 pass, while 0.9, 2.5, NaN and infinity throw
        // IllegalArgumentException; no other field is checked.
        require(textScale.isFinite() && textScale in 1.0f..2.0f) {
            "Масштаб текста: от 100% до 200%"
        }
        // Returns this same instance, so the call can be chained.
        return this
    }
}
