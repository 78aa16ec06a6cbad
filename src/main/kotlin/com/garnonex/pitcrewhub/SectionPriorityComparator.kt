/*
 * Orders settings sections by explicit priority, falling back to list position.
 */
package com.garnonex.pitcrewhub

class SectionPriorityComparator(
    private val priorityMap: Map<SettingsSection, Int>,
    private val availableSections: List<SettingsSectionItem>
) : Comparator<SettingsSectionItem> {

    override fun compare(a: SettingsSectionItem, b: SettingsSectionItem): Int {
        // An unmapped item at index 2 gets 102, so it sorts after mapped priorities under 100; an
        // item absent from the list gets 99.
        val priorityA = priorityMap[a.id] ?: (100 + availableSections.indexOf(a))
        val priorityB = priorityMap[b.id] ?: (100 + availableSections.indexOf(b))
        return priorityA compareTo priorityB
    }
}
