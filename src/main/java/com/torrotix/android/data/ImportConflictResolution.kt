/*
 * Two choices for settling an import conflict: copy or replace.
 */
package com.torrotix.android.data

enum class ImportConflictResolution { CREATE_COPY, REPLACE }
