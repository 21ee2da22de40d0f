package gr.raltarix.experimedia.socialintegrator.objects;

import java.io.Serializable;
import java.util.List;

/**
 * One page of results. nextPage and previousPage hold the provider's paging links, when given.
 */
public class SocialList<T> implements Serializable {

	private static final long serialVersionUID = 2941658306743370812L;

	private List<T> list;

	public String nextPage;
	public String previousPage;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

}
