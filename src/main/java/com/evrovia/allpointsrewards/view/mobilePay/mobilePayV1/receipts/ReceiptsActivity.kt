/*
 * Loads the user's past mobile-pay transactions and shows them as a list of receipts. On creation
 * it reads the stored instances and turns each into a Transaction of session ID and token, then
 * posts them all in one request. Each result that has fuel details becomes a ReceiptItem with line
 * items, a total, the store name and address, and summary text. That work runs on the IO
 * scheduler, and the outcome is delivered on the main thread, where the handler fades out the
 * loading view and installs the list adapter. Errors go to an error handler built with a callback
 * that finishes the activity.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.SaleItem
import com.evrovia.allpointsrewards.model.Transaction
import com.evrovia.allpointsrewards.model.TransactionResults
import com.evrovia.allpointsrewards.model.TransactionResultsResponse
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.database.ZiplineInstance
import com.evrovia.allpointsrewards.model.getZiplineInstances
import com.evrovia.allpointsrewards.model.getZiplineStore
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.option.toSome
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptItem
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PaymentException
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_receipts.*

class ReceiptsActivity : BaseActivity(), HasConnectivity, MenuHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityHost
    private lateinit var ziplineService: ZiplineService
    // Holds the load subscription started in onCreate. It is assigned there before any other use
    // and disposed in onDestroy, so a response that arrives later is no longer delivered to the
    // destroyed activity.
    private lateinit var disposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_receipts)

        val application = application as AllPointRewardsApplication
        ziplineService = application.ziplineNetwork.retrofit.create(ZiplineService::class.java)
        toolbarMixin = ToolbarMixin(this)
        setupToolbar {
            title = getString(R.string.receipts_title)
        }

        // The toolbar's navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        connectivityMixin = ConnectivityHost(this)

        // subscribeOn moves the instance lookup and the request off the main thread. Only the
        // final Option is switched to the main thread for the handlers.
        disposable = getZiplineInstances()
            .map(TransactionMapper)
            .subscribeOn(Schedulers.io())
            .flatMap { transactions -> requestTransactionResults(TransactionResults(transactions)) }
            .map { (_, results) ->
                results?.reversed()?.mapNotNull { transactionResult ->
                    val fuelTransactionResult = transactionResult.fuelTransactionResult
                    if (fuelTransactionResult != null) {
                        // Stays null when the sale has no item list, and in that case the
                        // ReceiptItem carries neither a total nor line items.
                        var total: Double? = null
                        val lineItems = fuelTransactionResult.salesItems?.let { saleItems ->
                            val subtotal = saleItems.sumSaleItems()
                            total = subtotal
                            // Puts the item rows first and appends one total row. Both that row
                            // and total use the same sum from sumSaleItems, so two sale items give
                            // three rows.
                            listOfNotNull(
                                saleItems.map { ReceiptLineItem(
                                    it.description,
                                    it.amount,
                                    fuelTransactionResult.currencyType
                                ) },
                                listOf(
                                    ReceiptLineItem(
                                        getString(R.string.total),
                                        subtotal,
                                        fuelTransactionResult.currencyType
                                    )
                                )
                            ).flatten()
                        }
                        // If the store lookup finds nothing, the place name and address become
                        // empty strings.
                        val zipline = getZiplineStore(fuelTransactionResult.storeID)
                        // trimIndent strips the shared indentation of the receipt text, leaving
                        // four lines: the card name, the authorization number, the transaction ID
                        // and the pump number.
                        ReceiptItem(
                            placeName = zipline?.name.orEmpty(),
                            placeAddress = zipline?.address.orEmpty(),
                            dateTime = fuelTransactionResult.transactionDate,
                            total = total,
                            currencyType = fuelTransactionResult.currencyType,
                            receiptText = """
                                ${getString(R.string.mobile_pay_card_name)}
                                ${getString(R.string.npc_auth_number, fuelTransactionResult.npcApprovalCode)}
                                ${getString(R.string.transaction_id, fuelTransactionResult.transactionID)}
                                ${getString(R.string.pump_number, fuelTransactionResult.pumpID)}""".trimIndent(),
                            receiptLineItems = lineItems
                        )
                    } else {
                        null
                    }
                }?.toSome() ?: Option.none()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                TransactionResultHandler(this),
                Consumer { error: Throwable ->
                    val result = Option.error(error)
                    // Every error from the chain reaches this consumer, including a
                    // PaymentException from requestTransactionResults.
                    val errorHandler = buildErrorHandler { finish() }
                    result.getOrNull()?.let(errorHandler) ?: Option.none()
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    // Posts the transactions with connectivity retry applied, then checks the response. It
    // succeeds only when the error ID is 0. Any other ID, or a missing error object, becomes a
    // PaymentException carrying the server message, or a generic fallback string if there is none.
    private fun requestTransactionResults(transactions: TransactionResults):
            Single<TransactionResultsResponse> {
        return ziplineService.getTransactionResults("", transactions)
            .compose(applyConnectivityRetry())
            .flatMap { response ->
                if (response.error?.ID == 0) {
                    Single.just(response)
                } else {
                    Single.error(
                        PaymentException(response.error?.message
                                ?: getString(R.string.something_went_wrong_message))
                    )
                }
            }
    }

    // Folds from 0.0, adding the first destructured component of each SaleItem. A null or empty
    // list gives 0.0, and components of 3.5 and 1.25 give 4.75.
    private fun ArrayList<SaleItem>?.sumSaleItems(): Double {
        return this?.fold(0.0) { acc, (amount) ->
            acc + amount
        } ?: 0.0
    }

    // Receives the Option on the main thread and acts only when it holds a list. It fades the
    // loading view over the system short animation time. When the fade ends, it hides the loader
    // and sets the receipts adapter, so the list appears only after the loader is gone.
    private class TransactionResultHandler(private val activity: ReceiptsActivity) : Consumer<Option<List<ReceiptItem>>> {
        override fun accept(result: Option<List<ReceiptItem>>) {
            activity.run {
                result.getOrNull()?.let { items ->
                    val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
                    receiptLoading.animate()
                        .setDuration(shortAnimationDuration.toLong())
                        .alpha(0f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                receiptLoading.visibility = View.GONE
                                receipts.adapter = ReceiptListAdapter(activity, receipts, items)
                            }
                        })
                }
            }
        }
    }

    // Turns each stored instance into a Transaction of its session ID and token, in the same
    // order. An empty list gives an empty list.
    private object TransactionMapper : Function<List<ZiplineInstance>, List<Transaction>> {
        override fun apply(zipline: List<ZiplineInstance>): List<Transaction> {
            fun mapToTransactions(ziplineInstanceList: List<ZiplineInstance>): List<Transaction> {
                return ziplineInstanceList.map { instance ->
                    Transaction(instance.sessionId, instance.token)
                }
            }
            return mapToTransactions(zipline)
        }
    }

    companion object {
        /**
         * Builds the explicit intent that opens this screen. It carries no extras.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ReceiptsActivity::class.java)
        }
    }
}
