/*
 * Stand-in for the Facebook SDK's Graph request. There is no Graph service here: requests are
 * answered on the main looper from a small in-memory graph that the caller fills (test-only calls):
 * "/me" (the token's user) with fields friends.limit(N).offset(M) gives that page of the user's
 * friends; "/me/likes/<page>" gives a data array holding the page when the user likes it;
 * "/<user>" gives that user's picture url. Without a token, or for a node the graph does not hold,
 * the response carries an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private static final Pattern FRIENDS_PAGE = Pattern.compile("friends\\.limit\\((\\d+)\\)\\.offset\\((\\d+)\\)");
	private static final Map<String, List<String[]>> sFriends = new HashMap<String, List<String[]>>();
	private static final Map<String, Set<String>> sLikes = new HashMap<String, Set<String>>();
	private static final Map<String, String> sPictures = new HashMap<String, String>();

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final Callback mCallback;
	private Bundle mParameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mCallback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	/**
	 * Test-only: empties the graph.
	 */
	public static void clearGraph() {
		sFriends.clear();
		sLikes.clear();
		sPictures.clear();
	}

	/**
	 * Test-only: adds a friend to the user's friends, after those added before.
	 */
	public static void addFriend(String userId, String friendId, String friendName) {
		if (!sFriends.containsKey(userId)) {
			sFriends.put(userId, new ArrayList<String[]>());
		}
		sFriends.get(userId).add(new String[] { friendId, friendName });
	}

	/**
	 * Test-only: makes the user like the page.
	 */
	public static void addLike(String userId, String pageId) {
		if (!sLikes.containsKey(userId)) {
			sLikes.put(userId, new HashSet<String>());
		}
		sLikes.get(userId).add(pageId);
	}

	/**
	 * Test-only: adds the user to the graph with the url of their picture.
	 */
	public static void setPicture(String userId, String url) {
		sPictures.put(userId, url);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphResponse response;

				try {
					response = answer();
				} catch (JSONException e) {
					response = new GraphResponse(null, new FacebookRequestError(e.getMessage()));
				}
				if (mCallback != null) {
					mCallback.onCompleted(response);
				}
			}
		});
	}

	private GraphResponse answer() throws JSONException {
		if (mAccessToken == null) {
			return error("no access token");
		}

		String me = mAccessToken.getUserId();
		String[] path = mGraphPath.replaceFirst("^/", "").split("/");
		String fields = mParameters.getString("fields", "");
		JSONObject json = new JSONObject();

		if (path.length == 1 && path[0].equals("me")) {
			json.put("id", me);
			Matcher page = FRIENDS_PAGE.matcher(fields);

			if (page.matches()) {
				List<String[]> friends = sFriends.containsKey(me) ? sFriends.get(me) : new ArrayList<String[]>();
				int limit = Integer.parseInt(page.group(1));
				int offset = Integer.parseInt(page.group(2));
				JSONArray data = new JSONArray();

				for (int i = offset; i < friends.size() && i < offset + limit; i++) {
					data.put(new JSONObject().put("id", friends.get(i)[0]).put("name", friends.get(i)[1]));
				}
				json.put("friends", new JSONObject().put("data", data));
			}
		} else if (path.length == 3 && path[0].equals("me") && path[1].equals("likes")) {
			JSONArray data = new JSONArray();

			if (sLikes.containsKey(me) && sLikes.get(me).contains(path[2])) {
				data.put(new JSONObject().put("id", path[2]));
			}
			json.put("data", data);
		} else if (path.length == 1 && sPictures.containsKey(path[0])) {
			json.put("id", path[0]);

			if (fields.startsWith("picture")) {
				JSONObject data = new JSONObject().put("url", sPictures.get(path[0]));
				json.put("picture", new JSONObject().put("data", data));
			}
		} else {
			return error("unknown node " + mGraphPath);
		}

		return new GraphResponse(json, null);
	}

	private static GraphResponse error(String message) {
		return new GraphResponse(null, new FacebookRequestError(message));
	}
}
