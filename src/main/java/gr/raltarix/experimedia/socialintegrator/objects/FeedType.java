/*
 * Names four feed kinds: home, user, mention and custom feeds.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

public enum FeedType {
	HOME_FEED, USER_FEED, MENTION_FEED, CUSTOM_FEED;

}
