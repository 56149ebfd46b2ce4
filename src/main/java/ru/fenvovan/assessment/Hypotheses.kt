package ru.fenvovan.assessment

object Hypotheses {
    /**
     * option() returns the first entry whose id matches or whose label matches ignoring case, so
     * ids and labels should stay distinct. CLOSED_PATH must remain because the aliases resolve to
     * it.
     */
    val options = listOf(
        HypothesisOption("OPEN", "Обрыв"),
        HypothesisOption("POOR_CONTACT", "Плохой контакт"),
        HypothesisOption("LAMP", "Неисправная лампа"),
        HypothesisOption("COIL", "Неисправная катушка"),
        HypothesisOption("CLOSED_PATH", "Контакт не размыкает цепь"),
        HypothesisOption("COMMON_CONTACT", "Ошибка общего контакта"),
    )

    // Aliases for a contact that does not open the circuit resolve to CLOSED_PATH; lookup matches id exactly or label ignoring case.
    fun option(value: String): HypothesisOption? { val normalized = value.trim().let { if (it.equals("STUCK",true)||it.equals("BYPASS",true)||it.equals("Залипание контакта",true)||it.equals("Лишнее соединение",true)) "CLOSED_PATH" else it }; return options.firstOrNull{it.id==normalized||it.label.equals(normalized,true)} }
}
