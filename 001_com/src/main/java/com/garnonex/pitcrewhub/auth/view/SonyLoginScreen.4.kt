package com.garnonex.pitcrewhub.auth.view

import androidx.compose.runtime.MutableState

// Accessors for the delegated state held by SonyLoginScreen.

private fun getInputText(inputText: MutableState<String>): String {
    return inputText.value
}

private fun setInputText(inputText: MutableState<String>, value: String) {
    inputText.value = value
}

private fun getErrorMsg(errorMsg: MutableState<String>): String {
    return errorMsg.value
}

private fun setErrorMsg(errorMsg: MutableState<String>, value: String) {
    errorMsg.value = value
}

private fun getActiveTab(activeTab: MutableState<Int>): Int {
    return activeTab.value
}

/**
 * Internal, unlike the other accessors, so other code in the module can switch tabs; the write
 * recomposes anything reading it.
 */
internal fun setActiveTab(activeTab: MutableState<Int>, value: Int) {
    activeTab.value = value
}
