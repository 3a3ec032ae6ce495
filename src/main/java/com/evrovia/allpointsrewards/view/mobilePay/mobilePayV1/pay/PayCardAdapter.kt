/*
 * Drives the mobile pay screen's list by turning each PayItem into one of four rows: a store
 * picker with a map, a payment card, a pump number field and a continue button. A store row with
 * no stores runs a location request and then a store lookup. Progress is tracked per position in
 * expandedStates and loadingPositions, and one pair of error messages is shared by all rows.
 * Results and errors are written into the card and the row is rebound, and every rebind through
 * refreshItemSafely first recomputes whether the continue card is enabled. Pump entries and store
 * picks change the cards in place, and the continue button reads them back to open PayLoginDialog.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.api.UnitConverter
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.config.ziplineMerchantId
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.LocationUnavailableException
import com.evrovia.allpointsrewards.core.lifecycle.activity
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.FindStores
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.convertMilesToKilometers
import com.evrovia.allpointsrewards.view.getStringRes
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation.SelectLocationActivity
import com.evrovia.giant.R

class PayCardAdapter(
  private val hasConnectivityMixin: HasConnectivity,
  private val hasLocationMixin: ActivityDisposablesProvider,
  val title: String,
  val location: PayActivity.Companion.Location,
  private val ziplineService: ZiplineService,
  private val payCards: List<PayItem>
) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Error texts shown by showLocationError, together with errorMessage. There is one pair for the
   * whole adapter, set by the latest empty or failed lookup. A null or blank sub message hides its
   * view.
   */
  private var errorSubMessage: String? = null
  /**
   * For each adapter position, this is true once a store lookup has started and has not been reset
   * by a retry or clearPumpEntries. Missing entries count as false.
   */
  private var expandedStates = HashMap<Int, Boolean>()
  /**
   * Adapter positions whose store lookup is still running.
   */
  private val loadingPositions = HashSet<Int>()
  private var errorMessage: String = ""

  /**
   * Holds a store row, which shows exactly one of loadingView, errorView or selectionView at a
   * time.
   */
  class LocationViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val loadingView: View = v.findViewById(R.id.locationLoading)
    val errorView: View = v.findViewById(R.id.locationError)
    val errorMessageView: TextView = v.findViewById(R.id.locationErrorMessage)
    val errorSubMessageView: TextView = v.findViewById(R.id.locationErrorSubMessage)
    val selectionView: View = v.findViewById(R.id.locationSelection)
    val textView: TextView = v.findViewById(R.id.text)
    val mapView: MapView = v.findViewById(R.id.map)
    val editFrame: FrameLayout = v.findViewById(R.id.edit)
    val editTextView: TextView = v.findViewById(R.id.editText)
  }

  class PaymentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val cardImage: ImageView = v.findViewById(R.id.cardImage)
    val textView: TextView = v.findViewById(R.id.text)
  }

  class PumpViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val pumpNumberInput: EditText = v.findViewById(R.id.pump_number)
    /**
     * The watcher attached by the last bind, kept so that the next bind of this recycled holder
     * can detach it.
     */
    var textWatcher: TextWatcher? = null
  }

  class ContinueViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val continueButton: Button = v.findViewById(R.id.action_continue)
  }

  /**
   * View types 0 to 3 come from getItemViewType, and the same numbering is used in
   * onBindViewHolder.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      0 -> {
        val view =
          LayoutInflater.from(parent.context)
            .inflate(
              R.layout.pay_location_item,
              parent,
              false
            )
        LocationViewHolder(view)
      }

      1 -> {
        val view =
          LayoutInflater.from(parent.context).inflate(R.layout.payment_item, parent, false)
        PaymentViewHolder(view)
      }

      2 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.pump_item, parent, false)
        PumpViewHolder(view)
      }

      3 -> {
        val view =
          LayoutInflater.from(parent.context).inflate(R.layout.continue_item, parent, false)
        ContinueViewHolder(view)
      }

      else -> null!!
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Each cast below relies on getItemViewType having chosen the type from this same item's
    // class.
    val payCard = payCards[position]
    when (holder.itemViewType) {
      0 -> {
        val locationHolder = holder as LocationViewHolder
        bindLocationCard(locationHolder, payCard as NearbyStoresCard, position)
      }

      1 -> {
        val paymentHolder = holder as PaymentViewHolder
        bindPaymentCard(paymentHolder, payCard as PaymentCard)
      }

      2 -> {
        val pumpHolder = holder as PumpViewHolder
        bindPumpCard(pumpHolder, payCard as PumpCard)
      }

      3 -> {
        val continueHolder = holder as ContinueViewHolder
        bindContinueCard(continueHolder, payCard as ContinueCard)
      }
    }
  }

  private fun bindLocationCard(
    holder: LocationViewHolder?,
    card: NearbyStoresCard,
    position: Int
  ) {
    // With no locations, a row whose lookup has already started shows the loading view while it
    // runs and the error view after it, instead of starting a second lookup.
    val collapsed = expandedStates.getOrPut(position) { false }
    // collapsed is true once a lookup has started. So this first branch runs only for rows that
    // were never loaded or were reset by a retry. Any non-empty list goes straight to the
    // selection, whatever the flags hold.
    if (card.locations.isEmpty() && !collapsed)
      loadNearbyStores(holder, card, position)
    else if (card.locations.isEmpty() && position in loadingPositions) {
      holder?.errorView?.visibility = View.GONE
      holder?.selectionView?.visibility = View.INVISIBLE
      holder?.loadingView?.visibility = View.VISIBLE
    }
    else if (card.locations.isEmpty() && collapsed)
      showLocationError(holder, position)
    else
      showLocationSelection(holder, card, position)
  }

  @SuppressLint("CheckResult")
  private fun loadNearbyStores(
    holder: LocationViewHolder?,
    card: NearbyStoresCard,
    position: Int
  ) {
    // Set before the async work starts, so a rebind during the lookup takes the loading or error
    // branch instead of launching a second lookup.
    expandedStates[position] = true
    holder?.loadingView?.visibility = View.VISIBLE

    holder?.errorView?.visibility = View.GONE
    holder?.errorMessageView?.visibility = View.GONE
    holder?.errorSubMessageView?.visibility = View.GONE
    holder?.selectionView?.visibility = View.INVISIBLE

    // A fresh empty list replaces any old stores, so the row cannot show stale results while this
    // lookup runs.
    card.locations = ArrayList()
    // Gets a device fix, then searches for stores around it, widening the radius by the fix
    // accuracy converted to miles. The response is paired with the fix so each NearbyStore keeps
    // the user location for the login dialog. Request failures go through applyConnectivityRetry,
    // and SaveStoresMapper persists the stores on the io scheduler before results reach the main
    // thread.
    hasLocationMixin.requestLocation(60f, 10L)
      .flatMapSingle { loc ->
        ziplineService.findStores(
          "",
          FindStores(
            ziplineMerchantId,
            storeRadius + UnitConverter.metersToMiles(loc.accuracy.toDouble()),
            loc.latitude,
            loc.longitude
          )
        ).compose(hasConnectivityMixin.applyConnectivityRetry())
          .map { it to loc }
      }
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .flatMap(SaveStoresMapper)
      .observeOn(AndroidSchedulers.mainThread())
      .compose(
        singleWithCallbacks(
          onSubscribed = {
            loadingPositions.add(position) },
          onFinish = {
            loadingPositions.remove(position) }
        )
      )
      .subscribe({ (response, location) ->
        if (!response.stores.isNullOrEmpty())
          // Each store becomes a NearbyStore with a two-line address, a distance made of the miles
          // value plus the mi_other string passed through convertMilesToKilometers, and the device
          // fix attached.
          card.locations.addAll(response.stores.map {
            NearbyStore(
              it.storeName,
              "${it.street}\n${it.city}, ${it.state} ${it.zip}",
              "${it.distanceMiles} ${hasLocationMixin.activity
                .getString(R.string.mi_other)}".convertMilesToKilometers(
                hasLocationMixin.activity
              ),
              it.latitude, it.longitude,
              it.storeID, it.storeCode, location
            )
          })
        else {
          // An empty or missing store list leaves locations empty, so the rebind below lands on
          // the error view with the no-location messages.
          card.locations.clear()
          errorMessage = hasLocationMixin.activity.getString(
            R.string.no_location_error, title
          )
          errorSubMessage = hasLocationMixin.activity.getString(
            R.string.no_location_sub_error, getStringRes(R.string.program_name)
          )
        }
        // Once onFinish has removed the position from loadingPositions, bindLocationCard sees the
        // flag set and picks the selection or error branch.
        refreshItemSafely(position)
      }, {
        card.locations.clear()
        // A failed location fix gets its own message. Any other failure, including one from the
        // store request, shows the generic service error. Neither case has a sub message.
        if (it is LocationUnavailableException) {
          errorMessage = hasLocationMixin.activity.getString(
            R.string.unable_to_get_your_location
          )
          errorSubMessage = null
        } else {
          errorMessage = hasLocationMixin.activity.getString(R.string.zipline_error)
          errorSubMessage = null
        }
        refreshItemSafely(position)
      })
  }

  private fun showLocationError(holder: LocationViewHolder?, position: Int) {
    holder?.loadingView?.visibility = View.GONE
    holder?.errorView?.visibility = View.VISIBLE
    holder?.errorMessageView?.visibility = View.VISIBLE
    holder?.errorMessageView?.text = errorMessage
    holder?.errorSubMessageView?.visibility =
      if (errorSubMessage.isNullOrBlank()) View.GONE else View.VISIBLE
    holder?.errorSubMessageView?.text = errorSubMessage
    holder?.selectionView?.visibility = View.INVISIBLE

    // Tapping the error retries the store lookup
    holder?.errorView?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        // Clearing the flag makes the rebind take the first branch of bindLocationCard and start a
        // fresh lookup.
        expandedStates[position] = false
        refreshItemSafely(position)
      }
    })
  }

  private fun showLocationSelection(
    holder: LocationViewHolder?,
    card: NearbyStoresCard,
    position: Int
  ) {
    holder?.loadingView?.visibility = View.GONE
    holder?.errorView?.visibility = View.GONE
    holder?.errorMessageView?.visibility = View.GONE
    holder?.errorSubMessageView?.visibility = View.GONE
    holder?.selectionView?.visibility = View.VISIBLE
    // bindLocationCard only routes here when the list is non-empty; a pick past the end of a
    // shorter new list falls back to the first store.
    if (card.locationPick !in card.locations.indices) card.locationPick = 0
    val storeLocation = card.locations[card.locationPick]
    bindSelectedLocation(holder, storeLocation)

    // The edit control appears only when there is more than one store to choose from. INVISIBLE
    // keeps its space in the layout.
    val visibility = if (card.locations.size > 1) View.VISIBLE else View.INVISIBLE
    holder?.editFrame?.visibility = visibility
    holder?.editTextView?.visibility = visibility

    holder?.editFrame?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        SelectLocationActivity.start(
          hasLocationMixin.activity,
          card.locations,
          card.locationPick,
          position,
          0
        )
      }
    })
  }

  /**
   * Sets the pick on the store card at position i, ignoring any other card type. It calls
   * notifyItemChanged directly, so the continue state is not recomputed here. A pick outside the
   * list is reset to 0 by showLocationSelection.
   */
  fun updatePumpSelection(pick: Int, i: Int) {
    (payCards[i] as? NearbyStoresCard)?.locationPick = pick

    notifyItemChanged(i)
  }

  private fun bindSelectedLocation(holder: LocationViewHolder?, storeLocation: NearbyStore) {
    holder?.textView?.text = hasLocationMixin.activity.getString(
      R.string.string_end_line_string, storeLocation.placeName, storeLocation.placeAddress
    )

    // The MapView is created with no saved state on every bind of a selected store.
    holder?.mapView?.onCreate(null)
    holder?.mapView?.getMapAsync { map ->
      map.uiSettings.isMapToolbarEnabled = false
      map.uiSettings.isZoomControlsEnabled = false
      map.setOnMapClickListener {
      }
      // The camera sits 0.001 degrees north of the store at zoom 15, so the marker added below
      // appears slightly under the centre of the map.
      map.moveCamera(
        CameraUpdateFactory.newLatLngZoom(
          LatLng(storeLocation.latitude + 0.001, storeLocation.longitude),
          15f
        )
      )
      val latLng = LatLng(storeLocation.latitude, storeLocation.longitude)
      map.addMarker(MarkerOptions().position(latLng))
    }
  }

  private fun bindPaymentCard(holder: PaymentViewHolder?, card: PaymentCard) {
    holder?.cardImage?.setImageResource(card.iconRes)
    holder?.textView?.text = card.cardName
  }

  private fun bindPumpCard(holder: PumpViewHolder?, card: PumpCard) {
    val inputMethodManager =
      hasLocationMixin.activity.getSystemService(Context.INPUT_METHOD_SERVICE)
        as InputMethodManager

    holder?.pumpNumberInput?.setOnEditorActionListener(
      PumpEditorActionListener(
        inputMethodManager
      )
    )

    // Holders are recycled across items, so the watcher from the previous bind is removed first.
    // Otherwise it would keep writing pump numbers into the card it was bound to before.
    holder?.let { h -> h.textWatcher?.let { h.pumpNumberInput.removeTextChangedListener(it) } }
    val textWatcher = object : TextWatcher {
      override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

      override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

      override fun afterTextChanged(editable: Editable?) {
        // A blank field counts as pump 0. Typing 7 and then deleting it sets pumpNumber to 7 and
        // then to 0, and each change recomputes the continue button.
        card.pumpNumber =
          if (editable.toString().isBlank()) 0
          else editable.toString().toInt()
        updateContinueState()
      }
    }
    holder?.textWatcher = textWatcher
    holder?.pumpNumberInput?.addTextChangedListener(textWatcher)
  }

  private fun bindContinueCard(holder: ContinueViewHolder?, card: ContinueCard) {
    // enabled is kept current by updateContinueState.
    holder?.continueButton?.isEnabled = card.enabled
    holder?.continueButton?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        // Reads the first card of each kind at click time, so the dialog gets the latest pump
        // number and store pick. Fields from a card kind that is absent are passed as null.
        val locationCard = payCards.filterIsInstance<NearbyStoresCard>().firstOrNull()
        val storeLocation = locationCard?.locations?.get(locationCard.locationPick)

        PayLoginDialog.show(
          hasLocationMixin.activity,
          location,
          payCards.filterIsInstance<PaymentCard>().firstOrNull() // label
            ?.cardName,
          payCards.filterIsInstance<PumpCard>().firstOrNull()?.pumpNumber, // pump
          storeLocation?.storeId, storeLocation?.storeCode,
          storeLocation?.latitude, storeLocation?.longitude, SessionPreferences.getMobilePayEmail(),
          storeLocation?.userLocation?.accuracy
        )
      }
    })
  }

  /**
   * Enables a continue card only when areAllComplete holds for the whole list, and rebinds it only
   * when the state changes. That rebind goes through refreshItemSafely, which calls back here, but
   * the second pass finds the state unchanged and stops.
   */
  private fun updateContinueState() {
    payCards.forEachIndexed { index, payCard ->
      if (payCard is ContinueCard) {
        val card = payCards[index] as ContinueCard
        val oldState = card.enabled
        card.enabled = payCards.areAllComplete()

        if (oldState != card.enabled)
          refreshItemSafely(index)
      }
    }
  }

  /**
   * Resets every store row to its never-loaded state, so its rebind starts a new lookup from the
   * current location.
   */
  fun clearPumpEntries() {
    payCards.forEachIndexed { index, payCard ->
      if (payCard is NearbyStoresCard) {
        expandedStates[index] = false
        payCard.locations.clear()
        refreshItemSafely(index)
      }
    }
  }

  /**
   * Recomputes the continue button before each rebind. notifyItemChanged throws
   * IllegalStateException if called while RecyclerView is computing a layout or scrolling. Any
   * such error is printed here instead of propagating into the Rx callback or click handler.
   */
  private fun refreshItemSafely(i: Int) = try {
    updateContinueState()

    notifyItemChanged(i)
  } catch (e: Throwable) {
    e.printStackTrace()
  }

  override fun getItemCount(): Int = payCards.size

  /**
   * Unknown item classes map to -1, which has no holder in onCreateViewHolder.
   */
  override fun getItemViewType(i: Int): Int {
    return when (payCards[i]) {
      is NearbyStoresCard -> 0
      is PaymentCard -> 1
      is PumpCard -> 2
      is ContinueCard -> 3
      else -> -1
    }
  }

  companion object
}
