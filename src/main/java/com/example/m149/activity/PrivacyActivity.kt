package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.SPStaticUtils
import com.rentenix.proxy.R

/** Privacy notice; agreeing on a first launch stores isFirst=false and goes on into the app. */
class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<View>(R.id.agree).setOnClickListener {
            if (SPStaticUtils.getBoolean("isFirst", true)) {
                SPStaticUtils.put("isFirst", false)
                startActivity(Intent(this, NewStartActivity::class.java))
            }
            finish()
        }
    }
}
