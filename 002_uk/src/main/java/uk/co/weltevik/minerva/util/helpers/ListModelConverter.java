package uk.co.weltevik.minerva.util.helpers;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Converts Swing list models to lists.
 */
public class ListModelConverter {

	private ListModelConverter() {
	}

	/** The model's elements in order, as a new list. */
	public static <T> List<T> toList(DefaultListModel<T> model) {
		// A separate list, so later changes to the model do not show in it.
		List<T> list = new ArrayList<T>(model.size());
		for (int i = 0; i < model.size(); i++) list.add(model.getElementAt(i));
		return list;
	}
}
