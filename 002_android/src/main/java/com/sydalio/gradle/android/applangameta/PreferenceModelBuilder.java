/*
 * Takes a preference's required key and layout name up front and its optional texts through
 * chained setters, then passes them all to PreferenceModel in the order its constructor expects.
 * Validation and layout-name trimming happen once, in the constructor. The setters accept any
 * value, and passing null clears an earlier one. build reads the current fields on each call, so
 * one builder can produce several models, each reflecting the setters called up to that point.
 */
package com.sydalio.gradle.android.applangameta;

public class PreferenceModelBuilder {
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
     * Throws a plain Exception when key or layoutName is null; layoutName is cut at its first
     * ".xml", e.g. "prefs.xml" becomes "prefs", as MenuModel does.
     */
    public PreferenceModelBuilder(String key, String layoutName) throws Exception {
        if (key == null || layoutName == null) throw new Exception("PreferenceModelBuilder: key and LayoutName can't be null");
        this.key = key;
        this.layoutName = layoutName;

        if (layoutName.contains(".xml")) {
            this.layoutName = layoutName.substring(0, layoutName.indexOf(".xml"));
        }
    }

    public PreferenceModel build() {
        // This argument order must match the PreferenceModel constructor exactly; since every
        // argument is a String, a misordered pair would still compile and put values under the
        // wrong attribute.
        return new PreferenceModel(key, layoutName, title, summary, dialogMessage, dialogTitle, negativeButtonText, positiveButtonText, listPreferenceEntries, summaryOn, summaryOff, switchTextOn, switchTextOff, entries, entryValues);
    }

    /**
     * Each setter overwrites its field and returns this for chaining; calling the same setter
     * twice keeps the last value.
     */
    public PreferenceModelBuilder title(String title) {
        this.title = title;
        return this;
    }

    public PreferenceModelBuilder summary(String summary) {
        this.summary = summary;
        return this;
    }

    public PreferenceModelBuilder dialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
        return this;
    }

    public PreferenceModelBuilder dialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public PreferenceModelBuilder negativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        return this;
    }

    public PreferenceModelBuilder positiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
        return this;
    }

    public PreferenceModelBuilder listPreferenceEntries(String listPreferenceEntries) {
        this.listPreferenceEntries = listPreferenceEntries;
        return this;
    }

    public PreferenceModelBuilder summaryOn(String summaryOn) {
        this.summaryOn = summaryOn;
        return this;
    }

    public PreferenceModelBuilder summaryOff(String summaryOff) {
        this.summaryOff = summaryOff;
        return this;
    }

    public PreferenceModelBuilder switchTextOn(String switchTextOn) {
        this.switchTextOn = switchTextOn;
        return this;
    }

    public PreferenceModelBuilder switchTextOff(String switchTextOff) {
        this.switchTextOff = switchTextOff;
        return this;
    }

    /**
     * entries and entryValues are stored independently; nothing checks that their contents
     * correspond.
     */
    public PreferenceModelBuilder entries(String entries) {
        this.entries = entries;
        return this;
    }

    public PreferenceModelBuilder entryValues(String entryValues) {
        this.entryValues = entryValues;
        return this;
    }
}
