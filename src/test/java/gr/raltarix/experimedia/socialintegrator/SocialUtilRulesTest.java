/*
 * Fixes the rules that SocialUtil's jobs rest on, using the same SocialServer data as the job
 * tests. It covers how each provider's items are filtered by ObjectType and given a post type, and
 * how Facebook and Twitter dates parse. It also covers how rsvp text maps to AttendStatus, and
 * that a failed call gives null, false or zero instead of throwing.
 */
package gr.raltarix.experimedia.socialintegrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import gr.raltarix.experimedia.socialintegrator.objects.Event;
import gr.raltarix.experimedia.socialintegrator.objects.Event.AttendStatus;
import gr.raltarix.experimedia.socialintegrator.objects.FeedType;
import gr.raltarix.experimedia.socialintegrator.objects.Message;
import gr.raltarix.experimedia.socialintegrator.objects.ObjectType;
import gr.raltarix.experimedia.socialintegrator.objects.SocialList;
import gr.raltarix.experimedia.socialintegrator.util.SocialUtil;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The rules the jobs rest on: type filters and typing, date parsing, rsvp mapping, error results.
 */
public class SocialUtilRulesTest extends StandInTest {

	@Test
	public void facebookPostsAreFilteredAndTypedByTheirType() throws Exception {
		// Facebook types come from each post's type field; newest first, the four posts are
		// checkin, photo, link and status.
		assertEquals(Arrays.asList(ObjectType.CHECKIN, ObjectType.PHOTO, ObjectType.LINK, ObjectType.STATUS),
				each(SocialUtil.getMessages(facebook, null, ObjectType.UNDEFINED, FeedType.USER_FEED, false), "getPostType"));
		SocialList<Message> links = SocialUtil.getMessages(facebook, null, ObjectType.LINK, FeedType.USER_FEED, false);
		assertEquals(Collections.singletonList("http://www.theacropolismuseum.gr/"), each(links, "getLink"));
		// On the home feed, PHOTO keeps photo posts from the user and the user's friends; 101_2 is
		// newer than 100_3.
		SocialList<Message> home = SocialUtil.getMessages(facebook, null, ObjectType.PHOTO, FeedType.HOME_FEED, false);
		assertEquals(Arrays.asList("101_2", "100_3"), each(home, "getId"));
		// search tags what it finds with the asked type, and searches posts for any type but CHECKIN
		SocialList<Message> found = SocialUtil.search(facebook, "museum", ObjectType.STATUS, null, false);
		// The server's post search covers every post whose text contains the query, from any
		// owner, newest first.
		assertEquals(Arrays.asList("100_4", "102_1", "100_2", "100_1", "103_1"), each(found, "getId"));
		assertEquals(Collections.nCopies(5, ObjectType.STATUS), each(found, "getPostType"));
	}

	@Test
	public void tweetsAreFilteredAndTypedByTheirEntities() throws Exception {
		// STATUS has no Twitter filter: every tweet is kept and typed from its entities
		SocialList<Message> all = SocialUtil.getMessages(twitter, null, ObjectType.STATUS, FeedType.USER_FEED, false);
		List<Object> ids = each(all, "getId");
		List<Object> types = each(all, "getPostType");
		List<Object> links = each(all, "getLink");
		// A tweet with media becomes PHOTO and takes the media display_url as its link; a URL
		// makes it LINK with the URL shown without its scheme; a hashtag makes it HASHTAG.
		assertEquals(ObjectType.PHOTO, types.get(ids.indexOf("900003")));
		assertEquals("pic.example.org/terrace", links.get(ids.indexOf("900003")));
		assertEquals(ObjectType.LINK, types.get(ids.indexOf("900002")));
		assertEquals("www.theacropolismuseum.gr/", links.get(ids.indexOf("900002")));
		assertEquals(ObjectType.HASHTAG, types.get(ids.indexOf("900001")));

		assertEquals(Collections.singletonList("900002"),
				each(SocialUtil.getMessages(twitter, null, ObjectType.LINK, FeedType.USER_FEED, false), "getId"));
		// The mention feed holds tweets that name the user, here one whose sender is another
		// account.
		SocialList<Message> mentions = SocialUtil.getMessages(twitter, null, ObjectType.UNDEFINED, FeedType.MENTION_FEED, false);
		assertEquals(Collections.singletonList("900004"), each(mentions, "getId"));
		assertEquals(Collections.singletonList("bob"), each(mentions, "getSender"));
		// Several tweets contain the text the, but PHOTO keeps only the one with media.
		SocialList<Message> photos = SocialUtil.search(twitter, "the", ObjectType.PHOTO, null, false);
		assertEquals(Collections.singletonList("900003"), each(photos, "getId"));
	}

	@Test
	public void datesParseInEachFormatAndOtherTextKeepsTheOldValue() throws Exception {
		Message post = SocialUtil.getMessages(facebook, null, ObjectType.STATUS, FeedType.USER_FEED, false).getList().get(0);
		assertEquals(1367402400000L, post.getModifyTime().getTime());
		Message tweet = SocialUtil.getMessages(twitter, "101", ObjectType.UNDEFINED, FeedType.USER_FEED, false).getList().get(0);
		assertEquals(1367521200000L, tweet.getModifyTime().getTime());
		Event concert = SocialUtil.getEvents(facebook, "me", false).getList().get(1);
		// A date-only start time parses to midnight in the JVM's default zone, the same instant
		// SimpleDateFormat gives here; an event with no end time keeps a null end.
		Date midnight = new SimpleDateFormat("yyyy-MM-dd").parse("2013-06-05");
		assertEquals(midnight, concert.getStartTime());
		assertNull(concert.getEndTime());

		Message message = new Message();
		// The second call's text fits no format, so the value from the first call stays.
		message.setModifyTimeFacebookFormat("2013-06-05");
		message.setModifyTimeFacebookFormat("tomorrow");
		assertEquals(midnight, message.getModifyTime());
		Event event = new Event();
		// On a new Event, text that fits no format leaves the start time null.
		event.setStartTime("tomorrow");
		assertNull(event.getStartTime());
		try {
			// The Twitter setter has a single format, so a date-only string throws and the field
			// keeps its earlier value.
			message.setModifyTimeTwitterFormat("2013-06-05");
			fail();
		} catch (ParseException expected) {
			assertEquals(midnight, message.getModifyTime());
		}
	}

	@Test
	public void rsvpStatusMapsToAttendStatus() throws Exception {
		SocialList<Event> events = SocialUtil.getEvents(facebook, "me", false);
		// Only the first four events are compared, because joinEvent in the job tests adds the
		// user to event 404's invitees, which can add that event to this list.
		assertEquals(Arrays.asList("400", "401", "402", "403"), each(events, "getId").subList(0, 4));
		assertEquals(Arrays.asList(AttendStatus.ATTEND, AttendStatus.NOT_ATTEND, AttendStatus.UKNOWN, AttendStatus.MAYBE_ATTEND),
				each(events, "getRsvp_status").subList(0, 4));
	}

	@Test
	public void failuresGiveNullFalseOrNothing() {
		// other is AugmentedFacebookImpl registered under a different provider id, and getMessages
		// gives null for it.
		assertNull(SocialUtil.getMessages(other, null, ObjectType.UNDEFINED, FeedType.USER_FEED, false));
		// Events are a Facebook job, so the Twitter provider gives null.
		assertNull(SocialUtil.getEvents(twitter, "me", false));
		// The plain facebook provider gives null for an upload; only the augmented one uploads.
		assertNull(SocialUtil.uploadImage(facebook, "A picture", "me", "a.jpg", new ByteArrayInputStream(new byte[] { 1 })));
		assertNull(SocialUtil.getEventIds(facebook, null, "37.9684", "23.7285"));
		// The server refuses the token request when the secret does not match the app's.
		assertNull(SocialUtil.getAppTokenFacebook("5001", "wrong-secret"));
		// The server refuses a status whose text the same user has already posted, and sendMessage
		// then gives null.
		assertNull(SocialUtil.sendMessage(twitter, "Visiting the #AcropolisMuseum today", null, null));
		// No post 100_99 exists, so the server refuses the like and the result is false.
		assertFalse(SocialUtil.likeObject(facebook, "100_99", true));
		// An unknown event gives a count of zero, not null.
		assertEquals(Integer.valueOf(0), SocialUtil.getUserNumAttendingEvent(facebook, "499"));
	}
}
