/*
 * Holds a place's id, name, category and raw JSON, plus a nested Location with address parts and
 * coordinates. Location is an inner class, so each one refers to its enclosing Place; setLocation
 * builds a new one from seven strings. Both classes keep their JSON transient and carry it through
 * Java serialization as a string, written and read after the default fields.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class Place implements Serializable {

	private static final long serialVersionUID = 4813833289165136044L;

	/**
	 * Being non-static, a Location serialized on its own also serializes the Place that created
	 * it, through the hidden outer reference.
	 */
	public class Location implements Serializable {

		private static final long serialVersionUID = 845674250494443753L;

		private String street_;
		private String city_;
		private String state_;
		private String country_;
		private String zip_;
		/**
		 * Coordinates are kept as the strings given, with no numeric check.
		 */
		private String latitude_;
		private String longitude_;
		private transient JSONObject json;
		
		public String getStreet() {
			return street_;
		}

		public void setStreet(String lStreet) {
			street_ = lStreet;
		}

		public String getCity() {
			return city_;
		}

		public void setCity(String lCity) {
			city_ = lCity;
		}

		public String getState() {
			return state_;
		}

		public void setState(String lState) {
			state_ = lState;
		}

		public String getCountry() {
			return country_;
		}

		public void setCountry(String lCountry) {
			country_ = lCountry;
		}

		public String getZip() {
			return zip_;
		}

		public void setZip(String lZip) {
			zip_ = lZip;
		}

		public String getLatitude() {
			return latitude_;
		}

		public void setLatitude(String cLat) {
			latitude_ = cLat;
		}

		public String getLongitude() {
			return longitude_;
		}

		public void setLongitude(String cLon) {
			longitude_ = cLon;
		}

		public JSONObject getJson() {
			return json;
		}

		public void setJson(JSONObject json) {
			this.json = json;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeObject(json == null ? null : json.toString());
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String text = (String) in.readObject();
			// Restores null when null was written, else parses the saved text.
			json = text == null ? null : new JSONObject(text);
		}

	}

	private Location location_;

	private String category_;
	private String name_;
	private String id_;
	private transient JSONObject json;

	public Location getLocation() {
		return location_;
	}

	/**
	 * Each call replaces location_ with a fresh Location, so fields from an earlier call are not
	 * kept; a null argument just leaves that field null.
	 */
	public void setLocation(String pStreet, String pCity, String pState,
			String pCountry, String pZip, String pLatitude, String pLongitude) {
		this.location_ = new Location();
		this.location_.setStreet(pStreet);
		this.location_.setCity(pCity);
		this.location_.setState(pState);
		this.location_.setCountry(pCountry);
		this.location_.setZip(pZip);
		this.location_.setLatitude(pLatitude);
		this.location_.setLongitude(pLongitude);
	}

	public String getCategory() {
		return category_;
	}

	public void setCategory(String pCategory) {
		category_ = pCategory;
	}

	public String getName() {
		return name_;
	}

	public void setName(String pName) {
		name_ = pName;
	}

	public String getPlaceId() {
		return id_;
	}

	public void setPlaceId(String pId) {
		id_ = pId;

	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(json == null ? null : json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String text = (String) in.readObject();
		// Only this Place's own JSON is restored here; location_ restores its own JSON in
		// Location.readObject.
		json = text == null ? null : new JSONObject(text);
	}

}
