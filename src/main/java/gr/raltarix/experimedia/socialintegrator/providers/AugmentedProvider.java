/*
 * Extends socialauth's AuthProvider with one method that uploads an image stream with a message,
 * album id and file name.
 */
package gr.raltarix.experimedia.socialintegrator.providers;

import java.io.InputStream;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.util.Response;

public interface AugmentedProvider extends AuthProvider {

	public Response uploadImage(final String message, final String albumId,
			final String fileName, final InputStream inputStream)
			throws Exception;
	
}
