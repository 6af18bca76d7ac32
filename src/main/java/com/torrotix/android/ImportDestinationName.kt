package com.torrotix.android

import com.torrotix.android.data.CncFolder

/**
 * One shared instance that labels a folder by its name.
 */
private object ImportDestinationName : (CncFolder) -> CharSequence {
    override fun invoke(folder: CncFolder): CharSequence = folder.name
}
