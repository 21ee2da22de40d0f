/*
 * Adds photo upload to socialauth's Facebook provider, sending a POST to the Graph API photos edge
 * through the parent's OAuth strategy.
 */
package gr.raltarix.experimedia.socialintegrator.providers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.provider.FacebookImpl;
import org.brickred.socialauth.util.MethodType;
import org.brickred.socialauth.util.OAuthConfig;
import org.brickred.socialauth.util.Response;

public class AugmentedFacebookImpl extends FacebookImpl implements AugmentedProvider {

	private static final long serialVersionUID = -3215265746738353044L;

	private static final String BASE_URL_FACEBOOK = "https://graph.facebook.com/";
	
	public static final String CLASSID = "augmentedfacebook";

	public AugmentedFacebookImpl(OAuthConfig providerConfig) throws Exception {
		super(providerConfig);
	}

	public Response uploadImage(final String message, final String destination,
			final String fileName, final InputStream inputStream)
			throws Exception {
		// The message is sent as the only extra parameter, under the key "name".
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", message);
		StringBuilder url = new StringBuilder();
		// A destination such as an album id is appended unencoded between the base URL and
		// "/photos".
		url.append(BASE_URL_FACEBOOK).append(destination).append("/photos");
		return super.getOauthStrategy().uploadImage(
				url.toString(), MethodType.POST.toString(), map, null,
				fileName, inputStream, null);
	}

}
