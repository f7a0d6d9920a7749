/*
 * Checks how AppHubViewModel orders stores as favorites change, reading its appStores flow against
 * real DataStore storage.
 */
package com.lorvotor.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AppHubViewModelTest {

    private val application = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Unconfined Main runs viewModelScope work at once on the test thread.
     */
    @Before
    fun mainOnTestThread() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMain() = Dispatchers.resetMain()

    /**
     * This blocks until an emission is non-empty and its favorite names match exactly. That skips
     * the initial empty list and emissions from before a toggle's write lands.
     */
    private fun AppHubViewModel.favoritesWhen(names: Set<String>) = runBlocking {
        appStores.first { stores -> stores.isNotEmpty() && stores.filter { it.isFavorite }.map { it.name }.toSet() == names }
    }

    @Test
    fun favoritesComeFirstInCatalogueOrder() {
        val viewModel = AppHubViewModel(application)
        // Other tests in this process may have left favorites behind: start from none.
        runBlocking { FavoritesManager(application).getFavoriteStores().first() }.forEach { viewModel.toggleFavorite(it) }
        val catalogue = viewModel.favoritesWhen(emptySet()).map { it.name }

        viewModel.toggleFavorite("F-Droid")
        viewModel.toggleFavorite("FMHY")
        val stores = viewModel.favoritesWhen(setOf("F-Droid", "FMHY")).map { it.name }
        // The first two are the reverse of the toggling order, so placement follows the catalogue
        // rather than when a name was marked. The third is the first catalogue entry.
        assertEquals(listOf("FMHY", "F-Droid", "Appteka"), stores.take(3))
        // The non-favorites keep their catalogue order.
        assertEquals(catalogue - "FMHY" - "F-Droid", stores.drop(2))

        viewModel.toggleFavorite("FMHY")
        viewModel.toggleFavorite("F-Droid")
        assertEquals(catalogue, viewModel.favoritesWhen(emptySet()).map { it.name })
    }
}
