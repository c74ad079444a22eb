/*
 * Builds the app's services once and holds them for the whole process. `init` must run before any
 * getter is used. It builds the local stores, the Room-backed repository, the token-backed API
 * client and the sync chain in order, and each constructor gets instances made on earlier lines.
 * After wiring, a Room observer makes writes to the listed tables nudge the sync trigger. Signing
 * out clears sync state and forgets shared pets on an IO coroutine.
 */
package com.zenranex.app

import android.content.Context

import androidx.room.InvalidationTracker

import com.zenranex.app.data.activity.ActivitySessionStore
import com.zenranex.app.data.alerts.AlertDismissals
import com.zenranex.app.data.db.AppDatabase
import com.zenranex.app.data.net.Api
import com.zenranex.app.data.net.AppAuth
import com.zenranex.app.data.net.Connectivity
import com.zenranex.app.data.net.FeedbackClient
import com.zenranex.app.data.net.Inbox
import com.zenranex.app.data.net.TokenStore
import com.zenranex.app.data.net.Updates
import com.zenranex.app.data.prefs.AppPrefs
import com.zenranex.app.data.repo.PetPhotos
import com.zenranex.app.data.repo.PetRepository
import com.zenranex.app.data.repo.SlotTimes
import com.zenranex.app.data.sync.PhotoSync
import com.zenranex.app.data.sync.SyncEngine
import com.zenranex.app.data.sync.SyncState
import com.zenranex.app.data.sync.SyncTrigger

import io.ktor.client.engine.HttpClientEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ручной граф зависимостей приложения.
 *
 * Все сервисы собираются в [init].
 */
object Graph {

    /**
     * Backing fields stay null until `init` assigns them, and the public getters below read them.
     */
    private var _repository: PetRepository? = null
    private var _prefs: AppPrefs? = null
    private var _activitySessions: ActivitySessionStore? = null
    private var _alertDismissals: AlertDismissals? = null
    private var _slotTimes: SlotTimes? = null
    private var _petPhotos: PetPhotos? = null
    private var _tokens: TokenStore? = null
    private var _api: Api? = null
    private var _auth: AppAuth? = null
    private var _sync: SyncEngine? = null
    private var _syncState: SyncState? = null
    private var _syncTrigger: SyncTrigger? = null
    private var _inbox: Inbox? = null
    private var _updates: Updates? = null
    private var _feedback: FeedbackClient? = null

    /**
     * Holds the application context rather than the context passed in, so the graph keeps no
     * Activity alive. Reading it before `init` throws `UninitializedPropertyAccessException`.
     */
    lateinit var appContext: Context
        private set

    /**
     * `error()` throws `IllegalStateException` with this message, so any use before `init` fails
     * at once instead of returning null.
     */
    val repository: PetRepository get() = _repository ?: error("Graph.init не вызван")
    val prefs: AppPrefs get() = _prefs ?: error("Graph.init не вызван")
    val activitySessions: ActivitySessionStore get() = _activitySessions ?: error("Graph.init не вызван")
    val alertDismissals: AlertDismissals get() = _alertDismissals ?: error("Graph.init не вызван")
    val slotTimes: SlotTimes get() = _slotTimes ?: error("Graph.init не вызван")
    val petPhotos: PetPhotos get() = _petPhotos ?: error("Graph.init не вызван")
    val tokens: TokenStore get() = _tokens ?: error("Graph.init не вызван")
    val api: Api get() = _api ?: error("Graph.init не вызван")
    val auth: AppAuth get() = _auth ?: error("Graph.init не вызван")
    val sync: SyncEngine get() = _sync ?: error("Graph.init не вызван")
    val syncState: SyncState get() = _syncState ?: error("Graph.init не вызван")
    val syncTrigger: SyncTrigger get() = _syncTrigger ?: error("Graph.init не вызван")
    val inbox: Inbox get() = _inbox ?: error("Graph.init не вызван")
    val updates: Updates get() = _updates ?: error("Graph.init не вызван")
    val feedback: FeedbackClient get() = _feedback ?: error("Graph.init не вызван")

    /**
     * [engine] — если задан, [Api] работает через этот движок Ktor;
     * null — движок по умолчанию.
     */
    fun init(
        context: Context,
        database: AppDatabase = AppDatabase.build(context.applicationContext),
        engine: HttpClientEngine? = null,
    ) {
        // Assigned first because most of the constructors below take `appContext`.
        appContext = context.applicationContext
        _repository = PetRepository(database, appContext)
        _prefs = AppPrefs(appContext)
        _activitySessions = ActivitySessionStore(appContext)
        _alertDismissals = AlertDismissals(appContext)
        // `_prefs!!` relies on the prefs line above having run already, so moving this line above
        // it would throw `NullPointerException`.
        _slotTimes = SlotTimes(database.slotTimeDao(), _prefs!!)
        _petPhotos = PetPhotos(database.petDao(), appContext)
        _tokens = TokenStore(appContext)
        // With an engine, `Api` gets it as a second argument; with null, the one-argument
        // constructor is used. `Api` and `AppAuth` share the same `TokenStore` instance.
        _api = engine?.let { Api(_tokens!!, it) } ?: Api(_tokens!!)
        _auth = AppAuth(_api!!, _tokens!!)
        _syncState = SyncState(appContext)
        // `SyncEngine` and its `PhotoSync` share the same database and `Api`, and `_syncState`
        // must already be built here.
        _sync = SyncEngine(database, _api!!, _syncState!!, PhotoSync(database, _api!!, appContext), _repository!!)
        // Passes a bound reference to `online` on a new `Connectivity`, which the graph does not
        // keep anywhere else.
        _syncTrigger = SyncTrigger(_sync!!, Connectivity(appContext)::online)
        _inbox = Inbox(_api!!)
        // Hands `Updates` the build's version code along with the shared `Api` and prefs.
        _updates = Updates(_api!!, _prefs!!, BuildConfig.VERSION_CODE)
        _feedback = FeedbackClient(_api!!)
        // Любое изменение локальных таблиц подталкивает синхронизацию.
        database.invalidationTracker.addObserver(
            object : InvalidationTracker.Observer("pets", "records", "treatments", "medications", "med_intakes", "dashboards", "slot_times") {
                // The safe call makes a notification do nothing while `_syncTrigger` is null.
                // Every listed table name must exist in the database, or Room's `addObserver`
                // throws.
                override fun onInvalidated(tables: Set<String>) { _syncTrigger?.nudge() }
            }
        )
        // При выходе из аккаунта сбрасываем состояние синка и забываем общих
        // питомцев, чтобы вход под другим аккаунтом не унаследовал прежние данные.
        _auth!!.onSignedOut = {
            _syncState!!.clear()
            CoroutineScope(Dispatchers.IO)
                .launch { _repository!!.forgetAllSharedPets() }
        }
    }
}
