/*
 * Builds an Atom batch feed of cell updates for one worksheet and sends it through that
 * worksheet's spreadsheet. The constructor sets the feed id by replacing "worksheets" with "cells"
 * in the worksheet id and appending /private/full. Each add call derives its entry ids and edit
 * link from that same base, and getUri appends /batch to it. Entries are collected with add first,
 * and then execute passes the whole feed to executeBatch.
 */
package net.velvero.gdata;

import net.velvero.dromoris.atom.Attribute;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;

public class Batch extends Feed {

    private SpreadsheetService.Worksheet mWorksheet;

    protected Batch(SpreadsheetService.Worksheet worksheet) {
        mWorksheet = worksheet;
        add(Element.createId(mWorksheet.id().replaceAll("worksheets", "cells")+"/private/full"));
    }
    /**
     * Adds a cell update entry to the batch:
     * <entry>
     *	<id>https://spreadsheets.google.com/feeds/cells/key/worksheetId/private/full/R<row>C<col></id>
     *	<batch:id xmlns:batch="http://schemas.google.com/gdata/batch">R<row>C<col></batch:id>
     *	<batch:operation xmlns:batch="http://schemas.google.com/gdata/batch" type="update"/>
     *	<title xmlns="http://www.w3.org/2005/Atom" type="text">R<row>C<col></title>
     *	<link rel="edit" type="application/atom+xml" href="https://spreadsheets.google.com/feeds/cells/key/worksheetId/private/full/R<row>C<col>" />
     *	<gs:cell ... />
     * </entry>
     */
    public Entry add(int row, int col, String value) {
        Entry entry = new Entry("entry");
        // The coordinate label, for example R3C5 for row 3 and column 5, serves as the batch id
        // and the title, and as the suffix of the cell id and the edit link.
        String coordinate = String.format("R%dC%d", row, col);
        entry.add(Element.createId(mWorksheet.id().replaceAll("worksheets", "cells")+"/private/full/"+coordinate));
        entry.add(Element.createElement("id", "http://schemas.google.com/gdata/batch", coordinate));
        Element operation = new Element("operation", "http://schemas.google.com/gdata/batch");
        operation.addAttribute(new Attribute("type", "CDATA", "update", null));
        entry.add(operation);
        Element title = new Element("title", "http://www.w3.org/2005/Atom");
        title.content = coordinate;
        title.addAttribute(new Attribute("type", "CDATA", "text", null));
        entry.add(title);
        // The edit link is built from the feed's own id, which the constructor set, so it matches
        // the cell id given to this entry above.
        entry.add(Element.createLink("edit", "application/atom+xml", id()+"/"+ coordinate));
        entry.add(Element.createCell(row, col, value));
        add(entry);
        return entry;
    }

    public String getUri() {
        return id()+"/batch";
    }

    public Feed execute() throws OnlineServiceException {
        return mWorksheet.getSpreadsheet().executeBatch(this);
    }
}
