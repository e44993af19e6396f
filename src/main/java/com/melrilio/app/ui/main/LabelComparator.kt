/*
 * Orders installed apps by label, ignoring case, so "apple" sorts before "Banana".
 */
package com.melrilio.app.ui.main

import java.util.Comparator

internal class LabelComparator : Comparator<MainViewModel.InstalledApp> {
    override fun compare(a: MainViewModel.InstalledApp, b: MainViewModel.InstalledApp): Int {
        return compareValues(a.label.lowercase(), b.label.lowercase())
    }
}
