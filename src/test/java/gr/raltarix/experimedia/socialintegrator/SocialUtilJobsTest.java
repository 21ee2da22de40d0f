/*
 * Runs each SocialUtil job once against SocialServer, through the providers StandInTest connects,
 * and checks results against the data file. One server serves the whole class, so a write in one
 * test stays visible to the others. Writes therefore go to objects whose full lists no other test
 * compares, which keeps the results independent of run order. Lists are compared one getter at a
 * time through each. Results built with the keep-JSON flag go through serialized, to show that the
 * raw JSON survives Java serialization.
 */
package gr.raltarix.experimedia.socialintegrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import gr.raltarix.experimedia.socialintegrator.objects.AugmentedProfile;
import gr.raltarix.experimedia.socialintegrator.objects.Event;
import gr.raltarix.experimedia.socialintegrator.objects.FeedType;
import gr.raltarix.experimedia.socialintegrator.objects.Message;
import gr.raltarix.experimedia.socialintegrator.objects.ObjectType;
import gr.raltarix.experimedia.socialintegrator.objects.Photo;
import gr.raltarix.experimedia.socialintegrator.objects.Place;
import gr.raltarix.experimedia.socialintegrator.objects.SocialList;
import gr.raltarix.experimedia.socialintegrator.util.SocialUtil;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * One test a job, through real providers against the stand-in. Writes go where no other test
 * reads a whole list: Bob's and Dave's feeds, event 404, Carol's tweet.
 */
public class SocialUtilJobsTest extends StandInTest {

	@Test
	public void joinEventCountsTheUserAttending() {
		// The server stores the join in event 404's invitees before the count request, so the
		// count that follows includes the user.
		assertTrue(SocialUtil.joinEvent(facebook, "404"));
		assertEquals(Integer.valueOf(2), SocialUtil.getUserNumAttendingEvent(facebook, "404"));
	}

	@Test
	public void getMessagesReadsTheFeeds() throws Exception {
		// A null owner reads the connected user's own feed, newest first, from 100_4 down to
		// 100_1.
		SocialList<Message> feed = SocialUtil.getMessages(facebook, null, ObjectType.UNDEFINED, FeedType.USER_FEED, false);
		assertEquals(Arrays.asList("100_4", "100_3", "100_2", "100_1"), each(feed, "getId"));
		// Index 3 is the oldest post, the one the data gives likes, a share and a comment.
		Message oldest = feed.getList().get(3);
		assertEquals("Off to the museum tonight", oldest.getMessage());
		assertEquals("Alice Adams", oldest.getSender());
		assertEquals(2, oldest.getLikesCount());
		assertEquals(1, oldest.getShareCount());
		assertEquals("Have fun!", oldest.getComments().get(0).getMessage());

		// The Twitter home feed holds tweets by the user and by the accounts the user follows;
		// 900006 is missing because its author is neither.
		SocialList<Message> home = SocialUtil.getMessages(twitter, null, ObjectType.UNDEFINED, FeedType.HOME_FEED, false);
		assertTrue(each(home, "getId").containsAll(Arrays.asList("900005", "900004", "900001")));
		assertFalse(each(home, "getId").contains("900006"));

		// Passing true keeps each item's JSON, and after a serialization round trip it is still
		// readable through Message's writeObject and readObject.
		Message kept = serialized(SocialUtil.getMessages(facebook, null, ObjectType.UNDEFINED, FeedType.USER_FEED, true)).getList().get(3);
		assertEquals("Off to the museum tonight", kept.getJson().getString("message"));
	}

	@Test
	public void getMessagesFromUrlFollowsNextPage() throws Exception {
		// A limit of 3 on the four-post feed gives the three newest posts and a next link at
		// offset 3.
		SocialList<Message> page = SocialUtil.getMessagesFromUrl(facebook, GRAPH + "me/feed?limit=3", ObjectType.UNDEFINED, false);
		assertEquals(Arrays.asList("100_4", "100_3", "100_2"), each(page, "getId"));
		page = SocialUtil.getMessagesFromUrl(facebook, page.nextPage, ObjectType.UNDEFINED, false);
		assertEquals(Collections.singletonList("100_1"), each(page, "getId"));
		// On the last page the server sends no next link, and the provider then reports an empty
		// string, not null.
		assertEquals("", page.nextPage);
	}

	@Test
	public void getEventsReadsEventsAndNextPage() throws Exception {
		Event event = SocialUtil.getEvents(facebook, "me", false).getList().get(0);
		assertEquals("400", event.getId());
		assertEquals("Night at the museum", event.getName());
		assertEquals("Acropolis Museum", event.getLocation());
		assertEquals(1370116800000L, event.getStartTime().getTime());
		assertEquals(1370127600000L, event.getEndTime().getTime());

		// Events come in data-file order, so limit=2 gives 400 and 401, and following nextPage
		// gives 402 and 403.
		SocialList<Event> page = SocialUtil.getEventsFromUrl(facebook, GRAPH + "me/events?limit=2", false);
		assertEquals(Arrays.asList("400", "401"), each(page, "getId"));
		page = SocialUtil.getEventsFromUrl(facebook, page.nextPage, false);
		assertEquals(Arrays.asList("402", "403"), each(page, "getId"));

		Event kept = serialized(SocialUtil.getEvents(facebook, "me", true)).getList().get(0);
		assertEquals("Night at the museum", kept.getJson().getString("name"));
	}

	@Test
	public void getUserNumAttendingEventCounts() {
		assertEquals(Integer.valueOf(2), SocialUtil.getUserNumAttendingEvent(facebook, "400"));
	}

	@Test
	public void getPhotosReadsPhotoPostsAndTweets() throws Exception {
		// Only photo posts come back: of the four feed posts, 100_3 is the one typed photo.
		SocialList<Photo> photos = SocialUtil.getPhotos(facebook, "me", false);
		assertEquals(Collections.singletonList("100_3"), each(photos, "getId"));
		Photo photo = photos.getList().get(0);
		assertEquals("The view from the terrace", photo.getName());
		assertEquals("https://photos.example.org/terrace.jpg", photo.getSource());
		assertEquals(2, photo.getLikesCount());
		assertEquals(2, photo.getCommentsCount());

		// Twitter photos are tweets carrying media; the picture is the media URL with :thumb
		// appended.
		SocialList<Photo> tweeted = SocialUtil.getPhotos(twitter, null, false);
		assertEquals(Collections.singletonList("900003"), each(tweeted, "getId"));
		assertEquals("http://media.example.org/terrace.jpg:thumb", tweeted.getList().get(0).getPicture());

		Photo kept = serialized(SocialUtil.getPhotos(facebook, "me", true)).getList().get(0);
		assertEquals("The view from the terrace", kept.getJson().getString("message"));
	}

	@Test
	public void likeObjectLikesAndUnlikes() throws Exception {
		// The empty friend list matters only for marking friends; here only ids are compared.
		List<AugmentedProfile> none = Collections.emptyList();
		// The user's like and unlike reach the shared server state, so getLikes sees each change
		// at once.
		assertTrue(SocialUtil.likeObject(facebook, "101_2", true));
		assertEquals(Collections.singletonList("100"), each(SocialUtil.getLikes(facebook, "101_2", none, false), "getValidatedId"));
		assertTrue(SocialUtil.likeObject(facebook, "101_2", false));
		assertEquals(Collections.emptyList(), SocialUtil.getLikes(facebook, "101_2", none, false).getList());

		assertTrue(SocialUtil.likeObject(twitter, "900005", true));
		assertTrue(SocialUtil.likeObject(twitter, "900005", false));
	}

	@Test
	public void sendMessagePostsCommentsAndTweets() throws Exception {
		// Posting to a user id writes on that user's feed; posting to a post id such as 101_1 adds
		// a comment to that post.
		String id = SocialUtil.sendMessage(facebook, "See you at the concert", "101", null);
		String commentId = SocialUtil.sendMessage(facebook, "Count me in", "101_1", null);
		SocialList<Message> feed = SocialUtil.getMessages(facebook, "101", ObjectType.UNDEFINED, FeedType.CUSTOM_FEED, false);
		assertEquals(id, feed.getList().get(0).getId());
		assertEquals("See you at the concert", feed.getList().get(0).getMessage());
		// The commented post is found by id rather than by position, because the new post now
		// comes first.
		Message concert = feed.getList().get(each(feed, "getId").indexOf("101_1"));
		assertEquals(commentId, concert.getComments().get(0).getId());
		assertEquals("Count me in", concert.getComments().get(0).getMessage());

		String tweet = SocialUtil.sendMessage(twitter, "thanks, see you there", "900004", "bob");
		Message sent = SocialUtil.getMessages(twitter, null, ObjectType.MENTION, FeedType.USER_FEED, true).getList().get(0);
		assertEquals(tweet, sent.getId());
		assertEquals("@bob thanks, see you there", sent.getMessage());
		assertEquals("900004", sent.getJson().getString("in_reply_to_status_id_str"));
	}

	@Test
	public void searchFindsPostsAndTweets() throws Exception {
		// The query matches without regard to case, so MUSEUM finds the same posts; only posts
		// typed checkin are kept.
		SocialList<Message> checkins = SocialUtil.search(facebook, "MUSEUM", ObjectType.CHECKIN, null, false);
		assertEquals(Arrays.asList("100_4", "103_1"), each(checkins, "getId"));
		assertEquals(ObjectType.CHECKIN, checkins.getList().get(1).getPostType());
		// The map's entries go out as request parameters; here the limit keeps only the newest
		// match.
		SocialList<Message> first = SocialUtil.search(facebook, "museum", ObjectType.CHECKIN,
				Collections.singletonMap("limit", "1"), false);
		assertEquals(Collections.singletonList("100_4"), each(first, "getId"));

		SocialList<Message> tagged = SocialUtil.search(twitter, "museum", ObjectType.HASHTAG, null, false);
		assertEquals(Collections.singletonList("900001"), each(tagged, "getId"));
	}

	@Test
	public void getPlacesFindsPlacesNearestFirst() throws Exception {
		// A 1500-metre radius around the point holds two places, nearest first; at 500 metres only
		// place 300 remains.
		SocialList<Place> places = SocialUtil.getPlaces(facebook, "1500", "37.9684", "23.7285", false);
		assertEquals(Arrays.asList("Acropolis Museum", "Syntagma Square"), each(places, "getName"));
		assertEquals("Athens", places.getList().get(1).getLocation().getCity());
		assertEquals(Collections.singletonList("300"),
				each(SocialUtil.getPlaces(facebook, "500", "37.9684", "23.7285", false), "getPlaceId"));

		Place kept = serialized(SocialUtil.getPlaces(facebook, "1500", "37.9684", "23.7285", true)).getList().get(1);
		assertEquals("Athens", kept.getLocation().getCity());
		assertEquals("Syntagma Square", kept.getJson().getString("name"));
	}

	@Test
	public void uploadImagePostsAPhoto() throws Exception {
		// Uploading goes through the augmented provider; the rules test shows the plain facebook
		// provider gives null for an upload.
		String id = SocialUtil.uploadImage(augmented, "A picture", "103", "picture.jpg",
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		assertNotNull(id);
		SocialList<Photo> photos = SocialUtil.getPhotos(facebook, "103", false);
		Photo photo = photos.getList().get(each(photos, "getId").indexOf(id));
		assertEquals("A picture", photo.getName());
		// The server builds the source URL from the new post's id and the uploaded file name.
		assertTrue(photo.getSource().endsWith("/picture.jpg"));
	}

	@Test
	public void getEventIdsFindsEventsNearAPoint() {
		// Ids come from events at places within 2000 metres; they are compared as sets because
		// their order is not part of the result.
		SocialList<String> ids = SocialUtil.getEventIds(facebook, "2000", "37.9684", "23.7285");
		assertEquals(new HashSet<String>(Arrays.asList("400", "401", "403", "404")), new HashSet<String>(ids.getList()));
	}

	@Test
	public void getLikesFlagsFriendsAndPages() throws Exception {
		List<AugmentedProfile> friends = SocialUtil.getFriends(facebook, false);
		SocialList<AugmentedProfile> likers = SocialUtil.getLikes(facebook, "100_1", friends, false);
		// Two users liked 100_1, and only 101 is in the friend list, so isFriend is true for it
		// and false for 103.
		assertEquals(Arrays.asList("101", "103"), each(likers, "getValidatedId"));
		assertEquals(Arrays.asList(true, false), each(likers, "isFriend"));

		SocialList<AugmentedProfile> page = SocialUtil.getLikesFromURL(facebook, GRAPH + "100_1/likes?limit=1", friends, false);
		assertEquals(Collections.singletonList("Bob Brown"), each(page, "getFullName"));
		page = SocialUtil.getLikesFromURL(facebook, page.nextPage, friends, false);
		assertEquals(Collections.singletonList("Dave Dunn"), each(page, "getFullName"));
	}

	@Test
	public void getFriendsListsFriends() throws Exception {
		List<AugmentedProfile> friends = SocialUtil.getFriends(facebook, false);
		assertEquals(2, friends.size());
		assertEquals("Bob Brown", friends.get(0).getFullName());
		assertEquals("102", friends.get(1).getValidatedId());
		assertTrue(friends.get(1).isFriend());

		AugmentedProfile kept = serialized(SocialUtil.getFriends(facebook, true)).get(0);
		assertEquals("Bob Brown", kept.getJson().getString("name"));
	}

	@Test
	public void postQuestionPostsAQuestion() throws Exception {
		String id = SocialUtil.postQuestion(facebook, "Which cafe is best?", "103");
		// QUESTION on user 103's custom feed keeps only question posts, so the new question is the
		// only one.
		SocialList<Message> questions = SocialUtil.getMessages(facebook, "103", ObjectType.QUESTION, FeedType.CUSTOM_FEED, false);
		assertEquals(Collections.singletonList(id), each(questions, "getId"));
		assertEquals("Which cafe is best?", questions.getList().get(0).getMessage());
	}

	@Test
	public void getAppTokenFacebookGivesTheAppToken() {
		// The app token is the app id and the secret joined by a bar, as the server's token
		// endpoint returns them.
		assertEquals("5001|app-secret-5001", SocialUtil.getAppTokenFacebook("5001", "app-secret-5001"));
	}
}
