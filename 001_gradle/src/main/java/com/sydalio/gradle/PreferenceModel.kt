/*
 * Holds the attributes of one preference entry and writes them into an XML DOM as a single
 * Preference element. Values are fixed at construction, normally through PreferenceModelBuilder,
 * and createDocElement maps each one to an attribute named by the matching companion constant.
 */
package com.sydalio.gradle

import org.w3c.dom.Attr
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * key and layoutName are required; every other field is optional, and null means its attribute is
 * left out.
 */
class PreferenceModel(private val key: String,
                      private val layoutName: String,
                      private val title: String?,
                      private val summary: String?,
                      private val dialogMessage: String?,
                      private val dialogTitle: String?,
                      private val negativeButtonText: String?,
                      private val positiveButtonText: String?,
                      private val listPreferenceEntries: String?,
                      private val summaryOn: String?,
                      private val summaryOff: String?,
                      private val switchTextOn: String?,
                      private val switchTextOff: String?,
                      private val entries: String?,
                      private val entryValues: String?) {

    /**
     * These strings become the XML attribute names, so renaming one changes the attribute names in
     * the written XML.
     */
    companion object {
        private const val KEY = "key"
        private const val LAYOUT_NAME = "layoutName"
        private const val TITLE = "title"
        private const val SUMMARY = "summary"
        private const val DIALOG_MESSAGE = "dialogMessage"
        private const val DIALOG_TITLE = "dialogTitle"
        private const val NEGATIVE_BUTTON_TEXT = "negativeButtonText"
        private const val POSITIVE_BUTTON_TEXT = "positiveButtonText"
        private const val LIST_PREFERENCE_ENTRIES = "listPreferenceEntries"
        private const val SUMMARY_ON = "summaryOn"
        private const val SUMMARY_OFF = "summaryOff"
        private const val SWITCH_TEXT_ON = "switchTextOn"
        private const val SWITCH_TEXT_OFF = "switchTextOff"
        private const val ENTRIES = "entries"
        private const val ENTRY_VALUES = "entryValues"
    }

    /**
     * Builds the element through doc, so it belongs to that document and the caller must insert it
     * there, because it is not appended here. The result is never null despite the nullable return
     * type.
     */
    fun createDocElement(doc: Document): Element? {
        val preferencesElement: Element = doc.createElement("Preference")

        // key and layoutName are written unconditionally, since their constructor types keep them
        // non-null.
        val keyAttr: Attr = doc.createAttribute(KEY)
        keyAttr.value = key
        // Each attribute name is distinct, so no setAttributeNode call here replaces another.
        preferencesElement.setAttributeNode(keyAttr)

        val layoutNameAttr: Attr = doc.createAttribute(LAYOUT_NAME)
        layoutNameAttr.value = layoutName
        preferencesElement.setAttributeNode(layoutNameAttr)

        // Each optional attribute follows the same pattern and is written only when its field is
        // non-null. An empty string is still written, as title="", because only null is skipped.
        title?.let {
            val titleAttr: Attr = doc.createAttribute(TITLE)
            titleAttr.value = title
            preferencesElement.setAttributeNode(titleAttr)
        }

        summary?.let {
            val summaryAttr: Attr = doc.createAttribute(SUMMARY)
            summaryAttr.value = summary
            preferencesElement.setAttributeNode(summaryAttr)
        }

        dialogMessage?.let {
            val dialogMessageAttr: Attr = doc.createAttribute(DIALOG_MESSAGE)
            dialogMessageAttr.value = dialogMessage
            preferencesElement.setAttributeNode(dialogMessageAttr)
        }

        dialogTitle?.let {
            val dialogTitleAttr: Attr = doc.createAttribute(DIALOG_TITLE)
            dialogTitleAttr.value = dialogTitle
            preferencesElement.setAttributeNode(dialogTitleAttr)
        }

        negativeButtonText?.let {
            val negativeButtonTextAttr: Attr = doc.createAttribute(NEGATIVE_BUTTON_TEXT)
            negativeButtonTextAttr.value = negativeButtonText
            preferencesElement.setAttributeNode(negativeButtonTextAttr)
        }

        positiveButtonText?.let {
            val positiveButtonTextAttr: Attr = doc.createAttribute(POSITIVE_BUTTON_TEXT)
            positiveButtonTextAttr.value = positiveButtonText
            preferencesElement.setAttributeNode(positiveButtonTextAttr)
        }

        // listPreferenceEntries, entries and entryValues are each written as one string, with any
        // list inside kept in whatever form the caller encoded it.
        listPreferenceEntries?.let {
            val listPreferenceEntriesAttr: Attr = doc.createAttribute(LIST_PREFERENCE_ENTRIES)
            listPreferenceEntriesAttr.value = listPreferenceEntries
            preferencesElement.setAttributeNode(listPreferenceEntriesAttr)
        }

        summaryOn?.let {
            val summaryOnAttr: Attr = doc.createAttribute(SUMMARY_ON)
            summaryOnAttr.value = summaryOn
            preferencesElement.setAttributeNode(summaryOnAttr)
        }

        summaryOff?.let {
            val summaryOffAttr: Attr = doc.createAttribute(SUMMARY_OFF)
            summaryOffAttr.value = summaryOff
            preferencesElement.setAttributeNode(summaryOffAttr)
        }

        switchTextOn?.let {
            val switchTextOnAttr: Attr = doc.createAttribute(SWITCH_TEXT_ON)
            switchTextOnAttr.value = switchTextOn
            preferencesElement.setAttributeNode(switchTextOnAttr)
        }

        switchTextOff?.let {
            val switchTextOffAttr: Attr = doc.createAttribute(SWITCH_TEXT_OFF)
            switchTextOffAttr.value = switchTextOff
            preferencesElement.setAttributeNode(switchTextOffAttr)
        }

        entries?.let {
            val entriesAttr: Attr = doc.createAttribute(ENTRIES)
            entriesAttr.value = entries
            preferencesElement.setAttributeNode(entriesAttr)
        }

        // This is the last optional attribute; with only key and layoutName set, the result is
        // <Preference key="k" layoutName="l"/>.
        entryValues?.let {
            val entryValuesAttr: Attr = doc.createAttribute(ENTRY_VALUES)
            entryValuesAttr.value = entryValues
            preferencesElement.setAttributeNode(entryValuesAttr)
        }

        return preferencesElement
    }
}
