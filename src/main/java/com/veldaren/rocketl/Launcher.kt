package com.veldaren.rocketl

import androidx.appcompat.app.AppCompatActivity

/** The launcher screen a push without a link opens. */
open class Launcher : AppCompatActivity()
