/*
 * A photo read from a social network: id, name, picture and source addresses, link, like and
 * comment counts, and optionally the raw JSON it came from. The JSON field is transient, so
 * writeObject appends its text after the default fields and readObject parses it back, keeping
 * null as null; both must use that same order.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class Photo implements Serializable {

	private static final long serialVersionUID = -4460286927325109217L;

	private String id;
	private String name;
	private String picture;
	private String source;
	private String link;
	private int likesCount;
	/**
	 * Only a count: unlike Message, a Photo holds no comment objects.
	 */
	private int commentsCount;
	private transient JSONObject json;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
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
		json = text == null ? null : new JSONObject(text);
	}

}
