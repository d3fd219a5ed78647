/*
 * Draws a full-width title bar in a Compose Box: a white 16sp title centered, with an optional
 * left icon button and an optional clickable right image. Each icon is a drawable resource ID
 * where 0 means none, and the click lambdas default to doing nothing.
 */
package com.example.m149.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils

@Composable
fun MyToolbar(title:String,leftIcon:Int = 0,leftClick:()->Unit = {},rightIcon:Int = 0,ispadding:Boolean = true,rightClick:()->Unit = {}) {
    // When ispadding is false the top inset is dropped entirely; otherwise the toolbar sits 5dp
    // below the value returned by SizeUtils.px2dp(BarUtils.getStatusBarHeight().toFloat()), taken as dp.
    Box(
        Modifier
            .padding(top = if (ispadding) (SizeUtils.px2dp(BarUtils.getStatusBarHeight().toFloat()) + 5).dp else 0.dp)
            .fillMaxWidth()) {
        // A zero leftIcon drops the button, so leftClick then has no effect; the button has no
        // align modifier and sits at the Box's top-start.
        if (leftIcon != 0) {
            IconButton(onClick = leftClick) {
                Image(painter = painterResource(id = leftIcon), contentDescription = "")
            }
        }
        // Centered across the full Box width, not between the icons, so a long title can overlap
        // them.
        Text(text = title, Modifier.align(Alignment.Center), color = Color(0xFFFFFFFF), fontSize =16.sp)

        if (rightIcon != 0) {
            // Because clickable precedes padding, the 15dp end gap is part of the tappable area.
            Image(
                painter = painterResource(id = rightIcon),
                contentDescription = "",
                modifier = Modifier
                    .clickable { rightClick() }
                    .padding(end = 15.dp)
                    .align(Alignment.CenterEnd)
            )
        }
    }
}
