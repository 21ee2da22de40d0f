/*
 * Base class for the SocialUtil tests. Before a subclass's tests it starts SocialServer on the
 * data file and connects four providers for one user; after them it stops the server. facebook is
 * socialauth's own Facebook provider, augmented and other are AugmentedFacebookImpl under two
 * provider ids, and twitter is socialauth's Twitter provider. The helpers each and serialized
 * compare one getter across a list and show what survives Java serialization.
 */
package gr.raltarix.experimedia.socialintegrator;

import gr.raltarix.experimedia.socialintegrator.objects.SocialList;
import gr.raltarix.experimedia.socialintegrator.providers.AugmentedFacebookImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.OAuthConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import socialstub.SocialServer;

/**
 * Starts the stand-in on stubs/network.json and connects Alice's providers as a caller does.
 */
public abstract class StandInTest {

	protected static final String GRAPH = "https://graph.facebook.com/";

	private static SocialServer server;
	protected static AuthProvider facebook;
	protected static AuthProvider augmented;
	protected static AuthProvider twitter;
	protected static AuthProvider other;

	@BeforeClass
	public static void connect() throws Exception {
		server = SocialServer.start("stubs/network.json");
		SocialAuthConfig config = new SocialAuthConfig();
		config.addProviderConfig("facebook", new OAuthConfig("5001", "app-secret-5001"));
		config.addProvider(AugmentedFacebookImpl.CLASSID, AugmentedFacebookImpl.class);
		config.addProviderConfig(AugmentedFacebookImpl.CLASSID, new OAuthConfig("5001", "app-secret-5001"));
		config.addProvider("otherfacebook", AugmentedFacebookImpl.class);
		config.addProviderConfig("otherfacebook", new OAuthConfig("5001", "app-secret-5001"));
		config.addProviderConfig("twitter", new OAuthConfig("twitter-key", "twitter-secret"));
		SocialAuthManager manager = new SocialAuthManager();
		manager.setSocialAuthConfig(config);
		// Every provider connects with the same user key, so all four act as the same user.
		facebook = manager.connect(grant("facebook", "fb-alice"));
		augmented = manager.connect(grant(AugmentedFacebookImpl.CLASSID, "fb-alice"));
		other = manager.connect(grant("otherfacebook", "fb-alice"));
		twitter = manager.connect(grant("twitter", "tw-alice"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static AccessGrant grant(String providerId, String key) {
		// The secret is the key with -secret appended.
		AccessGrant grant = new AccessGrant(key, key + "-secret");
		grant.setProviderId(providerId);
		return grant;
	}

	/** One property of each item, read through its getter, in list order. */
	protected static List<Object> each(SocialList<?> list, String getter) throws Exception {
		List<Object> values = new ArrayList<Object>();
		for (Object item : list.getList()) {
			// The getter is looked up on each item's runtime class; a getter that does not exist
			// makes getMethod throw, and the test fails.
			Method method = item.getClass().getMethod(getter);
			values.add(method.invoke(item));
		}
		return values;
	}

	/** The object as a reader gets it back from Java serialization. */
	@SuppressWarnings("unchecked")
	protected static <T> T serialized(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		// Reads back the bytes just written. The cast is unchecked, so a wrong T fails only where
		// the result is used.
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
