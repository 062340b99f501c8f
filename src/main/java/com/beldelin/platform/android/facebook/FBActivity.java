/*
 * Runs one Facebook operation, chosen by the intent extra "act", inside a title-less activity that
 * only shows a progress spinner. onCreate restores or creates the active Session and calls
 * doAction, which either starts opening the session with the "user_friends" permission or, once it
 * is open, runs the action: a token login through Beldelin, a feed or requests web dialog, or an
 * FQL friend query. SessionStatusCallback calls doAction again whenever the session reaches a
 * usable state and finishes the activity when it closes. Login, feed and request results are kept
 * in errorCode, message and entity and passed to static Beldelin listeners in onDestroy. Friend
 * queries report straight to their own listeners from the request callback.
 */
package com.beldelin.platform.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.Beldelin.LoginListener;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class FBActivity extends Activity{
	
	/**
	 * The feed or requests dialog currently shown, if any; closeDialog dismisses it and sets it to
	 * null.
	 */
	private WebDialog dialog;
	/**
	 * A single callback instance, so that onStart and onStop add and remove the same object.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Outcome reported from onDestroy. It stays at -1 and "Fail" unless a success path sets
	 * errorCode to 0.
	 */
	int errorCode = -1;
	String message = "Fail";
	BeldelinEntity entity = null;
	
	/**
	 * Becomes 1 when a dialog error closes a still-open session. The dialog listeners then skip
	 * finish().
	 */
	int failureCount = 0;
	//The flag:if login is in progress
	boolean loginInProgress = false;
	
	/**
	 * Turns session state changes into activity steps: a failed or closed session ends the
	 * activity, OPENING waits, and every other state runs doAction again.
	 */
	private final class SessionStatusCallback implements Session.StatusCallback {
		private FBActivity activity = FBActivity.this;
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			BeldelinUtil.logd(FBActivity.class.getName(), "SessionStatusCallback:" + state);
			// A failed login also clears the stored token, so the next attempt does not reuse it.
			if(SessionState.CLOSED_LOGIN_FAILED.equals(state)){
				BeldelinToastUtil.showMessage(activity, "Login failed");
				if(session != null){
					session.closeAndClearTokenInformation();
				}
				activity.finish();
			}
			else if(SessionState.CLOSED.equals(state)){
				activity.finish();
			}
			else if(SessionState.OPENING.equals(state)){
				//do nothing
			}
			else{
				// Covers opened and token-updated states. This can fire more than once per login,
				// which is why the login branch of doAction has a loginInProgress guard.
				activity.doAction();
			}
		}
	}

	/**
	 * Needs Session.getActiveSession() to be non-null, which onCreate ensures. If the session is
	 * not open, the else branch starts opening it, and SessionStatusCallback calls back here once
	 * it opens.
	 */
	private void doAction() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			String action = this.getIntent().getStringExtra("act");
			if ("login".equals(action)) {
				// Stops a second token login while the first one is still waiting for its
				// LoginListener.
				if(loginInProgress){
					return;
				}
				loginInProgress = true;
				
				String accessToken = session.getAccessToken()+"";
				if(accessToken == null || "".equals(accessToken)){
					loginInProgress = false;
					this.finish();
				}
				else{
					// The activity stays open, showing the spinner, until Beldelin calls back. The
					// callback stores the result for onDestroy to report.
					Beldelin.facebookTokenLogin(FBActivity.this, accessToken, new LoginListener() {
						@Override
						public void onComplete(int errorCode, String message, BeldelinEntity entity) {
							FBActivity.this.errorCode = errorCode;
							FBActivity.this.message = message;
							FBActivity.this.entity = entity;
							loginInProgress = false;
							FBActivity.this.finish();
						}	
					});
				}
			}
			else if ("feed".equals(action)) {
				// Dismisses any earlier dialog, because doAction can run again on later session
				// callbacks.
				closeDialog();

				// Every intent extra, "act" included, is handed to the feed dialog as its
				// parameters.
				Bundle postParams = this.getIntent().getExtras();
				OnCompleteListener publishListener = new OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Reset on each completion, so only the current result decides whether the
						// activity finishes.
						failureCount = 0;
						if (error == null) {
							// A completion without a post_id has no error but counts as cancelled,
							// and errorCode stays -1.
							final String postId = values.getString("post_id");
							if (postId != null) {
								errorCode = 0;
								message = "Publish success." + "postId:" + postId;
								Toast.makeText(FBActivity.this, "Publish success", Toast.LENGTH_SHORT).show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(FBActivity.this.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
							}						
						} 
						else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							Toast.makeText(FBActivity.this.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
						} else {
							// Generic, ex: network error
							Session session=Session.getActiveSession();
							// Closing the session clears its token. failureCount only counts up
							// when a session was actually open to close.
							if (session!=null&&!session.isClosed()) {
							    session.closeAndClearTokenInformation();
							    failureCount++;
							}
							Toast.makeText(FBActivity.this.getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
						}
						
						// When failureCount is 1, finish() is skipped here. The activity is left
						// to the session's CLOSED callback.
						if(failureCount != 1){
							FBActivity.this.finish();
						}
					}
				};
				dialog = (new WebDialog.FeedDialogBuilder(FBActivity.this,
						Session.getActiveSession(), postParams)).setOnCompleteListener(publishListener).build();
				dialog.show();
			} 
			else if ("request".equals(action)) {
				closeDialog();

				Bundle params = this.getIntent().getExtras();
				OnCompleteListener requestListener = new OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						failureCount = 0; 
						if (error != null) {
							// Error text containing "4201" is treated the same as a user cancel,
							// so the session is kept.
							if (error instanceof FacebookOperationCanceledException || error.toString().contains("4201")) {
								Toast.makeText(FBActivity.this.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
							} else {
								Session session=Session.getActiveSession();
								if(session!=null&&!session.isClosed()) {
								    session.closeAndClearTokenInformation();
								    failureCount++;
								}
								Toast.makeText(FBActivity.this.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
							}
						} else if (values != null) {
							String requestId = values.getString("request");
							if (requestId != null) {
								errorCode = 0;
								message = "Request sent." + "requestId:" + requestId;
								Toast.makeText(FBActivity.this.getApplicationContext(), "Request sent" + requestId, Toast.LENGTH_SHORT)
										.show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(FBActivity.this.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
							}
						}						
						if(failureCount != 1){
							FBActivity.this.finish();
						}
					}
				};
				dialog = (new WebDialog.RequestsDialogBuilder(FBActivity.this,
						Session.getActiveSession(), params)).setOnCompleteListener(requestListener).build();
				dialog.show();
			} 
			else if("getAppFriends".equals(action)) {
				// Checks the session again in case it closed after the isOpened check above.
				session=Session.getActiveSession();
				if (session==null) {
					return;
				}
				if (session.isClosed()) {
					return;
				}
				Bundle params = this.getIntent().getExtras();
				// Adds "1" or "0" to is_app_user, so the query returns either friends who use the
				// app or friends who do not.
				String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = ";
				if(params.containsKey("isAppUser") && params.getBoolean("isAppUser")) {
					fqlQuery += "1";
				}
				else {
					fqlQuery += "0";
				}
				// Paging is only added when both keys are present, with limit > 0 and offset >= 0.
				// Offset comes first: limit 20 and offset 40 give " limit 40, 20".
				if(params.containsKey("limit") && params.containsKey("offset") && params.getInt("limit")>0 && params.getInt("offset")>=0) {
					fqlQuery+=" limit "+params.getInt("offset")+", "+params.getInt("limit");
				}
				// The query is sent as the "q" parameter, together with the other extras from the
				// bundle.
				params.putString("q", fqlQuery);
				
				Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback(){
					public void onCompleted(Response response) {
						// Once finishing has begun, a later completion is ignored, so the listener
						// is not called again.
						if(FBActivity.this.isFinishing()){
							return;
						}
						// The activity finishes before the listener runs. Results arrive through
						// the static listener, not through this activity.
						FBActivity.this.finish();
						if(Beldelin.FACEBOOK_GET_APP_FRIENDS_LISTENER != null) {
							if(response == null) {
								Beldelin.FACEBOOK_GET_APP_FRIENDS_LISTENER.onIOException(new IOException("Request error,response is null"));
							}
							else {
								// Failures are reported as exception types: no response becomes an
								// IOException, an API error a MalformedURLException, and missing
								// data a FileNotFoundException. On success the listener gets the
								// raw JSON text.
								if(response.getError() != null){
									Beldelin.FACEBOOK_GET_APP_FRIENDS_LISTENER.onMalformedURLException(new MalformedURLException(response.getError()+""));
								}
								else if(response.getGraphObject() == null || response.getGraphObject().getInnerJSONObject() == null) {
									Beldelin.FACEBOOK_GET_APP_FRIENDS_LISTENER.onFileNotFoundException(new FileNotFoundException("response data is null"));
								}
								else {
									Beldelin.FACEBOOK_GET_APP_FRIENDS_LISTENER.onComplete(response.getGraphObject().getInnerJSONObject().toString());
								}
							}
						}
					}
				});
				request.executeAsync();
			} 
			else if("getFriends".equals(action)) {
				// Same flow as getAppFriends, but without the is_app_user filter.
				session=Session.getActiveSession();
				if (session==null) {
					return;
				}
				if (session.isClosed()) {
					return;
				}
				Bundle params = this.getIntent().getExtras();
				String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
				if(params.containsKey("limit") && params.containsKey("offset") && params.getInt("limit")>0 && params.getInt("offset")>=0) {
					fqlQuery+=" limit "+params.getInt("offset")+", "+params.getInt("limit");
				}
				params.putString("q", fqlQuery);
				
				Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback(){
					public void onCompleted(Response response) {
						if(FBActivity.this.isFinishing()){
							return;
						}
						FBActivity.this.finish();
						if(Beldelin.FACEBOOK_GET_FRIENDS_LISTENER != null) {
							if(response == null) {
								Beldelin.FACEBOOK_GET_FRIENDS_LISTENER.onIOException(new IOException("Request error,response is null"));
							}
							else {
								if(response.getError() != null){
									Beldelin.FACEBOOK_GET_FRIENDS_LISTENER.onMalformedURLException(new MalformedURLException(response.getError()+""));
								}
								else if(response.getGraphObject() == null || response.getGraphObject().getInnerJSONObject() == null) {
									Beldelin.FACEBOOK_GET_FRIENDS_LISTENER.onFileNotFoundException(new FileNotFoundException("response data is null"));
								}
								else {
									Beldelin.FACEBOOK_GET_FRIENDS_LISTENER.onComplete(response.getGraphObject().getInnerJSONObject().toString());
								}
							}
						}
					}
				});
				request.executeAsync();
			}
			else if("getFriendsByNamePrefix".equals(action)){
				// Same flow as getFriends, with an optional name-prefix filter.
				session=Session.getActiveSession();
				if (session==null) {
					return;
				}
				if (session.isClosed()) {
					return;
				}
				Bundle params = this.getIntent().getExtras();
				String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
				if(params.containsKey("namePrefix") && !params.getString("namePrefix").equals("")) {
					// strpos(...) = 0 keeps the names where the prefix is found at position 0. For
					// a prefix of "an", this adds: and strpos(lower(name),"an") = 0.
					fqlQuery+=" and strpos(lower(name),\""+escapeFqlString(params.getString("namePrefix"))+"\") = 0";
				}
				if(params.containsKey("limit") && params.containsKey("offset") && params.getInt("limit")>0 && params.getInt("offset")>=0) {
					fqlQuery+=" limit "+params.getInt("offset")+", "+params.getInt("limit");
				}
				params.putString("q", fqlQuery);
				
				Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback(){
					public void onCompleted(Response response) {
						if(FBActivity.this.isFinishing()){
							return;
						}
						FBActivity.this.finish();
						if(Beldelin.FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER != null) {
							if(response == null) {
								Beldelin.FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER.onIOException(new IOException("Request error,response is null"));
							}
							else {
								if(response.getError() != null){
									Beldelin.FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER.onMalformedURLException(new MalformedURLException(response.getError()+""));
								}
								else if(response.getGraphObject() == null || response.getGraphObject().getInnerJSONObject() == null) {
									Beldelin.FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER.onFileNotFoundException(new FileNotFoundException("response data is null"));
								}
								else {
									Beldelin.FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER.onComplete(response.getGraphObject().getInnerJSONObject().toString());
								}
							}
						}
					}
				});
				request.executeAsync();
			}
			else if ("share".equals(action)) {

			}
		} else {
			// The session is not open yet. A session that is neither open nor closed can be opened
			// in place. A closed session cannot be reopened, so Session.openActiveSession creates
			// a new active session.
			session = Session.getActiveSession();
			if (!session.isOpened() && !session.isClosed()) {
				OpenRequest openRequest = new OpenRequest(this).setPermissions(
						new String[]{"user_friends"}).setCallback(statusCallback);
				session.openForRead(openRequest);
			} else {
				List<String> permissions =new ArrayList<String>();
				permissions.add("user_friends");
				Session.openActiveSession(this, true,permissions, statusCallback);
			}
		}
	}

	/**
	 * Escapes backslashes first, then quotes. For example, a"b becomes a\"b, and a\ becomes a\\.
	 * Doing it in the other order would double the backslashes added for the quotes.
	 */
	private static String escapeFqlString(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Static, so callers can clear the active session's token without starting this activity.
	 */
	public static void logout() {
		Session session = Session.getActiveSession();
		if (session!=null && !session.isClosed()) {
		    session.closeAndClearTokenInformation();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// Passes the login activity's result to the session, which moves it on to opened or failed
		// and so fires statusCallback.
		session.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window has no title and a transparent background. A spinner stays up while the
		// action runs.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		ProgressBar pb = new ProgressBar(this);
		this.setContentView(pb);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();
		// An existing active session is reused as is. Otherwise one is restored from saved state
		// or newly created, then made active.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			// A cached token lets the session open silently, without showing the login UI.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				OpenRequest openRequest = new OpenRequest(this).setCallback(statusCallback);
				session.openForRead(openRequest);
			}
		}
		// Runs even while the session is still opening. In that case doAction calls open, and the
		// real action runs from the status callback.
		doAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the session with the instance state so that onCreate can restore it after the
		// activity is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is only registered between onStart and onStop. State changes that happen
		// while stopped are not delivered.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onDestroy() {
		// Results are reported here, so each finish() path (success, cancel, error or closed
		// session) reaches the listener once. A login that did not reach errorCode 0 also clears
		// the session token.
		final String action = this.getIntent().getStringExtra("act");
		if ("login".equals(action)&&Beldelin.BELDELIN_FACEBOOK_LOGIN_DIALOG_LISTENER != null) {
			if(errorCode != 0){
				message = "Facebook Login fail";
				Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
			}
			Beldelin.BELDELIN_FACEBOOK_LOGIN_DIALOG_LISTENER.onComplete(errorCode, message, entity);
		}
		else if("feed".equals(action)&&Beldelin.BELDELIN_FACEBOOK_FEED_DIALOG_LISTENER != null){
			Beldelin.BELDELIN_FACEBOOK_FEED_DIALOG_LISTENER.onComplete(errorCode, message);
		}
		else if("request".equals(action) && Beldelin.BELDELIN_FACEBOOK_REQUEST_DIALOG_LISTENER != null){
			Beldelin.BELDELIN_FACEBOOK_REQUEST_DIALOG_LISTENER.onComplete(errorCode, message);
		}
		// The dialog is dismissed before super.onDestroy so that it does not outlive its activity.
		closeDialog();
		super.onDestroy();
	}
	
	/**
	 * Exceptions from dismiss are ignored, so teardown goes on either way.
	 */
	private void closeDialog() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} 
		catch (Exception e) {
		}
	}

}
