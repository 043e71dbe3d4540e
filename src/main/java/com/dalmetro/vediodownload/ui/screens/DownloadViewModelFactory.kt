/*
 * Supplies DownloadViewModel instances, built with the application, to ViewModelProvider;
 * requesting any other class throws IllegalArgumentException.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DownloadViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    /**
     * The unchecked cast is reached only after isAssignableFrom accepts modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        if (modelClass.isAssignableFrom(DownloadViewModel::class.java)) {
            DownloadViewModel(application) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
}
