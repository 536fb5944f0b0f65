/*
 * Holds one preference entry's key, layout name and thirteen optional texts, and turns them into a
 * "Preference" DOM element. The shown caller of the constructor is PreferenceModelBuilder, which
 * rejects a null key or layout name and trims ".xml"; the constructor itself copies its arguments
 * unchanged. There are no setters, so the values are fixed once it is built. createDocElement
 * always writes key and layoutName and adds each optional value only when it is non-null, so an
 * absent value leaves no attribute at all rather than an empty one.
 */
package com.sydalio.gradle.android.applangameta;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PreferenceModel {
    /**
     * Attribute names written by createDocElement; each one matches the field of the same name.
     */
    private static final String KEY = "key";
    private static final String LAYOUT_NAME = "layoutName";

    private static final String TITLE = "title";
    private static final String SUMMARY = "summary";
    private static final String DIALOG_MESSAGE = "dialogMessage";
    private static final String DIALOG_TITLE = "dialogTitle";
    private static final String NEGATIVE_BUTTON_TEXT = "negativeButtonText";
    private static final String POSITIVE_BUTTON_TEXT = "positiveButtonText";
    private static final String LIST_PREFERENCE_ENTRIES = "listPreferenceEntries";
    private static final String SUMMARY_ON = "summaryOn";
    private static final String SUMMARY_OFF = "summaryOff";
    private static final String SWITCH_TEXT_ON = "switchTextOn";
    private static final String SWITCH_TEXT_OFF = "switchTextOff";
    private static final String ENTRIES = "entries";
    private static final String ENTRY_VALUES = "entryValues";

    /**
     * key and layoutName are expected to be non-null; every other field may be null to mean
     * absent.
     */
    private String key;
    private String layoutName;
    private String title;
    private String summary;
    private String dialogMessage;
    private String dialogTitle;
    private String negativeButtonText;
    private String positiveButtonText;
    private String listPreferenceEntries;
    private String summaryOn;
    private String summaryOff;
    private String switchTextOn;
    private String switchTextOff;
    private String entries;
    private String entryValues;

    /**
     * All fifteen arguments are positional Strings, so two swapped arguments still compile and
     * land in the wrong attribute; the builder keeps this order in one place, and no validation
     * happens here.
     */
    public PreferenceModel(String key, String layoutName, String title, String summary, String dialogMessage, String dialogTitle, String negativeButtonText, String positiveButtonText, String listPreferenceEntries, String summaryOn, String summaryOff, String switchTextOn, String switchTextOff, String entries, String entryValues) {
        this.key = key;
        this.layoutName = layoutName;
        this.title = title;
        this.summary = summary;
        this.dialogMessage = dialogMessage;
        this.dialogTitle = dialogTitle;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
        this.listPreferenceEntries = listPreferenceEntries;
        this.summaryOn = summaryOn;
        this.summaryOff = summaryOff;
        this.switchTextOn = switchTextOn;
        this.switchTextOff = switchTextOff;
        this.entries = entries;
        this.entryValues = entryValues;
    }

    /**
     * Returns a detached element that the caller must append to the document itself.
     */
    @Nullable
    public Element createDocElement(@Nonnull Document doc) {
        // Preference element
        Element preferencesElement = doc.createElement("Preference");

        // Key
        Attr keyAttr = doc.createAttribute(KEY);
        // key and layoutName are written without a null check; they rely on the builder having
        // already rejected null.
        keyAttr.setValue(key);
        preferencesElement.setAttributeNode(keyAttr);

        // LayoutName
        Attr layoutNameAttr = doc.createAttribute(LAYOUT_NAME);
        layoutNameAttr.setValue(layoutName);
        preferencesElement.setAttributeNode(layoutNameAttr);

        // Title
        if (title != null) {
            // Every optional block below follows this pattern; only null is skipped, so an empty
            // string is still written as an empty attribute.
            Attr titleAttr = doc.createAttribute(TITLE);
            titleAttr.setValue(title);
            preferencesElement.setAttributeNode(titleAttr);
        }

        // Summary
        if (summary != null) {
            Attr summaryAttr = doc.createAttribute(SUMMARY);
            summaryAttr.setValue(summary);
            preferencesElement.setAttributeNode(summaryAttr);
        }

        // DialogMessage
        if (dialogMessage != null) {
            Attr dialogMessageAttr = doc.createAttribute(DIALOG_MESSAGE);
            dialogMessageAttr.setValue(dialogMessage);
            preferencesElement.setAttributeNode(dialogMessageAttr);
        }

        // DialogTitle
        if (dialogTitle != null) {
            Attr dialogTitleAttr = doc.createAttribute(DIALOG_TITLE);
            dialogTitleAttr.setValue(dialogTitle);
            preferencesElement.setAttributeNode(dialogTitleAttr);
        }

        // negativeButtonText
        if (negativeButtonText != null) {
            Attr negativeButtonTextAttr = doc.createAttribute(NEGATIVE_BUTTON_TEXT);
            negativeButtonTextAttr.setValue(negativeButtonText);
            preferencesElement.setAttributeNode(negativeButtonTextAttr);
        }

        // positiveButtonText
        if (positiveButtonText != null) {
            Attr positiveButtonTextAttr = doc.createAttribute(POSITIVE_BUTTON_TEXT);
            positiveButtonTextAttr.setValue(positiveButtonText);
            preferencesElement.setAttributeNode(positiveButtonTextAttr);
        }

        // listPreferenceEntries
        if (listPreferenceEntries != null) {
            // listPreferenceEntries, entries and entryValues are each written as one string
            // attribute, with any list structure inside passed through unchanged.
            Attr listPreferenceEntriesAttr = doc.createAttribute(LIST_PREFERENCE_ENTRIES);
            listPreferenceEntriesAttr.setValue(listPreferenceEntries);
            preferencesElement.setAttributeNode(listPreferenceEntriesAttr);
        }

        // summaryOn
        if (summaryOn != null) {
            // The on/off pairs for summary and switch text are checked independently, so one half
            // of a pair can appear without the other.
            Attr summaryOnAttr = doc.createAttribute(SUMMARY_ON);
            summaryOnAttr.setValue(summaryOn);
            preferencesElement.setAttributeNode(summaryOnAttr);
        }

        // summaryOff
        if (summaryOff != null) {
            Attr summaryOffAttr = doc.createAttribute(SUMMARY_OFF);
            summaryOffAttr.setValue(summaryOff);
            preferencesElement.setAttributeNode(summaryOffAttr);
        }

        // switchTextOn
        if (switchTextOn != null) {
            Attr switchTextOnAttr = doc.createAttribute(SWITCH_TEXT_ON);
            switchTextOnAttr.setValue(switchTextOn);
            preferencesElement.setAttributeNode(switchTextOnAttr);
        }

        // switchTextOff
        if (switchTextOff != null) {
            Attr switchTextOffAttr = doc.createAttribute(SWITCH_TEXT_OFF);
            switchTextOffAttr.setValue(switchTextOff);
            preferencesElement.setAttributeNode(switchTextOffAttr);
        }

        // entries
        if (entries != null) {
            Attr entriesAttr = doc.createAttribute(ENTRIES);
            entriesAttr.setValue(entries);
            preferencesElement.setAttributeNode(entriesAttr);
        }

        // entryValues
        if (entryValues != null) {
            Attr entryValuesAttr = doc.createAttribute(ENTRY_VALUES);
            entryValuesAttr.setValue(entryValues);
            preferencesElement.setAttributeNode(entryValuesAttr);
        }

        // Carries between 2 and 15 attributes: the two required ones plus one for each optional
        // value that is set.
        return preferencesElement;
    }
}
