package com.torrotix.android.simulation
