/*
 * Builds an invite-a-friend HTML message with the Android and iOS download links from string
 * resources, then sends it through an ACTION_SEND intent of type text/html. shareApp assembles the
 * body, and sendEmailIntent turns it into styled text and starts the activity.
 */
package com.evrovia.allpointsrewards.core.session

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html

import com.evrovia.giant.R

class AppShareHelper {
    fun shareApp(context: Context) {

        val androidUrl=context.getString(R.string.android_app_download_url)
        val iosUrl=context.getString(R.string.ios_app_download_url)
        val subject: String = context.getString(R.string.invite_a_friend_subject)


        // Each URL appears twice, once as the href and once as the link text, and the <br/> tags
        // become line breaks when Html.fromHtml parses the body.
        val messageBody= context.getString(R.string.invite_friend_body, context.getString(R.string.app_name)) + "<br/>" +
                context.getString(R.string.get_the_android_app)+"<br/><a href=\""+androidUrl+"\">"+androidUrl+"</a><br/>" +
                context.getString(R.string.get_the_iphone_app)+"<br/><a href=\""+iosUrl+"\">"+iosUrl+"</a>"

        sendEmailIntent(context,subject, messageBody)
    }

    private fun sendEmailIntent(context: Context, emailSubject: String?, emailAppBody: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
            .setType("text/html")
            .putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            .putExtra(Intent.EXTRA_EMAIL, "")


        // The overload that takes flags exists from API 24 on, so older versions use the
        // single-argument form.
        if(Build.VERSION.SDK_INT>=24){
            shareIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(emailAppBody, Html.FROM_HTML_MODE_LEGACY))
        }else{
            shareIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(emailAppBody))
        }

        context.startActivity(shareIntent)

    }
}
