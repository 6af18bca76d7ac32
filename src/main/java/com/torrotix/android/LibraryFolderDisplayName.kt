package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.LibraryFolderKind
import com.torrotix.android.data.ProgramLibraryFolderIds

/** Built-in folders are named in the app's language; a user's folder and the sample catalogue's folders keep their own names. */
internal fun libraryFolderDisplayName(folder: CncFolder, language: AppLanguage): String = when (folder.kind) {
    LibraryFolderKind.ROOT -> text(language, "Program Library", "程序库")
    LibraryFolderKind.SAMPLES ->
        if (folder.id == ProgramLibraryFolderIds.SAMPLES) text(language, "Sample Programs", "示例程序") else folder.name
    LibraryFolderKind.MY_PROGRAMS -> text(language, "My Programs", "我的程序")
    LibraryFolderKind.SCANNED -> text(language, "Scanned Programs", "扫描程序")
    LibraryFolderKind.TRASH -> text(language, "Trash", "回收站")
    LibraryFolderKind.USER -> folder.name
}
