package com.e1c.mobile;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Обеспечивает поддержку SMS - журнала сообщений для Android.
 *
 */
public class SMSLogImpl {

	/**
	 * 	Сопоставить тип сообщения из тех, что поддерживаются Android, с типом,
	 * поддерживаемым СМС-журналом
	 * 
	 * @param androidType тип сообщения, поддерживаемый Android
	 * @return тип сообщения, поддерживаемый СМС-журналом.
	 */
	public static int mapMessageType(int androidType) {
		switch (androidType) {
		case Telephony.Sms.MESSAGE_TYPE_SENT:
			return 5;
		case Telephony.Sms.MESSAGE_TYPE_DRAFT:
			return 1;
		case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
			return 2;
		case Telephony.Sms.MESSAGE_TYPE_FAILED:
			return 3;
		case Telephony.Sms.MESSAGE_TYPE_QUEUED:
			return 4;
		}
		
		return 0;
	}

	/**
	 * Добавить запись сообщения в результат выборки СМС-журнала
	 *
	 * @param ptr - указатель на результат выборки СМС-журнала
	 * @param address - адрес абонента
	 * @param date - дата создания сообщения
	 * @param dateSent - дата отправки сообщения
	 * @param message - текст сообщения
	 * @param messageType - тип отправляемого сообщения
	 * @param read - признак "прочитано"
	 */
	public native static void addRecordToResult(long ptr, String address, long date, long dateSent, String message, int messageType,
			int read);
	
	/**
	 * Добавить запись ММС-сообщения в результат выборки СМС-журнала
	 *
	 * @param ptr - указатель на результат выборки СМС-журнала
	 * @param messageId - идентификатор ММС сообщения
	 * @param addresses - адреса абонентов
	 * @param date - дата создания сообщения
	 * @param dateSent - дата отправки сообщения
	 * @param text - текст сообщения
	 * @param messageType - тип отправляемого сообщения
	 * @param readed - признак "прочитано"
	 */
	public native static void addMMSRecord(long ptr, String messageId, String[] addresses, long date, long dateSent, String text, int messageType,
			int readed);
	
	
	/**
	 * Добавить вложение ММС-сообщения в результат выборки СМС-журнала
	 *
	 * @param ptr - указатель на результат выборки СМС-журнала
	 * @param mime_type - MIME-тип вложения
	 * @param data - данные вложения
	 */
	public native static void addMMSAttachment(long ptr, String mime_type, byte[] data);
	
	/**
	 * Найти сообщения в соответствии с заданными условиями и заполнить результат из полученной выборки.
	 *
	 * @param filter
	 * @param resultPtr
	 */
	@Keep
	public static void doFindQuery(String filter, long resultPtr) {

		Cursor cursor = App.sActivity.getContentResolver().query(MessageUris.getSmsUri(), new String[] { "address", "date", "date_sent",
			"body", "type", "read" },
				filter, null, "date DESC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				for (int i = 0; i < cursor.getCount(); i++) {

					String address = cursor.getString(cursor.getColumnIndex("address"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					long date_sent = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String body = cursor.getString(cursor.getColumnIndex("body"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					int read = cursor.getInt(cursor.getColumnIndex("read"));

					boolean samsungDevice = isSamsung();

					int mapType = SMSLogImpl.mapMessageType(type);
					
					// Если телефон из семейства Samsung, значит используем date_sent
					addRecordToResult(resultPtr, address, 
							samsungDevice ? date_sent : date, 
							samsungDevice ? date : date_sent,
							body, mapType, read);
					cursor.moveToNext();
				}
			}

			cursor.close();
		}
	}

	@Keep
	public static boolean isSamsung() {
		return Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung");
	}
	
	/**
	 * Найти все ММС-сообщения и заполнить результат из полученной выборки.
	 *
	 * @param resultPtr
	 */
	@Keep
	public static void findAllMMS(long resultPtr) {

		Cursor cursor = App.sActivity.getContentResolver().query(MessageUris.getMmsUri(), new String[] { "_id", "date", "date_sent", "msg_box", "read" },
				null, null, "date DESC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				for (int i = 0; i < cursor.getCount(); i++) {

					// Получение идентификатора ММС-сообщения
					String mid = cursor.getString(cursor.getColumnIndex("_id"));
					// Получение адреса ММС-сообщения
					String [] address = getMmsAddresses(mid);
					
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					long date_sent = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String body = getMmsText(mid);
					int msgBox = cursor.getInt(cursor.getColumnIndex("msg_box"));
					int read = cursor.getInt(cursor.getColumnIndex("read"));

					addMMSRecord(resultPtr, mid, address, date, date_sent, body, mapMessageType(msgBox), read);
	    			
	    			cursor.moveToNext();
	    		}
	    	}

	    	cursor.close();
	    }
	}	
	
	/**
	 * Сопоставить тип сообщения из Android , с типом сообщения, поддерживаемым СМС-журналом
	 * 
	 * @param type - тип сообщения [Android]
	 * @return - тип сообщения [SMS-журнал]
	 */
	@Keep
	public static String getAndroidSMSType(int type){
		
		int result = 0;
		
		switch (type) {
		case 1:
			result = Telephony.Sms.MESSAGE_TYPE_DRAFT;
			break;
		case 2:
			result = Telephony.Sms.MESSAGE_TYPE_OUTBOX;
			break;
		case 3:
			result = Telephony.Sms.MESSAGE_TYPE_FAILED;
			break;
		case 4:
			result = Telephony.Sms.MESSAGE_TYPE_QUEUED;
			break;
		case 5:
			result = Telephony.Sms.MESSAGE_TYPE_SENT;
			break;
		default:
			result = Telephony.Sms.MESSAGE_TYPE_INBOX;
		}
		return String.valueOf(result);
	}	
	
	/***
	 * Получить список телефонных номеров отправителей/получателей ММС - сообщений
	 * 
	 * @param msgId - идентификатор ММС-сообщения
	 * @return - список телефонных номеров отправителей/получателей ММС - сообщения
	 */
	public static String[] getMmsAddresses(String msgId)
	{
		// Выборка данных по опр. id ммс-сообщения
		String selectionAdd = "msg_id=" + msgId;
		// Формируем uri для запроса
	    Uri uriAddress = Uri.parse(String.format("content://mms/%s/addr", msgId));
		// Запрос и получение данных из СМС-журнала
	    Cursor cAdd = App.sActivity.getContentResolver().query(uriAddress, null, selectionAdd, null, null);

	    String[] addresses = null;
	    
	    // Перебор выбранных данных
	    if (cAdd != null) {
	    	
	    	addresses = new String[cAdd.getCount()];
	    	
	    	if(cAdd.moveToFirst())
	    	{
	    		for(int i = 0; i < cAdd.getCount(); i++)
				{
					addresses[i] = cAdd.getString(cAdd.getColumnIndex("address"));
					cAdd.moveToNext();
				}
	    	}
	    	
	    	cAdd.close();
	    }
		
		return addresses;
	}
	
	//TODO Придумать более подходящее название для метода
	/***
	 * Получить текст ММС-сообщения
	 * 
	 * @param msgId - идентификатор ММС-сообщения
	 * @return - текст (тело) ММС-сообщения
	 */
	public static String getMmsText(String msgId){
		
		// Выборка данных по опр. id ммс-сообщения
	    String selectionPart = "mid=" + msgId;
	    // Формируем uri для запроса
	    Uri uri = Uri.parse("content://mms/part");
	    // Запрос и получение данных из СМС-журнала
	    Cursor cPart = App.sActivity.getContentResolver().query(uri, null, selectionPart, null, null);

	    // Возвращаемое сообщение
	    String body = "";
	    
	    // Чтение вложений
	    if (cPart != null) {
	        if (cPart.moveToFirst()) {
	            
	        	for (int i = 0; i < cPart.getCount(); i++) {
	        		
	            	String partId = cPart.getString(cPart.getColumnIndex("_id"));
	            	String type = cPart.getString(cPart.getColumnIndex("ct"));
	            	
	            	if ("text/plain".equals(type)) {
						String data = cPart.getString(cPart.getColumnIndex("_data"));
						
						// Если данные (_data) не пустые, то получаем текст сообщения из вложения
						if (data != null) {
							body += readPartText(partId);
						} 
						// Иначе, сразу получаем текст ммс
						else {
							body += cPart.getString(cPart.getColumnIndex("text"));
						}
					}
	            	
	            	cPart.moveToNext();
	            }	        	
	        }
			
			cPart.close();
		}
		return body;
	}
	
	// TODO Придумать более подходящее название для метода
	/***
	 * Получить сообщение вложения
	 * 
	 * @param mmsPartId - идентификатор вложения ММС - сообщения
	 * @return - сообщение вложения
	 */
    public static String readPartText(String mmsPartId){
    	                
    	Uri partURI = Uri.parse("content://mms/part/" + mmsPartId);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();

        try {
            is = App.sActivity.getContentResolver().openInputStream(partURI);
            
            // Если is не пуст, то преобразуем его в строку
            if (is != null) {
            	
            	InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                
                String line = reader.readLine();
                
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                    if (line != null)
                        sb.append('\n');
                }
            }
			
		} catch (IOException e) {
			// TODO В случае исключение вернуть null или пустую строку? или причина иная?
		}finally{
			if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
		}
        
        return sb.toString();
    }
    
    // TODO Придумать более подходящее название для метода
	/***
	 * Получить данные вложения
	 * 
	 * @param mmsPartId - идентификатор вложения ММС - сообщения
	 * @return Массив байт
	 */
    public static byte[] readPartBytes(String mmsPartId){
    	                
    	Uri partURI = Uri.parse("content://mms/part/" + mmsPartId);
        InputStream is = null;
        
        try {
            is = App.sActivity.getContentResolver().openInputStream(partURI);
            
            // Если is не пуст, то преобразуем его в массив байт
            if (is != null) {
            	
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	
            	int count;
            	int bufSize = 1024;
            	byte[] buffer = new byte[bufSize];

            	while ((count = is.read(buffer, 0, bufSize)) != -1) {
            	    baos.write(buffer, 0, count);
            	}

            	baos.flush();
            	
            	return baos.toByteArray();
            }
			
		} catch (IOException e) {
			// TODO В случае исключение вернуть null?
		}finally{
			if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
		}
        
        return null;
    }
	
    /***
     * Загрузить вложения ммс-сообщения в выборку
     * 
     * @param msgId - идентификатор ММС сообщения
     * @param mmsRef - ссылка на результат выборки СМС-журнала
     */
    @Keep
    public static void loadAttachments(String msgId, long mmsRef){
    	
    	// Выборка данных по опр. id ммс-сообщения
		String selection = "mid=" + msgId;
		// Формируем uri для запроса
		Uri uri = Uri.parse("content://mms/part");
		// Запрос и получение данных из СМС-журнала
		Cursor c = App.sActivity.getContentResolver().query(uri, null, selection, null, null);
    	
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					
					String partId = c.getString(c.getColumnIndex("_id"));
					String type = c.getString(c.getColumnIndex("ct"));
					if (!type.equals("text/plain")) {
						String data = c.getString(c.getColumnIndex("_data"));
						
						if (data != null) {
							
							// Получаем данные вложений
							byte[] body = readPartBytes(partId);
							// Добавляем вложение в выборку, если его удалось прочитать
							if (body != null)
								addMMSAttachment(mmsRef, type , body);
						}
					}
					c.moveToNext();
				}
			}
			c.close();
		}
    }
    
	public static class MessageUris{
		
		final public static Uri smsUri = Uri.parse("content://sms?simple=true");
		final public static Uri mmsUri = Uri.parse("content://mms");
		
		static public Uri getSmsUri(){
			return smsUri;
		} 

		static public Uri getMmsUri(){
			return mmsUri;
		}
	}	
	
}
