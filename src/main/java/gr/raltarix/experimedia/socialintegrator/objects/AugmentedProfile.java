/*
 * Extends the socialauth Profile with a friend flag and the raw JSON it came from, kept transient
 * and carried through serialization as a string.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.brickred.socialauth.Profile;
import org.json.JSONObject;

public class AugmentedProfile extends Profile {

	private static final long serialVersionUID = 5850403610258633052L;

	private transient JSONObject json;

	private boolean isFriend = false;

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Must stay after defaultWriteObject, matching the read order in readObject; a null JSON
		// round-trips as null.
		out.writeObject(json == null ? null : json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String text = (String) in.readObject();
		json = text == null ? null : new JSONObject(text);
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}
}
