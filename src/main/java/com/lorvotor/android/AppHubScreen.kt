/*
 * Renders a two-column grid of link cards for the app stores held by AppHubViewModel, under a
 * header, a search field and an instruction label. The view model's searchText and appStores flows
 * are collected as Compose state. Each edit goes through onSearchTextChange and comes back as new
 * text for both the field and every StoreCard. Each emitted store list is split into favorites and
 * category sections. Tapping a card opens a browser URL built from that store's search pattern and
 * the current query, the share button sends the store's base URL, and the heart calls
 * toggleFavorite. The palette is defined once in AppHubScreen and passed down, so card tints match
 * the section headers.
 */
package com.lorvotor.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun AppHubScreen(viewModel: AppHubViewModel = viewModel()) {
    // The field shows this collected value, so onValueChange must reach the view model; otherwise
    // typed characters would never appear.
    val searchText by viewModel.searchText.collectAsState()
    // Every new emission re-runs the favorite and category split below, so moving a store between
    // groups needs only a changed list from the view model.
    val stores by viewModel.appStores.collectAsState()
    val context = LocalContext.current
    // This can be null when no keyboard controller is available, which is why hide is called with
    // a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // Brand Colors
    val bgColor = Color(0xFF0F111A)
    // These colors are passed into every StoreCard, so category tints there match the section
    // headers here.
    val cardColor = Color(0xFF1A1C29)
    val neonGreen = Color(0xFF00FF85)
    val fossBlue = Color(0xFF00D1FF)
    val utilOrange = Color(0xFFFF9800)
    val searchGray = Color(0xFFB0B0B0)
    val textColor = Color.White

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = bgColor
    ) {
        // Fixed(2) gives each store card one column, and every header-like item asks for
        // GridItemSpan(2) so it fills a whole row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header
            item(span = { GridItemSpan(2) }) {
                Text(
                    text = "APP MOSAIC",
                    modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium
                )
            }

            // Search Bar
            item(span = { GridItemSpan(2) }) {
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { viewModel.onSearchTextChange(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .border(1.dp, neonGreen.copy(alpha = 0.5f), RoundedCornerShape(24.dp)),
                    placeholder = { Text("Search App or Mod...", color = neonGreen.copy(alpha = 0.7f)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = neonGreen) },
                    trailingIcon = {
                        if (searchText.isNotEmpty()) {
                            // This icon is shown only while the text is non-empty, so clearing the
                            // text through the view model also removes the icon on the next
                            // recomposition.
                            IconButton(onClick = { viewModel.onSearchTextChange("") }) {
                                Icon(Icons.Default.Close, contentDescription = "Clear", tint = Color.Gray)
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { 
                        if (searchText.isNotEmpty()) {
                            // Search on Enter: open a web search for the query
                            val query = "$searchText MOD APK PREMIUM UNLOCKED"
                            // Uri.encode escapes spaces and symbols so the whole query stays one q
                            // value. For example, typing "vlc" builds "vlc MOD APK PREMIUM
                            // UNLOCKED" with each space sent as %20.
                            val url = "https://duckduckgo.com/?q=${Uri.encode(query)}"
                            // The view intent goes to whatever app handles https links. The
                            // keyboard below is hidden whether or not a search was launched.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        keyboardController?.hide() 
                    }),
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textColor,
                        unfocusedTextColor = textColor,
                        focusedContainerColor = cardColor,
                        unfocusedContainerColor = cardColor,
                        focusedBorderColor = neonGreen,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }

            // Instruction Label
            item(span = { GridItemSpan(2) }) {
                Text(
                    text = "STEP 2: CLICK A STORE TO SEARCH",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = neonGreen,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // --- CATEGORIZED LIST ---
            val favorites = stores.filter { it.isFavorite }
            // Favorites are removed before the category split, so a favorite store appears only in
            // the top group and never again in its own category section.
            val nonFavorites = stores.filter { !it.isFavorite }
            
            val fossStores = nonFavorites.filter { it.category == "FOSS" }
            // This list and the exclusion list in generalStores must stay in step. A category
            // added here but not there would show its stores twice, and one missing from both
            // would fall into STORES & MODS.
            val utilStores = nonFavorites.filter { it.category in listOf("Utils", "Guide", "Reading", "Audio") }
            val searchStores = nonFavorites.filter { it.category == "Search" }
            // Anything not matched above lands here, including stores whose category is an empty
            // string or differs only in letter case, such as "foss".
            val generalStores = nonFavorites.filter { it.category !in listOf("FOSS", "Search", "Utils", "Guide", "Reading", "Audio") }

            // Favorites Section
            if (favorites.isNotEmpty()) {
                // The fav_ prefix keeps a favorite's key different from the plain name it uses in
                // its category section. Grid keys must be unique, so store names are expected to
                // be distinct. Favorites have no section header and sit directly under the
                // instruction label.
                items(favorites, key = { "fav_${it.name}" }) { store ->
                    StoreCard(store, searchText, neonGreen, fossBlue, utilOrange, searchGray, cardColor, textColor, viewModel)
                }
            }

            // General Stores Section
            if (generalStores.isNotEmpty()) {
                // Each section header is emitted only when its list is non-empty, so an empty
                // category leaves no orphan heading.
                item(span = { GridItemSpan(2) }) { SectionHeader("STORES & MODS", neonGreen) }
                items(generalStores, key = { it.name }) { store ->
                    StoreCard(store, searchText, neonGreen, fossBlue, utilOrange, searchGray, cardColor, textColor, viewModel)
                }
            }
            
            // FOSS Section
            if (fossStores.isNotEmpty()) {
                // FOSS stores are matched by the exact string "FOSS", the same value StoreCard
                // maps to fossBlue.
                item(span = { GridItemSpan(2) }) { SectionHeader("FOSS DIRECTORIES", fossBlue) }
                items(fossStores, key = { it.name }) { store ->
                    StoreCard(store, searchText, neonGreen, fossBlue, utilOrange, searchGray, cardColor, textColor, viewModel)
                }
            }

            // Utils Section
            if (utilStores.isNotEmpty()) {
                // This group covers Utils, Guide, Reading and Audio, which all get utilOrange on
                // their cards.
                item(span = { GridItemSpan(2) }) { SectionHeader("TOOLS & UTILITIES", utilOrange) }
                items(utilStores, key = { it.name }) { store ->
                    StoreCard(store, searchText, neonGreen, fossBlue, utilOrange, searchGray, cardColor, textColor, viewModel)
                }
            }

            // Search Section
            if (searchStores.isNotEmpty()) {
                // Search stores get a centered full-width banner instead of a SectionHeader, and
                // they always come last in the grid.
                item(span = { GridItemSpan(2) }) { 
                    Text(
                        text = "EXPLORE THE LORVOTOR AI SEARCH!", 
                        modifier = Modifier
                            .padding(horizontal = 20.dp, vertical = 16.dp)
                            .fillMaxWidth(),
                        color = searchGray, 
                        fontWeight = FontWeight.ExtraBold, 
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        letterSpacing = 1.sp
                    )
                }
                items(searchStores, key = { it.name }) { store ->
                    StoreCard(store, searchText, neonGreen, fossBlue, utilOrange, searchGray, cardColor, textColor, viewModel)
                }
            }
        }
    }
}

/**
 * Draws a section title in the given color; callers wrap it in a two-column span.
 */
@Composable
fun SectionHeader(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = color,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Draws one store tile. It reads searchText at tap time to build the link and calls back into the
 * view model for favorites, while the palette arrives as parameters.
 */
@Composable
fun StoreCard(
    store: AppStore, 
    searchText: String, 
    neonGreen: Color,
    fossBlue: Color,
    utilOrange: Color,
    searchGray: Color,
    cardColor: Color,
    textColor: Color,
    viewModel: AppHubViewModel
) {
    val context = LocalContext.current
    // This mapping mirrors the grouping in AppHubScreen. For example, "Audio" gives utilOrange,
    // the same color as the TOOLS & UTILITIES header, and any unknown category falls back to
    // neonGreen.
    val categoryColor = when(store.category) {
        "Search" -> searchGray
        "Reading", "Audio", "Guide", "Utils" -> utilOrange
        "FOSS" -> fossBlue
        else -> neonGreen
    }

    // With aspectRatio 1.1 the height is the width divided by 1.1. The border is always drawn,
    // transparent for non-favorites, so favorites and plain cards keep the same size.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.1f)
            .border(1.dp, if (store.isFavorite) neonGreen else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable {
                // The query is read when the card is tapped, not when it was drawn, so it always
                // uses the current search text.
                val encodedSearch = Uri.encode(searchText)
                // If the pattern ends in "?q=" and the text is "foo bar", the URL becomes the
                // pattern followed by "foo%20bar". An empty query or an empty pattern falls back
                // to baseUrl.
                val url = if (searchText.isNotEmpty() && store.searchPattern.isNotEmpty()) {
                    "${store.searchPattern}$encodedSearch"
                } else {
                    store.baseUrl
                }
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = cardColor
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Share and favorite buttons - Top Right Placement
            Row(
                modifier = Modifier.align(Alignment.TopEnd),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Sharing always sends baseUrl, never the search URL, whatever is typed in the
                // field.
                IconButton(onClick = {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // The message is plain text, so the receiving app decides whether the URL
                        // becomes a link.
                        putExtra(Intent.EXTRA_TEXT, "Check out ${store.name} on LorvoTor: ${store.baseUrl}")
                        type = "text/plain"
                    }
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    context.startActivity(shareIntent)
                }) {
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "Share App",
                        tint = Color.White
                    )
                }
                
                // The card does not flip its own state. The heart and border change only once the
                // view model emits a list where this store's isFavorite has changed, and that
                // store is found by name.
                IconButton(onClick = { viewModel.toggleFavorite(store.name) }) {
                    Icon(
                        imageVector = if (store.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "Favorite",
                        tint = if (store.isFavorite) neonGreen else Color.Gray
                    )
                }
            }

            // Because the buttons row is aligned to TopEnd inside the Box, this centered block
            // fills the card without pushing those buttons aside.
            Column(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // On a favorite the category label turns white instead of its category color,
                // since the green border already marks the card.
                Text(
                    text = store.category.uppercase(),
                    color = if (store.isFavorite) Color.White else categoryColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = store.name,
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
