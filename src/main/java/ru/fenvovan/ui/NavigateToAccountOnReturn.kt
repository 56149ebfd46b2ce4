/*
 * Navigates to the access route once for each new accountReturn value, recording the handled value
 * so repeated calls do not navigate again.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun navigateToAccountOnReturn(
    accountReturn: Int,
    nav: NavHostController,
    handledAccountReturn: MutableIntState,
    entry: State<NavBackStackEntry?>
) {
    if (accountReturn != handledAccountReturn.intValue &&
        entry.value != null
    ) {
        handledAccountReturn.intValue = accountReturn
        nav.navigate("access") { launchSingleTop = true }
    }
}
