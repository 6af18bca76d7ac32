/*
 * Ten fixed identifiers, one for each screen the app can show.
 */
package com.torrotix.android

enum class Screen { LIBRARY, EDITOR, SIMULATION, LEARNING, SETTINGS, MEMBERSHIP, CONTACT, GUIDE, ONBOARDING, OCR }
