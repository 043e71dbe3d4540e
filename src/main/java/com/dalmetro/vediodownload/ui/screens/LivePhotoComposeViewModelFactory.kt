/*
 * Supplies ViewModelProvider with a LivePhotoComposeViewModel built on the given Application, and
 * throws IllegalArgumentException for any class that cannot accept it.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LivePhotoComposeViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype request such as ViewModel itself.
        if (modelClass.isAssignableFrom(LivePhotoComposeViewModel::class.java)) {
            return LivePhotoComposeViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
