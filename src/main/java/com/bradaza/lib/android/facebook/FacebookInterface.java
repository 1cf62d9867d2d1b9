/*
 * Connects the Facebook Android SDK to native game code through static state and native callbacks.
 * onCreate resets state and starts the SDK. initInterface registers the login callback and the
 * profile and token trackers. The activity must pass onActivityResult through so that login
 * results reach the callback manager. Login, like checks, friend lists and profile pictures are
 * started on the UI thread and finish asynchronously. Each result is then posted to the GL thread
 * and delivered through one of the native methods, while accessToken, profile and friendsTable
 * hold the shared session state that the getters read.
 */
package com.bradaza.lib.android.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Misc;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface
{
	/**
	 * Each group of result codes has its own numbering, so the same int means different things: 0
	 * is a failed login but a found like.
	 */
	public static final int FBLoginCancelled = 1;
	public static final int FBLoginFailed = 0;
	public static final int FBLoginSuccessful = 2;

	public static final int FBLikeCheckFound = 0;
	public static final int FBLikeCheckNotFound = 1;
	public static final int FBLikeCheckFailed = 2;

	public static final int FBShareCompleted = 0;
	public static final int FBShareCancelled = 1;
	public static final int FBShareFailed = 2;
	
	/**
	 * Set true only at the end of initialize and cleared by reset; initInterface reads it to
	 * decide whether old registrations must be torn down first.
	 */
	static boolean initialized = false;
	static CallbackManager callbackManager;
	static AccessToken accessToken;
	static ProfileTracker profileTracker;
	static AccessTokenTracker accessTokenTracker;
	static Profile profile;
	/**
	 * Maps user id to display name and collects entries across friend-list pages; reset swaps in a
	 * new empty table.
	 */
	static Hashtable<String, String> friendsTable;
	
	public static native void nativeFacebookLoginDidFinish(int result);
	public static native void nativeFacebookProfilePictureDidFinishDownloading(String userId, boolean result);
	public static native void nativeFacebookInviteFriendsDidFinish(int result);
	public static native void nativeFacebookFriendListDidFinishDownloading(boolean result);
	public static native void nativeFacebookLikeCheckDidFinish(int result);
	public static native void nativeFacebookShareDidFinish(int result);
	public static native void nativeFacebookProfileDidBecomeAvailable();
	
	/**
	 * Resetting before SDK start-up clears the static fields, which live as long as the process
	 * and can hold state from an earlier activity.
	 */
	public static void onCreate()
	{
		reset(true);
		FacebookSdk.sdkInitialize(Misc.ACTIVITY_CONTEXT);
	}
	
	/**
	 * Builds a fresh callback manager and registers the login callback on it. The trackers start
	 * listening as soon as they are constructed. The closing reads of the current token and
	 * profile let a session the SDK restored count as logged in without a new login.
	 */
	public static void initialize()
	{
		callbackManager = CallbackManager.Factory.create();
		
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
       	{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// Token and profile come from the SDK's current values rather than from
				// loginResult; if the profile is still null here, the profile tracker fills it in
				// when it changes.
				accessToken = AccessToken.getCurrentAccessToken();
				profile = Profile.getCurrentProfile();
				
				facebookLoginDidFinish(FBLoginSuccessful);
			}

			@Override
			public void onCancel()
			{
				facebookLoginDidFinish(FBLoginCancelled);
			}

			@Override
			public void onError(FacebookException e)
			{
				facebookLoginDidFinish(FBLoginFailed);
			}
       	});
 
		profileTracker = new ProfileTracker()
        {
	        @Override
	        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
	        {
	        	// The field takes the new profile even when it is null, so getUserName returns an
	        	// empty string after logout; only a non-null profile is reported to native code.
	        	profile = currentProfile;
	        	
	        	if(profile != null)
	        	{
	        		facebookProfileDidBecomeAvailable();
	        	}
	        }
        };
 
		accessTokenTracker = new AccessTokenTracker()
        {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
			{
				// A null current token, as after logout, makes isLoggedIn return false.
				accessToken = AccessToken.getCurrentAccessToken();
			}
        };
 
		accessToken = AccessToken.getCurrentAccessToken();
		profile = Profile.getCurrentProfile();
		
		initialized = true;
	}

	public static void onResume()
	{
		AppEventsLogger.activateApp(GameApplication.APP_INSTANCE);
	}

	public static void onPause()
	{
	}

	/**
	 * The trackers stop but their references are kept, so a later initInterface sees
	 * profileTracker as non-null and resets before registering again.
	 */
	public static void onDestroy()
	{
		if(profileTracker != null)
		{
			profileTracker.stopTracking();
		}
		
		if(accessTokenTracker != null)
		{
			accessTokenTracker.stopTracking();
		}
	}

	/**
	 * Before initialize, or after reset(true), callbackManager is null and activity results are
	 * dropped, so no login result reaches native code.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(callbackManager != null)
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * With resetTrackers false, only the session data is cleared and the callback manager and
	 * trackers keep running; this is how logout leaves login handling in place.
	 */
	public static void reset(boolean resetTrackers)
	{
		initialized = false;
		accessToken = null;
		profile = null;
		
		if(friendsTable != null)
		{
			friendsTable.clear();
		}
		
		friendsTable = new Hashtable<String, String>();
		
		if(resetTrackers == false)
		{
			return;
		}
		
		callbackManager = null;
		
		if(profileTracker != null)
		{
			profileTracker.stopTracking();
			profileTracker = null;
		}
		
		if(accessTokenTracker != null)
		{
			accessTokenTracker.stopTracking();
			accessTokenTracker = null;
		}
	}
	
	public static void inviteFriend(String friendId, String message)
	{
	}
	
	public static void shareImage(String imagePath, String title)
	{
	}
	
	public static void shareLink(String name, String caption, String templateName, String templateData)
	{
	}

	/**
	 * Works in two steps: a Graph request for the picture URL, then a DownloadImageTask that
	 * fetches and saves the image. A failure at either step is reported only when callDelegate is
	 * set. The request asks for the normal-type picture, so width and height are never sent and
	 * only name the saved file.
	 */
	private static void requestProfilePictureUrl(String userId, int width, int height, boolean callDelegate)
	{
		String graphPath = "/" + userId;
		
		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, graphPath, new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if(response.getError() != null)
				{
					if(callDelegate == true)
					{
						facebookProfilePictureDidFinishDownloading(userId, false);
					}

					return;
				}

			    JSONObject json = response.getJSONObject();

			    try
			    {
			    	if(json != null)
			    	{
			    		// The URL is nested at picture.data.url; if any of these keys is missing,
			    		// a JSONException is thrown and handled as a failure below.
			    		String profilePictureUrl = json.getJSONObject("picture").getJSONObject("data").getString("url");
			            DownloadImageTask downloadImageTask = new DownloadImageTask(userId, width, height, callDelegate);
			            downloadImageTask.execute(profilePictureUrl);
			    	}
			    	else
			    	{
				    	if(callDelegate == true)
				    	{
				    		facebookProfilePictureDidFinishDownloading(userId, false);
				    	}
			    	}
			    }
			    catch(JSONException e)
				{
			    	if(callDelegate == true)
			    	{
			    		facebookProfilePictureDidFinishDownloading(userId, false);
			    	}
				}				
			}
		});
	
		Bundle parameters = new Bundle();
		parameters.putString("fields", "picture.type(normal){width,height,url}");
		request.setParameters(parameters);
 
		request.executeAsync();
	}
     
	/**
	 * Fetches friends one page at a time with limit and offset. Each page is merged into
	 * friendsTable and, when full, triggers the request for the next page. With length 25, a page
	 * of 25 leads to a request at offset 25, and a page of 10 ends the chain with success.
	 */
	private static void requestFriendsInfo(int offset, int length)
	{
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                        new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response)
                            {
        						if(response.getError() != null)
        						{
        							facebookFriendListDidFinishDownloading(false);
        							return;
        						}

        						try
                                {
        							JSONObject friendsData = object.getJSONObject("friends");
        							JSONArray friends = friendsData.getJSONArray("data");

                                    for(int i = 0; i < friends.length(); i++)
                                    {
                                        JSONObject friend = friends.getJSONObject(i);
                                        String id = friend.getString("id");
                                        String name = friend.getString("name");
 
                                        // A repeated id overwrites the earlier name, so fetching
                                        // again keeps one entry per user.
                                        friendsTable.put(id, name);
                                    } 
                                    
                                    // A full page means there may be more friends to fetch
                                    if(friends.length() == length)
                                    {
                                    	requestFriendsInfo(offset + length, length);
                                    }
                                    else
                                    {
                                    	facebookFriendListDidFinishDownloading(true);
                                    }
                                }
                                catch(Exception e)
                                {
                                	// Missing keys or a null response object end up here; they are
                                	// logged and reported as a failed download.
                                	BigFatInterface.crashlyticsLogException(e);
                                	facebookFriendListDidFinishDownloading(false);
                                }
                            }
                        });
	
	        Bundle parameters = new Bundle();
	        
	        Locale locale = Locale.getDefault();
	        String formatString = "friends.limit(%d).offset(%d)";
	        // The explicit locale keeps the digits stable. Length comes before offset to match the
	        // format, so length 25 with offset 50 gives friends.limit(25).offset(50).
	        String outputString = String.format(locale, formatString, length, offset);

	        parameters.putString("fields", outputString);
	        
	        request.setParameters(parameters);	        
	        request.executeAsync();
	}

	/**
	 * Asks for the user's like of one page; a non-empty data array means the like exists and an
	 * empty one means it does not.
	 */
	private static void requestLikes(String pageId)
	{
		String graphPath = "/me/likes/" + pageId;
		GraphRequest request = new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, new GraphRequest.Callback()
		{
		    public void onCompleted(GraphResponse response)
		    {
		        if(response.getError() != null)
		        {
	            	facebookLikeCheckDidFinish(FBLikeCheckFailed);
	            	return;
		        }
		        
		        JSONObject jsonObject = response.getJSONObject();
		        
		        try
		        {
			        JSONArray data = jsonObject.getJSONArray("data");
		        
			        if(data.length() > 0)
			        {
			        	facebookLikeCheckDidFinish(FBLikeCheckFound);
			        }
			        else
			        {
			        	facebookLikeCheckDidFinish(FBLikeCheckNotFound);
			        }
		        }
		        catch(JSONException e)
		        {
		        	facebookLikeCheckDidFinish(FBLikeCheckFailed);
		        }                                   
		    }
		});

		request.executeAsync();
 	}
	
	public static void initInterface()
	{
		// Re-initializing first stops the old trackers and drops the old callback manager, so they
		// are not registered twice. Logout clears initialized but keeps the trackers.
		if(initialized == true || profileTracker != null)
		{
			reset(true);
		}
		
		initialize();
	}
	
	/**
	 * The login UI has to start on the UI thread. Its result comes back through the callback
	 * registered in initialize, so initInterface must run first and onActivityResult must be
	 * passed through.
	 */
	public static void login(final String[] permissions)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					LoginManager.getInstance().logInWithReadPermissions(Misc.ACTIVITY_CONTEXT, Arrays.asList(permissions));
				}
			}
		);
	}
	
	public static void logout()
	{
		// Clearing the token before the SDK logout runs makes isLoggedIn false at once, and
		// keeping the trackers means later login changes are still seen.
		reset(false);
		
		Misc.ACTIVITY_CONTEXT.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					LoginManager.getInstance().logOut();
				}
			}
		);
	}
	
	public static boolean isLoggedIn()
	{
		return (accessToken != null);
	}
	
	/**
	 * Returns false when logged out, and otherwise checks the permissions granted to the token
	 * held right now.
	 */
	public static boolean hasPermission(String permission)
	{
		boolean hasPermission = false;

		if(isLoggedIn() == true)
		{
			Set<String> permissions = accessToken.getPermissions();
			
			hasPermission = permissions.contains(permission);
		}

		return hasPermission;
	}
	
	/**
	 * An empty string stands for no logged-in user.
	 */
	public static String getUserId()
	{
		String userId = "";
		
		if(isLoggedIn() == true)
		{
			userId = accessToken.getUserId();
		}

		return userId;
	}
	
	public static String getUserName()
	{
		String userName = "";
		
		if(profile != null)
        {
			userName = profile.getName();
        }
		
		return userName;
	}
	
	public static void checkLikes(final String facebookPageId)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					requestLikes(facebookPageId);
				}
			}
		);
	}	

	public static void openFacebookPage(final String facebookPageId, final String facebookPageUrl)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					String url = "fb://profile/" + facebookPageId;					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
					if(intent.resolveActivity(Misc.ACTIVITY_CONTEXT.getPackageManager()) != null)
					{
						Misc.ACTIVITY_CONTEXT.startActivity(intent);
					}
					else
					{
						Misc.openUrl(facebookPageUrl);
					}
				}
			}
		);
	}

	public static void downloadFriends(final int offset, final int length)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					requestFriendsInfo(offset, length);
				}
			}
		);
	}

	/**
	 * Returns the friends as a flat array of pairs, id then name, so two friends give [id0, name0,
	 * id1, name1]. The pair order follows Hashtable iteration, which has no defined order.
	 */
	public static String[] getFriendList()
	{
		String[] friendsList = new String[friendsTable.size() * 2];

		int index = 0;
		
		for(String userId : friendsTable.keySet())
		{
			friendsList[index++] = userId;
			friendsList[index++] = friendsTable.get(userId);
		}
		
		return friendsList;
	}

	public static void downloadProfileImage(final String userId, final int width, final int height, final boolean callDelegate)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					requestProfilePictureUrl(userId, width, height, callDelegate);
				}
			}
		);
	}
	
    /**
     * Each of these forwarders posts its native call to the GL thread with runOnGLThread,
     * whichever thread the SDK callback came from. They cast the activity context to MainActivity.
     */
    public static void facebookLoginDidFinish(final int result)
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookLoginDidFinish(result);
					}
				}
			);
    }
 
    /**
     * Called both from the Graph callback, when the URL lookup fails, and from DownloadImageTask,
     * after the file is written or the download fails.
     */
    public static void facebookProfilePictureDidFinishDownloading(final String userId, final boolean result)
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookProfilePictureDidFinishDownloading(userId, result);
					}
				}
			);
    }
 
    public static void facebookInviteFriendsDidFinish(final int result)
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookInviteFriendsDidFinish(result);
					}
				}
			);
    }
 
    public static void facebookFriendListDidFinishDownloading(final boolean result)
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookFriendListDidFinishDownloading(result);
					}
				}
			);
    }
 
    public static void facebookLikeCheckDidFinish(final int result)
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookLikeCheckDidFinish(result);
					}
				}
			);
    }
 
    public static void facebookShareDidFinish(final int result)
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookShareDidFinish(result);
					}
				}
			);
    }
 
    public static void facebookProfileDidBecomeAvailable()
    {
    	((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(
    			new Runnable()
				{
					@Override
					public void run()
					{
						nativeFacebookProfileDidBecomeAvailable();
					}
				}
			);
    }
}
