package com.example.m149.ui.theme

import androidx.compose.material.Typography

/**
 * The Material default text styles, with nothing changed.
 */
val Typography = Typography()
