/*
 * Stores chat messages in the local SQLite table chat_record and syncs them with a remote HTTP
 * API, as one shared service instance. Local methods run SQL through getDBHelper() callbacks and
 * convert rows with toMessage and toContentValues. Remote methods take the token and current user
 * id from ConfigService, sign the URL with AuthUtil.generate and open an HttpURLConnection. Only a
 * 200 reply is parsed, and any exception is printed and turned into a null result, a zero count or
 * a reUpload status. AsyncTasks link the steps: downloadContactMessage fetches the conversation
 * list, and a DownloadMessageTask per conversation pulls, stores and announces new messages. The
 * context field must be set through setContext before any remote call or notification, because
 * those calls hand it to ConfigService or use it directly.
 */
package com.cyvofen.im.service.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvofen.im.common.Constant;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.RelationDto;
import com.cyvofen.im.service.BaseService;
import com.cyvofen.im.util.AuthUtil;
import com.cyvofen.im.util.DBHelper;
import com.cyvofen.im.util.DBUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

import cyvofen.im.chat.audio.Speex;

/**
 * Serializable, with readResolve mapping any deserialized copy back to the holder instance, so
 * only one service object is ever in use.
 */
public class ChatMessageService extends BaseService implements Serializable {
    
    /**
     * Private so the only instance comes from ServiceHolder; it fixes the database name once,
     * before any getDBHelper() call.
     */
    private ChatMessageService() {
    	dbName = DBUtil.defaultDBName();
    }
    
    /**
     * Holder idiom: the JVM builds the instance when ServiceHolder is first touched, so creation
     * is lazy and happens once even if several threads call this.
     */
    public static ChatMessageService getInstance() {
        return ServiceHolder.instance;
    }
    
    /**
     * Called by Java serialization after reading an object; returning the singleton throws away
     * the freshly read copy.
     */
    private Object readResolve() {
        return getInstance();
    }

    
    /**
     * 本地添加消息
     * @param message
     */
    public long localAddMessage(final ChatMessage message) {
        //本地添加
		Long insert = (Long) getDBHelper().executeSQL(new DBHelper.SQLCallBack() {
			@Override
			public Object execute(SQLiteDatabase db) {
				// Returns the new rowid, which SQLiteDatabase.insert gives as -1 when the insert
				// fails; toContentValues leaves rowid out, so SQLite always assigns a fresh one.
				return db.insert("chat_record", null, toContentValues(message));
			}
		});
		
        return insert;
    }
    
    public void localUpdateMessage(final ChatMessage message) {
    	getDBHelper().executeSQL(new DBHelper.SQLCallBack() {
			@Override
			public Object execute(SQLiteDatabase db) {
				// Matches on rowid alone, so the message must carry the rowid from localAddMessage
				// or from toMessage; otherwise no row changes and nothing reports it.
				return db.update("chat_record", toContentValues(message), "rowid=?", new String[]{"" + message.getRowid()});
			}
		});
    }
    
    /**
     * 本地查询（最后一页消息）
     * @param uniqueId
     * @param offset
     */
    public LinkedList<ChatMessage> localLastMessages(final String uniqueId, final int offset) {
    	@SuppressWarnings("unchecked")
		LinkedList<ChatMessage> list = (LinkedList<ChatMessage>)getDBHelper().querySQL(new DBHelper.SQLCallBack<List<ChatMessage>>() {
			@Override
			public List<ChatMessage> execute(SQLiteDatabase db) {
				LinkedList<ChatMessage> messages = new LinkedList<ChatMessage>();
				// LIMIT 0,? takes the offset argument as a row count from the start, so offset 20
				// yields the 20 newest messages of the conversation, newest first.
				Cursor cursor = db.rawQuery("SELECT rowid,type,status,content,local_content,sender_id,sender_name,sender_portrait,send_time,receiver_id,receiver_name,receiver_portrait,is_read,unique_identification,sender_is_me,voice_duration,message_id,local_id ,receiver_type,category FROM chat_record WHERE unique_identification = ? ORDER BY send_time DESC LIMIT 0,?", new String[]{uniqueId, "" + offset});
				while (cursor.moveToNext()) {
					messages.add(toMessage(cursor));
				}
				cursor.close();
				return messages;
			}
		});
        return list;
    }
    
    public long localMaxMessageId(final String uniqueId) {
		Long id = getDBHelper().querySQL(new DBHelper.SQLCallBack<Long>() {
			@Override
			public Long execute(SQLiteDatabase db) {
				// IFNULL makes an empty conversation report 0, so remoteMessages then asks the
				// server for messages starting from ID 0.
				Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(message_id),0) AS max_id FROM chat_record WHERE unique_identification = ?", 
						new String[]{uniqueId});
				long maxId = 0;
				while (cursor.moveToNext()) {
					maxId = cursor.getLong(cursor.getColumnIndex("max_id"));
				}
				cursor.close();
				return maxId;
			}
		});
        return id;
    }
    
    /**
     * 返回指定行之前最后一条type为7的本地消息
     */
    public ChatMessage localLastOverMessage(final String uniqueId, final Long rowId){
    	@SuppressWarnings("unchecked")
		ChatMessage message = (ChatMessage)getDBHelper().querySQL(new DBHelper.SQLCallBack() {
			@Override
			public Object execute(SQLiteDatabase db) {
				ChatMessage message = null;
				// The query has no ORDER BY; the loop below overwrites message with each row, so
				// the result is whichever matching row the cursor yields last, or null when none
				// match.
				Cursor cursor = db.rawQuery("SELECT rowid,type,status,content,local_content,sender_id,sender_name,sender_portrait,send_time,receiver_id,receiver_name,receiver_portrait,is_read,unique_identification,sender_is_me,voice_duration,message_id,local_id ,receiver_type,category FROM chat_record WHERE type = 7 and unique_identification = ? AND rowid < ?", new String[]{uniqueId, String.valueOf(rowId)});
				while (cursor.moveToNext()) {
					message = toMessage(cursor);
				}
				cursor.close();
				return message;
			}
		});
    	return message;
    }
    
    public List<ChatMessage> localLastMessages(final String uniqueId, final Date sendTime, final int offset, final boolean isHistory) {
    	// isHistory picks older rows (send_time below the given time) or newer rows (above it);
    	// both cases are still sorted newest first and capped at offset rows.
    	final String symbol = isHistory ? "<" : ">";
    	final String sql = "SELECT rowid,type,status,content,local_content,sender_id,sender_name,sender_portrait,send_time,receiver_id,receiver_name,receiver_portrait,is_read,unique_identification,sender_is_me,voice_duration,message_id,local_id ,receiver_type,category FROM chat_record WHERE unique_identification = ? AND send_time " 
    	+ symbol + " ? ORDER BY send_time DESC LIMIT 0,? ";
        List<ChatMessage> list = getDBHelper().querySQL(new DBHelper.SQLCallBack<List<ChatMessage>>() {
			@Override
			public List<ChatMessage> execute(SQLiteDatabase db) {
				List<ChatMessage> messages = new ArrayList<ChatMessage>();
				// send_time is stored as epoch milliseconds by toContentValues, so the Date is
				// bound as its getTime() value. Example: isHistory true, offset 10 gives at most
				// 10 messages sent before that instant.
				Cursor cursor = db.rawQuery(sql, new String[]{uniqueId, "" + sendTime.getTime(), "" + offset});
				while (cursor.moveToNext()) {
					messages.add(toMessage(cursor));
				}
				cursor.close();
				return messages;
			}
		});
        return list;
    }
    
    public void localUpdateRead(final String uniqueId) {
    	getDBHelper().executeSQL(new DBHelper.SQLCallBack() {
			@Override
			public Object execute(SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				// The boolean goes into SQLite as 1, the value toMessage maps to true and that
				// hasMessagesUnread's is_read = 0 test excludes.
				cv.put("is_read", true);
		    	// Marks every row of the conversation read, whichever side sent it; the server is
		    	// not told, which remoteUpdateReadStatus handles.
		    	db.update("chat_record", cv, "unique_identification=?", new String[] { uniqueId });
				return null;
			}
		});
    }
    
    /**
     * 把上一次未完成的消息状态登陆为待重传
     */
    public void localUpdateStatus(){
    	getDBHelper().executeSQL(new DBHelper.SQLCallBack() {
			@Override
			public Object execute(SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				cv.put("status", ChatMessage.MessageStatus.reUpload.getValue());
		    	// Moves every row whose stored status code is 1, across all conversations, to the
		    	// reUpload code; rows with any other status are left alone.
		    	db.update("chat_record", cv, "status = 1", null);
				return null;
			}
		});
    }
    
    /**
     * Returns at once; the fetch, store and notification happen in
     * DownloadMessageTask.doInBackground.
     */
    public void downloadMessages(String uniqueId) {
    	//不要占用主线程，另开任务异步调用
    	new DownloadMessageTask().execute(new String[]{ uniqueId });
    }
    
    //震动与响铃
    public void vibrateOrRing(){
    	// ConfigService is a shared instance, so it is handed this service's context before its
    	// settings are read.
    	ConfigService configService = ConfigService.getInstance();
    	configService.setContext(context);
		// The ring and vibration settings are checked only when notifications are on; with them
		// off, neither runs.
		if (configService.notified()){
			//ring
			if (configService.ring()) {
				// Each call creates its own player, released in the completion listener once the
				// sound ends, or in the catch block if set-up fails.
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					mp.prepare();
					// The listener is set before start() so a short sound cannot finish before its
					// release is wired up.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mp.start();
				} catch (Exception e) {
					e.printStackTrace();
					mp.release();
				}
			}
			//vibrate
			if (configService.vibrate()) {
				Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrates once for 500 milliseconds.
				vb.vibrate(500);
			}
		}
    }
    
    /**
     * 上传消息(同步)
     * @param message
     */
    public ChatMessage remoteUploadMessage(ChatMessage message) {        
        //同步上传消息
        String urlStr = "http://chat.example/api/open/v1/message/sender/" + message.getSenderId();
        // The sender id in the URL comes from the message, while the signing user id comes from
        // ConfigService.
        final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        // No query parameters are passed, so only the token and current user id feed the
        // signature.
        urlStr = AuthUtil.generate(urlStr,null,configService.token(), configService.currentUserId());
		
		Gson gson = new Gson();
		HttpURLConnection con = null;
	
		Long messageId = null;
		String content = null;
		Long sendTime = null;
		try {
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);  
            con.setDoInput(true);  
            // Only the connect timeout is set, to five minutes; the call is blocking and must run
            // off the main thread.
            con.setConnectTimeout(5 * 60 * 1000);  
            con.setUseCaches(false);  
            con.setRequestMethod("POST");           
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Charset", "UTF-8");
            
            con.connect();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());            
            
            // The body is the message wrapped in ChatMessageDTO and serialized by Gson, sent as
            // UTF-8 JSON.
            os.write(gson.toJson(new ChatMessageDTO(message)).getBytes("UTF-8"));
            os.flush();
            os.close();  
            
            int state = con.getResponseCode(); 
            // Any other status leaves messageId null, which marks the message for re-upload
            // further down.
            if(state==200){
   
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer sb = new StringBuffer(""); 
                String lines;
                while ((lines = in.readLine()) != null) {  
                    lines = new String(lines.getBytes(), "UTF-8");  
                    sb.append(lines);                     
                }   
                in.close();  
                
                JSONObject jsonObject = new JSONObject(sb.toString());
                // The reply's "data" value is read as a string and parsed again as its own JSON
                // object.
                JSONObject dataobj = new JSONObject(jsonObject.getString("data"));
                // Fields are read in order: if id parses but content or sendTime is missing, the
                // exception leaves messageId set, so the message still counts as sent and keeps
                // its old content or time.
                messageId = dataobj.getLong("id");
                content = dataobj.getString("content");
                sendTime = dataobj.getLong("sendTime");
            }
            
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (con != null)
				con.disconnect(); 
		}
        
        //刷新本地消息状态
		if (messageId != null){
			message.setMessageId(messageId);
			if (content != null && !"".equals(content)){
				message.setContent(content);
			}
			message.setStatus(ChatMessage.MessageStatus.success);
			if (sendTime != null)
				message.setSendTime(new Date(sendTime));
		} else {
			message.setStatus(ChatMessage.MessageStatus.reUpload);
		}
		localUpdateMessage(message);
        return message;
    }
    
    /**
     * The network call is made only when local rows for this conversation and receiver are still
     * unread, and it then runs in the background.
     */
    public void remoteUpdateReadStatus(String uniqueIdentification, String receiverId) {
    	if (hasMessagesUnread(uniqueIdentification, receiverId)) {
    		new AsyncSetMessageReadTask().execute(new String[]{ uniqueIdentification });
    	}
    }

    /**
     * 是否有未读消息
     * @param uniqueIdentification
     * @param receiverId
     */
    private boolean hasMessagesUnread(final String uniqueIdentification, final String receiverId) {

    	@SuppressWarnings("unchecked")
		boolean isUnRead = (Boolean)getDBHelper().querySQL(new DBHelper.SQLCallBack() {
			@Override
			public Object execute(SQLiteDatabase db) {
				int count = 0;
				// Counts unread rows addressed to receiverId in this conversation; a single result
				// row is expected, and a count above zero means true.
				Cursor cursor = db.rawQuery("SELECT COUNT(1) as cou FROM chat_record WHERE unique_identification = ? AND receiver_id = ? AND  is_read = 0", new String[]{uniqueIdentification, receiverId});
				while (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				return count > 0;
			}
		});

		return isUnRead;
    }

    /**
     * 将消息置为已读
     * @param uniqueIdentification
     */
	@SneakyThrows
	private void remoteSetMessagesRead(String uniqueIdentification) {
        //同步清除未读消息
        final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        String currentUserId = configService.currentUserId();

        // A POST with no body: the user id and conversation id travel only in the path.
        String urlStr = "http://chat.example/api/open/v1/message/readstatus/" + currentUserId + "/" + uniqueIdentification;
        urlStr = AuthUtil.generate(urlStr, null, configService.token(), currentUserId);

        HttpURLConnection connection = null;
        URL url;
        try {
            url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5 * 60 * 1000); //5分钟
            connection.connect();
            int state = connection.getResponseCode();
            // The reply is read to the end and then dropped; nothing local changes here, since the
            // local is_read flag is set only by localUpdateRead.
            if (state == 200){
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb= new StringBuffer();
                String lines;
                while ((lines = in.readLine()) != null) {
                    lines = new String(lines.getBytes(), "UTF-8");
                    sb.append(lines);
                }
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
    
    /**
     * 同步消息(同步)
     * 返回消息数
     * @param uniqueId
     */
    @SuppressWarnings("unchecked")
    @SneakyThrows
	public int remoteMessages(String uniqueId) {
        //同步服务端消息
        final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        String currentUserId = configService.currentUserId();
        // Asks only for messages after the highest message_id already stored, so a repeated sync
        // does not request what this conversation already holds.
        long localMaxId = localMaxMessageId(uniqueId);
        String urlStr = "http://chat.example/api/open/v1/message/receiver/" +  currentUserId;
        Map<String, String> params = new HashMap<String, String>();
        params.put("startMessageID", localMaxId + "");
        params.put("isHistory", "false");
        params.put("uniqueIdentification", uniqueId);
        urlStr = AuthUtil.generate(urlStr, params, configService.token(), currentUserId);
        
        List<ChatMessageDTO> list = null;
        HttpURLConnection connection = null;
        URL url;
        try {
            url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(5 * 60 * 1000); //5分钟
            connection.connect();
            // The input stream is opened before the status is checked; for an error status,
            // HttpURLConnection throws here, so the catch leaves list null and the method returns
            // 0.
            InputStream inputStream = connection.getInputStream();
            
            int status = connection.getResponseCode();
            if (status == 200) {
            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            	String tempLine = null;
            	StringBuffer sb = new StringBuffer();
            	while ((tempLine = reader.readLine()) != null) {
            		sb.append(tempLine);
            	}
				Gson gson = new Gson();
				// The TypeToken keeps the generic element type, so Gson builds ChatMessageDTO
				// objects instead of plain maps.
				list = gson.fromJson(sb.toString(), new TypeToken<List<ChatMessageDTO>>() {}.getType());
            }
        } catch (Exception e) { 
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        
        int count = 0;
        if (list != null) {
        		for (ChatMessageDTO chatMessageDTO : list) {
        			try{
            		ChatMessage message = chatMessageDTO.getMessage();
            		// Family and studio invites keep the status that came with the DTO; every
            		// other category is stored as success.
            		if (message.getCategory() != ChatMessage.MessageCategory.family_invite
            				&& message.getCategory() != ChatMessage.MessageCategory.studio_invite) {
            			message.setStatus(ChatMessage.MessageStatus.success);
        			}
            	
            		//预加载语音，否则会发生一次下载的过程,但过程无法反馈
            		if (message.getType() == ChatMessage.MessageType.voice){
            			String remoteUrl = message.getContent();
            			// The file name joins the sender id and the current time in milliseconds,
            			// for example sender "a" at 1000 gives "a1000.wav" in the external cache
            			// directory.
            			String localContent = context.getExternalCacheDir().getPath() + "/" + message.getSenderId() + new Date().getTime() + ".wav";
            			downloadSpx(localContent, remoteUrl);
            			message.setLocalContent(localContent);
            		}
            		// Each message is inserted on its own; an exception skips only that message.
            		// Example: three DTOs where the second throws gives a count of 2.
            		localAddMessage(message);
            		count++;
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
            	}
        }
        
        return count;
    }
    
    /*
     * 评价(同步)
     */
    public void remoteScore(ServiceRecordDto dto){
    	// Sends a service rating: the DTO is posted as JSON, and the reply is read and dropped, so
    	// the caller learns nothing about the outcome.
    	String urlStr = "http://chat.example/api/open/v1/openId/record";
    	//同步评价
        final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        urlStr = AuthUtil.generate(urlStr,null,configService.token(), configService.currentUserId());
		
		Gson gson = new Gson();
		HttpURLConnection con = null;
		try {			
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
			
			con.setDoOutput(true);  
            con.setDoInput(true);  
            con.setConnectTimeout(5 * 60 * 1000);  
            con.setUseCaches(false);  
            con.setRequestMethod("POST");           
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Charset", "UTF-8");
            
            con.connect();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());            
            
            // Gson serializes the given DTO as it is; no wrapper is added, unlike
            // remoteUploadMessage.
            os.write(gson.toJson(dto).getBytes("UTF-8"));
            os.flush();
            os.close();
            
            int state = con.getResponseCode();
            if(state==200){
   
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer sb = new StringBuffer("");  
                String lines;  
                while ((lines = in.readLine()) != null) {  
                        lines = new String(lines.getBytes(), "UTF-8");  
                        sb.append(lines);                     
                }   
                in.close(); 
            }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (con != null)
				con.disconnect();
		}
    }
    
    //下载语音并解码
    public void downloadSpx(String localFilePath, String remoteUrl){
    	// The .spx path is the .wav path with ".wav" replaced, for example "/c/a1.wav" becomes
    	// "/c/a1.spx"; String.replace changes every occurrence.
    	String spx = localFilePath.replace(".wav", ".spx");
    	File file = new File(spx);
		// An earlier file at that path is removed before the new download starts.
		if (file.exists()) {
			file.delete();
		}
		
		try {
			URL url = new URL(remoteUrl);
			URLConnection con = url.openConnection();
			// The content length is only printed; the copy loop below reads until end of stream.
			int intLength = con.getContentLength();
			System.out.println("长度 :" + intLength);
			// try-with-resources closes both streams even if the copy fails, before decoding
			// starts.
			try (InputStream is = con.getInputStream(); OutputStream os = new FileOutputStream(file)) {
				byte[] bs = new byte[1024];
				int len;
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
				}
			}
			 
			// Speex decodes the downloaded .spx into the .wav path that the caller stores; errors
			// are only printed, so the caller still records that path.
			if (file.exists()) {//speex解码
				Speex speex = new Speex();
				speex.speexdec(spx,localFilePath);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    
    
    
    /**
     * 查询当前用户接收消息列表（同步）
     */    
    @SneakyThrows
    public List<Map<String, String>> remoteMessageList() {
		//同步服务端消息
        final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        String currentUserId = configService.currentUserId();
        String urlStr = "http://chat.example/api/open/v1/message/receiver/" +  currentUserId + "/memberList";
        urlStr = AuthUtil.generate(urlStr, null, configService.token(), currentUserId);
        
        List<Map<String, String>> list = null;
        HttpURLConnection connection = null;
        URL url;
        try {
            url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(5 * 60 * 1000); //5分钟
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            
            int status = connection.getResponseCode();
            if (status == 200) {
            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            	String tempLine = null;
            	StringBuffer sb = new StringBuffer();
            	while ((tempLine = reader.readLine()) != null) {
            		sb.append(tempLine);
            	}
				Gson gson = new Gson();
				list = gson.fromJson(sb.toString(), new TypeToken<List<Map<String, String>>>() {}.getType());
            }
        } catch (Exception e) { 
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
	

        return list;
    }
    
    
    /*
	*查询会诊状态(同步)
	**/
    @SneakyThrows
    public Map<String, String> remoteServiceStatus(String currentId, String serverId) {
		final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        String url = "http://chat.example/api/open/v1/" + currentId + "/patient/service/confirmation";
        Map<String, String> params = new HashMap<String, String>();
        params.put("serverId", serverId);
        url = AuthUtil.generate(url,params,configService.token(), currentId);
        HttpURLConnection con = null;
        Map<String, String> data = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(5 * 60 * 1000); //5分钟
            con.connect();
            InputStream inputStream = con.getInputStream();

            int status = con.getResponseCode();
            if (status == 200) {
            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            	String tempLine = null;
            	StringBuffer sb = new StringBuffer();
            	while ((tempLine = reader.readLine()) != null) {
            		sb.append(tempLine);
            	}
				Gson gson = new Gson();
				// The whole reply must be a flat JSON object of string values to fit the
				// Map<String, String> type.
				data = gson.fromJson(sb.toString(), new TypeToken<Map<String, String>>() {}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }
        return data;
    }
    
    @SneakyThrows
    public List<RelationDto> remoteFamily(String currentId) {
		final ConfigService configService = ConfigService.getInstance();
        configService.setContext(context);
        String url = "http://chat.example/api/open/v1/relation/family/" + currentId;
        url = AuthUtil.generate(url,null,configService.token(), currentId);
        HttpURLConnection con = null;
        List<RelationDto> data = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(5 * 60 * 1000); //5分钟
            con.connect();
            InputStream inputStream = con.getInputStream();

            int status = con.getResponseCode();
            if (status == 200) {
            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            	String tempLine = null;
            	StringBuffer sb = new StringBuffer();
            	while ((tempLine = reader.readLine()) != null) {
            		sb.append(tempLine);
            	}
				Gson gson = new Gson();
				data = gson.fromJson(sb.toString(), new TypeToken<List<RelationDto>>() {}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }
        return data;
    }
    
    /**
     * 查询用户聊天列表
     */
    public void downloadContactMessage() {
    	// Both tasks are started without waiting, so the conversation sync and the family check
    	// run apart, with no fixed order between them.
    	new DownloadContactMessageTask().execute(new Integer[]{ });
    	checkFamily();
    }
    
    public void checkFamily(){
    	new CheckFamilyListTask().execute(new String[]{});
    }

    /**
     * Needs every column named in the SELECT lists above; getColumnIndex gives -1 for a missing
     * one and the getter then fails. Type, category and status are rebuilt from their stored int
     * codes.
     */
    private ChatMessage toMessage(Cursor cursor){
    	ChatMessage message = new ChatMessage();
        message.setRowid(cursor.getLong(cursor.getColumnIndex("rowid")));
    	message.setType(ChatMessage.MessageType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
        message.setContent(cursor.getString(cursor.getColumnIndex("content")));
        message.setLocalContent(cursor.getString(cursor.getColumnIndex("local_content")));
        message.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
        message.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
        message.setSenderPortrait(cursor.getString(cursor.getColumnIndex("sender_portrait")));
        long sendTimestamp = cursor.getLong(cursor.getColumnIndex("send_time"));
        message.setSendTime(new Date(sendTimestamp));
        message.setReceiverId(cursor.getString(cursor.getColumnIndex("receiver_id")));
        message.setReceiverName(cursor.getString(cursor.getColumnIndex("receiver_name")));
        message.setReceiverPortrait(cursor.getString(cursor.getColumnIndex("receiver_portrait")));
        // is_read is true only for a stored 1, matching what localUpdateRead writes.
        message.setIsRead(cursor.getShort(cursor.getColumnIndex("is_read")) == 1);
        message.setUniqueId(cursor.getString(cursor.getColumnIndex("unique_identification")));
        message.setVoiceDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
        message.setMessageId(cursor.getLong(cursor.getColumnIndex("message_id")));
        message.setLocalId(cursor.getInt(cursor.getColumnIndex("local_id")));
        message.setReceiverType(cursor.getString(cursor.getColumnIndex("receiver_type")));
        message.setCategory(ChatMessage.MessageCategory.valueOf(cursor.getInt(cursor.getColumnIndex("category"))));
        message.setStatus(ChatMessage.MessageStatus.valueOf(cursor.getInt(cursor.getColumnIndex("status"))));
        return message;
    }
    
    /**
     * Leaves rowid out, so inserts get a new one and updates never change it. Type, status,
     * category and send time must be non-null, because their values are read through method calls.
     */
    private ContentValues toContentValues(ChatMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("type", message.getType().getValue());
        cv.put("status", message.getStatus().getValue());
        cv.put("content", message.getContent());
        cv.put("local_content", message.getLocalContent());
        cv.put("sender_id", message.getSenderId());
        cv.put("sender_name", message.getSenderName());
        cv.put("sender_portrait", message.getSenderPortrait());
        // send_time is stored as epoch milliseconds, which both the time-range query and toMessage
        // rely on.
        cv.put("send_time", message.getSendTime().getTime());
        cv.put("receiver_id", message.getReceiverId());
        cv.put("receiver_name", message.getReceiverName());
        cv.put("receiver_portrait", message.getReceiverPortrait());
        cv.put("is_read", message.isRead());
        cv.put("unique_identification", message.getUniqueId());
        cv.put("voice_duration", message.getVoiceDuration());
        cv.put("message_id", message.getMessageId());
        cv.put("local_id", message.getLocalId());
        cv.put("receiver_type", message.getReceiverType());
        cv.put("category", message.getCategory().getValue());
        return cv;
    }

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
     
    /**
     * Nested holder: its static field is built when the class is first used, which gives lazy,
     * thread-safe creation.
     */
    private static class ServiceHolder {
        static final ChatMessageService instance = new ChatMessageService();
    }

    /**
     * 将消息置为已读
     */
    private class AsyncSetMessageReadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * params[0] is the conversation id; the returned 1 is not read by any code shown.
         */
        @Override
        protected Integer doInBackground(String... params) {
            remoteSetMessagesRead(params[0]);
            return 1;
        }

    }
    
    /**
     * Runs remoteMessages for params[0] off the main thread and reacts only when at least one
     * message was stored.
     */
    class DownloadMessageTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            int count = remoteMessages(params[0]);
            // Ring or vibration and the DOWNLOAD_DONE broadcast both happen from this background
            // thread, after the new rows are committed, so receivers can read them.
            if (count > 0) {//有未接收消息时，震动与响铃
                vibrateOrRing();
                //通知页面改变已读未读
                Intent intent = new Intent(Constant.DOWNLOAD_DONE_BROADCAST_ACTION);
                context.sendBroadcast(intent);
            }
            return null;
        }
    }
    
    /**
     * 查询用户聊天列表
     */
    private class DownloadContactMessageTask extends AsyncTask<Integer, Integer, Integer> {

    	/**
    	 * Fetches the conversation list and starts one more background download per entry,
    	 * skipping maps without a "uniqueIdentification" value.
    	 */
    	@Override
        protected Integer doInBackground(Integer... params) {
    		List<Map<String, String>> list = remoteMessageList();
    		if (list != null) {
    			for (Map<String, String> map : list) {
    				String uniqueId = map.get("uniqueIdentification");
    				if (uniqueId != null) {
    					downloadMessages(uniqueId);
    				}
    			}
    		}
        	return null;
        }    
   }

	/**
	 * Records in ConfigService whether the current user has any family relations; it does nothing
	 * when no user id is set.
	 */
	private class CheckFamilyListTask extends
			AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			ConfigService configService = ConfigService.getInstance();
			configService.setContext(context);
			String userId = configService.currentUserId();
			if (userId != null){
				List<RelationDto> data = remoteFamily(userId);
				// A null reply and an empty list both store false, so a network failure reads as
				// having no family.
				configService.hasFamily(data != null && data.size() > 0);
			}
			return null;
		}
	}
   
}
