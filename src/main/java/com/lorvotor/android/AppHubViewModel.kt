/*
 * Holds a fixed catalogue of app stores, mod sites, search pages and resource links, and publishes
 * it to the UI as a StateFlow in which each entry is flagged as favorite or not. Favorites come
 * from FavoritesManager as a stream of store names. Each emission is mapped over the fixed list,
 * copying every entry with its isFavorite flag and sorting the flagged entries to the front.
 * Toggling a favorite is handed to the manager on viewModelScope, and the updated list arrives
 * only through that same stream, never as a return value of the toggle call. A separate StateFlow
 * keeps the current search text, which only onSearchTextChange writes and which is exposed
 * read-only.
 */
package com.lorvotor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extending AndroidViewModel makes the Application available at construction, so FavoritesManager
 * gets an application context rather than an Activity context and can live as long as the
 * ViewModel across configuration changes. The appStores pipeline is shared with stateIn in
 * viewModelScope using WhileSubscribed(5000). The upstream favorites stream is collected only
 * while someone observes, and it keeps running for five seconds after the last observer leaves, so
 * a quick rotation does not restart it. Until the first emission arrives, observers see the
 * emptyList initial value. Clearing the ViewModel cancels that collection and any toggle still
 * running.
 */
class AppHubViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the single manager instance used by both appStores and toggleFavorite, so reads and
     * writes go through the same object. It is declared before appStores because property
     * initializers run in declaration order, and appStores calls getFavoriteStores on it while it
     * is being initialized. For each emitted collection of names, every entry of the fixed list is
     * copied with isFavorite set when its name is contained in that collection. Then
     * sortedByDescending puts true before false. The sort is stable, so entries A, B, C with
     * favorites {C} become C, A, B, and a name that matches no store changes nothing.
     */
    private val favoritesManager = FavoritesManager(application)

    // Hold the raw list of stores
    private val _rawStores = listOf(
        // --- General Directories & Hubs ---
        AppStore("FMHY", "Index", "Massive directory of mobile resources.", "https://fmhy.net/mobile", ""),
        AppStore("Appteka", "Market", "Free Android apps market.", "https://appteka.store/", "https://appteka.store/search?q="),
        AppStore("HappyMod", "Mod", "100% safe APK mods for free.", "https://happymod.to/", "https://www.happymod.com/search.html?q="),
        AppStore("LiteAPKS", "Mod", "Leading source for mod apk and games.", "https://liteapks.com/", "https://liteapks.com/?s="),
        AppStore("Android Republic", "Mod", "Best free exclusive Android mods.", "https://androidrepublic.org/portal/", "https://androidrepublic.org/search/1/?q="),
        AppStore("5play", "Games", "Download modded games for Android.", "https://5play.org/en/", "https://5play.org/index.php?do=search&subaction=search&story="),
        AppStore("Modded-1", "Mod/App", "Best free APK app store for Android.", "https://modded-1.com/", "https://modded-1.com/?s="),
        AppStore("APKMods", "Premium", "Latest modded games and premium apps.", "https://www.apkmods.online/", "https://www.apkmods.online/search?q="),
        AppStore("APKbomb", "Games", "Download the best games and programs.", "https://apkbomb.com/", "https://apkbomb.com/?s="),
        AppStore("Google Play", "Official", "Official Google Store.", "https://play.google.com/store/games", "https://play.google.com/store/search?q="),

        // --- Repositories & Archives ---
        AppStore("F-Droid", "Open Source", "Free and open-source Android app repository.", "https://f-droid.org/", "https://f-droid.org/en/packages/index.html?search="),
        AppStore("APKMirror", "Archive", "Safe place to download APKs.", "https://www.apkmirror.com/", "https://www.apkmirror.com/?post_type=app_release&searchtype=apk&s="),
        AppStore("A2ZAPK", "Mod/App", "Mod APPS, Mod Games.", "https://a2zapk.co", "https://a2zapk.co/Search/?q="),
        AppStore("GetModsAPK", "Mod", "100% Working Downloads.", "https://getmodsapk.com", "https://getmodsapk.com/?s="),
        AppStore("AN1", "Games", "Free Android games and programs.", "https://an1.com", "https://an1.com/index.php?do=search&subaction=search&story="),
        AppStore("Platinmods", "Community", "MODs, Scripts, and Tools.", "https://platinmods.com", "https://platinmods.com/search/1/?q="),
        AppStore("APKMODY", "Mod/App", "Download free APK and MOD games.", "https://apkmody.com", "https://apkmody.com/search?q="),
        AppStore("Androeed", "Hacks", "APK Mods, APK Hacks.", "https://androeed.store", "https://androeed.store/search/?q="),
        AppStore("i1apk", "Premium", "Premium apps with direct download.", "https://i1apk.com", "https://i1apk.com/?s="),
        AppStore("APKAward", "Games", "Popular and New Games.", "https://apkaward.com", "https://apkaward.com/search/"),

        // --- Additional App Listed ---
        AppStore("Modyolo", "Mod/App", "Free mod apk games.", "https://modyolo.com", "https://modyolo.com/?s="),
        AppStore("APKHome", "Mod", "Working Mods and Latest versions.", "https://apkhome.net", "https://apkhome.net/?s="),
        AppStore("ModyEdge", "Premium", "Premium apps with detailed guides.", "https://modyedge.com", "https://modyedge.com/?s="),
        AppStore("9mod", "Mod", "Mods created with passion.", "https://9mod.com", "https://9mod.com/?s="),
        AppStore("iHackEdit", "Hacks", "Clean and simple app hacks.", "https://ihackedit.com", "https://ihackedit.com/?s="),
        AppStore("LatestModAPKs", "WhatsApp", "WhatsApp Mods and more.", "https://www.latestmodapks.com", "https://www.latestmodapks.com/?s="),
        AppStore("ApkVision", "Mod/App", "Verified safe mods.", "https://apkvision.org", "https://www.apkvision.org/index.php?do=search&subaction=search&story="),
        AppStore("Rockmods", "Mod", "Best modded apps and games.", "https://www.rockmods.net", "https://www.rockmods.net/search?q="),
        AppStore("Jollymod", "Premium", "Modded games and 18+ apps.", "https://jollymod.com", "https://jollymod.com/?s="),
        AppStore("Modwala", "Popular", "Most popular modified applications.", "https://modwala.com", "https://modwala.com/?s="),
        AppStore("Modygirl", "Mod/App", "Latest and greatest MOD APKs.", "https://modygirl.com", "https://modygirl.com/?s="),
        AppStore("Apkmod3", "Premium", "Latest APK mods and premium apps.", "https://apkmod3.com", "https://apkmod3.com/?s="),
        AppStore("Androidloading", "Mod/App", "Latest Modded APK of Games and Apps.", "https://androidloading.com/en/", "https://androidloading.com/en/?s="),
        AppStore("Zumods", "Community", "#1 Destination for Modded Apps.", "https://zumods.com", "https://zumods.com/?s="),
        AppStore("Modsofapk", "Social", "Instagram and social media mods.", "https://modsofapk.com", "https://modsofapk.com/?s="),
        AppStore("Gomodapk", "Mod", "Reliable and user-friendly platform.", "https://gomodapk.com", "https://gomodapk.com/?s="),
        AppStore("Apkfab", "Games/App", "Discover and download free games.", "https://apkfab.com", "https://apkfab.com/search?q="),
        AppStore("Moddroid", "Premium", "High-quality premium mods.", "https://moddroid.com/apps/", "https://moddroid.com/?s="),
        AppStore("Blackmod", "Forum", "Best forum for hack games and mods.", "https://blackmod.net/forum/", "https://blackmod.net/search/1/?q="),
        AppStore("Rexdl", "Archive", "One of the oldest and most up-to-date.", "https://rexdl.com", "https://rexdl.com/?s="),
        AppStore("Sbenny", "Forum", "Games, apps, and everything.", "https://forum.sbenny.com", "https://forum.sbenny.com/search/1/?q="),
        AppStore("Aptoide", "Market", "Open source independent Android app store.", "https://m.apkpure.com/aptoide/cm.aptoide.pt", "https://m.apkpure.com/search?q="),
        AppStore("ReleaseAPK", "Tools", "Diverse applications and tools for Android.", "https://release-apk.com/", "https://release-apk.com/search.php?keywords="),
        AppStore("APK-store", "Mod/App", "Extensive collection of free apps, games, and mods.", "https://apk-store.org/", "https://apk-store.org/?s="),
        AppStore("AppsAPK", "Games/App", "Wide range of Android games and apps.", "https://www.appsapk.com/", "https://www.appsapk.com/?s="),
        AppStore("APKbe", "Market", "Convenient platform to discover and download apps.", "https://m.apkbe.com/", "https://m.apkbe.com/search?q="),
        AppStore("onhax", "All-in-one", "Everything from Android apps and games.", "https://onhax.in/", "https://onhax.in/?s="),
        AppStore("Modpure", "Mod/App", "More than 10,000 Modded games and Apps.", "https://modpure.tv/en/", "https://modpure.tv/en/?s="),
        AppStore("Hexmods", "Mod", "Latest modded apps and games.", "https://hexmods.org/", "https://hexmods.org/?s="),
        AppStore("APKwhale", "Mod/App", "Latest APK mods and premium apps.", "https://www.apkwhale.com/", "https://www.apkwhale.com/?s="),
        AppStore("Bettermods", "Mod", "Unlock enhanced features on your favorite apps.", "https://bettermods.cc", "https://bettermods.cc/?s="),
        AppStore("Android-zone.ws", "Mod/App", "Latest Modded APK of Games and Apps.", "https://android-zone.ws", "https://android-zone.ws/?s="),
        AppStore("LeeAPK", "Mod/App", "Premium and modded APKs.", "https://leeapk.com", "https://leeapk.com/?s="),
        AppStore("51t", "Games", "Android games and software.", "https://www.51t.com/", "https://www.51t.com/search/index.php?q="),
        AppStore("Modplaza", "Mod", "Latest modded games and apps.", "https://www.modplaza.com/", "https://www.modplaza.com/?s="),
        AppStore("Modradar", "Mod/App", "Discover and download top mods.", "https://modradar.org/en/", "https://modradar.org/en/?s="),
        AppStore("Modbibo", "Mod/App", "Your gateway to modded apps.", "https://modbibo.com/", "https://modbibo.com/?s="),
        AppStore("Mobilism", "Forum", "Famous mobile resource forum.", "https://forum.mobilism.org/viewforum.php?f=398", "https://forum.mobilism.org/search.php?keywords="),
        AppStore("Diandroid", "Mod/App", "Download best Android apps.", "https://dlandroid.com/", "https://dlandroid.com/?s="),
        AppStore("ModXDA", "Mod", "XDA style modded apps.", "https://modxda.com/", "https://modxda.com/?s="),
        AppStore("APKgw", "Mod/App", "Gateway to Android APKs.", "https://apkgw.com/", "https://apkgw.com/?s="),
        AppStore("AndroidAPKmods", "Mod", "Latest Android modded apps.", "https://androidapkmods.com/amp/", "https://androidapkmods.com/?s="),
        AppStore("APKmodgo", "Mod/App", "Reliable modded apps.", "https://apkmodgo.com/", "https://apkmodgo.com/?s="),
        AppStore("APKresult", "Mod/App", "Extensive collection of APKs.", "https://apkresult.io/", "https://apkresult.io/search?q="),
        AppStore("APKtoy", "Market", "Platform to discover apps.", "https://m.apktoy.com/", "https://m.apktoy.com/search?q="),
        AppStore("GameDVA", "Games", "Best modded games.", "https://gamedva.com/", "https://gamedva.com/?s="),
        AppStore("RelaxmodAPK", "Mod", "Relax and download mods.", "https://relaxmodapk.com/", "https://relaxmodapk.com/?s="),
        AppStore("Findapkmods", "Mod/App", "Core for modded apps.", "https://findapkmods.org/core/", "https://findapkmods.org/?s="),

        // --- SEARCH ---
        AppStore("Virgil Search", "Search", "Mobile resource search engine.", "https://virgil.search.example/Mobile/#gsc.tab=0", "https://virgil.search.example/Mobile/#gsc.tab=0&gsc.q="),
        AppStore("Apps & Games search", "Search", "Google custom search for apps and games.", "https://cse.google.com/cse?cx=YOUR_CSE_ID_APPS_GAMES#gsc.tab=0", "https://cse.google.com/cse?cx=YOUR_CSE_ID_APPS_GAMES#gsc.tab=0&gsc.q="),
        AppStore("Android APK CSE 1", "Search", "Multi site search 1.", "https://cse.google.com/cse?cx=YOUR_CSE_ID_1#gsc.tab=0", "https://cse.google.com/cse?cx=YOUR_CSE_ID_1#gsc.tab=0&gsc.q="),
        AppStore("Android APK CSE 2", "Search", "Multi site search 2.", "https://cse.google.com/cse?cx=YOUR_CSE_ID_2#gsc.tab=0", "https://cse.google.com/cse?cx=YOUR_CSE_ID_2#gsc.tab=0&gsc.q="),
        AppStore("Android APK CSE 3", "Search", "Multi site search 3.", "https://cse.google.com/cse?cx=YOUR_CSE_ID_3#gsc.tab=0", "https://cse.google.com/cse?cx=YOUR_CSE_ID_3#gsc.tab=0&gsc.q="),

        // --- F-Droid utils ---

        AppStore("Awesome F-Droid", "FOSS", "Curated list of awesome F-Droid apps.", "https://fdroid.tabler.dev", ""),
        AppStore("Android foss", "FOSS", "A list of open-source Android apps.", "https://github.com/sample-dev/android-foss", ""),
        AppStore("F-Droid repositories", "FOSS", "Known F-Droid repositories.", "https://forum.f-droid.org/t/known-repositories/721", ""),
        AppStore("Izzy on droid", "FOSS", "IzzyOnDroid F-Droid Repository.", "https://android.izzysoft.de/applists.php", ""),

        // --- FMHY - Apps (Mobile) ---
        AppStore("Awesome shizuku", "Utils", "Curated list of Shizuku-related apps.", "https://github.com/sample-maintainer/awesome-shizuku", ""),
        AppStore("App aggregator", "Utils", "Global application aggregator.", "https://appagg.com/?hl=en", ""),
        AppStore("Android ripped guide", "Guide", "Comprehensive mobile Android guide.", "https://ripped.guide/Mobile/Android", ""),

        // --- FMHY - Utilities ---
        AppStore("Android APK tools", "Utils", "Collection of APK-related tools.", "https://fmhy.net/mobile#apk-tools", ""),
        AppStore("Android root/flash", "Utils", "Rooting and flashing resources.", "https://fmhy.net/mobile#root-flash", ""),
        AppStore("Android internet", "Utils", "Internet-related Android tools.", "https://fmhy.net/mobile#android-internet", ""),
        AppStore("Android utilities", "Utils", "General Android utility collection.", "https://fmhy.net/mobile#android-utilities", ""),
        AppStore("Android privacy", "Utils", "Privacy-focused Android tools.", "https://fmhy.net/mobile#android-privacy", ""),
        AppStore("Android text tools", "Utils", "Text processing tools for Android.", "https://fmhy.net/mobile#android-text-tools", ""),
        AppStore("Map & Location tools", "Utils", "Maps and location utilities.", "https://fmhy.net/mobile#maps-location", ""),
        AppStore("Mobile dev tools", "Utils", "Development tools for mobile.", "https://fmhy.net/developer-tools#mobile-dev-tools", ""),
        AppStore("Android code editors", "Utils", "Code editing apps for Android.", "https://fmhy.net/developer-tools#android-code-editors", ""),
        AppStore("Ebook readers", "Reading", "Ebook reading applications.", "https://fmhy.net/reading#ebook-readers", ""),
        AppStore("Podcast & Streaming", "Audio", "Audio streaming and podcasts.", "https://fmhy.net/audio#podcast-streaming", ""),
        AppStore("Spotify tools", "Audio", "Various Spotify-related utilities.", "https://fmhy.net/audio#spotify-tools", ""),

        // --- FMHY - OS & Rooting ---
        AppStore("Morphe/Revanced tools", "Utils", "Revanced and Morphe utilities.", "https://fmhy.net/mobile#morphe-revanced-tools", ""),
        AppStore("Optimization", "Utils", "Android performance optimization.", "https://fmhy.net/mobile#optimization", "")
    )

    /**
     * This is the current query, starting empty. The public searchText wraps it with asStateFlow,
     * so callers can observe the query but cannot assign it. Only onSearchTextChange writes it.
     * Being a StateFlow, it always holds a value and conflates updates, so a slow collector sees
     * only the latest text rather than every intermediate keystroke.
     */
    private val _searchText = MutableStateFlow("")
    val searchText = _searchText.asStateFlow()

    // Mark stores from the favorite updates and list them first
    val appStores: StateFlow<List<AppStore>> = favoritesManager.getFavoriteStores()
        .map { favoriteNames ->
            _rawStores.map { store ->
                store.copy(isFavorite = favoriteNames.contains(store.name))
            }.sortedByDescending { it.isFavorite } // Favorites first
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Replaces the query with the given text as is, with no trimming, validation or length check.
     * Assigning a value equal to the current one emits nothing, because MutableStateFlow compares
     * old and new values by equality, so repeated identical change events cause no downstream work
     * for collectors of searchText.
     */
    fun onSearchTextChange(text: String) {
        _searchText.value = text
    }

    // === TOGGLE ACTION ===
    fun toggleFavorite(storeName: String) {
        // Launching here lets the caller, such as a click handler, return without waiting for the
        // manager's work. Nothing in this method touches appStores. The list changes only when
        // getFavoriteStores emits a new collection, and the mapping then recopies each entry,
        // moving it into or out of the front group to match that collection. Two rapid toggles of
        // the same name start two separate coroutines, and this code adds no ordering or locking
        // between them, so the final state depends on how the manager handles them. If the
        // ViewModel is cleared before a launched toggle finishes, that coroutine is cancelled.
        viewModelScope.launch {
            favoritesManager.toggleFavorite(storeName)
        }
    }
}
