/*
 * Persists the set of favorite store names. Reads expose the set as a flow that yields an empty
 * set while nothing is saved. A toggle rewrites the whole set in one DataStore edit, so a
 * collector of the flow sees every toggle.
 */
package com.lorvotor.android

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore per process for the file named favorites, which
 * DataStore needs because two live instances on one file fail.
 */
private val Context.favoritesDataStore by preferencesDataStore(name = "favorites")

/** Keeps the names of the favorite stores on the device, in a Preferences DataStore. */
class FavoritesManager(private val context: Context) {

    private val favoritesKey = stringSetPreferencesKey("favorite_stores")

    /** The saved names, emitted when collected and again after each change. */
    fun getFavoriteStores(): Flow<Set<String>> =
        context.favoritesDataStore.data.map { it[favoritesKey] ?: emptySet() }

    /** Adds the name when it is not saved, else removes it. */
    suspend fun toggleFavorite(storeName: String) {
        context.favoritesDataStore.edit { preferences ->
            val names = preferences[favoritesKey] ?: emptySet()
            // The stored sets are immutable, so minus and plus build new ones. Toggling a name
            // twice restores the earlier set, and removing the last name stores an empty set
            // rather than deleting the key.
            preferences[favoritesKey] = if (storeName in names) names - storeName else names + storeName
        }
    }
}
