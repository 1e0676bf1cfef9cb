/*
 * Shows the start screen. The next button opens GenderActivityVol2LightBlue, and the privacy text
 * opens the address from the privacy string resource in an app that can view it.
 */
package com.obnotro.chatin2019.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import com.obnotro.chatin2019.R

class StartActivityVol2LightBlue : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_vol_2_lightblue)
        val btnNext = findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener { startActivity(Intent(
                this@StartActivityVol2LightBlue,
                GenderActivityVol2LightBlue::class.java)) }

        val tvPrivacyPolicy = findViewById<TextView>(R.id.tvPrivacyPolicy)
        tvPrivacyPolicy.setOnClickListener {
            val browseIntent = Intent(Intent.ACTION_VIEW)
            // The privacy address comes from resources, so it can change without a code change.
            browseIntent.data = Uri.parse(getString(R.string.privacy))
            startActivity(browseIntent)
        }
    }
}
