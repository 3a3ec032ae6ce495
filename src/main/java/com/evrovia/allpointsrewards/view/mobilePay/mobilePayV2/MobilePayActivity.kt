/*
 * Runs the mobile pay and receipts flows inside one activity that shows each step as a fragment
 * chosen by the intent action. Each step is reached by starting this activity again with a new
 * action and extras; onCreate or onNewIntent passes the intent to handleIntent, which adds or
 * replaces the fragment. pay() and receipts() are suspend functions started from onPay and
 * onViewReceipts through rxSingle; each step awaits a Single. Choices made on the store picker and
 * login screens come back through listener callbacks into PublishSubjects that the suspended flow
 * is waiting on. Any failure ends in handleError, and the shared CompositeDisposable is cleared on
 * back navigation and on destroy, which cancels a flow that is still running.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.api.UnitConverter
import com.evrovia.allpointsrewards.core.config.SupportedPosConfig
import com.evrovia.allpointsrewards.core.config.featureLogo
import com.evrovia.allpointsrewards.core.config.learnMoreLink
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.config.getSupportedPosConfig
import com.evrovia.allpointsrewards.core.config.ziplineMerchantId
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.askLocationMaybe
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.session.LoggedInEmail
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.ActivateStorePump
import com.evrovia.allpointsrewards.model.ActivateStorePumpResponse
import com.evrovia.allpointsrewards.model.Api2ZiplineService
import com.evrovia.allpointsrewards.model.AuthToken
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.FindStores
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Pos
import com.evrovia.allpointsrewards.model.Pos.COMMANDER
import com.evrovia.allpointsrewards.model.Pos.MRD
import com.evrovia.allpointsrewards.model.Pos.RLM
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.TransactionResult
import com.evrovia.allpointsrewards.model.TransactionResults
import com.evrovia.allpointsrewards.model.TransactionResultsResponse
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.getZiplineInstances
import com.evrovia.allpointsrewards.model.getZiplineStore
import com.evrovia.allpointsrewards.model.posName
import com.evrovia.allpointsrewards.model.saveZiplineInstance
import com.evrovia.allpointsrewards.rx.cache as cached
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.zip as singleZip
import com.evrovia.allpointsrewards.rx.zipTriple as singleZipTriple
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.showMessageDialog
import com.evrovia.allpointsrewards.view.isLollipopOrLater
import com.evrovia.allpointsrewards.view.launcher.ActivityHost
import com.evrovia.allpointsrewards.view.launcher.LoginState
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.handleActivityResult
import com.evrovia.allpointsrewards.view.launcher.requestLogin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.loadTintedDrawable
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptItem
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CardPageController
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.rewardsAccount.AddRewardCardActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.CardStatus
import com.evrovia.allpointsrewards.view.rewardsAccount.CardStatus.ACTIVE
import com.evrovia.allpointsrewards.view.rewardsAccount.CardStatus.FAILED
import com.evrovia.allpointsrewards.view.rewardsAccount.CardStatus.NONE
import com.evrovia.allpointsrewards.view.rewardsAccount.CardStatus.PENDING
import com.evrovia.allpointsrewards.view.rewardsAccount.ModifyRewardCardActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.getCards
import com.evrovia.allpointsrewards.view.rewardsAccount.startAddRewardCard
import com.evrovia.allpointsrewards.view.rewardsAccount.startModifyRewardCard
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_mobile_pay_2.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.rxSingle

/**
 * Hosts every mobile pay screen. It also implements the listener interfaces its fragments call
 * back into: welcome (pay, receipts, terms), login submit, store pick, message and card paging.
 */
class MobilePayActivity : BaseActivity(), ActivityDisposablesProvider, HasConnectivity, ActivityHost, MenuHost, CardPageController, LoginListener, MessageListener, PickStoreListener, WelcomeListener {

    override lateinit var toolbarMixin: ToolbarMixin
    /**
     * Location mixin read by askLocationMaybe and the permission and settings result handlers; it
     * is created in onCreate before any flow can ask for location.
     */
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost
    override val loginState = LoginState(this)
    /**
     * Callback run by the message screen's button. messageIntent overwrites it each time a message
     * is shown, and it falls back to an empty block when the message has no action.
     */
    override var action: () -> Unit = {}

    private lateinit var disposables: CompositeDisposable
    /**
     * One-shot flag. keepBackStack sets it, and the next handleIntent adds that transaction to the
     * back stack and resets it. onBackPressed also resets it, so a stale request cannot leak into
     * a later screen.
     */
    private var shouldAddToBackStack = false
    /**
     * Created anew for each Zipline login in showZiplineLogin. onLoginSubmit reads this lateinit
     * field, so a submit that arrives before any login flow has started throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginSubject: PublishSubject<Triple<String, String, Boolean>>
    /**
     * Created anew for each store selection in showStoreSelection; onStorePicked pushes into it.
     * Like loginSubject, it must be assigned before the picker can call back.
     */
    private lateinit var pickStoreSubject: PublishSubject<Triple<Store, PayTransactionType, Int?>>

    private val api2ZiplineService: Api2ZiplineService by lazy { Api2ZiplineServiceProvider() }
    internal val ziplineService: ZiplineService by lazy { ZiplineServiceProvider() }
    /**
     * Used only by startPump for the pump activation call; every other Zipline request goes
     * through ziplineService.
     */
    private val ziplineServiceLongTimeout: ZiplineService by lazy { FallbackZiplineServiceProvider() }

    /**
     * Stored by setOnPageSelectedListener and invoked with whatever showPumpPicker hands back from
     * setCurrentPage.
     */
    private var onPageSelectedListener: (Int?) -> Unit = {}

    override fun setOnPageSelectedListener(block: (Int?) -> Unit) {
        onPageSelectedListener = block
    }

    override fun setCurrentPage(page: Int?) {
        // A null page is passed to showPumpPicker as 0. The picker's result is forwarded through
        // the listener stored at call time, so it is read when the callback fires, not when the
        // picker opens.
        showPumpPicker(64, page ?: 0) { onPageSelectedListener(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mobile_pay_2)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        toolbarMixin = ToolbarMixin(this)
        setupToolbar(this)

        // featureLogo is blank-checked first, so an empty config value is passed to Picasso as
        // null instead of an empty path.
        Picasso.get().load(featureLogo.nullIfBlank()).into(logo)

        root_layout.enableTransitions()

        toolbar.navigationIcon = R.drawable.ic_arrow_back.loadTintedDrawable(R.color.white)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Must exist before any intent is handled, because the welcome fragment's callbacks add
        // their flow subscriptions to this container.
        disposables = CompositeDisposable()

        // On Lollipop and later the coordinator is padded by the top system inset, so content
        // stays below the status bar when the layout draws behind it.
        if (isLollipopOrLater()) {
            ViewCompat.setOnApplyWindowInsetsListener(root_layout) { _, insets ->
                coordinator_layout.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                insets
            }
        }

        // After a restore, the fragment for the current intent replaces whatever the system
        // recreated, and the saved back stack is popped. Without this, stale screens from the old
        // flow would sit under the new one.
        if (savedInstanceState != null) {
            intent?.let { handleIntent(it, FragmentTransitionMode.REPLACE) }
            clearFragmentStack()
        } else {
            intent?.let { handleIntent(it, FragmentTransitionMode.ADD) }
        }
    }

    fun getToolbarView(): Toolbar = toolbar

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleIntent(it, FragmentTransitionMode.REPLACE) }
    }

    /**
     * Maps the intent action to a fragment and passes the extras straight to its factory. ADD is
     * used on first creation when the container is empty; REPLACE fades between steps. The action
     * string doubles as the fragment tag, which is how showLoader finds the loader later.
     */
    private fun handleIntent(intent: Intent, mode: FragmentTransitionMode) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        val fragment = when (MobilePayAction.fromAction(intent.action)) {
            MobilePayAction.WELCOME_SCREEN_ACTION -> WelcomeFragment.newInstance()
            MobilePayAction.LOADER_ACTION -> LoaderFragment.newInstance(intent.extras)
            MobilePayAction.MESSAGE_ACTION -> MessageFragment.newInstance(intent.extras)
            MobilePayAction.PICK_STORE_ACTION -> StorePickerFragment.newInstance(intent.extras)
            MobilePayAction.LOGIN_ACTION -> LoginFragment.newInstance(intent.extras)
            MobilePayAction.TRANSACTION_ACTION -> MobilePayTransactionFragment.newInstance(intent.extras)
        }

        // add and replace return the same FragmentTransaction they are called on, so committing
        // fragmentTransaction below commits these changes as well.
        val transaction: FragmentTransaction = when (mode) {
            FragmentTransitionMode.ADD -> fragmentTransaction.add(R.id.fragment_container, fragment, intent.action)
            FragmentTransitionMode.REPLACE -> fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                    .replace(R.id.fragment_container, fragment, intent.action)
        }

        // Only a transaction that was asked to go on the back stack uses a plain commit. Every
        // other step uses commitAllowingStateLoss, because flows can push a new screen from a
        // background callback after state has been saved.
        if (shouldAddToBackStack) {
            transaction.addToBackStack(null)
            shouldAddToBackStack = false
            fragmentTransaction.commit()
        } else {
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Results are first passed to the shared launcher and location-settings handlers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data)
        handleSettingsResult(requestCode, resultCode, data)

        // Handle activity results that close an activity and should simply return to the prior screen
        val shouldCloseActivity = requestCode == ReceiptsActivity.getRequestCode() ||
                requestCode == ModifyRewardCardActivity.requestCode ||
                requestCode == AddRewardCardActivity.requestCode
        if (shouldCloseActivity && resultCode == Activity.RESULT_OK) onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * With no back stack, this falls through to the default behaviour, which closes the activity.
     * Otherwise the running flow is cancelled by clearing disposables, the top fragment is
     * removed, and the back stack is popped. This stops a suspended pay() from pushing a later
     * screen after the user has backed out.
     */
    override fun onBackPressed() {
        shouldAddToBackStack = false

        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
        } else {
            disposables.clear()
            supportFragmentManager.beginTransaction()
                    .remove(supportFragmentManager.fragments.last())
                    .commitAllowingStateLoss()
            supportFragmentManager.popBackStack()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes any flow still waiting on a network call or a user choice, so it cannot start
        // screens on a destroyed activity.
        disposables.clear()
    }

    /**
     * Builds the intents for every step. Each one targets this activity and differs only in its
     * action string and extras.
     */
    companion object MobilePayTypes {
        enum class FragmentTransitionMode {
            ADD, REPLACE
        }

        fun start(context: Context) {
            context.startActivity(welcomeIntent(context))
        }

        /**
         * The screen picks its MobilePayAction, whose string becomes the intent action that
         * handleIntent maps back. Extras are copied only when a bundle is given.
         */
        private fun intentFor(context: Context, screen: MobilePayScreen, bundle: Bundle? = null) = Intent(context, MobilePayActivity::class.java).apply {
            action = when (screen) {
                MobilePayScreen.WELCOME -> MobilePayAction.WELCOME_SCREEN_ACTION
                MobilePayScreen.LOADER -> MobilePayAction.LOADER_ACTION
                MobilePayScreen.MESSAGE -> MobilePayAction.MESSAGE_ACTION
                MobilePayScreen.PICK_STORE -> MobilePayAction.PICK_STORE_ACTION
                MobilePayScreen.LOGIN -> MobilePayAction.LOGIN_ACTION
                MobilePayScreen.TRANSACTION -> MobilePayAction.TRANSACTION_ACTION
            }.action
            bundle?.let { putExtras(bundle) }
        }

        enum class MobilePayScreen {
            WELCOME, LOADER, MESSAGE, PICK_STORE, LOGIN, TRANSACTION
        }

        enum class MobilePayAction(val action: String) {
            WELCOME_SCREEN_ACTION("com.evrovia.giant.view.mobilePay.mobilePayV2.action.WELCOME_SCREEN"),
            LOADER_ACTION("com.evrovia.giant.view.mobilePay.mobilePayV2.action.LOADER"),
            MESSAGE_ACTION("com.evrovia.giant.view.mobilePay.mobilePayV2.action.MESSAGE"),
            PICK_STORE_ACTION("com.evrovia.giant.view.mobilePay.mobilePayV2.action.PICK_STORE"),
            LOGIN_ACTION("com.evrovia.giant.view.mobilePay.mobilePayV2.action.LOGIN"),
            TRANSACTION_ACTION("com.evrovia.giant.view.mobilePay.mobilePayV2.action.TRANSACTION");

            companion object {
                /**
                 * Matching ignores case. A null or unknown action throws, so every intent that
                 * reaches handleIntent must carry one of these strings.
                 */
                fun fromAction(action: String?) = values().find { it.action.equals(action, true) }
                        ?: throw NullPointerException("Intent Action Could Not Be Found")
            }
        }

        fun welcomeIntent(context: Context) = intentFor(context, MobilePayScreen.WELCOME)

        fun buildIntent(context: Context) = welcomeIntent(context)

        private fun startLoader(context: Context, text: String? = null, delayMs: Long = 0L) = context.startActivity(loaderIntent(context, text, delayMs))

        /**
         * The loader fragment receives its text and a delay in milliseconds. A null text with
         * delay 0 is what pay() and receipts() use when they start.
         */
        private fun loaderIntent(context: Context, text: String?, delayMs: Long) = intentFor(context, MobilePayScreen.LOADER, Bundle().apply {
            putString("loaderText", text)
            putLong("loaderTextDelayInMs", delayMs)
        })

        /**
         * Updates the loader fragment already on screen, found by its action tag. It returns null
         * and does nothing if the top-level loader is not present.
         */
        private fun showLoader(activity: AppCompatActivity, text: String?, delayMs: Long): Unit? {
            val loaderFragment = activity.supportFragmentManager?.findFragmentByTag(MobilePayAction.LOADER_ACTION.action)
            return (loaderFragment as? LoaderFragment)?.showLoaderText(text, delayMs)
        }

        private fun startMessage(activity: MobilePayActivity, message: String?, action: MessageAction?) {
            activity.startActivity(messageIntent(activity, message, action))
        }

        /**
         * While building the bundle, this also stores the action's callback on the activity, so
         * the message button runs the right block. Any callback from an earlier message is
         * replaced.
         */
        private fun messageIntent(activity: MobilePayActivity, message: String?, action: MessageAction?) = intentFor(activity, MobilePayScreen.MESSAGE, Bundle().apply {
            putString("message", message)
            if (action != null) {
                putString("buttonText", action.title)
                activity.action = action.callback ?: {}
            } else {
                activity.action = {}
            }
        })

        private fun startLogin(context: Context, email: String, error: String?) {
            context.startActivity(loginIntent(context, email, error))
        }

        private fun loginIntent(context: Context, email: String, error: String?) = intentFor(context, MobilePayScreen.LOGIN, Bundle().apply {
            putString("email", email)
            putString("error", error)
        })

        private fun startPickStore(context: Context, stores: List<Store>, ziplineKey: String) {
            context.startActivity(pickStoreIntent(context, stores, ziplineKey))
        }

        /**
         * Stores are passed as a Parcelable array under "stores", together with the key the picker
         * needs for its own Zipline calls.
         */
        private fun pickStoreIntent(context: Context, stores: List<Store>, ziplineKey: String) = intentFor(context, MobilePayScreen.PICK_STORE, Bundle().apply {
            putParcelableArray("stores", stores.toTypedArray())
            putString("ziplineKey", ziplineKey)
        })

        private fun startTransaction(context: Context, transaction: MobilePayData, ziplineKey: String) {
            context.startActivity(transactionIntent(context, transaction, ziplineKey))
        }

        private fun transactionIntent(context: Context, transaction: MobilePayData, ziplineKey: String) = intentFor(context, MobilePayScreen.TRANSACTION, Bundle().apply {
            putParcelable("transaction", transaction)
            putString("ziplineKey", ziplineKey)
        })
    }

    /**
     * Steps run strictly in order. Login is checked before cards, location and the Zipline key are
     * loaded in parallel. A store is then picked from those that support a pay type, a Zipline
     * login runs only for COMMANDER and RLM, and the transaction data is built. Any step that
     * throws skips the rest and goes to handleError.
     */
    private suspend fun pay() {
        startLoader(this)

        checkUserLogin()

        val (cardData, location, ziplineKey) = get(loadCards(), loadLocationOptional(), loadBasicAuth())
        val (card, mobileId) = getZiplineCardAndId(cardData)
        val verifiedLocation = verifyLocation(location)
        val (stores, posConfig) = getStoresAndPosConfig(verifiedLocation, ziplineKey)
        val (store, payType, pinCode) = showStoreSelection(stores, ziplineKey)
        val pos = getStorePos(store, payType, posConfig)
        // MRD stores never need a Zipline session, so they carry none into buildTransaction.
        val zipline: Option<AuthTokenResponse> = when (pos) {
            COMMANDER, RLM -> showZiplineLogin(pos, store, payType, ziplineKey)
            MRD -> Option.none()
        }
        val mobilePayData = buildTransaction(card, mobileId, verifiedLocation, store, pos, payType, pinCode, zipline)

        // Transactions that carry a pump position need the pump activated first
        if (mobilePayData is PinMobilePayParams) activatePump(mobilePayData, ziplineKey)

        // Only after any pump activation has succeeded is the transaction screen shown. It
        // receives the same data built above, not the activation response.
        startTransaction(this, mobilePayData, ziplineKey)
    }

    /**
     * Needs a logged-in user and the Zipline key. Stored Zipline instances are posted to fetch
     * results, which are turned into receipt items and shown in ReceiptsActivity.
     */
    private suspend fun receipts() {
        startLoader(this)

        checkUserLogin()

        val ziplineKey = get(loadBasicAuth())
        val transactionResults = getTransactions(ziplineKey)
        val receipts = toReceipts(transactionResults)

        showReceipts(this, receipts)
    }

    /**
     * Suspends the coroutine until the Single emits. An error from the Single is thrown here,
     * which is how every failing step ends the whole flow.
     */
    private suspend fun <A> get(first: Single<A>) = first.await()

    /**
     * Subscribes to all three sources together and resumes with a Triple once each has emitted;
     * the first error fails the group.
     */
    private suspend fun <A, B, C> get(first: Single<A>, second: Single<B>, third: Single<C>) = singleZipTriple(first, second, third).await()

    private fun loadCards() = getCards(this, R.string.font_name_source_montserrat)

    private fun loadLocationOptional() = getLocation()

    private fun loadBasicAuth() = basicAuthSingle()

    private fun basicAuthSingle() = basicAuthHeader()

    /**
     * Waits for the login request, maps its result through ResultToUnitMapper and discards the
     * value. The flow only cares whether this succeeds or errors.
     */
    private fun isLoggedIn(): Single<Unit> = requestLogin().flatMap(ResultToUnitMapper)
            .flatMap { Single.just(Unit) }

    private suspend fun checkUserLogin() {
        get(isLoggedIn())
    }

    /**
     * Fetches Zipline tokens with the app's current auth header, retrying on connectivity errors.
     * It maps the reply through BasicAuthMapper into the string passed around as ziplineKey, and
     * applies the imported cache operator before handing it out.
     */
    fun basicAuthHeader() = api2ZiplineService.getZiplineTokens(currentAuthHeader())
            .compose(applyConnectivityRetry(R.string.font_name_source_montserrat))
            .observeOn(Schedulers.io())
            .map(BasicAuthMapper)
            .cached()

    /**
     * Emits an Option, so a missing fix is not an error here. verifyLocation and startPump decide
     * what an empty Option means.
     */
    private fun getLocation(): Single<Option<Location>> = askLocationMaybe(this, 60f, 10L)
            .toSingle()
            .observeOn(Schedulers.io())

    private suspend fun getZiplineCardAndId(cardData: List<CardData>) = get(findZiplineCardAndMobileId(cardData))

    /**
     * Locates both required cards first, then lets the status of the payment card decide whether
     * the flow continues. Both cards are carried forward as a pair.
     */
    private fun findZiplineCardAndMobileId(cardData: List<CardData>) = findActiveZiplineCardAndMobileId(cardData)
            .flatMap { (card, mobileId) ->
                checkCardStatus(card).map { it to mobileId }
            }

    /**
     * Card types are matched ignoring case, and the first match of each kind wins. If zipNullable
     * yields null, the flow fails with a plain exception, which handleError routes to the generic
     * error dialog.
     */
    private fun findActiveZiplineCardAndMobileId(cards: List<CardData>): Single<Pair<CardData, CardData>> {
        val ziplineCard = cards.find { it.cardType.equals("zipline_payment_card", true) }
        val mobileCard = cards.find { it.cardType.equals("mobile_id", true) }

        return zipNullable(ziplineCard, mobileCard) { zipline, mobile -> Single.just(zipline to mobile) }
                ?: Single.error(Exception("Cards Not Found"))
    }

    /**
     * Only ACTIVE lets the flow go on. PENDING and FAILED raise a message whose Details button
     * opens the card editor; NONE raises one whose Add button opens card creation. Any other
     * status becomes a plain exception.
     */
    private fun checkCardStatus(card: CardData): Single<CardData> {
        return when (CardStatus.fromName(card.status?.type)) {
            ACTIVE -> Single.just(card)

            PENDING -> Single.error(MobilePayException(
                    getString(R.string.payment_card_pending),
                    MessageAction(getString(R.string.details)) { startModifyRewardCard(this, card) }
            ))

            FAILED -> Single.error(MobilePayException(
                    getString(R.string.payment_card_failed),
                    MessageAction(getString(R.string.details)) { startModifyRewardCard(this, card) }
            ))

            NONE -> Single.error(MobilePayException(
                    getString(R.string.add_payment_card),
                    MessageAction(getString(R.string.add)) { startAddRewardCard(this, card) }
            ))

            else -> Single.error(Exception(getString(R.string.card_status_not_found)))
        }
    }

    private suspend fun verifyLocation(location: Option<Location>) = get(isLocationValid(location))

    /**
     * An empty Option becomes a message whose Try again button calls onPay, restarting the whole
     * flow from the login check.
     */
    private fun isLocationValid(location: Option<Location>): Single<Location> {
        val validLocation = location.getOrNull()
        return when (validLocation) {
            null -> Single.error(MobilePayException(
                    getString(R.string.unable_to_get_location),
                    MessageAction(getString(R.string.try_again), ::onPay)
            ))

            else -> Single.just(validLocation)
        }
    }

    /**
     * Stores and the POS config load together. Each store is kept only if getPayTypes finds at
     * least one type, and it is copied with that list. For example, a store with a null posName
     * yields an empty list and is dropped.
     */
    private suspend fun getStoresAndPosConfig(location: Location, ziplineKey: String) = get(singleZip(findStores(location, ziplineKey), getSupportedPosConfig()) { stores: List<Store>, config: SupportedPosConfig ->
        stores.asSequence()
                .filter { getPayTypes(it, config).isNotEmpty() }
                .map { it.copy(payTypes = getPayTypes(it, config)) }
                .toList() to config
    })

    /**
     * The search radius is storeRadius plus the location accuracy converted by
     * UnitConverter.metersToMiles, so a less precise fix searches wider. The result is passed
     * through StoresSaveMapper and then StoreListMapper.
     */
    private fun findStores(location: Location, ziplineKey: String): Single<List<Store>> = ziplineService.findStores(ziplineKey, FindStores(ziplineMerchantId, storeRadius + UnitConverter.metersToMiles(location.accuracy.toDouble()), location.latitude, location.longitude))
            .compose(applyConnectivityRetry(R.string.font_name_source_montserrat))
            .observeOn(Schedulers.io())
            .flatMap(StoresSaveMapper)
            .flatMap(StoreListMapper)

    /**
     * The subject is stored in the field before the picker starts, so onStorePicked always has a
     * target. The flow then suspends until one choice arrives.
     */
    private suspend fun showStoreSelection(stores: List<Store>, ziplineKey: String) = PublishSubject.create<Triple<Store, PayTransactionType, Int?>>().let {
        pickStoreSubject = it
        get(chooseZiplineStore(it, stores, ziplineKey))
    }

    /**
     * With stores available, the picker screen is launched and the first value pushed into the
     * subject completes the Single. With none, a message is shown whose Okay button goes back.
     */
    private fun chooseZiplineStore(subject: PublishSubject<Triple<Store, PayTransactionType, Int?>>, stores: List<Store>, ziplineKey: String) = if (stores.isNotEmpty()) {
        startPickStore(this, stores, ziplineKey)
        subject.take(1)
                .singleOrError()
                .observeOn(Schedulers.io())
    } else {
        Single.error(MobilePayException(
                getString(R.string.no_stores_near_you),
                MessageAction(getString(R.string.okay), ::onBackPressed)
        ))
    }

    /**
     * Each POS reads its own config slot: COMMANDER primary, RLM secondary, MRD tertiary. In that
     * slot, enabled adds PUMP and available adds STORE. For example, primary with enabled true and
     * available false gives [PUMP] for a COMMANDER store. A missing slot or posName gives an empty
     * list.
     */
    private fun getPayTypes(store: Store, posConfig: SupportedPosConfig): List<PayTransactionType> {
        val payTypes = mutableListOf<PayTransactionType>()
        store.posName?.let {
            val posFeature = when (it) {
                COMMANDER -> posConfig.primary
                RLM -> posConfig.secondary
                MRD -> posConfig.tertiary
            }

            posFeature?.let {
                if (it.enabled) payTypes += PayTransactionType.PUMP
                if (it.available) payTypes += PayTransactionType.STORE
            }
        }
        return payTypes
    }

    /**
     * Rechecks the chosen pay type against the store's allowed types. The store's own POS is
     * returned only when the type is allowed; otherwise a bare Exception fails the flow into the
     * generic error path.
     */
    private fun getPos(store: Store, payTransactionType: PayTransactionType, posConfig: SupportedPosConfig): Single<Pos> {
        val currentStorePos = store.posName
        return if (currentStorePos != null) {
            getPayTypes(store, posConfig).let { payTypes ->
                if (payTypes.isNotEmpty() && payTypes.contains(payTransactionType)) Single.just(currentStorePos)
                else Single.error(Exception())
            }
        } else Single.error(Exception())
    }

    private suspend fun getStorePos(store: Store, payType: PayTransactionType, posConfig: SupportedPosConfig) = get(getPos(store, payType, posConfig))

    private suspend fun showZiplineLogin(pos: Pos, store: Store, payType: PayTransactionType, ziplineKey: String): Option<AuthTokenResponse> = PublishSubject.create<Triple<String, String, Boolean>>().let {
        loginSubject = it
        // The remember flag sent with the token request is true only for an RLM store paid inside
        // the store; every other case sends false.
        Option.some(get(loginWithAccount(it, store, pos == RLM && payType == PayTransactionType.STORE, ziplineKey)))
    }

    /**
     * The login screen is filled with the saved email. Each time, the flow waits for one
     * submission from the shared subject and requests a token. A Left result reopens the login
     * screen with its message as the error, repeating until a Right session arrives or an error
     * ends the flow.
     */
    private fun loginWithAccount(subject: PublishSubject<Triple<String, String, Boolean>>, store: Store, remember: Boolean, ziplineKey: String): Single<AuthTokenResponse> {
        fun showLogin(error: String?): Single<AuthTokenResponse> {
            return LoggedInEmail.load()
                    ?.email
                    ?.let { email ->
                        startLogin(this, email, error)
                        // take(1) ends this wait after one submit. Because each retry calls
                        // showLogin again, the retry subscribes anew to the same subject.
                        subject.take(1)
                                .singleOrError()
                                .observeOn(Schedulers.io())
                                .flatMap { (loginEmail, pin) ->
                                    fetchAuthToken(loginEmail, pin, store.merchantID, remember, ziplineKey)
                                            .doOnSubscribe { startLoader(this) }
                                }
                                .flatMap {
                                    when (it) {
                                        is Either.Left -> showLogin(it.value)
                                        is Either.Right -> Single.just(it.value)
                                    }
                                }
                    }
                    ?: Single.error(Exception("Email Does Not Exist"))
        }

        return showLogin(null)
    }

    /**
     * The reply's error ID picks the outcome. 0 saves the session ID and token, then returns
     * Right. 101 returns Left with the server message, so the login screen reopens. 103 shows that
     * message with an Okay button that goes back. Any other ID fails with PaymentException.
     */
    private fun fetchAuthToken(email: String, pin: String, merchantId: String, remember: Boolean, ziplineKey: String): Single<Either<String, AuthTokenResponse>> {
        return ziplineService.getAuthToken(ziplineKey, AuthToken(email, pin, merchantId, remember))
                .compose(applyConnectivityRetry(R.string.font_name_source_montserrat))
                .observeOn(Schedulers.io())
                .flatMap<Either<String, AuthTokenResponse>> {
                    when (it.error.ID) {
                        0 -> saveZiplineInstance(it.sessionID, it.token).toSingleDefault(Either.right(it))
                        101 -> Single.just(Either.left(it.error.message))
                        103 -> Single.error(MobilePayException(
                                it.error.message,
                                MessageAction(getString(R.string.okay), ::onBackPressed)
                        ))
                        else -> Single.error(PaymentException(it.error.message))
                    }
                }
    }

    private suspend fun buildTransaction(card: CardData, mobileId: CardData, location: Location, store: Store, pos: Pos, payType: PayTransactionType, pinCode: Int?, ziplineAuth: Option<AuthTokenResponse>) =
            get(getTransaction(card, mobileId, location, store, pos, payType, pinCode, ziplineAuth))

    /**
     * Picks the request type from POS and pay type. COMMANDER and RLM need a Zipline session,
     * passed as a (sessionID, token) pair. COMMANDER pump also needs the pump position, and RLM
     * in-store also needs the pseudo card number. MRD in-store needs no session, and MRD pump is
     * rejected.
     */
    private fun getTransaction(card: CardData, mobileId: CardData, location: Location, store: Store, pos: Pos, payType: PayTransactionType, pinCode: Int?, ziplineAuth: Option<AuthTokenResponse>): Single<MobilePayData> {
        val errorSingle = { message: String -> Single.error<MobilePayData>(Exception(message)) }
        val zipline = ziplineAuth.getOrNull()

        return when (pos) {
            COMMANDER -> {
                if (zipline != null) {
                    val authorization = zipline.sessionID to zipline.token
                    when (payType) {
                        PayTransactionType.PUMP -> {
                            // Only this branch creates PinMobilePayParams, so it is the only case
                            // in which pay() activates a pump.
                            pinCode?.let { Single.just<MobilePayData>(PinMobilePayParams(it, authorization, location, store, card, mobileId)) }
                                ?: errorSingle("Commander Pump Position not present in transaction")
                        }

                        PayTransactionType.STORE -> Single.just<MobilePayData>(MobilePayParams(authorization, location, store, card, mobileId))
                    }
                } else {
                    errorSingle("Zipline Authorization not present in transaction")
                }
            }

            RLM -> {
                if (zipline != null) {
                    val authorization = zipline.sessionID to zipline.token
                    when (payType) {
                        PayTransactionType.PUMP -> Single.just<MobilePayData>(AuthorizedMobilePayRequest(
                                authorization,
                                location,
                                store,
                                card,
                                mobileId
                        ))

                        // A null pseudoCardNumber in the session ends the flow with an error
                        // instead of building a request without it.
                        PayTransactionType.STORE -> zipline.pseudoCardNumber?.let { pcn ->
                            Single.just<MobilePayData>(PseudoCardMobilePayRequest(
                                    authorization,
                                    pcn,
                                    location,
                                    store,
                                    card,
                                    mobileId
                            ))
                        } ?: errorSingle("pseudoCardNumber not present in transaction")
                    }
                } else {
                    errorSingle("Zipline Authorization not present in transaction")
                }
            }

            MRD -> {
                when (payType) {
                    PayTransactionType.PUMP -> errorSingle("MRD PUMP is not currently supported")

                    PayTransactionType.STORE -> Single.just<MobilePayData>(MobilePayRequest(location, store, card, mobileId))
                }
            }
        }
    }

    private suspend fun activatePump(pumpRequest: PinMobilePayParams, ziplineKey: String) = get(startPump(pumpRequest, ziplineKey))

    /**
     * Takes a fresh location fix and checks the store is still in range. It then activates the
     * pump with the session token, store ID, store code and pump position. An empty fix gives a
     * Try again message, and being out of range gives a Refresh location message; both restart the
     * flow via onPay.
     */
    private fun startPump(pumpRequest: PinMobilePayParams, ziplineKey: String): Single<MobilePayData> {
        return getLocation().flatMap<MobilePayData> { optionalLocation ->
            optionalLocation.getOrNull()?.let { location ->
                val distance = FloatArray(1)
                // The straight-line distance in meters from the new fix to the store is written
                // into the one-element array.
                Location.distanceBetween(location.latitude, location.longitude, pumpRequest.store.latitude, pumpRequest.store.longitude, distance)
                // The store range is widened by the accuracy of both the earlier and the current location fix
                if (distance[0].toDouble() <= UnitConverter.milesToMeters(storeRadius.toDouble()) + pumpRequest.location.accuracy.toDouble() + location.accuracy.toDouble()) {
                    ziplineServiceLongTimeout.activateStorePump(ziplineKey, ActivateStorePump(
                            pumpRequest.authorization.second,
                            StorePump(pumpRequest.pinCode, pumpRequest.store.storeID, pumpRequest.store.storeCode),
                            pumpRequest.store.merchantID
                    ))
                            .compose(applyConnectivityRetry<ActivateStorePumpResponse>(R.string.font_name_source_montserrat))
                            .doOnSubscribe {
                                // While activation runs, the loader on screen shows the pump
                                // display message after the configured delay.
                                showLoader(this,
                                        getString(R.string.please_see_pump_display_for_next_steps),
                                        resources.getInteger(R.integer.mobile_pay_blocking_pump_message_delay_ms).toLong()
                                )
                            }
                            .observeOn(Schedulers.io())
                            .flatMap<MobilePayData> {
                                // ID 0 passes the original request on. ID 233 shows the server
                                // message with an Okay button that goes back. Any other ID fails
                                // with PaymentException.
                                when (it.error.ID) {
                                    0 -> Single.just(pumpRequest)
                                    233 -> Single.error(MobilePayException(
                                            it.error.message,
                                            MessageAction(getString(R.string.okay), ::onBackPressed)
                                    ))
                                    else -> Single.error(PaymentException(it.error.message))
                                }
                            }
                } else {
                    Single.error<MobilePayData>(MobilePayException(
                            getString(R.string.store_out_of_range),
                            MessageAction(getString(R.string.refresh_location), ::onPay)
                    ))
                }
            } ?: Single.error(MobilePayException(
                    getString(R.string.unable_to_get_location),
                    MessageAction(getString(R.string.try_again), ::onPay)
            ))
        }
    }

    private suspend fun getTransactions(ziplineKey: String) = get(fetchTransactionResults(ziplineKey)).transactionResults

    /**
     * Reads the stored Zipline instances on the IO scheduler, turns them into a transaction list
     * with TransactionListMapper, and posts that list to get the results.
     */
    private fun fetchTransactionResults(ziplineKey: String) = getZiplineInstances().map(TransactionListMapper)
            .subscribeOn(Schedulers.io())
            .flatMap { transactionList -> postTransactionResults(TransactionResults(transactionList), ziplineKey) }
            .observeOn(Schedulers.io())

    private fun postTransactionResults(transactionResults: TransactionResults, ziplineKey: String): Single<TransactionResultsResponse> {
        return ziplineService.getTransactionResults(ziplineKey, transactionResults)
                .compose(applyConnectivityRetry())
                .flatMap(TransactionResultsMapper)
    }

    private suspend fun toReceipts(transactions: List<TransactionResult>?) = get(toReceiptItems(transactions))

    /**
     * Results are reversed before mapping. A fuel result takes precedence over an in-store result
     * on the same entry, and entries with neither are dropped. A missing store lookup leaves the
     * name and address blank. A null list or no receipts produce the same no-receipts message.
     */
    private fun toReceiptItems(transactions: List<TransactionResult>?): Single<List<ReceiptItem>> {
        return transactions?.reversed()?.let { results ->
            val receipts = results.mapNotNull { transactionResult ->
                transactionResult.fuelTransactionResult?.let { fuelResult ->
                    val ziplineStore = getZiplineStore(fuelResult.storeID)
                    // Line items are built only when the fuel result has sales items. A non-empty
                    // list gets an extra "Total" row with the full amount; otherwise
                    // receiptLineItems stays null.
                    ReceiptItem(
                            placeName = ziplineStore?.name ?: "",
                            placeAddress = ziplineStore?.address ?: "",
                            dateTime = fuelResult.transactionDate,
                            total = fuelResult.amount,
                            currencyType = fuelResult.currencyType,
                            receiptText = """
                                ${getString(R.string.npc_auth_number, fuelResult.npcApprovalCode)}
                                ${getString(R.string.transaction_id, fuelResult.transactionID)}
                                ${getString(R.string.pump_number, fuelResult.pumpID)}
                            """.trimIndent(),
                            receiptLineItems = fuelResult.salesItems
                                    ?.map { ReceiptLineItem(it.description, it.amount, fuelResult.currencyType) }
                                    ?.takeIf { it.isNotEmpty() }
                                    ?.plus(ReceiptLineItem("Total", fuelResult.amount, fuelResult.currencyType))
                    )
                } ?: transactionResult.insideStoreTransactionResult?.let { inStoreResult ->
                    val ziplineStore = getZiplineStore(inStoreResult.storeID)
                    ReceiptItem(
                            placeName = ziplineStore?.name ?: "",
                            placeAddress = ziplineStore?.address ?: "",
                            dateTime = inStoreResult.transactionDate,
                            total = inStoreResult.amount,
                            currencyType = inStoreResult.currencyType,
                            receiptText = """
                                ${getString(R.string.npc_auth_number, inStoreResult.npcApprovalCode)}
                                ${getString(R.string.transaction_id, inStoreResult.transactionID)}
                            """.trimIndent(),
                            receiptLineItems = null
                    )
                }
            }

            when {
                receipts.isEmpty() -> Single.error<List<ReceiptItem>>(MobilePayException(
                        getString(R.string.no_receipts_sentence_case),
                        MessageAction(getString(R.string.okay), ::onBackPressed)
                ))

                else -> Single.just(receipts)
            }
        } ?: Single.error(MobilePayException(
                getString(R.string.no_receipts_sentence_case),
                MessageAction(getString(R.string.okay), ::onBackPressed)
        ))
    }

    private fun showReceipts(activity: Activity, receipts: List<ReceiptItem>) {
        ReceiptsActivity.start(activity, receipts)
    }

    /**
     * Pops one entry per current back stack entry. popBackStack is asynchronous, so the stack
     * empties when the fragment manager next runs its pending operations.
     */
    private fun clearFragmentStack() {
        repeat(times = supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
    }

    private fun showTerms(): Single<Unit> {
        WebViewActivity.startWithUrl(this, learnMoreLink.orEmpty())
        return Single.just(Unit)
    }

    /**
     * A MobilePayException becomes the message screen with its optional action. A
     * PaymentFlowException just goes back. Anything else is logged and passed to the shared error
     * handler, which shows a dialog and goes back once it is dismissed.
     */
    private fun handleError(it: Throwable) {
        when (it) {
            is MobilePayException -> startMessage(this, it.message, it.action)
            is PaymentFlowException -> onBackPressed()
            else -> {
                it.logThrowable()
                Option.some(it).getOrNull()
                        ?.let(
                                buildErrorHandler(
                                        dialog = { message, onFinish -> showMessageDialog(this, message, onFinish, R.string.font_name_source_montserrat) },
                                        onDismiss = { onBackPressed() }
                                )
                        )
                        ?: Option.none<Unit>()
            }
        }
    }

    /**
     * The pay flow runs on the IO dispatcher, and its result and errors are observed on the main
     * thread, so handleError can start screens. Adding the subscription to disposables lets back
     * navigation and onDestroy cancel it mid-flow.
     */
    override fun onPay() {
        val disposable = rxSingle(Dispatchers.IO) { pay() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(noOpCallback(), ::handleError)

        disposables.add(disposable)
    }

    /**
     * Same pattern as onPay, running the receipts flow.
     */
    override fun onViewReceipts() {
        val disposable = rxSingle(Dispatchers.IO) { receipts() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(noOpCallback(), ::handleError)

        disposables.add(disposable)
    }

    override fun keepBackStack() {
        shouldAddToBackStack = true
    }

    /**
     * The Single from showTerms is not subscribed; the web view is started directly inside
     * showTerms.
     */
    override fun onTermsClicked() {
        showTerms()
    }

    override fun onLoginSubmit(email: String, pin: String, remember: Boolean) {
        // Resumes a login flow waiting in loginWithAccount. PublishSubject delivers only to
        // current subscribers, so a submit with no wait in progress is dropped.
        loginSubject.onNext(Triple(email, pin, remember))
    }

    override fun onStorePicked(store: Store, payType: PayTransactionType, pinCode: Int?) {
        // Completes the wait started by chooseZiplineStore with the chosen store, pay type and
        // optional pump position.
        pickStoreSubject.onNext(Triple(store, payType, pinCode))
    }
}
