package com.example.m149.ui.theme

import androidx.compose.material.Shapes

/**
 * The Material default shapes, with nothing changed.
 */
val Shapes = Shapes()
