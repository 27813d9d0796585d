package com.lorvino.chatlearn.api.v1;

import com.lorvino.utils.Hash;

/**
 * Абстрактный класс запроса к сервису
 */
public abstract class Request {
	public static final boolean isDebug = true;
	
	/**
	 * Метод для отправки запроса
	 * @param callback - абстрактное событие окончания отправки 
	 */
	public abstract void send(GenericCallback callback);
	
	/**
	 * Метод вычисляющий secret для указанного запроса
	 * @param code - идентификатор запроса
	 * @return код, который надо вставить в заголовок запроса
	 */
	public String getSecret(String code) {
		return Hash.md5(Hash.md5(code) + Hash.md5("SERVICE_SECRET_SALT"));
	}
}
