/*
 * Sets a new password for an email address by posting both to the service's set-new-password
 * endpoint on a worker thread, reporting through a GenericCallback. Each attempt calls relax,
 * sends the form with a hashed secret header, stores the HTTP status and body on the callback and
 * calls success or fail; it repeats while doRetry returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.utils.Hash;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Установить новый пароль
 * 
 * email=<email>
 * password=<password>
 */
public class SetPassword extends Request {

	/**
	 * The base success only logs an error, so callers override it and read userId, which is filled
	 * from the numeric reply just before success runs.
	 */
	public static class Callback extends GenericCallback {

		protected UserId userId;
		
		public Callback(Activity activity) {
			super("LoginEMail.Callback", activity);
		}
		
		@Override
		public void success() throws UnsupportedEncodingException {
			AppLog.Error("LoginEMail.Callback.success", "Пустой обработчик");
		}
	}
		
	public String email;
	public String password;
	
	/**
	 * Конструктор
	 * @param email - EMail пользователя
	 * @param password - новый пароль
	 */
	public SetPassword(String email, String password) {
		this.email = email;
		this.password = password;
	}

	@Override
	public void send(final GenericCallback callback) {
        // send returns immediately; success and fail are invoked from this thread, not the
        // caller's.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    callback.relax();
                    HttpClient hc = new DefaultHttpClient();
                    String code = String.format("set-new-password?v=%s", Constants.SERVICE_VERSION);
                    // SERVICE_URL is formatted with the code, path plus version query, as its one
                    // argument.
                    String url = String.format(Constants.SERVICE_URL, code);
                    String secret = Hash.md5(Hash.md5(code) + Hash.md5("SERVICE_SECRET_SALT"));
                    
                    if(isDebug) {
                    	AppLog.Log("send", String.format("code=%s, url=%s", code, url));
                    }
                    
                    HttpPost hp = new HttpPost(url);
                    hp.addHeader("secret", secret);
                    
                    List<NameValuePair> nvp = new ArrayList<NameValuePair>();

                    try {
                    	nvp.add(new BasicNameValuePair("email", email));
                    	nvp.add(new BasicNameValuePair("password", password));

                        UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvp, "UTF-8");
                        hp.setEntity(uefe);
                    }
                    catch(UnsupportedEncodingException e) {
                        // If UTF-8 encoding throws, no entity is attached and the request is still
                        // sent, without a body.
                        e.printStackTrace();
                    }
                    
                    try {
                        HttpResponse hr = hc.execute(hp);
                        // The raw HTTP status goes into errorCode; any non-200 value goes straight
                        // to fail without parsing the body.
                        callback.errorCode = hr.getStatusLine().getStatusCode();
                        callback.responseString = EntityUtils.toString(hr.getEntity());
                                                
                        if(callback.errorCode != 200) {
                            callback.fail();
                        }
                        else {
                            try {
                                // Example: body "7" becomes UserId(7); the cast needs this class's
                                // Callback or the thread ends with a ClassCastException.
                                int user_id = Integer.parseInt(callback.responseString);
                                ((Callback)callback).userId = new UserId(user_id);
                                callback.success();
                            }
                            catch(NumberFormatException e) {
                                // A non-numeric 200 body containing "not recover" sets reason 1;
                                // fail runs in every non-numeric case.
                                if(callback.responseString.contains("not recover")) {
                                	callback.reason = 1;
                                }

                                callback.fail();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.fail();
                    } finally {
                        // The per-attempt client is shut down in finally so a thrown IOException
                        // does not leave its connections open.
                        hc.getConnectionManager().shutdown();
                    }
                } while(callback.doRetry());
            }
        });
        
        t.start();
	}
}
