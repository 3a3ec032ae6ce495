/*
 * Shows a deal's image and, when the device is shaken hard enough or the menu shake action is
 * tapped, plays a shake animation and 1.5 seconds later tells the hosting activity, through
 * GameTypeCallback, that the shake game was chosen. onCreateView reads the deal from the
 * "dealDetails" argument, picks the content URL that matches the screen density, loads it with
 * Picasso and tints the background from the image's dominant colour. If anything is missing or
 * fails, it shows a text view and the toolbar colour instead. The deal fields stored there are
 * reported to analytics in onViewCreated, which runs afterwards. The accelerometer listener is
 * live only between onResume and onPause, and the timer field acts as a guard so each shake yields
 * one callback until the timer fires or onStop cancels it.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.ClaimKeys
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.selectedDensityBucket
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import androidx.palette.graphics.Palette
import java.util.Timer
import java.util.TimerTask

class ShakeDealFragment : androidx.fragment.app.Fragment(), SensorEventListener {
  /**
   * Both are set once in onCreate; sensor stays null on devices without an accelerometer, and
   * onResume then registers nothing.
   */
  private var sensorManager: SensorManager? = null
  private var sensor: Sensor? = null
  private var shakeAnimation: Animation? = null
  /**
   * Non-null while a shake is pending: it is set in onShakeDetected and cleared by its own
   * TimerTask or by onStop, and onSensorChanged checks it to drop readings in the meantime.
   */
  var timer: Timer? = null
  /**
   * Sent both as the analytics game type and as the value passed to onGameTypeSelected.
   */
  val shakeType = "Shake"
  /**
   * These three are copied from the deal argument in onCreateView so onViewCreated can report
   * them; they stay null when the argument is absent.
   */
  private var featureBox: String? = null
  private var dealName: String? = null
  private var dealId: String? = null

  var imageView: ImageView? = null
    private set

  var progressBar: ProgressBar? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_deal)
  }

  override fun onStop() {
    timer?.cancel()
    timer = null
    super.onStop()
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_shake_screen, container, false)
    progressBar = view.findViewById(R.id.progressBar) as ProgressBar?
    setHasOptionsMenu(true)

    val densityBucket =
        context?.run { selectedDensityBucket }?.toLowerCase()

    // Matches only URLs ending in the bucket name followed by .png, .jpg or .jpeg; ${'$'} puts a
    // literal end anchor inside the raw template. For bucket "xhdpi", ".../deal_xhdpi.png" matches
    // and ".../deal_mdpi.png" does not.
    val fragmentDealImageRegex = """.*$densityBucket\.(png|jpe?g)${'$'}""".toRegex()

    imageView = view.findViewById(R.id.shakeDealImage) as ImageView?

    arguments?.getParcelable<DealDetailsResponse>("dealDetails")?.also { deal ->
      deal.featureBox.also { featureBox = it }
      deal.dealName.also { dealName = it }
      deal.dealId.also { dealId = it }

      // Takes the first matching URL in list order and skips null contents and null URLs.
      val dealImageUrl =
          deal.dealContents
              ?.mapNotNull { content -> content?.url }
              ?.find { url -> fragmentDealImageRegex.containsMatchIn(url) }

      // showFallback runs when no URL matched or when imageView is null, because the inner let
      // then yields null; the outer fallback covers a missing argument.
      dealImageUrl?.let { imageUrl ->
        val request = Picasso.get()
            .load(imageUrl.nullIfBlank())
        imageView?.let { target -> request.into(target,
            object : Callback {
              override fun onSuccess() {
                // By the time onSuccess runs, Picasso has already put the image into target, so
                // the bitmap is read back from its drawable.
                val bitmap = (target.drawable as BitmapDrawable).bitmap
                progressBar?.visibility = View.GONE
                imageView?.setImageBitmap(bitmap)

                // Palette generates in the background, so getView() is looked up again in the
                // listener and nothing is coloured if the view is gone by then.
                Palette.from(bitmap)
                    .generate(object : Palette.PaletteAsyncListener {
                      override fun onGenerated(palette: Palette?) {
                        getView()?.run {
                          val fragmentBackgroundColor =
                              palette?.dominantSwatch.run {
                                when (this) {
                                  // Opaque black is used when there is no palette or no dominant
                                  // swatch.
                                  null -> Color.argb(255, 0, 0, 0)
                                  else -> rgb
                                }
                              }
                          setBackgroundColor(fragmentBackgroundColor)
                        }
                      }
                    })
              }

              override fun onError(e: Exception) {
                showFallback(view)
              }
            }) }
      } ?: showFallback(view)
    } ?: showFallback(view)

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Values are null when the deal argument was missing, because onCreateView has already run and
    // filled them only from that argument.
    val eventProperties =
        mapOf(
            EventProperties.gameType to shakeType,
            EventProperties.offerTitle to featureBox,
            EventProperties.offerText to dealName,
            EventProperties.offerId to dealId)
    MixpanelEvent.GameOverlay.send(eventProperties)

    val params = Bundle().also {
      it.putString(FirebaseAnalytics.Param.ITEM_ID, dealId)
      it.putString(FirebaseAnalytics.Param.ITEM_NAME, featureBox)
      it.putString(ClaimKeys.itemDescriptionKey, dealName)
      it.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, NavigationKeys.gameDealKey)
      it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.shakeKey)
    }
    AllPointRewardsApplication.instance.firebaseAnalytics
        .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
  }

  /**
   * Looks views up under the root it is given, because during onCreateView getView() is still
   * null.
   */
  fun showFallback(view: View) {
    progressBar?.visibility = View.GONE
    view.findViewById<View?>(R.id.shakeDealText)?.visibility = View.VISIBLE
    view.findViewById<View?>(R.id.fragment)?.run { setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.toolbar)) }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_shake_deal, menu)

    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // Lets the user trigger the same animation and callback without shaking the device.
      R.id.action_shake -> onShakeDetected()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    super.onResume()
    // Registered here and removed in onPause, so sensor events arrive only while the fragment is
    // resumed.
    sensor?.run { sensorManager?.registerListener(this@ShakeDealFragment, this, SensorManager.SENSOR_DELAY_NORMAL) }
  }

  override fun onPause() {
    sensorManager?.unregisterListener(this)
    super.onPause()
  }

  override fun onSensorChanged(sensorEvent: SensorEvent) {
    // A non-null timer means a shake is already in progress, so readings are ignored until its
    // callback or onStop clears it.
    if (shakeAnimation != null && timer == null) {
      // Magnitude of the acceleration vector in units of g. At rest, (0, 0, 9.81) gives about 1.0;
      // a jolt of (25, 10, 9.81) gives sqrt(6.49 + 1.04 + 1) ≈ 2.92, which is above 2.7 and counts
      // as a shake.
      val acceleration = Math.sqrt(
          sensorEvent.values
              .map { axis -> axis.toDouble() / SensorManager.GRAVITY_EARTH }
              .map { gForce -> gForce * gForce }
              .sum())

      when {
        acceleration > 2.7 -> onShakeDetected()
      }
    }
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

  private fun onShakeDetected() {
    imageView?.startAnimation(shakeAnimation)

    // The timer is assigned before scheduling, so sensor events that arrive during the 1.5 s wait
    // find it non-null and are ignored.
    timer = Timer()
    timer?.schedule(object : TimerTask() {
      override fun run() {
        timer = null
        // TimerTask runs on the Timer's background thread, so the callback is posted to the UI
        // thread; nothing happens if the fragment is detached or the activity is not a
        // GameTypeCallback.
        activity?.runOnUiThread { (activity as? GameTypeCallback)?.onGameTypeSelected(shakeType) }
      }
    }, 1500)
  }
}
