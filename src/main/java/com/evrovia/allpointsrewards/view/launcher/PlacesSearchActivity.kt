/*
 * Lets the user pick a place, showing the five latest stored picks while the search text is empty
 * and filtered place-autocomplete results otherwise, and returns the pick to the caller as title
 * and reference extras. On each text change, the watcher builds a cached result stream and pushes
 * it into two subjects. One feeds the visible list, with a 300 ms hold for typed text. The other
 * is sampled when the keyboard search action fires. onStart merges row taps with search-action
 * picks, takes the first, stores it as a previous location and finishes; onStop disposes that
 * chain, and the next onStart rebuilds it from the subjects' latest values.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.AutocompleteService
import com.evrovia.allpointsrewards.model.PlaceAutocompleteData
import com.evrovia.allpointsrewards.model.database.AutocompleteLocationItem
import com.evrovia.allpointsrewards.model.database.LocationItem
import com.evrovia.allpointsrewards.model.database.PreviousLocationItem
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as orNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.animateStatusBarColor
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.confirmDialog
import com.evrovia.allpointsrewards.view.detectRoot
import com.evrovia.allpointsrewards.view.activityKey
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.giant.R
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Started for a result through start; the caller gets RESULT_OK with extras after a pick, or
 * RESULT_CANCELED when the edit text's pre-IME key hook fires or the selection chain's error
 * handler runs.
 */
class PlacesSearchActivity : AppCompatActivity(),
    HasConnectivity,
    NavigationHost
{


    override lateinit var toolbarMixin : ToolbarHolder
    private lateinit var cardsService : AutocompleteService
    override lateinit var connectivityMixin : ConnectivityHost
    private lateinit var placeSearchEditText : PlaceSearchEditText
    private lateinit var recyclerView : RecyclerView
    private lateinit var closeIcon : MenuItem
    // Carries streams of result streams; switchOnNext in onCreate follows only the newest one, so
    // each edit replaces the one before it. As a BehaviorSubject it replays the latest search to
    // the chain rebuilt in each onStart.
    private lateinit var searchTextObservable : BehaviorSubject<Observable<Observable<List<LocationItem>>>>
    // Holds the newest result stream without the 300 ms delay, so a search-action press picks from
    // the text typed last even before the list has switched to it.
    private lateinit var locationItemListObservable : BehaviorSubject<Observable<List<LocationItem>>>
    private lateinit var autocompleteTextObservable : Observable<Observable<List<LocationItem>>>
    private lateinit var initialLocationItemListObservable : Observable<List<LocationItem>>
    // Both icons are tinted in onCreate: the history icon marks stored picks and the pin icon
    // marks autocomplete results.
    private var pinIcon : Drawable? = null
    private var historyIcon : Drawable? = null
    // Emits only on the keyboard search action and carries no data; it just triggers sampling of
    // locationItemListObservable.
    private lateinit var searchButtonObservable : PublishSubject<Unit>
    // Assigned anew in every onStart and disposed in onStop, so each start/stop pair owns one
    // selection chain.
    private lateinit var onStartDisposable : Disposable


    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.places_search_activity)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar {
            toolbar.navigationIcon = getTintedDrawable(R.drawable.ic_arrow_back, R.color.black_54)
        }
        // Emptying the field runs SearchTextWatcher, which brings the stored history list back.
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId)
            {
                R.id.action_clearSearch -> placeSearchEditText.setText("")
            }
            true
        }

        connectivityMixin = ConnectivityHost(this)

        cardsService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(AutocompleteService::class.java)

        searchButtonObservable = PublishSubject.create()
        // The history stream seeds both subjects, so the list shows previous picks before any
        // typing.
        initialLocationItemListObservable = getPreviousLocationItems().toObservable()
        searchTextObservable = BehaviorSubject.createDefault(Observable.just(initialLocationItemListObservable))
        autocompleteTextObservable =
                Observable.switchOnNext(searchTextObservable)
        locationItemListObservable = BehaviorSubject.createDefault(initialLocationItemListObservable)
        onStartDisposable = CompositeDisposable()

        pinIcon = getTintedDrawable(R.drawable.ic_pin, R.color.black_54)
        historyIcon = getTintedDrawable(R.drawable.ic_history, R.color.black_54)

        placeSearchEditText = findViewById<PlaceSearchEditText>(R.id.search)!!
        placeSearchEditText.onKeyPreIme = {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        recyclerView = findViewById<RecyclerView>(R.id.list_view)!!

        this.animateStatusBarColor(ContextCompat.getColor(this, R.color.statusbar),
            ContextCompat.getColor(this, R.color.toolbar), 100)
        placeSearchEditText.addTextChangedListener(SearchTextWatcher())

        // Returning false for other actions leaves them to the default editor handling.
        placeSearchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                searchButtonObservable.onNext(Unit)
                true
            }
            else
            {
                false
            }
        }
    }


    // Every finish, including the one after a pick, plays the fade-out animation; up navigation
    // below does the same.
    override fun finish()
    {
        super.finish()
        overridePendingTransition(R.anim.fade_activity_out, 0)
    }


    override fun onSupportNavigateUp() : Boolean
    {
        val upSupported = super.onSupportNavigateUp()
        overridePendingTransition(R.anim.fade_activity_out, 0)
        return upSupported
    }


    override fun onStart()
    {
        super.onStart()

        // Shows the current result list and emits the item of the row the user taps
        val autocompleteObservable = autocompleteTextObservable
            .switchMap(Function { x : Observable<List<LocationItem>> -> x })
            .retry(2L)
            .observeOn(AndroidSchedulers.mainThread())
            .switchMap(Function { locationItems : List<LocationItem> ->
                val rows = locationItems.map { item ->
                    PlacesSearchAdapter(item.icon!!, item.title!!)
                }
                // Each new list replaces the adapter, and the surrounding switchMap drops the
                // previous merge, so taps on rows from an older list no longer reach the chain.
                recyclerView.adapter = RowAdapter(rows)
                // zip pairs each row with the item it was built from, so a tap on the third row
                // emits the third item.
                Observable.merge(rows.zip(locationItems) { placesSearchItem, locationItem ->
                    placesSearchItem.clicks.map(Function { _ : Unit -> locationItem })
                })
            })

        // On the search button, takes the first result or tells the user that there is none
        val selectedItemObservable = locationItemListObservable
            .sample(searchButtonObservable, true)
            .switchMap(Function { x : Observable<List<LocationItem>> -> x })
            .retry(2L)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapMaybe(Function { locationItems : List<LocationItem> ->
                locationItems.firstOrNull()?.let { Maybe.just(it) }
                    ?: confirmDialog("", getString(R.string.no_locations_found), getString(R.string.ok))
                        .flatMap(Function { _ : Unit -> Maybe.empty<LocationItem>() })
            })


        // take(1) accepts only the first pick from either branch, after which the chain completes
        // and doOnComplete finishes. In the search branch, sample emits only if a new result
        // stream arrived since the last press, so a second press with unchanged text yields
        // nothing.
        onStartDisposable = Observable.merge<LocationItem>(autocompleteObservable, selectedItemObservable)
            .take(1L)
            .flatMapCompletable(Function { locationItem : LocationItem ->
                val locationId = locationItem.id
                val locationReference = locationItem.reference!!
                val locationTitle = locationItem.title!!

                // The caller reads these two extras, set before the insert so they stand even if
                // storing fails.
                setResult(RESULT_OK, Intent()
                    .putExtra("title", locationTitle)
                    .putExtra("reference", locationReference))

                // epoch is the current wall-clock time in milliseconds.
                val previousLocationItem = PreviousLocationItem(locationId, locationReference,
                    title = locationTitle, epoch = System.currentTimeMillis())

                // The insert runs on the io scheduler, and onErrorComplete drops any failure, so a
                // database error still lets the chain complete and the screen finish.
                Completable.fromAction(Action {
                    AllPointRewardsApplication.instance.volatileDatabase.previousLocationItemDao()
                        .insertLocationItem(previousLocationItem)
                })
                    .subscribeOn(Schedulers.io()).onErrorComplete()
            })
            .doOnComplete(Action {
                finish()
            }).subscribe(Action {}, Consumer { error : Throwable ->
                val errorOption = Option.of(error)
                // Unlike the watcher's handler, this one is given a block that cancels the result
                // and closes the screen.
                val errorHandler = buildErrorHandler {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                errorOption.orNull()?.let(errorHandler) ?: Option.empty()
            })
    }


    override fun onStop()
    {
        super.onStop()
        // The subjects keep their latest values and each watcher stream is cached, so the next
        // onStart shows the same results without repeating a finished request.
        onStartDisposable.dispose()
    }


    override fun onResume()
    {
        super.onResume()
        placeSearchEditText.postDelayed({
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(placeSearchEditText, 0)
        }, 200)
    }


    override fun onCreateOptionsMenu(menu : Menu) : Boolean
    {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.place_search_menu, menu)
        // Kept so the watcher can show the clear action only while the field holds text.
        closeIcon = menu.findItem(R.id.action_clearSearch)
        return true
    }


    companion object
    {


        // Returns the request code taken from the caller's activityKey so the caller can match it
        // in onActivityResult.
        fun start(activity : Activity) : Int
        {
            val requestCode = activity.activityKey
            activity.startActivityForResult(Intent(activity, PlacesSearchActivity::class.java),
                requestCode)
            activity.overridePendingTransition(R.anim.fade_activity_in, 0)
            return requestCode
        }


    }

    // Reads the five latest stored picks on the io scheduler and sets the history icon on each
    // entry in place, so history rows differ from autocomplete rows, which get the pin icon.
    private fun getPreviousLocationItems() : Single<List<LocationItem>>
    {
        return AllPointRewardsApplication.instance.volatileDatabase.previousLocationItemDao()
            .getLatestItems(5)
            .map(Function { previousLocationItemList : List<PreviousLocationItem> ->
                previousLocationItemList.map { locationItem ->
                    locationItem.icon = historyIcon
                    locationItem as LocationItem
                }
            })
            .subscribeOn(Schedulers.io())
    }


    // The request goes through applyConnectivityRetry, and the API key comes from string
    // resources.
    private fun fetchAutocomplete(searchText : String) : Single<PlaceAutocompleteData>
    {
        return cardsService.getAutocomplete(searchText, key = getString(R.string.gcp_api_key))
                .compose(applyConnectivityRetry())
    }


    // An inner class, so it can reach the activity's subjects, icons, service and closeIcon; only
    // afterTextChanged does any work.
    inner class SearchTextWatcher : TextWatcher
    {


        override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int)
        {
        }


        override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int)
        {
        }


        // Empty text reloads history at once, while other text queries autocomplete after 300 ms.
        // Because switchOnNext follows only the newest outer stream, an edit within 300 ms
        // unsubscribes the delayed one before its cached stream is subscribed, so fast typing
        // starts a request only for the text the user pauses on.
        override fun afterTextChanged(editable : Editable)
        {
            val textString = editable.toString()
            val locationItemsSingle : Single<List<LocationItem>>? =
                if (textString.isEmpty())
                {
                    getPreviousLocationItems()
                }
                else
                {
                    fetchAutocomplete(textString)
                        ?.map(Function { data : PlaceAutocompleteData -> fetchAutocompleteItems(data) })
                }
            // cache lets the list branch and the search branch share one request and replay its
            // result later. doOnError sits before retry, so three failed attempts are reported
            // three times. cache also keeps a final error, which then reaches the error handler in
            // onStart.
            val locationSearchTextObservable : Observable<List<LocationItem>>? = locationItemsSingle
                    ?.toObservable()?.observeOn(AndroidSchedulers.mainThread())
                    ?.doOnError(Consumer { error : Throwable ->
                        val errorOption = Option.of(error)
                        val errorHandler = buildErrorHandler()
                        errorOption.orNull()?.let(errorHandler) ?: Option.empty()
                    })?.retry(2L)?.cache()

            val searchResponseObservable : Observable<Observable<List<LocationItem>>> =
                Observable.just(locationSearchTextObservable)
            // Typed searches are held back for 300 ms
            val locSearchTextObservable = searchResponseObservable.let {
                if (textString.isEmpty())
                {
                    it
                }
                else
                {
                    it.delay(300L, TimeUnit.MILLISECONDS)
                }
            }
            // The list branch gets the delayed wrapper, and the search branch below gets the
            // undelayed stream, so a search-action press does not wait out the 300 ms.
            searchTextObservable.onNext(locSearchTextObservable)
            if (locationSearchTextObservable != null)
            {
                locationItemListObservable.onNext(locationSearchTextObservable)
            }
            closeIcon.isVisible = textString.isNotEmpty()
        }


        // Turns the API response into rows, giving each the place id, reference, pin icon and a
        // title made from the first two non-null terms. For the terms "Main St", "Springfield" and
        // "IL" the title is "Main St, Springfield". Null predictions or null types yield an empty
        // list, never null.
        fun fetchAutocompleteItems(data : PlaceAutocompleteData) : List<LocationItem>
        {
            val (_, predictions) = data

            // Only routes, political areas and postal codes are offered
            return predictions?.filter { prediction ->
                prediction?.types?.let { types ->
                    types.contains("route")
                            || types.contains("political")
                            || types.contains("postal_code")
                } ?: false
            }?.mapNotNull { prediction ->

                if (prediction == null)
                {
                    return@mapNotNull null
                }
                // The first component is ignored; the next three are the place id, reference and
                // term list.
                val (_, placeId, placeReference, termList) = prediction

                val autoCompleteItem = AutocompleteLocationItem()
                when
                {
                    // A prediction without a place id maps to null and is dropped by mapNotNull.
                    placeId != null    ->
                    {
                        autoCompleteItem.id = placeId
                        autoCompleteItem.reference = placeReference
                        autoCompleteItem.icon = pinIcon
                        autoCompleteItem.title = termList?.filterNotNull()?.take(2)
                            ?.map { it.value }?.joinToString(", ")
                        autoCompleteItem
                    }
                    else               -> null
                }

            }?.toList() ?: emptyList()
        }


    }


}
