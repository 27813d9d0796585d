/*
 * Reports a completed in-app purchase to the service from a background thread and passes the
 * server's boolean verdict to a callback. A constructor copies the product id, purchase period,
 * trial flag, and the store's JSON and signature from a billing purchase. send posts these as a
 * UTF-8 form to a signed endpoint, stores the status and body on the callback, and calls info(),
 * then success() or fail(). Attempts repeat with a fresh client while doRetry() returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.DateTime;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Purchase extends Request
{
    /**
     * Also used as the tag by PurchaseStar.Callback's constructor.
     */
    protected static String TAG = "PurchaseRequest";
    
    private UserId   user_id;
    private String   product;
    private DateTime start;
    private DateTime end;
    private boolean  trial = false;
    private String   payment_data;
    private String   payment_signature;
     
    public Purchase(
            UserId userId,
            com.lorvino.billingutils.Purchase purchase, boolean trial
            )
    {
        user_id = userId;
        this.trial = trial;
        
        // With a null purchase only the user and trial flag are set; send reads start and end, so
        // it needs these fields filled.
        if (purchase != null)
        {
            product = purchase.getSku();
            start   = new DateTime(new Date(purchase.getPurchaseTime()));
            // The period collapses to the purchase instant: end refers to the same DateTime object
            // as start.
            end     = start;
            payment_data = purchase.getOriginalJson();
            payment_signature = purchase.getSignature();
        }
    }

    /**
     * Takes an explicit period as Joda times, converted through Date into the model DateTime;
     * start and end must be non-null whenever purchase is.
     */
    public Purchase(UserId userId, com.lorvino.billingutils.Purchase purchase, boolean trial, org.joda.time.DateTime start, org.joda.time.DateTime end)
    {
        user_id = userId;
        this.trial = trial;
        
        if (purchase != null)
        {
            product = purchase.getSku();
            this.start   = new DateTime(start.toDate());
            this.end     = new DateTime(end.toDate());
            payment_data = purchase.getOriginalJson();
            payment_signature = purchase.getSignature();
        }
    }

    @Override
    public void send(final GenericCallback callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                do {
                    callback.relax();
    
                    HttpClient hc = new DefaultHttpClient();
    
                    // The query holds only the version, so the signature does not cover the form
                    // fields.
                    String code = String.format("purchase?v=%s", Constants.SERVICE_VERSION);
                    String url = String.format(Constants.SERVICE_URL, code);
                    String secret = getSecret(code);
    
                    AppLog.Log(TAG, String.format("code=%s, url=%s", code, url));
    
                    HttpPost hp = new HttpPost(url);
                    hp.addHeader("secret", secret);
    
                    List<NameValuePair> nvp = new ArrayList<NameValuePair>();
                    
                    nvp.add(new BasicNameValuePair("user_id",           user_id.toString()));
                    nvp.add(new BasicNameValuePair("product",           product));
                    nvp.add(new BasicNameValuePair("start",             start.toString()));
                    nvp.add(new BasicNameValuePair("end",               end.toString()));
                    // The flag travels as "1" or "0", not as true or false.
                    nvp.add(new BasicNameValuePair("trial",             trial ? "1" : "0"));
                    nvp.add(new BasicNameValuePair("payment_data",      payment_data));
                    nvp.add(new BasicNameValuePair("payment_signature", payment_signature));
    
                    try {
                        UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvp, "UTF-8");
                        hp.setEntity(uefe);
                        // UrlEncodedFormEntity keeps its bytes in memory, so reading the content
                        // here for the log does not consume the body that is sent.
                        AppLog.Info(TAG, "POST arguments: %s", IOUtils.toString(uefe.getContent()));
                    } catch (UnsupportedEncodingException e)
                    {
                        // Either failure is only logged; the request is still sent with whatever
                        // entity was set.
                        AppLog.Error(TAG, "При кодировании параметров возникла ошибка.");
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        AppLog.Error(TAG, "При превращении параметров в строку возникла ошибка.");
                        e.printStackTrace();
                    }
    
                    try
                    {
                        HttpResponse hr = hc.execute(hp);
                                        
                        callback.errorCode = hr.getStatusLine().getStatusCode();
                        callback.responseString = EntityUtils.toString(hr.getEntity());
                        
                        // The response is logged at error level for every status.
                        AppLog.Error(TAG, "response: " + callback.errorCode + " " + callback.responseString);
                        
                        callback.info();
                        
                        if (callback.errorCode != 200)
                        {
                            callback.fail();
                        }
                        else
                        {
                            // new Boolean(String) yields true only for "true" in any letter case,
                            // so "1", "ok" or an empty body all store false and still reach
                            // success(). The catch turns a failed cast, when callback is not this
                            // Callback type, into fail().
                            try
                            {
                                ((Callback)callback).result = new Boolean(callback.responseString);
                                
                                callback.success();
                            }
                            catch (Exception e)
                            {
                                callback.fail();
                            } 
                            
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        callback.fail();
                    }
                    finally
                    {
                        hc.getConnectionManager().shutdown();
                    }
                } while (callback.doRetry());
            }       
        }).start();
    }

    public static class Callback extends GenericCallback
    {
        /**
         * The server's verdict: false by default and for any body other than "true".
         */
        protected boolean result;

        public Callback(Activity activity)
        {
            super(Purchase.TAG, activity);
        }

        @Override
        public void success() throws UnsupportedEncodingException
        {
            AppLog.Error(TAG, "Пустой обработчик");
        }
    }
}
