/*
 * Gets a guest account from the repository and makes it current.
 */
package de.zalverex.here.ui

import de.zalverex.here.HereViewModel

internal suspend fun guestLogin(
    model: HereViewModel
) {
    val account = model.repository.guest()
    model.switchAccount(account)
}
