package zalmeno.crypto.gui.utils.guielements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

/**
 * Column-oriented table: a header row with one cell per header and, below it, one body column per
 * header. Callers append cells to getColumn(header) in the same order in every column so that rows
 * line up (the outcome panels' align scripts even out the heights).
 */
public class CGTable {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private final Map<String, DivContainer> columns = new LinkedHashMap<>();

	public CGTable(DOMElement parent, View view, List<String> columnHeaders) {
		String id = "cg_table_" + COUNTER.incrementAndGet();
		DivContainer table = new DivContainer(id, parent, view);
		table.addClass("cg-table");
		DivContainer header = new DivContainer(id + "_header", table, view);
		header.addClass("cg-tableHeader");
		DivContainer body = new DivContainer(id + "_body", table, view);
		body.addClass("cg-tableBody");
		int i = 0;
		for (String columnHeader : columnHeaders) {
			DivContainer headerCell = new DivContainer(id + "_headerCell_" + i, header, view);
			headerCell.addClass("cg-tableHeaderCell");
			headerCell.setInnerHTML(columnHeader);
			DivContainer column = new DivContainer(id + "_column_" + i, body, view);
			column.addClass("cg-tableColumn");
			columns.put(columnHeader, column);
			i++;
		}
	}

	/** The body column under that header text, or null. */
	public DivContainer getColumn(String columnHeader) {
		return columns.get(columnHeader);
	}
}
