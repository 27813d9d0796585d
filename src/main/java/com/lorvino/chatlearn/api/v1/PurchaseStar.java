/*
 * Posts an in-app product purchase to the purchase-star endpoint on a background thread and passes
 * the boolean answer to a callback. The buyer and product code go into the signed query, and an
 * optional beneficiary id goes into a UTF-8 form body. send then stores the status and body on the
 * callback, calls info(), and ends in success() or fail(). Attempts repeat with a fresh client
 * while doRetry() returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.billingutils.ProductsHelper;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class PurchaseStar extends Request
{
    protected static String TAG = "PurchaseStarRequest";
    
    private UserId      user_id;
    private ProductsHelper.InAppProduct product;
    /**
     * Optional; when it is null, the form body is empty and only the query identifies a user.
     */
    private UserId applies_to_user_id;
     
    public PurchaseStar(
            final UserId userId,
            final ProductsHelper.InAppProduct product,
            final UserId applies_to_user_id
            )
    {
        this.user_id = userId;
        this.product = product;
        this.applies_to_user_id = applies_to_user_id;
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
    
                    // Buyer and product are in the query, so unlike the form field they are
                    // covered by the signature from getSecret.
                    String code = String.format("purchase-star?v=%s&user_id=%s&product=%s",
                            Constants.SERVICE_VERSION,
                            user_id.toString(),
                            product.getProductCode()
                            );
                    String url = String.format(Constants.SERVICE_URL, code);
                    String secret = getSecret(code);
    
                    AppLog.Log(TAG, String.format("code=%s, url=%s", code, url));
    
                    HttpPost hp = new HttpPost(url);
                    hp.addHeader("secret", secret);
    
                    List<NameValuePair> nvp = new ArrayList<NameValuePair>();
                            
                    if (applies_to_user_id != null)
                    {
                        // This form field reuses the name user_id, separate from the buyer's
                        // user_id in the query.
                        nvp.add(new BasicNameValuePair("user_id", applies_to_user_id.toString()));
                    }
    
                    try {
                        UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvp, "UTF-8");
                        hp.setEntity(uefe);
                        // Logging reads the in-memory form entity, which does not use up the body
                        // sent below.
                        AppLog.Info(TAG, "POST arguments: %s", IOUtils.toString(uefe.getContent()));
                    } catch (UnsupportedEncodingException e)
                    {
                        // Encoding or logging errors are only logged; the request is still sent.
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
                        
                        // Every response is logged at error level, whatever its status.
                        AppLog.Error(TAG, "response: " + callback.errorCode + " " + callback.responseString);
                        
                        callback.info();
                        
                        if (callback.errorCode != 200)
                        {
                            callback.fail();
                        }
                        else
                        {
                            // result is true only when the body reads "true" in any letter case;
                            // any other 200 body stores false and still calls success(). A
                            // callback not of this Callback type fails the cast and ends in
                            // fail().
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
         * False until a 200 body equal to "true" in any letter case arrives.
         */
        protected boolean result;

        public Callback(Activity activity)
        {
            // Tags itself with Purchase's TAG rather than a tag of its own.
            super(Purchase.TAG, activity);
        }

        @Override
        public void success() throws UnsupportedEncodingException
        {
            AppLog.Error(TAG, "Пустой обработчик");
        }
    }
}
