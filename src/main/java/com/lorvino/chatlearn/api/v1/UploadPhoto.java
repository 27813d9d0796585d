package com.lorvino.chatlearn.api.v1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.lorvino.chatlearn.api.v1.model.Image;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a user's photo as a JPEG, taken either from a file or from a Bitmap, and repeats the
 * upload while callback.doRetry() returns true.
 */
public class UploadPhoto extends Request {
	// [[ Static
	
	public static class Callback extends GenericCallback {
		/**
		 * Filled only after a 200 response whose body parses as a JSON object.
		 */
		protected Image image;
		public Callback (Activity activity) {
			super("UploadPhoto.Callback", activity);
		}
		@Override
		public void success () {
			// Пустой обработчик
			AppLog.Error("UploadPhoto.Callback.success", "Пустой обработчик");
		}
	}
	
	// ]]
	// [[ Constants
	
	/**
	 * Максимальный размер фото
	 */
	public static final int IMAGE_SIZE = 300;
	
	// ]]
	// [[ Members

	/**
	 * Идентификатор владельца фотографии
	 */
	UserId userId;
	
	/**
	 * Абсолютный путь к файлу с изображением, либо null, если файла нет, и передается объект Bitmap
	 */
	String fileName;

	/**
	 * Объект с изображением, либо null, если в fileName имя файла с фотографией
	 */
	Bitmap bitmap;

	/**
	 * Ориентация изображения
	 */
	int orientation;
	
	// ]]
	
	/**
	 * Конструктор
	 * @param userId			ID пользователя
	 * @param fileName		Путь к файлу с фотографией
	 * @param orientation Угол поворота фотографии, 0 - в нормальном положении
	 */
	public UploadPhoto (UserId userId, String fileName, int orientation) {
		this.userId = userId;
		this.fileName = fileName;
		this.orientation = orientation;
	}
	
	/**
	 * Конструктор
	 * @param userId			ID пользователя
	 * @param bitmap			Изображение
	 * @param orientation Угол поворота фотографии, 0 - в нормальном положении
	 */
	public UploadPhoto (UserId userId, Bitmap bitmap, int orientation) {
		this.userId = userId;
		this.bitmap = bitmap;
		this.orientation = orientation;
	}
	
	/**
	 * Конструктор без поворота изображения
	 * @param userId ID пользователя
	 * @param bitmap Изображение
	 */
	public UploadPhoto (UserId userId, Bitmap bitmap) {
		// orientation keeps its default of 0, so the image is not rotated.
		this.userId = userId;
		this.bitmap = bitmap;
	}

	@Override
	public void send (final GenericCallback callback) {
		// Создать поток для асинхронной передачи данных
		new Thread (new Runnable () {
			@Override
			public void run () {
				do {
					callback.relax ();
					HttpClient hc = new DefaultHttpClient ();
					// Подготовим сервис
					String code = String.format("upload-photo?v=%s"
							,Constants.SERVICE_VERSION
					);
					String url = String.format(Constants.SERVICE_URL, code);
					String secret = getSecret(code);
					AppLog.Log("UploadPhoto.send", String.format("code=%s, url=%s", code, url));

					HttpPost hp = new HttpPost(url);
					hp.addHeader("secret", secret);
					// With only a file name, the file is decoded downsampled toward IMAGE_SIZE x
					// IMAGE_SIZE, and the result is stored in the bitmap field.
					if (UploadPhoto.this.bitmap == null) {
						File file = new File (fileName);
						AppLog.Error("UploadPhoto:", "image length: %d", file.length ());
						// получим Bitmap из файла
						bitmap = BitmapUtilities.decodeSampledBitmapFromFile(fileName, IMAGE_SIZE, IMAGE_SIZE);
						// Если не смогли достать изображение - то отмена
						if (bitmap == null) {
							// The return leaves run() entirely, so doRetry() is not consulted
							// after a decode failure.
							callback.fail ();
							return;
						}
					}
					
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();

					// Перепишем изображение с учетом правильности ориентации
					Matrix matrix = new Matrix();
					// The rotation is made about the image centre: move the centre to the origin,
					// rotate, then move it back. For a 300x200 image that centre is (150, 100),
					// and a 90-degree turn yields 200x300.
					matrix.postTranslate(-w/2, -h/2);
					matrix.postRotate(orientation);
					matrix.postTranslate(w/2, h/2);
					// With filter true, pixels are smoothed when the image is not rotated by a
					// multiple of 90 degrees.
					Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

					// Прочитаем изображение в байты
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG quality 50 on the 0..100 scale trades detail for a smaller upload.
					rotated.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					byte[] bytes = baos.toByteArray();

					// Освобдим объекты изображения. rotated may be the source bitmap itself, which a
					// retry pass still needs: the source is recycled once the loop ends.
					if (rotated != bitmap)
						rotated.recycle();
					
					MultipartEntityBuilder me = MultipartEntityBuilder.create();
					me.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					// user_id and orientation travel in the multipart body, not in code, so the
					// secret is computed only from the version query.
					me.addTextBody("user_id", UploadPhoto.this.userId.toString());
					me.addTextBody("orientation", Integer.toString(UploadPhoto.this.orientation));
					// The part name comes from the current time in milliseconds, e.g.
					// 1234567890123.jpg.
					me.addBinaryBody("file", bytes, ContentType.DEFAULT_BINARY
						, String.format("%s.jpg", System.currentTimeMillis()));

					hp.setEntity(me.build());
					try {
						HttpResponse hr = hc.execute (hp);
						callback.errorCode = hr.getStatusLine ().getStatusCode ();
						callback.responseString = EntityUtils.toString (hr.getEntity ());
						callback.info ();
						
						if (callback.errorCode == 200) {
							// A 200 response whose body is not a JSON object calls fail() instead
							// of success().
							try {
								JSONObject jImage = new JSONObject (callback.responseString);
								((Callback) callback).image = new Image (jImage);
								callback.success ();
							} catch (JSONException e) {
								e.printStackTrace ();
								callback.fail ();
							}
						}
						else {
							callback.fail ();
						}
					} catch (IOException e) {
						e.printStackTrace ();
						callback.fail ();
					} finally {
						hc.getConnectionManager ().shutdown ();
					}
				} while (callback.doRetry());
				bitmap.recycle();
			}
		}).start ();
	}
}
