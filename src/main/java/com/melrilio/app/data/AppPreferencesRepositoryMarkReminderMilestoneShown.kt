/*
 * Records a reminder milestone as shown for a package on a day by adding its combined key to a
 * set, so repeats change nothing.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.markReminderMilestoneShown(
    packageName: String,
    today: String,
    milestone: String
) {
    val current = this[AppPreferencesRepository.KEY_REMINDER_MILESTONES].orEmpty().toMutableSet()
    current.add(reminderMilestoneKey(packageName, today, milestone))
    this[AppPreferencesRepository.KEY_REMINDER_MILESTONES] = current
}
