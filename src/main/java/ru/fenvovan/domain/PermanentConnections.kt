package ru.fenvovan.domain

/**
 * Постоянные (неизменяемые схемой) соединения выводов компонента. Каждая пара
 * соединённых выводов передаётся в [join] как мост; для компонентов с прочими
 * моделями ничего не вызывается.
 */
internal fun ComponentInstance.forEachPermanentBridge(join: (PinRef, PinRef) -> Unit) {
    // An unknown typeId yields no bridges.
    val def = ComponentCatalog.get(typeId) ?: return
    when (def.electricalModel) {
        ElectricalModel.TERMINAL -> {
            // Пара клемм 1-2: внутренний проводник.
            join(pin("1"), pin("2"))
            // Пара клемм 3-4: тоже внутренний проводник.
            join(pin("3"), pin("4"))
        }

        // Шина: все выводы — одна электрическая точка; соединяем первый вывод
        // с каждым из остальных, делая шину единым узлом.
        ElectricalModel.BUSBAR -> {
            // A busbar definition must list at least one pin, or first() throws.
            val first = pin(def.pins.first().id)
            // Four pins yield three bridges, each from the first pin; one pin yields none.
            for (p in def.pins.drop(1)) join(first, pin(p.id))
        }

        else -> {}
    }
}
