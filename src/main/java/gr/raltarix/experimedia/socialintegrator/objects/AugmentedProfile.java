package gr.raltarix.experimedia.socialintegrator.objects;

import org.brickred.socialauth.Profile;
import org.json.JSONObject;

/**
 * A socialauth Profile plus the raw provider JSON. isFriend is false unless set.
 */
public class AugmentedProfile extends Profile {

	private static final long serialVersionUID = 5850403610258633052L;

	private JSONObject json;

	private boolean isFriend = false;

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}
}
