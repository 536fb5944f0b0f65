/*
 * Validates one menu entry's id, titles and layout name, swaps titles that repeat the id or each
 * other for reference tokens, and turns the result into a "Menu" DOM element. The constructor
 * trims the layout name and runs the deduplication, so createDocElement only copies the stored
 * fields into attributes.
 */
package com.sydalio.gradle.android.applangameta;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MenuModel {
    public static final String ID = "id";
    public static final String ID_REF = "$id";
    public static final String TITLE = "title";
    public static final String TITLE_REF = "$title";
    public static final String TITLE_CONDENSED = "titleCondensed";
    public static final String LAYOUT_NAME = "layoutName";

    private String id;
    private String title;
    private String titleCondensed;
    private String layoutName;

    public MenuModel(@Nonnull String id, @Nullable String title, @Nullable String titleCondensed, @Nonnull String layoutName) throws Exception {
        // At least one title must be given; this check runs before the id check, so a call with
        // all four arguments null reports the title message.
        if (title == null && titleCondensed == null) throw new Exception("MenuModel: Title AND titleCondensed can't be null");
        if (id == null || layoutName == null) throw new Exception("MenuModel: Id and LayoutName can't be null");

        this.id = id;
        this.title = title;
        this.titleCondensed = titleCondensed;
        this.layoutName = layoutName;

        // Cuts everything from the first ".xml" on, e.g. "main_menu.xml" becomes "main_menu" and
        // "a.xml.bak" becomes "a".
        if (layoutName.contains(".xml")) {
            this.layoutName = layoutName.substring(0, layoutName.indexOf(".xml"));
        }

        referenceDuplicates();
    }

    /**
     * Example: id "Save" with title and condensed title both "Save" gives "$id" for both; id "a"
     * with both titles "Open" gives title "Open" and condensed title "$title".
     */
    private void referenceDuplicates() {
        if (title != null && title.equals(id)) {
            title = ID_REF;
        }
        if (titleCondensed != null && titleCondensed.equals(id)) {
            titleCondensed = ID_REF;
        }
        // The "$id" checks stop two titles that were both just set to "$id" from being turned into
        // "$title".
        if (title != null && titleCondensed != null && !title.equals(ID_REF) && !titleCondensed.equals(ID_REF) && title.equals(titleCondensed)) {
            titleCondensed = TITLE_REF;
        }
    }

    /**
     * doc is used only to create nodes, and the element is returned without being appended to it;
     * it carries 2 to 4 attributes, with id and layoutName always present.
     */
    @Nullable
    public Element createDocElement(@Nonnull Document doc) {
        Element menuElement = doc.createElement("Menu");

        Attr idAttr = doc.createAttribute(ID);
        idAttr.setValue(id);
        menuElement.setAttributeNode(idAttr);

        Attr layoutNameAttr = doc.createAttribute(LAYOUT_NAME);
        layoutNameAttr.setValue(layoutName);
        menuElement.setAttributeNode(layoutNameAttr);

        if (title != null) {
            Attr titleAttr = doc.createAttribute(TITLE);
            titleAttr.setValue(title);
            menuElement.setAttributeNode(titleAttr);
        }

        if (titleCondensed != null) {
            Attr titleCondensedAttr = doc.createAttribute(TITLE_CONDENSED);
            titleCondensedAttr.setValue(titleCondensed);
            menuElement.setAttributeNode(titleCondensedAttr);
        }

        return menuElement;
    }
}
