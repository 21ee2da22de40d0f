/*
 * Holds one calendar event: id, name, location, start and end times, RSVP status and its raw JSON.
 * The time setters take strings and parse them with the shared Facebook date patterns. The JSON is
 * transient and crosses Java serialization as its string form, written and read after the default
 * fields.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class Event implements Serializable {

	private static final long serialVersionUID = -7784692459643922230L;

	public enum AttendStatus {
		ATTEND, MAYBE_ATTEND, NOT_ATTEND, UKNOWN
	}

	private String id;
	private String name;
	private String location;
	private Date startTime;
	private Date endTime;
	private AttendStatus rsvp_status;
	private transient JSONObject json;



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public AttendStatus getRsvp_status() {
		return rsvp_status;
	}

	public void setRsvp_status(AttendStatus rsvp_status) {
		this.rsvp_status = rsvp_status;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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
		// A null string means no JSON was present when the object was written.
		json = text == null ? null : new JSONObject(text);
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Tries each Facebook pattern in order and keeps the first that parses: a value with no 'T'
	 * time part fails the full timestamp pattern, and y-M-d reads it as midnight. If no pattern
	 * fits, startTime keeps its earlier value.
	 */
	public void setStartTime(String startTime) throws ParseException {
		for (DateFormat dateFormat : DateFormats.inputFacebookFormats) {
			try {
				this.startTime = dateFormat.parse(startTime);
				break;//if the date was parsed successfully, quit the loop and keep this format
			} catch (ParseException e) {
				//this format does not fit, try the next one
			}			
		}
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Same parsing as setStartTime, applied to endTime.
	 */
	public void setEndTime(String endTime) throws ParseException {
		for (DateFormat dateFormat : DateFormats.inputFacebookFormats) {
			try {
				this.endTime = dateFormat.parse(endTime);
				break;//if the date was parsed successfully, quit the loop and keep this format
			} catch (ParseException e) {
				//this format does not fit, try the next one
			}			
		}		
	}

}
