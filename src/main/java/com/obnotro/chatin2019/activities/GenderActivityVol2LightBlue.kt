package com.obnotro.chatin2019.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.obnotro.chatin2019.R

/** Screen that Next on the start screen opens. */
class GenderActivityVol2LightBlue : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender_vol_2_lightblue)
    }
}
