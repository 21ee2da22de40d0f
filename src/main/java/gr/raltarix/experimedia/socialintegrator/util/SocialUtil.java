/*
 * Calls the Facebook Graph and Twitter REST endpoints through a socialauth AuthProvider and turns
 * the JSON replies into Message, Event, Photo, Place and AugmentedProfile objects. Each public
 * method reads the provider id and builds a url for that network. It sends the request with
 * provider.api and parses the body only on status 200. Private mappers turn each JSON item into a
 * domain object, and the is*Twitter predicates sort tweets by entity kind. Lists come back in a
 * SocialList, which for Facebook also holds the next and previous paging urls. Only constants and
 * the logger are shared, and failures are logged and become a default result.
 */
package gr.raltarix.experimedia.socialintegrator.util;

import gr.raltarix.experimedia.socialintegrator.objects.AugmentedProfile;
import gr.raltarix.experimedia.socialintegrator.objects.Event;
import gr.raltarix.experimedia.socialintegrator.objects.FeedType;
import gr.raltarix.experimedia.socialintegrator.objects.Message;
import gr.raltarix.experimedia.socialintegrator.objects.ObjectType;
import gr.raltarix.experimedia.socialintegrator.objects.Photo;
import gr.raltarix.experimedia.socialintegrator.objects.Place;
import gr.raltarix.experimedia.socialintegrator.objects.SocialList;
import gr.raltarix.experimedia.socialintegrator.providers.AugmentedFacebookImpl;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.util.HttpUtil;
import org.brickred.socialauth.util.MethodType;
import org.brickred.socialauth.util.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helpers. Every public method catches any Exception, logs it, and returns its
 * default instead of throwing: null, false, 0 or an empty SocialList, depending on the method and
 * the branch that failed.
 */
public class SocialUtil {

	/**
	 * Compared against provider.getProviderId(). Both Facebook ids take the same Graph path
	 * everywhere except uploadImage, which accepts only the augmented one.
	 */
	private static final String PROVIDER_FACEBOOK = "facebook";
	private static final String PROVIDER_AUGMENTED_FACEBOOK = "augmentedfacebook";
	private static final String PROVIDER_TWITTER = "twitter";

	/**
	 * Graph urls are built as base plus an object id or "me" plus an edge. For example, id 123 and
	 * "/events" give graph.facebook.com/123/events.
	 */
	private static final String BASE_URL_FACEBOOK = "https://graph.facebook.com/";
	private static final String BASE_URL_TWITTER = "https://api.twitter.com/1.1/";
	/**
	 * These three timeline urls are the only Twitter endpoints the feed methods read. Each caller
	 * appends its own query string.
	 */
	private static final String USER_TIMELINE_URL_TWITTER = BASE_URL_TWITTER + "statuses/user_timeline.json";
	private static final String HOME_TIMELINE_URL_TWITTER = BASE_URL_TWITTER + "statuses/home_timeline.json";
	private static final String MENTION_TIMELINE_URL_TWITTER = BASE_URL_TWITTER + "statuses/mentions_timeline.json";
	/**
	 * Suffixes for the status log line, so each entry reads "Status <code> returned by ... query
	 * <url>".
	 */
	private static final String TWITTER_GET_LOG_MESSAGE = " returned by twitter get query ";
	private static final String FACEBOOK_GET_LOG_MESSAGE = " returned by facebook get query ";
	private static final String TWITTER_POST_LOG_MESSAGE = " returned by twitter post query ";
	private static final String FACEBOOK_POST_LOG_MESSAGE = " returned by facebook post query ";
	
	private static final Logger LOGGER = Logger.getLogger(SocialUtil.class.getName());
	
	/**
	 * Posts to the event's attending edge, with no body, on either Facebook provider. Any other
	 * provider, a non-200 status or an exception all leave the result false.
	 */
	public static Boolean joinEvent(AuthProvider provider, String id) {
		
		Boolean result = false;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK).append(id).append("/attending");
				Response response = provider.api(url.toString(), MethodType.POST.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_POST_LOG_MESSAGE + url);
				// Boolean.valueOf is true only for the text "true", in any case, so a 200 reply
				// whose body is a JSON object still yields false.
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					result = Boolean.valueOf(respStr);
				}
			}	
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only builds the feed url for the network and feedType, then hands it to getMessagesFromUrl,
	 * which does the fetching, filtering and paging. It returns null for an unknown provider or
	 * when building the url throws.
	 */
	public static SocialList<Message> getMessages(AuthProvider provider,
			String source, ObjectType postType, FeedType feedType,
			boolean includeJSON) {

		SocialList<Message> messages = null;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				switch(feedType) {
					case USER_FEED:
							// Only USER_FEED falls back to the signed-in user when source is null
							// or blank. CUSTOM_FEED below appends source exactly as given.
							if(isEmpty(source))
								source = "me";
							url.append(BASE_URL_FACEBOOK).append(source).append("/feed");
							break;
					case HOME_FEED:
							url.append(BASE_URL_FACEBOOK).append("me/home");
							break;
					case CUSTOM_FEED:
							url.append(BASE_URL_FACEBOOK).append(source).append("/feed");
							break;
					// MENTION_FEED has no Facebook case, so it lands here and reads the home feed.
					default:
							url.append(BASE_URL_FACEBOOK).append("me/home");
				}
				messages = getMessagesFromUrl(provider, url.toString(), postType, includeJSON);				
			} else if(PROVIDER_TWITTER.equals(providerId)) {
				
				StringBuilder url = new StringBuilder();
				// Entities are requested for any typed filter, because the is*Twitter checks read
				// the entities object. UNDEFINED keeps every tweet and skips them.
				String entities = postType == ObjectType.UNDEFINED ? "false" : "true";
				switch(feedType) {
					case USER_FEED:
						url.append(USER_TIMELINE_URL_TWITTER);
						// For example, USER_FEED with source "42" and postType PHOTO gives
						// statuses/user_timeline.json?include_entities=true&user_id=42.
						url.append("?include_entities=").append(entities);
						if(!isEmpty(source))
							url.append("&user_id=").append(URLEncoder.encode(source, "UTF-8"));
						break;
					case HOME_FEED:
						url.append(HOME_TIMELINE_URL_TWITTER);
						url.append("?include_entities=").append(entities);
						break;
					case CUSTOM_FEED:
						url.append(USER_TIMELINE_URL_TWITTER);
						url.append("?include_entities=").append(entities);
						if(!isEmpty(source))
							url.append("&user_id=").append(URLEncoder.encode(source, "UTF-8"));
						break;
					case MENTION_FEED:
						url.append(MENTION_TIMELINE_URL_TWITTER);
						url.append("?include_entities=").append(entities);
						break;
					default:						
						url.append(HOME_TIMELINE_URL_TWITTER);
						url.append("?include_entities=").append(entities);
				}
			
				messages = getMessagesFromUrl(provider, url.toString(), postType, includeJSON);				
								
			} else {
				// The returned messages stay null here, unlike the empty list that
				// getMessagesFromUrl returns.
				LOGGER.warn("ProviderId:" + providerId + "is not valid");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return messages;
	}
	
	/**
	 * Fetches one page of posts from a ready-made url and keeps those matching postType. Facebook
	 * replies are an object with a data array and a paging block. Twitter replies are a bare array
	 * with no paging. Any other provider gets an empty SocialList whose list was never set.
	 */
	public static SocialList<Message> getMessagesFromUrl(AuthProvider provider,
			String url, ObjectType postType, boolean includeJSON) {

		List<Message> messagesL = new LinkedList<Message>();
		
		SocialList<Message> messages = new SocialList<Message>();
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {				
				// A url that already has a query string gets a trailing '&'. getPhotos, search and
				// getPlaces end their urls the same way.
				if(url.indexOf('?') > 0)
					url += '&';
				Response response = provider.api(url, MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");					
					if(data != null) {						
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);							
							// Each listed type keeps only posts whose "type" field equals the
							// lower-case name, and tags them with that postType. Any other
							// postType, such as UNDEFINED or HASHTAG, keeps every post and lets
							// getMessageFacebook read the type from the post.
							switch(postType) {
								case CHECKIN:
									if("checkin".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								case LINK:
									if("link".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								case PHOTO:
									if("photo".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								case QUESTION:
									if("question".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								case REVIEW:
									if("review".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								case STATUS:
									if("status".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								case VIDEO:
									if("video".equals(obj.optString("type")))
										messagesL.add(getMessageFacebook(obj, postType, includeJSON));
									break;
								default:
									messagesL.add(getMessageFacebook(obj, ObjectType.UNDEFINED, includeJSON));
							}
																					
						}
					}
					// The list is set on any 200 reply, even one with no data array, so callers
					// get an empty list rather than none.
					messages.setList(messagesL);
					// optString gives "" when next or previous is missing, so an absent page shows
					// as an empty string, not null.
					JSONObject paging = resp.optJSONObject("paging");
					if(paging != null) {
						messages.nextPage = paging.optString("next");
						messages.previousPage = paging.optString("previous");
					}					
				}
	
			} else if(PROVIDER_TWITTER.equals(providerId)) {
				// The Twitter branch sends the url unchanged. Its 200 body must parse as a JSON
				// array, or the exception leaves the list unset.
				Response response = provider.api(url, MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + TWITTER_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONArray data = new JSONArray(respStr);
					if(data != null) {
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							if(obj != null) {
								// Twitter filters on the presence of entity kinds, not on a type
								// field. A postType with no case here, such as CHECKIN, keeps
								// every tweet as UNDEFINED, and its type is then derived.
								switch(postType) {
									case LINK:
										if(isLinkTwitter(obj))
											messagesL.add(getMessageTwitter(obj, postType, includeJSON));
										break;
									case PHOTO:
										if(isPhotoTwitter(obj))
											messagesL.add(getMessageTwitter(obj, postType, includeJSON));
										break;
									case HASHTAG:
										if(isHashtagTwitter(obj))
											messagesL.add(getMessageTwitter(obj, postType, includeJSON));
										break;
									case MENTION:
										if(isMentionTwitter(obj))
											messagesL.add(getMessageTwitter(obj, postType, includeJSON));
										break;
									default:
										messagesL.add(getMessageTwitter(obj, ObjectType.UNDEFINED, includeJSON));
								}
							}
						}
					}
					messages.setList(messagesL);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return messages;
	}
	
	/**
	 * Facebook only: builds source/events and delegates to getEventsFromUrl. Other providers get
	 * null, not an empty list.
	 */
	public static SocialList<Event> getEvents(AuthProvider provider, String source, boolean includeJSON) {
				
		SocialList<Event> events = null;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK).append(source).append("/events");			
				events = getEventsFromUrl(provider, url.toString(), includeJSON);	
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return events;
		
	}
	
	/**
	 * Maps every item of the data array to an Event without filtering, and copies the paging urls
	 * as getMessagesFromUrl does. Unlike that method, it never adds '&' to a url that has a query
	 * string.
	 */
	public static SocialList<Event> getEventsFromUrl(AuthProvider provider, String url, boolean includeJSON) {
		
		List<Event> eventsL = new ArrayList<Event>();		
		SocialList<Event> events = new SocialList<Event>();
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
						
				Response response = provider.api(url, MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");
					if(data != null) {				
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							eventsL.add(getEventFacebook(obj, includeJSON));
						}
					}
					events.setList(eventsL);
					JSONObject paging = resp.optJSONObject("paging");
					if(paging != null) {
						events.nextPage = paging.optString("next");
						events.previousPage = paging.optString("previous");
					}			
				}				
			}					
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return events;
	}
	
	/**
	 * Counts the entries in the data array of a single attending reply. The paging block is not
	 * followed, so the count covers only the first page. Any failure, a non-200 status or another
	 * provider gives 0.
	 */
	public static Integer getUserNumAttendingEvent(AuthProvider provider,
			String source) {

		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK);
					url.append(source);
					url.append("/attending");
					Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
					LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
					if(response.getStatus() == 200) {
						String respStr = response.getResponseBodyAsString("UTF-8");
						JSONObject data = new JSONObject(respStr);
						// A reply without a data array also falls through to 0.
						JSONArray users = data.optJSONArray("data");	
						if(users != null) {
							return users.length();
						}
					}			
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}

		return 0;
	}
	
	/**
	 * On Facebook it scans the source's feed and fetches each photo post by id to build a Photo.
	 * On Twitter it keeps timeline tweets that carry media. Both paths start from an empty list,
	 * so failures return an empty result.
	 */
	public static SocialList<Photo> getPhotos(AuthProvider provider,
			String source, boolean includeJSON) {
		List<Photo> photosL = new LinkedList<Photo>();
		
		SocialList<Photo> photos = new SocialList<Photo>();
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				
				url.append(BASE_URL_FACEBOOK);
				url.append(source);
				url.append("/feed");
				// Up to 100 feed posts are scanned per call. The trailing '&' matches the other
				// query urls in this class.
				url.append("?");
				url.append("limit=100");
				url.append("&");
				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");					
					if(data != null) {						
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);						
							String messageType = obj.optString("type");
							// messageType is never null, because optString returns "" for a
							// missing type.
							if(messageType.equals("photo")) { // add only if photo
								
								StringBuilder photoUrl = new StringBuilder();
								photoUrl.append(BASE_URL_FACEBOOK);
								photoUrl.append(obj.getString("id"));
								// This is one extra GET per photo post, so a feed of 100 photos
								// costs 101 requests. A photo whose fetch is not 200 is skipped,
								// and the others are kept.
								Response accessPhotoResponse = provider.api(photoUrl.toString(), MethodType.GET.toString(), null, null, null);
								if(accessPhotoResponse.getStatus() == 200) {
									String photoRespStr = accessPhotoResponse.getResponseBodyAsString("UTF-8");
									JSONObject photoObj = new JSONObject(photoRespStr);
									photosL.add(getPhotoFacebook(photoObj, includeJSON));
								}
							}												
						}
					}
					photos.setList(photosL);
					// The paging urls come from the feed reply, so nextPage points at the next
					// feed page, not the next set of photos.
					JSONObject paging = resp.optJSONObject("paging");
					if(paging != null) {
						photos.nextPage = paging.optString("next");
						photos.previousPage = paging.optString("previous");
					}					
				}	
	
			} else if(PROVIDER_TWITTER.equals(providerId)) {
				
				StringBuilder url = new StringBuilder();
				url.append(USER_TIMELINE_URL_TWITTER);
				// Here user_id starts the query string, because no include_entities parameter is
				// added before it.
				if(!isEmpty(source))
					url.append("?user_id=").append(URLEncoder.encode(source, "UTF-8"));
				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + TWITTER_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONArray data = new JSONArray(respStr);
					if(data != null) {
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							if(isPhotoTwitter(obj))
								photosL.add(getPhotoTwitter(obj, includeJSON));
						}
					}
					photos.setList(photosL);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return photos;
	}
	
	/**
	 * Facebook likes with a POST and unlikes with a DELETE on source/likes. Twitter uses
	 * favorites/create or favorites/destroy, both as POST. The result is false on any other
	 * provider, status or error.
	 */
	public static Boolean likeObject(AuthProvider provider, String source, Boolean like) {
		
		boolean result = false;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK).append(source).append("/likes");
				Response response; 
				// like is unboxed here, so a null value throws and ends as false through the
				// catch.
				if(like) {
					response = provider.api(url.toString(), MethodType.POST.toString(), null, null, null);
					LOGGER.info("Status " + response.getStatus() + FACEBOOK_POST_LOG_MESSAGE + url);
				} else {
					// socialauth adds the token to GET, POST and PUT only, so DELETE carries it here,
					// out of the logged url
					String token = URLEncoder.encode(provider.getAccessGrant().getKey(), "UTF-8");
					response = provider.api(url + "?access_token=" + token, MethodType.DELETE.toString(), null, null, null);
					LOGGER.info("Status " + response.getStatus() + " returned by facebook delete query " + url);
				}
				// As in joinEvent, only a body reading "true" makes the result true.
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					result = Boolean.valueOf(respStr);
				}	
			} else if(PROVIDER_TWITTER.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_TWITTER).append("favorites/");
				Response response;
				
				if(like) {
					url.append("create.json");
					url.append("?id=").append(URLEncoder.encode(source, "UTF-8"));
					response = provider.api(url.toString(), MethodType.POST.toString(), null, null, null);
					LOGGER.info("Status " + response.getStatus() + TWITTER_POST_LOG_MESSAGE + url);
				} else {
					url.append("destroy.json");
					url.append("?id=").append(URLEncoder.encode(source, "UTF-8"));
					response = provider.api(url.toString(), MethodType.POST.toString(), null, null, null);
					LOGGER.info("Status " + response.getStatus() + TWITTER_POST_LOG_MESSAGE + url);
				}
				// Success means Twitter's "favorited" flag now matches the request. For example,
				// an unlike (like false) answered with favorited "false" gives true. A reply
				// without the flag leaves the result false.
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject data = new JSONObject(respStr);
					String isLiked = data.optString("favorited");
					if(!isLiked.isEmpty())
						result = Boolean.valueOf(isLiked).equals(like);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}		
		
		return result;
	}
	
	/**
	 * Posts message to a Facebook feed or comment thread, or as a tweet or reply, and returns the
	 * new object's id. It returns null on failure or for an unknown provider.
	 */
	public static String sendMessage(AuthProvider provider, String message, String destination, String receiver) {
		
		String result = null;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				if(isEmpty(destination))
					destination = "me";
				StringBuilder url = new StringBuilder();
				StringBuilder body = new StringBuilder();
				
				// A destination with no underscore is treated as a feed owner, so "me" gives
				// me/feed. One with an underscore gets a comment, so "1_2" gives 1_2/comments.
				if(destination.indexOf("_") < 0)
					url.append(BASE_URL_FACEBOOK).append(destination).append("/feed");
				else
					url.append(BASE_URL_FACEBOOK).append(destination).append("/comments");
					
				body.append("message=").append(URLEncoder.encode(message, "UTF-8"));
				Response response = provider.api(url.toString(), MethodType.POST.toString(), null, null, body.toString());
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_POST_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					
					JSONObject resp = new JSONObject(respStr);
					// A 200 reply without an id gives "", not null.
					result = resp.optString("id");
				}	
	
			} else if(PROVIDER_TWITTER.equals(providerId)) {
				final String REPLY_MESSAGE_URL_TWITTER = "http://api.twitter.com/1.1/statuses/update.json";
				StringBuilder url = new StringBuilder();
				StringBuilder body = new StringBuilder();
				url.append(REPLY_MESSAGE_URL_TWITTER);
				// genTweetMessage already URL-encodes the text, so the form body carries it
				// unchanged. destination, if given, becomes the id of the tweet being replied to.
				body.append("status=").append(genTweetMessage(message, receiver));
				if(!isEmpty(destination))
					body.append("&in_reply_to_status_id=").append(URLEncoder.encode(destination, "UTF-8"));
				
				LOGGER.info("Message:" + body);

				Response response = provider.api(url.toString(), MethodType.POST.toString(), null, null, body.toString());
				int status = response.getStatus();
				LOGGER.info("Status " + status + TWITTER_POST_LOG_MESSAGE + url);
				if(status == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					
					// Twitter's string id is read first. optString returns "" rather than null, so
					// the id fallback below is reached only if optString returns null.
					result = resp.optString("id_str");
					if(result == null)
						result = resp.optString("id");
				} else if(status == 403){
					// Both exceptions are caught by this method's own catch, so the caller sees
					// only a null result and the message in the log.
					throw new Exception("Server Status 403: Possible duplicate post");
				} else if(status == 429){
					throw new Exception("Server Status 429: Posting limit exceeded");
				}
				
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}		
		return result;
	}

	/**
	 * Runs a keyword search and maps the hits to Messages, with paging on Facebook. Twitter
	 * results are filtered by searchType as in getMessagesFromUrl. Extra parameters are
	 * URL-encoded and appended to the query.
	 */
	public static SocialList<Message> search(AuthProvider provider,
			String query, ObjectType searchType, Map<String, String> parameters, boolean includeJSON) {

		List<Message> messagesL = new LinkedList<Message>();
		
		SocialList<Message> messages = new SocialList<Message>();
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK).append("search");
					url.append("?q=").append(URLEncoder.encode(query, "UTF-8"));
					// Facebook search only asks for checkins or posts, so every searchType other
					// than CHECKIN queries type=post.
					switch(searchType) {
						case CHECKIN:
							url.append("&type=checkin");
							break;
						case STATUS:
							url.append("&type=post");
							break;							
						default:
							url.append("&type=post");
					}
				
				// parameters are added after q and type, so they join with '&'. The trailing '&'
				// follows the same pattern as the other Graph query urls.
				appendParameters(url, parameters);
				url.append('&');
					
				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");					
					if(data != null) {						
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);							
							// No filtering happens here. CHECKIN and STATUS hits are tagged with
							// that type, and the rest are typed from their own type field.
							switch(searchType) {
								case CHECKIN:
									messagesL.add(getMessageFacebook(obj, ObjectType.CHECKIN, includeJSON));
									break;								
								case STATUS:
									messagesL.add(getMessageFacebook(obj, ObjectType.STATUS, includeJSON));
									break;
								default:
									messagesL.add(getMessageFacebook(obj, ObjectType.UNDEFINED, includeJSON));
							}								
						}
					}
					
					messages.setList(messagesL);
					JSONObject paging = resp.optJSONObject("paging");
					if(paging != null) {
						messages.nextPage = paging.optString("next");
						messages.previousPage = paging.optString("previous");
					}		
				}				
			} else if(PROVIDER_TWITTER.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				// Entities are requested for every searchType except UNDEFINED. If a reply then
				// carries no entities object, the is*Twitter checks return false.
				String entities = searchType == ObjectType.UNDEFINED ? "false" : "true";				
				url.append(BASE_URL_TWITTER);
				url.append("search/tweets.json");
				url.append("?q=").append(URLEncoder.encode(query, "UTF-8"));
				url.append("&include_entities=").append(entities);
				appendParameters(url, parameters);

				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + TWITTER_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					// A search reply is an object whose tweets sit in "statuses", unlike the bare
					// array the timelines return.
					JSONArray data = resp.optJSONArray("statuses");
					if(data != null) {
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							if(obj != null) {									
								switch(searchType) {
									case LINK:
										if(isLinkTwitter(obj))
											messagesL.add(getMessageTwitter(obj, searchType, includeJSON));
										break;
									case PHOTO:
										if(isPhotoTwitter(obj))
											messagesL.add(getMessageTwitter(obj, searchType, includeJSON));
										break;
									case HASHTAG:
										if(isHashtagTwitter(obj))
											messagesL.add(getMessageTwitter(obj, searchType, includeJSON));
										break;
									case MENTION:
										if(isMentionTwitter(obj))
											messagesL.add(getMessageTwitter(obj, searchType, includeJSON));
										break;
									default:
										messagesL.add(getMessageTwitter(obj, ObjectType.UNDEFINED, includeJSON));
								}	
							}							
						}
					}
					messages.setList(messagesL);
				}
			}
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return messages;

	}
	
	/**
	 * Facebook only: searches for places around latitude,longitude, optionally within distance. It
	 * returns an empty list for other providers or when either coordinate is blank.
	 */
	public static SocialList<Place> getPlaces(AuthProvider provider, String distance, String latitude, String longitude, boolean includeJSON) {
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		List<Place> placesL = new LinkedList<Place>();
		
		SocialList<Place> places = new SocialList<Place>();
		
		try {
			String providerId = provider.getProviderId();
			// Non-Facebook providers leave before any request and get the empty list.
			if(!PROVIDER_FACEBOOK.equals(providerId) && !PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) 
				return places;
			StringBuilder url = new StringBuilder();
			url.append(BASE_URL_FACEBOOK).append("search");
				parameters.put("type", "place");
			if(!isEmpty(distance))
				parameters.put("distance", distance);
			// Both coordinates are needed for "center". distance alone is optional and is simply
			// left out when blank.
			if(isEmpty(latitude) || isEmpty(longitude))
				return places;
			// For example, "37.9" and "23.7" give center=37.9%2C23.7 once appendParameters encodes
			// the comma.
			parameters.put("center", latitude + "," + longitude);
			appendParameters(url, parameters);
				url.append("&");
				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");					
					if(data != null) {						
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							placesL.add(getPlaceFacebook(obj, includeJSON));
						}
					}
					places.setList(placesL);
				}	
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return places;
	}
	
	/**
	 * Only the augmentedfacebook provider can upload. The call goes through
	 * AugmentedFacebookImpl.uploadImage, and the new object's id is returned, or "" if the reply
	 * has none. Other providers, non-200 replies and errors return null.
	 */
	public static String uploadImage(AuthProvider provider, String message, String destination, String fileName, InputStream inputStream) {
		
		try {
			String providerId = provider.getProviderId();
			if(!PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) 
				return null;
			else {
				AugmentedFacebookImpl providerAF = (AugmentedFacebookImpl)provider; 
				Response response = providerAF.uploadImage(message, destination, fileName, inputStream);
				if(response.getStatus() != 200) 
					return null;
				String respStr = response.getResponseBodyAsString("UTF-8");
				JSONObject resp = new JSONObject(respStr);
				return resp.optString("id");
				
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends an FQL query for the ids of events whose members are pages within distance of a point,
	 * and returns them as strings. Other providers get an empty list, and a blank distance or
	 * coordinate returns null.
	 */
	public static SocialList<String> getEventIds(AuthProvider provider, String distance, String latitude, String longitude) {
		
		List<String> eventIdsL = new LinkedList<String>();
		
		SocialList<String> eventIds = new SocialList<String>();
		
		try {
			String providerId = provider.getProviderId();
			if(!PROVIDER_FACEBOOK.equals(providerId) && !PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) 
				return eventIds;
			StringBuilder url = new StringBuilder();
			url.append(BASE_URL_FACEBOOK).append("fql?q=");
			// These null returns differ from the empty list returned for other providers.
			if(isEmpty(distance))
				return null;
			if(isEmpty(latitude) || isEmpty(longitude))
				return null;
			// numericValue runs before the query is formatted. A non-numeric latitude, longitude
			// or distance throws NumberFormatException, which the catch turns into the empty list.
			// The whole query is then URL-encoded as the q value.
			String query = String.format(
					"select eid from event_member where " +
					" uid in (select page_id from place where " +
					"distance(latitude, longitude, \"%s\", \"%s\") < %s)",
					numericValue(latitude), numericValue(longitude), numericValue(distance));
			url.append(URLEncoder.encode(query, "UTF-8"));
				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");					
					if(data != null) {						
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							// An item without eid adds "", so the list can hold empty strings.
							eventIdsL.add(obj.optString("eid"));
						}
					}
					eventIds.setList(eventIdsL);
				}	
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return eventIds;
	}
	
	/**
	 * Facebook only: builds source/likes and lets getLikesFromURL fetch the likers and flag
	 * friends. Other providers get null.
	 */
	public static SocialList<AugmentedProfile> getLikes(AuthProvider provider, String source, List<AugmentedProfile> friends, boolean includeJSON) {
		
		SocialList<AugmentedProfile> likers = null;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK).append(source); 
				url.append("/likes");	
				likers = getLikesFromURL(provider, url.toString(), friends, includeJSON);			
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return likers;
	}
	
	/**
	 * Returns one page of the profiles that liked an object, marking each whose id matches one in
	 * friends. The list is set before the request, so a failure still gives an empty list rather
	 * than null.
	 */
	public static SocialList<AugmentedProfile> getLikesFromURL(AuthProvider provider, String url, List<AugmentedProfile> friends, boolean includeJSON) {
						
		List<AugmentedProfile> likersL = new LinkedList<AugmentedProfile>();
		
		SocialList<AugmentedProfile> likers = new SocialList<AugmentedProfile>();
		
		likers.setList(likersL);
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				if(url.indexOf('?') > 0)
					url += '&';
				Response response = provider.api(url, MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");					
					if(data != null) {						
						for(int i=0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);		
							// Each liker is checked by a linear scan of friends, giving n·m
							// comparisons. friends must not be null, since iterating a null list
							// throws and ends the loop through the catch.
							AugmentedProfile profile = getFacebookProfile(obj, includeJSON);
							String id = profile.getValidatedId();
							for(AugmentedProfile p : friends) {
								if(id.equals(p.getValidatedId())) {
									profile.setFriend(true);
									break;
								}
							}
							likersL.add(profile);
						}
					}
					JSONObject paging = resp.optJSONObject("paging");
					if(paging != null) {
						likers.nextPage = paging.optString("next");
						likers.previousPage = paging.optString("previous");
					}					
				}	
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return likers;
	}
	
	/**
	 * Reads the first page of the user's friend list, with no paging. Every returned profile is
	 * flagged as a friend, so it can serve as the friends argument of getLikes.
	 */
	public static List<AugmentedProfile> getFriends(AuthProvider provider, boolean includeJSON) {
								
		List<AugmentedProfile> friends = new LinkedList<AugmentedProfile>();	
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				StringBuilder url = new StringBuilder();
				url.append(BASE_URL_FACEBOOK);	
				url.append("me/friends");	
				Response response = provider.api(url.toString(), MethodType.GET.toString(), null, null, null);
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					JSONObject resp = new JSONObject(respStr);
					JSONArray data = resp.optJSONArray("data");	
					
					for(int i=0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						AugmentedProfile profile = getFacebookProfile(obj, includeJSON);
						profile.setFriend(true);
						friends.add(profile);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return friends;
	}
	
	/**
	 * Posts a question to destination, or to "me" when blank, on either Facebook provider. It
	 * returns the new id, "" when the reply lacks one, or null otherwise.
	 */
	public static String postQuestion(AuthProvider provider, String question, String destination) {
		
		String result = null;
		try {
			String providerId = provider.getProviderId();
			if(PROVIDER_FACEBOOK.equals(providerId) || PROVIDER_AUGMENTED_FACEBOOK.equals(providerId)) {
				if(isEmpty(destination))
					destination = "me";
				StringBuilder url = new StringBuilder();
				StringBuilder body = new StringBuilder();
				url.append(BASE_URL_FACEBOOK).append(destination).append("/questions");				
				body.append("question=").append(URLEncoder.encode(question, "UTF-8"));
				Response response = provider.api(url.toString(), MethodType.POST.toString(), null, null, body.toString());
				LOGGER.info("Status " + response.getStatus() + FACEBOOK_POST_LOG_MESSAGE + url);
				if(response.getStatus() == 200) {
					String respStr = response.getResponseBodyAsString("UTF-8");
					
					JSONObject resp = new JSONObject(respStr);
					result = resp.optString("id");
				}	
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Requests an app access token with the client-credentials grant, using HttpUtil directly
	 * because no user provider is involved. It returns null on a non-200 status or an error.
	 */
	public static String getAppTokenFacebook(String appId, String appSecret) {
		
		String token;
		StringBuilder url = new StringBuilder();
		
		url.append(BASE_URL_FACEBOOK).append("oauth/access_token");
		url.append("?client_id=").append(appId);
		url.append("&client_secret=").append(appSecret);
		url.append("&grant_type=client_credentials");
		try {
			Response response = HttpUtil.doHttpRequest(url.toString(), MethodType.GET.toString(), null, null);
			// Only the endpoint path is logged, which keeps client_id and client_secret out of the
			// log.
			LOGGER.info("Status " + response.getStatus() + FACEBOOK_GET_LOG_MESSAGE + BASE_URL_FACEBOOK + "oauth/access_token");
			if(response.getStatus() == 200) {
				String respStr = response.getResponseBodyAsString("UTF-8");
				// the token is the last value of the key=value response
				StringTokenizer st = new StringTokenizer(respStr, "=");
				// For example, "access_token=xyz" splits into "access_token" and "xyz", giving
				// "xyz". A body without '=' is returned whole.
				token = "";
				while(st.hasMoreTokens())
					token = st.nextToken();
				return token;
			}			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the already-encoded status text. For example, username "user1" and message "hi" give
	 * "%40user1+hi", because URLEncoder turns '@' into %40 and the space into '+'. A blank part is
	 * left out, so two blanks give "".
	 */
	private static String genTweetMessage(String message, String username) throws Exception {
	    
		StringBuilder sb = new StringBuilder();
	    
		  if(!isEmpty(username)) {
		   sb.append(URLEncoder.encode("@"+username +" ", "UTF-8"));	   
		  }
		  if(!isEmpty(message)) {		   
		   sb.append(URLEncoder.encode(message, "UTF-8"));
		  }
	    
		return sb.toString();
	}
	
	/**
	 * Copies a Graph post into a Message, including comments (one level), likes, shares and the
	 * update time. includeJSON also stores the raw object for callers.
	 */
	private static Message getMessageFacebook(JSONObject obj, ObjectType postType, boolean includeJSON) throws JSONException {
		
		Message m = new Message();
		if(includeJSON)
			m.setJson(obj);
		m.setId(obj.optString("id"));
		m.setMessage(obj.optString("message"));
		m.setLink(obj.optString("link"));
		
		// Only UNDEFINED takes the type from the post itself, upper-cased to match a constant
		// name, and any other string becomes UNDEFINED. A concrete postType is copied as given.
		if(ObjectType.UNDEFINED.equals(postType)) {
			try {
				// Locale.ENGLISH keeps upper-casing independent of the default locale, so a type
				// such as "status" maps to STATUS on any system.
				m.setPostType(ObjectType.valueOf(obj.optString("type").toUpperCase(Locale.ENGLISH)));
			} catch (IllegalArgumentException e) {
				m.setPostType(ObjectType.UNDEFINED);
			}
		} else
			m.setPostType(postType);
			
		JSONObject from = obj.optJSONObject("from");
		if(from != null) {
			m.setSender(from.optString("name"));
			m.setSenderId(from.optString("id"));
		}
		
		// Comments get only id, text and sender. A comments object without a data array leaves
		// comments unset, while a post with no comments object gets an empty list.
		JSONObject comments = obj.optJSONObject("comments");
		if(comments != null) {
			JSONArray commentsData = comments.optJSONArray("data");
			if(commentsData != null) {
				List<Message> commentsList = new LinkedList<Message>();					
				for(int j=0; j < commentsData.length(); j++) {
					JSONObject commentObj = commentsData.getJSONObject(j);
					Message comment = new Message();
					comment.setId(commentObj.optString("id"));
					comment.setMessage(commentObj.optString("message"));
					JSONObject commentFrom = commentObj.optJSONObject("from"); 
					if(commentFrom != null) {
						comment.setSender(commentFrom.optString("name"));
						comment.setSenderId(commentFrom.optString("id"));
					}
					commentsList.add(comment);
				}
				m.setComments(commentsList);
			}
		} else {
			m.setComments(new LinkedList<Message>());
		}
		
		JSONObject likes = obj.optJSONObject("likes");
		try {
			if(likes != null) {
				// A missing count reads as "", so parseInt throws. The catch then counts the
				// entries in likes.data instead, or uses 0 when that array is absent. For example,
				// no count and three likers give 3.
				m.setLikesCount(Integer.parseInt(likes.optString("count")));	
			}
		} catch (NumberFormatException e) {
			JSONArray likesData = likes.optJSONArray("data");
			if(likesData == null)
				m.setLikesCount(0);
			else
				m.setLikesCount(likesData.length());
		}
		// A missing shares object leaves the share count untouched. One without a numeric count
		// sets 0 and logs the parse error.
		JSONObject shares = obj.optJSONObject("shares");
		try {
			if(shares != null) {
				m.setShareCount(Integer.parseInt(shares.optString("count")));	
			}
		} catch (NumberFormatException e) {
			m.setShareCount(0);
			LOGGER.error(e.getMessage());
		}
		
		// optString returns "" rather than null, so the parse is still attempted on a missing
		// time. A ParseException sets the modify time to null.
		String updatedTime = obj.optString("updated_time");
		
		try {
			if (updatedTime != null) {
				m.setModifyTimeFacebookFormat(updatedTime);
			}
		} catch (ParseException e) {
			LOGGER.warn("Time " + updatedTime + " could not be parsed.");
			m.setModifyTime(null);
		}
		
		return m;
		
	}

	/**
	 * Copies a tweet into a Message, using the string ids, favorite_count as likes and
	 * retweet_count as shares. The link comes from the first photo media or else the first url
	 * entity.
	 */
	private static Message getMessageTwitter(JSONObject obj, ObjectType postType, boolean includeJSON) throws JSONException {
	
		Message m = new Message();
		if(includeJSON)
			m.setJson(obj);
		// id_str is used because numeric tweet ids can lose precision as JSON numbers.
		m.setId(obj.optString("id_str"));
		m.setMessage(obj.optString("text"));
		
		if(ObjectType.UNDEFINED.equals(postType)) {		
			m.setPostType(getTwitterType(obj));				
		} else
			m.setPostType(postType);
		
		// A missing count reads as "", so parseInt throws and the count becomes 0, with the error
		// logged.
		try {
			m.setLikesCount(Integer.parseInt(obj.optString("favorite_count")));	
		} catch (NumberFormatException e) {
			m.setLikesCount(0);
			LOGGER.error(e.getMessage());
		}		

		try {
			m.setShareCount(Integer.parseInt(obj.
					optString("retweet_count")));	
		} catch (NumberFormatException e) {
			m.setShareCount(0);
			LOGGER.error(e.getMessage());
		}	
		JSONObject from = obj.optJSONObject("user");
		
		// Photos win over links. A tweet with both media and urls gets the photo's display_url.
		if(isPhotoTwitter(obj)) {
			JSONObject entities = obj.optJSONObject("entities");
			if(entities != null) {
				JSONArray media = entities.optJSONArray("media");
				if(media != null) {
					for(int j=0; j<media.length(); j++) {
						JSONObject o = media.getJSONObject(j);
						String type = o.optString("type");
						if("photo".equals(type)) {							
							m.setLink(o.optString("display_url"));
							break;
						}
					}
				}	
			}			
		} else if(isLinkTwitter(obj)) {
			// Only the first url entity becomes the link, and any others are ignored.
			JSONObject entities = obj.optJSONObject("entities");
			if(entities != null) {
				JSONArray urls = entities.optJSONArray("urls");
				if(urls != null && 0 < urls.length()) {
					JSONObject o = urls.getJSONObject(0);
					m.setLink(o.optString("display_url"));
				}
				
			}			
		}
		
		if(from != null) {
			m.setSender(from.optString("screen_name"));
			m.setSenderId(from.optString("id_str"));
		}
		
		try {
			// created_at is parsed in Twitter's format. On failure the modify time is null.
			String createdAt = obj.optString("created_at");
			if (createdAt != null)
				m.setModifyTimeTwitterFormat(createdAt);		
		} catch (ParseException e) {
			m.setModifyTime(null);
		}

		return m;
	}
	
	/**
	 * The checks run in a fixed order: hashtags, urls, mentions, media. A tweet with both a
	 * hashtag and a photo is typed HASHTAG, and a tweet with none is UNDEFINED.
	 */
	private static ObjectType getTwitterType(JSONObject obj) {
		if(isHashtagTwitter(obj))
			return ObjectType.HASHTAG;
		else if(isLinkTwitter(obj))
			return ObjectType.LINK;
		else if(isMentionTwitter(obj))
			return ObjectType.MENTION;
		else if (isPhotoTwitter(obj))
			return ObjectType.PHOTO;
		return ObjectType.UNDEFINED;
	}
	
	private static boolean isHashtagTwitter(JSONObject obj) {
		return isObjectTwitter(obj, "hashtags");
	}
	
	private static boolean isLinkTwitter(JSONObject obj) {
		return isObjectTwitter(obj, "urls");
	}

	private static boolean isMentionTwitter(JSONObject obj) {
		return isObjectTwitter(obj, "user_mentions");
	}
	
	private static boolean isPhotoTwitter(JSONObject obj) {
		return isObjectTwitter(obj, "media");
	}
	
	/**
	 * True only when the tweet's entities object holds a non-empty array named type. A missing
	 * entities object, a missing array or an empty array all give false.
	 */
	private static boolean isObjectTwitter(JSONObject obj, String type) {
		
		JSONObject ent = obj.optJSONObject("entities");
		if(ent != null) {
			JSONArray entities = ent.optJSONArray(type);
			if(entities == null)
				return false;
			else
				return entities.length() > 0;
		}
		
		return false;
	}
	
	/**
	 * Maps a Graph event, parsing the start and end times and turning rsvp_status into an
	 * AttendStatus.
	 */
	private static Event getEventFacebook(JSONObject obj, boolean includeJSON) {
		
		Event e = new Event();
		if(includeJSON)
			e.setJson(obj);
		e.setId(obj.optString("id"));
		e.setName(obj.optString("name"));
		e.setLocation(obj.optString("location"));

		String startTime = obj.optString("start_time");
		String endTime = obj.optString("end_time");

		// Both times share one try, so a bad start_time also skips end_time. A missing time reads
		// as "" and is still passed on.
		try {
			if (startTime != null) {
				e.setStartTime(startTime);
			}
			if (endTime != null)
				e.setEndTime(endTime);			
		} catch (ParseException ex) {
			LOGGER.warn("Time " + startTime + " could not be parsed.");
		}
		
		String statusStr = obj.optString("rsvp_status");		
		
		// Only "attending", "unsure" and "declined" are recognised, and any other value, including
		// a missing one, maps to UKNOWN.
		if("attending".equals(statusStr))
			e.setRsvp_status(Event.AttendStatus.ATTEND);
		else if("unsure".equals(statusStr))
			e.setRsvp_status(Event.AttendStatus.MAYBE_ATTEND);
		else if("declined".equals(statusStr))
			e.setRsvp_status(Event.AttendStatus.NOT_ATTEND);
		else
			e.setRsvp_status(Event.AttendStatus.UKNOWN);
		
		return e;
		
	}
	
	/**
	 * Maps a Graph photo. Likes and comments are counted as the length of their data arrays, so
	 * the counts cover only the entries included in the reply.
	 */
	private static Photo getPhotoFacebook(JSONObject obj,
			boolean includeJSON) {
				
		Photo p = new Photo();
		if(includeJSON)
			p.setJson(obj);
		p.setId(obj.optString("id"));
		p.setName(obj.optString("name"));
		p.setPicture(obj.optString("picture"));
		p.setSource(obj.optString("source"));
		p.setLink(obj.optString("link"));
		JSONObject likes = obj.optJSONObject("likes");
		if(likes != null) {
			try {			
				JSONArray arr = likes.optJSONArray("data");
				if(arr != null)
					p.setLikesCount(arr.length());
			} catch (NumberFormatException e) {
				p.setLikesCount(0);
				LOGGER.error(e.getMessage());
			}
		}
		JSONObject comments = obj.optJSONObject("comments");
		if(comments != null) {
			try {			
				JSONArray arr = comments.optJSONArray("data");
				if(arr != null)
					p.setCommentsCount(arr.length());
			} catch (NumberFormatException e) {
				p.setCommentsCount(0);
				LOGGER.error(e.getMessage());
			}
		}
		
		return p;
	}
	
	/**
	 * Builds a Photo from the first media entry of type "photo", with the tweet text as its name.
	 * A tweet without one keeps only the id, name and raw JSON.
	 */
	private static Photo getPhotoTwitter(JSONObject obj,
			boolean includeJSON) throws JSONException {

		Photo p = new Photo();
		if(includeJSON)
			p.setJson(obj);
		p.setId(obj.optString("id_str"));
		p.setName(obj.optString("text"));
		JSONObject entities = obj.optJSONObject("entities");
		if(entities != null) {
			JSONArray media = entities.optJSONArray("media");
			if(media != null) {
				for(int j=0; j<media.length(); j++) {
					JSONObject m = media.getJSONObject(j);
					String type = m.optString("type");
					if("photo".equals(type)) {
						p.setSource(m.optString("media_url"));
						// The thumbnail address is media_url with ":thumb" appended.
						p.setPicture(m.optString("media_url")+":thumb");
						p.setLink(m.optString("display_url"));
						break;
					}
				}
			}
		}
		
		return p;
	}
	
	/**
	 * Maps a Graph place. The seven location fields are copied as strings and are set only when a
	 * location object exists.
	 */
	private static Place getPlaceFacebook(JSONObject obj,
			boolean includeJSON) throws JSONException {
		
		Place p =new Place();
		if(includeJSON)
			p.setJson(obj);
		JSONObject location = obj.optJSONObject("location");
		if(location != null)
			p.setLocation(location.optString("street"), location.optString("city"), location.optString("state"),
					  location.optString("country"), location.optString("zip"), location.optString("latitude"),
					  location.optString("longitude"));
		p.setCategory(obj.optString("category"));
		p.setName(obj.optString("name"));
		p.setPlaceId(obj.optString("id"));
		
		return p;
	}
	
	/**
	 * Copies only name and id. getLikesFromURL compares that id against the friends list.
	 */
	private static AugmentedProfile getFacebookProfile(JSONObject obj, boolean includeJSON) {
		
		AugmentedProfile p = new AugmentedProfile();
		if(includeJSON)
			p.setJson(obj);
		p.setFullName(obj.optString("name"));
		p.setValidatedId(obj.optString("id"));		
		
		return p;
	}
	
	/**
	 * Adds key=value pairs with the right first separator: '?' when the url has no query yet, else
	 * '&'. Values are URL-encoded, keys are not, and the order follows the map's iteration. For
	 * example, ".../search" with {type=place} gives ".../search?type=place". A null map adds
	 * nothing.
	 */
	private static void appendParameters(StringBuilder url, Map<String, String> parameters) throws UnsupportedEncodingException {
		
		if(parameters != null) {			
			char delim = url.indexOf("?") >= 0 ? '&' : '?';
			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				url.append(delim).append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
				delim = '&';
			}
		}		
	}
	
	/**
	 * Whitespace-only strings count as empty, so " " triggers the same defaults as null.
	 */
	private static boolean isEmpty(String str) { return str == null || "".equals(str.trim()); }
	
	/**
	 * Used only to validate the value. parseDouble throws NumberFormatException for non-numeric
	 * input, and otherwise the trimmed original text is returned unchanged, not the parsed number.
	 */
	private static String numericValue(String value) {
		Double.parseDouble(value);
		return value.trim();
	}
	
}
