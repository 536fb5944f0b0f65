/*
 * Holds one menu entry and turns it into a "Menu" XML element. The constructor requires at least
 * one title, strips the ".xml" suffix from the layout name and replaces repeated values with
 * placeholders before any element is built.
 */
package com.sydalio.gradle

import org.w3c.dom.Attr
import org.w3c.dom.Document
import org.w3c.dom.Element

class MenuModel(private val id: String, private var title: String?, private var titleCondensed: String?, private var layoutName: String){
    companion object {
        const val ID : String = "id"
        const val ID_REF : String = "\$id"
        const val TITLE: String = "title"
        const val TITLE_REF: String = "\$title"
        const val TITLE_CONDENSED = "titleCondensed"
        const val LAYOUT_NAME: String = "layoutName"
    }

    init {
        // At least one of the two titles must be present; only titleCondensed may be null when
        // title is set, and the reverse also holds.
        if(title == null && titleCondensed == null) throw Exception("MenuModel: Title AND titleCondensed can't be null")
        // This cuts at the first ".xml", so "main_menu.xml" becomes "main_menu".
        if(layoutName.contains(".xml")) layoutName = layoutName.substring(0, layoutName.indexOf(".xml"))
        referenceDuplicates()
    }

    /**
     * The order matters: for id "home", title "home" and titleCondensed "home", both titles become
     * "$id", and the third check is skipped. For title "Home" and titleCondensed "Home",
     * titleCondensed becomes "$title".
     */
    private fun referenceDuplicates(){
        if(title != null && title == id) title = ID_REF
        if(titleCondensed != null && titleCondensed == id) titleCondensed = ID_REF
        if(title != null && titleCondensed != null && title != ID_REF &&  titleCondensed != ID_REF && title == titleCondensed) titleCondensed = TITLE_REF
    }

    /**
     * The element is created by doc but not attached to it; the caller must append it. Title
     * attributes are written only when they are non-null.
     */
    fun createDocElement(doc: Document): Element? {
        val menuElement = doc.createElement("Menu")
        val idAttr: Attr = doc.createAttribute(ID)
        idAttr.value = id
        menuElement.setAttributeNode(idAttr)
        val layoutNameAttr: Attr = doc.createAttribute(LAYOUT_NAME)
        layoutNameAttr.value = layoutName
        menuElement.setAttributeNode(layoutNameAttr)
        title?.let {
            val titleAttr: Attr = doc.createAttribute(TITLE)
            titleAttr.value = it
            menuElement.setAttributeNode(titleAttr)
        }
        titleCondensed?.let {
            val titleCondensedAttr: Attr = doc.createAttribute(TITLE_CONDENSED)
            titleCondensedAttr.value = it
            menuElement.setAttributeNode(titleCondensedAttr)
        }
        return menuElement
    }
}
