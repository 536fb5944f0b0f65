/*
 * Holds one navigation entry and turns it into a "Navigation" XML element with id, layoutName and
 * label attributes, all of which are always written.
 */
package com.sydalio.gradle

import org.w3c.dom.Attr
import org.w3c.dom.Document
import org.w3c.dom.Element

class NavigationModel(private val id: String, private val label: String, private var layoutName: String){
    companion object {
        const val ID : String = "id"
        const val LABEL : String = "label"
        const val LAYOUT_NAME: String = "layoutName"
    }

    init {
        // Everything from the first ".xml" on is dropped, so "nav_graph.xml" becomes "nav_graph".
        if(layoutName.contains(".xml")) layoutName = layoutName.substring(0, layoutName.indexOf(".xml"))
    }

    /**
     * The element is created by doc but not attached to it; appending it is left to the caller.
     */
    fun createDocElement(doc: Document): Element? {
        val navigationElement = doc.createElement("Navigation")

        val idAttr: Attr = doc.createAttribute(ID)
        idAttr.value = id
        navigationElement.setAttributeNode(idAttr)

        val layoutNameAttr: Attr = doc.createAttribute(LAYOUT_NAME)
        layoutNameAttr.value = layoutName
        navigationElement.setAttributeNode(layoutNameAttr)

        val labelAttr: Attr = doc.createAttribute(LABEL)
        labelAttr.value = label
        navigationElement.setAttributeNode(labelAttr)

        return navigationElement
    }
}
