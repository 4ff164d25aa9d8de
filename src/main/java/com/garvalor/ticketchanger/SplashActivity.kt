/*
 * Immediately starts Login and finishes, so back navigation never returns to this screen.
 */
package com.garvalor.ticketchanger

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var intent = Intent(this, Login::class.java)
        startActivity(intent)
        finish()
    }
}
