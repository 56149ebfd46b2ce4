/*
 * Sets up the app's single screen: it builds three view-model controllers, themes the system bars,
 * keeps content clear of a separating fold and routes account callback links to the commerce
 * controller. WorkshopController is built first, and TheoryController reuses its repository. The
 * Compose tree reads the settings flow and the window layout flow, then pads the content before
 * handing everything to CircuitPracticeApp. handleAccountReturn runs on a fresh launch and on each
 * new intent, and bumps a counter the UI observes.
 */
package ru.fenvovan.android

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import ru.fenvovan.data.ThemePreference
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.android.commerce.createAndroidCommerce
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.ui.CircuitPracticeApp

class MainActivity : ComponentActivity() {
    private lateinit var controller: WorkshopController
    private lateinit var theory: TheoryController
    private lateinit var commerce: CommerceController
    /**
     * Compose state counter, incremented once per accepted account callback and passed to
     * CircuitPracticeApp so the UI recomposes with a new value each time.
     */
    private var accountReturn by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        initializePlatformStorage(applicationContext)
        // Must come before the theory controller, whose initializer reads controller.repository.
        // ViewModelProvider keeps these instances across configuration changes, so each
        // initializer runs only when no instance exists yet.
        controller = ViewModelProvider(
            this,
            viewModelFactory { initializer { WorkshopController(createPlatformRepository()) } },
        )[WorkshopController::class.java]
        theory = ViewModelProvider(
            this,
            viewModelFactory { initializer { TheoryController(controller.repository) } },
        )[TheoryController::class.java]
        // Commerce services are rebuilt on every onCreate, but the initializer only sees the first
        // set. attachPayments is therefore called each time to give the controller this activity's
        // payments object.
        val commerceServices = createAndroidCommerce(this)
        commerce = ViewModelProvider(
            this,
            viewModelFactory {
                initializer {
                    CommerceController(commerceServices.client, commerceServices.payments)
                }
            },
        )[CommerceController::class.java]
        commerce.attachPayments(commerceServices.payments)
        // Only on a fresh start, so recreating the activity after rotation doesn't handle the
        // launch intent again and bump accountReturn twice.
        if (savedInstanceState == null) handleAccountReturn(intent)
        setContent {
            val settings by controller.settings.collectAsState()
            val systemDark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val darkTheme = when (settings.theme) {
                ThemePreference.LIGHT -> false
                ThemePreference.DARK -> true
                ThemePreference.SYSTEM -> systemDark
            }
            // Keyed on darkTheme, so the transparent bars are reapplied whenever the chosen theme
            // flips; the lambdas return darkTheme to select the bar style.
            DisposableEffect(darkTheme) {
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { darkTheme },
                    navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { darkTheme },
                )
                onDispose { }
            }
            // remember keeps one flow per composition; the null initial value means no fold
            // padding until the first layout info arrives.
            val windowLayoutFlow = remember {
                WindowInfoTracker.getOrCreate(this).windowLayoutInfo(this)
            }
            val windowLayout by windowLayoutFlow.collectAsState(initial = null)
            val density = LocalDensity.current
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
            ) {
                val maxWidthPx = with(density) { maxWidth.toPx() }
                val maxHeightPx = with(density) { maxHeight.toPx() }
                // Keep the content on the larger side of a separating fold or hinge.
                val separatingFoldingFeature = windowLayout?.displayFeatures
                    ?.filterIsInstance<FoldingFeature>()
                    ?.firstOrNull {
                        // A fold counts if it splits the content or fully hides what lies under
                        // it.
                        it.isSeparating ||
                            it.occlusionType == FoldingFeature.OcclusionType.FULL
                    }
                val hingeBounds = separatingFoldingFeature?.bounds
                val isVertical = separatingFoldingFeature?.orientation ==
                    FoldingFeature.Orientation.VERTICAL
                // Vertical fold: content moves right only if the right part is wider. Width 2000,
                // hinge 900–1000: 1000 > 900, so start inset is 1000. Hinge 1100–1200: 800 ≤ 1100,
                // so start stays 0. Equal sides keep the left part.
                val startInsetPx = if (
                    hingeBounds == null ||
                    !isVertical ||
                    maxWidthPx - hingeBounds.right <= hingeBounds.left
                ) {
                    0f
                } else {
                    hingeBounds.right.toFloat()
                }
                // Only set when the start inset wasn't. For hinge 1100–1200 in width 2000 this is
                // 900, leaving the left 1100 px; the clamp stops it going negative.
                val endInsetPx = if (
                    hingeBounds == null ||
                    !isVertical ||
                    startInsetPx != 0f
                ) {
                    0f
                } else {
                    (maxWidthPx - hingeBounds.left).coerceAtLeast(0f)
                }
                // Horizontal fold, same rule on height: height 2000, hinge 1000–1100 gives 900 ≤
                // 1000, so top stays 0 and the bottom inset hides the lower part.
                val topInsetPx = if (
                    hingeBounds == null ||
                    isVertical ||
                    maxHeightPx - hingeBounds.bottom <= hingeBounds.top
                ) {
                    0f
                } else {
                    hingeBounds.bottom.toFloat()
                }
                val bottomInsetPx = if (
                    hingeBounds == null ||
                    isVertical ||
                    topInsetPx != 0f
                ) {
                    0f
                } else {
                    (maxHeightPx - hingeBounds.top).coerceAtLeast(0f)
                }
                // Insets are computed in pixels; dividing by density converts them to Dp.
                val insets = PaddingValues(
                    start = Dp(startInsetPx / density.density),
                    top = Dp(topInsetPx / density.density),
                    end = Dp(endInsetPx / density.density),
                    bottom = Dp(bottomInsetPx / density.density),
                )
                // consumeWindowInsets marks the fold padding as used, so descendants that apply
                // window insets don't add it again.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(insets)
                        .consumeWindowInsets(insets),
                    contentAlignment = Alignment.TopStart,
                ) {
                    CircuitPracticeApp(
                        controller,
                        false,
                        { finish() },
                        commerce,
                        theory,
                        ::backgroundIfLeaving,
                        accountReturn,
                    )
                }
            }
        }
    }

    /**
     * Skipped while the activity is only being recreated for a configuration change, so rotation
     * doesn't count as leaving the app.
     */
    private fun backgroundIfLeaving() {
        if (!isChangingConfigurations) controller.onBackground()
    }

    override fun onStop() {
        backgroundIfLeaving()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Guards the case where commerce hasn't been assigned yet.
        if (::commerce.isInitialized) commerce.onForeground()
    }

    /**
     * Callbacks that arrive while the activity is already running come here instead of through
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAccountReturn(intent)
    }

    private fun handleAccountReturn(intent: Intent) {
        // Only VIEW intents carrying hierarchical data whose scheme, exact authority and exact
        // path all match are accepted.
        if (intent.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        if (
            !data.isHierarchical ||
            data.scheme !in setOf("https", "electroskill") ||
            data.encodedAuthority != "app.example" ||
            data.encodedPath != "/account/android/callback"
        ) return
        // singleOrNull yields null for a missing or repeated parameter, so a duplicated code or
        // auth is rejected.
        val code = data.getQueryParameters("code").singleOrNull()
        val auth = data.getQueryParameters("auth").singleOrNull()
        // A valid code is exactly 43 characters drawn from letters, digits, underscore and hyphen.
        // It takes precedence over auth.
        if (code != null && Regex("^[A-Za-z0-9_-]{43}$").matches(code)) {
            commerce.completeOAuth(code)
        } else if (auth in setOf("denied", "expired", "error")) {
            commerce.oauthFailed()
        } else return
        accountReturn++
    }
}
