/*
 * Lists the two selectable visual styles, NEUMORPHISM and GLASS, as constants.
 */
package com.dalmetro.vediodownload.ui.designsystem.theme

enum class AppSkin {
    NEUMORPHISM,
    GLASS
}
