/*
 * Shows a caller's sequence: register AugmentedFacebookImpl under its CLASSID, give it and Twitter
 * their OAuth keys, and connect each provider from a stored user key. It then posts, reads the
 * user feed, uploads a picture to Facebook and searches Twitter through SocialUtil. The manager
 * receives its config before connect is called, and every SocialUtil call takes the AuthProvider
 * that connect returned.
 */
package gr.raltarix.experimedia.socialintegrator;

import gr.raltarix.experimedia.socialintegrator.objects.FeedType;
import gr.raltarix.experimedia.socialintegrator.objects.Message;
import gr.raltarix.experimedia.socialintegrator.objects.ObjectType;
import gr.raltarix.experimedia.socialintegrator.providers.AugmentedFacebookImpl;
import gr.raltarix.experimedia.socialintegrator.util.SocialUtil;

import java.io.ByteArrayInputStream;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.OAuthConfig;

/**
 * A caller's part: configure socialauth, connect with tokens the users gave earlier, call SocialUtil.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SocialAuthConfig config = new SocialAuthConfig();
		config.addProvider(AugmentedFacebookImpl.CLASSID, AugmentedFacebookImpl.class);
		config.addProviderConfig(AugmentedFacebookImpl.CLASSID, new OAuthConfig("5001", "app-secret-5001"));
		config.addProviderConfig("twitter", new OAuthConfig("twitter-key", "twitter-secret"));
		SocialAuthManager manager = new SocialAuthManager();
		manager.setSocialAuthConfig(config);

		// Facebook's grant has a null secret because it carries only the user's access token;
		// Twitter's OAuth 1 grant needs both token and token secret.
		AuthProvider facebook = manager.connect(grant(AugmentedFacebookImpl.CLASSID, "fb-alice", null));
		AuthProvider twitter = manager.connect(grant("twitter", "tw-alice", "tw-alice-secret"));

		String id = SocialUtil.sendMessage(facebook, "Hello from the example", "me", null);
		System.out.println("Posted " + id);
		// ObjectType.UNDEFINED applies no type filter, so posts of every type in the user feed are
		// listed.
		for (Message m : SocialUtil.getMessages(facebook, "me", ObjectType.UNDEFINED, FeedType.USER_FEED, false).getList())
			System.out.println("Feed: " + m.getId() + " " + m.getPostType() + " " + m.getSender() + ": " + m.getMessage());

		// The result is the new photo's id; the name is the file name the upload carries, and the
		// three bytes are its content.
		String photo = SocialUtil.uploadImage(facebook, "A picture", "me", "picture.jpg",
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		System.out.println("Uploaded " + photo);

		// The null map adds no extra search parameters such as limit.
		for (Message m : SocialUtil.search(twitter, "museum", ObjectType.UNDEFINED, null, false).getList())
			System.out.println("Tweet: " + m.getId() + " @" + m.getSender() + ": " + m.getMessage());
	}

	private static AccessGrant grant(String providerId, String key, String secret) {
		// The grant names its provider id so that connect can pick that provider's configuration.
		AccessGrant grant = new AccessGrant(key, secret);
		grant.setProviderId(providerId);
		return grant;
	}
}
