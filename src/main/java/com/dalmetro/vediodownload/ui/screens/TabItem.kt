/*
 * Holds a tab's route, title and icon as strings, compared by value.
 */
package com.dalmetro.vediodownload.ui.screens

data class TabItem(val route: String, val title: String, val icon: String)
