/*
 * Static registry of ListHandler objects by id; the first handler registered for an id is kept,
 * and unknown ids give null.
 */
package zalmeno.crypto.gui.model;

import java.util.HashMap;
import java.util.Map;

public class ListHandlerManager {

	private static Map<String,ListHandler> handlers = new HashMap<>();

	public static ListHandler getListHandler(String id) {
		return handlers.get(id);
	}

	public static void addListHandler(String id, ListHandler handler) {
		handlers.putIfAbsent(id, handler);
	}
}
