/*
 * Handles OneSignal pushes as they arrive. It builds a Notification from the push body and its
 * additional data, stores it in the notifications cache and saves it. Short keys map to fields:
 * "mb" or "m" for the message, "d" and "t" for date and time, "sd" and "ed" for the start and end
 * dates, "lurl" for the link and "i" for the message id. When "HM" is "Y", it asks the REST API
 * for messages with itself as callback. When that returns, it broadcasts mMsgId on an action built
 * from the school code.
 */
package com.dratavel.edu;

import android.content.Context;
import android.content.Intent;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import java.util.Date;

import org.json.JSONObject;

public class NotificationReceiver implements OneSignal.NotificationReceivedHandler, com.dratavel.lib.restapi.Callback {

    private static final String mClass = "NotificationRcv";
    /**
     * The id of the latest push handled, which onRestapiResult reads later. A newer push that
     * arrives before the callback replaces the id that gets broadcast.
     */
    private long mMsgId=0;
       private MoCache mCache;
    public NotificationReceiver()
    {
        // The MoCache singleton is fetched here, but the methods below work through CacheUtils.
        mCache = MoCache.getInstance();
    }

    @Override
    public void notificationReceived(OSNotification pNotification) {
        Logger lLogger = new Logger("NotificationReceiver", "notificationOpened");
        Date lNow = new Date();

        JSONObject data = pNotification.payload.additionalData;
        // Missing additional data becomes an empty object, so each optString below returns its
        // empty default instead of failing.
        if (data == null) data = new JSONObject();
        lLogger.info("Title >"+pNotification.payload.body+"<");
        lLogger.info("PUSH RECEIVED > Payload >" + data + "<");


        try {

            Notification lNotif = new Notification();
            lNotif.setTitle(pNotification.payload.body);

            // "mb" wins when it has non-blank text. Otherwise "m" is used, so "mb" of "  " with
            // "m" of "Hi" gives "Hi".
            String lMessage = data.optString("mb") ;
            if(lMessage == null || lMessage.trim().length() ==0)
            {
                lMessage = data.optString("m");
                lLogger.warn("mb element is empty using m element >"+ lMessage +"<");
            }
            lNotif.setMessage(lMessage);
            lNotif.setDate(data.optString("d"));
            lNotif.setTime(data.optString("t"));
            lNotif.setStartDate(data.optString("sd"));
            lNotif.setEndDate(data.optString("ed"));

            lNotif.setLinkUrl(data.optString("lurl"));

            // "HM" = "Y" means more message content is available from the server
            String lMoreAvail;
            lMoreAvail = data.optString("HM");
            // Any other value, including a missing "HM" key, skips the server fetch.
            if (lMoreAvail.equals("Y"))
            {
                lLogger.warn("Message has More");
                if (StartActivity.gRestapi == null) {
                    lLogger.error("RestAPI is not initialised");
                } else {
                    // This object is passed as the callback, so when getMsgs completes,
                    // onRestapiResult broadcasts mMsgId.
                    StartActivity.gRestapi.getMsgs("notRcv", this);
                }
            }

            // Message id; if it can't be parsed the current time is used
            String lMsgCode = data.optString("i");
            // lMsgCode is never null because optString returns "", so the return below is never
            // reached; a missing "i" fails to parse and falls back to the current time.
            if (lMsgCode !=null) {
                try {
                    // For example, "1234" gives 1234. "abc" or an empty value throws, and the
                    // catch uses the current time in milliseconds.
                    mMsgId = Long.parseLong(lMsgCode);
                }catch (Exception pe)
                {   lLogger.error("Parse Exc: " + pe.getMessage()+"setting MsgId to current Datetime");
                    mMsgId = lNow.getTime();}
            }else
            {
                lLogger.warn("Incorrectly formatted push >"+ data.toString() +"<");
                return;
            }

            lNotif.setMsgId(mMsgId);
            // Every new notification is stored with status 0.
            lNotif.setStatus(0);
            lLogger.info("Title >"+ lNotif.getTitle() +"< Message >"+ lNotif.getMessage()+"< Date >"+ lNotif.getDate()+"< Time >"+ lNotif.getTime()+"< lurl >"+ lNotif.getLinkUrl()+"< sd >"+ lNotif.getStartDate()+"< ed >"+ lNotif.getEndDate()+"< MsgId "+ mMsgId);
            // Runs before every put. Put, save and resetCurrentToLast then run in that order, and
            // if one throws, the later steps are skipped and the error is only logged.
            CacheUtils.initNotifications();
            try {
                CacheUtils.putNotification(mMsgId,lNotif);
                lLogger.info("Notification >" + lNotif.getTitle() + "< added");
                CacheUtils.saveNotifications("notificationReceiver");
                CacheUtils.resetCurrentToLast();
                }
                catch (Exception pe) {
                    lLogger.error("Put Notification Exc:" + pe.getMessage());
                }

        } catch (Exception pe)
            {
            lLogger.error("Push Exc: "+pe.getMessage());
            }

    }

    // ********************************************************************
    // Callback from getMsgs: broadcasts the current message id
    // ********************************************************************
    @Override
    public void onRestapiResult(int requestCode, int resultCode){
        Logger lLogger = new Logger(mClass,"onRestapiResult");
        lLogger.info("RequesrCode  resultCode "+ resultCode);

        // Request and result codes are not checked, so the broadcast goes out on every result,
        // using the context from Utils.
        showMenuActivityFromMainThread(Utils.getContext(),mMsgId);
    }

    // ********************************************************************************************
    // showMenuActivityFromMainThread
    // Sends a broadcast with the message id to the school specific receiver
    // ********************************************************************************************
    public void showMenuActivityFromMainThread(final Context pContext,long pMsgId) {
        Logger lLogger = new Logger("NotificationReceiver","showMenuActivityFromMainThread");

        // Join action prefix to School Code
        String lReceiveAddr = "com.dratavel." + StartActivity.gSchoolCode;
        lLogger.info("receiveAddr >"+lReceiveAddr+"<");
        final Intent lIntent = new Intent(lReceiveAddr);

        lIntent.putExtra("messageid",pMsgId); // set the last message id
        // Only receivers registered for this exact action get the id, as a long extra named
        // "messageid".
        pContext.sendBroadcast(lIntent);
        }

}
