/*
 * Runs the chat screen for one conversation. It reads the participants from the launching intent,
 * loads the stored messages for the conversation key, and lets the user send text, pictures,
 * voice, cards, scores and over messages. Every outgoing message is built by defaultMessage,
 * stored and listed by SendMessageTask, then uploaded by AsyncUploadMessageTask, whose result
 * updates the listed copy through refreshStatus. messageList holds the newest message at its head
 * and is shared with the adapter and the background tasks; unlistedMessages counts rows a task has
 * stored or loaded but not yet listed, so NewMessageAppendTask re-reads the right number of rows
 * when a download-done broadcast arrives. Moving to another page never starts it directly:
 * showInnerPage returns a JSON callback as this activity's result and finishes.
 */
package com.cyvofen.im;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyvofen.im.adapter.MessageListAdapter;
import com.cyvofen.im.common.Constant;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageCategory;
import com.cyvofen.im.model.ChatMessage.MessageStatus;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.cyvofen.im.service.biz.ChatMessageService;
import com.cyvofen.im.service.biz.ConfigService;
import com.cyvofen.im.service.biz.ServiceRecordDto;
import com.cyvofen.im.util.IMUtil;
import com.cyvofen.im.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cyvofen.im.chat.audio.IAudioEvent;
import cyvofen.im.chat.audio.MyAudioRecorder;
import cyvofen.im.chat.audio.Speex;

public class IMActivity extends Activity{

	/**
	 * Action names compared with the "action" extra of the launching bundle in init and
	 * handleAction, and written into the callback args by showInnerPage.
	 */
	private static final String ACTION_GIVE_GOURD = "giveGourd";
    private static final String ACTION_SEND_CARD = "sendCard";
    private static final String ACTION_HEALTH_RECORD = "healthRecord";
	private static final String ACTION_PATIENT_DETAIL = "patientDetail";
	private static final String ACTION_STUDIO_DETAIL = "studioDetail";
	private static final String ACTION_SEND_CONTENT = "sendContent";

	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult;
	 * CHAT_RESULT is instead the result code set by showInnerPage just before finishing.
	 */
	private static final int SELECT_FAMILY_RESULT = 23;
    private static final int MICRO_REPORT_RESULT = 22;
    private static final int CAMERA_RESULT = 21;
	private static final int ALBUM_RESULT = 20;
    private static final int CHAT_RESULT = 2001;

	/**
	 * Set by the camera option just before the capture intent is launched and read back in
	 * onActivityResult for CAMERA_RESULT, since the camera writes to this URI rather than
	 * returning the picture in the result; being static it is shared by every instance of this
	 * activity in the process.
	 */
	private static Uri imageFileUri;

	/**
	 * Newest message at the head (sends use addFirst and init treats getFirst as the last
	 * message), older history appended at the tail. The adapter keeps this same object, so tasks
	 * change it in place and then call notifyDataSetChanged.
	 */
	private LinkedList<ChatMessage> messageList;
	/** Messages stored or loaded by a task that has not yet put them in messageList. */
	private final AtomicInteger unlistedMessages = new AtomicInteger();
    /**
     * Stays null for the special doctor receiver, because onCreateOptionsMenu inflates no menu in
     * that case.
     */
    private MenuItem overItem;
	private ListView listView = null;

    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout chat_input_tool_layout;

    private LinearLayout chat_input_score_layout;
    private LinearLayout chat_input_no_service_layout;
    private TextView chat_input_no_service_title;

    private Button chat_input_score_ok_button;
    private LinearLayout chat_input_more_layout;
    private EditText chat_input_text;
    private Button chat_input_send_button;
    private Button chat_input_more_button;

    private Button im_chat_input_picture_button;
    private Button im_chat_input_card_button;
    private Button chat_input_select_service_button;
    private Button chat_input_audio_send_button;

    private ImageButton chat_voice_change_button;

    private ImageView im_chat_record_status_float;
    private ImageView im_chat_record_status_short;

	private MessageListAdapter listAdapter = null;

	private ChatMessageService messageService;
	private ConfigService configService;

	/**
	 * One player shared by every voice message in the list; playOrStop, playAudio and stopPlay all
	 * reset and reuse it, and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private MediaPlayer.OnCompletionListener playerCompletionListener;
	/**
	 * Rowid of the message whose audio was last started, -1 before any; playOrStop uses it to tell
	 * a second tap on the same item (stop only) from a tap on another item (switch).
	 */
	private long playingMessageId = -1;
    /**
     * Rating from 1 to 5, set by the star buttons as index plus one and sent by the score OK
     * button; it starts at 5 when no star is tapped.
     */
    private int score = 5;

    /**
     * Created once in onStart and registered there; onDestroy unregisters it when it exists.
     */
    private BroadcastReceiver IMDownloadDoneReceiver;

    private MyAudioRecorder audioRecorder = null;
    private String filePath;
    /**
     * True while the finger has moved above the top edge of the hold-to-talk button; recordStop
     * then discards the recording and the volume callback leaves the cancel icon in place.
     */
    private boolean isCanceled;
    private String receiverType;
    private String senderId;
    private String receiverName;
    private String receiverId;
    private String uniqueId;
    private String senderName;
    private String receiverPortrait;
    private String senderPortrait;
    /**
     * Status string from ServiceStatusTask, null until that task returns; "1" keeps the input bar
     * usable, while "-1" and "0" can show the no-service panel.
     */
    private String serviceStatus;
    public Speex speex = new Speex();
    private String clinicId;
    /**
     * Set in init when the receiver is the special doctor; it suppresses the menu, the service
     * status query and the no-service panel.
     */
    private boolean isDoctorKang;
    /**
     * Set when the launching bundle has a "freeChat" extra; it keeps the input bar visible
     * whatever the service status.
     */
    private boolean freeChat;

    /**
     * Built by the field initializer while the activity is constructed on the main thread, so
     * runnables posted here from recorder callbacks can change views.
     */
    protected Handler mainHandler = new Handler();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * The order matters: both services get this context before any call, setContentView runs
	 * before any findViewById, and messageList must be loaded before the adapter is built around
	 * it.
	 */
	private void init(){
		messageService = ChatMessageService.getInstance();
        messageService.setContext(this);
		configService = ConfigService.getInstance();
        configService.setContext(this);

        //set the left arrow
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		setContentView(R.layout.im_activity_layout);

        //receive param pass to IMActivity
		Bundle bundle = getIntent().getExtras();

        //receive senderId,senderName,senderPortrait,set property senderId,senderName,senderPortrait
        senderId = bundle.getString("senderId");
		senderName = bundle.getString("senderName");
		senderPortrait = bundle.getString("senderPortrait");

        //receive receiverId,receiverType
        receiverId = bundle.getString("receiverId");
		receiverType = bundle.getString("receiverType");
        //set property receiverType
		if(receiverType == null && receiverId != null){
			receiverType = IMUtil.getReceiverType(receiverId);
		}

        //set property isDoctorKang
        String doctorKangId = configService.getDoctorKangId();
        // When the receiver is the fixed literal id or the configured doctor id, the id is
        // switched to the configured one (the literal again when none is configured), the type is
        // forced to "doctor" and isDoctorKang is set.
        if("AKSO_KANG_DOCTOR".equals(receiverId) || receiverId.equals(doctorKangId)){
        	receiverId = doctorKangId;
        	if(receiverId == null){
        		receiverId = "AKSO_KANG_DOCTOR";
        	}
        	receiverType = "doctor";
        	isDoctorKang = true;
        }


		//receive receiverName and receiverPortrait
        receiverName = bundle.getString("receiverName");
		receiverPortrait = bundle.getString("receiverPortrait");
		// The conversation key that scopes every local and remote query; it is computed only after
		// receiverId may have been rewritten above, so both launch forms reach the same
		// conversation.
		uniqueId = IMUtil.generateUniqueId(senderId, receiverId);

        //set the Title
		setTitle(receiverName);

		// Marks the conversation read on the server and in the local store before the messages are
		// loaded, so the list starts out read.
		String currentUserId = configService.getConfig("USER", "userId").getValue();
		messageService.remoteUpdateReadStatus(uniqueId,currentUserId);
		messageService.localUpdateRead(uniqueId);
        
        //set message list ,get(uniqueId,20),return LinkedList
		messageList = messageService.localLastMessages(uniqueId, 20);
        ChatMessage lastMessage = null;
        if(!messageList.isEmpty()){
        	lastMessage = messageList.getFirst();
        }
		
		// A default system tip is inserted when the conversation is empty or its newest message is
		// a score or a gourd gift, unless this launch is itself a gourd gift. A JSON newest
		// message whose "sender" already equals the default text is left alone, so the tip is not
		// repeated; a non-JSON one, such as a score whose content is "5", gets the tip. The list
		// is reloaded afterwards because localAddMessage only writes the store.
		if((messageList.isEmpty() || lastMessage.getType() == MessageType.score || lastMessage
                .getType() == MessageType.presentGourd)
				&& !ACTION_GIVE_GOURD.equals(bundle.get("action"))){

            if(lastMessage != null && lastMessage.getContent().startsWith("{")){
                @SuppressWarnings("unchecked")
				Map<String, String> map = new Gson().fromJson(lastMessage.getContent(), new TypeToken<Map<String, String>>() {}.getType());
                if(!getResources().getString(R.string.im_chat_system_default_message).equals(map.get("sender"))){
                	//local add system tips
                	localAddSys();
                	messageList = messageService.localLastMessages(uniqueId, 20);
                }
            }else{
            	localAddSys();
                messageList = messageService.localLastMessages(uniqueId, 20);
            }
		}

		//set list
		listAdapter = new MessageListAdapter(messageList, this);
		listView = (ListView)findViewById(R.id.chat_message_list_view);
        listView.setAdapter(listAdapter);
		locateBottom();
		
		// Views and listeners must exist before handleAction, because sending a message ends in
		// SendMessageTask.onPostExecute, which touches listAdapter and listView.
		initView();
        initImageLoader(this);
		
		handleAction(bundle);

        // The flag is also stored per receiver in ConfigService, where ServiceStatusTask's
        // freeChatFlag check reads it on later launches.
        if(bundle.getString("freeChat") != null){
            configService.addFreeChatFlag(receiverId);
            freeChat = true;
        }
		
		// The special doctor conversation skips the service status query, so serviceStatus stays
		// null there and hideScore always shows the input bar.
		if(!isDoctorKang){
            new ServiceStatusTask().execute(getCurrentUserId(),receiverId);
        }
		
		// Rebuilds the list from the local store in the background, picking up rows written since
		// the load above.
		new NewMessageAppendTask().execute(getIntent());
	}

    /**
     * Adds the default system message locally.
     */
    private void localAddSys() {
        // Stored as JSON {"sender": default tip text, "receiver": ""} with status success; init
        // and handleAction recognise the tip by this "sender" value. It goes only to the local
        // store and is not uploaded.
        ChatMessage sysMsg = defaultMessage();
        Map<String, String> map = new HashMap<String, String>();
        map.put("sender", getResources().getString(R.string.im_chat_system_default_message));
        map.put("receiver", "");
        sysMsg.setContent(new Gson().toJson(map));
        sysMsg.setType(MessageType.system);
        sysMsg.setStatus(MessageStatus.success);
        messageService.localAddMessage(sysMsg);
    }

    /**
     * Handles three cases in priority order: "sendContent" sends the given text (an empty string
     * when none is given); any other non-empty action with a non-empty JSON callback is parsed as
     * a string map and routed to sendCard or handleGiveGourd, and other actions are ignored; with
     * no action, a user who has family members and whose newest message is the default tip is sent
     * to the family picker.
     */
    private void handleAction(Bundle bundle) {
    	String action = bundle.getString("action");
		String callback = bundle.getString("callback");
		
		if (ACTION_SEND_CONTENT.equals(action)) {
			String textContent = bundle.getString("content");
			if(textContent == null){
				textContent = "";
			}
			sendTextMessage(textContent);
		}else if(action != null && !"".equals(action) 
				&& callback != null && !"".equals(callback)){
		
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(callback, new TypeToken<Map<String, String>>() {}.getType());
			
			if (ACTION_SEND_CARD.equals(action)) {
				sendCard(params);
			} else if(ACTION_GIVE_GOURD.equals(action)){
                handleGiveGourd(params);
            }
		}else if(configService.hasFamily() && messageList.size() > 0){
    	
            // getFirst is the newest row, which after init is the default tip when one was just
            // added.
            ChatMessage lastTempMsg = messageList.getFirst();

            if(lastTempMsg.getType() == MessageType.system 
            		&& lastTempMsg.getContent() != null 
            		&& lastTempMsg.getContent().startsWith("{")){
			
                @SuppressWarnings("unchecked")
				Map<String, String> map = new Gson().fromJson(lastTempMsg.getContent(), 
                        new TypeToken<Map<String, String>>(){}.getType());
                //if the message is the default message
                if(getResources().getString(R.string.im_chat_system_default_message).equals(map.get("sender"))){
                    // The chosen family member comes back in onActivityResult under
                    // SELECT_FAMILY_RESULT and becomes a system message.
                    Intent intent = new Intent(this, IMFamilyActivity.class);
                    intent.putExtra("currentId", senderId);
                    startActivityForResult(intent, SELECT_FAMILY_RESULT);
                }
            }
    	}
	}

	/**
	 * Wraps raw text in a new outgoing message and hands it to the shared send path.
	 */
	private void sendTextMessage(String textContent) {
		ChatMessage message = defaultMessage();
        message.setContent(textContent);
        message.setType(MessageType.text);
        sendMessage(message);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

    /**
     * Sends a gift message only when the callback reports payStatus exactly "true"; the gourd
     * count string is stored as given as the content.
     */
    private void handleGiveGourd(Map<String, String> params) {
        String payStatus = params.get("payStatus");
        
        if(payStatus == null || !"true".equals(payStatus)){
            return;
        }
        
        String gourdCount = params.get("gourdCount");

        ChatMessage message = defaultMessage();
        message.setType(MessageType.presentGourd);
        message.setContent(gourdCount);
        sendMessage(message);
    }

    /**
     * Asks for confirmation with the card's "name" in the prompt; on OK the whole params map is
     * serialised to JSON as the card message content, and Cancel sends nothing.
     */
    private void sendCard(final Map<String, String> params){
        String template = getResources().getString(R.string.im_send_card_alert);
        new AlertDialog.Builder(this)
                .setMessage(String.format(template, params.get("name")))
                .setPositiveButton(R.string.im_chat_input_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatMessage cardMessage = defaultMessage();
                                cardMessage.setType(MessageType.card);
                                cardMessage.setContent(new Gson().toJson(params));
                                sendMessage(cardMessage);
                            }
                        }
                ).setNegativeButton(R.string.im_chat_input_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        ).create().show();
    }

    /**
     * Binds every input-area view and then wires the listeners, which capture these fields, so
     * setListeners has to stay last.
     */
    public void initView(){
        chat_input_send_button = (Button)this.findViewById(R.id.chat_input_send_button);
    	chat_input_text = (EditText)this.findViewById(R.id.chat_input_text);
        chat_input_more_button = (Button)this.findViewById(R.id.chat_input_more_button);

        swipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.chat_message_refresh_layout);

    	chat_input_more_layout = (LinearLayout)this.findViewById(R.id.chat_input_more_layout);
    	im_chat_input_picture_button = (Button)this.findViewById(R.id.im_chat_input_picture_button);
        chat_voice_change_button = (ImageButton)this.findViewById(R.id.chat_voice_change_button);
        chat_input_audio_send_button = (Button)this.findViewById(R.id.chat_input_audio_send_button);

        im_chat_record_status_float = (ImageView)this.findViewById(R.id.im_chat_record_status_float);
        im_chat_record_status_short = (ImageView)this.findViewById(R.id.im_chat_record_status_short);

        chat_input_score_layout = (LinearLayout)this.findViewById(R.id.chat_input_score_layout);
        chat_input_score_ok_button = (Button)this.findViewById(R.id.chat_input_score_ok_button);

        chat_input_tool_layout = (LinearLayout)this.findViewById(R.id.chat_input_tool_layout);
        im_chat_input_card_button = (Button)this.findViewById(R.id.im_chat_input_card_button);

        chat_input_no_service_layout = (LinearLayout)this.findViewById(R.id.chat_input_no_service_layout);
        chat_input_no_service_title = (TextView)this.findViewById(R.id.chat_input_no_service_title);
        chat_input_select_service_button = (Button)this.findViewById(R.id.chat_input_select_service_button);

        setListeners();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // For the special doctor no menu is inflated, so the over, service and studio items do not
        // exist and overItem stays null.
        if(!isDoctorKang){
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.im_menu, menu);
        overItem = menu.findItem(R.id.im_chat_menu_over);	
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Home, over and service report the item as handled; the studio item and anything else
        // return whatever the superclass returns.
        boolean selected = true;
        
        if (item.getItemId() == android.R.id.home){
        	// Leaves the chat through the result callback pointing at the main homepage, with a
        	// slide-out animation.
        	showInnerPage("main.homepage", null, null);
        	overridePendingTransition(0, R.anim.out_from_bottom);
        }else if(item.getItemId() == R.id.im_chat_menu_over){
            // Ending a service needs the network; the over message is sent, the menu item is
            // disabled so it cannot be sent twice, and the rating panel replaces the input bar.
            if (NetUtil.isNetworkAvailable(this)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.im_chat_item_over)
                        .setPositiveButton(R.string.im_chat_input_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                               
                                ChatMessage overMessage = defaultMessage();
                                overMessage.setType(MessageType.over);
                                overMessage.setContent(getString(R.string.im_message_over_text));
                                sendMessage(overMessage);

                                overItem.setEnabled(false);
                                
                                showScore();
                            }
                        }
                ).setNegativeButton(R.string.im_chat_input_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).create().show();
            } else {
            	Toast.makeText(this, R.string.im_message_over_toast, Toast.LENGTH_LONG)
                        .show();
            }
        }else if(item.getItemId() == R.id.im_chat_menu_service){
        	showInnerPage("patient-service-list", null, ACTION_STUDIO_DETAIL);
        }
        else{
        	if(item.getItemId() == R.id.im_chat_menu_studio){
	        	// clinicId is filled only by ServiceStatusTask, so before that task returns, or
	        	// without a clinic, the studio page is refused with a toast.
	        	if(clinicId != null){
		        	Map<String, String> params = new HashMap<String, String>();
	            	params.put("serverId", receiverId);
	            	params.put("ref", "im");
	            	showInnerPage("server", params, ACTION_STUDIO_DETAIL);
	            }else{
	            	Toast.makeText(this, R.string.im_message_clinic_toast, Toast.LENGTH_SHORT).show();
	            }
        	}
        	selected = super.onOptionsItemSelected(item);
        }

        return selected;
    }

    /**
     * Swaps the input toolbar for the rating panel and closes the more-options panel if it is
     * open.
     */
    public void showScore(){
    	chat_input_tool_layout.setVisibility(View.GONE);
    	chat_input_score_layout.setVisibility(View.VISIBLE);
        if(chat_input_more_layout.getVisibility() == View.VISIBLE){
            chat_input_more_layout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Closes the no-service and rating panels; the toolbar comes back only when the status is
     * unknown, the chat is free or the status is "1", so a "-1" status without free chat keeps it
     * hidden.
     */
    public void hideScore(){
        if(chat_input_no_service_layout.getVisibility() == View.VISIBLE){
            chat_input_no_service_layout.setVisibility(View.GONE);
        }
        if(chat_input_score_layout.getVisibility() == View.VISIBLE){
            chat_input_score_layout.setVisibility(View.GONE);
        }
        if(serviceStatus == null || freeChat || "1".equals(serviceStatus)){
            chat_input_tool_layout.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Builds {"url", "args" with both participants and the optional action, optional "params",
	 * "from": "native-im"} as JSON, puts it into the launch intent's "callback" extra, sets
	 * CHAT_RESULT and finishes, so opening any other page ends this chat screen.
	 */
	private void showInnerPage(String url, Map<String, String> params, String action){

        Map<String, String> args = new HashMap<String, String>();
        args.put("senderId", senderId);
        args.put("senderName", senderName);
        args.put("senderPortrait", senderPortrait);

        args.put("receiverId", receiverId);
        args.put("receiverName", receiverName);
        args.put("receiverPortrait", receiverPortrait);
        args.put("receiverType", receiverType);
        if(action != null){
        	args.put("action", action);	
        }

		Map<String, Object> callback = new HashMap<String, Object>();
    	callback.put("url", url);
    	callback.put("args", args);
    	if(params != null){
    		callback.put("params", params);
    	}
    	callback.put("from", "native-im");

    	Gson gson = new Gson();
		String callbackstr = gson.toJson(callback);

		Intent intent = getIntent();
		intent.putExtra("callback", callbackstr);
		setResult(CHAT_RESULT, intent);
		finish();
	}
	
	/**
	 * Opens the health profile page for the given record code through the result callback.
	 */
	public void showHealthRecord(String phrCode){
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("patientId", phrCode);
    	params.put("isFromNative", "true");
    	showInnerPage("native-healthprofile", params, ACTION_HEALTH_RECORD);
    }

    /**
     * Patients open the detail page and doctors the server page; any other type does nothing.
     */
    public void showCard(String id, String type){
        Map<String, String> params = new HashMap<String, String>();
        if("patient".equals(type)){
        	params.put("patientId", id);
        	params.put("isFromNative", "true");
            showInnerPage("native-detail", params, ACTION_PATIENT_DETAIL);
        }else if("doctor".equals(type)){
        	params.put("serverId", id);
        	params.put("ref", "im");
            showInnerPage("server", params, ACTION_STUDIO_DETAIL);
        }
    }

	/**
	 * A back press first closes an open more-options panel; only when it is already closed does
	 * the chat leave through the homepage callback.
	 */
	@Override
	public void onBackPressed() {
        if(chat_input_more_layout.getVisibility() == View.GONE){
            showInnerPage("main.homepage", null, null);
        	overridePendingTransition(0, R.anim.out_from_bottom);
            super.onBackPressed();
        }else{
            chat_input_more_layout.setVisibility(View.GONE);
        }
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The receiver exists only after onStart has run at least once.
        if(IMDownloadDoneReceiver != null){
            unregisterReceiver(IMDownloadDoneReceiver);
        }
		
		mediaPlayer.release();
	}

    private void setListeners(){
    	// temp tracks the latest text so afterTextChanged can swap buttons: typing "a" hides the
    	// more button and shows send, and clearing the field reverses it.
    	chat_input_text.addTextChangedListener(new TextWatcher(){
            private CharSequence temp = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(temp.length() > 0){
                    chat_input_more_button.setVisibility(View.GONE);
                    chat_input_send_button.setVisibility(View.VISIBLE);
                }else{
                    chat_input_more_button.setVisibility(View.VISIBLE);
                    chat_input_send_button.setVisibility(View.GONE);
                }

            }
        });

        // Focusing the text field closes the more-options panel so the keyboard and the panel do
        // not show together.
        chat_input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && chat_input_more_layout.getVisibility() == View.VISIBLE) {
					chat_input_more_layout.setVisibility(View.GONE);
				}
			}
		});

        // The field is cleared before the send starts; the button is only visible while the field
        // holds text, so empty text is not sent this way.
        chat_input_send_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	ChatMessage message = defaultMessage();
                message.setContent(chat_input_text.getText().toString());
                message.setType(MessageType.text);
                chat_input_text.setText("");
                sendMessage(message);

            }
        });
        
        // Pulling down loads older history onto the tail of the list; the task stops the refresh
        // spinner when it finishes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                new LoadHistoryTask().execute(0);
            }
        });

		// Hides the keyboard and drops focus first, so the focus listener and the keyboard do not
		// fight the panel toggle.
		chat_input_more_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                hideKeyboard(v);
                if (chat_input_text.hasFocus()) {
					chat_input_text.clearFocus();
				}
				if(chat_input_more_layout.getVisibility() == View.GONE){
					chat_input_more_layout.setVisibility(View.VISIBLE);
				}else{
					chat_input_more_layout.setVisibility(View.GONE);
				}
			}
		});

		im_chat_input_picture_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item 0 opens the gallery picker; any other choice inserts a new MediaStore image
				// row and passes its URI as the camera's output.
				final CharSequence[] items = {"相册", "拍照"};
				AlertDialog dlg = new AlertDialog.Builder(v.getContext())
						.setTitle("图片来源")
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Intent intent = new Intent(Intent.ACTION_PICK);
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
									startActivityForResult(Intent.createChooser(intent, "选择图片"), ALBUM_RESULT);
								} else {
									Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
									ContentValues values = new ContentValues(3);
									values.put(MediaStore.Images.Media.DISPLAY_NAME, new Date().getTime());
									values.put(MediaStore.Images.Media.DESCRIPTION, "description");
									values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
									// Kept in the static imageFileUri because the camera result
									// does not carry the picture; onActivityResult reads the image
									// back from this row.
									imageFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
									startActivityForResult(intent, CAMERA_RESULT);
								}
							}
						})
						.create();
				dlg.show();
			}
		});

        // Leaves for the family page with the sendCard action, through showInnerPage.
        im_chat_input_card_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Map<String, String> params = new HashMap<String, String>();
            	params.put("isFromNative", "true");
                showInnerPage("native-family", params, ACTION_SEND_CARD);
            }
        });
        
        // Toggles between the text field and the hold-to-talk button, swapping the icon, hiding
        // the keyboard when switching to voice and refocusing the field when switching back.
        chat_voice_change_button.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		if(chat_input_text.getVisibility() == View.VISIBLE){
        			hideKeyboard(v);
        			chat_input_text.setVisibility(View.GONE);
        			chat_input_audio_send_button.setVisibility(View.VISIBLE);
        			chat_voice_change_button.setImageDrawable(getResources().getDrawable(R.drawable.chat_bottom_keyboard_press));
        		}else{
        			chat_input_audio_send_button.setVisibility(View.GONE);
        			chat_input_text.setVisibility(View.VISIBLE);
        			chat_voice_change_button.setImageDrawable(getResources().getDrawable(R.drawable.chat_bottom_voice_button));
        			chat_input_text.requestFocus();
        		}
        		if(chat_input_more_layout.getVisibility() == View.VISIBLE){
        			chat_input_more_layout.setVisibility(View.GONE);
        		}
        	}
        });
        
        // Drives recording from touch: down starts, moving above the button's top edge marks
        // cancel, up stops; returning false leaves the button's own touch handling in place.
        chat_input_audio_send_button.setOnTouchListener(new View.OnTouchListener() {
        	boolean init = true;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					isCanceled = false;
					im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_1);
					if(im_chat_record_status_float.getVisibility() == View.GONE){
						im_chat_record_status_float.setVisibility(View.VISIBLE);
					}
					
					chat_input_audio_send_button.setText(R.string.im_chat_input_audio_send_button_press);
					
					init = true;
					
					// Tries to get the shared recorder up to 101 times: i reaches 101 on the last
					// attempt, after which "i <= 100" ends the loop, and an attempt that does not
					// throw stops it early.
					int i = 0;
					do {
						i++;

						try {
							// get singleton instance
							audioRecorder = MyAudioRecorder.getInstanse(true);
							init = false;
						} catch (Exception e) {
							init = true;
							e.printStackTrace();
						}
					}
					while (i <= 100 && init);
					if (audioRecorder == null) {
						Log.e("", "Recorder initial falied");
						return false;
					}
					
					
					// Each recording gets a new millisecond-named .wav file in the app's external
					// cache; SendMessageTask later writes the .spx version beside it.
					filePath = getExternalCacheDir().getPath() + "/" + new Date().getTime() + ".wav";

					audioRecorder.setOutputFile(filePath);
					// prepare and listen when preparing finished.
					audioRecorder.prepare(new IAudioEvent() {

						@Override
						public void audioRecordPeriodic(final int status, final int length) {
							// Volume updates are posted to mainHandler so the view changes run on
							// the main thread. Length up to 4 shows level 1, 5 to 7 show levels 2
							// to 4, and 8 or more shows level 5; while cancelled the cancel icon
							// is kept.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (!isCanceled) {
										if (length <= 4) {
											im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_1);
										} else if (length == 5) {
											im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_2);
										} else if (length == 6) {
											im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_3);
										} else if (length == 7) {
											im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_4);
										} else if (length >= 8) {
											im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_5);
										}
									}
								}
							});
						}
					});
					audioRecorder.start();
					break;
				case MotionEvent.ACTION_MOVE:
					// getY is relative to the button, so a negative value means the finger is
					// above its top edge; sliding back down clears the cancel mark.
					if (event.getY() < 0) {
						isCanceled = true;
						im_chat_record_status_float.setBackgroundResource(R.drawable.chat_record_cancel);
					}else{
						isCanceled = false;
						im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_1);
					}
					break;
				case MotionEvent.ACTION_UP:
					init = false;
					
					chat_input_audio_send_button.setText(R.string.im_chat_input_audio_send_button);
					// Stops the recorder and decides, from the cancel mark and the duration,
					// whether to send or discard the file.
					recordStop();
					break;
				default:
					break;
				}
				return false;
			}
		});
        
        chat_input_select_service_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Map<String, String> params = new HashMap<String, String>();
            	params.put("serverId", receiverId);
            	params.put("ref", "im");
                showInnerPage("server", params, ACTION_STUDIO_DETAIL);
            }
        });

        // Tapping star i sets score to i+1, fills stars 0..i and greys the rest; tapping the third
        // star (i = 2) gives score 3 with stars 3 and 4 grey.
        final int[] ids = {R.id.im_input_score_star_0,R.id.im_input_score_star_1,R.id.im_input_score_star_2,
        		R.id.im_input_score_star_3,R.id.im_input_score_star_4};
        final int length = ids.length;

        for (int i = 0; i < length; i++) {
            ImageButton starButton = (ImageButton)findViewById(ids[i]);
            final int finalI = i;
            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    score = finalI + 1;
                    for(int j = 0; j <= finalI; j++){
                            ((ImageButton)findViewById(ids[j])).setBackgroundResource(R.drawable.im_score_star_press);
                    }
                    if(finalI + 1 < length){
                    	for(int k = finalI + 1; k < length; k++){
                            ((ImageButton)findViewById(ids[k])).setBackgroundResource(R.drawable.im_score_star_gray);
                    	}
                    }
                }
            });
        }

        // Rating needs the network: it sends a score message, reports the score through ScoreTask
        // and restores the input area; unless the service status is "1", it then leaves for the
        // gift page.
        chat_input_score_ok_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(NetUtil.isNetworkAvailable(getApplicationContext())){
					ChatMessage scoreMessage = defaultMessage();
					scoreMessage.setType(MessageType.score);
					scoreMessage.setContent(score + "");
					sendMessage(scoreMessage);
                    new ScoreTask().execute();
                    hideScore();
                    if (!"1".equals(serviceStatus) ) {
                    	Map<String, String> params = new HashMap<String, String>();
	                	params.put("accountId", receiverId);
	                	params.put("accountName", receiverName);
	                    showInnerPage("handsel", params, ACTION_GIVE_GOURD);
	                }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.im_message_score_toast, Toast.LENGTH_SHORT).show();
                }
			}
		});

    }

    /**
     * The value from stop is treated as milliseconds: a cancelled recording or one of 1000 or less
     * is deleted, and a longer one whose file exists is sent with its length in whole seconds, so
     * 2600 becomes 2.
     */
    private void recordStop() {
		if (null != audioRecorder) {
			
			long duration = audioRecorder.stop();
			audioRecorder.reset();
			
			if(isCanceled){
				cancelRecord();
			} else if (duration <= 1000) {
				im_chat_record_status_float.setBackgroundResource(R.drawable.chat_record_duration_short);
				cancelRecord();
			} else if (new File(filePath).exists()) {
				ChatMessage audioMessage = defaultMessage();
				audioMessage.setType(MessageType.voice);
				audioMessage.setLocalContent(filePath);
				audioMessage.setVoiceDuration((int)duration / 1000);
				sendMessage(audioMessage);
			} else {
				Toast.makeText(this, R.string.im_chat_input_audio_not_exist, 
						Toast.LENGTH_SHORT).show();
			}
			
			// The floating status image is hidden in every branch once a recorder exists.
			im_chat_record_status_float.setVisibility(View.GONE);
		}
	}
    
    /**
     * Deletes the current recording file if it was written; a null path means nothing was
     * recorded.
     */
    private void cancelRecord(){
    	if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
    }

    /**
     * Every send goes through SendMessageTask, so storing, listing and uploading happen in that
     * order for each message.
     */
    public void sendMessage(ChatMessage message) {
        new SendMessageTask().execute(message);
    }

    /**
     * Finds the listed copy by rowid and, only when its status changed, copies the new status and
     * server message id, stopping at that match; the list is redrawn either way.
     */
    private void refreshStatus(ChatMessage message){
    	for(ChatMessage m : messageList){
    		if(m.getRowid() == message.getRowid()){
				if(m.getStatus() != message.getStatus()){
	    			m.setStatus(message.getStatus());
                    m.setMessageId(message.getMessageId());
                    break;
	    		}
			}
    	}
    	listAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls to the last adapter position, or to 0 for an empty list.
     */
    private void locateBottom(){
    	int size = messageList.size();
        int i = 0;
        if(size > 0){
            i = size - 1;
        }
    	listView.setSelection(i);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart also passes through onStart, which asks for a download again.
        messageService.downloadContactMessage();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each download-done broadcast starts a NewMessageAppendTask that rebuilds the list from
        // the local store.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.DOWNLOAD_DONE_BROADCAST_ACTION);

        if(IMDownloadDoneReceiver == null){
            IMDownloadDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    new NewMessageAppendTask().execute(intent);
                }
            };
        }
        registerReceiver(IMDownloadDoneReceiver, intentFilter);
        // Downloaded messages arrive through the "com.cyvofen.im.download.done" broadcast, which
        // appends them.
        messageService.downloadContactMessage();
    }

    /**
     * Prepares media, stores the message and lists it, then starts the upload; added is per task
     * instance and is true only when this task created the row.
     */
    class SendMessageTask extends AsyncTask<ChatMessage, Integer, ChatMessage> {

        private boolean added;

		@Override
		protected ChatMessage doInBackground(ChatMessage... params) {
            ChatMessage message = params[0];
            // Pictures are shrunk in place at their file path; voice is encoded to a .spx file
            // beside the .wav, and the message's local content stays as it was.
            if(message.getType() == MessageType.image){
                shrinkImage(message.getLocalContent());
            }else if(message.getType() == MessageType.voice){
                compressAudio(message.getLocalContent());
            }
			// A rowid of 0 means the message is not stored yet; the row is counted as unlisted
			// right after storing, so a NewMessageAppendTask running before onPostExecute still
			// re-reads it.
			if(message.getRowid() == 0){
	            long rowid = messageService.localAddMessage(message);
	            message.setRowid(rowid);
	            added = true;
	            unlistedMessages.incrementAndGet();
            }
			return message;
		}
		
		@Override
		protected void onPostExecute(ChatMessage message){
			super.onPostExecute(message);
            if (added) {
                // New messages go to the head, the newest end, and the unlisted count drops again
                // once the row is in the list.
                messageList.addFirst(message);
                unlistedMessages.decrementAndGet();
            }
            // The upload starts even for a message that was already stored; its result comes back
            // through refreshStatus.
            new AsyncUploadMessageTask().execute(message);
            listAdapter.notifyDataSetChanged();
            locateBottom();
		}
		
	}

    /**
     * The message returned by the upload is matched back to the listed copy by rowid in
     * refreshStatus.
     */
    class AsyncUploadMessageTask extends AsyncTask<ChatMessage, Integer, ChatMessage> {

        @Override
        protected ChatMessage doInBackground(ChatMessage... params) {
            return messageService.remoteUploadMessage(params[0]);
        }

        @Override
        protected void onPostExecute(ChatMessage message) {
            refreshStatus(message);
        }
    }

    /**
     * Async task to loading messages
     */
    class LoadHistoryTask extends AsyncTask<Integer, Integer, Integer> {

        private List<ChatMessage> messages;

        /**
         * An empty list is filled with the latest 20. Otherwise up to 20 messages older than the
         * oldest held one are appended at the end. The returned index is the count loaded minus 1:
         * loading 7 gives position 6.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            
	    	int size = messageList.size();
	    	
	    	if(size == 0){
	    		messages = messageService.localLastMessages(uniqueId, 20);
	    		size = messages.size();
	    	}else{
		    	ChatMessage lastElement = messageList.getLast();
		    	messages = messageService.localLastMessages(uniqueId, lastElement.getSendTime(), 20, true);

                size = messages.size();
            }
            // Loaded rows count as unlisted until onPostExecute appends them on the main thread.
            unlistedMessages.addAndGet(messages.size());

            int pos = 0;

            if(size > 0){
                pos = size - 1;
            }

            return pos;
        }

		@Override
		protected void onPostExecute(Integer pos) {
			super.onPostExecute(pos);
            // Older rows are appended at the tail, the old end, before the counter is lowered and
            // the view is jumped to the returned position.
            messageList.addAll(messages);
            unlistedMessages.addAndGet(-messages.size());
            swipeRefreshLayout.setRefreshing(false);
            listAdapter.notifyDataSetChanged();
            listView.setSelection(pos);
		}
    }

    class NewMessageAppendTask extends AsyncTask<Intent, Integer, Integer>{

        private LinkedList<ChatMessage> latest;

        @Override
        protected Integer doInBackground(Intent... params) {
        	List<ChatMessage> newList = null;
            // Counts listed and unlisted rows, so 20 listed plus one message stored but not yet
            // listed re-reads 21 rows.
            int size = messageList.size() + unlistedMessages.get();
            
            if(size == 0){
        		latest = messageService.localLastMessages(uniqueId, 20);
            }else{
            	// Refreshes as many latest rows as are listed, unlisted ones included, then
            	// prepends everything newer than the newest one, with 99999 as the upper bound.
            	latest = messageService.localLastMessages(uniqueId, size);
            	ChatMessage first = latest.getFirst();
            	newList = messageService.localLastMessages(uniqueId, first.getSendTime(), 99999, false);
            	latest.addAll(0, newList);
            }
            
            return 1;
        }
		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
            // Replaces the contents in place rather than assigning a new list, because the adapter
            // holds this list object.
            messageList.clear();
            messageList.addAll(latest);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills in every field shared by outgoing messages: conversation key, both participants, chat
     * category, local id and send time taken from the clock, marked read and in the uploading
     * state; callers set only the type and the content.
     */
    private ChatMessage defaultMessage(){
        ChatMessage message = new ChatMessage();
        message.setUniqueId(uniqueId);
        message.setLocalId(System.currentTimeMillis());
        message.setCategory(MessageCategory.chat);
        message.setReceiverType(receiverType);
        message.setIsRead(true);

        message.setSenderId(senderId);
        message.setSenderName(senderName);
        message.setSenderPortrait(senderPortrait);

        message.setReceiverId(receiverId);
        message.setReceiverName(receiverName);
        message.setReceiverPortrait(receiverPortrait);

        message.setStatus(MessageStatus.uploading);

        message.setSendTime(new Date());

        return message;
    }

    /**
     * The signed-in user is always the sender in this screen.
     */
    public String getCurrentUserId() {
        return senderId;
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatchTouchEvent = false;
        // On a press outside the focused text field or button, the keyboard and the more-options
        // panel are closed before the event is dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if(chat_input_more_layout.getVisibility() == View.VISIBLE){
                    chat_input_more_layout.setVisibility(View.GONE);
                }
            }
           dispatchTouchEvent = super.dispatchTouchEvent(ev);
        }else{
        	// Other events are dispatched to the window first and fall back to onTouchEvent when
        	// it does not take them.
        	if ( getWindow().superDispatchTouchEvent(ev) ) {  
        		dispatchTouchEvent = true;
            } else {  
            	dispatchTouchEvent = onTouchEvent(ev);  
            }  
        }
        return dispatchTouchEvent; 
	}

	/**
	 * Compares the event position with the view's rectangle in window coordinates; the comparisons
	 * are strict, so a touch exactly on an edge counts as outside and hides the input.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
        boolean hidden = false;
        if (v != null && (v instanceof EditText) || v instanceof Button || v instanceof ImageButton) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {

                hidden = false;
            } else {

                hidden = true;
            }
        }
        return hidden;
    }
	
	/**
	 * Hides the soft keyboard attached to the window of the given view.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The more-options panel closes after any result, cancelled or not; cancelled results are
		// otherwise ignored.
		chat_input_more_layout.setVisibility(View.GONE);
		if (resultCode != RESULT_CANCELED) {
			Uri inputImageUri = null;
			
			String uri = null;
			
            switch (requestCode) {
			case ALBUM_RESULT:
				// The gallery returns a content URI, which getPictureUri turns into a file path.
				inputImageUri = data.getData();
				uri = getPictureUri(inputImageUri);
				break;
			case CAMERA_RESULT:
				// The camera writes to the MediaStore row created before launch, so the path is
				// read from imageFileUri rather than from data.
				uri = getPictureUri(imageFileUri);
				break;
            case MICRO_REPORT_RESULT:
                Bundle bundle = data.getExtras();
                String content = bundle.getString("content");
                if(content != null){
                    ChatMessage microReport = defaultMessage();
                    microReport.setType(MessageType.microReport);
                    microReport.setContent(content);
                    sendMessage(microReport);
                }
                break;
            case SELECT_FAMILY_RESULT:
                // Builds a system message naming who the consultation is for, with the alias
                // preferred to the name; when the chosen record is not the sender's own, a second
                // line adds the age (skipped when the name equals the fixed literal in the check)
                // and the gender.
                String name = data.getStringExtra("name");
                String alias = data.getStringExtra("alias");
                String phrCode = data.getStringExtra("phrCode");
                String age = data.getStringExtra("age");
                String gender = data.getStringExtra("gender");

                if(alias != null){
                    name = alias;
                }
                ChatMessage message = defaultMessage();
                StringBuffer sb = new StringBuffer();
                String template = getResources().getString(R.string.im_message_chat_for);
                sb.append(String.format(template, name));
                if(!senderId.equals(phrCode)){
	                sb.append("\n");
	                if(age != null && !"自己".equals(name)){
	                	template = getResources().getString(R.string.im_message_chat_for_detail_age);
	                    sb.append(String.format(template + " ", age));
	                }
	                if(gender != null){
	                	template = getResources().getString(R.string.im_message_chat_for_detail_gender);
	                    sb.append(String.format(template, gender));
	                }
                }
                message.setContent(sb.toString());
                message.setType(MessageType.system);
                sendMessage(message);
                break;
			}
			
			// Gallery and camera results converge here and are sent as image messages with the
			// file path as local content.
			if(uri != null){
				ChatMessage imageMessage = defaultMessage();
                imageMessage.setType(MessageType.image);
                imageMessage.setLocalContent(uri);
                sendMessage(imageMessage);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	private String getPictureUri(Uri uri){
		String uriStr = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            // Retrieve image path from database
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            uriStr = cursor.getString(columnIndex);
            cursor.close();
        } else {
            uriStr = uri.toString();
        }
        if (uriStr != null && uriStr.startsWith("file://")) {
            uriStr = uriStr.substring(7);
        }
        return uriStr;
	}

	/**
	 * Downsamples to about screen size, recompresses toward 200 KB and overwrites the original
	 * file with the result.
	 */
	private void shrinkImage(String uriStr) {
        Bitmap bmp = resizeImageByScale(uriStr);
        if (null != bmp) {
			bmp = compressImage(bmp);
            saveImage(uriStr, bmp);
			bmp.recycle();
		}
    }

    /**
     * Replaces any existing file with a JPEG at quality 100; a write error is only printed.
     */
    private void saveImage(String path, Bitmap bmp){
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	private void saveSmallImage(Bitmap bmp, String path){
		double width = bmp.getWidth();
		double height = bmp.getHeight();
		
		// The limits come from the display: limitHeight is 0.2 times dh and limitWidth 0.3 times
		// dw, so dh = 1080 and dw = 1920 give 216 and 576.
		int dh = getWindowManager().getDefaultDisplay().getWidth();
		int dw = getWindowManager().getDefaultDisplay().getHeight();
		
		double limitHeight = dh * 0.2;
		double limitWidth = dw * 0.3;
		
		// The shorter side is clamped between 45 and its limit and the other side follows the
		// aspect ratio. For an 800x400 bitmap, scale is 2, the height becomes 216 and the width
		// 432, which is under 576.
		double scale = width / height;
		if(scale > 1){
			if(height < 45){
				height = 45;
			}else if(height > limitHeight){
				height = limitHeight;
			}
			width = height * scale;
			if(width > limitWidth){
				width = limitWidth;
			}
		}else{
			if(width < 45){
				width = 45;
			}else if(width > limitWidth){
				width = limitWidth;
			}
			height = width / scale;
			if(height > limitHeight){
				height = limitHeight;
			}
		}
		
		Matrix matrix = new Matrix();
	    matrix.postScale((float)width/bmp.getWidth(), (float)height/bmp.getHeight());
	    // The computed width and height serve both as the matrix scale factors and as the source
	    // region passed to createBitmap; the result is saved as path + "_small.jpg".
	    Bitmap smallBmp = Bitmap.createBitmap(bmp, 0, 0, (int)width, (int)height, matrix, true);
	    
		saveImage(path + "_small.jpg", smallBmp);
		smallBmp.recycle();
	}

	private Bitmap resizeImageByScale(String uriStr){
		int dh = getWindowManager().getDefaultDisplay().getWidth();
		int dw = getWindowManager().getDefaultDisplay().getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, which are needed to pick a sample size
        // before allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uriStr, options);
        
        // Each ratio is the image size over the display size, rounded up, and the larger one
        // becomes the sample size. A 4000x3000 image with dh = 1080 and dw = 1920 gives hRatio 3
        // and wRatio 3, so inSampleSize is 3; BitmapFactory may round that down to a power of two.
        int hRatio = (int) Math.ceil(options.outHeight / (float)dh);
        int wRatio = (int) Math.ceil(options.outWidth / (float)dw);
        if (hRatio > 1 || wRatio > 1) {
            if (hRatio > wRatio) {
                options.inSampleSize = hRatio;
            } else {
                options.inSampleSize = wRatio;
            }
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(uriStr, options);
    }
	
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes at quality 100 and, while the bytes exceed 200 KB in whole kilobytes, re-encodes
		// at 100, 90, 80 and so on down to 10, stopping once the quality counter reaches 0; the
		// final bytes are decoded back into a bitmap.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		
		while (baos.toByteArray().length / 1024 > 200) { 
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos); 
			options -= 10; 
			if(options == 0){
				break;
			}
		}
		
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}

    /**
     * image loader begin
     * @param context
     */
    public static void initImageLoader(Context context) {
        // Configures the global ImageLoader: cached images are capped at 1080x1920 in memory and
        // on disk, 3 loader threads run at low priority in LIFO order, and the disk cache is
        // capped at 50 MB and 100 files.
        StorageUtils.getOwnCacheDirectory(context, "akso/Cache");// 获取到缓存的目录地址
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(1080, 1920)
                // 即保存的每个缓存文件的最大长宽
                .diskCacheExtraOptions(1080, 1920, null) // 缓存到文件系统的参数。
                .threadPoolSize(3) // 线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2) // 优先级
                .denyCacheImageMultipleSizesInMemory()// 设置当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
                .diskCacheSize(50 * 1024 * 1024) // 缓存到文件的最大空间
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())// 将保存的时候的URI名称用MD5加密
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).diskCacheFileCount(100).build();// 缓存文件的最大个数
        ImageLoader.getInstance().init(config);// 全局初始化此配置
    }
	
	/**
	 * Derives the .spx path by replacing ".wav" in the source path and encodes the recording into
	 * it with Speex.
	 */
	private String compressAudio(String filePath){
		String target = filePath.replace(".wav", ".spx");
		speex.speexenc(filePath, target);
		return target;
	}
	
	public boolean isPlaying(){
		return mediaPlayer == null? false:mediaPlayer.isPlaying();
	}
	
	/**
	 * Tapping the item that is playing only stops it; tapping another item while something plays
	 * stops that one and starts the new one, and with nothing playing the new one starts.
	 */
	public void playOrStop(long rowid, String path, OnStartListener startListener, MediaPlayer.OnCompletionListener listener){
		if(isPlaying()){
			stopPlay();
			if(playingMessageId != rowid){
				playAudio(path,startListener,listener);
				playingMessageId = rowid;
			}
		}else{
			playAudio(path,startListener,listener);
			playingMessageId = rowid;
		}
	}
	
	/**
	 * Prepares synchronously, starts, then calls startListener and installs the completion
	 * listener; the listener is also kept so stopPlay can call it. A failure before start is only
	 * printed, so startListener is not called.
	 */
	public void playAudio(String path, OnStartListener startListener, MediaPlayer.OnCompletionListener listener){
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			startListener.onStart();
			mediaPlayer.setOnCompletionListener(listener);
			playerCompletionListener = listener;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After a manual stop the remembered completion listener is called directly, so the item's
	 * view gets the same callback as at a natural end.
	 */
	public void stopPlay(){
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.reset();
			if(playerCompletionListener != null){
				playerCompletionListener.onCompletion(mediaPlayer);
			}
		}
	}
	
	/**
	 * Called by playAudio right after playback starts.
	 */
	public interface OnStartListener {
		void onStart();
	}
	
	/**
	 * Reports the rating for the service that just ended, from the clinic, the patient (sender)
	 * and the server (receiver), with the end time taken as now.
	 */
	private class ScoreTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			ServiceRecordDto dto = new ServiceRecordDto();
			dto.setClinicId(clinicId);
			dto.setPatientId(getCurrentUserId());
			dto.setScore(Float.parseFloat(score+""));
			dto.setServerId(receiverId);
			dto.setEndTimestamp(System.currentTimeMillis());
			// The first lookup uses a very large bound and the second uses the rowid of the first
			// result; the start time is the send time of the second result, or 0 when either
			// lookup returns nothing.
			ChatMessage temp = messageService.localLastOverMessage(uniqueId, 9999999999L);
			long start = 0;
			
			if(temp != null){
				temp = messageService.localLastOverMessage(uniqueId, temp.getRowid());
				
				if(temp != null){
					start = temp.getSendTime().getTime();
				}
			}
			
			dto.setStartTimestamp(start);
			
			messageService.remoteScore(dto);
			return null;
		}
	}
	
	/**
	 * Takes the current user id and the receiver id in that order and, when a map comes back,
	 * stores the status and clinic id and decides whether the no-service panel replaces the input
	 * bar.
	 */
	private class ServiceStatusTask extends AsyncTask<String, Integer, Map<String, String>> {

		@Override
		protected Map<String, String> doInBackground(String... params) {
			return messageService.remoteServiceStatus(params[0], params[1]);
		}
		
		@Override
		protected void onPostExecute(Map<String, String> map){
			if(map != null){
				serviceStatus = map.get("status");
				clinicId = map.get("clinicId");

				if(!freeChat && !isDoctorKang){
                    // "-1" always shows the expired notice, and "0" shows the no-service notice
                    // unless free chat was chosen for this receiver earlier; free and
                    // special-doctor chats never see either.
                    if("-1".equals(serviceStatus)){
						showNoService(R.string.im_chat_input_service_expired);
					}else if("0".equals(serviceStatus)){
                        boolean choosedFreeService = configService.freeChatFlag(receiverId);
                        if(!choosedFreeService){
                            showNoService(R.string.im_chat_input_no_service);
                        }
                    }
				}
			}
			super.onPostExecute(map);
		}
		
	}

    /**
     * Shows the given notice text and hides the rating panel and the input toolbar, so no message
     * can be typed until hideScore or another page changes the state.
     */
    private void showNoService(int r) {
        chat_input_no_service_title.setText(r);
        chat_input_no_service_layout.setVisibility(View.VISIBLE);
        if(chat_input_score_layout.getVisibility() == View.VISIBLE){
            chat_input_score_layout.setVisibility(View.GONE);
        }
        if(chat_input_tool_layout.getVisibility() == View.VISIBLE){
            chat_input_tool_layout.setVisibility(View.GONE);
        }
    }

    public String getReceiverName(){
        return receiverName;
    }

    /**
     * Repeats the read marking done in init, remotely and then locally; before init has set
     * messageService it does nothing.
     */
    public void updateMessageRead(){
		if(messageService != null){
			String currentUserId = configService.getConfig("USER", "userId").getValue();
			messageService.remoteUpdateReadStatus(uniqueId,currentUserId);
			messageService.localUpdateRead(uniqueId);
		}
    }
}
