/*
 * Shows a two-row share menu, email first and Facebook second, and carries out whichever row is
 * tapped. For email, it picks a subject from contentType and downloads the shareUrl image on an
 * AsyncTask behind a progress dialog. ShareHelper then saves the image to the cache, and an
 * ACTION_SEND chooser carries the built text and the image. For Facebook, it reuses the current
 * access token or logs in through LoginManager, whose success callback opens the Facebook link
 * share dialog. onCreate must run before any click, because it loads the strings and registers the
 * callbacks; siteUrl, shareMessage and shareTitle live in the companion and are shared by every
 * instance.
 */
package com.evrovia.allpointsrewards.core.share

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareLinkContent
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.model.ShareItItem
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.util.ArrayList

internal class ShareDialog : Dialog, AdapterView.OnItemClickListener {
    private val activity: Activity
    /**
     * Serves three roles: the image to download for email, the key for the cached file name, and
     * the link posted to Facebook.
     */
    private val shareUrl: String?
    private var androidAppUrl: String? = null
    private var iosAppUrl: String? = null
    private var itemName: String? = null
    private var emailBody: String? = null
    private var viaText: String? = null
    private var subject: String? = null
    /**
     * Written by ImageDownloadTask on its background thread and read in onPostExecute; it stays
     * null if the download or decode fails.
     */
    private var bitmap: Bitmap? = null
    private var progressDialog: ProgressDialog? = null
    private var listView: ListView? = null
    private var shareItems: ArrayList<ShareItItem>? = null

    private var loginManager: LoginManager? = null
    private val callbackManager: CallbackManager
    /**
     * Only 0, 2 and 3 are checked: 0 and 2 choose an email subject, and 0, 2 and 3 choose an email
     * body; any other value leaves both as they were.
     */
    private val contentType: Int

    private var shareType: String? = null
    private var shareRef: String? = null
    private var shareExtra: String? = null

    private val fbCallback = ShareCallback()

    constructor(activity: Activity, shareImageUrl: String?, shareMessage: String?, shareTitle: String?, contentType: Int, callbackManager: CallbackManager) : super(activity) {
        this.activity = activity
        this.shareUrl = shareImageUrl
        // These go into the companion, so constructing another ShareDialog replaces the text of
        // one that is still open.
        ShareDialog.shareMessage = shareMessage
        ShareDialog.shareTitle = shareTitle
        this.contentType = contentType
        this.callbackManager = callbackManager
    }

    /**
     * Adds the shareType, shareRef and shareExtra tracking values sent with each acknowledgement;
     * the first constructor leaves them null.
     */
    constructor(activity: Activity, shareImageUrl: String?, shareMessage: String?, shareTitle: String?, contentType: Int, callbackManager: CallbackManager, shareType: String, shareRef: String?, shareExtra: String?) : super(activity) {
        this.activity = activity
        this.shareUrl = shareImageUrl
        ShareDialog.shareMessage = shareMessage
        ShareDialog.shareTitle = shareTitle
        this.contentType = contentType
        this.callbackManager = callbackManager

        this.shareType = shareType
        this.shareRef = shareRef
        this.shareExtra = shareExtra
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.share_it_dialog_view)

        // Permits network calls on this thread; the policy stays on the thread after the dialog
        // closes.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        setupListView()

        // Filled here rather than in the constructor, so buildShareContent gives correct text only
        // after onCreate has run.
        androidAppUrl = context.getString(R.string.android_app_download_url)
        iosAppUrl = context.getString(R.string.ios_app_download_url)
        siteUrl = context.getString(R.string.site_url)
        itemName = context.getString(R.string.app_name)
        viaText = context.getString(R.string.via_string, AppConfig.appName)

        setupShareItems()

        // The login callback is bound to the passed-in CallbackManager and only fires through it;
        // on success it stores the token and goes straight on to the Facebook share.
        loginManager = LoginManager.getInstance()
        loginManager?.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val accessToken = loginResult.accessToken
                Log.d("FB LoginResult", accessToken.token)
                AccessToken.setCurrentAccessToken(loginResult.accessToken)
                openFacebookShareDialog()
            }

            override fun onCancel() {
                Log.d("FB LoginResult", "Cancelled")
            }

            override fun onError(error: FacebookException?) {
                Log.d("FB LoginResult", if (error != null) error.message else "onerror")
            }
        })
    }

    private fun setupShareItems() {
        shareItems = ArrayList()
        val email = context.getString(R.string.email)
        val item = ShareItItem(R.drawable.email_icon, email)
        shareItems?.add(item)

        val facebook = context.getString(R.string.facebook)
        val fbItem = ShareItItem(R.drawable.facebook_icon, facebook)
        shareItems?.add(fbItem)

        // The adapter reads shareItems directly, so the list must be filled before this adapter is
        // attached.
        val adapter = ShareItemAdapter()
        listView?.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    private fun setupListView() {
        listView = findViewById(R.id.listview) as ListView?
        listView?.onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Positions follow the order in setupShareItems (0 email, 1 Facebook); reordering that
        // list means changing these branches too.
        when (position) {
            0 -> {
                if (contentType == 0) {
                    subject = context.getString(R.string.check_out_this_deal)
                } else if (contentType == 2) {
                    subject = context.getString(R.string.my_reward)
                }
                downloadImage()

                val shareHelper = ShareHelper(context)
                // Sent on the click itself, before any email is composed; the post runs in the
                // background and the click does not wait for it.
                shareHelper.sendSmoAcknowledgement("Email", shareType, shareRef, shareExtra)
            }
            1 -> handleFacebookClick()
        }

        // The menu closes at once, but the download task keeps running and still uses this
        // dialog's context to show progress and start the chooser.
        dismiss()
    }

    private fun handleFacebookClick() {
        if (AccessToken.getCurrentAccessToken() != null) {
            openFacebookShareDialog()
        } else {
            // The share itself then happens later, in the login callback registered in onCreate.
            loginManager?.logInWithReadPermissions(activity, null)
        }
    }

    private fun downloadImage() {
        // With a null shareUrl no task starts, so the email chooser never appears.
        shareUrl?.let { ImageDownloadTask(it).execute() }
    }

    private fun sendShareIntent(file: File?) {
        try {
            val emailIntent = Intent(android.content.Intent.ACTION_SEND)
            var path: Uri? = null
            if (file != null) {
                try {
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider declared in the manifest. If this throws, the email is sent
                    // with no attachment.
                    path = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
                } catch (e: Exception) {
                    Log.v("Test", "In Exception")
                    e.printStackTrace()
                }
            }

            emailIntent.setType("text/plain")
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareContent())
            if (path != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, path)
            }
            context.startActivity(Intent.createChooser(emailIntent, AllPointRewardsApplication.instance.resources.getString(R.string.share_with_friend_with_exclamation)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun buildEmailBody(): String? {
        // Example: for contentType 3 the place text is used; for contentType 1 emailBody keeps
        // whatever it held before, null at first.
        if (contentType == 0 || contentType == 2) {
            emailBody = context.getString(R.string.offer_share_email_description, itemName, AppConfig.appName)
        } else if (contentType == 3) {
            emailBody = context.getString(R.string.place_share_email_description, AppConfig.appName)
        }
        return emailBody
    }

    /**
     * Example: with title "T" and message "M", the text is "T\nM\n\n" + body + "\n\n" + via + "\n"
     * + site + "\n\n" + the Android label and URL, then the iPhone label and URL, each on its own
     * line. A null title makes it start with the newline.
     */
    private fun buildShareContent(): String {

        val stringBuilder = StringBuilder()

        if (shareTitle != null)
            stringBuilder.append(shareTitle)

        if (shareMessage != null) {
            stringBuilder.append('\n')
            stringBuilder.append(shareMessage)
        }

        stringBuilder.append("\n\n")
                .append(buildEmailBody())
                .append("\n\n")
                .append(viaText)
                .append('\n')
                .append(siteUrl)
                .append("\n\n")
                .append(context.getString(R.string.get_the_android_app))
                .append('\n')
                .append(androidAppUrl)
                .append('\n')
                .append(context.getString(R.string.get_the_iphone_app))
                .append('\n')
                .append(iosAppUrl)

        return stringBuilder.toString()
    }


    private fun openProgressDialog() {
        try {
            progressDialog = ProgressDialog(context, 3)
            progressDialog?.setProgressStyle(3)
            progressDialog?.setMessage(context.getString(R.string.loading_with_ellipsis))
            progressDialog?.setCancelable(false)
            progressDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun closeProgressDialog() {
        try {
            // Safe to call when the progress dialog never opened, since a null or hidden dialog is
            // skipped.
            if (progressDialog != null && progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun openFacebookShareDialog() {

        val fbShareDialog = com.facebook.share.widget.ShareDialog(activity)
        fbShareDialog.registerCallback(callbackManager, fbCallback)

        // The content URL is built from shareUrl whatever canShow says; when the link cannot be
        // shown, the user gets a toast instead.
        val canShow = com.facebook.share.widget.ShareDialog.canShow(ShareLinkContent::class.java)

        val shareLinkContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareUrl)).build()

        if (canShow) {
            fbShareDialog.show(shareLinkContent)
        } else {
            Toast.makeText(context, R.string.error_colon_unable_to_share, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Binds each ShareItItem's text and icon to a row, reusing convertView when the list recycles
     * one.
     */
    private inner class ShareItemAdapter : BaseAdapter() {

        override fun getCount(): Int {
            // Gives an empty list until setupShareItems has created shareItems.
            return if(shareItems == null) {
                0
            } else {
                shareItems!!.size
            }
        }

        /**
         * Nothing calls for items through the adapter; getView and onItemClick read shareItems and
         * positions directly.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var itemView: View? = convertView
            if (itemView == null)
                itemView = LayoutInflater.from(context).inflate(R.layout.shareit_item, parent, false)
            val shareOnText = if (itemView != null) itemView.findViewById(R.id.textView1) as TextView? else null
            val shareIcon = if (itemView != null) itemView.findViewById(R.id.imageView1) as ImageView? else null

            val shareOn = shareItems?.get(position)?.shareOnText

            shareOnText?.text = shareOn
            val resId = shareItems?.get(position)?.resId
            if (resId != null) {
                shareIcon?.setImageResource(resId)
            }
            return itemView!!
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground runs off it, so the
     * progress dialog and the chooser are handled on the UI thread.
     */
    private inner class ImageDownloadTask(private val url: String) : AsyncTask<Any, Any, Any>() {

        override fun onPreExecute() {
            openProgressDialog()
            super.onPreExecute()
        }

        override fun doInBackground(vararg objects: Any?): Any? {
            try {
                val url = URL(url)
                val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                // Any failure is swallowed and bitmap stays as it was, so the flow goes on to
                // onPostExecute anyway.
                bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (ignored: Exception) {

            }

            return null
        }

        override fun onPostExecute(result: Any?) {
            closeProgressDialog()
            val shareHelper = ShareHelper(context)
            // shareUrl is both the image source and the cache key; when bitmap is null, saveBitmap
            // still returns a File, which is attached without image data having been written.
            sendShareIntent(shareHelper.saveBitmap(shareUrl, bitmap))
        }
    }

    /**
     * Receives the result of the Facebook share dialog through the same CallbackManager.
     */
    private inner class ShareCallback : FacebookCallback<com.facebook.share.Sharer.Result> {

        override fun onCancel() {
            Log.d("HelloFacebook", "Canceled")
        }

        override fun onError(error: FacebookException) {
        }

        override fun onSuccess(result: com.facebook.share.Sharer.Result) {
            Log.d("HelloFacebook", "Success!")
            Toast.makeText(context, context.getString(R.string.facebook_message_posted), Toast.LENGTH_LONG).show()
            val shareHelper = ShareHelper(context)
            // On Facebook, the acknowledgement goes out only after a successful post; for email,
            // it goes out on the click itself.
            shareHelper.sendSmoAcknowledgement("FaceBook", shareType, shareRef, shareExtra)

        }

    }

    companion object {

        /**
         * Companion fields are per process, not per dialog, so the last constructed or created
         * ShareDialog decides their values.
         */
        private var siteUrl: String? = null
        private var shareMessage: String? = null
        private var shareTitle: String? = null
    }
}
