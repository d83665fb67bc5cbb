package com.veldaren.rocketl.search

import androidx.appcompat.app.AppCompatActivity

/** Smallest form of the search screen until SearchActivity.java is built; delete this file then. */
class SearchActivity : AppCompatActivity()
