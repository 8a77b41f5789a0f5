/*
 * Declares a preferences DataStore named mindmachine_programs as a Context extension, visible only
 * inside this module.
 */
package solutions.tretter.mindmachine.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.programDataStore: DataStore<Preferences> by preferencesDataStore(name = "mindmachine_programs")
