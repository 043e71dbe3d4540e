/*
 * Lets a ViewModelProvider build AuthorViewModel from the given Application. Any other requested
 * class is rejected with IllegalArgumentException.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class AuthorViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AuthorViewModel::class.java)) {
            // The cast to T holds because the check above found that T is AuthorViewModel or a
            // supertype of it.
            return AuthorViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
