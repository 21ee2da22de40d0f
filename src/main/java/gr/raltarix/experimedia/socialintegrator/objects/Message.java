/*
 * A post or comment read from a social network, kept as plain fields plus optional raw JSON.
 * Comments nest as a list of Message objects. The modify time is set from a Date or from provider
 * text through the two parsing setters. The JSON field is transient, so writeObject and readObject
 * carry it as text after the default fields, and a deserialized Message can still answer getJson.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Message implements Serializable {

	private static final long serialVersionUID = 6512730438470173514L;

	private String id;
	private String message;
	private String link;
	private ObjectType postType;
	private String sender;
	private String senderId;
	/**
	 * Each comment is itself a Message; the setter stores the list it is given and does not copy
	 * it.
	 */
	private List<Message> comments;
	private int likesCount;
	private int shareCount;
	private Date modifyTime;
	private transient JSONObject json;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public ObjectType getPostType() {
		return postType;
	}

	public void setPostType(ObjectType postType) {
		this.postType = postType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public List<Message> getComments() {
		return comments;
	}

	public void setComments(List<Message> comments) {
		this.comments = comments;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getShareCount() {
		return shareCount;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	/**
	 * Same rule as Event.setStartTime: first matching format wins, and unparseable text leaves
	 * modifyTime unchanged.
	 */
	public void setModifyTimeFacebookFormat(String modifyTime) throws ParseException {
		// An empty format list also leaves modifyTime unchanged; every ParseException thrown
		// inside the loop is caught, so none leaves this method.
		for (DateFormat dateFormat : DateFormats.inputFacebookFormats) {
			try {
				this.modifyTime = dateFormat.parse(modifyTime);
				break;//if the date was parsed successfully, quit the loop and keep this format
			} catch (ParseException e) {
				//this format does not fit, try the next one
			}
		}
	}

	public void setModifyTimeTwitterFormat(String modifyTime) throws ParseException {
		// Unlike the Facebook setter, a failed parse propagates, and modifyTime keeps its old
		// value because the assignment never runs.
		this.modifyTime = DateFormats.inputTwitterFormat.parse(modifyTime);
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The JSON text, or null, follows the default fields; readObject must read in this same
		// order or the stream falls out of step.
		out.writeObject(json == null ? null : json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String text = (String) in.readObject();
		// A null string restores a null json; any other text is parsed into a new JSONObject.
		json = text == null ? null : new JSONObject(text);
	}

}
