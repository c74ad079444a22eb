/*
 * Builds the app's navigation graph with Compose Navigation. It starts at the pet picker and maps
 * each string route to a screen whose callbacks either navigate onward or pop back. Routes that
 * carry a pet id read it as a Long argument and fall back to 0 when it is absent. Targets built
 * through Routes must match the route patterns declared here, or navigation to them fails. After
 * the graph is set up, a separate effect can push one externally requested destination on top of
 * the stack.
 */
package com.zenranex.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zenranex.app.ui.account.AccountScreen
import com.zenranex.app.ui.activity.ActivitySessionScreen
import com.zenranex.app.ui.dashboard.DashboardScreen
import com.zenranex.app.ui.doses.DoseConfirmScreen
import com.zenranex.app.ui.export.ExportScreen
import com.zenranex.app.ui.feedback.FeedbackScreen
import com.zenranex.app.ui.lab.PulseMeasureScreen
import com.zenranex.app.ui.meds.MedicationsScreen
import com.zenranex.app.ui.metric.MetricScreen
import com.zenranex.app.ui.petedit.PetEditScreen
import com.zenranex.app.ui.petpicker.PetPickerScreen
import com.zenranex.app.ui.treatments.TreatmentsScreen
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.MetricType

/**
 * The start parameters never change the start destination, which is always "pets". They act only
 * through the nonce-driven effect at the end, after the graph exists.
 */
@Composable
fun AppNavHost(
    startPetId: Long? = null,
    startDoseSlot: String? = null,
    startActivitySession: Boolean = false,
    startAccount: Boolean = false,
    navigationNonce: Int = 0,
    navController: NavHostController = rememberNavController(),
) {
    NavHost(
        navController = navController,
        startDestination = "pets",
    ) {
        // Root of the back stack. Adding a pet opens the edit route with id 0, which the edit
        // destination treats as creating a new pet.
        composable("pets") {
            PetPickerScreen(
                onOpenPet = { petId -> navController.navigate(Routes.dashboard(petId)) },
                onAddPet = { navController.navigate(Routes.petEdit(0L)) },
                onOpenAccount = { navController.navigate("account") },
                onOpenFeedback = { navController.navigate("feedback") },
            )
        }
        composable("account") {
            AccountScreen(
                onBack = { navController.popBackStack() },
            )
        }
        composable("feedback") {
            FeedbackScreen(
                onBack = { navController.popBackStack() },
                onOpenAccount = { navController.navigate("account") },
            )
        }
        // The same route serves creation (petId 0) and editing (any other id), and the save
        // callback branches on which it was.
        composable(
            route = "pet/{petId}/edit",
            arguments = listOf(navArgument("petId") { type = NavType.LongType }),
        ) { entry ->
            val petId = entry.arguments?.getLong("petId") ?: 0L
            // On delete, navigating to "pets" with an inclusive pop clears everything down to and
            // including the old picker and pushes a fresh one. No dashboard for the deleted pet is
            // left behind.
            PetEditScreen(
                petId = petId,
                onSaved = { newId ->
                    if (petId == 0L) {
                        // Non-inclusive popUpTo removes the edit entry but keeps the picker, so
                        // the stack pets, pet/0/edit becomes pets, pet/7 for new id 7. Back from
                        // the new dashboard then returns to the picker.
                        navController.navigate(Routes.dashboard(newId)) {
                            popUpTo("pets")
                        }
                    } else {
                        // An existing pet was edited from its dashboard, so popping returns there.
                        navController.popBackStack()
                    }
                },
                onDeleted = {
                    navController.navigate("pets") { popUpTo("pets") { inclusive = true } }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            route = "pet/{petId}",
            arguments = listOf(navArgument("petId") { type = NavType.LongType }),
        ) { entry ->
            val petId = entry.arguments?.getLong("petId") ?: 0L
            // Switching pet uses the same clear-and-recreate of the picker as deletion. Doses are
            // opened with no slot argument.
            DashboardScreen(
                petId = petId,
                onOpenMetric = { metric -> navController.navigate(Routes.metric(petId, metric)) },
                onOpenTreatments = { navController.navigate(Routes.treatments(petId)) },
                onOpenMedications = { navController.navigate(Routes.medications(petId)) },
                onOpenExport = { navController.navigate(Routes.export(petId)) },
                onEditPet = { navController.navigate(Routes.petEdit(petId)) },
                onSwitchPet = {
                    navController.navigate("pets") { popUpTo("pets") { inclusive = true } }
                },
                onOpenDoses = { navController.navigate(Routes.doses(null)) },
                onOpenFeedback = { navController.navigate("feedback") },
            )
        }
        composable(
            route = "pet/{petId}/metric/{metricKey}",
            arguments = listOf(
                navArgument("petId") { type = NavType.LongType },
                navArgument("metricKey") { type = NavType.StringType },
            ),
        ) { entry ->
            val petId = entry.arguments?.getLong("petId") ?: 0L
            val key = entry.arguments?.getString("metricKey")
            val metric = MetricType.fromKey(key.orEmpty())
            // An unrecognised metric key shows nothing and leaves the screen instead, once per entry
            // rather than on every recomposition.
            if (metric == null) {
                LaunchedEffect(entry) { navController.popBackStack() }
            } else {
                // The metric screen's follow-up routes, activity session and pulse, carry no pet
                // id.
                MetricScreen(
                    petId = petId,
                    metric = metric,
                    onBack = { navController.popBackStack() },
                    onOpenActivitySession = { navController.navigate("activity/session") },
                    onOpenPulse = { navController.navigate("pulse") },
                )
            }
        }
        // This route and the two after it only forward petId and pop on back.
        composable(
            route = "pet/{petId}/treatments",
            arguments = listOf(navArgument("petId") { type = NavType.LongType }),
        ) { entry ->
            val petId = entry.arguments?.getLong("petId") ?: 0L
            TreatmentsScreen(petId = petId, onBack = { navController.popBackStack() })
        }
        composable(
            route = "pet/{petId}/medications",
            arguments = listOf(navArgument("petId") { type = NavType.LongType }),
        ) { entry ->
            val petId = entry.arguments?.getLong("petId") ?: 0L
            MedicationsScreen(petId = petId, onBack = { navController.popBackStack() })
        }
        composable(
            route = "pet/{petId}/export",
            arguments = listOf(navArgument("petId") { type = NavType.LongType }),
        ) { entry ->
            val petId = entry.arguments?.getLong("petId") ?: 0L
            ExportScreen(petId = petId, onBack = { navController.popBackStack() })
        }
        // The slot-less route. It leads to the same screen call as an unrecognised slot below.
        composable("doses") {
            DoseConfirmScreen(slot = null, onDone = { navController.popBackStack() })
        }
        composable(
            route = "doses/{slot}",
            arguments = listOf(navArgument("slot") { type = NavType.StringType }),
        ) { entry ->
            val slot = entry.arguments?.getString("slot")
            // DoseSlot.valueOf matches constant names exactly and throws otherwise. Wrapping it
            // turns a wrong name into a null slot instead of a crash.
            val doseSlot = slot?.let { runCatching { DoseSlot.valueOf(it) }.getOrNull() }
            DoseConfirmScreen(slot = doseSlot, onDone = { navController.popBackStack() })
        }
        composable("pulse") {
            PulseMeasureScreen(onBack = { navController.popBackStack() })
        }
        composable("activity/session") {
            // One exit may pop twice (the button, then the screen on the ended session): the second
            // pop happens only while there is an entry to go back to, never past the start.
            val back = { if (navController.previousBackStackEntry != null) navController.popBackStack() }
            ActivitySessionScreen(
                onFinished = { back() },
                onBack = back,
            )
        }
    }

    // A nonce of 0 means there is no pending external navigation request.
    LaunchedEffect(navigationNonce, startPetId, startDoseSlot, startActivitySession, startAccount) {
        // The effect restarts only when one of its five keys changes. Repeating an identical
        // request therefore needs a new nonce value.
        if (navigationNonce == 0) return@LaunchedEffect
        // Only the first true branch runs, so the priority is account, then activity session, then
        // dose slot, then pet. For example, startAccount true with startPetId 5 opens only the
        // account screen.
        when {
            // launchSingleTop avoids stacking a second account screen when one is already on top.
            // The other branches push a new entry each time.
            startAccount -> navController.navigate("account") { launchSingleTop = true }
            startActivitySession -> navController.navigate("activity/session")
            // The slot text is passed as-is; the doses/{slot} route turns an unknown name into a
            // null slot.
            startDoseSlot != null -> navController.navigate(Routes.doses(startDoseSlot))
            // Id 0 is skipped because 0 stands for "no pet" throughout this graph.
            startPetId != null && startPetId != 0L -> navController.navigate(Routes.dashboard(startPetId))
        }
    }
}
