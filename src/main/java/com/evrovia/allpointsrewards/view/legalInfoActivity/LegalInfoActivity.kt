/*
 * Shows a reward's more-info and fine-print text as HTML in a web view. When the intent carries a
 * numeric rewards id, the details are fetched through RewardsDetailsService on an IO thread and
 * rendered on the main thread. Otherwise a DealDetailsResponse parcelable in the intent is
 * rendered directly. The request's subscription is kept so onDestroy can dispose it, and the
 * toolbar's home button acts as back.
 */
package com.evrovia.allpointsrewards.view.legalInfoActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.RewardsDetailsService
import com.evrovia.allpointsrewards.model.convertHtmlHexColorToRgb
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.NavigationHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.giant.R
import retrofit2.Retrofit
import kotlinx.android.synthetic.main.activity_legal_info.*

class LegalInfoActivity : AppCompatActivity(), NavigationHost {
    // Callers build the intent here so the rewards id is always stored under the same extra key
    // that onCreate reads back.
    companion object Navigator {
        private const val REWARDS_ID = "rewards_id"
        fun start(context: Context, rewardDetailId: String) {
            context.startActivity(createIntent(context, rewardDetailId))
        }

        fun createIntent(context: Context, rewardsId: String): Intent {
            return Intent(context, LegalInfoActivity::class.java).putExtra(REWARDS_ID, rewardsId)
        }
    }
    // menu reads toolbarMixin, so it must not be read before onCreate assigns it, because reading
    // a lateinit before assignment throws.
    override val menu: ToolbarMixin
        get() = toolbarMixin
    override lateinit var toolbarMixin:ToolbarMixin
    lateinit var retrofit: Retrofit
    private var disposable: io.reactivex.disposables.Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_info)
        // Assigned before setupToolbar runs, so the lateinit behind menu is ready.
        toolbarMixin = ToolbarMixin(this)
        setupToolbar()
        setSupportActionBar(toolbar)

        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit

        val rewardsDetailsService = retrofit.create(RewardsDetailsService::class.java)

        // The id is parsed as a Double and then truncated to Int, so "12" and "12.9" both request
        // id 12. A missing or non-numeric extra gives null and falls through to the parcelable
        // branch.
        val intentString = intent.stringExtra(REWARDS_ID)
        val longId = intentString?.toDoubleOrNull()
        val id = longId?.toInt()
        if (id != null) {
            // The call runs on the IO scheduler and its result is delivered on the main thread,
            // where the web view can be touched. The disposable is kept for onDestroy.
            disposable = rewardsDetailsService.getRewardsDetails(id.toString())
                    ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    ?.subscribe({ details ->

                        val web = webview
                        // A null moreInfo or finePrint is shown as empty text.
                        web.loadData(("<html>\n" +
                                "                                   <head><title></title></head>\n" +
                                "                                   <body style=\"padding: 16px;\">\n" +
                                "                                   <b><font style=\"color:rgb(24,193,231)\">" + getString(R.string.more_info) + "</font></b>\n" +
                                "                                   <br>" + (details?.moreInfo?.convertHtmlHexColorToRgb() ?: "") + "<br>\n" +
                                "                                   <b><font style=\"color:rgb(24,193,231)\">" + getString(R.string.fine_print) + "</font></b>\n" +
                                "                                   <br>" + (details?.finePrint?.convertHtmlHexColorToRgb() ?: "") + "\n" +
                                "                                   </body>\n" +
                                "                                   </html>").trimIndent(), "text/html", "utf-8")
                    }, { e ->
                        val error = Option.fromThrowable(e)
                        // On failure the error goes to a handler built for this activity, whose
                        // callback finishes it.
                        val errorHandler = buildErrorHandler(this) {
                            finish()
                        }
                        error.getOrNull()?.let { errorHandler(it) } ?: Option.empty()
                    }
                    )

        } else {
            // Read only when no usable id came with the intent. If this extra is also missing,
            // nothing is loaded.
            val deal_details_data = getIntent().getParcelableExtra<DealDetailsResponse>("deal_details_data")
            if (deal_details_data != null) {
                val htmlStyle = getString(R.string.HTMLStyle)
                val web = webview
                // More info is shown when present; otherwise the fine print is used
                val data = deal_details_data.moreInfo?.let {
                    // nullIfBlank turns an empty or whitespace-only more-info into null, so the
                    // when yields null and the fine-print branch is tried instead.
                    val text = it.nullIfBlank()
                    when {
                        text != null -> {
                            ((if (htmlStyle.isNotEmpty()) {
                                "$htmlStyle\n"
                            } else {
                                ""
                            }) + "\n" +
                                    "                                   " +
                                    text.convertHtmlHexColorToRgb()).trimIndent()
                        }
                        else -> null
                    }
                } ?: deal_details_data.finePrint?.let { fine_print ->
                    val text = fine_print.nullIfBlank()
                    // Example: moreInfo "  " and finePrint "Terms" reach here and produce the
                    // style, the blank more-info, a fine-print heading and "Terms".
                    if (text != null) {
                        ("$htmlStyle\n" +
                                "                                   " + (deal_details_data.moreInfo ?: "") + "\n" +
                                "                                   " +
                                "<b><u><font style=\"color:rgb(128,0,0)\">" + getString(R.string.fine_print) + "</font></u></b>\n" +
                                "                                   " + text.convertHtmlHexColorToRgb()).trimIndent()
                    } else {
                        // When both fields are null or blank, data ends up null.
                        null
                    }
                }
                web.loadData(data, "text/html", "utf-8")
            }
        }
    }

    override fun onDestroy() {
        // Disposing stops a response that arrives after destruction from being loaded into the web
        // view.
        disposable?.dispose()
        disposable = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up button behaves like the back button.
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
